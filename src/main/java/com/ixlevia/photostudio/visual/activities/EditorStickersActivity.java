/*
 * Runs the sticker editor screen: a StickersView draws stickers over a copy of the current photo,
 * a menu RecyclerView changes its adapter with the active sticker's kind, a ColorPickerComponent
 * shows the swatch and palette panels, and a BottomBar is rebuilt for each state. Stickers come
 * from a saved bundle, a stored operation, an intent sent by another app, or a
 * StickerChooserActivity result, and every path ends in addStickerWithOptions. That method also
 * records each sticker's border size and color in scrollBarValues and colorValues. The category
 * field (color, border, glow) decides how picker results, scroll bars and apply or back presses
 * are routed. Saving either draws every sticker's cookies onto the photo and records an operation
 * of type 25, or hands the cookies back as JSON to the app that opened the screen.
 */
package com.ixlevia.photostudio.visual.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.algorithm.SvgRenderTask;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingManager;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.PackDownloadItem;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.listeners.IntListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.LibMainMenuContent;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.MainMenuProvider;
import com.ixlevia.photostudio.utils.PSFileProvider;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.PressScaleTouchListener;
import com.ixlevia.photostudio.utils.PreviewManager;
import com.ixlevia.photostudio.utils.TimeUtils;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.OptionAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.StickersView;
import com.ixlevia.photostudio.visual.components.TextDialogCallbacks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener interfaces itself, so the bottom bar, scroll bars, swatch panel,
 * magnifier, palette view and menu lists it sets up all report straight back to this activity.
 */
