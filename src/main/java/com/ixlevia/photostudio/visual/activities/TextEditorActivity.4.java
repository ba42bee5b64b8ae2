package com.ixlevia.photostudio.visual.activities;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlevia.core.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.listeners.IntListener;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.FontAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerLayout;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudio.visual.components.TextPathDetails;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Activity to add text to the image.
 * User can select font type, size, color, etc...
 */
public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener, ProgressListener,
        ScrollBarObserver, EditorCallback, CustomEditText.OnBackPressedListener, HelpView.StepListener,
        MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener,
        FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener,
        ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {
    protected int backgroundBlurRadius;
    protected int letterSpacingProgress;
    protected int mirrorAlphaProgress;
    protected int mirrorLevelProgress;
    protected int[] customColors;
    protected float borderSize;
    protected float textScale;
    protected boolean showCrossButton;
    protected boolean maskEditing;
    protected boolean textChanged;
    protected boolean hasSubstrateShape;
    protected boolean hasGlow;
    protected boolean stylesApplied;
    protected boolean fontsLoaded;
    protected int savedBackgroundBlurRadius;
    protected int substrateThickness;
    protected int savedSubstrateThickness;
    protected int glowColor;
    protected int lineSpacingProgress;
    protected RecyclerView recyclerView;
    protected View optionsView;
    protected CustomEditText textInputField;
    protected View verticalTextButton;
    protected HelpView helpView;
    protected View menuContainer;
    protected ColorPickerLayout colorPickerLayout;
    protected ScrollBarContainer scrollBarContainer;
    protected BottomBar bottomBar;
    protected BottomBar secondaryBottomBar;
    protected DrawFigureBgHelper.DrawType drawType;
    protected boolean bubbleOptionsShown;
    protected boolean bubbleColorOptionsShown;
    protected boolean singleTextMode;
    protected boolean templateMode;
    protected boolean previewMode;
    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerComponent colorPickerComponent;
    protected LinearLayout bubbleLayout;
    protected LinearLayout borderColorLayout;
    protected LinearLayout bubbleBar;
    protected MainMenuAdapter mainMenuAdapter;
    private boolean isMaskMode;
    protected int textColor;
    protected int borderColor;
    protected int backgroundColor;
    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int shapeIndex;
    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderTextureId = -1;
    protected int borderGradientId = -1;
    protected int backgroundTextureId = -1;
    protected int bubbleId = -1;
    protected int colorAlpha = 255;
    protected int textureAlpha = 255;
    protected int gradientAlpha = 255;
    protected int borderColorAlpha = 255;
    protected int backgroundAlpha = 255;
    protected int bubbleColorAlpha = 255;
    protected int bubbleGlowAlpha = 255;
    protected int colorAlphaProgress = 100;
    protected int textureAlphaProgress = 100;
    protected int gradientAlphaProgress = 100;
    protected int borderAlphaProgress = 100;
    protected int borderSizeProgress = 50;
    protected int backgroundAlphaProgress = 50;
    protected int textScaleProgress = 50;
    protected int glowSizeProgress = -1;
    protected int glowAlpha = -1;
    protected int savedTextureId = -1;
    protected int savedGradientId = -1;
    protected int savedBorderTextureId = -1;
    protected int savedBorderGradientId = -1;
    protected int savedShapeIndex = -1;
    protected int textureAlphaValue = 100;
    protected int savedBorderSizeProgress = 50;
    protected int savedBackgroundAlphaProgress = 50;
    protected int bubbleColorAlphaProgress = 100;
    protected int bubbleGlowAlphaProgress = 100;
    protected int textPathId = -1;
    protected int savedTextPathId = -1;
    protected int pathVerticalAlignProgress = 50;
    protected int pathLeftOffsetProgress = 0;
    protected int pathTextSizeProgress = 100;
    protected int savedPathVerticalAlignProgress = 50;
    protected int savedPathLeftOffsetProgress = 0;
    protected int savedPathTextSizeProgress = 100;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    protected int editorMode = 0;
    protected int activeMenu = 0;
    protected IntListener glowColorListener = new IntListener() {
        @Override
        public void onValueChanged(int color) {
            glowColor = color;
            multiTextEditor.setGlowColor(color);
        }
    };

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
            multiTextEditor.resetSelectedState();
        }
        // Text watchers are removed first so the updates below do not feed back into the editor as
        // typing.
        if (textInputField != null) {
            textInputField.clearTextWatchers();
        }
        glowColor = cookie.getGlowColor();
        glowSizeProgress = (int) cookie.getGlowSizeProgress();
        glowAlpha = cookie.getGlowAlpha();
        int borderProgress = borderSizeToProgress(cookie.getBorderSize());
        borderSizeProgress = borderProgress;
        savedBorderSizeProgress = borderProgress;
        borderSizeProgress = borderProgress;
        textureAlphaProgress = textureAlphaValue = cookie.getTextureAlpha();
        colorAlpha = cookie.getColorAlpha();
        textureAlpha = cookie.getTextureAlpha();
        textureAlphaProgress = alphaToPercent(textureAlpha);
        borderColorAlpha = cookie.getBorderColorAlpha();
        backgroundAlpha = cookie.getBackgroundOpacity();
        gradientAlpha = cookie.getGradientAlpha();
        gradientAlphaProgress = alphaToPercent(gradientAlpha);
        textColor = cookie.getFontColor();
        borderColor = cookie.getBorderColor();
        backgroundColor = cookie.getBackgroundColor();
        borderTextureId = savedBorderTextureId = cookie.getBorderTextureId();
        borderGradientId = savedBorderGradientId = cookie.getBorderGradientId();
        colorAlphaProgress = alphaToPercent(colorAlpha);
        borderAlphaProgress = alphaToPercent(borderColorAlpha);
        backgroundAlphaProgress = alphaToPercent(backgroundAlpha);
        savedBackgroundAlphaProgress = backgroundAlphaProgress;
        if (fullRestore) {
            lineSpacingProgress = TextEditorComponent.lineSpacingToProgress(cookie.getLineSpacingMultiplier());
            letterSpacingProgress = TextEditorComponent.letterSpacingToProgress(cookie.getLetterSpacingMultiplier());
        }
        savedBackgroundBlurRadius = backgroundBlurRadius = cookie.getBackgroundBlurRadius();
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
        textureId = savedTextureId = cookie.getTextureId();
        gradientId = savedGradientId = cookie.getGradientId();
        ServiceLocator.getSettings().setInt("TEXT_EDITOR_FILL_TEXTURE", textureId);
        ServiceLocator.getSettings().setInt("TEXT_EDITOR_FILL_GRADIENT", gradientId);
        backgroundTextureId = cookie.getBackgroundTextureId();
        drawType = cookie.getDrawType();
        bubbleId = cookie.getBubbleId();
        shapeType = cookie.getShapeType();
        shapeIndex = savedShapeIndex = DrawFigureBgHelper.shapeIndex(shapeType);

        // thickness is stored relative to the smaller side of the editor container
        Rect containerBounds = multiTextEditor.getContainerBounds();
        // The cookie keeps thickness as a fraction of the container's smaller side. For example,
        // 0.02 on a 1000x600 container gives 12 pixels before conversion to progress.
        substrateThickness = savedSubstrateThickness = thicknessToProgress(
                cookie.getThickness() * Math.min(containerBounds.width(), containerBounds.height()));

        // The fill color is saved only when neither a texture nor a gradient is active, so a
        // textured fill does not overwrite the last plain color setting.
        if (textureId == -1 && gradientId == -1) {
            ServiceLocator.getSettings().setInt("TEXT_EDITOR_FILL_COLOR", combineAlphaColor(colorAlpha, textColor));
        }

        // Fully transparent or zero colors are not saved, so the previous setting survives for the
        // next text.
        if (borderColorAlpha != 0 && borderColor != 0) {
            ServiceLocator.getSettings().setInt("TEXT_EDITOR_BORDER_COLOR",
                    combineAlphaColor(borderColorAlpha, borderColor));
        }

        if (backgroundAlpha != 0 && backgroundColor != 0) {
            ServiceLocator.getSettings().setInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR",
                    combineAlphaColor(backgroundAlpha, backgroundColor));
        }

        if (bubbleGlowAlpha != 0 && bubbleGlowColor != 0) {
            ServiceLocator.getSettings().setInt("TEXT_EDITOR_BUBBLE_GLOW_COLOR",
                    combineAlphaColor(bubbleGlowAlpha, bubbleGlowColor));
        }

        // The bubble border color is saved without combining alpha, unlike the other colors here.
        if (bubbleBorderColor != 0) {
            ServiceLocator.getSettings().setInt("TEXT_EDITOR_BUBBLE_BORDER_COLOR", bubbleBorderColor);
        }

        if (bubbleColorAlpha != 0 && bubbleColor != 0) {
            ServiceLocator.getSettings().setInt("TEXT_EDITOR_BUBBLE_COLOR",
                    combineAlphaColor(bubbleColorAlpha, bubbleColor));
        }

        if (updateEditor) {
            multiTextEditor.applySelectedCookie(cookie, fullRestore, false, true);

            if (fullRestore) {
                multiTextEditor.setLineSpacingMultiplier(cookie.getLineSpacingMultiplier());
            }
        }

        ServiceLocator.getSettings().setInt("TEXT_EDITOR_FONT", cookie.getFontIndex());
        ServiceLocator.getSettings().setInt("TEXT_EDITOR_FONT_ID", cookie.getFontId());

        if (cookie.getCharColors() != null && !cookie.getCharColors().isEmpty()) {
            // When per-character colors exist, the first stored entry stands in for the whole text
            // color shown in the pickers.
            textColor = (Integer) cookie.getCharColors().values().toArray()[0];
        }

        // Mask mode works in black only, so text and glow colors from the cookie are overridden
        // after everything else has been read.
        if (isMaskMode) {
            textColor = Color.BLACK;
            glowColor = Color.BLACK;
        }

        multiTextEditor.setTypeMode(false);

        if (verticalTextButton != null) {
            verticalTextButton.setSelected(cookie.isVertical());
        }

        // On API 19 and 21 the text-path menu item is removed whenever the text has a border. The
        // item is not restored here if a later cookie has no border.
        if (cookie.getBorderSize() > 0.0F && (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 21)) {
            mainMenuAdapter.removeItem(R.id.text_editor_path);
        }

        TextPathDetails.TextPathCookie pathCookie = cookie.getTextPathCookie();

        // Alignment items are rebuilt only when the path id actually changes. A text on a path (id
        // above -1) has no alignment options.
        if (pathCookie != null && textPathId != pathCookie.getTextPathId()) {
            savedTextPathId = textPathId = pathCookie.getTextPathId();

            if (textPathId > -1) {
                removeAlignmentItems();
            } else {
                addAlignmentItems();
            }

            // Path multipliers are stored as fractions and shown as percent progress, so 0.75
            // becomes 75. The cast truncates.
            savedPathTextSizeProgress = pathTextSizeProgress = (int) (pathCookie.getTextSizeMultiplier() * 100.0F);
            savedPathLeftOffsetProgress = pathLeftOffsetProgress = (int) (pathCookie.getLeftOffset() * 100.0F);
            savedPathVerticalAlignProgress = pathVerticalAlignProgress = (int) (pathCookie.getVerticalAlign() * 100.0F);

            // In editor mode 5 the bottom bar is rebuilt so it matches the newly loaded path
            // state.
            if (editorMode == 5) {
                showBottomBar(false, 0, 0, 0, false, false);
            }
        } else if (pathCookie != null) {
            savedTextPathId = textPathId = pathCookie.getTextPathId();
        } else {
            textPathId = -1;
            savedTextPathId = -1;
            addAlignmentItems();
        }

        // Menu item visibility is recomputed only on a full restore. Selection changes do this
        // themselves from the live editor state.
        if (fullRestore) {
            updateAlignmentItem(cookie.getLinesCount() > 1 && textPathId == -1 && !cookie.isVertical());
            updateLineSpacingItem(textPathId == -1 && (cookie.getLinesCount() > 1 || cookie.isVertical()));
            updateLetterSpacingItem(!cookie.isVertical() && !TextEditorComponent.containsArabic(cookie.getText()));
            updateMirrorOptions(textPathId == -1);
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
    public void notifySelectionChanged(TextEditorView previousView, TextEditorView newView) {
        TextCookie cookie = newView.getCookie();

        // Only fields are refreshed here, since the editor already shows the new view's cookie.
        loadCookie(cookie, false, false);
        updateAlignmentItem(multiTextEditor.hasMultipleLines() && textPathId == -1 && !multiTextEditor.isVertical());
        updateLineSpacingItem(textPathId == -1 && (multiTextEditor.hasMultipleLines() || multiTextEditor.isVertical()));
        updateLetterSpacingItem(
                !multiTextEditor.isVertical() && !multiTextEditor.getTextComponent().hasArabicText());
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
            hasSubstrateShape = multiTextEditor.getShapeType() != DrawFigureBgHelper.ShapeType.NONE;
            backupDrawState();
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
            bubbleOptionsShown = false;
            borderColorLayout.setVisibility(View.GONE);
            bubbleLayout.setVisibility(View.GONE);
            hideMainOptions();
            updateMiniatureSize();
            hasSubstrateShape = multiTextEditor.getShapeType() != DrawFigureBgHelper.ShapeType.NONE;
            backupDrawState();
            showSubstrateOptions();
            break;

        // A border of size 0 is shown at progress 50, so opening the border menu makes the border
        // visible right away. The previous progress is kept for cancel.
        case 10:
            saveBorderState();
            savedBorderSizeProgress = borderSizeProgress;
            if (borderSizeProgress == 0) {
                borderSizeProgress = 50;
            }
            showBottomBar(true, 50, R.id.menu_border_size, borderSizeProgress, true, false);
            borderSize = progressToBorderSize((float) borderSizeProgress);
            showBorderMenuItems();
            applyBorderSize();
            break;

        case 11:
            if (borderSizeProgress == 0) {
                savedBorderSizeProgress = borderSizeProgress;
                borderSizeProgress = 50;
                borderSize = progressToBorderSize((float) borderSizeProgress);
                applyBorderSize();
            }
            showBorderColorOptions();
            break;

        case 12: {
            setShadowMode(true);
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
            if (!multiTextEditor.hasMultipleLines() && !multiTextEditor.isVertical()) {
                clearLineSpacing();
                showBottomBar(false, 0, 0, 0, false, false);
                showOverlay();
            } else {
                mainMenuAdapter.setSelectedId(R.id.text_editor_line_spacing);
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
            if (colorPickerComponent.isSelectionMode()) {
                colorPickerComponent.cancel();
            }
            applyGlowAlpha();
            applyGlowSize();
            ColorSwatchView swatchView = colorPickerComponent.getSwatchView();
            swatchView.setColorListener(glowColorListener);
            swatchView.setSelectedColor(glowColor);
            colorPickerComponent.scrollToFocus();
            swatchView.invalidate();
            showBottomBar(true, 50, R.id.menu_glow_color, multiTextEditor.getGlowAlpha(), true, false, true);
            break;
        }

        case 16:
            showStylesMenu();
            break;

        case 17:
            setPathMenuVisible(false);
            showTextPathOptions(textPathId);
            showBottomBar(false, 0, 0, 0, true, false);
            break;

        case 18:
            showMaskOptions(multiTextEditor.getMaskId());
            break;

        // Letter spacing is unavailable for vertical or Arabic text. In that case it is cleared
        // and the panel is closed.
        case 19:
            if (!multiTextEditor.isVertical() && !multiTextEditor.getTextComponent().hasArabicText()) {
                mainMenuAdapter.setSelectedId(R.id.text_editor_letter_spacing);
                letterSpacingProgress = TextEditorComponent
                        .letterSpacingToProgress(multiTextEditor.getLetterSpacingMultiplier());
                showBottomBar(true, 50, R.id.menu_letter_spacing, letterSpacingProgress, true, false);
            } else {
                clearLetterSpacing();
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
            font = ServiceLocator.getFontManager().addCustomFont(file.getPath());
            customFonts.add(font);
        }
        if (font == null) {
            return;
        }

        multiTextEditor.setFont(font.getTypeface());
        multiTextEditor.setFontId(font.getId());
        // The font index is its position in customFonts, not in the full font list.
        ServiceLocator.getSettings().setInt("TEXT_EDITOR_FONT", customFonts.indexOf(font));
        ServiceLocator.getSettings().setInt("TEXT_EDITOR_FONT_ID", font.getId());

        // Cyrillic text leaves out the fonts returned by getCyrillicFonts.
        List excludedFonts = multiTextEditor.getTextComponent().hasCyrillicText()
                ? ServiceLocator.getFontManager().getCyrillicFonts()
                : Collections.emptyList();
        Vector<CustomFont> fonts = ServiceLocator.getFontManager().getFonts(0, excludedFonts);
        FontAdapter adapter = new FontAdapter(this, multiTextEditor.getTextComponent().getPreviewText(), fonts,
                multiTextEditor.getFontId(), true);
        adapter.refreshIfNeeded();
        setBottomAdapter(adapter);
        showFontList();
        recyclerView.setSelected(true);
        recyclerView.scrollToPosition(adapter.getSelectedPosition());
        boolean scalable = ServiceLocator.getFontManager().getFont(adapter.getSelectedFontId()).isScalable();
        setupScrollBar(50, R.id.menu_text_scale, textScaleProgress, scalable);
    }

    /**
     * Hiding the item also resets alignment. The adapter is refreshed only when restoreItem
     * returns something other than -1.
     */
    @Override
    public void updateAlignmentItem(boolean visible) {
        if (!visible) {
            mainMenuAdapter.removeItem(R.id.text_editor_aligment);
            resetAlignment();
        } else if (mainMenuAdapter.restoreItem(R.id.text_editor_aligment) != -1) {
            mainMenuAdapter.notifyDataSetChanged();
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
        if (isStickers && ServiceLocator.getSettings().getInt("HAS_CUSTOM_TEXTURES") != 0) {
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
                bottomBar.addButton(R.id.bottom_bar_cross_button);
            }
        }
        if ((bubbleOptionsShown && bubbleLayout.getVisibility() == View.VISIBLE || hasGlow || maskEditing)
                && !showScrollbar) {
            bottomBar.addFlipButtons();
        }
        if (!showScrollbar) {
            // The full editing toolbar appears only on the plain main bar, with no check button,
            // dialog or color tools.
            if (!showCheckButton && !openDialog && !isTextColor) {
                // The add button is left out in single-text and template modes.
                if (!singleTextMode && !templateMode) {
                    bottomBar.addAddButton();
                }
                bottomBar.addUndoButton();
                bottomBar.addRedoButton();
                if (!previewMode) {
                    bottomBar.addStraightAngleButton();
                    bottomBar.addZeroAngleButton();
                    // vertical text is not available on a text path or for SVG substrates
                    if ((textPathId == -1 || textPathId == Integer.MIN_VALUE)
                            && multiTextEditor.getDrawType() != DrawFigureBgHelper.DrawType.SVG) {
                        verticalTextButton = bottomBar.addVerticalTextButton();
                        verticalTextButton.setSelected(multiTextEditor.isVertical());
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
        maskEditing = false;
        activeMenu = 0;
        if (restoreMask) {
            multiTextEditor.setMask(multiTextEditor.getPreviousMaskId());
        }
        if (centerEditor) {
            multiTextEditor.centerSelectedEditor();
        }
        multiTextEditor.setMaskMoveMode(false);
        multiTextEditor.toggleSelectedMode();
        multiTextEditor.setBorderVisible(!previewMode);
        showTextEditorMenu();
        showBottomBar(false, 0, 0, 0, false, false);
    }
}
