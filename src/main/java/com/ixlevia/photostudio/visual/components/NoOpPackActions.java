package com.ixlevia.photostudio.visual.components;

import android.content.Context;

import com.ixlevia.photostudio.visual.activities.BaseActivity;

/**
 * Callbacks that do nothing: dialogs are never shown, callbacks are never invoked, and
 * getLockedMessage always returns null.
 */
public class NoOpPackActions implements TextDialogCallbacks {
    @Override
    public void handleLockedPack(BaseActivity activity, int actionId, String token, CompletionCallback callback) {
    }

    @Override
    public void showPurchaseDialog(BaseActivity activity, String dialogTag, int actionId, String token, CompletionCallback callback) {
    }

    @Override
    public String getLockedMessage(Context context, int resId) {
        return null;
    }
}
