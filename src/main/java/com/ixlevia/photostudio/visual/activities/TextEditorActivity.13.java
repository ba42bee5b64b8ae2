package com.ixlevia.photostudio.visual.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlevia.library.R;
import com.ixlevia.photostudio.app.ServiceLocator;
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
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.PressScaleTouchListener;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.TextureManager;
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
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import java.util.HashMap;

/**
 * Editor screen for text layers. One click handler routes every button in the text, color,
 * texture, gradient, glow, shadow, mirror, path and substrate menus by view id.
 */
public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener,
        ProgressListener, ScrollBarObserver, EditorCallback, CustomEditText.OnBackPressedListener, HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener, FileChooserDialog.FileSelectListener,
        RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {

    protected int textureId = -1;
    protected int gradientId = -1;
    protected int borderAlpha;
    protected int fillAlpha = 255;
    protected int textureAlpha = 255;
    protected int gradientAlpha = 255;
    protected int fillOpacity = 100;
    protected int borderOpacity = 100;
    protected int fillGradientAlpha = 100;
    protected int borderTransparency = 100;
    protected int borderSize = 50;

    protected int bubbleColor;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int backgroundColor;
    protected int fillColor; // The text fill color
    protected int borderColor;
    protected int glowColor;
    protected int savedMenuCategory;
    protected int downloadedPackId;
    protected int lastMenuId;
    protected int backgroundBitmapId = -1;
    protected int bubbleId = -1;
    protected int backgroundTextureAlpha = 255;

    protected int bubbleGlowAlpha = 255;
    protected int substrateOpacity = 50;

    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerLayout colorPickerLayout;
    protected ScrollBarContainer scrollBarContainer;

    protected LinearLayout mirrorPanel;
    protected LinearLayout borderColorLayout;
    protected LinearLayout backgroundLayout;
    protected ColorPickerComponent optionsPanel;

    protected View bottomMenuView;
    protected View bottomSeparatorView;
    protected View alphaMenuView;

    protected HashMap<Integer, Integer> charColors;
    protected boolean favoriteMode;
    protected boolean hasGlow;
    protected boolean fontChanged;
    protected RecyclerView fontRecyclerView;
    protected RecyclerView menuRecyclerView;
    protected CustomEditText textInputField;
    protected View toolbarView;
    protected View separatorView;
    protected View categoryPanelView;
    protected View anchorView;
    protected int currentSize = 50;
    protected int bubbleSize = 50;
    protected int bubbleColorLevel = 100;
    protected int bubbleGlowOpacity = 100;
    protected int curveIndex = -1;
    protected int pathScale = 50;
    protected int alignmentValue = 0;
    protected int glowSize;
    protected int pathRadius = 100;
    protected int defaultProgress = 50;
    protected int activeMenu = 0;
    protected int editorMode = 0;

    protected float savedScaleY;

    protected boolean gradientPanelActive;
    protected boolean isBorderMode;
    protected boolean isBubbleMode;
    protected boolean isBubbleBorderEnabled;
    protected boolean alignmentPending;
    protected boolean isBackgroundPicked;
    private boolean isMaskMode;
    protected boolean hasBorderChanged;
    protected boolean isAlignMode;
    protected DrawFigureBgHelper.DrawType drawType; // type of draw figure background
    protected float pathOffsetX;
    protected boolean hasVerticalAlign;

    protected boolean isFirstRun = true;

    protected int lastDownloadedPackId = -1;

    /**
     * Keeps the glow color field in step with the editor so the swatch can show the last chosen
     * glow color when the glow menu is reopened.
     */
    protected IntListener glowColorListener = new IntListener() {
        @Override
        public void onValueChanged(int color) {
            glowColor = color;
            multiTextEditor.setGlowColor(color);
        }
    };

    /**
     * Per-character color listener used in multi-color mode. It stores the choice as the fill
     * color as well, so a later switch back reuses it.
     */
    protected IntListener charColorListener = new IntListener() {
        @Override
        public void onValueChanged(int color) {
            fillColor = color;
            multiTextEditor.setCharColor(color);
        }
    };

    protected PressScaleTouchListener buttonTouchListener = new PressScaleTouchListener();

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
            setBubbleProgressValue(colorPickerLayout.getColor());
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
            // The texture slider is seeded from borderOpacity, not textureAlpha. The browse and
            // texture menu paths below do the same.
            newProgress = borderOpacity;
            enableBackground = true;
        } else if (v.getId() == R.id.bottom_bar_cross_button) {
            cancelColorPicking();
            return;
        } else if (v.getId() == R.id.menu_border_color) {
            showFontOptions();
            return;
        } else if (v.getId() == R.id.bottom_bar_apply_button) {
            applyColorPicking();
            return;
        } else if (v.getId() == R.id.menu_border_size) {
            int progress;
            // In menu 8 the slider edits the bubble border, with its value mapped through
            // onSizeChanged. Otherwise it edits the text border, and currentSize is synced to
            // borderSize.
            if (activeMenu == 8) {
                type = R.id.menu_border_size;
                progress = onSizeChanged(multiTextEditor.getBubbleBorderSize());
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
            RecyclerViewHelper.clearDecorations(menuRecyclerView);
            refreshBorderPanel();
            // The fill color slider shows only when neither a texture nor a gradient is set.
            // Either of those overrides a plain fill.
            showBottomBar(textureId == -1 && gradientId == -1, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
            return;
        } else if (v.getId() == R.id.menu_category_multi_color) {
            activeMenu = 3;
            selectCategoryIcon(R.id.menu_category_multi_color);
            RecyclerViewHelper.clearDecorations(menuRecyclerView);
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
            isBubbleBorderEnabled = false;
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
            newProgress = fillGradientAlpha;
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
                    showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, borderOpacity, false, true);
                } else {
                    showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, borderOpacity, false, true, false, true);
                }
            } else {
                showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, borderOpacity, false, true, false, true);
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
            categoryPanelView.setSelected(false);
            alphaMenuView.setSelected(true);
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
                categoryPanelView.setSelected(true);
                alphaMenuView.setSelected(false);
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
                    categoryPanelView.setSelected(true);
                    alphaMenuView.setSelected(false);
                    swatch.setSelectedColor(glowColor);
                    swatch.setColorListener(glowColorListener);
                    borderColorLayout.setVisibility(View.GONE);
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

            if (anchorView != null) {
                anchorView.setSelected(isFlipped);
            }
            // Letter spacing is disabled for vertical text. For horizontal text it is enabled only
            // when the text has no Arabic characters. Input visibility then follows the lock
            // state.
            if (isFlipped) {
                applyGradientMode();
                setTextInputVisible(false);
                setEnabled(true);
                updateLetterSpacingOptions(false);
            } else {
                setTextInputVisible(multiTextEditor.isSelectedLocked() && !multiTextEditor.isSelectedFlipped());
                setEnabled(multiTextEditor.isSelectedLocked());
                updateLetterSpacingOptions(!multiTextEditor.getTextComponent().hasArabicText());
            }
            return;
        } else if (v.getId() == R.id.bottom_bar_favorite_button) {
            toggleFontFavorite(multiTextEditor.getFontId());
            // exit mode if favorites disabled
            if (downloadedPackId == -17 && !ServiceLocator.getStartup().isFavoritesEnabled()) {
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

                multiTextEditor.setCompletionAction(new ActionListener() {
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
            bottomSeparatorView.setSelected(true);
            bottomMenuView.setSelected(false);
            return;
        } else if (v.getId() == R.id.substrate_svg) {
            showSvgList(bubbleId);
            bottomSeparatorView.setSelected(false);
            bottomMenuView.setSelected(true);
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
            if (hasGlow) {
                multiTextEditor.getTextComponent().getTextPathDetails().setFlippedHorizontal(!multiTextEditor.getTextComponent().getTextPathDetails().isFlippedHorizontal());
                multiTextEditor.invalidate();
            } else if (isAlignMode) {
                multiTextEditor.setMaskFlipH(!multiTextEditor.isSelectedMirrored());
            } else {
                multiTextEditor.flipSelectedHorizontal();
            }
            return;
        } else if (v.getId() == R.id.menu_flip_vertical) {
            if (hasGlow) {
                multiTextEditor.getTextComponent().getTextPathDetails().setFlippedVertical(!multiTextEditor.getTextComponent().getTextPathDetails().isFlippedVertical());
                multiTextEditor.invalidate();
            } else if (isAlignMode) {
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
                    showBottomBar(textureId != -1, 50, R.id.menu_fill_texture, borderOpacity, false, true, false, true);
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
            glowSize = alphaToPercent(255 - multiTextEditor.getMirrorLevel());
            newProgress = glowSize;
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
            lastMenuId = alphaToPercent(multiTextEditor.getMirrorAlpha());
            newProgress = lastMenuId;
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

}
