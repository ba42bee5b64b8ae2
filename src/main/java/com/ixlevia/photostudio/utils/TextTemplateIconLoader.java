/*
 * Renders thumbnails for text editor templates as a MiniatureLoader subclass. Each task fills a
 * new bitmap of itemSize on each side with the component background color. It then draws the raw
 * resource txt_mask_<id> through CookieRenderer, with black swapped for a fixed color. The result
 * is cached on the template and in bitmapCache, then posted to the view if the view still exists.
 * The finally block removes the id from loadingIds whether the render succeeds or throws.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.TextEditorTemplate;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.visual.components.svg.CookieRenderer;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class TextTemplateIconLoader extends MiniatureLoader {
    private static TextTemplateIconLoader instance;
    private TextTemplateRegistry templates;
    private int backgroundColor;
    private String maskFormat;

    private TextTemplateIconLoader() {
        super();
        instance = this;

        // The pattern becomes <package>:raw/txt_mask_%1$s. Template 3, for example, resolves to
        // <package>:raw/txt_mask_3, a full name that getIdentifier can parse with a null type and
        // package.
        maskFormat = ServiceLocator.getContext().getPackageName() + ":raw/txt_mask_%1$s";
        backgroundColor = ServiceLocator.getContext().getResources().getColor(R.color.component_background);

        templates = TextTemplateRegistry.getInstance();
    }

    public static TextTemplateIconLoader getInstance() {
        if (instance == null) {
            new TextTemplateIconLoader();
        }
        return instance;
    }

    @Override
    protected CacheableItem getItem(int id) {
        return templates.getTemplate(id);
    }

    @Override
    protected Runnable createLoadTask(ImageView view, int position) {
        return new MaskRenderTask(view, position);
    }

    @Override
    public void release() {
        super.release();
        instance = null;
    }

    private class MaskRenderTask implements Runnable {
        WeakReference<ImageView> viewRef;
        int templateId;
        int position;

        MaskRenderTask(ImageView view, int position) {
            this.viewRef = new WeakReference<ImageView>(view);
            // The view's id is used as the template id, so each ImageView must carry its
            // template's id.
            this.templateId = view.getId();
            this.position = position;
        }

        @Override
        public void run() {
            try {
                Bitmap bitmap = HackBitmapFactory.alloc(itemSize, itemSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(backgroundColor);

                TextEditorTemplate template = templates.getTemplate(templateId);
                // With no template for this id, the bitmap holding only the background is still
                // cached and posted.
                if (template != null) {
                    SvgCookies cookies = new SvgCookies(template.getItemId());
                    cookies.setReplaceColor(Color.BLACK, -5921371);

                    int id = ServiceLocator.getContext().getResources().getIdentifier(String.format(Locale.ENGLISH, maskFormat, Integer.toString(templateId)), null, null);
                    CookieRenderer.drawResource(ServiceLocator.getContext(), canvas, id, cookies);

                    template.cacheBitmap(bitmap);
                }

                bitmapCache.put(templateId, bitmap);

                // The weak reference keeps a queued task from holding the view alive. A null
                // result means the view is gone, so nothing is posted.
                ImageView view = viewRef.get();
                if (view != null) {
                    postBitmap(view, templateId, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // viewRef is never null here, because the constructor always sets it and only this
                // block clears it.
                viewRef.clear();
                viewRef = null;
                loadingIds.remove(Integer.valueOf(templateId));
            }
        }
    }
}
