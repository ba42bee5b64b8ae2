package com.ixlevia.photostudio.visual.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.data.Texture;
import com.ixlevia.photostudio.listeners.ActionListener;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.IntListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BubbleIconLoader;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.GradientTextureCache;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.LibMainMenuContent;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.MediaPathResolver;
import com.ixlevia.photostudio.utils.PSFileProvider;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.PressScaleTouchListener;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.StorageUtils;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.TextMaskManager;
import com.ixlevia.photostudio.utils.TextMaskStorage;
import com.ixlevia.photostudio.utils.TextPathManager;
import com.ixlevia.photostudio.utils.TextPathPreviewLoader;
import com.ixlevia.photostudio.utils.TextTemplateRegistry;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.TextureMiniLoader;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.utils.history.HistoryStack;
import com.ixlevia.photostudio.utils.packs.PackCatalog;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.GradientListAdapter;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.adapters.OptionAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextDialogCallbacks;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Activity to add text to the image.
 * User can select font type, size, color, etc...
 * <p>
 * Text editor screen. It keeps the style state of the selected text (fill, border, background,
 * bubble, glow, path) in fields and pushes each change into the multi-text editor view. Many
 * fields use -1 to mean "none selected" and 255 as full alpha.
 * <p>
 * Text editing screen over the current photo. Startup state comes from intent extras on first
 * launch or from the saved instance bundle after recreation, and both paths end by calling
 * setupLayoutListener once the editor is prepared.
 * <p>
 * Editor screen for adding and styling text over an image. editorMode tracks the visible panel (0
 * style list, 2 ready texts, 3 text styles, 4 font list, 5 text panel), and cookieHistory holds
 * undo/redo snapshots of the text state.
 * <p>
 * Main text editor screen with formatting, effects, color options and save actions.
 * <p>
 * Editor screen for text layers. One click handler routes every button in the text, color,
 * texture, gradient, glow, shadow, mirror, path and substrate menus by view id.
 */
