package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.Logger;

import java.util.Locale;

/**
 * The image routines of the editor. They were native code in a library (psndk) that is not in the
 * tree; they are done in Java here, under the same names.
 */
public class NDKBridge {
	/**
	 * Id of the blur in applyFilterToPixels; args[0] is the radius in pixels.
	 */
	private static final int FILTER_BLUR = 27;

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

		applyFilterToBitmap(context, argbImage, w, h, FilterId, args);
	}
	
	/**
	 * Filters inputPixels in place. When isJpegMaskCreated is set (the caller keeps the original),
	 * the unfiltered pixels are copied to outputPixels first. With saveAlpha the alpha channel is
	 * left as it was. Returns 0, or 1 when memory ran out. Ids other than the blur leave the
	 * pixels unchanged.
	 */
	private int applyFilterToPixels(int[] inputPixels, int[] outputPixels,
			int w, int h, int FilterId, float[] args, boolean saveAlpha, boolean isJpegMaskCreated) {
		try {
			if (isJpegMaskCreated && outputPixels != null) {
				System.arraycopy(inputPixels, 0, outputPixels, 0, Math.min(inputPixels.length, outputPixels.length));
			}
			if (FilterId == FILTER_BLUR && args != null && args.length > 0) {
				blurPixels(inputPixels, w, h, args[0], saveAlpha);
			}
			return 0;
		} catch (OutOfMemoryError e) {
			return 1;
		}
	}

	private void applyFilterToBitmap(Context context, Bitmap bitmap,
			int w, int h, int FilterId, float[] args) {
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		applyFilterToPixels(pixels, null, w, h, FilterId, args, true, false);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * Three box blurs in a row, each of a third of the radius, approach a gaussian that reaches
	 * about radius pixels. Edges repeat the border pixels.
	 */
	private static void blurPixels(int[] pixels, int w, int h, float radius, boolean saveAlpha) {
		if (radius < 1 || w <= 0 || h <= 0) {
			return;
		}
		int box = Math.max(1, Math.round(radius / 3f));
		int[] alpha = saveAlpha ? new int[w * h] : null;
		if (saveAlpha) {
			for (int i = 0; i < w * h; i++) {
				alpha[i] = pixels[i] & 0xff000000;
			}
		}
		int[] temp = new int[w * h];
		for (int pass = 0; pass < 3; pass++) {
			boxBlur(pixels, temp, w, h, box, 1, w);
			boxBlur(temp, pixels, h, w, box, w, 1);
		}
		if (saveAlpha) {
			for (int i = 0; i < w * h; i++) {
				pixels[i] = alpha[i] | (pixels[i] & 0x00ffffff);
			}
		}
	}

	/**
	 * Averages each of the lineCount lines of src over 2 * box + 1 samples into dst. A line has
	 * lineLength samples step apart, and lineStride separates the lines (rows for step 1, columns
	 * for step w).
	 */
	private static void boxBlur(int[] src, int[] dst, int lineLength, int lineCount, int box, int step, int lineStride) {
		int window = 2 * box + 1;
		for (int line = 0; line < lineCount; line++) {
			int start = line * lineStride;
			int last = start + (lineLength - 1) * step;
			int a = 0, r = 0, g = 0, b = 0;
			for (int k = -box; k <= box; k++) {
				int c = src[start + Math.min(Math.max(k, 0), lineLength - 1) * step];
				a += c >>> 24;
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			for (int i = 0; i < lineLength; i++) {
				dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int out = src[Math.max(start, start + (i - box) * step)];
				int in = src[Math.min(last, start + (i + box + 1) * step)];
				a += (in >>> 24) - (out >>> 24);
				r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				b += (in & 0xff) - (out & 0xff);
			}
		}
	}

	/**
	 * Fills the picker area with the shades of one colour: across the top row from white to the
	 * colour, and down each column to black.
	 */
	private void nativeCreatePalette(int[] inputPixels, int inputWidth, int inputHeight, int maximumColorCount) {
		int red = (maximumColorCount >> 16) & 0xff;
		int green = (maximumColorCount >> 8) & 0xff;
		int blue = maximumColorCount & 0xff;
		for (int y = 0; y < inputHeight; y++) {
			float value = inputHeight > 1 ? 1f - (float) y / (inputHeight - 1) : 1f;
			for (int x = 0; x < inputWidth; x++) {
				float saturation = inputWidth > 1 ? (float) x / (inputWidth - 1) : 1f;
				int r = Math.round((255 + (red - 255) * saturation) * value);
				int g = Math.round((255 + (green - 255) * saturation) * value);
				int b = Math.round((255 + (blue - 255) * saturation) * value);
				inputPixels[y * inputWidth + x] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
	}

	public void createPalette(int[] inputPixels, int inputWidth, int inputHeight, int maximumColorCount) {
		nativeCreatePalette(inputPixels, inputWidth, inputHeight, maximumColorCount);
	}
	
	/**
	 * Writes the alpha of alphaMask into the bitmap as an opaque grey mask (white where opaque);
	 * without removeColor the mask's own colour is kept, darkened by its alpha.
	 */
	private void nativeSetAlphaMaskToJPEGMask(Bitmap bitmap, int[]alphaMask, boolean removeColor) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int a = alphaMask[i] >>> 24;
			if (removeColor) {
				pixels[i] = 0xff000000 | (a << 16) | (a << 8) | a;
			} else {
				int c = alphaMask[i];
				pixels[i] = 0xff000000 | ((((c >> 16) & 0xff) * a / 255) << 16)
						| ((((c >> 8) & 0xff) * a / 255) << 8) | ((c & 0xff) * a / 255);
			}
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * Sets the alpha of every pixel of the bitmap to mask (0 to 255).
	 */
	private void nativeSetBitmapAlpha(Bitmap bitmap, int mask) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = ((mask & 0xff) << 24) | (pixels[i] & 0x00ffffff);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * Turns the bitmap, a grey mask image (white where visible), into an alpha mask in jpegMask
	 * (jw by jh): the alpha is the luma of each pixel, the colour is kept or, with removeColor,
	 * cleared to black.
	 */
	private void nativeSetJPEGMaskToAlphaMask(Bitmap bitmap, int[] jpegMask, int jw, int jh, boolean removeColor) {
		bitmap.getPixels(jpegMask, 0, jw, 0, 0, jw, jh);
		for (int i = 0; i < jw * jh; i++) {
			int c = jpegMask[i];
			int luma = (77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8;
			jpegMask[i] = (luma << 24) | (removeColor ? 0 : (c & 0x00ffffff));
		}
	}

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

	/**
	 * Inverts the alpha of each pixel; the colour is kept.
	 */
	private void nativeInvertPNGMask(int[]alphaMask, int w, int h) {
		for (int i = 0; i < w * h; i++) {
			alphaMask[i] = alphaMask[i] ^ 0xff000000;
		}
	}
	
	private void nativeInvertPNGMaskBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		nativeInvertPNGMask(pixels, w, h);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}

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
					Bitmap b = Bitmap.createScaledBitmap(bmp, tw, th, true);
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
				Bitmap b = Bitmap.createScaledBitmap(bmp, tw, th, true);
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
