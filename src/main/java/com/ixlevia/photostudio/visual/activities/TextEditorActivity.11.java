package com.ixlevia.photostudio.visual.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.Texture;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.GradientTextureCache;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.PreferenceHolder;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextMaskStorage;
import com.ixlevia.photostudio.utils.TextPathManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.utils.history.HistoryStack;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import java.util.Vector;

/**
 * Main text editor screen with formatting, effects, color options and save actions.
 */
public class TextEditorActivity extends BaseActivity implements
        View.OnClickListener,
        View.OnKeyListener,
        IntPairListener,
        ScrollBarListener,
        ScrollBarCallback,
        VoidListener,
        IndexListener,
        ProgressListener,
        ScrollBarObserver,
        EditorCallback, CustomEditText.OnBackPressedListener,
        HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener,
        ColorPickerMagnifier.MagnifierListener, FileChooserDialog.FileSelectListener,
        RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener,
        ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {

    protected static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;

    protected int bubbleOpacity;
    protected int itemSize;
    protected float shaderXOffset;
    protected float shaderYOffset;
    protected float shaderScale;
    protected boolean textureMoveMode;
    protected boolean favoriteMode;
    protected boolean textPathMode;
    protected boolean isAlignMode;
    protected boolean isOpenedFromAnotherApp;
    protected boolean isNewText;
    protected int downloadedPackId;
    protected int glowColor;
    protected RecyclerView menuRecyclerView;
    protected View bottomMenuView;
    protected View alphaMenuView;
    protected ColorPickerLayout colorPickerLayout;
    protected ImageView backgroundIcon;
    protected BottomBar bottomBar;
    protected View miniatureLayout;
    protected DrawFigureBgHelper.DrawType drawType;
    protected DrawFigureBgHelper.DrawType borderDrawType;
    protected boolean hasSecondaryPanel;
    protected boolean isBorderMode;
    protected boolean fontIsDefault;
    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerComponent optionsPanel;
    protected FrameLayout allCategoriesLayout;
    protected LinearLayout categoryLayout;
    protected ImageView categoryIcon;
    protected LinearLayout backgroundLayout;
    protected LinearLayout bubbleLayout;
    protected LinearLayout borderColorLayout;
    protected LinearLayout bubbleBar;
    protected MiniatureAdapter borderColorAdapter;
    protected MiniatureAdapter textPathAdapter;
    protected MiniatureAdapter glowColorAdapter;
    protected String anotherAppPackageName;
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
    protected int selectedTextureIndex = -1;
    protected int bubbleId = -1;
    protected int fillAlpha = 255;
    protected int borderAlpha = 255;
    protected int substrateAlpha = 255;
    protected int bubbleColorAlpha = 255;
    protected int bubbleGlowAlpha = 255;
    protected int fillOpacity = 100;
    protected int borderOpacity = 100;
    protected int borderTransparency = 100;
    protected int substrateOpacity = 50;
    protected int glowColorProgress = 100;
    protected int lastTextureId = -1;
    protected int savedBackgroundBitmapId = -1;
    protected int savedSubstrateItemId = -1;
    protected int savedOpacityLevel = 50;
    protected int bubbleColorLevel = 100;
    protected int bubbleGlowOpacity = 100;
    protected int curveIndex = -1;
    protected HistoryStack<MultiTextCookie> cookieHistory = new HistoryStack<>();
    protected int editorMode = 0;
    protected int activeMenu = 0;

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
        showBottomBar(true, 50, R.id.menu_fill_texture, borderOpacity, false, false, false, !isBorderMode);
    }

    protected void initColorSettings() {
        optionsPanel = new ColorPickerComponent(this, buildMenuLayoutParams());
        optionsPanel.setPaletteListener((IntPairListener) this);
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
            selectedTextureIndex = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
            if (selectedTextureIndex != -1) {
                Texture texture = TextureManager.getInstance().getTexture(selectedTextureIndex);
                // If the texture is gone or its pack is unavailable, the selection and draw type
                // are reset and both preferences are written back, so the same invalid id is not
                // reloaded next time.
                if (texture == null || ServiceLocator.getStoreRegistry().isPackUnavailable(texture.getVariant())) {
                    savedBackgroundBitmapId = -1;
                    selectedTextureIndex = -1;
                    ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(selectedTextureIndex));
                    drawType = DrawFigureBgHelper.DrawType.COLOR;
                    ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(drawType.ordinal()));
                }
            } else if (drawType == DrawFigureBgHelper.DrawType.IMAGE) {
                drawType = defaultDrawType;
            }
        } else {
            selectedTextureIndex = 1;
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
        if (ServiceLocator.getStoreRegistry().isPackType(packId, 8)) {
            favoriteMode = true;
            downloadedPackId = packId;
            showFontList(downloadedPackId);
        } else if (ServiceLocator.getStoreRegistry().isPackType(packId, 5)) {
            setSelectedPackId(packId);
            if (ServiceLocator.getStoreRegistry().isPackType(packId, 7)) {
                showBottomBar(true, 50, R.id.menu_fill_texture, borderOpacity, false, false);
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
        if (borderColorAdapter != null && borderColorAdapter.getViewType() == viewType) {
            borderColorAdapter.setItems(items);
        } else {
            borderColorAdapter = new MiniatureAdapter(this, items, viewType, itemSize, 1);
        }
        borderColorAdapter.setFilterSettingsVisible(viewType == 2);

        // Menu 2 selects the fill gradient or texture depending on the category icon; menu 11
        // prefers the border gradient over the border texture; anything else falls back to the
        // substrate texture.
        int id2;
        if (activeMenu == 2) {
            id2 = categoryIcon.getId() == R.id.menu_category_gradient ? gradientId : textureId;
        } else if (activeMenu == 11) {
            id2 = borderGradientId != -1 ? borderGradientId : borderTextureId;
        } else {
            id2 = selectedTextureIndex;
        }

        borderColorAdapter.setSelectedIndex(id2);

        menuRecyclerView.setAdapter(borderColorAdapter);
        // getPositionOf maps the selected id to its list position, since ids and positions differ.
        menuRecyclerView.scrollToPosition(borderColorAdapter.getPositionOf(id2));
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
            CustomFont customFont = ServiceLocator.getStartup().getCustomFont(fontId);
            if (customFont == null) {
                customFont = ServiceLocator.getStartup().getCustomFont(fontId);
            }
            multiTextEditor.setFontId(customFont.getId());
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

            if (categoryLayout.getVisibility() == View.VISIBLE && glowColorAdapter != null) {
                glowColorAdapter.setSelectedIndex(textureId);
            }
        }

        // A missing background texture resets both the saved id and the current selection to 0
        // together.
        if (multiTextEditor.getBackgroundBitmapId() != -1 && TextureManager.getInstance().getTexture(multiTextEditor.getBackgroundBitmapId()) == null) {
            savedBackgroundBitmapId = selectedTextureIndex = 0;
            multiTextEditor.setBackgroundBitmapId(selectedTextureIndex);
        }

        if (multiTextEditor.getGradientId() != -1 && GradientTextureCache.getInstance().getTexture(multiTextEditor.getGradientId()) == null) {
            gradientId = 0;
            multiTextEditor.setGradientId(gradientId);
        }
    }

    public void setBannerVisible(boolean show) {
        if (ViewHelper.isAvailable() && !ServiceLocator.isTabletLandscape()) {
            PreferenceHolder.SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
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
        return ServiceLocator.getStoreRegistry().isPackType(packId, 5);
    }

    protected void returnEditedText() {
        // The cookie is passed through grantMultiCookieUris with the caller package name before
        // being serialized into the result intent.
        MultiTextCookie cookie = grantMultiCookieUris(this, multiTextEditor.getCookie(), anotherAppPackageName);
        Intent intent = new Intent("com.ixlevia.photostudio.action.EDIT_TEXT");
        intent.putExtra("PS_EXTRA_COOKIE", cookie.toJSON().toString());
        intent.putExtra("PS_EXTRA_IS_NEW", isNewText);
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
                Photo photo = PhotoHolder.getInstance().getPhotoAndRefresh();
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
                        ServiceLocator.getOperationsManager().setOperation(operationPosition, operation, resultBitmap);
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
                    BitmapCache.cloneBitmap(PhotoHolder.getInstance().getPhotoAndRefresh().getBitmap());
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
    public void onEditTextBackPressed() {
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
            } else if (borderColorLayout.getVisibility() == View.INVISIBLE) {
                borderColorLayout.setVisibility(View.VISIBLE);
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

}
