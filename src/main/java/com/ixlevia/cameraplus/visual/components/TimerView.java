/*
 * Shows a countdown number centered on a translucent accent-colored circle. setTimerValue stores
 * the number and its opacities, onMeasure rebuilds the paints with a text size tied to the
 * measured width, and onDraw reads that state. Because onDraw ends with postInvalidate, the view
 * keeps redrawing itself, so a new timer value appears without an explicit invalidate.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.appsflyer.adx.custom.R;

public class TimerView extends View {

	/**
	 * 102 of 255 gives the circle about 40 percent opacity while a value is showing.
	 */
	private int circleAlpha = 102;
	private int timerValue;
	private int textAlpha;
	private Paint textPaint;
	private Paint circlePaint;
	private int textSize;
	private Rect textBounds;

    public TimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerView(Context context) {
        super(context);
    }
    
    private void computeTextSize(int widthSize, int heightSize){
    		textSize = widthSize /3;
    }
    
    private void initPaints(int widthSize, int heightSize) {
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(getResources().getColor(R.color.accent));
		
		computeTextSize(widthSize, heightSize);
		
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		textBounds = new Rect();
	}	

    public int getTimerValue() {
		return timerValue;
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	if(textAlpha > 0){
    		textPaint.setAlpha(textAlpha);
    		if(circleAlpha > 0){
    			circlePaint.setAlpha(circleAlpha);
    		}
    		// Text size and circle radius are both a third of the width, e.g. 300 px wide gives
    		// 100 px text in a circle of radius 100. The text is centered by halving the gaps
    		// between its bounds and the view, with the y value used as the baseline.
    		int r = getWidth()/3;
    		String time = String.valueOf(timerValue);
    		textPaint.getTextBounds(time, 0, time.length(), textBounds);
    		canvas.drawCircle(getWidth()/2, getHeight()/2, r, circlePaint);
    		canvas.drawText(String.valueOf(timerValue), (getWidth() - textBounds.width())>>1, (getHeight() + textBounds.height())/2, textPaint);
    	}
    	postInvalidate();
    };
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// Paints are rebuilt on each measure pass using the size just measured.
    	initPaints(getMeasuredWidth(), getMeasuredHeight());
    };
    
	public void setTimerValue(int timerValue) {
		// A negative value shows as 0 with both alphas at 0, which hides the circle and the text
		// because onDraw skips drawing when textAlpha is 0.
		this.timerValue = timerValue >= 0? timerValue : 0;
		textAlpha = timerValue >= 0 ? 255 : 0;
		circleAlpha = timerValue >=0 ? 102 : 0;
	}
}