public class EditorStickersActivity extends BaseActivity implements View.OnClickListener,
							IntPairListener, ScrollBarListener, ScrollBarCallback,
                            VoidListener, ScrollBarObserver, CustomEditText.OnBackPressedListener,
                            ColorPickerMagnifier.MagnifierListener, RecyclerItemLongClickListener,
                            ColorPickerView.PaletteViewListener {

	private StickersView stickersView;

    /**
     * Number of miniature columns or rows in the swatch panel; the panel's width (landscape) or
     * height (portrait) is getMiniatureSize() times this value.
     */
    protected int columnCount = ServiceLocator.isTabletLandscape() ? 4 : 3;
	/**
	 * Index of the operation being edited. -1 means saving appends a new operation; any other
	 * value makes saving replace the operation at that index.
	 */
	private int operationPosition = -1;

	private BottomBar bottomBar;
	private ColorPickerComponent componentMenu;
	private RecyclerView recyclerView;
    private MainMenuAdapter mainMenuAdapter;
    private MainMenuAdapter altMenuAdapter;
    private MainMenuAdapter decorMenuAdapter;
	/**
	 * Read from intent extras in onCreate. hideMultiplyAdd drops the add and delete buttons,
	 * hideFavorite drops the favorite button, and disableTransform hides the align and angle menu
	 * items and turns off touch on the stickers view.
	 */
	private boolean hideMultiplyAdd;
    private boolean disableTransform;
    private boolean hideFavorite;
    private ScrollBarContainer scrollBarContainer;
	private boolean borderPending;
	/**
	 * Last chosen sticker, border and glow colors. They are also persisted in the settings store
	 * and used as starting values for new stickers and for the pickers.
	 */
	private int stickerColor;
	private int borderColor;
    private int glowColor;
	/**
	 * Id of the sticker added most recently, or -1 before any. It picks the pack the chooser opens
	 * on, and borderColorListener uses it as the key for colorValues.
	 */
	private int lastAddedClipart = -1;
    /**
     * Set when the advice dialog's negative callback fires. pendingDialog keeps that dialog so
     * onDownloadProgress can dismiss it once the offered pack has downloaded.
     */
    private boolean adviceDialogShown;
    private DialogInterface pendingDialog;
    private boolean isNewSticker;
	
	/**
	 * Keyed by sticker id. scrollBarValues holds border sizes in toBorderSize units and
	 * colorValues holds border colors. Both survive recreation through onSaveInstanceState.
	 */
	private Map<Integer, Integer> scrollBarValues;
	private Map<Integer, Integer> colorValues;
	
	private int[] screenSize;
	
	/**
	 * Conversion constants between border sizes and scroll bar progress. For example, stored size
	 * 0 plus offset 50 gives the bar progress 50 used in showBorderMenu, and toBorderProgress(0)
	 * is (0 + 50) / 5 = 10.
	 */
	private int borderOffset = 50;
	private int borderScale = 5;
	/**
	 * Set when the screen was opened with an EDIT_STICKER or EDIT_DECOR action. The caller's
	 * package receives URI grants, and anotherAppCookies holds the caller's cookies that are not
	 * being edited, which are written back on save.
	 */
	private boolean isOpenedFromAnotherApp = false;  
	private String anotherAppPackageName;
	private JSONArray anotherAppCookies;  

    /**
     * Chooses the action of the result intent returned to the calling app. It is set from the
     * edited clipart's PNG flag only when the caller sent no version code.
     */
    private boolean isDecor;
    
    private RelativeLayout rootLayout;

    private RelativeLayout pageLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cliparts_activity);
		
        AppFeatures.setScreenOrientation(this);

		GridPainter.activeInstance = (GridPainter)findViewById(R.id.gridpainter);
		
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	hideMultiplyAdd = extras.getBoolean("HIDE_MULTIPLY_ADD");
            disableTransform = extras.getBoolean("DISABLE_TRANSFORM");
            hideFavorite = extras.getBoolean("HIDE_FAVORITE");
        }
        showOperationTitle(R.string.stickers);

        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);

        pageLayout = (RelativeLayout) findViewById(R.id.page_relative);

        setupRecycler();

        // Three menu variants for the same screen. restoreFromIntent, restoreOperation and
        // updateAdapter choose decorMenuAdapter for PNG stickers, altMenuAdapter for colored
        // clipart, and mainMenuAdapter otherwise.
        MainMenuProvider menuProvider = LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 0);
        MainMenuProvider altMenuProvider = LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 4);
        MainMenuProvider decorMenuProvider = LibMainMenuContent.create(LibMainMenuContent.ActivityType.STICKERS, 3);
        // With transforms disabled, the same four align and angle items are hidden from all three
        // menus, so switching adapters never brings them back.
        if (disableTransform) {
            menuProvider.setHiddenItems(R.id.menu_align_vertical, R.id.menu_align_horizontal, R.id.menu_zero_angle,
                    R.id.menu_straight_angle);
            altMenuProvider.setHiddenItems(R.id.menu_align_vertical, R.id.menu_align_horizontal, R.id.menu_zero_angle,
                    R.id.menu_straight_angle);
            decorMenuProvider.setHiddenItems(R.id.menu_align_vertical, R.id.menu_align_horizontal, R.id.menu_zero_angle,
                    R.id.menu_straight_angle);

        }
        mainMenuAdapter = new MainMenuAdapter(this, menuProvider);
        altMenuAdapter = new MainMenuAdapter(this, altMenuProvider);
        decorMenuAdapter = new MainMenuAdapter(this, decorMenuProvider);

        shuffleButton = (ImageView) findViewById(R.id.mb_shuffle);

		glowColorButton = findViewById(R.id.menu_glow_color);
		glowSizeButton = findViewById(R.id.menu_glow_size);

		// screenSize must be filled before createLayoutParams runs just below, because that method
		// reads it for the panel's full width or height.
		DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenSize = new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};

        componentMenu = new ColorPickerComponent(this, createLayoutParams());
        componentMenu.setColorEventListener(this);
		
        // Runs before STICKER_COLOR is read, so the color loaded next is one the swatch view
        // contains.
        ensureStickerColor();
		
        stickerColor = ServiceLocator.getResourceLoader().getIntOrZero("STICKER_COLOR");
		borderColor = ServiceLocator.getResourceLoader().getIntOrZero("STICKER_BORDER_COLOR");
        glowColor = ServiceLocator.getResourceLoader().getIntOrZero("STICKER_GLOW_COLOR");
        
        componentMenu.getSwatchView().setLastColor(stickerColor);
        
		// A stored 0 counts as unset for the border and glow colors. Each gets the same fixed
		// default, which is written back so later reads see it.
		if (borderColor == 0) {
			borderColor = -44204;
	        ServiceLocator.getResourceLoader().putLong("STICKER_BORDER_COLOR", borderColor);
		}
        if (glowColor == 0) {
            glowColor = -44204;
            ServiceLocator.getResourceLoader().putLong("STICKER_GLOW_COLOR", glowColor);
        }        

		stickersView = (StickersView) findViewById(R.id.dataImageView);	

    	// With transforms disabled the stickers view ignores touch, matching the hidden align and
    	// angle menu items.
    	if (disableTransform)
    		stickersView.disableTouch();
    	
        // On a fresh start, stickers load only once storage permission is held. Otherwise the
        // request's result, handled in onRequestPermissionsResult, calls loadInitialStickers.
        if (savedInstanceState == null) {
            if (!AppFeatures.hasStoragePermission()) {
                requestStoragePermission(117);
            } else {
            	loadInitialStickers();
            }
        } else {
            // Re-reads the external-app state saved in onSaveInstanceState. Missing or unparsable
            // cookies become an empty array, so saveStickers can still iterate them.
            isOpenedFromAnotherApp = savedInstanceState.getBoolean("IS_OPENED_FROM_ANOTHER_APP");
            anotherAppPackageName = savedInstanceState.getString("ANOTHER_APP_PACKAGE_NAME");
            try {
                anotherAppCookies = new JSONArray(savedInstanceState.getString("ANOTHER_APP_COOKIES"));
            } catch (Exception e) {
                anotherAppCookies = new JSONArray();
            }

            // Posted, not run inline, so the bitmap is set after onCreate finishes. Because the
            // sticker re-adds below are posted later on the same queue, the background is always
            // in place before them.
            stickersView.post(new Runnable() {
				@Override
				public void run() {
		            stickersView.setBitmap(BitmapCache.cloneBitmap(PhotoHolder.getInstance().getPhoto(true).getBitmap()));
				}
			});
        }

        // Palette generation starts here in the background. Until it finishes, swatches is empty
        // and shuffleColors falls back to stored settings.
        initPalette();

        if (savedInstanceState != null) {
            operationPosition = savedInstanceState.getInt("OPERATION_POSITION");

			lastAddedClipart = savedInstanceState.getInt("LAST_ADDED_CLIPART");

			// The maps come back as the HashMaps stored in onSaveInstanceState. The key spellings,
			// including "SCROLlBAR_VALUES", must match the ones written there exactly.
			scrollBarValues = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("SCROLlBAR_VALUES");
			colorValues = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("COLOR_VALUES");

			// Each saved sticker is re-added on the UI queue. Its border size is looked up by id,
			// defaulting to 0, and converted with toBorderProgress, so a missing entry gives (0 +
			// 50) / 5 = 10.
			Vector<SvgCookies> cookies = new Vector<SvgCookies>((Collection<SvgCookies>)savedInstanceState.getSerializable("CLIPARTS_COOKIES"));
			
            // restore previous stickers
			for (final SvgCookies cookie : cookies) {
                stickersView.post(new Runnable() {
					@Override
					public void run() {
                        addSticker(cookie.getId(), cookie, cookie.isDecor);
						Integer size = scrollBarValues.get(cookie.getId());
						if (size == null)
							size = 0;

						// restore border color and size
						stickersView.setStickerColorPair(cookie.getBorderColor(), toBorderProgress(size));
					}
				});
			}
			
            // The shuffle button and the alpha scroll bar appear only when at least one sticker
            // was restored.
            if (cookies.size() > 0) {
                scheduleShuffleShow();
                updateBottomBar(true);
            } else {
                updateBottomBar(false);
            }
        } else {
			// The maps are created before restoreFromIntent, because the sticker it posts writes
			// into them through addStickerWithOptions.
			scrollBarValues = new HashMap<Integer, Integer>();
			colorValues = new HashMap<Integer, Integer>();
			restoreFromIntent(getIntent());
			updateBottomBar(false);
        }

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        // On each layout pass, shifts the stickers view so the active sticker is not covered by
        // the swatch or palette panel. It resets the shift when neither panel is shown or no
        // stickers exist.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect bounds = new Rect();

                if (ServiceLocator.isLandscape()) {
                    if ((!componentMenu.isComponentVisible() && !componentMenu.isPaletteVisible()) || stickersView.getStickerCount() <= 0) {
                        stickersView.resetBaseOffsetX();
                    } else {
                        // getting left side of the color swatch panel
                        componentMenu.getSwatchView().getGlobalVisibleRect(bounds);
                        // Landscape: the view is shifted only when the active sticker's right edge
                        // passes the panel's left edge. Returning early also skips the invalidate
                        // below.
                        if (!(stickersView.getActiveStickerRight() > bounds.left)) {
                            return;
                        }
                        stickersView.setBaseOffsetX(bounds.left);
                    }
                } else {
                    // getting bottom coordinate of the window visible part
                    rootLayout.getWindowVisibleDisplayFrame(bounds);
                    if ((!componentMenu.isComponentVisible() && !componentMenu.isPaletteVisible()) || stickersView.getStickerCount() <= 0) {
                        stickersView.resetBaseOffsetY();
                    } else {
                        // getting top offset of the status bar
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
                        // Portrait: the status bar height is subtracted from the panel's screen
                        // top so it compares against the sticker's bottom in the view's frame. For
                        // example, a panel top of 1400 with a top inset of 60 gives the limit
                        // 1340.
                        int offset = bounds.top;

                        componentMenu.getSwatchView().getGlobalVisibleRect(bounds);
                        if (!(stickersView.getActiveStickerBottom() > bounds.top - offset)) {
                            return;
                        }
                        stickersView.setBaseOffsetY(bounds.top - offset);
                    }
                }
                stickersView.invalidate();
            }
        });

		glowButtonsLayout = (LinearLayout) findViewById(R.id.text_glow_menu_buttons_layout);
    }

    /**
     * Replaces the stored sticker color with a fixed default, stored as a string, when the swatch
     * view does not contain the current value.
     */
    private void ensureStickerColor() {
        if (!ColorSwatchView.containsColor(ServiceLocator.getResourceLoader().getIntOrZero("STICKER_COLOR"))) {
            ServiceLocator.getResourceLoader().putString("STICKER_COLOR", "-135969");
        }
    }

    /**
     * Sizes the swatch panel: in landscape it is columnCount miniatures wide and full screen
     * height, aligned to the right (also to the end when RTL is supported); in portrait it is full
     * width, columnCount miniatures high, and placed above the bottom bar separator.
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        int w, h;
        if (ServiceLocator.isLandscape()) {
            w = ServiceLocator.getMiniatureSize() * columnCount;
            h = screenSize[1];
        } else {
            w = screenSize[0];
            h = ServiceLocator.getMiniatureSize() * columnCount;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);

        if (ServiceLocator.isLandscape()) {
            if (LayoutUtils.isRtlSupported())
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        return params;
    }

    protected RecyclerView.LayoutManager createHorizontalLayoutManager() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        return layoutManager;
    }

    protected RecyclerView.LayoutManager createVerticalLayoutManager() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return layoutManager;
    }

    /**
     * The menu list scrolls vertically in landscape and horizontally in portrait.
     */
    protected void setupRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(ServiceLocator.checkLandscape() ? createVerticalLayoutManager() : createHorizontalLayoutManager());
        recyclerView.setItemAnimator(null);
    }

    private ImageView shuffleButton;
    private View glowColorButton;
    private View glowSizeButton;

    /**
     * Shows the shuffle button only when stickers exist and the last one is not touchable, the
     * same condition under which updateAdapter picks a non-decor menu. The press-scale listener is
     * attached the first time the button becomes visible.
     */
    private void showShuffleButton() {
        if (stickersView.getStickerCount() < 1 || stickersView.isLastStickerTouchable() ) return;
        if (shuffleButton.getVisibility() != View.VISIBLE) {
            shuffleButton.setOnTouchListener(new PressScaleTouchListener());
            shuffleButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The check runs 100 ms later, after runnables already posted to the UI queue, such as sticker
     * additions, have run and the sticker count is current.
     */
    private void scheduleShuffleShow() {
        shuffleButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                showShuffleButton();
            }
        }, 100);
    }

    private void hideShuffleButton() {
        shuffleButton.setVisibility(View.GONE);
    }

    private List<Palette.Swatch> swatches;
    private Palette palette;
    private boolean paletteApplied;

    /**
     * Builds a palette of up to 24 colors from the photo, asynchronously. Any exception leaves
     * swatches as an empty list, and a null palette result leaves the previous list in place.
     */
    private void initPalette() {
        swatches = new ArrayList<>(20);
        try {
            Palette.Builder builder = new Palette.Builder(PhotoHolder.getInstance().getPhoto(true).getBitmap());
            builder.maximumColorCount(24);
            builder.generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    if (palette == null) return;
                    EditorStickersActivity.this.palette = palette;
                    swatches = new ArrayList<>(palette.getSwatches());
                    // most populated swatches first
                    Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                        @Override
                        public int compare(Palette.Swatch swatch0, Palette.Swatch swatch1) {
                            // Sorts by descending population, so for example a swatch with 900
                            // pixels comes before one with 300.
                            return swatch1.getPopulation() - swatch0.getPopulation();
                        }
                    });
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Picks new colors for the active sticker. With swatches available, the first call takes light
     * and dark colors from the palette's vibrant or muted picks, and later calls take random
     * swatches. Without swatches, it uses values from the settings generator. The chosen colors go
     * through the color listeners, so they are also persisted.
     */
    private void shuffleColors() {
        Map<String, Integer> lastValues = ServiceLocator.getSettings().generate();
        int n, borderSize = lastValues.get("BORDER_SIZE");
        if (swatches != null && !swatches.isEmpty()) {
            int lightColor = 0;
            int darkColor = 0;
            // paletteApplied limits the palette's vibrant and muted picks to the first shuffle;
            // later calls leave both colors at 0 and fall through to random swatches.
            if (!paletteApplied && palette != null) {
                paletteApplied = true;
                lightColor = palette.getLightVibrantColor(0);
                if (lightColor == 0) lightColor = palette.getLightMutedColor(0);
                darkColor = palette.getDarkVibrantColor(0);
                if (darkColor == 0) darkColor = palette.getDarkMutedColor(0);
            }
            Random random = new Random();
            if (lightColor == 0) {
                n = random.nextInt(swatches.size());
                lightColor = swatches.get(n).getRgb();
            }
            // The dark color is redrawn until it differs from the light color. With a single
            // swatch this step is skipped, and darkColor keeps its palette value or 0.
            if (darkColor == 0 && swatches.size() > 1) {
                do {
                    n = random.nextInt(swatches.size());
                } while (swatches.get(n).getRgb() == lightColor);
                darkColor = swatches.get(n).getRgb();
            }
            borderColor = darkColor;
            stickerColor = lightColor;
        } else {
            borderColor = lastValues.get("BORDER_COLOR");
            stickerColor = lastValues.get("STICKER_BACKGROND_COLOR");
        }
        
        // The generated glow size progress is a percentage, so 50 becomes a glow size of 0.5.
        float glowSize = lastValues.get("STICKER_GLOW_SIZE_PROGRESS") / 100.0f;

        // The glow color and alpha are applied only when the generator supplied a glow color.
        if (lastValues.containsKey("STICKER_GLOW_COLOR")) {
            Integer glowColor = lastValues.get("STICKER_GLOW_COLOR");
            Integer glowAlpha = lastValues.get("STICKER_GLOW_ALPHA");
            if (glowColor != null) {
                glowColorListener.onValueChanged(glowColor);
                stickersView.setGlowAlphaToTop(glowAlpha);
            }
        }

        borderColorListener.onValueChanged(borderColor);
        stickerColorListener.onValueChanged(stickerColor);
        
        stickersView.setGlowSizeToTop(glowSize);
        // Applies the raw generated border size to the view, then stores it per sticker and
        // persistently through toBorderSize. For example, 10 is stored as 10 * 5 - 50 = 0.
        stickersView.setStickerColorPair(borderColor, borderSize);
        scrollBarValues.put(stickersView.getActiveStickerId(), toBorderSize(borderSize));
        ServiceLocator.getResourceLoader().putLong("STICKER_BORDER_SIZE", toBorderSize(borderSize));
    }

    @Override
    public void onResume() {
        // When the shared photo was modified while this screen was in the background, a fresh copy
        // of its bitmap replaces the canvas background.
        super.onResume();

        Photo photo = PhotoHolder.getInstance().getPhoto(false);
        if (photo.isModified()) {
            stickersView.setBitmap(BitmapCache.cloneBitmap(photo.getBitmap()));
        }

        clearSelection();
    }

    /**
     * Asks the view to drop stickers whose clipart is missing, then redraws; does nothing when the
     * view is not ready or has no stickers.
     */
    private void clearSelection() {
        if (stickersView != null && stickersView.hasStickers()) {
            stickersView.removeMissingStickers();
            stickersView.invalidate();
        }
    }

    /**
     * Offers an uninstalled pack at most once a day, and only while the SHOW_STICKERS_ADVICE_ALERT
     * flag is set and findNotInstalledPack(4) finds one. Returning true tells onBackPressed that
     * the dialog took over the back press.
     */
    private boolean showAdviceAlert() {
        SettingsStore prefs = ServiceLocator.getResourceLoader();
        if (prefs.isCachedTrue("SHOW_STICKERS_ADVICE_ALERT")) {
            long lastTime = prefs.getLongOrZero("SHOW_STICKERS_ADVICE_ALERT_TIME");
            if (TimeUtils.isOlderThanOneDay(lastTime)) {
                int n = ServiceLocator.getStoreRegistry().findNotInstalledPack(4);
                if (n != -1) {
                    prefs.putLong("SHOW_STICKERS_ADVICE_ALERT_TIME", System.currentTimeMillis());
                    BillingManager.attachActivity(this).showDialogWithOptions(
                            new PackDownloadItem(ServiceLocator.getStoreRegistry().getPack(n)),
                            new BillingManager.DialogCallback() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog) {
                                    // If the negative callback fired earlier, the positive one
                                    // only clears that state. Otherwise, a modified canvas keeps
                                    // the screen open and closes the dialog, and an unmodified one
                                    // finishes the activity.
                                    boolean back = adviceDialogShown;
                                    adviceDialogShown = false;
                                    pendingDialog = null;
                                    if (!back) {
                                        if (stickersView.isModified())
                                            dialog.dismiss();
                                        else
                                            finish();
                                    }
                                }

                                @Override
                                public void onResult(boolean newValue) {
                                    ServiceLocator.getResourceLoader().putBoolean("SHOW_STICKERS_ADVICE_ALERT", newValue);
                                }

                                // Remembers the dialog so onDownloadProgress can close it and open
                                // the chooser when the pack finishes downloading.
                                @Override
                                public void onNegativeClick(DialogInterface dialog) {
                                    adviceDialogShown = true;
                                    pendingDialog = dialog;
                                }
                            },
                            R.string.additional_content, true, false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Bar layout used while the eyedropper is active: close, spacer and apply.
     */
    private void resetBottomBar() {
        final BottomBar bottomBar = this.bottomBar;
        bottomBar.removeAllViews();
        bottomBar.addCloseButton();
        bottomBar.addEmptyLayout();
        bottomBar.addApplyButton();
    }

    /**
     * Switches to the on-canvas color picker. The swatch panel and page are hidden and the glow
     * buttons are hidden in the glow category. Apply or cross later ends it through
     * applyCategoryMenu.
     */
    private void openColorPicker() {
    	stickersView.setColorPickerListener(this);
        stickersView.hideColorPicker();

        pageLayout.setVisibility(View.GONE);
        componentMenu.setComponentVisible(false);
        if (category == CategoryType.GLOW)
            glowButtonsLayout.setVisibility(View.GONE);
        resetBottomBar();
    }

	/**
	 * Adds a sticker and always rebuilds the bottom bar afterwards.
	 */
	private void addSticker(int id, SvgCookies modifyCookie, boolean isPng) {
		addStickerWithOptions(id, modifyCookie, isPng, true);
	}
	
    /**
     * Adds clipart id to the view, with modifyCookie carrying saved state or null for defaults.
     * Non-PNG stickers get a fill color: the cookie's or the last sticker color for plain clipart,
     * and a fixed color for colored resource clipart. Plain clipart also records its border color
     * and size in colorValues and scrollBarValues. Failures are logged, not thrown, and the bar
     * update below still runs.
     */
    private void addStickerWithOptions(int id, final SvgCookies modifyCookie, boolean isPng, boolean updateBar) {
    	Clipart clipart = null;
    	try {
            clipart = ClipartPackManager.getInstance().getClipart(id);
            stickersView.addClipartSticker(clipart, id, modifyCookie, isPng);

            // set new to standard stickers colors
            if (!isPng) {
                if (!ClipartPackManager.isColored(id)) {
                    stickersView.setActiveElementNewColor(modifyCookie != null ? modifyCookie.getNewColor() : stickerColor);
                } else if (ClipartPackManager.isResource(id)) {
                    stickersView.setActiveElementNewColor(-135969);
                }
            }

            // Colored clipart keeps its own colors and stores no border state, so updateScrollBar
            // shows 0 for it.
            if (!ClipartPackManager.isColored(id)) {
                int sizeInPercents = toBorderProgress(ServiceLocator.getResourceLoader().getIntOrZero("STICKER_BORDER_SIZE"));

                // A cookie overrides the defaults and also updates the activity's current border,
                // fill and glow colors, so later pickers start from this sticker's values.
                if (modifyCookie != null) {
                    sizeInPercents = modifyCookie.getBorderSize();
                    borderColor = modifyCookie.getBorderColor();
                    stickerColor = modifyCookie.getNewColor();
                    glowColor = modifyCookie.getGlowColor();
                    int glowAlpha = modifyCookie.getGlowAlpha();
                    float glowSize = modifyCookie.getGlowSize();

                    stickersView.setStickerColorPair(borderColor, sizeInPercents);
                    stickersView.setGlowAlphaToTop(glowAlpha);
                    stickersView.setGlowColor(glowColor);
                    stickersView.setGlowSizeToTop(glowSize);
                }
                // store state with default values
                colorValues.put(id, borderColor);
                scrollBarValues.put(id, toBorderSize(sizeInPercents));
            }
        } catch (Exception e) {
            Logger.log("sticker_id", id);
            if (clipart != null) {
                int packId = clipart.getPackId();
                String command = packId != 0 ? String.valueOf(packId) : clipart.getFullPath();
                Logger.log("sticker_path", command);
                Logger.logException(e);
            } else {

                Logger.logException(new Exception("Adding sticker, clipart is null"));
            }
        }

        
        if (updateBar) {
        	updateBottomBar(true);
        }
	}

    /**
     * Handles an intent carrying an "id" extra, from the chooser or the original launch. It picks
     * the matching menu, remembers the id as LAST_STICKER_ID, and posts the addition so it runs
     * after pending view work.
     */
    private void restoreFromIntent(Intent data) {
    	Bundle extras = data.getExtras();
    	if (extras != null) {
            if (extras.containsKey("id")) {
    			final int id = extras.getInt("id");
    			lastAddedClipart = id;
                final Clipart clipart = ClipartPackManager.getInstance().getClipart(id);
                if (clipart != null) {
                    MainMenuAdapter adapter;
                    if (clipart.isPng()) {
                        adapter = decorMenuAdapter;
                    } else {
                        // Colored clipart use the alternate menu (no color item), the others the
                        // main menu.
                        adapter = ClipartPackManager.isColored(id) ? altMenuAdapter : mainMenuAdapter;
                    }
                    recyclerView.setAdapter(adapter);
                }
                ServiceLocator.getResourceLoader().putLong("LAST_STICKER_ID", lastAddedClipart);

                stickersView.post(new Runnable() {
                	@Override
                	public void run() {
                        // restore sticker with default cookie
                        SvgCookies modifyCookie = null;
                        // If the preview manager holds cookies for this id, they are copied into a
                        // fresh cookie with diff set to 2.0 and used as the sticker's starting
                        // state; otherwise defaults apply.
                        SvgCookies cookie = PreviewManager.getInstance().getCookies(id);
                        if (cookie != null) {
                            modifyCookie = new SvgCookies(id);
                            modifyCookie.copyFrom(cookie);
                            modifyCookie.setDiff(2.0f);
                        }
                        addSticker(id, modifyCookie, false);
                        refreshBottomBar();
                        if (clipart != null) {
                            if (clipart.isPng()) {
                                hideShuffleButton();
                            } else {
                                scheduleShuffleShow();
                            }
                        }
                    }
				});
    		}
    	}
    }

    /**
     * Re-creates every sticker saved in a stored sticker operation. Each addition is posted to the
     * UI queue without a bar update, and only the last one rebuilds the bar, shows the shuffle
     * button and chooses the menu.
     */
    private void restoreOperation(Operation operation) {
        Vector<SvgCookies> sC = ((StickerOperationCookie) (operation.getCookie())).getSvgCookies();
    	
    	for (int i = 0; i < sC.size(); i++) {
            // Copies each cookie so changes in the editor do not alter the stored operation's
            // list.
            final SvgCookies cookies = new SvgCookies(sC.get(i));
            final boolean lastItem = i == sC.size() - 1;
            stickersView.post(new Runnable() {
				@Override
				public void run() {
                    addStickerWithOptions(cookies.getId(), cookies, cookies.isDecor, false);
					stickersView.setStickerColorPair(cookies.getBorderColor(), cookies.getBorderSize());

					colorValues.put(cookies.getId(), cookies.getBorderColor());
					scrollBarValues.put(cookies.getId(), toBorderSize(cookies.getBorderSize()));
					
                    if (lastItem) {
                        scheduleShuffleShow();
                        updateBottomBar(true);
                        MainMenuAdapter adapter;
                        if (cookies.isPng) {
                            adapter = decorMenuAdapter;
                        } else {
                            adapter = ClipartPackManager.isColored(cookies.getId()) ? altMenuAdapter: mainMenuAdapter;
                        }
                        recyclerView.setAdapter(adapter);
                    }
				}
			});
            // Runs synchronously during the loop, so it already holds the last sticker's id before
            // any posted addition executes.
            lastAddedClipart = cookies.getId();
		}
    	
    	if (sC.isEmpty()) {
    		updateBottomBar(false);
    	}
	}

    /**
     * Bottom bar for the sticker color picker: add, eyedropper, the category list built from mode,
     * and apply.
     */
    public void showColorOptions(int mode) {
        final BottomBar bottomBar = this.bottomBar;
        bottomBar.removeAllViews();
        bottomBar.addAddButton();
        bottomBar.addColorPickerButton();
        bottomBar.addCategoryList(mode, this);
        bottomBar.addApplyButton();
    }
    
    /**
     * Called by CustomEditText on back: drops any offset that kept the active sticker clear of a
     * panel.
     */
    @Override
    public void onBackPressed2() {
        if (ServiceLocator.isLandscape()) {
            stickersView.resetBaseOffsetX();
        } else {
            stickersView.resetBaseOffsetY();
        }
        stickersView.invalidate();
    }

    private void setStickersVisible(boolean isVisible) {
    	recyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Resizes the page layout: true gives the full swatch panel size, as in createLayoutParams,
     * and false gives the compact dimension resource along the same axis.
     */
    private void setMiniatureLayout(boolean is) {
        int w, h;

        if (ServiceLocator.isLandscape()) {
            if (is) {
                w = ServiceLocator.getMiniatureSize() * columnCount;
            } else {
                w = getResources().getDimensionPixelSize(R.dimen.miniature_layout_size_landscape);
            }

            h = screenSize[1];
        } else {
            w = screenSize[0];

            if (is) {
                h = ServiceLocator.getMiniatureSize() * columnCount;
            } else {
                h = getResources().getDimensionPixelSize(R.dimen.miniature_layout_size);
            }
        }
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        
        if (ServiceLocator.isLandscape()) {
            if (LayoutUtils.isRtlSupported())
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        
        pageLayout.setLayoutParams(params);
    }
    
    /**
     * Border size to scroll progress: (size + 50) / 5; size 0 gives 10, size -50 gives 0.
     */
    private int toBorderProgress(int size) {
    	return (size + borderOffset) / borderScale;
    }

    /**
     * Reverse conversion: progress * 5 - 50; progress 10 gives 0, progress 0 gives -50. Integer
     * division in toBorderProgress means a size of 3 comes back as 0.
     */
    private int toBorderSize(int progress) {
    	return progress * borderScale - borderOffset;
    }

    /**
     * Percentage (0 to 100) to an alpha value (0 to 255), truncated; 50 gives 127.
     */
    private int alphaFromPercent(int percent) {
        return (int) (2.55f * percent);
    }

    /**
     * Glow bar progress to alpha, with the bar's range shifted by 50: progress 0 gives
     * round(127.5) = 128, and progress 50 gives 255.
     */
    private int alphaFromProgress(int progress) {return Math.round((progress + 50) * 255 / 100.0f);}

    /**
     * Alpha to a truncated percentage; 255 gives 100 and 127 gives 49.
     */
    private int percentFromAlpha(int alpha){
        return (int) (alpha / 2.55f);
    }

    /**
     * Starts the chooser with request code 41, which onActivityResult matches. It forwards this
     * screen's extras when present, otherwise asks for tags and my-stickers, and always sets the
     * command and pack id.
     */
    private void startStickerChooser(int packId) {
        Intent stickerChooser = new Intent(this, StickerChooserActivity.class);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            stickerChooser.putExtras(extras);
        } else {
            stickerChooser.putExtra("SHOW_TAGS", true);
            stickerChooser.putExtra("SHOW_MY_STICKERS", true);
        }

        stickerChooser.putExtra("command", 41);
        stickerChooser.putExtra("packId", packId);
        startActivityForResult(stickerChooser, 41);
    }

    /**
     * Chooses the pack id the chooser opens on: -100 for favorites when the clipart cache has
     * entries, -99 for resource clipart, -101 for custom clipart, otherwise the pack of the last
     * sticker. It falls back to -1 when favorites are empty (also clearing that flag), when the
     * pack is not enabled, or when the id is 0.
     */
    private void openStickerCategory() {
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        int packId;
        if (resourceLoader.isCachedTrue("IS_LAST_CATEGORY_FAVORITE")) {
            packId = -100;
            if (ClipartCache.getInstance().isEmpty()) {
                resourceLoader.putString("IS_LAST_CATEGORY_FAVORITE", "0");
                packId = -1;
            }
        } else if (ClipartPackManager.isResource(lastAddedClipart)) {
            packId = -99;
        } else if (ClipartPackManager.isCustom(lastAddedClipart)) {
            packId = -101;
        } else {
            packId = ClipartPackManager.getInstance().findPackId(lastAddedClipart);

            if (!ServiceLocator.getStoreRegistry().isPackEnabled(packId)) {
                packId = -1;
            }
        }

        if (packId == 0) {
            packId = -1;
        }

        startStickerChooser(packId);
    }

    /**
     * Glow category: swaps the swatch panel for the glow buttons and shows the glow alpha bar,
     * converting alpha to a percentage, for example 127 / 2.55 rounds to 50. Other categories
     * close the options and bring the shuffle button back.
     */
    @Override
    public void onTriggered() {
        if (category == CategoryType.GLOW) {
            componentMenu.setComponentVisible(false);
            setMiniatureLayout(false);
            glowButtonsLayout.setVisibility(View.VISIBLE);
            int progress = Math.round(stickersView.getGlowAlphaFromTop() / 2.55f);
            showBottomBarMenu(true, 25, R.id.menu_glow_color, progress, true);
        } else {
            closeOptions();
            scheduleShuffleShow();
        }
	}

    /**
     * Opens the palette at the given coordinates and routes its visibility callback back here.
     */
    @Override
    public void onPairChanged(int l, int t) {
		componentMenu.setPaletteListener(this);
		componentMenu.showPalette(l, t);
	}
	
    /**
     * Reacts only after the advice dialog's negative callback and for command 3. When
     * checkPackState(packId, 4) holds, it closes the remembered dialog and opens the chooser on
     * that pack.
     */
    @Override
    public void onDownloadProgress(int packId, int progress, int command) {
		if (adviceDialogShown && command == 3) {
            if (ServiceLocator.getStoreRegistry().checkPackState(packId, 4)) {
                if (pendingDialog != null) {
                    pendingDialog.dismiss();
                    pendingDialog = null;
                }
                startStickerChooser(packId);
            }
		}
	}

    /**
     * Only the border size bar is recorded: its raw progress is stored for the active sticker and
     * persisted as a string.
     */
    @Override
    public void onScrollStart(CustomScrollBar view) {
        if (view.getId() == R.id.sticker_boder_size) {
            scrollBarValues.put(Integer.valueOf(stickersView.getActiveStickerId()), view.getProgress());
            ServiceLocator.getResourceLoader().putString("STICKER_BORDER_SIZE", String.valueOf(view.getProgress()));
        }
    }
	
    @Override
    public void onScrollEnd(CustomScrollBar view) {
	}

    /**
     * Rebuilds the bar from scratch: add (unless hidden), delete and favorite when stickers exist,
     * then either the alpha bar or a spacer, then apply. The alpha bar starts at the view's SVG
     * alpha as a percentage, or 100 without a view.
     */
    public void updateBottomBar(boolean hasStickers) {
        final BottomBar configurationLayout = bottomBar;
        configurationLayout.removeAllViews();

        if (!hideMultiplyAdd) {
            configurationLayout.addAddButton();
        }

        if (stickersView != null && stickersView.hasStickers()) {
            if (!hideMultiplyAdd) {
                configurationLayout.addDeleteButton();
            }

            if (!hideFavorite) {
                boolean isAdded = ClipartPackManager.getInstance().getClipart(stickersView.getActiveStickerId()).isFavorite();
                configurationLayout.addFavoriteButton(isAdded);
            }
        }

        if (hasStickers) {
            int alpha = percentFromAlpha(stickersView != null ? stickersView.getSVGAlpha() : 255);
            scrollBarContainer = configurationLayout.addScrollBar(25, R.id.sticker_alpha, alpha);
        } else {
            configurationLayout.addEmptyLayout();
        }

        configurationLayout.addApplyButton();
    }

    /**
     * reset adds the add and eyedropper buttons in front. The close button is added only together
     * with a scroll bar. The new scroll bar replaces scrollBarContainer, which updateScrollBar and
     * the border listeners read.
     */
    public void showBottomBarMenuWithReset(boolean showScrollBar, int mode, int id, int progress, boolean addCloseButton, boolean reset) {
        bottomBar.removeAllViews();

        if (reset) {
            bottomBar.addAddButton();
            bottomBar.addColorPickerButton();
        }

        if (showScrollBar) {
            if (addCloseButton) {
                bottomBar.addCloseButton();
            }

            scrollBarContainer = bottomBar.addScrollBar(mode, id, progress);
        } else {
            bottomBar.addEmptyLayout();
        }

        bottomBar.addApplyButton();
    }

    public void showBottomBarMenu(boolean showScrollBar, int mode, int id, int progress, boolean addCloseButton) {
        showBottomBarMenuWithReset(showScrollBar, mode, id, progress, addCloseButton, false);
    }

    /**
     * Drops the active sticker's border: stores -50, the size whose progress is 0, draws with
     * progress 0, removes its stored size, and leaves the border category.
     */
    private void resetBorder() {
		ServiceLocator.getResourceLoader().putLong("STICKER_BORDER_SIZE", -50);
        stickersView.setStickerColorPair(borderColor, 0);
		scrollBarValues.remove(Integer.valueOf(stickersView.getActiveStickerId()));
		stickersView.invalidate();
		closeOptions();
        category = CategoryType.NONE;
        borderPending = false;
	}

    /**
     * Opens the border picker and a border size bar starting at the stored size plus 50, or at 50
     * when none is stored, so a stored size of 0 shows 50.
     */
    private void showBorderMenu() {
    	showBorderPicker();
		int progress = 50;
		if (scrollBarValues.containsKey(stickersView.getActiveStickerId())) {
			progress = scrollBarValues.get(stickersView.getActiveStickerId()) + borderOffset;
		}
		showBottomBarMenuWithReset(true, 25, R.id.sticker_boder_size, progress, true, true);
	}

    /**
     * Returns false without stickers so the event is not consumed. Main menu ids are mapped to the
     * StickersView calls in their branches, and option list items select and scroll the swatch
     * panel.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        if (!stickersView.hasStickers()) {
            return false;
        }

		if (adapter instanceof MainMenuAdapter) {
            int itemId = view.getId();
			if (itemId == R.id.menu_stickers_color) {
                hideShuffleButton();
				showColorPicker();
            } else if (itemId == R.id.menu_stickers_flip_horizontal) {
                stickersView.unlockLastSticker();
            } else if (itemId == R.id.menu_stickers_flip_vertical) {
                stickersView.lockLastSticker();
			} else if (itemId == R.id.menu_stickers_border) {
                if (stickersView.hasStickers()) {
                    hideShuffleButton();
                    showBorderMenu();
				}
            } else if (itemId == R.id.menu_stickers_glow) {
                if (stickersView.hasStickers()) {
                    hideShuffleButton();
                    showGlowMenu();
				}
            } else if (itemId == R.id.menu_align_vertical) {
                stickersView.flipStickerHorizontal();
            } else if (itemId == R.id.menu_align_horizontal) {
                stickersView.flipStickerVertical();
            } else if (itemId == R.id.menu_zero_angle) {
                stickersView.setAngle(0);
            } else if (itemId == R.id.menu_straight_angle) {
                stickersView.setAngle(90);
            }
		} else if (adapter instanceof OptionAdapter) {
			((OptionAdapter) adapter).setSelectedIndex(position);
			componentMenu.scrollToItem(position);
		}
		return true;
	}
	
	/**
	 * Sets both the selected index and bar 1 of the current scroll bar to the sticker's stored
	 * size plus 50, or to 0 when none is stored. Without a scroll bar it does nothing.
	 */
	public void updateScrollBar(int id) {
        if (scrollBarContainer == null) {
            return;
        }

        if (scrollBarValues.isEmpty() || !scrollBarValues.containsKey(id)) {
        	scrollBarContainer.setValueByIndex(0);
        	scrollBarContainer.setBarValue(1, 0);
		} else {
			scrollBarContainer.setValueByIndex(scrollBarValues.get(id) + borderOffset);
			scrollBarContainer.setBarValue(1, scrollBarValues.get(id) + borderOffset);
		}
	}

    /**
     * Called when the palette closes. If the color was not applied, the category's stored color is
     * re-applied to undo the preview.
     */
    @Override
    public void onPickerVisibilityChanged(boolean applied) {
        componentMenu.setPaletteListener(null);
        if (!applied) {
            restoreCategoryColor();
        }
    }

    /**
     * Same as onPickerVisibilityChanged but for the on-canvas picker; detaching the listener stops
     * further color callbacks.
     */
    @Override
    public void onVisibilityChanged(boolean applied) {
        stickersView.setColorPickerListener(null);
        if (!applied) {
            restoreCategoryColor();
        }
    }

    // re-applies the color stored for the current category
    private void restoreCategoryColor() {
        IntListener listener;
        int color;
        // The NONE category returns without calling any listener.
        switch (category) {
            case COLOR:
                listener = stickerColorListener;
                color = stickerColor;
                break;
            case BORDER:
                listener = borderColorListener;
                color = borderColor;
                break;
            case GLOW:
                listener = glowColorListener;
                color = glowColor;
                break;
            default:
                return;
        }
        listener.onValueChanged(color);
    }
	
    /**
     * Re-selects the stored border color for a sticker id in the swatch panel; ids without a
     * stored color leave the panel unchanged.
     */
    public void selectBorderColor(int id) {
		ColorSwatchView swatchView = componentMenu.getSwatchView();
		if (colorValues.containsKey(id)) {
			borderColor = colorValues.get(id);
            swatchView.setSelectedColor(borderColor);
            componentMenu.scrollToFocus();
            swatchView.invalidate();
		}
	}

    /**
     * Applies a scroll bar's current progress to the sticker according to the bar id. Alpha uses
     * progress + 50 as a percentage (50 gives 255), border uses toBorderProgress, glow alpha uses
     * alphaFromProgress, and glow size uses (progress + 50) / 100, so 0 gives 0.5.
     */
    @Override
    public void onScrollBarAttached(CustomScrollBar target) {
        if (target.getId() == R.id.sticker_alpha) {
            int progress = target.getProgress() + borderOffset;
            stickersView.setSVGAlpha(alphaFromPercent(progress));
		} else if (target.getId() == R.id.sticker_boder_size) {
            stickersView.setStickerColorPair(borderColor, toBorderProgress(target.getProgress()));
		} else if (target.getId() == R.id.menu_glow_color) {
            int alpha = alphaFromProgress(target.getProgress());
            stickersView.setGlowAlphaToTop(alpha);
        } else if (target.getId() == R.id.menu_glow_size) {
            float glowSize = (float) (target.getProgress() + 50) / 100.0f;
            stickersView.setGlowSizeToTop(glowSize);
        }
    }

    @Override
    public void onScrollUpdate(CustomScrollBar target) {
	}

    /**
     * Shows the palette already selected in the swatch panel and routes its result here.
     */
    public void showAddOptions() {
        componentMenu.setPaletteListener(this);
        componentMenu.showSelectedPalette();
    }

    /**
     * Switches into the fill color category: enlarges the panel, points the swatch at
     * stickerColorListener with the active sticker's color selected, and hides the sticker menu.
     */
    public void showColorPicker() {
        setMiniatureLayout(true);
        ColorSwatchView swatchView = componentMenu.getSwatchView();
        swatchView.setBorderPicker(false);
        swatchView.setColorListener(stickerColorListener);
        swatchView.setSelectedColor(stickersView.getActiveElementColor());

        componentMenu.setComponentVisible(true);
        componentMenu.scrollToFocus();
        
        setStickersVisible(false);

        showColorOptions(stickerColor);
        category = CategoryType.COLOR;
    }

    /**
     * Switches into the border category. A nonzero border color from the top sticker replaces the
     * stored one before it is selected in the swatch panel.
     */
    public void showBorderPicker() {
        setMiniatureLayout(true);

        ColorSwatchView mColorSwatchView = componentMenu.getSwatchView();
        mColorSwatchView.setBorderPicker(false);
		mColorSwatchView.setColorListener(borderColorListener);

        int color = stickersView.getBorderColorFromTop();
        if (color != 0)
            borderColor = color;
        mColorSwatchView.setSelectedColor(borderColor);
        componentMenu.setComponentVisible(true);
        componentMenu.scrollToFocus();

        setStickersVisible(false);
		
		category = CategoryType.BORDER;
	}

    /**
     * Updates only the favorite button when it sits at child index 4, removing the two children
     * starting there and re-adding the favorite button there when needed. Any other layout is
     * rebuilt through updateBottomBar.
     */
    public void refreshBottomBar() {
        View view = bottomBar != null ? bottomBar.getChildAt(4) : null;
		if (view == null || view.getId() != R.id.bottom_bar_favorite_button) {
            updateBottomBar(stickersView.hasStickers());
			return;
		}
        bottomBar.removeViewAt(4);
        bottomBar.removeViewAt(4);
        if (hideFavorite) return;

        if (ClipartPackManager.getInstance().getClipart(stickersView.getActiveStickerId()).isFavorite()) {
            bottomBar.addFavoriteButtonAt(true, 4);
        } else {
            if (stickersView.hasStickers()) {
                bottomBar.addFavoriteButtonAt(false, 4);
            }
        }
    }

    private LinearLayout glowButtonsLayout;
    
    /**
     * Enters the glow category with the glow buttons showing. A negative size or alpha means the
     * top sticker has no glow yet, so the defaults 0.5 and 127 are applied. Clicking the size
     * button then shows the size bar through onClick.
     */
    private void showGlowMenu() {
        category = CategoryType.GLOW;
        setStickersVisible(false);
        glowButtonsLayout.setVisibility(View.VISIBLE);
        
        float size = stickersView.getGlowSizeFromTop();
        if (size < 0) size = 0.5f;
        
        int alpha = stickersView.getGlowAlphaFromTop();
        if (alpha < 0) alpha = 127;
        
        stickersView.setGlowColor(glowColor);
        stickersView.setGlowAlphaToTop(alpha);
        stickersView.setGlowSizeToTop(size);
        glowSizeButton.performClick();
    }

    /**
     * Sets glow size and alpha to -1, the values showGlowMenu treats as no glow, and leaves the
     * category.
     */
    private void resetGlow() {
        stickersView.setGlowSizeToTop(-1);
        stickersView.setGlowAlphaToTop(-1);
        exitCategory();
    }
    
    /**
     * Applies a picked fill color to the active sticker and persists it as the last sticker color,
     * in the swatch view and as a string in the settings store.
     */
    private IntListener stickerColorListener = new IntListener() {
        @Override
        public void onValueChanged(int value) {
            stickersView.setActiveElementNewColor(value);
            stickersView.invalidate();

            // store last selected color
            stickerColor = value;
            componentMenu.getSwatchView().setLastColor(value);
			ServiceLocator.getResourceLoader().putString("STICKER_COLOR", String.valueOf(value));
		}
	};

    /**
     * Applies and persists a picked glow color for the active sticker.
     */
    private IntListener glowColorListener = new IntListener() {
        @Override
        public void onValueChanged(int value) {
            glowColor = value;
            componentMenu.getSwatchView().setLastColor(value);
			ServiceLocator.getResourceLoader().putString("STICKER_GLOW_COLOR", String.valueOf(value));
			stickersView.setGlowColor(glowColor);
			stickersView.invalidate();
        }
    };
    
	/**
	 * Applies a picked border color using the current bar 1 progress, so a scroll bar must already
	 * exist. It stores the color under lastAddedClipart and persists it.
	 */
	private IntListener borderColorListener = new IntListener() {
        @Override
        public void onValueChanged(int value) {
            stickersView.setStickerColorPair(value, toBorderProgress(scrollBarContainer.getBarProgress(1)));
            stickersView.invalidate();

            // store last selected color
            borderColor = value;
            componentMenu.getSwatchView().setLastColor(value);
            colorValues.put(lastAddedClipart, borderColor);
			ServiceLocator.getResourceLoader().putString("STICKER_BORDER_COLOR", String.valueOf(value));
		}
	};

    /**
     * Which option group the swatch panel and bottom bar currently serve; NONE means no group is
     * open.
     */
    private enum CategoryType {
        NONE, COLOR, BORDER, GLOW
    }

    private CategoryType category = CategoryType.NONE;

    /**
     * Removes the last sticker. When none remain, the scroll bar reference is dropped and the
     * shuffle button hidden; otherwise the menu is matched to the new last sticker. The final
     * refresh then updates the favorite button.
     */
    private void deleteSticker() {
        stickersView.removeLastSticker();

        if (!stickersView.hasStickers()) {
            scrollBarContainer = null;
            updateBottomBar(false);
            hideShuffleButton();
        } else {
            updateAdapter();
        }
        refreshBottomBar();
    }

    /**
     * A touchable last sticker gets the decor menu and no shuffle button; others get the alternate
     * menu for colored clipart or the main menu.
     */
    private void updateAdapter() {
        MainMenuAdapter adapter;
        if (stickersView.isLastStickerTouchable()) {
            adapter = decorMenuAdapter;
            hideShuffleButton();
        } else {
            adapter = ClipartPackManager.isColored(stickersView.getActiveStickerId()) ? altMenuAdapter : mainMenuAdapter;
            scheduleShuffleShow();
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns from any option group to the sticker menu and rebuilds the bar. It does not change
     * category; exitCategory does that.
     */
    public void closeOptions() {
        setMiniatureLayout(false);
        updateAdapter();
        setStickersVisible(true);
        componentMenu.setComponentVisible(false);
        glowButtonsLayout.setVisibility(View.INVISIBLE);
        updateBottomBar(stickersView.hasStickers());
    }

    private void exitCategory() {
        scheduleShuffleShow();
        closeOptions();
        category = CategoryType.NONE;
    }

    /**
     * Apply is resolved in order: the eyedropper, then the palette, then the swatch panel, then
     * the glow buttons, then saving or finishing. Only the first visible layer handles the press.
     */
    @Override
    public void onClick(View item) {
        final int id = item.getId();
        if (id == R.id.bottom_bar_apply_button) {
            if (stickersView.isColorPickerVisible()) {
                componentMenu.applyColor(stickersView.getColor());
                componentMenu.scrollToFocusLater();
                applyCategoryMenu(true);
            } else if (componentMenu.isPaletteVisible()) {
                componentMenu.applyPaletteColor();
                componentMenu.scrollToFocusLater();

                if (category == CategoryType.GLOW) {
                    int progress = Math.round(stickersView.getGlowAlphaFromTop() / 2.55f);
                    showBottomBarMenuWithReset(true, 25, R.id.menu_glow_color, progress, true, true);
                } else if (category == CategoryType.BORDER) {
                    int progress = 50;
                    if (scrollBarValues.containsKey(stickersView.getActiveStickerId())) {
                        progress = scrollBarValues.get(stickersView.getActiveStickerId()) + borderOffset;
                    }
                    showBottomBarMenuWithReset(true, 25, R.id.sticker_boder_size, progress, true, true);
                } else {
                    showColorOptions(stickerColor);
                }
            } else if (componentMenu.isComponentVisible()) {
                if (category != CategoryType.GLOW) {
                    scheduleShuffleShow();
                    if (category == CategoryType.BORDER) {
                        category = CategoryType.NONE;
                        borderPending = false;
                    }
                    stickersView.invalidate();
                    closeOptions();
                } else {
                    componentMenu.setComponentVisible(false);
                    glowButtonsLayout.setVisibility(View.VISIBLE);

                    setMiniatureLayout(false);

                    int progress = Math.round(stickersView.getGlowAlphaFromTop() / 2.55f);
                    showBottomBarMenu(true, 25, R.id.menu_glow_color, progress, true);
                }
            } else if (glowButtonsLayout.getVisibility() == View.VISIBLE) {
                exitCategory();
                setStickersVisible(true);
            } else if (stickersView.getStickerCount() > 0 || getIntent().getIntExtra("OPERATION_POSITION", -1) != -1) {
                confirmSave();
            } else {
                // With nothing to save, a screen opened by another app clears the shared photo and
                // reports a cancel.
                if (isOpenedFromAnotherApp) {
                    PhotoHolder.getInstance().setPhoto(null);
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        } else if (id == R.id.bottom_bar_add_button) {
            // While the swatch panel is open, add opens the palette instead of the sticker
            // chooser.
            if (componentMenu.isComponentVisible()) {
                showAddOptions();
            } else {
                openStickerCategory();
            }
        } else if (id == R.id.bottom_bar_delete_button) {						
						deleteSticker();
        } else if (id == R.id.bottom_bar_zoom_in) {						
            stickersView.zoomIn();
        } else if (id == R.id.bottom_bar_zoom_out) {						
            stickersView.zoomOut();
        } else if (id == R.id.bottom_bar_cross_button) {
            // Cross leaves the eyedropper without applying; otherwise it resets the border in the
            // border category and the glow in any other.
            if (stickersView.isColorPickerVisible()) {
                applyCategoryMenu(false);
            } else {
                scheduleShuffleShow();
                if (category == CategoryType.BORDER) {
                    resetBorder();
                } else {
                    resetGlow();
                }
                setStickersVisible(true);
            }
        } else if (id == R.id.bottom_bar_favorite_button) {
            toggleFavorite();
        } else if (id == R.id.mb_shuffle) {
            shuffleColors();
        } else if (id == R.id.menu_glow_size) {
            glowColorButton.setSelected(false);
            glowSizeButton.setSelected(true);

            // The glow size bar starts at size times 100, for example 0.5 gives 50.
            int progress = Math.round(stickersView.getGlowSizeFromTop() * 100);
            showBottomBarMenu(true, 25, R.id.menu_glow_size, progress, true);
        } else if (id == R.id.menu_glow_color) {
            glowColorButton.setSelected(true);
            glowSizeButton.setSelected(false);

            // Opens the swatch panel for glow color, selecting the top sticker's glow color when
            // it is nonzero, and swaps the glow buttons for a bar with the alpha as a percentage.
            setMiniatureLayout(true);
            ColorSwatchView swatchView = componentMenu.getSwatchView();
            swatchView.setBorderPicker(false);
            int color = stickersView.getGlowColorFromTop();
            if (color != 0)
                glowColor = color;
            swatchView.setSelectedColor(glowColor);
            swatchView.setColorListener(glowColorListener);

            componentMenu.setComponentVisible(true);
            componentMenu.scrollToFocus();

            setStickersVisible(false);
			
			glowButtonsLayout.setVisibility(View.GONE); 
			int progress = Math.round(stickersView.getGlowAlphaFromTop() / 2.55f);
			
			showBottomBarMenuWithReset(true, 25, R.id.menu_glow_color, progress, true, true);
        } else if (id == R.id.bottom_bar_color_picker) {
            openColorPicker();
        }
    }

    /**
     * Flips the favorite mark of the active sticker's clipart, shows a toast, and updates the
     * favorite button.
     */
    private void toggleFavorite() {
        int id = stickersView.getActiveStickerId();
        if (ClipartPackManager.getInstance().getClipart(id).isFavorite()) {
            ClipartPackManager.getInstance().getClipart(id).unfavorite();
            Toast.makeText(ServiceLocator.getContext(), R.string.item_removed_favorites, Toast.LENGTH_LONG).show();
        } else {
            ClipartPackManager.getInstance().getClipart(id).markFavorite();
            Toast.makeText(ServiceLocator.getContext(), R.string.item_added_favorites, Toast.LENGTH_LONG).show();
        }
        refreshBottomBar();
    }

    /**
     * Final color from the on-canvas picker, applied to the part of the active sticker that
     * matches the category. Border uses the current bar 1 progress, so a scroll bar must exist.
     */
    @Override
    public void onColorPicked(int color) {
        switch (category) {
            case COLOR:
                stickersView.setActiveElementNewColor(color);
                break;
            case BORDER:
                stickersView.setStickerColorPair(color, toBorderProgress(scrollBarContainer.getBarProgress(1)));
                break;
            case GLOW:
                stickersView.setGlowColor(color);
                break;
            default:
                return;
        }
        stickersView.invalidate();
    }

    /**
     * Same routing as onColorPicked for live previews; restoreCategoryColor undoes them if the
     * picker closes unapplied.
     */
    @Override
    public void onPreviewColor(int color) {
        switch (category) {
            case COLOR:
                stickersView.setActiveElementNewColor(color);
                break;
            case BORDER:
                stickersView.setStickerColorPair(color, toBorderProgress(scrollBarContainer.getBarProgress(1)));
                break;
            case GLOW:
                stickersView.setGlowColor(color);
                break;
            default:
                return;
        }
        stickersView.invalidate();
    }

    /**
     * Writes every key that onCreate reads back; the cookies are only written when present, and
     * onCreate falls back to an empty array.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("CLIPARTS_COOKIES", (Vector<SvgCookies>)stickersView.getCookies());
		outState.putInt("LAST_ADDED_CLIPART", lastAddedClipart);
		outState.putSerializable("COLOR_VALUES", (HashMap<Integer, Integer>)colorValues);
		outState.putSerializable("SCROLlBAR_VALUES", (HashMap<Integer, Integer>)scrollBarValues);
        outState.putBoolean("IS_OPENED_FROM_ANOTHER_APP", isOpenedFromAnotherApp);
        outState.putString("ANOTHER_APP_PACKAGE_NAME", anotherAppPackageName);
        outState.putInt("OPERATION_POSITION", operationPosition);
        if (anotherAppCookies != null)
            outState.putString("ANOTHER_APP_COOKIES", anotherAppCookies.toString());
    }

    /**
     * Restoration happens in onCreate from the same bundle; this override does nothing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
    }

    /**
     * Restores only an operation of type 25 and remembers its index so saving replaces it.
     */
    private void restoreOperationAt(int position) {
        Operation operation = ServiceLocator.getOperationsManager().getOperationAt(position);
        if (operation != null && operation.getType() == 25) {
            operationPosition = position;
            restoreOperation(operation);
        }
    }

    /**
     * Handles the first load. Edit actions from another app load the passed file as the photo and
     * take its cookies, editing the last one. Otherwise the photo is shown and a stored operation
     * is restored: the newest one for a preset edit, or the one at OPERATION_POSITION.
     */
    private void loadInitialStickers() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if ("com.ixlevia.photostudio.action.EDIT_STICKER".equals(action) || "com.ixlevia.photostudio.action.EDIT_DECOR".equals(action)) {
            isOpenedFromAnotherApp = true;
            Bundle extras = intent.getExtras();
            String filePath = extras.getString("PS_EXTRA_FILE_PATH");
            // Clears the selected URI and points the selected path at the caller's file, then
            // resets the holder so the next getPhoto(true) loads that file.
            ServiceLocator.getResourceLoader().putString("SELECTED_URI", "");
            ServiceLocator.getResourceLoader().putString("SELECTED_PATH", filePath);
            PhotoHolder.getInstance().setPhoto(null);
            PhotoHolder.getInstance().getPhoto(true);

            Bundle extras1 = intent.getExtras();
            anotherAppPackageName = getCallingPackage();
            try {
                anotherAppCookies = new JSONArray(extras1.getString("PS_EXTRA_COOKIE"));
            } catch (Exception e) {
                anotherAppCookies = new JSONArray();
            }
            isNewSticker = intent.getExtras().getBoolean("PS_EXTRA_IS_NEW");

            int versionCode = intent.getExtras().getInt("CP_VERSION_CODE");

            // Callers that send no version code do not mark decor cookies, so the last cookie's
            // clipart decides isDecor by its PNG flag.
            if (versionCode == 0 && !isNewSticker) {
                if (anotherAppCookies.length() > 0) {
                    SvgCookies cookies = new SvgCookies(anotherAppCookies.optJSONObject(anotherAppCookies.length() - 1));
                    Clipart clipart = ClipartPackManager.getInstance().getClipart(cookies.getId());
                    isDecor = clipart != null && clipart.isPng();
                }
            }

            // A new sticker request opens the chooser right after the photo is shown.
            stickersView.post(new Runnable() {
                @Override
                public void run() {
                    stickersView.setBitmap(BitmapCache.cloneBitmap(PhotoHolder.getInstance().getPhoto(true).getBitmap()));
                    if (isNewSticker)
                        openStickerCategory();
                }
            });

            // The last cookie becomes the sticker being edited, and the rest are kept in
            // anotherAppCookies so saveStickers writes them back unchanged ahead of the edited
            // stickers.
            if (!isNewSticker && anotherAppCookies.length() > 0) {
                final SvgCookies cookies;
                JSONArray jsonArray = new JSONArray();
                {
                    JSONObject json = anotherAppCookies.optJSONObject(anotherAppCookies.length() - 1);
                    for (int i = 0; i < anotherAppCookies.length() - 1; i++)
                        jsonArray.put(anotherAppCookies.optJSONObject(i));
                    anotherAppCookies = jsonArray;
                    if (json != null) {
                        cookies = new SvgCookies(json);
                        if (versionCode == 0) {
                            cookies.isDecor = isDecor;
                        }
                    } else {
                        cookies = null;
                    }

                    if (cookies != null) {
                        stickersView.post(new Runnable() {
                            @Override
                            public void run() {
                                addSticker(cookies.getId(), cookies, cookies.isDecor);
                            }
                        });
                        if (!isDecor)
                            scheduleShuffleShow();
                    }
                }
                updateBottomBar(true);
            } else {
                updateBottomBar(false);
            }
        } else {
            stickersView.post(new Runnable() {
                @Override
                public void run() {
                    stickersView.setBitmap(BitmapCache.cloneBitmap(PhotoHolder.getInstance().getPhoto(true).getBitmap()));
                    // A preset edit restores the newest stored operation and then calls truncateAt
                    // with the list's size.
                    if (getIntent().getBooleanExtra("EDIT_PRESET_OPERATION", false)) {
                        if (!ServiceLocator.getOperationsManager().getOperations().isEmpty()) {
                            List<Operation> operations = new ArrayList<>(ServiceLocator.getOperationsManager().getOperations());
                            restoreOperation(operations.get(operations.size() - 1));
                            ServiceLocator.getOperationsManager().truncateAt(operations.size());
                        }
                    } else {
                        restoreOperationAt(getIntent().getIntExtra("OPERATION_POSITION", -1));
                    }
                }
            });
        }
    }

    /**
     * Before saving, looks for the first sticker whose clipart variant is nonzero and for which
     * isPackOwned returns true. That pack is passed to handleLockedPack, and saving waits for its
     * completion callback; without such a sticker it saves at once.
     */
    protected void confirmSave() {
        Vector<SvgCookies> cookiesList = (Vector<SvgCookies>) stickersView.getCookies();
        for (int i = 0; i < cookiesList.size(); i++) {
            final int id = cookiesList.elementAt(i).getId();
            Clipart clipart = ClipartPackManager.getInstance().getClipart(id);
            int packId = clipart.getVariant();
            if (packId != 0 && ServiceLocator.getStoreRegistry().isPackOwned(packId)) {

                TextDialogCallbacks.CompletionCallback callback = new TextDialogCallbacks.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        saveStickers();
                    }
                };

                ServiceLocator.getViewController().handleLockedPack(this, clipart.getVariant(), "stickers", callback);
                return;
            }
        }

        saveStickers();
    }

    /**
     * Builds the result. For another app, it returns the kept cookies plus each sticker's JSON
     * with a readable URI. Otherwise it draws all stickers into the photo and records the
     * operation. The activity finishes in both cases.
     */
    private void saveStickers() {
    	JSONArray cookiesArray = new JSONArray();

        if (isOpenedFromAnotherApp) {
            if (anotherAppCookies != null) {
                for (int i = 0; i < anotherAppCookies.length(); i++) {
                    JSONObject json = anotherAppCookies.optJSONObject(i);
                    if (json != null) {
                        cookiesArray.put(json);
                    }
                }
            }
        }

    	Vector<SvgCookies> cookies = (Vector<SvgCookies>) stickersView.getCookies();
    	for (int i = 0; i < cookies.size(); i++) {
            SvgCookies cookie = cookies.elementAt(i);
    		int id = cookie.getId();

            Clipart clipart = ClipartPackManager.getInstance().getClipart(id);
            // Colored and replace-only-match flags are set only for non-PNG clipart, so the
            // renderer handles their colors the same way as in the editor.
            if (!clipart.isPng()) {
                cookie.isColored = ClipartPackManager.isColored(id);
                cookie.isReplaceColor = ClipartPackManager.isReplaceOnlyMatch(id);
            }

            if (isOpenedFromAnotherApp) {
                try {
                    Uri uri;
                    // Resource clipart is addressed by an android.resource URI built from the
                    // package name and the pack id; file clipart gets a URI from PSFileProvider.
                    if (ClipartPackManager.isResource(clipart.getItemId())) {
                        uri = Uri.parse("android.resource://" + getPackageName() + "/" + clipart.getPackId());
                    } else {
                        String filePath = clipart.getFullPath();
                        uri = PSFileProvider.getFileUri(this, ServiceLocator.getAppKey(), new File(filePath));
                    }
                    // The calling package gets read access to each sticker URI. A failure skips
                    // only that sticker's JSON and is printed.
                    getApplicationContext().grantUriPermission(anotherAppPackageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cookie.setUri(uri);
                    cookiesArray.put(cookie.makeJSON());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
    	}

        // The result action matches isDecor, and the shared photo is cleared because it held the
        // caller's file.
        if (isOpenedFromAnotherApp) {
            Intent intent = new Intent(isDecor ? "com.ixlevia.photostudio.action.EDIT_DECOR" : "com.ixlevia.photostudio.action.EDIT_STICKER");
            intent.putExtra("PS_EXTRA_COOKIE", cookiesArray.toString());
            setResult(Activity.RESULT_OK, intent);
            PhotoHolder.getInstance().setPhoto(null);
        } else {

            // The operation keeps the cookies so it can be reopened later; the same cookies are
            // drawn onto the bitmap below.
            Operation mainOperation = new Operation(25, new StickerOperationCookie(cookies, false));
            Photo photo = PhotoHolder.getInstance().getPhoto(true);
            Bitmap image = photo.getBitmap();

            boolean error = image == null;
            boolean recycle = !error;

            if (!error) {
                // Drawing needs a mutable bitmap, so an immutable one is copied as ARGB_8888;
                // recycle stays true only in that copy case.
                if (!image.isMutable()) {
                    image = image.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    recycle = false;
                }

                for (int i = 0; i < cookies.size(); i++) {
                    SvgRenderTask.drawCookies(this, image, cookies.elementAt(i));
                }
                photo.setBitmap(image, null);

                // operationPosition -1 appends the operation; any other value replaces the one at
                // that index.
                if (operationPosition == -1)
                    ServiceLocator.getOperationsManager().addOperation(mainOperation, image);
                else
                    ServiceLocator.getOperationsManager().updateOperationCopy(operationPosition, mainOperation, image);
            } else {
                Logger.log("errMsg", PhotoHolder.getInstance().getErrorMessage());
                Logger.logException(new Exception("EditorStickersActivity: doSave photo.bitmap is null"));
            }

            if (recycle) {
                image.recycle();
            }

            setResult(Activity.RESULT_OK);
        }

        finish();
    }

    /**
     * Asks whether to keep changes: yes goes through confirmSave, including the pack check, and no
     * cancels and finishes.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_save_changes)
                .setTitle(R.string.warning)
                .setCancelable(true)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                confirmSave();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Back is resolved in the same layer order as apply, but discards: the eyedropper ends
     * unapplied, the palette hides, the swatch panel closes, the glow buttons exit. Only then is
     * the advice alert offered, the save dialog shown, or the screen closed.
     */
    @Override
    public void onBackPressed() {
        if (stickersView.isColorPickerVisible()) {
            applyCategoryMenu(false);
        } else if (componentMenu.isPaletteVisible()) {
            componentMenu.hidePalette();
            if (category == CategoryType.GLOW) {
                int progress = Math.round(stickersView.getGlowAlphaFromTop() / 2.55f);
                showBottomBarMenuWithReset(true, 25, R.id.menu_glow_color, progress, true, true);
            } else if (category == CategoryType.BORDER) {
                int progress = 50;
                if (scrollBarValues.containsKey(stickersView.getActiveStickerId())) {
                    progress = scrollBarValues.get(stickersView.getActiveStickerId()) + borderOffset;
                }
                showBottomBarMenuWithReset(true, 25, R.id.sticker_boder_size, progress, true, true);
            } else {
                showColorOptions(stickerColor);
            }
        } else if (componentMenu.isComponentVisible()) {
            componentMenu.getSwatchView().toggleSelection();
            if (category == CategoryType.GLOW) {
                componentMenu.setComponentVisible(false);
                setMiniatureLayout(false);
                glowButtonsLayout.setVisibility(View.VISIBLE);
                int progress = Math.round(stickersView.getGlowAlphaFromTop() / 2.55f);
                showBottomBarMenu(true, 25, R.id.menu_glow_color, progress, true);
            } else {
                scheduleShuffleShow();
                if (category == CategoryType.BORDER) {
                    category = CategoryType.NONE;
                    if (!borderPending && !scrollBarValues.containsKey(stickersView.getActiveStickerId())) {
                        resetBorder();
                    }
                    borderPending = false;
                }
                stickersView.invalidate();
                closeOptions();
            }
        } else if (glowButtonsLayout.getVisibility() == View.VISIBLE) {
            exitCategory();
        } else if (!showAdviceAlert()) {
            if (stickersView.isModified()) {
                showSaveDialog();
            } else {
                super.onBackPressed();
                if (isOpenedFromAnotherApp)
                    PhotoHolder.getInstance().setPhoto(null);

                setResult(Activity.RESULT_CANCELED);
            }
        }
    }

    /**
     * Request 117 returns from the app settings page opened by showPermissionDenied, so permission
     * is checked again. Request 41 delivers a chooser pick, which is added and reflected in the
     * scroll bar. Request 0 only rebuilds the bar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 117) {
            if (!AppFeatures.hasStoragePermission()) {
                showPermissionDenied();
            } else {
                loadInitialStickers();
            }
        } else {
            if (resultCode == RESULT_OK && requestCode == 41) {
                if (data != null) {
                    setStickersVisible(true);
                    restoreFromIntent(data);
                    updateScrollBar(lastAddedClipart);
                }
            } else if (requestCode == 0) {
                updateBottomBar(stickersView.hasStickers());
            }
        }
    }

    /**
     * Ends the on-canvas picker, passing apply to setColorPickerEnabled, and restores the page,
     * swatch panel and bottom bar for the current category.
     */
    private void applyCategoryMenu(boolean apply) {
    	stickersView.setColorPickerEnabled(apply);

        if (category == CategoryType.COLOR) {
            pageLayout.setVisibility(View.VISIBLE);
            componentMenu.setComponentVisible(true);
            showColorOptions(stickerColor);
        } else if (category == CategoryType.BORDER) {
            pageLayout.setVisibility(View.VISIBLE);
            componentMenu.setComponentVisible(true);
            int progress = 50;
            if (scrollBarValues.containsKey(stickersView.getActiveStickerId())) {
                progress = scrollBarValues.get(stickersView.getActiveStickerId()) + borderOffset;
            }
            showBottomBarMenuWithReset(true, 25, R.id.sticker_boder_size, progress, true, true);
        } else if (category == CategoryType.GLOW) {
            componentMenu.setComponentVisible(true);
            pageLayout.setVisibility(View.VISIBLE);

            int progress = Math.round(stickersView.getGlowAlphaFromTop() / 2.55f);
            showBottomBarMenuWithReset(true, 25, R.id.menu_glow_color, progress, true, true);
        }
    }

    @Override
    protected void initBilling() {
        billingHelper = new com.ixlevia.photostudio.billing.client.BillingManager(this);
    }

    /**
     * Asks for write storage access with code 117, which onRequestPermissionsResult matches.
     */
    @TargetApi(23)
    protected void requestStoragePermission(int requestCode) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * An empty result array, which Android delivers when the request is interrupted, leaves the
     * screen without stickers and without a prompt.
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 117) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDenied();
                } else {
                	loadInitialStickers();
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed without choosing OK, which opens this app's settings page;
     * returning from it goes through onActivityResult with 117.
     */
    protected void showPermissionDenied() {
        final AlertDialog dialog = new AlertDialog.Builder(this).
                setMessage(R.string.text_need_set_app_permissions).
                setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appDetails.setData(Uri.parse("package:" + EditorStickersActivity.this.getPackageName()));
                        startActivityForResult(appDetails, 117);
                    }
                }).setCancelable(false).create();
        dialog.show();
    }
}
