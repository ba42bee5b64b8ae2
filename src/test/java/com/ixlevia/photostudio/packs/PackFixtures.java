/*
 * Gives the pack tests their common steps: waiting on a condition, waiting for start-up threads,
 * opening the store, and finding its current page, a card or a dialog. It also builds a pack's
 * files and serves them. Each step that clicks or posts work to the main thread is followed by an
 * idle of the main looper, which is how the tests run that queued work.
 */
package com.ixlevia.photostudio.packs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.ByteXorCipher;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.data.resource.NamedResource;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.packs.ChunkInfo;
import com.ixlevia.photostudio.visual.activities.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.adapters.AddOnsAdapter;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.dialogs.AddOnsFragment;
import com.bestselfie.camerahd.filter.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Set-up shared by the pack tests: waiting, the store screen, a pack made from its descriptor. */
public final class PackFixtures {
    /** DownloadEvents in the order they were posted. */
    public static final class Recorder {
        /**
         * Synchronized lists, because EventBus by default runs a subscriber on the thread that
         * posts, while the test reads from its own thread.
         */
        final List<DownloadEvent> events = Collections.synchronizedList(new ArrayList<DownloadEvent>());
        final List<String> ready = Collections.synchronizedList(new ArrayList<String>());

        @Subscribe
        public void onEvent(DownloadEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onReady(NamedResource resource) {
            ready.add(resource.getName());
        }

        /** True once packId's download has ended (state 3 follows success and failure alike). */
        boolean ended(int packId) {
            // Iterating a synchronized list needs its lock held by hand, or an add from another
            // thread could break the loop.
            synchronized (events) {
                for (DownloadEvent event : events) {
                    if (event.getPackId() == packId && event.getState() == 3) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private PackFixtures() {
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            // Each round runs the main-thread work queued meanwhile, which results may need before
            // they reach the pack and the screen.
            shadowOf(getMainLooper()).idle();
        }
        // One more idle after success flushes what the last change posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the Application's background set-up (installer, stickers, templates, pack database). */
    static void awaitStartup() throws Exception {
        await(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Inner and anonymous classes are named Outer$something, so this matches threads
                // whose class is declared inside CameraApplication or ClipartPackManager.
                String name = thread.getClass().getName();
                if (thread.isAlive() && (name.startsWith(CameraApplication.class.getName() + "$")
                        || name.startsWith(ClipartPackManager.class.getName() + "$"))) {
                    return false;
                }
            }
            return true;
        });
        // Waiting on the empty task's result holds the test until the executor has run a task
        // submitted after the start-up threads ended.
        ServiceLocator.getExecutor().submit(() -> { }).get();
    }

    /** The store, opened as its callers open it. */
    static ActivityController<AddOnsSwipeyTabsActivity> openStore(int packType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOnsSwipeyTabsActivity.class)
                .putExtra("packtype", packType);
        // setup takes the activity through create, start and resume and makes it visible, all with
        // this intent.
        ActivityController<AddOnsSwipeyTabsActivity> controller = Robolectric.buildActivity(AddOnsSwipeyTabsActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    static RecyclerView currentPage(AddOnsSwipeyTabsActivity activity) {
        ViewPager pager = activity.findViewById(R.id.add_ons_pager);
        // FragmentPagerAdapter tags each page with android:switcher, the pager id and the page
        // position, which is how the current page is found.
        return ((AddOnsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.add_ons_pager + ":" + pager.getCurrentItem())).getRecyclerView();
    }

    /** The card of packId on the page shown. */
    static AddOnsListElement card(AddOnsSwipeyTabsActivity activity, int packId) {
        RecyclerView list = currentPage(activity);
        int position = ((AddOnsAdapter) list.getAdapter()).findPositionById(packId);
        // Scrolling only requests a layout; measuring and laying out at the list's own size binds
        // the card now, or findViewHolderForAdapterPosition would find no holder for it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return (AddOnsListElement) list.findViewHolderForAdapterPosition(position).itemView;
    }

    static android.app.Dialog dialog(AddOnsSwipeyTabsActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The pack's files as its descriptor lists them: file i holds byte value i + 1, sizes[i] times. */
    static byte[][] packFiles(int packId) {
        // The descriptor's ChunkInfo lists each file's name and size, in order.
        ChunkInfo info = (ChunkInfo) ServiceLocator.getStoreRegistry().getPack(packId).getData();
        byte[][] files = new byte[info.names.length][];
        for (int i = 0; i < files.length; i++) {
            files[i] = new byte[info.sizes[i]];
            // For sizes {3, 2}: file 0 is {1, 1, 1} and file 1 is {2, 2}, so a cut at the wrong
            // place shows in the bytes.
            java.util.Arrays.fill(files[i], (byte) (i + 1));
        }
        return files;
    }

    /** Puts the pack where the server answers its download path, enciphered from id 157 on. */
    static void servePack(File root, int packId, byte[][] files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] file : files) {
            // Files are joined back to back in descriptor order, with nothing between them.
            out.write(file);
        }
        byte[] data = out.toByteArray();
        if (packId >= 157) {
            // The cipher is keyed by the pack id.
            new ByteXorCipher(packId).write(data, 0, data.length);
        }
        Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
        // Stored under the pack's preview URL, inside the folder the server serves.
        Files.write(new File(root, pack.getPreviewUrl()).toPath(), data);
    }
}
