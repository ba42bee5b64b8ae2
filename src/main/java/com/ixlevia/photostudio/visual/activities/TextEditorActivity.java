package com.ixlevia.photostudio.visual.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlevia.library.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.IntListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;
import com.ixlevia.photostudio.utils.PSFileProvider;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.TextEditorHelper;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.history.UndoHistory;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.PaletteView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

/**
 * Text editor screen. It keeps the style state of the selected text (fill, border, background,
 * bubble, glow, path) in fields and pushes each change into the multi-text editor view. Many
 * fields use -1 to mean "none selected" and 255 as full alpha.
 */
public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, IntPairListener, ScrollBarListener,
        ScrollBarCallback, VoidListener, IndexListener, ProgressListener, ScrollBarObserver, EditorCallback,
        CustomEditText.OnBackPressedListener, HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener,
        ColorPickerMagnifier.MagnifierListener, FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener,
        PaletteView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {
    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;
    protected int lastMenuId;
    protected int glowSize;
    protected int backgroundAlphaValue;
    protected int substrateThickness;
    protected int downloadedPackId;
    protected int currentFontId;
    protected int itemSize;
    protected int[] screenSize;
    protected float borderSize2;
    protected float savedScaleY;
    protected float pathOffsetX;
    protected float pathOffsetY;
    protected boolean hasBorderChanged;
    protected boolean alignmentPending;
    protected boolean hasShadowChanged;
    protected boolean favoriteMode;
    protected boolean hasBubbleChanged;
    protected boolean hasBubbleBorderChanged;
    protected boolean colorPanelActive;
    protected boolean gradientPanelActive;
    protected boolean hasGlow;
    protected boolean fontSelected;
    protected boolean fontChanged;
    protected boolean isAlignMode;
    protected boolean isOpenedFromAnotherApp;
    protected boolean glowEnabled;
    protected boolean isPreviewVisible;
    protected int shadowAlpha;
    protected int savedBubbleId;
    protected int bubbleOpacity;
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
    protected boolean isBubbleBorderEnabled;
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
    protected LinearLayout borderColorLayout;
    protected LinearLayout glowBar;
    protected LinearLayout bubbleBar;
    protected LinearLayout mirrorPanel;
    private boolean isFitToScreenApplied;
    protected MainMenuAdapter categoryMenu;
    protected MiniatureAdapter fillColorAdapter;
    protected MiniatureAdapter borderColorAdapter;
    protected MiniatureAdapter bubbleAdapter;
    protected MiniatureAdapter textureAdapter;
    protected MiniatureAdapter glowColorAdapter;
    protected FontAdapter fontAdapter;
    protected FontAdapter styleAdapter;
    protected Parcelable recyclerState;
    protected KeyboardVisibilityListener keyboardListener;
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
    protected int borderAlpha2 = 255;
    protected int substrateAlpha = 255;
    protected int bubbleColorAlpha = 255;
    protected int bubbleGlowAlpha = 255;
    protected int fillOpacity = 100;
    protected int textureOpacity = 100;
    protected int gradientOpacity = 100;
    protected int borderTransparency = 100;
    protected int borderSize = 50;
    protected int substrateOpacity = 50;
    protected int defaultShadowOffset = 50;
    protected int fontSizeIndex = -1;
    protected int glowAlpha = -1;
    protected int glowColorProgress = 100;
    protected int lastTextureId = -1;
    protected int lastGradientId = -1;
    protected int lastBorderTextureId = -1;
    protected int lastBorderGradientId = -1;
    protected int savedBackgroundBitmapId = -1;
    protected int savedSubstrateItemId = -1;
    protected int lineSpacing = 100;
    protected int savedTextureAlpha = 100;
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
    protected int defaultLevel = 50;
    protected int curveValue = 0;
    protected int glowAlphaProgress = 100;
    protected int lastDownloadedPackId = -1;
    protected int columnCount = ServiceLocator.isTabletLandscape() ? 4 : 3;
    protected boolean isFirstRun = true;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    protected UndoHistory<MultiTextCookie> cookieHistory = new UndoHistory<>();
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
                // The key stores the ARGB int as decimal text, combining borderAlpha2 with the
                // chosen colour.
                ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(combineAlphaColor(borderAlpha2, selectorId)));
            }

            borderColor = selectorId;
            optionsPanel.getSwatchView().setLastColor(selectorId);

            applyBorderColor();
            invalidateEditor();
            if (scrollBarContainer == null) {
                showScrollBar(true, 50, R.string.menu_border_transparency, borderTransparency, false, false, true);
            }
        }
    };

    /**
     * Fill colour picked. A plain colour replaces any texture or gradient, so all four ids are
     * reset to -1. Re-picking the current colour saves it as the stored default.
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

            multiTextEditor.flipSelectedHorizontal();
            // The colour is passed with fillAlpha already folded in, and the alpha is also set on
            // its own.
            multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, fillColor));
            multiTextEditor.setColorAlpha(fillAlpha);
            if (scrollBarContainer == null) {
                showScrollBar(true, 50, R.string.menu_fill_color, fillOpacity, false, false, true);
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
                showScrollBar(true, 50, R.string.menu_substrate_alpha, substrateOpacity, false, false, true);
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

    protected TextEditorHelper editorHelper = new TextEditorHelper();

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
            cookie.setFontId(customFont.getId());
        }

        // A font with no path is a system font. It is described by family and style instead of a
        // Uri, so no permission is granted.
        if (customFont.getPath() != null) {
            Uri fontUri;
            if (customFont.isUriPath()) {
                fontUri = Uri.parse(customFont.getPath());
            } else {
                fontUri = PSFileProvider.getUriForFile(context, ServiceLocator.getAppKey(), new File(customFont.getPath()));
            }
            context.grantUriPermission(packageName, fontUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            cookie.setFontUri(fontUri);
        } else {
            cookie.setDefaultFontFamily(customFont.getDefaultFontFamily());
            cookie.setDefaultFontStyle(customFont.getDefaultFontStyle());
        }

        // -1 means no bubble. The bubble image and its mask each need their own grant.
        if (cookie.getBubbleId() != -1) {
            Uri bubbleUri = BubbleStore.getBubbleUri(cookie.getBubbleId());
            context.grantUriPermission(packageName, bubbleUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cookie.setBubbleUri(bubbleUri);

            Uri bubbleMaskUri = BubbleStore.getBubbleMaskUri(cookie.getBubbleId());
            context.grantUriPermission(packageName, bubbleMaskUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cookie.setBubbleMaskUri(bubbleMaskUri);

            cookie.setBubbleReplacedColor(BubbleStore.getReplacedColor(cookie.getBubbleId()));
        }

        TextPathDetails.TextPathCookie pathCookie = cookie.getTextPathCookie();
        if (pathCookie != null) {
            if (pathCookie.getPathUri() != null) {
                context.grantUriPermission(packageName, pathCookie.getPathUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        Uri textureUri = null;
        int textureId = cookie.getTextureId();
        // Non-local textures are referenced by a path string parsed as a Uri. Local built-in
        // textures are files, wrapped through the file provider. Local textures that are not built
        // in get no Uri here.
        if (!TextureManager.getInstance().isLocalTexture(textureId)) {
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
                textureUri = Uri.parse(TextureManager.getInstance().getTextureUriString(backgroundTextureId));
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
                textureUri = Uri.parse(TextureManager.getInstance().getTextureUriString(borderTextureId));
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
                    updateMirrorOptions(multiTextEditor.getTextComponent().getTextPathDetails().getPath() == null);
                    setupScrollBar(false, 0, 0, 0, false, false);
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
        defaultLevel = pathScale;
        curveValue = alignmentValue;
        TextPathDetails textPathDetails = multiTextEditor.getTextComponent().getTextPathDetails();
        glowAlphaProgress = (int) (textPathDetails.getScale() * 100.0F);
        fontSelected = textPathDetails.isFlippedHorizontal();
        fontChanged = textPathDetails.isFlippedVertical();
        multiTextEditor.setShowTextPathLine(true);
        multiTextEditor.updateTextPath();
        showTextureCategory(curveIndex);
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
            BitmapCache.releaseBitmap(PhotoHolder.getInstance().getPhoto(false).getBitmap());
            setResult(RESULT_CANCELED);
        }

        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_TEMPLATE_POSITION", 0L);
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION", 0L);
        BitmapCache.clearBlurredBitmap();
    }
}
