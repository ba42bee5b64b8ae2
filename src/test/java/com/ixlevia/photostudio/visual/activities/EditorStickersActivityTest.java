/*
 * Robolectric tests that drive EditorStickersActivity the way a user would, through touch events,
 * menu items and bottom-bar buttons. Each test then checks what the editor left behind: the last
 * operation in the operations manager and its sticker cookies, the photo's pixels, the favourite
 * state of cliparts and the activity's result. Each test starts from setUp, opens the editor
 * through open or openWith, acts, and usually ends with apply. After that, lastOperation and saved
 * read the stored sticker. Most UI steps are followed by idle() so later assertions see their
 * effects.
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.StickerFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.cameraplus.visual.CameraFixture;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.OperationsManager;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.StickersView;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric draw into real bitmaps, which leftmostPainted depends on
 * when it reads the photo's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorStickersActivityTest {
    /**
     * Runs before each test in this order; the chooser test expects packId 12 in the chooser
     * intent, the same pack installed here.
     */
    @Before
    public void setUp() throws Exception {
        awaitStartup();
        install(12);
        selectPhoto();
    }

    /**
     * setup() takes the activity through its creation lifecycle to the resumed, visible state
     * before idle() is called, so views such as R.id.dataImageView can be looked up at once.
     */
    private static EditorStickersActivity open(Intent intent) {
        EditorStickersActivity activity = Robolectric.buildActivity(EditorStickersActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The editor as StickerChooserActivity forwards a pick made for the result pager (10003). */
    private static EditorStickersActivity openWith(int stickerId) {
        return open(new Intent().putExtra("id", stickerId).putExtra("SHOW_TAGS", false).putExtra("HIDE_CREATE_BUTTON", true));
    }

    /**
     * Builds a single-pointer event whose down time and event time are both now, with no meta
     * state, and delivers it synchronously through dispatchTouchEvent. It is recycled right after,
     * so a view must not keep the event beyond the call.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * RecyclerView only binds views for positions on screen, so the search scrolls to each
     * position in turn and idles before looking the item up by id. The first match is clicked and
     * the search stops; the test fails if no position ever shows it.
     */
    private static void menu(EditorStickersActivity activity, int itemId) {
        RecyclerView menu = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            idle();
            View item = menu.findViewById(itemId);
            if (item != null) {
                item.performClick();
                idle();
                return;
            }
        }
        fail("no menu item");
    }

    private static void apply(EditorStickersActivity activity) {
        activity.findViewById(R.id.bottom_bar_apply_button).performClick();
        idle();
    }

    /**
     * Vector.lastElement throws NoSuchElementException when the copy is empty, so callers need at
     * least one recorded operation.
     */
    private static Operation lastOperation() {
        return ServiceLocator.getOperationsManager().getOperationsCopy(true).lastElement().getOperation();
    }

    /**
     * Type 25 is asserted before the cast, so a different operation fails with an assertion
     * message rather than a ClassCastException; the sticker returned is the last cookie in the
     * operation's vector.
     */
    private static SvgCookies saved(Operation operation) {
        assertEquals(25, operation.getType());
        return ((StickerOperationCookie) operation.getCookie()).getSvgCookies().lastElement();
    }

    /** Leftmost column the sticker painted on the white photo, or -1. */
    private static int leftmostPainted(Bitmap bitmap) {
        // The outer loop walks columns, so the first non-white pixel found lies in the smallest
        // such column; any pixel that differs from opaque white, even slightly, counts as painted.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) != Color.WHITE) return x;
        return -1;
    }

    @Test
    public void aStickerMovedAndSavedIsDrawnIntoThePhoto() {
        EditorStickersActivity activity = openWith(1120);
        StickersView stickers = activity.findViewById(R.id.dataImageView);
        assertEquals(1, stickers.getStickerCount());
        Bitmap photo = PhotoHolder.getInstance().getPhoto(false).getBitmap();
        // Before apply the photo must still be entirely white, so anything found afterwards comes
        // from saving the sticker.
        assertEquals(-1, leftmostPainted(photo));

        // The drag starts at the view's centre and ends 40 pixels right and 20 down; only the
        // horizontal part is checked below.
        float x = stickers.getWidth() / 2f, y = stickers.getHeight() / 2f;
        touch(stickers, MotionEvent.ACTION_DOWN, x, y);
        touch(stickers, MotionEvent.ACTION_MOVE, x + 40, y + 20);
        touch(stickers, MotionEvent.ACTION_UP, x + 40, y + 20);
        apply(activity);

        SvgCookies sticker = saved(lastOperation());
        assertEquals(1120, sticker.getId());
        // Placed at a quarter of the width, then moved right by 40 of the view's 320 pixels.
        assertEquals(0.375f, sticker.getLeftOffset(), 0.01f);
        photo = PhotoHolder.getInstance().getPhoto(false).getBitmap();
        // The same three eighths as the left offset, in photo pixels with integer division: for a
        // 640-pixel-wide photo nothing left of column 240 may be painted.
        assertTrue(leftmostPainted(photo) >= photo.getWidth() * 3 / 8);
        // A successful apply both sets RESULT_OK and finishes the editor.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDragAfterAPinchThatWasCancelledMovesTheSticker() {
        EditorStickersActivity activity = openWith(1120);
        StickersView stickers = activity.findViewById(R.id.dataImageView);
        float x = stickers.getWidth() / 2f, y = stickers.getHeight() / 2f;
        touch(stickers, MotionEvent.ACTION_DOWN, x, y);
        // The action packs pointer index 1 into its upper bits: ACTION_POINTER_DOWN is 5 and
        // ACTION_POINTER_INDEX_SHIFT is 8, so the value is 5 | 256 = 261, a second finger landing
        // 30 pixels below the first.
        CameraFixture.touch(stickers, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x, y + 30);
        // The parent takes the gesture over.
        touch(stickers, MotionEvent.ACTION_CANCEL, x, y);

        // A new gesture after the cancel must drag normally: the same 40-pixel move as in the
        // first test has to give the same 0.375 offset, so the cancelled pinch may not leave the
        // view stuck scaling.
        touch(stickers, MotionEvent.ACTION_DOWN, x, y);
        touch(stickers, MotionEvent.ACTION_MOVE, x + 40, y);
        touch(stickers, MotionEvent.ACTION_UP, x + 40, y);
        apply(activity);
        assertEquals(0.375f, saved(lastOperation()).getLeftOffset(), 0.01f);
    }

    @Test
    public void colourFlipAndAngleGoIntoTheSavedSticker() {
        EditorStickersActivity activity = openWith(1121);
        // The test goes on using the menu after this first apply, so that click has to confirm the
        // colour without finishing the editor; only the second apply saves.
        menu(activity, R.id.menu_stickers_color);
        tapFirstSwatch(activity);
        apply(activity);
        menu(activity, R.id.menu_stickers_flip_horizontal);
        menu(activity, R.id.menu_straight_angle);
        apply(activity);

        SvgCookies sticker = saved(lastOperation());
        // The first entry of ColorSwatchView.colors is the swatch tapFirstSwatch hits.
        assertEquals((int) ColorSwatchView.colors.get(0), sticker.getNewColor());
        assertTrue(sticker.isFlipHorizontal());
        assertFalse(sticker.isFlipVertical());
        // The sticker starts unrotated, so one straight-angle step gives 90 degrees.
        assertEquals(90f, sticker.getAngle(), 0f);
    }

    @Test
    public void aSecondStickerIsAddedThroughTheChooserAndTheTopOneDeletedOrFavoured() {
        EditorStickersActivity activity = openWith(1121);
        activity.findViewById(R.id.bottom_bar_add_button).performClick();
        // The add button must start StickerChooserActivity with command 41 and the installed pack;
        // receiveResult then delivers a pick of sticker 3 as the chooser's result.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(StickerChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(41, chooser.getIntExtra("command", 0));
        assertEquals(12, chooser.getIntExtra("packId", 0));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("id", 3));
        idle();
        StickersView stickers = activity.findViewById(R.id.dataImageView);
        assertEquals(2, stickers.getStickerCount());
        assertEquals(3, stickers.getActiveStickerId());

        // The favourite button toggles the active sticker: the first click marks clipart 3 and
        // lists it among ClipartCache's sorted cliparts, the second clears the mark.
        activity.findViewById(R.id.bottom_bar_favorite_button).performClick();
        assertTrue(ClipartPackManager.getInstance().getClipart(3).isFavorite());
        assertTrue(ClipartCache.getInstance().getSortedCliparts().stream().anyMatch(c -> c.getItemId() == 3));
        activity.findViewById(R.id.bottom_bar_favorite_button).performClick();
        assertFalse(ClipartPackManager.getInstance().getClipart(3).isFavorite());

        // Delete removes the active sticker, 3, and leaves 1121 as the only and active one.
        activity.findViewById(R.id.bottom_bar_delete_button).performClick();
        assertEquals(1, stickers.getStickerCount());
        assertEquals(1121, stickers.getActiveStickerId());
    }

    @Test
    public void aWatermarkTemplateReopensAndItsOperationIsReplaced() {
        // WaterMarkActivity.editTemplate: the template's sticker as operation 25 after the photo's base entry.
        OperationsManager operations = ServiceLocator.getOperationsManager();
        // The base entry comes from resetWithBitmap and the template sticker is added after it;
        // OPERATION_POSITION is read once both are in.
        operations.resetWithBitmap(PhotoHolder.getInstance().getPhoto(false).getBitmap());
        // The third constructor argument, red, is the colour later read back through getNewColor.
        SvgCookies template = new SvgCookies(1122, Color.BLACK, Color.RED);
        template.setScaleX(1f);
        template.setScaleY(1f);
        Vector<SvgCookies> cookies = new Vector<>();
        cookies.add(template);
        operations.addOperation(new Operation(25, new StickerOperationCookie(cookies, false)), null);
        operations.getOperationsCopy(true);
        Intent intent = new Intent().putExtra("HIDE_MULTIPLY_ADD", true).putExtra("DISABLE_TRANSFORM", true)
                .putExtra("HIDE_FAVORITE", true).putExtra("OPERATION_POSITION", operations.getOperations().size());

        EditorStickersActivity activity = open(intent);
        StickersView stickers = activity.findViewById(R.id.dataImageView);
        assertEquals(1, stickers.getStickerCount());
        assertEquals(1122, stickers.getActiveStickerId());
        // HIDE_MULTIPLY_ADD leaves no add button in the layout.
        assertNull(activity.findViewById(R.id.bottom_bar_add_button));
        menu(activity, R.id.menu_stickers_flip_vertical);
        apply(activity);

        // Still two entries after apply, so the edit replaced the template's operation instead of
        // appending one, keeping the template's red while gaining the vertical flip.
        Vector<OperationsManager.Pair> copy = operations.getOperationsCopy(false);
        assertEquals(2, copy.size());
        SvgCookies edited = saved(copy.get(1).getOperation());
        assertEquals(Color.RED, edited.getNewColor());
        assertTrue(edited.isFlipVertical());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aStickerOfALockedPackIsNotSavedButItsFreeStickersAre() throws Exception {
        install(49);
        // Pack 49 is sold: of its six stickers the first five are free, the sixth carries the pack.
        assertEquals(0, ClipartPackManager.getInstance().getClipart(1494).getVariant());
        assertEquals(49, ClipartPackManager.getInstance().getClipart(1495).getVariant());
        // Recorded so the locked apply can be shown to add no operation.
        int before = ServiceLocator.getOperationsManager().getOperationsCopy(true).size();

        EditorStickersActivity locked = openWith(1495);
        apply(locked);
        // Apply on sticker 1495, whose variant is the pack id, leaves the editor open and records
        // nothing.
        assertFalse(locked.isFinishing());
        // The purchase is offered instead (LockedPackDialogHelper, the view controller).
        assertNotNull(locked.getSupportFragmentManager().findFragmentByTag("PackPurchaseDialog"));
        assertEquals(before, ServiceLocator.getOperationsManager().getOperationsCopy(true).size());

        // A free sticker of the same pack saves and finishes as usual.
        EditorStickersActivity free = openWith(1494);
        apply(free);
        assertTrue(free.isFinishing());
        assertEquals(1494, saved(lastOperation()).getId());
    }

    @Test
    public void anotherAppsStickerIsEditedAndReturnedWithAGrantedUri() throws Exception {
        SvgCookies kept = new SvgCookies(1123, Color.BLACK, Color.BLUE);
        SvgCookies edited = new SvgCookies(1124, Color.BLACK, Color.GREEN);
        edited.setScaleX(1f);
        edited.setScaleY(1f);
        JSONArray cookies = new JSONArray().put(kept.makeJSON()).put(edited.makeJSON());
        // The edit action carries a file path and a JSON array of cookies; the last cookie, 1124,
        // is the one that becomes active.
        Intent intent = new Intent("com.ixlevia.photostudio.action.EDIT_STICKER")
                .putExtra("PS_EXTRA_FILE_PATH", ServiceLocator.getResourceLoader().getCached("SELECTED_PATH"))
                .putExtra("PS_EXTRA_COOKIE", cookies.toString()).putExtra("CP_VERSION_CODE", 1);
        ActivityController<EditorStickersActivity> controller = Robolectric.buildActivity(EditorStickersActivity.class, intent);
        // The calling package is set on the activity object before setup, so it is already in
        // place when onCreate runs.
        shadowOf(controller.get()).setCallingPackage("com.other.app");
        EditorStickersActivity activity = controller.setup().get();
        idle();
        StickersView stickers = activity.findViewById(R.id.dataImageView);
        assertEquals(1124, stickers.getActiveStickerId());
        apply(activity);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result echoes the action and returns every cookie: the untouched one keeps its id,
        // and the edited one also gains a content URI under the app key authority that the
        // resolver can open.
        assertEquals("com.ixlevia.photostudio.action.EDIT_STICKER", result.getAction());
        JSONArray returned = new JSONArray(result.getStringExtra("PS_EXTRA_COOKIE"));
        assertEquals(2, returned.length());
        assertEquals(1123, returned.getJSONObject(0).getInt("id"));
        JSONObject sticker = returned.getJSONObject(1);
        assertEquals(1124, sticker.getInt("id"));
        Uri uri = Uri.parse(sticker.getString("uri"));
        assertEquals("content", uri.getScheme());
        assertEquals(ServiceLocator.getAppKey(), uri.getAuthority());
        assertNotNull(activity.getContentResolver().openInputStream(uri));
    }

    private static void tapFirstSwatch(EditorStickersActivity activity) {
        // The touch lands in the centre of the first cell, half a cell past the left margin and
        // the top padding; for example, margin 12, padding 8 and a 40-pixel cell give (32, 28).
        ColorSwatchView swatches = find(activity.getWindow().getDecorView(), ColorSwatchView.class, new ArrayList<>()).get(0);
        float cell = activity.getResources().getDimensionPixelSize(R.dimen.gradient_item_size);
        float x = swatches.computeLeftMargin() + cell / 2;
        float y = activity.getResources().getDimensionPixelSize(R.dimen.color_padding) + cell / 2;
        touch(swatches, MotionEvent.ACTION_DOWN, x, y);
        touch(swatches, MotionEvent.ACTION_UP, x, y);
    }

    private static int glowOf(StickersView stickers) {
        // Reads the glow colour of the first sticker in the view's cookies, the one opened with
        // the editor.
        return ((java.util.List<SvgCookies>) stickers.getCookies()).get(0).getGlowColor();
    }

    @Test
    public void backingOutOfTheGlowColoursUndoesTheColourTried() {
        EditorStickersActivity activity = openWith(1121);
        StickersView stickers = activity.findViewById(R.id.dataImageView);
        menu(activity, R.id.menu_stickers_glow);
        // Recorded before the glow colour panel opens, so the back press can be checked to restore
        // it after the tapped swatch was previewed on the sticker.
        int glow = glowOf(stickers);
        activity.findViewById(R.id.menu_glow_color).performClick();
        idle();
        tapFirstSwatch(activity);
        assertEquals((int) ColorSwatchView.colors.get(0), glowOf(stickers));

        activity.onBackPressed();
        idle();
        assertEquals(glow, glowOf(stickers));
    }
}
