/*
 * Static helpers: angle wrapping, a one-shot beep, background alpha and a path for a new video
 * file.
 */
package com.ixlevia.cameraplus.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.utils.Logger;

import java.io.File;

public class CameraUtils2 {
    
    // Shifts the angle by at most one full turn in each direction.
    public static int normalizeAngle(int angle) {
        // Examples: -90 becomes 270 and 450 becomes 90, but -400 only reaches -40.
        if (angle < 0) {
            angle += 360;
        }

        return angle >= 360 ? angle - 360 : angle;
    }

    public static void playBeep(Context context) {
        try {
            MediaPlayer beepSound = MediaPlayer.create(context, R.raw.beep0);
            beepSound.setVolume(1, 1);
            // Each beep gets its own player, which is released when playback ends.
            beepSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            beepSound.start();

        } catch (Exception e) {
            // Any exception while creating or starting the player is logged, and no sound plays.
            Logger.logException(e);
        }
    }

    public static void setViewAlpha(View view, int alpha) {
        if (view != null && view.getBackground() != null) {
            // mutate() gives this view its own drawable state, so the alpha (0 to 255) does not
            // spread to other views sharing the drawable.
            view.getBackground().mutate().setAlpha(alpha);
        }
    }

    public static File createVideoFile(Context context) {

        File moviesDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        if (!moviesDirectory.exists()) {
            if (!moviesDirectory.mkdirs()) {
                Toast.makeText(
                        context,
                        "Unable create directory : "
                                + moviesDirectory.getAbsolutePath(),
                        Toast.LENGTH_SHORT).show();
                // Returns null, after a short toast, when the Movies directory is missing and
                // cannot be created.
                return null;
            }
        }

        // Only builds the path, named with the current time in milliseconds; the file itself is
        // not created here.
        File mediaFile = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "kvadcamera_" + System.currentTimeMillis() + ".mp4");

        return mediaFile;
    }
}
