/*
 * Builds its one TextView in code, with no layout file, and fills it from android.os.Build fields
 * when created.
 */
package com.ixlevia.cameraplus.visual;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Hidden screen opened by the tap sequence on the about screen. It shows the device and system
 * version and changes no setting.
 */
public class DebugActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// Two lines: the maker and model, then the release name with the SDK_INT number in
		// parentheses.
		text.setText(Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
		setContentView(text);
	}
}