public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, IntPairListener, ScrollBarListener,
        ScrollBarCallback, VoidListener, IndexListener, ProgressListener, ScrollBarObserver, EditorCallback,
        CustomEditText.OnBackPressedListener, HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener,
        ColorPickerMagnifier.MagnifierListener, FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener,
        ColorPickerView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {
    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;
    protected int mirrorAlphaProgress;
    protected int glowSize;
    protected int lineSpacingProgress;
    protected int substrateThickness;
    protected int downloadedPackId;
    protected int currentFontId;
    protected int itemSize;
    protected int[] screenSize;
    protected float borderSize2;
    protected float savedScaleY;
    protected float pathOffsetX;
    protected float pathOffsetY;
    protected boolean lineSpacingMode;
    protected boolean maskMoveMode;
    protected boolean textureMoveMode;
    protected boolean favoriteMode;
    protected boolean hasBubbleChanged;
    protected boolean hasBubbleBorderChanged;
    protected boolean colorPanelActive;
    protected boolean gradientPanelActive;
    protected boolean textPathMode;
    protected boolean pathRadiusLevel;
    protected boolean pathRadiusShift;
    protected boolean isAlignMode;
    protected boolean isOpenedFromAnotherApp;
    protected boolean glowEnabled;
    protected boolean isPreviewVisible;
    protected int shadowAlpha;
    protected int savedBubbleId = -1;
    protected int letterSpacingProgress;
    protected int listPadding;
    protected int lastSelectedPosition;
    protected float borderWidth;
    protected float savedShadowOffsetY;
    protected int savedFillTextureId;
    protected int savedBubbleColor;
    protected int glowColor;
    protected int glowAlphaValue;
    protected RecyclerView fontRecyclerView;
    protected View downloadMoreButton;
    protected RecyclerView menuRecyclerView;
    protected CustomEditText textInputField;
    protected View editorToolbar;
    protected View editorMenu;
    protected View alphaMenu;
    protected View scrollBarMenu;
    protected View alignmentMenu;
    protected HelpView helpView;
    protected View bottomSeparator;
    protected View borderAlphaMenuGroup;
    protected View borderTransparencyItem;
    protected View borderSizeItem;
    protected ColorPickerLayout colorPickerLayout;
    protected ImageView categoryIcon;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;
    protected BottomBar secondaryBottomBar;
    protected View miniatureLayout;
    protected ImageView changeButton;
    protected ImageView changeButtonIcon;
    protected DrawFigureBgHelper.DrawType drawType;
    protected DrawFigureBgHelper.DrawType borderDrawType;
    protected MainMenuAdapter textMenu;
    protected boolean isBorderEnabled;
    protected boolean isFillEnabled;
    protected boolean hasSecondaryPanel;
    protected boolean isBorderMode;
    protected boolean isBubbleMode;
    protected boolean fontIsDefault;
    protected boolean singleTextMode;
    protected boolean isBackgroundPicked;
    protected boolean isFontDownloadHidden;
    protected boolean hasMultiLineInput;
    protected boolean hasVerticalAlign;
    protected Parcelable layoutManagerState;
    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerComponent optionsPanel;
    protected FrameLayout allCategoriesLayout;
    protected LinearLayout categoryLayout;
    protected ImageView backgroundIcon;
    protected LinearLayout borderMenuLayout;
    protected LinearLayout backgroundLayout;
    protected LinearLayout bubbleLayout;
    protected LinearLayout glowLayout;
    protected LinearLayout shadowLayout;
    protected LinearLayout bubbleBar;
    protected LinearLayout mirrorPanel;
    private boolean isFitToScreenApplied;
    protected MainMenuAdapter categoryMenu;
    protected MiniatureAdapter shapeAdapter;
    protected MiniatureAdapter miniatureAdapter;
    protected MiniatureAdapter bubbleAdapter;
    protected MiniatureAdapter textPathAdapter;
    protected GradientListAdapter fontAdapter;
    protected GradientListAdapter styleAdapter;
    protected Parcelable recyclerState;
    protected KeyboardVisibilityListener cookieHelper;
    protected String initialText;
    protected HashMap<Integer, Integer> charColors;
    private boolean isMaskMode;
    protected int fillColor;
    protected int borderColor;
    protected int backgroundColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int savedMenuCategory;
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int bubbleId = -1;
    protected int fillAlpha = 255;
    protected int textureAlpha = 255;
    protected int gradientAlpha = 255;
    protected int borderAlpha = 255;
    protected int substrateAlpha = 255;
    protected int bubbleColorAlpha = 255;
    protected int bubbleGlowAlpha = 255;
    protected int fillOpacity = 100;
    protected int textureOpacity = 100;
    protected int gradientOpacity = 100;
    protected int borderTransparency = 100;
    protected int borderSize = 50;
    protected int substrateOpacity = 50;
    protected int textScaleProgress = 50;
    protected int fontSizeIndex = -1;
    protected int glowAlpha = -1;
    protected int glowColorProgress = 100;
    protected int lastTextureId = -1;
    protected int lastGradientId = -1;
    protected int lastBorderTextureId = -1;
    protected int lastBorderGradientId = -1;
    protected int savedBackgroundBitmapId = -1;
    protected int savedSubstrateItemId = -1;
    protected int savedFillOpacity = 100;
    protected int savedTextureOpacity = 100;
    protected int glowSizeLevel = 100;
    protected int savedShadowAlpha = 100;
    protected int currentSize = 50;
    protected int savedOpacityLevel = 50;
    protected int bubbleSize = 50;
    protected int bubbleColorLevel = 100;
    protected int bubbleBorderLevel = 50;
    protected int bubbleGlowOpacity = 100;
    protected int glowSizeLevel2 = -1;
    protected int curveIndex = -1;
    protected int closedPathIndex = -1;
    protected int pathScale = 50;
    protected int alignmentValue = 0;
    protected int pathRadius = 100;
    protected int savedPathScale = 50;
    protected int savedAlignmentValue = 0;
    protected int savedPathRadius = 100;
    protected int lastDownloadedPackId = -1;
    protected int columnCount = ServiceLocator.isTabletLandscape() ? 4 : 3;
    protected boolean isFirstRun = true;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    protected HistoryStack<MultiTextCookie> cookieHistory = new HistoryStack<>();
    protected boolean isEditable = true;
    protected int editorMode = 0;
    protected int activeMenu = 0;

    /**
     * Border colour picked. Clears any border texture or gradient so the plain colour wins.
     * Picking the colour that is already current saves it, with alpha, as the stored default. The
     * transparency bar opens only if none is showing.
     */
    protected IntListener borderColorListener = new IntListener() {
        @Override
        public void onValueChanged(int selectorId) {
            borderTextureId = -1;
            borderGradientId = -1;

            applyBorderSize();

            if (borderColor == selectorId) {
                multiTextEditor.undoSelected();
                // The key stores the ARGB int as decimal text, combining borderAlpha with the
                // chosen colour.
                ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(combineAlphaColor(borderAlpha, selectorId)));
            }

            borderColor = selectorId;
            optionsPanel.getSwatchView().setLastColor(selectorId);

            applyBorderColor();
            invalidateEditor();
            if (scrollBarContainer == null) {
                showBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency, false, false, true);
            }
        }
    };

    /**
     * Fill colour picked. A plain colour replaces any texture, gradient or per-letter colours, so
     * all four ids are reset to -1. Re-picking the current colour saves it as the stored default.
     */
    protected IntListener fillColorListener = new IntListener() {
        @Override
        public void onValueChanged(int selectorId) {
            lastTextureId = -1;
            textureId = -1;
            lastGradientId = -1;
            gradientId = -1;
            optionsPanel.getSwatchView().setLastColor(selectorId);

            if (fillColor == selectorId) {
                multiTextEditor.undoSelected();
                // fillColor still holds the old value here, which equals selectorId inside this
                // branch.
                ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_FILL_COLOR", String.valueOf(combineAlphaColor(fillAlpha, fillColor)));
            }
            fillColor = selectorId;

            multiTextEditor.clearSelectedBackground();
            // The colour is passed with fillAlpha already folded in, and the alpha is also set on
            // its own.
            multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
            multiTextEditor.setColorAlpha(fillAlpha);
            if (scrollBarContainer == null) {
                showBottomBar(true, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
            }
        }
    };

    /**
     * Background colour picked. The saved and current background bitmap ids are dropped and the
     * draw type is forced to COLOR before the colour is applied.
     */
    protected IntListener substrateColorListener = new IntListener() {
        @Override
        public void onValueChanged(int selectorId) {
            savedBackgroundBitmapId = -1;
            backgroundBitmapId = -1;
            drawType = DrawFigureBgHelper.DrawType.COLOR;
            optionsPanel.getSwatchView().setLastColor(selectorId);

            applyShapeType();

            multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
            multiTextEditor.setBackgroundColor(selectorId);
            // Tapping the colour that is already active triggers undoSelected on the editor
            // instead of only setting the colour again.
            if (backgroundColor == selectorId) {
                multiTextEditor.undoSelected();
            }
            backgroundColor = selectorId;
            if (scrollBarContainer == null) {
                showBottomBar(true, 50, R.id.menu_substrate_alpha, substrateOpacity, false, false, true);
            }
        }
    };

    protected IntListener glowColorListener = new IntListener() {
        @Override
        public void onValueChanged(int selectorId) {
            glowColor = selectorId;
            multiTextEditor.setGlowColor(glowColor);
        }
    };

    protected IntListener bubbleColorListener = new IntListener() {
        @Override
        public void onValueChanged(int selectorId) {
            if (bubbleColor == selectorId) {
                multiTextEditor.undoSelected();
            }
            bubbleColor = selectorId;
            multiTextEditor.setBubbleColor(bubbleColor);
        }
    };

    protected IntListener bubbleBorderColorListener = new IntListener() {
        @Override
        public void onValueChanged(int selectorId) {
            if (bubbleBorderColor == selectorId) {
                multiTextEditor.undoSelected();
            }
            bubbleBorderColor = selectorId;
            multiTextEditor.setBubbleBorderColor(bubbleBorderColor);
        }
    };

    protected IntListener bubbleGlowColorListener = new IntListener() {
        @Override
        public void onValueChanged(int selectorId) {
            if (bubbleGlowColor == selectorId) {
                multiTextEditor.undoSelected();
            }
            bubbleGlowColor = selectorId;
            multiTextEditor.setBubbleGlowColor(bubbleGlowColor);
        }
    };

    /**
     * Per-character colour. It updates fillColor without touching textures, alpha or undo.
     */
    protected IntListener charColorListener = new IntListener() {
        @Override
        public void onValueChanged(int selectorId) {
            fillColor = selectorId;
            multiTextEditor.setCharColor(selectorId);
        }
    };
    protected int blurLevel;
    protected boolean photoLoaded;
    protected boolean fontSelected;
    protected boolean fontChanged;
    protected float textScale;
    protected int startPosition;
    protected View glowSizeView;
    protected View glowColorView;
    protected View simpleSubstrateView;
    protected View svgSubstrateView;
    protected View bubbleOptionView;
    protected int glowTextureId = -1;
    protected int glowGradientId = -1;
    protected int savedBorderTransparency = 100;
    protected int defaultLevel = 50;
    protected int glowAlphaProgress = 100;
    protected String anotherAppPackageName;
    protected View bottomMenuView;
    protected View bottomSeparatorView;
    protected View verticalTextButton;
    protected boolean drawImageShadow = true;
    protected PressScaleTouchListener buttonTouchListener = new PressScaleTouchListener();
    protected int mirrorLevelProgress;
    protected int[] customColors;
    protected boolean showCrossButton;
    protected boolean textChanged;
    protected boolean hadSubstrate;
    protected boolean stylesApplied;
    protected boolean fontsLoaded;
    protected int savedBlurLevel;
    protected int savedSubstrateThickness;
    protected View optionsView;
    protected View menuContainer;
    protected boolean bubbleColorOptionsShown;
    protected MainMenuAdapter itemMapper;
    protected int textureAlphaValue = 100;
    protected int bubbleColorAlphaProgress = 100;
    protected int bubbleGlowAlphaProgress = 100;
    protected int selectedTabIndex;
    protected float savedBorderWidth;
    protected View toolbarView;
    protected DrawFigureBgHelper.DrawType savedDrawType;
    protected int bubbleGlowSizeLevel = -1;
    protected int previousMenuId;
    protected int selectedItemIndex;
    protected int previousItemIndex;
    protected int bubbleAlpha = 255;
    protected int savedGradientOpacity = 100;
    protected float shaderXOffset;
    protected float shaderYOffset;
    protected float shaderScale;
    protected int savedMenuStateInt;
    protected int savedAlignmentOption;
    protected View helpStubView;
    protected View savedMenuState;
    protected boolean substrateChanged;
    protected boolean glowChanged;
    protected int glowEffectLevel = 50;
    protected int shadowOffsetPercent = 50;
    protected int textAlphaProgress = 100;
    protected int glowModeIndex = -1;
    protected int shadowAngleDeg = 0;
    protected int opacityProgress = 100;
    protected boolean isCookieListEmpty;
    protected boolean isVerticalTextHelpNeeded;
    protected boolean isMultiColorHelpNeeded;
    protected boolean isMirrorHelpNeeded;
    protected boolean pathEnabled;
    protected boolean shadowEnabled;
    protected int selectedTemplateId = -1;
    protected boolean forwardEnabled = true;
    protected int bubbleColorIndex;
    protected int selectedFontIndex = -1;
    protected int curveValue = 0;
    protected int selectedPosition = 0;
    protected boolean isNewText;
    protected float savedScaleX;
    protected int savedShadowRadius;
    protected float savedShadowOffsetX;
    protected boolean fontRecyclerActive;
    protected int backgroundTextureAlpha = 255;
    protected View separatorView;
    protected int defaultProgress = 50;
    protected int fontPackId;
    protected boolean isAlignButtonLocked;
    protected boolean isBorderBackgroundPicked;
    protected int borderStyle;
    protected int bubbleBorderId = -1;
    /**
     * OPERATION_POSITION extra: the position of the text operation being edited again, or -1 when
     * the text is added as a new operation.
     */
    protected int operationPosition = -1;

    /**
     * In landscape the panel sits at the side, so the value sets the width. In portrait it sets
     * the height.
     */
    private void setMiniatureWidth(int width) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) miniatureLayout.getLayoutParams();
        if (ServiceLocator.checkLandscape()) {
            lp.width = width;
            menuRecyclerView.getLayoutParams().width = width;
        } else {
            lp.height = width;
            menuRecyclerView.getLayoutParams().height = width;
        }
        miniatureLayout.setLayoutParams(lp);
    }

    /**
     * Converts a size to the editor's normalized scale. For example, 100 becomes 0.15.
     * fromNormalizedSize is the inverse.
     */
    public static float toNormalizedSize(float size) {
        return size * 0.0015f;
    }

    /**
     * Replaces each text cookie in the list, in place, with the result of grantCookieUris. The
     * same MultiTextCookie instance is returned, so callers see the changes even if they ignore
     * the return value.
     */
    public static MultiTextCookie grantMultiCookieUris(Context context, MultiTextCookie cookie, String packageName) {
        for (int i = 0; i < cookie.getTextCookies().size(); i++) {
            TextCookie textCookie = grantCookieUris(context, cookie.getTextCookies().get(i), packageName);
            cookie.getTextCookies().set(i, textCookie);
        }
        return cookie;
    }

    /**
     * Gives read access to the target package for every resource the cookie points at (font,
     * bubble, bubble mask, text path, fill texture, background texture, border texture). It also
     * stores the matching Uri on the cookie so the receiving app can open them. The cookie itself
     * is changed and returned.
     */
    public static TextCookie grantCookieUris(Context context, TextCookie cookie, String packageName) {
        final int fontId = cookie.getFontId();
        CustomFont customFont = ServiceLocator.getStartup().getFont(fontId);

        if (customFont == null) {
            // Unknown font id: fall back to the default font
            customFont = ServiceLocator.getStartup().getFont(FontManager.defaultCount);
            cookie.setFontId(customFont.getItemId());
        }

        // A font with no path is a system font. It is described by family and style instead of a
        // Uri, so no permission is granted.
        if (customFont.getFilePath() != null) {
            Uri fontUri;
            if (customFont.isFromAsset()) {
                fontUri = Uri.parse(customFont.getFilePath());
            } else {
                fontUri = PSFileProvider.getUriForFile(context, ServiceLocator.getAppKey(), new File(customFont.getFilePath()));
            }
            context.grantUriPermission(packageName, fontUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            cookie.setFontUri(fontUri);
        } else {
            cookie.setDefaultFontFamily(customFont.getSystemName());
            cookie.setDefaultFontStyle(customFont.getStyle());
        }

        // -1 means no bubble. The bubble image and its mask each need their own grant.
        if (cookie.getBubbleId() != -1) {
            Uri bubbleUri = BubbleStore.getBubbleUri(cookie.getBubbleId());
            context.grantUriPermission(packageName, bubbleUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cookie.setBubbleUri(bubbleUri);

            Uri bubbleMaskUri = BubbleStore.getBubbleMaskUri(cookie.getBubbleId());
            context.grantUriPermission(packageName, bubbleMaskUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cookie.setBubbleMaskUri(bubbleMaskUri);

            cookie.setBubbleReplacedColor(BubbleStore.getTextColor(cookie.getBubbleId()));
        }

        TextPathDetails.TextPathCookie pathCookie = cookie.getTextPathCookie();
        if (pathCookie != null) {
            if (pathCookie.getTextPathUri() != null) {
                context.grantUriPermission(packageName, pathCookie.getTextPathUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        Uri textureUri = null;
        int textureId = cookie.getTextureId();
        // Non-local textures are referenced by a path string parsed as a Uri. Local built-in
        // textures are files, wrapped through the file provider. Local textures that are not built
        // in get no Uri here.
        if (!TextureManager.getInstance().isTextureFilePresent(textureId)) {
            String textureFilePath = TextureManager.getInstance().getTexturePath(textureId);
            if (textureFilePath != null) {
                textureUri = Uri.parse(textureFilePath);
                cookie.setTextureUri(textureUri);
            }
        } else {
            if (TextureManager.isBuiltInTexture(textureId)) {
                String texturePath = TextureManager.getInstance().getTexturePath(textureId);
                textureUri = PSFileProvider.getUriForFile(context, ServiceLocator.getAppKey(), new File(texturePath));
                cookie.setTextureUri(textureUri);
            }
        }
        // textureUri is reused for the background and border steps below. It is reset after each
        // grant so a Uri from one step is never granted or checked again by the next.
        if (textureUri != null) {
            context.grantUriPermission(packageName, textureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            textureUri = null;
        }

        int backgroundTextureId = cookie.getBackgroundTextureId();
        // Installed textures resolve either to a ready Uri string (when available) or to a path.
        // Uninstalled ids other than -1 fall back to the texture's file path, which is exposed
        // through the file provider.
        if (TextureManager.isTextureInstalled(backgroundTextureId)) {
            if (TextureManager.isTextureAvailable(backgroundTextureId)) {
                textureUri = Uri.parse(TextureManager.getInstance().getResourceUri(backgroundTextureId));
                cookie.setBackgroundUri(textureUri);
            } else {
                String textureFilePath = TextureManager.getInstance().getTexturePath(backgroundTextureId);
                if (textureFilePath != null) {
                    textureUri = Uri.parse(textureFilePath);
                    cookie.setBackgroundUri(textureUri);
                }
            }
        } else {
            if (backgroundTextureId != -1) {
                String texturePath;

                // Purchased-pack and custom textures take their path from the texture object.
                // Other ids go through getTexturePath.
                if (TextureManager.isInPurchasedPackRange(backgroundTextureId) || TextureManager.isCustomTexture(backgroundTextureId)) {
                    texturePath = TextureManager.getInstance().getTexture(backgroundTextureId).getPath();
                } else {
                    texturePath = TextureManager.getInstance().getTexturePath(backgroundTextureId);
                }

                if (texturePath != null && !"".equals(texturePath)) {
                    textureUri = PSFileProvider.getUriForFile(context, ServiceLocator.getAppKey(), new File(texturePath));
                    cookie.setBackgroundUri(textureUri);
                }
            }
        }
        if (textureUri != null) {
            context.grantUriPermission(packageName, textureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            textureUri = null;
        }

        int borderTextureId = cookie.getBorderTextureId();
        if (TextureManager.isTextureInstalled(borderTextureId)) {
            if (TextureManager.isTextureAvailable(borderTextureId)) {
                textureUri = Uri.parse(TextureManager.getInstance().getResourceUri(borderTextureId));
                cookie.setTextureBorderUri(textureUri);
            } else {
                String textureFilePath = TextureManager.getInstance().getTexturePath(borderTextureId);
                if (textureFilePath != null) {
                    textureUri = Uri.parse(textureFilePath);
                    cookie.setTextureBorderUri(textureUri);
                }
            }
        } else {
            if (borderTextureId != -1) {
                String texturePath;

                if (TextureManager.isInPurchasedPackRange(borderTextureId) || TextureManager.isCustomTexture(borderTextureId)) {
                    texturePath = TextureManager.getInstance().getTexture(borderTextureId).getPath();
                } else {
                    texturePath = TextureManager.getInstance().getTexturePath(borderTextureId);
                }

                if (texturePath != null && !"".equals(texturePath)) {
                    textureUri = PSFileProvider.getUriForFile(context, ServiceLocator.getAppKey(), new File(texturePath));
                    cookie.setTextureBorderUri(textureUri);
                }
            }
        }

        // Last grant in the method, so textureUri is not reset here.
        if (textureUri != null) {
            context.grantUriPermission(packageName, textureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return cookie;
    }

    /**
     * Loads a saved multi-text state into the editor. A null cookie is ignored. Old text watchers
     * are removed first so that loading the text does not fire edit callbacks.
     */
    private void applyCookie(final MultiTextCookie cookie) {
        if (cookie == null) {
            return;
        }

        if (textInputField != null) {
            textInputField.clearTextWatchers();
        }

        // For an editable selection, setCookie runs on the next pre-draw. The listener removes
        // itself so it fires once. Returning false cancels that single frame.
        if (multiTextEditor.isSelectedEditable()) {
            // Apply the cookie once the editor has been laid out
            multiTextEditor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    multiTextEditor.getViewTreeObserver().removeOnPreDrawListener(this);
                    multiTextEditor.setCookie(cookie, true);
                    return false;
                }
            });
        } else {
            multiTextEditor.setCookie(cookie, true);
        }

        // This runs before the deferred setCookie above may have happened. It reads from the
        // cookie's selected entry, not from the editor.
        loadCookie(cookie.getSelected(), true, false);

        // In mode 5, letter-spacing, lock, mirror and scroll-bar controls are refreshed after a 50
        // ms delay so they read the editor state after the cookie is applied.
        if (editorMode == 5) {
            multiTextEditor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLetterSpacingOptions(!multiTextEditor.getTextComponent().isVertical() && !multiTextEditor.isSelectedFlipped());
                    setEnabled(curveIndex == -1 && (multiTextEditor.isSelectedLocked() || multiTextEditor.isSelectedFlipped()));
                    updateMirrorOptions(multiTextEditor.getTextComponent().getTextPathDetails().getTextPath() == null);
                    showBottomBar(false, 0, 0, 0, false, false);
                }
            }, 50L);
        }

        multiTextEditor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A text can be deleted only while more than one exists.
                setDeleteButtonVisible(cookie.getTextCookies().size() > 1);
            }
        }, 50L);
    }

    /**
     * Inverse of toNormalizedSize, truncated toward zero. For example, 0.15 becomes 100.
     */
    public static int fromNormalizedSize(float size) {
        return (int) (size / 0.0015f);
    }

    private void doNothing() {}

    /**
     * Switches to the text-path menu (id 16). It copies the path's current scale (as a percentage;
     * 1.0 becomes 100) and flip flags into the fields the controls read, and shows the path guide
     * line.
     */
    private void enterTextPathMode() {
        activeMenu = 16;
        savedPathScale = pathScale;
        savedAlignmentValue = alignmentValue;
        TextPathDetails textPathDetails = multiTextEditor.getTextComponent().getTextPathDetails();
        savedPathRadius = (int) (textPathDetails.getTextSizeMultiplier() * 100.0F);
        pathRadiusLevel = textPathDetails.isFlipHorizontal();
        pathRadiusShift = textPathDetails.isFlipVertical();
        multiTextEditor.setShowTextPathLine(true);
        multiTextEditor.invalidate();
        showTextPathList(curveIndex);
    }

    /**
     * The arrow direction depends on whether the grid (expanded) layout is active and on the
     * orientation.
     */
    private void updateChangeButtonIcon() {
        if (menuRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            if (ServiceLocator.checkLandscape()) {
                changeButton.setImageResource(R.drawable.change_button_right_selector);
            } else {
                changeButton.setImageResource(R.drawable.change_button_down_selector);
            }
        } else {
            if (ServiceLocator.checkLandscape()) {
                changeButton.setImageResource(R.drawable.change_button_left_selector);
            } else {
                changeButton.setImageResource(R.drawable.change_button_up_selector);
            }
        }
    }

    /**
     * Expanded width fits columnCount items: 3 columns, or 4 on a landscape tablet.
     */
    private void updateMiniatureWidth() {
        setMiniatureWidth(itemSize * columnCount);
    }

    private void updateMiniatureSize() {
        Resources resources = getResources();
        if (ServiceLocator.checkLandscape()) {
            setMiniatureWidth(resources.getDimensionPixelSize(R.dimen.miniature_layout_size_landscape));
        } else {
            setMiniatureWidth(resources.getDimensionPixelSize(R.dimen.miniature_layout_size));
        }
    }

    /**
     * Called when leaving without a result. An external caller or mask mode gets RESULT_CANCELED.
     * The template scroll positions are reset to 0 and the cached blurred bitmap is cleared.
     */
    private void restoreTemplateState() {
        if (isOpenedFromAnotherApp) {
            PhotoHolder.getInstance().setPhoto(null);
            setResult(RESULT_CANCELED);
        }

        if (isMaskMode) {
            BitmapCache.cloneBitmap(PhotoHolder.getInstance().getPhoto(false).getBitmap());
            setResult(RESULT_CANCELED);
        }

        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_TEMPLATE_POSITION", 0L);
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION", 0L);
        BitmapCache.clearBlurredBitmap();
    }

    /**
     * Builds the text menu and then drops items that do not apply in the current state. The
     * ready-text item is removed once a cookie exists, the style item in mask mode, and the edit
     * item while the default font is active.
     */
    private void showTextMenu(boolean cookieCreated) {
        textMenu = new MainMenuAdapter(this, LibMainMenuContent.create(LibMainMenuContent.ActivityType.TEXT, 2));
        if (cookieCreated) {
            textMenu.removeItem(R.id.ready_text);
        }
        if (isMaskMode) {
            textMenu.removeItem(R.id.enter_style_text);
        }
        if (fontIsDefault) {
            textMenu.removeItem(R.id.edit_text);
        }
    }

    // Forces the alpha channel to fully opaque
    public static int toOpaqueColor(int color) {
        // For example, 0x00336699 becomes 0xff336699. Colors that already have an alpha value keep
        // their RGB bits, and only the alpha is set to 0xff.
        return color | 0xff000000;
    }

    protected void showBubbleEditor() {
        activeMenu = 6;
        borderDrawType = drawType;
        hasSecondaryPanel = true;
        hideSubstrateOptions();
        hideMenuList();
        multiTextEditor.getTextComponent().lockTextDrag();
        bubbleLayout.setVisibility(View.VISIBLE);
        SvgBubble bubble = BubbleStore.getInstance().getBubble(multiTextEditor.getBubbleId());
        // A flipped bubble has one option fewer. The weight sum drops from 3 to 2 so the two
        // remaining buttons fill the row.
        if (bubble != null && bubble.isFlipped()) {
            bubbleLayout.setWeightSum(2.0f);
            bubbleOptionView.setVisibility(View.GONE);
        } else {
            bubbleLayout.setWeightSum(3.0f);
            bubbleOptionView.setVisibility(View.VISIBLE);
        }
        updateMiniatureSize();
        showBottomBar(false, 0, 0, 0, true, true);
    }

    protected void initTextEditor(final int position) {
        // Waits until the editor view has been laid out, because loadPhoto and centerText need its
        // size. If the photo bitmap is null, the text component is never set up, but the views
        // still update and the font list is still shown.
        multiTextEditor.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = PhotoHolder.getInstance().getPhoto().getBitmap();
                if (bitmap != null) {
                    BitmapCache.createBlurredBitmap(bitmap, true);
                    TextEditorActivity.this.cookieHelper.addListener(TextEditorActivity.this.multiTextEditor.getTextComponent());
                    TextEditorActivity.this.multiTextEditor.setSelectedBitmap(BitmapCache.cloneBitmap(bitmap), new Runnable() {
                        @Override
                        public void run() {
                            TextEditorActivity.this.multiTextEditor.resetSelectedBounds();
                            MultiTextEditorView editor;
                            String text;
                            // With no stored cookies, the placeholder message is shown. Otherwise
                            // the text of the first stored cookie is restored.
                            if (TextCookieStorage.getInstance().isEmpty()) {
                                editor = TextEditorActivity.this.multiTextEditor;
                                text = TextEditorActivity.this.getString(R.string.text_type_message_here);
                            } else {
                                editor = TextEditorActivity.this.multiTextEditor;
                                text = TextCookieStorage.getInstance().getSortedCookies(true, false).get(0).getText();
                            }
                            editor.setText(text);
                            // The scale is reset to 50 and the scroll bar is set to the same
                            // value, so the slider and the text start out in agreement.
                            TextEditorActivity.this.multiTextEditor.setSelectedFill(50);
                            TextEditorActivity.this.multiTextEditor.updateSelectedBounds();
                            TextEditorActivity.this.multiTextEditor.centerSelectedEditor();
                            TextEditorActivity.this.setupScrollBar(50, R.id.menu_text_scale, 50, false);
                        }
                    });
                }
                TextEditorActivity.this.invalidateEditor();
                TextEditorActivity.this.photoLoaded = true;
                TextEditorActivity.this.startPosition = position;
                TextEditorActivity.this.showFontList(TextEditorActivity.this.startPosition);
            }
        });
    }

    protected float substrateRadiusFromLevel(int level) {
        // Maps a slider level to a radius in thumb-width units, offset by 50. For example, level 0
        // gives half a thumb width and level 50 gives one full thumb width.
        return (float) EffectConstants.thumbWidth * (level + 50) / 100.0F;
    }

    protected void showSubstrateOptions() {
        borderDrawType = drawType;
        backgroundLayout.setVisibility(View.VISIBLE);
        changeButton.setVisibility(View.VISIBLE);
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            simpleSubstrateView.setVisibility(View.VISIBLE);
            svgSubstrateView.setVisibility(View.VISIBLE);
            setBorderEnabled(false);
            simpleSubstrateView.setSelected(false);
            svgSubstrateView.setSelected(true);
            showSvgList(bubbleId);
        } else {
            if (multiTextEditor.getTextComponent().getTextPathDetails().getTextPath() != null) {
                setBorderEnabled(false);
                simpleSubstrateView.setVisibility(View.GONE);
                svgSubstrateView.setVisibility(View.GONE);
            } else {
                setBorderEnabled(false);
                simpleSubstrateView.setVisibility(View.VISIBLE);
                svgSubstrateView.setVisibility(View.VISIBLE);
            }
            simpleSubstrateView.setSelected(true);
            svgSubstrateView.setSelected(false);
            showSubstrateList(savedMenuCategory);
        }
        multiTextEditor.getTextComponent().lockTextDrag();
        multiTextEditor.setOpacity(substrateAlpha);
        multiTextEditor.setBackgroundColor(backgroundColor);
        multiTextEditor.setDrawType(drawType);
    }

    @Override
    public void onStartLoading() {
        // Panels are only torn down outside category state 3 and when a non-default font is
        // active. In every other case this call does nothing.
        if (activeMenu != 3 && !fontIsDefault) {
            if (categoryLayout.getVisibility() == View.VISIBLE) {
                hideEditorPanels();
                setMiniatureVisible(false);
            }
            if (bubbleBar.getVisibility() == View.VISIBLE) {
                bubbleBar.setVisibility(View.GONE);
            }
            if (glowLayout.getVisibility() == View.VISIBLE) {
                glowLayout.setVisibility(View.GONE);
            }
            if (shadowLayout.getVisibility() == View.VISIBLE) {
                multiTextEditor.setLampVisibility(false);
                shadowLayout.setVisibility(View.GONE);
            }
            // This repeats the check on the bubble bar made a few lines above. It has no effect
            // once the first check has hidden the bar.
            if (bubbleBar.getVisibility() == View.VISIBLE) {
                bubbleBar.setVisibility(View.GONE);
            }
            if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                borderMenuLayout.setVisibility(View.GONE);
            }
            if (optionsPanel.isComponentVisible()) {
                // Pipette mode is left before the panel closes, so the picker is not closed while
                // it is still sampling.
                if (colorPickerLayout.isSelectionMode()) {
                    colorPickerLayout.cancel();
                }
                optionsPanel.setComponentVisible(false);
            }
            showTextEditorMenu();
            resetPanels();
            setupKeyboardListener();
        }
    }

    protected void showMainOptions() {
        multiTextEditor.getTextComponent().lockTextDrag();
        bubbleBar.setVisibility(View.VISIBLE);
        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void toggleFontFavorite(int fontId) {
        CustomFont customFont = ServiceLocator.getStartup().getFont(fontId);
        if (customFont == null) {
            return;
        }

        int textId;
        if (!customFont.isFavorite()) {
            customFont.markFavorite();
            setFavoriteIcon(true);
            textId = R.string.item_added_favorites;
        } else {
            customFont.unfavorite();
            setFavoriteIcon(false);
            textId = R.string.item_removed_favorites;
        }

        // The application context is used for the toast. Only the font adapter is refreshed, so
        // the favorite marks redraw.
        Toast.makeText(ServiceLocator.getContext(), textId, Toast.LENGTH_SHORT).show();
        if (fontRecyclerView.getAdapter() instanceof FontAdapter) {
            fontRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onStopLoading() {
        // The register button is searched for in the secondary bar first and then in the main bar,
        // because it may sit in either one.
        ImageView eraser = null;
        if (secondaryBottomBar != null) {
            eraser = (ImageView) secondaryBottomBar.findViewById(R.id.menu_text_register);
        }

        if (eraser == null) {
            eraser = (ImageView) bottomBar.findViewById(R.id.menu_text_register);
        }
        if (eraser != null) {
            // The case toggle is hidden for empty text and for Arabic text. The icon shows
            // lowercase or uppercase when the text is entirely that case, and capitalize
            // otherwise.
            if (!multiTextEditor.getTextComponent().getText().isEmpty() && !multiTextEditor.getTextComponent().hasArabicText()) {
                eraser.setVisibility(View.VISIBLE);
                int res = R.drawable.bottom_bar_item_capitalize;
                if (multiTextEditor.getTextComponent().isLowerCase()) {
                    res = R.drawable.bottom_bar_item_lowercase;
                } else if (multiTextEditor.getTextComponent().isUpperCase()) {
                    res = R.drawable.bottom_bar_item_uppercase;
                }
                eraser.setImageResource(res);
            } else {
                eraser.setVisibility(View.GONE);
            }
        }
    }

    protected void showBubbleColorOptions() {
        updateMiniatureWidth();
        multiTextEditor.setBubbleColor(bubbleColor);
        showColorPicker(multiTextEditor.getBubbleColor(), bubbleColorListener);
        showBottomBar(true, 50, R.id.menu_bubble_color, alphaToPercent(multiTextEditor.getBubbleColorAlpha()), false, false, true);
        activeMenu = 7;
    }

    protected boolean applyMaskOperation(int maskId) {
        Operation operation = ServiceLocator.getOperationsManager().getOperationAt(maskId);
        // Only operations of type 18 are restored as text masks. Any other id, or one that is
        // unknown, leaves the state unchanged and returns false.
        if (operation != null && operation.getType() == 18) {
            // The mask id has to be stored before restoreFromOperation runs, in case the restore
            // reads it.
            this.operationPosition = maskId;
            enterTextPanelMode();
            restoreFromOperation(operation);
            return true;
        }
        return false;
    }

    protected void showBubbleBorderOptions() {
        updateMiniatureWidth();
        // A border color of 0 means none is set. The first swatch color is used so the picker
        // opens with a real color.
        if (multiTextEditor.getBubbleBorderColor() == 0) {
            multiTextEditor.setBubbleBorderColor(ColorSwatchView.defaultColors[0]);
        }
        showColorPicker(multiTextEditor.getBubbleBorderColor(), bubbleBorderColorListener);
        // A border size below 0.1 counts as no border. It is raised to 10 so the slider starts
        // from a visible width.
        if (multiTextEditor.getBubbleBorderSize() < 0.1) {
            multiTextEditor.setBubbleBorderSize(10.0F);
        }
        // The bubble border size is shown on the slider multiplied by 5. The default size of 10
        // therefore becomes progress 50, the slider's minimum value here.
        int progress = (int) (multiTextEditor.getBubbleBorderSize() * 5.0F);
        showBottomBar(true, 50, R.id.menu_border_size, progress, true, false, true);
        activeMenu = 8;
    }

    protected void setPickerColor(int color) {
        optionsPanel.applyColor(color);
    }

    protected void showBubbleGlowOptions() {
        bubbleLayout.setVisibility(View.GONE);
        glowLayout.setVisibility(View.VISIBLE);
        glowColorView.setSelected(false);
        glowSizeView.setSelected(true);
        // A glow size of exactly zero is replaced with 0.5, which the slider shows as 50 because
        // it multiplies the size by 100.
        if (multiTextEditor.getBubbleGlowSize() == 0.0) {
            multiTextEditor.setBubbleGlowSize(0.5F);
        }
        if (multiTextEditor.getBubbleGlowColor() == 0) {
            multiTextEditor.setBubbleGlowColor(ColorSwatchView.defaultColors[0]);
        }
        showBottomBar(true, 50, R.id.menu_glow_size, (int) (multiTextEditor.getBubbleGlowSize() * 100.0F), true, false);
        activeMenu = 9;
    }

    protected void openColorPalette(int requestCode) {
        MediaPathResolver.openGallery(this, requestCode, false);
    }

    protected void showSubstrateColorOptions() {
        multiTextEditor.getTextComponent().lockTextDrag();
        clearOptionsRecycler();
        resetMenuState();
        refreshBackgroundPanel();
        updateMiniatureWidth();

        selectSubstrateOption(R.id.substrate_fill_color);

        boolean fillOpacityEnabled = false;
        int minValue = 0;
        int titleId = 0;
        int progress = 0;
        // The opacity slider appears only for plain color fills, starting at 50 and holding
        // substrateOpacity. Other draw types get a bottom bar with no slider.
        if (drawType == DrawFigureBgHelper.DrawType.COLOR) {
            fillOpacityEnabled = true;
            minValue = 50;
            titleId = R.id.menu_substrate_alpha;
            progress = substrateOpacity;
        }

        showBottomBar(fillOpacityEnabled, minValue, titleId, progress, false, false, true);
    }

    protected void showMaskList(int maskId) {
        maskMoveMode = true;
        activeMenu = 18;
        multiTextEditor.getTextComponent().lockTextDrag();
        multiTextEditor.setMaskMoveMode(true);
        multiTextEditor.setBorderVisible(false);
        multiTextEditor.setPreviousMaskId(maskId);
        Vector<CacheableItem> masks = TextMaskManager.getInstance().getSortedMasks();
        MiniatureAdapter adapter = new MiniatureAdapter(this, masks, 19, itemSize);
        adapter.setSelectedIndex(maskId);
        int position = adapter.getPositionOf(maskId);
        menuRecyclerView.setAdapter(adapter);
        menuRecyclerView.setSelected(true);
        menuRecyclerView.scrollToPosition(position);
        showBottomBar(false, 0, 0, 0, true, false);
    }

    protected void showSubstrateTextureOptions() {
        multiTextEditor.getTextComponent().lockTextDrag();
        hideColorPicker();
        resetMenuState();
        showCategoryForType(this.backgroundBitmapId);
        int packId = TextureManager.getInstance().getPackIdForTexture(this.backgroundBitmapId);
        // A pack is selected only if the texture belongs to a positive pack id and that pack is
        // installed. Built-in textures are left on their category.
        if (packId > 0 && ServiceLocator.getStoreRegistry().isPackEnabled(packId)) {
            setSelectedPackId(packId);
        }
        updateMiniatureWidth();
        // The texture is applied after a delay of 400 ms, giving the list time to settle. It is
        // skipped if the texture id no longer resolves, for example when it is -1.
        multiTextEditor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextureManager.getInstance().getTexture(TextEditorActivity.this.backgroundBitmapId) != null) {
                    TextEditorActivity.this.applyTextureBackground();
                }
            }
        }, 400L);

        selectSubstrateOption(R.id.substrate_fill_texture);

        // The slider is shown only when a texture is chosen. With no texture, the last flag is set
        // instead.
        showBottomBar(this.backgroundBitmapId != -1, 50, R.id.menu_substrate_alpha, substrateOpacity, false, this.backgroundBitmapId == -1);
    }

    protected void showSubstrateBlurOptions() {
        // The draw type that was active is stored under this key as its ordinal before it is
        // switched to BLUR. The ordinal depends on the enum's declaration order, so reordering
        // DrawType would change what an already stored value refers to.
        ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(drawType.ordinal()));
        multiTextEditor.getTextComponent().lockTextDrag();
        multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.BLUR);
        multiTextEditor.setBlurRadiusLevel(blurLevel);

        hideColorPicker();
        clearOptionsRecycler();
        resetSubstrateMenu();

        selectSubstrateOption(R.id.substrate_fill_blur);

        // The slider starts at 50, so the blur level is shifted by 50 to get the progress value.
        // Readers of the slider must subtract 50 again.
        showBottomBar(true, 50, R.id.menu_substrate_fill_blur, blurLevel + 50, false, false);
    }

    protected void hideBorderMenu() {
        borderMenuLayout.setVisibility(View.GONE);
    }

    protected void hideSubstrateOptions() {
        multiTextEditor.invalidate();
        backgroundLayout.setVisibility(View.GONE);
        // Grid decorations are only cleared while a grid layout is attached, and the miniature
        // size is then recomputed for the list layout.
        if (menuRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            RecyclerViewHelper.resetLinearList(menuRecyclerView);
            updateMiniatureSize();
        }
        changeButton.setVisibility(View.GONE);
        multiTextEditor.getTextComponent().unlockTextDrag();
        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void hideMainOptions() {
        categoryLayout.setVisibility(View.GONE);
        bubbleBar.setVisibility(View.GONE);
        resetMenuState();
        hideColorPicker();
        clearOptionsRecycler();
        updateMiniatureSize();
        multiTextEditor.getTextComponent().unlockTextDrag();
        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void clearOptionsRecycler() {
        RecyclerViewHelper.resetLinearList(menuRecyclerView);
    }

    @Override
    public void onPackDownloaded() {
        super.onPackDownloaded();
        updateAfterDownload();
    }

    protected void resetMenuState() {
    }

    protected void hideMenuList() {
        menuRecyclerView.setVisibility(View.GONE);
        multiTextEditor.getTextComponent().unlockTextDrag();
        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void resetSelectedImage() {
        if (changeButtonIcon != null) {
            changeButtonIcon.setBackgroundResource(R.color.component_background);
            if (changeButtonIcon.getId() == R.id.menu_border_size) {
                changeButtonIcon.setImageResource(R.drawable.pf_border_normal);
            }
            changeButtonIcon = null;
        }
    }

    protected void hideColorPicker() {
        optionsPanel.setComponentVisible(false);
    }

    protected void restoreTextOptions() {
        textPathMode = false;
        if (menuRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            RecyclerViewHelper.resetLinearList(menuRecyclerView);
            updateMiniatureSize();
        }
        multiTextEditor.setShowTextPathLine(false);
        multiTextEditor.getTextComponent().unlockTextDrag();

        // Alignment items appear only when the text is not on a curve, which curveIndex -1 marks.
        // Text on a path uses path alignment instead.
        if (curveIndex == -1) {
            addAlignmentItems();
        } else {
            removeAlignmentItems();
        }
        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void showPathTextSize() {
        activeMenu = 17;
        menuRecyclerView.setVisibility(View.GONE);
        setPathMenuVisible(true);
        findViewById(R.id.menu_path_text_size).performClick();
    }

    protected void applyTextAttributes() {
        // Copies the saved path values back into the live fields and the path details. Stored
        // percentages are divided by 100, so a scale of 50 becomes 0.5.
        curveIndex = closedPathIndex;
        multiTextEditor.getTextComponent().setTextPath(TextPathManager.getInstance().getTextPath(curveIndex));
        pathScale = savedPathScale;
        alignmentValue = savedAlignmentValue;
        pathRadius = savedPathRadius;

        multiTextEditor.getTextComponent().getTextPathDetails().setFlipHorizontal(pathRadiusLevel);
        multiTextEditor.getTextComponent().getTextPathDetails().setFlipVertical(pathRadiusShift);
        multiTextEditor.getTextComponent().getTextPathDetails().setVerticalAlign(pathScale / 100.0F);
        multiTextEditor.getTextComponent().getTextPathDetails().setLeftOffset(alignmentValue / 100.0F);
        multiTextEditor.getTextComponent().getTextPathDetails().setTextSizeMultiplier(pathRadius / 100.0F);
    }

    protected void showFontOptions() {
        activeMenu = 11;
        resetSelectedImage();
        backupSubstrateSettings();
        hideKeyboard();
        findViewById(R.id.menu_category_multi_color).setVisibility(View.GONE);
        findViewById(R.id.menu_category_browse).setVisibility(View.GONE);

        // The category opened follows the border fill in use: a texture when borderTextureId is
        // set, otherwise a gradient when borderGradientId is set, and color when neither is set.
        // If both were set, the texture would win.
        if (borderTextureId == -1 && borderGradientId == -1) {
            savedBorderTransparency = borderTransparency;
            selectColorCategory();
        } else if (borderTextureId != -1) {
            lastBorderTextureId = borderTextureId;
            savedBorderTransparency = borderTransparency;
            selectTextureCategory();
        } else {
            lastBorderGradientId = borderGradientId;
            savedBorderTransparency = borderTransparency;
            selectGradientCategory();
        }
    }

    /**
     * Returns the edge of a visible view that overlaps the text bounds, or -1 when there is no
     * overlap. An unmeasured view of size 0×0 returns 0. In landscape RTL the check uses the
     * view's right edge against the text's left edge, and in all other cases the view's left edge
     * against the text's right edge.
     */
    protected int getVisibleBoundary(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view.getWidth() == 0 && view.getHeight() == 0) {
                return 0;
            }
            if (ServiceLocator.checkLandscape() && LayoutUtils.isRtlSupported() && ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL) {
                int rightXY = view.getRight();
                if (multiTextEditor.getTextBoundsLeft() < rightXY) {
                    return rightXY;
                }
            } else {
                int leftXY = view.getLeft();
                if (multiTextEditor.getTextBoundsRight() > leftXY) {
                    return leftXY;
                }
            }
        }
        return -1;
    }

    public void onAction() {
        // While a secondary panel is open, or in states 2 and 3, this action only closes the
        // submenu. Otherwise it steps back one level: from the border menu, from glow color (state
        // 15 goes to 14), or out to the main text menu.
        if (!hasSecondaryPanel && activeMenu != 3 && activeMenu != 2) {
            if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                updateMiniatureSize();
                categoryLayout.setVisibility(View.GONE);
                optionsPanel.setComponentVisible(false);
                showBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
                showBorderMenuItems();
            } else if (activeMenu == 15) {
                activeMenu = 14;
                optionsPanel.setComponentVisible(false);
                updateMiniatureSize();
                glowLayout.setVisibility(View.VISIBLE);
                glowColorView.setSelected(false);
                glowSizeView.setSelected(true);
                showBottomBar(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), true, false);
            } else {
                showTextEditorMenu();
                setMiniatureVisible(true);
                hideEditorPanels();
                hideMainOptions();
                restoreBottomBars();
                hideSubstrateOptions();
            }
        } else {
            handleBackAction();
        }
    }

    @Override
    public void onIndexChanged(int position) {
        // Index changes only apply while the active scroll bar is the text scale bar. Other bars
        // ignore them.
        if (scrollBarContainer != null && scrollBarContainer.getId() == R.id.menu_text_scale) {
            scrollBarContainer.setValueByIndex(position);
        }
    }

    @Override
    public void onPairChanged(int position, int id) {
        // The cookie helper is turned off before the palette is selected, so choosing a color does
        // not record a cookie change.
        cookieHelper.setEnabled(false);
        optionsPanel.setPaletteListener((ColorPickerView.PaletteViewListener) this);
        optionsPanel.showPalette(position, id);
    }

    public void applySelection(int position, int id, int op) {
        // Choosing a pack of type 8 at position 3 remembers it and reloads the font list from the
        // top. The selection is passed on in either case.
        if (position == 3 && ServiceLocator.getStoreRegistry().checkPackState(id, 8)) {
            this.lastDownloadedPackId = id;
            showFontList(0);
        }
        handleItemSelection(miniatureAdapter, position, id, op, false);
    }

    protected void setupScrollBar(int minValue, int viewId, int value, boolean withAlpha) {
        // Rebuilds the bar from scratch each time, with the add, favorite, slider and apply
        // buttons in that order. The returned container replaces any earlier scroll bar reference.
        bottomBar.removeAllViews();
        bottomBar.addAddButton();
        bottomBar.addFavoriteButton(withAlpha);
        scrollBarContainer = bottomBar.addScrollBar(minValue, viewId, value);
        bottomBar.addApplyButton();
    }

    protected void showColorPicker(int color, IntListener listener) {
        // An open panel is closed first so that reopening it applies the new color and listener.
        if (optionsPanel.isComponentVisible()) {
            optionsPanel.setComponentVisible(false);
        }
        ColorSwatchView picker = optionsPanel.getSwatchView();
        menuRecyclerView.setVisibility(View.GONE);
        picker.setBorderPicker(false);
        picker.setSelectedColor(color);
        picker.setColorListener(listener);
        optionsPanel.setComponentVisible(true);
        optionsPanel.scrollToFocus();
    }

    protected void showTextureList(int textureId, Vector<CacheableItem> items, int category) {
        // The adapter is reused when its category matches, which keeps the list position and
        // avoids building a new adapter. A different category gets a new adapter sized to
        // itemSize.
        if (miniatureAdapter != null && miniatureAdapter.getMode() == category) {
            miniatureAdapter.setItems(items);
        } else {
            miniatureAdapter = new MiniatureAdapter(this, items, category, itemSize);
        }
        miniatureAdapter.setSelectedIndex(textureId);
        RecyclerViewHelper.resetGrid(menuRecyclerView, listPadding);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.setAdapter(miniatureAdapter);
        menuRecyclerView.scrollToPosition(miniatureAdapter.getPositionOf(textureId));
    }

    /**
     * Builds the whole editor. Must run after the activity exists, because it reads intent extras,
     * resources and views from text_editor_activity, so setContentView has to come first.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void initialize(Bundle savedInstanceState) {
        setContentView(R.layout.text_editor_activity);
        AppFeatures.setScreenOrientation(this);

        // The extras are read only when present. Otherwise every flag keeps its field default, and
        // drawImageShadow stays true.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            isMaskMode = getIntent().getBooleanExtra("IS_MASK_MODE", false);
            fontIsDefault = extra.getBoolean("DISABLE_TEXT_EDIT");
            singleTextMode = extra.getBoolean("DISABLE_MULTI_TEXT");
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
        glowColorView = findViewById(R.id.menu_glow_color);
        glowSizeView = findViewById(R.id.menu_glow_size);
        multiTextEditor = findViewById(R.id.mainImage);
        multiTextEditor.setSoftKeyboardStateWatcher(cookieHelper);
        multiTextEditor.setOnTextSelectionChangeListener(this);
        multiTextEditor.setOnKeyListener(this);
        multiTextEditor.setOnTextScaleChangeListener(this);
        multiTextEditor.setOnTextViewListener(this);
        multiTextEditor.setDrawImageShadow(drawImageShadow);
        // A texture id other than -1 takes priority over the gradient id. The gradient is applied
        // only when no texture is configured.
        textureId = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FILL_TEXTURE");
        gradientId = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FILL_GRADIENT");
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
        multiTextEditor.setBorderColor(combineAlphaColor(borderAlpha, borderColor));
        multiTextEditor.setBorderVisible(!hasVerticalAlign);
        multiTextEditor.setMoveAllowed(!hasVerticalAlign);

        menuRecyclerView = RecyclerViewHelper.initLinearList(this, R.id.recycler_view);
        bottomMenuView = findViewById(R.id.linear_component_layout);
        bottomBar = findViewById(R.id.configuration_component_layout);
        secondaryBottomBar = findViewById(R.id.additional_bottom_bar);
        allCategoriesLayout = findViewById(R.id.all_categories_layout);
        categoryLayout = findViewById(R.id.background_categories);
        miniatureLayout = findViewById(R.id.page_relative);
        bottomSeparatorView = findViewById(R.id.page_relative_fake);

        borderMenuLayout = findViewById(R.id.text_border_menu_buttons_layout);
        glowLayout = findViewById(R.id.text_glow_menu_buttons_layout);
        shadowLayout = findViewById(R.id.text_shadow_menu_buttons_layout);

        backgroundLayout = findViewById(R.id.substrate_categories);
        bubbleBar = findViewById(R.id.substrate_bg_categories);
        mirrorPanel = findViewById(R.id.text_mirror_buttons_layout);
        bubbleLayout = findViewById(R.id.text_substrate_bubbles_layout);
        simpleSubstrateView = findViewById(R.id.substrate_simple);
        svgSubstrateView = findViewById(R.id.substrate_svg);
        changeButton = findViewById(R.id.change_button);
        bubbleOptionView = findViewById(R.id.menu_bubble_color);
        fontRecyclerView = RecyclerViewHelper.initGrid(this, R.id.bottom_recycler_view, ServiceLocator.checkLandscape() ? 3 : 2);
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
            multiTextEditor.setFontId(font.getItemId());
            multiTextEditor.setFont(font.getTypeface());
        }
        initMenuAdapters();

        // Delete, undo and redo start disabled. Nothing is selected and the history is empty at
        // this point.
        setDeleteButtonVisible(false);
        updateUndoRedoIcons();
        // First launch. Permission is checked first; otherwise the action, then the
        // SELECTED_PACK_ID extra, then a plain canvas decides what opens. Without storage
        // permission only the style list is shown while the request is pending.
        if (savedInstanceState == null) {
            if (!AppFeatures.hasStoragePermission()) {
                showTextStyleList();
                requestStoragePermission(117);
            } else if ("com.ixlevia.photostudio.action.EDIT_TEXT".equals(getIntent().getAction())) {
                showTextStyleList();
                loadImageFromIntent();
            } else if (getIntent().getIntExtra("SELECTED_PACK_ID", -1) != -1) {
                showTextStyleList();
                loadTextFromBubble(getIntent().getIntExtra("SELECTED_PACK_ID", -1));
            } else {
                logOpen(Operation.getTypeName(18));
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
                    Bitmap original = PhotoHolder.getInstance().getPhoto(true).getBitmap();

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
                                    if (verticalTextButton != null) {
                                        // The selected index comes from the editor after
                                        // setCookie, so it refers to an entry in the restored
                                        // cookie's list.
                                        verticalTextButton.setSelected(cookie.getTextCookies().get(multiTextEditor.getSelectedIndex()).isVertical());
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
                showTextInput();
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
                TextView textView = (TextView) ((ViewGroup) glowColorView).getChildAt(0);
                textView.setText(R.string.opacity);
                Drawable drawable = getResources().getDrawable(R.drawable.menu_opacity_selector);
                // setCompoundDrawables needs explicit bounds, or the drawable is not shown.
                drawable.setBounds(new Rect(0, 0, size, size));
                textView.setCompoundDrawables(null, drawable, null, null);
            } else {
                ((ImageView) ((ViewGroup) glowColorView).getChildAt(0)).setImageResource(R.drawable.menu_opacity_selector);
                ((TextView) ((ViewGroup) glowColorView).getChildAt(1)).setText(R.string.opacity);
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

    /**
     * Copies every style value from the cookie into the activity fields and into the settings keys
     * that seed the pickers. A null cookie is ignored. fullRestore also restores line and letter
     * spacing and menu visibility. updateEditor pushes the cookie into the selected editor as
     * well.
     */
    protected void loadCookie(TextCookie cookie, boolean fullRestore, boolean updateEditor) {
        if (cookie == null) {
            return;
        }
        // The selected editor's state is reset before applySelectedCookie reapplies it further
        // down.
        if (fullRestore && updateEditor) {
            multiTextEditor.resetSelectedEditor();
        }
        // Text watchers are removed first so the updates below do not feed back into the editor as
        // typing.
        if (textInputField != null) {
            textInputField.clearTextWatchers();
        }
        glowColor = cookie.getGlowColor();
        fontSizeIndex = (int) cookie.getGlowSizeProgress();
        glowAlpha = cookie.getGlowAlpha();
        int borderProgress = fromNormalizedSize(cookie.getBorderSize());
        borderSize = borderProgress;
        currentSize = borderProgress;
        borderSize = borderProgress;
        textureOpacity = textureAlphaValue = cookie.getTextureAlpha();
        fillAlpha = cookie.getColorAlpha();
        textureAlpha = cookie.getTextureAlpha();
        textureOpacity = alphaToPercent(textureAlpha);
        borderAlpha = cookie.getBorderColorAlpha();
        substrateAlpha = cookie.getBackgroundOpacity();
        gradientAlpha = cookie.getGradientAlpha();
        gradientOpacity = alphaToPercent(gradientAlpha);
        fillColor = cookie.getFontColor();
        borderColor = cookie.getBorderColor();
        backgroundColor = cookie.getBackgroundColor();
        borderTextureId = lastBorderTextureId = cookie.getBorderTextureId();
        borderGradientId = lastBorderGradientId = cookie.getBorderGradientId();
        fillOpacity = alphaToPercent(fillAlpha);
        borderTransparency = alphaToPercent(borderAlpha);
        substrateOpacity = alphaToPercent(substrateAlpha);
        savedOpacityLevel = substrateOpacity;
        if (fullRestore) {
            lineSpacingProgress = TextEditorComponent.lineSpacingToProgress(cookie.getLineSpacingMultiplier());
            letterSpacingProgress = TextEditorComponent.letterSpacingToProgress(cookie.getLetterSpacingMultiplier());
        }
        savedBlurLevel = blurLevel = cookie.getBackgroundBlurRadius();
        bubbleGlowColor = cookie.getBubbleGlowColor();
        bubbleBorderColor = cookie.getBubbleBorderColor();
        bubbleColor = cookie.getBubbleColor();
        bubbleColorAlpha = cookie.getBubbleColorAlpha();
        bubbleColorAlphaProgress = alphaToPercent(bubbleColorAlpha);
        bubbleGlowAlpha = cookie.getBubbleGlowAlpha();
        bubbleGlowAlphaProgress = alphaToPercent(bubbleGlowAlpha);
        mirrorAlphaProgress = alphaToPercent(cookie.getMirrorAlpha());
        // Mirror level is stored inverted: a level of 255 maps to progress 0 and a level of 0 maps
        // to progress 100.
        mirrorLevelProgress = alphaToPercent(255 - cookie.getMirrorLevel());
        textureId = lastTextureId = cookie.getTextureId();
        gradientId = lastGradientId = cookie.getGradientId();
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FILL_TEXTURE", textureId);
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FILL_GRADIENT", gradientId);
        backgroundBitmapId = cookie.getBackgroundTextureId();
        drawType = cookie.getDrawType();
        bubbleId = cookie.getBubbleId();
        shapeType = cookie.getShapeType();
        savedMenuCategory = savedSubstrateItemId = DrawFigureBgHelper.shapeIndex(shapeType);

        // thickness is stored relative to the smaller side of the editor container
        Rect containerBounds = multiTextEditor.getContainerBounds();
        // The cookie keeps thickness as a fraction of the container's smaller side. For example,
        // 0.02 on a 1000x600 container gives 12 pixels before conversion to progress.
        substrateThickness = savedSubstrateThickness = toProgressValue(
                cookie.getThickness() * Math.min(containerBounds.width(), containerBounds.height()));

        // The fill color is saved only when neither a texture nor a gradient is active, so a
        // textured fill does not overwrite the last plain color setting.
        if (textureId == -1 && gradientId == -1) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FILL_COLOR", combineAlphaColor(fillAlpha, fillColor));
        }

        // Fully transparent or zero colors are not saved, so the previous setting survives for the
        // next text.
        if (borderAlpha != 0 && borderColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_BORDER_COLOR",
                    combineAlphaColor(borderAlpha, borderColor));
        }

        if (substrateAlpha != 0 && backgroundColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_SUBSTRATE_FILL_COLOR",
                    combineAlphaColor(substrateAlpha, backgroundColor));
        }

        if (bubbleGlowAlpha != 0 && bubbleGlowColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_BUBBLE_GLOW_COLOR",
                    combineAlphaColor(bubbleGlowAlpha, bubbleGlowColor));
        }

        // The bubble border color is saved without combining alpha, unlike the other colors here.
        if (bubbleBorderColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_BUBBLE_BORDER_COLOR", bubbleBorderColor);
        }

        if (bubbleColorAlpha != 0 && bubbleColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_BUBBLE_COLOR",
                    combineAlphaColor(bubbleColorAlpha, bubbleColor));
        }

        if (updateEditor) {
            multiTextEditor.applySelectedCookie(cookie, fullRestore, false, true);

            if (fullRestore) {
                multiTextEditor.setLineSpacingMultiplier(cookie.getLineSpacingMultiplier());
            }
        }

        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT", cookie.getFontIndex());
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT_ID", cookie.getFontId());

        if (cookie.getCharColors() != null && !cookie.getCharColors().isEmpty()) {
            // When per-character colors exist, the first stored entry stands in for the whole text
            // color shown in the pickers.
            fillColor = (Integer) cookie.getCharColors().values().toArray()[0];
        }

        // Mask mode works in black only, so text and glow colors from the cookie are overridden
        // after everything else has been read.
        if (isMaskMode) {
            fillColor = Color.BLACK;
            glowColor = Color.BLACK;
        }

        multiTextEditor.setTypeMode(false);

        if (verticalTextButton != null) {
            verticalTextButton.setSelected(cookie.isVertical());
        }

        // On API 19 and 21 the text-path menu item is removed whenever the text has a border. The
        // item is not restored here if a later cookie has no border.
        if (cookie.getBorderSize() > 0.0F && (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21)) {
            itemMapper.removeItem(R.id.text_editor_path);
        }

        TextPathDetails.TextPathCookie pathCookie = cookie.getTextPathCookie();

        // Alignment items are rebuilt only when the path id actually changes. A text on a path (id
        // above -1) has no alignment options.
        if (pathCookie != null && curveIndex != pathCookie.getTextPathId()) {
            closedPathIndex = curveIndex = pathCookie.getTextPathId();

            if (curveIndex > -1) {
                removeAlignmentItems();
            } else {
                addAlignmentItems();
            }

            // Path multipliers are stored as fractions and shown as percent progress, so 0.75
            // becomes 75. The cast truncates.
            savedPathRadius = pathRadius = (int) (pathCookie.getTextSizeMultiplier() * 100.0F);
            savedAlignmentValue = alignmentValue = (int) (pathCookie.getLeftOffset() * 100.0F);
            savedPathScale = pathScale = (int) (pathCookie.getVerticalAlign() * 100.0F);

            // In editor mode 5 the bottom bar is rebuilt so it matches the newly loaded path
            // state.
            if (editorMode == 5) {
                showBottomBar(false, 0, 0, 0, false, false);
            }
        } else if (pathCookie != null) {
            closedPathIndex = curveIndex = pathCookie.getTextPathId();
        } else {
            curveIndex = -1;
            closedPathIndex = -1;
            addAlignmentItems();
        }

        // Menu item visibility is recomputed only on a full restore. Selection changes do this
        // themselves from the live editor state.
        if (fullRestore) {
            updateAlignmentItem(cookie.getLinesCount() > 1 && curveIndex == -1 && !cookie.isVertical());
            setEnabled(curveIndex == -1 && (cookie.getLinesCount() > 1 || cookie.isVertical()));
            updateLetterSpacingOptions(!cookie.isVertical() && !TextEditorComponent.containsArabic(cookie.getText()));
            updateMirrorOptions(curveIndex == -1);
        }
    }

    @Override
    public void onScrollStart(CustomScrollBar scrollBar) {
    }

    /**
     * Reloads activity state from the newly selected text, then reopens whichever option panel was
     * active so it reflects the new selection.
     */
    @Override
    public void onSelectionChanged(TextEditorView previousView, TextEditorView newView) {
        TextCookie cookie = newView.getCookie();

        // Only fields are refreshed here, since the editor already shows the new view's cookie.
        loadCookie(cookie, false, false);
        updateAlignmentItem(multiTextEditor.getTextComponent().isMultiLine() && curveIndex == -1 && !multiTextEditor.getTextComponent().isVertical());
        setEnabled(curveIndex == -1 && (multiTextEditor.getTextComponent().isMultiLine() || multiTextEditor.getTextComponent().isVertical()));
        updateLetterSpacingOptions(
                !multiTextEditor.getTextComponent().isVertical() && !multiTextEditor.getTextComponent().hasArabicText());
        updateMirrorOptions(multiTextEditor.getTextComponent().getTextPathDetails().getTextPath() == null);

        if (editorMode == 1) {
            if (textInputField != null) {
                textInputField.clearTextWatchers();
                textInputField.setText(multiTextEditor.getText());
                bottomBar.bindTextWatcher(textInputField, multiTextEditor.getTextWatcher());
            }
            return;
        }

        if (editorMode == 4) {
            openTextEditMode();
            return;
        }

        // With no text there is nothing to style, so the active panel is left as it is.
        if (multiTextEditor.getText().isEmpty()) {
            return;
        }

        switch (activeMenu) {
        case 0:
            showBottomBar(false, 0, 0, 0, false, editorMode == 0);
            break;

        case 2:
            showFillMenu();
            break;

        case 3:
            if (previousView != null) {
                previousView.setMultiColorMode(false);
            }
            showFillMenu();
            break;

        case 4:
            hadSubstrate = multiTextEditor.getShapeType() != DrawFigureBgHelper.ShapeType.NONE;
            backupSubstrateSettings();
            showSubstrateOptions();
            break;

        // Any bubble sub-menu falls back to the substrate menu (4), closing bubble panels and
        // undoing an open bubble edit.
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            if (bubbleBar.getVisibility() == View.VISIBLE) {
                hideMainOptions();
                multiTextEditor.undoSelected();
            }
            activeMenu = 4;
            bubbleColorOptionsShown = false;
            hasSecondaryPanel = false;
            glowLayout.setVisibility(View.GONE);
            bubbleLayout.setVisibility(View.GONE);
            hideMainOptions();
            updateMiniatureSize();
            hadSubstrate = multiTextEditor.getShapeType() != DrawFigureBgHelper.ShapeType.NONE;
            backupSubstrateSettings();
            showSubstrateOptions();
            break;

        // A border of size 0 is shown at progress 50, so opening the border menu makes the border
        // visible right away. The previous progress is kept for cancel.
        case 10:
            saveBorderState();
            currentSize = borderSize;
            if (borderSize == 0) {
                borderSize = 50;
            }
            showBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
            borderSize2 = toNormalizedSize((float) borderSize);
            showBorderMenuItems();
            applyBorderSize();
            break;

        case 11:
            if (borderSize == 0) {
                currentSize = borderSize;
                borderSize = 50;
                borderSize2 = toNormalizedSize((float) borderSize);
                applyBorderSize();
            }
            showFontOptions();
            break;

        case 12: {
            setProgressShown(true);
            int shadowItemId;
            int shadowProgress;
            if (findViewById(R.id.menu_shadow_radius).isSelected()) {
                shadowItemId = R.id.menu_shadow_radius;
                shadowProgress = multiTextEditor.getShadowRadius();
            } else {
                shadowItemId = R.id.menu_shadow_alpha;
                shadowProgress = alphaToPercent(multiTextEditor.getShadowAlpha());
            }
            showBottomBar(true, 50, shadowItemId, shadowProgress, true, false);

            // Posted so the selection and lamp show up after the bottom bar rebuild has been laid
            // out.
            multiTextEditor.post(new Runnable() {
                @Override
                public void run() {
                    multiTextEditor.setSelectedEnabled(true);
                    multiTextEditor.setLampVisibility(true);
                    multiTextEditor.restoreSelectedState();
                    multiTextEditor.invalidate();
                }
            });
            break;
        }

        // Line spacing applies only to multi-line or vertical text. Otherwise it is cleared and
        // the panel is closed.
        case 13:
            if (!multiTextEditor.getTextComponent().isMultiLine() && !multiTextEditor.getTextComponent().isVertical()) {
                disableMirrorMode();
                showBottomBar(false, 0, 0, 0, false, false);
                showOverlay();
            } else {
                itemMapper.setSelectedIndex(R.id.text_editor_line_spacing);
                lineSpacingProgress = TextEditorComponent
                        .lineSpacingToProgress(multiTextEditor.getLineSpacingMultiplier());
                showBottomBar(true, 50, R.id.menu_line_spacing, lineSpacingProgress, true, false);
            }
            break;

        case 14:
            applyGlowAlpha();
            applyGlowSize();
            showBottomBar(true, 50, R.id.menu_glow_size, multiTextEditor.getGlowSize(), true, false);
            break;

        case 15: {
            if (colorPickerLayout.isSelectionMode()) {
                colorPickerLayout.cancel();
            }
            applyGlowAlpha();
            applyGlowSize();
            ColorSwatchView swatchView = optionsPanel.getSwatchView();
            swatchView.setColorListener(glowColorListener);
            swatchView.setSelectedColor(glowColor);
            optionsPanel.scrollToFocus();
            swatchView.invalidate();
            showBottomBar(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), true, false, true);
            break;
        }

        case 16:
            enterTextPathMode();
            break;

        case 17:
            setPathMenuVisible(false);
            showTextPathList(curveIndex);
            showBottomBar(false, 0, 0, 0, true, false);
            break;

        case 18:
            showMaskList(multiTextEditor.getMaskId());
            break;

        // Letter spacing is unavailable for vertical or Arabic text. In that case it is cleared
        // and the panel is closed.
        case 19:
            if (!multiTextEditor.getTextComponent().isVertical() && !multiTextEditor.getTextComponent().hasArabicText()) {
                itemMapper.setSelectedIndex(R.id.text_editor_letter_spacing);
                letterSpacingProgress = TextEditorComponent
                        .letterSpacingToProgress(multiTextEditor.getLetterSpacingMultiplier());
                showBottomBar(true, 50, R.id.menu_letter_spacing, letterSpacingProgress, true, false);
            } else {
                resetMenuSelection();
                showBottomBar(false, 0, 0, 0, false, false);
                showOverlay();
            }
            break;

        case 20:
            multiTextEditor.setMirrorMode(true);
            multiTextEditor.setMirrorMoveMode(true);
            mirrorAlphaProgress = alphaToPercent(multiTextEditor.getMirrorAlpha());
            showBottomBar(true, 50, R.id.menu_mirror_alpha, mirrorAlphaProgress, true, false);
            break;

        default:
            break;
        }
    }

    @Override
    public void onStepShown(Object anchor) {
        if (helpView != null) {
            helpView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The editor's own watcher is detached while the field is set, so echoing the text back does
     * not trigger another change. The caret is moved to the end.
     */
    @Override
    public void onTextChanged(String text) {
        if (textInputField != null) {
            textInputField.removeTextChangedListener(multiTextEditor.getTextWatcher());
            textInputField.setText(text);
            textInputField.setSelection(textInputField.length());
            textInputField.addTextChangedListener(multiTextEditor.getTextWatcher());
        }
    }

    /**
     * Registers every existing file as a custom font. The last font added becomes the current one.
     * Missing files are skipped, and if none exist nothing changes.
     */
    @Override
    public void onFilesSelected(ArrayList<File> files) {
        CustomFont font = null;
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            font = ServiceLocator.getStartup().getFontByName(file.getPath());
            customFonts.add(font);
        }
        if (font == null) {
            return;
        }

        multiTextEditor.setFont(font.getTypeface());
        multiTextEditor.setFontId(font.getItemId());
        // The font index is its position in customFonts, not in the full font list.
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT", customFonts.indexOf(font));
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT_ID", font.getItemId());

        // Cyrillic text leaves out the fonts returned by getCyrillicFonts.
        List excludedFonts = multiTextEditor.getTextComponent().hasCyrillicText()
                ? ServiceLocator.getStartup().getFavoriteIds()
                : Collections.emptyList();
        Vector<CustomFont> fonts = ServiceLocator.getStartup().getFontsByIds(0, excludedFonts);
        FontAdapter adapter = new FontAdapter(this, multiTextEditor.getTextComponent().getPreviewText(), fonts,
                multiTextEditor.getFontId(), true);
        adapter.refreshIfNeeded();
        setBottomAdapter(adapter);
        showTextPresetList();
        fontRecyclerView.setSelected(true);
        fontRecyclerView.scrollToPosition(adapter.getSelectedPosition());
        boolean scalable = ServiceLocator.getStartup().getFont(adapter.getSelectedIndex()).isFavorite();
        setupScrollBar(50, R.id.menu_text_scale, textScaleProgress, scalable);
    }

    /**
     * Hiding the item also resets alignment. The adapter is refreshed only when restoreItem
     * returns something other than -1.
     */
    @Override
    public void updateAlignmentItem(boolean visible) {
        if (!visible) {
            itemMapper.removeItem(R.id.text_editor_aligment);
            resetAlignment();
        } else if (itemMapper.restoreItem(R.id.text_editor_aligment) != -1) {
            itemMapper.notifyDataSetChanged();
        }
    }

    public void showBottomBar(boolean showScrollbar, int maxProgress, int scrollbarTitleId, int startProgress,
            boolean showCheckButton, boolean openDialog) {
        showBottomBar(showScrollbar, maxProgress, scrollbarTitleId, startProgress, showCheckButton, openDialog, false);
    }

    public void showBottomBar(boolean showScrollbar, int maxProgress, int scrollbarTitleId, int startProgress,
            boolean showCheckButton, boolean openDialog, boolean isTextColor) {
        showBottomBar(showScrollbar, maxProgress, scrollbarTitleId, startProgress, showCheckButton, openDialog,
                isTextColor, false);
    }

    /**
     * Rebuilds the bottom bar from scratch. Buttons are added in display order, the scrollbar
     * replaces the undo/redo group, and the apply button always comes last.
     */
    public void showBottomBar(boolean showScrollbar, int maxProgress, int scrollbarTitleId, int startProgress,
            boolean showCheckButton, boolean openDialog, boolean isTextColor, boolean isStickers) {
        if (secondaryBottomBar != null) {
            secondaryBottomBar.setVisibility(View.GONE);
        }
        bottomBar.removeAllViews();
        if (isStickers && ServiceLocator.getResourceLoader().getIntOrZero("HAS_CUSTOM_TEXTURES") != 0) {
            bottomBar.addMenuButton();
        }
        if (isTextColor) {
            bottomBar.addAddButton();
            bottomBar.addColorPickerButton();
        }
        // Cleared so that callers see a container only while a scrollbar is shown.
        scrollBarContainer = null;
        if (showCheckButton) {
            // Menu 19 (letter spacing) always uses the cross button in place of the close button.
            if (!showCrossButton && activeMenu != 19) {
                bottomBar.addCloseButton();
            } else {
                bottomBar.addIconButton(R.id.bottom_bar_cross_button, R.drawable.action_bar_item_close_selector);
            }
        }
        if ((hasSecondaryPanel && bubbleLayout.getVisibility() == View.VISIBLE || textPathMode || maskMoveMode)
                && !showScrollbar) {
            bottomBar.addFlipButtons();
        }
        if (!showScrollbar) {
            // The full editing toolbar appears only on the plain main bar, with no check button,
            // dialog or color tools.
            if (!showCheckButton && !openDialog && !isTextColor) {
                // The add button is left out in single-text and template modes.
                if (!singleTextMode && !fontIsDefault) {
                    bottomBar.addAddButton();
                }
                bottomBar.addUndoButton();
                bottomBar.addRedoButton();
                if (!hasVerticalAlign) {
                    bottomBar.addStraightAngleButton();
                    bottomBar.addZeroAngleButton();
                    // vertical text is not available on a text path or for SVG substrates
                    if ((curveIndex == -1 || curveIndex == Integer.MIN_VALUE)
                            && multiTextEditor.getDrawType() != DrawFigureBgHelper.DrawType.SVG) {
                        verticalTextButton = bottomBar.addVerticalTextButton();
                        verticalTextButton.setSelected(multiTextEditor.getTextComponent().isVertical());
                    }
                }
                updateUndoRedoIcons();
            }
            bottomBar.addEmptyLayout();
        } else {
            scrollBarContainer = bottomBar.addScrollBar(maxProgress, scrollbarTitleId, startProgress);
        }
        bottomBar.addApplyButton();
    }

    /**
     * Leaves the current option panel and returns to the main text menu. restoreMask puts back the
     * mask that was active before editing.
     */
    protected void hideTextEditing(boolean centerEditor, boolean restoreMask) {
        maskMoveMode = false;
        activeMenu = 0;
        if (restoreMask) {
            multiTextEditor.setMask(multiTextEditor.getPreviousMaskId());
        }
        if (centerEditor) {
            multiTextEditor.centerSelectedEditor();
        }
        multiTextEditor.setMaskMoveMode(false);
        multiTextEditor.toggleSelectedMode();
        multiTextEditor.setBorderVisible(!hasVerticalAlign);
        showTextEditorMenu();
        showBottomBar(false, 0, 0, 0, false, false);
    }

    /**
     * Long-click handler for every list in the editor; it branches on the adapter type and then on
     * the clicked view id. Every path returns true, so the long click is always consumed.
     */
    @Override
    @SuppressLint("ResourceType")
    public boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        int id2 = view.getId();

        if (adapter instanceof FontAdapter) {
            if (id2 == R.id.back_button) {
                favoriteMode = false;
                downloadedPackId = 0;
            } else if (id2 == R.id.more_favorite) {
                // pseudo pack id of the favorite fonts
                favoriteMode = true;
                downloadedPackId = -17;
            } else if (id2 == R.id.addon_installed) {
                // Marks the pack id held before this click, before it is replaced by the view's
                // tag.
                ServiceLocator.getStoreRegistry().reserveIds(new Integer[]{downloadedPackId});
                favoriteMode = true;
                downloadedPackId = (Integer) view.getTag(R.id.custom_tag);
            } else {
                // Nothing happens if the font is already selected. The favorite icon and adapter
                // selection change only when selectFontById succeeds.
                if (multiTextEditor.getFontId() != id2) {
                    if (selectFontById(id2)) {
                        boolean favorite = ServiceLocator.getStartup().isDownloaded(id2) && ServiceLocator.getStartup().getFont(id2).isFavorite();
                        setFavoriteIcon(favorite);
                        ((FontAdapter) adapter).selectFont(id2);
                    }
                }
                return true;
            }

            // Rebuilds the font list for the pack id just chosen, which is 0 after back.
            showFontList(downloadedPackId);
        } else if (adapter instanceof OptionAdapter) {
            OptionAdapter optionAdapter = (OptionAdapter) adapter;
            optionAdapter.setSelectedIndex(position);
            optionsPanel.scrollToItem(position);
        } else if (adapter instanceof MiniatureAdapter) {
            MiniatureAdapter miniatureAdapter = (MiniatureAdapter) adapter;
            // Mode 19 is the mask list. A long click on the current mask hides the panel.
            if (miniatureAdapter.getMode() == 19) {
                if (multiTextEditor.getMaskId() == id2) {
                    setPanelVisible(false);
                } else {
                    miniatureAdapter.setSelectedIndex(id2);
                    multiTextEditor.setMask(id2);
                }

            } else {
                // bubble or background
                if (menuRecyclerView.getVisibility() == View.VISIBLE && backgroundLayout.getVisibility() == View.VISIBLE) {
                    if (simpleSubstrateView.isSelected()) {
                        // Keeps the item that was active before the first change, so a later
                        // restore can roll back. It is written only while still -1.
                        if (savedSubstrateItemId == - 1) {
                            savedSubstrateItemId = savedMenuCategory;
                        }

                        // substrates
                        if (savedMenuCategory == id2 && drawType != DrawFigureBgHelper.DrawType.SVG) {
                            showBackgroundSettings();
                        } else {
                            savedMenuCategory = id2;

                            setBorderEnabled(false);
                            // Only shape categories below 6 get a thickness bar; the others get a
                            // plain bottom bar.
                            if (savedMenuCategory < 6) {
                                substrateThickness = toProgressValue(multiTextEditor.getThickness());
                                rebuildBottomBar(R.id.menu_substrate_thickness, substrateThickness);
                            } else {
                                showBottomBar(false, 0, 0, 0, true, false);
                            }

                            if (drawType == DrawFigureBgHelper.DrawType.SVG) {
                                // Leaving bubble mode falls back to an image background when a
                                // bitmap is chosen, and to a color otherwise.
                                drawType = (backgroundBitmapId != -1) ? DrawFigureBgHelper.DrawType.IMAGE : DrawFigureBgHelper.DrawType.COLOR;

                                multiTextEditor.setDrawType(drawType);
                            }

                            setSubstrateItemChecked(savedMenuCategory);
                        }
                    } else {
                        // bubble
                        if (savedBubbleId == -1) {
                            // Same rule as the substrate: remember the bubble that was active
                            // before the first change.
                            savedBubbleId = bubbleId;
                        }

                        // A repeated long click on the active bubble opens its editor instead of
                        // reselecting it.
                        if (bubbleId == id2 && drawType == DrawFigureBgHelper.DrawType.SVG) {
                            showBubbleEditor();
                        } else {
                            bubbleId = id2;
                            showBottomBar(false, 0, 0, 0, true, false);
                            bubbleAdapter.setSelectedIndex(bubbleId);
                            bubbleAdapter.notifyDataSetChanged();
                            multiTextEditor.setBubbleId(bubbleId);
                            if (drawType != DrawFigureBgHelper.DrawType.SVG) {
                                drawType = DrawFigureBgHelper.DrawType.SVG;
                                multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.SVG);
                                // Colors are adjusted only when the text has a plain color fill,
                                // with no texture and no gradient.
                                if (textureId == -1 && gradientId == -1) {
                                    if (multiTextEditor.getBorderSize() > 0.0F) {
                                        // text with a border: the bubble takes the text color
                                        bubbleColor = multiTextEditor.getTextColor();
                                        multiTextEditor.setBubbleColor(bubbleColor);
                                    } else if (multiTextEditor.getTextColor() == multiTextEditor.getBubbleColor()) {
                                        bubbleColor = ColorSwatchView.randomColor(multiTextEditor.getTextColor());
                                        multiTextEditor.setBubbleColor(bubbleColor);
                                    }
                                }
                            }
                            // A zero-alpha bubble would be invisible after selection, so it is
                            // raised to fully opaque.
                            if (multiTextEditor.getBubbleColorAlpha() == 0) {
                                multiTextEditor.setBubbleColorAlpha(255);
                            }
                        }
                    }
                } else {
                    // path
                    if (categoryLayout.getVisibility() != View.VISIBLE && bubbleBar.getVisibility() != View.VISIBLE) {
                        // Remembers the path that was active before the first change; only set
                        // once.
                        if (closedPathIndex == -1) {
                            closedPathIndex = curveIndex;
                        }
                        // A second long click on the current path opens the path text size
                        // control.
                        if (curveIndex == id2) {
                            showPathTextSize();
                        } else {
                            curveIndex = id2;
                            textPathAdapter.setSelectedIndex(curveIndex);
                            textPathAdapter.notifyDataSetChanged();

                            multiTextEditor.getTextComponent().setTextPath(TextPathManager.getInstance().getTextPath(curveIndex));
                        }
                    } else if (id2 == R.id.addon_install) {
                        onAddOnClick((CustomAddOnElementView) view);
                    } else if (id2 == R.id.add_on_get_more) {
                        // The add-on pack opened depends on whether a texture category is shown.
                        int packId = (categoryIcon.getId() == R.id.menu_category_texture || categoryIcon.getId() == R.id.substrate_fill_texture) ? 300 : 1200;
                        openAddOnsFor(packId);
                    } else if (id2 == R.id.add_texture) {
                        openColorPalette(130);
                    } else if (id2 == R.id.addon_installed) {
                        CustomAddOnElementView itemView = (CustomAddOnElementView) view;
                        ServiceLocator.getStoreRegistry().reserveIds(new Integer[]{itemView.getPack().getSize()});
                        onAddOnClick(itemView);

                        // The bottom bar that follows an install depends on the active menu: 2 is
                        // fill texture, 5 is substrate, 11 is border.
                        if (activeMenu == 2) {
                            // apply texture
                            int labelId = R.id.menu_fill_texture;
                            showBottomBar(true, 50, labelId, textureOpacity, false, false);
                        } else if (activeMenu == 5) {
                            boolean isTransparent = findViewById(R.id.substrate_fill_color).isSelected();

                            showBottomBar(backgroundBitmapId != -1, 50, R.id.menu_substrate_alpha, substrateOpacity, false, backgroundBitmapId == -1, isTransparent);
                        } else if (activeMenu == 11) {
                            showBottomBar(borderTextureId != -1, 50, R.id.menu_border_transparency, borderTransparency, false, borderTextureId == -1);
                        }
                        return true;
                    } else if (id2 == R.id.back_button) {
                        isBorderMode = false;

                        restoreColorSelection();
                        return true;
                    } else if (borderTextureId == id2 && activeMenu == 11) {
                        isBorderMode = false;
                        hideEditorPanels();
                        updateMiniatureSize();
                        multiTextEditor.undoSelected();
                        showBorderMenuItems();
                        showBottomBar(true, 50, R.id.menu_border_size, borderSize,  true, false);
                        return true;
                    } else if (textureId == id2 && categoryLayout.getVisibility() == View.VISIBLE &&
                            (TextureManager.isCustomTexture(textureId) ||
                                    TextureManager.isTextureAvailable(textureId) ||
                                    TextureManager.isInPurchasedPackRange(textureId))) {

                        enterTextureMode();
                        return true;
                    } else if (((activeMenu == 11 && borderTextureId == id2) ||
                            (activeMenu == 2 && textureId == id2)) && categoryLayout.getVisibility() == View.VISIBLE ||
                            (backgroundBitmapId == id2 && bubbleBar.getVisibility() == View.VISIBLE)) {

                        // to editor and keep selected
                        isBorderMode = false;
                        hideEditorPanels();
                        showTextEditorMenu();
                        setMiniatureVisible(true);
                        hideMainOptions();
                        saveUndoState();
                        return true;
                    } else {
                        // The pack is processed first; the texture is applied only in onComplete.
                        // id2 is captured by the callback, so it must stay effectively final.
                        TextDialogCallbacks.CompletionCallback completionCallback;
                        if (categoryLayout.getVisibility() == View.VISIBLE) {
                            if (categoryIcon.getId() == R.id.menu_category_texture || categoryIcon.getId() == R.id.menu_category_browse) {
                                completionCallback = new TextDialogCallbacks.CompletionCallback() {
                                    @Override
                                    public void onComplete() {
                                        if (activeMenu == 11) {
                                            borderTextureId = id2;
                                            borderGradientId = -1;
                                            multiTextEditor.setBorderTextureId(borderTextureId);
                                            updateColorAdapter();
                                            showBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency,false, false);
                                        } else {
                                            textureId = id2;
                                            gradientId = -1;
                                            multiTextEditor.setTexture(textureId);
                                            multiTextEditor.setTextureAlpha(textureAlpha);
                                            updateColorAdapter();

                                            // Rebuilds the bottom bar only when it is not already
                                            // showing the fill-texture control.
                                            if (scrollBarContainer == null || scrollBarContainer.getId() != R.id.menu_fill_texture) {
                                                showBottomBar(true, 50, R.id.menu_fill_texture, textureOpacity, false, false, false, !isBorderMode);
                                            }
                                        }
                                    }
                                };
                                ServiceLocator.getViewController().handleLockedPack(this, TextureManager.getInstance().getTexture(id2).getVariant(), "texture", completionCallback);
                            }
                        } else {
                            completionCallback = new TextDialogCallbacks.CompletionCallback() {
                                @Override
                                public void onComplete() {
                                    // The opacity bar is shown only when switching from no
                                    // background bitmap to one. It is checked before
                                    // backgroundBitmapId is overwritten.
                                    if (backgroundBitmapId == -1) {
                                        showBottomBar(true, 50, R.id.menu_substrate_alpha, substrateOpacity, false, false);
                                    }
                                    backgroundBitmapId = id2;
                                    applyTextureBackground();
                                    updateColorAdapter();
                                }
                            };
                            ServiceLocator.getViewController().handleLockedPack(this, TextureManager.getInstance().getTexture(id2).getVariant(), "texture", completionCallback);
                        }
                        // Runs immediately as well as in the callbacks, so the adapter refreshes
                        // even before processPack completes.
                        updateColorAdapter();
                        return true;
                    }
                }
            }
        } else if (adapter instanceof GradientListAdapter) {
            if (id2 == R.id.back_button) {
                showTextureList(activeMenu == 11 ? borderGradientId : gradientId);
            } else {
                // Ids below this bound are treated as groups and open their style list; ids at or
                // above it are single gradients applied directly.
                if (id2 < 100001100) {
                    showStyleList(id2, activeMenu == 11 ? borderGradientId : gradientId);
                } else {
                    // Menu 11 targets the text border; any other menu targets the fill. Setting a
                    // gradient clears the texture id on the same target, so the two never coexist.
                    if (activeMenu == 11) {
                        if (borderGradientId != id2) {
                            borderGradientId = id2;
                            borderTextureId = -1;
                            multiTextEditor.setBorderGradientId(borderGradientId);

                            // In bubble mode the selection is mirrored in the style list;
                            // otherwise it goes to the font list.
                            if (isBubbleMode) {
                                styleAdapter.setSelectedIndex(borderGradientId);
                            } else {
                                fontAdapter.setSelectedIndex(borderGradientId);
                            }
                            showBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency, false, false);
                        } else {
                            confirmMenuSelection();
                        }
                    } else {
                        if (gradientId != id2) {
                            gradientId = id2;
                            textureId = -1;
                            multiTextEditor.setGradientId(gradientId);
                            multiTextEditor.setGradientAlpha(gradientAlpha);
                            if (isBubbleMode) {
                                styleAdapter.setSelectedIndex(gradientId);
                            } else {
                                fontAdapter.setSelectedIndex(gradientId);
                            }

                            // The gradient bar is rebuilt only when it is not already shown.
                            if (scrollBarContainer == null || scrollBarContainer.getId() != R.id.menu_fill_gradient) {
                                showBottomBar(true, 50, R.id.menu_fill_gradient, gradientOpacity, false, false);
                            }
                        } else {
                            confirmMenuSelection();
                        }
                    }

                    invalidateEditor();
                }
            }
        } else if (adapter instanceof MainMenuAdapter) {
            handleMenuClick(view);
        }

        return true;
    }

    protected void saveDefaultBorderColor() {
        // Writes the default border color only when the stored color, made opaque, is not among
        // the swatch colors. The value is stored as a decimal string.
        if (!ColorSwatchView.containsColor(toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BORDER_COLOR")))) {
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(-44204));
        }
    }

    protected void invalidateEditor() {
        multiTextEditor.postInvalidate();
    }

    public void showBorderMenuItems() {
        if (borderMenuLayout != null && borderMenuLayout.getVisibility() == View.VISIBLE) {
            findViewById(R.id.menu_border_color).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_border_size).setVisibility(View.VISIBLE);

            findViewById(R.id.menu_border_size).setSelected(true);
        }
    }

    protected void hideBorderMenuItems() {
        findViewById(R.id.menu_border_color).setVisibility(View.GONE);
        findViewById(R.id.menu_border_size).setVisibility(View.GONE);
    }

    /**
     * In landscape the menu is a side column: width is itemSize times the column count and height
     * is the full screen height. In portrait it is a full-width strip above the configuration
     * layout, with height itemSize times the column count.
     */
    protected RelativeLayout.LayoutParams createMenuLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        if (ServiceLocator.isLandscape()) {
            params.width = itemSize * getCategoryCount();
            params.height = screenSize[1];
            // In RTL both END and RIGHT rules are added; in LTR only RIGHT is added.
            if (LayoutUtils.isRtl()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params.width = screenSize[0];
            params.height = itemSize * getCategoryCount();
            params.addRule(RelativeLayout.ABOVE, R.id.configuration_component_layout);
        }
        return params;
    }

    /**
     * Only the values of the current draw type are saved. Colors are saved with their alpha merged
     * in.
     */
    protected void saveSubstrateSettings() {
        if (drawType == DrawFigureBgHelper.DrawType.COLOR) {
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(combineAlphaColor(substrateAlpha, backgroundColor)));
        } else if (drawType == DrawFigureBgHelper.DrawType.IMAGE) {
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(backgroundBitmapId));
        }
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BUBBLE_COLOR",
                    String.valueOf(combineAlphaColor(multiTextEditor.getBubbleColorAlpha(), multiTextEditor.getBubbleColor())));
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(multiTextEditor.getBubbleBorderColor()));
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BUBBLE_GLOW_COLOR",
                    String.valueOf(combineAlphaColor(multiTextEditor.getBubbleGlowAlpha(), multiTextEditor.getBubbleGlowColor())));
        }
        // Stored as the enum ordinal, so reordering DrawType changes what saved values mean.
        ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(drawType.ordinal()));
    }

    /**
     * Snapshots the current substrate state so restoreSubstrateSettings can roll back to it. Which
     * fields are saved depends on the draw type.
     */
    protected void backupSubstrateSettings() {
        savedDrawType = drawType;
        shapeType = multiTextEditor.getShapeType();
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            bubbleGlowColor = multiTextEditor.getBubbleGlowColor();
            bubbleBorderColor = multiTextEditor.getBubbleBorderColor();
            bubbleColor = multiTextEditor.getBubbleColor();
            bubbleColorLevel = alphaToPercent(multiTextEditor.getBubbleColorAlpha());
            bubbleGlowOpacity = alphaToPercent(multiTextEditor.getBubbleGlowAlpha());
            // Sizes are kept as integer levels: border size times 5, glow size times 100. The cast
            // truncates, so a border of 2.5 becomes level 12 and restores as 12 / 5 = 2.4.
            // restoreSubstrateSettings divides by the same factors, so both sides must change
            // together.
            bubbleBorderLevel = (int) (multiTextEditor.getBubbleBorderSize() * 5.0F);
            bubbleGlowSizeLevel = (int) (multiTextEditor.getBubbleGlowSize() * 100.0F);
        } else if (drawType != DrawFigureBgHelper.DrawType.COLOR && !multiTextEditor.getShapeType().name().contains("EMPTY")) {
            if (drawType == DrawFigureBgHelper.DrawType.IMAGE) {
                savedBackgroundBitmapId = backgroundBitmapId;
                multiTextEditor.setBackgroundBitmapId(backgroundBitmapId);
            } else if (drawType == DrawFigureBgHelper.DrawType.BLUR) {
                savedBlurLevel = blurLevel;
                multiTextEditor.setBlurRadiusLevel(multiTextEditor.getBlurRadiusLevel());
            }
        } else {
            savedOpacityLevel = substrateOpacity;
            savedSubstrateThickness = substrateThickness;
            multiTextEditor.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Draw type and shape are set before the per-type values, so the values below apply to the
     * restored mode rather than the current one.
     */
    protected void restoreSubstrateSettings() {
        drawType = savedDrawType;
        savedMenuCategory = savedSubstrateItemId;
        multiTextEditor.setDrawType(drawType);
        setSubstrateItemChecked(savedMenuCategory);
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            // Stored colors carry alpha; toOpaqueColor drops it, and alpha is rebuilt separately
            // from the saved progress levels.
            bubbleGlowColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
            bubbleBorderColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_BORDER_COLOR");
            bubbleColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_COLOR"));
            multiTextEditor.setBubbleGlowColor(bubbleGlowColor);
            multiTextEditor.setBubbleBorderColor(bubbleBorderColor);
            multiTextEditor.setBubbleColor(bubbleColor);
            bubbleColorAlpha = progressToActualValue(bubbleColorLevel);
            multiTextEditor.setBubbleColorAlpha(bubbleColorAlpha);
            bubbleGlowAlpha = progressToActualValue(bubbleGlowOpacity);
            multiTextEditor.setBubbleGlowAlpha(bubbleGlowAlpha);
            multiTextEditor.setBubbleBorderSize(bubbleBorderLevel / 5.0F);
            multiTextEditor.setBubbleGlowSize(bubbleGlowSizeLevel / 100.0F);
        } else if (drawType == DrawFigureBgHelper.DrawType.COLOR) {
            backgroundColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
            multiTextEditor.setBackgroundColor(backgroundColor);
            optionsPanel.getSwatchView().clearPendingIndex();
            substrateThickness = savedSubstrateThickness;
            multiTextEditor.setThickness(substrateRadiusFromLevel(substrateThickness));
        } else if (drawType == DrawFigureBgHelper.DrawType.IMAGE) {
            // Falls back to the editor's current bitmap when no id was backed up.
            backgroundBitmapId = savedBackgroundBitmapId == -1 ? multiTextEditor.getBackgroundBitmapId() : savedBackgroundBitmapId;
            multiTextEditor.setBackgroundBitmapId(backgroundBitmapId);
        } else if (drawType == DrawFigureBgHelper.DrawType.BLUR) {
            blurLevel = savedBlurLevel;
            multiTextEditor.setBlurRadiusLevel(blurLevel);
        }
        // Opacity and blur are pushed to the editor only when they differ from the backed-up
        // levels, which avoids redundant redraws.
        if (savedOpacityLevel != substrateOpacity) {
            substrateOpacity = savedOpacityLevel;
            substrateAlpha = progressToActualValue(substrateOpacity);
            multiTextEditor.setOpacity(substrateAlpha);
        }
        if (savedBlurLevel != blurLevel) {
            blurLevel = savedBlurLevel;
            multiTextEditor.setBlurRadiusLevel(blurLevel);
        }
    }

    /**
     * Restores the values saved when a menu was last confirmed, undoing a live scroll-bar preview.
     * Which state is restored depends on the id of the current scroll bar container.
     */
    protected void applyScrollBarValue() {
        // With no scroll bar container there is no preview to undo, so the editor is not
        // invalidated either.
        if (scrollBarContainer == null) {
            return;
        }
        // The editor is updated only when the saved value differs from the current one, which
        // avoids a needless redraw.
        if (scrollBarContainer.getId() == R.id.menu_text_scale) {
            if (bubbleSize != textScaleProgress) {
                textScaleProgress = bubbleSize;
                multiTextEditor.setSelectedFill(textScaleProgress);
            }
        } else if (scrollBarContainer.getId() == R.id.menu_border_transparency) {
            // lastBorderTextureId and lastBorderGradientId hold the border texture and gradient
            // saved when the border menu was confirmed.
            borderTextureId = lastBorderTextureId;
            borderGradientId = lastBorderGradientId;
            // The opacity is kept as a percentage (0..100) and converted to a 0..255 alpha before
            // it is passed to the editor.
            if (savedBorderTransparency != borderTransparency) {
                borderTransparency = savedBorderTransparency;
                borderAlpha = progressToActualValue(borderTransparency);
                multiTextEditor.setBorderAlpha(borderAlpha);
            }

            // A saved texture takes priority over a saved gradient. Only when both are -1 does the
            // border fall back to the stored plain color.
            if (borderTextureId != -1 || borderGradientId != -1) {
                if (borderTextureId != -1) {
                    multiTextEditor.setBorderTextureId(borderTextureId);
                } else {
                    multiTextEditor.setBorderGradientId(borderGradientId);
                }
            } else {
                // The stored color is made opaque because its transparency is applied separately
                // through borderAlpha.
                borderColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BORDER_COLOR"));
                applyBorderColor();
                optionsPanel.getSwatchView().invalidate();
            }
        } else if (scrollBarContainer.getId() == R.id.menu_border_size) {
            // If the size was never changed, the border is cleared instead, unless the gradient
            // panel is active.
            if (currentSize != borderSize) {
                borderSize = currentSize;
                borderSize2 = toNormalizedSize(borderSize);
                applyBorderSize();
                applyBorderColor();
            } else if (!isBorderEnabled) {
                clearBorder();
            }
        } else if (scrollBarContainer.getId() == R.id.menu_fill_color ||
                scrollBarContainer.getId() == R.id.menu_fill_texture ||
                scrollBarContainer.getId() == R.id.menu_fill_gradient) {
            // lastTextureId and lastGradientId hold the fill texture and gradient saved at the last
            // confirm of the fill menu.
            textureId = lastTextureId;
            gradientId = lastGradientId;
            TextCookie selectedCookie = null;
            // The most recent history entry is the reference state. An empty history leaves
            // selectedCookie null, so the fill falls back to the texture, gradient or color
            // branch.
            if (!cookieHistory.getItems().isEmpty()) {
                MultiTextCookie multiTextCookie = cookieHistory.getItems().lastElement();
                selectedCookie = multiTextCookie.getSelected();
            }

            // Per-character colors win over any other fill, so texture and gradient are reset to
            // -1 to match what is drawn.
            if (selectedCookie != null && selectedCookie.getCharColors() != null) {
                multiTextEditor.setCharColors(selectedCookie.getCharColors());
                textureId = -1;
                gradientId = -1;
            } else {
                if (textureId != -1) {
                    textureOpacity = savedTextureOpacity;
                    textureAlpha = progressToActualValue(textureOpacity);
                    multiTextEditor.setTexture(textureId);
                    multiTextEditor.setTextureAlpha(textureAlpha);
                } else if (gradientId != -1) {
                    // savedGradientOpacity holds the saved gradient opacity percentage in this branch.
                    gradientOpacity = savedGradientOpacity;
                    gradientAlpha = progressToActualValue(gradientOpacity);
                    multiTextEditor.setGradientId(gradientId);
                    multiTextEditor.setGradientAlpha(gradientAlpha);
                } else {
                    // The stored fill color is made opaque and recombined with fillAlpha, so the
                    // alpha is kept even when the opacity did not change.
                    fillColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FILL_COLOR"));
                    if (savedFillOpacity != fillOpacity) {
                        fillOpacity = savedFillOpacity;
                        fillAlpha = progressToActualValue(fillOpacity);
                        multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
                        multiTextEditor.setColorAlpha(fillAlpha);
                    } else {
                        multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
                    }
                    optionsPanel.getSwatchView().invalidate();
                }

            }
        } else if (scrollBarContainer.getId() == R.id.menu_substrate_alpha ||
                scrollBarContainer.getId() == R.id.menu_substrate_fill_blur) {
            // Both substrate scroll bars share one restore path.
            restoreSubstrateSettings();
        } else if (scrollBarContainer.getId() == R.id.menu_glow_size) {
            multiTextEditor.setGlowSize(fontSizeIndex);
        }

        // Runs after every branch, including an id that no branch matched, so the editor always
        // redraws once a container exists.
        invalidateEditor();
    }

    /**
     * Backs out of the current menu level. Branches that end in return skip the shared tail below,
     * so they do not reset the selected image, reopen the main menu or save an undo state.
     */
    protected void handleBackAction() {
        // In text input mode (editorMode 1), going back only clears the input and the selected
        // background. The rest of the method is skipped.
        if (editorMode == 1) {
            textInputField.setText("");
            multiTextEditor.clearSelectedBackground();
        } else {
            if (!maskMoveMode) {
                // An open border menu is discarded: the border is cleared and the color component
                // is closed before the menu hides.
                if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                    hasBubbleChanged = false;
                    clearBorder();
                    if (optionsPanel.isComponentVisible()) {
                        optionsPanel.setComponentVisible(false);
                    }
                    showBottomBar(false, 0, 0, 0, false, false);
                    hideBorderMenu();
                } else {
                    // lineSpacingMode and activeMenu 19 are sub-modes that reset themselves and
                    // return without running the shared tail.
                    if (lineSpacingMode) {
                        resetLineSpacing();
                        return;
                    }
                    // Handles the sub-mode for activeMenu 19.
                    if (activeMenu == 19) {
                        resetLetterSpacing();
                        return;
                    }
                    // Mirror mode is turned off before the move mode, and the editor is redrawn
                    // between the two steps.
                    if (activeMenu == 20) {
                        multiTextEditor.setMirrorMode(false);
                        multiTextEditor.invalidate();
                        disableMirrorMoveMode();
                        showBottomBar(false, 0, 0, 0, false, false);
                    } else {
                        if (backgroundLayout.getVisibility() != View.VISIBLE && !hasSecondaryPanel) {
                            // This test also treats an open glow color scroll bar as a glow
                            // sub-panel, which is closed by resetting the glow size.
                            if (glowLayout.getVisibility() != View.VISIBLE && (scrollBarContainer == null || scrollBarContainer.getId() != R.id.menu_glow_color)) {
                                if (activeMenu == 12) {
                                    resetEditing();
                                } else if (!isPathTextMenu()) {
                                    if (menuRecyclerView.getVisibility() != View.VISIBLE) {
                                        showBottomBar(false, 0, 0, 0, false, false);
                                    } else {
                                        // The cast assumes a visible recycler view always holds a
                                        // MiniatureAdapter here. Mode 21 clears the selection,
                                        // mode 19 restores the panel, and any other mode drops the
                                        // substrate.
                                        MiniatureAdapter adapter = (MiniatureAdapter) menuRecyclerView.getAdapter();
                                        if (adapter.getMode() != 21) {
                                            if (adapter.getMode() == 19) {
                                                setPanelVisible(true);
                                            } else {
                                                multiTextEditor.setBackgroundColor(0);
                                                multiTextEditor.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                                                clearSubstrate();
                                                showBottomBar(false, 0, 0, 0, false, false);
                                            }
                                        } else {
                                            clearSelection();
                                        }
                                    }
                                } else {
                                    clearSelection();
                                }
                            } else {
                                activeMenu = 0;
                                applyGlowSize(-1, -1);
                            }
                        } else {
                            // Inside the bubble editor, activeMenu 9 (glow) and 8 (border) return
                            // to the bubble editor with that effect zeroed instead of closing the
                            // substrate panel.
                            if (activeMenu == 9) {
                                if (optionsPanel.isComponentVisible()) {
                                    optionsPanel.setComponentVisible(false);
                                    updateMiniatureSize();
                                }
                                multiTextEditor.setBubbleGlowSize(0);
                                glowLayout.setVisibility(View.GONE);

                                showBubbleEditor();

                                return;
                            } else if (activeMenu == 8) {
                                if (optionsPanel.isComponentVisible()) {
                                    optionsPanel.setComponentVisible(false);
                                    updateMiniatureSize();
                                }
                                multiTextEditor.setBubbleBorderSize(0);
                                glowLayout.setVisibility(View.GONE);

                                showBubbleEditor();

                                return;
                            }

                            // Leaving the substrate panel fully resets the background to no shape
                            // with COLOR draw type, both in the editor and in the cached fields.
                            activeMenu = 0;
                            hasSecondaryPanel = false;

                            multiTextEditor.setBackgroundColor(0);
                            multiTextEditor.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                            multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
                            drawType = DrawFigureBgHelper.DrawType.COLOR;
                            borderDrawType = DrawFigureBgHelper.DrawType.COLOR;

                            borderMenuLayout.setVisibility(View.GONE);
                            glowLayout.setVisibility(View.GONE);
                            bubbleLayout.setVisibility(View.GONE);

                            hideSubstrateOptions();

                            // The border option stays disabled while vertical alignment is on.
                            setBorderEnabled(!hasVerticalAlign);
                        }
                    }
                }
            } else {
                setPanelVisible(true);
            }

            resetSelectedImage();
            showTextEditorMenu();
            setMiniatureVisible(true);
            saveUndoState();
        }
    }

    /**
     * Path-text menus are recognized only by the id of the current scroll bar container, so this
     * is false when there is none.
     */
    protected boolean isPathTextMenu() {
        return scrollBarContainer != null && (scrollBarContainer.getId() == R.id.menu_path_text_size || scrollBarContainer.getId() == R.id.menu_text_path_v_position || scrollBarContainer.getId() == R.id.menu_text_path_h_offset);
    }

    /**
     * Confirms the current menu level. The undo state is saved first, before any branch can return
     * early or change the editor.
     */
    protected void confirmMenuSelection() {
        saveUndoState();
        if (editorMode == 4) {
            enterTextPanelMode();
        } else if (maskMoveMode) {
            setPanelVisible(false);
        } else if (textureMoveMode) {
            exitTextureMoveMode(false);
        } else if (activeMenu == 2) {
            // A visible palette only commits the picked color and keeps the menu open. The same
            // pattern repeats in the other color menus.
            if (optionsPanel.isPaletteVisible()) {
                applyFillPaletteColor();
                return;
            }
            isBorderMode = false;
            hideEditorPanels();
            showTextEditorMenu();
            setMiniatureVisible(true);
            showBottomBar(false, 0, 0, 0, false, false);

            // The confirmed texture or gradient is saved into the restore fields used by
            // applyScrollBarValue. With neither set, both restore fields are cleared and the color
            // is persisted instead.
            if (categoryIcon != null) {
                if (textureId != -1 || gradientId != -1) {
                    if (textureId != -1) {
                        lastTextureId = textureId;
                    } else {
                        lastGradientId = gradientId;
                    }
                } else {
                    lastTextureId = -1;
                    multiTextEditor.setTexture(textureId);

                    lastGradientId = -1;
                    multiTextEditor.setGradientId(gradientId);
                    ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_FILL_COLOR", String.valueOf(combineAlphaColor(fillAlpha, fillColor)));
                }

                // The texture and gradient ids are stored even when they are -1, so the stored
                // settings also record that none is set.
                ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FILL_TEXTURE", textureId);
                ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FILL_GRADIENT", gradientId);
            }
        } else if (activeMenu == 3) {
            if (optionsPanel.isPaletteVisible()) {
                applyFillPaletteColor();
                return;
            }
            activeMenu = 0;
            multiTextEditor.setMultiColorMode(false);
            textureId = multiTextEditor.getTextureId();
            gradientId = multiTextEditor.getGradientId();
            hideEditorPanels();
            showTextEditorMenu();
            setMiniatureVisible(true);
            showBottomBar(false, 0, 0, 0, false, false);
        } else if (activeMenu == 10 || activeMenu == 11) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.applyPaletteColor();
                optionsPanel.scrollToFocusLater();
                showBottomBar(true, 50, R.id.menu_border_transparency, borderTransparency, false, false, true);
            } else if (optionsPanel.isComponentVisible()) {
                activeMenu = 10;
                updateMiniatureSize();
                multiTextEditor.undoSelected();
                optionsPanel.setComponentVisible(false);
                showBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);

                hideEditorPanels();
                showBorderMenuItems();

                ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(combineAlphaColor(borderAlpha, borderColor)));
            } else if (categoryLayout.getVisibility() != View.VISIBLE) {
                // Confirming the border menu saves a snapshot of the texture, gradient and size.
                // applyScrollBarValue later restores it.
                lastBorderTextureId = borderTextureId;
                lastBorderGradientId = borderGradientId;
                currentSize = borderSize;
                borderMenuLayout.setVisibility(View.GONE);
                resetSelectedImage();

                hideBorderMenu();
                showTextEditorMenu();
                setMiniatureVisible(true);
                showBottomBar(false, 0, 0, 0, false, false);

                hasBubbleChanged = true;

                // remove path button
                if (multiTextEditor.getBorderSize() > 0.0F && (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)) {
                    itemMapper.removeItem(R.id.text_editor_path);
                }
            } else {
                activeMenu = 10;
                isBorderMode = false;
                isBubbleMode = false;

                hideEditorPanels();

                updateMiniatureSize();
                multiTextEditor.undoSelected();

                showBorderMenuItems();
                showBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
            }
        } else if (hasSecondaryPanel) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.applyPaletteColor();
                optionsPanel.scrollToFocusLater();
                openAlphaMenu();
            } else if (glowLayout.getVisibility() == View.VISIBLE) {
                if (optionsPanel.isComponentVisible()) {
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    // The bubble glow size is a float that the scroll bar shows as a percentage.
                    // For example, 0.375 becomes 38.
                    showBottomBar(true, 50, R.id.menu_glow_size, Math.round(multiTextEditor.getBubbleGlowSize() * 100.0F), true, false);
                } else {
                    activeMenu = 6;
                    glowLayout.setVisibility(View.GONE);
                    showBubbleEditor();
                }
            } else if (bubbleLayout.getVisibility() == View.VISIBLE) {
                if (optionsPanel.isComponentVisible()) {
                    updateMiniatureSize();

                    if (activeMenu == 8) {
                        ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(multiTextEditor.getBubbleBorderColor()));
                        // The border size is scaled by 5 and truncated. For example, 0.5 gives
                        // level 2.
                        bubbleBorderLevel = (int) (multiTextEditor.getBubbleBorderSize() * 5.0F);
                    }

                    activeMenu = 6;

                    optionsPanel.setComponentVisible(false);
                    showBottomBar(false, 0, 0, 0, true, false);
                    multiTextEditor.undoSelected();
                } else {
                    bubbleLayout.setVisibility(View.GONE);
                    showSubstrateOptions();
                    hasSecondaryPanel = false;
                    activeMenu = 4;
                }
            } else {
                isBorderMode = false;
                hasSecondaryPanel = false;
                activeMenu = 6;

                if (optionsPanel.isComponentVisible()) {
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    showBottomBar(false, 0, 0, 0, true, false);

                    multiTextEditor.undoSelected();
                }

                if (bubbleBar.getVisibility() == View.VISIBLE) {
                    hideMainOptions();
                    multiTextEditor.undoSelected();
                }

                showSubstrateOptions();
            }
        } else if (backgroundLayout.getVisibility() == View.VISIBLE) {
            // The confirmed substrate item is saved before the substrate panel closes and its
            // state is persisted.
            savedSubstrateItemId = savedMenuCategory;
            setBorderEnabled(!hasVerticalAlign);

            hideSubstrateOptions();
            showTextEditorMenu();
            setMiniatureVisible(true);

            saveSubstrateSettings();
        } else if (activeMenu == 15) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.applyPaletteColor();
                optionsPanel.scrollToFocusLater();
                // While the palette is visible, the glow color scroll bar keeps showing the
                // current glow alpha.
                showBottomBar(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), true, false, true);
            } else if (optionsPanel.isComponentVisible()) {
                activeMenu = 14;
                optionsPanel.setComponentVisible(false);
                multiTextEditor.undoSelected();

                updateMiniatureSize();
                glowColorView.setSelected(false);
                glowSizeView.setSelected(true);
                glowLayout.setVisibility(View.VISIBLE);

                showBottomBar(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), true, false);
            }
        } else if (activeMenu == 14) {
            multiTextEditor.undoSelected();
            activeMenu = 0;
            // The confirmed glow size and alpha are copied into the fields that
            // applyScrollBarValue later restores for the glow size bar.
            fontSizeIndex = multiTextEditor.getGlowSize();
            glowAlpha = multiTextEditor.getGlowAlpha();
            glowLayout.setVisibility(View.GONE);

            setMiniatureVisible(true);
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (lineSpacingMode) {
            disableMirrorMode();
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 19) {
            resetMenuSelection();
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 20) {
            disableMirrorMoveMode();
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 12) {
            activeMenu = 0;
            multiTextEditor.setLampVisibility(false);
            shadowLayout.setVisibility(View.GONE);
            setMiniatureVisible(true);
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (isPathTextMenu()) {
            setPathMenuVisible(false);
            showTextPathList(curveIndex);
            showBottomBar(false, 0, 0, 0, true, false);
        } else if (menuRecyclerView.getVisibility() == View.VISIBLE && (menuRecyclerView.getAdapter() instanceof MiniatureAdapter)) {
            MiniatureAdapter adapter = (MiniatureAdapter) menuRecyclerView.getAdapter();
            if (adapter.getMode() == 21) {
                // Confirming a closed-path miniature saves the current curve index as the closed
                // path.
                closedPathIndex = curveIndex;
                restoreTextOptions();
                showTextEditorMenu();
            } else if (adapter.getMode() == 19) {
                setPanelVisible(false);
            } else {
                clearSubstrate();
                showSubstrateOptions();
            }
        } else if (scrollBarContainer == null) {
            // On confirm in the main mode, an empty active text is removed before entering the
            // panel mode. The delete button stays visible only while more than one text view
            // remains.
            if (editorMode == 0 && multiTextEditor.hasAnyText()) {
                if (multiTextEditor.getText().isEmpty()) {
                    multiTextEditor.removeLastEditor();
                    setDeleteButtonVisible(multiTextEditor.getTextViewsCount() > 1);
                }
                enterTextPanelMode();
            } else {
                // With no text at all, confirm saves and finishes the text.
                saveText();
            }
        } else {
            showBottomBar(false, 0, 0, 0, false, false);
        }
    }

    private void applyFillPaletteColor() {
        optionsPanel.applyPaletteColor();
        optionsPanel.scrollToFocusLater();
        showBottomBar(true, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
    }

    protected void disableMirrorMode() {
        activeMenu = 0;
        itemMapper.setSelectedIndex(-1);
        lineSpacingMode = false;
    }

    protected void resetMenuSelection() {
        activeMenu = 0;
        itemMapper.setSelectedIndex(-1);
    }

    protected void disableMirrorMoveMode() {
        activeMenu = 0;
        mirrorPanel.setVisibility(View.GONE);
        multiTextEditor.setMirrorMoveMode(false);
        setMiniatureVisible(true);
    }

    /**
     * Reapplies the selected cookie from the latest history entry. With an empty history or no
     * selection, only mirror mode is turned off.
     */
    protected void restoreLastCookie() {
        TextCookie selected = null;
        if (!cookieHistory.getItems().isEmpty()) {
            MultiTextCookie multiTextCookie = cookieHistory.getItems().lastElement();
            selected = multiTextCookie.getSelected();
        }

        if (selected != null) {
            applyTextCookie(selected);
        } else {
            multiTextEditor.setMirrorMode(false);
        }
    }

    /**
     * In portrait with a secondary bar, the edit text fills the main bar and the buttons move to
     * the secondary bar. Otherwise all of them share the main bar. The forward button always goes
     * on whichever bar holds the buttons.
     */
    protected void setupTextInput() {
        BottomBar bar;
        if (!ServiceLocator.checkLandscape() && secondaryBottomBar != null) {
            bottomBar.removeAllViews();

            textInputField = bottomBar.addEditText(multiTextEditor.getText(), multiTextEditor.getTextWatcher());
            bottomBar.setApplyAdded(true);

            secondaryBottomBar.setVisibility(View.VISIBLE);
            secondaryBottomBar.removeAllViews();
            secondaryBottomBar.addCloseButton();
            secondaryBottomBar.addCapitalizeButton();
            secondaryBottomBar.addEmptyLayout();
            bar = secondaryBottomBar;
        } else {
            bottomBar.removeAllViews();
            bottomBar.addCloseButton();
            bottomBar.addCapitalizeButton();
            textInputField = bottomBar.addEditText(multiTextEditor.getText(), multiTextEditor.getTextWatcher());
            bar = bottomBar;
        }
        bar.addForwardButton();

        onStopLoading();

        textInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard listener is attached only once the field actually gains focus.
                    setupKeyboardListener();
                }
            }
        });

        // Focus is requested after the field is laid out, because it was just added to the bar.
        textInputField.post(new Runnable() {

            @Override
            public void run() {
                textInputField.requestFocus();
            }
        });
    }

    /**
     * Switches to text input (editorMode 1). Pending mirror and activeMenu 19 sub-modes are closed
     * first, so they do not stay active behind the input bar.
     */
    public void showTextInput() {
        if (lineSpacingMode) {
            disableMirrorMode();
        }

        if (activeMenu == 19) {
            resetMenuSelection();
        }

        hideOverlay();
        isAlignMode = true;
        setMiniatureVisible(false);

        categoryLayout.setVisibility(View.GONE);

        setupTextInput();
        hideRecyclerView();

        editorMode = 1;

        // Grid decorations are cleared so they do not carry over to the hidden recycler view.
        if (menuRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            RecyclerViewHelper.resetLinearList(menuRecyclerView);
        }

        isBorderMode = false;
        // The banner is hidden on a later pass of the editor's message queue, after the layout
        // changes above.
        multiTextEditor.post(new Runnable() {
            @Override
            public void run() {
                setBannerVisible(false);
            }
        });
    }

    /**
     * Reuses the single fragment_layout slot: replace when a fragment is already there, add when
     * it is empty. Adding on top of an existing one would stack two fragments in the same
     * container.
     */
    protected void showTextStylesDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_layout);

        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_layout, TextStylesFragment.newInstance(
                            multiTextEditor.getText().trim(), multiTextEditor.getFontId(), editorMode == 1, !isBackgroundPicked), "TextStylesDialog")
                    .commitNowAllowingStateLoss();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_layout, TextStylesFragment.newInstance(
                            multiTextEditor.getText().trim(), multiTextEditor.getFontId(), editorMode == 1, !isBackgroundPicked), "TextStylesDialog")
                    .commitNowAllowingStateLoss();
        }

        // The mode changes only after the commit. commitNowAllowingStateLoss runs the transaction
        // at once, so the fragment is already attached by this point.
        editorMode = 3;
    }

    protected void showReadyTextDialog() {
        // Unlike the text styles dialog, the mode here is set before the fragment commit, so
        // callbacks fired while the fragment attaches already see mode 2.
        editorMode = 2;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_layout);
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_layout, ReadyTextDialogFragment.newInstance(!isBackgroundPicked), "ReadyTextDialog")
                    .commitNowAllowingStateLoss();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_layout, ReadyTextDialogFragment.newInstance(!isBackgroundPicked), "ReadyTextDialog")
                    .commitNowAllowingStateLoss();
        }
    }

    /**
     * Opens the font list for the selected text. Open sub-panels and the curve menu (activeMenu
     * 19) are closed first so their state does not leak into font editing.
     */
    protected void openTextEditMode() {
        if (lineSpacingMode) {
            disableMirrorMode();
        }
        if (activeMenu == 19) {
            resetMenuSelection();
        }
        hideOverlay();
        setMiniatureVisible(false);

        // Records the pre-edit state, so undo returns to how the text looked before font changes.
        saveUndoState();

        // The current scale percent is the starting value for the scale bar and is also copied
        // into bubbleSize.
        textScaleProgress = multiTextEditor.getScaleFactorInPercent();
        bubbleSize = textScaleProgress;

        TextEditorComponent currentComponent = multiTextEditor.getTextComponent();
        // Cyrillic fonts are offered only when the text contains Cyrillic; otherwise an empty list
        // is passed.
        List nameFonts = currentComponent.hasCyrillicText() ? ServiceLocator.getStartup().getFavoriteIds() : Collections.emptyList();
        FontAdapter contentAdapter = new FontAdapter(this, currentComponent.getPreviewText(), ServiceLocator.getStartup().getFontsByIds(0, nameFonts), multiTextEditor.getFontId(), true);
        contentAdapter.refreshIfNeeded();
        setBottomAdapter(contentAdapter);
        showTextPresetList();
        CustomFont currentFont = ServiceLocator.getStartup().getFont(contentAdapter.getSelectedIndex());
        // If the editor's font id is unknown to the font storage, the selection falls back to the
        // font at FontManager.defaultCount and is applied to the editor. Without this, currentFont
        // would be null below.
        if (currentFont == null) {
            currentFont = ServiceLocator.getStartup().getFont(FontManager.defaultCount);
            contentAdapter.selectFont(currentFont.getItemId());
            multiTextEditor.setFont(currentFont.getTypeface());
            multiTextEditor.setFontId(currentFont.getItemId());
        }
        fontRecyclerView.scrollToPosition(contentAdapter.getSelectedPosition());
        currentFontId = multiTextEditor.getFontId();
        boolean isFavorite = currentFont.isFavorite();
        setupScrollBar(50, R.id.menu_text_scale, textScaleProgress, isFavorite);

        // Pack id 0 or less marks a font that is not from a pack, so no pack list is shown.
        int id = currentFont.getVariant();
        if (id > 0) {
            showFontList(id);
        }

        editorMode = 4;
        downloadMoreButton.setVisibility(View.VISIBLE);
        setBannerVisible(true);
    }

    protected void openAddFontDialog() {
        new FileChooserDialog(this, this, StorageUtils.getStorages().get(0).path, new String[]{".ttf", ".otf"}, getString(R.string.add_font));
    }

    /**
     * Leaves font editing for the main text menu. Align mode is cleared first so the selection
     * bounds and border drawn for it do not stay on screen.
     */
    protected void enterTextPanelMode() {
        if (isAlignMode) {
            isAlignMode = false;
            multiTextEditor.resetSelectedBounds();
            multiTextEditor.hideSelectedBorder();
        }
        hideTextPresetList();
        setMiniatureVisible(true);
        miniatureLayout.setVisibility(View.VISIBLE);

        showBottomBar(false, 0, 0, 0, false, false);

        setBannerVisible(true);

        showVerticalTextHelp();

        // In mask mode, the selection is cleared only once per activity. isFitToScreenApplied
        // stays true after that.
        if (isMaskMode && !isFitToScreenApplied) {
            isFitToScreenApplied = true;
            multiTextEditor.clearSelectedSelection();
            multiTextEditor.invalidate();
        }

        saveUndoState();

        editorMode = 5;

        showTextEditorMenu();
        showOverlay();
    }

    protected void showTextPresetList() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fontRecyclerView.getLayoutParams();
        // The preset list takes a third of the screen height (for example, 640 of a 1920-pixel
        // screen). hideTextPresetList sets the height to 0 so the list frees its layout space.
        layoutParams.height = screenSize[1] / 3;

        fontRecyclerView.setLayoutParams(layoutParams);
        fontRecyclerView.setVisibility(View.VISIBLE);
    }

    protected void hideTextPresetList() {
        multiTextEditor.undoSelected();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fontRecyclerView.getLayoutParams();
        layoutParams.height = 0;

        fontRecyclerView.setLayoutParams(layoutParams);
        fontRecyclerView.setVisibility(View.INVISIBLE);
        isPreviewVisible = false;
        downloadMoreButton.setVisibility(View.GONE);
    }

    protected void hideRecyclerView() {
        fontRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Enable or disable line spacing menu item
     *
     * @param enabled true if line spacing is available
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Removing the line spacing item calls onEmptyHook. Restoring it refreshes the list only
        // when restoreItem does not return -1.
        if (!enabled) {
            itemMapper.removeItem(R.id.text_editor_line_spacing);
            doNothing();
        } else if (itemMapper.restoreItem(R.id.text_editor_line_spacing) != -1) {
            itemMapper.notifyDataSetChanged();
        }
    }

    /**
     * The shader scale and offsets are saved on entry, so exitTextureMoveMode(true) can put them
     * back when the drag is discarded.
     */
    protected void enterTextureMode() {
        shaderScale = multiTextEditor.getShaderScale();
        shaderXOffset = multiTextEditor.getShaderXOffset();
        shaderYOffset = multiTextEditor.getShaderYOffset();

        textureMoveMode = true;
        categoryLayout.setVisibility(View.GONE);
        miniatureLayout.setVisibility(View.GONE);
        setBottomLayoutRule(false);
        multiTextEditor.setTextureMoveMode(true);

        showBottomBar(false, 50, 0, 0, false, true);
    }

    protected void selectTextureCategory() {
        isBubbleMode = false;
        selectCategoryIcon(R.id.menu_category_texture);
        optionsPanel.setComponentVisible(false);
        showCategoryForType(borderTextureId);
        showCategoryBar();
        // The pack is selected only when the texture belongs to a pack (id above 0) and that pack
        // is installed.
        int id = TextureManager.getInstance().getPackIdForTexture(borderTextureId);
        if (id > 0 && ServiceLocator.getStoreRegistry().isPackInstalled(id)) {
            setSelectedPackId(id);
        }
        // The transparency bar is enabled only when a border texture is chosen.
        showBottomBar(borderTextureId != -1, 50, R.id.menu_border_transparency, borderTransparency, false, borderTextureId == -1);
    }

    protected void selectColorCategory() {
        selectCategoryIcon(R.id.menu_category_color);
        RecyclerViewHelper.resetLinearList(menuRecyclerView);
        showCategoryBar();
        refreshColorPanel();
        showBottomBar(borderTextureId == -1 && borderGradientId == -1, 50, R.id.menu_border_transparency, borderTransparency, false, false, true);
    }

    protected void selectGradientCategory() {
        selectCategoryIcon(R.id.menu_category_gradient);
        optionsPanel.setComponentVisible(false);
        selectTexture(borderGradientId);
        showCategoryBar();
        showBottomBar(borderGradientId != -1, 50, R.id.menu_border_transparency, borderTransparency, false, borderGradientId == -1);
    }

    protected void showAlignmentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.font_alignment));
        builder.setItems(getResources().getStringArray(R.array.font_alignment), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                multiTextEditor.setFontAlignment(item);
                showOverlay();
                saveUndoState();
            }
        });
        builder.show();
    }

    public void refreshBorderPanel() {
        // Plain-color fill is shown only when neither a gradient nor a texture is set. Otherwise
        // the palette is set to 0 and no swatch is focused, so no color appears selected.
        if (gradientId == -1 && textureId == -1) {
            showColorPicker(fillColor, fillColorListener);
        } else {
            showColorPicker(0, fillColorListener);
            optionsPanel.getSwatchView().setFocusedElement(-1);
        }
    }

    public void refreshColorPanel() {
        // Same rule as refreshBorderPanel, but for the border fields and the border listener.
        if (borderGradientId == -1 && borderTextureId == -1) {
            showColorPicker(borderColor, borderColorListener);
        } else {
            showColorPicker(0, borderColorListener);
            optionsPanel.getSwatchView().setFocusedElement(-1);
        }
    }

    protected void refreshBackgroundPanel() {
        // The background color is highlighted only when the draw type is COLOR. For images no
        // swatch is focused.
        if (drawType == DrawFigureBgHelper.DrawType.COLOR) {
            showColorPicker(backgroundColor, substrateColorListener);
        } else {
            showColorPicker(0, substrateColorListener);
            optionsPanel.getSwatchView().setFocusedElement(-1);
        }
    }

    public void initMenuAdapters() {
        // The text menu is shown in mask mode or when no text cookies are stored.
        showTextMenu(isMaskMode || TextCookieStorage.getInstance().isEmpty());
        // The menu adapter is built once. Items removed here stay removed when this method is
        // called again.
        if (itemMapper == null) {
            itemMapper = new MainMenuAdapter(this, LibMainMenuContent.create(LibMainMenuContent.ActivityType.TEXT, isMaskMode ? 1 : 0));
            if (hasVerticalAlign) {
                itemMapper.removeItem(R.id.menu_align_vertical);
                itemMapper.removeItem(R.id.menu_align_horizontal);
            }

            if (fontIsDefault) {
                itemMapper.removeItem(R.id.edit_text);
            }
        }

        Vector<CacheableItem> items = TextTemplateRegistry.getInstance().getSortedTemplates();
        // Each miniature adapter gets a type code (4 for templates, 13 for bubbles, 21 for paths)
        // and is preselected with the stored id. -1 preselects nothing.
        shapeAdapter = new MiniatureAdapter(this, items, 4, itemSize);
        shapeAdapter.setSelectedIndex(savedMenuCategory);

        Vector<CacheableItem> bubbles = BubbleStore.getInstance().getSortedBubbles();
        bubbleAdapter = new MiniatureAdapter(this, bubbles, 13, itemSize);
        bubbleAdapter.setSelectedIndex(bubbleId);

        Vector<CacheableItem> paths = TextPathManager.getInstance().getPathList();
        textPathAdapter = new MiniatureAdapter(this, paths, 21, itemSize);
        textPathAdapter.setSelectedIndex(curveIndex);
    }

    public void showTextStyleList() {
        // With exactly one entry, that entry opens directly instead of showing a list with a
        // single choice.
        if (textMenu.getItemCount() == 1) {
            showTextInput();
            setupKeyboardListener();
        } else {
            editorMode = 0;
            RecyclerViewHelper.resetLinearList(menuRecyclerView);

            menuRecyclerView.setVisibility(View.VISIBLE);
            menuRecyclerView.setAdapter(textMenu);
            hideOverlay();
            showBottomBar(false, 0, 0, 0, false, true);
        }
    }

    public void showTextEditorMenu() {
        isBubbleMode = false;
        activeMenu = 0;
        optionsPanel.setComponentVisible(false);
        // A text on a curve (curveIndex not -1) cannot use alignment or line spacing, so those
        // items are removed.
        if (curveIndex != -1) {
            removeAlignmentItems();
        }

        RecyclerViewHelper.resetLinearList(menuRecyclerView);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.setAdapter(itemMapper);
        restoreRecyclerState();

        // Letter spacing options are disabled for Arabic text and for flipped text.
        updateLetterSpacingOptions(!multiTextEditor.getTextComponent().hasArabicText() && !multiTextEditor.isSelectedFlipped());

        // Line spacing is offered only for straight text that is locked or flipped.
        setEnabled(curveIndex == -1 && (multiTextEditor.isSelectedLocked() || multiTextEditor.isSelectedFlipped()));
        updateMirrorOptions(multiTextEditor.getTextComponent().getTextPathDetails().getTextPath() == null);
        showOverlay();
    }

    protected void removeAlignmentItems() {
        itemMapper.removeItem(R.id.text_editor_aligment);
        itemMapper.removeItem(R.id.text_editor_line_spacing);

        // On KitKat and Lollipop only, the border item is removed together with the alignment
        // items. addAlignmentItems restores it under the same SDK check.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            itemMapper.removeItem(R.id.text_editor_border);
        }
        doNothing();
    }

    protected void addAlignmentItems() {
        // Alignment and line spacing come back only for locked text, matching the condition used
        // in showTextEditorMenu.
        if (multiTextEditor.isSelectedLocked()) {
            itemMapper.restoreItem(R.id.text_editor_aligment);
            itemMapper.restoreItem(R.id.text_editor_line_spacing);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            itemMapper.restoreItem(R.id.text_editor_border);
        }
    }

    protected void refreshFontList() {
        customFonts = ServiceLocator.getStartup().getAllFonts();
        // While the font list is open (mode 4), the download button stays visible.
        if (downloadMoreButton != null && editorMode != 4) {
            downloadMoreButton.setVisibility(View.GONE);
        }
    }

    protected void showCategoryBar() {
        categoryLayout.setVisibility(View.VISIBLE);
        updateMiniatureWidth();
    }

    protected void applyGlowSize() {
        // A stored value of 0 or less means not set, so the defaults are used: size 50, and alpha
        // 85 in applyGlowAlpha.
        if (fontSizeIndex > 0) {
            multiTextEditor.setGlowSize(fontSizeIndex);
        } else {
            multiTextEditor.setGlowSize(50);
        }
    }

    protected void applyGlowAlpha() {
        if (glowAlpha > 0) {
            multiTextEditor.setGlowAlpha(glowAlpha);
        } else {
            multiTextEditor.setGlowAlpha(85);
        }
    }

    protected void updateColorAdapter() {
        int id;
        // The id to highlight depends on what is shown. With the category bar visible it is the
        // gradient or texture id (border ids when activeMenu is 11). Otherwise it is the
        // background bitmap id.
        if (categoryLayout.getVisibility() == View.VISIBLE) {
            if (categoryIcon.getId() == R.id.menu_category_gradient) {
                id = activeMenu == 11 ? borderGradientId : gradientId;
            } else {
                id = activeMenu == 11 ? borderTextureId : textureId;
            }
        } else {
            id = backgroundBitmapId;
        }

        MiniatureAdapter adapter = null;
        if (menuRecyclerView.getAdapter() instanceof MiniatureAdapter) {
            adapter = (MiniatureAdapter) menuRecyclerView.getAdapter();
        }
        // Nothing is updated when the menu list is not showing a MiniatureAdapter.
        if (adapter != null) {
            adapter.setSelectedIndex(id);
            invalidateEditor();
        }
    }

    protected void applyTextureBackground() {
        applyShapeType();
        drawType = DrawFigureBgHelper.DrawType.IMAGE;
        multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.IMAGE);
        multiTextEditor.setBackgroundBitmapId(backgroundBitmapId);
        multiTextEditor.setOpacity(substrateAlpha);
        // The chosen background texture id is stored as a string setting under this key.
        ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(backgroundBitmapId));
    }

    public void hideEditorPanels() {
        multiTextEditor.undoSelected();
        RecyclerViewHelper.resetLinearList(menuRecyclerView);
        menuRecyclerView.setVisibility(View.GONE);
        categoryLayout.setVisibility(View.GONE);
        updateMiniatureSize();
    }

    protected void applyShapeType() {
        DrawFigureBgHelper.ShapeType type = DrawFigureBgHelper.shapeTypeAt(savedMenuCategory);
        multiTextEditor.setShapeType(type);
    }

    protected void resetFigureBackground() {
        setMiniatureWidth(0);
    }

    public int getCategoryCount() {
        return columnCount;
    }

    protected void applyBorderColor() {
        if (borderTextureId == -1 && borderGradientId == -1) {
            // Color is applied only when the border has no texture or gradient, so a plain color
            // does not replace image fills. post runs it after pending view work on the UI thread.
            multiTextEditor.post(new Runnable() {
                @Override
                public void run() {
                    multiTextEditor.setBorderColor(combineAlphaColor(borderAlpha, borderColor));
                }
            });
        }
    }

    protected void applyBorderSize() {
        multiTextEditor.post(new Runnable() {
            @Override
            public void run() {
                multiTextEditor.setBorderSize(borderSize2);
            }
        });
    }

    protected void clearBorder() {
        // Restores the path item on KitKat and Lollipop, where the border and path items are
        // handled together.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            itemMapper.restoreItem(R.id.text_editor_path);
        }
        multiTextEditor.post(new Runnable() {
            @Override
            public void run() {
                multiTextEditor.setBorderSize(0.0F);
                multiTextEditor.setBorderColor(0);
                multiTextEditor.setBorderAlpha(255);
                multiTextEditor.invalidate();

                // The undo snapshot is taken inside the posted runnable, after the border reset,
                // so it records the cleared border.
                saveUndoState();
            }
        });
    }

    /**
     * Returns 0 for a visible view that has no layout size yet. Returns the view's top when the
     * text bounds reach below it. Returns -1 when the view is hidden or null, or when the text is
     * clear of it.
     */
    protected int getVisibleViewTop(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view.getWidth() == 0 && view.getHeight() == 0) {
                return 0;
            }
            int top = view.getTop();
            if (multiTextEditor.getTextBoundsBottom() > top) {
                return top;
            }
        }
        return -1;
    }

    @Override
    public void onSizeChanged(int difference) {
    }

    @Override
    public void onTextSelected(TextCookie cookie) {
        applyTextCookie(cookie);
    }

    @Override
    public void onScrollEnd(CustomScrollBar scrollBar) {
    }

    @Override
    public void onPickerVisibilityChanged(boolean visible) {
        // Re-enables the helper and detaches the palette listener whenever the picker shows or
        // hides. The current color is applied only when the picker closes.
        cookieHelper.setEnabled(true);
        optionsPanel.setPaletteListener(null);
        if (!visible) {
            applyCurrentColor();
        }
    }

    protected void toggleTextEditing() {
        if (isMiniatureOverflowing()) {
            applySmallMiniatureLayout();
            multiTextEditor.undoSelected();
        } else {
            applyLargeMiniatureLayout();
        }
    }

    protected void updateUndoRedoIcons() {
        ImageView undoButton = (ImageView) findViewById(R.id.bottom_bar_undo);
        if (undoButton != null) {
            undoButton.setImageResource(cookieHistory.canUndo() ? R.drawable.action_bar_item_undo_selector : R.drawable.undo_disabled);
        }
        ImageView redoButton = (ImageView) findViewById(R.id.bottom_bar_redo);
        if (redoButton != null) {
            redoButton.setImageResource(cookieHistory.canRedo() ? R.drawable.action_bar_item_redo_selector : R.drawable.redo_disabled);
        }
    }

    protected void undo() {
        // When there is nothing to undo, nothing changes and the icons stay as they are.
        if (cookieHistory.canUndo()) {
            applyCookie(cookieHistory.undo());
            updateUndoRedoIcons();
        }
    }

    protected void redo() {
        if (cookieHistory.canRedo()) {
            applyCookie(cookieHistory.redo());
            updateUndoRedoIcons();
        }
    }

    /**
     * The delay of 100 ms lets pending editor updates finish before the snapshot is taken. Empty
     * text is never pushed, so the history holds no blank states.
     */
    protected void saveUndoState() {
        multiTextEditor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (multiTextEditor.getText().length() > 0) {
                    cookieHistory.push(multiTextEditor.getCookie());
                    updateUndoRedoIcons();
                }
            }
        }, 100L);
    }

    public void showColorPickerPanel() {
        optionsPanel.setComponentVisible(false);
        miniatureLayout.setVisibility(View.GONE);

        colorPickerLayout.setListener(this);
        colorPickerLayout.cancel();
        // Only the first visible panel in each group is hidden. It is set INVISIBLE, not GONE, so
        // the layout around the picker does not shift.
        if (hasSecondaryPanel) {
            if (bubbleLayout.getVisibility() == View.VISIBLE) {
                bubbleLayout.setVisibility(View.INVISIBLE);
            } else if (glowLayout.getVisibility() == View.VISIBLE) {
                glowLayout.setVisibility(View.INVISIBLE);
            } else if (bubbleBar.getVisibility() == View.VISIBLE) {
                bubbleBar.setVisibility(View.INVISIBLE);
            }
        } else {
            if (categoryLayout.getVisibility() == View.VISIBLE) {
                categoryLayout.setVisibility(View.INVISIBLE);
            } else if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                borderMenuLayout.setVisibility(View.INVISIBLE);
            }
        }
        clearBottomBars();
        setBottomLayoutRule(false);
    }

    /**
     * Chooses the slider for the current category state and opens it; the numeric states match the
     * categories handled in applyCurrentColor.
     */
    protected void openAlphaMenu() {
        int menuId;
        int value;
        boolean showColorPanel;
        switch (activeMenu) {
            // text glow
            case 15:
                menuId = R.id.menu_glow_color;
                // Glow, bubble colour and bubble glow keep alpha in 0..255 inside the view, but
                // the slider works in percent, so each is converted before display.
                value = alphaToPercent(multiTextEditor.getGlowAlpha());
                showColorPanel = true;
                break;
            // substrate
            case 4:
            case 5:
                menuId = R.id.menu_substrate_alpha;
                // Substrate alpha is already stored in slider units (default 50), so it is passed
                // through unchanged.
                value = substrateOpacity;
                showColorPanel = false;
                break;
            // bubble color
            case 7:
                menuId = R.id.menu_bubble_color;
                value = alphaToPercent(multiTextEditor.getBubbleColorAlpha());
                showColorPanel = false;
                break;
            // bubble border
            case 8:
                menuId = R.id.menu_border_size;
                // Border size is scaled by 5 to fit the slider, so a size of 4.0 shows as 20 and a
                // size of 10.0 shows as 50.
                value = (int) (multiTextEditor.getBubbleBorderSize() * 5f);
                showColorPanel = true;
                break;
            // bubble glow
            case 9:
                menuId = R.id.menu_glow_color;
                value = alphaToPercent(multiTextEditor.getBubbleGlowAlpha());
                showColorPanel = true;
                break;
            default:
                return;
        }
        // Opens the 50-based bottom-bar slider preloaded with the current value for the active
        // category; categories not listed here have no alpha slider, so the method returns without
        // changing the bars.
        showBottomBar(true, 50, menuId, value, showColorPanel, false, true);
    }

    /**
     * Pushes the colour, texture or gradient kept for the current category into the editor view;
     * unknown states only trigger a repaint.
     */
    protected void applyCurrentColor() {
        switch (activeMenu) {
            // text fill
            case 2:
                // A texture or gradient overrides the plain colour; when both ids are set the
                // texture wins, and a value of -1 means "not chosen".
                if (textureId != -1 || gradientId != -1) {
                    if (textureId != -1)
                        multiTextEditor.setTexture(textureId);
                    else
                        multiTextEditor.setGradientId(gradientId);
                    break;
                }

                // With per-character colours the map is applied first and the base colour
                // afterwards, so characters without an entry still get the current colour and
                // alpha.
                if (charColors != null) {
                    multiTextEditor.setCharColors(charColors);
                    multiTextEditor.setCharColor(combineAlphaColor(fillAlpha, fillColor));
                } else {
                    multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
                }
                break;
            // text border
            case 11:
                // The border uses a flat colour only when neither a border texture nor a border
                // gradient is selected; a texture takes precedence over a gradient.
                if (borderTextureId == -1 && borderGradientId == -1)
                    multiTextEditor.setBorderColor(combineAlphaColor(borderAlpha, borderColor));
                else {
                    if (borderTextureId != -1)
                        multiTextEditor.setBorderTextureId(borderTextureId);
                    else
                        multiTextEditor.setBorderGradientId(borderGradientId);
                }
                break;
            // text glow
            case 15:
                multiTextEditor.setGlowColor(glowColor);
                break;
            // bubble color
            case 7:
                multiTextEditor.setBubbleColor(bubbleColor);
                break;
            // bubble border
            case 8:
                multiTextEditor.setBubbleBorderColor(bubbleBorderColor);
                break;
            // bubble glow
            case 9:
                multiTextEditor.setBubbleGlowColor(bubbleGlowColor);
                break;
            // substrate
            case 5:
                // Blur keeps its own draw type and ignores colour and texture; otherwise a
                // substrate texture id of -1 falls back to a solid colour fill.
                if (drawType == DrawFigureBgHelper.DrawType.BLUR) {
                    multiTextEditor.setDrawType(drawType);
                } else {
                    if (backgroundBitmapId == -1) {
                        multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
                        multiTextEditor.setBackgroundColor(backgroundColor);
                        multiTextEditor.invalidate();
                    } else {
                        multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.IMAGE);
                        multiTextEditor.setBackgroundBitmapId(backgroundBitmapId);
                    }
                }
                break;
        }
        // Repaint once at the end so every branch, including those that only change a setter,
        // becomes visible.
        multiTextEditor.invalidate();
    }

    public void refreshTextPanel() {
        cookieHelper.setEnabled(false);
        optionsPanel.setPaletteListener((ColorPickerView.PaletteViewListener) this);
        optionsPanel.showSelectedPalette();
    }

    /**
     * Keeps the menu scroll position so it can be restored after the list contents are swapped.
     */
    protected void saveRecyclerState() {
        recyclerState = menuRecyclerView.getLayoutManager().onSaveInstanceState();
    }

    protected void restoreRecyclerState() {
        if (recyclerState == null) {
            return;
        }

        // The saved state is cleared after use, so a later restore call without a new save does
        // nothing.
        menuRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
        recyclerState = null;
    }

    /**
     * Resets the primary bar to close, spacer and apply in that order, and hides the secondary bar
     * if it was created.
     */
    protected void clearBottomBars() {
        if (secondaryBottomBar != null) {
            secondaryBottomBar.setVisibility(View.GONE);
        }
        bottomBar.removeAllViews();
        bottomBar.addCloseButton();
        bottomBar.addEmptyLayout();
        bottomBar.addApplyButton();
    }

    @Override
    public void onCloseRequested() {
        // With no stored text styles the text menu is shown before the style list.
        if (TextCookieStorage.getInstance().isEmpty()) {
            showTextMenu(true);
        }

        showTextStyleList();
    }

    @Override
    public void setProgressShown(boolean shown) {

    }

    protected void setupKeyboardListener() {
        // Resize mode lets the layout shrink above the keyboard so the input stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideTextPresetList();
        textInputField.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the keyboard is opened
                // only once per call.
                textInputField.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                multiTextEditor.hideSelectedControls();

                // In portrait the colour tab is hidden while typing to leave room for the
                // keyboard.
                if (!ServiceLocator.isLandscape()) {
                    miniatureLayout.setVisibility(View.GONE);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    textInputField.requestFocus();
                    imm.showSoftInput(textInputField, InputMethodManager.SHOW_FORCED);
                    // The cursor is placed at the end of the existing text.
                    textInputField.setSelection(textInputField.length());
                }
            }
        });
    }

    public void hideKeyboard() {
        // only the text input mode has a keyboard to hide
        if (editorMode != 1) {
            return;
        }

        // Switching back to no resize stops the layout jumping once the keyboard closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && textInputField != null) {
            textInputField.clearFocus();
            imm.hideSoftInputFromWindow(textInputField.getWindowToken(), 0);

            // An editor left with empty text is removed rather than committed; the delete button
            // stays visible only while more than one text view remains.
            if (multiTextEditor.getTextComponent().getText().isEmpty()) {
                multiTextEditor.removeLastEditor();
                setDeleteButtonVisible(multiTextEditor.getTextViewsCount() > 1);
            } else {
                multiTextEditor.commitSelected();
            }
            miniatureLayout.setVisibility(View.INVISIBLE);
        }
    }

    protected void showExitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TextEditorActivity.this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.alert_save_changes).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                saveText();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining discards the edits by restoring the template state before finishing as
                // cancelled.
                restoreTemplateState();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.create().show();
    }

    protected void hideOptionsPanel() {
        if (miniatureAdapter == null) return;

        miniatureAdapter.refresh();
    }

    protected void restoreColorSelection() {
        isBorderMode = false;
        if (miniatureAdapter != null) {
            int mode = miniatureAdapter.getMode();
            // Mode 12 shows the category the current texture or gradient belongs to, while mode 2
            // reopens the texture menu with its size slider.
            if (mode == 12) {
                int usedId;
                if (activeMenu == 2) {
                    // For text fill the category icon decides whether the gradient id or the
                    // texture id is shown; for the border the gradient wins when set.
                    usedId = (categoryIcon.getId() == R.id.menu_category_gradient) ? gradientId : textureId;
                } else if (activeMenu == 11) {
                    usedId = borderGradientId != -1 ? borderGradientId : borderTextureId;
                } else {
                    usedId = backgroundBitmapId;
                }

                showCategoryForType(usedId);
            } else if (mode == 2) {
                showTextureMenu(textureId);
                showBottomBar(true, 50, R.id.menu_fill_texture, textureOpacity, false, false, false, true);
            }
        }
    }

    /**
     * Returns false when the saved font id no longer resolves; the saved id is then reset to the
     * default font so later launches do not fail the same way.
     */
    protected boolean loadDefaultFont() {
        refreshFontList();

        int id = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FONT_ID");
        CustomFont customFont = ServiceLocator.getStartup().getFont(id);
        boolean hasIdFont = true;
        if (customFont == null) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT_ID", FontManager.defaultCount);
            customFont = ServiceLocator.getStartup().getFont(FontManager.defaultCount);
            hasIdFont = false;
        }

        // The stored index is taken from the refreshed font list, so it is -1 when the font is not
        // in that list.
        int index = customFonts.indexOf(customFont);
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT", index);

        return hasIdFont;
    }

    protected void showPermissionDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.text_need_set_app_permissions).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                // Opens this app's system settings page so the user can grant permissions; the
                // dialog cannot be cancelled.
                startActivityForResult(myAppSettings, 117);
            }
        }).setCancelable(false).create().show();
    }

    protected void loadImageFromIntent() {
        isOpenedFromAnotherApp = true;
        // Blur substrate is hidden when the editor is opened by another app.
        findViewById(R.id.substrate_fill_blur).setVisibility(View.GONE);
        Intent intent = getIntent();
        String imagePath = intent.getExtras().getString("PS_EXTRA_FILE_PATH");
        ServiceLocator.getResourceLoader().putString("SELECTED_URI", "");
        ServiceLocator.getResourceLoader().putString("SELECTED_PATH", imagePath);

        // Clearing the held photo forces the image at the selected path to be loaded again.
        PhotoHolder.getInstance().setPhoto(null);
        PhotoHolder.getInstance().getPhoto(true);
        showTextStyleList();
        // The posted work runs after layout, once the view has a size to receive the bitmap.
        multiTextEditor.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = PhotoHolder.getInstance().getPhoto(true).getBitmap();
                if (bitmap != null) {
                    multiTextEditor.setBitmap(BitmapCache.cloneBitmap(bitmap));
                    cookieHelper.addListener(multiTextEditor.getTextComponent());
                }
                multiTextEditor.getSelectedBounds();

                Intent intent = getIntent();
                anotherAppPackageName = intent.getExtras().getString("PS_EXTRA_POSTERS_PACKAGE_NAME");
                String jsonStringArray = intent.getExtras().getString("PS_EXTRA_COOKIE");
                try {
                    JSONArray jsonArray = new JSONArray(jsonStringArray);
                    // An empty cookie array leaves the default style; otherwise only the first
                    // cookie is applied, with its font index resolved against the local font list.
                    isCookieListEmpty = jsonArray.length() == 0;
                    if (!isCookieListEmpty) {
                        TextCookie[] textCookies = TextCookieStorage.getInstance().getGson().fromJson(jsonStringArray, TextCookie[].class);
                        if (textCookies != null && textCookies.length > 0) {
                            TextCookie textCookie = textCookies[0];
                            int fontId = textCookie.getFontId();
                            CustomFont customFont = ServiceLocator.getStartup().getFont(fontId);
                            int index = customFonts.indexOf(customFont);
                            textCookie.setFontIndex(index);
                            textCookie.setFontId(fontId);
                            textCookie.setFontType(customFont.getTypeface());
                            applyTextCookie(textCookie);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void initEditorCanvas() {
        Bitmap bitmap = PhotoHolder.getInstance().getPhoto(true).getBitmap();
        if (bitmap == null) return;

        Bitmap bitmapClone;
        // A blank canvas copies only the photo's size and config, filled white, with black text
        // and full glow alpha for contrast; it also gets a larger zoom limit and text bounds
        // factor.
        if (isMaskMode) {
            bitmapClone = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            bitmapClone.eraseColor(0xffffffff);
            multiTextEditor.setTextColor(0xff000000);
            multiTextEditor.setGlowColor(0xff000000);
            multiTextEditor.setGlowAlpha(255);
            multiTextEditor.setMaxZoom(15.0f);
            multiTextEditor.setMaxTextBoundsHeightCoef(1.5f);
        } else {
            bitmapClone = BitmapCache.cloneBitmap(bitmap);
        }

        cookieHelper.addListener(multiTextEditor.getTextComponent());

        // The blurred copy is prepared up front for the blur substrate.
        BitmapCache.createBlurredBitmap(bitmapClone, true);
        multiTextEditor.setSelectedBitmap(BitmapCache.cloneBitmap(bitmapClone), new Runnable() {
            @Override
            public void run() {
                boolean isEditPresetOperation = getIntent().getBooleanExtra("EDIT_PRESET_OPERATION", false);

                // When editing a preset, its state is rebuilt from the last recorded operation,
                // the history is cleared, and an empty centred text is started.
                if (isEditPresetOperation && !ServiceLocator.getOperationsManager().getOperations().isEmpty()) {
                    List<Operation> ops = new ArrayList<>(ServiceLocator.getOperationsManager().getOperations());
                    Operation op = ops.get(ops.size() - 1);
                    restoreFromOperation(op);
                    ServiceLocator.getOperationsManager().clearOperations();

                    multiTextEditor.getTextComponent().setTextValue("");
                    multiTextEditor.getTextComponent().alignToContainerCenter();
                    multiTextEditor.getTextComponent().centerHorizontally();

                    forwardEnabled = false;
                    applyPresetOperation();
                } else if (!applyMaskOperation(getIntent().getIntExtra("OPERATION_POSITION", -1))) {
                    showTextStyleList();
                }

                // Posted so centring uses final sizes after the view has laid out the restored
                // content.
                multiTextEditor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasMultiLineInput) {
                            multiTextEditor.getTextComponent().alignToContainerCenter();
                            multiTextEditor.getTextComponent().centerHorizontally();
                        }
                    }
                });
            }
        });
    }

    protected void showVerticalTextHelp() {
        // Skipped while multi-colour mode is active, so the two hints never overlap, and without
        // the vertical-text button (DISABLE_TRANSFORM), which the hint points at.
        if (isMultiColorHelpNeeded || verticalTextButton == null) return;

        isVerticalTextHelpNeeded = ServiceLocator.getResourceLoader().isCachedTrue("SHOW_VERTICAL_TEXT_HELP");
        if (isVerticalTextHelpNeeded) {
            inflateHelpStub();

            helpStubView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Waits for a non-zero width, because the hint is positioned from measured
                    // sizes; the listener is removed through the API available on the running
                    // version.
                    if (helpStubView.getWidth() != 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            helpStubView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            helpStubView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        helpStubView.setOnClickListener(TextEditorActivity.this);
                        showLineSpacingHelp();
                    }
                }
            });
        }
    }

    protected void showMultiColorHelp() {
        isMultiColorHelpNeeded = ServiceLocator.getResourceLoader().isCachedTrue("SHOW_MULTI_COLOR_HELP");
        if (isMultiColorHelpNeeded) {
            inflateHelpStub();
            helpStubView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (helpStubView.getWidth() != 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            helpStubView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            helpStubView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        helpStubView.setOnClickListener(TextEditorActivity.this);
                        showMultiColorHelpView();
                    }
                }
            });
        }
    }

    protected void showMirrorHelp() {
        isMirrorHelpNeeded = ServiceLocator.getResourceLoader().isCachedTrue("SHOW_MIRROR_HELP");
        if (isMirrorHelpNeeded) {
            inflateHelpStub();
            helpStubView.setOnClickListener(this);
            showMirrorHelpView();
        }
    }

    protected void inflateHelpStub() {
        // The stub can inflate only once, so later calls reuse the inflated view.
        if (helpStubView != null) return;

        ViewStub stub = (ViewStub) findViewById(R.id.stub_help);
        helpStubView = stub.inflate();
        helpStubView.setOnClickListener(this);
    }

    protected void showMultiColorHelpView() {
        helpView = (HelpView) helpStubView.findViewById(R.id.help_view);

        helpStubView.setVisibility(View.VISIBLE);
        int helpViewHeight = helpView.getHeight();

        int[] pos = new int[2];
        bottomBar.getLocationOnScreen(pos);

        helpView.reset();
        // The hint is placed just above the bottom bar, with its top at the bar's screen Y minus
        // the hint height.
        helpView.setStepPoint(0, pos[1] - helpViewHeight, 1);
        helpView.setTextResIds(new int[]{R.string.multi_color_text_help});
        helpView.nextStep();

        helpStubView.bringToFront();
        helpStubView.invalidate();
    }

    protected void showMirrorHelpView() {
        helpView = (HelpView) helpStubView.findViewById(R.id.help_view);

        helpStubView.setVisibility(View.VISIBLE);
        helpView.setVisibility(View.VISIBLE);

        int helpViewWidth = helpView.getWidth();
        int helpViewHeight = helpView.getHeight();

        helpView.reset();
        // Centres the hint in the overlay: the shift by one halves the free space, so a 1080
        // overlay and 400 hint give x = 340.
        helpView.setStepPoint((helpStubView.getWidth() - helpViewWidth >> 1), (helpStubView.getHeight() - helpViewHeight >> 1), 1);
        helpView.setImageResIds(new int[]{R.drawable.pic_up_down});
        helpView.setTextResIds(new int[]{R.string.mirror_text_help});
        helpView.nextStep();

        helpStubView.bringToFront();
        helpStubView.invalidate();
    }

    protected void showLineSpacingHelp() {
        helpView = (HelpView) helpStubView.findViewById(R.id.help_view);
        helpView.setVisibility(View.INVISIBLE);
        final int helpWidth = helpView.getWidth();
        final int helpHeight = helpView.getHeight();
        // Centres the help view across the screen width; shifting right by 1 halves the free
        // space, for example (1080 - 600) >> 1 = 240.
        int x1 = (screenSize[0] - helpWidth) >> 1;
        final int[] location = new int[2];
        int position = itemMapper.getPositionById(R.id.text_editor_line_spacing);
        // Scrolling two items past the line-spacing entry makes sure that entry is on screen
        // before its position is read in the posted runnable.
        menuRecyclerView.scrollToPosition(position + 2);
        bottomBar.getLocationOnScreen(location);
        // keep the help view from passing the anchor
        final int stepX = x1 > verticalTextButton.getLeft() ? verticalTextButton.getLeft() - verticalTextButton.getWidth() : x1;
        helpView.setStepPoint(stepX, location[1] - helpHeight - helpView.getArrowSize(), 1);

        if (ServiceLocator.isLandscape() && LayoutUtils.supportsLayoutDirection() &&
            getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            helpView.addTopArrow(menuRecyclerView.getWidth() + verticalTextButton.getLeft() + (verticalTextButton.getWidth() / 2) - stepX, 1, false);
        }
        else {
            helpView.addTopArrow(verticalTextButton.getLeft() + (verticalTextButton.getWidth() / 2) - stepX, 1, false);
        }
        final RelativeLayout.LayoutParams params = helpView.createStepLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, R.string.adjust_line_spacing, 2, new Point(0, 0));
        // Posted so the list has laid out its children after scrollToPosition; before that the
        // line-spacing item may not be a child yet.
        menuRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                int height = helpHeight;
                // A positive height in the layout params overrides the measured height for placing
                // the side arrow.
                if (params.height > 0) {
                    height = params.height;
                }
                // Set only when the line-spacing item is found among the visible children;
                // otherwise only the first help text is shown.
                boolean isVerticalText = false;
                for (int i = 0; i < menuRecyclerView.getChildCount(); i++) {
                    View v = menuRecyclerView.getChildAt(i);
                    if (v != null && v.getId() == R.id.text_editor_line_spacing) {
                        v.getLocationOnScreen(location);
                        if (ServiceLocator.isLandscape()) {
                            // In landscape the help view sits beside the list, centred on the item
                            // vertically, with a side arrow at half its height.
                            int locationY = location[1] + (v.getHeight() - helpHeight) / 2;
                            int arrowY = height >> 1;
                            if (LayoutUtils.supportsLayoutDirection() &&
                                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                                helpView.setStepPoint(screenSize[0] - helpWidth - menuRecyclerView.getWidth(), locationY, 2);
                                helpView.addSideArrow(arrowY, 2, true);
                            }
                            else {
                                helpView.setStepPoint(screenSize[0] - menuRecyclerView.getWidth() - helpWidth, locationY, 2);
                                helpView.addSideArrow(arrowY, 2, false);
                            }
                        } else {
                            helpView.setStepPoint(stepX, location[1] - helpHeight, 2);
                            helpView.addTopArrow(location[0] + (v.getWidth() / 2) - stepX, 2, false);
                        }
                        isVerticalText = true;
                        break;
                    }
                }
                helpView.setImageResIds(null);
                if (isVerticalText) {
                    helpView.setTextResIds(new int[]{R.string.vertical_text_help, R.string.adjust_line_spacing});
                } else {
                    helpView.setTextResIds(new int[]{R.string.vertical_text_help});
                }
                helpView.nextStep();
                helpView.setVisibility(View.VISIBLE);
            }
        });
    }

    protected boolean hasPendingHelp() {
        // True while any of the three help flows has not yet been dismissed.
        return isVerticalTextHelpNeeded || isMultiColorHelpNeeded || isMirrorHelpNeeded;
    }

    protected void hideHelp() {
        if (helpView != null) {
            helpView.nextStep();
        }
    }

    @Override
    public void onLastStepShown() {}

    @Override
    public void onFinished() {
        // An open text-styles dialog handles the finish on its own, so no preference is written
        // and the alignment panel stays visible.
        if (getSupportFragmentManager().findFragmentByTag("TextStylesDialog") != null) {
            ((TextStylesFragment) getSupportFragmentManager().findFragmentByTag("TextStylesDialog")).hideHelpPermanently();
            return;
        } else if (isVerticalTextHelpNeeded) {
            isVerticalTextHelpNeeded = false;
            ServiceLocator.getResourceLoader().putString("SHOW_VERTICAL_TEXT_HELP", "0");
            menuRecyclerView.scrollToPosition(0);
        } else if (isMultiColorHelpNeeded) {
            isMultiColorHelpNeeded = false;
            ServiceLocator.getResourceLoader().putString("SHOW_MULTI_COLOR_HELP", "0");
        } else if (isMirrorHelpNeeded) {
            isMirrorHelpNeeded = false;
            ServiceLocator.getResourceLoader().putString("SHOW_MIRROR_HELP", "0");
        }
        helpStubView.setVisibility(View.GONE);
    }

    protected void applyMagicTemplate() {
        MagicTemplateManager magicTemplateManager = MagicTemplateManager.getInstance();
        TextEditorMagicTemplate textEditorMagicTemplate = magicTemplateManager.nextTemplate(this);
        if (textEditorMagicTemplate == null) {
            return;
        }

        downloadedPackId = textEditorMagicTemplate.getFontId();
        selectedPackId = ServiceLocator.getStartup().getFontCountByCategory(textEditorMagicTemplate.getFontId());

        if (EffectConstants.enabled) {
            System.out.println("::::init text editor template, ID: " + textEditorMagicTemplate.getTemplateId());
            System.out.println(":::: >> font ID: " + downloadedPackId);
            System.out.println(":::: >> Pack ID: " + selectedPackId);
        }

        PackCatalog packCatalog = ServiceLocator.getStoreRegistry();

        // A template whose font pack is neither installed nor downloading stops here with a
        // purchase dialog, and none of its colours, border, glow or shape are applied.
        if (selectedPackId > 0 && !packCatalog.getPack(selectedPackId).isDownloading() && packCatalog.getPack(selectedPackId).getOrder() == 0) {
            magicTemplateManager.showPurchaseDialog(this, selectedPackId);
            return;
        }

        if (selectedPackId > 0 && packCatalog.getPack(selectedPackId).isDownloading()) {
            applyFontFromPack(downloadedPackId, selectedPackId);
        }
        else if (downloadedPackId > 0 && selectedPackId == 0) {
            selectFontById(downloadedPackId);
        }

        CustomFont customFont = ServiceLocator.getStartup().getFont(multiTextEditor.getFontId());
        // indexOf gives -1 when the applied font is not in customFonts, and -1 is stored as the
        // position.
        int position = customFonts.indexOf(customFont);

        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT", position);
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT_ID", multiTextEditor.getFontId());

        // One template value feeds both gradientId and lastGradientId, so they always match after a
        // template is applied.
        gradientId = lastGradientId = textEditorMagicTemplate.getGradientId();

        fillColor = backgroundColor = textEditorMagicTemplate.getFontColor();
        fillAlpha = textEditorMagicTemplate.getColorAlpha();
        // savedFillOpacity is given the same percentage as fill opacity, so it changes with every
        // template.
        savedFillOpacity = fillOpacity = alphaToPercent(fillAlpha);
        lastTextureId = textureId = textEditorMagicTemplate.getTextureId();

        borderColor = textEditorMagicTemplate.getBorderColor();
        borderAlpha = textEditorMagicTemplate.getBorderColorAlpha();
        borderTransparency = alphaToPercent(borderAlpha);

        borderSize = textEditorMagicTemplate.getBorderSize();
        currentSize = borderSize;
        borderSize2 = toNormalizedSize((float) borderSize);

        int shadowRadius = textEditorMagicTemplate.getShadowRadius();
        int shadowOpacity = textEditorMagicTemplate.getShadowAlpha();

        glowColor = textEditorMagicTemplate.getGlowColor();
        glowAlpha = textEditorMagicTemplate.getGlowAlpha();
        fontSizeIndex = (int) textEditorMagicTemplate.getGlowSizeProgress();

        shapeType = textEditorMagicTemplate.getShapeType();
        savedSubstrateItemId = savedMenuCategory = DrawFigureBgHelper.shapeIndex(shapeType);

        drawType = borderDrawType = textEditorMagicTemplate.getDrawType();

        substrateAlpha = textEditorMagicTemplate.getBackgroundOpacity();
        substrateOpacity = alphaToPercent(substrateAlpha);

        // The background colour replaces the font colour written into it a few lines above; the
        // earlier assignment only survives in fillColor.
        backgroundColor = textEditorMagicTemplate.getBackgroundColor();

        // A zero alpha or zero colour is not stored, so the last saved colour stays in the
        // preferences.
        if (fillAlpha != 0 && fillColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FILL_COLOR", combineAlphaColor(fillAlpha, fillColor));
        }
        if (borderAlpha != 0 && borderColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_BORDER_COLOR", combineAlphaColor(borderAlpha, borderColor));
        }

        if (substrateAlpha != 0 && backgroundColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", combineAlphaColor(substrateAlpha, backgroundColor));
        }
        else if (backgroundColor == 0) {
            backgroundColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
        }

        // Multi-colour needs the background bitmap to sample from; without it the template falls
        // through to its gradient, then its texture, then a plain colour.
        if (textEditorMagicTemplate.getMultiColorType() != TextEditorMagicTemplate.MultiColorType.NONE && multiTextEditor.getBackgroundBitmap() != null) {
            Palette.Builder pb = new Palette.Builder(multiTextEditor.getBackgroundBitmap());
            // At most 16 swatches, so a multi-colour template receives no more than 16 colours.
            pb.maximumColorCount(16);
            Palette p = pb.generate();
            ArrayList<Palette.Swatch> swatches = new ArrayList<>(p.getSwatches());
            Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                @Override
                public int compare(Palette.Swatch swatch1, Palette.Swatch swatch2) {
                    // to descending order
                    return swatch2.getPopulation() - swatch1.getPopulation();
                }
            });
            ArrayList<Integer> colors = new ArrayList<>();
            for (Palette.Swatch swatch : swatches) {
                int color = swatch.getRgb();
                colors.add(color);
            }
            TextEditorMagicTemplate.applyMultiColors(multiTextEditor.getTextComponent(), colors, textEditorMagicTemplate.getMultiColorType());
        }
        else if (gradientId != -1) {
            multiTextEditor.setGradientId(gradientId);
        }
        else if (lastTextureId != -1) {
            multiTextEditor.setTexture(lastTextureId);
        }
        else {
            multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
            multiTextEditor.setTexture(-1);
            multiTextEditor.setGradientId(-1);
        }
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FILL_TEXTURE", lastTextureId);
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FILL_GRADIENT", gradientId);

        // A border size of 0 or less removes the border instead of drawing one with zero width.
        if (borderSize > 0) {
            multiTextEditor.setBorderSize(borderSize2);
            multiTextEditor.setBorderColor(borderTransparency < 100 ? combineAlphaColor(borderAlpha, borderColor) : borderColor);
            multiTextEditor.setBorderAlpha(borderAlpha);
        }
        else {
            clearBorder();
        }
        // fontSizeIndex holds the glow size progress here; 0 or less turns glow off by passing -1
        // for size and alpha.
        if (fontSizeIndex > 0) {
            applyGlowAlpha();
            applyGlowSize();
            multiTextEditor.setGlowColor(glowColor);
        }
        else {
            applyGlowSize(-1, -1);
        }
        multiTextEditor.setShapeType(shapeType);
        multiTextEditor.setDrawType(drawType);
        multiTextEditor.setBackgroundColor(backgroundColor);
        multiTextEditor.setOpacity(substrateAlpha);

        // The current selection state is saved before the shadow branch, so a template with no
        // shadow leaves a disabled shadow as the saved state.
        multiTextEditor.setMirrorMode(false);
        multiTextEditor.resetSelectedBounds();
        multiTextEditor.saveSelectedState();

        // shadow
        if (shadowRadius > 0) {
            multiTextEditor.setSelectedEnabled(true);
            multiTextEditor.setSelectedOffset(textEditorMagicTemplate.getShadowAngle(), textEditorMagicTemplate.getShadowDistance());
            multiTextEditor.setShadowRadius(shadowRadius);
            multiTextEditor.setShadowAlpha(progressToActualValue(shadowOpacity));
            multiTextEditor.restoreSelectedState();
        }
        else {
            multiTextEditor.setSelectedEnabled(false);
            multiTextEditor.saveSelectedState();
        }
        multiTextEditor.invalidate();
    }

    public void showOverlay() {
        if (hasSecondaryPanel) {
            return;
        }
        // The background icon is shown only in editor mode 5, outside mask mode, and never while a
        // secondary panel is open.
        if (!isMaskMode && editorMode == 5) {
            backgroundIcon.setVisibility(View.VISIBLE);
        }
    }

    public void hideOverlay() {
        backgroundIcon.setVisibility(View.GONE);
    }

    /**
     * Resets miniature layout size to the smallest value by layout orientation.
     */
    protected void applySmallMiniatureLayout() {
        int size = getResources().getDimensionPixelSize(ServiceLocator.isLandscape() ?
                R.dimen.miniature_layout_size_landscape :
                R.dimen.miniature_layout_size);
        setMiniatureWidth(size);
        if (changeButton != null) {
            changeButton.setImageResource(ServiceLocator.isLandscape() ? R.drawable.change_button_left_selector : R.drawable.change_button_up_selector);
        }
        RecyclerViewHelper.resetLinearList(menuRecyclerView);
        RecyclerViewHelper.scrollToSelectedItem(menuRecyclerView, itemSize);
        RecyclerView.Adapter adapter = menuRecyclerView.getAdapter();
        if (adapter instanceof MiniatureAdapter) {
            ((MiniatureAdapter) adapter).refresh();
        }
    }

    /**
     * Resets miniature layout size to the biggest value by layout orientation.
     */
    protected void applyLargeMiniatureLayout() {
        int size = getResources().getDimensionPixelSize(R.dimen.miniature_size);
        // In landscape the width is listPadding miniatures; in portrait it is three.
        size *= ServiceLocator.isLandscape() ? listPadding : 3;
        setMiniatureWidth(size);
        if (changeButton != null) {
            changeButton.setImageResource(ServiceLocator.isLandscape() ? R.drawable.change_button_right_selector : R.drawable.change_button_down_selector);
        }
        RecyclerViewHelper.resetGrid(menuRecyclerView, listPadding);
        RecyclerViewHelper.scrollToSelectedItem(menuRecyclerView, itemSize);
        RecyclerView.Adapter adapter = menuRecyclerView.getAdapter();
        if (adapter instanceof MiniatureAdapter) {
            ((MiniatureAdapter) adapter).hideSeparator();
        }
    }

    /**
     * Checks, if miniature layout size is greater than default.
     */
    protected boolean isMiniatureOverflowing() {
        int defaultSize = getResources().getDimensionPixelSize(ServiceLocator.isLandscape() ?
                R.dimen.miniature_layout_size_landscape :
                R.dimen.miniature_layout_size);
        return ServiceLocator.isLandscape() ?
                miniatureLayout.getMeasuredWidth() > defaultSize :
                miniatureLayout.getMeasuredHeight() > defaultSize;
    }

    protected int toProgressValue(float scale) {
        // Maps a thickness scale to a bar value centred on zero: a scale equal to thumbWidth gives
        // 100 - 50 = 50, and half of thumbWidth gives 0.
        return (int) (scale * 100.0F / EffectConstants.thumbWidth) - 50;
    }

    protected void showSubstrateList(int itemId) {
        int position = shapeAdapter.getPositionOf(itemId);
        updateChangeButtonIcon();
        menuRecyclerView.setAdapter(shapeAdapter);
        menuRecyclerView.setVisibility(View.VISIBLE);
        // SVG shapes scroll to the top and leave no item selected, since their id does not map to
        // a list position.
        if (drawType != DrawFigureBgHelper.DrawType.SVG) {
            menuRecyclerView.scrollToPosition(position);
        } else {
            menuRecyclerView.scrollToPosition(0);
        }
        if (drawType != DrawFigureBgHelper.DrawType.SVG) {
            shapeAdapter.setSelectedIndex(itemId);
            setSubstrateItemChecked(itemId);

            // Only substrate items below 6 have a thickness bar; the others show the plain bottom
            // bar.
            if (savedSubstrateItemId < 6) {
                substrateThickness = toProgressValue(multiTextEditor.getThickness());
                // Thickness is read back from the editor rather than kept in a field, so the seek
                // bar starts at the value that setSubstrateShape left in place.
                rebuildBottomBar(R.id.menu_substrate_thickness, substrateThickness);
                return;
            }
        }
        else {
            shapeAdapter.setSelectedIndex(-1);
        }
        showBottomBar(false, 0, 0, 0, true, false);
    }

    /**
     * barIndex is the glow size and seekArcProgress the glow alpha, so -1 for both turns glow off.
     * Any pending selected change is undone first, and an undo state is saved last, after the UI
     * is reset.
     */
    protected void applyGlowSize(int barIndex, int seekArcProgress) {
        multiTextEditor.undoSelected();
        activeMenu = 0;
        fontSizeIndex = barIndex;
        glowAlpha = seekArcProgress;
        multiTextEditor.setGlowSize(fontSizeIndex);
        glowLayout.setVisibility(View.GONE);
        setMiniatureVisible(true);
        showBottomBar(false, 0, 0, 0, false, false);
        showOverlay();
        saveUndoState();
    }

    protected void handleMenuClick(View v) {
        // Clicks are ignored while the menu list is hidden, so a stale tap cannot switch panels.
        if (menuRecyclerView.getVisibility() != View.VISIBLE) {
            return;
        }

        final int id = v.getId();

        // Leaving line spacing for any other menu item first commits the pending line-spacing
        // edit. lineSpacingMode is set when line spacing is opened.
        if (id != R.id.text_editor_line_spacing && lineSpacingMode) {
            disableMirrorMode();
        }

        // Menu 19 is letter spacing; switching away from it commits that edit first.
        if (id != R.id.text_editor_letter_spacing && activeMenu == 19) {
            resetMenuSelection();
        }

        // The align, flip and remove actions keep the current overlay open. Every other item
        // closes it before the new panel opens.
        if (id != R.id.menu_align_horizontal && id != R.id.menu_align_vertical && id != R.id.text_editor_aligment &&
                id != R.id.text_menu_flip_horizontal && id != R.id.text_menu_flip_vertical && id != R.id.text_editor_remove_text) {

            hideOverlay();
        }

        saveRecyclerState();

        if (id == R.id.text_editor_color) {
            showFillMenu();
        } else if (id == R.id.text_editor_background) {
            activeMenu = 4;
            // The gradient panel is active only when a background shape is set. The draw state is
            // backed up before the options are shown.
            hadSubstrate = multiTextEditor.getShapeType() != DrawFigureBgHelper.ShapeType.NONE;
            backupSubstrateSettings();
            showSubstrateOptions();
        } else if (id == R.id.text_editor_border) {
            activeMenu = 10;

            // pick another border color if it is the same as the fill color
            if (borderColor == fillColor) {
                borderColor = ColorSwatchView.randomColor(borderColor);
                ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(combineAlphaColor(borderAlpha, borderColor)));
            }

            showBorderMenu();

            // A zero size is reset to 50 so that opening the border menu always shows a visible
            // border.
            if (borderSize == 0) {
                borderSize = 50;
            }

            // The border counts as enabled only when the editor's current size is strictly greater
            // than zero.
            isBorderEnabled = Float.compare(multiTextEditor.getBorderSize(), 0.0f) == 1;
            currentSize = borderSize;

            // The slider must be shown before the normalized size is computed and applied, so the
            // applied value matches what is displayed.
            showBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
            borderSize2 = toNormalizedSize(borderSize);
            showBorderMenuItems();
            applyBorderSize();
        } else if (id == R.id.text_editor_shadow) {
            activeMenu = 12;
            showShadowPanel();
        } else if (id == R.id.text_editor_styles) {
            showTextStylesDialog();
        } else if (id == R.id.text_editor_aligment) {
            showAlignmentDialog();
            showBottomBar(false, 0, 0, 0, false, false);
        } else if (id == R.id.text_editor_glow) {
            activeMenu = 14;

            glowLayout.setVisibility(View.VISIBLE);
            menuRecyclerView.setVisibility(View.GONE);
            glowColorView.setSelected(false);
            glowSizeView.setSelected(true);

            applyGlowAlpha();
            applyGlowSize();

            multiTextEditor.setGlowColor(glowColor);
            showBottomBar(true, 50, R.id.menu_glow_size, multiTextEditor.getGlowSize(), true, false);
        } else if (id == R.id.text_editor_line_spacing) {
            activeMenu = 13;

            lineSpacingMode = true;
            itemMapper.setSelectedIndex(R.id.text_editor_line_spacing);

            lineSpacingProgress = TextEditorComponent.lineSpacingToProgress(multiTextEditor.getLineSpacingMultiplier());
            showBottomBar(true, 50, R.id.menu_line_spacing, lineSpacingProgress, true, false);
        } else if (id == R.id.text_editor_letter_spacing) {
            activeMenu = 19;

            itemMapper.setSelectedIndex(R.id.text_editor_letter_spacing);

            letterSpacingProgress = TextEditorComponent.letterSpacingToProgress(multiTextEditor.getLetterSpacingMultiplier());
            showBottomBar(true, 50, R.id.menu_letter_spacing, letterSpacingProgress, true, false);
        } else if (id == R.id.text_editor_mirror) {
            activeMenu = 20;

            mirrorPanel.setVisibility(View.VISIBLE);
            menuRecyclerView.setVisibility(View.GONE);

            mirrorPanel.findViewById(R.id.menu_mirror_alpha).setSelected(true);
            mirrorPanel.findViewById(R.id.menu_mirror_level).setSelected(false);

            // Mirror mode and mirror move mode are both switched on. mirrorAlphaProgress holds the mirror
            // alpha as a percentage while this menu is open.
            multiTextEditor.setMirrorMode(true);
            multiTextEditor.setMirrorMoveMode(true);

            mirrorAlphaProgress = alphaToPercent(multiTextEditor.getMirrorAlpha());
            showBottomBar(true, 50, R.id.menu_mirror_alpha, mirrorAlphaProgress, true, false);

            showMirrorHelp();
        } else if (id == R.id.menu_align_vertical) {
            applyTextureMode();
            saveUndoState();

            showBottomBar(false, 0, 0, 0, false, false);
        } else if (id == R.id.menu_align_horizontal) {
            applyGradientMode();
            saveUndoState();

            showBottomBar(false, 0, 0, 0, false, false);
        } else if (id == R.id.text_editor_path) {
            enterTextPathMode();
        } else if (id == R.id.text_menu_flip_horizontal) {
            multiTextEditor.setFlipHorizontal(!multiTextEditor.isSelectedRotated());
        } else if (id == R.id.text_menu_flip_vertical) {
            multiTextEditor.setFlipVertical(!multiTextEditor.isSelectedShadowed());
        } else if (id == R.id.text_editor_mask) {
            showMaskList(multiTextEditor.getMaskId());
        } else if (id == R.id.text_editor_remove_text) {
            multiTextEditor.removeLastEditor();

            // Once only one text is left it cannot be removed, so the delete item is hidden.
            if (multiTextEditor.getTextViewsCount()==1) {
                setDeleteButtonVisible(false);
            }

        } else if (id == R.id.enter_text || id == R.id.enter_style_text) {
            // The styled entry button sets isFirstRun to true, and the plain entry button sets it
            // to false.
            isFirstRun = (id == R.id.enter_style_text);
            showTextInput();
            setupKeyboardListener();
        } else if (id == R.id.edit_text) {
            showTextStyleList();
        } else if (id == R.id.font) {
            openTextEditMode();
        } else if (id == R.id.ready_text) {
            showReadyTextDialog();
        }
    }

    @Override
    public void onScrollUpdate(CustomScrollBar scrollBar) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // The listener is detached on every visibility change. Hiding the palette commits the
        // current color.
        colorPickerLayout.setListener(null);
        if (!visible) {
            applyCurrentColor();
        }
    }

    @Override
    public void onPreviewColor(int color) {
        // activeMenu chooses the target: 2 is the text fill, 3 the character color, 5 the
        // background, 11 the border, 7, 8 and 9 the bubble color, border and glow, and 15 the text
        // glow. Other menus ignore the color. Only the fill and border colors are combined with
        // their stored alpha.
        switch (activeMenu) {
            case 2:
                multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, color));
                break;
            case 3:
                multiTextEditor.setCharColor(color);
                break;
            case 5:
                multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
                multiTextEditor.setBackgroundColor(color);
                multiTextEditor.invalidate();
                break;
            case 11:
                final int borderRealColor = combineAlphaColor(borderAlpha, color);
                multiTextEditor.setBorderColor(borderRealColor);
                multiTextEditor.invalidate();
                break;
            case 7:
                multiTextEditor.setBubbleColor(color);
                break;
            case 8:
                multiTextEditor.setBubbleBorderColor(color);
                break;
            case 9:
                multiTextEditor.setBubbleGlowColor(color);
                break;
            case 15:
                multiTextEditor.setGlowColor(color);
                break;

        }
    }

    protected void showStyleList(int packId, int currentSelection) {
        isBubbleMode = true;
        styleAdapter = new GradientListAdapter(this, GradientTextureCache.getInstance().getPackTexturesAscending(packId), itemSize, true);
        styleAdapter.setSelectedIndex(currentSelection);

        // The grid is reset before the adapter is attached, and the list scrolls to the selected
        // texture.
        RecyclerViewHelper.resetGrid(menuRecyclerView, listPadding);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.setAdapter(styleAdapter);

        int position = styleAdapter.getPositionOf(currentSelection);
        menuRecyclerView.scrollToPosition(position);
    }

    // scroll bars state listeners
    @Override
    public void onScrollBarAttached(CustomScrollBar scrollBar) {
        // Most scroll bars here report progress offset by -50, so value + 50 recovers the stored
        // percentage or size. For example, progress 0 gives 50 and progress 50 gives 100. Line and
        // letter spacing, blur and substrate thickness take the raw progress instead.
        int value = scrollBar.getProgress();
        final int id = scrollBar.getId();
        if (id == R.id.menu_border_size) {
            // Menu 8 is the bubble border, so the same slider sets the bubble border width as
            // (value + 50) / 5 with integer division. For example, progress 0 gives 10 and
            // progress 50 gives 20. In every other menu it sets the text border.
            if (activeMenu == 8) {
                multiTextEditor.setBubbleBorderSize((value + 50) / 5);
            } else {
                borderSize = value + 50;
                borderSize2 = toNormalizedSize(borderSize);
                applyBorderSize();
                applyBorderColor();
            }
        } else if (id == R.id.menu_border_transparency) {
            borderTransparency = value + 50;

            int progress = borderTransparency;
            borderAlpha = progressToActualValue(progress);
            applyBorderColor();
            multiTextEditor.setBorderAlpha(borderAlpha);
        } else if (id == R.id.menu_text_path_v_position) {
            pathScale = value + 50;
            multiTextEditor.getTextComponent().getTextPathDetails().setVerticalAlign((pathScale) / 100.0f);
        } else if (id == R.id.menu_text_path_h_offset) {
            alignmentValue = value + 50;
            multiTextEditor.getTextComponent().getTextPathDetails().setLeftOffset((alignmentValue) / 100.0f);
        } else if (id == R.id.menu_path_text_size) {
            pathRadius = value + 50;
            multiTextEditor.getTextComponent().getTextPathDetails().setTextSizeMultiplier(pathRadius / 100.0f);
        } else if (id == R.id.menu_glow_size) {
            if (activeMenu == 9) {
                float ratio = (scrollBar.getProgress() + 50) / 100.0f;
                multiTextEditor.setBubbleGlowSize(ratio);
            } else {
                int glowProgress = value + 50;
                multiTextEditor.setGlowSize(glowProgress);
            }
        } else if (id == R.id.menu_glow_color) {
            if (activeMenu == 9) {
                glowColorProgress = scrollBar.getProgress();
                // Scales the percentage to a 0..255 alpha before the int cast truncates it. For
                // example, progress 0 gives 255 * 50 / 100 = 127.5, stored as 127.
                value = (int) ((255 * (glowColorProgress + 50)) / 100.0f);
                multiTextEditor.setBubbleGlowAlpha(value);
            } else {
                multiTextEditor.setGlowAlpha(value + 50);
            }
        } else if (id == R.id.menu_shadow_radius) {
            int radius = value + 50;
            multiTextEditor.setShadowRadius(radius);
        } else if (id == R.id.menu_shadow_alpha) {
            int alpha = value + 50;
            int progress2 = alpha;
            alpha = progressToActualValue(progress2);
            multiTextEditor.setShadowAlpha(alpha);
        } else if (id == R.id.menu_text_scale) {
            // Only pushes the value when it actually changed, so repeated callbacks at the same
            // position do not reapply the fill.
            if (textScaleProgress != value + 50) {
                textScaleProgress = value + 50;
                multiTextEditor.setSelectedFill(textScaleProgress);
            }
        } else if (id == R.id.menu_substrate_fill_blur) {
            blurLevel = value;
            multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.BLUR);
            multiTextEditor.setBlurRadiusLevel(blurLevel);
        } else if (id == R.id.menu_substrate_alpha) {
            substrateOpacity = value + 50;
            substrateAlpha = progressToActualValue(substrateOpacity);
            multiTextEditor.setOpacity(substrateAlpha);
        } else if (id == R.id.menu_substrate_thickness) {
            substrateThickness = value;
            float bitmapAlpha = substrateRadiusFromLevel(substrateThickness);
            // Thickness changes reapply the stored substrate alpha as well, so opacity stays in
            // step with the new thickness.
            multiTextEditor.setOpacity(substrateAlpha);
            multiTextEditor.setThickness(bitmapAlpha);
        } else if (id == R.id.menu_fill_texture) {
            textureOpacity = value + 50;
            textureAlpha = progressToActualValue(textureOpacity);
            multiTextEditor.setTextureAlpha(textureAlpha);
        } else if (id == R.id.menu_fill_gradient) {
            gradientOpacity = value + 50;
            gradientAlpha = progressToActualValue(gradientOpacity);
            multiTextEditor.setGradientAlpha(gradientAlpha);
        } else if (id == R.id.menu_fill_color) {
            fillOpacity = value + 50;
            fillAlpha = progressToActualValue(fillOpacity);
            // Strips the current alpha from the text color and reapplies the new fill alpha, so
            // repeated slider moves do not compound the transparency.
            multiTextEditor.getTextComponent().setTextColor(combineAlphaColor(fillAlpha, toOpaqueColor(multiTextEditor.getTextColor())));
            multiTextEditor.setColorAlpha(fillAlpha);
        } else if (id == R.id.menu_line_spacing) {
            lineSpacingProgress = value;
            multiTextEditor.setLineSpacingMultiplier(TextEditorComponent.progressToLineSpacing(lineSpacingProgress));
        } else if (id == R.id.menu_letter_spacing) {
            letterSpacingProgress = value;
            multiTextEditor.setLetterSpacingMultiplier(TextEditorComponent.progressToLetterSpacing(letterSpacingProgress));
        } else if (id == R.id.menu_mirror_alpha) {
            mirrorAlphaProgress = value + 50;
            multiTextEditor.setMirrorAlpha(progressToActualValue(mirrorAlphaProgress));
        } else if (id == R.id.menu_mirror_level) {
            mirrorLevelProgress = value + 50;
            // The level is the complement of the alpha, so a higher percentage gives a lower
            // mirror level. For example, 100% gives 255 - 255 = 0.
            multiTextEditor.setMirrorLevel(255 - progressToActualValue(mirrorLevelProgress));
        } else if (id == R.id.menu_bubble_color) {
            // Same percentage-to-alpha scaling as the glow color, truncated to an int.
            int colorAlpha = (int) ((255 * (scrollBar.getProgress() + 50)) / 100.0f);
            multiTextEditor.setBubbleColorAlpha(colorAlpha);
        }
        // Always redraws after any slider change, including ids no branch here handles.
        invalidateEditor();
    }

    public void setDeleteButtonVisible(boolean v) {
        // Removing the item triggers onEmptyHook. Restoring it needs an explicit dataset refresh.
        if (!v) {
            itemMapper.removeItem(R.id.text_editor_remove_text);
            doNothing();
        } else {
            itemMapper.restoreItem(R.id.text_editor_remove_text);
            itemMapper.notifyDataSetChanged();
        }

        multiTextEditor.setShowDeleteButton(v);
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    @Override
    public int getCurrentValue() {
        // Returns 0 when the bottom bar has not been created yet.
        return bottomBar != null ? bottomBar.getEditTextHeight() : 0;
    }

    /**
     * Builds an ARGB int from a separate alpha and the RGB bytes of color; any alpha already in
     * color is dropped. For example, alpha 0x80 with color 0xFF112233 gives 0x80112233. alphaValue
     * is expected in 0..255, since larger values are not masked and would spill past the sign bit.
     */
    protected int combineAlphaColor(int alphaValue, int color) {
        return (alphaValue << 24) |
                (((color >> 16) & 0xFF) << 16) |
                (((color >> 8) & 0xFF) << 8) |
                (color & 0xFF);
    }

    @Override
    public void onColorPicked(int color) {
        // Dispatches the same way as applyPickedColor.
        switch (activeMenu) {
            case 2:
                multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, color));
                break;
            case 3:
                multiTextEditor.setCharColor(color);
                break;
            case 5:
                multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
                multiTextEditor.setBackgroundColor(color);
                multiTextEditor.invalidate();
                break;
            case 11:
                int realColor = combineAlphaColor(borderAlpha, color);
                multiTextEditor.setBorderColor(realColor);
                multiTextEditor.invalidate();
                break;
            case 7:
                multiTextEditor.setBubbleColor(color);
                break;
            case 8:
                multiTextEditor.setBubbleBorderColor(color);
                break;

            case 9:
                multiTextEditor.setBubbleGlowColor(color);
                break;
            case 15:
                multiTextEditor.setGlowColor(color);
                break;
        }
    }

    public void updateLetterSpacingOptions(boolean v) {
        if (!v) {
            itemMapper.removeItem(R.id.text_editor_letter_spacing);
            doNothing();
        } else {
            // The list is refreshed only when the item was actually restored, meaning restoreItem
            // did not return -1.
            if (itemMapper.restoreItem(R.id.text_editor_letter_spacing) != -1) {
                itemMapper.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onTriggered() {
        // The fill opacity slider is shown only when the palette is closed, so it does not cover
        // the palette.
        if (!optionsPanel.isPaletteVisible()) {
            showBottomBar(true, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
        }
    }

    protected void showSvgList(final int selectedId) {
        int position = bubbleAdapter.getPositionOf(selectedId);
        updateChangeButtonIcon();

        menuRecyclerView.setAdapter(bubbleAdapter);
        menuRecyclerView.setVisibility(View.VISIBLE);
        // The list scrolls to the selected bubble and selects it only in SVG draw mode. Otherwise
        // it scrolls to the top and clears the selection.
        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            menuRecyclerView.scrollToPosition(position);
        } else {
            menuRecyclerView.scrollToPosition(0);
        }

        if (drawType == DrawFigureBgHelper.DrawType.SVG) {
            bubbleAdapter.setSelectedIndex(selectedId);
            multiTextEditor.setDrawType(drawType);
            multiTextEditor.setBubbleId(selectedId);
        } else {
            bubbleAdapter.setSelectedIndex(-1);
        }

        showBottomBar(false, 0, 0, 0, true, false);
    }

    /**
     * The secondary bar is hidden, and the main bar is rebuilt as close, scroll bar, apply, in
     * that order.
     */
    protected void rebuildBottomBar(int opacityMin, int opacityMax) {
        if (secondaryBottomBar != null) {
            secondaryBottomBar.setVisibility(View.GONE);
        }

        bottomBar.removeAllViews();
        bottomBar.addCloseButton();
        bottomBar.addScrollBar(0, opacityMin, opacityMax);
        bottomBar.addApplyButton();
    }

    public void updateMirrorOptions(boolean v) {
        if (!v) {
            itemMapper.removeItem(R.id.text_editor_mirror);
            doNothing();
        } else {
            if (itemMapper.restoreItem(R.id.text_editor_mirror) != -1) {
                itemMapper.notifyDataSetChanged();
            }
        }
    }

    public void confirmDeleteText() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning)
                .setMessage(R.string.delete_text_warning)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        multiTextEditor.removeLastEditor();
                        // After a removal, the delete button stays visible only while more than
                        // one text remains.
                        setDeleteButtonVisible(multiTextEditor.getTextViewsCount() > 1);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        multiTextEditor.invalidate();
                    }
                });
        builder.create().show();
    }

    protected void selectSubstrateOption(int id) {
        categoryIcon = (ImageView) findViewById(id);
        findViewById(R.id.substrate_fill_color).setSelected(id == R.id.substrate_fill_color);
        findViewById(R.id.substrate_fill_texture).setSelected(id == R.id.substrate_fill_texture);
        findViewById(R.id.substrate_fill_blur).setSelected(id == R.id.substrate_fill_blur);
    }

    protected void applyFontFromPack(int selectedFontId, int packId) {
        // Applies every font in the pack whose id matches; if none matches, nothing changes.
        for (CustomFont font : ServiceLocator.getStartup().getFontsByCategory(packId)) {
            if (font.getItemId() == selectedFontId) {
                multiTextEditor.setFontId(selectedFontId);
                multiTextEditor.setFont(font.getTypeface());
            }
        }
    }

    protected void setBorderEnabled(boolean enabled) {
        multiTextEditor.getTextComponent().setActive(enabled);
        multiTextEditor.setBorderVisible(enabled);
    }

    protected void setupLayoutListener() {
        final View root = findViewById(R.id.root_layout);
        ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                // Runs on every layout pass, but realigns only in editor mode 5 while the
                // miniature panel is visible. The listener is never removed.
                if (editorMode == 5) {
                    if (miniatureLayout.getVisibility() == View.VISIBLE) {
                        alignTextToLayout();
                    }
                }
            }
        });
    }

    protected void showTextPathList(int pathId) {
        textPathMode = true;
        int position = textPathAdapter.getPositionOf(pathId);
        updateChangeButtonIcon();
        menuRecyclerView.setAdapter(textPathAdapter);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.scrollToPosition(position);
        // A negative curveIndex means no path is applied, so the list is shown with nothing
        // selected and the text path is left unchanged.
        if (curveIndex >= 0) {
            textPathAdapter.setSelectedIndex(pathId);
            multiTextEditor.getTextComponent().setTextPath(TextPathManager.getInstance().getTextPath(pathId));
        } else {
            textPathAdapter.setSelectedIndex(-1);
        }
        showBottomBar(false, 0, 0, 0, true, false);
    }

    /**
     * With restore true, the scale and offsets saved on entering move mode are put back,
     * discarding the drag.
     */
    protected void exitTextureMoveMode(boolean restore) {
        if (restore) {
            multiTextEditor.setShaderScale(shaderScale);
            multiTextEditor.setShaderXOffset(shaderXOffset);
            multiTextEditor.setShaderYOffset(shaderYOffset);
        }

        textureMoveMode = false;
        categoryLayout.setVisibility(View.VISIBLE);
        miniatureLayout.setVisibility(View.VISIBLE);
        setBottomLayoutRule(true);
        multiTextEditor.setTextureMoveMode(false);
        showBottomBar(true, 50, R.id.menu_fill_texture, textureOpacity, false, false, false, !isBorderMode);
    }

    protected void initColorSettings() {
        optionsPanel = new ColorPickerComponent(this, createMenuLayoutParams());
        optionsPanel.setColorEventListener((IntPairListener) this);
        optionsPanel.setSwatchBackground(getResources().getColor(R.color.component_background));

        fillColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FILL_COLOR");
        saveDefaultBorderColor();
        borderColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BORDER_COLOR");
        backgroundColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_FILL_COLOR");
        bubbleBorderColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_BORDER_COLOR");
        bubbleColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_COLOR");
        bubbleGlowColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_GLOW_COLOR");

        // A stored bubble color equal to this specific value is swapped for a random swatch color
        // derived from the bubble border color, so the bubble does not start with that fixed
        // color.
        if (bubbleColor == -5194043) {
            bubbleColor = ColorSwatchView.randomColor(bubbleBorderColor);
        }

        // Alphas are split off before toOpaqueColor runs further down; after that conversion the
        // original alpha is no longer in these color fields.
        fillAlpha = getAlphaChannel(fillColor);
        // A zero fill alpha would make the text invisible, so both alpha and color fall back to
        // fixed defaults instead of keeping the stored value.
        if (fillAlpha == 0) {
            fillAlpha = 255;
            fillColor = -71992;
        }
        borderAlpha = getAlphaChannel(borderColor);
        substrateAlpha = getAlphaChannel(backgroundColor);
        bubbleColorAlpha = getAlphaChannel(bubbleColor);
        bubbleGlowAlpha = getAlphaChannel(bubbleGlowColor);

        // Fill and border are compared only after both are made opaque, so two colors that differ
        // only in alpha still count as equal.
        fillColor = toOpaqueColor(fillColor);
        borderColor = toOpaqueColor(borderColor);
        // When border and fill match, the border would not be visible against the fill; it gets a
        // random color, and the stored preference is rewritten with the old border alpha
        // recombined, so the next load does not reach this branch again.
        if (borderColor == fillColor) {
            borderColor = ColorSwatchView.randomColor(borderColor);
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(combineAlphaColor(borderAlpha, borderColor)));
        }
        backgroundColor = toOpaqueColor(backgroundColor);
        bubbleBorderColor = toOpaqueColor(bubbleBorderColor);
        bubbleColor = toOpaqueColor(bubbleColor);
        bubbleGlowColor = toOpaqueColor(bubbleGlowColor);
        // Glow starts from the opaque fill color, not from any stored glow value.
        glowColor = fillColor;

        // The percent fields feed the opacity sliders; they are derived from the alphas split off
        // above, so this block must stay after that extraction.
        fillOpacity = alphaToPercent(fillAlpha);
        borderTransparency = alphaToPercent(borderAlpha);
        substrateOpacity = alphaToPercent(substrateAlpha);
        bubbleColorLevel = alphaToPercent(bubbleColorAlpha);
        glowColorProgress = alphaToPercent(bubbleGlowAlpha);
        savedOpacityLevel = substrateOpacity;
        bubbleGlowOpacity = glowColorProgress;

        // A missing key gives category 0; contains() is checked so that a missing key and a stored
        // zero are handled alike on purpose.
        savedMenuCategory = ServiceLocator.getResourceLoader().contains("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE") ? ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE") : 0;
        savedSubstrateItemId = savedMenuCategory;
        // The stored value is used as an index into DrawType.values(), so it depends on the enum
        // order; a value outside that range throws.
        drawType = ServiceLocator.getResourceLoader().contains("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2")
                ? DrawFigureBgHelper.DrawType.values()[ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2")] : defaultDrawType;
        borderDrawType = drawType;

        // With no stored texture key, texture 1 is preselected; a stored -1 means "no texture" and
        // keeps any IMAGE draw type from sticking without a texture.
        if (ServiceLocator.getResourceLoader().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
            backgroundBitmapId = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
            if (backgroundBitmapId != -1) {
                Texture texture = TextureManager.getInstance().getTexture(backgroundBitmapId);
                // If the texture is gone or its pack is unavailable, the selection and draw type
                // are reset and both preferences are written back, so the same invalid id is not
                // reloaded next time.
                if (texture == null || ServiceLocator.getStoreRegistry().isPackUnavailable(texture.getVariant())) {
                    savedBackgroundBitmapId = -1;
                    backgroundBitmapId = -1;
                    ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(backgroundBitmapId));
                    drawType = DrawFigureBgHelper.DrawType.COLOR;
                    ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(drawType.ordinal()));
                }
            } else if (drawType == DrawFigureBgHelper.DrawType.IMAGE) {
                drawType = defaultDrawType;
            }
        } else {
            backgroundBitmapId = 1;
        }
    }

    @Override
    public void onItemSelected(int packId) {
        // Uninstalled packs are ignored here.
        boolean isInstalled = ServiceLocator.getStoreRegistry().isPackInstalled(packId);
        if (!isInstalled) {
            return;
        }

        hideOptionsPanel();
        // Pack type 8 opens the font list; type 5 opens its textures, and the bottom bar is shown
        // only if the pack is also type 7.
        if (ServiceLocator.getStoreRegistry().checkPackState(packId, 8)) {
            favoriteMode = true;
            downloadedPackId = packId;
            showFontList(downloadedPackId);
        } else if (ServiceLocator.getStoreRegistry().checkPackState(packId, 5)) {
            setSelectedPackId(packId);
            if (ServiceLocator.getStoreRegistry().checkPackState(packId, 7)) {
                showBottomBar(true, 50, R.id.menu_fill_texture, textureOpacity, false, false);
            }
        }
    }

    protected void setPathMenuVisible(boolean visible) {
        findViewById(R.id.text_path_menu_layout).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Modes 0 and 1 need no alignment. Mode 4 aligns to the top of the bottom menu or bar; other
     * modes align to the first visible side panel, on the right in landscape or below in portrait.
     */
    protected void alignTextToLayout() {
        if (editorMode == 0 || editorMode == 1) {
            return;
        }

        if (editorMode == 4) {
            int alignY = multiTextEditor.getTextBoundsBottom();
            int bottom = getVisibleViewTop(bottomMenuView != null ? bottomMenuView : bottomBar);

            // Zero or negative means no visible panel was found (helpers return -1), so nothing is
            // moved.
            if (bottom <= 0) {
                return;
            }
            // The selection is undone only when the edge actually changed, so an unchanged layout
            // does not add a redundant undo step.
            if (bottom != alignY) {
                multiTextEditor.undoSelected();
            }
            multiTextEditor.setSelectedBorder(bottom);
        } else {
            if (ServiceLocator.checkLandscape()) {
                int alignX = multiTextEditor.getTextBoundsRight();
                int right = getVisibleBoundary(allCategoriesLayout);
                // The miniature strip is used as a fallback only when it is wider than its
                // collapsed landscape size, i.e. it is actually expanded.
                if (right == -1 && miniatureLayout.getWidth() > getResources().getDimensionPixelSize(R.dimen.miniature_layout_size_landscape)) {
                    right = getVisibleBoundary(miniatureLayout);
                }

                if (right <= 0) {
                    return;
                }

                if (right != alignX) {
                    multiTextEditor.undoSelected();
                }

                // In RTL landscape the panel sits on the other side, so a different editor call is
                // used for the same boundary value.
                if (ServiceLocator.checkLandscape() && LayoutUtils.supportsRtl() && ViewCompat.getLayoutDirection(allCategoriesLayout) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    multiTextEditor.setSelectedRotation(right);
                } else {
                    multiTextEditor.setSelectedScale(right);
                }

            } else {
                int alignY = multiTextEditor.getTextBoundsBottom();
                int bottom = getVisibleViewTop(categoryLayout);

                // Portrait fallback order: category, background, bubble bar, then the miniature
                // strip only when taller than its base size; the first visible one wins.
                if (bottom == -1) {
                    bottom = getVisibleViewTop(backgroundLayout);
                    if (bottom == -1) {
                        bottom = getVisibleViewTop(bubbleBar);
                        if (bottom == -1 && miniatureLayout.getHeight() > getResources().getDimensionPixelSize(R.dimen.miniature_layout_size)) {
                            bottom = getVisibleViewTop(miniatureLayout);
                        }
                    }
                }

                if (bottom <= 0) {
                    return;
                }
                if (bottom != alignY) {
                    multiTextEditor.undoSelected();
                }
                multiTextEditor.setSelectedBorder(bottom);
            }
        }
        // Redraw is reached only when an alignment was applied; the early returns skip it.
        multiTextEditor.invalidate();
    }

    @Override
    public void setSelectedPackId(int id) {
        isBorderMode = true;

        Vector<CacheableItem> items = TextureManager.getInstance().getPackTextures(id);
        // View type 2 is used only while browsing categories and shows the filter settings toggle;
        // any other case uses type 12.
        int viewType = categoryLayout.getVisibility() == View.VISIBLE && categoryIcon.getId() == R.id.menu_category_browse ? 2 : 12;

        // The existing adapter is reused only when its view type matches; otherwise a new one is
        // built, since items alone cannot change the type.
        if (miniatureAdapter != null && miniatureAdapter.getMode() == viewType) {
            miniatureAdapter.setItems(items);
        } else {
            miniatureAdapter = new MiniatureAdapter(this, items, viewType, itemSize, 1);
        }
        miniatureAdapter.setFilterSettingsVisible(viewType == 2);

        // Menu 2 selects the fill gradient or texture depending on the category icon; menu 11
        // prefers the border gradient over the border texture; anything else falls back to the
        // substrate texture.
        int id2;
        if (activeMenu == 2) {
            id2 = categoryIcon.getId() == R.id.menu_category_gradient ? gradientId : textureId;
        } else if (activeMenu == 11) {
            id2 = borderGradientId != -1 ? borderGradientId : borderTextureId;
        } else {
            id2 = backgroundBitmapId;
        }

        miniatureAdapter.setSelectedIndex(id2);

        menuRecyclerView.setAdapter(miniatureAdapter);
        // getPositionOf maps the selected id to its list position, since ids and positions differ.
        menuRecyclerView.scrollToPosition(miniatureAdapter.getPositionOf(id2));
    }

    protected void setMiniatureVisible(boolean visible) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) miniatureLayout.getLayoutParams();

        // Landscape collapses the width, portrait the height; zero hides the strip without
        // removing it from layout.
        if (ServiceLocator.checkLandscape()) {
            params.width = visible ? getResources().getDimensionPixelSize(R.dimen.miniature_layout_size_landscape) : 0;
        } else {
            params.height = visible ? getResources().getDimensionPixelSize(R.dimen.miniature_layout_size) : 0;
        }

        miniatureLayout.setLayoutParams(params);
        miniatureLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        menuRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Falls back to the stored font when the default font is not loaded, then replaces any
     * texture, background bitmap or gradient id that no longer resolves, so the editor never
     * points at a missing resource.
     */
    protected void restoreEditorState() {
        if (!loadDefaultFont()) {
            int fontId = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FONT_ID");
            CustomFont customFont = ServiceLocator.getStartup().getFont(fontId);
            if (customFont == null) {
                customFont = ServiceLocator.getStartup().getFont(fontId);
            }
            multiTextEditor.setFontId(customFont.getItemId());
            multiTextEditor.setFont(customFont.getTypeface());
            multiTextEditor.redoSelected();
        }

        if (multiTextEditor.getTextureId() != -1 && TextureManager.getInstance().getTexture(multiTextEditor.getTextureId()) == null) {
            // Custom, available or purchased-range ids fall back to the first known texture; any
            // other id falls back to texture 0.
            if (TextureManager.isCustomTexture(multiTextEditor.getTextureId()) || TextureManager.isTextureAvailable(multiTextEditor.getTextureId()) || TextureManager.isInPurchasedPackRange(multiTextEditor.getTextureId())) {
                textureId = TextureManager.getTextureIds()[0];
                lastTextureId = textureId;
            } else {
                textureId = lastTextureId = 0;
            }
            multiTextEditor.setTexture(textureId);

            if (categoryLayout.getVisibility() == View.VISIBLE && miniatureAdapter != null) {
                miniatureAdapter.setSelectedIndex(textureId);
            }
        }

        // A missing background texture resets both the saved id and the current selection to 0
        // together.
        if (multiTextEditor.getBackgroundBitmapId() != -1 && TextureManager.getInstance().getTexture(multiTextEditor.getBackgroundBitmapId()) == null) {
            savedBackgroundBitmapId = backgroundBitmapId = 0;
            multiTextEditor.setBackgroundBitmapId(backgroundBitmapId);
        }

        if (multiTextEditor.getGradientId() != -1 && GradientTextureCache.getInstance().getTexture(multiTextEditor.getGradientId()) == null) {
            gradientId = 0;
            multiTextEditor.setGradientId(gradientId);
        }
    }

    public void setBannerVisible(boolean show) {
        if (ViewHelper.isAvailable() && !ServiceLocator.isTabletLandscape()) {
            SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
            // Which of the two banner layouts is used depends on comparing the local and remote
            // placement values.
            RelativeLayout bannerLayout = (RelativeLayout) findViewById(resourceLoader.getIntOrZero("ADMOB_BANNER_LOCATION_RANDOM") <= resourceLoader.getIntOrZero("ADMOB_BANNER_LOCATION_RANDOM_REMOTE") ? R.id.banner_layout_2 : R.id.banner_layout);
            if (bannerLayout == null) {
                return;
            }
            int visibility = show ? View.VISIBLE : View.GONE;
            // Visibility is set only when it changes, to avoid needless layout passes.
            if (bannerLayout.getVisibility() == visibility) {
                return;
            }
            bannerLayout.setVisibility(visibility);
        }
    }

    @Override
    public boolean isPackLocked(int packId) {
        return ServiceLocator.getStoreRegistry().checkPackState(packId, 5);
    }

    protected void returnEditedText() {
        // The cookie is passed through grantMultiCookieUris with the caller package name before
        // being serialized into the result intent.
        MultiTextCookie cookie = grantMultiCookieUris(this, multiTextEditor.getCookie(), anotherAppPackageName);
        Intent intent = new Intent("com.ixlevia.photostudio.action.EDIT_TEXT");
        intent.putExtra("PS_EXTRA_COOKIE", cookie.toJSON().toString());
        intent.putExtra("PS_EXTRA_IS_NEW", isCookieListEmpty);
        setResult(RESULT_OK, intent);
        // The shared photo is cleared before finishing, since the calling app gets its result via
        // the intent rather than the photo.
        PhotoHolder.getInstance().setPhoto(null);
        finish();
    }

    protected void setFavoriteIcon(boolean isFavorite) {
        if (editorMode == 4) {
            if (isFavorite) {
                ((ImageView) findViewById(R.id.bottom_bar_favorite_button)).setImageResource(R.drawable.lib_ic_favorite_pressed);
            } else {
                ((ImageView) findViewById(R.id.bottom_bar_favorite_button)).setImageResource(R.drawable.lib_ic_favorite);
            }
        }
    }

    protected void saveText() {
        // Template scroll positions are reset before saving so the next session starts at the top
        // of both lists.
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_TEMPLATE_POSITION", 0L);
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION", 0L);
        BitmapCache.clearBlurredBitmap();

        if (isOpenedFromAnotherApp) {
            returnEditedText();
        } else {
            MultiTextCookie cookie = multiTextEditor.getCookie();
            cookie.setHistory(cookieHistory.getItems());
            // Empty text produces no operation and no result; the activity still finishes.
            if (!(cookie.isEmptyText())) {
                Photo photo = PhotoHolder.getInstance().getPhoto(true);
                Operation operation = new Operation(18, cookie);
                Bitmap resultBitmap = multiTextEditor.getImageBitmap();

                try {
                    // One int per pixel: a 1080x720 bitmap needs 777,600 ints, about 3.1 MB, on
                    // top of the bitmap itself.
                    int[] pixels = new int[resultBitmap.getWidth() * resultBitmap.getHeight()];
                    resultBitmap.getPixels(pixels, 0, resultBitmap.getWidth(), 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
                    multiTextEditor.applyBitmapToAll(resultBitmap, pixels);
                    // In mask mode the photo itself is left untouched; the result is saved as a
                    // mask file instead.
                    if (!isMaskMode) {
                        photo.setBitmap(resultBitmap, pixels);
                    }
                } catch (Throwable ignored) {
                }

                if (!isMaskMode) {
                    // A position of -1 appends a new operation; any other value replaces the
                    // operation being re-edited at that position.
                    if (operationPosition == -1) {
                        ServiceLocator.getOperationsManager().addOperation(operation, resultBitmap);
                    } else {
                        ServiceLocator.getOperationsManager().updateOperationCopy(operationPosition, operation, resultBitmap);
                    }
                    // Each text cookie is stored so its style can be offered again later.
                    for (TextCookie textCookie : cookie.getTextCookies()) {
                        TextCookieStorage.getInstance().addCookie(textCookie);
                    }
                    onOperationApplied(operation.getType());
                    setResult(RESULT_OK);
                } else {
                    String filePath = FileIOTools.saveMask(resultBitmap);
                    // RESULT_OK is set only when the mask file path is non-empty; otherwise the
                    // caller gets the default result.
                    if (!TextUtils.isEmpty(filePath)) {
                        TextMaskStorage.getInstance().addUserMask(filePath);
                        setResult(RESULT_OK);
                    }
                    // The current photo bitmap is recached after the mask is saved.
                    BitmapCache.cloneBitmap(PhotoHolder.getInstance().getPhoto(true).getBitmap());
                }
            }
            finish();
        }
    }

    /**
     * Only landscape needs this; portrait returns without touching the layout.
     */
    protected void setBottomLayoutRule(boolean removeRule) {
        if (!ServiceLocator.checkLandscape()) {
            return;
        }

        // Fresh params drop any rule set before. With removeRule false, only bottom alignment is
        // kept; with true, the layout also sits left of the category panel (start-of as well where
        // RTL is supported) and above the recycler.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (removeRule) {
            if (LayoutUtils.supportsRtl()) {
                layoutParams.addRule(RelativeLayout.START_OF, R.id.all_categories_layout);
            }
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.all_categories_layout);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_recycler_view);
        }
        findViewById(R.id.linear_component_layout).setLayoutParams(layoutParams);
    }

    @Override
    public void onBackPressed2() {
        // Back closes the palette first by undoing the selection; only when the palette is hidden
        // does it hide the keyboard and return to text panel mode.
        if (optionsPanel.isPaletteVisible()) {
            multiTextEditor.undoSelected();
        } else {
            hideKeyboard();
            enterTextPanelMode();
        }
    }

    protected void showCategoryForType(int type) {
        showTextureList(type, TextureManager.getInstance().getCustomTextures(true, false), 12);
    }

    /**
     * With a secondary panel, the first hidden one of bubble, border color or bubble bar is shown,
     * then the alpha menu opens; otherwise the bottom bar is set up for fill, border or glow
     * opacity.
     */
    public void showColorMenu(boolean fromSwatch) {
        optionsPanel.setComponentVisible(true);
        miniatureLayout.setVisibility(View.VISIBLE);
        colorPickerLayout.setSelectionMode(fromSwatch);

        if (hasSecondaryPanel) {
            if (bubbleLayout.getVisibility() == View.INVISIBLE) {
                bubbleLayout.setVisibility(View.VISIBLE);
            } else if (glowLayout.getVisibility() == View.INVISIBLE) {
                glowLayout.setVisibility(View.VISIBLE);
            } else if (bubbleBar.getVisibility() == View.INVISIBLE) {
                selectSubstrateOption(R.id.substrate_fill_color);
                bubbleBar.setVisibility(View.VISIBLE);
            }
            openAlphaMenu();
        } else {
            boolean opacityActive = false;
            int opacityMenuId;
            int opacityProgress;
            boolean isGlowMenu;

            // When the multi-color category is hidden, the slider edits border transparency
            // instead of fill opacity.
            if (categoryLayout.getVisibility() == View.INVISIBLE) {
                categoryLayout.setVisibility(View.VISIBLE);
                if (findViewById(R.id.menu_category_multi_color).getVisibility() != View.VISIBLE) {
                    opacityActive = true;
                    opacityMenuId = R.id.menu_border_transparency;
                    opacityProgress = borderTransparency;
                } else {
                    // the fill opacity is only adjustable while no texture or gradient is applied
                    if (textureId == -1 && gradientId == -1) {
                        opacityActive = true;
                    }
                    opacityMenuId = R.id.menu_fill_color;
                    opacityProgress = fillOpacity;
                }
                isGlowMenu = false;
            } else if (activeMenu == 15) {
                opacityActive = true;
                opacityMenuId = R.id.menu_glow_color;
                opacityProgress = multiTextEditor.getGlowAlpha();
                isGlowMenu = true;
            } else {
                opacityActive = true;
                opacityMenuId = R.id.menu_fill_color;
                opacityProgress = fillOpacity;
                isGlowMenu = false;
            }

            showBottomBar(opacityActive, 50, opacityMenuId, opacityProgress, isGlowMenu, false, true);
        }
        setBottomLayoutRule(true);
    }

    public void showFillMenu() {
        activeMenu = 2;
        findViewById(R.id.menu_category_multi_color).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_category_browse).setVisibility(View.VISIBLE);
        charColors = null;
        if (multiTextEditor.isSelectedMultiColor()) {
            activeMenu = 3;
            selectCategoryIcon(R.id.menu_category_multi_color);
            showCategoryBar();
            // multicolor mode
            charColors = multiTextEditor.getCharColors();
            if (textureId != -1 || gradientId != -1) {
                multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
                gradientId = -1;
                textureId = -1;
            }
            multiTextEditor.setMultiColorMode(true);
            multiTextEditor.setCharColor(fillColor);
            showColorPicker(fillColor, charColorListener);
            showBottomBar(true, 50, R.id.menu_fill_color, fillOpacity, false,
                    false, true);
            showMultiColorHelp();
        } else if (textureId == -1 && gradientId == -1) {
            // выбрана заливка цветом
            selectCategoryIcon(R.id.menu_category_color);
            showCategoryBar();
            refreshBorderPanel();
            savedFillOpacity = fillOpacity;
            showBottomBar(true, 50, R.id.menu_fill_color, fillOpacity, false,
                    false, true);
        } else if (textureId != -1) {
            // выбрана текстура
            lastTextureId = textureId;
            if (TextureManager.isCustomTexture(textureId)
                    || TextureManager.isTextureAvailable(textureId)
                    || TextureManager.isInPurchasedPackRange(textureId)) {
                selectCategoryIcon(R.id.menu_category_browse);
                showTextureMenu(textureId);
                showBottomBar(true, 50, R.id.menu_fill_texture, textureOpacity, false,
                        false, false, true);
            } else {
                selectCategoryIcon(R.id.menu_category_texture);
                showCategoryForType(textureId);
                showBottomBar(true, 50, R.id.menu_fill_texture, textureOpacity, false, false);
            }
            optionsPanel.setComponentVisible(false);
            showCategoryBar();
            // texture from an installed pack
            int packId = TextureManager.getInstance().getPackIdForTexture(textureId);
            if (packId > 0 && ServiceLocator.getStoreRegistry().isPackInstalled(packId)) {
                setSelectedPackId(packId);
                showBottomBar(true, 50, R.id.menu_fill_texture, textureOpacity, false, false);
            }
            savedTextureOpacity = textureOpacity;
            multiTextEditor.setTexture(textureId);
            multiTextEditor.setTextureAlpha(textureAlpha);
        } else {
            // выбран градиент
            lastGradientId = gradientId;
            selectCategoryIcon(R.id.menu_category_gradient);
            optionsPanel.setComponentVisible(false);
            selectTexture(gradientId);
            showCategoryBar();
            savedGradientOpacity = gradientOpacity;
            showBottomBar(true, 50, R.id.menu_fill_gradient, gradientOpacity, false,
                    false);
            multiTextEditor.setGradientId(gradientId);
            multiTextEditor.setGradientAlpha(gradientAlpha);
        }
    }

    protected void showTextureMenu(int selectedTextureId) {
        showTextureList(selectedTextureId, TextureManager.getInstance().getCustomTextures(
                false, true), 2);
        miniatureAdapter.setFilterSettingsVisible(true);
    }

    protected void setPanelVisible(boolean enabled) {
        hideTextEditing(enabled, false);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 117 is handled whatever the resultCode: permission is re-checked on return, and
        // the dialog is shown again while storage access is still missing.
        if (requestCode == 117) {
            if (!AppFeatures.hasStoragePermission()) {
                showPermissionDialog();
            } else {
                // The image is reloaded only when the activity was opened with the EDIT_TEXT
                // action; other entry points are left as they are.
                if ("com.ixlevia.photostudio.action.EDIT_TEXT".equals(getIntent().getAction())) {
                    loadImageFromIntent();
                }
            }
        } else {
            if (resultCode == RESULT_OK) {
                if (requestCode == 130) {
                    if (data != null) {
                        List<PhotoPath> pathList = data.getParcelableArrayListExtra("SELECTED_PHOTOS_URL_LIST_KEY");
                        // A multi-select picker may return its items only as ClipData, with no
                        // list extra. The list is rebuilt from it only when the extra is absent,
                        // so an explicit list always wins.
                        if (LayoutUtils.supportsClipData() && pathList == null && data.getClipData() != null) {
                            ClipData clipData = data.getClipData();
                            int itemsCount = clipData.getItemCount();
                            pathList = new ArrayList<>();
                            for (int i = 0; i < itemsCount; i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                // ClipData items can carry text or an intent instead of a URI;
                                // such items are skipped, so the rebuilt list may be shorter than
                                // itemsCount, or empty.
                                if (item.getUri() != null) {
                                    pathList.add(PhotoPath.create(MediaPathResolver.getFilePath(this, item.getUri()), item.getUri().toString()));
                                }
                            }
                        }

                        Uri uri = data.getData();
                        // Only the first selected item becomes the texture. With no list, or an
                        // empty one, the single result URI from getData() is used instead.
                        String path = MediaPathResolver.getFilePath(this, pathList != null && pathList.size() > 0 ? Uri.parse(pathList.get(0).getPath()) : uri);
                        // The new custom texture id replaces any current texture before it is
                        // loaded, marked as used and applied, so the editor and menu both show the
                        // new id.
                        textureId = TextureManager.getInstance().saveCustomTexture(path);
                        TextureManager.getInstance().getTexture(textureId).getBitmap();
                        TextureManager.markAsUsed(textureId);
                        multiTextEditor.setTexture(textureId);
                        multiTextEditor.setTextureAlpha(textureAlpha);

                        showTextureMenu(textureId);
                        showCategoryBar();
                        // The options bar is shown only when saveCustomTexture returned a real id;
                        // -1 means no texture was stored.
                        showBottomBar(textureId != -1, 50, R.id.menu_fill_texture,
                                textureOpacity, false, true, false, true);
                    }
                } else if (requestCode == 33) {
                    // The downloaded-pack branch runs only when loadDefaultFont() succeeds;
                    // otherwise the saved custom font is restored instead.
                    if (loadDefaultFont()) {
                        boolean downloadedPack = false;
                        // A missing extras bundle keeps the previous lastDownloadedPackId. A
                        // bundle without the key yields 0, not -1, so it passes the next check but
                        // is dropped later by the downloadedPackId > 0 test.
                        if (data.getExtras() != null) {
                            lastDownloadedPackId = data.getExtras().getInt("LAST_DOWNLOADED_PACK_ID", 0);
                        }
                        // A pack counts as newly downloaded only when its id differs from the one
                        // already tracked, so returning with the same id does not switch the font
                        // list again.
                        if (lastDownloadedPackId != -1 && downloadedPackId != lastDownloadedPackId) {
                            downloadedPackId = lastDownloadedPackId;
                            downloadedPack = true;
                        }
                        if (downloadedPackId > 0) {
                            final Pack pack = ServiceLocator.getStoreRegistry().getPack(downloadedPackId);
                            // A pack that is known but not installed resets the font list to the
                            // default and leaves favorite mode; a null pack falls through to the
                            // downloadedPack branch.
                            if (pack != null && !pack.isDownloading()) {
                                downloadedPackId = 0;
                                favoriteMode = false;
                                showFontList(0);
                            } else if (downloadedPack) {
                                favoriteMode = true;
                                showFontList(downloadedPackId);
                            }
                        } else {
                            showFontList(0);
                        }
                    } else {
                        // load font from customFonts
                        CustomFont customFont = customFonts.elementAt(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FONT"));
                        multiTextEditor.setFont(customFont.getTypeface());
                        multiTextEditor.setFontId(customFont.getItemId());
                        // Extension font packs are listed only when the current text contains
                        // Cyrillic; otherwise the base font items are shown with an empty
                        // extension list.
                        List extensionPacks = multiTextEditor.getTextComponent().hasCyrillicText() ? ServiceLocator.getStartup().getFavoriteIds() : Collections.emptyList();
                        FontAdapter adapter = new FontAdapter(this, multiTextEditor.getTextComponent().getPreviewText(), ServiceLocator.getStartup().getFontsByIds(0, extensionPacks), multiTextEditor.getFontId(), true);
                        setBottomAdapter(adapter);
                        // Scrolling to the adapter's selected position keeps the restored font in
                        // view. currentFontId is captured afterwards so a later back press can
                        // restore it.
                        fontRecyclerView.scrollToPosition(adapter.getSelectedPosition());
                        currentFontId = multiTextEditor.getFontId();
                        boolean favoriteChecked = customFont.isFavorite();
                        setupScrollBar(50, R.id.menu_text_scale, textScaleProgress, favoriteChecked);

                        // A font from a pack (packId > 0) switches the list to that pack after the
                        // default list is set up.
                        if (customFont.getVariant() > 0) {
                            showFontList(customFont.getVariant());
                        }
                    }
                } else if (requestCode == 300 || requestCode == 1200) {
                    // Results 300 and 1200 act only when there are extras that are not empty. A
                    // missing pack id reads as 0, which then has to pass both the availability and
                    // installed checks.
                    if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
                        int packId = data.getExtras().getInt("LAST_DOWNLOADED_PACK_ID", 0);
                        if (ServiceLocator.getStoreRegistry().checkPackState(packId, 5) && ServiceLocator.getStoreRegistry().isPackInstalled(packId)) {
                            setSelectedPackId(packId);
                            showBottomBar(true, 50, R.id.menu_fill_texture, textureOpacity, false,
                                    false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back-press handling is a priority chain: only the first matching state is unwound per
        // press, so the order of these branches decides which panel closes first.
        if (maskMoveMode) {
            hideTextEditing(false, true);
        } else if (textureMoveMode) {
            exitTextureMoveMode(true);
        } else if (isBubbleMode) {
            // In bubble mode the gradient list goes back to the border gradient when the border
            // menu (11) is active, and to the fill gradient otherwise.
            showTextureList(activeMenu == 11 ? borderGradientId : gradientId);
        } else if (colorPickerLayout.isSelectionMode()) {
            showColorMenu(false);
        } else if (hasPendingHelp()) {
            hideHelp();
        } else if (favoriteMode && editorMode == 4) {
            favoriteMode = false;
            downloadedPackId = 0;
            showFontList(0);
        } else if (isBorderMode) {
            restoreColorSelection();
        } else if (activeMenu == 2) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.hidePalette();
                boolean noFill = textureId == -1 && gradientId == -1;

                showBottomBar(noFill, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
                return;
            }
            activeMenu = 0;
            hideEditorPanels();
            showTextEditorMenu();
            setMiniatureVisible(true);
            resetPanelState();
            showBottomBar(false, 0, 0, 0, false, false);
        } else if (activeMenu == 3) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.hidePalette();
                boolean noFill = textureId == -1 && gradientId == -1;

                showBottomBar(noFill, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
                return;
            }
            activeMenu = 0;
            // Leaving the multicolor fill menu (3) must also turn multicolor mode off; the plain
            // fill menu (2) has no such step.
            multiTextEditor.setMultiColorMode(false);
            hideEditorPanels();
            showTextEditorMenu();
            setMiniatureVisible(true);
            resetPanelState();
            showBottomBar(false, 0, 0, 0, false, false);
        } else if (activeMenu == 10 || activeMenu == 11) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.hidePalette();
                showBottomBar(true, 50, R.id.menu_border_transparency,
                        borderTransparency, false, false, true);
                return;
            } else if (optionsPanel.isComponentVisible()) {
                updateMiniatureSize();
                multiTextEditor.undoSelected();
                optionsPanel.setComponentVisible(false);
                hideEditorPanels();
                resetPanelState();
                showBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
                showBorderMenuItems();
                return;
            }
            // A visible border options layout means a sub-panel is open, so back returns to the
            // border menu items. Otherwise the border menu closes fully to the main menu.
            if (categoryLayout.getVisibility() == View.VISIBLE) {
                isBorderMode = false;
                resetPanelState();
                hideEditorPanels();
                updateMiniatureSize();
                multiTextEditor.undoSelected();
                showBorderMenuItems();
                showBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
            } else {
                activeMenu = 0;
                showTextEditorMenu();
                setMiniatureVisible(true);
                resetPanelState();
                showBottomBar(false, 0, 0, 0, false, false);
                resetSelectedImage();
                borderMenuLayout.setVisibility(View.GONE);
            }
        } else if (hasSecondaryPanel) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.hidePalette();
                openAlphaMenu();
                return;
            } else if (glowLayout.getVisibility() == View.VISIBLE) {
                // Leaving the bubble glow panel resets glow color and alpha to the saved resource
                // and level values. The glow size level is stored as a percent, so 50 gives a size
                // of 0.5.
                if (!optionsPanel.isComponentVisible()) {
                    activeMenu = 6;
                    glowLayout.setVisibility(View.GONE);
                    bubbleGlowColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
                    multiTextEditor.setBubbleGlowColor(bubbleGlowColor);
                    bubbleGlowAlpha = progressToActualValue(bubbleGlowOpacity);
                    multiTextEditor.setBubbleGlowAlpha(bubbleGlowAlpha);
                    multiTextEditor.setBubbleGlowSize(bubbleGlowSizeLevel / 100.0f);
                    showBubbleEditor();
                    return;

                } else {
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    // Closing the glow color picker restores the saved glow color but keeps the
                    // glow layout, and reshows the size bar scaled back to 0..100.
                    multiTextEditor.setBubbleGlowColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
                    multiTextEditor.setGlowAlpha(bubbleGlowOpacity);
                    showBottomBar(true, 50, R.id.menu_glow_size,
                            Math.round(multiTextEditor.getBubbleGlowSize() * 100), true, false);
                    multiTextEditor.undoSelected();
                    return;
                }
            } else if (bubbleLayout.getVisibility() == View.VISIBLE) {
                if (!optionsPanel.isComponentVisible()) {
                    bubbleLayout.setVisibility(View.GONE);
                    showSubstrateOptions();
                    hasSecondaryPanel = false;
                    activeMenu = 4;
                    return;
                } else {
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    // Menu 8 is the bubble border color. Its saved size level is divided by 5, so
                    // the default 50 gives a border size of 10.
                    if (activeMenu == 8) {
                        bubbleBorderColor = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_BORDER_COLOR");
                        multiTextEditor.setBubbleBorderColor(bubbleBorderColor);
                        multiTextEditor.setBubbleBorderSize(bubbleBorderLevel / 5.0f);
                    } else {
                        // Other bubble menus restore the fill color as opaque, with alpha taken
                        // from the saved percentage, e.g. 100% gives 255.
                        bubbleColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_COLOR"));
                        multiTextEditor.setBubbleColor(bubbleColor);
                        bubbleColorAlpha = progressToActualValue(bubbleColorLevel);
                        multiTextEditor.setBubbleColorAlpha(bubbleColorAlpha);
                    }
                    activeMenu = 6;
                    showBottomBar(false, 0, 0, 0, true, false);
                    multiTextEditor.undoSelected();
                    return;
                }
            } else {
                hasSecondaryPanel = false;
                activeMenu = 4;
                if (optionsPanel.isComponentVisible()) {
                    backgroundColor = toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
                    multiTextEditor.setBackgroundColor(backgroundColor);
                    // Substrate opacity is rolled back only when it changed since the panel
                    // opened, which avoids an extra setOpacity call.
                    if (savedOpacityLevel != substrateOpacity) {
                        substrateOpacity = savedOpacityLevel;
                        substrateAlpha = progressToActualValue(substrateOpacity);
                        multiTextEditor.setOpacity(substrateAlpha);
                    }
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    showBottomBar(false, 0, 0, 0, true, false);
                    multiTextEditor.undoSelected();
                }
                if (bubbleBar.getVisibility() == View.VISIBLE) {
                    resetPanelState();
                    hideMainOptions();
                    multiTextEditor.undoSelected();
                }
                showSubstrateOptions();
            }
        } else if (backgroundLayout.getVisibility() == View.VISIBLE) {
            // Without a substrate before editing, leaving the background screen clears it to fully
            // opaque, color 0 and no shape; otherwise the saved draw state is restored.
            if (!hadSubstrate) {
                multiTextEditor.setOpacity(100);
                multiTextEditor.setBackgroundColor(0);
                multiTextEditor.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
            } else {
                restoreSubstrateSettings();
            }
            // Borders stay disabled while vertical alignment is set.
            setBorderEnabled(!hasVerticalAlign);
            hideSubstrateOptions();
            resetSelectedImage();
            showTextEditorMenu();
            setMiniatureVisible(true);
        } else if (activeMenu == 15) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.hidePalette();
                showBottomBar(true, 50, R.id.menu_glow_color,
                        multiTextEditor.getGlowAlpha(), true, false, true);
                return;
            } else if (!optionsPanel.isComponentVisible()) {
                return;
            }
            optionsPanel.getSwatchView().clearPendingIndex();
            optionsPanel.setComponentVisible(false);
            multiTextEditor.undoSelected();
            updateMiniatureSize();
            glowLayout.setVisibility(View.VISIBLE);
            activeMenu = 14;
            glowColorView.setSelected(false);
            glowSizeView.setSelected(true);
            showBottomBar(true, 50, R.id.menu_glow_size,
                    multiTextEditor.getGlowSize(), true, false);
        } else if (activeMenu == 14) {
            activeMenu = 0;
            // Leaving glow size mode reapplies the glow color and level saved on entry, which
            // undoes changes made in the panel.
            applyGlowSize(fontSizeIndex, glowAlpha);
        } else if (lineSpacingMode) {
            resetLineSpacing();
            disableMirrorMode();
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 19) {
            resetLetterSpacing();
            resetMenuSelection();
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 20) {
            restoreLastCookie();
            disableMirrorMoveMode();
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 12) {
            // Shadow settings saved on entry to menu 12 are written back before the panel hides,
            // so cancelling discards changes.
            multiTextEditor.setShadowRadius(savedShadowRadius);
            multiTextEditor.setShadowAlpha(savedShadowAlpha);
            multiTextEditor.setSelectedOffset(savedShadowOffsetX, savedShadowOffsetY);
            multiTextEditor.setLampVisibility(false);
            activeMenu = 0;
            shadowLayout.setVisibility(View.GONE);
            setMiniatureVisible(true);
            showBottomBar(false, 0, 0, 0, false, false);
            showOverlay();
            restoreTextOptions();
        } else if (menuRecyclerView.getVisibility() == View.VISIBLE
                && menuRecyclerView.getAdapter() instanceof MiniatureAdapter) {
            MiniatureAdapter adapter = (MiniatureAdapter) menuRecyclerView.getAdapter();
            // Adapter mode 21 commits the text attributes before resetting the menu. Mode 19 only
            // hides the panel; other modes restore the saved substrate item.
            if (adapter.getMode() == 21) {
                applyTextAttributes();
                restoreTextOptions();
                showTextEditorMenu();
            } else if (adapter.getMode() == 19) {
                setPanelVisible(false);
            } else {
                savedMenuCategory = savedSubstrateItemId;
                restoreSubstrateSettings();
                showSubstrateOptions();
            }
        } else if (optionsPanel.isComponentVisible()) {
            // With only the color component open, back drops the selection and returns to the main
            // menu; with the palette open it just closes the palette.
            if (!optionsPanel.isPaletteVisible()) {
                activeMenu = 0;
                optionsPanel.getSwatchView().clearPendingIndex();
                multiTextEditor.undoSelected();
                multiTextEditor.invalidate();
                showTextEditorMenu();
                setMiniatureVisible(true);
                resetPanelState();
                showBottomBar(false, 0, 0, 0, false, false);
            } else {
                optionsPanel.hidePalette();
                showBottomBar(true, 50, R.id.menu_fill_color, fillOpacity, false, false);
            }
        } else if (!isPathTextMenu()) {
            if (multiTextEditor != null) {
                // Open style or ready-text dialogs are closed before anything else, and each
                // consumes the back press.
                if (getSupportFragmentManager().findFragmentByTag("TextStylesDialog") != null) {
                    TextStylesFragment dialog = (TextStylesFragment) getSupportFragmentManager().findFragmentByTag("TextStylesDialog");
                    dialog.dismiss();
                    onBack(dialog.isBackToEdit());
                    return;
                }
                if (getSupportFragmentManager().findFragmentByTag("ReadyTextDialog") != null) {
                    ReadyTextDialogFragment dialog = (ReadyTextDialogFragment) getSupportFragmentManager().findFragmentByTag("ReadyTextDialog");
                    dialog.dismissDialog();
                    onCloseRequested();
                    return;
                }
                if (editorMode == 2 || editorMode == 4) {
                    // Leaving the font menu reverts to the font chosen on entry when the selection
                    // changed.
                    if (editorMode == 4 && multiTextEditor.getFontId() != currentFontId) {
                        selectFontById(currentFontId);
                    }
                    enterTextPanelMode();
                    return;
                }
                if (multiTextEditor.hasAnyText()) {
                    if (editorMode == 0) {
                        // In plain edit mode an editor left empty is removed. The delete button
                        // stays only while more than one text view remains.
                        if (multiTextEditor.getText().isEmpty()) {
                            multiTextEditor.removeLastEditor();
                            setDeleteButtonVisible(multiTextEditor.getTextViewsCount() > 1);
                        }
                        enterTextPanelMode();
                    } else {
                        showExitConfirmDialog();
                    }
                    return;
                }
                // super.onBackPressed() is reached only when no text exists: the template state is
                // restored and the keyboard hidden before the activity closes.
                restoreTemplateState();
                hideKeyboard();
            }
            super.onBackPressed();
        } else {
            // When the background is dirty, back closes the path menu and returns to the texture
            // category at curveIndex instead of exiting.
            setPathMenuVisible(false);
            showTextPathList(curveIndex);
            showBottomBar(false, 0, 0, 0, true, false);
        }
    }

    /**
     * Branches that fully handle their click return early. The others only set up the slider
     * (visibility, max, kind, start value, switch and background flags) and fall through to the
     * shared showBottomBar call at the end.
     */
    @Override
    public void onClick(View v) {
        // Defaults give a hidden slider with no range, used by any branch that leaves them
        // unchanged.
        boolean visible = false;
        int type = 0;
        int max = 0;
        boolean enableBackground = false;
        boolean enableSwitchButton = false;
        int newProgress = 0;

        // The picker, cross and apply buttons are checked before the menu ids, because in color
        // selection mode cross and apply must close the picker rather than act as the general
        // cancel or apply further down.
        if (v.getId() == R.id.bottom_bar_color_picker) {
            showColorPickerPanel();
            return;
        }
        if (v.getId() == R.id.bottom_bar_cross_button && colorPickerLayout.isSelectionMode()) {
            showColorMenu(false);
            return;
        }
        if (v.getId() == R.id.bottom_bar_apply_button && colorPickerLayout.isSelectionMode()) {
            // The picked color is applied before the color menu is restored, so the menu opens
            // with the new value.
            setPickerColor(colorPickerLayout.getColor());
            showColorMenu(true);
            return;
        }
        // if we pressed the Texture bottom menu
        if (v.getId() == R.id.menu_category_texture) {
            // Menu 11 reuses the texture, color and gradient category buttons as plain category
            // switches. The full fill setup below runs only outside that menu.
            if (activeMenu == 11) {
                selectTextureCategory();
                return;
            }
            isBubbleMode = false;
            activeMenu = 2;
            // If the selected text is mirrored, multi-color mode is turned off and the texture and
            // gradient ids are re-read from the editor, so the fields match what is drawn. The
            // color, gradient and browse branches repeat this step.
            if (multiTextEditor.isSelectedMirrorMode()) {
                multiTextEditor.setMultiColorMode(false);
                textureId = multiTextEditor.getTextureId();
                gradientId = multiTextEditor.getGradientId();
            }
            optionsPanel.setComponentVisible(false);
            selectCategoryIcon(v.getId());

            int packId;
            showCategoryForType(textureId);

            // Look up the pack only for textures outside the custom, available and purchased ranges
            if (!TextureManager.isCustomTexture(textureId) &&
                    !TextureManager.isTextureAvailable(textureId) &&
                    !TextureManager.isInPurchasedPackRange(textureId)) {
                packId = TextureManager.getInstance().getPackIdForTexture(textureId);
                if (packId > 0 && ServiceLocator.getStoreRegistry().isPackInstalled(packId)) {
                    setSelectedPackId(packId);
                }
            }
            showCategoryBar();

            // -1 means no texture. The texture and its alpha are pushed to the editor only for a
            // real id, and the slider is shown only in that case.
            if (textureId != -1) {
                multiTextEditor.setTexture(textureId);
                multiTextEditor.setTextureAlpha(textureAlpha);
            }

            visible = textureId != -1;
            max = 50;
            type = R.id.menu_fill_texture;
            // The texture slider is seeded from textureOpacity, not textureAlpha. The browse and
            // texture menu paths below do the same.
            newProgress = textureOpacity;
            enableBackground = true;
        } else if (v.getId() == R.id.bottom_bar_cross_button) {
            handleBackAction();
            return;
        } else if (v.getId() == R.id.menu_border_color) {
            showFontOptions();
            return;
        } else if (v.getId() == R.id.bottom_bar_apply_button) {
            confirmMenuSelection();
            return;
        } else if (v.getId() == R.id.menu_border_size) {
            int progress;
            // In menu 8 the slider edits the bubble border, with its value mapped through
            // onSizeChanged. Otherwise it edits the text border, and currentSize is synced to
            // borderSize.
            if (activeMenu == 8) {
                type = R.id.menu_border_size;
                progress = fromNormalizedSize(multiTextEditor.getBubbleBorderSize());
            } else {
                progress = borderSize;
                currentSize = borderSize;
                type = R.id.menu_border_size;
            }
            visible = true;
            max = 50;
            newProgress = progress;
            enableSwitchButton = true;
            // if we pressed the color menu button
        } else if (v.getId() == R.id.menu_category_color) {
            if (activeMenu == 11) {
                selectColorCategory();
                return;
            }
            activeMenu = 2;
            if (multiTextEditor.isSelectedMirrorMode()) {
                multiTextEditor.setMultiColorMode(false);
                textureId = multiTextEditor.getTextureId();
                gradientId = multiTextEditor.getGradientId();
            }
            // The per-character colors are copied out before the color panel is rebuilt, so the
            // panel reflects the current text.
            charColors = multiTextEditor.getCharColors();
            selectCategoryIcon(v.getId());
            RecyclerViewHelper.resetLinearList(menuRecyclerView);
            refreshBorderPanel();
            // The fill color slider shows only when neither a texture nor a gradient is set.
            // Either of those overrides a plain fill.
            showBottomBar(textureId == -1 && gradientId == -1, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
            return;
        } else if (v.getId() == R.id.menu_category_multi_color) {
            activeMenu = 3;
            selectCategoryIcon(R.id.menu_category_multi_color);
            RecyclerViewHelper.resetLinearList(menuRecyclerView);
            // Multi-color clears texture and gradient first. Because of that, the visible argument
            // passed to showBottomBar below is always true.
            gradientId = -1;
            textureId = -1;
            multiTextEditor.setMultiColorMode(true);
            // The fill alpha is merged into the text color before per-character coloring starts,
            // so characters keep the current opacity.
            multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, multiTextEditor.getTextColor()));
            multiTextEditor.setCharColor(fillColor);
            showColorPicker(fillColor, charColorListener);
            showBottomBar(textureId == -1 && gradientId == -1, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
            showMultiColorHelp();
            return;
        } else if (v.getId() == R.id.menu_category_gradient) {
            if (activeMenu == 11) {
                selectGradientCategory();
                return;
            }
            isBubbleMode = false;
            activeMenu = 2;
            if (multiTextEditor.isSelectedMirrorMode()) {
                multiTextEditor.setMultiColorMode(false);
                textureId = multiTextEditor.getTextureId();
                gradientId = multiTextEditor.getGradientId();
            }
            optionsPanel.setComponentVisible(false);
            selectCategoryIcon(v.getId());
            selectTexture(gradientId);
            showCategoryBar();

            if (gradientId != -1) {
                multiTextEditor.setGradientId(gradientId);
                multiTextEditor.setGradientAlpha(gradientAlpha);
            }
            visible = gradientId != -1;
            max = 50;
            type = R.id.menu_fill_gradient;
            newProgress = gradientOpacity;
            enableBackground = true;
        } else if (v.getId() == R.id.menu_category_browse) {
            isBubbleMode = false;
            activeMenu = 2;
            if (multiTextEditor.isSelectedMirrorMode()) {
                multiTextEditor.setMultiColorMode(false);
                textureId = multiTextEditor.getTextureId();
                gradientId = multiTextEditor.getGradientId();
            }
            optionsPanel.setComponentVisible(false);
            selectCategoryIcon(v.getId());
            showTextureMenu(textureId);
            int packId;

            // This test is the inverse of the one in the texture branch. Here the pack is
            // preselected for custom, available or purchased textures. The longer showBottomBar
            // form is used when no installed pack matches.
            if (TextureManager.isCustomTexture(textureId) ||
                    TextureManager.isTextureAvailable(textureId) ||
                    TextureManager.isInPurchasedPackRange(textureId)) {
                packId = TextureManager.getInstance().getPackIdForTexture(textureId);
                if (packId > 0 && ServiceLocator.getStoreRegistry().isPackInstalled(packId)) {
                    setSelectedPackId(packId);
                    showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, textureOpacity, false, true);
                } else {
                    showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, textureOpacity, false, true, false, true);
                }
            } else {
                showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, textureOpacity, false, true, false, true);
            }
            showCategoryBar();

            if (textureId != -1) {
                multiTextEditor.setTexture(textureId);
                multiTextEditor.setTextureAlpha(textureAlpha);
            }
            return;
        } else if (v.getId() == R.id.substrate_fill_color) {
            showSubstrateColorOptions();
            return;
        } else if (v.getId() == R.id.substrate_fill_texture) {
            showSubstrateTextureOptions();
            return;
        } else if (v.getId() == R.id.substrate_fill_blur) {
            drawType = DrawFigureBgHelper.DrawType.BLUR;
            showSubstrateBlurOptions();
            return;
        } else if (v.getId() == R.id.menu_zero_angle) {
            // Stroke and fill mode changes each save an undo state right away, because they do not
            // go through the slider.
            applyStrokeMode();
            saveUndoState();
            return;
        } else if (v.getId() == R.id.menu_straight_angle) {
            applyFillMode();
            saveUndoState();
            return;
        } else if (v.getId() == R.id.menu_text_path_h_offset) {
            // The three path buttons act as a radio group. Each clears the other two before
            // selecting itself, and the slider is seeded from alignmentValue, pathScale or
            // pathRadius.
            findViewById(R.id.menu_text_path_v_position).setSelected(false);
            findViewById(R.id.menu_path_text_size).setSelected(false);
            v.setSelected(true);
            type = R.id.menu_text_path_h_offset;
            newProgress = alignmentValue;
            max = 50;
            visible = true;
            enableSwitchButton = true;
        } else if (v.getId() == R.id.menu_text_path_v_position) {
            findViewById(R.id.menu_text_path_h_offset).setSelected(false);
            findViewById(R.id.menu_path_text_size).setSelected(false);
            v.setSelected(true);
            type = R.id.menu_text_path_v_position;
            newProgress = pathScale;
            max = 50;
            visible = true;
            enableSwitchButton = true;
        } else if (v.getId() == R.id.menu_path_text_size) {
            findViewById(R.id.menu_text_path_v_position).setSelected(false);
            findViewById(R.id.menu_text_path_h_offset).setSelected(false);
            v.setSelected(true);
            type = R.id.menu_path_text_size;
            newProgress = pathRadius;
            max = 50;
            visible = true;
            enableSwitchButton = true;
        } else if (v.getId() == R.id.menu_glow_size) {
            glowColorView.setSelected(false);
            glowSizeView.setSelected(true);
            int progress;
            // Bubble glow size is a fraction, so it is scaled to a percent. For example, 0.25
            // becomes 25. Text glow size is already an int progress.
            if (activeMenu == 9) {
                type = R.id.menu_glow_size;
                progress = Math.round(multiTextEditor.getBubbleGlowSize() * 100.0F);
            } else {
                progress = multiTextEditor.getGlowSize();
                type = R.id.menu_glow_size;
            }
            visible = true;
            max = 50;
            newProgress = progress;
            enableSwitchButton = true;
        } else if (v.getId() == R.id.menu_glow_color) {
            // Switch options panels
            if (isMaskMode) {
                glowColorView.setSelected(true);
                glowSizeView.setSelected(false);
            } else {
                updateMiniatureWidth();
                ColorSwatchView swatch = optionsPanel.getSwatchView();
                swatch.setBorderPicker(false);
                // Menu 9 is the bubble glow menu. It keeps activeMenu as it is, while text glow
                // switches activeMenu to 15 and hides the border color row.
                if (activeMenu == 9) {
                    swatch.setSelectedColor(multiTextEditor.getBubbleGlowColor());
                    swatch.setColorListener(bubbleGlowColorListener);
                } else {
                    activeMenu = 15;
                    glowColorView.setSelected(true);
                    glowSizeView.setSelected(false);
                    swatch.setSelectedColor(glowColor);
                    swatch.setColorListener(glowColorListener);
                    glowLayout.setVisibility(View.GONE);
                }
                optionsPanel.setComponentVisible(true);
                optionsPanel.scrollToFocus();
            }

            if (activeMenu == 9) {
                // Bubble glow alpha is stored as 0 to 255 and shown as a percent. Text glow alpha
                // is passed to the slider as is.
                showBottomBar(true, 50, R.id.menu_glow_color, alphaToPercent(multiTextEditor.getBubbleGlowAlpha()), true, false, true);
            } else {
                showBottomBar(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), !isMaskMode, false, !isMaskMode);
            }
            return;
        } else if (v.getId() == R.id.menu_shadow_radius) {
            findViewById(R.id.menu_shadow_alpha).setSelected(false);
            findViewById(R.id.menu_shadow_radius).setSelected(true);
            visible = true;
            type = R.id.menu_shadow_radius;
            max = 50;
            newProgress = multiTextEditor.getShadowRadius();
            enableSwitchButton = true;
        } else if (v.getId() == R.id.menu_shadow_alpha) {
            findViewById(R.id.menu_shadow_alpha).setSelected(true);
            findViewById(R.id.menu_shadow_radius).setSelected(false);
            visible = true;
            type = R.id.menu_shadow_alpha;
            max = 50;
            newProgress = alphaToPercent(multiTextEditor.getShadowAlpha());
            enableSwitchButton = true;
        } else if (v.getId() == R.id.bottom_bar_forward_button) {
            // Forward in mode 1 goes to the styles dialog only on the first run outside mask mode.
            // Otherwise, and in modes 2 and 4, it goes straight to the text panel. Any other mode
            // ignores the button.
            if (editorMode == 1) {
                hideKeyboard();
                if (isMaskMode || !isFirstRun) {
                    enterTextPanelMode();
                    return;
                } else {
                    showTextStylesDialog();
                    return;
                }
            } else if (editorMode == 4 || editorMode == 2) {
                enterTextPanelMode();
                return;
            }
            return;
        } else if (v.getId() == R.id.button_download_more) {
            // Clearing the last downloaded pack before the delayed action means a later download
            // is not mistaken for an earlier one.
            lastDownloadedPackId = -1;
            scheduleDelayedAction(500, 33);
            return;
        } else if (v.getId() == R.id.text_editor_vertical_text) {
            // Vertical mode is toggled with the flip flag. Undo is saved before the panels are
            // updated.
            boolean isFlipped = !multiTextEditor.isSelectedFlipped();
            multiTextEditor.setVerticalModeEnabled(isFlipped);
            saveUndoState();

            if (verticalTextButton != null) {
                verticalTextButton.setSelected(isFlipped);
            }
            // Letter spacing is disabled for vertical text. For horizontal text it is enabled only
            // when the text has no Arabic characters. Input visibility then follows the lock
            // state.
            if (isFlipped) {
                applyGradientMode();
                updateAlignmentItem(false);
                setEnabled(true);
                updateLetterSpacingOptions(false);
            } else {
                updateAlignmentItem(multiTextEditor.isSelectedLocked() && !multiTextEditor.isSelectedFlipped());
                setEnabled(multiTextEditor.isSelectedLocked());
                updateLetterSpacingOptions(!multiTextEditor.getTextComponent().hasArabicText());
            }
            return;
        } else if (v.getId() == R.id.bottom_bar_favorite_button) {
            toggleFontFavorite(multiTextEditor.getFontId());
            // exit mode if favorites disabled
            if (downloadedPackId == -17 && !ServiceLocator.getStartup().isLoaded()) {
                favoriteMode = false;
                downloadedPackId = 0;
            }
            showFontList(downloadedPackId);
            return;
        } else if (v.getId() == R.id.bottom_bar_add_button) {
            // While the options panel is open, the add button refreshes the text panel instead of
            // adding anything.
            if (optionsPanel.isComponentVisible()) {
                refreshTextPanel();
                return;
            }
            if (editorMode == 4) {
                openAddFontDialog();
            } else {
                // Both template positions are reset to 0 so the style list opens at the start
                // after the new text is created.
                ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_TEMPLATE_POSITION", 0L);
                ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION", 0L);

                multiTextEditor.addEditor(new ActionListener() {
                    @Override
                    public void onAction() {
                        showTextStyleList();
                    }
                }, true);
                setDeleteButtonVisible(true);
            }
            return;
        } else if (v.getId() == R.id.substrate_simple) {
            showSubstrateList(savedMenuCategory);
            simpleSubstrateView.setSelected(true);
            svgSubstrateView.setSelected(false);
            return;
        } else if (v.getId() == R.id.substrate_svg) {
            showSvgList(bubbleId);
            simpleSubstrateView.setSelected(false);
            svgSubstrateView.setSelected(true);
            return;
        } else if (v.getId() == R.id.menu_bubble_color) {
            showBubbleColorOptions();
            return;
        } else if (v.getId() == R.id.menu_bubble_border) {
            showBubbleBorderOptions();
            return;
        } else if (v.getId() == R.id.menu_bubble_glow) {
            showBubbleGlowOptions();
            return;
        } else if (v.getId() == R.id.menu_flip_horizontal) {
            // The flip buttons mean different things per mode. With glow they flip the text path
            // and force a redraw. In align mode they toggle the mask flip. Otherwise horizontal
            // flips the selection, while vertical calls cancelSelectedEdit.
            if (textPathMode) {
                multiTextEditor.getTextComponent().getTextPathDetails().setFlipHorizontal(!multiTextEditor.getTextComponent().getTextPathDetails().isFlipHorizontal());
                multiTextEditor.invalidate();
            } else if (maskMoveMode) {
                multiTextEditor.setMaskFlipH(!multiTextEditor.isSelectedMirrored());
            } else {
                multiTextEditor.flipSelectedHorizontal();
            }
            return;
        } else if (v.getId() == R.id.menu_flip_vertical) {
            if (textPathMode) {
                multiTextEditor.getTextComponent().getTextPathDetails().setFlipVertical(!multiTextEditor.getTextComponent().getTextPathDetails().isFlipVertical());
                multiTextEditor.invalidate();
            } else if (maskMoveMode) {
                multiTextEditor.setMaskFlipV(!multiTextEditor.isSelectedMasked());
            } else {
                multiTextEditor.cancelSelectedEdit();
            }
            return;
        } else if (v.getId() == R.id.text_menu_flip_horizontal) {
            multiTextEditor.setFlipHorizontal(!multiTextEditor.isSelectedRotated());
            return;
        } else if (v.getId() == R.id.text_menu_flip_vertical) {
            multiTextEditor.setFlipVertical(!multiTextEditor.isSelectedShadowed());
            return;
        } else if (v.getId() == R.id.change_button) {
            toggleTextEditing();
            return;
        } else if (v.getId() == R.id.bottom_bar_undo) {
            undo();
            return;
        } else if (v.getId() == R.id.bottom_bar_redo) {
            redo();
            return;
        } else if (v.getId() == R.id.help_layout) {
            hideHelp();
            return;
        } else if (v.getId() == R.id.bottom_bar_menu) {
            // After the texture menu finishes, a custom texture is swapped for the first built-in
            // id. This assumes getTextureIds() is not empty.
            TextureManager.showTextureMenu(v, this, textureId, new TextureManager.Callback() {
                @Override
                public void onComplete() {
                    if (TextureManager.isCustomTexture(textureId)) {
                        textureId = TextureManager.getTextureIds()[0];
                        multiTextEditor.setTexture(textureId);
                    }
                    showTextureMenu(textureId);
                    showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, textureOpacity, false, true, false, true);
                }
            });
            return;
        } else if (v.getId() == R.id.menu_mirror_level) {
            // Reselecting the active mirror tab does nothing, so the slider value is not reset.
            if (mirrorPanel.findViewById(R.id.menu_mirror_level).isSelected()) {
                return;
            }
            mirrorPanel.findViewById(R.id.menu_mirror_alpha).setSelected(false);
            mirrorPanel.findViewById(R.id.menu_mirror_level).setSelected(true);
            type = R.id.menu_mirror_level;
            max = 50;
            visible = true;
            // Mirror level is inverted before being converted to a percent. For example, a level
            // of 255 gives 0 and a level of 0 gives the full percent.
            mirrorLevelProgress = alphaToPercent(255 - multiTextEditor.getMirrorLevel());
            newProgress = mirrorLevelProgress;
            enableSwitchButton = true;
        } else if (v.getId() == R.id.menu_mirror_alpha) {
            if (mirrorPanel.findViewById(R.id.menu_mirror_alpha).isSelected()) {
                return;
            }
            mirrorPanel.findViewById(R.id.menu_mirror_alpha).setSelected(true);
            mirrorPanel.findViewById(R.id.menu_mirror_level).setSelected(false);
            type = R.id.menu_mirror_alpha;
            max = 50;
            visible = true;
            mirrorAlphaProgress = alphaToPercent(multiTextEditor.getMirrorAlpha());
            newProgress = mirrorAlphaProgress;
            enableSwitchButton = true;
        } else if (v.getId() == R.id.menu_text_register) {
            String text;
            // The case button cycles lower, then upper, then sentence case, where only the first
            // letter is capitalized. Any other state goes to lower. Empty text is left unchanged
            // in the upper-case step.
            if (multiTextEditor.getTextComponent().isLowerCase()) {
                multiTextEditor.setText(multiTextEditor.getText().toUpperCase());
            } else if (multiTextEditor.getTextComponent().isUpperCase()) {
                text = multiTextEditor.getText();
                if (text.isEmpty()) {
                    return;
                }
                if (text.length() == 1) {
                    multiTextEditor.setText(text.toLowerCase());
                } else {
                    multiTextEditor.setText(text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase());
                }
            } else {
                multiTextEditor.setText(multiTextEditor.getText().toLowerCase());
            }
            return;
        } else if (v.getId() == R.id.mb_shuffle) {
            // Shuffle falls through to the shared showBottomBar call with the defaults, which
            // leaves the slider hidden.
            v.setOnTouchListener(buttonTouchListener);
            applyMagicTemplate();
        } else {
            // Ids not listed here are ignored, and the bottom bar is left unchanged.
            return;
        }

        showBottomBar(visible, max, type, newProgress, enableSwitchButton, enableBackground);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Shared loaders are released before super.onDestroy so their cached previews do not
        // outlive the activity.
        TextPathPreviewLoader.getInstance().release();
        BubbleIconLoader.getInstance().release();
        TextureMiniLoader.getInstance().release();
        hideKeyboard();
        cookieHelper.release();

        super.onDestroy();
        // Cleared after super so the static reference does not keep this destroyed activity's grid
        // painter alive.
        GridPainter.activeInstance = null;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is left unconsumed here so onKeyDown can route it to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        // Characters are committed on key release, so one press appends once rather than on both
        // down and up.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    multiTextEditor.appendSelectedText("\n");
                    return true;
                case KeyEvent.KEYCODE_DEL:
                    // Delete removes the last character of the selected text.
                    multiTextEditor.setSelectedAlpha(1);
                    return true;
                // Shift alone produces no character, so it is swallowed to avoid appending a zero
                // char from getUnicodeChar.
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    return true;
                default:
                    // Keys without a printable mapping yield 0 here and still get appended as a
                    // character.
                    char key = (char) event.getUnicodeChar();
                    multiTextEditor.appendSelectedText(String.valueOf(key));
                    return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            multiTextEditor.appendSelectedText(event.getCharacters());
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the result for request code 117 is handled; an empty result array means the request
        // was interrupted and is ignored.
        if (requestCode == 117 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showPermissionDialog();
            } else {
                // The image is loaded only when the activity was started with the external
                // edit-text action, since only then is there an image in the intent to read.
                if ("com.ixlevia.photostudio.action.EDIT_TEXT".equals(getIntent().getAction())) {
                    loadImageFromIntent();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideOptionsPanel();
        restoreEditorState();

        // Mode 1 is the typing mode; focus and the keyboard listener are restored only there.
        if (editorMode == 1) {
            textInputField.requestFocus();
            setupKeyboardListener();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("IS_OPENED_FROM_ANOTHER_APP", isOpenedFromAnotherApp);
        outState.putString("ANOTHER_APP_PACKAGE_NAME", anotherAppPackageName);
        outState.putInt("LAST_MAIN_CATEGORY", editorMode);
        outState.putBoolean("IS_TYPING_MODE", multiTextEditor.isSelectedTypeMode());

        // A vertical selection is temporarily unflipped so the saved cookie holds unrotated
        // geometry; the vertical flag is stored separately on the cookie and the flip is restored
        // right after, leaving the live view unchanged.
        boolean isVertical = multiTextEditor.isSelectedFlipped();
        if (isVertical) {
            multiTextEditor.setSelectedFlags(false, false);
        }
        MultiTextCookie multiTextCookie = multiTextEditor.getCookie();
        // Assumes the selected index is valid in the cookie list; with no selection this get would
        // throw.
        TextCookie tc = multiTextCookie.getTextCookies().get(multiTextEditor.getSelectedIndex());
        tc.setVertical(isVertical);
        if (isVertical) {
            multiTextEditor.setSelectedFlags(true, false);
        }
        outState.putParcelable("TEXT_COOKIE", multiTextCookie);
        outState.putBoolean("IS_MASK_MODE", isMaskMode);
        outState.putBoolean("FIT_TO_SCREEN_APPLIED", isFitToScreenApplied);
    }

    protected void resetEditing() {
        activeMenu = 0;
        multiTextEditor.setSelectedEnabled(false);
        multiTextEditor.setLampVisibility(false);
        multiTextEditor.resetSelectedEditor();
        shadowLayout.setVisibility(View.GONE);
        setMiniatureVisible(true);
        showBottomBar(false, 0, 0, 0, false, false);
        showOverlay();
        saveUndoState();
    }

    protected void selectTexture(int packId) {
        // Ids below 100001150 are plain texture packs; ids at or above it are looked up as
        // gradient style packs by their index in the cache.
        if (packId < 100001150) {
            showTextureList(packId);
        } else {
            int position = GradientTextureCache.getInstance().getPackIndex(packId);
            showStyleList(position, packId);
        }
    }

    @Override
    public void onBack(boolean isStyleAllowed) {
        if (TextCookieStorage.getInstance().isEmpty()) {
            showTextMenu(true);
        }
        if (isStyleAllowed) {
            showTextInput();
            setupKeyboardListener();
        } else {
            enterTextPanelMode();
        }
    }

    protected void clearSelection() {
        curveIndex = -1;
        closedPathIndex = -1;
        textPathMode = false;

        addAlignmentItems();
        multiTextEditor.getTextComponent().setTextPath((TextPath) null);
        setPathMenuVisible(false);
        showBottomBar(false, 0, 0, 0, false, false);
    }

    protected void showTextureList(int position) {
        isBubbleMode = false;
        // The adapter is built once and reused; later calls only update its listener and
        // selection.
        if (fontAdapter == null) {
            fontAdapter = new GradientListAdapter(this, GradientTextureCache.getInstance().getTexturesDescending(), GradientTextureCache.getInstance().getPackIds(), itemSize);
        }
        fontAdapter.setSelectionListener(this);
        fontAdapter.setSelectedIndex(position);

        RecyclerViewHelper.resetGrid(menuRecyclerView, listPadding);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.setAdapter(fontAdapter);
        // The selection is given as a pack id and translated to an adapter position before
        // scrolling.
        menuRecyclerView.scrollToPosition(fontAdapter.getPositionOf(position));
    }

    protected void resetLineSpacing() {
        // The slider mirrors the default multiplier of 1.0 converted to progress units, so the bar
        // and the editor stay in sync.
        lineSpacingProgress = TextEditorComponent.lineSpacingToProgress(1.0f);

        multiTextEditor.setLineSpacingMultiplier(1.0f);
        if (scrollBarContainer != null) {
            scrollBarContainer.setValueByIndex(lineSpacingProgress);
        }
    }

    protected void setSubstrateItemChecked(int position) {
        shapeAdapter.setSelectedIndex(position);

        DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.shapeTypeAt(position);
        multiTextEditor.setShapeType(shapeType);

        shapeAdapter.notifyDataSetChanged();
        // The shape position is persisted as a string so the next session starts with the same
        // substrate shape.
        ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(position));
    }

    protected void resetLetterSpacing() {
        // Resets to zero spacing and moves the slider to the matching position.
        letterSpacingProgress = TextEditorComponent.letterSpacingToProgress(0.0f);
        multiTextEditor.setLetterSpacingMultiplier(0.0f);
        if (scrollBarContainer != null) {
            scrollBarContainer.setValueByIndex(letterSpacingProgress);
        }
    }

    /**
     * The previously highlighted icon is switched back to its normal drawable before the new one
     * is looked up and highlighted, so only one category appears pressed.
     */
    protected void selectCategoryIcon(int id) {
        if (categoryIcon != null) {
            if (categoryIcon.getId() == R.id.menu_category_texture) {
                categoryIcon.setImageResource(R.drawable.ic_texture_white);
            } else if (categoryIcon.getId() == R.id.menu_category_color) {
                categoryIcon.setImageResource(R.drawable.lib_ic_color_white);
            } else if (categoryIcon.getId() == R.id.menu_category_gradient) {
                categoryIcon.setImageResource(R.drawable.ic_gradient_white);
            } else if (categoryIcon.getId() == R.id.menu_category_multi_color) {
                categoryIcon.setImageResource(R.drawable.manual_correction_white);
            } else if (categoryIcon.getId() == R.id.menu_category_browse) {
                categoryIcon.setImageResource(R.drawable.lib_ic_browse_white);
            }
        }

        categoryIcon = (ImageView) findViewById(id);
        if (id == R.id.menu_category_texture) {
            categoryIcon.setImageResource(R.drawable.ic_texture_pressed);
        }  else if (id == R.id.menu_category_color) {
            categoryIcon.setImageResource(R.drawable.lib_ic_color_pressed);
        } else if (id == R.id.menu_category_gradient) {
            categoryIcon.setImageResource(R.drawable.gradient_on);
        } else if (id == R.id.menu_category_multi_color) {
            categoryIcon.setImageResource(R.drawable.ic_manual_correction_pressed);
        } else if (id == R.id.menu_category_browse) {
            categoryIcon.setImageResource(R.drawable.lib_ic_browse_pressed);
        }
    }

    /**
     * Maps a 0..100 percent to a 0..255 channel value, for example 50 becomes round(127.5) = 128.
     */
    protected int progressToActualValue(int value) {
        return Math.round(value * 2.55f);
    }

    protected void showShadowPanel() {
        setProgressShown(true);
        shadowLayout.setVisibility(View.VISIBLE);
        menuRecyclerView.setVisibility(View.GONE);
        findViewById(R.id.menu_shadow_radius).setSelected(true);
        findViewById(R.id.menu_shadow_alpha).setSelected(false);

        // Current shadow values are captured before any default is applied so the panel can be
        // reverted.
        savedShadowRadius = multiTextEditor.getShadowRadius();
        savedShadowAlpha = multiTextEditor.getShadowAlpha();
        savedShadowOffsetX = multiTextEditor.getTextComponent().getShadowAngle();
        savedShadowOffsetY = multiTextEditor.getTextComponent().getShadowDistance();

        // A radius of -1 means no shadow; 50 is used as a starting value so the slider has
        // something to show.
        if (multiTextEditor.getShadowRadius() == -1) {
            multiTextEditor.setShadowRadius(50);
        }

        showBottomBar(true, 50, R.id.menu_shadow_radius, multiTextEditor.getShadowRadius(), true, false);
        // Posted so the selection state is restored after the pending layout of the newly shown
        // panel.
        multiTextEditor.post(new Runnable() {
            @Override
            public void run() {
                multiTextEditor.setSelectedEnabled(true);
                multiTextEditor.setLampVisibility(true);

                multiTextEditor.restoreSelectedState();
                multiTextEditor.invalidate();
            }
        });
    }

    /**
     * Inverse of progressToActualValue: 128 becomes round(50.2) = 50, so a round trip can shift by
     * one.
     */
    protected int alphaToPercent(int alpha) {
        return Math.round(alpha / 2.55F);
    }

    protected void applyFillMode() {
        multiTextEditor.refreshSelected();
        multiTextEditor.resetSelectedTransform();
        multiTextEditor.invalidate();
    }

    protected void applyStrokeMode() {
        multiTextEditor.refreshSelected();
        multiTextEditor.updateSelectedBounds();
        multiTextEditor.invalidate();
    }

    public int getAlphaChannel(int color) {
        return Color.alpha(color);
    }

    protected void applyGradientMode() {
        multiTextEditor.clearSelectedText();
    }

    protected void applyTextureMode() {
        multiTextEditor.hideSelectedBorder();
    }

    protected void showFontList(int packId) {
        boolean isDownloadedList;
        Vector<CustomFont> fonts;
        List<Integer> restFonts;

        // For Cyrillic text, fonts listed as excluded are dropped from every list shown.
        if (multiTextEditor.getTextComponent().hasCyrillicText()) {
            restFonts = ServiceLocator.getStartup().getFavoriteIds();
        } else {
            restFonts = Collections.emptyList();
        }

        // Zero or negative ids are special lists: -17 is favorites, every other such id shows all
        // downloaded fonts.
        if (packId <= 0) {
            if (packId == -17) {
                fonts = ServiceLocator.getStartup().getFontsByIds(restFonts);
                isDownloadedList = false;
            } else {
                fonts = ServiceLocator.getStartup().getFontsByIds(0, restFonts);
                isDownloadedList = true;
            }
        } else {
            // The scroll position of the current list is saved before switching into a pack, so
            // returning to the downloaded list restores it.
            layoutManagerState = fontRecyclerView.getLayoutManager().onSaveInstanceState();
            fonts = ServiceLocator.getStartup().getFontsByIds(packId, restFonts);
            isDownloadedList = false;
        }

        FontAdapter adapter = new FontAdapter(this, multiTextEditor.getTextComponent().getPreviewText(), fonts,
                multiTextEditor.getFontId(), isDownloadedList);

        // For the downloaded list, the pack of the currently selected font becomes the active font
        // pack.
        if (packId == 0) {
            fontPackId = adapter.getSelectedAddonId();
        }
        fontRecyclerView.setAdapter(adapter);
        // Pack and favorite lists jump to the selected font; the downloaded list restores the
        // saved scroll once and then drops it.
        if (!isDownloadedList) {
            fontRecyclerView.scrollToPosition(adapter.getSelectedPosition());
        } else if (layoutManagerState != null) {
            fontRecyclerView.getLayoutManager().onRestoreInstanceState(layoutManagerState);
            layoutManagerState = null;
        }
        setFavoriteIcon(ServiceLocator.getStartup().isDownloaded(adapter.getSelectedIndex())
                && ServiceLocator.getStartup().getFont(adapter.getSelectedIndex()).isFavorite());
    }

    protected void showBorderMenu() {
        menuRecyclerView.setVisibility(View.GONE);
        borderMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The loop index is stored as the font's list position alongside its id; returns false if no
     * font matches, leaving state untouched.
     */
    protected boolean selectFontById(int fontId) {
        int i = 0;
        for (CustomFont customFont : customFonts) {
            if (customFont.getItemId() == fontId) {
                ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_FONT", String.valueOf(i));
                multiTextEditor.setFont(customFont.getTypeface());
                multiTextEditor.setFontId(customFont.getItemId());
                ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_FONT_ID", String.valueOf(customFont.getItemId()));
                fontPackId = customFont.getVariant();
                saveUndoState();

                if (hasVerticalAlign) {
                    applyTextureMode();
                    applyGradientMode();
                }
                return true;
            }
            i++;
        }

        return false;
    }

    protected void showBackgroundSettings() {
        activeMenu = 5;
        hasSecondaryPanel = true;
        hideSubstrateOptions();
        refreshBackgroundPanel();
        // Categories 6 and up are the substrate ones, so the saved draw type picks which options
        // reopen; otherwise color options are the default.
        if (savedMenuCategory >= 6) {
            showMainOptions();
            switch (drawType) {
                case BLUR:
                    showSubstrateBlurOptions();
                    break;
                case COLOR:
                    showSubstrateColorOptions();
                    break;
                case IMAGE:
                    showSubstrateTextureOptions();
                    break;
                default:
                    break;
            }
        } else {
            showSubstrateColorOptions();
        }
        // The draw state is backed up after the panel is set up, so cancelling returns to what was
        // active on entry.
        backupSubstrateSettings();
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestStoragePermission(int resultCode) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
    }

    /**
     * Nothing to do when the user starts or ends typing or moving a text box; the history listener
     * already records the change.
     */
    @Override
    public void onEditStart() {
    }

    @Override
    public void onEditEnd() {
    }

    /**
     * Confirms the current substrate or bubble choice: it becomes the state a later cancel goes
     * back to.
     */
    protected void clearSubstrate() {
        savedSubstrateItemId = savedMenuCategory;
        savedBubbleId = bubbleId;
    }

    protected void restoreBottomBars() {
        showBottomBar(false, 0, 0, 0, false, false);
    }

    /**
     * Clears the sub-modes of the colour panels (pack texture list, gradient style list).
     */
    protected void resetPanelState() {
        isBorderMode = false;
        isBubbleMode = false;
    }

    /**
     * Called once every panel has been hidden: no menu is active any more.
     */
    protected void resetPanels() {
        resetPanelState();
        hasSecondaryPanel = false;
        activeMenu = 0;
    }

    /**
     * The blur substrate has no list, so the texture list is hidden.
     */
    protected void resetSubstrateMenu() {
        menuRecyclerView.setVisibility(View.GONE);
    }

    /**
     * The alignment item is hidden, so the text goes back to the default alignment.
     */
    protected void resetAlignment() {
        multiTextEditor.setFontAlignment(0);
    }

    /**
     * Remembers the border texture, gradient and transparency that the border menu opened with.
     */
    protected void saveBorderState() {
        lastBorderTextureId = borderTextureId;
        lastBorderGradientId = borderGradientId;
        savedBorderTransparency = borderTransparency;
    }

    protected void handleItemSelection(MiniatureAdapter adapter, int position, int id, int op, boolean longClick) {
        if (adapter != null) {
            adapter.setSelectedIndex(id);
            menuRecyclerView.scrollToPosition(adapter.getPositionOf(id));
        }
    }

    /**
     * Opened with a style pack: the pack is remembered and the styles dialog opens.
     */
    protected void loadTextFromBubble(int packId) {
        selectedPackId = packId;
        showTextStylesDialog();
    }

    protected void onOperationApplied(int type) {
        logSave(Operation.getTypeName(type));
    }

    /**
     * Opens the font pack store after the given delay; the result comes back with requestCode.
     */
    protected void scheduleDelayedAction(int delay, final int requestCode) {
        multiTextEditor.postDelayed(new Runnable() {
            @Override
            public void run() {
                openAddOns(8, requestCode);
            }
        }, delay);
    }

    /**
     * A pack was downloaded: the font list and the texture miniatures are reloaded.
     */
    protected void updateAfterDownload() {
        refreshFontList();
        hideOptionsPanel();
    }

    /**
     * Editing a preset starts with an empty text, so the text input opens.
     */
    protected void applyPresetOperation() {
        showTextInput();
        setupKeyboardListener();
    }
}
