/*
 * Renders one styled text item into the task's pixel buffer. The constructor converts the cookie's
 * relative position, size and style values to pixels. run() calls render(), which copies the
 * pixels into a bitmap, draws on it with drawTextCookie, copies the result back and reports it to
 * the listener. drawTextCookie fits the font size to the wanted line count and builds fill and
 * border shaders from textures or gradients. It then works out a rotated box with room for stroke,
 * shadow and glow, and draws the background shape, any mirrored copy, the glow, the shadow, the
 * outline and the fill, in that order. Bitmaps made on the way go into createdBitmaps, which run()
 * recycles whether drawing succeeds or fails; drawTextCookie also shifts cx, cy, fontSize and
 * drawType, so a second call starts from the changed values.
 */
package com.ixlevia.photostudio.algorithm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.backgroundbuilder.GradientBuilder;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Quad;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.ExifHelper;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.GradientTextureCache;
import com.ixlevia.photostudio.utils.TextMaskManager;
import com.ixlevia.photostudio.utils.TextureManager;
import com.ixlevia.photostudio.visual.components.PathTextLayout;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TextCookieRenderer extends AlgorithmTask {
	/**
	 * Paint used only to composite the finished bubble bitmap onto the target canvas, with
	 * filtering and anti-aliasing.
	 */
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * Loaded from backgroundTextureId in drawTextCookie and preferred by getFigureSource as the
	 * shape fill; drawBubbleBackground recycles it once the shape is drawn.
	 */
	private Bitmap backgroundBitmap;
	private Bitmap figureBitmap;
	/**
	 * When a figure bitmap is given, it takes the place of the seeded layer pixels as the BLUR
	 * source in getFigureSource.
	 */
	private Bitmap figureTextureBitmap;
	/**
	 * Texture or gradient shader for the text body; while it stays null, drawTextWithOutline draws
	 * the body with the paint color and any color spans.
	 */
	private Shader fillShader;
	/**
	 * Size of the texture bitmap behind fillShader, kept so that shaderScale can be applied about
	 * the texture's centre.
	 */
	private int textureWidth;
	private int textureHeight;
	/**
	 * Texture or gradient shader set on the stroke layout's paint; null leaves the stroke in
	 * borderColor.
	 */
	private Shader borderShader;
	/**
	 * Every bitmap allocated during a render, recycled and cleared in run()'s finally block.
	 */
	private final List<Bitmap> createdBitmaps = new ArrayList<>();
	/**
	 * Built once per instance from mirrorLevel on the first mirrored draw, then reused.
	 */
	private Bitmap mirrorGradientBitmap;
	private Matrix mirrorMatrix;

	/**
	 * Target size in pixels; width2 is also the row stride used to index the inherited pixels
	 * array.
	 */
	private int width2;
	private int height2;
	/**
	 * Font size in pixels; the line-fitting loop in drawTextCookie changes it in 0.25 steps.
	 */
	private float fontSize;
	/**
	 * Top-left of the text box in pixels, derived from the cookie's fractions; drawTextCookie
	 * moves both up and left by the stroke margin.
	 */
	private float cx;
	private float cy;
	private float rotateAngle;
	private String text;
	private float textWidth;
	private int linesCount;
	private Layout.Alignment fontAlign;
	private int fontColor;
	private int borderColor;
	private int fontId;
	private Typeface typeface;
	private float borderThickness;
	private int textureId;
	private int gradientId;
	private int textureAlpha;
	private float shadowAngle;
	private float shadowDistance;
	private int shadowAlpha;
	private float shadowRadius;
	/**
	 * Shadow offsets as fractions of the layout's width and height, not pixels; both stay zero
	 * when shadowRadius is 0, which turns the shadow off.
	 */
	private float shadowOffsetX;
	private float shadowOffsetY;
	private DrawFigureBgHelper.ShapeType shapeType;
	private DrawFigureBgHelper.DrawType drawType;
	private int backgroundTextureId;
	private int backgroundBlurRadius;
	private int backgroundColor;
	private int backgroundOpacity;
	private float dividerThickness;
	private float circleMargin;
	private float glowRadius;
	private int glowAlpha;
	private int glowColor;
	private float lineSpacingMultiplier;
	private int bubbleId;
	private int bubbleColor;
	private int bubbleColorAlpha;
	private int bubbleBorderColor;
	private float bubbleBorderSize;
	private int bubbleGlowColor;
	private int bubbleGlowAlpha;
	private float bubbleGlowSize;
	private boolean bubbleFlipHorizontal;
	private boolean bubbleFlipVertical;
	private final TextPathDetails.TextPathCookie textPathCookie;
	private int borderTextureId;
	private int borderGradientId;
	private int borderColorAlpha;
	private boolean vertical;
	private HashMap<Integer, Integer> charColors;
	private int colorAlpha;
	private float shaderXOffset;
	private float shaderYOffset;
	private float shaderScale;
	private boolean flipHorizontal;
	private boolean flipVertical;
	private int maskId;
	private boolean maskFlipHorizontal;
	private boolean maskFlipVertical;
	private float maskXOffset;
	private float maskYOffset;
	private float maskScale;
	private int maskSide;
	private float letterSpacing;
	private boolean mirrorMode;
	private int mirrorAlpha;
	private float mirrorY;
	private int mirrorLevel;
	private float scaleX;

	/**
	 * Cookie positions and sizes are fractions of the target and are scaled here: for example, a
	 * font size of 0.05 on a 1200-pixel-high target gives 60 pixels, and a cx of 0.25 on an
	 * 800-pixel-wide one gives 200.
	 */
	public TextCookieRenderer(int[] result, ResultListener listener, int newWidth, int newHeight, TextCookie cookie) {
	    super(result, listener, newWidth, newHeight);

	    this.width2 = newWidth;
	    this.height2 = newHeight;
	    
	    // text cookie parameters
	    fontSize = cookie.getFontSize() * newHeight;
	    cx = cookie.getCx() * newWidth;
	    cy = cookie.getCy() * newHeight;
	    rotateAngle = cookie.getRotateAngle();
	    text = cookie.getText();
	    textWidth = cookie.getWidth() * newWidth;
	    linesCount = cookie.getLinesCount();
	    fontAlign = cookie.getFontAlign();
	    fontColor = cookie.getFontColor();
	    borderColor = cookie.getBorderColor();
	    fontId = cookie.getFontId();
	    typeface = cookie.getFontType();
	    // Negative border sizes are clamped to 0, which later yields a zero stroke width and a
	    // zero margin.
	    borderThickness = Math.max(cookie.getBorderSize(), 0);
	    textureId = cookie.getTextureId();
	    gradientId = cookie.getGradientId();
	    // A gradient id above 0 takes the gradient alpha; otherwise the texture alpha is used, and
	    // it applies to whichever fillShader is built.
	    textureAlpha = (gradientId > 0) ? cookie.getGradientAlpha() : cookie.getTextureAlpha();
	    shadowAngle = cookie.getShadowAngle();
	    shadowDistance = cookie.getShadowDistance();
	    shadowAlpha = cookie.getShadowAlpha();
	    shadowRadius = cookie.getShadowRadius();
	    shapeType = cookie.getShapeType();
	    drawType = cookie.getDrawType();
	    backgroundTextureId = cookie.getBackgroundTextureId();
	    backgroundBlurRadius = cookie.getBackgroundBlurRadius();
	    backgroundColor = cookie.getBackgroundColor();
	    backgroundOpacity = cookie.getBackgroundOpacity();
	    // Scaled by the shorter side, so a thickness of 0.01 on an 800x1200 target gives 8 pixels.
	    dividerThickness = cookie.getThickness() * Math.min(newWidth, newHeight);
	    circleMargin = cookie.getBackgroundPadding();
	    glowRadius = cookie.getGlowSizeProgress();
	    glowAlpha = cookie.getGlowAlpha();
	    glowColor = cookie.getGlowColor();
	    lineSpacingMultiplier = cookie.getLineSpacingMultiplier();
	    bubbleId = cookie.getBubbleId();
	    bubbleColor = cookie.getBubbleColor();
	    bubbleColorAlpha = cookie.getBubbleColorAlpha();
	    bubbleBorderColor = cookie.getBubbleBorderColor();
	    bubbleBorderSize = cookie.getBubbleBorderSize();
	    bubbleGlowColor = cookie.getBubbleGlowColor();
	    bubbleGlowAlpha = cookie.getBubbleGlowAlpha();
	    bubbleGlowSize = cookie.getBubbleGlowSize();
	    bubbleFlipHorizontal = cookie.getBubbleFlipHorizontal();
	    bubbleFlipVertical = cookie.getBubbleFlipVertical();
	    textPathCookie = cookie.getTextPathCookie();
	    borderTextureId = cookie.getBorderTextureId();
	    borderGradientId = cookie.getBorderGradientId();
	    borderColorAlpha = cookie.getBorderColorAlpha();
	    vertical = cookie.isVertical();
	    charColors = cookie.getCharColors();
	    colorAlpha = cookie.getColorAlpha();
	    shaderXOffset = cookie.getShaderXOffset() * newWidth;
	    shaderYOffset = cookie.getShaderYOffset() * newHeight;
	    shaderScale = cookie.getShaderScale();
	    flipHorizontal = cookie.isFlipHorizontal();
	    flipVertical = cookie.isFlipVertical();
	    maskId = cookie.getMaskId();
	    maskFlipHorizontal = cookie.isMaskFlipH();
	    maskFlipVertical = cookie.isMaskFlipV();
	    maskXOffset = cookie.getMaskXOffset() * newWidth;
	    maskYOffset = cookie.getMaskYOffset() * newHeight;
	    maskScale = cookie.getMaskScale();
	    maskSide = cookie.getMaskSide();
	    letterSpacing = cookie.getLetterSpacingMultiplier();
	    mirrorMode = cookie.isMirrorMode();
	    mirrorAlpha = cookie.getMirrorAlpha();
	    mirrorY = cookie.getMirrorY();
	    mirrorLevel = cookie.getMirrorLevel();
	    scaleX = cookie.getScaleX();
	}

    /**
     * Treats value as sized for 200-pixel text: a value of 40 at text size 100 gives 20.
     */
    private static float scaleByTextSize(float value, Paint paint) {
        return value * paint.getTextSize() / 200;
    }

    /**
     * The width of "T" times scale serves as a unit for text-relative sizes; with "T" 60 pixels
     * wide and a border thickness of 0.1, the stroke margin is 6.
     */
    private static float measureCharWidth(Paint paint, float scale) {
	    return paint.measureText("T") * scale;
    }

    /**
     * Returns 0 on newer systems or for multipliers of 1 and above; otherwise, with a first-line
     * descent minus ascent of 40 and a multiplier of 0.8, the padding is 40 / 0.8 * 0.2 = 10.
     */
    public static float getLegacyLayoutPadding(StaticLayout layout, float lineSpacingMultiplier) {
	    // Extra padding for line spacing multipliers below 1.0 on API 19 and older
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT || lineSpacingMultiplier >= 1) {
            return 0;
        }

        float padding = (layout.getLineDescent(0) - layout.getLineAscent(0)) / lineSpacingMultiplier * (1 - lineSpacingMultiplier);
        // Guard against a NaN result
        return Float.isNaN(padding) ? 0 : padding;
    }

    /**
     * Replaces the alpha byte and keeps the RGB: an alpha of 128 with 0xFF336699 gives 0x80336699,
     * so a value above 255 would spill past the alpha byte.
     */
    private int applyColorAlpha(int colorAlpha, int color) {
        int blue = color & 0xFF;
        int green = (color >> 8) & 0xFF;
        int red = (color >> 16) & 0xFF;
        return (colorAlpha << 24) | (red << 16) | (green << 8) | blue;
    }

  /**
   * On a horizontal flip, NORMAL and OPPOSITE swap so the text keeps its visual side once the
   * canvas is mirrored; CENTER, or no flip, returns the input unchanged.
   */
  public static Layout.Alignment flipAlignment(Layout.Alignment alignment, boolean flipHorizontal) {
        if (alignment == Layout.Alignment.ALIGN_NORMAL) {
            return flipHorizontal ? Layout.Alignment.ALIGN_OPPOSITE : alignment;
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE && flipHorizontal) {
            return Layout.Alignment.ALIGN_NORMAL;
        }
        return alignment;
    }

    /**
     * Copies area of current layer to bitmap.
     */
    private void writePixelsRegion(Bitmap bitmap, int x, int y, int width, int height) {
        writePixels(bitmap, x, y, width, height);
    }


	/**
	 * Pictures the editor hands over for shapes: the photo under the text, for BLUR, and a
	 * texture picture, for IMAGE. Neither is recycled here.
	 */
	public void setFigureBitmaps(Bitmap figureBitmap, Bitmap figureTextureBitmap) {
		this.figureBitmap = figureBitmap;
		this.figureTextureBitmap = figureTextureBitmap;
	}

	/**
	 * The picture a shape is filled from: the background texture when there is one. Otherwise a
	 * BLUR shape blurs the photo under the text, which is the figure bitmap when one is given and
	 * else the layer pixels seeded into the bubble bitmap, and an IMAGE shape uses the figure
	 * texture bitmap.
	 */
	private Bitmap getFigureSource(Bitmap bubbleBitmap) {
		if (backgroundBitmap != null) {
			return backgroundBitmap;
		}
		if (drawType == DrawFigureBgHelper.DrawType.BLUR) {
			return figureBitmap != null ? figureBitmap : bubbleBitmap;
		}
		return figureTextureBitmap;
	}

	/**
	 * Draws the shape or SVG bubble behind the text into a full-size bitmap and composites it onto
	 * canvas. It returns at once when there is no shape and the draw type is not SVG, so in that
	 * case the mask is never applied here.
	 */
	private void drawBubbleBackground(Canvas canvas, Bitmap bitmap, Matrix matrix, Paint paint, float deltaX, float deltaY, float width, float height, float textHeight) {
		if (shapeType == DrawFigureBgHelper.ShapeType.NONE && drawType != DrawFigureBgHelper.DrawType.SVG) {
			return;
		}

		// A bitmap the size of the target lets the shape be drawn in target coordinates, rotated
		// about (cx, cy) like the text.
		Bitmap bubbleBitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
		createdBitmaps.add(bubbleBitmap);
		Canvas bubbleCanvas = new Canvas(bubbleBitmap);
		
		bubbleCanvas.rotate(rotateAngle, cx, cy);
		
		// Seeding the bitmap with the current pixels gives a BLUR shape the photo under the text
		// when no figure bitmap was set.
		writePixelsRegion(bubbleBitmap, 0, 0, width2, height2);
		
		int layer = 0;
		// A separate layer confines the DST_IN mask drawn below to the shape, instead of also
		// cutting the seeded pixels.
		if (bitmap != null) {
			layer = bubbleCanvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
		}
		
		// Padding around the text as a fraction of the text height: 0.1 with a 200-pixel-high box
		// gives 20 pixels on each side.
		float vMargin = circleMargin * height;
		if (drawType == DrawFigureBgHelper.DrawType.SVG) {
			try {
				SvgBubble bubble = BubbleStore.getInstance().getBubble(bubbleId);
				if (bubble != null) {
					SvgCookies svgCookies = new SvgCookies(0, bubble.getCornerRadius(), bubbleColor);
					svgCookies.setAlpha(bubbleColorAlpha);
					svgCookies.setBorder(bubbleBorderColor, (int) bubbleBorderSize);
					svgCookies.setGlowColor(bubbleGlowColor);
					svgCookies.setGlowAlpha(bubbleGlowAlpha);
					svgCookies.setGlowSize(bubbleGlowSize);
					
					com.larvalabs.svgandroid.SvgRenderer svgRenderer = com.larvalabs.svgandroid.d.a(ServiceLocator.getContext().getResources(), bubble.getWidth());
					svgRenderer.renderCookiesWithFlags(svgCookies, true, true);
					com.larvalabs.svgandroid.SvgRenderer svgRendererBounds = com.larvalabs.svgandroid.d.a(ServiceLocator.getContext().getResources(), bubble.getHeight());

                    // The bubble starts at (cx, cy) with no padding, and its height includes the
                    // extra legacy line padding passed in textHeight.
                    RectF rect = new RectF(cx, cy, cx + width, cy + height + textHeight);
					DrawFigureBgHelper.drawSvgPicture(bubbleCanvas, rect, svgRenderer.getPicture(), svgRendererBounds, bubbleFlipHorizontal, bubbleFlipVertical);
				}
			} catch (Resources.NotFoundException e) {
				drawType = DrawFigureBgHelper.DrawType.COLOR;
                RectF rect = new RectF(cx - vMargin, cy - vMargin, cx + width + vMargin, cy + height + vMargin + textHeight);
                Rect surroundRect = new Rect(0, 0, bubbleBitmap.getWidth(), bubbleBitmap.getHeight());
				DrawFigureBgHelper.drawFigure(bubbleCanvas, shapeType, bubbleBitmap, rect, surroundRect, rotateAngle, cx, cy, drawType, getFigureSource(bubbleBitmap), backgroundBlurRadius, backgroundColor, backgroundOpacity, dividerThickness, vertical);
			}

		} else {

            RectF rect = new RectF(cx - vMargin, cy - vMargin, cx + width + vMargin, cy + height + vMargin + textHeight);
            Rect surroundRect = new Rect(0, 0, bubbleBitmap.getWidth(), bubbleBitmap.getHeight());
			DrawFigureBgHelper.drawFigure(bubbleCanvas, shapeType, bubbleBitmap, rect, surroundRect, rotateAngle, cx, cy, drawType, getFigureSource(bubbleBitmap), backgroundBlurRadius, backgroundColor, backgroundOpacity, dividerThickness, vertical);
		}

		// The background texture is used only for this shape, so it is recycled here; run() skips
		// it later because it is already recycled.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		
		// The mask is drawn with the same translation as the text, then the layer is restored so
		// that its DST_IN result keeps only the masked part of the shape.
		if (bitmap != null && matrix != null) {
			bubbleCanvas.translate(deltaX, deltaY);
			bubbleCanvas.drawBitmap(bitmap, matrix, paint);
			bubbleCanvas.restoreToCount(layer);
		}
		
		canvas.drawBitmap(bubbleBitmap, 0, 0, bitmapPaint);
		bubbleBitmap.recycle();
	}

	/**
	 * Draws one layout at an offset of margin: first the stroke in its own layer, then the fill
	 * with the plain paint, the texture or the gradient shader. The paint's alpha and shader are
	 * restored afterwards, and the canvas is moved back by dy, though the margin translation
	 * stays.
	 */
	private void drawTextWithOutline(Canvas canvas, StaticLayout layout, StaticLayout strokeLayout, int margin) {
		canvas.translate(margin, margin);
		
		Rect bounds = new Rect();
		layout.getPaint().getTextBounds(layout.getText().toString(), 0, layout.getText().length(), bounds);
		// Lifts the text by however far the glyph bounds reach below the last line's descent, so
		// low glyphs are not clipped; it is never negative.
		int dy = Math.max(bounds.bottom - layout.getLineDescent(layout.getLineCount() - 1), 0);
		layout.getLineBounds(0, bounds);

		canvas.translate(-0, -dy);
		TextPaint paint = layout.getPaint();
		int alpha = paint.getAlpha();

		if (strokeLayout != null) {
			// drawStrokedText ends with a CLEAR pass, and this layer keeps that pass from erasing
			// pixels already on the canvas, such as the bubble.
			canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
			// The per-line gradient stroke applies only to a border gradient on straight text,
			// meaning no text path or a path id of -1.
			boolean renderPath = borderGradientId != -1 && (textPathCookie == null || textPathCookie.getTextPathId() == -1);
			drawStrokedText(canvas, layout, strokeLayout, margin, renderPath);
			canvas.restore();
		}

		// With no shader, a fully transparent paint color draws nothing unless color spans give
		// the characters their own colors.
		if (fillShader == null) {
			if (Color.alpha(paint.getColor()) != 0 || charColors != null) {
				layout.draw(canvas);
			}
		} else {

			// The texture is scaled by shaderScale about its centre and then enough to cover the
			// layout: a 400x200 layout on a 100x100 texture takes max(4, 2) = 4, then the user
			// offsets apply.
			if (TextureManager.isCustomTexture(textureId) || TextureManager.isTextureAvailable(textureId) || TextureManager.isInPurchasedPackRange(textureId)) {
				final Matrix matrix = new Matrix();
				matrix.preScale(shaderScale, shaderScale, textureWidth / 2, textureHeight / 2);
				
				// scale the texture to cover the layout
				float scale = Math.max((float) layout.getWidth() / textureWidth, (float) layout.getHeight() / textureHeight);
				matrix.postScale(scale, scale);
				matrix.postTranslate(shaderXOffset, shaderYOffset);
				
				fillShader.setLocalMatrix(matrix);
			}

            Shader oldShader = paint.getShader();
			paint.setAlpha(textureAlpha);
			paint.setShader(fillShader);

            boolean drawn = false;
            // On straight text, a gradient is drawn one line at a time through
            // Layout.drawText(Canvas, int, int), found by reflection, with the shader moved to
            // each line's top so every line gets the whole gradient.
            if (gradientId != -1 && (textPathCookie == null || textPathCookie.getTextPathId() == -1)) {
                try {
                    Matrix matrix = new Matrix();
                    Method m = Class.forName("android.text.Layout").getMethod("drawText", Canvas.class, int.class, int.class);

                    // With a 400-pixel width and 50-pixel lines, scale is 450 / 400 = 1.125, and
                    // the shader is enlarged by 1.225 and shifted left by 25 pixels.
                    int lineHeight = layout.getHeight() / layout.getLineCount();
                    float scale = (float) (layout.getWidth() + lineHeight) / layout.getWidth();
                    for (int i = 0; i < layout.getLineCount(); i++) {
                        matrix.preScale(0.1f + scale, 0.1f + scale);
                        matrix.postTranslate(-lineHeight * 0.5f, layout.getLineTop(i));
                        fillShader.setLocalMatrix(matrix);
                        m.invoke(layout, canvas, i, i);
                        // Undoing the pre-scale and then the translation returns the matrix
                        // exactly to where it was, so each line starts from the same matrix.
                        matrix.preScale(1 / (0.1f + scale), 1 / (0.1f + scale));
                        matrix.postTranslate(lineHeight * 0.5f,  - layout.getLineTop(i));
                    }

                    drawn = true;
                } catch (Exception ignored) {
                }
            } else if (gradientId != -1) {
                Matrix matrix = new Matrix();
                matrix.postScale(2, 2);
                matrix.postTranslate(-layout.getWidth() * 0.5f, -layout.getHeight());
                fillShader.setLocalMatrix(matrix);
            }

            // When the reflective call fails or was not tried, the whole layout is drawn in one
            // pass with the current shader.
            if (!drawn) {
                layout.draw(canvas);
            }

			paint.setShader(oldShader);
		}
		// Restores the alpha taken at entry, since the texture branch set textureAlpha on the
		// shared paint.
		paint.setAlpha(alpha);
		
		canvas.translate(0, dy);
	}

	/**
	 * Draw stroke around text
	 */
	public static void drawStrokedText(Canvas canvas, StaticLayout layout, StaticLayout strokeLayout, int margin, boolean renderPath) {
		Paint paint = layout.getPaint();
		
		int strokeColor = paint.getColor();
		int alpha = paint.getAlpha();
		
		// draw the text body in black, it is cleared after the stroke
		paint.setColor(Color.BLACK);
		layout.draw(canvas);
		
		// The black body pass carries any shadow set on the paint; clearing it here keeps the
		// later stroke, clear and fill passes from drawing it again.
		paint.setShadowLayer(0, 0, 0, 0);
		paint.setColor(strokeColor);
		paint.setAlpha(alpha);

        // A zero stroke width skips the stroke, so only the body and any shadow are drawn and
        // cleared.
        if (strokeLayout.getPaint().getStrokeWidth() > 0) {
            // On these system levels, each line is stroked as a glyph path built with getTextPath
            // instead of drawing the stroke layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                String text = strokeLayout.getText().toString();
                Path path = new Path();
                // getTextPath puts the baseline at the text size, so the canvas is raised by the
                // text size plus the ascent to line up with the layout.
                float dy = strokeLayout.getPaint().getTextSize() + strokeLayout.getPaint().getFontMetrics().ascent;
                canvas.translate(0, -dy);
                String[] lines = text.split("\n");
                Paint.FontMetrics fontMetrics = strokeLayout.getPaint().getFontMetrics();
                float lineHeight = fontMetrics.descent - fontMetrics.ascent;
                for (int i = 0; i < lines.length; i++) {
                    if (!TextUtils.isEmpty(lines[i].trim())) {
                        float dx = strokeLayout.getLineLeft(i);
                        // Line i is placed at i times the font's line height times the spacing
                        // multiplier; blank lines are skipped but still take up their slot.
                        float y = lineHeight * i * strokeLayout.getSpacingMultiplier();
                        canvas.translate(dx, y);
                        strokeLayout.getPaint().getTextPath(lines[i], 0, lines[i].length(), 0, strokeLayout.getPaint().getTextSize(), path);
                        path.close();
                        canvas.drawPath(path, strokeLayout.getPaint());
                        canvas.translate(-dx, -y);
                    }
                }
                canvas.translate(0, dy);

            } else {
                boolean draw = true;

                // Any exception here, a null shader included, leaves draw true, so the stroke
                // layout is then drawn in one pass.
                if (renderPath) {
                    try {
                        Matrix matrix = new Matrix();
                        Shader shader = strokeLayout.getPaint().getShader();
                        shader.getLocalMatrix(matrix);
                        // The shader matrix is moved back by margin because the canvas was already
                        // translated by it.
                        matrix.postTranslate(-margin, -margin);
                        Method m = Class.forName("android.text.Layout").getMethod("drawText", Canvas.class, int.class, int.class);

                        int lineHeight = layout.getHeight() / layout.getLineCount();
                        float scale = (float) (layout.getWidth() + lineHeight) / layout.getWidth();
                        for (int i = 0; i < strokeLayout.getLineCount(); i++) {
                            matrix.preScale(0.1f + scale, 0.1f + scale);
                            matrix.postTranslate(-lineHeight * 0.5f, strokeLayout.getLineTop(i));
                            shader.setLocalMatrix(matrix);
                            m.invoke(strokeLayout, canvas, i, i);
                            matrix.preScale(1 / (0.1f + scale), 1 / (0.1f + scale));
                            matrix.postTranslate(lineHeight * 0.5f,  - strokeLayout.getLineTop(i));
                        }

                        draw = false;
                    } catch (Exception ignored) {
                    }
                }

                if (draw) {
                    strokeLayout.draw(canvas);
                }
            }
        }
		
		// clear the text body, leaving only the stroke
		TextPaint cachedPaint = layout.getPaint();
		Xfermode mode = cachedPaint.getXfermode();
		// CLEAR removes every pixel under the glyph shapes in the current layer.
		cachedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		layout.draw(canvas);
		cachedPaint.setXfermode(mode);
	}

	/**
	 * Draws a blurred, single-color copy of the layout, offset by blurAmount and moved back
	 * afterwards so the caller's canvas is unchanged.
	 */
	public static void drawBlurGlow(Canvas canvas, PathTextLayout fontCookieLayout, float glowSizeX, int glowAlpha, int glowColor, float blurAmount) {
		canvas.translate(blurAmount, blurAmount);
		TextPaint paint = fontCookieLayout.getPaint(); 
		// A glow of 40 on 100-pixel text gives a size of 20. Outside KitKat the size is halved to
		// 10 and the alpha is cut by 1.25, so 100 becomes 80 and then 204 out of 255; the blur
		// radius is a third of the size.
		float size = scaleByTextSize(glowSizeX, paint);
		TextPaint glowPaint = new TextPaint();
		glowPaint.set((Paint) paint);

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			glowPaint.setStyle(Paint.Style.FILL);
		} else {
			glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            size /= 2;
			glowAlpha /= 1.25f;
		}
		glowPaint.setColor(glowColor);
		glowPaint.setAlpha(Math.round(glowAlpha * 2.55f));
		glowPaint.setStrokeWidth(size);
		glowPaint.setMaskFilter(new BlurMaskFilter(size / 3, BlurMaskFilter.Blur.NORMAL));
		TextPathDetails textPathDetails = new TextPathDetails(fontCookieLayout.getPathDetails().toCookie());
		// Character colors are dropped so every glyph of the glow takes glowColor.
		textPathDetails.setCharColors(null);
		PathTextLayout glowPathLayout = new PathTextLayout(fontCookieLayout.getText().toString(), glowPaint, fontCookieLayout.getEllipsizedWidth(), fontCookieLayout.getAlignment(), fontCookieLayout.getSpacingMultiplier(), fontCookieLayout.getSpacingAdd(), false, textPathDetails, false);
		glowPathLayout.setFixedHeight(Math.round(blurAmount));
		glowPathLayout.draw(canvas);
		canvas.translate(-blurAmount, -blurAmount);
	}

    /**
     * Loads the mask picture as a square with side min(width, height) of the task. It is tiled or
     * stretched, and its pixels are rewritten by the native helper; it returns null when loading
     * fails.
     */
    private Bitmap createMaskBitmap(int width, int height) {
        int size = Math.min(width, height);

        Bitmap maskBitmap = null;

        int resId = TextMaskManager.getMaskResId(maskId);
        if (TextMaskManager.getInstance().getMask(maskId).isTiled()) {
            // Tiles are scaled by the task width over maskSide: with a width of 1000 and a
            // maskSide of 250, a 64-pixel tile becomes 256.
            float scale = 1f * width / maskSide;
            int[] bounds = BitmapLoader.getImageSize(null, resId);
            Bitmap pattern = BitmapLoader.loadBitmap(null, resId, (int) (bounds[0] * scale), (int) (bounds[1] * scale), false);
            if (pattern != null) {
                Paint patternPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

                maskBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(maskBitmap);

                // tile the pattern over the whole mask
                for (int y = 0; y < size; y += pattern.getHeight()) {
                    for (int x = 0; x < size; x += pattern.getWidth()) {
                        canvas.drawBitmap(pattern, x, y, patternPaint);
                    }
                }
            }
        } else {
            // A non-tiled mask is loaded straight at the square size.
            maskBitmap = BitmapLoader.loadBitmap(null, resId, size, size, false);
        }

        if (maskBitmap != null) {
            int[] pixels = new int[maskBitmap.getWidth() * maskBitmap.getHeight()];
            // The native helper fills the pixel array from the mask bitmap, and the array is then
            // written back over the bitmap's own pixels.
            new NDKBridge().setJPEGMaskToAlphaMask(maskBitmap, pixels, maskBitmap.getWidth(), maskBitmap.getHeight(), false);
            maskBitmap.setPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
            createdBitmaps.add(maskBitmap);
        }
        return maskBitmap;
    }

    /**
     * Copies width x height pixels from layer to bitmap starting from x, y coordinates.
     */
    private void writePixels(Bitmap bitmap, int x, int y, int width, int height) {
        // Nothing is copied when the task has no pixel array.
        if (pixels == null) {
            return;
        }

        // Rows and columns are clipped to the target: with width2 1000 and x 900, at most 100
        // columns are copied per row.
        int rowsCount = Math.min(height, height2 - y);
        int colsCount = Math.min(width, width2 - x);

        for (int j = 0; j < rowsCount - 1; j++) {
            int index = ((j + y) * width2) + x;
            bitmap.setPixels(pixels, index, width, 0, j, colsCount, 1);
        }
    }

    private void readPixelsRegion(Bitmap bitmap, int x, int y, int width, int height) {
        readPixels(bitmap, x, y, width, height);
    }

    /**
     * Copies width x height pixels from bitmap to layer starting from x, y coordinates.
     */
    private void readPixels(Bitmap bitmap, int x, int y, int width, int height) {
        // Mirrors writePixels in the other direction: rows of the bitmap go back into the pixel
        // array at stride width2.
        int rowsCount = Math.min(height, height2 - y);
        int colsCount = Math.min(width, width2 - x);

        for (int j = 0; j < rowsCount - 1; j++) {
            int index = ((j + y) * width2) + x;
            bitmap.getPixels(pixels, index, width, 0, j, colsCount, 1);
        }
    }
	
	/**
	 * Lays out the text, fits its size, builds the shaders and bounding box, and draws every
	 * effect onto canvas.
	 */
	public void drawTextCookie(Canvas canvas) {
		// Without a typeface, the cookie's font is looked up, falling back to the font at
		// FontManager.defaultCount when that id is unknown.
		if (typeface == null) {
			CustomFont customFont = ServiceLocator.getStartup().getFont(fontId);
			if (customFont == null) {
				customFont = ServiceLocator.getStartup().getFont(FontManager.defaultCount);
			}
			typeface = customFont.getTypeface();
		}

		TextPaint paint = new TextPaint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		paint.setColor(fontColor);
		paint.setTypeface(typeface);
		// Letter spacing is set only on API 21 and up; older systems ignore it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			paint.setLetterSpacing(letterSpacing);
		}
		paint.setTextScaleX(scaleX);

		// The stroke paint copies size, color, typeface and scale, then fills and strokes with
		// round joins so corners of the outline are rounded.
		TextPaint strokePaint = new TextPaint(paint);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);

		Quad quad = new Quad();
		Quad rotatedQuad = new Quad();
		PathTextLayout pathLayout = null;
		PathTextLayout strokeLayout = null;
		float lastStep = 0;
		boolean settled;

		// Shrinks or grows the font in quarter-pixel steps until the layout has exactly linesCount
		// lines, or until the step direction reverses or the size would reach zero; a linesCount
		// of 0 skips this and takes the first layout. The stroke layout is
		// built only on the pass that matches, so it always uses the final font size.
		do {
			SpannableString spannableText = new SpannableString(text.subSequence(0, text.length()));
			// Color spans are rebuilt on each pass of the loop because each pass makes a new
			// SpannableString.
			if (charColors != null) {
				// In vertical text, a single newline takes no index and a double newline takes
				// one. For "A\nB\n\nC", A gets key 0, B gets 1 and C gets 3.
				if (vertical) {
					char[] chars = text.toCharArray();
					for (int i = 0, j = 0; i < text.length(); i++) {
						if (chars[i] == '\n') {
							if (i < chars.length - 2 && chars[i + 1] == '\n') {
								j++;
							}
						} else {
							if (charColors.containsKey(j)) {
								spannableText.setSpan(new ForegroundColorSpan(applyColorAlpha(colorAlpha,charColors.get(j))), i, i + 1, 0);
							}
							j++;
						}
					}
				} else {
					// Horizontal keys are character positions, and keys past the end of the text
					// are ignored.
					for (Integer charIndex : charColors.keySet()) {
						if (charIndex < spannableText.length()) {
							spannableText.setSpan(new ForegroundColorSpan(applyColorAlpha(colorAlpha,charColors.get(charIndex))), charIndex, charIndex + 1, 0);
						}
					}
				}
			}

			TextPathDetails textPathDetails = new TextPathDetails(textPathCookie);
			textPathDetails.setCharColors(charColors);
			pathLayout = new PathTextLayout(spannableText, paint, (int) textWidth, flipAlignment(fontAlign, flipHorizontal), lineSpacingMultiplier, 0, false, textPathDetails, false);
			float step = pathLayout.getLineCount() > linesCount ? -0.25f : 0.25f;
			settled = linesCount == 0 || pathLayout.getLineCount() == linesCount || step == -lastStep || fontSize + step <= 0;
			if (!settled) {
				// Each pass moves the size by 0.25: more lines than wanted shrinks the font, fewer
				// grows it. The current layout is kept once the direction reverses or the size
				// would drop to zero.
				fontSize += step;
				lastStep = step;
				paint.setTextSize(fontSize);
			} else {
				// The stroke width scales with the font: a thickness of 0.1 at 100 pixels gives a
				// 10-pixel stroke, and borderColor is used only when no border texture or gradient
				// will replace it.
				if (borderThickness > 0) {
					if (borderTextureId == -1 && borderGradientId == -1) {
						strokePaint.setColor(borderColor);
					}
					
					// set stroke border thickness relative to text size
					strokePaint.setStrokeWidth(fontSize * borderThickness);
				} else {
					strokePaint.setStrokeWidth(0);
				}
				
				strokePaint.setTextSize(fontSize);
				strokePaint.setTextScaleX(scaleX);

				// The stroke layout gets no character colors, so it is drawn in one color or with
				// the border shader.
				textPathDetails = new TextPathDetails(textPathCookie);
				textPathDetails.setCharColors(null);
				
				strokeLayout = new PathTextLayout(pathLayout.getText().toString(), strokePaint, (int) textWidth, flipAlignment(fontAlign, flipHorizontal), pathLayout.getSpacingMultiplier(), pathLayout.getSpacingAdd(), false, textPathDetails, false);
			}
		} while (!settled);

		if (strokeLayout != null) {
			strokeLayout.getPaint().setShader(borderShader);
			strokeLayout.getPaint().setAlpha(borderColorAlpha);
		}

        float realTextHeight = pathLayout.getHeight();
        String[] lines = text.split("\n");

		// This is the unwrapped width of the whole text. When it is not larger than the box width,
		// including a NaN result, the box width is used.
		float correctWidth = StaticLayout.getDesiredWidth(text, paint);
		if (!(correctWidth > textWidth)) {
            correctWidth = textWidth;
		}

		// A border texture takes precedence over a border gradient and tiles in both directions.
		if (borderTextureId != -1) {
			Bitmap stroke = TextureManager.getInstance().getBitmap(borderTextureId);
			if (stroke != null) {
				Shader borderShader = new BitmapShader(stroke, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                this.borderShader = borderShader;
				createdBitmaps.add(stroke);
			}
		} else if (borderGradientId != -1) {

            if (textPathCookie == null || textPathCookie.getTextPathId() == -1) {
                GradientEnum gradient = GradientTextureCache.getInstance().getTexture(borderGradientId).getGradient();

                Rect rect = new Rect();
                float maxLineHeight = 0;
                for (String s : lines) {
                    strokePaint.getTextBounds(s, 0, s.length(), rect);
                    maxLineHeight = Math.max(maxLineHeight, rect.height());
                }

                float ratio = 1.5f * maxLineHeight / correctWidth;

                // The border gradient is widened by two stroke widths: a width of 400 with a
                // 10-pixel stroke gives 420 by 126 pixels.
                Bitmap borderBitmap = GradientBuilder.createGradientBitmap((int) (correctWidth + fontSize * 2 * borderThickness), (int) ((correctWidth + fontSize * 2 * borderThickness) * ratio), gradient, null);
                if (borderBitmap != null) {
                    Shader borderShader = new BitmapShader(borderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    this.borderShader = borderShader;
                    createdBitmaps.add(borderBitmap);
                }
            } else {
                // Text on a path takes a shader built from the path layout and the gradient's
                // colors and positions instead of a bitmap.
                GradientEnum gradient = GradientTextureCache.getInstance().getTexture(borderGradientId).getGradient();
                this.borderShader = GradientBuilder.createShader(pathLayout, gradient.getColors(), gradient.getPositions());
            }
		}
		
		if (strokeLayout != null) {
			strokeLayout.getPaint().setShader(borderShader);
			strokeLayout.getPaint().setAlpha(borderColorAlpha);
		}
		
		if (textureId != -1) {
			Bitmap texture = TextureManager.getInstance().getBitmap(textureId);
			// A custom texture is rotated by the EXIF rotation of its file before use.
			if (TextureManager.isCustomTexture(textureId)) {
				texture = BitmapUtils.rotate(texture, ExifHelper.getRotationInfo(TextureManager.getInstance().getTexturePath(textureId)).getRotation());
			}

			if (texture != null) {
				textureWidth = texture.getWidth();
				textureHeight = texture.getHeight();
				Shader fillShader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                this.fillShader = fillShader;
				createdBitmaps.add(texture);
			}
		} else if (gradientId != -1) {
            if (textPathCookie == null || textPathCookie.getTextPathId() == -1) {
                GradientEnum gradient = GradientTextureCache.getInstance().getTexture(gradientId).getGradient();

                Rect rect = new Rect();
                float maxLineHeight = 0;
                for (String s : lines) {
                    strokePaint.getTextBounds(s, 0, s.length(), rect);
                    maxLineHeight = Math.max(maxLineHeight, rect.height());
                }

                float ratio = 1.5f * maxLineHeight / correctWidth;


                // A zero width or height would make an empty gradient bitmap, so in that case no
                // fill shader is made.
                if (correctWidth > 0 && ratio * correctWidth > 0) {
                    Bitmap textureBitmap = GradientBuilder.createGradientBitmap((int) (correctWidth), (int) (ratio * correctWidth), gradient, null);
                    if (textureBitmap != null) {
                        Shader fillShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        this.fillShader = fillShader;
                        createdBitmaps.add(textureBitmap);
                    }
                }
            } else {
                GradientEnum gradient = GradientTextureCache.getInstance().getTexture(gradientId).getGradient();
                // Path text gets a gradient twice the layout height tall: a 150-pixel-high layout
                // gives 300 pixels.
                float ratio = 2 * realTextHeight / correctWidth;
                if (correctWidth > 0 && ratio * correctWidth > 0) {

                    Bitmap textureBitmap = GradientBuilder.createGradientBitmap((int) (correctWidth), (int) (ratio * correctWidth), gradient, null);
                    if (textureBitmap != null) {
                        Shader fillShader = new BitmapShader(textureBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        this.fillShader = fillShader;
                        createdBitmaps.add(textureBitmap);
                    }
                }
            }
		}
		
		if (backgroundTextureId != -1) {
			backgroundBitmap = TextureManager.getInstance().getBitmap(backgroundTextureId);
			if (backgroundBitmap != null) {
				createdBitmaps.add(backgroundBitmap);
			} else {
				// A background texture that fails to load turns the shape into a plain color.
				drawType = DrawFigureBgHelper.DrawType.COLOR;
            }
		}

		// margin around the text reserved for the stroke
		float margin = measureCharWidth(paint, borderThickness);
		pathLayout.setFixedHeight(Math.round(margin));
		if (strokeLayout != null) {
			strokeLayout.setFixedHeight(Math.round(margin));
		}

        // Applied later as a downward shift of the text and as extra height on the bubble.
        float lineExtraPadding = getLegacyLayoutPadding(pathLayout, lineSpacingMultiplier);

		// The origin moves up-left by the margin so that the stroke fits inside the box, which
		// grows by twice the margin in each direction.
		cx -= margin;
		cy -= margin;
        realTextHeight += 2 * margin;
        float realTextWidth = correctWidth + 2 * margin;

        // With a distance of 50, "T" 60 pixels wide and angle 0, the raw offset is 30 pixels;
        // scaled by 0.1, negated in x and divided by a 300-pixel width, it is stored as -0.01,
        // which the shadow later turns back into -3 pixels.
        if (shadowRadius != 0) {
			float charSize = pathLayout.getPaint().measureText("T");
			float shadowOffset = 0.1f;
			float shadowOffsetX = (float) (shadowDistance / 100 * charSize * Math.cos(Math.toRadians(shadowAngle)));
			float shadowOffsetY = (float) (shadowDistance / 100 * charSize * Math.sin(Math.toRadians(shadowAngle)));
			this.shadowOffsetX = -shadowOffsetX * shadowOffset / pathLayout.getWidth();
			this.shadowOffsetY = shadowOffsetY * shadowOffset / pathLayout.getHeight();
		}

		// Extra room is added only on the side the shadow falls toward: the offset fraction times
		// the box size, plus the shadow radius.
		int shadowInsetLeft = (int) (shadowOffsetX < 0 ? Math.abs(shadowOffsetX) * realTextWidth + shadowRadius : 0);
		int shadowInsetTop = (int) (shadowOffsetY < 0 ? Math.abs(shadowOffsetY) * realTextHeight + shadowRadius : 0);
		int shadowInsetRight = (int) (shadowOffsetX > 0 ? Math.abs(shadowOffsetX) * realTextWidth + shadowRadius : 0);
		int shadowInsetBottom = (int) (shadowOffsetY > 0 ? Math.abs(shadowOffsetY) * realTextHeight + shadowRadius : 0);
		
		// The glow needs room beyond the stroke margin: a glow reaching 20 pixels with a 6-pixel
		// margin pads every side to at least 14.
		float glowPadding = Math.max(scaleByTextSize(glowRadius, paint) - margin, 0);
		
		if (glowPadding > 0) {
			if (shadowInsetLeft < glowPadding) {
                shadowInsetLeft = (int) glowPadding;
            }
			if (shadowInsetTop < glowPadding) {
                shadowInsetTop = (int) glowPadding;
            }
			if (shadowInsetRight < glowPadding) {
                shadowInsetRight = (int) glowPadding;
            }
			if (shadowInsetBottom < glowPadding) {
                shadowInsetBottom = (int) glowPadding;
            }
		}

		// The glyph path of the whole text gives its true ink bounds, so r.left and r.top correct
		// for glyphs that reach past the origin.
		Path path = new Path();
		pathLayout.getPaint().getTextPath(pathLayout.getText().toString(), 0, pathLayout.getText().length(), 0, pathLayout.getPaint().getTextSize(), path);
		RectF r = new RectF();
		path.computeBounds(r, false);
		
		int deltaX = (int) (shadowInsetLeft - r.left);
		int deltaY = (int) (shadowInsetBottom + (pathLayout.getLineDescent(pathLayout.getLineCount() - 1) + 2 * lineExtraPadding));
		int deltaY2 = (int) (shadowInsetTop + r.top);
		
		float x0 = cx - deltaX;
		float y0 = cy - deltaY2;
		float x1 = cx + realTextWidth + shadowInsetRight;
		float y1 = cy + realTextHeight + deltaY;
		// The box, with its stroke, shadow and glow room, is rotated about the text's corner
		// inside the margin to find its extent on the target.
		quad.setRect(x0, y0, x1, y1);
		quad.setPivot(cx + margin, cy + margin);
		quad.rotate(rotateAngle);

		// Extents left of or above the target are clamped to 0, and dxx and dyy hold the part cut
		// off.
		int ddx = Math.max(0, Math.round(quad.minX));
		int ddy = Math.max(0, Math.round(quad.minY));
		
		float dxx = ddx - quad.minX;
		float dyy = ddy - quad.minY;

		int dy3 = -ddx;
		int dy4 = -ddy;
		
		// The same box and pivot, less the (cx, cy) shift, rotated to give the offset of the box
		// within its own rotated frame.
		rotatedQuad.setRect(-deltaX, - deltaY2, realTextWidth + shadowInsetRight, realTextHeight + deltaY);
		rotatedQuad.setPivot(margin, margin);
		rotatedQuad.rotate(rotateAngle);

        Bitmap maskBitmap = null;
        // Mask ids of 0 and below mean no mask; the mask is sized from the task width and height,
        // not the text box.
        if (maskId > 0) {
            maskBitmap = createMaskBitmap(width, height);
        }

        Paint maskPaint = null;
        Matrix mat = null;
        if (maskBitmap != null) {
            int maskWidth = maskBitmap.getWidth();
            int maskHeight = maskBitmap.getHeight();

            maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // The mask is flipped and scaled about its centre, then scaled to cover the layout,
            // then moved by the user offset, like the fill texture.
            mat = new Matrix();
            mat.preScale(maskFlipHorizontal ? -1 : 1, maskFlipVertical ? -1 : 1, maskWidth / 2, maskHeight / 2);
            mat.preScale(maskScale, maskScale, maskWidth/2, maskHeight / 2);
            float scale = Math.max((float) pathLayout.getWidth() / maskWidth, (float) pathLayout.getHeight() / maskHeight);
            mat.postScale(scale, scale);
            mat.postTranslate(maskXOffset, maskYOffset);
        }


		// The offset terms reduce to quad.minX - rotatedQuad.minX and quad.minY -
		// rotatedQuad.minY, and the bubble's mask uses the same translation as the text.
		drawBubbleBackground(canvas, maskBitmap, mat, maskPaint, -rotatedQuad.minX - dxx - dy3, -rotatedQuad.minY - dyy - dy4, realTextWidth, realTextHeight, lineExtraPadding);

		canvas.translate(-rotatedQuad.minX - dxx - dy3, -rotatedQuad.minY - dyy - dy4);
		// After the translation, the rotation about (margin, margin) and a flip about the layout
		// centre put the text in its final place.
		canvas.rotate(rotateAngle, margin, margin);
		canvas.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1, pathLayout.getWidth() >> 1, pathLayout.getHeight() >> 1);

        int saveToCount = 0;

        // Mirror mode draws a second, upside-down copy of the text in a layer and fades it with a
        // vertical white alpha gradient. Rows above mirrorLevel are fully clear, and the rest ramp
        // to opaque. For example, with level 128, row 192 gets alpha 255*64/127 = 128. A
        // mirrorLevel of 255 leaves every row clear.
        if (mirrorMode) {

            maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // The mirrored copy goes into its own layer so the DST_IN fades below act only on it.
            saveToCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
            if (mirrorGradientBitmap == null) {
                mirrorGradientBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                int[] pixels = new int[256 * 256];
                for (int i = 0; i < 256; i++) {
                    for (int j = 0; j < 256; j++) {
                        if (i < mirrorLevel) {
                            pixels[256 * i + j] = Color.argb(0, 255, 255, 255);
                        } else {
                            pixels[256 * i + j] = Color.argb(255 * (i - mirrorLevel) / Math.max(255 - mirrorLevel, 1), 255, 255, 255);
                        }
                    }
                }
                mirrorGradientBitmap.setPixels(pixels, 0, mirrorGradientBitmap.getWidth(), 0, 0, mirrorGradientBitmap.getWidth(), mirrorGradientBitmap.getHeight());
            }

            mirrorMatrix = new Matrix();
            // The 256x256 ramp is stretched to 1.5 times the layout width and 1.4 times its
            // height, starting 0.25 width left and 0.2 height up, so it covers the layout with
            // spare on every side.
            mirrorMatrix.postScale((float) pathLayout.getWidth() / mirrorGradientBitmap.getWidth() * 1.5f, (float) pathLayout.getHeight() / mirrorGradientBitmap.getHeight() * 1.4f);
            mirrorMatrix.postTranslate(-(float) pathLayout.getWidth() * 0.25f, - (float) pathLayout.getHeight() * 0.2f);
            // Flipped about the layout centre and then shifted by mirrorY heights, so a mirrorY of
            // 0.5 moves the copy half a layout height.
            canvas.scale(1, -1, pathLayout.getWidth() >> 1, pathLayout.getHeight() >> 1);
            canvas.translate(0, -pathLayout.getHeight());
            canvas.translate(0, mirrorY * pathLayout.getHeight());
            if (glowRadius > 0) {
                drawBlurGlow(canvas, pathLayout, glowRadius, glowAlpha, glowColor, margin);
            }

            if (shadowOffsetX != 0 || shadowOffsetY != 0) {

                float shadowSize = shadowRadius / 100 * 0.1f * paint.getTextSize();
                paint.setShadowLayer(shadowSize, shadowOffsetX * pathLayout.getWidth(), shadowOffsetY * pathLayout.getHeight(), shadowAlpha << 24);
            }

            drawTextWithOutline(canvas, pathLayout, strokeLayout, Math.round(margin));

            // The mask and the ramp are drawn with DST_IN at mirrorAlpha, so the copy keeps at
            // most that share of its opacity.
            maskPaint.setAlpha(mirrorAlpha);
            if (maskBitmap != null) {
                canvas.drawBitmap(maskBitmap, mat, maskPaint);
            }


            canvas.drawBitmap(mirrorGradientBitmap, mirrorMatrix, maskPaint);

             // A DST_IN draw at alpha 0 clears whatever the ramp covers, so this second pass, 1.4
             // layout heights up, wipes that band of the copy.
             maskPaint.setAlpha(0);
            canvas.translate(0, -pathLayout.getHeight() * 1.4f);
            canvas.drawBitmap(mirrorGradientBitmap, mirrorMatrix, maskPaint);
            maskPaint.setAlpha(255);

            canvas.restoreToCount(saveToCount);
            // The shadow is cleared so the main pass below sets its own.
            paint.clearShadowLayer();
        }

        // With a mask, the main text is drawn in its own layer so the DST_IN mask cuts only the
        // text.
        if (maskBitmap != null) {
            saveToCount = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        }
        // draw glow and shadow
		if (glowRadius > 0) {
            drawBlurGlow(canvas, pathLayout, glowRadius, glowAlpha, glowColor, margin);
		}
		
		if (shadowOffsetX != 0 || shadowOffsetY != 0) {
			
			// The blur is shadowRadius percent of a tenth of the text size, so 50 at 100 pixels
			// gives 5. The offsets turn the stored fractions back into pixels, and the color is
			// black with shadowAlpha, which must fit in 0 to 255.
			float shadowSize = shadowRadius / 100 * 0.1f * paint.getTextSize();
			paint.setShadowLayer(shadowSize, shadowOffsetX * pathLayout.getWidth(), shadowOffsetY * pathLayout.getHeight(), shadowAlpha << 24);
		}

        canvas.translate(0, lineExtraPadding);
        drawTextWithOutline(canvas, pathLayout, strokeLayout, Math.round(margin));

        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, mat, maskPaint);
            canvas.restoreToCount(saveToCount);
        }
	}
	
	/**
	 * Draws on a copy of the pixel array and copies it back, so the listener gets the task's own
	 * array with the text added.
	 */
	public void render() {
		System.currentTimeMillis();
		
		Bitmap cacheBitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
		createdBitmaps.add(cacheBitmap);
		if (cacheBitmap == null) {
			throw new OutOfMemoryError("Impossible to allocate bitmap");
		}

		// The bitmap is seeded with the current pixels so the text and any BLUR shape draw over
		// the existing image.
		writePixelsRegion(cacheBitmap, 0, 0, width2, height2);

		Canvas canvas = new Canvas(cacheBitmap);
		drawTextCookie(canvas);
		
		readPixelsRegion(cacheBitmap, 0, 0, width2, height2);
		
		if (listener != null) {
			listener.onResult(pixels, width, height);
		}
	}

	/**
	 * Any Throwable, OutOfMemoryError included, goes to the listener instead of leaving the task.
	 * The finally block recycles each bitmap still alive in createdBitmaps on both paths, skipping
	 * ones already recycled, and empties the list.
	 */
	@Override
	public void run() {
		try {
			render();
		} catch (Throwable e) {
			if (listener != null) {
				listener.onError(e);
			}
		} finally {
			for (Bitmap bitmap : createdBitmaps) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			createdBitmaps.clear();
		}
	}
}
