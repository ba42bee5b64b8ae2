/*
 * Builds square thumbnails of textures for image views, as a lazily created singleton on the
 * MiniatureLoader task scheme. Each task takes the texture id from its ImageView's view id. It
 * decodes a sampled bitmap from a pack file, a drawable, or a file or archive stream, then centres
 * it on an itemSize square. Custom textures are rotated by their EXIF data. The result is cached
 * in the Texture and in bitmapCache before it is posted to the view. release clears the instance,
 * so the next getInstance builds a new one and reads the name format again.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.ImageView;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class TextureMiniLoader extends MiniatureLoader {
    private static TextureMiniLoader INSTANCE;
    private String resourceFormat;

    /**
     * The constructor stores itself in INSTANCE, so getInstance can discard the result of new.
     */
    private TextureMiniLoader() {
        INSTANCE = this;
        resourceFormat = TextureManager.getInstance().getResourceNameFormat(ServiceLocator.getContext());
    }

    public static TextureMiniLoader getInstance() {
        if (INSTANCE == null)
            new TextureMiniLoader();
        return INSTANCE;
    }

    @Override
    protected CacheableItem getItem(int id) {
        return TextureManager.getInstance().getTexture(id);
    }

    @Override
    protected Runnable createLoadTask(ImageView imageView, int position) {
        return new MiniatureTask(imageView, position);
    }

    private class MiniatureTask implements Runnable  {
        /**
         * The view's id doubles as the texture id throughout the task.
         */
        int viewId;
        /**
         * Held weakly so that a queued task does not keep the view alive.
         */
        WeakReference<ImageView> viewRef;
        int position;

        MiniatureTask(ImageView imageView, int position) {
            viewId = imageView.getId();
            this.position = position;
            viewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void run() {
            // Thread.interrupted also clears the flag. A cancelled task skips its work, but the
            // finally block is not reached here.
            if (Thread.interrupted()) {
                return;
            }

            try {
                Texture texture = TextureManager.getInstance().getTexture(viewId);
                if (texture == null) {
                    return;
                }

                // The square is made up front, so a blank tile is still cached and posted when
                // decoding yields nothing.
                Bitmap mini2 = HackBitmapFactory.alloc(itemSize, itemSize, Bitmap.Config.RGB_565);
                boolean isFile = TextureManager.getInstance().isTextureFilePresent(viewId);
                Bitmap mini1 = null;
                int rotation = 0;
                if (isFile) {
                    mini1 = TextureManager.getInstance().
                            loadTextureBitmap(viewId, itemSize, itemSize);
                } else {
                    int drawable = resources.getIdentifier
                            (String.format(Locale.ENGLISH, resourceFormat, Integer.toString(viewId)), null, null);
                    // A texture with neither a path nor an archive comes from the drawable
                    // resource; otherwise it is read as a stream.
                    if (texture.getPath() == null && texture.getArchive() == null) {
                        mini1 = BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), drawable, BitmapUtils.getSampledOptionsForResource(drawable, itemSize, itemSize));
                    }
                    else {
                        InputStream inputStream = FileIOTools.openStream(ServiceLocator.getContext(), texture.getPath(), texture.getArchive());
                        if (inputStream != null) {
                            try {
                                mini1 = BitmapFactory.decodeStream(inputStream, null, BitmapUtils.getSampledOptionsForFile(texture.getPath(), itemSize, itemSize));
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
                }
                Canvas canvas = new Canvas(mini2);

                if (mini1 != null) {
                    if (mini1.getWidth() != itemSize || mini1.getHeight() != itemSize) {
                        mini1 = BitmapUtils.scaleToMinSide(mini1, itemSize);
                    }
                    if (TextureManager.isCustomTexture(viewId)) {
                        PhotoPath photoPath = PhotoPath.create(texture.getPath(), texture.getArchive());
                        rotation = ExifHelper.getRotationInfo(photoPath).getRotation();
                    }
                    // Centring offsets can be negative, which crops the overflow. For example,
                    // itemSize 100 with a 150 by 100 source gives dltaX -25 and dltaY 0.
                    int dltaX = (mini2.getWidth() - mini1.getWidth()) >> 1;
                    int dltaY = (mini2.getHeight() - mini1.getHeight()) >> 1;
                    canvas.save();
                    canvas.rotate(rotation, mini2.getWidth() >> 1, mini2.getHeight() >> 1);
                    canvas.drawBitmap(mini1, dltaX, dltaY, textPaint);
                    canvas.restore();
                    // The decoded source is recycled once it has been drawn into the square.
                    mini1.recycle();
                }

                texture.cacheBitmap(mini2);
                bitmapCache.put(viewId, mini2);

                ImageView imageView = viewRef.get();
                postBitmap(imageView, viewId, position);
            }
            catch (Exception e) {
                Log.e("TexturesMiniLoader", "Unable to create miniature " + e);
            } finally {
                // This runs after early returns and failures too, so the id leaves loadingIds and
                // can be requested again.
                if (viewRef != null) {
                    viewRef.clear();
                    viewRef = null;
                }
                loadingIds.remove(Integer.valueOf(viewId));
            }
        }
    }

    @Override
    public void release() {
        super.release();
        INSTANCE = null;
    }
}
