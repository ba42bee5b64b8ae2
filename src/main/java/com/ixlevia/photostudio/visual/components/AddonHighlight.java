/*
 * Draws an image view and then a "new" badge icon over its top-right corner. The badge is loaded
 * and sized to a square in each constructor. A bitmap that has been recycled suppresses the whole
 * draw, badge included.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ixlevia.library.R;

public class AddonHighlight extends AppCompatImageView {
    private Drawable icon;
    private int iconSize;

    public AddonHighlight(Context context) {
        super(context);
        loadIcon();
    }

    public AddonHighlight(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadIcon();
    }

    public AddonHighlight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadIcon();
    }

    private void loadIcon() {
        icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_new_category);
        if (icon != null) {
            iconSize = getResources().getDimensionPixelSize(R.dimen.addon_highlight_icon_size);
            icon.setBounds(0, 0, iconSize, iconSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable src = getDrawable();
        if (src instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) src).getBitmap();
            // Drawing a recycled bitmap throws, so both the image and the badge are skipped.
            if (bitmap == null || bitmap.isRecycled()) return;
        }

        super.onDraw(canvas);

        if (icon != null) {
            // Shifting by width minus icon size puts the icon flush with the right edge; a width
            // of 200 and an icon of 48 place it at x 152.
            canvas.translate(canvas.getWidth() - iconSize, 0);
            icon.draw(canvas);
        }
    }
}
