package com.ixlevia.photostudio.visual.activities;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.PhotoPath;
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
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.MediaPathResolver;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import com.ixlevia.resources.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener,
        View.OnKeyListener, IntPairListener, ScrollBarListener, ScrollBarCallback,
        VoidListener, IndexListener, ProgressListener, ScrollBarObserver, EditorCallback,
        CustomEditText.OnBackPressedListener, HelpView.StepListener,
        MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener,
        FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener,
        ColorPickerView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener,
        TextStylesFragment.OnTextStyleListener {

    protected int selectedPosition;
    protected int mirrorLevelProgress;
    protected float savedScaleX;
    protected float savedScaleY;
    protected float pathOffsetY;
    protected boolean lineSpacingMode;
    protected boolean alignmentPending;
    protected boolean textureEditorOpen;
    protected boolean favoriteMode;
    protected boolean isAlignMode;
    protected boolean hadSubstrate;
    protected boolean hasBubbleChanged;
    protected int savedShadowRadius;
    protected int savedShadowAlpha;
    protected float savedShadowOffsetX;
    protected float savedShadowOffsetY;
    protected int currentFontId;
    protected int downloadedPackId;
    protected RecyclerView fontRecyclerView;
    protected RecyclerView menuRecyclerView;
    protected View toolbarView;
    protected View glowSizeView;
    protected View glowColorView;
    protected View categoryPanelView;
    protected ColorPickerLayout colorPickerLayout;
    protected BottomBar bottomBar;
    protected BottomBar secondaryBottomBar;
    protected boolean hasSecondaryPanel;
    protected boolean isBorderMode;
    protected boolean isBubbleMode;
    protected boolean fontRecyclerActive;
    protected boolean hasBorderChanged;
    protected boolean hasShadowChanged;
    protected boolean hasVerticalAlign;
    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerComponent optionsPanel;
    protected LinearLayout borderOptionsLayout;
    protected LinearLayout borderMenuLayout;
    protected LinearLayout backgroundLayout;
    protected LinearLayout bubbleLayout;
    protected LinearLayout glowLayout;
    protected LinearLayout shadowLayout;
    protected LinearLayout shapeLayout;
    protected MiniatureAdapter miniatureAdapter;
    protected HashMap<Integer, Integer> charColors;
    protected int charColor;
    protected int borderColor;
    protected int backgroundColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int savedMenuCategory;
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int bubbleId = -1;
    protected int fillAlpha = 255;
    protected int textureAlpha = 255;
    protected int gradientAlpha = 255;
    protected int substrateAlpha = 255;
    protected int bubbleColorAlpha = 255;
    protected int bubbleGlowAlpha = 255;
    protected int fillOpacity = 100;
    protected int textureOpacity = 100;
    protected int gradientOpacity = 100;
    protected int borderTransparency = 100;
    protected int borderSize = 50;
    protected int substrateOpacity = 50;
    protected int textScaleLevel = 50;
    protected int savedGlowColor = -1;
    protected int savedGlowLevel = -1;
    protected int lastTextureId = -1;
    protected int lastGradientId = -1;
    protected int savedSubstrateItemId = -1;
    protected int savedFillOpacity = 100;
    protected int savedTextureOpacity = 100;
    protected int savedGradientOpacity = 100;
    protected int savedBorderTransparency = 100;
    protected int savedSubstrateOpacity = 50;
    protected int bubbleColorLevel = 100;
    protected int bubbleBorderLevel = 50;
    protected int bubbleGlowOpacity = 100;
    protected int bubbleGlowSizeLevel = -1;
    protected int curveIndex = -1;
    protected int defaultLevel = 50;
    protected int lastDownloadedPackId = -1;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected int editorMode = 0;
    protected int activeMenu = 0;

    protected IntListener charColorListener = new IntListener() {

        @Override
        public void onValueChanged(int value) {
            charColor = value;
            multiTextEditor.setCharColor(value);
        }
    };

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
                multiTextEditor.setTextColor(combineAlphaColor(fillAlpha, charColor));
                gradientId = -1;
                textureId = -1;
            }
            multiTextEditor.setMultiColorMode(true);
            multiTextEditor.setCharColor(charColor);
            showColorPicker(charColor, charColorListener);
            showOptionsBarTagged(true, 50, R.id.menu_fill_color, fillOpacity, false,
                    false, true);
            showMultiColorHelp();
        } else if (textureId == -1 && gradientId == -1) {
            // выбрана заливка цветом
            selectCategoryIcon(R.id.menu_category_color);
            showCategoryBar();
            refreshBorderPanel();
            savedFillOpacity = fillOpacity;
            showOptionsBarTagged(true, 50, R.id.menu_fill_color, fillOpacity, false,
                    false, true);
        } else if (textureId != -1) {
            // выбрана текстура
            lastTextureId = textureId;
            if (TextureManager.isCustomTexture(textureId)
                    || TextureManager.isTextureAvailable(textureId)
                    || TextureManager.isInPurchasedPackRange(textureId)) {
                selectCategoryIcon(R.id.menu_category_browse);
                showTextureMenu(textureId);
                showOptionsBarExtended(true, 50, R.id.menu_fill_texture, textureOpacity, false,
                        false, false, true);
            } else {
                selectCategoryIcon(R.id.menu_category_texture);
                showCategoryForType(textureId);
                showOptionsBar(true, 50, R.id.menu_fill_texture, textureOpacity, false, false);
            }
            optionsPanel.setComponentVisible(false);
            showCategoryBar();
            // texture from an installed pack
            int packId = TextureManager.getInstance().getPackIdForTexture(textureId);
            if (packId > 0 && ServiceLocator.getStoreRegistry().isPackInstalled(packId)) {
                setSelectedPackId(packId);
                showOptionsBar(true, 50, R.id.menu_fill_texture, textureOpacity, false, false);
            }
            savedTextureOpacity = textureOpacity;
            multiTextEditor.setTexture(textureId);
            multiTextEditor.setTextureAlpha(textureAlpha);
        } else {
            // выбран градиент
            lastGradientId = gradientId;
            selectCategoryIcon(R.id.menu_category_gradient);
            optionsPanel.setComponentVisible(false);
            selectGradient(gradientId);
            showCategoryBar();
            savedGradientOpacity = gradientOpacity;
            showOptionsBar(true, 50, R.id.menu_fill_gradient, gradientOpacity, false,
                    false);
            multiTextEditor.setGradientId(gradientId);
            multiTextEditor.setGradientAlpha(gradientAlpha);
        }
    }

    protected void showTextureMenu(int selectedTextureId) {
        setupTextureAdapter(selectedTextureId, TextureManager.getInstance().getCustomTextures(
                false, true), 2);
        miniatureAdapter.setCustomMode(true);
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
                        TextureManager.getInstance().getTexture(textureId).load();
                        TextureManager.markAsUsed(textureId);
                        multiTextEditor.setTexture(textureId);
                        multiTextEditor.setTextureAlpha(textureAlpha);

                        showTextureMenu(textureId);
                        showCategoryBar();
                        // The options bar is shown only when saveCustomTexture returned a real id;
                        // -1 means no texture was stored.
                        showOptionsBarExtended(textureId != -1, 50, R.id.menu_fill_texture,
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
                            if (pack != null && !pack.isInstalled()) {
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
                        CustomFont customFont = customFonts.elementAt(ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_FONT"));
                        multiTextEditor.setFont(customFont.getTypeface());
                        multiTextEditor.setFontId(customFont.getFontId());
                        // Extension font packs are listed only when the current text contains
                        // Cyrillic; otherwise the base font items are shown with an empty
                        // extension list.
                        List extensionPacks = multiTextEditor.getTextComponent().hasCyrillicText() ? ServiceLocator.getStartup().getFontPacks() : Collections.emptyList();
                        FontAdapter adapter = new FontAdapter(this, multiTextEditor.getTextComponent().getPreviewText(), ServiceLocator.getStartup().getFontItems(0, extensionPacks), multiTextEditor.getFontId(), true);
                        setBottomAdapter(adapter);
                        // Scrolling to the adapter's selected position keeps the restored font in
                        // view. currentFontId is captured afterwards so a later back press can
                        // restore it.
                        fontRecyclerView.scrollToPosition(adapter.getSelectedPosition());
                        currentFontId = multiTextEditor.getFontId();
                        boolean favoriteChecked = customFont.isFavorite();
                        setupScrollBar(50, R.id.menu_text_scale, textScaleLevel, favoriteChecked);

                        // A font from a pack (packId > 0) switches the list to that pack after the
                        // default list is set up.
                        if (customFont.getPackId() > 0) {
                            showFontList(customFont.getPackId());
                        }
                    }
                } else if (requestCode == 300 || requestCode == 1200) {
                    // Results 300 and 1200 act only when there are extras that are not empty. A
                    // missing pack id reads as 0, which then has to pass both the availability and
                    // installed checks.
                    if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
                        int packId = data.getExtras().getInt("LAST_DOWNLOADED_PACK_ID", 0);
                        if (ServiceLocator.getStoreRegistry().isPackAvailable(packId, 5) && ServiceLocator.getStoreRegistry().isPackInstalled(packId)) {
                            setSelectedPackId(packId);
                            showOptionsBar(true, 50, R.id.menu_fill_texture, textureOpacity, false,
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
        if (alignmentPending) {
            hideTextEditing(false, true);
        } else if (textureEditorOpen) {
            showTextureEditor(true);
        } else if (isBubbleMode) {
            // In bubble mode the gradient list goes back to the border gradient when the border
            // menu (11) is active, and to the fill gradient otherwise.
            returnToGradientList(activeMenu == 11 ? borderGradientId : gradientId);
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

                showOptionsBarTagged(noFill, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
                return;
            }
            activeMenu = 0;
            hideEditorPanels();
            showTextEditorMenu();
            setMiniatureVisible(true);
            resetPanelState();
            showOptionsBar(false, 0, 0, 0, false, false);
        } else if (activeMenu == 3) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.hidePalette();
                boolean noFill = textureId == -1 && gradientId == -1;

                showOptionsBarTagged(noFill, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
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
            showOptionsBar(false, 0, 0, 0, false, false);
        } else if (activeMenu == 10 || activeMenu == 11) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.hidePalette();
                showOptionsBarTagged(true, 50, R.id.menu_border_transparency,
                        borderTransparency, false, false, true);
                return;
            } else if (optionsPanel.isComponentVisible()) {
                updateMiniatureSize();
                multiTextEditor.undoSelected();
                optionsPanel.setComponentVisible(false);
                hideEditorPanels();
                resetPanelState();
                showOptionsBar(true, 50, R.id.menu_border_size, borderSize, true, false);
                showBorderMenuItems();
                return;
            }
            // A visible border options layout means a sub-panel is open, so back returns to the
            // border menu items. Otherwise the border menu closes fully to the main menu.
            if (borderOptionsLayout.getVisibility() == View.VISIBLE) {
                isBorderMode = false;
                resetPanelState();
                hideEditorPanels();
                updateMiniatureSize();
                multiTextEditor.undoSelected();
                showBorderMenuItems();
                showOptionsBar(true, 50, R.id.menu_border_size, borderSize, true, false);
            } else {
                activeMenu = 0;
                showTextEditorMenu();
                setMiniatureVisible(true);
                resetPanelState();
                showOptionsBar(false, 0, 0, 0, false, false);
                resetSelectedImage();
                borderMenuLayout.setVisibility(View.GONE);
            }
        } else if (hasSecondaryPanel) {
            if (optionsPanel.isPaletteVisible()) {
                optionsPanel.hidePalette();
                refreshSubstrateMenu();
                return;
            } else if (glowLayout.getVisibility() == View.VISIBLE) {
                // Leaving the bubble glow panel resets glow color and alpha to the saved resource
                // and level values. The glow size level is stored as a percent, so 50 gives a size
                // of 0.5.
                if (!optionsPanel.isComponentVisible()) {
                    activeMenu = 6;
                    glowLayout.setVisibility(View.GONE);
                    bubbleGlowColor = toOpaqueColor(ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
                    multiTextEditor.setBubbleGlowColor(bubbleGlowColor);
                    bubbleGlowAlpha = percentToAlpha(bubbleGlowOpacity);
                    multiTextEditor.setBubbleGlowAlpha(bubbleGlowAlpha);
                    multiTextEditor.setBubbleGlowSize(bubbleGlowSizeLevel / 100.0f);
                    showBubbleEditor();
                    return;

                } else {
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    // Closing the glow color picker restores the saved glow color but keeps the
                    // glow layout, and reshows the size bar scaled back to 0..100.
                    multiTextEditor.setBubbleGlowColor(ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
                    multiTextEditor.setGlowAlpha(bubbleGlowOpacity);
                    showOptionsBar(true, 50, R.id.menu_glow_size,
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
                        bubbleBorderColor = ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_BUBBLE_BORDER_COLOR");
                        multiTextEditor.setBubbleBorderColor(bubbleBorderColor);
                        multiTextEditor.setBubbleBorderSize(bubbleBorderLevel / 5.0f);
                    } else {
                        // Other bubble menus restore the fill color as opaque, with alpha taken
                        // from the saved percentage, e.g. 100% gives 255.
                        bubbleColor = toOpaqueColor(ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_BUBBLE_COLOR"));
                        multiTextEditor.setBubbleColor(bubbleColor);
                        bubbleColorAlpha = percentToAlpha(bubbleColorLevel);
                        multiTextEditor.setBubbleColorAlpha(bubbleColorAlpha);
                    }
                    activeMenu = 6;
                    showOptionsBar(false, 0, 0, 0, true, false);
                    multiTextEditor.undoSelected();
                    return;
                }
            } else {
                hasSecondaryPanel = false;
                activeMenu = 4;
                if (optionsPanel.isComponentVisible()) {
                    backgroundColor = toOpaqueColor(ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
                    multiTextEditor.setBackgroundColor(backgroundColor);
                    // Substrate opacity is rolled back only when it changed since the panel
                    // opened, which avoids an extra setOpacity call.
                    if (savedSubstrateOpacity != substrateOpacity) {
                        substrateOpacity = savedSubstrateOpacity;
                        substrateAlpha = percentToAlpha(substrateOpacity);
                        multiTextEditor.setOpacity(substrateAlpha);
                    }
                    updateMiniatureSize();
                    optionsPanel.setComponentVisible(false);
                    showOptionsBar(false, 0, 0, 0, true, false);
                    multiTextEditor.undoSelected();
                }
                if (shapeLayout.getVisibility() == View.VISIBLE) {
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
                restoreDrawState();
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
                showOptionsBarTagged(true, 50, R.id.menu_glow_color,
                        multiTextEditor.getGlowAlpha(), true, false, true);
                return;
            } else if (!optionsPanel.isComponentVisible()) {
                return;
            }
            optionsPanel.getSwatchView().reset();
            optionsPanel.setComponentVisible(false);
            multiTextEditor.undoSelected();
            updateMiniatureSize();
            glowLayout.setVisibility(View.VISIBLE);
            activeMenu = 14;
            glowColorView.setSelected(false);
            glowSizeView.setSelected(true);
            showOptionsBar(true, 50, R.id.menu_glow_size,
                    multiTextEditor.getGlowSize(), true, false);
        } else if (activeMenu == 14) {
            activeMenu = 0;
            // Leaving glow size mode reapplies the glow color and level saved on entry, which
            // undoes changes made in the panel.
            applyGlowSize(savedGlowColor, savedGlowLevel);
        } else if (lineSpacingMode) {
            resetLineSpacing();
            resetAlignment();
            showOptionsBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 19) {
            resetLetterSpacing();
            resetShadowState();
            showOptionsBar(false, 0, 0, 0, false, false);
            showOverlay();
        } else if (activeMenu == 20) {
            resetBubbleState();
            resetFavoriteState();
            showOptionsBar(false, 0, 0, 0, false, false);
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
            showOptionsBar(false, 0, 0, 0, false, false);
            showOverlay();
            restoreTextOptions();
        } else if (menuRecyclerView.getVisibility() == View.VISIBLE
                && menuRecyclerView.getAdapter() instanceof MiniatureAdapter) {
            MiniatureAdapter adapter = (MiniatureAdapter) menuRecyclerView.getAdapter();
            // Adapter mode 21 commits the text attributes before resetting the menu. Mode 19 only
            // hides the panel; other modes restore the saved substrate item.
            if (adapter.getMode() == 21) {
                applyTextAttributes();
                resetMenuAdapter();
                showTextEditorMenu();
            } else if (adapter.getMode() == 19) {
                setPanelVisible(false);
            } else {
                savedMenuCategory = savedSubstrateItemId;
                restoreSubstrateItem();
                showSubstrateOptions();
            }
        } else if (optionsPanel.isComponentVisible()) {
            // With only the color component open, back drops the selection and returns to the main
            // menu; with the palette open it just closes the palette.
            if (!optionsPanel.isPaletteVisible()) {
                activeMenu = 0;
                optionsPanel.getSwatchView().reset();
                multiTextEditor.undoSelected();
                multiTextEditor.invalidate();
                showTextEditorMenu();
                setMiniatureVisible(true);
                resetPanelState();
                showOptionsBar(false, 0, 0, 0, false, false);
            } else {
                optionsPanel.hidePalette();
                showOptionsBar(true, 50, R.id.menu_fill_color, fillOpacity, false, false);
            }
        } else if (!isBackgroundDirty()) {
            if (multiTextEditor != null) {
                // Open style or ready-text dialogs are closed before anything else, and each
                // consumes the back press.
                if (getSupportFragmentManager().findFragmentByTag("TextStylesDialog") != null) {
                    TextStylesFragment dialog = (TextStylesFragment) getSupportFragmentManager().findFragmentByTag("TextStylesDialog");
                    dialog.closeDialog();
                    onBack(dialog.isBackToEdit());
                    return;
                }
                if (getSupportFragmentManager().findFragmentByTag("ReadyTextDialog") != null) {
                    ReadyTextDialogFragment dialog = (ReadyTextDialogFragment) getSupportFragmentManager().findFragmentByTag("ReadyTextDialog");
                    dialog.dismissDialog();
                    onEditorFinished();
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
            showTextureCategory(curveIndex);
            showOptionsBar(false, 0, 0, 0, true, false);
        }
    }

}
