/*
 * Abstract dialog fragment for pack screens that also listens for key events; the constructor sets
 * both flags true, and the pack view stays null unless a subclass assigns it.
 */
package com.ixlevia.photostudio.visual.components;

import android.support.v4.app.DialogFragment;
import android.view.View;

public abstract class BasePackDialogFragment extends DialogFragment implements View.OnKeyListener {
    protected boolean cancelOnBack;
    protected boolean visibleOnStart;

    protected PackItemView packView;

    public BasePackDialogFragment() {
        cancelOnBack = true;
        visibleOnStart = true;
    }

    /**
     * Empty hook that subclasses may override; nothing happens here when it is called.
     */
    public void onPackChanged(boolean isDownloadFinished) {

    }

    public PackItemView getPackView() {
        return packView;
    }
}
