/*
 * Holds the selected Photo for the whole process. When no photo is set, it restores one from
 * cached path and URI values, or from the persisted ones if both cached values are empty. It can
 * reload a bitmap sized to fit the screen when the bitmap is missing or recycled. setPhoto
 * releases the previous photo and clears the bitmap store, and the last load failure's message
 * stays readable through getErrorMessage.
 */
package com.ixlevia.photostudio.utils;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Photo;

public final class PhotoHolder {
    
    private static PhotoHolder instance;
    
    private Photo photo;
    
    private String errorMessage;
    
    private PhotoHolder() {
    }
    
    /**
     * Creates the holder under a lock on the class the first time, and skips the lock once it
     * exists.
     */
    public static PhotoHolder getInstance() {
        if (instance == null) {
            synchronized (PhotoHolder.class) {
                if (instance == null) {
                    instance = new PhotoHolder();
                }
            }
        }
        
        return instance;
    }
    
    public Photo getPhoto(boolean needLoadSmallCopy) {
        if (getInstance().photo == null) {
            String savedPath = ServiceLocator.getResourceLoader().getCached("SELECTED_PATH");
            String savedUri = ServiceLocator.getResourceLoader().getCached("SELECTED_URI");
            
            // Falls back to persisted values only when both cached values are empty; if either is
            // set, the cached pair is used as is, and a missing persisted value becomes "".
            if (TextUtils.isEmpty(savedPath) && TextUtils.isEmpty(savedUri)) {
                savedPath = ServiceLocator.getResourceLoader().getString("SELECTED_PATH", "");
                savedUri = ServiceLocator.getResourceLoader().getString("SELECTED_URI", "");
            }

            setPhoto(Photo.create(savedPath, savedUri, ServiceLocator.getContext().getContentResolver()));
        }

        if (needLoadSmallCopy) {
            loadSmallCopyPhoto();
        }
        return photo;
    }
    
    public void setPhoto(Photo photo) {
        // Releasing the old photo and clearing the bitmap store before the swap means bitmaps
        // cached for the previous photo are dropped.
        if (this.photo != null) {
            this.photo.release();
            ServiceLocator.getBitmapStore().clear();
        }
        
        this.photo = photo;
    }
    
    public Photo getPhoto() {
        return getPhoto(true);
    }
    
    /**
     * Returns true whenever no load is attempted, including when photo is null or already has a
     * live bitmap.
     */
    public boolean loadSmallCopyPhoto() {
        boolean success = true;
        if (photo != null && (photo.getBitmap() == null || photo.getBitmap().isRecycled())) {
            // Get the image again
            if (TextUtils.isEmpty(photo.getPath()) && TextUtils.isEmpty(photo.getUriString())) {
                String savedPath = ServiceLocator.getResourceLoader().getString("SELECTED_PATH", "");
                String savedUri = ServiceLocator.getResourceLoader().getString("SELECTED_URI", "");
                
                // Gives up only when neither a saved path nor a saved URI exists.
                if (TextUtils.isEmpty(savedPath) && TextUtils.isEmpty(savedUri)) {
                    return false;
                }
                
                ServiceLocator.getResourceLoader().putString("SELECTED_PATH", savedPath);
                ServiceLocator.getResourceLoader().putString("SELECTED_URI", savedUri);
                
                // Replaces the field, so everything below works on the newly created photo.
                setPhoto(Photo.create(savedPath, savedUri, ServiceLocator.getContext().getContentResolver()));
            }
            
            int orientation = photo.getOrientation();
            // EXIF orientations 6 and 8 are quarter turns, so width and height are swapped when
            // fitting to the screen.
            boolean isExifRotate = orientation == 8 || orientation == 6;
            
            DisplayMetrics dm = ServiceLocator.getContext().getResources().getDisplayMetrics();
            // Takes the smaller ratio so the image fits both screen dimensions; e.g. a 1080x1920
            // screen and a 4000x3000 photo with orientation 6 give min(1080/3000, 1920/4000) =
            // 0.36, so 1440x1080 before rotation.
            float scaleF = Math.min(dm.widthPixels / 1.0f / (isExifRotate ? photo.getHeight() : photo.getWidth()), dm.heightPixels / 1.0f / (isExifRotate ? photo.getWidth() : photo.getHeight()));
            int optimalWidth = (int) (photo.getWidth() * scaleF);
            int optimalHeight = (int) (photo.getHeight() * scaleF);
            
            try {
                photo.loadBitmap(optimalWidth, optimalHeight);
    
                // Rotation runs after decoding, which is why the target size above is kept in the
                // unrotated orientation.
                photo.rotateBitmap();

                if (!ServiceLocator.getSettings().isBitmapStoreDisabled()) {
                    ServiceLocator.getBitmapStore().put(photo.getBitmap());
                }
            } catch (Exception e) {
                // Any exception ends with false; errorMessage keeps the last failure and is not
                // cleared by a later success.
                Logger.logException(new Exception("PhotoHolder loadSmallCopyPhoto: " + e));
                
                // kept for getErrorMessage()
                errorMessage = e.getMessage();
                
                if (EffectConstants.enabled) {
                    e.printStackTrace();
                }
                
                success = false;
            }
        }
        return success;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
}
