/*
 * ImageView for a miniature that can draw its picture rotated about its center and can lay a lock
 * icon over its top-right corner. The icon appears only when these all hold: a positive condition
 * is set, showLock is on, and ClipartAttributes maps this view's id and condition to a positive
 * pack id that the store registry reports as owned. Condition 6 adds a filled inset rectangle
 * behind the icon, and condition 4 adds a colored corner triangle. For condition 6,
 * applySpecCondition must get a positive size first so the rectangle exists when drawing starts.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.ClipartAttributes;

public class CustomElementView extends ImageView {
	private int categoryId;
	// Rotation angle
	private float rotateAngle = 0;
	// Отрисовка спец. элемента
	private boolean showLock = true;
	private int specCondition = 0;

	private Rect lockRect;
	private Paint lockBackgroundPaint;

	/**
	 * Side of the corner triangle, 1.7 times the lock icon width. For example, a 20 px icon gives
	 * 34 px.
	 */
	private float cornerSize;
	private Path cornerPath;
	private Paint cornerPaint;

	private Bitmap lockBitmap;

	public CustomElementView(Context context) {
		this(context, null);
	}

	public CustomElementView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomElementView(Context context, AttributeSet attrs, int defStyleAttrs) {
		super(context, attrs, defStyleAttrs);
		setScaleType(ScaleType.MATRIX);

		lockBitmap = BitmapCache.decodeBitmap(getResources(), R.drawable.lib_ic_lock);
		cornerPath = new Path();
		cornerPaint = new Paint();
		cornerPaint.setColor(getResources().getColor(R.color.libColorCorner));

		cornerSize = 1.7f * lockBitmap.getWidth();
		// The path runs (0,0) → (cornerSize,0) → (cornerSize,cornerSize). That is a right triangle
		// with its right angle at the top-right, so drawn at x = width - cornerSize it fills the
		// view's top-right corner.
		cornerPath.moveTo(0, 0);
		cornerPath.lineTo(cornerSize, 0);
		cornerPath.lineTo(cornerSize, cornerSize);
		cornerPath.close();
	}

	private void loadLockBitmap() {
		// Decodes the icon again when it is missing or its bitmap has been recycled.
		if (lockBitmap == null || lockBitmap.isRecycled()) {
			lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lib_ic_lock);
		}
	}

	/**
	 * Returns null for vector drawables, for a StateListDrawable whose current state is a vector,
	 * and for any other drawable that is not a bitmap. A state list otherwise resolves to the
	 * bitmap of its current state.
	 */
	private Bitmap getCurrBitmap() {
		Drawable drawable = getDrawable();
		if (Build.VERSION.SDK_INT >= 21) {
			if (drawable instanceof VectorDrawable) {
				return null;
			}
		} else {
			if (drawable instanceof VectorDrawableCompat) {
				return null;
			}
		}
		if (drawable instanceof StateListDrawable) {
			if (Build.VERSION.SDK_INT >= 21) {
				if (drawable.getCurrent() instanceof VectorDrawable) {
					return null;
				}
			} else {
				if (drawable.getCurrent() instanceof VectorDrawableCompat) {
					return null;
				}
			}
			drawable = drawable.getCurrent();
		} else if (!(drawable instanceof BitmapDrawable)) {
			return null;
		}
		return ((BitmapDrawable) drawable).getBitmap();
	}

	public void applySpecCondition(int condition, int size) {
		if (condition == 6 && size > 0) {
			lockBackgroundPaint = new Paint();
			lockBackgroundPaint.setColor(getResources().getColor(R.color.shapes_locked_bg));
			lockBackgroundPaint.setStyle(Paint.Style.FILL);

			// The inset is twice the miniature padding on each side. For example, padding 4 and
			// size 100 give Rect(8, 8, 92, 92).
			int padding = ServiceLocator.getMiniaturePadding() * 2;
			lockRect = new Rect(padding, padding, size - padding, size - padding);
		}
		specCondition = condition;
	}

	public int getCategoryId() {
		return categoryId;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap currBitmap = getCurrBitmap();

		// Rotation applies only to bitmap drawables. A recycled bitmap skips image drawing
		// entirely, and non-bitmap drawables draw unrotated.
		if (currBitmap != null) {
			if (!currBitmap.isRecycled()) {
				// drawing elements that has rotation
				if (rotateAngle != 0) {
					canvas.save();
					// Rotates about the view's center. For example, a 100x80 view pivots at (50,
					// 40).
					canvas.rotate(rotateAngle, getWidth() >> 1, getHeight() >> 1);
					super.onDraw(canvas);
					canvas.restore();
				} else {
					super.onDraw(canvas);
				}
			}
		} else {
			super.onDraw(canvas);
		}

		if (specCondition > 0 && showLock) {
			int specId = ClipartAttributes.getInstance().getClipartValue(getId(), specCondition);
			if (specId > 0 && ServiceLocator.getStoreRegistry().isPackOwned(specId)) {
				loadLockBitmap();

				// The origin moves to the right edge, so the icon drawn at x = -iconWidth sits
				// right-aligned at the top. Each condition branch shifts back by exactly what it
				// moved, leaving the origin at the right edge for the icon.
				canvas.translate(canvas.getWidth(), 0);
				if (specCondition == 6) {
					canvas.translate(-canvas.getWidth(), 0);
					canvas.drawRect(lockRect, lockBackgroundPaint);
					canvas.translate(canvas.getWidth(), 0);
				} else if (specCondition == 4) {
					canvas.translate(-cornerSize, 0);
					canvas.drawPath(cornerPath, cornerPaint);
					canvas.translate(cornerSize, 0);
				}
				canvas.drawBitmap(lockBitmap, -lockBitmap.getWidth(), 0, null);
			}
		}
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setRotateAngle(float angle) {
		rotateAngle = angle;
		invalidate();
	}

	public void setShowLock(boolean showLock) {
		this.showLock = showLock;
	}

	public void setSpecCondition(int specCondition) {
		// A size of 0 leaves lockRect and its paint untouched. So condition 6 keeps any rectangle
		// left by an earlier applySpecCondition call.
		applySpecCondition(specCondition, 0);
	}
}
