/*
 * Serves as the process-wide application object. onCreate wires logging, the service locator, pack
 * and sticker managers, preferences, an orientation tracker and ad support, then finishes lighter
 * setup on a background thread. Static helpers map file paths to media-store or file-provider
 * URIs; they also register, update, touch and delete media rows, and open store, mail and social
 * links or error and review dialogs. Camera resolution work flows from setPreviewSize and an
 * optional ResolutionProvider into computeResolution. That method derives small, normal and large
 * capture sizes per camera id and caches them for getResolution and getResolutionLabels. Several
 * static helpers reach instance state through getInstance.
 */
package com.ixlevia.cameraplus.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.RSRuntimeException;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.bestselfie.camerahd.filter.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlevia.cameraplus.sources.BannerUrlFactory;
import com.ixlevia.cameraplus.data.FilterPackRepository;
import com.ixlevia.cameraplus.packages.CameraPackageDatabase;
import com.ixlevia.cameraplus.utils.CameraUtils;
import com.ixlevia.cameraplus.utils.CameraUtils2;
import com.ixlevia.cameraplus.utils.NDKBridge;
import com.ixlevia.cameraplus.utils.RemoteConfigLoader;
import com.ixlevia.cameraplus.utils.CrashReporter;
import com.ixlevia.cameraplus.utils.FlurryAnalytics;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.cameraplus.utils.ads.AdManager;
import com.ixlevia.cameraplus.utils.DefaultPreferences;
import com.ixlevia.cameraplus.utils.LicenseKeyProvider;
import com.ixlevia.cameraplus.utils.CustomFontManager;
import com.ixlevia.cameraplus.visual.components.CameraViewfinder;
import com.ixlevia.cameraplus.visual.components.OrientationTracker;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.FileLogger;
import com.ixlevia.photostudio.utils.ImageListStorage;
import com.ixlevia.photostudio.utils.PSFileProvider;
import com.ixlevia.photostudio.utils.PlaceholderHelper;
import com.ixlevia.photostudio.utils.ActivityResultHandler2;
import com.ixlevia.photostudio.utils.PackDownloader;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.TextureProvider;
import com.ixlevia.photostudio.utils.EditOperationsManager;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;
import com.ixlevia.photostudio.utils.PackInstallHandler;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.photostudio.utils.DefaultAnalytics;
import com.ixlevia.photostudio.utils.PackInstaller;
import com.ixlevia.photostudio.utils.LockedPackDialogHelper;
import com.ixlevia.photostudio.utils.StickerProvider;
import com.ixlevia.photostudio.utils.StickerTagProvider;
import com.ixlevia.photostudio.utils.PackRegistry;
import com.ixlevia.photostudio.utils.MagicTemplateProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

public class CameraApplication extends MultiDexApplication {
    private static CameraApplication instance;
    private static boolean cameraEnabled = true;
    /**
     * Process-wide image being worked on, paired with its source file path in imagePath.
     * clearSourceBitmap frees and clears both together, and isImageAvailable clears them when the
     * file is gone or empty.
     */
    public static Bitmap sourceBitmap;
    public static String imagePath;
    public static int cameraIndex;

    private List<String> fileNames = new ArrayList<String>();
    private List<Integer> mediaIds = new ArrayList<Integer>();
    private List<String> mediaPaths = new ArrayList<String>();
    private List<Integer> mediaOrientations = new ArrayList<Integer>();

    private List<String> galleryList;
    private com.larvalabs.svgandroid.SvgRenderer svgDecoder;
    private SettingsStore preferences;
    private OrientationTracker previewObserver;
    /**
     * Resolution triples cached per camera id. computeResolution fills them under the ids "0"
     * (front path) and "1" (back path), and getResolution and getResolutionLabels read them.
     */
    private HashMap<String, PointGroup> resolutionCache = new HashMap<String, PointGroup>();
    /**
     * When set, this supplies size lists in place of the Camera's own parameters, for both picture
     * and preview sizes. Setting it resets the resolved flags so sizes are computed again.
     */
    private ResolutionProvider resolutionProvider;
    /**
     * Guard flags so each camera's resolution is computed once until resetResolutionFlags clears
     * them.
     */
    private boolean frontResolved;
    private boolean backResolved;

    /**
     * Target preview dimensions from setPreviewSize. They drive the aspect-ratio filter and the
     * nearest-preview search in computeResolution, and stay zero until set.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Raised by checkVersion when the stored version code differs from 56.
     */
    private boolean versionChanged;

