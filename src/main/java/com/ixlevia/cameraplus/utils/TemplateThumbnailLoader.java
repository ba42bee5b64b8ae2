/*
 * Turns template cookies into preview bitmaps and shows them in ImageViews. showThumbnail looks
 * first in the bitmap map, then in a bitmap held by the template's miniature. Otherwise it queues
 * a ThumbnailTask, and pendingIds keeps the same id from being queued twice. The task draws a
 * sticker or a text cookie into a thumbnail-sized bitmap, stores it in the map and the miniature,
 * and posts to the main-thread handler, which puts it on the view if the view still exists. Text
 * is drawn with one shared TextEditorComponent that never appears on screen, and only the single
 * worker thread draws with it.
 */
package com.ixlevia.cameraplus.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TemplateMiniature;
import com.ixlevia.cameraplus.data.TextCookieExt;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.svg.CookieRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Renders template previews on a single background thread and caches them by template id. The map
 * and the pending list are shared with that thread through synchronized wrappers.
 */
public final class TemplateThumbnailLoader {
    private static final TemplateThumbnailLoader instance = new TemplateThumbnailLoader();

    private TextEditorComponent canvasEditor;
    private ThreadPoolExecutor executor;

    /**
     * Runs on the main thread. It reads the bitmap from the map when the message arrives, so if
     * removeBitmap ran in between, the view is given null.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ThumbnailResult result = (ThumbnailResult) msg.obj;
            // The view is null when the task's weak reference was already cleared.
            if (result == null || result.view == null) return;

            ImageView view = result.view;
            view.setScaleType(ImageView.ScaleType.FIT_START);
            view.setImageBitmap(bitmapCache.get(result.templateId));
        }
    };

    private Map<UUID, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<UUID, Bitmap>());
    /**
     * Holds ids that are queued or running. Each one is removed in ThumbnailTask.run's finally
     * block.
     */
    private List<UUID> pendingIds = Collections.synchronizedList(new ArrayList<UUID>());

    private int thumbnailWidth, thumbnailHeight;
    private float textSize;

    public static TemplateThumbnailLoader getInstance() {
        return instance;
    }

    private TemplateThumbnailLoader() {
        executor = createExecutor();

        Resources res = CameraApplication.getInstance().getResources();
        thumbnailHeight = res.getDimensionPixelSize(R.dimen.template_height);
        // With template_height 100 px, control size 30 and padding 10, the thumbnail is 2 * 100 -
        // 30 - 10 = 160 px wide, and textSize is 10.
        thumbnailWidth = 2 * thumbnailHeight - res.getDimensionPixelSize(R.dimen.template_control_size) -
                res.getDimensionPixelSize(R.dimen.template_control_padding);

        textSize = thumbnailHeight * 0.1F;

        // Both bounds are the thumbnail rectangle, so text layout and fitting are measured against
        // the preview size.
        canvasEditor = new TextEditorComponent(CameraApplication.getInstance(), new TextEditorComponent.ContainerBoundsProvider() {
            @Override
            public Rect getContainerBounds() {
                return new Rect(0, 0, thumbnailWidth, thumbnailHeight);
            }

            @Override
            public Rect getContainerDefaultBounds() {
                return new Rect(0, 0, thumbnailWidth, thumbnailHeight);
            }
        }, 0, false, false);

        // No callback, not active, no border and no free mode: the component is used only to draw.
        canvasEditor.setEditorListener((EditorCallback) null);
        canvasEditor.setActive(false);
        canvasEditor.setBorderVisible(false);
        canvasEditor.setFreeMode(false);
    }

    private void postResult(ThumbnailResult result) {
        handler.obtainMessage(0, result).sendToTarget();
    }

