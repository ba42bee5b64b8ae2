package com.ixlevia.photostudio.visual.activities;

import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;
import com.ixlevia.photostudio.utils.LibMainMenuContent;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.StorageRootProvider;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextPathManager;
import com.ixlevia.photostudio.utils.TextTemplateRegistry;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.utils.history.HistoryStack;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Editor screen for adding and styling text over an image. editorMode tracks the visible panel (0
 * style list, 2 ready texts, 3 text styles, 4 font list, 5 text panel), and cookieHistory holds
 * undo/redo snapshots of the text state.
 */
public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener, ProgressListener, ScrollBarObserver, EditorCallback, CustomEditText.OnBackPressedListener, HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener, FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {
    protected int lastMenuId;
    protected int itemSize;
    protected int[] screenSize;
    protected float borderSize2;
    protected float savedScaleY;
    protected float pathOffsetX;
    protected float pathOffsetY;
    protected boolean subPanelOpen;
    protected boolean gradientPanelActive;
    protected boolean hasShadowChanged;
    protected boolean isPreviewVisible;
    protected boolean colorPanelActive;
    protected boolean hasBorderChanged;
    protected boolean alignmentPending;
    protected boolean isBorderEnabled;
    protected boolean isOpenedFromAnotherApp;
    protected boolean isAlignMode;
    protected boolean fontChanged;
    protected boolean hasBubbleBorderChanged;
    protected boolean glowEnabled;
    protected int savedMenuStateInt;
    protected int savedAlignmentOption;
    protected int glowColor;
    protected int savedFillTextureId;
    protected float borderWidth;
    protected float savedOpacityLevel;
    protected int currentFontId;
    protected int downloadedPackId;
    protected int savedShadowOffsetY;
    protected int lastSelectedPosition;
    protected RecyclerView fontRecyclerView;
    protected View downloadMoreButton;
    protected RecyclerView menuRecyclerView;
    protected CustomEditText textInputField;
    protected View toolbarView;
    protected View bottomMenuView;
    protected View categoryPanelView;
    protected View alignmentPanelView;
    protected View savedMenuState;
    protected View bottomSeparatorView;
    protected ColorPickerLayout colorPickerLayout;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;
    protected View miniatureLayout;
    protected DrawFigureBgHelper.DrawType drawType;
    protected MainMenuAdapter textMenu;
    protected boolean substrateChanged;
    protected boolean hasSecondaryPanel;
    protected boolean isBubbleMode;
    protected boolean fontIsDefault;
    protected boolean isBackgroundPicked;
    protected boolean glowChanged;
    protected boolean hasVerticalAlign;
    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerComponent optionsPanel;
    protected LinearLayout categoryLayout;
    protected ImageView categoryIcon;
    protected LinearLayout borderMenuLayout;
    protected LinearLayout bubbleLayout;
    protected LinearLayout borderColorLayout;
    protected LinearLayout bubbleBar;
    private boolean isFitToScreenApplied;
    protected MainMenuAdapter itemMapper;
    protected MiniatureAdapter fillColorAdapter;
    protected MiniatureAdapter bubbleAdapter;
    protected MiniatureAdapter textureAdapter;
    protected KeyboardVisibilityListener cookieHelper;
    private boolean isMaskMode;
    protected int fillColor;
    protected int borderColor;
    protected int backgroundColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int savedMenuCategory;
    /**
     * -1 means no texture, gradient, bubble or path is chosen. Many methods compare against -1 to
     * decide between plain color and image fill.
     */
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int bubbleId = -1;
    protected int borderAlpha2 = 255;
    protected int substrateAlpha = 255;
    protected int borderTransparency = 100;
    protected int glowEffectLevel = 50;
    protected int defaultShadowOffset = 50;
    protected int fontSizeIndex = -1;
    protected int glowAlpha = -1;
    protected int shadowOffsetPercent = 50;
    protected int bubbleSize = 50;
    protected int glowAlphaProgress = 100;
    protected int textAlphaProgress = 100;
    protected int glowModeIndex = -1;
    protected int curveIndex = -1;
    protected int shadowAngleDeg = 0;
    protected int defaultLevel = 50;
    protected int alignmentValue = 0;
    protected int opacityProgress = 100;
    protected int lastDownloadedPackId = -1;
    /**
     * Fixed when the activity is created: four category columns on a landscape tablet, otherwise
     * three. getCategoryCount returns this value.
     */
    protected int columnCount = ServiceLocator.isTabletLandscape() ? 4 : 3;
    protected Vector<CustomFont> customFonts = new Vector<>();

    // History manager
    protected HistoryStack<MultiTextCookie> cookieHistory = new HistoryStack<>();

    // Editor mode
    protected int editorMode = 0;
    protected int activeMenu = 0;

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
        if (subPanelOpen) {
            closeSubPanel();
        }
        if (activeMenu == 19) {
            closeCurveMenu();
        }
        hideOverlay();
        setMiniatureVisible(false);

        // Records the pre-edit state, so undo returns to how the text looked before font changes.
        saveUndoState();

        // The current scale percent is the starting value for the scale bar and is also copied
        // into bubbleSize.
        defaultShadowOffset = multiTextEditor.getScaleFactorInPercent();
        bubbleSize = defaultShadowOffset;

        TextEditorComponent currentComponent = multiTextEditor.getTextComponent();
        // Cyrillic fonts are offered only when the text contains Cyrillic; otherwise an empty list
        // is passed.
        List nameFonts = currentComponent.hasCyrillicText() ? ServiceLocator.getFontStorage().getCyrillicFonts() : Collections.emptyList();
        FontAdapter contentAdapter = new FontAdapter(this, currentComponent.getPreviewText(), ServiceLocator.getFontStorage().getFonts(0, nameFonts), multiTextEditor.getFontId(), true);
        contentAdapter.prepare();
        setBottomAdapter(contentAdapter);
        showTextPresetList();
        CustomFont currentFont = ServiceLocator.getFontStorage().getFont(contentAdapter.getSelectedId());
        // If the editor's font id is unknown to the font storage, the selection falls back to the
        // font at FontManager.defaultCount and is applied to the editor. Without this, currentFont
        // would be null below.
        if (currentFont == null) {
            currentFont = ServiceLocator.getFontStorage().getFont(FontManager.defaultCount);
            contentAdapter.setSelectedId(currentFont.getId());
            multiTextEditor.setFont(currentFont.getTypeface());
            multiTextEditor.setFontId(currentFont.getId());
        }
        fontRecyclerView.scrollToPosition(contentAdapter.getSelectedPosition());
        currentFontId = multiTextEditor.getFontId();
        boolean isFavorite = currentFont.isFavorite();
        setupScrollBar(50, R.id.menu_text_scale, defaultShadowOffset, isFavorite);

        // Pack id 0 or less marks a font that is not from a pack, so no pack list is shown.
        int id = currentFont.getPackId();
        if (id > 0) {
            showFontList(id);
        }

        editorMode = 4;
        downloadMoreButton.setVisibility(View.VISIBLE);
        setBannerVisible(true);
    }

    protected void openAddFontDialog() {
        new FileChooserDialog(this, this, StorageRootProvider.getRoots().get(0).path, new String[]{".ttf", ".otf"}, getString(R.string.add_font));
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

        configureBottomBar(false, 0, 0, 0, false, false);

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
            onEmptyHook();
        } else if (itemMapper.restoreItem(R.id.text_editor_line_spacing) != -1) {
            itemMapper.notifyDataSetChanged();
        }
    }

    /**
     * The shader values are stored in crossed fields (scale into pathOffsetY, X offset into
     * savedScaleY, Y offset into pathOffsetX). Any code that restores them has to read the same
     * fields.
     */
    protected void enterTextureMode() {
        pathOffsetY = multiTextEditor.getShaderScale();
        savedScaleY = multiTextEditor.getShaderXOffset();
        pathOffsetX = multiTextEditor.getShaderYOffset();

        hasShadowChanged = true;
        categoryLayout.setVisibility(View.GONE);
        miniatureLayout.setVisibility(View.GONE);
        setBottomLayoutRule(false);
        multiTextEditor.setTextureMoveMode(true);

        configureBottomBar(false, 50, 0, 0, false, true);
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
        configureBottomBar(borderTextureId != -1, 50, R.id.menu_border_transparency, borderTransparency, false, borderTextureId == -1);
    }

    protected void selectColorCategory() {
        selectCategoryIcon(R.id.menu_category_color);
        RecyclerViewHelper.clearDecorations(menuRecyclerView);
        showCategoryBar();
        refreshColorPanel();
        configureColorBottomBar(borderTextureId == -1 && borderGradientId == -1, 50, R.id.menu_border_transparency, borderTransparency, false, false, true);
    }

    protected void selectGradientCategory() {
        selectCategoryIcon(R.id.menu_category_gradient);
        optionsPanel.setComponentVisible(false);
        selectTexture(borderGradientId);
        showCategoryBar();
        configureBottomBar(borderGradientId != -1, 50, R.id.menu_border_transparency, borderTransparency, false, borderGradientId == -1);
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
            selectPaletteColor(fillColor, fillColorListener);
        } else {
            selectPaletteColor(0, fillColorListener);
            optionsPanel.getSwatchView().setFocusedElement(-1);
        }
    }

    public void refreshColorPanel() {
        // Same rule as refreshBorderPanel, but for the border fields and the border listener.
        if (borderGradientId == -1 && borderTextureId == -1) {
            selectPaletteColor(borderColor, borderColorListener);
        } else {
            selectPaletteColor(0, borderColorListener);
            optionsPanel.getSwatchView().setFocusedElement(-1);
        }
    }

    protected void refreshBackgroundPanel() {
        // The background color is highlighted only when the draw type is COLOR. For images no
        // swatch is focused.
        if (drawType == DrawFigureBgHelper.DrawType.COLOR) {
            selectPaletteColor(backgroundColor, substrateColorListener);
        } else {
            selectPaletteColor(0, substrateColorListener);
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
        fillColorAdapter = new MiniatureAdapter(this, items, 4, itemSize);
        fillColorAdapter.setSelectedId(savedMenuCategory);

        Vector<CacheableItem> bubbles = BubbleStore.getInstance().getSortedBubbles();
        bubbleAdapter = new MiniatureAdapter(this, bubbles, 13, itemSize);
        bubbleAdapter.setSelectedId(bubbleId);

        Vector<CacheableItem> paths = TextPathManager.getInstance().getPathList();
        textureAdapter = new MiniatureAdapter(this, paths, 21, itemSize);
        textureAdapter.setSelectedId(curveIndex);
    }

    public void showTextStyleList() {
        // With exactly one entry, that entry opens directly instead of showing a list with a
        // single choice.
        if (textMenu.getItemCount() == 1) {
            openSingleMenuItem();
            setupKeyboardListener();
        } else {
            editorMode = 0;
            RecyclerViewHelper.clearDecorations(menuRecyclerView);

            menuRecyclerView.setVisibility(View.VISIBLE);
            menuRecyclerView.setAdapter(textMenu);
            hideOverlay();
            configureBottomBar(false, 0, 0, 0, false, true);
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

        RecyclerViewHelper.clearDecorations(menuRecyclerView);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.setAdapter(itemMapper);
        restoreRecyclerState();

        // Letter spacing options are disabled for Arabic text and for flipped text.
        updateLetterSpacingOptions(!multiTextEditor.getTextComponent().hasArabicText() && !multiTextEditor.isSelectedFlipped());

        // Line spacing is offered only for straight text that is locked or flipped.
        setEnabled(curveIndex == -1 && (multiTextEditor.isSelectedLocked() || multiTextEditor.isSelectedFlipped()));
        updateMirrorOptions(multiTextEditor.getTextComponent().getTextPathDetails().getPath() == null);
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
        onEmptyHook();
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
        customFonts = ServiceLocator.getFontStorage().getCustomFonts();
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
            adapter.setSelectedId(id);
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
        ServiceLocator.getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(backgroundBitmapId));
    }

    public void hideEditorPanels() {
        multiTextEditor.undoSelected();
        RecyclerViewHelper.clearDecorations(menuRecyclerView);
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
                    multiTextEditor.setBorderColor(combineAlphaColor(borderAlpha2, borderColor));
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
    public void onCookieSelected(TextCookie cookie) {
        applyTextCookie(cookie, true);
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
            } else if (borderColorLayout.getVisibility() == View.VISIBLE) {
                borderColorLayout.setVisibility(View.INVISIBLE);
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
}
