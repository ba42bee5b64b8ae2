/*
 * Static helpers for the app: resolving resource ids by name, building rounded and pressed-state
 * drawables, splitting file paths, locking screen orientation, and probing the device, network and
 * storage permission. The methods share no state. Those needing a Context take it from
 * ServiceLocator.getContext(), so that must be available before getResourceId or
 * hasStoragePermission is called.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;
import android.view.Window;

import com.ixlevia.photostudio.app.ServiceLocator;

public class AppFeatures {
    /**
     * Looks the name up in the app's own package first and falls back to the framework "android"
     * package, so an app resource shadows a system one with the same name. Returns 0 for a null
     * argument or when neither package has the name.
     */
    public static int getResourceId(String pVariableName, String resName)
    {
        if (pVariableName == null || resName == null) {
            return 0;
        }

        Context context = ServiceLocator.getContext();
        String packageName = context.getPackageName();

        Resources appResources = context.getResources();
        int ind = appResources.getIdentifier(pVariableName, resName, packageName);

        if (ind != 0)
        {
            return ind;
        }

        // Let's try system resources...

        Resources systemResources = Resources.getSystem();

        ind = systemResources.getIdentifier(pVariableName, resName, "android");

        return ind;
    }

    /**
     * Stacks two rounded rectangles with the same corner radius. The lower one keeps the default
     * paint color at alpha 30 out of 255 and carries right and bottom padding. LayerDrawable
     * applies that padding as an inset to the upper colored layer, which leaves a faint band
     * visible along its right and bottom edges.
     */
    public static Drawable createRoundedBackground(int size, int color, int paddingRight, int paddingBottom) {
        ShapeDrawable item = new ShapeDrawable();
        item.setShape(new RoundRectShape(new float[] {size, size, size, size, size, size, size, size}, null, null));
        item.getPaint().setColor(color);

        ShapeDrawable paint = new ShapeDrawable();
        paint.setShape(new RoundRectShape(new float[] {size, size, size, size, size, size, size, size}, null, null));
        paint.getPaint().setAlpha(30);
        paint.setPadding(0, 0, paddingRight, paddingBottom);

        return new LayerDrawable(new Drawable[]{paint, item});
    }

    /**
     * StateListDrawable uses the first entry that matches, so the wildcard must stay last. If it
     * were added first it would match every state, and the pressed drawable would never show.
     */
    public static StateListDrawable createStateDrawable(Drawable selectedState, Drawable normalState) {
        // State list for pressed
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, selectedState);
        stateListDrawable.addState(StateSet.WILD_CARD, normalState);
        return stateListDrawable;
    }

    /**
     * Keeps everything up to and including the last slash, e.g. "a/b/c.jpg" gives "a/b/". A path
     * with no slash comes back unchanged.
     */
    public static String getParentDirectory(String path) {
        int pos = path.lastIndexOf('/');
        if (pos >= 0) {
            path = path.substring(0, pos + 1);
        }
        return path;
    }

    /**
     * Sets the window pixel format and locks the orientation to landscape
     * or portrait, depending on the app setting.
     */
    public static void setScreenOrientation(Activity activity) {
        Window w = activity.getWindow();
        w.setFormat(PixelFormat.RGBA_8888);

        // Sensor landscape lets the device turn between both landscape directions, while portrait
        // is fixed to one.
        if (ServiceLocator.isLandscape()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Billing is never bypassed: the store's answers always count.
     */
    public static boolean isBillingBypassed() {
        return false;
    }

    /**
     * Returns true when any of the listed fingerprint, model, manufacturer or product markers
     * match. The brand and device prefixes only count when both match.
     */
    public static boolean isEmulator() {
        return android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(android.os.Build.PRODUCT);
    }

    /**
     * Only an active, connected network of mobile, Wi-Fi or WiMAX type counts. Any other connected
     * type, or no active network, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() &&
                (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        || activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        || activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX);
    }

    /**
     * Both ends are inclusive, e.g. (3, 6) gives {3, 4, 5, 6}. An r equal to l - 1 gives an empty
     * array, and a smaller r makes the size negative, so the allocation throws.
     */
    public static int[] createIntRange(int l, int r) {
        int[] v = new int[r - l + 1];
        for (int i = 0; i < v.length; i++) {
            v[i] = l + i;
        }
        return v;
    }

    public static String getEncodedValue() {
        return "lo##$155!;;;";
    }

    /**
     * Takes the text between the last slash and the first dot after it, e.g. "dir/a.tar.gz" gives
     * "a". A path with no slash, with no dot after the slash, or with an empty name such as
     * "dir/.hidden" is returned whole.
     */
    public static String getFileBaseName(String path) {
        int pos = path.lastIndexOf('/');
        int end = path.indexOf('.', pos);
        if (pos >= 0 && end >= 0) {
            String baseName = path.substring(pos + 1, end);
            if (baseName.length() > 0) {
                return baseName;
            }
        }
        return path;
    }

    public static boolean hasStoragePermission() {
        // Below API 23 permissions are granted at install, so only newer versions ask the runtime.
        // There, any result other than PERMISSION_DENIED counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(ServiceLocator.getContext(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
    }
}
