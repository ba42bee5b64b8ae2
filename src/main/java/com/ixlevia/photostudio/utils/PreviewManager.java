/*
 * Renders clipart icons into bitmaps for lists. A lazily created singleton prepares border, glow
 * and color settings for plain default stickers when a cached flag is on. For each requested view,
 * an IconLoadTask treats the view id as the clipart id, draws it with renderClipart, stores the
 * bitmap on the clipart and in the shared cache, and posts it back. Clipart lookups go through
 * ClipartPackManager, so its table must already hold the ids being shown.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.visual.components.svg.CookieRenderer;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PreviewManager extends MiniatureLoader {

	private int clipartColor;
	private int backgroundColor;
	private Map<Integer, SvgCookies> svgCookies;
	
	private static PreviewManager instance;
		
	/**
	 * Assigns instance before the rest of the constructor runs, so getInstance calls made during
	 * construction get this object instead of building a second one.
	 */
	private PreviewManager()  {
		instance = this;
		itemSize = ServiceLocator.getContext().getResources().getDimensionPixelSize(R.dimen.cliparts_icon_size);
		bitmapCache = new Hashtable<Integer, Bitmap>();
		
		clipartColor = resources.getColor(R.color.clipart_color);
		backgroundColor = resources.getColor(R.color.clipart_background_color);
		svgCookies = new HashMap<Integer, SvgCookies>();
		
		// Runs only for ids 0 to getClipartCount()-1 that are not colored, so colored stickers
		// keep the default path in renderClipart.
		if (ServiceLocator.getResourceLoader().isCachedTrue("DEFAULT_STICKERS_ARE_COLORED")) {
			 for (int i = 0; i < ClipartPackManager.getInstance().getClipartCount(); i++) {
				 if (ClipartPackManager.isColored(i))
					 continue;

				 // generate is called once per sticker. The map must contain every key read below
				 // except the two glow keys, or unboxing a missing value throws
				 // NullPointerException.
				 Map<String, Integer> params = ServiceLocator.getSettings().generate(backgroundColor);	
				 SvgCookies cookies = new SvgCookies(i);
				 int borderSize = params.get("BORDER_SIZE");
				 int borderColor = params.get("BORDER_COLOR");
				 int replaceColor = params.get("STICKER_BACKGROND_COLOR");
				 // A progress of 30 becomes a glow size of 0.3f.
				 float glowOffsetPercent = (float)params.get("STICKER_GLOW_SIZE_PROGRESS") / 100f;
				 
				 if (params.containsKey("STICKER_GLOW_COLOR")) {
					 Integer glowColor = params.get("STICKER_GLOW_COLOR");
					 Integer alphaGlowColor = params.get("STICKER_GLOW_ALPHA");
					 cookies.setGlowColor(glowColor);
					 cookies.setGlowAlpha(alphaGlowColor);
				 }
				 
				 cookies.setBorder(borderColor, borderSize);
				 cookies.setReplaceColor(Color.BLACK, replaceColor);
				 cookies.setGlowSize(glowOffsetPercent);
				 // With X and Y at 0.5, each offset is (1 - 0.5) / 2 = 0.25, which centers the
				 // sticker on both axes.
				 cookies.setX(0.5F);
				 cookies.setY(0.5F);
				 cookies.setLeftOffset((1 - cookies.getX()) / 2);
				 cookies.setTopOffset((1 - cookies.getY()) / 2);
				 
				 svgCookies.put(i, cookies);
			 }
		 }
	}
	
	public static PreviewManager getInstance()  {
		if (instance == null)
			instance = new PreviewManager();
		
		return instance;
	}
	
	@Override
	protected CacheableItem getItem(int id) {
		return ClipartPackManager.getInstance().getClipart(id);
	}
	
	/**
	 * Fills the whole bitmap with backColor, then draws the clipart. If the PNG or file cannot be
	 * drawn, the bitmap goes to HackBitmapFactory.free and a RuntimeException is thrown.
	 */
	public void renderClipart(Bitmap bitmap, int clipartId, int backColor, Paint textPaint) {
		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backColor);
		
		// The clipart must already be loaded; a missing id makes ce null, and the isPng call
		// throws.
		final Clipart ce = ClipartPackManager.getInstance().getClipart(clipartId);
		SvgCookies cookies = new SvgCookies(clipartId);
		cookies.setReplaceColor(Color.BLACK, clipartColor);
		
		if (ce.isPng()) {
            cookies.setFilePath(ce.getFullPath());
            // For PNG cliparts, the pack id is passed in as the resource id.
            cookies.setResId(ce.getPackId());
            
            try {
				CookieRenderer.drawCookiesScaled(ServiceLocator.getContext(), canvas, cookies, true);
			} catch (Exception e) {
				if (EffectConstants.enabled) System.out.println("::::Error: " + e);
				
				HackBitmapFactory.free(bitmap);
				throw new RuntimeException(e);
			}
		} else {
			if(ClipartPackManager.isResource(clipartId)) {
				SvgCookies c = svgCookies.get(clipartId);
				if (c != null) {
					// The prepared style is copied but the position is reset to 0, so the icon is
					// drawn without the centering set up in the constructor.
					cookies.copyFrom(c);
					cookies.setX(0);
					cookies.setY(0);
					cookies.setLeftOffset(0);
					cookies.setTopOffset(0);
				} else {
					// Colored resources without a prepared style have black replaced by the fixed
					// 0xFFFDECDF; others get the theme's clipart color.
					cookies.setReplaceColor(Color.BLACK, ClipartPackManager.isColored(clipartId) ? 0xFFFDECDF : clipartColor);
				}
				CookieRenderer.drawResource(ServiceLocator.getContext(), canvas, ce.getPackId(), cookies);
			} else {
				try {
					CookieRenderer.drawFile(ServiceLocator.getContext(), canvas, ce.getFullPath(), cookies);
				} catch (Exception e) {
					HackBitmapFactory.free(bitmap);
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	public SvgCookies getCookies(int clipartId) {
		return svgCookies.get(clipartId);
	}
	
	@Override
	protected Runnable createLoadTask(ImageView imageView, int position) {
		return new IconLoadTask(imageView, position);
	}
	
	//Miniature load task to load it asynchronously and cache it.
	private class IconLoadTask implements Runnable {
		int viewId;
		int position;
		WeakReference<ImageView> viewRef;
		
		IconLoadTask(ImageView pic, int pos) {
			// The view id is used as the clipart id for rendering and caching.
			viewId = pic.getId();
			position = pos;
			viewRef = new WeakReference<ImageView>(pic);
		}
		
		@Override
		public void run()  {
	    	//is interrupted just after start
	    	if (Thread.interrupted())
	    		return;

	    	try {
				ImageView pic = viewRef.get();
				// RGB_565 has no alpha channel, which is why renderClipart fills the whole bitmap
				// with the background first.
				Bitmap bitmap = HackBitmapFactory.alloc(itemSize, itemSize, Bitmap.Config.RGB_565);
				renderClipart(bitmap, viewId, backgroundColor, textPaint);
				//storing bitmap in the cache
				ClipartPackManager.getInstance().getClipart(viewId).cacheBitmap(bitmap);
				
				bitmapCache.put(viewId, bitmap);
				postBitmap(pic, viewId, position);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		if (viewRef != null) {
	    			viewRef.clear();
	    			viewRef = null;
	    		}
	    		// Runs even when rendering fails, so the id can be requested again later.
	    		loadingIds.remove(Integer.valueOf(viewId));
	    	}		
	    }
		
		
	}
	
	@Override
	public void release() {
		super.release();
		
		// After the base release, a fresh executor is created so later load tasks still have one
		// to run on.
		executor = createExecutor();
	}
	
	public int getIconSize() {
		return itemSize;
	}
}
