/*
 * Coordinates pack dialogs for the whole app through one static instance. A subclass constructor
 * registers itself in instance, attachActivity later points it at the activity in front, and the
 * showDialog family funnels into the subclass's showDialogInternal with fixed flag combinations.
 * The activity, the dialog's view and the listeners are held only through weak references, so a
 * screen that never unregisters is not kept alive by this class. Download failures without a
 * message of their own pass through onBillingEvent, which logs them and ends in setDialogResult.
 */
package com.ixlevia.photostudio.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.visual.components.BasePackDialogFragment;
import com.ixlevia.photostudio.visual.components.PackItemView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single instance behind the pack screens: the activity in front attaches itself, pack views ask
 * it to install, remove or show a pack, and registered screens hear about dialog and pack changes.
 * The subclass (PackInstaller) supplies the dialogs and the install and uninstall steps.
 */
public abstract class BillingManager {

    /**
     * Screens that follow pack dialogs and pack changes.
     */
    public interface DialogListener {
        void onDialogOpened(PackItemView view);

        void onDialogDismissed(PackItemView view);

        void onDialogCancelled(PackItemView view);
    }

    /**
     * Answers from a pack dialog.
     */
    public interface DialogCallback {
        void onPositiveClick(DialogInterface dialog);

        void onNegativeClick(DialogInterface dialog);

        void onResult(boolean result);
    }

    /**
     * Set by the most recently constructed subclass, replacing any earlier one; null until one is
     * constructed.
     */
    protected static BillingManager instance;

    /**
     * Weak, so a finished activity can still be collected; readers must handle get() returning
     * null.
     */
    protected WeakReference<Activity> activityRef;
    protected WeakReference<PackItemView> dialogRef;
    protected Handler uiRunner;
    /**
     * The copy-on-write list lets removeListener call remove inside its own for-each loop without
     * a ConcurrentModificationException, because the iterator walks a snapshot.
     */
    protected List<WeakReference<DialogListener>> listeners = new CopyOnWriteArrayList<>();
    protected Context context;

    protected BillingManager(Context context) {
        this.context = context;
        // Bound to the main looper, so anything posted through uiRunner runs on the UI thread
        // whichever thread posts it.
        uiRunner = new Handler(Looper.getMainLooper());
        // Constructing any subclass makes it the object that attachActivity updates and returns.
        instance = this;
    }

    /**
     * Makes activity the one dialogs are shown in and returns the single instance (null before
     * the subclass has been initialised).
     */
    public static BillingManager attachActivity(Activity activity) {
        // Before any subclass exists the activity is not remembered at all, so it must be attached
        // again once one is constructed.
        if (instance != null) {
            instance.activityRef = new WeakReference<>(activity);
        }
        return instance;
    }

    /**
     * Compares by identity and ignores a listener already present, so a screen that registers in
     * every onResume is added only once.
     */
    public void addListener(DialogListener listener) {
        for (WeakReference<DialogListener> ref : listeners) {
            if (ref.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes every entry for listener and also any entry whose referent was already collected, so
     * the list is pruned as a side effect.
     */
    public void removeListener(DialogListener listener) {
        for (WeakReference<DialogListener> ref : listeners) {
            if (ref.get() == null || ref.get() == listener) {
                listeners.remove(ref);
            }
        }
    }

    public abstract void onAdded(PackItemView view);

    public abstract void onRemoved(PackItemView view);

    /**
     * Shows the pack's details; option is the title's string resource, or 0 for none.
     */
    public BasePackDialogFragment showDialog(PackItemView view, DialogCallback callback, int option) {
        // Header and patch size are shown and the dialog can be cancelled normally.
        return showDialogInternal(view, callback, option, true, true, false);
    }

    /**
     * As showDialog under the title titleRes; with blockCancel the dialog closes only through its
     * buttons.
     */
    public BasePackDialogFragment showDialogWithCancel(PackItemView view, DialogCallback callback, int titleRes, boolean blockCancel) {
        return showDialogInternal(view, callback, titleRes, true, true, blockCancel);
    }

    public BasePackDialogFragment showDialogWithOptions(PackItemView view, DialogCallback callback, int titleRes, boolean isHeaderVisible, boolean needPatchSize) {
        // Never blocks cancelling; only the header and patch size flags come from the caller.
        return showDialogInternal(view, callback, titleRes, isHeaderVisible, needPatchSize, false);
    }

    public abstract BasePackDialogFragment showDialogInternal(PackItemView view, DialogCallback callback, int option, boolean isHeaderVisible, boolean needPatchSize, boolean blockCancel);

    /**
     * The pack's details with no caller waiting for the answer.
     */
    public BasePackDialogFragment showSimpleDialog(PackItemView view) {
        // No callback and option 0, so the dialog has no title.
        return showDialog(view, null, 0);
    }

    /**
     * Asks before uninstalling the view's pack.
     */
    public abstract void hideDialog(PackItemView view);

    /**
     * Starts installing the view's pack; false when the view has no pack.
     */
    public abstract boolean isDialogShown(PackItemView view);

    /**
     * Tells the user that a download failed, with the message messageId.
     */
    public abstract void setDialogResult(int messageId);

    /**
     * A download error with no message of its own: logged, then reported as a download error.
     */
    public void onBillingEvent(String event, int packId, int code, String message) {
        // Each field is logged separately; message goes through String.valueOf, so a null message
        // logs as "null".
        Logger.log("event", event);
        Logger.log("packId", packId);
        Logger.log("code", code);
        Logger.log("message", String.valueOf(message));
        // The analytics event carries only packId and code as a flat key/value array; event and
        // message stay in the log.
        ServiceLocator.logEventPairs("Download error", new String[]{"packId", String.valueOf(packId), "code", String.valueOf(code)});
        // Always ends with the generic download error message, whatever code arrived.
        setDialogResult(R.string.some_download_error);
    }
}
