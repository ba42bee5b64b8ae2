/*
 * Draws a list of SvgCookies entries over a pixel buffer on a worker thread. run() copies the
 * pixels into an ARGB bitmap and draws each entry in list order through drawCookies. It then reads
 * the result back into the same pixels array and hands it to the listener. Any throwable during
 * this work goes to onError instead, and no result is sent.
 */
package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.visual.components.svg.CookieRenderer;

import java.util.Vector;

public class SvgRenderTask extends AlgorithmTask {
	private Vector<SvgCookies> cookiesList;

	public SvgRenderTask(int[] pixels, ResultListener listener, int width, int height, 
			Object cookiesList) {
		
		super (pixels, listener, width, height);
		// Unchecked cast: a non-Vector argument throws ClassCastException here, while wrong
		// element types only fail when run() reads them.
		this.cookiesList = (Vector<SvgCookies>) cookiesList;
	}
	
	/**
	 * PNG entries are drawn directly, others from their resource id when it is nonzero, else from
	 * their file path. Any Exception gives false, so one failing entry does not stop the rest.
	 */
	public static boolean drawCookies(Context context, Bitmap bmp, SvgCookies cookies) {
        Canvas canvas;

		try {
            canvas = new Canvas(bmp);
			if (cookies.isPng) {
				CookieRenderer.drawCookies(context, canvas, cookies);
			} else {
				if (cookies.getResId() != 0) {
					CookieRenderer.drawResource(context, canvas, cookies.getResId(), cookies);
				} else {
					CookieRenderer.drawFile(context, canvas, cookies.getFilePath(), cookies);
				}	
			}
			
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	@Override
	public void run() {
        try {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);

            final Context applicationContext = ServiceLocator.getContext();

            for (int i = 0; i < cookiesList.size(); i++) {
                drawCookies(applicationContext, bmp, cookiesList.elementAt(i));
            }

            // Writes the drawn result back into the caller's array, so onResult receives the same
            // array the constructor was given.
            bmp.getPixels(pixels, 0, width, 0, 0, width, height);
            bmp.recycle();
        } catch (Throwable e) {
            Logger.logException(e);
            if (listener != null) {
                listener.onError(e);
            }
            return;
        }

		// Skipped if clear() ran or no listener was given.
		ResultListener resultListener = listener;
		if (resultListener != null) {
			resultListener.onResult(pixels, width, height);
		}
	}
}
