/*
 * Robolectric tests of the watermark template screen. Each test opens the screen from the camera
 * screen's button, then makes or picks a template, and checks that PhotoProcessTask.applyTemplate
 * marks an all-black photo. A template is made by starting an editor for result, adding to the
 * operations manager the operation that editor would leave, and delivering RESULT_OK back to the
 * screen. The chosen template is then read from TemplateCookieStore and the settings store. The
 * store is a singleton whose ordered ids give the list positions.
 */
package com.ixlevia.cameraplus.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.algorithms.PhotoProcessTask;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.PhotoHolder;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.photostudio.visual.activities.EditorStickersActivity;
import com.ixlevia.photostudio.visual.activities.StickerChooserActivity;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.UUID;
import java.util.Vector;

/**
 * The watermark templates, opened by the camera screen's watermark button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterMarkActivityTest {

    /**
     * waitForTemplates comes before the click, so the screen opens on a store that has been
     * filled.
     */
    private static WaterMarkActivity openWatermarks() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        ScreensTestSupport.waitForTemplates();
        camera.findViewById(R.id.watermark_button).performClick();
        return ScreensTestSupport.next(camera, WaterMarkActivity.class);
    }

    /**
     * Starts the editor the button asks for; the editor leaves its operation in the history.
     */
    private static ShadowActivity.IntentForResult edit(WaterMarkActivity activity, int buttonId, Class<?> editor) {
        // The click must start the given editor for result and must also prepare a blank photo.
        // That photo's path is stored under SELECTED_PATH, and it is the one PhotoHolder hands
        // out.
        activity.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(editor.getName(), request.intent.getComponent().getClassName());
        Photo blank = PhotoHolder.getInstance().getPhoto(false);
        assertEquals(blank.getFilePath(), ScreensTestSupport.settings().getCached("SELECTED_PATH"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the header is read (inJustDecodeBounds), so no pixels are decoded; the blank photo
        // must be 200 pixels wide.
        BitmapFactory.decodeFile(blank.getFilePath(), bounds);
        assertEquals(200, bounds.outWidth);
        return request;
    }

    /**
     * Counts the non-black pixels on every second column and row, which is a quarter of the
     * picture. A 400 by 300 photo gives 200 × 150 = 30000 samples, and any mark that covers a 2 by
     * 2 block hits at least one of them.
     */
    private static int changedPixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                count += bitmap.getPixel(x, y) != Color.BLACK ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Finds a template's cell from its index in the store's ordered ids. The list is scrolled
     * there, then measured and laid out by hand at 1080 by 1920 so that a view holder exists for
     * that position before findViewHolderForAdapterPosition is asked for it.
     */
    private static View itemButton(WaterMarkActivity activity, UUID id, int buttonId) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        int position = TemplateCookieStore.getInstance().getOrderedIds().indexOf(id);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId);
    }

    @Test
    public void aTextTemplateMadeOnABlankPhotoIsTheOneStamped() {
        WaterMarkActivity activity = openWatermarks();
        SettingsStore settings = ScreensTestSupport.settings();
        // The screen opens with the random choice selected; making a template below must turn
        // RANDOM_UNIQUE_ID off.
        assertTrue(activity.findViewById(R.id.random_btn).isSelected());

        ShadowActivity.IntentForResult request = edit(activity, R.id.add_text_btn, TextEditorActivity.class);
        assertEquals(10001, request.requestCode);
        // The blank photo's path is read before the result is delivered, because the file must be
        // gone once the result is handled.
        File blank = new File(settings.getCached("SELECTED_PATH"));
        TextCookie text = new TextCookie();
        text.setText("Stamp");
        text.setUniqueId(UUID.randomUUID());
        // Leaves in the history the text operation the editor would add: type 18, holding one
        // TextCookie. The new template must take that text's unique id.
        ServiceLocator.getOperationsManager().addOperation(new Operation(18, new MultiTextCookie(text)), null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertEquals(TemplateCookie.Type.TEXT, TemplateCookieStore.getInstance().getCookie(text.getUniqueId()).getType());
        assertEquals(text.getUniqueId().toString(), settings.getCached("TEMPLATE_UNIQUE_ID"));
        assertFalse(settings.isCachedTrue("RANDOM_UNIQUE_ID"));
        assertFalse(blank.exists());

        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        // The template is drawn onto the bitmap passed in, which is then sampled for changed
        // pixels.
        PhotoProcessTask.applyTemplate(activity, photo, false, 0);
        assertNotEquals(0, changedPixels(photo));

        // do_not_use_btn clears the choice, so a second stamp on the re-blackened photo must leave
        // every sampled pixel black.
        activity.findViewById(R.id.do_not_use_btn).performClick();
        photo.eraseColor(Color.BLACK);
        PhotoProcessTask.applyTemplate(activity, photo, false, 0);
        assertEquals(0, changedPixels(photo));
    }

    @Test
    public void aDecorPngTemplateChosenOnTheScreenIsStamped() {
        WaterMarkActivity activity = openWatermarks();
        // decor0 is the id under which the store holds this built-in template. The click goes to
        // the parent of the cell's image view, not to the image itself.
        UUID decor0 = new UUID(126, 126);
        ((View) itemButton(activity, decor0, R.id.image_view).getParent()).performClick();
        assertEquals(decor0.toString(), ScreensTestSupport.settings().getCached("TEMPLATE_UNIQUE_ID"));

        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        PhotoProcessTask.applyTemplate(activity, photo, false, 0);
        assertNotEquals(0, changedPixels(photo));
    }

    @Test
    public void aStickerTemplateCanBeEditedAndRemoved() {
        WaterMarkActivity activity = openWatermarks();
        ShadowActivity.IntentForResult request = edit(activity, R.id.add_sticker_btn, StickerChooserActivity.class);
        // One SVG sticker inside an operation of type 25, as the sticker chooser would leave it;
        // the template is keyed by the sticker's unique id.
        SvgCookies sticker = new SvgCookies(1, Color.BLACK, Color.WHITE);
        Vector<SvgCookies> stickers = new Vector<>();
        stickers.add(sticker);
        ServiceLocator.getOperationsManager().addOperation(new Operation(25, new StickerOperationCookie(stickers, false)), null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        UUID id = sticker.getUniqueId();
        assertEquals(TemplateCookie.Type.STICKER, TemplateCookieStore.getInstance().getCookie(id).getType());

        // The cell's edit button must reopen the sticker editor for result with request code 10002
        // and OPERATION_POSITION set to 1.
        itemButton(activity, id, R.id.edit_btn).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditorStickersActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(10002, request.requestCode);
        assertEquals(1, request.intent.getIntExtra("OPERATION_POSITION", -1));

        // Removing must drop the template both from the cookie lookup and from the ordered id list
        // that positions the cells.
        itemButton(activity, id, R.id.remove_btn).performClick();
        assertNull(TemplateCookieStore.getInstance().getCookie(id));
        assertFalse(TemplateCookieStore.getInstance().getOrderedIds().contains(id));
    }
}
