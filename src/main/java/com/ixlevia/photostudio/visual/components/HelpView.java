/*
 * Shows a step-by-step help card with an optional image, a caption, page dots, a close button and
 * small triangular arrows pointing out from the card edges. Callers load caption and image
 * resource arrays, then register positions and arrows keyed by the 1-based step number. Each tap
 * or nextStep call picks the resources at the current zero-based index, increments the counter and
 * lays the view out again at that step's position. dispatchDraw reads the same counter to draw
 * that step's arrows behind the card. A StepListener, taken from the context when it implements
 * the interface, is told when a step is laid out and when the walk ends.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.IdGenerator;

import java.util.ArrayList;
import java.util.HashMap;

public class HelpView extends RelativeLayout implements android.view.View.OnClickListener {

	private TextView textView;
	private ImageView imageView;

	private int stepCount;
	private int currentStep;

	private LinearLayout dotsLayout;

	private int[] textResIds;
	private int[] imageResIds;
	private int backgroundColor;
	private Paint backgroundPaint;
	private Paint borderPaint;

	/**
	 * Base image area in pixels; init divides it by a density-dependent factor before it sizes the
	 * image slot.
	 */
	private int imageWidth = 582;
	private int imageHeight = 384;

	/**
	 * Arrows for each 1-based step: top or bottom arrows keep x in pixels with y 0, and side
	 * arrows keep x 0 with y as a fraction of the view height.
	 */
	private HashMap<Integer, ArrayList<CustomPoint>> arrowsByStep;
	/**
	 * Card position for each 1-based step, applied as left and top margins.
	 */
	private HashMap<Integer, Point> stepPoints;

	private HashMap<Integer, Object> stepData;

	/**
	 * Arrow depth in pixels, also used as the inset between the view bounds and the drawn card and
	 * as a margin for the close button, caption and dots.
	 */
	private int arrowSize;
	private Paint shadowPaint;
	private LinearLayout contentLayout;

	private int viewWidth;
	private int viewHeight;

	private int defaultHeight;

	/**
	 * Optional width for each step; a missing entry reads as Integer.MIN_VALUE and leaves the
	 * width unchanged.
	 */
	private SparseIntArray stepWidths = new SparseIntArray();

	private SparseBooleanArray stepFlags = new SparseBooleanArray();

	public HelpView(Context context) {
		this(context, null);
	}

	public HelpView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HelpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (context instanceof StepListener) {
			listener = (StepListener) context;
		}

		// The default card height is chosen by the orientation at creation time.
		int dimensId = ServiceLocator.checkLandscape() ? R.dimen.help_view_height_land : R.dimen.help_view_height_port;
		defaultHeight = getResources().getDimensionPixelSize(dimensId);

		arrowSize = getResources().getDimensionPixelSize(R.dimen.help_view_arrow_size);
		arrowsByStep = new HashMap<Integer, ArrayList<CustomPoint>>();
		stepPoints = new HashMap<Integer, Point>();
		
		stepData = new HashMap<Integer, Object>();

		backgroundColor = getResources().getColor(R.color.help_view_bg_color);
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(backgroundColor);
		
		borderPaint = new Paint();
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStrokeWidth(5);

		this.setClickable(true);

		shadowPaint = new Paint();
		shadowPaint.setAlpha(128);
		// An OUTER blur paints only the halo outside each shape, which gives the card and the
		// arrows a soft shadow edge.
		BlurMaskFilter mask = new BlurMaskFilter(2.5f * getResources().getDimensionPixelSize(R.dimen.one_dp), BlurMaskFilter.Blur.OUTER);
		shadowPaint.setMaskFilter(mask);

		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		textView.setTextColor(Color.WHITE);
		textView.setLines(2);
		textView.setMaxLines(6);

		imageView = new ImageView(context);
		imageView.setId(IdGenerator.getInstance().nextId());
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		float div;

		int densityDpi = getResources().getDisplayMetrics().densityDpi;

		// Scale the image area according to the screen density
		if (densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
			// Example: at 120 dpi div is 0.5 + 2.75 = 3.25, so 582 by 384 becomes 179 by 118;
			// densities of 480 dpi and above match no branch and keep the base size.
			div = (float) densityDpi / DisplayMetrics.DENSITY_HIGH + 2.75f;
			imageWidth = (int) (imageWidth / div);
			imageHeight = (int) (imageHeight / div);
		} else if (densityDpi < DisplayMetrics.DENSITY_HIGH) {
			if (ServiceLocator.isTablet()) {
				div = (float) densityDpi / DisplayMetrics.DENSITY_HIGH + 1f;
			} else {
				div = (float) densityDpi / DisplayMetrics.DENSITY_HIGH + 1.75f;
			}
			
			imageWidth = (int) (imageWidth / div);
			imageHeight = (int) (imageHeight / div);
		} else if (densityDpi < DisplayMetrics.DENSITY_XHIGH) {
			// Example: a 240 dpi phone divides by 1 + 0.75 = 1.75 and gets 332 by 219, while a 240
			// dpi tablet divides by 1, rounds, and keeps 582 by 384.
			if (ServiceLocator.isTablet()) {
				div = (float) densityDpi / DisplayMetrics.DENSITY_HIGH;
				imageWidth = (int) ((imageWidth / div) + 0.5f);
				imageHeight = (int) ((imageHeight / div) + 0.5f);
			} else {
				div = (float) densityDpi / DisplayMetrics.DENSITY_HIGH + 0.75f;
				imageWidth = (int) (imageWidth / div);
				imageHeight = (int) (imageHeight / div);
			}
		} else if (densityDpi < DisplayMetrics.DENSITY_XXHIGH) {
			if (ServiceLocator.isTablet()) {
				div = (float) densityDpi / DisplayMetrics.DENSITY_HIGH - 1f;
			} else {
				div = (float) densityDpi / DisplayMetrics.DENSITY_HIGH;
			}
			imageWidth = (int) (imageWidth / div);
			imageHeight = (int) (imageHeight / div);
		}

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// Both children carry weight 1, so a sum of 2 splits the column between image and caption;
		// createStepLayoutParams drops it to 1 when only one of them is shown.
		contentLayout.setWeightSum(2f);

		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
		imageLayoutParams.weight = 1f;
		imageLayoutParams.gravity = Gravity.CENTER;
		contentLayout.addView(imageView, imageLayoutParams);

		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textLayoutParams.gravity = Gravity.CENTER;
		textLayoutParams.weight = 1f;
		textLayoutParams.topMargin = arrowSize;
		contentLayout.addView(textView, textLayoutParams);

		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(contentLayout, contentLayoutParams);

		int btnSize = context.getResources().getDimensionPixelSize(R.dimen.close_btn_size);
		RelativeLayout.LayoutParams closeBtnlayoutParams = new RelativeLayout.LayoutParams(btnSize, btnSize);
		closeBtnlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeBtnlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeBtnlayoutParams.topMargin = arrowSize;
		closeBtnlayoutParams.rightMargin = arrowSize;
		ImageReveal closeIcon = new ImageReveal(context);
		closeIcon.setImageResource(R.drawable.cancel_white);
		closeIcon.setOnClickListener(this);
		closeIcon.setId(R.id.close_help);
		addView(closeIcon, closeBtnlayoutParams);

		dotsLayout = new LinearLayout(context);
		dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams dotsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dotsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dotsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dotsLayoutParams.setMargins(0, 0, 0, arrowSize + 10);
		addView(dotsLayout, dotsLayoutParams);

		// Software rendering lets the blur mask on shadowPaint take effect.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Shows or hides the image and caption for one step and returns this view's own layout params
	 * adjusted for it; -1 for either id means that part is absent. Without a position only
	 * visibility and weights change. The params are cast to RelativeLayout params, so the view
	 * must sit in a RelativeLayout and already have params.
	 */
	public RelativeLayout.LayoutParams createStepLayoutParams(int imageId, int textId, int step, Point position) {
		boolean isImageFree = (imageId == -1);
		boolean isTextFree = (textId == -1);
		int top = 0;

		if (isImageFree) {
			imageView.setVisibility(View.GONE);
		} else {
			if (isTextFree) {
				contentLayout.setWeightSum(1);
			} else {
				contentLayout.setWeightSum(2);
			}
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(imageId);
		}

		if (isTextFree) {
			textView.setVisibility(View.GONE);
		} else {
			if (isImageFree) {
				contentLayout.setWeightSum(1);
			} else {
				contentLayout.setWeightSum(2);
			}
			textView.setVisibility(View.VISIBLE);
			textView.setText(textId);
			textView.forceLayout();
		}

		RelativeLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();

		if (position != null) {
			layoutParams.leftMargin = position.x;
			layoutParams.topMargin = position.y;

			if (LayoutUtils.supportsMarginStart()) {
				layoutParams.setMarginStart(position.x);
			}

			if (stepWidths.get(step, Integer.MIN_VALUE) != Integer.MIN_VALUE) {
				layoutParams.width = stepWidths.get(step);
			}

			// Text-only step: the height follows the text
			if (isImageFree && !isTextFree) {
				// getHeight returns the height from the last layout pass, since forceLayout only
				// marks the caption for the next one.
				layoutParams.height = textView.getHeight() + arrowSize * 10;

				// Unless the step is flagged, the card is pushed down by the space left below the
				// configured default height. Example: a default of 400 and a card of 150 give 250,
				// which landscape halves to 125 unless the step's first arrow is a bottom arrow.
				if (!stepFlags.get(step, false)) {
					if (ServiceLocator.checkLandscape()) {
						top = getResources().getDimensionPixelSize(R.dimen.help_view_height_land) - layoutParams.height;

						ArrayList<CustomPoint> points = arrowsByStep.get(step);
						boolean isOnTop = true;
						if (points != null && !points.isEmpty()) {
							CustomPoint point = points.get(0);
							// True for side arrows, whose x is 0, and for top arrows; only a
							// bottom arrow keeps the full offset.
							isOnTop = !((point.x != 0) && !point.isAtTop());
						}

						if (isOnTop) {
							top = top >> 1;
						}
					} else {
						top = getResources().getDimensionPixelSize(R.dimen.help_view_height_port) - layoutParams.height;
					}
				}

				// Added to the step's y position set above.
				layoutParams.topMargin += top;
			} else {
				layoutParams.height = defaultHeight;
			}
		}

		return layoutParams;
	}

	public void setStepPoint(int x, int y, int step) {
		stepPoints.put(step, new Point(x, y));
	}
	
	/**
	 * Registers a top or bottom arrow with its tip at pointX pixels; step is the 1-based number
	 * that nextStep and dispatchDraw look up.
	 */
	public void addTopArrow(int pointX, int step, boolean isOnTop) {
		CustomPoint point = new CustomPoint(pointX, 0);
		point.setAtTop(isOnTop);
		ArrayList<CustomPoint> stepPoints = arrowsByStep.get(step);
		if (stepPoints == null) {
			stepPoints = new ArrayList<CustomPoint>();
		}
		stepPoints.add(point);
		arrowsByStep.put(step, stepPoints);
	}
	
	public void setTextResIds(int[] textResIds) {
		this.textResIds = textResIds;

		if (textResIds != null && textResIds.length != 0) {
			// The step count becomes the longer of the caption and image arrays, whichever is set
			// first. Example: 3 captions then 5 images give 5 steps.
			stepCount = (stepCount > 0) ? Math.max(stepCount, textResIds.length) : textResIds.length;

			// Dots appear only when there is more than one step, and existing dots are kept, so
			// only the missing ones are added.
			if (dotsLayout.getChildCount() < stepCount && stepCount > 1) {
				
				for (int i = dotsLayout.getChildCount(); i < stepCount; i++) {
					ImageView point = new ImageView(getContext());
					point.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					point.setImageDrawable(getResources().getDrawable(R.drawable.banner_point_unchecked));
					point.setPadding(2, 0, 2, 10);
					dotsLayout.addView(point);
				}
			}
		}
	}

	public boolean isFinished() {
		return currentStep >= stepCount;
	}

	/**
	 * Highlights the dot for the zero-based index, reads that index's resources, then increments,
	 * so the new value is the 1-based step used to look up position, arrows and listener data. A
	 * shorter array yields -1 and that part is hidden. Once the count is reached the call only
	 * reports onFinished.
	 */
	public void nextStep() {
		if (isFinished()) {
			if (listener != null) {
				listener.onFinished();
			}
			return;
		}

		for (int i = 0; i < dotsLayout.getChildCount(); i++) {
			ImageView imageView = (ImageView) dotsLayout.getChildAt(i);
			imageView.setImageDrawable(getResources().getDrawable(i == currentStep ? R.drawable.banner_point_checked : R.drawable.banner_point_unchecked));
		}
		
		int textResId = -1;
		int imageResId = -1;
		
		if (textResIds != null) {
			textResId = (currentStep < textResIds.length) ? textResIds[currentStep] : -1;
		}
		
		if (imageResIds != null) {
			imageResId = (currentStep < imageResIds.length) ? imageResIds[currentStep] : -1;
		}
		
		currentStep++;
		
		Point point = stepPoints.get(currentStep);
		
		final LayoutParams layoutParams = createStepLayoutParams(imageResId, textResId, currentStep, point);
		this.setLayoutParams(layoutParams);
		this.forceLayout();
		
		invalidate();
		
		if (listener != null) {
			// The listener waits for the next global layout so it sees the card at its new size;
			// the callback removes itself so it fires once per step, and it reports the last step
			// when the counter has reached the step count.
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
					listener.onStepShown(stepData.get(currentStep));
					if (isFinished()) {
						listener.onLastStepShown();
					}
				}
			});
		}
	}

	/**
	 * Stores the arrow position as a fraction of the current viewHeight, so this must be called
	 * after the view is measured; dispatchDraw multiplies it back by the height in force when
	 * drawing.
	 */
	public void addSideArrow(int pointY, int step, boolean isOnLeft) {
		CustomPoint point = new CustomPoint(0, (float) pointY / viewHeight);
		point.setAtLeft(isOnLeft);
		ArrayList<CustomPoint> stepPoints = arrowsByStep.get(step);
		if (stepPoints == null) {
			stepPoints = new ArrayList<CustomPoint>();
		}
		stepPoints.add(point);
		arrowsByStep.put(step, stepPoints);
	}

	public void setImageResIds(int[] imageResIds) {
		this.imageResIds = imageResIds;		

		if (imageResIds != null && imageResIds.length != 0) {
			stepCount = (stepCount > 0) ? Math.max(stepCount, imageResIds.length) : imageResIds.length;

			if (dotsLayout.getChildCount() < stepCount && stepCount > 1) {
				for (int i = dotsLayout.getChildCount(); i < stepCount; i++) {
					ImageView point = new ImageView(getContext());
					point.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					point.setImageDrawable(getResources().getDrawable(R.drawable.banner_point_unchecked));
					point.setPadding(2, 0, 2, 10);
					dotsLayout.addView(point);
				}
			}
		}
	}
	
	/**
	 * Step positions and resource arrays survive a reset; only the counters, dots and arrows are
	 * cleared.
	 */
	public void reset() {
		currentStep = 0;
		stepCount = 0;
		dotsLayout.removeAllViews();
		arrowsByStep.clear();
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Draw order matters: shadows first, then the arrow fills, then the card fill inset by
		// arrowSize, which covers the arrow bases, then the child views on top.
		int offset = arrowSize;
		canvas.drawRect(offset, offset, viewWidth - offset, viewHeight - offset, shadowPaint);

		if (!arrowsByStep.isEmpty() && arrowsByStep.containsKey(currentStep)) {
			ArrayList<CustomPoint> points = arrowsByStep.get(currentStep);
			for (CustomPoint point : points) {
				Path triangle = new Path();
				float triX, triY;
				// Top arrow: tip at (x, 0) with its base running from x - arrowSize to x +
				// arrowSize at depth arrowSize; bottom arrows mirror this at the lower edge, and
				// side arrows do the same turned sideways.
				if (point.y == 0) {
					if (point.isAtTop()) {
						triangle.moveTo(point.x, 0);
						triangle.lineTo(point.x - arrowSize, arrowSize);
						triX = point.x + arrowSize;
						triY = arrowSize;
					} else {
						triangle.moveTo(point.x, viewHeight);
						triangle.lineTo(point.x  - arrowSize, viewHeight - arrowSize);
						triX = point.x + arrowSize;
						triY = viewHeight - arrowSize;
					}
				} else {
					float pointy = point.y * viewHeight;
					if (point.isAtLeft()) {
						triangle.moveTo(0, pointy);
						triangle.lineTo(0 + arrowSize, pointy - arrowSize);
						triX = arrowSize;
					} else {
						triangle.moveTo(viewWidth, pointy);
						triangle.lineTo(viewWidth - arrowSize, pointy - arrowSize);
						triX = viewWidth - arrowSize;
					}
					triY = pointy + arrowSize;
				}

				triangle.lineTo(triX, triY);

				triangle.close();
				canvas.drawPath(triangle, shadowPaint);
				canvas.drawPath(triangle, backgroundPaint);
			}
		}

		canvas.drawRect(offset, offset, viewWidth - offset, viewHeight - offset, backgroundPaint);
		super.dispatchDraw(canvas);
	}

	public int getArrowSize() {
		return arrowSize;
	}

	public interface StepListener {
		void onStepShown(Object step);
		void onLastStepShown();
		void onFinished();
	}

	private StepListener listener;

	private class CustomPoint extends PointF {
		private boolean atLeft;
		private boolean atTop;

		CustomPoint(float x, float y) {
			super(x, y);
		}

		void setAtLeft(boolean atLeft) {
			this.atLeft = atLeft;
		}

		boolean isAtLeft() {
			return atLeft;
		}

		void setAtTop(boolean atTop) {
			this.atTop = atTop;
		}

		boolean isAtTop() {
			return atTop;
		}
	}

	public int getStep() {
		return currentStep;
	}
	
	public int getStepCount() {
		return stepCount;
	}

	@Override
	public void onClick(View v) {		
		if (v.getId() == R.id.close_help) {
			// Jumping to the count makes nextStep take its finished branch and call onFinished.
			currentStep = stepCount;
			nextStep();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Takes the sizes from the specs rather than the measured size; the caption width set here
		// leaves 2 * arrowSize on each side and takes effect on the next layout pass.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
		params.width = viewWidth - 4 * arrowSize;
		textView.setLayoutParams(params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				nextStep();
		}

		return true;
	}
}
