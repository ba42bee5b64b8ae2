package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.DebugConfig;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.Logger;

import java.util.Locale;

public class NDKBridge {
	
	static {
		// Every native method below needs this library; if loading fails, the class cannot
		// initialize.
		System.loadLibrary("psndk");
	}

	int applyFilterWithTiming(int[] inPixels, int[] outPixels, int w, int h,
			int filterId, float[] args, boolean mask, boolean isJpegMaskCreated) {
		// The timestamp is read and discarded, so debug mode changes nothing here.
		if (DebugConfig.enabled) {
			System.currentTimeMillis();
		}

		return applyFilterToPixels(inPixels, outPixels, w, h, filterId, args, mask, isJpegMaskCreated);
	}

	public void applyFilter(Bitmap argbImage, Context context,
			int FilterId, float[] args) {
		
		final int w = argbImage.getWidth();
		final int h = argbImage.getHeight();

		applyFilterToBitmap(context, (Bitmap)argbImage, w, h, FilterId, args);
	}
	
	private native int applyFilterToPixels(int[] inputPixels, int[] outputPixels,
			int w, int h, int FilterId, float[] args, boolean saveAlpha, boolean isJpegMaskCreated);
	
	private native void applyFilterToBitmap(Context context, Bitmap bitmap,
			int w, int h, int FilterId, float[] args);

	private native void nativeCreatePalette(int[] inputPixels, int inputWidth, int inputHeight, int maximumColorCount);

	public void createPalette(int[] inputPixels, int inputWidth, int inputHeight, int maximumColorCount) {
		nativeCreatePalette(inputPixels, inputWidth, inputHeight, maximumColorCount);
	}
	
	private native void nativeSetAlphaMaskToJPEGMask(Bitmap bitmap, int[]alphaMask, boolean removeColor);
	
	private native void nativeSetBitmapAlpha(Bitmap bitmap, int mask);
	
	private native void nativeSetJPEGMaskToAlphaMask(Bitmap bitmap, int[] jpegMask, int jw, int jh, boolean removeColor);

    public static Context getApplicationContext() {
        return ServiceLocator.getContext();
    }

	public void setJPEGMaskToAlphaMask(Bitmap bitmap, int[] jpegMask, int jw, int jh, boolean removeColor) {
		nativeSetJPEGMaskToAlphaMask(bitmap, jpegMask, jw, jh, removeColor);
	}
	
	public void setBitmapAlpha(Bitmap bitmap, int mask) {
		nativeSetBitmapAlpha(bitmap, mask);
	}

	public void setAlphaMaskToJPEGMask(Bitmap bitmap, int[]alphaMask, boolean removeColor) {
		nativeSetAlphaMaskToJPEGMask(bitmap, alphaMask, removeColor);
	}

	public void invertPNGMask(int[] pixels, int w, int h) {
		nativeInvertPNGMask(pixels, w, h);
	}

	public void invertPNGMask(Bitmap bitmap) {
		nativeInvertPNGMaskBitmap(bitmap);
	}

	private native void nativeInvertPNGMask(int[]alphaMask, int w, int h);
	
	private native void nativeInvertPNGMaskBitmap(Bitmap bitmap);

