/*
 * Shows one captured item, an image or a video, whose path comes from the "PATH" argument, and
 * lines it up with the "RECT" argument. Loading waits for the first global layout of imageView,
 * because the requested bitmap size depends on the view's measured size. For a video, the first
 * frame is loaded into imageView as a still and a VideoView is started over it. For an image, two
 * Glide requests load it: one into fakeImageView, whose bitmap is copied into imageView after 500
 * ms, and one straight into imageView. With no path, CameraApplication.sourceBitmap is shown. When
 * a bitmap is ready, a one-shot pre-draw listener computes a scale and offset from imageRect,
 * allows drawing and notifies the PreviewCallback. The video position and the wasVisible flag
 * survive instance state, and pauseVideo and resumeVideo follow onPause and onResume.
 */
package com.ixlevia.cameraplus.visual.components;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import com.bestselfie.camerahd.filter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.utils.ImageListStorage;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImagePreviewFragment extends Fragment implements RequestListener<Bitmap> {
    /**
     * Main view; it is created unable to draw, and is enabled in waitForLayout or in the no-path
     * branch.
     */
    private PreviewImageView imageView;
    /**
     * Receives the cached ARGB_8888 load, whose bitmap is then copied into imageView.
     */
    private PreviewImageView fakeImageView;
    private PhotoViewAttacher photoAttacher;
    private VideoView videoView;
    /**
     * Null means the shared source bitmap is shown instead of a file.
     */
    private String imagePath;
    private PreviewCallback callback;
    /**
     * Target rectangle from the arguments, or an empty Rect when none is given. Its left and top
     * may be replaced by the callback in computeTransform.
     */
    private Rect imageRect;
    /**
     * Results of computeTransform: scale covers imageRect, and the offsets are relative to
     * imageView's on-screen position.
     */
    private float scale;
    private int offsetX, offsetY;
    /**
     * Bitmap size as reported by imageView at pre-draw; computeTransform divides by it.
     */
    private int bitmapWidth, bitmapHeight;
    /**
     * Playback position saved by pauseVideo and restored from the saved state; playVideo seeks to
     * it on start.
     */
    private int savedVideoPosition;
    /**
     * Restored from saved state only; pausing, resuming and auto-starting the video all require
     * it.
     */
    private boolean wasVisible;
    private boolean videoPaused;

    public interface PreviewCallback {
        void onImageLoaded(String path);
        Rect getImageRect(String path);
    }

    public ImagePreviewFragment() {

    }

    /**
     * frame(0L) asks Glide for the frame at time 0, so a video path yields its first frame as a
     * still for imageView.
     */
    private void loadImage(RequestListener<Bitmap> listener) {
        Glide.with(getContext()).asBitmap().load(imagePath).apply(new RequestOptions().frame(0L).diskCacheStrategy(DiskCacheStrategy.RESOURCE)).listener(listener).into(imageView);
    }

    private void loadContent() {
        Log.d(ImagePreviewFragment.class.getSimpleName(), "loadContent");
        if (ImageListStorage.isVideoPath(imagePath)) {
            // video
            loadImage(new RequestListener<Bitmap>() {
                @Override
                public boolean onResourceReady(Bitmap aBitmap, Object aModel, Target<Bitmap> aTarget, DataSource aDataSource, boolean aIsFirstResource) {
                    waitForLayout();
                    playVideo();
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException aException, Object aModel, Target<Bitmap> aTarget, boolean aIsFirstResource) {
                    if (callback != null) {
                        callback.onImageLoaded(imagePath);
                    }

                    playVideo();
                    return false;
                }
            });
        } else if (imagePath != null) {
            // The file's modification date feeds the MediaStoreSignature below, so a changed file
            // gets a new cache key instead of the stale cached bitmap.
            long dateModified = CameraApplication.getDateModified(Uri.parse(imagePath));

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the image size into o, without allocating pixels.
            BitmapFactory.decodeFile(imagePath, o);

            // These locals shadow the fields; the fields are set only at pre-draw.
            int bitmapWidth, bitmapHeight;
            // Sizes the bitmap to cover the view: a wider image matches the view height and
            // overflows the width. Example: a 4000x3000 image in a 1080x1920 view has aspect 1.33
            // > 0.56, so it is requested at 4000 * 1920 / 3000 = 2560 by 1920.
            if (1.0f * o.outWidth / o.outHeight > 1.0f * imageView.getWidth() / imageView.getHeight()) {
                bitmapWidth = o.outWidth * imageView.getHeight() / o.outHeight;
                bitmapHeight = imageView.getHeight();
            } else {
                bitmapWidth = imageView.getWidth();
                bitmapHeight = o.outHeight * imageView.getWidth() / o.outWidth;
            }
            Log.d(ImagePreviewFragment.class.getSimpleName(), "image view size : " + imageView.getWidth() + " " + imageView.getHeight());
            Log.d(ImagePreviewFragment.class.getSimpleName(), "load image with size : " + bitmapWidth + " " + bitmapHeight);
            // The first request decodes ARGB_8888, is cached by file date, and lands in
            // fakeImageView. Its bitmap is put into imageView after a 500 ms delay, replacing
            // whatever the second request has set by then.
            Glide.with(getContext()).asBitmap().load(imagePath)
                    .apply(new RequestOptions().override(bitmapWidth, bitmapHeight).format(DecodeFormat.PREFER_ARGB_8888).signature(new MediaStoreSignature("", dateModified, 0)).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(final Bitmap aBitmap, Object aModel, Target<Bitmap> aTarget, DataSource aDataSource, boolean aIsFirstResource) {
                            imageView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(aBitmap);
                                }
                            }, 500);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException aException, Object aModel, Target<Bitmap> aTarget, boolean aIsFirstResource) {
                            return false;
                        }
                    }).into(fakeImageView);
            // The second request skips the disk cache and uses this fragment as listener, so its
            // onResourceReady starts waitForLayout.
            Glide.with(getContext()).asBitmap().load(imagePath)
                    .apply(new RequestOptions().override(bitmapWidth, bitmapHeight).diskCacheStrategy(DiskCacheStrategy.NONE)).listener(ImagePreviewFragment.this).into(imageView);
        } else {
            // Without a path there is no Glide load, so drawing is enabled at once, and neither
            // waitForLayout nor the callback runs.
            Log.d(ImagePreviewFragment.class.getSimpleName(), "setImageBitmap : " + CameraApplication.sourceBitmap);
            imageView.setCanDraw(true);
            imageView.setImageBitmap(CameraApplication.sourceBitmap);
        }
    }

    /**
     * Does nothing while already playing. Otherwise the VideoView is made visible but fully
     * transparent, and the still in imageView stays on screen until the video is revealed.
     */
    private void playVideo() {
        if (videoView.isPlaying()) {
            return;
        }
        videoView.setVisibility(View.VISIBLE);
        videoView.setAlpha(0.0f);
        imageView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer aMp) {
                // The loop on completion (seek to 0, start again) is installed only once a video
                // size is reported and the fragment still has a view.
                aMp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer aMp, int aWidth, int aHeight) {
                        if (getView() == null) {
                            return;
                        }
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer aAMediaPlayer) {
                                aAMediaPlayer.seekTo(0);
                                aAMediaPlayer.start();
                            }
                        });
                    }
                });

                // Playback starts only when wasVisible is set. It resumes at the saved position,
                // and 600 ms later the video is made opaque and the still is hidden.
                if (wasVisible && !videoView.isPlaying()) {
                    videoView.seekTo(savedVideoPosition);
                    videoView.start();
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoView.setAlpha(1.0f);
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }, 600);
                }
            }
        });
        // The prepared listener is attached before setVideoPath, so it is in place when
        // preparation completes.
        videoView.setVideoPath(imagePath);
        videoView.requestFocus();
    }

    /**
     * A visible VideoView is resumed only if pauseVideo paused it. A hidden one has never been
     * started, so playVideo is used instead.
     */
    private void resumeVideo() {
        if (videoView != null) {
            if (videoView.getVisibility() == View.VISIBLE) {
                if (videoPaused) {
                    videoPaused = false;
                    videoView.resume();
                }
            } else {
                playVideo();
            }
        }
    }

    private void pauseVideo() {
        // Only a visible VideoView has playback to pause; the position is kept for
        // onSaveInstanceState and for the seek in playVideo.
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            savedVideoPosition = videoView.getCurrentPosition();
            videoView.pause();
            videoPaused = true;
        }
    }

    private void onShown() {
    }

    /**
     * Runs once on the next pre-draw: the listener removes itself, reads the bitmap size now held
     * by imageView, then computes the transform before drawing is allowed. Returning true lets
     * that draw go ahead.
     */
    private void waitForLayout() {
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                bitmapWidth = imageView.getBitmapWidth();
                bitmapHeight = imageView.getBitmapHeight();
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                updateImageTransform();
                imageView.setCanDraw(true);

                if (callback != null) {
                    callback.onImageLoaded(imagePath);
                }
                return true;
            }
        });
    }

    public void updateImageTransform() {
        computeTransform(bitmapWidth, bitmapHeight);
    }

    /**
     * Resets imageView, then picks the larger of the two scales so the bitmap covers imageRect.
     * Both scales use the rect as it was passed in, before the callback may replace its left and
     * top. Example: a 300x300 rect at (100, 400), a 1080x1440 bitmap and a view at (0, 0) give
     * scale max(0.278, 0.208) = 0.278. With a square top of 180, offsetY becomes 400 - 50 = 350.
     */
    public void computeTransform(float aWidth, float aHeight) {
        imageView.resetTransform();

        float scaleW = imageRect.width() / aWidth;
        float scaleH = imageRect.height() / aHeight;
        int [] location = new int[2];
        imageView.getLocationOnScreen(location);

        if (callback != null) {
            Rect r = callback.getImageRect(imagePath);
            if (r != null) {
                imageRect.left = r.left;
                imageRect.top = r.top;
            }
        }

        // Offsets are taken relative to the view's position on screen, so the rect's screen
        // coordinates become view coordinates.
        offsetX = imageRect.left - location[0];
        offsetY = imageRect.top - location[1];

        scale = Math.max(scaleW, scaleH);

        // The square's left and top inside the bitmap are scaled by the same factor and
        // subtracted.
        offsetX = (int) (offsetX - imageView.getSquareLeft() * scale);
        offsetY = (int) (offsetY - imageView.getSquareTop() * scale);
    }


    @Override
    public boolean onResourceReady(Bitmap aBitmap, Object aModel, Target<Bitmap> aTarget, DataSource aDataSource, boolean aIsFirstResource) {
        waitForLayout();
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException aException, Object aModel, Target<Bitmap> aTarget, boolean aIsFirstResource) {
        // Failed to load
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getUserVisibleHint()) {
            onShown();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(ImagePreviewFragment.class.getSimpleName(), "onCreate");

        // The callback is set only when the host activity implements PreviewCallback; every use of
        // it checks for null.
        if (getActivity() instanceof PreviewCallback) {
            callback = (PreviewCallback) getActivity();
        }
        // Arguments must be present, since getString is called on them directly.
        Bundle extras = getArguments();
        imagePath = extras.getString("PATH");
        imageRect = (Rect) extras.getParcelable("RECT");
        if (imageRect == null) {
            imageRect = new Rect();
        }

        // The keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            savedVideoPosition = savedInstanceState.getInt("VIDEO_POSITION");
            wasVisible = savedInstanceState.getBoolean("IS_VISIBLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Both image views start unable to draw, so nothing shows before the transform is ready.
        // PhotoViewAttacher is released in onDestroyView.
        View view = inflater.inflate(R.layout.fragment_image_preview, null);
        imageView = (PreviewImageView) view.findViewById(R.id.result_photo_view_holder);
        fakeImageView = (PreviewImageView) view.findViewById(R.id.fake_result_photo_view_holder);
        fakeImageView.setCanDraw(false);
        photoAttacher = new PhotoViewAttacher(imageView);
        imageView.setAttacher(photoAttacher);
        imageView.setCanDraw(false);
        videoView = (VideoView) view.findViewById(R.id.videoView);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        photoAttacher.cleanup();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is paused or resumed unless the fragment is attached and wasVisible is set.
        if (isAdded() && wasVisible) {
            pauseVideo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded() && wasVisible) {
            if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
                // The on-screen position may have changed while paused, so the offsets are
                // recomputed from the current bitmap size.
                updateImageTransform();
            }
            if (ImageListStorage.isVideoPath(imagePath)) {
                resumeVideo();
            }
            onShown();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the position last saved by pauseVideo, not a live reading from the player.
        outState.putInt("VIDEO_POSITION", savedVideoPosition);
        outState.putBoolean("IS_VISIBLE", wasVisible);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loadContent needs imageView's measured width and height, so it waits for the first
        // global layout. The listener removes itself first, so the content loads once.
        final ViewTreeObserver observer = imageView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                loadContent();
            }
        });
    }
}
