package com.ixlevia.photostudio.visual.activities;

import android.graphics.Point;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlevia.lib.R;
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
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.packs.PackCatalog;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomEditText;
import com.ixlevia.photostudio.visual.components.ColorPickerComponent;
import com.ixlevia.photostudio.visual.components.ColorPickerMagnifier;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;
import com.ixlevia.photostudio.visual.components.FileChooserDialog;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.ReadyTextDialogFragment;
import com.ixlevia.photostudio.visual.components.TextStylesFragment;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class TextEditorActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        IntPairListener, ScrollBarListener, ScrollBarCallback, VoidListener, IndexListener,
        ProgressListener, ScrollBarObserver, EditorCallback, CustomEditText.OnBackPressedListener, HelpView.StepListener, MultiTextEditorView.OnTextSelectionChangeListener, ColorPickerMagnifier.MagnifierListener, FileChooserDialog.FileSelectListener, RecyclerItemLongClickListener, ColorPickerView.PaletteViewListener, ReadyTextDialogFragment.TextSelectionListener, TextStylesFragment.OnTextStyleListener {

    protected int listPadding;
    protected int itemSize;
    protected int[] screenSize;
    protected float borderSize2;
    protected boolean isPreviewVisible;
    protected int substrateThickness;
    protected int downloadedPackId;
    protected int glowColor;
    protected int backgroundAlphaValue;
    protected RecyclerView menuRecyclerView;
    protected View backgroundButton;
    protected View anchorView;
    protected HelpView helpView;
    protected View alignmentPanelView;
    protected ImageView backgroundIcon;
    protected BottomBar bottomBar;
    protected View miniatureLayout;
    protected ImageView changeButton;
    protected DrawFigureBgHelper.DrawType drawType;
    protected DrawFigureBgHelper.DrawType borderDrawType;
    protected boolean isBorderEnabled;
    protected boolean isFillEnabled;
    protected boolean hasSecondaryPanel;
    protected MultiTextEditorView multiTextEditor;
    protected ColorPickerComponent optionsPanel;
    protected ImageView categoryIcon;
    protected LinearLayout backgroundLayout;
    protected LinearLayout borderColorLayout;
    protected LinearLayout bubbleBar;
    protected MainMenuAdapter itemMapper;
    protected MiniatureAdapter fillColorAdapter;
    private boolean isMaskMode;
    protected int fillColor;
    protected int borderColor;
    protected int backgroundColor;
    protected int bubbleColorIndex;
    protected int bubbleBorderColor;
    protected int savedSubstrateItemId;
    protected int lastTextureId = -1;
    protected int gradientId = -1;
    protected int selectedFontIndex = -1;
    protected int bubbleId = -1;
    protected int fillAlpha = 255;
    protected int gradientAlpha = 255;
    protected int borderAlpha2 = 255;
    protected int substrateAlpha = 255;
    protected int lineSpacing = 100;
    protected int borderTransparency = 100;
    protected int borderSize = 50;
    protected int substrateOpacity = 50;
    protected int fontSizeIndex = -1;
    protected int glowAlpha = -1;
    protected int textureId = -1;
    protected int bubbleIndex = -1;
    protected int savedMenuCategory = -1;
    protected int fillOpacity = 100;
    protected int currentSize = 50;
    protected int curveValue = 0;
    protected int glowAlphaProgress = 100;
    protected Vector<CustomFont> customFonts = new Vector<>();
    protected DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    protected int editorMode = 0;
    protected int activeMenu = 0;

    protected void showLineSpacingHelp() {
        helpView = (HelpView) alignmentPanelView.findViewById(R.id.help_view);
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
        final int stepX = x1 > anchorView.getLeft() ? anchorView.getLeft() - anchorView.getWidth() : x1;
        helpView.setStepPoint(stepX, location[1] - helpHeight - helpView.getArrowSize(), 1);

        if (ServiceLocator.isLandscape() && LayoutUtils.supportsLayoutDirection() &&
            getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            helpView.addTopArrow(menuRecyclerView.getWidth() + anchorView.getLeft() + (anchorView.getWidth() / 2) - stepX, 1, false);
        }
        else {
            helpView.addTopArrow(anchorView.getLeft() + (anchorView.getWidth() / 2) - stepX, 1, false);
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
        return isPreviewVisible || isBorderEnabled || isFillEnabled;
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
        } else if (isPreviewVisible) {
            isPreviewVisible = false;
            ServiceLocator.getResourceLoader().putString("SHOW_VERTICAL_TEXT_HELP", "0");
            menuRecyclerView.scrollToPosition(0);
        } else if (isBorderEnabled) {
            isBorderEnabled = false;
            ServiceLocator.getResourceLoader().putString("SHOW_MULTI_COLOR_HELP", "0");
        } else if (isFillEnabled) {
            isFillEnabled = false;
            ServiceLocator.getResourceLoader().putString("SHOW_MIRROR_HELP", "0");
        }
        alignmentPanelView.setVisibility(View.GONE);
    }

    protected void applyMagicTemplate() {
        MagicTemplateManager magicTemplateManager = MagicTemplateManager.getInstance();
        TextEditorMagicTemplate textEditorMagicTemplate = magicTemplateManager.nextTemplate(this);
        if (textEditorMagicTemplate == null) {
            return;
        }

        downloadedPackId = textEditorMagicTemplate.getFontId();
        selectedPackId = ServiceLocator.getStartup().getPackId(textEditorMagicTemplate.getFontId());

        if (EffectConstants.DEBUG) {
	        System.out.println("::::init text editor template, ID: " + textEditorMagicTemplate.getTemplateId());
	        System.out.println(":::: >> font ID: " + downloadedPackId);
	        System.out.println(":::: >> Pack ID: " + selectedPackId);
        }

        PackCatalog packCatalog = ServiceLocator.getStoreRegistry();

	    // A template whose font pack is neither installed nor downloading stops here with a
	    // purchase dialog, and none of its colours, border, glow or shape are applied.
	    if (selectedPackId > 0 && !packCatalog.getPack(selectedPackId).isInstalled() && !packCatalog.getPack(selectedPackId).isDownloading()) {
		    magicTemplateManager.showPurchaseDialog(this, selectedPackId);
            return;
	    }

        if (selectedPackId > 0 && packCatalog.getPack(selectedPackId).isInstalled()) {
            applyFontFromPack(downloadedPackId, selectedPackId);
        }
        else if (downloadedPackId > 0 && selectedPackId == 0) {
            selectFontById(downloadedPackId);
        }

	    CustomFont customFont = ServiceLocator.getStartup().getFontById(multiTextEditor.getFontId());
	    // indexOf gives -1 when the applied font is not in customFonts, and -1 is stored as the
	    // position.
	    int position = customFonts.indexOf(customFont);

	    ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT", position);
	    ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_FONT_ID", multiTextEditor.getFontId());

        // One template value feeds both gradientId and bubbleIndex, so they always match after a
        // template is applied.
        gradientId = bubbleIndex = textEditorMagicTemplate.getGradientId();

        fillColor = backgroundColor = textEditorMagicTemplate.getFontColor();
        fillAlpha = textEditorMagicTemplate.getColorAlpha();
        // lineSpacing is given the same percentage as fill opacity, so it changes with every
        // template.
        lineSpacing = fillOpacity = alphaToPercent(fillAlpha);
        lastTextureId = textureId = textEditorMagicTemplate.getTextureId();

        borderColor = textEditorMagicTemplate.getBorderColor();
        borderAlpha2 = textEditorMagicTemplate.getBorderColorAlpha();
        borderTransparency = alphaToPercent(borderAlpha2);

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
        if (borderAlpha2 != 0 && borderColor != 0) {
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_BORDER_COLOR", combineAlphaColor(borderAlpha2, borderColor));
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
		    multiTextEditor.setBorderColor(borderTransparency < 100 ? combineAlphaColor(borderAlpha2, borderColor) : borderColor);
            multiTextEditor.setBorderAlpha(borderAlpha2);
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
            multiTextEditor.setShadowAlpha(percentToAlpha(shadowOpacity));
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
        RecyclerViewHelper.clearDecorations(menuRecyclerView);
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
        RecyclerViewHelper.resetGridRecyclerViewDefault(menuRecyclerView, listPadding);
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
        int position = fillColorAdapter.getPositionOf(itemId);
        updateChangeButtonIcon();
        menuRecyclerView.setAdapter(fillColorAdapter);
        menuRecyclerView.setVisibility(View.VISIBLE);
        // SVG shapes scroll to the top and leave no item selected, since their id does not map to
        // a list position.
        if (drawType != DrawFigureBgHelper.DrawType.SVG) {
            menuRecyclerView.scrollToPosition(position);
        } else {
            menuRecyclerView.scrollToPosition(0);
        }
        if (drawType != DrawFigureBgHelper.DrawType.SVG) {
            fillColorAdapter.setSelectedItem(itemId);
            setSubstrateShape(itemId);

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
            fillColorAdapter.setSelectedItem(-1);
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
        borderColorLayout.setVisibility(View.GONE);
        setMiniatureVisible(true);
        showBottomBar(false, 0, 0, 0, false, false);
        showOverlay();
        saveUndoState();
    }
}