	/**
	 * Path "fs:name" is read from the app data directory. Any other path must end in a
	 * four-character extension such as ".png" and is looked up by name as a drawable. Negative w
	 * or h select aspect modes. Returns null on any error or OOM.
	 */
	public Bitmap loadBitmap(String path, int w, int h, boolean stretch) {

		if (DebugConfig.enabled) {
			System.out.println("::::NDKBridge.loadBitmap()...");
			System.out.println("::::path: " + path);
			System.out.println("::::Stretch: " + stretch);
			System.out.println("::::w: " + w);
			System.out.println("::::h: " + h);
		}

		boolean file = path.contains("fs:");

        Context resources = getApplicationContext();
		
		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		try {
			Bitmap bmp = null;
			
			String fPath = null;
			String prefix = null;
            Resources res = null;
            int resourceId = 0;
            if (file == true) {
                prefix = FileIOTools.getDataDir(resources);
                fPath = prefix + path.substring(3);
            } else {
                // Cuts the last four characters, e.g. "frame.png" becomes the resource name
                // "frame".
                String name = path.substring(0, path.length() - 4);
                res = resources.getResources();
				resourceId = res.getIdentifier(name, "drawable", getApplicationContext().getPackageName());
            }
			
			// Only targets under 400 px each way use the bounds pass and subsampling; larger ones
			// decode at full size.
			if (Math.abs(w) < 400 && Math.abs(h) < 400) {
				// small targets: read the bounds first and decode with a sample size
				bo.inJustDecodeBounds = true;
				if (file == true) {
					BitmapFactory.decodeFile(fPath, bo);
				} else {
					BitmapFactory.decodeResource(res, resourceId, bo);
				}
				int ow = bo.outWidth;
				int oh = bo.outHeight;
				// Integer ratio of source to target, e.g. 1200x900 to 300x300 gives max(4, 3) = 4.
				// A -1 target gives a negative value, which the decoder treats like 1.
				int sampleSize = w != 0 && h != 0 ? Math.max(ow / w, oh / h) : 1;
				bo.inJustDecodeBounds = false;
				bo.inSampleSize = sampleSize;
				
				if (file == true) {
					bmp = BitmapFactory.decodeFile(fPath, bo);
				} else {
					bmp = BitmapFactory.decodeResource(res, resourceId, bo);
				}
				
				if (bmp == null) {
					throw new NullPointerException("Decoding small bitmap return null");
				}
				
				int bw = bmp.getWidth();
				int bh = bmp.getHeight();
				if (bw == 0 || bh == 0) {
					throw new IllegalArgumentException("bw or bh is 0");
				}
				
				int tw;
				int th;
				// w == -1 keeps the aspect ratio from height; h == -1 keeps it from width. Any
				// other negative h scales height by w / -h. The ratios use the original bounds,
				// not the subsampled size.
				if (w == -1) {
					tw = (int)(((float)h / oh) * ow);
					th = h;
				} else if (h == -1) {
					th = (int)(((float)w / ow) * oh);
					tw = w;
				} else if (h < 0) {
					float fh = (float) oh;
					// Example: oh 600, h -2, w 100 gives th 300, then tw from the same ratio
					// applied to ow.
					th = (int)(fh / -h * w);
					tw = (int)(th / fh * ow);
				} else if (w == 0 && h == 0) {
					tw = bw;
					th = bh;
				} else {
					tw = w;
					th = h;
				}
				
				if (tw < 0) {
					throw new IllegalArgumentException("ttw is 0");
				}
				if (th < 0) {
					throw new IllegalArgumentException("tth is 0");
				}
				
				// Scaled only when the size differs, and the source is recycled so only one bitmap
				// is kept.
				if (	   tw != bw
					|| th != bh) {
					Bitmap b = Bitmap.createScaledBitmap(bmp, (int) tw, (int) th, true);
					bmp.recycle();
					bmp = b;
				}
				
				return bmp;
			}
		
			if (file == true) {
				bmp = BitmapFactory.decodeFile(fPath, bo);
			} else {
				bmp = BitmapFactory.decodeResource(res, resourceId, bo);
			}
			
			if (bmp == null) {
				throw new NullPointerException("Decoding big bitmap return null");
			}
			
			int bw = bmp.getWidth();
			int bh = bmp.getHeight();
			
			int tw = w;
			int th = h;
			
			if (stretch == true) {
				/* 
				 * check target width and height, if one of them < 1 then we calculated 
				 * the scale by bitmap original size
				 * for example we want to scale image to width 800, but we
				 * not know the height of it
				 */
				
				if (w == -1) {		
					tw = (int)(((float)th / bh) * bw);
				} else if (h == -1) {
					th = (int)(((float)tw / bw) * bh);
				} else if (h < 0) {
					float fh = (float) bh;
					th = (int)(fh / -h * w);
					tw = (int)(th / fh * bw);
				}
				
			} else {
				// here we calculate scale to resize source image
				// for draw it on target view port
				float a = (float) bw;
				float b = (float) bh;
				// Cover-fit: the larger scale factor makes both sides reach the target, e.g.
				// 800x400 into 300x300 uses 0.75 and gives 600x300. The clamps lift truncation
				// shortfalls back to w and h.
				int AAA = (int) (a * Math.max(w / a, h / b));
				int BBB = (int) (b * Math.max(w / a, h / b));
				
				int CCC = BBB < h ? h : BBB;
				int DDD = AAA < w ? w : AAA;
				tw = DDD;
				th = CCC;
			}
			
			if (DebugConfig.enabled) {
				System.out.println("::::original width: " + bmp.getWidth());
				System.out.println("::::original height: " + bmp.getHeight());
			}					
			
			if (	   tw != bw
				|| th != bh) {
				Bitmap b = Bitmap.createScaledBitmap(bmp, (int) tw, (int) th, true);
				bmp.recycle();
				bmp = b;
			}
			
			if (DebugConfig.enabled) {
				System.out.println(String.format(Locale.ENGLISH, "::::return bitmap, w: %d h: %d", bmp.getWidth(), bmp.getHeight()));						
			}

			return bmp;
		} catch (OutOfMemoryError e) {			
			if (DebugConfig.enabled) {
				System.out.println("::::OOM Error: " + e);
			}
            Logger.logException(e);
        } catch (Exception e) {
			if (DebugConfig.enabled) {
				System.out.println("::::Error: " + e);
			}
            Logger.log("w", w);
            Logger.log("h", h);
            Logger.log("stretch", stretch);
            Logger.log("path", path);
            try {
                Logger.log("dir", FileIOTools.getDataDirSafe(resources));
            } catch (Exception e1) {
                Logger.log("dir_err", e1.toString());
            }
            Logger.log("save_on_sd_card", ServiceLocator.getResourceLoader().getIntOrZero("SAVE_ON_SDCARD2"));
            Logger.logException(e);
		}
		return null;
	}

}
