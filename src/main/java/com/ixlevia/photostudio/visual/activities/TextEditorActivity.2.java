package com.ixlevia.photostudio.visual.activities;

import android.graphics.Bitmap;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.IntListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.CookieHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.LibMainMenuContent;
import com.ixlevia.photostudio.utils.MediaPathResolver;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextMaskManager;
import com.ixlevia.photostudio.utils.TextPathManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener, ProgressListener,
        ScrollBarObserver, EditorCallback, CustomEditText.OnBackPressedListener, HelpView.StepListener,
        MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener,
        FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener,
        ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener
{
    protected int blurLevel;
    protected int downloadedPackId;
    protected int alignmentPending;
    protected int listPadding;
    protected int itemSize;
    protected int[] screenSize;
    protected boolean hasBorderChanged;
    protected boolean maskMoveMode;
    protected boolean photoLoaded;
    protected boolean fontSelected;
    protected boolean hasGlow;
    protected boolean pathRadiusLevel;
    protected boolean pathRadiusShift;
    protected boolean fontChanged;
    protected int currentSize;
    protected int lineSpacing;
    protected float textScale;
    protected int startPosition;
    protected RecyclerView fontRecyclerView;
    protected RecyclerView menuRecyclerView;
    protected View glowPanel;
    protected View categoryPanelView;
    protected View bottomSeparatorView;
    protected View bubbleFillButton;
    protected View bubbleOptionView;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;
    protected BottomBar secondaryBottomBar;
    protected ImageView changeButton;
    protected ImageView changeButtonIcon;
    protected DrawFigureBgHelper.DrawType drawType;
    protected DrawFigureBgHelper.DrawType borderDrawType;
    protected MainMenuAdapter textMenu;
    protected boolean isAlignMode;
    protected boolean hasSecondaryPanel;
    protected boolean fontIsDefault;
    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerComponent optionsPanel;
    protected LinearLayout categoryLayout;
    protected LinearLayout borderMenuLayout;
    protected LinearLayout backgroundLayout;
    protected LinearLayout bubbleLayout;
    protected LinearLayout borderColorLayout;
    protected LinearLayout glowBar;
    protected LinearLayout bubbleBar;
    protected MiniatureAdapter glowColorAdapter;
    protected CookieHelper cookieHelper;
    private boolean isMaskMode;
    protected int fillColor;
    protected int borderColor;
    protected int backgroundColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int savedMenuCategory;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundBitmapId = -1;
    protected int bubbleId = -1;
    protected int substrateAlpha = 255;
    protected int bubbleColorAlpha = 255;
    protected int bubbleGlowAlpha = 255;
    protected int fillOpacity = 100;
    protected int fillGradientAlpha = 100;
    protected int borderTransparency = 100;
    protected int glowSize = 100;
    protected int borderSize = 50;
    protected int substrateOpacity = 50;
    protected int bubbleSize = 50;
    protected int savedBackgroundBitmapId = -1;
    protected int savedSubstrateItemId = -1;
    protected int savedBubbleId = -1;
    protected int bubbleBorderIndex = -1;
    protected int bubbleBorderGradientIndex = -1;
    protected int glowTextureId = -1;
    protected int glowGradientId = -1;
    protected int borderOpacity = 100;
    protected int savedTextureAlpha = 100;
    protected int savedShadowAlpha = 100;
    protected int glowSizeLevel = 100;
    protected int defaultShadowOffset = 50;
    protected int defaultLevel = 50;
    protected int glowAlphaProgress = 100;
    protected int curveIndex = -1;
    protected int savedCurveIndex = -1;
    protected int pathScale = 50;
    protected int alignmentValue = 0;
    protected int pathRadius = 100;
    protected int savedPathScale = 50;
    protected int savedAlignmentValue = 0;
    protected int savedPathRadius = 100;
    protected int lastDownloadedPackId = -1;
    protected int columnCount = ServiceLocator.isTabletLandscape() ? 4 : 3;
    protected int categoryState = 0;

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
        categoryState = 6;
        borderDrawType = drawType;
        hasSecondaryPanel = true;
        hideSubstrateOptions();
        hideMenuList();
        multiTextEditor.lockTextEditing();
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
        updateBubbleMenu();
        setupBottomBar(false, 0, 0, 0, true, true);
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
                    BitmapCache.store(bitmap, true);
                    TextEditorActivity.this.cookieHelper.setTextComponent(TextEditorActivity.this.multiTextEditor.getTextComponent());
                    TextEditorActivity.this.multiTextEditor.loadPhoto(BitmapCache.wrap(bitmap), new Runnable() {
                        @Override
                        public void run() {
                            TextEditorActivity.this.multiTextEditor.initTextComponent();
                            MultiTextEditorView editor;
                            String text;
                            // With no stored cookies, the placeholder message is shown. Otherwise
                            // the text of the first stored cookie is restored.
                            if (TextCookieStorage.getInstance().isEmpty()) {
                                editor = TextEditorActivity.this.multiTextEditor;
                                text = TextEditorActivity.this.getString(R.string.text_type_message_here);
                            } else {
                                editor = TextEditorActivity.this.multiTextEditor;
                                text = ((TextCookie) TextCookieStorage.getInstance().getCookies(true, false).get(0)).getText();
                            }
                            editor.setText(text);
                            // The scale is reset to 50 and the scroll bar is set to the same
                            // value, so the slider and the text start out in agreement.
                            TextEditorActivity.this.multiTextEditor.setTextScale(50);
                            TextEditorActivity.this.multiTextEditor.updateTextBounds();
                            TextEditorActivity.this.multiTextEditor.centerText();
                            TextEditorActivity.this.setupScrollBar(50, R.id.menu_text_scale, 50, false);
                        }
                    });
                }
                TextEditorActivity.this.updateViews();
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
            bottomSeparatorView.setVisibility(View.VISIBLE);
            bubbleFillButton.setVisibility(View.VISIBLE);
            setBorderEnabled(false);
            bottomSeparatorView.setSelected(false);
            bubbleFillButton.setSelected(true);
            showSvgList(bubbleId);
        } else {
            if (multiTextEditor.isTextOnPath()) {
                setBorderEnabled(false);
                bottomSeparatorView.setVisibility(View.GONE);
                bubbleFillButton.setVisibility(View.GONE);
            } else {
                setBorderEnabled(false);
                bottomSeparatorView.setVisibility(View.VISIBLE);
                bubbleFillButton.setVisibility(View.VISIBLE);
            }
            bottomSeparatorView.setSelected(true);
            bubbleFillButton.setSelected(false);
            showSubstrateList(savedMenuCategory);
        }
        multiTextEditor.lockTextEditing();
        multiTextEditor.setOpacity(substrateAlpha);
        multiTextEditor.setBackgroundColor(backgroundColor);
        multiTextEditor.setDrawType(drawType);
    }

    @Override
    public void onStartLoading() {
        // Panels are only torn down outside category state 3 and when a non-default font is
        // active. In every other case this call does nothing.
        if (categoryState != 3 && !fontIsDefault) {
            if (categoryLayout.getVisibility() == View.VISIBLE) {
                hideEditorPanels();
                setMiniatureVisible(false);
            }
            if (bubbleBar.getVisibility() == View.VISIBLE) {
                bubbleBar.setVisibility(View.GONE);
            }
            if (borderColorLayout.getVisibility() == View.VISIBLE) {
                borderColorLayout.setVisibility(View.GONE);
            }
            if (glowBar.getVisibility() == View.VISIBLE) {
                multiTextEditor.setLampVisibility(false);
                glowBar.setVisibility(View.GONE);
            }
            // This repeats the check on the bubble bar made a few lines above. It has no effect
            // once the first check has hidden the bar.
            if (bubbleBar.getVisibility() == View.VISIBLE) {
                bubbleBar.setVisibility(View.GONE);
            }
            if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                borderMenuLayout.setVisibility(View.GONE);
            }
            if (optionsPanel.isOpen()) {
                // Pipette mode is left before the panel closes, so the picker is not closed while
                // it is still sampling.
                if (optionsPanel.isPipetteMode()) {
                    optionsPanel.exitPipetteMode();
                }
                optionsPanel.setOpen(false);
            }
            showTextEditorMenu();
            resetPanels();
            setupKeyboardListener();
        }
    }

    protected void showMainOptions() {
        multiTextEditor.lockTextEditing();
        bubbleBar.setVisibility(View.VISIBLE);
        setupBottomBar(false, 0, 0, 0, false, false);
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
            customFont.removeFavorite();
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
        prepareOptionsList();
        multiTextEditor.setBubbleColor(bubbleColor);
        showColorPicker(multiTextEditor.getBubbleColor(), bubbleColorListener);
        setupBottomBar(true, 50, R.id.menu_bubble_color, alphaToPercent(multiTextEditor.getBubbleColorAlpha()), false, false, true);
        categoryState = 7;
    }

    protected boolean applyMaskOperation(int maskId) {
        Operation operation = ServiceLocator.getOperationsManager().getOperation(maskId);
        // Only operations of type 18 are restored as text masks. Any other id, or one that is
        // unknown, leaves the state unchanged and returns false.
        if (operation != null && operation.getType() == 18) {
            // The mask id has to be stored before restoreFromOperation runs, in case the restore
            // reads it.
            this.maskId = maskId;
            enterTextPanelMode();
            restoreFromOperation(operation);
            return true;
        }
        return false;
    }

    protected void showBubbleBorderOptions() {
        prepareOptionsList();
        // A border color of 0 means none is set. The first swatch color is used so the picker
        // opens with a real color.
        if (multiTextEditor.getBubbleBorderColor() == 0) {
            multiTextEditor.setBubbleBorderColor(ColorSwatchView.COLORS[0]);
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
        setupBottomBar(true, 50, R.id.menu_border_size, progress, true, false, true);
        categoryState = 8;
    }

    protected void setPickerColor(int color) {
        optionsPanel.setColor(color);
        optionsPanel.applyColor();
    }

    protected void showBubbleGlowOptions() {
        bubbleLayout.setVisibility(View.GONE);
        borderColorLayout.setVisibility(View.VISIBLE);
        categoryPanelView.setSelected(false);
        glowPanel.setSelected(true);
        // A glow size of exactly zero is replaced with 0.5, which the slider shows as 50 because
        // it multiplies the size by 100.
        if (multiTextEditor.getBubbleGlowSize() == 0.0) {
            multiTextEditor.setBubbleGlowSize(0.5F);
        }
        if (multiTextEditor.getBubbleGlowColor() == 0) {
            multiTextEditor.setBubbleGlowColor(ColorSwatchView.COLORS[0]);
        }
        setupBottomBar(true, 50, R.id.menu_glow_size, (int) (multiTextEditor.getBubbleGlowSize() * 100.0F), true, false);
        categoryState = 9;
    }

    protected void openColorPalette(int requestCode) {
        MediaPathResolver.openGallery(this, requestCode, false);
    }

    protected void showSubstrateColorOptions() {
        multiTextEditor.lockTextEditing();
        clearOptionsRecycler();
        resetMenuState();
        prepareSubstrateList();
        prepareOptionsList();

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

        setupBottomBar(fillOpacityEnabled, minValue, titleId, progress, false, false, true);
    }

    protected void showMaskList(int maskId) {
        maskMoveMode = true;
        categoryState = 18;
        multiTextEditor.lockTextEditing();
        multiTextEditor.setMaskMoveMode(true);
        multiTextEditor.setBorderVisible(false);
        multiTextEditor.setPreviousMaskId(maskId);
        Vector<CacheableItem> masks = TextMaskManager.getInstance().getMasks();
        MiniatureAdapter adapter = new MiniatureAdapter(this, masks, 19, itemSize);
        adapter.setSelectedId(maskId);
        int position = adapter.getPositionOf(maskId);
        menuRecyclerView.setAdapter(adapter);
        menuRecyclerView.setSelected(true);
        menuRecyclerView.scrollToPosition(position);
        setupBottomBar(false, 0, 0, 0, true, false);
    }

    protected void showSubstrateTextureOptions() {
        multiTextEditor.lockTextEditing();
        hideColorPicker();
        resetMenuState();
        showCategoryForType(this.backgroundBitmapId);
        int packId = TextureManager.getInstance().getPackId(this.backgroundBitmapId);
        // A pack is selected only if the texture belongs to a positive pack id and that pack is
        // installed. Built-in textures are left on their category.
        if (packId > 0 && ServiceLocator.getStoreRegistry().isInstalled(packId)) {
            setSelectedPackId(packId);
        }
        prepareOptionsList();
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
        setupBottomBar(this.backgroundBitmapId != -1, 50, R.id.menu_substrate_alpha, substrateOpacity, false, this.backgroundBitmapId == -1);
    }

    protected void showSubstrateBlurOptions() {
        // The draw type that was active is stored under this key as its ordinal before it is
        // switched to BLUR. The ordinal depends on the enum's declaration order, so reordering
        // DrawType would change what an already stored value refers to.
        ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(drawType.ordinal()));
        multiTextEditor.lockTextEditing();
        multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.BLUR);
        multiTextEditor.setBlurRadiusLevel(blurLevel);

        hideColorPicker();
        clearOptionsRecycler();
        resetSubstrateMenu();

        selectSubstrateOption(R.id.substrate_fill_blur);

        // The slider starts at 50, so the blur level is shifted by 50 to get the progress value.
        // Readers of the slider must subtract 50 again.
        setupBottomBar(true, 50, R.id.menu_substrate_fill_blur, blurLevel + 50, false, false);
    }

    protected void hideBorderMenuItems() {
        borderMenuLayout.setVisibility(View.GONE);
    }

    protected void hideSubstrateOptions() {
        multiTextEditor.resetSubstrate();
        backgroundLayout.setVisibility(View.GONE);
        // Grid decorations are only cleared while a grid layout is attached, and the miniature
        // size is then recomputed for the list layout.
        if (menuRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            RecyclerViewHelper.clearDecorations(menuRecyclerView);
            updateMiniatureSize();
        }
        changeButton.setVisibility(View.GONE);
        multiTextEditor.unlockTextEditing();
        setupBottomBar(false, 0, 0, 0, false, false);
    }

    protected void hideMainOptions() {
        categoryLayout.setVisibility(View.GONE);
        bubbleBar.setVisibility(View.GONE);
        resetMenuState();
        hideColorPicker();
        clearOptionsRecycler();
        updateMiniatureSize();
        multiTextEditor.unlockTextEditing();
        setupBottomBar(false, 0, 0, 0, false, false);
    }

    protected void clearOptionsRecycler() {
        RecyclerViewHelper.clearDecorations(menuRecyclerView);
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
        multiTextEditor.unlockTextEditing();
        setupBottomBar(false, 0, 0, 0, false, false);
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
        optionsPanel.setOpen(false);
    }

    protected void restoreTextOptions() {
        hasGlow = false;
        if (menuRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            RecyclerViewHelper.clearDecorations(menuRecyclerView);
            updateMiniatureSize();
        }
        multiTextEditor.setShowTextPathLine(false);
        multiTextEditor.unlockTextEditing();

        // Alignment items appear only when the text is not on a curve, which curveIndex -1 marks.
        // Text on a path uses path alignment instead.
        if (curveIndex == -1) {
            addAlignmentItems();
        } else {
            removeAlignmentItems();
        }
        setupBottomBar(false, 0, 0, 0, false, false);
    }

    protected void showPathTextSize() {
        categoryState = 17;
        menuRecyclerView.setVisibility(View.GONE);
        setPathMenuVisible(true);
        findViewById(R.id.menu_path_text_size).performClick();
    }

    protected void applyTextAttributes() {
        // Copies the saved path values back into the live fields and the path details. Stored
        // percentages are divided by 100, so a scale of 50 becomes 0.5.
        curveIndex = savedCurveIndex;
        multiTextEditor.getTextComponent().setTextPath(TextPathManager.getInstance().getTextPath(curveIndex));
        pathScale = savedPathScale;
        alignmentValue = savedAlignmentValue;
        pathRadius = savedPathRadius;

        multiTextEditor.getTextComponent().getTextPathDetails().setReversed(pathRadiusLevel);
        multiTextEditor.getTextComponent().getTextPathDetails().setMirrored(pathRadiusShift);
        multiTextEditor.getTextComponent().getTextPathDetails().setScale(pathScale / 100.0F);
        multiTextEditor.getTextComponent().getTextPathDetails().setAlignment(alignmentValue / 100.0F);
        multiTextEditor.getTextComponent().getTextPathDetails().setRadius(pathRadius / 100.0F);
    }

    protected void showFontOptions() {
        categoryState = 11;
        resetSelectedImage();
        backupDrawState();
        hideKeyboard();
        findViewById(R.id.menu_category_multi_color).setVisibility(View.GONE);
        findViewById(R.id.menu_category_browse).setVisibility(View.GONE);

        // The category opened follows the border fill in use: a texture when borderTextureId is
        // set, otherwise a gradient when borderGradientId is set, and color when neither is set.
        // If both were set, the texture would win.
        if (borderTextureId == -1 && borderGradientId == -1) {
            glowSizeLevel = glowSize;
            selectColorCategory();
        } else if (borderTextureId != -1) {
            bubbleBorderIndex = borderTextureId;
            glowSizeLevel = glowSize;
            selectTextureCategory();
        } else {
            bubbleBorderGradientIndex = borderGradientId;
            glowSizeLevel = glowSize;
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

    @Override
    public void onAction() {
        // While a secondary panel is open, or in states 2 and 3, this action only closes the
        // submenu. Otherwise it steps back one level: from the border menu, from glow color (state
        // 15 goes to 14), or out to the main text menu.
        if (!hasSecondaryPanel && categoryState != 3 && categoryState != 2) {
            if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                updateMiniatureSize();
                categoryLayout.setVisibility(View.GONE);
                optionsPanel.setOpen(false);
                setupBottomBar(true, 50, R.id.menu_border_size, borderSize, true, false);
                showBorderMenuItems();
            } else if (categoryState == 15) {
                categoryState = 14;
                optionsPanel.setOpen(false);
                updateMiniatureSize();
                borderColorLayout.setVisibility(View.VISIBLE);
                categoryPanelView.setSelected(false);
                glowPanel.setSelected(true);
                setupBottomBar(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), true, false);
            } else {
                showTextEditorMenu();
                setMiniatureVisible(true);
                hideEditorPanels();
                hideMainOptions();
                restoreBottomBars();
                hideSubstrateOptions();
            }
        } else {
            closeSubmenu();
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
        optionsPanel.selectPaletteColor(position, id);
    }

    @Override
    public void applySelection(int position, int id, int op) {
        // Choosing a pack of type 8 at position 3 remembers it and reloads the font list from the
        // top. The selection is passed on in either case.
        if (position == 3 && ServiceLocator.getStoreRegistry().isPackType(id, 8)) {
            this.lastDownloadedPackId = id;
            showFontList(0);
        }
        handleItemSelection(glowColorAdapter, position, id, op, false);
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
        if (optionsPanel.isOpen()) {
            optionsPanel.setOpen(false);
        }
        ColorSwatchView picker = optionsPanel.getColorPicker();
        menuRecyclerView.setVisibility(View.GONE);
        picker.setBorderPicker(false);
        picker.setSelectedColor(color);
        picker.setColorListener(listener);
        optionsPanel.setOpen(true);
        optionsPanel.updatePosition();
    }

    protected void showTextureList(int textureId, Vector<CacheableItem> items, int category) {
        // The adapter is reused when its category matches, which keeps the list position and
        // avoids building a new adapter. A different category gets a new adapter sized to
        // itemSize.
        if (glowColorAdapter != null && glowColorAdapter.getType() == category) {
            glowColorAdapter.setItems(items);
        } else {
            glowColorAdapter = new MiniatureAdapter(this, items, category, itemSize);
        }
        glowColorAdapter.setSelectedId(textureId);
        RecyclerViewHelper.resetGridRecyclerViewDefault(menuRecyclerView, listPadding);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.setAdapter(glowColorAdapter);
        menuRecyclerView.scrollToPosition(glowColorAdapter.getPositionOf(textureId));
    }
}
