/*
 * Overrides onActivityResult with an empty body, so every activity result passed here is ignored.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Intent;

public class ActivityResultHandler2 extends ActivityResultHandler {

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
