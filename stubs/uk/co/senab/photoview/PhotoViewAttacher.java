package uk.co.senab.photoview;

import android.widget.ImageView;

/**
 * Stand-in for PhotoViewAttacher under the PhotoView library's older package (not served by any
 * registry here): the same zoom/pan attacher as the stand-in under com.github.chrisbanes.photoview,
 * plus cleanup(), which the older API uses to let go of the view.
 */
public class PhotoViewAttacher extends com.github.chrisbanes.photoview.PhotoViewAttacher {

    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }

    /** Stops listening to the view and drops the zoom, leaving the image as it is placed. */
    public void cleanup() {
        update();
        detach();
    }
}
