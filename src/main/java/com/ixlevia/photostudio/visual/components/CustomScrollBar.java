/*
 * Draws a horizontal slider whose thumb x (center) maps linearly onto an integer value between
 * minValue and maxValue, which is -50..50 by default. Touch events move and clamp the thumb and
 * fade a halo in and out through two self-reposting runnables. They also show a ValueBubble
 * overlay with the mapped value, and on release they notify listeners and can snap the thumb to
 * label steps. Setters mostly raise flags (firstDraw, customValuePending, stepPending,
 * scrollToEnd, rgbPending) that onDraw consumes in a fixed order before painting, so placement
 * often waits for the next draw, once the width is known.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.utils.EffectConstants;

public class CustomScrollBar extends View {

	/**
	 * Read once when the class loads, so ServiceLocator must already hold a context when the class
	 * is first used.
	 */
	private static final int selectionColor = ServiceLocator.getContext().getResources().getColor(R.color.selection_color);

	/** Paint of the scroll line */
	private Paint linePaint;
	private Handler handler;
	private Paint markerPaint;
	
	private boolean firstDraw = true;
	private boolean scrollToEnd;
	private boolean customValuePending;
	private boolean stepPending; 
	private boolean drawProgress = false;
	private boolean rgbPending = false;
	private boolean dragging;
	private boolean attachedToAlertDialog;
	/** Text labels under the line */
	private String[] labels;
	/** Values for text labels */
	private float[] labelValues;
	/**
	 * Thumb x saved by snapToStep; getPoint turns it into a label value or a bucket.
	 */
	private int position;
	/**
	 * Requested label value, set by setStep, prepareMaxPoint and prepareMinPoint, and otherwise
	 * refreshed from getPoint on each draw.
	 */
	private float point;
	private int progressValue;
	/**
	 * Part of the track highlighted while dragging: 1 is left of the thumb, 2 is between the
	 * view's center and the thumb, 3 is right of the thumb.
	 */
	private int lineMode;
	private ScrollBarObserver progressListener;
	private int lineHeight;
	private Paint labelPaint;
	/**
	 * Width at the previous draw; a change makes onDraw place the thumb again from lastProgress.
	 */
	private int lastWidth;
	private int stepCount;
	private int stepWidth;
	
	public void setAttachedToAlertDialog(boolean attachedToAlertDialog) {
		this.attachedToAlertDialog = attachedToAlertDialog;
	}

    private final int maxAlpha;

    public int getProgressValue() {
		return progressValue;
	}

	public void setProgressValue(int progressValue) {
		this.progressValue = progressValue;
	}

	/** Operation id */
	private int operation;
	/** Line color */
	private int lineColor;
	/** The X coordinate of the slider in progress */
	private int center = -1;
	/**
	 * Value waiting to be turned into a thumb position by updateCenter.
	 */
	private int value;
	/** The padding from the scroll line and around the custom controls */
	private int paddingLeft;
	private int paddingTop;
	/**
	 * Stays 0 until setDrawProgress sets it.
	 */
	private int rightPadding;
	/**
	 * Progress at the last release or placement; onDraw compares it with the current progress to
	 * decide whether to notify progressListener.
	 */
	private int lastProgress;
	private long creationTime;
	private int maxValue;
	private int minValue;
	private int range;
	private ValueBubble hintView;
	/**
	 * False when setValue ran before layout; onDraw then calls updateCenter once.
	 */
	private boolean layoutReady = true;
	private boolean hintVisible = true;
	private int alphaStep;

	/**
	 * Raises the halo alpha by alphaStep on each handler pass and reposts itself until the next
	 * step would pass maxAlpha; with alphaStep 4 the alpha climbs from 0 to 128 in 32 passes.
	 */
	private Runnable fadeInRunnable = new Runnable() {
		@Override
		public void run() {
			int oldAlpha = thumbPaint.getAlpha();
			if (oldAlpha + alphaStep <= maxAlpha) {
				thumbPaint.setAlpha(oldAlpha + alphaStep);
				handler.post(fadeInRunnable);
			}
			invalidate();
		}
	};

	/**
	 * Mirrors fadeInRunnable, stepping down until the next step would drop below zero; touch
	 * handling removes one runnable before posting the other so the two never run together.
	 */
	private Runnable fadeOutRunnable = new Runnable() {
		@Override
		public void run() {
			int oldAlpha = thumbPaint.getAlpha();
			if (oldAlpha - alphaStep >= 0) {
				thumbPaint.setAlpha(oldAlpha - alphaStep);
				handler.post(fadeOutRunnable);
			}
			invalidate();
		}
	};

	private Paint thumbPaint;

    private ScrollBarListener scrollListener;
    private ScrollBarCallback valueListener;
    
    private int thumbDiameter;
    private int thumbRadius;

    public CustomScrollBar(Context context) {
		this(context, null);
	}

	public CustomScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // initialise the scroll bar controls
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.bottom_menu_txt_size));
		markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerPaint.setColor(0xFF0000FF);
		markerPaint.setStyle(Paint.Style.FILL);

		handler = new Handler();
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint.setColor(selectionColor);
		thumbPaint.setAlpha(0);
		thumbPaint.setStyle(Paint.Style.FILL);

        thumbDiameter = getResources().getDimensionPixelSize(R.dimen.scrollbar_thumb_diameter);
        // The halo is 2.1 times the thumb diameter, halved to a radius: a diameter of 20 gives 42
        // >> 1 = 21.
        thumbRadius = (int) (thumbDiameter * 2.1) >> 1;
        maxAlpha = 0x80;
        // Integer division: 0x80 / 0x1E is 4.
        alphaStep = maxAlpha / 0x1E;

		lineColor = getResources().getColor(R.color.libScrollBarColor);
		paddingLeft = getResources().getDimensionPixelSize(R.dimen.padding_left);
		paddingTop = getResources().getDimensionPixelSize(R.dimen.padding_top);
        lineHeight = getResources().getDimensionPixelSize(R.dimen.scroll_line_height);
		creationTime = System.currentTimeMillis();
		// maxValue, minValue and range must stay consistent, with range equal to maxValue -
		// minValue; setOperation changes all three for operation 26.
		maxValue = 50;
		minValue = -maxValue;
		range = maxValue << 1;
		
		linePaint = new Paint();
		linePaint.setColor(selectionColor);
		linePaint.setAntiAlias(true);

		setHintVisible(true);
	}

	/** Maps a progress value to the value displayed for the given operation. */
	public static float mapValue(int value, int operation) {
		float[] range = null;
		if (operation == 103) {
			range = EffectConstants.blurRadii;
		} else if (operation == 101) {
			range = EffectConstants.sizeSteps;
        } else if (operation == 13 || operation == 50) {
			range = EffectConstants.percents;
		} else if (operation == 15) {
			range = EffectConstants.oddSizes;
		}

        if (range != null) {
            float step = 100.0f / (range.length - 1);
            value = (int) ((value + 50) / step);
            return range[value];
        } else if (operation == 20 || operation == 3
				|| operation == 4 || operation == 6
				|| operation == 5) {
			return value * 2;
		}

		return value;
	}

	/**
	 * Without an exact width the preferred width is 10 pixels, capped by an AT_MOST limit.
	 */
	private int measureWidth(int measureSpec) {
		int preferred = 10;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (specMode) {
			case MeasureSpec.EXACTLY:
				preferred = specSize;
				break;

			case MeasureSpec.AT_MOST:
				preferred = Math.min(preferred, specSize);
				break;

			case MeasureSpec.UNSPECIFIED:
				break;
		}
		return preferred;
	}

	/**
	 * Takes the spec size in every mode.
	 */
	private int measureHeight(int measureSpec) {
		return MeasureSpec.getSize(measureSpec);
	}

	private void resetLineMode() {
		lineMode = 2;
	}

	/**
	 * Converts value to a thumb x, where each unit is usableWidth / range pixels and adding
	 * maxValue shifts minValue to the left padding. With 200 usable pixels, range 100 and
	 * paddingLeft 10, value 0 gives 0 + 10 + 100 + 1 = 111. Operation 25 pins the value to
	 * maxValue first.
	 */
	private void updateCenter() {
		if (operation == 25 || value > maxValue) {
			value = maxValue;
		}
		final float valueWidth = (float) (getWidth() - (paddingLeft + rightPadding)) / range;
		center = (int) (value * valueWidth + paddingLeft + maxValue * valueWidth + 1);

		if (valueListener != null) {
			valueListener.onScrollUpdate(this);
		}
	}

	/**
	 * A new bubble is made on each touch down. In a dialog it joins the root view, anchored at
	 * this view's window position and given this view's width plus paddingLeft. Otherwise it joins
	 * the activity content view, which needs the context to be an Activity; its x is taken
	 * relative to that view and its y is raised by one dp.
	 */
	private void showHintView() {
		hintView = new ValueBubble(getContext());
		
		ViewGroup target = null;
		int[] anchor = new int[2];
		if(attachedToAlertDialog){ 
			target = (ViewGroup) getRootView();
			this.getLocationInWindow(anchor);
			hintView.setBubbleWidth(getWidth() + paddingLeft);
			hintView.anchorToView(anchor);
		} else {
			target = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
			target.getLocationOnScreen(anchor);

			// getting left/right margin of the root element and move following X coordinates
            int rootX = anchor[0];
			this.getLocationOnScreen(anchor);
            anchor[0] -= rootX;

			anchor[1] -= getResources().getDimensionPixelSize(R.dimen.one_dp);

			hintView.anchorToWindow(anchor);
		}
		
		hintView.setPosition(center);
		target.addView(hintView);
	}

	private void hideHintView() {
		if (hintView != null && hintView.getParent() != null) {
			((ViewGroup) hintView.getParent()).removeView(hintView);
		}
	}

	/**
	 * Moves the thumb to the nearest of stepCount + 1 marks spaced stepWidth apart from the left
	 * padding; prevCenter holds the mark index, and the strict comparison keeps the lower mark on
	 * a tie. With stepWidth 50 and an offset of 80, mark 1 is 30 away and mark 2 is 20 away, so
	 * the thumb lands at 100 + paddingLeft.
	 */
	private void snapToStep(){
		center -= paddingLeft;
		int prevCenter=0;
		for (int i = 1; i <= stepCount; i++) {
			if (Math.abs(center - stepWidth * i) < Math.abs(center - stepWidth * prevCenter)) {
				prevCenter = i;
			}
		}
		center = prevCenter * stepWidth + paddingLeft;
		position = center;
	}
	
	/**
	 * Chooses the starting value per operation: maxValue for 13 and 0 in the other branches.
	 * onDraw calls this on the first draw unless setFirstDraw or setStep has cleared the flag.
	 */
	public void resetValue() {
		if (operation == 103 || operation == 101) {
			setValue(0);
		} else if (operation == 13) {
			setValue(maxValue);
		} else if (operation != 25 || operation != 50) {
			setValue(0);
		}
		invalidate();
	}
	
	/**
	 * The thumb jumps to the right end on the next draw.
	 */
	public void prepareMaxPoint() {
		scrollToEnd = true;
		point = 1;
		invalidate();
	}
	
	public void prepareMinPoint() {
		point = 0;
		invalidate();
	}
	
	/**
	 * Acts only when this view holds focus, which every touch requests.
	 */
	public void hideKeyboard() {
		if (isFocused()) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	public int getCenter() {
		return center;
	}

	/**
	 * The creation time in milliseconds serves as this bar's id.
	 */
	public long getCustomScrollBarId() {
		return creationTime;
	}

	/**
	 * With label values, the last snapped x divided by stepWidth indexes labelValues, and an index
	 * equal to the length falls back to the first entry. Without them, the x as a fraction of the
	 * width picks a bucket: x 100 of width 400 is 0.25, which returns 4.
	 */
	public float getPoint(){
		if (labelValues!=null){
			if (stepWidth == 0) {
				return labelValues[0];
			}
			int i = position / stepWidth;
			if (i == labelValues.length || i == 0) {
				i = 0;
			}			
			return labelValues[i];
		}
		
		float fraction = ((float) position) / getWidth();
		
		if (fraction >0 && fraction< 0.1) return 6;
		if (fraction >0.1 && fraction< 0.3) return 4;
		if (fraction >0.3 && fraction< 0.5) return 3;
		if (fraction >0.5 && fraction< 0.73) return 2;
		if ((fraction >0.73 && fraction<1.0)||(fraction==0)) return 1;
		return 0;
	}
	
	/**
	 * Inverse of updateCenter, rounded and capped at maxValue: with 200 usable pixels, range 100
	 * and paddingLeft 10, center 150 gives 140 / 2 - 50 = 20. Returns 0 before layout or while
	 * center is negative.
	 */
	public int getProgress() {
		if (getWidth() != 0 && center >= 0) {
			float valueWidth = (float) (getWidth() - (paddingLeft + rightPadding)) / range;
			int value = Math.round((center - paddingLeft) / valueWidth - maxValue);
			if (value > maxValue) {
				value = maxValue;
			}

			return value;
		}
		return 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerX = getWidth() >> 1;
		
		// The pending flags are handled in this order, and each is cleared once used, so a later
		// step can move what an earlier one placed.
		if(firstDraw) {
			resetValue();
			firstDraw = false;
		}
		
		if(!layoutReady) {
				layoutReady = true;
				updateCenter();
		}
		
		// Applies the value stored by setProgressValue once setCustomValue has asked for it.
		if(customValuePending) {
			customValuePending = false;
			lastProgress = progressValue;
			setValue(progressValue);
			if(operation == 50 || operation == 25){
				setProgress(progressValue);
				scrollToEnd = false;
			}
		}
		
		if (scrollToEnd) {
			scrollToEnd = false;
			center = getWidth() - rightPadding;
		} else if (stepPending) {
			// Places the thumb at the step whose label value equals point; the fallback below uses
			// labels, so setLabels must have been called.
			boolean findPoint=false;
			if (labelValues != null) {
				int temp = getWidth() - paddingLeft - rightPadding;
				// Needs at least two label values, or this divides by zero.
				stepWidth = temp / (labelValues.length - 1);
				stepCount = temp / stepWidth; 
				for (int i = 0; i < labelValues.length; i++) {
					if (point == labelValues[i]) {
						findPoint=true;
						center = paddingLeft + i * stepWidth; 
						break;
					}
				}		
			}
			if(!findPoint) {
				center = (int) (paddingLeft + ((getWidth() - rightPadding) / (labels.length - 1) * (labels.length - point)));
				if (center > getWidth() - rightPadding) {
					center = getWidth() - rightPadding;
				}			
			}
			stepPending = false;
		} else {
			point = getPoint();
		}

		int valueX = paddingLeft + ((getWidth() - (paddingLeft + rightPadding)) >> 1);
		if (center != -1) {
			// After a width change the thumb is placed again from lastProgress so it keeps its
			// value rather than its pixel position. The value is offset by minValue and measured
			// from the left padding.
			if  (lastWidth != 0 && lastWidth != getWidth()) {
				// With 200 usable pixels, range 100, lastProgress 0 and minValue -50, the thumb
				// lands at 2 * 50 + 10 = 110.
				valueX = Math.round((float) (getWidth() - (paddingLeft + rightPadding)) / range * (lastProgress - minValue)) + paddingLeft;
				center = valueX;
			} else{
				valueX = center;
			}
		}

		labelPaint.setColor(lineColor);
		if (labelValues != null) {
			int temp = getWidth() - paddingLeft - rightPadding;
			stepWidth = temp / (labelValues.length - 1);
			stepCount = temp / stepWidth;
			int x = paddingLeft;
			// Labels sit below the line, at half the height plus the top padding, two thirds of
			// the thumb diameter and one text height.
			int y = (int) (getHeight() / 2 + paddingTop + thumbDiameter / 1.5 + labelPaint.getTextSize());
			hideKeyboard();
			for (int i = 0; i < labelValues.length; i++) {
				if (labels != null) {
					String label = labels[i];
					if (!"".equals(label)) {
						canvas.drawText(label, x - ((int) labelPaint.measureText(label) >> 1), y, labelPaint);
					}
				}
				// While dragging, marks right of the thumb take the selection color, and the color
				// is reset after each mark.
				if (dragging) {
					if(x > valueX) {
						labelPaint.setColor(selectionColor); 
					}
				}
				
				canvas.drawCircle(x, getHeight() / 2, thumbRadius * 0.3f, labelPaint);
				x += stepWidth;
				labelPaint.setColor(lineColor);
			}
		}

		// Each RGB channel keeps its own saved progress: after setRGBres the chosen channel's
		// value is restored once, and from then on each draw saves the current progress back into
		// that channel's slot.
		if (operation == 2) {
			if (rgbChannel == 1) {
				if (rgbPending) {
					setValue(savedProgressOne);
					rgbPending = false;
					invalidate();
				}
				savedProgressOne = getProgress();
			} else if (rgbChannel == 2) {
				if (rgbPending) {
					setValue(savedProgressTwo);
					rgbPending = false;
					invalidate();
				}
				savedProgressTwo = getProgress();
			} else if (rgbChannel == 3) {
				if (rgbPending) {
					setValue(savedProgressThree);
					rgbPending = false;
					invalidate();
				}
				savedProgressThree = getProgress();
			}
		}

		linePaint.setColor(lineColor);
		// The full track is drawn first, and the highlighted part is painted over it.
		canvas.drawRect(paddingLeft, (getHeight() / 2) - ((lineHeight) / 2), getWidth() - rightPadding, (getHeight() / 2) + ((lineHeight) / 2), linePaint);

		// The highlight shows only while dragging; lineMode picks its side, and with label values
		// it runs from the thumb to the right end.
		if (dragging) {
			if (labelValues == null) {
				if (lineMode == 2) {
					if (centerX > center) {
						linePaint.setColor(selectionColor);
						canvas.drawRect(valueX, (getHeight() / 2) - ((lineHeight) / 2), centerX, (getHeight() / 2) + ((lineHeight) / 2), linePaint);
					} else if (centerX < center) {
						linePaint.setColor(selectionColor);
						canvas.drawRect(centerX, (getHeight() / 2) - ((lineHeight) / 2), valueX, (getHeight() / 2) + ((lineHeight) / 2), linePaint);
					}
				} else if (lineMode == 1) {
					linePaint.setColor(selectionColor);
					canvas.drawRect(paddingLeft, (getHeight() / 2) - ((lineHeight) / 2), valueX, (getHeight() / 2) + ((lineHeight) / 2), linePaint);
				} else if (lineMode == 3) {
					linePaint.setColor(selectionColor);
					int x = valueX;
					if (center < paddingLeft) {
						x = paddingLeft;
					}
					canvas.drawRect(x, (getHeight() / 2) - ((lineHeight) / 2), getWidth() - rightPadding, (getHeight() / 2) + ((lineHeight) / 2), linePaint);
				}
			} else {
				linePaint.setColor(selectionColor);
				canvas.drawRect(valueX, (getHeight() / 2) - ((lineHeight) / 2), getWidth() - rightPadding, (getHeight() / 2) + ((lineHeight) / 2), linePaint);
			}
		}

		// Default placement near the middle when no position has been set; valueX is already
		// computed, so it shows on the next draw.
		if (center < 0) {
			center = (centerX - (paddingLeft / 2) + getResources().getDimensionPixelSize(R.dimen.for_center));
		}

		// The halo is drawn first with the fading alpha, then the solid thumb on top of it.
		canvas.drawCircle(valueX, (getHeight() / 2), thumbRadius, thumbPaint);

		boolean fill = dragging;
		linePaint.setColor(selectionColor);
		canvas.drawCircle(valueX, (getHeight() / 2), (thumbDiameter / 2), linePaint);

		// Draws the mapped value near the right edge.
		if (drawProgress) {
			String value = String.valueOf((int)mapValue(getProgress(), operation));
			if (operation == 26) {
				value += "?";
			}
			labelPaint.getTextBounds(value, 0, value.length(), textBounds);
			int w = textBounds.width();
			canvas.drawText(value, getWidth() - getResources().getDimensionPixelSize(R.dimen.text_padding_right) - w / 2, (getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.text_padding_top)), labelPaint);
		}

		// Notifies only when the progress differs from lastProgress, which touch release and
		// placement update.
		if (progressListener != null) {
			int progress = getProgress();
			if (lastProgress != progress) {
				progressListener.onScrollBarAttached(this);
			}
		}

		// Recorded last so the next draw can detect a resize.
		lastWidth = getWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));		
	}
	private int rgbChannel = 0;
	private int savedProgressOne = 0;
	private int savedProgressTwo = 0;
	private int savedProgressThree = 0;
	/**
	 * Reused by onDraw to measure the progress text.
	 */
	private Rect textBounds = new Rect();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		requestFocus();
		// Every event requests focus, is consumed and triggers a redraw.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag starts only within a third of the height above or below the middle: a
				// height of 90 accepts y between 15 and 75.
				int min = getHeight() >> 1;

				int height = getHeight() / 3;
				if (x > 0 && x < getWidth() && y > min - height && y < min + height) {
					dragging = true;
					
					if (x < paddingLeft) {
						center = paddingLeft;
					} else if (x > getWidth() - rightPadding) {
						center = getWidth() - rightPadding;
					} else {
						center = x;
					}

					// Stops any fade-out before the fade-in starts.
					handler.removeCallbacks(fadeOutRunnable);
					handler.post(fadeInRunnable);
					if (hintVisible) {
						showHintView();
					}
					if (scrollListener != null) {
						scrollListener.onScrollStart(this);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					// Clamped to the track ends so getProgress stays in range.
					center = x;

					if (center < paddingLeft) {
						center = paddingLeft;
					} else if (center > getWidth() - rightPadding) {
						center = getWidth() - rightPadding;
					}

					if (hintVisible && hintView != null) {
						hintView.setPosition(center);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The thumb is snapped, then clamped, then recorded in lastProgress, so listeners
				// see the final value.
				if(labelValues != null){
					snapToStep();
				}
				
				if (center < paddingLeft) {
					center = paddingLeft;
				} else if (center > getWidth() - rightPadding) {
					center = getWidth() - rightPadding;
				}

				lastProgress = getProgress();

				// onScrollEnd fires only for a drag that began inside the band.
				if (scrollListener != null && dragging) {
					scrollListener.onScrollEnd(this);
				}
				if (dragging) {
					dragging = false;
				}
				hideKeyboard();
				// Clearing stepPending keeps a pending setStep from moving the thumb after
				// release.
				stepPending = false;
				handler.removeCallbacks(fadeInRunnable);
				handler.post(fadeOutRunnable);
				if (hintVisible) {
					hideHintView();
				}
				break;
		}

		invalidate();
		return true;
	}

	public void setCustomScrollBarListener(ScrollBarListener listener) {
		scrollListener = listener;
	}

	public void setCustomScrollBarValueListener(ScrollBarCallback listener) {
		valueListener = listener;
	}

	public void setCustomValue(boolean customValue) {
		customValuePending = customValue;
	}

	/**
	 * With the progress text on, the right padding comes from a dimension, and otherwise it
	 * mirrors the left padding; either way it changes the usable width in every conversion.
	 */
	public void setDrawProgress(boolean drawProgress) {
		this.drawProgress = drawProgress;
		rightPadding = drawProgress ? getResources().getDimensionPixelSize(R.dimen.padding_right) : paddingLeft;
	}

	/**
	 * Clearing the flag before the first draw keeps resetValue from overriding a value set
	 * earlier.
	 */
	public void setFirstDraw(boolean firstDraw) {
		this.firstDraw = firstDraw;
	}

	public void setHintVisible(boolean hintVisible) {
		this.hintVisible = hintVisible;
	}

	/**
	 * @param labels the labels to set
	 */
	public void setLabels(String[] labels) {
		this.labels = labels;
	}
	
	/**
	 * @param labelValues the labelValues to set
	 */
	public void setLabelsValues(float[] labelValues) {
		this.labelValues = labelValues;
	}
	
	public void setOnProgressChangeListener(ScrollBarObserver progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(int operation){
		// Sets the highlight mode and any range change for the operation. Operations 25 and 50
		// also move the requested point to an end, and 50 makes the next draw jump the thumb to
		// the right end.
		if (operation == 2) {
			lineMode = 2;
		} else if (operation == 26) {
			resetLineMode();
			maxValue = 45;
			minValue = -45;
			range = 90;
		} else if (operation == 25) {
			lineMode = 1;
			prepareMinPoint();
		} else if (operation == 50) {
			lineMode = 3;
			prepareMaxPoint();
		} else {
			resetLineMode();
		}
		this.operation = operation;
		invalidate();
	}

	public void setProgress(int progress) {
		// Counts progress from the left in value widths, offset by rightPadding: with 2 pixels per
		// unit, progress 30 and rightPadding 10, the thumb goes to 70. Does nothing before layout
		// or while center is negative.
		if (getWidth() != 0 && center >= 0) {
			float valueWidth = (float) (getWidth() - (paddingLeft + rightPadding)) / range;
			center = (int) (valueWidth * progress + rightPadding);
			if (center > getWidth()) {
				center = getWidth() - paddingLeft;
			}

			// Kept on getProgress's minValue..maxValue scale, as a touch release keeps it.
			lastProgress = getProgress();
		}
	}

	public void setProgressLineMode(int lineMode) {
		this.lineMode = lineMode;
	}

	public void setRGBres(int res) {
		// Values other than 1 to 3 leave the channel unchanged and only trigger a redraw.
		if (res == 1) {
			rgbChannel = 1;
			rgbPending = true;
		} else if (res == 2) {
			rgbChannel = 2;
			rgbPending = true;
		} else if (res == 3) {
			rgbChannel = 3;
			rgbPending = true;
		}
		invalidate();
	}

	public void setStep(int step) {
		// The next draw places the thumb at the label matching step, and clearing firstDraw stops
		// resetValue from replacing it.
		point = step;
		firstDraw = false;
		stepPending = true;
		invalidate();
	}

	public void setValue(int value) {
		this.value = value;
		// Before layout, placement is deferred to onDraw.
		if(getWidth() > 0){
			layoutReady = true;
			updateCenter();
		} else layoutReady = false;
	}

	public void setX(int value) {
		// This overload takes an int and moves the thumb, not the view, unlike View.setX(float).
		center = value;
	}

	/**
	 * Bubble that shows the current value of the scroll bar above the thumb.
	 */
	private class ValueBubble extends View {
		
		/**
		 * The pointed shape is drawn once in the constructor and recycled when the bubble leaves
		 * the window.
		 */
		private Bitmap background;
		private int bubbleX;
		private Rect textBounds = new Rect();
		private TextPaint textPaint;
		/**
		 * Offsets from the anchor methods; setPosition adds offsetX to the thumb x.
		 */
		private int offsetX;
		private int offsetY;
		private float bubbleY;

		public ValueBubble(Context context) {
			super(context);

			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(ServiceLocator.getContext().getResources().getDimension(R.dimen.miniature_text_size) * 1.9f);

			// The bitmap is as wide as the text "WWI" and three of its heights tall, with
			// font-metric fallbacks when the bounds are empty.
			textPaint.getTextBounds("WWI", 0, "WWI".length(), textBounds);
			int width = textBounds.width();
			int height = textBounds.height() * 3;
			Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			if (height < 1) {
				height = (int) (fontMetrics.bottom - fontMetrics.top) * 2;
			}

			if (width < 1) {
				width = (int) (fontMetrics.descent - fontMetrics.ascent) * 2;
			}

			background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(background);

			// A box two text heights tall that narrows to a point at the bottom center.
			Path path = new Path();
			path.moveTo(0, 0);
			path.lineTo(background.getWidth(), 0);
			path.lineTo(background.getWidth(), textBounds.height() * 2);
			path.lineTo(background.getWidth() / 2, background.getHeight());
			path.lineTo(0, textBounds.height() * 2);
			path.close();

			textPaint.setColor(selectionColor);
			canvas.drawPath(path, textPaint);

			// The selection color filled the shape; white is used from here on for the value text
			// drawn over it.
			textPaint.setColor(Color.WHITE);
		}

		/**
		 * Binds this bubble to the view containing ScrollBar.
		 * @param anchor location of the scroll bar in its window
		 */	
		public void anchorToView(int[] anchor) {
			// Centers the bitmap on the anchor x and sets the view's y 1.4 bubble heights above
			// the anchor y plus height / 2.5.
			offsetX = anchor[0] - background.getWidth() / 2;
			offsetY = anchor[1] + (int) (background.getHeight() / 2.5f);
			bubbleY = offsetY - background.getHeight() * 1.4f;
			setY(bubbleY);
		}

		/**
		 * Binds this bubble to the area above ScrollBar
		 * @param anchor location of the scroll bar relative to the content view
		 */
		public void anchorToWindow(int[] anchor) {
			offsetX = anchor[0];
			offsetY = anchor[1];
			// With a bubble height of 60 and an anchor y of 500, the bubble sits at 500 - 84 =
			// 416.
			bubbleY = offsetY - background.getHeight() * 1.4f;
			setY(bubbleY);
		}

		@Override
		protected void onDetachedFromWindow() {
			if (background != null && !background.isRecycled()) {
				background.recycle();
				background = null;
			}
			super.onDetachedFromWindow();
		}

		/**
		 * Sets the width of the bubble view; its height is the bubble's height.
		 */
		public void setBubbleWidth(int bubbleWidth) {
			// The height is fixed to the bitmap's height; only the width is chosen.
			android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(bubbleWidth, background.getHeight());
			setLayoutParams(params);
		}

		/**
		 * Sets X position of the bubble
		 */
		public void setPosition(int x) {
			// onDraw then centers the bitmap on bubbleX.
			bubbleX = x + offsetX;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (background != null && ! background.isRecycled()) {
				
				// Reads the owning bar's progress at draw time, so each redraw after setPosition
				// shows the current mapped value.
				String textForDraw = String.valueOf((int)mapValue(CustomScrollBar.this.getProgress(), operation));
				float textWidth = textPaint.measureText(textForDraw);
				canvas.drawBitmap(background, bubbleX - background.getWidth() / 2, 0, textPaint);
				// The text baseline sits at half the bitmap height.
				canvas.drawText(textForDraw, bubbleX - textWidth / 2.0f, background.getHeight() / 2, textPaint);
			}
		}
	}
}
