package com.ixlevia.photostudio.visual.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.PressScaleTouchListener;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.history.HistoryStack;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import java.util.Vector;

/**
 * Text editing screen over the current photo. Startup state comes from intent extras on first
 * launch or from the saved instance bundle after recreation, and both paths end by calling
 * setupLayoutListener once the editor is prepared.
 */
public class TextEditorActivity extends BaseActivity
        implements View.OnClickListener, View.OnKeyListener, IntPairListener,
        ScrollBarListener, ScrollBarCallback, VoidListener,
        IndexListener, ProgressListener, ScrollBarObserver,
        EditorCallback, CustomEditText.OnBackPressedListener, HelpView.StepListener,
        MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener,
        FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener,
        ColorPickerView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int fillAlpha = 255;

    protected int borderAlpha2 = 255;
    protected int substrateAlpha = 255;
    protected int bubbleColorAlpha = 255;
    protected int bubbleGlowAlpha = 255;

    protected MultiTextEditorView multiTextEditor;

    protected int editorMode = 0;
    protected int activeMenu = 0;

    protected int[] screenSize;

    protected int borderSize = 50;

    protected int currentSize = 50;

    private boolean isMaskMode;
    private boolean isFitToScreenApplied;

    protected HistoryStack<MultiTextCookie> cookieHistory = new HistoryStack<>();

    protected boolean isAlignMode;
    protected boolean isOpenedFromAnotherApp;
    protected int lastSelectedPosition;
    protected String anotherAppPackageName;
    protected int curveIndex = -1;
    protected boolean colorPanelActive;

    protected int columnCount = ServiceLocator.isTabletLandscape() ? 4 : 3;
    protected int itemSize;
    protected int listPadding;

    protected ImageView changeButton;
    protected ImageView backgroundIcon;

    protected RecyclerView fontRecyclerView;
    protected RecyclerView menuRecyclerView;

    protected boolean fontSelected;

    protected View bottomMenuView;
    protected View miniatureLayout;
    protected View bottomSeparatorView;
    protected View categoryPanelView;
    protected View bubbleOptionView;
    protected View glowPanel;
    protected View downloadMoreButton;
    protected View simpleSubstrateView;
    protected View svgSubstrateView;

    protected LinearLayout categoryLayout;
    protected FrameLayout allCategoriesLayout;

    protected BottomBar bottomBar;
    protected BottomBar secondaryBottomBar;
    protected ColorPickerLayout colorPickerLayout;

    protected boolean fontIsDefault;

    protected boolean isBubbleBorderEnabled;
    protected boolean isBorderEnabled;
    protected boolean isBackgroundPicked;
    protected boolean isFontDownloadHidden;
    protected boolean hasMultiLineInput;
    protected boolean hasVerticalAlign;
    protected View anchorView;

    protected KeyboardVisibilityListener cookieHelper;
    protected boolean drawImageShadow = true;

    protected int fillColor;
    protected int glowColor;
    protected int backgroundColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;

    protected int borderColor;

    protected LinearLayout borderMenuLayout;
    protected LinearLayout glowBar;

    protected LinearLayout borderColorLayout;
    protected LinearLayout mirrorPanel;
    protected LinearLayout bubbleLayout;

    protected LinearLayout backgroundLayout;
    protected LinearLayout bubbleBar;

    protected PressScaleTouchListener buttonTouchListener = new PressScaleTouchListener();

    /**
     * Builds the whole editor. Must run after the activity exists, because it reads intent extras,
     * resources and views from text_editor_activity, so setContentView has to come first.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void initialize(Bundle savedInstanceState) {
        setContentView(R.layout.text_editor_activity);
        AppFeatures.init(this);

        // The extras are read only when present. Otherwise every flag keeps its field default, and
        // drawImageShadow stays true.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            isMaskMode = getIntent().getBooleanExtra("IS_MASK_MODE", false);
            fontIsDefault = extra.getBoolean("DISABLE_TEXT_EDIT");
            isBubbleBorderEnabled = extra.getBoolean("DISABLE_MULTI_TEXT");
            isBackgroundPicked = extra.getBoolean("DISABLE_STYLES_BLUR");
            isFontDownloadHidden = extra.getBoolean("HIDE_FONT_DOWNLOAD_BUTTON");
            hasMultiLineInput = extra.getBoolean("FORCE_CENTER_TEXT");
            // A DISABLE_TRANSFORM extra hides the text border and blocks moving the text; see
            // setBorderVisible and setMoveAllowed below.
            hasVerticalAlign = extra.getBoolean("DISABLE_TRANSFORM");
            drawImageShadow = extra.getBoolean("DRAW_IMAGE_SHADOW", true);
        }

        HighlightManager.getInstance().attach(this);
        showOperationTitle(R.string.text_editor);

        screenSize = new int[]{getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels};
        if (ServiceLocator.checkLandscape()) {
            listPadding = columnCount;
            itemSize = ServiceLocator.getMiniatureSize();
        } else {
            // This branch runs only when checkLandscape was false, so the index is always 0 here
            // and the width is used.
            final int currentSize = ServiceLocator.checkLandscape() ? 1 : 0;
            // Number of miniature-sized parts that fit across the screen. For example, 1080 px
            // wide with a 200 px miniature gives 5.4 parts, so listPadding is 5 and itemSize is
            // floor(1080 / 5.4) = 200.
            final float pixelsPerPart = (float) screenSize[currentSize] / getResources().getDimensionPixelSize(R.dimen.miniature_size);
            listPadding = (int) pixelsPerPart;
            itemSize = (int) Math.floor(screenSize[currentSize] / pixelsPerPart);
        }

        colorPickerLayout = findViewById(R.id.color_picker_layout);

        GridPainter.activeInstance = findViewById(R.id.gridpainter);

        cookieHelper = new KeyboardVisibilityListener(this);

        // Colour fields must be set before they are pushed into multiTextEditor below. Otherwise
        // the editor would receive the zero field defaults.
        initColorSettings();
        loadDefaultFont();
        backgroundIcon = findViewById(R.id.mb_shuffle);
        backgroundIcon.setOnClickListener(this);
        backgroundIcon.setOnTouchListener(buttonTouchListener);
        categoryPanelView = findViewById(R.id.menu_glow_color);
        glowPanel = findViewById(R.id.menu_glow_size);
        multiTextEditor = findViewById(R.id.mainImage);
        multiTextEditor.setSoftKeyboardStateWatcher(cookieHelper);
        multiTextEditor.setOnTextSelectionChangeListener(this);
        multiTextEditor.setOnKeyListener(this);
        multiTextEditor.setOnTextScaleChangeListener(this);
        multiTextEditor.setOnTextViewListener(this);
        multiTextEditor.setDrawImageShadow(drawImageShadow);
        // A texture id other than -1 takes priority over the gradient id. The gradient is applied
        // only when no texture is configured.
        textureId = ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_FILL_TEXTURE");
        gradientId = ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_FILL_GRADIENT");
        multiTextEditor.setTextColor(fillColor);
        multiTextEditor.setColorAlpha(fillAlpha);
        if (textureId != -1) {
            multiTextEditor.setTexture(textureId);
        } else {
            multiTextEditor.setGradientId(gradientId);
        }
        // Every history change in the editor records an undo state, so undo and redo track edits
        // made directly on the view.
        multiTextEditor.setHistoryUpdateListener(new HistoryStack.ChangeListener() {
            @Override
            public void onChange() {
                saveUndoState();
            }
        });

        multiTextEditor.setBackgroundColor(backgroundColor);
        multiTextEditor.setBubbleColor(bubbleColor);
        multiTextEditor.setBubbleBorderColor(bubbleBorderColor);
        multiTextEditor.setBubbleGlowColor(bubbleGlowColor);
        multiTextEditor.setBubbleColorAlpha(bubbleColorAlpha);
        multiTextEditor.setBubbleGlowAlpha(bubbleGlowAlpha);
        multiTextEditor.setGlowColor(glowColor);

        // The border alpha is merged into the border colour before it is handed over, because the
        // editor gets one combined value.
        multiTextEditor.setBorderColor(combineAlphaColor(borderAlpha2, borderColor));
        multiTextEditor.setBorderVisible(!hasVerticalAlign);
        multiTextEditor.setMoveAllowed(!hasVerticalAlign);

        menuRecyclerView = RecyclerViewHelper.initRecyclerView(this, R.id.recycler_view);
        bottomMenuView = findViewById(R.id.linear_component_layout);
        bottomBar = findViewById(R.id.configuration_component_layout);
        secondaryBottomBar = findViewById(R.id.additional_bottom_bar);
        allCategoriesLayout = findViewById(R.id.all_categories_layout);
        categoryLayout = findViewById(R.id.background_categories);
        miniatureLayout = findViewById(R.id.page_relative);
        bottomSeparatorView = findViewById(R.id.page_relative_fake);

        borderMenuLayout = findViewById(R.id.text_border_menu_buttons_layout);
        borderColorLayout = findViewById(R.id.text_glow_menu_buttons_layout);
        glowBar = findViewById(R.id.text_shadow_menu_buttons_layout);

        backgroundLayout = findViewById(R.id.substrate_categories);
        bubbleBar = findViewById(R.id.substrate_bg_categories);
        mirrorPanel = findViewById(R.id.text_mirror_buttons_layout);
        bubbleLayout = findViewById(R.id.text_substrate_bubbles_layout);
        simpleSubstrateView = findViewById(R.id.substrate_simple);
        svgSubstrateView = findViewById(R.id.substrate_svg);
        changeButton = findViewById(R.id.change_button);
        bubbleOptionView = findViewById(R.id.menu_bubble_color);
        fontRecyclerView = RecyclerViewHelper.initGridRecyclerViewDefaultSpacing(this, R.id.bottom_recycler_view, ServiceLocator.checkLandscape() ? 3 : 2);
        downloadMoreButton = findViewById(R.id.button_download_more);
        downloadMoreButton.setOnClickListener(this);
        downloadMoreButton.setOnTouchListener(buttonTouchListener);
        downloadMoreButton.setVisibility(isFontDownloadHidden ? View.GONE : View.VISIBLE);
        // Border size is the initial value for the shared size slider.
        currentSize = borderSize;
        findViewById(R.id.menu_substrate_size).setSelected(true);
        int fontId = ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_FONT_ID", 0);
        CustomFont font = ServiceLocator.getStartup().getFont(fontId);
        // If the stored font id cannot be resolved, the first font past the defaults is tried. If
        // that is also missing, the editor keeps its own font.
        if (font == null) {
            font = ServiceLocator.getStartup().getFont(FontManager.defaultCount);
        }
        if (font != null) {
            multiTextEditor.setFontId(font.getId());
            multiTextEditor.setFont(font.getTypeface());
        }
        initMenuAdapters();

        // Delete, undo and redo start disabled. Nothing is selected and the history is empty at
        // this point.
        setDeleteButtonVisible(false);
        setUndoEnabled(false);
        setRedoEnabled(false);
        // First launch. Permission is checked first; otherwise the action, then the
        // SELECTED_PACK_ID extra, then a plain canvas decides what opens. Without storage
        // permission only the style list is shown while the request is pending.
        if (savedInstanceState == null) {
            if (!AppFeatures.isPermissionGranted()) {
                showTextStyleList();
                requestStoragePermission(117);
            } else if ("com.ixlevia.photostudio.action.EDIT_TEXT".equals(getIntent().getAction())) {
                showTextStyleList();
                loadImageFromIntent();
            } else if (getIntent().getIntExtra("SELECTED_PACK_ID", -1) != -1) {
                showTextStyleList();
                loadTextFromBubble(getIntent().getIntExtra("SELECTED_PACK_ID", -1));
            } else {
                trackOperation(Operation.getTypeName(18));
                initEditorCanvas();
            }

            setupLayoutListener();

        } else {
            // After recreation the saved mask and fit flags replace the extras values, because the
            // saved state reflects the last session.
            isMaskMode = savedInstanceState.getBoolean("IS_MASK_MODE");
            isFitToScreenApplied = savedInstanceState.getBoolean("FIT_TO_SCREEN_APPLIED");
            isOpenedFromAnotherApp = savedInstanceState.getBoolean("IS_OPENED_FROM_ANOTHER_APP");
            anotherAppPackageName = savedInstanceState.getString("ANOTHER_APP_PACKAGE_NAME");

            editorMode = savedInstanceState.getInt("LAST_MAIN_CATEGORY");
            // Posted so the restore runs after the view is attached. If the holder has no photo,
            // nothing is restored and the layout listener is never set up on this path.
            multiTextEditor.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap original = PhotoHolder.getInstance().getPhotoAndRefresh().getBitmap();

                    if (original != null) {
                        Bitmap bitmap;
                        if (isMaskMode) {
                            // In mask mode the text is drawn black on a plain white canvas
                            bitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
                            bitmap.eraseColor(Color.WHITE);
                            multiTextEditor.setTextColor(Color.BLACK);
                            multiTextEditor.setGlowColor(glowColor);
                            multiTextEditor.setGlowAlpha(255);
                            multiTextEditor.setMaxZoom(15.0f);
                            multiTextEditor.setMaxTextBoundsHeightCoef(1.5f);
                        } else {
                            bitmap = BitmapCache.cloneBitmap(original);
                        }
                        // The blurred copy is built from the chosen bitmap, so in mask mode it
                        // comes from the white canvas and not from the photo.
                        BitmapCache.createBlurredBitmap(bitmap, true);

                        multiTextEditor.setSelectedBitmap(bitmap, new Runnable() {
                            @Override
                            public void run() {
                                // The cookie is applied only after the bitmap is set, because the
                                // text positions depend on the image bounds.
                                MultiTextCookie cookie = savedInstanceState.getParcelable("TEXT_COOKIE");
                                if (cookie != null) {
                                    multiTextEditor.getSelectedBounds();
                                    multiTextEditor.setCookie(cookie, true);
                                    multiTextEditor.setTypeMode(savedInstanceState.getBoolean("IS_TYPING_MODE"));
                                    if (anchorView != null) {
                                        // The selected index comes from the editor after
                                        // setCookie, so it refers to an entry in the restored
                                        // cookie's list.
                                        anchorView.setSelected(cookie.getTextCookies().get(multiTextEditor.getSelectedIndex()).isVertical());
                                    }
                                }
                                // Read back after the restore so the field matches the colour the
                                // restored cookie applied.
                                borderColor = multiTextEditor.getBorderColor();
                                setupLayoutListener();
                            }
                        });
                        cookieHelper.addListener(multiTextEditor.getTextComponent());
                    }
                }
            });

            // Editor modes: 0 is the style list, 1 is the font menu with a keyboard listener, and
            // 4 is text editing. Any other value falls back to the text panel.
            if (editorMode == 0) {
                showTextStyleList();
            } else if (editorMode == 1) {
                showFontMenu();
                setupKeyboardListener();
            } else if (editorMode == 4) {
                openTextEditMode();
            } else {
                enterTextPanelMode();
            }
        }

        // Runs on both paths, after the restore has been posted. In mask mode fill and glow are
        // forced to black, and the glow-colour menu item becomes an opacity item.
        multiTextEditor.setMaskMode(isMaskMode);
        if (isMaskMode) {
            fillColor = Color.BLACK;
            glowColor = Color.BLACK;
            final int size = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
            // The landscape layout uses a single TextView with a top drawable. Portrait uses an
            // ImageView followed by a TextView, so the child indexes differ.
            if (ServiceLocator.checkLandscape()) {
                TextView textView = (TextView) ((ViewGroup) categoryPanelView).getChildAt(0);
                textView.setText(R.string.opacity);
                Drawable drawable = getResources().getDrawable(R.drawable.menu_opacity_selector);
                // setCompoundDrawables needs explicit bounds, or the drawable is not shown.
                drawable.setBounds(new Rect(0, 0, size, size));
                textView.setCompoundDrawables(null, drawable, null, null);
            } else {
                ((ImageView) ((ViewGroup) categoryPanelView).getChildAt(0)).setImageResource(R.drawable.menu_opacity_selector);
                ((TextView) ((ViewGroup) categoryPanelView).getChildAt(1)).setText(R.string.opacity);
            }
        }
    }

    /**
     * The grid uses 4 columns on a tablet in landscape, otherwise 3 in landscape or 2 in portrait.
     */
    protected void setBottomAdapter(RecyclerView.Adapter adapter) {
        fontRecyclerView.setAdapter(adapter);
        if (ServiceLocator.isTabletLandscape()) {
            fontRecyclerView.setLayoutManager(RecyclerViewHelper.createGridLayoutManager(this, 4));
        } else {
            fontRecyclerView.setLayoutManager(RecyclerViewHelper.createGridLayoutManager(this, ServiceLocator.isLandscape() ? 3 : 2));
        }

        fontRecyclerView.setVisibility(View.VISIBLE);
        // A one-shot listener that detaches itself before aligning the text, so the alignment runs
        // once after the grid is first laid out and not on every pass. Before Jelly Bean only the
        // older remove method exists.
        fontRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fontRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    fontRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                alignTextToLayout();
            }
        });
    }

    /**
     * Reapplies a stored operation. Fonts that can no longer be resolved are reset to the first
     * font past the defaults, and unusable textures are reset to -1, before the cookie is applied.
     */
    protected void restoreFromOperation(Operation operation) {
        MultiTextCookie cookie = (MultiTextCookie) operation.getCookie();

        // Fall back to defaults for fonts and textures that are no longer available
        for (TextCookie c : cookie.getTextCookies()) {
            CustomFont font = ServiceLocator.getStartup().getFont(c.getFontId());
            if (font == null) {
                c.setFontId(FontManager.defaultCount);
            }
            if (!TextureManager.isTextureUsable(c.getTextureId())) {
                c.setTextureId(-1);
            }
            if (!TextureManager.isTextureUsable(c.getBackgroundTextureId())) {
                c.setBackgroundTextureId(-1);
            }
        }

        applyCookie(cookie);
        // Replaces the history entirely. An empty stored history starts a fresh stack instead of
        // building one from an empty vector.
        Vector<MultiTextCookie> previousStates = cookie.getHistory();
        if (previousStates.isEmpty()) {
            cookieHistory = new HistoryStack<>();
        } else {
            cookieHistory = new HistoryStack<>(previousStates);
        }
    }

    protected void applyTextCookie(TextCookie tc) {
        loadCookie(tc, true, true);
    }

    @Override
    public void onStyleSelected(TextCookie textCookie, boolean isBubble) {
        if (textCookie != null) {
            activeMenu = 0;

            loadCookie(textCookie, isBubble, true);
            multiTextEditor.setTypeMode(false);
            multiTextEditor.invalidate();
        }

        if (TextCookieStorage.getInstance().isEmpty()) {
            showTextMenu(true);
        }

        enterTextPanelMode();
    }
}
