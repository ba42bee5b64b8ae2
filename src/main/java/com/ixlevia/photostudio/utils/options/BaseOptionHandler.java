package com.ixlevia.photostudio.utils.options;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.app.ServiceLocator;

/**
 * Lifecycle and view callbacks for an option screen; every hook does nothing by default, so
 * subclasses override only what they need.
 */
public abstract class BaseOptionHandler {
    protected OptionListener listener;

    /**
     * Called on creation
     */
    public void onInit(Context context) {}
    /**
     * Called on release
     */
    public void onRelease() {}

    public void onAttach(Activity activity) {}
    public void onPause(Activity activity) {}
    public void onResume(Activity activity) {}
    public void onDestroy(Activity activity) {}

    public void inflateView(Context context, ViewGroup frame, int viewType) {}
    /**
     * Called when view has been created
     *
     * @param activity parent activity
     * @param view created view
     * @param viewType type of view (specific for handler)
     */
    public void onViewCreated(Activity activity, View view, int viewType) {}
    /**
     * Called when view is located on the screen (layout process finished)
     *
     * @param activity parent activity
     * @param view created view
     * @param viewType type of view (specific for handler)
     * @param layoutParams layout params of the view
     * @param liveTreeObserver global layout listener of the parent ViewTree
     */
    public void onLayoutReady(Activity activity, View view, int viewType, ViewGroup.LayoutParams layoutParams,
                              ViewTreeObserver.OnGlobalLayoutListener liveTreeObserver) {}
    /**
     * Called before the view is going to be removed
     */
    public void onViewRemoved(Activity activity, View view, int viewType) {}
    /**
     * Called when the banner placed in the container fails to load; size is the fallback height
     */
    public void onBannerFailed(Activity activity, ViewGroup container, int size) {}

    public void onViewDetached(RecyclerView.ViewHolder holder) {}

    /**
     * Called when onBindViewHolder() is finished
     *
     * @param holder ViewHolder to bind
     * @param groupId an identifier used to define holder type
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object groupId) {}

    /**
     * Called to create view holder for target group ID
     *
     * @param context parent context
     * @param groupId an identifier used to define holder type
     * @return view holder for the target group ID
     */
    public RecyclerView.ViewHolder createViewHolder(Context context, int groupId) {
        // Default handlers build no view holders.
        return null;
    }

    /**
     * Called when specified item type  of the view is changed or the view has been removed
     *
     * @param context parent context
     * @param viewType type of view
     */
    public void onItemChanged(Context context, int viewType) {}
    /**
     * Called when the view has been recycled to observe (if necessary) which holder has been recycled
     */
    public void onViewRecycled(RecyclerView.ViewHolder holder) {}

    public void attachListener(Activity activity, OptionListener optionListener) {}
    public void attachListenerAt(Activity activity, OptionListener optionListener, int position) {}

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    /**
     * Purchase state is read from the store registry for pack 7777.
     */
    public boolean isPurchased() {
        return !ServiceLocator.getStoreRegistry().isPackOwned(7777);
    }

    /**
     * Returns the screen width in dp, or 0 for a null context.
     */
    public static int getDpWidth(Context context){
        int dpWidth = 0;
        if (context != null) {
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
            float xdpi = displaymetrics.xdpi;
            float w = displaymetrics.widthPixels;
            float h = displaymetrics.heightPixels;
            // In landscape the pixel height is used as the width.
            float width = ServiceLocator.checkLandscape() ? h : w;
            // dpWidth = pixels / (xdpi / 160); for example 1080 px at 480 xdpi gives 1080 / 3 =
            // 360 dp.
            dpWidth = (int) (width / (xdpi / 160));
        }
        return dpWidth;
    }

    public interface OptionListener {
        void onSelected();
        void onSelected(Object value);
    }
}
