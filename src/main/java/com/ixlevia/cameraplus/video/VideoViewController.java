/*
 * Plays a video in a VideoView, looping it and fading it in. playVideo stores the callback and
 * sets the path; when the player is prepared, playback starts at the saved seekPosition and after
 * 600 ms the view becomes opaque and onStarted fires. pausePlayback saves the position for the
 * next prepare, while stopPlayback resets it to 0, makes the view transparent and calls onStopped.
 */
package com.ixlevia.cameraplus.video;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

public class VideoViewController {
    public static final String TAG = "a";

    private VideoView videoView;
    private int seekPosition;
    private PlaybackCallback callback;

    public interface PlaybackCallback {
        void onStopped();

        void onStarted();
    }

    public VideoViewController(VideoView videoView) {
        this.videoView = videoView;
        setupListeners();
    }

    private void setupListeners() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                Log.i(TAG, "video prepared");


                // The completion listener is installed only once a size-change event arrives; it
                // restarts the player on completion, which makes the video loop.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        Log.i(TAG, "video size changed");

                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                Log.i(TAG, "video completed");
                                mp.start();
                            }
                        });
                    }
                });


                // start followed by seekTo resumes from the position saved by pausePlayback, or
                // from 0 after stopPlayback or a fresh controller.
                if (!videoView.isPlaying()) {
                    Log.i(TAG, "start video");
                    videoView.start();

                    videoView.seekTo(seekPosition);

                    // The view stays transparent for 600 ms after start, then becomes opaque and
                    // onStarted is called.
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoView.setAlpha(1f);
                            if (callback != null) {
                                callback.onStarted();
                            }
                        }
                    }, 600);
                }
            }
        });
    }

    public void pausePlayback() {
        seekPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    public void playVideo(String videoPath, PlaybackCallback cb) {
        // The callback is stored before the path is set, so the prepared handler for this video
        // calls the new one.
        this.callback = cb;
        // A hidden view is made visible but transparent only on a fresh play; with a saved
        // position above 0 its visibility is left as it is.
        if (videoView.getVisibility() != View.VISIBLE && seekPosition <= 0) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setAlpha(0f);
        }

        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
    }

    public void stopPlayback() {
        seekPosition = 0;
        videoView.setAlpha(0f);
        videoView.stopPlayback();
        if (callback != null) {
            callback.onStopped();
        }
    }
}
