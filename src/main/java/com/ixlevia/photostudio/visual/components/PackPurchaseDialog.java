/*
 * Shows a pack's banner, name and description in a title-less AlertDialog, with up to three
 * buttons that report clicks to a ButtonListener. The Builder stores the pack id and every
 * optional text, resource id and icon in one Bundle that becomes the fragment's arguments.
 * onCreateDialog reads those values back by the same keys, looks the pack up through
 * ServiceLocator, and fills the inflated buy_pack_dialog layout. A button is wired and made
 * visible only when its text resolves to something non-empty. onClick forwards the click to the
 * listener and then dismisses the dialog. show adds the fragment with state loss allowed.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.BitmapCache;

/**
 * Dialog which shows pack details before purchase.
 *
 */
public class PackPurchaseDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Extend this listener to handle clicks on buttons
     */
    public static class ButtonListener {

        /**
         * The default bodies do nothing, so a subclass overrides only the buttons it needs.
         */
        public void onPositiveClick() {

        }

        public void onNegativeClick() {

        }

        public void onNeutralClick() {

        }
    }

    /**
     * This is kept on the instance rather than in the arguments Bundle. When it is null, a button
     * click still dismisses the dialog but notifies no one.
     */
    private ButtonListener listener;

    /**
     * Every setter writes into the one Bundle that build passes to setArguments, and
     * onCreateDialog reads each value back under the same key. Get a Builder from newBuilder,
     * because the constructor is package-private.
     */
    public static class Builder {
        Bundle arguments = new Bundle();

        /**
         * The pack id is the only value every dialog gets. onCreateDialog uses it for the pack
         * lookup, the banner and the name.
         */
        Builder(int packId) {
            arguments.putInt(ARGUMENT_PACK_ID, packId);
        }

        /**
         * This resource id is used only when no literal positive text is stored under
         * ARGUMENT_POSITIVE_TEXT, because getStringArgument tries the literal first.
         */
        public Builder setPositiveTextResId(int positiveTextResId) {
            arguments.putInt(ARGUMENT_POSITIVE_TEXT_ID, positiveTextResId);
            return this;
        }

        public Builder setMessage(String message) {
            arguments.putString(ARGUMENT_MESSAGE, message);
            return this;
        }

        /**
         * The listener is not part of the arguments, so call setButtonListener on the result
         * before showing it.
         */
        public PackPurchaseDialog build() {
            PackPurchaseDialog dialog = new PackPurchaseDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        public Builder setNegativeTextResId(int negativeTextResId) {
            arguments.putInt(ARGUMENT_NEGATIVE_TEXT_ID, negativeTextResId);
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            arguments.putString(ARGUMENT_NEGATIVE_TEXT, negativeText);
            return this;
        }

        /**
         * This must be a drawable resource id. Values of 0 or less leave the layout's own image on
         * the button.
         */
        public Builder setNegativeIcon(int negativeBtnIconResId) {
            arguments.putInt(ARGUMENT_NEGATIVE_BTN_ICON, negativeBtnIconResId);
            return this;
        }

        public Builder setNeutralText(String neutralText) {
            arguments.putString(ARGUMENT_NEUTRAL_TEXT, neutralText);
            return this;
        }

        public Builder setNeutralIcon(int neutralBtnIconResId) {
            arguments.putInt(ARGUMENT_NEUTRAL_BTN_ICON, neutralBtnIconResId);
            return this;
        }
    }

    /**
     * Keys come in pairs: a literal-text key and a resource-id key that getStringArgument reads as
     * a fallback. The icon keys hold drawable ids.
     */
    private static final String ARGUMENT_POSITIVE_TEXT = "ARGUMENT_POSITIVE_TEXT";
    private static final String ARGUMENT_POSITIVE_TEXT_ID = "ARGUMENT_POSITIVE_TEXT_ID";

    private static final String ARGUMENT_NEGATIVE_TEXT = "ARGUMENT_NEGATIVE_TEXT";
    private static final String ARGUMENT_NEGATIVE_TEXT_ID = "ARGUMENT_NEGATIVE_TEXT_ID";

    private static final String ARGUMENT_NEUTRAL_TEXT = "ARGUMENT_NEUTRAL_TEXT";
    private static final String ARGUMENT_NEUTRAL_TEXT_ID = "ARGUMENT_NEUTRAL_TEXT_ID";

    private static final String ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE";
    private static final String ARGUMENT_MESSAGE_ID = "ARGUMENT_MESSAGE_ID";
    private static final String ARGUMENT_PACK_ID = "ARGUMENT_PACK_ID";

    private static final String ARGUMENT_POSITIVE_BTN_ICON = "ARGUMENT_POSITIVE_BTN_ICON";
    private static final String ARGUMENT_NEGATIVE_BTN_ICON = "ARGUMENT_NEGATIVE_BTN_ICON";
    private static final String ARGUMENT_NEUTRAL_BTN_ICON = "ARGUMENT_NEUTRAL_BTN_ICON";

    public static Builder newBuilder(int packId) {
        return new Builder(packId);
    }

    /**
     * The literal string wins when it is non-empty; otherwise the int under keyResId is tried.
     * Bundle.getInt returns 0 for a missing key, so resId > 0 skips absent ids and the result
     * stays null or empty. For example, with only setNegativeTextResId(id), the string lookup
     * gives null and the text comes from getResources().getString(id).
     */
    private String getStringArgument(String key, String keyResId) {
        String result = getArguments().getString(key);

        if (TextUtils.isEmpty(result)) {
            int resId = getArguments().getInt(keyResId);

            if (resId > 0) {
                result = getResources().getString(resId);
            }
        }

        return result;
    }

    /**
     * Sets the listener which handles button clicks.
     */
    public PackPurchaseDialog setButtonListener(ButtonListener listener) {
        this.listener = listener;

        return this;
    }

    /**
     * The activity must be an AppCompatActivity. If the cast or the transaction throws, the
     * exception is swallowed and no dialog is added.
     */
    public void show(Activity activity) {
        // The lock on the class object serializes show calls across all instances.
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state.
        synchronized (PackPurchaseDialog.class) {
            try {
                String tag = PackPurchaseDialog.class.getSimpleName();
                ((AppCompatActivity)activity).getSupportFragmentManager()
                        .beginTransaction()
                        .add(this, tag)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The button ids come from the inflated layout. Only the buttons whose text was set have
        // this object as their click listener.
        int viewId = view.getId();
        if (viewId == R.id.neutral_btn) {
            if (listener != null) {
                listener.onNeutralClick();
            }
        } else if (viewId == R.id.negative_btn) {
            if (listener != null) {
                listener.onNegativeClick();
            }
        } else {
            // A click on any view other than the three buttons returns here, so it neither
            // notifies the listener nor dismisses the dialog.
            if (viewId != R.id.positive_btn) {
                return;
            }
            if (listener != null) {
                listener.onPositiveClick();
            }
        }

        // The dialog is dismissed after the callback runs, so the listener can still use the
        // fragment while it handles the click.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme 0 keeps the default dialog theme and only removes the title area.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int packId = getArguments().getInt(ARGUMENT_PACK_ID);

        // Each text may end up null when neither its literal nor its resource id was supplied.
        // That hides the matching button further down.
        String message = getStringArgument(ARGUMENT_MESSAGE, ARGUMENT_MESSAGE_ID);
        String positiveText = getStringArgument(ARGUMENT_POSITIVE_TEXT, ARGUMENT_POSITIVE_TEXT_ID);
        String negativeText = getStringArgument(ARGUMENT_NEGATIVE_TEXT, ARGUMENT_NEGATIVE_TEXT_ID);
        String neutralText = getStringArgument(ARGUMENT_NEUTRAL_TEXT, ARGUMENT_NEUTRAL_TEXT_ID);

        // Absent icon keys read as 0, which the checks below treat as "no icon".
        int positiveBtnResId = getArguments().getInt(ARGUMENT_POSITIVE_BTN_ICON);
        int negativeBtnResId = getArguments().getInt(ARGUMENT_NEGATIVE_BTN_ICON);
        int neutralBtnResId = getArguments().getInt(ARGUMENT_NEUTRAL_BTN_ICON);

        // init the layout
        View view = ViewGroup.inflate(getContext(), R.layout.buy_pack_dialog, null);

        ImageView banner = (ImageView) view.findViewById(R.id.pack_banner);
        TextView packName = (TextView) view.findViewById(R.id.pack_name);
        TextView packDescription = (TextView) view.findViewById(R.id.pack_description);

        // The banner is loaded from the session's title for this pack. While it loads, a thumbnail
        // read from assets for the pack's size is shown. Disk caching is turned off for this
        // request.
        Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
        Glide.with(getContext())
                .load(ServiceLocator.getSessionCookies().getTitle(pack))
                .apply(new RequestOptions().dontAnimate()
                        .centerInside()
                        .placeholder(BitmapCache.loadDrawableFromAssets(
                                getContext(), ServiceLocator.getStoreRegistry().getPackThumbPath(pack.getSize())))
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(banner);
        
        packName.setText(ServiceLocator.getStoreRegistry().getPackName(packId));

        // An empty message leaves whatever description the layout already holds.
        if (!TextUtils.isEmpty(message)) {
            packDescription.setText(message);
        }

        // A button is wired to onClick and made visible only when its text is non-empty; otherwise
        // it keeps the visibility the layout gives it. The negative and neutral blocks below
        // follow the same rule.
        if (!TextUtils.isEmpty(positiveText)) {
            ImageButton positiveButton = (ImageButton) view.findViewById(R.id.positive_btn);
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(this);
            positiveButton.setVisibility(View.VISIBLE);

            if (positiveBtnResId > 0) {
                positiveButton.setImageResource(positiveBtnResId);
            }
        }

        if (!TextUtils.isEmpty(negativeText)) {
            ImageButton negativeButton = (ImageButton) view.findViewById(R.id.negative_btn);
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(this);
            negativeButton.setVisibility(View.VISIBLE);

            if (negativeBtnResId > 0) {
                negativeButton.setImageResource(negativeBtnResId);
            }
        }

        if (!TextUtils.isEmpty(neutralText)) {
            ImageButton neutralButton = (ImageButton) view.findViewById(R.id.neutral_btn);
            neutralButton.setText(neutralText);
            neutralButton.setOnClickListener(this);
            neutralButton.setVisibility(View.VISIBLE);

            if (neutralBtnResId > 0) {
                neutralButton.setImageResource(neutralBtnResId);
            }
        }

        // All buttons live in the custom view, so the AlertDialog gets no builder buttons and only
        // wraps the view.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setIcon(null);
        alertDialogBuilder.setView(view);

        return alertDialogBuilder.create();
    }
}
