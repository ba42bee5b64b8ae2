/*
 * Shows one page of a media preview: a photo or a video whose file path is stored in the
 * fragment's arguments under "PATH". Once the view exists, loadBitmap supplies a quick first
 * bitmap, which is either the shared CameraApplication.sourceBitmap or a small RGB_565 Glide
 * preload, and loadImage puts it straight into the ImageView. For photos, a second ARGB_8888 load
 * then replaces that bitmap, and fitBitmap scales, rotates and centres it through the
 * PhotoViewAttacher. The bitmap field holds the page's own bitmap, set by that load or by
 * setBitmap, and releaseBitmap recycles it. For video paths a VideoViewController plays the file
 * while the page is visible to the user, and the image view is hidden during playback.
 */
package com.ixlevia.cameraplus.visual.components;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bestselfie.camerahd.filter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.ImageUtils;
import com.ixlevia.cameraplus.visual.components.ImagePreviewFragment.PreviewCallback;
import com.ixlevia.cameraplus.video.VideoViewController;
import com.ixlevia.photostudio.utils.ImageListStorage;

import java.io.File;

public class PageFragment extends Fragment implements View.OnClickListener {
    private static final String     logTag = "r";

    /**
     * Holds only bitmaps made in this class or returned by ImageUtils.scaleToMaxSide, because
     * releaseBitmap recycles whatever is here.
     */
    private Bitmap bitmap;
    private VideoViewController videoPlayer;
    private int orientation;
    /**
     * In degrees; fitBitmap rotates by the negative of this value, and releaseBitmap resets it to
     * 0.
     */
    private int rotation;
    private PhotoViewAttacher attacher;
    /**
     * Bound to the looper of the thread that constructs the fragment; it defers work out of
     * pre-draw and detach callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Receives a page's first bitmap. In the source-bitmap case it is called synchronously inside
     * loadBitmap; otherwise it is called from Glide's result.
     */
    private interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * True when the angle is not an even multiple of 90. For -90, -1 % 2 = -1, so true; for 180, 2
     * % 2 = 0, so false; for 45, 0.5 % 2 = 0.5, so true.
     */
    private boolean isOddQuarterTurn(float degrees) {
        return (((degrees / 90) % 2) != 0);
    }

