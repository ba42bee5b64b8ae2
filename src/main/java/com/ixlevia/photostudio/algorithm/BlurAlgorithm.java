/*
 * Blurs images in two ways. Static helpers blur a Bitmap and return a new one, while an instance
 * blurs its int pixel array in place and reports it to the listener. Both shrink the image, blur
 * the small copy with RenderScript's ScriptIntrinsicBlur or the native blur run through
 * NdkAlgorithm, then scale it back up, so a large visual radius costs little work. RenderScript is
 * tried first where the API level allows, and any Throwable from it falls back to the native path.
 * Every radius derivation divides by the last entry of EffectConstants.blurRadii.
 */
package com.ixlevia.photostudio.algorithm;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;

public class BlurAlgorithm extends NdkAlgorithm {
	/**
	 * Blur strength, taken from the constructor's alpha argument; zero makes applyBlur do nothing.
	 */
	private float radius;
	
	public BlurAlgorithm(int[] pixels, ResultListener listener, int width, int height, float alpha) {
		this(pixels, listener, width, height, alpha, false);
	}
	
	public BlurAlgorithm(int[] pixels, ResultListener listener, int width, int height, float alpha, boolean keepOriginal) {
		super(pixels, listener, width, height, -1, null, keepOriginal);
		this.radius = alpha;
		this.keepOriginal = keepOriginal;
	}
	
	/**
	 * Grows linearly with the short side at 8 per 1000 pixels, so a 2000x1500 image gives 12.
	 */
	private static float calcBlurScale(int w, int h) {
		return Math.min(w, h) / 1000.0f * 8.0f;
	}
	
