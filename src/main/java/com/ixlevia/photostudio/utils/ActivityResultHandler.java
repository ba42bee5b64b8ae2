/*
 * Abstract callback that takes an activity, its request and result codes, and the returned intent,
 * for handling.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Intent;

public abstract class ActivityResultHandler {
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