    /**
     * Built in initGson at the very start of onCreate, before RemoteConfigLoader receives it.
     */
    private Gson gson;

    public CameraApplication() {
        instance = this;
    }

    /**
     * The constructor records the instance the platform creates. The synchronized double check
     * here only builds an instance itself when none has been recorded yet.
     */
    public static CameraApplication getInstance() {
        if(instance == null) {
            synchronized (CameraApplication.class) {
                if(instance == null) {
                    instance = new CameraApplication();
                }
            }
        }
        return instance;
    }

    /**
     * Asks the content resolver for the media DATA column of the URI and returns the first row's
     * value. When the query yields no cursor, has no rows, lacks the column (getColumnIndexOrThrow
     * throws) or fails in any other way, the URI's own string is returned instead; getPathForUri
     * relies on this to detect the fallback. A null column value comes back as null.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String result = contentUri.toString();
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    result = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {} finally {
            // The cursor is closed on every path, including after a swallowed exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    /**
     * Returns a sorted copy and leaves the input untouched. The comparator subtracts the first
     * area from the second, so with asc true the order is largest area first, and asc false
     * reverses it to smallest first. For example, 1920x1080 (2,073,600) and 640x480 (307,200) come
     * out as 1920x1080 then 640x480 when asc is true.
     */
    private List<Pair<Integer,Integer>> sortBySize(List<Pair<Integer,Integer>> sizes, boolean asc) {
        List<Pair<Integer,Integer>> result = new ArrayList<Pair<Integer,Integer>>(sizes);
        Collections.sort(result, new Comparator<Pair<Integer,Integer>>() {
            public int compare(Pair<Integer,Integer> size1, Pair<Integer,Integer> size2) {
                return (size2.first * size2.second) - (size1.first * size1.second);
            }
        });
        if (!asc) {
            Collections.reverse(result);
        }
        return result;
    }

    /**
     * Opens a mailto link. Its subject is the feedback string plus a fixed version label, and its
     * body holds the OS release, brand, model and, when ex is non-null, the exception's text. The
     * log file is attached as a stream extra only if it exists, using the content URI that
     * getMediaUri resolves for its path.
     */
    public static void sendErrorReport(final Activity activity, Exception ex) {
        Intent mailIntent = new Intent(Intent.ACTION_VIEW);
        String message = "OS: " + Build.VERSION.RELEASE + " Device: " +
                Build.BRAND + " " + Build.MODEL + "\n\n" + (ex != null ? " Error message: " + ex + "\n\n" : "");
        Uri data = Uri.parse("mailto:?subject=" + activity.getResources().getString(R.string.feedback_subject) + " v." + 1.0 + "&body=" + message + "&body=" + "&to=" + "feedback@mail.example");
        mailIntent.setData(data);
        File logFile = FileLogger.getInstance().getLogFile();
        if (logFile.exists()) {
            mailIntent.putExtra(Intent.EXTRA_STREAM, CameraApplication.getMediaUri(activity, logFile.getAbsolutePath()));
        }
        activity.startActivity(mailIntent);
    }

