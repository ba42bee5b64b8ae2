/*
 * Builds a one-shot alert dialog fragment from a Bundle of arguments: the nested Builder fills the
 * Bundle, build() attaches it to a new instance, and onCreateDialog reads it back to assemble an
 * AlertDialog. Each text slot can hold either a literal string or a string resource id, and
 * resolveText prefers the literal. Button clicks go to an optional ButtonListener that is set
 * before showing, and each handler then dismisses the dialog. A class-wide flag is raised by show
 * and lowered in onDestroyView, so isShowing answers for every instance at once.
 */
package com.ixlevia.photostudio.visual.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.resources.R;

public class MessageDialog extends DialogFragment {
    /**
     * Keys for literal values and for the header and layout options; the *_ID keys below hold
     * string resource ids, which are used only when the matching literal is absent or empty.
     */
    private static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    private static final String ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE";
    private static final String ARGUMENT_POSITIVE_TEXT = "ARGUMENT_POSITIVE_TEXT";
    private static final String ARGUMENT_NEGATIVE_TEXT = "ARGUMENT_NEGATIVE_TEXT";
    private static final String ARGUMENT_NEUTRAL_TEXT = "ARGUMENT_NEUTRAL_TEXT";
    private static final String ARGUMENT_TITLE_DRAWABLE_ID = "ARGUMENT_TITLE_DRAWABLE_ID";
    private static final String ARGUMENT_TITLE_DRAWABLE_PATH = "ARGUMENT_TITLE_DRAWABLE_PATH";
    private static final String ARGUMENT_CUSTOM_LAYOUT = "ARGUMENT_CUSTOM_LAYOUT";

    private static final String ARGUMENT_TITLE_ID = "ARGUMENT_TITLE_ID";
    private static final String ARGUMENT_MESSAGE_ID = "ARGUMENT_MESSAGE_ID";
    private static final String ARGUMENT_POSITIVE_TEXT_ID = "ARGUMENT_POSITIVE_TEXT_ID";
    private static final String ARGUMENT_NEGATIVE_TEXT_ID = "ARGUMENT_NEGATIVE_TEXT_ID";
    private static final String ARGUMENT_NEUTRAL_TEXT_ID = "ARGUMENT_NEUTRAL_TEXT_ID";

    /**
     * Static, so every instance shares it: once any dialog has been shown, isShowing returns true
     * for all callers until that dialog's view is destroyed.
     */
    private static boolean showing = false;

    /**
     * Receives the button callbacks; it may be null, and the click handlers then only dismiss.
     */
    private ButtonListener listener;

    private DialogInterface.OnShowListener showListener;

    /**
     * Builds the image header that replaces a text title. A positive drawableId is set directly as
     * a resource; otherwise drawablePath goes to Glide with animation off, centerInside scaling
     * and no disk caching.
     */
    private FrameLayout createHeader(int drawableId, String drawablePath) {
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.pack_dialog_header_height);

        final FrameLayout layout = new FrameLayout(getContext());

        ImageView topBanner = new ImageView(getContext());
        if (drawableId > 0) {
            topBanner.setImageResource(drawableId);
        } else {
            Glide.with(getContext())
                    .load(drawablePath)
                    .apply(new RequestOptions().dontAnimate().centerInside().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(topBanner);
        }

        // The banner takes the full parent width at the fixed header height read above.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight);
        topBanner.setLayoutParams(layoutParams);

        layout.addView(topBanner);

        return layout;
    }

    /**
     * Collects options into a Bundle, and build() passes that same Bundle to the new fragment as
     * its arguments.
     */
    public static class Builder {
        Bundle arguments = new Bundle();

        Builder() {
        }

        /**
         * The title setters exclude each other: each one clears the drawable header id and the
         * other title form, so the last call wins. For example, setTitle("A") followed by
         * setTitleResId(x) leaves only the resource id.
         */
        public Builder setTitleResId(@StringRes int titleResId) {
            arguments.remove(ARGUMENT_TITLE_DRAWABLE_ID);
            arguments.remove(ARGUMENT_TITLE);
            arguments.putInt(ARGUMENT_TITLE_ID, titleResId);
            return this;
        }

        public Builder setTitle(String title) {
            arguments.remove(ARGUMENT_TITLE_DRAWABLE_ID);
            arguments.remove(ARGUMENT_TITLE_ID);
            arguments.putString(ARGUMENT_TITLE, title);
            return this;
        }

