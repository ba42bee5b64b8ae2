/*
 * Process-wide registry of the editor's services, reached through static getters that read one
 * instance. create() builds it from a context and app identity, loads setting defaults and
 * installs it as the current instance. initialize() on that instance then supplies the remaining
 * services and opens or registers them. Before create(), getters that read instance directly throw
 * NullPointerException; isDebugMode is guarded. Screen facts (tablet class, landscape, miniature
 * sizes) are kept in static fields computed on first use from display metrics.
 */
package com.ixlevia.photostudio.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.database.CursorRepository;
import com.ixlevia.photostudio.sources.MiniatureSource;
import com.ixlevia.photostudio.utils.ActivityResultHandler;
import com.ixlevia.photostudio.utils.ActivityResultHandler2;
import com.ixlevia.photostudio.utils.BitmapStore;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.Labeled;
import com.ixlevia.photostudio.utils.OperationsManager;
import com.ixlevia.photostudio.utils.settings.DefaultSettings;
import com.ixlevia.photostudio.utils.settings.DefaultsProvider;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.photostudio.utils.StickerColorGenerator;
import com.ixlevia.photostudio.utils.cache.CacheProvider;
import com.ixlevia.photostudio.utils.operations.AssetOperationsLoader;
import com.ixlevia.photostudio.utils.operations.OperationsSource;
import com.ixlevia.photostudio.utils.analytics.AnalyticsListener;
import com.ixlevia.photostudio.utils.packs.ByteSink;
import com.ixlevia.photostudio.utils.packs.PackCatalog;
import com.ixlevia.photostudio.visual.components.NoOpPackActions;
import com.ixlevia.photostudio.visual.components.TextDialogCallbacks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class ServiceLocator {
    // Set by the constructor, so the latest create() replaces any earlier instance; volatile so
    // other threads see the new reference.
    @SuppressLint("StaticFieldLeak")
    private static volatile ServiceLocator instance;

    // -1 means not yet computed, then 1 for tablet and 0 otherwise; never reset once set.
    private static int screenClass = -1;

    // Null until the first isLandscape(); the answer is then kept, so a later rotation does not
    // change it.
    private static Boolean isLandscapeCache;

    // Zero until computeMiniatureSizes() runs; the getters treat zero as not computed.
    private static int miniatureSize;

    private static int miniaturePadding;

    // One worker thread, so submitted tasks run one at a time in submission order.
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private static int layoutMode;

    private Context context;
    private String appId;
    private String appVersion;
    private String appKey;
    private SettingsStore resourceLoader;
    private CursorRepository itemRepository;
    private PackCatalog storeRegistry;
    private MiniatureSource sessionCookies;
    private AnalyticsListener analyticsListener;
    private OperationsSource filterProcessor;
    private StickerColorGenerator settings;
    private OperationsManager operationsManager;
    private ActivityResultHandler taskScheduler;
    private FontManager startup;
    private Labeled sessionInfo;
    private TextDialogCallbacks viewController;
    private CacheProvider watermarkHelper;
    // Created with each instance, so a new create() also brings a fresh store.
    private final BitmapStore bitmapStore = new BitmapStore();
    private boolean debugMode;

    // instance is set before the defaults load, so code reached from loadDefaults can already use
    // getContext() and getResourceLoader(). A null provider falls back to DefaultSettings.
    private ServiceLocator(Context ctx, String preferencesName, String id, String version, String secret, DefaultsProvider defaultsProvider) {
        context = ctx;
        appId = id;
        appVersion = version;
        appKey = secret;
        resourceLoader = new SettingsStore(ctx, preferencesName);
        instance = this;
        if (defaultsProvider != null) {
            resourceLoader.loadDefaults(defaultsProvider);
        } else {
            resourceLoader.loadDefaults(new DefaultSettings());
        }
    }

    public static MiniatureSource getSessionCookies() {
        return instance.sessionCookies;
    }

    public static ExecutorService getExecutor() {
        return instance.executor;
    }

    // Pixel sizes divided by densityDpi give inches: 1080 by 1920 at 480 dpi is 2.25 by 4, a
    // diagonal of about 4.59. Any failure, such as no instance yet, returns 0, which isTablet
    // reads as not a tablet.
    private static double computeScreenDiagonal() {
        try {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            float widthInches = metrics.widthPixels / (float) metrics.densityDpi;
            float heightInches = metrics.heightPixels / (float) metrics.densityDpi;
            return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // Each call builds and installs a new instance; services given to initialize() on an earlier
    // one are no longer reachable through the getters.
    public static ServiceLocator create(Context ctx, String preferencesName, String id, String version, String secret, DefaultsProvider defaultsProvider) {
        return new ServiceLocator(ctx, preferencesName, id, version, secret, defaultsProvider);
    }

    // Replaces the listener passed to initialize() and calls onReady() on it; initialize() itself
    // never calls onReady().
    public static void setAnalyticsListener(AnalyticsListener listener) {
        instance.analyticsListener = listener;
        if (listener != null) {
            listener.onReady();
        }
    }

    public static void setViewController(TextDialogCallbacks controller) {
        instance.viewController = controller;
    }

    // Analytics calls are dropped silently while no listener is set.
    public static void logEvent(String action) {
        if (instance.analyticsListener == null) {
            return;
        }
        instance.analyticsListener.logEvent(action);
    }

    public static void logEvent(String category, Map<String, String> string) {
        if (instance.analyticsListener == null) {
            return;
        }

        instance.analyticsListener.logEvent(category, string);
    }

    // keys alternates names and values: {"a","1","b","2"} logs a=1, b=2. An odd length throws
    // ArrayIndexOutOfBoundsException at the last name, a repeated name keeps its last value, and
    // null keys logs nothing.
    public static void logEventPairs(String category, String[] keys) {
        if (instance.analyticsListener == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        if (keys != null) {
            for (int i = 0; i < keys.length; i+=2) {
                map.put(keys[i], keys[i+1]);
            }
            instance.analyticsListener.logEvent(category, map);
        }
    }

    // False before create(): CrashReporter and EffectConstants may ask that early.
    public static boolean isDebugMode() {
        return instance != null && instance.debugMode;
    }

    // A null activity counts as destroyed. isDestroyed() is consulted only on API 17 and up; older
    // systems rely on isFinishing() alone.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityDestroyed(Activity activity) {
        if (activity == null) {
            return true;
        }

        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) || activity.isFinishing();
    }

    public static Context getContext() {
        return instance.context;
    }

    public static SettingsStore getResourceLoader() {
        return instance.resourceLoader;
    }

    // Returns the raw field as the requested generic type, so the caller's type arguments are not
    // checked.
    public static <T extends Pack> CursorRepository<T> getItemRepository() {
        return instance.itemRepository;
    }

    public static <P extends Pack, E extends ByteSink> PackCatalog<P, E> getStoreRegistry() {
        return instance.storeRegistry;
    }

    public static OperationsSource getFilterProcessor() {
        return instance.filterProcessor;
    }

    public static OperationsManager getOperationsManager() {
        return instance.operationsManager;
    }

    // sessionInfo is set only by initialize(), so calling this earlier throws
    // NullPointerException.
    public static String getSessionId() {
        return instance.sessionInfo.getLabel();
    }

    public static String getAppVersion() {
        return instance.appVersion;
    }

    public static String getAppId() {
        return instance.appId;
    }

    public static String getAppKey() {
        return instance.appKey;
    }

    public static FontManager getStartup() {
        return instance.startup;
    }

    public static ActivityResultHandler getTaskScheduler() {
        return instance.taskScheduler;
    }

    public static StickerColorGenerator getSettings() {
        return instance.settings;
    }

    // A diagonal above 6 inches counts as a tablet; the first answer is kept for the life of the
    // process.
    public static boolean isTablet() {
        if (screenClass == -1) {
            screenClass = computeScreenDiagonal() > 6.0d ? 1 : 0;
        }

        return screenClass == 1;
    }

    public static boolean isLandscape() {
        if (isLandscapeCache == null) {
            isLandscapeCache = checkLandscape();
        }
        return isLandscapeCache;
    }

    public static boolean isTabletLandscape() {
        return isTablet() && isLandscape();
    }

    // Not cached: width equal to height counts as portrait, and any failure, such as no context
    // yet, gives false.
    public static boolean checkLandscape() {
        boolean landscape = false;
        try {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            if (metrics.widthPixels > metrics.heightPixels) {
                landscape = true;
            }
        } catch (Throwable ignored) {
        }
        return landscape;
    }

    // With no window manager both sizes stay zero, so the getters try again on their next call.
    public static void computeMiniatureSizes() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        int miniatureCount;
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // миниатюра превью
        miniatureSize = getContext().getResources().getDimensionPixelSize(R.dimen.miniature_size);
        miniaturePadding = getContext().getResources().getDimensionPixelSize(R.dimen.miniature_padding);
        miniatureCount = (int) Math.floor(width / ((float) width / miniatureSize));
        miniatureSize = miniatureCount - 4 * miniaturePadding;
    }

    // If the computation cannot run, each call retries and still returns zero.
    public static int getMiniatureSize() {
        if (miniatureSize == 0) {
            computeMiniatureSizes();
        }
        return miniatureSize;
    }

    public static int getMiniaturePadding() {
        if (miniaturePadding == 0) {
            computeMiniatureSizes();
        }
        return miniaturePadding;
    }

    public static boolean isWatermarkDisabled() {
        return false;
    }

    // isWatermarkDisabled() always returns false, so the result rests only on both cached flags,
    // local and config, being true.
    public static boolean shouldDrawWatermark() {
        return !isWatermarkDisabled() && getResourceLoader().isCachedTrue("LOCAL_DRAW_WATERMARK") && getResourceLoader().isCachedTrue("CONFIG_DRAW_WATERMARK");
    }

    public static int getLayoutMode() {
        return layoutMode;
    }

    // Installs a NoOpPackActions on first call when none was set, so callers never get null.
    public static TextDialogCallbacks getViewController() {
        if (instance.viewController == null) {
            instance.viewController = new NoOpPackActions();
        }
        return instance.viewController;
    }

    public static CacheProvider getWatermarkHelper() {
        return instance.watermarkHelper;
    }

    public static BitmapStore getBitmapStore() {
        return instance.bitmapStore;
    }

    // Call on the instance returned by create(). A null filterProcessor or taskScheduler gets a
    // default implementation. watermarkHelper, itemRepository, storeRegistry and startup are used
    // at once and must not be null. The watermark is turned off, then the database is opened with
    // the context from create(), default packs are registered and startup is reloaded.
    public void initialize(CursorRepository itemRepository, PackCatalog storeRegistry, AnalyticsListener analyticsListener,
                           OperationsSource filterProcessor, StickerColorGenerator settings, OperationsManager operationsManager,
                           ActivityResultHandler taskScheduler, Labeled sessionInfo, FontManager startup, CacheProvider watermarkHelper,
                           MiniatureSource sessionCookies, boolean debugMode) {
        this.itemRepository = itemRepository;
        this.storeRegistry = storeRegistry;
        this.analyticsListener = analyticsListener;
        this.filterProcessor = filterProcessor;
        this.settings = settings;
        this.operationsManager = operationsManager;
        this.sessionInfo = sessionInfo;
        if (this.filterProcessor == null) {
            this.filterProcessor = new AssetOperationsLoader();
        }
        this.taskScheduler = taskScheduler;
        if (this.taskScheduler == null) {
            this.taskScheduler = new ActivityResultHandler2();
        }
        this.startup = startup;
        this.watermarkHelper = watermarkHelper;
        this.sessionCookies = sessionCookies;
        this.debugMode = debugMode;

        watermarkHelper.setEnabled(false);

        itemRepository.openDatabase(context);

        storeRegistry.registerDefaultPacks();

        startup.reload();
    }
}
