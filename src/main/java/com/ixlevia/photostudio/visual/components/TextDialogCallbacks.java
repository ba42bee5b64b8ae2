package com.ixlevia.photostudio.visual.components;

import android.content.Context;

import com.ixlevia.photostudio.visual.activities.BaseActivity;

/**
 * Callbacks a text dialog uses to show pack and confirm dialogs and to resolve string resources
 * through the caller.
 */
public interface TextDialogCallbacks {
    interface CompletionCallback {
        void onComplete();
    }

    void showPackDialog(BaseActivity act, String name, int packId, String skuId, CompletionCallback callback);

    String resolveString(Context context, int res);

    void showConfirmDialog(BaseActivity act, int title, String message, CompletionCallback callback);
}
