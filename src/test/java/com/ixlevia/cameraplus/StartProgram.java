/*
 * Starts the program inside Robolectric as a device would, and records what it shows. It registers
 * the fixture's cameras, waits until the application's start-up work is done, and launches an
 * activity. It then lets the main looper run for one second, draws the window's decor view into
 * target/screen.png and prints the visible view tree. awaitStartUp is public so that other tests
 * can call it before they read state that start-up fills in. Each printed line gives a view's
 * class, resource entry name, text and bounds, indented two spaces per level.
 */
package com.ixlevia.cameraplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.CustomFontManager;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.CameraFixture;
import com.ixlevia.photostudio.app.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: the program in its host. Robolectric creates CameraApplication from the
 * manifest; this starts the manifest's launcher (or the activity named by -Dscreen=class), lets the
 * main looper run, saves target/screen.png and prints the activity and its visible views.
 * Run: mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    /**
     * Waits for what CameraApplication.onCreate leaves running: its background thread and the
     * tasks queued on ServiceLocator's executor; then runs the main looper.
     */
    public static void awaitStartUp() throws Exception {
        // Threads are matched by class name: nested and anonymous classes of CameraApplication and
        // CustomFontManager have names that start with the outer class name plus "$". Each join
        // waits at most 20 seconds, and the method goes on after that even if the thread is still
        // running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The Application's own start-up thread, and the one that loads the built-in fonts.
            String type = thread.getClass().getName();
            if (type.startsWith(CameraApplication.class.getName() + "$") || type.startsWith(CustomFontManager.class.getName() + "$")) {
                thread.join(20000);
            }
        }
        // An empty task queued after the start-up tasks. get blocks until the executor has run it,
        // and throws TimeoutException after 20 seconds.
        ServiceLocator.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(20, TimeUnit.SECONDS);
        // Runs everything posted to the paused main looper so far, including callbacks that the
        // background work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cameras are registered before start-up and before the activity is built.
        CameraFixture.addCameras();
        awaitStartUp();

        // Without -Dscreen the manifest's launcher is used. Otherwise the named class is loaded,
        // and Class.forName throws ClassNotFoundException for an unknown name.
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, Class.forName(screen));
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> shown = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(shown, intent).setup().get();
        if (activity instanceof CameraActivity) {
            CameraFixture.showSurface((CameraActivity) activity);
        }
        // Advances the looper clock by one second and runs delayed posts that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has a width or height of zero, that is, if it was
        // never laid out.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Activity shown: " + activity.getClass().getName());
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
        printViews(root, "");
    }

    private static void printViews(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up. safeName returns an empty string when the id has no
        // resource entry, for example an id set in code.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
