/*
 * Draws a ripple-colored circle that grows from the touch point over the children while pressed,
 * and decides on its own what a tap means. dispatchTouchEvent consumes every event without passing
 * it on, so children never receive touches. A short, nearly still release inside the bounds clicks
 * the highlight child when one exists and is visible. Otherwise the tap goes as an item click to
 * an AdapterView parent, as a click on the containing item view of a RecyclerView, or as this
 * layout's own click. Whether the highlight child exists is checked once after the first layout.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.ixlevia.resources.R;

public class RevealRelativeLayout extends RelativeLayout {
    private float touchX;
    private float touchY;
    /**
     * Starts at 100 px and is reset to 100 at the end of every gesture.
     */
    private float radius = 100;
    private Paint paint;
    private boolean pressed;
    private int touchSlop;
    /**
     * Set once after the first layout; a highlight child added later is not detected.
     */
    boolean hasHighlightView;

    public RevealRelativeLayout(Context context) {
        super(context);
        initView();
    }

    public RevealRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RevealRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.ripple));

        // A tap may drift less than 3 dp on each axis and still count as a click.
        touchSlop = 3 * getResources().getDimensionPixelSize(R.dimen.one_dp);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                hasHighlightView = findViewById(R.id.new_highlight_view_item) != null;
            }
        });
    }

    /**
     * Compares raw screen coordinates with this view's on-screen rectangle, so it works wherever
     * the view sits on screen.
     */
    private boolean isTouchOnScreen(MotionEvent event) {
        Rect rect = new Rect();
        int[] position = new int[2];
        getLocationOnScreen(position);
        rect.set(
                position[0],
                position[1],
                position[0] + getWidth(),
                position[1] + getHeight());

        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pressed) {
            // Drawn after the children, so the circle covers them.
            canvas.drawCircle(touchX, touchY, radius, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                pressed = true;
                // Growth starts on touch-down; setPressed also updates pressed-state drawables.
                post(revealRunnable);
                setPressed(true);
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Cancel skips the click test but still reaches the reset below.
                break;

            case MotionEvent.ACTION_UP:
                // Only a short tap that stays inside and barely moves counts as a click
                long delta = event.getEventTime() - event.getDownTime();
                // For example, with a 6 px slop, a touch down at (50,50) and up at (52,51) within
                // 300 ms inside the view counts as a click.
                if (delta < 400
                        && isTouchOnScreen(event)
                        && Math.abs(touchX - event.getX()) < touchSlop
                        && Math.abs(touchY - event.getY()) < touchSlop) {
                    boolean effectApplied = false;
                    if (hasHighlightView) {
                        View highlightedView = findViewById(R.id.new_highlight_view_item);
                        if (highlightedView.getVisibility() == View.VISIBLE) {
                            // performClick returns false when the highlight has no click listener,
                            // and the tap then falls through to the parent handling.
                            effectApplied = highlightedView.performClick();
                        }
                    }

                    if (!effectApplied) {
                        ViewParent parent = getParent();
                        if (parent instanceof AdapterView)  {
                            AdapterView adapterView = (AdapterView) parent;
                            adapterView.performItemClick(this,
                                    adapterView.getPositionForView(this),
                                    getId());
                        } else if (parent instanceof RecyclerView) {
                            // Looks up the item view that contains this layout; null when it is
                            // not inside an item.
                            View view = ((RecyclerView) parent).getLayoutManager().findContainingItemView(this);
                            if (view != null) {
                                view.performClick();
                            }
                        } else {
                            performClick();
                        }
                    }
                }

                break;

            // MOVE and every other action return here, so the circle keeps growing and no reset
            // happens.
            default:
                return true;
        }

        // Reached only after UP or CANCEL; it clears the press and the circle.
        setPressed(false);
        pressed = false;
        radius = 100;
        invalidate();
        return true;
    }

    // Grows the reveal circle step by step while the touch is held.
    private Runnable revealRunnable = new Runnable() {
        @Override
        public void run() {
            // The step is one tenth of the width, up to 1.5 times the width. For a 400 px width
            // the radius goes 100, 140 and so on until it reaches 620.
            if (pressed && radius < getWidth() * 1.5f) {
                radius += (getWidth() / 10);
                invalidate();
                post(this);
            }
        }
    };
}
