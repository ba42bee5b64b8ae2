/*
 * Draws a horizontal tab strip that follows a ViewPager, with one child view per tab taken from a
 * TabTextProvider. Three offset arrays are precomputed: one for the current tab centred, one for
 * the next tab centred and one for the previous tab centred. onPageScrolled blends between them
 * into currentOffsets, and onLayout places the children at those offsets. dispatchDraw draws an
 * indicator under the current tab that fades as the tab moves off centre. setAdapter must come
 * first, because it creates the children and arrays, and it also clears the handler.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.MiniatureCache;
import com.ixlevia.photostudio.visual.activities.ClipartSwipeyTabsActivity;

public class ClipartSwipeyTabs extends ViewGroup implements ViewPager.OnPageChangeListener {
     protected final String logTag;
     private Paint indicatorPaint;
     private Paint dividerPaint;
     /**
      * Left x of each tab when the current tab is centred.
      */
     private int[] centerOffsets;
     /**
      * Left x of each tab when the tab after the current one is centred; used while scrolling
      * forward.
      */
     private int[] leftOffsets;
     /**
      * Left x of each tab when the tab before the current one is centred; used while scrolling
      * back.
      */
     private int[] rightOffsets;
     /**
      * Positions actually used by onLayout, blended between centerOffsets and one neighbour array
      * while a page scrolls.
      */
     private int[] currentOffsets;
     private int currentPosition;
     /**
      * Width from the last measure pass; offsets are rebuilt only when it changes. setAdapter sets
      * it back to -1 to force a rebuild.
      */
     private int lastWidth;
     private int indicatorHeight;
     private int selectedColor;
     private int unselectedColor;
     private Handler handler;

     private Context context;

     private TabTextProvider adapter;

     public ClipartSwipeyTabs(Context context) {
          this(context, null);
     }

     public ClipartSwipeyTabs(Context context, AttributeSet attrs) {
          this(context, attrs, 0);
     }

     public ClipartSwipeyTabs(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);

          logTag = "SwipeyTabs";
          currentPosition = -1;
          lastWidth = -1;
          this.context = context;

          TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClipartSwipeyTabs, defStyle, 0);
          selectedColor = getResources().getColor(R.color.libColorAccent);
          unselectedColor = getResources().getColor(R.color.libIconColorPressed);
          indicatorHeight = a.getDimensionPixelSize(R.styleable.ClipartSwipeyTabs_tabIndicatorHeight2, getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
          a.recycle();

          initPaints();
     }

     /**
      * Linear blend per channel, scaled to 0..1 and clamped: ratio 0 gives the source, 1 gives the
      * destination. Example: alpha 255 to 0 at ratio 0.25 gives 0.75, so 191.
      */
     private int blendColors(int sourceColor, int destinationColor, float ratio) {
          float a = Color.alpha(sourceColor) / 255f;
          a = a + (Color.alpha(destinationColor) / 255f - a) * ratio;
          a = Math.max(Math.min(a, 1f), 0f);

          float r = Color.red(sourceColor) / 255f;
          r = r + (Color.red(destinationColor) / 255f - r) * ratio;
          r = Math.max(Math.min(r, 1f), 0f);

          float g = Color.green(sourceColor) / 255f;
          g = g + (Color.green(destinationColor) / 255f - g) * ratio;
          g = Math.max(Math.min(g, 1f), 0f);

          float b = Color.blue(sourceColor) / 255f;
          b = b + (Color.blue(destinationColor) / 255f - b) * ratio;
          b = Math.max(Math.min(b, 1f), 0f);

          return Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));
     }

     private void initPaints() {
          setHorizontalFadingEdgeEnabled(true);
          // Fade length is 35 dp in pixels, rounded by adding 0.5 before truncation.
          setFadingEdgeLength((int) (35f * getResources().getDisplayMetrics().density + 0.5f));
          // ViewGroups skip drawing by default; clearing that flag lets draw and dispatchDraw
          // paint the divider and indicator.
          setWillNotDraw(false);

          indicatorPaint = new Paint();
          indicatorPaint.setColor(unselectedColor);

          dividerPaint = new Paint();
          dividerPaint.setColor(getResources().getColor(R.color.clipart_category_bottom_bar));
     }

     private void measureTabs(int widthMeasureSpec, int heightMeasureSpec) {
          if (adapter == null)
               return;

          // Each tab may use at most 60% of the available width; its height is fixed to its own
          // layout params height.
          widthMeasureSpec = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.6);
          for (int i = 0, count = adapter.getCount(); i < count; i++) {
               View child = getChildAt(i);
               if (child == null)
                    continue;

               ViewGroup.LayoutParams params = child.getLayoutParams();
               child.measure(
                       MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST),
                       MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
          }
     }

     /**
      * Fills o with the left x of every tab when tab pos is centred. Example: width 600 and a 200
      * px tab give o[pos] = 200. The tab on its left starts at minus its left padding, and the tab
      * on its right ends at the right edge plus its right padding. Tabs further out are pushed off
      * screen (before -width, or at 2 × width). Min and max against each neighbour stop overlaps.
      * Every tab must be a TextView. A pos out of range fills the array with -1.
      */
     private void computeOffsets(int pos, int[] o) {
          if (adapter == null)
               return;

          int count = adapter.getCount();
          if (pos >= 0 && pos < count) {
               int width = getMeasuredWidth();

               View centerChild = getChildAt(pos);
               if (centerChild == null)
                    return;

               int centerChildWidth = centerChild.getMeasuredWidth();
               o[pos] = width / 2 - centerChildWidth / 2;

               for (int i = pos - 1; i >= 0; i--) {
                    TextView child = (TextView) getChildAt(i);
                    if (i == pos - 1) {
                         o[i] = 0 - child.getPaddingLeft();
                    } else {
                         int childWidth = child.getMeasuredWidth();
                         o[i] = 0 - childWidth;
                         o[i] -= width;
                    }
                    int childWidth = child.getMeasuredWidth();
                    // Whatever start was chosen, this tab ends no later than where its right
                    // neighbour begins.
                    o[i] = Math.min(o[i], o[i + 1] - childWidth);
               }

               for (int i = pos + 1; i < count; i++) {
                    TextView child = (TextView) getChildAt(i);
                    if (child == null)
                         continue;

                    if (i == pos + 1) {
                         o[i] = width - child.getMeasuredWidth() + child.getPaddingRight();
                    } else {
                         o[i] = width + width;
                    }

                    child = (TextView) getChildAt(i - 1);
                    int childWidth = child.getMeasuredWidth();
                    // Likewise this tab starts no earlier than where its left neighbour ends.
                    o[i] = Math.max(o[i], o[i - 1] + childWidth);
               }
          } else {
               for (int i = 0; i < o.length; i++) {
                    o[i] = -1;
               }
          }
     }

     private void updateOffsets(boolean forceInit) {
          if (adapter == null)
               return;

          computeOffsets(currentPosition, centerOffsets);
          computeOffsets(currentPosition + 1, leftOffsets);
          computeOffsets(currentPosition - 1, rightOffsets);
          updateTextStyles();

          // Only a width change forces currentOffsets back to the centred layout. After a page
          // selection the scroll has already moved the tabs, so it is left as is. The loop stops
          // quietly if the arrays are shorter than the adapter count.
          if (forceInit) {
               int count = adapter.getCount();
               try {
                    for (int i = 0; i < count; i++) {
                         currentOffsets[i] = centerOffsets[i];
                    }
               } catch (ArrayIndexOutOfBoundsException e) { }
          }

     }

     /**
      * Updates text style of tabs depending on current position
      */
     private void updateTextStyles() {
          if (adapter == null)
               return;

          TextView child;
          for (int i = 0, count = adapter.getCount(); i < count; i++) {
               child = (TextView) getChildAt(i);
               if (child == null)
                    continue;

               // Tabs left of the current one hug its left side, the current tab is left-aligned
               // and cut with an ellipsis, and tabs to the right are left-aligned.
               if (i < currentPosition) {
                    child.setEllipsize(null);
                    child.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL | Gravity.RIGHT);
               } else if (i == currentPosition) {
                    child.setEllipsize(TextUtils.TruncateAt.END);
                    child.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
               } else if (i > currentPosition) {
                    child.setEllipsize(null);
                    child.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
               }
          }
     }

     @Override
     protected void dispatchDraw(Canvas c) {
          if (currentPosition != -1 && adapter != null) {
               // clamp the current position to the last known offset
               if (currentOffsets.length > 0 && currentPosition > currentOffsets.length - 1) {
                    currentPosition = currentOffsets.length - 1;
               }
               int x = (currentPosition <= currentOffsets.length - 1) ? currentOffsets[currentPosition] : 0;

               int width = x;
               int height = getHeight() - getPaddingBottom() - indicatorHeight;

               View child = getChildAt(currentPosition);
               if (child == null)
                    return;

               width += child.getMeasuredWidth();
               int childCenter = width - child.getMeasuredWidth() / 2;
               int center = getWidth() / 2;
               // Indicator opacity falls off with distance from centre. Example: width 600 gives
               // centre 300 and a fade range of 100. A tab centred at 300 is fully opaque, one at
               // 350 is half, and one at 400 or beyond is invisible.
               float alphaMultiplier = 1f - Math.min(Math.abs((float) (childCenter - center) / (center / 3)), 1f);
               indicatorPaint.setAlpha((int) (255 * alphaMultiplier));

               c.drawRect(x, height, width, height + indicatorHeight, indicatorPaint);

               for (int i = 0, count = adapter.getCount(); i < count; i++) {
                    child = getChildAt(i);
                    if (child == null)
                         continue;

                    int textColor = (currentPosition == i) ? blendColors(selectedColor, selectedColor, 1f - alphaMultiplier) : selectedColor;
                    ((TextView) child).setTextColor(textColor);
               }
          }
          super.dispatchDraw(c);
     }

     @Override
     public void draw(Canvas canvas) {
          super.draw(canvas);

          // shows the divider at the bottom of the tab bar
          float y = getHeight() - getPaddingBottom();
          dividerPaint.setAlpha(255);
          canvas.drawRect(0, y, getWidth(), y, dividerPaint);
     }

     /**
      * Throws ClassCastException unless the adapter given to setAdapter is also a
      * FragmentStatePagerAdapter.
      */
     public FragmentStatePagerAdapter getAdapter() {
          return (FragmentStatePagerAdapter) adapter;
     }

     public int getCurrentPos() {
          return currentPosition;
     }

     @Override
     protected float getLeftFadingEdgeStrength() {
          return 1f;
     }

     @Override
     protected float getRightFadingEdgeStrength() {
          return 1f;
     }

     @Override
     protected void onLayout(boolean changed, int l, int t, int r, int b) {
          if (adapter == null)
               return;

          for (int i = 0, count = adapter.getCount(); i < count; i++) {
               View child = getChildAt(i);
               if (child == null)
                    continue;

               // Only x comes from the offsets; every tab is placed at the top padding with its
               // measured size.
               child.layout(currentOffsets[i], getPaddingTop(), currentOffsets[i] + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
          }
     }

     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
          int width = MeasureSpec.getSize(widthMeasureSpec);
          measureTabs(widthMeasureSpec, heightMeasureSpec);

          // Strip height is the first tab's measured height plus vertical padding, or just the
          // padding when there are no tabs.
          View child = getChildAt(0);
          int height = child != null ? child.getMeasuredHeight() : 0;

          widthMeasureSpec = resolveSize(getPaddingLeft() + width + getPaddingRight(), widthMeasureSpec);
          heightMeasureSpec = resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);

          setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

          if (lastWidth != width) {
               lastWidth = width;
               updateOffsets(true);
          }
     }

     @Override
     public void onPageScrollStateChanged(int state) {
          // Ignored
     }

     @Override
     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
          if (adapter == null)
               return;

          int direction = 0;
          // Direction -1 means ViewPager reports the current position, so the next page is coming
          // in and the tabs move toward leftOffsets. Direction 1 means the reported position is
          // the previous one, so the fraction is reversed and the tabs move toward rightOffsets.
          // Example: current 2, reported 1 at 0.7 gives 0.3 of the way to rightOffsets. With no
          // pixel offset the tabs stay centred.
          if (positionOffsetPixels == 0) {
               positionOffset = 0f;
          } else if (currentPosition == position) {
               direction = -1;
          } else if (currentPosition != position) {
               direction = 1;
               positionOffset = 1f - positionOffset;
          }

          int[] startOffsets;
          int[] endOffsets;
          for (int i = 0, count = adapter.getCount(); i < count && i < centerOffsets.length; i++) {
               startOffsets = centerOffsets;
               if (direction < 0) {
                    endOffsets = leftOffsets;
               } else if (direction > 0) {
                    endOffsets = rightOffsets;
               } else {
                    endOffsets = centerOffsets;
               }

               // Rounds by adding 0.5 before truncating toward zero. Example: from 200 toward -20
               // at 0.3 gives (int)(-65.5) = -65, so 135.
               currentOffsets[i] = startOffsets[i] + (int) ((endOffsets[i] - startOffsets[i]) * positionOffset + 0.5f);
          }
          requestLayout();
          invalidate();
     }

     @Override
     public void onPageSelected(int pos) {
          if (handler != null) {
               handler.sendEmptyMessage(2457);
          }
          // Only when hosted by ClipartSwipeyTabsActivity is the page index stored in
          // MiniatureCache and saved under CLIPART_LAST_TAB_ID.
          if (context instanceof ClipartSwipeyTabsActivity) {
               MiniatureCache.getInstance().setCurrentIndex(pos);
               ServiceLocator.getResourceLoader().putString("CLIPART_LAST_TAB_ID", String.valueOf(pos));
          }
          currentPosition = pos;
          updateOffsets(false);
     }

     /**
      * Rebuilds the strip: it drops old children and the handler, then adds one view per tab,
      * starts on tab 0 and sizes all four offset arrays to the tab count. The offsets are only
      * filled on the next measure, because lastWidth is reset. With a null adapter the strip stays
      * empty at position -1.
      */
     public void setAdapter(TabTextProvider adapter) {
          this.adapter = adapter;
          currentPosition = -1;
          centerOffsets = null;
          leftOffsets = null;
          rightOffsets = null;
          currentOffsets = null;
          handler = null;

          removeAllViews();
          if (adapter != null) {
               int count = adapter.getCount();
               for (int i = 0; i < count; i++) {
                    addView(adapter.getTabView(i, this));
               }
               currentPosition = 0;

               centerOffsets = new int[count];
               leftOffsets = new int[count];
               rightOffsets = new int[count];
               currentOffsets = new int[count];

               lastWidth = -1;

               requestLayout();
          }
     }

     /**
      * setAdapter clears this, so the handler must be set after the adapter for onPageSelected to
      * notify it.
      */
     public void setHandler(Handler handler) {
         this.handler = handler;
     }
}
