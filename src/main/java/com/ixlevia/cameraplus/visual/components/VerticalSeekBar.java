/*
 * Turns the platform SeekBar vertical. Measurement and size changes swap width and height, and the
 * canvas is rotated -90 degrees before the stock drawing. A touch's vertical position is mapped
 * back to progress. Each progress change redraws the thumb as a balloon bitmap showing the
 * progress scaled into the range given to setRange. The listener wrapper passes on only progress
 * changes.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.bestselfie.camerahd.filter.R;

public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
		initialize();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * Guards setProgress, which the SeekBar constructor can call before initialize has created the
	 * paint, rect and path.
	 */
	private boolean initialized;
	private Paint paint;
	private Rect textBounds;
	private Path path;
	/**
	 * The label range set by setRange. Both default to 0, so until setRange is called every
	 * progress is labelled 0.
	 */
	private int min;
	private int max;

	private void initialize() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		textBounds = new Rect();
		path = new Path();
		initialized = true;
	}

	public void setRange(int min, int max) {
		this.max = max;
		this.min = min;
		
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating -90 degrees about the origin moves the content above the view, and translating
		// by minus the height in the rotated frame brings it back into view.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		
		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// The stock horizontal measurement runs on swapped specs, and its result is swapped back
		// so the bar stands on end.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passing h and w swapped makes the superclass lay out its track along the tall side.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		// The bar is rotated, so the top of the view is the maximum
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// With max 100 and height 400, a touch at y = 100 gives 100 - 25 = 75, and y = 0 gives
			// 100. Touches past either edge give values outside 0..max, which the superclass
			// clamps.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return true;
	}

	@Override
	public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        // Start and stop tracking never reach the caller's listener; only progress changes are
        // passed on, with fromUser as reported.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

			}
        });
	}

	@Override
	public synchronized void setProgress(int progress) {
		// The stock progress is set first; everything after this only rebuilds the thumb.
		super.setProgress(progress);

		if (!initialized) {
			return;
		}

		if (progress < 0)
			progress = 0;
		if (progress > getMax())
			progress = getMax();

		// Treats progress as a percentage of min..max using integer division. For example, min
		// -50, max 50 and progress 75 give -50 + 7500 / 100 = 25.
		progress = min + (((max - min) * progress) / 100);
		
		// Draw the scaled value into a balloon-shaped thumb bitmap
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getResources().getDimension(R.dimen.scrollbar_hint_text_size) * 1.5f);
		paint.getTextBounds("--WWI", 0, "--WWI".length(), textBounds);

		// The bounds of a sample string at 1.5 times the label size, scaled by 1.7, set the bitmap
		// size. createBitmap takes h as the width and w as the height.
		int h = (int) (textBounds.height() * 1.7f);
		int w = (int) (textBounds.width() * 1.7f);
		Bitmap mapeczka = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);

		Canvas tempCanvas = new Canvas(mapeczka);

		path.reset();
		path.moveTo(0, 0);
		// A circle of diameter h, then a triangle whose base lies at two thirds of h and whose tip
		// reaches about 1.67 h, forming the balloon's pointer.
		path.addCircle(h / 2, h / 2, h / 2, Path.Direction.CW);

		path.moveTo(h / 2, h * 3 / 1.8f);
		path.lineTo(h / 30, h * 4 / 6);
		path.lineTo(h * 29 / 30, h * 4 / 6);
		path.lineTo(h / 2, h * 3 / 1.8f);
		path.close();

		paint.setColor(getResources().getColor(com.appsflyer.adx.custom.R.color.accent));

		tempCanvas.drawPath(path, paint);

		String value = Integer.toString(progress);

		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(getResources().getDimension(R.dimen.scrollbar_hint_text_size));
		paint.setColor(Color.WHITE);
		// Rotating by 90 degrees undoes the bar's -90 so the digits read upright. Under this
		// rotation, a point drawn at (h/3, -h/3) lands at (h/3, h/3) inside the bitmap.
		tempCanvas.rotate(90.0f, 0, 0);

		// The x offset shrinks as the label widens: h/3 for 0 to 9, h/4 for 10 and above, h/6 for
		// -1 to -9, and h/8 for lower values.
		if (progress >= 0 && progress < 10) {
			tempCanvas.drawText(value, h / 3, -h / 3, paint);
		} else if (progress >= 10) {
			tempCanvas.drawText(value, h / 4, -h / 3, paint);
		} else if (progress > -10) {
			tempCanvas.drawText(value, h / 6, -h / 3, paint);
		} else {
			tempCanvas.drawText(value, h / 8, -h / 3, paint);
		}
		
		setThumb(new BitmapDrawable(getResources(), mapeczka));
		// Makes the superclass lay out the new thumb; this class's override swaps the two sizes
		// again before passing them on.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
