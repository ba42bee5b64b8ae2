/*
 * Tints the status bar with the app's colour resource; older platforms skip it.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.ixlevia.resources.R;

/**
 * Small helpers for screens.
 */
public class Utils {

    /**
     * Paints the status bar in the app's status bar colour; before Lollipop the system bar keeps
     * its own colour.
     */
    public static void changeStatusBarColor(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // setStatusBarColor has no visible effect unless the window draws the system bar
            // backgrounds, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.status_bar));
        }
    }
}
