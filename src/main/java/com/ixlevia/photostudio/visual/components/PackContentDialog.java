/*
 * Shows a dialog fragment about one pack and reports the user's choices to a
 * BillingManager.DialogCallback. newInstance keeps the pack view, callback and display options in
 * plain fields, not in a Bundle, and showIn adds the fragment under a single tag. onCreateDialog
 * inflates the layout, fills it from the pack and wires both buttons; updateButtons then works out
 * the state line and action button from pack.isDownloading(), pack.isEnabled() and AddOnInstaller.
 * updateButtons runs again on every click, pack change and matching DownloadEvent while the
 * fragment is registered with EventBus, which is between onStart and onStop. onDismiss gives the
 * callback its final result.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingManager;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Details of one pack (banner, name, description, state) with its action: download a pack that is
 * not installed, buy an installed locked one. The action button reports onNegativeClick and keeps
 * the dialog open while the pack downloads; the close button reports onPositiveClick. onResult
 * tells, when the dialog goes, whether the pack is installed or on its way.
 */
public class PackContentDialog extends BasePackDialogFragment {
    /**
     * Fragment tag under which showIn finds and replaces an earlier dialog of this type, so only
     * one is kept at a time.
     */
    private static final String TAG = "PackContentDialog";

    /**
     * Receives onNegativeClick from the action button, onPositiveClick from the close button and
     * onResult on dismissal; may be null.
     */
    private BillingManager.DialogCallback callback;
    /**
     * String resource id shown as the title; 0 hides the title view.
     */
    private int titleRes;
    /**
     * When false, or when there is no pack, the banner is hidden and no image is loaded.
     */
    private boolean headerVisible;
    /**
     * When true, onStart gives the window the fixed width from pack_content_dialog_width and lets
     * its height wrap the content.
     */
    private boolean patchSize;

    /**
     * The three views are only set in onCreateDialog; until then actionButton is null and
     * updateButtons returns without doing anything.
     */
    private TextView stateView;
    private Button actionButton;
    private Button closeButton;
    /**
     * Last progress value taken from a DownloadEvent in state 2; it is formatted into the
     * downloading text. It stays 0 until such an event arrives.
     */
    private int progress;

    /**
     * option is used as the title's string resource id. The values live only in fields, so they
     * are present only on an instance built by this method.
     */
    public static PackContentDialog newInstance(PackItemView view, BillingManager.DialogCallback callback, int option, boolean isHeaderVisible, boolean needPatchSize) {
        PackContentDialog dialog = new PackContentDialog();
        dialog.packView = view;
        dialog.callback = callback;
        dialog.titleRes = option;
        dialog.headerVisible = isHeaderVisible;
        dialog.patchSize = needPatchSize;
        return dialog;
    }

    /**
     * Shows the dialog in activity in place of any earlier one; nothing is shown in an activity
     * that is not an AppCompatActivity.
     */
    public BasePackDialogFragment showIn(Activity activity) {
        // Returns null and adds nothing when the activity cannot supply a support FragmentManager
        // or there is no pack to show.
        if (!(activity instanceof AppCompatActivity) || packView == null || packView.getPack() == null) {
            return null;
        }
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        // An earlier dialog under the same tag is dismissed before this one is added, so two pack
        // dialogs never stack.
        Fragment old = fm.findFragmentByTag(TAG);
        if (old instanceof PackContentDialog) {
            ((PackContentDialog) old).dismissAllowingStateLoss();
        }
        // commitAllowingStateLoss does not throw when the activity has already saved its state, as
        // a plain commit would.
        fm.beginTransaction().add(this, TAG).commitAllowingStateLoss();
        return this;
    }

    private Pack getPack() {
        return packView != null ? packView.getPack() : null;
    }

