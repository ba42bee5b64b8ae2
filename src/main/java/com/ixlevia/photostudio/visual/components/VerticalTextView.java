/*
 * A TextView that draws its text rotated a quarter turn counterclockwise, reading bottom to top.
 * onMeasure measures with the width and height specs swapped and then swaps the result back. This
 * lets the normal horizontal layout use the view's height as its line length. onDraw rotates the
 * canvas and centers the text along the height.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixlevia.photostudio.utils.LayoutUtils;

public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In a right-to-left locale the text direction is forced to left-to-right, which keeps the
		// rotated run reading bottom to top.
		if (LayoutUtils.isRtl())
			setTextDirection(View.TEXT_DIRECTION_LTR);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		// The text is ellipsized to the vertical space inside the padding. Its width is then used
		// only to center the drawn layout.
		String ellipsizedText = TextUtils.ellipsize(getText(), textPaint, getHeight() - getPaddingBottom() - getPaddingTop(), TextUtils.TruncateAt.END, false, null).toString();
		
		int widthToCenter = Math.round(textPaint.measureText(ellipsizedText, 0, ellipsizedText.length()));

		canvas.save();
		// Moves to the bottom-left corner and rotates by -90°, so the x axis points up. The text
		// is then offset by half the leftover height, for example (300 − 100) / 2 = 100, and
		// across by the left padding.
		canvas.translate(0,    getHeight());
		canvas.rotate(-90);
		canvas.translate((getHeight() - widthToCenter) >> 1, getPaddingLeft());

		if (getLayout() != null)
			getLayout().draw(canvas);

		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are passed swapped, then the measured dimensions are swapped back, so the view
		// reports the rotated size.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

}
