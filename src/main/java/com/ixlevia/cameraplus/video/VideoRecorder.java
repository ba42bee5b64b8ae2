/*
 * Records camera video to an MP4 file through a MediaRecorder fed from a Surface, reporting
 * elapsed time with a CountDownTimer. startRecording builds and prepares a fresh recorder, then
 * starts it together with the timer; getSurface exposes the recorder's input surface, so it can
 * only be used after startRecording has created the recorder. stopRecording stops, resets and
 * releases the recorder and cancels the timer, and state lets isRecording report whether a
 * recording is in progress.
 */
package com.ixlevia.cameraplus.video;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Surface;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.CameraUtils2;

import java.io.File;
import java.io.IOException;

public class VideoRecorder {
    private static final String TAG = VideoRecorder.class.getSimpleName();

    private enum RecordingState {RECORDING, WAITING}

    private MediaRecorder recorder;
    private String outputPath;
    private RecordingState state = RecordingState.WAITING;
    private CountDownTimer timer;

    /**
     * Releases any previous recorder and configures a new one as MP4 with H.264 video at 10 Mbit/s
     * and 30 fps plus AMR-WB audio; sources are set before the output format and the format before
     * file and encoders, as MediaRecorder requires.
     */
    private void prepareRecorder(Context context, File destFile, Location location, int width, int height) {
        Log.d(TAG, "setup media recorder");
        this.outputPath = destFile.getAbsolutePath();
        if (recorder != null) {
            recorder.release();
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(destFile.getAbsolutePath());
        recorder.setVideoEncodingBitRate(10000000);
        recorder.setVideoFrameRate(30);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        if (location != null) {
            // The location tag is skipped when either latitude or longitude is exactly 0.
            if (Double.compare(location.getLatitude(), 0) != 0 && Double.compare(location.getLongitude(), 0) != 0) {
                recorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            }
        }
        int rotateAngle = CameraApplication.getInstance().getPreferences().getIntOrZero("ROATATE_ANGLE");
        int orientation = 0;
        try {
            orientation = CameraUtils2.getSensorOrientation(context, CameraApplication.getInstance().getPreferences().getCached("ACTIVE_CAMERA"));
        } catch (CameraAccessException e) {
            // orientation stays 0
        }
        // The hint is the preference angle turned the other way: 90 gives 270, 0 gives 0, and 450
        // reduces to 90 and also gives 270; the sensor orientation is only logged.
        int orientDegree = (rotateAngle % 360);
        recorder.setOrientationHint((360 - orientDegree) % 360);
        Log.d(VideoRecorder.class.getSimpleName(), "sensor orientaiton : " + orientation);
        Log.d(VideoRecorder.class.getSimpleName(), "rotation : " + orientDegree);

        try {
            // A prepare failure is only logged; start on an unprepared recorder then throws
            // IllegalStateException, which startRecording catches.
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "error preparing " + MediaRecorder.class.getSimpleName() + " : " + e);
        }
    }

    public void startRecording(Context context, final ProgressListener cb, File dstFile, Location location, int width, int height) {
        // The timer runs for 10^9 ms with 1 s ticks, lasting until stopRecording cancels it;
        // progress is elapsed milliseconds, so a tick with 999997000 ms remaining reports 3000.
        timer = new CountDownTimer(1000000000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                cb.onProgress((int)(1000000000 - millisUntilFinished));
            }

            @Override
            public void onFinish() {

            }
        };

        prepareRecorder(context, dstFile, location, width, height);
        state = RecordingState.RECORDING;
        try {
            recorder.start();
            timer.start();
        } catch (IllegalStateException e) {
            Log.d(TAG, "unable start mediarecorder", e);
        }
    }

    /**
     * stop can throw, for example when nothing was recorded; the recorder is still reset and
     * released and the return value tells whether stop succeeded. Needs startRecording to have run
     * first, since recorder and timer are used directly.
     */
    public boolean stopRecording() {
        boolean stopped = false;
        try {
            recorder.stop();
            stopped = true;
        } catch (Exception e) {
            Log.d(TAG, "stop video failed", e);
        }
        recorder.reset();
        recorder.release();
        state = RecordingState.WAITING;

        timer.cancel();
        return stopped;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public boolean isRecording() {
        return state == RecordingState.RECORDING;
    }

    public interface ProgressListener {
        void onProgress(int reccordedMs);
    }

    public Surface getSurface() {
        return  recorder.getSurface();
    }
}
