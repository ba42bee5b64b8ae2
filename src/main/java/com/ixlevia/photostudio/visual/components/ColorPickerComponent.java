/*
 * Builds and drives a colour picker panel inside the activity's root layout. One container layers
 * a backdrop, a scrolling grid of swatches (ColorSwatchView) and a full palette view
 * (ColorPickerView). The component listens to both the palette scrollbar and the palette, and
 * passes each one's choice to the other so shade and border stay in step. It also resizes the
 * swatch view when its content changes. Callers open the palette with showPalette or
 * showSelectedPalette and close it with hidePalette or applyPaletteColor; both closing calls
 * restore the categories background visibility that showPalette saved. Scroll requests are posted
 * to the scroll view rather than run at once.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.IntPairListener;
import com.ixlevia.photostudio.listeners.VoidListener;
import com.ixlevia.photostudio.utils.ColorPalette;
import com.ixlevia.photostudio.utils.LayoutUtils;

public class ColorPickerComponent implements PaletteScrollbar.OnColorChangeListener, ColorSwatchView.ChangeListener, ColorPickerView.ColorSelectionListener {

    protected Activity activity;
    protected RelativeLayout colorContainer;
    protected ColorPickerView palette;
    protected PaletteScrollbar scrollbar;
    protected RelativeLayout rootLayout;
    /**
     * Passed to the palette's constructor; it stays false, as nothing in this class changes it.
     */
    protected boolean needClose = false;
    protected ColorSwatchView swatchView;
    protected VoidListener actionListener;
    protected View categoriesBackground;
    /**
     * Categories background visibility captured by showPalette and put back by hidePalette and
     * applyPaletteColor; it is 0 (View.VISIBLE) until showPalette has run.
     */
    protected int savedVisibility;
    protected ScrollView scrollView;
    /**
     * True after showPalette and false after showSelectedPalette; it decides whether
     * applyPaletteColor overwrites the focused slot or adds a new one.
     */
    protected boolean paletteShown;

    public ColorPickerComponent(Activity activity, RelativeLayout.LayoutParams params) {
        this.activity = activity;

        // The host activity must implement VoidListener; otherwise construction fails
        // immediately.
        if (activity instanceof VoidListener) {
            actionListener = (VoidListener) activity;
        } else {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement VoidListener");
        }

        // buildLayout dereferences rootLayout, so the activity's content must already hold
        // R.id.root_layout when the constructor runs.
        rootLayout = activity.findViewById(R.id.root_layout);
        buildLayout(params);
    }

    private void buildLayout(RelativeLayout.LayoutParams params) {
        categoriesBackground = rootLayout.findViewById(R.id.background_categories);

        // The swatch view's width comes from params.width, which decides how many cells fit in
        // each row.
        swatchView = new ColorSwatchView(activity, params.width, this);
        // Restore saved color
        swatchView.setSelectedColor(ServiceLocator.getResourceLoader().getIntOrZero("SHAPES_COLOR"));
        swatchView.setOnColorActionListener(actionListener);

        palette = new ColorPickerView(activity, this, needClose);
        palette.setId(R.id.paletteView);
        // The palette stays hidden until showPalette makes it visible.
        palette.setVisibility(View.GONE);

        RelativeLayout.LayoutParams pLp = new RelativeLayout.LayoutParams(params.width, params.height);
        int targetAnchor;

        if (ServiceLocator.checkLandscape()) {
            // In landscape the palette is narrowed by the swatch grid's side margin less one
            // padding: a 600 px width, 30 px margin and 10 px padding give 580 px. The compound
            // assignment narrows the float result back to int.
            pLp.width -= swatchView.computeLeftMargin() - activity.getResources().getDimensionPixelSize(R.dimen.color_padding);

            if (LayoutUtils.isRtlSupported()) {
                pLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            }

            targetAnchor = RelativeLayout.ALIGN_PARENT_RIGHT;
        } else {
            targetAnchor = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }

        // The palette sits at the right edge in landscape and at the bottom in portrait.
        pLp.addRule(targetAnchor);
        palette.setLayoutParams(pLp);

        colorContainer = new RelativeLayout(activity);
        colorContainer.setId(R.id.color_component);
        colorContainer.setLayoutParams(params);
        colorContainer.setGravity(Gravity.BOTTOM);
        // The container starts gone; setComponentVisible(true) shows it.
        colorContainer.setVisibility(View.GONE);

        swatchView.setVisibility(View.INVISIBLE);

        rootLayout.addView(colorContainer);

        FrameLayout backgroundContainer = new FrameLayout(activity);
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(-1, -1);
        backgroundContainer.setLayoutParams(backgroundParams);

        // The backdrop is tinted only when there is no categories background or that background is
        // showing; alpha 77 of 255 is about 30 percent opacity.
        if (categoriesBackground == null || categoriesBackground.getVisibility() == View.VISIBLE) {
            backgroundContainer.setBackgroundColor(activity.getResources().getColor(R.color.color_picker_background_color));
            backgroundContainer.getBackground().setAlpha(77);
        }
        colorContainer.addView(backgroundContainer);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. In landscape the scroll view is only as
        // wide as the component.
        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(-1, -1);

        if (ServiceLocator.isLandscape()) {
            slp = new RelativeLayout.LayoutParams(params.width, -1);
        }

        scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(slp);
        colorContainer.addView(scrollView);

        RelativeLayout.LayoutParams cvlp = new RelativeLayout.LayoutParams(-1, -2);

        if (ServiceLocator.isLandscape()) {
            // Landscape content wraps its width and fills the height. Portrait content fills the
            // width and wraps its height, so the scroll view can scroll it vertically.
            cvlp = new RelativeLayout.LayoutParams(-2, -1);
        }

        RelativeLayout cView = new RelativeLayout(activity);
        cView.setLayoutParams(cvlp);
        scrollView.addView(cView);

        // The swatch height is set explicitly from its row count; onSwatchChanged keeps it in step
        // when colours are added or changed.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, swatchView.getContentHeight());
        swatchView.setLayoutParams(lp);
        swatchView.setParent(colorContainer);
        cView.addView(swatchView);

        if (palette != null) {
            // Added last, so the palette is drawn above the backdrop and the scroll view.
            colorContainer.addView(palette);
        }
    }

    @Override
    public void onSwatchChanged() {
        // Resizes the swatch view to its current content height. When the height already matches,
        // it returns without calling setLayoutParams, which would request another layout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swatchView.getLayoutParams();

        if (params == null) {
            params = new RelativeLayout.LayoutParams(-1, swatchView.getContentHeight());
        } else if (params.height == swatchView.getContentHeight()) {
            return;
        } else {
            params.height = swatchView.getContentHeight();
        }

        swatchView.setLayoutParams(params);
    }

    public void scrollToItem(final int groupIdx) {
        // Posted rather than run at once, so the scroll happens on a later UI-thread pass, after
        // pending view changes.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // getScrollOffsetFor turns the group index into the top of the row that holds the
                // group's first default colour.
                scrollView.scrollTo(0, swatchView.getScrollOffsetFor(groupIdx));
            }
        });
    }

    public void showPalette(final int defColor, final int defBorder) {
        // Captured here so that hidePalette or applyPaletteColor can put the categories background
        // back as it was.
        if (categoriesBackground != null) {
            savedVisibility = categoriesBackground.getVisibility();
        }
        if (palette != null) {
            paletteShown = true;
            palette.setVisibility(View.VISIBLE);
            // The palette shows defColor, and the scrollbar that setupScrollbar places in the
            // configuration bar shows defBorder.
            palette.selectColorLater(defColor, defBorder, true);
            setupScrollbar(defBorder);
        }
    }

    public void setPaletteListener(ColorPickerView.PaletteViewListener listener) {
        if (palette != null) {
            palette.setPaletteViewListener(listener);
        }
    }

    public void setColorEventListener(IntPairListener intPair) {
        swatchView.setColorViewEventListener(intPair);
    }

    public void setComponentVisible(boolean visible) {
        int targetVisibility;
        if (visible) {
            targetVisibility = View.VISIBLE;
        } else {
            targetVisibility = View.GONE;
        }
        if (palette != null) {
            // The palette is put away with hidePicker(false) on every call, whether the component
            // is being shown or hidden.
            palette.hidePicker(false);
        }
        colorContainer.setVisibility(targetVisibility);
        swatchView.setVisibility(targetVisibility);
    }

    public void applyColor(int color) {
        // A colour of 0 is ignored. Any other colour is added, or refocused if it already is a
        // custom colour, with a border derived from its hue.
        if (color == 0) return;

        swatchView.setFocusedElement(-1);
        swatchView.addColor(color, ColorPalette.findColorByHue(color));
    }

    public boolean isComponentVisible() {
        return colorContainer.getVisibility() == View.VISIBLE;
    }

    public ColorSwatchView getSwatchView() {
        return swatchView;
    }

    @Override
    public void onColorChanged(int palColor) {
        // Scrollbar to palette: a new scrollbar colour becomes the palette's shade.
        palette.setShade(palColor, true);
    }

    public void scrollToFocus() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // getCurrentFocusPos gives the top of the focused row; with no focus (-1), integer
                // division puts it at row 0, the top of the list.
                scrollView.scrollTo(0, swatchView.getCurrentFocusPos());
            }
        });
    }

    protected void setupScrollbar(int borderColor) {
        // When the configuration bar is absent nothing changes and scrollbar keeps its earlier
        // value. onColorSelected and applyPaletteColor rely on scrollbar, so the bar must exist
        // before they run.
        BottomBar rightBar = rootLayout.findViewById(R.id.configuration_component_layout);
        if (rightBar != null) {
            // The bar's existing children are removed so that the scrollbar and the apply button
            // replace them.
            rightBar.removeAllViews();
            scrollbar = rightBar.addPaletteScrollbar();
            scrollbar.setSelectedColor(borderColor);
            scrollbar.setListener(this);
            rightBar.addApplyButton();
        }
    }

    public void scrollToFocusLater() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, swatchView.getCurrentFocusPos());
            }
        });
    }

    public void setSwatchBackground(int color) {
        swatchView.setBackgroundColor(color);
    }

    @Override
    public void onColorSelected(int color) {
        // Palette to scrollbar: the chosen palette colour becomes the scrollbar's selection.
        scrollbar.setSelectedColor(color);
    }

    public boolean isPaletteVisible() {
        return (palette != null) && (palette.getVisibility() == View.VISIBLE);
    }

    public void hidePalette() {
        if (palette != null) {
            palette.hidePicker(false);
        }
        if (categoriesBackground != null) {
            categoriesBackground.setVisibility(savedVisibility);
        }
    }

    public void showSelectedPalette() {
        // Opens the palette on the current swatch colour with a hue-derived border. It then clears
        // paletteShown, so applying adds a new custom colour instead of overwriting the focused
        // slot.
        showPalette(swatchView.getSelectedColor(), ColorPalette.findColorByHue(swatchView.getSelectedColor()));
        paletteShown = false;
    }

    public void applyPaletteColor() {
        if (palette != null) {
            if (paletteShown) {
                // When the palette was opened through showPalette directly, the focused custom
                // slot is overwritten; updateSelectedColor changes nothing when focus is outside
                // the custom range. Otherwise the palette colour is added as a new slot, with the
                // scrollbar colour as its border.
                swatchView.updateSelectedColor(palette.getSelectedColor(), scrollbar.getSelectedColor());
            } else {
                swatchView.addColor(palette.getSelectedColor(), scrollbar.getSelectedColor());
            }
            palette.hidePicker(true);
        }
        if (categoriesBackground != null) {
            categoriesBackground.setVisibility(savedVisibility);
        }
    }
}
