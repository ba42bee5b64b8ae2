/*
 * Robolectric tests of the screen that lists the store packs of one tag, covering its category
 * filter and its download-all button.
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.StickerFixture.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.resources.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TagPackagesActivityTest {
    /**
     * Runs before each test, so the Application's start-up loads have ended before a screen opens.
     */
    @Before
    public void setUp() throws Exception {
        awaitStartup();
    }

    /** What TagsFragment sends for a tag outside the sticker chooser. */
    private static TagPackagesActivity openTag(String tag) {
        Intent intent = new Intent().putExtra("TAG_NAME", tag).putExtra("SHOW_PACK_CONTINUE_ACTIONS", false);
        // setup runs create, start and resume; idle then lets work the screen posted to the main
        // looper run before cards are looked up.
        TagPackagesActivity activity = Robolectric.buildActivity(TagPackagesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void theCategoryFilterDropsThePacksOfAnUncheckedCategory() {
        TagPackagesActivity activity = openTag("romantic");
        // Packs 78 and 25 are both listed for the tag before any filter is applied.
        assertNotNull(packCard(activity, 78));
        assertNotNull(packCard(activity, 25));

        activity.findViewById(R.id.filter_content).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first ListView in the dialog's window holds the categories; the item at position 3
        // must read Stickers before it is clicked.
        ListView categories = StickerFixture.find(dialog.getWindow().getDecorView(), ListView.class, new java.util.ArrayList<>()).get(0);
        assertEquals("Stickers", categories.getAdapter().getItem(3));
        // Clicking position 3 toggles the Stickers entry off; the list changes only once the
        // positive button is pressed.
        categories.performItemClick(null, 3, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // With Stickers unchecked the list has no item and shows its empty view, so every pack of
        // this tag counts as Stickers here.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void downloadAllGoesOnceTheTagsPacksAreInstalled() throws Exception {
        TagPackagesActivity activity = openTag("halloween");
        View downloadAll = activity.findViewById(R.id.download_all);
        assertEquals(View.VISIBLE, downloadAll.getVisibility());

        // Pack 81 is installed and announced, but the button stays because pack 115 of the tag is
        // still not installed.
        install(81);
        EventBus.getDefault().post(new DownloadEvent(3, 81, 0));
        idle();
        assertEquals(View.VISIBLE, downloadAll.getVisibility());
        install(115);
        EventBus.getDefault().post(new DownloadEvent(3, 115, 0));
        idle();
        // Once 115 is announced too, the button hides, and the card of 115 reports its pack as
        // downloading.
        assertEquals(View.GONE, downloadAll.getVisibility());
        assertTrue(packCard(activity, 115).getPack().isDownloading());
    }
}
