/*
 * Base activity for the app's screens that holds the billing manager, the loading dialog and the
 * version store, and relays add-on pack events to subclasses. The activity is registered on the
 * default EventBus from onStart to onStop, and download events arrive on the main thread. Progress
 * events go to the onDownloadProgress hook, and finished font resources go to onPackDownloaded.
 * Several hooks (initFirstLaunch, onDownloadProgress, isPackLocked, initBilling and the dialog
 * callbacks) do nothing here, so their behaviour comes from subclasses. Selection state lives in
 * selectedPackId, and pack clicks either select an enabled pack at once or start the add flow
 * through BillingManager.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingManager;
import com.ixlevia.photostudio.billing.client.BillingController;
import com.ixlevia.photostudio.billing.client.BillingProvider;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.data.resource.NamedResource;
import com.ixlevia.photostudio.listeners.IntCallback;
import com.ixlevia.photostudio.sources.SectionSource;
import com.ixlevia.photostudio.utils.BundleStore;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.visual.adapters.AdapterController;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.LoadingDialog;
import com.ixlevia.photostudio.visual.components.PackItemView;
import com.ixlevia.photostudio.visual.components.SelectionListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity implements BillingProvider, BillingManager.DialogListener, IntCallback, SelectionListener {
    static {
        // Runs once when the class loads, before any subclass inflates a layout, so vector
        // drawables from resources work in compat views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so it is shared by every subclass instance, and initFirstLaunch runs only for the
     * first BaseActivity created in the process.
     */
    private static boolean firstLaunch = true;

    private long startTime = System.currentTimeMillis();

    /**
     * The value -1 means no pack is requested or selected.
     */
    protected int requestedPackId = -1;
    protected int selectedPackId = -1;

    protected BillingManager billingManager;
    protected BillingController billingHelper;

    protected LoadingDialog progressDialog;

    protected DialogInterface dialog;

    protected BundleStore updateChecker;

    /**
     * When true, a state-3 update for a locked pack closes the open dialog and selects that pack;
     * the flag is then cleared so this happens once.
     */
    protected boolean pendingDialogClose;

    /**
     * Builds the version store at most once per instance, because a non-null updateChecker returns
     * early. If the package lookup fails, the fallback name "1.0.0" and code 1 are used.
     */
    protected void checkAppVersion() {
        if (updateChecker != null) {
            return;
        }

        String verName = "1.0.0";
        int verCode = 1;

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verName = pinfo.versionName;
            verCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        updateChecker = new BundleStore(this, verName, verCode);
        updateChecker.initStorage();
    }

    protected void initFirstLaunch() {}
    public void onPackDownloaded() {}

    protected void registerBus() {
        EventBus.getDefault().register(this);
    }

    protected void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    public void onDownloadProgress(int packId, int progress, int state) {
    }

    /**
     * Maps a pack state onto the adapter row. States 1 and 2 mean a download is required, and
     * state 3 clears the element's download state. For example, state 2 for an unselected id first
     * sets its enabled flag to isSelected, then the row is laid out with isDownloadRequired true.
     * An id missing from the adapter stops the method after that enable step.
     */
    public void onPackStateChanged(AdapterController adapter, int state, int id, int position, boolean isSelected) {
        if (adapter == null)
            return;

        if (state == 2 && !adapter.isItemSelected(id)) {
            adapter.setItemEnabled(id, isSelected);
        }

        boolean isDownloadRequired = state == 1 || state == 2;

        int itemPosition = adapter.getPositionOf(id);
        if (itemPosition == -1) return;

        if (state == 3) {
            CustomAddOnElementView.removeDownloadState(id);

            adapter.setSelectionVisible(isSelected);

            // The base isPackLocked always returns false, so this branch takes effect only when a
            // subclass overrides it.
            if (pendingDialogClose && isPackLocked(id)) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                pendingDialogClose = false;

                setSelectedPackId(id);
            }
        }

        adapter.setItemLayout(id, itemPosition, position, isDownloadRequired);
    }

    /**
     * The pack's getSize value is used as its id. The cast requires the view to also be a
     * PackItemView; otherwise a ClassCastException is thrown.
     */
    public void onAddOnClick(CustomAddOnElementView view) {
        selectedPackId = view.getPack().getSize();
        if (ServiceLocator.getStoreRegistry().isPackEnabled(selectedPackId)) {
            setSelectedPackId(selectedPackId);
        } else {
            view.setDownloadingState(true);
            onAdded((PackItemView) view);
        }
    }

    @Override
    public void onItemSelected(int position) {
    }

    public boolean isPackLocked(int id) {
        return false;
    }

    @Override
    public void onDialogOpened(PackItemView view) {
    }

    @Override
    public void onDialogDismissed(PackItemView view) {
    }

    @Override
    public void onDialogCancelled(PackItemView view) {
    }

    public void setSelectedPackId(int id) {
        selectedPackId = id;
    }

    @Override
    public void onAdded(PackItemView view) {
        billingManager.onAdded(view);
    }

    @Override
    public void onRemoved(PackItemView view) {}

    /**
     * Uses the pack type as the request code as well, so onActivityResult can tell which type was
     * opened.
     */
    public void openAddOnsFor(int packtype) {
        openAddOns(packtype, packtype);
    }

    public void openAddOns(int packtype, int request) {
        Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
        intent.putExtra("packtype", packtype);
        startActivityForResult(intent, request);
    }

    protected void initBilling() {
    }

    /**
     * Lazily calls initBilling. Because the base version does nothing, this returns null unless a
     * subclass assigns billingHelper.
     */
    @Override
    public BillingController getBillingController() {
        if (billingHelper == null) {
            initBilling();
        }
        return billingHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attached again in onResume, so the field is refreshed each time the activity returns to
        // the front.
        billingManager = BillingManager.attachActivity(this);
        progressDialog = new LoadingDialog(this);

        checkAppVersion();

        if (firstLaunch) {
            firstLaunch = false;
            initFirstLaunch();
        }
    }

    protected void logOpen(String activityName) {
        // Open and save analytics events are sent only while the cached LOG_OPEN_SAVE flag is
        // true.
        if (!ServiceLocator.getResourceLoader().isCachedTrue("LOG_OPEN_SAVE")) {
            return;
        }
        ServiceLocator.logEventPairs("Activity_" + activityName, new String[]{"event", "open"});
    }

    protected void logSave(String activityName) {
        if (!ServiceLocator.getResourceLoader().isCachedTrue("LOG_OPEN_SAVE")) {
            return;
        }
        ServiceLocator.logEventPairs("Activity_" + activityName, new String[]{"event", "save"});
    }

    @Override
    protected void onDestroy() {
        // Dismissing can throw if the window is already gone. Exceptions are swallowed so the rest
        // of teardown still runs.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        }

        ViewHelper.onDestroyActivity(this);
        ViewHelper.detachActivity(this);
        ViewHelper.clearListener();

        super.onDestroy();

        // The billing controller is released after the framework teardown, and only if a subclass
        // created it.
        if (billingHelper != null) {
            billingHelper.destroy();
        }
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop while the activity is
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onDownloadEvent(DownloadEvent event) {
        onDownloadProgress(event.getPackId(), event.getProgress(), event.getState());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onDownloadEventFinished(NamedResource resource) {
        // Case-insensitive match, so only finished resources named like the fonts section trigger
        // onPackDownloaded.
        if (SectionSource.fontsTitle.equalsIgnoreCase(resource.getName())) {
            onPackDownloaded();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        billingManager = BillingManager.attachActivity(this);
        ViewHelper.restoreActivity(this);

        // Purchases are queried only once the controller exists and reports ready, so nothing is
        // queried before initBilling has run.
        if (billingHelper != null && billingHelper.isReady()) {
            billingHelper.queryPurchases();
        }
    }

    /**
     * Does nothing on layouts without the operation_title view. Otherwise the title is hidden
     * unless the SHOW_OPERATION_TITLE flag is cached true.
     */
    protected void showOperationTitle(int resId) {
        TextView textView = (TextView) findViewById(R.id.operation_title);
        if (textView == null) return;

        if (!ServiceLocator.getResourceLoader().isCachedTrue("SHOW_OPERATION_TITLE")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(resId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBus();
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop to mirror the registration made after super.onStart.
        unregisterBus();
        super.onStop();
    }
}
