/*
 * An ImageView for a filter thumbnail that stores the id of its pack. It also has a static helper
 * that turns a bitmap into a round miniature. createMiniature fills a circle through a shader that
 * is shifted so the centred square of the source shows.
 */
package com.ixlevia.cameraplus.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Filter thumbnail in the filter grid; knows the pack its filter belongs to.
 */
public class MiniatureImageView extends AppCompatImageView {
	private int packId;

	public MiniatureImageView(Context context) {
		super(context);
	}

	public MiniatureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MiniatureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Cuts a round miniature from the centre of the rendered thumbnail; the source is left as it is
	 * (the loader reuses it).
	 */
	public static Bitmap createMiniature(Bitmap source) {
		// The miniature is a square the size of the shorter side, so a 300 by 200 source gives
		// 200.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		// Shifting by half the excess centres the square. For 300 by 200 the shader moves 50 left
		// and 0 up, so source columns 50 to 249 fill the circle.
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);

		// The corners outside the circle are never painted, so they stay transparent in the new
		// bitmap.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return result;
	}

	public void setPackId(int packId) {
		this.packId = packId;
	}

	public int getPackId() {
		return packId;
	}
}
