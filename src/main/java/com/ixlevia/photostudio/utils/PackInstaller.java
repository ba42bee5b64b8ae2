/*
 * Billing manager subclass that drives the UI side of installing and removing packs. It holds the
 * inherited weak references to the current activity and PackItemView, so every callback reads them
 * again and returns early once they are gone. Removal is confirmed in hideDialog. A positive
 * answer runs runPackTask, which starts a PackRemover with a PackRemovalHandler and passes this
 * object as the StateListener. onReset, onStateChanged and setActive post view updates through
 * uiRunner. showDialogInternal opens the pack content dialog with a 500 ms click guard, and
 * onAdded picks between starting an install, a purchase flow and a simple dialog.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingManager;
import com.ixlevia.photostudio.billing.client.BillingController;
import com.ixlevia.photostudio.billing.client.BillingProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.listeners.StateListener;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;
import com.ixlevia.photostudio.visual.components.BasePackDialogFragment;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.PackContentDialog;
import com.ixlevia.photostudio.visual.components.PackItemView;
import com.ixlevia.photostudio.visual.dialogs.MessageDialog;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class PackInstaller extends BillingManager implements StateListener {
    /**
     * Time in milliseconds of the last accepted dialog open, used for the 500 ms repeat-click
     * guard.
     */
    private long lastClickTime;

    public PackInstaller(Context context) {
        super(context);
    }

    public static void initialize(Context context) {
        // A new object is only built while the inherited static instance is still null.
        if (instance == null) {
            new PackInstaller(context);
        }
    }

    private Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    private PackItemView getPackView() {
        return dialogRef != null ? dialogRef.get() : null;
    }

    private PackContentDialog getPackContentDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // The activity is assumed to be an AppCompatActivity; any other type throws
        // ClassCastException here.
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();

        Fragment oldDialog = fm.findFragmentByTag("PackContentDialog");
        // Returns null when no fragment carries the "PackContentDialog" tag.
        return (PackContentDialog) oldDialog;
    }

    @Override
    public BasePackDialogFragment showDialogInternal(final PackItemView itemView, DialogCallback callback, int option, boolean isHeaderVisible, boolean needPatchSize, boolean blockCancel) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (activity instanceof AppCompatActivity) {
            Fragment existingDialog = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("PackContentDialog");
            // If a content dialog is already attached, size patching is turned off for the new
            // one.
            if (existingDialog != null && existingDialog.isAdded()) {
                needPatchSize = false;
            }
        }
        // Set before the click guard, so even a rejected click retargets later callbacks to this
        // item view.
        dialogRef = new WeakReference<>(itemView);
        // Защита от повторных нажатий
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return null;
        }
        lastClickTime = System.currentTimeMillis();

        return PackContentDialog.newInstance(
            itemView, callback, option, isHeaderVisible, needPatchSize
        ).showIn(activity);
    }

    @Override
    public void onReset() {
        final PackItemView packView = getPackView();
        if (packView == null) {
            return;
        }
        // The pack is marked as uninstalling right away, while the view changes are posted to the
        // UI thread and look the view up again, because it may be collected before the runnable
        // runs.
        packView.getPack().setUninstalling(true);
        uiRunner.post(new Runnable() {
            @Override
            public void run() {
                PackItemView packView1 = getPackView();
                if (packView1 == null) {
                    return;
                }
                packView1.setUninstallingState(true);
                packView1.setProgress(0);
            }
        });
    }

    @Override
    public void setDialogResult(int messageId) {
        Activity activity = getActivity();
        // Skipped when the activity is gone or finishing, or when another MessageDialog is already
        // showing.
        if (activity == null || activity.isFinishing() || MessageDialog.isShowing()) {
            return;
        }
        MessageDialog.builder()
                .setTitleResId(R.string.add_ons_download_error)
                .setMessageResId(messageId)
                .setPositiveTextResId(R.string.ok)
                .build().show(activity);
    }

    /**
     * Запускает задачу для пакета с обработчиком удаления
     *
     * @param pack      пакет
     * @param listener  callback
     */
    public void runPackTask(Pack pack, StateListener listener) {
        // Each call builds a fresh remover and removal handler; nothing is reused between packs.
        PackRemover task = new PackRemover(pack, listener);
        PackRemovalHandler handler = new PackRemovalHandler();
        task.setHandler(handler);
        task.start();
    }

    @Override
    public void onAdded(final PackItemView packView) {
        // When the pack is not downloading, option 2 only notifies the add-on installer, and other
        // options fall through to the simple dialog. When it is downloading, enabled packs with an
        // option other than 3 never get the dialog.
        if (!packView.getPack().isDownloading()) {
            if (packView.getOptions() == 2) {
                isDialogShown(packView);
                return;
            }
        } else {
            if (!packView.getPack().isDownloading()) {
                return;
            }
            if (packView.getPack().isEnabled() && packView.getOptions() != 3) {
                final String packName = packView.getPack().getName();
                // A purchase starts only when the cached flag is set, the store knows the product
                // name and the activity supplies a billing controller.
                if (ServiceLocator.getResourceLoader().isCachedTrue("USE_GOOLE_IAP") && ServiceLocator.getStoreRegistry().hasProduct(packName) && getActivity() instanceof BillingProvider) {
                    final BillingController billingController = ((BillingProvider) getActivity()).getBillingController();
                    if (billingController != null) {
                        // The purchase flow waits for the controller's ready callback and reads
                        // the activity again at that moment.
                        billingController.setReadyCallback(new BillingController.ReadyCallback() {
                            @Override
                            public void onReady() {
                                billingController.launchPurchaseFlow(getActivity(), packName);
                            }
                        });
                        return;
                    }
                }
                return;
            }
        }
        showSimpleDialog(packView);
    }

    @Override
    public void setActive(boolean delete) {
        final PackItemView packView = getPackView();
        if (packView == null) {
            return;
        }

        final Pack pack = packView.getPack();
        // The uninstalling flag is cleared whether or not the pack was deleted.
        pack.setUninstalling(false);
        if (delete) {
            pack.setInstalled(false);
            pack.setProgress(0);
            // pack.getSize() serves as the pack's id key here and in the logged "packId".
            CustomAddOnElementView.removeDownloadState(pack.getSize());

            Hashtable<String, String> params = new Hashtable<>();
            params.put("packName", pack.getDescription());
            params.put("packId", String.valueOf(pack.getSize()));
            ServiceLocator.logEvent("Uninstalled pack", params);
        }
        uiRunner.post(new Runnable() {
            @Override
            public void run() {
                PackItemView packView1 = getPackView();
                if (packView1 == null) {
                    return;
                }
                packView1.setUninstallingState(false);
                packView1.invalidate();
                PackContentDialog packContentDialog = getPackContentDialog();
                // Buttons are refreshed only when the open content dialog shows this same view.
                if (packContentDialog != null && packContentDialog.getPackView() == packView1) {
                    packContentDialog.updateButtons();
                }
            }
        });
        // Each live weak listener gets the view captured at the start of the call, not the one
        // looked up in the posted runnable.
        for (WeakReference<DialogListener> listener : listeners) {
            if (listener != null && listener.get() != null) {
                listener.get().onDialogCancelled(packView);
            }
        }
    }

    @Override
    public void onStateChanged(final int progress) {
        // The progress value is passed to the view unchanged, on the UI thread.
        uiRunner.post(new Runnable() {
            @Override
            public void run() {
                PackItemView packView = getPackView();
                if (packView == null) {
                    return;
                }
                packView.setProgress(progress);
            }
        });
    }

    @Override
    public void onRemoved(PackItemView packView) {
        // Removal goes through hideDialog, which shows a yes/no confirmation before anything is
        // deleted.
        hideDialog(packView);
    }

    @Override
    public void hideDialog(final PackItemView packView) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Pointing dialogRef at this view makes the confirmation and the later state callbacks
        // target it.
        dialogRef = new WeakReference<>(packView);

        final StateListener installer = this;
        MessageDialog.builder()
                .setTitle(packView.getPack().getDescription())
                .setMessageResId(R.string.uninstall_pack_message)
                .setPositiveTextResId(R.string.yes)
                .setNegativeTextResId(R.string.no)
                .build()
                .setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        // Read at click time, so if another dialog changed dialogRef meanwhile,
                        // that newer view's pack is removed.
                        PackItemView packView = getPackView();
                        if (packView == null) {
                            return;
                        }
                        runPackTask(packView.getPack(), installer);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }).show(activity);
    }

    @Override
    public boolean isDialogShown(PackItemView packView) {
        // Returns false without notifying when the view has no pack; otherwise it starts the
        // install and returns true.
        if (packView.getPack() == null) {
            return false;
        }
        AddOnInstaller.getInstance().notifyInstallStarted(packView.getPack());

        return true;
    }
}