    /**
     * Tries the store app's market scheme first. If starting that intent throws, for instance
     * because nothing handles the scheme, it retries with the store's web page for the same
     * package id. An exception from the second attempt propagates to the caller.
     */
    public static void openMarket(Context context, String packageName) {
        try {
            String uri = "market://details?id=" + packageName;
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception e) {
            String uri = "https://play.google.com/store/apps/details?id=" + packageName;
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
    }


    /**
     * Sets DATE_MODIFIED on the row behind contentUri to the current time in seconds, but only
     * when the query finds a row. Any failure is swallowed, so callers get no signal either way.
     */
    public static void touchMediaFile(Uri contentUri) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = CameraApplication.getInstance().getContentResolver();
            cursor = contentResolver.query(contentUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                    contentResolver.update(contentUri, values, null, null);
                }
            }
        } catch (Exception e) {
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up the image row whose DATA equals filePath and either updates it or inserts a new
     * one. Orientation is always written. Latitude and longitude come from location[0] and
     * location[1], only when the GEOTAGGING preference is on and location is non-null. dateTaken
     * is in milliseconds: DATE_ADDED and DATE_MODIFIED take seconds, so 5,250 ms is stored as 5,
     * while DATE_TAKEN keeps the millisecond value.
     */
    public static void updateMediaStore(String filePath, long dateTaken, int orientation, double[] location) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = CameraApplication.getInstance().getContentResolver();
            String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
            String[] selectionArgs = { filePath };
            String sortOrder = MediaStore.Images.Media._ID;
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.MediaColumns.DATA + "=?", selectionArgs, sortOrder);
            if (cursor != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.ORIENTATION, orientation);
                SettingsStore preferences = CameraApplication.getInstance().getPreferences();
                if (preferences.isCachedTrue("GEOTAGGING") && location != null) {
                    values.put(MediaStore.Images.ImageColumns.LATITUDE, location[0]);
                    values.put(MediaStore.Images.ImageColumns.LONGITUDE, location[1]);
                }

                // An existing row only has its modified time refreshed alongside orientation and
                // location; the path and the added and taken dates are written only on insert.
                if(cursor.moveToFirst()) {
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken / 1000);
                    contentResolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", selectionArgs);
                } else {
                    values.put(MediaStore.MediaColumns.DATA, filePath);
                    values.put(MediaStore.MediaColumns.DATE_ADDED, dateTaken / 1000);
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTaken / 1000);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
                    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Requires onCreate to have created previewObserver, since the call goes straight to the
     * tracker.
     */
    public static void addPreviewObserver(Observer observer) {
        CameraApplication.getInstance().previewObserver.addObserver(observer);
    }

    /**
     * Returns the DATE_MODIFIED value of the first row for uri, or 0 when there is no cursor, no
     * row, or the query fails. touchMediaFile and updateMediaStore write this column in seconds.
     */
    public static long getDateModified(Uri uri) {
        Cursor cursor = null;
        long result = 0;
        try {
            ContentResolver contentResolver = CameraApplication.getInstance().getContentResolver();
            String[] projection = {MediaStore.Images.Media.DATE_MODIFIED};
            cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex(projection[0]));
                }
            }
        } catch (Exception e) {
        }  finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A null observer is ignored rather than forwarded to the tracker.
     */
    public static void removePreviewObserver(Observer observer) {
        if (observer == null) {
            return;
        }
        CameraApplication.getInstance().previewObserver.removeObserver(observer);
    }

    /**
     * Creates a new NDKBridge on each call and asks it whether NEON is supported.
     */
    public static boolean isNdkSupported() {
        return new NDKBridge().isNeonSupported();
    }

    /**
     * Resolves the path through getMediaUri, which may also register an image path in the media
     * store or fall back to the app's file provider. Only a media-store URI is deleted through the
     * content resolver. That branch first rewrites the row's MEDIA_TYPE to 1, then reports true
     * only if the delete removes at least one row; any throwable yields false.
     */
    public static boolean deleteMedia(String mediaPath) {
        Context context = CameraApplication.getInstance().getApplicationContext();
        boolean result = false;
        Uri uri = getMediaUri(context, mediaPath);
        if (uri == null){
            return false;
        }
        // Without a media-store entry the file itself is deleted.
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return new File(mediaPath).delete();
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1);
            contentResolver.update(uri, values, null, null);
            if(contentResolver.delete(uri, null, null) > 0) {
                result = true;
            }
        } catch (Throwable e) {}
        return result;
    }

    /**
     * Queries video rows whose DATA equals path, ordered by _ID, and uses only the first one. Its
     * stored path is compared again before a Files content URI is built from its id under the
     * external volume. No match, a null resolver or any throwable gives null, and unlike
     * getImageUri nothing is inserted.
     */
    public static Uri getVideoUri(Context context, String path) {
        Uri uri = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if(contentResolver == null) {
                return null;
            }
            String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
            String[] selectioArgs = { path };
            String sortOrdernname = MediaStore.Video.Media._ID;
            Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA + "=?",selectioArgs,sortOrdernname);
            if(cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        if(dataPath.equals(path)){
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                            uri = MediaStore.Files.getContentUri("external", id);
                        }
                    }

                } catch (Throwable e) {}
                finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {}
        return uri;
    }

    /**
     * Paths that ImageListStorage treats as video go to getVideoUri, and all others go to
     * getImageUri, which may insert a new image row on the way.
     */
    public static Uri getMediaUri(Context context, String path) {
        Uri uri;
        if (ImageListStorage.isVideoPath(path)) {
            uri = getVideoUri(context, path);
        } else {
            uri = getImageUri(context,path);
        }
        // A host that refuses the media store's _data column has no entry for the file, which is
        // then handed out through the app's own provider.
        return uri != null ? uri : PSFileProvider.getFileUri(context, ServiceLocator.getAppKey(), new File(path));
    }

    /**
     * Copies the camera's supported picture sizes into width/height pairs in the order the camera
     * lists them; camera must be non-null.
     */
    private List<Pair<Integer,Integer>> getPictureSizes(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        List<Pair<Integer,Integer>> result = new ArrayList<Pair<Integer, Integer>>();
        for (Camera.Size size : sizes) {
            result.add(Pair.create(size.width, size.height));
        }
        return result;
    }

    /**
     * Returns the largest-area size, taken first from sortBySize with asc true, or null for an
     * empty list.
     */
    private Pair<Integer,Integer> getLargestSize(List<Pair<Integer,Integer>> sizes) {
        if (!sizes.isEmpty()) {
            List<Pair<Integer,Integer>> sorted = sortBySize(sizes, true);
            return sorted.get(0);
        }
        return null;
    }

    /**
     * An absent provider yields an empty list, which getSupportedSizes treats as a cue to ask the
     * camera.
     */
    private List<Pair<Integer,Integer>> getProviderSizes(String cameraId) {
        if (resolutionProvider == null) {
            return Collections.emptyList();
        }
        return resolutionProvider.getSizes(cameraId);
    }

    /**
     * Prefers the provider's sizes. An empty result, whether from no provider or from the provider
     * itself, falls back to the camera's picture sizes, and to an empty list when there is no
     * camera either.
     */
    private List<Pair<Integer,Integer>> getSupportedSizes(Camera camera, String cameraId) {
        List<Pair<Integer,Integer>> result = getProviderSizes(cameraId);
        if (result.isEmpty()) {
            List<Pair<Integer,Integer>> sizes;
            if (camera == null) {
                return Collections.emptyList();
            } else {
                sizes = getPictureSizes(camera);
            }
            result = sizes;
        }

        return result;
    }

    /**
     * Opens the store listing for the application's own fixed package id through openMarket.
     */
    public static void rateApp(Activity activity) {
        openMarket(activity, "com.bestselfie.camerahd.filter");
    }

    /**
     * Picks a message by exception type. RenderScript runtime errors get a fixed CPU notice,
     * NoCamerasException and CantConnectCamera get their own strings, and anything else, null
     * included, gets the generic error text. Every way out of the dialog finishes the activity:
     * the support button (after sending an error report), OK, or cancelling.
     */
    public static void showErrorDialog(final Activity activity, final Exception ex) {
        String message = activity.getResources().getString(R.string.some_error_message);
        if (ex instanceof RSRuntimeException){
            message = "We're so sorry but application requires CPU ARMv7. Currently this application is not compatible with your device. We're working on support your device.";
        } else if (ex instanceof NoCamerasException) {
            message = activity.getResources().getString(R.string.no_cameras);
        } else if(ex instanceof CameraViewfinder.CantConnectCamera){
            message = activity.getResources().getString(R.string.cant_connect_camera);
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Snapshot Studio")
                .setIcon(null)
                .setMessage(message)
                .setPositiveButton(R.string.sup, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendErrorReport(activity, ex);
                        dialog.cancel();
                        activity.finish();
                    }
                }).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        activity.finish();
                    }
                })
                . setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * getPackageInfo throws when the checked package is not installed, so the catch switches from
     * the app page link to the web page. The chosen intent is started either way.
     */
    public static void openFacebook(Activity activity) {
        Intent facebook = null;
        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        } catch (Exception e) {
            facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
        }
        activity.startActivity(facebook);
    }

    public static boolean isEnabled() {
        return cameraEnabled;
    }

    /**
     * Narrows the supported sizes to those CameraUtils2.filterByAspectRatio keeps for the stored
     * preview width and height. computeResolution therefore depends on setPreviewSize having been
     * called first.
     */
    private List<Pair<Integer, Integer>> getFilteredSizes(Camera camera, String cameraId) {
        List<Pair<Integer, Integer>> supported = getSupportedSizes(camera, cameraId);
        return CameraUtils2.filterByAspectRatio(supported, previewWidth, previewHeight);
    }

    /**
     * Works like getVideoUri for images, with one difference. When no row matches, it registers
     * the path as a new image stamped with the current time (seconds for added and modified,
     * milliseconds for taken) and returns the inserted row's URI. A first row whose stored path
     * differs yields null, and any throwable is swallowed with a null result.
     */
    public static Uri getImageUri(Context context, String path) {
        Uri uri = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if(contentResolver == null) {
                return null;
            }
            String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
            String[] selectioArgs = { path };
            String sortOrdernname = MediaStore.Images.Media._ID;
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=?",selectioArgs,sortOrdernname);
            if(cursor != null){
                try {
                    if(cursor.moveToFirst()){
                        String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        if(dataPath.equals(path)){
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            uri = MediaStore.Files.getContentUri("external", id);
                        }
                    } else {
                        // Not in the media store yet: register the file
                        ContentValues values = new ContentValues();
                        long dateExposure = System.currentTimeMillis();
                        values.put(MediaStore.MediaColumns.DATA, path);
                        values.put(MediaStore.MediaColumns.DATE_ADDED, dateExposure / 1000);
                        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateExposure / 1000);
                        values.put(MediaStore.Images.Media.DATE_TAKEN, dateExposure);
                        Uri result = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        uri = result;
                    }
                } catch (Throwable e) {}
                finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {}
        return uri;
    }

    /**
     * Runs cat on /proc/cpuinfo, appends the output in 1024-byte chunks and echoes each chunk to
     * standard output. A failure to start or read returns whatever was gathered so far, or an
     * empty string.
     */
    public static String readCpuInfo() {
        String result = "";
        try {
            String[] DATA = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder processBuilder = new ProcessBuilder(DATA);
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            byte[] rbuf = new byte[1024];
            while(inputStream.read(rbuf) != -1){
                System.out.println(new String(rbuf));
                result += new String(rbuf);
            }
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reports the orientation tracker's landscape flag; like the other tracker helpers, it needs
     * onCreate to have run.
     */
    public static boolean isPreviewActive() {
        return CameraApplication.getInstance().previewObserver.isLandscape();
    }

    public static void disablePreview() {
        CameraApplication.getInstance().previewObserver.disable();
    }

    public static void enablePreview() {
        CameraApplication.getInstance().previewObserver.enable();
    }

    /**
     * Passes the tracker's rotation angle through unchanged.
     */
    public static float getPreviewScale() {
        return CameraApplication.getInstance().previewObserver.getRotationAngle();
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * With a provider, its sizes are used as they are; otherwise the camera's supported preview
     * sizes are read, so camera must be non-null when no provider is set. After the aspect-ratio
     * filter, the non-square size with the smallest straight-line distance to (width, height)
     * wins. For a 1280x720 target, 1280x960 scores 240 and 1920x1080 scores about 734, so 1280x960
     * is chosen.
     */
    public Pair<Integer, Integer> findPreviewSize(Camera camera, String cameraId, int width, int height) {
        List<Pair<Integer, Integer>> sizes;
        if (resolutionProvider != null) {
            sizes = resolutionProvider.getSizes(cameraId);
        } else {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> list = parameters.getSupportedPreviewSizes();
            sizes = new ArrayList<Pair<Integer, Integer>>();
            for (Camera.Size size : list) {
                sizes.add(Pair.create(size.width, size.height));
            }
        }
        // The starting distance is set high so that the first non-square size replaces it on the
        // first comparison.
        double diff = Integer.MAX_VALUE;
        Pair<Integer, Integer> cleanSize = null;
        Pair<Integer, Integer> commonSize = null;
        sizes = CameraUtils2.filterByAspectRatio(sizes, width, height);
        for (Pair<Integer, Integer> size : sizes) {
            // commonSize ends as the last size seen. It is the fallback when every remaining size
            // is square; an empty list leaves it null.
            commonSize = size;
            // square sizes are skipped
            if (size.first.equals(size.second)) {
                continue;
            }
            double newDiff = Math.sqrt(Math.pow(size.first - width, 2) + Math.pow(size.second - height, 2));
            if (newDiff < diff) {
                diff = newDiff;
                cleanSize = size;
            }
        }
        return cleanSize == null ? commonSize : cleanSize;
    }

    /**
     * Frees the bitmap through HackBitmapFactory, then drops the static reference and the path
     * with it.
     */
    public static void clearSourceBitmap() {
        HackBitmapFactory.free(sourceBitmap);
        sourceBitmap = null;
        imagePath = null;
    }

    /**
     * Returns null until computeResolution has run for that camera id.
     */
    public PointGroup getResolution(String cameraId) {
        return resolutionCache.get(cameraId);
    }

    /**
     * True only when imagePath is set and names an existing, non-empty file. A missing or empty
     * file also clears the static bitmap and path as a side effect.
     */
    public static boolean isImageAvailable() {
        boolean isAvailable = imagePath != null;
        if (isAvailable) {
            File file = new File(imagePath);
            if (!file.exists() || file.length() == 0) {
                clearSourceBitmap();
                isAvailable = false;
            }
        }
        return isAvailable;
    }

    /**
     * Raises versionChanged whenever the stored code differs from 56, including a fresh install
     * where it reads as 0, then stores 56 so the next start sees no change. Errors are logged and
     * leave versionChanged as it was.
     */
    private void checkVersion() {
        try {
            int prevVersion = preferences.getIntOrZero("PREFS_VERSION_CODE");
            if (prevVersion != 56) {
                versionChanged = true;
            }
            preferences.putLong("PREFS_VERSION_CODE", 56);
        }
        catch (Throwable error) {
            Log.e(CameraApplication.class.getSimpleName(), "error ocured ", error);
        }
    }

    /**
     * Walks the sizes largest first and returns the first whose area is strictly below the
     * preview's area, that is, the biggest capture size smaller than the preview. With 4000x3000,
     * 1920x1080 and 1280x720 against a 1440x1080 preview (1,555,200), 1920x1080 (2,073,600) is
     * passed over and 1280x720 (921,600) is returned. If no size is smaller, the result is null.
     */
    private Pair<Integer, Integer> findNearestSize(List<Pair<Integer, Integer>> sizes, Pair<Integer, Integer> previewSize) {
        sizes = sortBySize(sizes, true);
        for (Pair<Integer, Integer> size : sizes) {
            if (size.first * size.second < previewSize.first * previewSize.second) {
                return size;
            }
        }
        return null;
    }

    /**
     * Sorts a copy by each area's distance from the target area. It then returns the closest size
     * that is strictly larger than the small size (when there is one) and strictly smaller than
     * the largest. With a 4000x3000 largest size the target is 3,000,000: 2048x1536 (3,145,728,
     * off by 145,728) ranks ahead of 1920x1080 (off by 926,400). Returns null when no size fits
     * between the bounds.
     */
    private Pair<Integer, Integer> pickResolution(List<Pair<Integer, Integer>> sizes, final Pair<Integer,Integer> previewSize, final Pair<Integer,Integer> largestSize) {
        ArrayList<Pair<Integer, Integer>> tempSizes = new ArrayList<Pair<Integer, Integer>>(sizes);
        // aim at a quarter of the largest area
        final int target = largestSize.first * largestSize.second / 4;
        Collections.sort(tempSizes, new Comparator<Pair<Integer,Integer>>() {
            private int compareByDistance(Pair<Integer,Integer> size1, Pair<Integer,Integer> size2) {
                int a = Math.abs(size1.first * size1.second - target) - Math.abs(size2.first * size2.second - target);
                return a;
            }


            @Override
            public int compare(Pair<Integer, Integer> size1, Pair<Integer, Integer> size2) {
                return compareByDistance(size1, size2);
            }
        });
        for (Pair<Integer,Integer> size : tempSizes) {
            // A null previewSize removes the lower bound. Both bounds are strict, so a size equal
            // to either end is skipped.
            boolean tooSmall = previewSize != null && size.first * size.second <= previewSize.first * previewSize.second;
            boolean tooLarge = size.first * size.second >= largestSize.first * largestSize.second;
            if (tooSmall || tooLarge) {
                continue;
            }
            return size;
        }
        return null;
    }

    /**
     * Needs a camera or a provider; otherwise nothing is computed. The small size is the largest
     * filtered capture size below the chosen preview size, the large size is the largest filtered
     * size overall, and the normal size lies between them nearest the target. The small and normal
     * entries can be null, and the new triple replaces any earlier entry for the camera id.
     */
    @SuppressWarnings({"unchecked"})
    public void computeResolution(Camera camera, String cameraId) {
        if (camera == null && resolutionProvider == null) {
            return;
        }
        List<Pair<Integer, Integer>> sizes = getFilteredSizes(camera, cameraId);
        // When no provider is set, the early return guarantees a non-null camera here, which
        // findPreviewSize needs in order to read preview sizes.
        Pair<Integer, Integer> smallSize = findNearestSize(sizes, findPreviewSize(camera, cameraId, previewWidth, previewHeight));
        Pair<Integer, Integer> largeSize = getLargestSize(sizes);
        Pair<Integer, Integer> midSize = pickResolution(sizes, smallSize, largeSize);
        PointGroup values = new PointGroup(cameraId, smallSize, midSize, largeSize);
        resolutionCache.put(cameraId, values);
        // The stored resolution index is seeded from the triple's status only when it reads below
        // zero, so an existing index survives a recompute.
        if (preferences.getInt("IMAGE_RESOLUTION_INDEX" + cameraId, -1) < 0) {
            preferences.putLong("IMAGE_RESOLUTION_INDEX" + cameraId, values.getStatus());
        }
    }

    /**
     * Computes camera id "0" at most once per flag reset. The flag is set only when a camera or
     * provider is available, so a call with neither can be retried later.
     */
    public void initFrontResolution(Camera camera) {
        if (frontResolved) {
            return;
        }
        if (camera != null || resolutionProvider != null) {
            frontResolved = true;
            computeResolution(camera, String.valueOf(0));
        }
    }

    /**
     * Already cached triples are not recomputed by a new size; only after resetResolutionFlags
     * will the init methods use it.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Builds up to three labels, small, normal and large in that order, skipping any missing
     * entry. In landscape each reads height then width, so 4000x3000 becomes 3000x4000 inside the
     * string resource's format. An unknown camera id gives an empty list.
     */
    public List<String> getResolutionLabels(String cameraId, boolean portrait) {
        List<String> items = new ArrayList<String>();
        PointGroup values = resolutionCache.get(cameraId);
        if (values != null) {
            if (values.getStartPoint() != null) {
                items.add(getString(R.string.small, values.getStartPoint().second + "x" + (portrait ? values.getStartPoint().second : values.getStartPoint().first)));
            }
            if (values.getMidPoint() != null) {
                items.add(getString(R.string.normal, values.getMidPoint().second + "x" + (portrait ? values.getMidPoint().second : values.getMidPoint().first)));
            }
            if (values.getEndPoint() != null) {
                items.add(getString(R.string.large, values.getEndPoint().second + "x" + (portrait ? values.getEndPoint().second : values.getEndPoint().first)));
            }
        }
        return items;
    }

    /**
     * Runs the analytics, add-on download, template and cookie-store setup on a new plain thread
     * so onCreate returns without waiting. Nothing joins the thread, so this work may still be
     * running after onCreate has returned.
     */
    private void startBackgroundInit() {
        new Thread() {
            @Override
            public void run() {

                ServiceLocator.setAnalyticsListener(new FlurryAnalytics());

                AddOnInstaller.getInstance().setListener(new PackDownloader(new PackInstallHandler()));
                ServiceLocator.setAnalyticsListener(new DefaultAnalytics());

                MagicTemplateManager.getInstance().setSource(new MagicTemplateProvider());
                TemplateCookieStore.getInstance().init();
            }
        }.start();
    }

    /**
     * Computes camera id "1" at most once per flag reset, and only on devices that CameraUtils
     * reports as having several cameras. The checks come before the flag is set, so a skipped call
     * can be retried.
     */
    public void initBackResolution(Camera camera) {
        if (backResolved) {
            return;
        }
        if (!CameraUtils.hasMultipleCameras() || (camera == null && resolutionProvider == null)) {
            return;
        }
        backResolved = true;
        computeResolution(camera, String.valueOf(1));
    }

    /**
     * Complex map key serialization writes maps with non-string keys as arrays of key/value pairs
     * instead of relying on the keys' toString.
     */
    private void initGson() {
        gson = new GsonBuilder().enableComplexMapKeySerialization().create();
    }

    public void setResolutionProvider(ResolutionProvider resolutionProvider) {
        this.resolutionProvider = resolutionProvider;
        resetResolutionFlags();
    }

    /**
     * Order matters here. Gson is built before RemoteConfigLoader receives it, and ServiceLocator
     * is created before its resource loader becomes preferences. Preferences in turn exist before
     * checkVersion and later resolution or review logic read them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        initGson();

        // Routes the shared logger into a crash reporter bound to this application.
        com.ixlevia.photostudio.utils.Logger.setLogSink(new CrashReporter(this, true));

        ServiceLocator.create(this,
                "PHOTO_STUDIO_CAMERA",
                Environment.DIRECTORY_DCIM,
                "camera_",
                "com.voicerecord.highquality.provider",
                new DefaultPreferences())
                .initialize(
                        new CameraPackageDatabase(),
                        new FilterPackRepository(),
                        null,
                        null,
                        new PlaceholderHelper(),
                        new EditOperationsManager(),
                        new ActivityResultHandler2(),
                        new LicenseKeyProvider(),
                        new CustomFontManager(),
                        new RemoteConfigLoader(gson),
                        new BannerUrlFactory(),
                        false);
        ServiceLocator.setViewController(new LockedPackDialogHelper());

        PackInstaller.initialize(this);
        ClipartPackManager.getInstance().setSource(new StickerProvider());
        StickerTagProvider stickerTags = new StickerTagProvider();
        // One tag provider instance serves both as the provider and as the source of its own pack
        // indexes.
        PackRegistry.getInstance().setProvider(stickerTags, stickerTags.getPackIndexes());
        TextureManager.getInstance().setTextureSource(new TextureProvider());

        preferences = ServiceLocator.getResourceLoader();
        checkVersion();
        // The tracker is created and enabled here, which is why the static preview helpers can
        // only be used after onCreate.
        previewObserver = new OrientationTracker(this);
        previewObserver.enable();
        // Ads (banners, native rows, interstitials) go through the AdManager.
        ViewHelper.getInstance().setImplementation(new AdManager());
        startBackgroundInit();
    }

    /**
     * Lets initFrontResolution and initBackResolution compute again; the cached triples stay until
     * they are overwritten.
     */
    public void resetResolutionFlags() {
        frontResolved = false;
        backResolved = false;
    }

    /**
     * A null list is ignored, which keeps the previous one.
     */
    public void setGalleryList(List<String> galleryList) {
        if (galleryList == null) {
            return;
        }
        this.galleryList = galleryList;
    }

    public void setSvgDecoder(com.larvalabs.svgandroid.SvgRenderer svgDecoder) {
        this.svgDecoder = svgDecoder;
    }

    /**
     * Starts from the URI's own path and swaps in the media store's file path when
     * getRealPathFromUri finds one.
     */
    public String getPathForUri(Uri uri, Activity context) {
        String path;
        path = uri.getPath();

        String tmpPath = getRealPathFromUri(context, uri);

        // uri.getPath() is used when getRealPathFromUri returns null or falls back to the Uri's
        // own string.
        if (tmpPath != null && !tmpPath.equals(uri.toString())) {
            path = tmpPath;
        }
        return path;
    }

    /**
     * The first call only records the current time and returns false. Later calls show the dialog,
     * re-record the time and return true only when 10,800,000 ms have passed, the
     * SHOW_MAKE_REVIEW_ALERT flag is on and an activity is given; otherwise they return false.
     * Rating, or declining with the don't-ask box checked, writes "0" to switch the flag off, and
     * declining also finishes the activity.
     */
    public boolean showReviewAlert(final Activity activity) {
        long time = preferences.getLongOrZero("FIRST_TIME_SHOW_REVIEW_ALERT");
        if (time == 0) {
            preferences.putString("FIRST_TIME_SHOW_REVIEW_ALERT", String.valueOf(System.currentTimeMillis()));
        } else {
            // ask again at most once every three hours
            if ((System.currentTimeMillis() - time) >= 1000 * 60 * 60 * 3) {
                if (preferences.isCachedTrue("SHOW_MAKE_REVIEW_ALERT")) {
                    if (activity != null) {
                        preferences.putString("FIRST_TIME_SHOW_REVIEW_ALERT", String.valueOf(System.currentTimeMillis()));

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        LinearLayout viewDialog = (LinearLayout) inflater.inflate(R.layout.review_dialog, null);
                        final CheckBox askCheckbox = (CheckBox) viewDialog.findViewById(R.id.checkDontAsk);
                        builder.setTitle(R.string.make_review)
                                .setIcon(null)
                                .setMessage(R.string.review_title)
                                .setView(viewDialog)
                                .setPositiveButton(R.string.make_review, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        CameraApplication.rateApp(activity);
                                        preferences.putString("SHOW_MAKE_REVIEW_ALERT", "0");
                                    }
                                })
                                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (askCheckbox.isChecked()) {
                                            preferences.putString("SHOW_MAKE_REVIEW_ALERT", "0");
                                        }
                                        dialog.cancel();
                                        activity.finish();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Fetches the store from ServiceLocator on each call instead of returning the field set in
     * onCreate.
     */
    public SettingsStore getPreferences() {
        return ServiceLocator.getResourceLoader();
    }

    public List<String> getGalleryList() {
        return galleryList;
    }

    public boolean isBackResolved() {
        return backResolved;
    }

    public boolean isFrontResolved() {
        return frontResolved;
    }

    /**
     * Supplies size lists per camera id ("0" or "1" as used here) that stand in for the Camera's
     * preview and picture sizes. An empty list sends the picture-size lookup back to the camera.
     */
    public interface ResolutionProvider {

        List<Pair<Integer, Integer>> getSizes(String cameraId);
    }
}