	public static Bitmap blurBitmap(Bitmap bmp, int radius) {
		Bitmap result = null;
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				result = blurBitmapRenderScript(bmp, radius);
			} else {
				result = blurBitmapFallback(bmp, radius);
			}
		} catch (Throwable t) {
			result = blurBitmapFallback(bmp, radius);
		}
		
		return result;
	}
	
	private static Bitmap scaleBitmap(Bitmap bmp, int w, int h) {
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}
	
	/**
	 * Places the source so its centre sits on the destination's centre, then scales about that
	 * centre so the source fills the destination exactly. For 2000x1500 into 166x125, pl is 83 -
	 * 1000 = -917, so the source spans -917..1083 across, and scaling by 0.083 about x=83 maps
	 * that span onto 0..166. The pixels are drawn as opaque because hasAlpha is false.
	 */
	private static Bitmap drawScaledToBitmap(int[] pixels, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
	    final Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
	    HackBitmapFactory.hackBitmap(result);
	    
	    final float dw = (float) dstWidth;
	    final float sw = (float) srcWidth;
	    
	    final float dh = (float) dstHeight;
	    final float sh = (float) srcHeight;
	    
	    final float dcx = dw / 2.0f;
	    final float dcy = dh / 2.0f;
	    
	    final float psx = dw / sw;
	    final float psy = dh / sh;
	    
	    final float pl = dcx - sw / 2.0f;
	    final float pt = dcy - sh / 2.0f;
	    
	    final Matrix matrix = new Matrix();
	    matrix.setScale(psx, psy, dcx, dcy);
	    
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	    
	    Canvas can = new Canvas(result);
	    can.setMatrix(matrix);
	    can.drawBitmap(pixels, 0, srcWidth, pl, pt, srcWidth, srcHeight, false, paint);
	    
	    return result;
	}
	
    private static Bitmap blurBitmapFallback(Bitmap bmp, int radius) {
    	// Shrinks by 8, or by 16 once the longer side reaches 3000, so 4000x3000 becomes 250x187;
    	// the small copy is blurred natively and then scaled back to the original size.
    	float scale = 8.0f;
    	if (Math.max(bmp.getWidth(), bmp.getHeight()) >= 3000) {
    		scale = 16;
    	} else {
    		scale = 8.0f;
    	}

    	int w = (int) (bmp.getWidth() / scale);
		int h = (int) (bmp.getHeight() / scale);
		Bitmap scaledBmp = scaleBitmap(bmp, w, h);
		int pixels[] = new int[w * h];
    	scaledBmp.getPixels(pixels, 0, w, 0, 0, w, h);

		// radius/2 is integer division, so 7 and 6 both give 3 before mapping.
		float[] attrs = new float[] { CustomScrollBar.mapValue(radius/2, 103) };

		// 27 is the id of the native blur algorithm
		NdkAlgorithm algorithm = new NdkAlgorithm(pixels, null, w, h, 27, attrs);
		algorithm.run();
		
		scaledBmp.setPixels(pixels, 0, w, 0 , 0, w, h);
		algorithm.clear();
		
		Bitmap result = scaleBitmap(scaledBmp, bmp.getWidth(), bmp.getHeight());
		
		// createScaledBitmap can hand back its input when the size is unchanged, so the small copy
		// is freed only when it is a separate bitmap.
		if (result != scaledBmp) {
			HackBitmapFactory.free(scaledBmp);
		}
		
		return result;
    }

	/**
	 * Blurs pixels (w by h) in place. The target radius, calcBlurScale*radius*25, is divided by
	 * the largest blurRadii entry. If the result exceeds 25, the intrinsic's upper limit, the
	 * image is instead shrunk by the same min(w,h)*8/1000 factor (at least 1), and radius*25 over
	 * that entry is used, which gives the small copy an equivalent blur. For 2000x1500 the factor
	 * is 12 and the working size is 166x125.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static void blurRenderScript(int[] pixels, int w, int h, float radius) {
		if (EffectConstants.enabled) {
    		System.out.println("::::process blur with render script... radius: " + radius);
    	}
		
		float blurRenderScaleRadius = calcBlurScale(w, h) * radius * 25;
		float scale = 1.0f;
		float rsCalculationRadius = blurRenderScaleRadius / EffectConstants.blurRadii[EffectConstants.blurRadii.length - 1];
		
		if (rsCalculationRadius > 25) {
			scale = Math.min(w, h) * 8.0f / 1000.0f;
			if (scale < 1.0f) {
				scale = 1.0f;
			}
			
			rsCalculationRadius = radius * 25.0f / EffectConstants.blurRadii[EffectConstants.blurRadii.length - 1];
		}
		
		if (EffectConstants.enabled) {
    		System.out.println("::::processArrayRS, radius: " + rsCalculationRadius + " scale: " + scale);
    	}
		
		int scWidth = (int) (w / scale);
		int scHeight = (int) (h / scale);

		Bitmap tmp = null;
		Bitmap result = null;
		Allocation input = null;
		Allocation output = null;
		RenderScript rs = null;
		
		try {
			rs = RenderScript.create(ServiceLocator.getContext());
			Type.Builder type = new Type.Builder(rs, Element.RGBA_8888(rs));
			type.setX(scWidth);
			type.setY(scHeight);
			type.setMipmaps(false);
			type.setFaces(false);
			int usageFlags = 1;
			
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
	        	usageFlags |= Allocation.USAGE_SHARED;
	        } 
	        
	        input = Allocation.createTyped(rs, type.create(), Allocation.MipmapControl.MIPMAP_NONE, usageFlags);
	        output = Allocation.createTyped(rs, type.create(), Allocation.MipmapControl.MIPMAP_NONE, usageFlags);
	        
	        ScriptIntrinsicBlur tempBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
	        tempBlur.setRadius(rsCalculationRadius);
	        
	        tmp = drawScaledToBitmap(pixels, w, h, scWidth, scHeight);
	        input.copyFrom(tmp);
	        tempBlur.setInput(input);
	        tempBlur.forEach(output);
	        // The blurred small image overwrites tmp, which is scaled back to w by h and read into
	        // pixels, so the caller's array holds the result when this returns.
	        output.copyTo(tmp);
	        
	        result = scaleBitmap(tmp, w, h);
	        result.getPixels(pixels, 0, w, 0, 0, w, h);
		} finally {
			HackBitmapFactory.free(tmp);
	    	HackBitmapFactory.free(result);

	    	destroyAllocation(input);
	    	destroyAllocation(output);
	    	destroyScript(rs);
		}
	}
	
	/**
	 * Bitmap counterpart of blurRenderScript. It divides both sides by min(w,h)*16/1000, so
	 * 1000x750 becomes 83x62, and passes radiusMapped*25 over the largest blurRadii entry as the
	 * intrinsic radius. It returns a new full-size bitmap, and tmp and the RenderScript objects
	 * are released in finally.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Bitmap blurBitmapRenderScript(Bitmap bmp, int radius) {
    	float rsCalculationRadius = 0.0f;
    	int w = bmp.getWidth();
    	int h = bmp.getHeight();
    	float radiusMapped = CustomScrollBar.mapValue(radius/2, 103);
    	float scale = Math.min(w, h) * 16.0f / 1000.0f;
    	
    	rsCalculationRadius = radiusMapped * 25.0f / EffectConstants.blurRadii[EffectConstants.blurRadii.length - 1];
    	
    	int scWidth = (int) (w / scale);
		int scHeight = (int) (h / scale);

		Bitmap tmp = null;
		Bitmap result = null;
		Allocation input = null;
		Allocation output = null;
		RenderScript rs = null;
		
		try {
			tmp = scaleBitmap(bmp, scWidth, scHeight);
			rs = RenderScript.create(ServiceLocator.getContext());
			Type.Builder type = new Type.Builder(rs, Element.RGBA_8888(rs));
			type.setX(scWidth);
			type.setY(scHeight);
			type.setMipmaps(false);
			type.setFaces(false);
			int usageFlags = 1;
			
			
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
	        	usageFlags |= Allocation.USAGE_SHARED;
	        } 
	        
	        input = Allocation.createTyped(rs, type.create(), Allocation.MipmapControl.MIPMAP_NONE, usageFlags);
	        output = Allocation.createTyped(rs, type.create(), Allocation.MipmapControl.MIPMAP_NONE, usageFlags);
	        
	        ScriptIntrinsicBlur tempBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
	        tempBlur.setRadius(rsCalculationRadius);
	        
	        if (EffectConstants.enabled) {
	    		System.out.println("::::processBitmapRS, radius: " + rsCalculationRadius + " scale: " + scale);
	    	}
	        
	        input.copyFrom(tmp);
	        tempBlur.setInput(input);
	        tempBlur.forEach(output);
	        output.copyTo(tmp);
	        
	        result = scaleBitmap(tmp, bmp.getWidth(), bmp.getHeight());
		} finally {
			HackBitmapFactory.free(tmp);
	    	destroyAllocation(input);
	    	destroyAllocation(output);
	    	destroyScript(rs);
		}
    	
    	return result;
    }


	
	/**
	 * Uses the same radius and scale derivation as blurRenderScript. When the working size
	 * differs, the downscaled image is written into the start of the pixels array, which fits
	 * because it is smaller. It is blurred there, then scaled back up and copied over the whole
	 * array. Otherwise the array is blurred at full size.
	 */
	private static void blurNative(int[] pixels, int w, int h, float radius) {    	
    	if (EffectConstants.enabled) {
    		System.out.println("::::process blur with native code... radius: " + radius);
    	}
    	
    	// calculate scale for search radius in the NDK algorithm
    	float scale = 1.0f;
    	float calcRadius = calcBlurScale(w, h) * radius * 25;
    	calcRadius /= EffectConstants.blurRadii[EffectConstants.blurRadii.length - 1];
    	
    	// if we get greater radius than maximum - recalculate scale and calcRadius
    	if (calcRadius > 25) {
    		scale = Math.min(w, h) * 8.0f / 1000.0f;
    		scale = scale < 1.0f ? 1.0f : scale;
    		calcRadius = radius * 25.0f / EffectConstants.blurRadii[EffectConstants.blurRadii.length - 1];
    	}

    	int scWidth = (int) (w / scale);
		int scHeight = (int) (h / scale);

		NdkAlgorithm algorithm = null;
		Bitmap tmp = null;
		Bitmap result = null;

		try {
			if (scWidth != w || scHeight != h) {
				tmp = drawScaledToBitmap(pixels, w, h, scWidth, scHeight);
				tmp.getPixels(pixels, 0, scWidth, 0, 0, scWidth, scHeight);
				algorithm = new NdkAlgorithm(pixels, null, scWidth, scHeight, 27, new float[] { calcRadius }, false);
				
				algorithm.run();
				tmp.setPixels(pixels, 0, scWidth, 0 , 0, scWidth, scHeight);
				
				result = scaleBitmap(tmp, w, h);
				result.getPixels(pixels, 0, w, 0, 0, w, h);
			} else {
				algorithm = new NdkAlgorithm(pixels, null, scWidth, scHeight, 27, new float[] { calcRadius });
				algorithm.run();
			}
		} finally {
			// The native algorithm is cleared even on failure, and the null check covers an
			// exception thrown before it was built.
			if (algorithm != null) {
				algorithm.clear();
			}
			
			HackBitmapFactory.free(tmp);
			HackBitmapFactory.free(result);
		}
    }

	private static void destroyAllocation(Allocation alloc) {
		if (alloc != null) {
			alloc.destroy();
		}
	}
	
	private static void destroyScript(RenderScript rs) {
		if (rs != null) {
			rs.destroy();
		}
	}
	
	/**
	 * Runs RenderScript from KitKat on and native code before that. Any Throwable from the first
	 * attempt is logged and the native path is retried, so a RenderScript failure on a capable
	 * device still yields a blur. An exception from that retry reaches the caller.
	 */
	public void applyBlur() {
		if (radius != 0) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					blurRenderScript(pixels, width, height, radius);
				} else {
					blurNative(pixels, width, height, radius);
				} 
			} catch (Throwable t) {
				Logger.logException(t);
			
				if (EffectConstants.enabled) {
					System.out.println("::::RS blur error: " + t);
				}
				
				blurNative(pixels, width, height, radius);
			}
		}
	}

	/**
	 * With keepOriginal, the untouched pixels are first copied into buffer, which is reused when
	 * its length matches. Exceptions from the blur, or from the listener's onResult, go to
	 * onError.
	 */
	@Override
	public void run() {
		if (keepOriginal) {
			if (buffer == null || buffer.length != pixels.length) {
				buffer = new int[pixels.length];
			}
			
			System.arraycopy(pixels, 0, buffer, 0, pixels.length);
		}
		
		try {
			applyBlur();
			
			if (listener != null) {
				listener.onResult(pixels, width, height);
			}
		} catch (Throwable t) {
			if (listener != null) {
				listener.onError(t);
			}
		}
	}
}
