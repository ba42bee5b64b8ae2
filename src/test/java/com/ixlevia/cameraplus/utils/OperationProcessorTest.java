package com.ixlevia.cameraplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.media.ExifInterface;

import com.google.gson.Gson;
import com.ixlevia.cameraplus.StartProgram;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.PhotoHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OperationProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An 800x600 photo, left half red and right half green, with the EXIF orientation given. */
    private File photo(int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        new Canvas(bitmap).drawRect(400, 0, 800, 600, paint);
        File file = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void explore() throws Exception {
        StartProgram.awaitStartUp();
        File file = photo(ExifInterface.ORIENTATION_ROTATE_90);
        PhotoHolder.getInstance().setPhoto(Photo.create(file.getPath(), "", RuntimeEnvironment.getApplication().getContentResolver()));
        Photo p = PhotoHolder.getInstance().getPhoto(true);
        System.out.println("photo " + p.getWidth() + "x" + p.getHeight() + " orient " + p.getOrientation() + " small " + p.getBitmap().getWidth() + "x" + p.getBitmap().getHeight());

        ServiceLocator.getOperationsManager().resetWithBitmap(null);
        Vector<SvgCookies> stickers = new Vector<>();
        SvgCookies sticker = new SvgCookies(6, Color.BLACK, Color.BLUE);
        sticker.setResId(R.raw.st13);
        sticker.setDiff(2f);
        stickers.add(sticker);
        ServiceLocator.getOperationsManager().addOperation(new Operation(25, new StickerOperationCookie(stickers, false)), (Bitmap) null);
        TextCookie text = new Gson().fromJson("{\"text\":\"W\",\"fontSize\":0.3,\"cx\":0.5,\"cy\":0.8,\"width\":0.5,\"linesCount\":1,\"color\":-256,\"colorAlpha\":255}", TextCookie.class);
        ServiceLocator.getOperationsManager().addOperation(new Operation(18, new MultiTextCookie(text)), (Bitmap) null);

        final int[][] result = new int[1][];
        final CountDownLatch done = new CountDownLatch(1);
        new OperationProcessor(new OperationProcessor.OperationListener() {
            public void onStart() {}
            public void onBitmapReady(Bitmap bitmap) { System.out.println("BITMAP " + bitmap.getWidth()); done.countDown(); }
            public void onPixelsReady(int[] pixels) { result[0] = pixels; done.countDown(); }
        }).start();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        p = PhotoHolder.getInstance().getPhoto(false);
        System.out.println("result " + p.getWidth() + "x" + p.getHeight() + " ops " + p.getOperations().size());
        Bitmap out = Bitmap.createBitmap(result[0], p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream("target/ops.png")) { out.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
