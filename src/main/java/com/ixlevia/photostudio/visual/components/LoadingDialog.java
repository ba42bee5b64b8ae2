/*
 * Full-screen, undimmed dialog showing an animated loading drawable. show() is routed through
 * showDelayed(500): on the main thread the dialog appears at once, and from other threads a
 * runnable is handed to the scheduler with the delay and kept in pendingShow. dismiss passes that
 * runnable back to the scheduler, stops the animation and closes the dialog, and detaching from
 * the window also dismisses.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.resources.R;

public class LoadingDialog extends Dialog {
    private ImageView loadingImage;
    private AnimationDrawable animation;
    protected com.a.a.a.a scheduler;
    protected Runnable pendingShow;

    private static final int loadingAnimationRes = R.drawable.loading;

    private void loadAnimation(int resId) {
        loadingImage.setImageResource(resId);
        animation = (AnimationDrawable) loadingImage.getDrawable();
    }

    /**
     * The title feature is requested before initView sets the content view, as Dialog requires.
     */
    public LoadingDialog(Context context) {
        super(context, R.style.fullScreenDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        scheduler = new com.a.a.a.a();
        initView(context);
    }

    private void applyBackgroundColor(int color) {
        View loadingLayout = findViewById(R.id.loading_root_layout);
        if (loadingLayout == null)
            return;

        loadingLayout.setBackgroundColor(color);
    }

    /**
     * Unwraps one ContextThemeWrapper layer to reach the activity and returns if it is destroyed
     * (checked only from Jelly Bean MR1 on) or finishing; any exception, including a context that
     * is not an activity, is dropped and the dialog stays hidden.
     */
    public void showDialog() {
        try {
            Context baseContext = getContext();
            if (baseContext instanceof ContextThemeWrapper) {
                baseContext = ((ContextThemeWrapper) baseContext).getBaseContext();
            }
            if (LayoutUtils.isJellyBeanMr1OrHigher() && ((Activity)baseContext).isDestroyed()) {
                return;
            }
            if (((Activity)baseContext).isFinishing()) {
                return;
            }
            super.show();
            if (animation != null) {
                animation.start();
            }
        } catch (Exception e) {
        }
    }

    public void showDelayed(long delayMillis) {
        // There is a delay only off the main thread: show() from the UI thread displays
        // immediately, while from a worker thread the runnable and the 500 ms delay go to the
        // scheduler.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showDialog();
        } else {
            scheduler.a(pendingShow = new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            }, delayMillis);
        }
    }

    protected void initView(Context context) {
        setContentView(R.layout.dialog_progress);
        applyBackgroundColor(context.getResources().getColor(R.color.progress_background_color));

        // Zero dim and match-parent size make the window cover the screen without darkening what
        // lies behind it.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        loadingImage = (ImageView) findViewById(R.id.loading_image);
        loadAnimation(loadingAnimationRes);
    }

    @Override
    public void dismiss() {
        // Also reached from onDetachedFromWindow; an IllegalArgumentException from the base
        // dismiss is ignored.
        scheduler.b(pendingShow);
        if (animation != null) {
            animation.stop();
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismiss();
    }

    @Override
    public void show() {
        showDelayed(500);
    }
}
