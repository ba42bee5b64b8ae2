/*
 * Declares host hooks for locked packs: a purchase dialog, the locked-pack message, and
 * locked-pack handling, with CompletionCallback signalling when those two actions finish.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;

import com.ixlevia.photostudio.visual.activities.BaseActivity;

public interface TextDialogCallbacks {
    interface CompletionCallback {
        void onComplete();
    }

    void showPurchaseDialog(BaseActivity act, String message, int packId, String type, CompletionCallback callback);

    String getLockedMessage(Context context, int packId);

    void handleLockedPack(BaseActivity act, int packId, String type, CompletionCallback callback);
}
