/*
 * Fills ImageViews with gradient thumbnails, drawing each gradient on one worker thread and
 * setting the result on the main thread. display shows a bitmap from bitmapCache at once.
 * Otherwise it records the view's wanted id in pendingViews, shows a placeholder and queues a
 * request. Results are checked against pendingViews again before being shown, so a view rebound to
 * another texture does not get the old bitmap. busy keeps one generated bitmap in flight: the
 * worker waits until the main-thread callback has cached it and cleared the flag.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.backgroundbuilder.GradientBuilder;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.GradientTexture;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

public class ThumbnailLoader implements Runnable {
	private static class LoadRequest {
		public Integer textureId;
		public ImageView view;
		
		public LoadRequest(CacheableItem texture, ImageView view) {
			this.textureId = texture.getItemId();
			this.view = view;
		}
	}
	
	private static ThumbnailLoader instance;
	private Vector<LoadRequest> requests;
	private Thread worker;
	private int initialSize;
	private int width;
	private Bitmap emptyBitmap;
	private Handler mainHandler;
	private Hashtable<Integer, Bitmap> bitmapCache;
	/**
	 * Weak keys let views that are otherwise unreferenced drop out; the map is synchronized
	 * because the worker and the main thread both use it.
	 */
	private Map<ImageView, Integer> pendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Integer>());
	private boolean stopped = false;
	private boolean busy = false;
	private int bgWidth;
	private int bgHeight;
	
	private LoadRequest currentRequest;
	
	public static ThumbnailLoader getInstance() {
		if (instance == null)
			new ThumbnailLoader();
		
		return instance;
	}
	
	private ThumbnailLoader() {
		instance = this;
		initialSize = ServiceLocator.getMiniatureSize();
		width = initialSize;
		emptyBitmap = BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), R.drawable.pic_empty);
		// Thumbnails are drawn square at the miniature size.
		bgWidth = bgHeight = width;

		requests = new Vector<LoadRequest>();
		worker = new Thread(this);
		worker.start();
		bitmapCache = new Hashtable<Integer, Bitmap>();
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * A busy worker is not woken here; it sees this request once the main-thread callback notifies
	 * it.
	 */
	private void enqueue(CacheableItem texture, ImageView view) {
		LoadRequest request = new LoadRequest(texture, view);
		requests.addElement(request);
		
		synchronized(this) {
			if (!busy)
				notify();
		}
	}
	
	/**
	 * textureId must name a texture GradientTextureCache holds, because the queued request reads
	 * its id.
	 */
	public void display(int textureId, ImageView view) {
		
		if (bitmapCache.containsKey(textureId)) {
			pendingViews.remove(view);
			view.setImageBitmap(bitmapCache.get(textureId));
			view.setScaleType(ScaleType.FIT_XY);
		} else {
			GradientTexture texture = GradientTextureCache.getInstance().getTexture(textureId);
			// A view already waiting for this same texture is not queued again; a view rebound to
			// another texture records the new id and is queued again.
			Integer pendingId = pendingViews.get(view);
			if (pendingId == null || pendingId.intValue() != textureId) {
				pendingViews.put(view, textureId);
				view.setImageBitmap(emptyBitmap);
				view.setScaleType(ScaleType.CENTER);
				enqueue(texture, view);
			}
		}
	}
	
	@Override
	public void run() {
		busy = false;
		while (!stopped) {
			// busy stays set until the main thread has shown the generated bitmap
			synchronized(this) {
				while (requests.size() == 0 || busy) {
					try {
						wait();
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
			
			if (stopped)
				return;
			
			currentRequest = requests.elementAt(0);
			requests.removeElementAt(0);
			
		    final GradientTexture texture = GradientTextureCache.getInstance().getTexture(currentRequest.textureId);
		    
	    	// A cached bitmap only needs a main-thread post, and busy stays false, so the worker
	    	// goes straight to the next request.
	    	if (texture != null && texture.isCached()) {
				final ImageView view = currentRequest.view;
				final Integer requestedId = currentRequest.textureId;
	    		mainHandler.post(new Runnable() {
	    			public void run() {
	    				if (!requestedId.equals(pendingViews.get(view)))
	    					return;
	    				pendingViews.remove(view);
					    	Bitmap tmpBitmap = texture.getBitmap();
					    	if (tmpBitmap != null) {
						    	HackBitmapFactory.hackBitmap(tmpBitmap);
						    	view.setImageBitmap(tmpBitmap);
						    	view.setScaleType(ScaleType.FIT_XY);
						    	view.invalidate();
						    	bitmapCache.put(texture.getItemId(), tmpBitmap);
					    	}
	    			}
	    		});
	    		
	    	} else {
		    	busy = true;
		    	
		    	if (stopped)
		    		return;
		    	
				final Bitmap bitmap = GradientBuilder.createGradientBitmap(bgWidth, bgHeight, texture.getGradient(), null);
				final Integer pendingTextureId = pendingViews.get(currentRequest.view);
				final ImageView view = currentRequest.view;
				
				// Only posted if the view still waits for this same texture. Otherwise the bitmap
				// is dropped and busy is cleared here.
				if (pendingTextureId != null && pendingTextureId.equals(currentRequest.textureId)) {
		    		mainHandler.post(new Runnable() {
		    			public void run() {
		    				// currentRequest is read before busy is cleared below; while busy is
		    				// set, the worker stays in its wait loop and cannot replace it.
		    				CacheableItem texture = GradientTextureCache.getInstance().getTexture(currentRequest.textureId);
		    				texture.cacheBitmap(bitmap);
		    				if (currentRequest.textureId.equals(pendingViews.get(view))) {
		    				pendingViews.remove(view);
			                int width = view.getWidth();
			                view.setImageBitmap(bitmap);
			            	view.setScaleType(ScaleType.FIT_XY);
			                view.invalidate();
		    				}
			            	busy = false;
	    		    		bitmapCache.put(texture.getItemId(), bitmap);
		    				synchronized(ThumbnailLoader.this) {
		    					ThumbnailLoader.this.notify();
		    				}
		    			}
		    		});
				} else {
					busy = false;
				}
	    	}
		}
	}
}
