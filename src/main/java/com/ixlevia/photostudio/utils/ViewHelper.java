package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ixlevia.photostudio.utils.options.BaseOptionHandler;

/**
 * Helper class to hold single reference of option handling implementation
 */
public final class ViewHelper {
    /**
     * A null implementation turns most static calls into no-ops; see isAvailable for the stricter
     * check.
     */
    private BaseOptionHandler implementation;
    /**
     * Instance of helper class
     */
    private static final ViewHelper instance = new ViewHelper();

    private ViewHelper() {
        super();
    }

    /**
     * Creates view holder for item type specified
     * @param context context used to create the view
     * @param type view type to create view
     * @return holder created, or null when no implementation is set
     */
    public static RecyclerView.ViewHolder createViewHolder(Context context, int type) {
        return instance.implementation == null ? null : instance.implementation.createViewHolder(context, type);
    }

    /**
     * Returns reference to helper object
     * @return reference to helper object
     */
    public static ViewHelper getInstance() {
        return instance;
    }

    /**
     * Forwards activity resume to the implementation when it is available
     * @param activity the activity
     */
    public static void onActivityCreated(Activity activity) {
        // Resume is forwarded only when the implementation exists and reports isPurchased().
        if (isAvailable()) {
            instance.implementation.onResume(activity);
        }
    }

    /**
     * The view is passed to onViewRemoved, and this happens whether or not a purchase was made.
     */
    public static void applyView(Activity activity, View view, int type) {
        if (instance.implementation == null) {
            return;
        }
        instance.implementation.onViewRemoved(activity, view, type);
    }

    public static void addLayoutListener(Activity activity, View view, int type, ViewGroup.LayoutParams params, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // The null check is redundant with isAvailable but harmless; both require a non-null
        // implementation.
        if (instance.implementation != null && isAvailable()) {
            instance.implementation.onLayoutReady(activity, view, type, params, listener);
        }
    }

    public static void attachListener(Activity activity, BaseOptionHandler.OptionListener listener) {
        if (instance.implementation != null && isAvailable()) {
            instance.implementation.attachListener(activity, listener);
        }
    }

    public static void attachListenerWithId(Activity activity, BaseOptionHandler.OptionListener listener, int id) {
        if (instance.implementation != null && isAvailable()) {
            instance.implementation.attachListenerAt(activity, listener, id);
        }
    }

    /**
     * Initializes helper with specific context object
     * @param context a context
     */
    public static void initContext(Context context) {
        if (isAvailable()) {
            instance.implementation.onInit(context);
        }
    }

    /**
     * Passes a recycled view holder to the implementation
     * @param holder view holder that should be processed
     */
    public static void prepareHolder(RecyclerView.ViewHolder holder) {
        // Recycling is forwarded even when the implementation is not purchased.
        if (instance.implementation == null) {
            return;
        }
        instance.implementation.onViewRecycled(holder);
    }

    /**
     * Populates holder view with data
     * @param holder holder that should be populated
     * @param data data item for specific view
     */
    public static void bindHolder(RecyclerView.ViewHolder holder, Object data) {
        if (instance.implementation == null) {
            return;
        }
        instance.implementation.onBindViewHolder(holder, data);
    }


    /**
     * Forwards activity pause to the implementation
     * @param activity the activity
     */
    public static void onDestroyActivity(Activity activity) {
        // This forwards to onPause, not onDestroy, and it ignores the purchase state.
        if (instance.implementation == null) {
            return;
        }
        instance.implementation.onPause(activity);
    }

    /**
     * A purchased implementation gets onViewCreated; otherwise the view goes through applyView,
     * which calls onViewRemoved when any implementation is set.
     */
    public static void updateView(Activity activity, View view, int type) {
        if (isAvailable()) {
            instance.implementation.onViewCreated(activity, view, type);
        } else {
            applyView(activity, view, type);
        }
    }

    public static void onContextEvent(Context context, int type) {
        if (instance.implementation != null && isAvailable()) {
            instance.implementation.onItemChanged(context, type);
        }
    }

    /**
     * Specifies logic for view holder release
     * @param holder holder that should be processed
     */
    public static void releaseHolder(RecyclerView.ViewHolder holder) {
        if (instance.implementation == null) {
            return;
        }
        instance.implementation.onViewDetached(holder);
    }

    /**
     * Returns if extended functionality is available
     * @return if extended functionality is available
     */
    public static boolean isAvailable() {
        // Extended features need both an implementation and a purchase.
        return instance.implementation != null && instance.implementation.isPurchased();
    }

    /**
     * Specifies logic to stop
     */
    public static void pause() {
        if (instance.implementation == null) {
            return;
        }
        instance.implementation.onRelease();
    }

    /**
     * Detaches activity from specific handler
     * @param activity activity that is detached
     */
    public static void detachActivity(Activity activity) {
        // Forwards to onDestroy whatever the purchase state.
        if (instance.implementation == null) {
            return;
        }
        instance.implementation.onDestroy(activity);
    }

    /**
     * Clears listener reference
     */
    public static void clearListener() {
        if (instance.implementation != null) {
            instance.implementation.setListener(null);
        }
    }

    /**
     * Restores activity in case when premium option is enabled
     * @param activity restored activity
     */
    public static void restoreActivity(Activity activity) {
        // When nothing has been purchased, restoring runs the same pause path as
        // onDestroyActivity.
        if (!isAvailable()) {
            onDestroyActivity(activity);
        } else {
            instance.implementation.onAttach(activity);
        }
    }

    /**
     * Rewrites previous implementation of option handler
     * @param implementation kind of handler for views
     */
    public void setImplementation(BaseOptionHandler implementation) {
        // Writes to the shared singleton field, so calling this on any reference replaces the
        // handler for every static method.
        instance.implementation = implementation;
    }
}