    /**
     * True when AddOnInstaller reports true for the pack's getSize() value. updateButtons and
     * onDismiss read this as "download in progress" for a pack whose isDownloading() is false.
     */
    private boolean isDownloading(Pack pack) {
        return AddOnInstaller.getInstance().isInstalled(pack.getSize());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog.Builder.setView attaches the view later.
        View view = ViewGroup.inflate(getContext(), R.layout.pack_content_dialog, null);
        Pack pack = getPack();

        ImageView banner = (ImageView) view.findViewById(R.id.pack_banner);
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        TextView name = (TextView) view.findViewById(R.id.pack_name);
        TextView description = (TextView) view.findViewById(R.id.pack_description);
        stateView = (TextView) view.findViewById(R.id.pack_state);
        actionButton = (Button) view.findViewById(R.id.pack_action_btn);
        closeButton = (Button) view.findViewById(R.id.pack_close_btn);

        if (titleRes != 0) {
            title.setText(titleRes);
        } else {
            title.setVisibility(View.GONE);
        }

        if (pack != null) {
            // The display name comes from the store registry, looked up by the pack's getSize()
            // value; the description comes from the pack itself.
            name.setText(ServiceLocator.getStoreRegistry().getPackName(pack.getSize()));
            description.setText(pack.getDescription());
            if (headerVisible) {
                // Center-cropped into the banner with no disk cache, so the image is fetched each
                // time the dialog is built.
                Glide.with(getContext())
                        .load(ServiceLocator.getSessionCookies().getTitle(pack))
                        .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(banner);
            }
        }
        if (!headerVisible || pack == null) {
            banner.setVisibility(View.GONE);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is taken before dismissAllowingStateLoss so the callback gets the
                // instance that was on screen.
                Dialog dialog = getDialog();
                dismissAllowingStateLoss();
                if (callback != null) {
                    callback.onPositiveClick(dialog);
                }
            }
        });

        // The root view must be focusable in touch mode to receive key events, so onKey sees the
        // back key.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(this);

        // cancelOnBack is read once here; onKey consults it for every later back press.
        cancelOnBack = isCancelable();
        // Sets the state text and button labels before the dialog is first shown.
        updateButtons();

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    private void onActionClick() {
        Pack pack = getPack();
        // Nothing happens, and no callback is made, when there is no pack or attachActivity
        // returns no BillingManager.
        BillingManager billingManager = BillingManager.attachActivity(getActivity());
        if (pack == null || billingManager == null) {
            return;
        }
        if (!pack.isDownloading()) {
            // Not installed: start the download and stay open to show its progress.
            if (!isDownloading(pack) && billingManager.isDialogShown(packView)) {
                packView.setDownloadingState(true);
            }
        } else if (pack.isEnabled()) {
            // Installed and locked: the purchase flow, when the store sells it.
            billingManager.onAdded(packView);
        }
        // Runs in every branch, so the button reflects a download that has just started. The
        // negative-click callback follows either way.
        updateButtons();
        if (callback != null) {
            callback.onNegativeClick(getDialog());
        }
    }

    /**
     * Shows the pack's state and the action that fits it.
     */
    public void updateButtons() {
        Pack pack = getPack();
        if (actionButton == null || pack == null) {
            return;
        }
        // Enabled and visible are reset on every call, because an earlier state may have disabled
        // the button (downloading) or hidden it (installed).
        actionButton.setEnabled(true);
        actionButton.setVisibility(View.VISIBLE);
        // Four states: not isDownloading() and a download running shows progress with a disabled
        // button; not isDownloading() otherwise offers download; isDownloading() with isEnabled()
        // offers purchase; isDownloading() without it hides the action.
        if (!pack.isDownloading()) {
            if (isDownloading(pack)) {
                stateView.setText(getString(R.string.pack_content_downloading, progress));
                actionButton.setText(R.string.pack_downloading);
                actionButton.setEnabled(false);
            } else {
                stateView.setText(R.string.pack_content_not_installed);
                actionButton.setText(R.string.download);
            }
        } else if (pack.isEnabled()) {
            stateView.setText(R.string.pack_content_locked);
            actionButton.setText(R.string.buy_now);
        } else {
            stateView.setText(R.string.pack_content_installed);
            actionButton.setVisibility(View.GONE);
        }
        closeButton.setText(R.string.close);
    }

    @Override
    public void onPackChanged(boolean isDownloadFinished) {
        // The pack's state may have changed outside the dialog, so the buttons are recomputed;
        // isDownloadFinished is not needed for that.
        updateButtons();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        Pack pack = getPack();
        // Events are matched to this dialog by comparing getPackId() with the pack's getSize()
        // value; events for other packs are ignored.
        if (pack == null || event.getPackId() != pack.getSize()) {
            return;
        }
        // Only state 2 carries progress worth keeping. Any other state still triggers a refresh,
        // so the state line can move on from "downloading".
        if (event.getState() == 2) {
            progress = event.getProgress();
        }
        updateButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only after super.onStart, so the layout width can be set only from
        // here.
        if (patchSize && getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.pack_content_dialog_width),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // EventBus throws if the same subscriber registers twice, so registration is checked on
        // each start.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Catches any change to the pack that happened while the fragment was stopped and not
        // receiving events.
        updateButtons();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so events stop while the dialog is not visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports true when the pack is installed (isDownloading()) or its download is running;
        // with no pack or no callback nothing is reported.
        super.onDismiss(dialog);
        Pack pack = getPack();
        if (callback != null && pack != null) {
            callback.onResult(pack.isDownloading() || isDownloading(pack));
        }
    }

    /**
     * Returning true consumes the back key, so back is blocked exactly when cancelOnBack is false;
     * otherwise the key passes on and the dialog's normal cancel runs.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back closes the dialog only while it may be cancelled.
        return keyCode == KeyEvent.KEYCODE_BACK && !cancelOnBack;
    }
}