    private ThreadPoolExecutor createExecutor() {
        int count = 1;
        // One core thread, one maximum thread and an unbounded queue, so tasks run one at a time
        // in the order they were sent.
        return new ThreadPoolExecutor(count, count, 0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void showThumbnail(ImageView view, UUID templateId) {
        Bitmap cached = bitmapCache.get(templateId);
        if (cached != null) {
            view.setImageBitmap(cached);
        } else {
            // try compute new bitmap
            TemplateMiniatureCache miniatures = TemplateMiniatureCache.getInstance();
            TemplateMiniature miniature = miniatures.getMiniature(templateId);
            // With no miniature the method returns, and the view keeps whatever image it had.
            if (miniature == null) {
                return;
            }

            boolean needCompute = true;
            if (miniature.isCached()) {
                Bitmap bitmap = miniature.getBitmap();
                if (bitmap != null) {
                    HackBitmapFactory.hackBitmap(bitmap);

                    view.setImageBitmap(bitmap);
                    // Copied into the map so the next call for this id takes the fast path.
                    bitmapCache.put(templateId, bitmap);

                    needCompute = false;
                }
            }

            // A second request for an id that is still pending is not queued, so only the view
            // from the first request gets the posted result.
            if (needCompute && !pendingIds.contains(templateId)) {
                pendingIds.add(templateId);
                executor.execute(new ThumbnailTask(view, templateId));
            }
        }
    }

    /**
     * Called by TemplateMiniatureCache when a cookie is added or replaced.
     */
    public void removeBitmap(UUID templateId) {
        bitmapCache.remove(templateId);
    }

    private static class ThumbnailResult {
        ImageView view;
        UUID templateId;

        ThumbnailResult(ImageView view, UUID templateId) {
            this.view = view;
            this.templateId = templateId;
        }
    }

    private class ThumbnailTask implements Runnable {
        /**
         * A weak reference, so a queued task does not keep the view alive.
         */
        WeakReference<ImageView> viewRef;
        UUID templateId;

        ThumbnailTask(ImageView view, UUID templateId) {
            this.viewRef = new WeakReference<>(view);
            this.templateId = templateId;
        }

        /**
         * Renders a copy of the cookie so the offsets for the preview do not change the stored
         * template. If drawing fails, the bitmap is freed and null is returned.
         */
        private Bitmap renderSticker(TemplateCookie templateCookie) {
            CameraApplication app = CameraApplication.getInstance();
            StickerCookieExt cookie = new StickerCookieExt(((StickerCookieExt) templateCookie));
            cookie.setDiff(0.8F);
            cookie.setLeftOffset(0.05F);
            cookie.setTopOffset(-0.05F);

            Bitmap tmpBitmap = HackBitmapFactory.alloc(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas(tmpBitmap);

            int stickerId = cookie.getId();
            // PNG stickers are drawn from the cookie itself. Other stickers are drawn either from
            // a built-in resource or from a file on disk, chosen by ClipartPackManager.isResource
            // on the sticker id.
            if (cookie.isPng) {
                try {
                    CookieRenderer.drawCookies(app, tmpCanvas, cookie);
                } catch (NullPointerException e) {
                    HackBitmapFactory.free(tmpBitmap);
                    return null;
                }
            } else {
                if (ClipartPackManager.isResource(stickerId)) {
                    CookieRenderer.drawResource(app, tmpCanvas, cookie.getResId(), cookie);
                } else {
                    try {
                        CookieRenderer.drawFile(app, tmpCanvas, cookie.getFilePath(), cookie);
                    } catch (Exception e) {
                        HackBitmapFactory.free(tmpBitmap);
                        return null;
                    }
                }
            }

            return tmpBitmap;
        }

        /**
         * Wraps text into at most three lines of about 10 characters and adds "..." when it runs
         * out of lines. Example: "hello world again more" becomes "hello world\nagain more ".
         * After "world" the count reaches 10, which uses up one line and starts a new one.
         */
        private String ellipsize(String in) {
            int limit = 10;
            int maxLines = 3;

            String[] tokens = in.split(" ");
            int currLen = 0, lines = maxLines;
            StringBuilder tmp = new StringBuilder();

            for (String token : tokens) {
                // A token longer than the limit is split into pieces: the first 10 characters go
                // through, and the 11th is appended before the break, so each full piece is 11
                // characters. A newline inside the token is dropped but forces a break.
                if (token.length() > limit) {
                    for (char c : token.toCharArray()) {
                        if (c != '\n') {
                            tmp.append(c);
                        }

                        if (c != '\n') {
                            if (currLen++ < limit) {
                                continue;
                            }
                        }

                        if (--lines < 1) {
                            // stop iterate tokens
                            return tmp.append("...").toString();
                        }
                        tmp.append("\n");
                        currLen = 0;
                    }
                } else {
                    // Only a token that is exactly a newline counts as an explicit line break. It
                    // resets the count and uses up a line.
                    if (token.equals("\n")) {
                        if (--lines < 1) {
                            // stop iterate tokens
                            return tmp.append("...").toString();
                        }
                        currLen = 0;
                    }
                    tmp.append(token);
                    currLen += token.length();
                }

                boolean needNewLine = false;
                // Each break lowers lines from 3. The break that would bring it to 0 instead
                // appends "..." and stops.
                if (currLen >= limit) {
                    if (--lines < 1) {
                        tmp.append("...");
                        // stop iterate tokens
                        break;
                    }
                    needNewLine = true;
                    currLen = 0;
                }

                tmp.append(needNewLine ? "\n" : " ");
            }

            return tmp.toString();
        }

        /**
         * Sets up the shared editor from the cookie step by step. Container bounds are refreshed
         * before and after the cookie is applied and the rotation is reset, and the text is fitted
         * to that container. Only then is the size adjusted and the text centred.
         */
        private Bitmap renderText(TemplateCookie templateCookie) {
            TextCookieExt cookie = (TextCookieExt) templateCookie;

            Bitmap tmpBitmap = HackBitmapFactory.alloc(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas = new Canvas(tmpBitmap);

            // truncated preview, not used below
            StringBuilder toDraw = new StringBuilder();
            int count = 0;

            for (char c : cookie.getText().toCharArray()) {
                toDraw.append(c);
                if (count++ >= 10) {
                    toDraw.append("...");
                    break;
                }
            }

            canvasEditor.setTextValue(ellipsize(cookie.getText()));

            canvasEditor.updateContainerBounds();

            canvasEditor.applyCookie(cookie, false);
            canvasEditor.setVerticalText(false, false);
            // The outline is turned on only when the cookie has a shadow radius above zero.
            canvasEditor.setHasOutline(cookie.getShadowRadius() > 0);

            canvasEditor.setRotationAngle(0);

            canvasEditor.updateContainerBounds();

            canvasEditor.fitTextToContainer();

            // A speech-bubble shape is shrunk by the smaller of the width and height ratios.
            // Example: a 320 x 80 bubble in a 160 x 100 thumbnail gives ratio 0.5, so a scale of
            // 100 percent becomes 50. Other shapes are simply fitted to textSize.
            if (cookie.getDrawType() == DrawFigureBgHelper.DrawType.SVG) {
                // check sizes
                RectF bubbleBounds = canvasEditor.getBubbleBounds();
                float ratio = 1;

                if (bubbleBounds.width() > thumbnailWidth) {
                    ratio = thumbnailWidth / bubbleBounds.width();
                }
                if (bubbleBounds.height() > thumbnailHeight) {
                    ratio = Math.min(ratio, thumbnailHeight / bubbleBounds.height());
                }

                if (ratio < 1) {
                    canvasEditor.fitTextToWidth();
                    canvasEditor.setScalePercent((int) (canvasEditor.getTextScalePercent() * ratio));
                }
            } else {
                canvasEditor.fitTextSize(textSize, 0);
            }

            canvasEditor.alignToContainerCenter();
            canvasEditor.centerHorizontally();

            canvasEditor.updateFillTexture();
            canvasEditor.updateBorderTexture();

            canvasEditor.draw(tmpCanvas);

            return tmpBitmap;
        }

        @Override
        public void run() {
            try {
                TemplateCookie cookie = TemplateCookieStore.getInstance().getCookie(templateId);

                // The cookie was removed before the task ran, so nothing is drawn or cached.
                if (cookie == null) {
                    // cancel task
                    return;
                }

                Bitmap tmpBitmap;
                if (cookie.getType() == TemplateCookie.Type.STICKER) {
                    tmpBitmap = renderSticker(cookie);
                } else {
                    tmpBitmap = renderText(cookie);
                }

                // Null means drawing the sticker failed and its bitmap was already freed.
                if (tmpBitmap == null) {
                    return;
                }

                bitmapCache.put(templateId, tmpBitmap);
                // Also stored in the miniature, which showThumbnail checks when the map has no
                // entry.
                TemplateMiniatureCache.getInstance().getMiniature(templateId).cacheBitmap(tmpBitmap);

                ImageView viewReference = viewRef.get();

                // The view may be null here; the handler then ignores the message.
                postResult(new ThumbnailResult(viewReference, templateId));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including the early returns, so the id can be requested
                // again.
                pendingIds.remove(templateId);
                viewRef.clear();
                viewRef = null;
            }
        }
    }
}
