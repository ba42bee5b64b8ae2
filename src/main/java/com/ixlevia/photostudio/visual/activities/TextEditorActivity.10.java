package com.ixlevia.photostudio.visual.activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.GradientTextureCache;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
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
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.adapters.GradientListAdapter;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, IntPairListener,
        ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener, ProgressListener, ScrollBarObserver, EditorCallback,
        CustomEditText.OnBackPressedListener, HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener,
        FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener,
        ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {
    protected int editorMode = 0;

    protected int bubbleId = -1;

    protected int listPadding;
    protected int activeMenu = 0;
    protected int currentSize = 50;
    protected int substrateThickness;
    protected int glowColor;
    protected int blurLevel;
    protected int backgroundColor;
    protected int bubbleColorAlpha = 255;
    protected int fillColor;
    protected int borderColor;
    protected int backgroundAlphaValue;
    protected int bubbleBorderColor;
    protected int bubbleGlowColor;
    protected int bubbleOpacity;

    protected boolean hasBorderChanged;
    protected boolean colorPanelActive;
    protected boolean gradientPanelActive;
    protected boolean isBubbleMode;
    protected boolean isFirstRun = true;
    protected boolean fontSelected;
    protected boolean hasShadowChanged;
    protected boolean isBorderEnabled;
    protected boolean alignmentPending;
    protected boolean styleListShown;

    protected float borderSize2;

    protected int borderAlpha2 = 255;
    protected int gradientAlpha = 255;
    protected int textureAlpha = 255;
    protected int lastMenuId;
    protected int itemSize;
    protected int backgroundBitmapId = -1;
    protected int fillAlpha = 255;
    protected int substrateAlpha = 255;

    protected int borderSize = 50;
    protected int pathScale = 50;
    protected int alignmentValue = 0;
    protected int pathRadius = 100;
    protected int glowAlphaProgress = 100;
    protected int borderTransparency = 100;
    protected int substrateOpacity = 50;
    protected int defaultShadowOffset = 50;
    protected int glowColorProgress = 100;
    protected int selectedPosition = 0;
    protected int textureId = -1;

    protected int fillOpacity = 100;
    protected int textureOpacity = 100;
    protected int fillGradientAlpha = 100;
    protected int glowSize;

    protected int[] screenSize;
    protected DrawFigureBgHelper.DrawType drawType;

    protected RecyclerView menuRecyclerView;
    protected ImageView categoryIcon;
    protected View toolbarView;
    protected View alphaMenuView;
    protected View categoryPanelView;
    protected ColorPickerComponent optionsPanel;
    protected ColorPickerLayout colorPickerLayout;
    protected ImageView backgroundIcon;
    protected BottomBar bottomBar;
    protected BottomBar secondaryBottomBar;

    protected LinearLayout mirrorPanel;
    protected LinearLayout borderColorLayout;
    protected View bubbleOptionView;
    protected HelpView helpView;
    protected MultiTextEditorView multiTextEditor;
    protected View miniatureLayout;

    protected MiniatureAdapter bubbleAdapter;
    protected MainMenuAdapter itemMapper;
    protected GradientListAdapter styleAdapter;
    protected int lastDownloadedPackId = -1;

    protected void handleMenuClick(View v) {
        // Clicks are ignored while the menu list is hidden, so a stale tap cannot switch panels.
        if (menuRecyclerView.getVisibility() != View.VISIBLE) {
            return;
        }

        final int id = v.getId();

        // Leaving line spacing for any other menu item first commits the pending line-spacing
        // edit. hasBorderChanged is set when line spacing is opened.
        if (id != R.id.text_editor_line_spacing && hasBorderChanged) {
            finishLineSpacingEdit();
        }

        // Menu 19 is letter spacing; switching away from it commits that edit first.
        if (id != R.id.text_editor_letter_spacing && activeMenu == 19) {
            finishLetterSpacingEdit();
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
            gradientPanelActive = multiTextEditor.getShapeType() != DrawFigureBgHelper.ShapeType.NONE;
            backupDrawState();
            showSubstrateOptions();
        } else if (id == R.id.text_editor_border) {
            activeMenu = 10;

            // pick another border color if it is the same as the fill color
            if (borderColor == fillColor) {
                borderColor = ColorSwatchView.randomColor(borderColor);
                ServiceLocator.getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", String.valueOf(combineAlphaColor(borderAlpha2, borderColor)));
            }

            showFontPanel();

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
            showSliderPanel(true, 50, R.id.menu_border_size, borderSize, true, false);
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
            showSliderPanel(false, 0, 0, 0, false, false);
        } else if (id == R.id.text_editor_glow) {
            activeMenu = 14;

            borderColorLayout.setVisibility(View.VISIBLE);
            menuRecyclerView.setVisibility(View.GONE);
            categoryPanelView.setSelected(false);
            alphaMenuView.setSelected(true);

            applyGlowAlpha();
            applyGlowSize();

            multiTextEditor.setGlowColor(glowColor);
            showSliderPanel(true, 50, R.id.menu_glow_size, multiTextEditor.getGlowSize(), true, false);
        } else if (id == R.id.text_editor_line_spacing) {
            activeMenu = 13;

            hasBorderChanged = true;
            itemMapper.setSelectedId(R.id.text_editor_line_spacing);

            backgroundAlphaValue = TextEditorComponent.lineSpacingToProgress(multiTextEditor.getLineSpacingMultiplier());
            showSliderPanel(true, 50, R.id.menu_line_spacing, backgroundAlphaValue, true, false);
        } else if (id == R.id.text_editor_letter_spacing) {
            activeMenu = 19;

            itemMapper.setSelectedId(R.id.text_editor_letter_spacing);

            bubbleOpacity = TextEditorComponent.letterSpacingToProgress(multiTextEditor.getLetterSpacingMultiplier());
            showSliderPanel(true, 50, R.id.menu_letter_spacing, bubbleOpacity, true, false);
        } else if (id == R.id.text_editor_mirror) {
            activeMenu = 20;

            mirrorPanel.setVisibility(View.VISIBLE);
            menuRecyclerView.setVisibility(View.GONE);

            mirrorPanel.findViewById(R.id.menu_mirror_alpha).setSelected(true);
            mirrorPanel.findViewById(R.id.menu_mirror_level).setSelected(false);

            // Mirror mode and mirror move mode are both switched on. lastMenuId holds the mirror
            // alpha as a percentage while this menu is open.
            multiTextEditor.setMirrorMode(true);
            multiTextEditor.setMirrorMoveMode(true);

            lastMenuId = alphaToPercent(multiTextEditor.getMirrorAlpha());
            showSliderPanel(true, 50, R.id.menu_mirror_alpha, lastMenuId, true, false);

            showMirrorHelp();
        } else if (id == R.id.menu_align_vertical) {
            applyTextureMode();
            saveUndoState();

            showSliderPanel(false, 0, 0, 0, false, false);
        } else if (id == R.id.menu_align_horizontal) {
            applyGradientMode();
            saveUndoState();

            showSliderPanel(false, 0, 0, 0, false, false);
        } else if (id == R.id.text_editor_path) {
            enterTextPathMode();
        } else if (id == R.id.text_menu_flip_horizontal) {
            multiTextEditor.setFlipHorizontal(!multiTextEditor.isSelectedRotated());
        } else if (id == R.id.text_menu_flip_vertical) {
            multiTextEditor.setFlipVertical(!multiTextEditor.isSelectedShadowed());
        } else if (id == R.id.text_editor_mask) {
            showMaskOptions(multiTextEditor.getMaskId());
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
            showTextEntry();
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
    public void onPaletteVisibilityChanged(boolean visible) {
        // The listener is detached on every visibility change. Hiding the palette commits the
        // current color.
        colorPickerLayout.setListener(null);
        if (!visible) {
            applyCurrentColor();
        }
    }

    @Override
    public void applyPickedColor(int color) {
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
                final int borderRealColor = combineAlphaColor(borderAlpha2, color);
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
        styleListShown = true;
        styleAdapter = new GradientListAdapter(this, GradientTextureCache.getInstance().getPackTexturesAscending(packId), itemSize, true);
        styleAdapter.setSelectedId(currentSelection);

        // The grid is reset before the adapter is attached, and the list scrolls to the selected
        // texture.
        RecyclerViewHelper.resetGridRecyclerViewDefault(menuRecyclerView, listPadding);
        menuRecyclerView.setVisibility(View.VISIBLE);
        menuRecyclerView.setAdapter(styleAdapter);

        int position = styleAdapter.findPositionById(currentSelection);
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
            borderAlpha2 = percentToAlpha(progress);
            applyBorderColor();
            multiTextEditor.setBorderAlpha(borderAlpha2);
        } else if (id == R.id.menu_text_path_v_position) {
            pathScale = value + 50;
            multiTextEditor.getTextComponent().getTextPathDetails().setVerticalPosition((pathScale) / 100.0f);
        } else if (id == R.id.menu_text_path_h_offset) {
            alignmentValue = value + 50;
            multiTextEditor.getTextComponent().getTextPathDetails().setHorizontalOffset((alignmentValue) / 100.0f);
        } else if (id == R.id.menu_path_text_size) {
            pathRadius = value + 50;
            multiTextEditor.getTextComponent().getTextPathDetails().setTextSize(pathRadius / 100.0f);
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
            alpha = percentToAlpha(progress2);
            multiTextEditor.setShadowAlpha(alpha);
        } else if (id == R.id.menu_text_scale) {
            // Only pushes the value when it actually changed, so repeated callbacks at the same
            // position do not reapply the fill.
            if (defaultShadowOffset != value + 50) {
                defaultShadowOffset = value + 50;
                multiTextEditor.setSelectedFill(defaultShadowOffset);
            }
        } else if (id == R.id.menu_substrate_fill_blur) {
            blurLevel = value;
            multiTextEditor.setDrawType(DrawFigureBgHelper.DrawType.BLUR);
            multiTextEditor.setBlurRadiusLevel(blurLevel);
        } else if (id == R.id.menu_substrate_alpha) {
            substrateOpacity = value + 50;
            substrateAlpha = percentToAlpha(substrateOpacity);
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
            textureAlpha = percentToAlpha(textureOpacity);
            multiTextEditor.setTextureAlpha(textureAlpha);
        } else if (id == R.id.menu_fill_gradient) {
            fillGradientAlpha = value + 50;
            gradientAlpha = percentToAlpha(fillGradientAlpha);
            multiTextEditor.setGradientAlpha(gradientAlpha);
        } else if (id == R.id.menu_fill_color) {
            fillOpacity = value + 50;
            fillAlpha = percentToAlpha(fillOpacity);
            // Strips the current alpha from the text color and reapplies the new fill alpha, so
            // repeated slider moves do not compound the transparency.
            multiTextEditor.getTextComponent().setTextColor(combineAlphaColor(fillAlpha, toOpaqueColor(multiTextEditor.getTextColor())));
            multiTextEditor.setColorAlpha(fillAlpha);
        } else if (id == R.id.menu_line_spacing) {
            backgroundAlphaValue = value;
            multiTextEditor.setLineSpacingMultiplier(TextEditorComponent.progressToLineSpacing(backgroundAlphaValue));
        } else if (id == R.id.menu_letter_spacing) {
            bubbleOpacity = value;
            multiTextEditor.setLetterSpacingMultiplier(TextEditorComponent.progressToLetterSpacing(bubbleOpacity));
        } else if (id == R.id.menu_mirror_alpha) {
            lastMenuId = value + 50;
            multiTextEditor.setMirrorAlpha(percentToAlpha(lastMenuId));
        } else if (id == R.id.menu_mirror_level) {
            glowSize = value + 50;
            // The level is the complement of the alpha, so a higher percentage gives a lower
            // mirror level. For example, 100% gives 255 - 255 = 0.
            multiTextEditor.setMirrorLevel(255 - percentToAlpha(glowSize));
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
            onEmptyHook();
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
                int realColor = combineAlphaColor(borderAlpha2, color);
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
            onEmptyHook();
        } else {
            // The list is refreshed only when the item was actually restored, meaning restoreItem
            // did not return -1.
            if (itemMapper.restoreItem(R.id.text_editor_letter_spacing) != -1) {
                itemMapper.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void showFillColorMenu() {
        // The fill opacity slider is shown only when the palette is closed, so it does not cover
        // the palette.
        if (!optionsPanel.isPaletteVisible()) {
            showSliderPanel(true, 50, R.id.menu_fill_color, fillOpacity, false, false, true);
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
            bubbleAdapter.setSelectedId(selectedId);
            multiTextEditor.setDrawType(drawType);
            multiTextEditor.setBubbleId(selectedId);
        } else {
            bubbleAdapter.setSelectedId(-1);
        }

        showSliderPanel(false, 0, 0, 0, true, false);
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
            onEmptyHook();
        } else {
            if (itemMapper.restoreItem(R.id.text_editor_mirror) != -1) {
                itemMapper.notifyDataSetChanged();
            }
        }
    }

    @Override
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
}
