package com.ixlevia.photostudio.utils;

import android.graphics.Matrix;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.text.TextUtils;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.ImageTransform;

import java.io.InputStream;

/**
 * Worker for EXIF/Image operations.
 * <p/>
 */
public class ExifHelper {
    /**
     * Returns -1 when the stream can't be opened or read, and ORIENTATION_NORMAL when the resolver
     * returns no stream or the tag is absent.
     */
    public static int getExifOrientation(Uri uri) {
        InputStream is = null;
        int orientation = -1;
        try {
            is = ServiceLocator.getContext().getContentResolver().openInputStream(uri);
            orientation = ExifInterface.ORIENTATION_NORMAL;
            if (is != null) {
                orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception e) {
            orientation = -1;
        } finally {
            FileIOTools.close(is);
        }

        return orientation;
    }

    /**
     * The convenience method to detect correct rotation of the specified media (image) from the EXIF
     *
     * @param photoPath a path to the image
     * @return {@link ImageTransform} with correct image rotation and mirroring
     */
    public static ImageTransform getRotationInfo(PhotoPath photoPath) {
        Matrix m = new Matrix();
        int rotation = 0;
        boolean mirror = false;
        // Mirrored orientations map to the same rotation as their plain counterpart plus mirror =
        // true; unknown values, including -1, leave no rotation.
        switch (getOrientation(photoPath)) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mirror = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotation = 180;
                mirror = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotation = 90;
                mirror = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // 270 degrees is stored as -90; the matrix result is the same.
                rotation = -90;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotation = -90;
                mirror = true;
                break;
        }

        // The matrix holds only the rotation; mirroring is reported solely through the flag.
        if (rotation != 0) {
            m.postRotate(rotation);
        }
        return new ImageTransform(m, rotation, mirror);
    }

    /**
     * The convenience method to detect correct rotation of the specified media (image) from the EXIF
     *
     * @param path a path to the image
     * @return {@link ImageTransform} with correct image rotation and mirroring
     */
    public static ImageTransform getRotationInfo(String path) {
        PhotoPath photoPath = PhotoPath.create(path, null);
        return getRotationInfo(photoPath);
    }

    /**
     * The convenience method to detect correct orientation of the specified media (image) from the EXIF
     *
     * @param photoPath a path to the image
     * @return the orientation
     */
    public static int getOrientation(PhotoPath photoPath) {
        // The file path is tried first; the URI is consulted only if the path is empty or reading
        // it gave -1.
        int orientation = -1;
        if (!photoPath.isEmpty()) {
            String path = photoPath.getPath();
            if (!TextUtils.isEmpty(path)) {
                orientation = getFileOrientation(path);
            }

            String uri = photoPath.getUri();
            if (orientation == -1 && !TextUtils.isEmpty(uri)) {
                orientation = getExifOrientation(Uri.parse(uri));
            }
        }
        return orientation;
    }

    /**
     * Returns the orientation of the specified file. Files ending with .png are treated as having normal
     * orientation
     *
     * @param path a path to the image
     * @return the orientation
     */
    public static int getFileOrientation(String path) {
        // png files are treated as normal orientation
        int orientation = path.endsWith(".png") ? ExifInterface.ORIENTATION_NORMAL : -1;
        try {
            if (orientation == -1) {
                orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception e) {
            // skip orientation exception
        }
        return orientation;
    }
}
