/*
 * Tests StickerChooserActivity against its two callers. The sticker editor's request carries
 * command 41 with a pack id and shows tags and own stickers, while the result pager's request
 * makes the chooser forward a pick to EditorStickersActivity instead of returning it. Each test
 * starts with the app ready, pack 12 installed and a photo selected, then clicks pack cards,
 * sticker grids, favourites, own stickers or tags. It checks the result intent, the next started
 * activity and ClipartPackManager's state. Own stickers are written as SVG files listed in the
 * CUSTOM_DECOR_PATH preferences before the manager's source is set again.
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.StickerFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.cameraplus.visual.WaterMarkActivity;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.StickerProvider;
import com.ixlevia.resources.R;

import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StickerChooserActivityTest {
    @Before
    public void setUp() throws Exception {
        awaitStartup();
        install(12);
        selectPhoto();
    }

    /** What EditorStickersActivity sends for 41 when it was started without extras. */
    private static Intent editorRequest(int packId) {
        return new Intent().putExtra("SHOW_TAGS", true).putExtra("SHOW_MY_STICKERS", true)
                .putExtra("command", 41).putExtra("packId", packId);
    }

    /** What the result pager's sticker button sends (10003). */
    private static Intent resultPagerRequest() {
        return new Intent().putExtra("SHOW_TAGS", false).putExtra("HIDE_CREATE_BUTTON", true);
    }

    @Test
    public void aStickerPickedFromAnInstalledPackOpensTheEditorWithIt() {
        StickerChooserActivity activity = Robolectric.buildActivity(StickerChooserActivity.class, resultPagerRequest()).setup().get();
        idle();
        // In these cards the installed pack 12 reports isDownloading as true, and pack 49, not
        // installed in this test, reports false.
        assertTrue(packCard(activity, 12).getPack().isDownloading());
        assertFalse(packCard(activity, 49).getPack().isDownloading());

        // Clicking the card's picture opens pack 12's six stickers in the grid.
        packCard(activity, 12).findViewById(com.ixlevia.library.R.id.image).performClick();
        idle();
        RecyclerView grid = stickerGrid(activity);
        assertEquals(6, grid.getAdapter().getItemCount());
        grid.findViewById(1125).performClick();
        idle();

        // A pick made for the result pager starts the editor with the id and carries
        // HIDE_CREATE_BUTTON over. The chooser finishes without setting a result, so its code
        // stays RESULT_CANCELED.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorStickersActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1125, editor.getIntExtra("id", -1));
        assertTrue(editor.getBooleanExtra("HIDE_CREATE_BUTTON", false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPackWhoseDownloadEndsIsOpenedFromTheInstalledGroup() throws Exception {
        StickerChooserActivity activity = Robolectric.buildActivity(StickerChooserActivity.class, resultPagerRequest()).setup().get();
        idle();
        // Pack 14 is not installed when the screen opens.
        assertFalse(packCard(activity, 14).getPack().isDownloading());
        // What PackDownloader leaves and posts when the pack's download ends.
        install(14);
        // The event is posted after the pack's files are in place, so when the screen reacts it
        // can find pack 14 installed.
        EventBus.getDefault().post(new DownloadEvent(3, 14, 0));
        idle();

        // No click is made: the screen opens pack 14 by itself, so its six stickers, among them
        // 1140, are already in the grid.
        RecyclerView grid = stickerGrid(activity);
        assertEquals(6, grid.getAdapter().getItemCount());
        assertNotNull(grid.findViewById(1140));
    }

    @Test
    public void packCardsReachedFromTheWatermarkScreenShowTheirPictures() throws Exception {
        // Here the chooser is reached from WaterMarkActivity's add-sticker button rather than
        // built directly.
        WaterMarkActivity watermarks = TextEditorScreen.openWatermarks();
        watermarks.findViewById(R.id.add_sticker_btn).performClick();
        StickerChooserActivity activity = ScreensTestSupport.next(watermarks, StickerChooserActivity.class);
        idle();
        ImageView picture = packCard(activity, 221).findViewById(com.ixlevia.library.R.id.image);
        // waitFor polls until pack 221's card image has a drawable, since the picture is set some
        // time after the card is shown.
        waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void theEditorsRequestOpensOnItsPackAndGetsTheIdBack() {
        // With pack 12 requested, the grid is already on that pack, so no card is clicked before
        // the pick.
        StickerChooserActivity activity = Robolectric.buildActivity(StickerChooserActivity.class, editorRequest(12)).setup().get();
        idle();
        stickerGrid(activity).findViewById(1121).performClick();
        idle();

        // For the editor's request the id goes back as the result with RESULT_OK, and no other
        // screen is started.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1121, shadowOf(activity).getResultIntent().getIntExtra("id", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFavouriteIsPickedFromFavouritesWhichTheEditorOpensNextTime() {
        // Marking 1123 as a favourite before the screen opens is what makes the favourites button
        // visible.
        ClipartPackManager.getInstance().getClipart(1123).markFavorite();
        StickerChooserActivity activity = Robolectric.buildActivity(StickerChooserActivity.class, editorRequest(-1)).setup().get();
        idle();
        View favourites = activity.findViewById(R.id.favorite_stickers_btn);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        favourites.performClick();
        idle();
        stickerGrid(activity).findViewById(1123).performClick();
        idle();

        assertEquals(1123, shadowOf(activity).getResultIntent().getIntExtra("id", -1));
        // Picking from favourites also records IS_LAST_CATEGORY_FAVORITE. The mark on 1123 is
        // removed at the end because ClipartPackManager is shared with the other tests.
        assertTrue(ServiceLocator.getResourceLoader().isCachedTrue("IS_LAST_CATEGORY_FAVORITE"));
        ClipartPackManager.getInstance().getClipart(1123).unfavorite();
    }

    /**
     * Own stickers 110000 and 110001: the decor designer leaves each own sticker as a file named in
     * CUSTOM_DECOR_PATH; they load at start.
     */
    private static void addOwnStickers(Context context) throws Exception {
        // Covers ids 110000 and 110001. Each file gets the same SVG text, and its path is stored
        // under the id as the preference key.
        for (int id = 110000; id < 110002; id++) {
            File file = new File(context.getFilesDir(), id + ".svg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(SVG.getBytes("UTF-8"));
            }
            // commit() writes synchronously, so both paths are in the preferences before the
            // provider reads them.
            context.getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE).edit().putString(String.valueOf(id), file.getPath()).commit();
        }
        // Setting a new StickerProvider makes the manager load again. waitFor blocks until 110001,
        // the second own sticker, is known.
        ClipartPackManager.getInstance().setSource(new StickerProvider());
        waitFor(() -> ClipartPackManager.getInstance().getClipart(110001) != null);
    }

    @Test
    public void ownStickersAreSelectedAndDeleted() throws Exception {
        Context context = ServiceLocator.getContext();
        addOwnStickers(context);

        StickerChooserActivity activity = Robolectric.buildActivity(StickerChooserActivity.class, editorRequest(-1)).setup().get();
        idle();
        View myStickers = activity.findViewById(R.id.my_stickers_btn);
        assertEquals(View.VISIBLE, myStickers.getVisibility());
        myStickers.performClick();
        idle();
        RecyclerView grid = stickerGrid(activity);
        // My stickers shows exactly the two own stickers written above.
        assertEquals(2, grid.getAdapter().getItemCount());
        // The delete button sits in the grid's parent, not among the grid's items.
        View delete = ((View) grid.getParent()).findViewById(R.id.delete_btn);

        // A long click selects a sticker and shows delete. Deleting it removes the sticker from
        // the manager and from the grid.
        grid.findViewById(110000).performLongClick();
        idle();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        assertNull(ClipartPackManager.getInstance().getClipart(110000));
        assertEquals(1, grid.getAdapter().getItemCount());

        // The second delete leaves no own stickers. That hides the My stickers button and removes
        // the id's path from the preferences.
        stickerGrid(activity).findViewById(110001).performLongClick();
        delete.performClick();
        idle();
        assertTrue(ClipartPackManager.getInstance().getCustomCliparts().isEmpty());
        assertEquals(View.GONE, myStickers.getVisibility());
        assertNull(context.getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE).getString("110001", null));
    }

    @Test
    public void aStickerPickedAndDroppedAfterADeleteHidesTheDeleteButton() throws Exception {
        addOwnStickers(ServiceLocator.getContext());
        StickerChooserActivity activity = Robolectric.buildActivity(StickerChooserActivity.class, editorRequest(-1)).setup().get();
        idle();
        activity.findViewById(R.id.my_stickers_btn).performClick();
        idle();
        RecyclerView grid = stickerGrid(activity);
        View delete = ((View) grid.getParent()).findViewById(R.id.delete_btn);
        // One sticker is deleted first, so what follows runs after a delete.
        grid.findViewById(110000).performLongClick();
        idle();
        delete.performClick();
        idle();

        // The remaining sticker is picked and then tapped again to drop it: nothing is selected.
        grid.findViewById(110001).performLongClick();
        idle();
        grid.findViewById(110001).performClick();
        idle();
        // Once nothing is selected, delete is hidden, and the sticker that was dropped is not
        // deleted.
        assertEquals(View.GONE, delete.getVisibility());
        assertNotNull(ClipartPackManager.getInstance().getClipart(110001));
    }

    @Test
    public void aTagShowsItsPacksAndAPackOnItReturnsTheSticker() {
        StickerChooserActivity activity = Robolectric.buildActivity(StickerChooserActivity.class, editorRequest(-1)).setup().get();
        idle();
        RecyclerView tags = activity.findViewById(R.id.tags_recycler_view);
        // Only the tags with an installed pack stay: pack 12 is tagged "smiles".
        assertEquals(1, tags.getAdapter().getItemCount());
        // Clicking the tag starts TagPackagesActivity for a result with request code 2002 and the
        // tag's name. That screen is then built from the same intent.
        tags.getChildAt(0).performClick();

        ShadowActivity.IntentForResult tagRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2002, tagRequest.requestCode);
        assertEquals("smiles", tagRequest.intent.getStringExtra("TAG_NAME"));
        TagPackagesActivity tagScreen = Robolectric.buildActivity(TagPackagesActivity.class, tagRequest.intent).setup().get();
        idle();
        // Pack 66 is listed on the tag screen beside pack 12. Picking 1122 from pack 12 there
        // finishes the tag screen.
        assertNotNull(packCard(tagScreen, 66));
        packCard(tagScreen, 12).findViewById(com.ixlevia.library.R.id.image).performClick();
        idle();
        stickerGrid(tagScreen).findViewById(1122).performClick();
        idle();
        assertTrue(tagScreen.isFinishing());

        // The tag screen's result is handed back to the chooser, which passes the id on as its own
        // result and finishes.
        shadowOf(activity).receiveResult(tagRequest.intent, Activity.RESULT_OK, shadowOf(tagScreen).getResultIntent());
        assertEquals(1122, shadowOf(activity).getResultIntent().getIntExtra("id", -1));
        assertTrue(activity.isFinishing());
    }
}
