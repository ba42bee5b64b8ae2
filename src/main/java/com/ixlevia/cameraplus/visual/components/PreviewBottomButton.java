/*
 * An ImageButton set up entirely in its constructor. It gets a shared background, centre-inside
 * scaling and the same padding from a dimension resource on every side, so all buttons in the row
 * look alike.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.widget.ImageButton;

import com.bestselfie.camerahd.filter.R;

/**
 * Icon button of the result screen's bottom row, built in code.
 */
public class PreviewBottomButton extends ImageButton {

    public PreviewBottomButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.preview_bottom_button_background);
        setScaleType(ScaleType.CENTER_INSIDE);
        int padding = getResources().getDimensionPixelSize(R.dimen.preview_bottom_button_padding);
        setPadding(padding, padding, padding, padding);
    }
}