    private void fitBitmap(ImageView view) {
        float w;
        float h;

        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();

        // Before layout the view has no size to fit against, so the bitmap is shown unscaled and
        // no matrix is set.
        if (viewWidth == 0 || viewHeight == 0) {
            view.setImageBitmap(bitmap);
            return;
        }

        // A quarter turn swaps the sides the bitmap takes up on screen.
        w = isOddQuarterTurn(-rotation) ? bitmap.getHeight() : bitmap.getWidth();
        h = isOddQuarterTurn(-rotation) ? bitmap.getWidth() : bitmap.getHeight();

        float scale;
        // The scale comes from whichever side limits the fit. Example: a 4000x3000 bitmap in a
        // 1080x1920 view at rotation 0 gives 1.33 > 0.56, so scale = 4000 / 1080 ≈ 3.7 and the
        // picture shows as 1080x810.
        boolean vertical = (w / h) > (viewWidth / viewHeight);
        if (vertical) {
            scale = w / viewWidth;
        } else {
            scale = h / viewHeight;
        }

        final Matrix matrix = new Matrix();
        // Reuses the PhotoView's attacher when it has one; the cast requires the view to be a
        // PhotoView.
        attacher = ((PhotoView) view).getAttacher() == null ? new PhotoViewAttacher(view) : ((PhotoView) view).getAttacher();
        attacher.setOnClickListener(this);
        // The pre-calls act first on each point: rotate about the bitmap centre, then shrink by
        // 1/scale about that centre, and finally this translation moves the centre to the view
        // centre.
        matrix.postTranslate((viewWidth - bitmap.getWidth()) / 2.f,
                (viewHeight - bitmap.getHeight()) / 2.f);
        matrix.preScale(1.0f / scale, 1.0f / scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        matrix.preRotate(-rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

        view.setImageBitmap(bitmap);
        attacher.setDisplayMatrix(matrix);
        attacher.update();
    }

    private void loadBitmap(final BitmapCallback callback) {
        final String imagePath = getPath();
        Target placeholderTarget = null;
        // When the shared source bitmap is usable it is handed over at once and no preload starts,
        // so placeholderTarget stays null.
        if (CameraApplication.sourceBitmap != null && !CameraApplication.sourceBitmap.isRecycled()) {
            callback.onBitmapReady(CameraApplication.sourceBitmap);
        } else if (!TextUtils.isEmpty(imagePath)) {
            final Point points = ImageUtils.getFittedSize(getContext(), imagePath);
            // This is the fast first request. frame(0) gives a still image for videos, RGB_565
            // uses half the bytes per pixel of ARGB_8888, and nothing goes to the disk cache. The
            // signature carries the file's modified time, so a changed file misses earlier cached
            // results.
            placeholderTarget =
                    Glide.with(getContext()).asBitmap()
                        .load(imagePath)
                        .apply(new RequestOptions()
                        .frame(0L)
                        .signature(new MediaStoreSignature("", new File(imagePath).lastModified(), 0))
                        .format(DecodeFormat.PREFER_RGB_565)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Log.e(logTag, "failed to load stub bitmap");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // A copy of its own: the preload releases Glide's bitmap, which may
                            // then be recycled or reused for another picture.
                            callback.onBitmapReady(resource.copy(resource.getConfig(), false));
                            Log.d(logTag, "bitmap ready " + PageFragment.this.hashCode());
                            return false;
                        }
                    })
                    .preload(points.x, points.y);
        }

        // A bitmap that is already set, for example by setBitmap, only needs fitting on the next
        // draw, and no full-size load runs.
        if (bitmap != null) {
            final ImageView imageView = getImageView();
            final ViewTreeObserver observer = imageView.getViewTreeObserver();
            // Pre-draw comes after layout, so the view has its size when fitBitmap runs. Returning
            // false skips the current frame, which the re-fit image replaces.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    (observer.isAlive() ? observer : imageView.getViewTreeObserver()).removeOnPreDrawListener(this);
                    fitBitmap(imageView);
                    return false;
                }
            });
        } else if (!TextUtils.isEmpty(imagePath) && !isVideo()) {
            final Point points = ImageUtils.getFittedSize(getContext(), imagePath);
            // Captured so that the result can check and cancel the first request.
            final Target placeholderTastatergetTarget = placeholderTarget;
            Glide.with(getContext())
                    .asBitmap()
                    .load(imagePath)
                    .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .signature(new MediaStoreSignature("", new File(imagePath).lastModified(), 0))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Log.e(logTag, "failed to load original image");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d(logTag, "original bitmap ready" + PageFragment.this.hashCode());

                            final ImageView imageView = getImageView();
                            // The page's view is gone, so the result is dropped.
                            if (imageView == null) {
                                return false;
                            }

                            // A copy the page owns, as above: releaseBitmap recycles it later.
                            final Bitmap own = bitmap.copy(bitmap.getConfig(), false);
                            final ViewTreeObserver observer = imageView.getViewTreeObserver();
                            final ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    // Posted so the bitmap swap and re-fit run after the current
                                    // draw pass rather than inside it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The full-size bitmap replaces the first one, whose
                                            // request is cancelled if it still runs. When the
                                            // shared source bitmap was used, no first request was
                                            // made and this result is never applied.
                                            if (placeholderTastatergetTarget != null) {
                                                if (placeholderTastatergetTarget.getRequest() != null &&
                                                        !placeholderTastatergetTarget.getRequest().isComplete()) {
                                                    placeholderTastatergetTarget.getRequest().clear();
                                                    Log.d(logTag, "cancel loading stub bitmap " + PageFragment.this.hashCode());
                                                }

                                                // From here on, the copy is the bitmap that
                                                // releaseBitmap recycles.
                                                PageFragment.this.bitmap = own;
                                                fitBitmap(imageView);

                                                if (getActivity() instanceof PreviewCallback) {
                                                    ((PreviewCallback)getActivity()).onImageLoaded(getPath());
                                                }
                                            }
                                        }
                                    });
                                    (observer.isAlive() ? observer : imageView.getViewTreeObserver()).removeOnPreDrawListener(this);
                                    return false;
                                }
                            };
                            // postInvalidate forces a draw, so the listener fires even when
                            // nothing else changes.
                            observer.addOnPreDrawListener(listener);
                            imageView.postInvalidate();
                            return false;
                        }
                    })
                    .preload(points.x, points.y);
        }
    }

    /**
     * Only video pages get a controller; pauseVideo checks for its absence.
     */
    private void initVideo() {
        if (isVideo()) {
            videoPlayer = new VideoViewController(getVideoView());
        }
    }
    private void startVideo() {
        // Pages the user can't see don't start playback; setUserVisibleHint starts it when the
        // page is shown.
        if (!getUserVisibleHint()) {
            return;
        }

        if (isVideo()) {
            videoPlayer.playVideo(getPath(), new VideoViewController.PlaybackCallback() {
                @Override
                public void onStarted() {
                    // The image view covers the video surface, so it is hidden while playing and
                    // shown again on stop.
                    View view = getImageView();
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onStopped() {
                    View view = getImageView();
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    public void pauseVideo() {
        if (isVideo() && videoPlayer != null) {
            videoPlayer.pausePlayback();
        }
    }

    public void setBitmap(Bitmap bitmap, int orientation, int rotation) {
        try {
            // cameraIndex is used as the longest side allowed.
            int maxSide = CameraApplication.cameraIndex;

            Bitmap result;

            // Example: with a limit of 2048, a 4000x3000 bitmap goes to scaleToMaxSide, while a
            // 1600x1200 bitmap gets a mutable copy.
            if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSide) {
                result = ImageUtils.scaleToMaxSide(bitmap, maxSide);
            } else {
                // A recycled input that needs no scaling is ignored, and nothing else changes.
                if (bitmap.isRecycled()) {
                    return;
                }
                result = bitmap.copy(bitmap.getConfig(), true);
            }

            this.bitmap = result;
        } catch (OutOfMemoryError e) {
            // Running out of memory leaves the old bitmap, orientation and rotation in place.
            return;
        }
        this.orientation = orientation;
        this.rotation = rotation;

        ImageView v = getImageView();
        if (v != null) {
            // Zero width means layout hasn't happened yet, so fitting waits for the first
            // pre-draw.
            if (v.getWidth() == 0) {
                final ImageView view = v;
                final ViewTreeObserver observer = view.getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        (observer.isAlive() ? observer : view.getViewTreeObserver()).removeOnPreDrawListener(this);
                        fitBitmap(view);
                        return false;
                    }
                });
            } else {
                fitBitmap(v);
            }
        }
    }

    /**
     * Playback stops first so the action runs with the video released. With no view, the action is
     * dropped rather than run.
     */
    public void runAfterVideoRelease(Runnable action) {
        if (getView() == null) {
            Log.e(logTag, "view not ready");
            return;
        }

        if (isVideo() && videoPlayer != null) {
            videoPlayer.stopPlayback();
        }

        action.run();
    }

    /**
     * Only changes the stored path; nothing reloads. A fragment without arguments keeps reading
     * its old state.
     */
    public void setPath(String path) {
        if (getArguments() == null) {
            return;
        }
        getArguments().putString("PATH", path);
    }
    /**
     * Returns null before onCreateView has run and after the view is destroyed.
     */
    public ImageView getImageView() {
        return getView() != null ? (ImageView) getView().findViewById(R.id.image_view) : null;
    }

    public VideoView getVideoView() {
        return getView() != null ? (VideoView) getView().findViewById(R.id.videoView) : null;
    }

    /**
     * The first bitmap is shown without the fit matrix and is not stored in the bitmap field.
     * Because of that, releaseBitmap never recycles it, and this includes the shared source
     * bitmap.
     */
    public void loadImage() {
        loadBitmap(new BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                if (getView() == null) {
                    Log.e(logTag, "view is null");
                    return;
                }

                startVideo();

                if (getActivity() instanceof PreviewCallback) {
                    ((PreviewCallback)getActivity()).onImageLoaded(getPath());
                }

                getImageView().setImageBitmap(bitmap);
            }
        });
    }
    /**
     * Requires the arguments to be set.
     */
    public String getPath() {
        return getArguments().getString("PATH");
    }

    public boolean isVideo() {
        return ImageListStorage.isVideoPath(getPath());
    }

    /**
     * Clearing the image view before recycling keeps it from drawing a recycled bitmap. The view
     * must exist, because getImageView's result is used without a check.
     */
    public void releaseBitmap() {
        if (bitmap != null) {
            orientation = 0;
            rotation = 0;
            getImageView().setImageResource(0);
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the page or its zoomed image toggle the parent sheet's controls; any other
        // parent ignores them.
        if (getParentFragment() != null &&
                getParentFragment() instanceof PreviewBottomSheetFragment) {
            ((PreviewBottomSheetFragment) getParentFragment()).toggleControls();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_fragment_layout, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        final ImageView imageView = getImageView();
        // The bitmap is released only while the view still exists.
        if (imageView != null) {
            releaseBitmap();
            if (getContext() == null) {
                return;
            }
            // The Glide clear is posted so it runs after this callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getContext()).clear(imageView);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getImageView().setOnClickListener(this);
        // initVideo must come before loadImage, because loadImage's callback can call startVideo
        // synchronously when the shared source bitmap is used.
        initVideo();
        loadImage();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page marked visible before it has a context does not start; every other case,
        // including being hidden, pauses playback.
        if (getContext() != null && isVisibleToUser) {
            startVideo();
        } else {
            pauseVideo();
        }
    }
}