        public MessageDialog build() {
            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        public Builder setMessageResId(@StringRes int messageResId) {
            arguments.putInt(ARGUMENT_MESSAGE_ID, messageResId);
            return this;
        }

        public Builder setPositiveTextResId(@StringRes int positiveTextResId) {
            arguments.putInt(ARGUMENT_POSITIVE_TEXT_ID, positiveTextResId);
            return this;
        }

        public Builder setNegativeTextResId(@StringRes int negativeTextResId) {
            arguments.putInt(ARGUMENT_NEGATIVE_TEXT_ID, negativeTextResId);
            return this;
        }

    }

    /**
     * Reads the literal string first and falls back to the resource id only when the literal is
     * null or empty. A missing id reads as 0, and any id of 0 or below returns the literal
     * unchanged (null or empty). Example: with no ARGUMENT_TITLE and a positive ARGUMENT_TITLE_ID,
     * the result is that resource's text.
     */
    private String resolveText(String key, String keyResId) {
        String result = getArguments().getString(key);
        if (TextUtils.isEmpty(result)) {
            int resId = getArguments().getInt(keyResId);
            if (resId > 0) {
                result = getResources().getString(resId);
            }
        }
        return result;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static boolean isShowing() {
        return showing;
    }

    public MessageDialog setListener(ButtonListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Adds this fragment under the class's simple name and commits it at once, allowing state loss
     * so the call still runs after the activity has saved its state. The activity must be an
     * AppCompatActivity. Exceptions from the cast or the commit are caught here, and the class
     * lock serializes concurrent calls along with the flag update.
     */
    public void show(Activity activity) {
        synchronized (MessageDialog.class) {
            try {
                showing = true;
                String tag = MessageDialog.class.getSimpleName();
                ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction().add(this, tag).commitNowAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each slot resolves to a literal, to resource text, or to null or empty; an empty result
        // leaves that part out below.
        String title = resolveText(ARGUMENT_TITLE, ARGUMENT_TITLE_ID);
        String message = resolveText(ARGUMENT_MESSAGE, ARGUMENT_MESSAGE_ID);
        String positiveText = resolveText(ARGUMENT_POSITIVE_TEXT, ARGUMENT_POSITIVE_TEXT_ID);
        String negativeText = resolveText(ARGUMENT_NEGATIVE_TEXT, ARGUMENT_NEGATIVE_TEXT_ID);
        String neutralText = resolveText(ARGUMENT_NEUTRAL_TEXT, ARGUMENT_NEUTRAL_TEXT_ID);
        int titleDrawableId = getArguments().getInt(ARGUMENT_TITLE_DRAWABLE_ID);
        String titleDrawablePath = getArguments().getString(ARGUMENT_TITLE_DRAWABLE_PATH);
        int customLayoutId = getArguments().getInt(ARGUMENT_CUSTOM_LAYOUT);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(null);

        // A text title takes priority over the image header. The header is built only when there
        // is no title text and there is either a positive drawable id or a non-empty path.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        } else if (titleDrawableId > 0 || !TextUtils.isEmpty(titleDrawablePath)) {
            setStyle(STYLE_NO_TITLE, 0);
            builder.setCustomTitle(createHeader(titleDrawableId, titleDrawablePath));
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        // 0 is the Bundle default, so a custom view is added only when the layout key was set.
        if (customLayoutId != 0) {
            View v = View.inflate(getContext(), customLayoutId, null);
            // Waits for the first layout pass that gives the view a non-zero width, then removes
            // itself so the resize runs only once.
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (v.getWidth() == 0) {
                        return;
                    }
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
                    if (imageView != null) {
                        // Scales the image_view child so its width matches the inflated root while
                        // keeping its aspect ratio. Example: a 600 px root and a 300x200 image
                        // give scale 2, so the image becomes 600x400.
                        float scale = v.getWidth() / (float) imageView.getWidth();
                        imageView.getLayoutParams().width = (int) (imageView.getWidth() * scale);
                        imageView.getLayoutParams().height = (int) (imageView.getHeight() * scale);
                    }
                }
            });

            builder.setView(v);
        }

        // A button is added only when its text resolved to something non-empty. Its handler calls
        // the listener first and then dismisses.
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveClick();
                    }
                    dialog.dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClick();
                    }
                    dialog.dismiss();
                }
            });
        }

        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNeutralClick();
                    }
                    dialog.dismiss();
                }
            });
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(showListener);
        return alertDialog;
    }

    @Override
    public void onDestroyView() {
        // Clears the shared flag whenever the dialog's view is destroyed.
        super.onDestroyView();
        showing = false;
    }

    /**
     * A concrete class with empty methods, so a caller overrides only the clicks it cares about.
     */
    public static class ButtonListener {
        public void onPositiveClick() {}
        public void onNegativeClick() {}
        public void onNeutralClick() {}
    }
}
