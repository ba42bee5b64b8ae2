/*
 * Shows a photo bitmap through the inherited photo view and draws an editable text layer from a
 * TextEditorComponent on top of it. Touch, pre-IME key events and soft-keyboard deletions are
 * routed into the component, and the view repaints whenever the component notifies it as an
 * Observer. Nearly every public method forwards one call to that component, so styling, masks,
 * mirrors, shadows and text state live there, not here. Setup must go through setBitmap or
 * setBitmapWithCallback: they wait for a layout pass with a non-zero width, then give the
 * component the container size and figure bitmap and activate it.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * A custom view used for text editing screen
 */
public class TextEditorView extends EditorBasePhotoView implements Component, TextEditorComponent.ContainerBoundsProvider, Observer {
    public TextEditorView(Context context) {
        this(context, null);
    }
    
    public TextEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Builds the component with this view as its container-bounds provider and registers the view
     * as its observer, so every change the component reports reaches update() and triggers a
     * redraw. The id read here is sent to the component again in onAttachedToWindow, so the
     * component holds the id the view has once it is attached.
     */
    public TextEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        textComponent = new TextEditorComponent(context, this, getId(), false);
        textComponent.addObserver(this);
        
        // Lets the view take focus from a touch, which the soft keyboard needs before it will bind
        // to the connection from onCreateInputConnection.
        setFocusableInTouchMode(true);

        // Draws this view in a software layer on API 15 and above; earlier releases skip the call
        // and keep the default layer type.
        if (Build.VERSION.SDK_INT >= 15) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Returns the {@link TextEditorComponent} that is created here
     */
    public TextEditorComponent getTextComponent() {
        return textComponent;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pushes the current view id into the component again, because the id may have changed
        // after the constructor ran.
        textComponent.setComponentId(getId());
    }  

    @Override
    protected void onDetachedFromWindow() {
        // Turns off the component's free (typing) mode before the base detach runs, so the
        // component is not left in typing mode when the view leaves the window; setTypeMode sets
        // the same flag.
        textComponent.setFreeMode(false);
        super.onDetachedFromWindow();
    }
    
    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true tells the input method framework that this view accepts text, which the
        // keyboard needs before it asks for an input connection.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The connection is created in non-full-editor mode, so BaseInputConnection handles
        // committed text with its default behaviour; only deleteSurroundingText is overridden to
        // reach the component.
        InputConnection conn = new TextInputConnection(this, false);
        outAttrs.actionLabel = null;
        // TYPE_NULL declares a plain editor with no text type, so the keyboard offers no
        // suggestions and sends simple key input.
        outAttrs.inputType = InputType.TYPE_NULL;
        // Asks the keyboard to show a Next action key; actionLabel is cleared so no custom label
        // replaces it.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
        return conn;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Every key event the view sees before the IME is given to the component first; the
        // component's result is ignored and the base result is returned, so normal key dispatch
        // goes on.
        textComponent.handleKey(keyCode, event);
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Releasing a finger hides the alignment grid, whose bounds are set in
        // setBitmapWithCallback; the component alone decides whether the event is consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GridPainter.hideGrid();
        }

        return textComponent.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All drawing goes through drawContent, so the forceDraw rule below also applies to normal
        // onDraw passes.
        drawContent(canvas);
    }

    /**
     * When true, drawContent draws the text layer even when no image bitmap is set.
     */
    public void setForceDraw(boolean forceDraw) {
        this.forceDraw = forceDraw;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Behaves like setBitmapWithCallback with no callback, so the same post-layout setup runs.
        setBitmapWithCallback(bitmap, null);
    }

    /**
     * Updates the current bitmap and runs the provided callback once the
     * view has been laid out and the component has been set up with the
     * view size and the bitmap.
     * 
     * @param value new bitmap
     * @param callback optional action to run after the setup, may be null
     */
    public void setBitmapWithCallback(Bitmap value, final Runnable callback) {
        // The base class stores the bitmap first, so getDrawable() in the layout listener can
        // return it.
        super.setBitmap(value);
        // The listener stays registered through every layout pass that reports width 0 and removes
        // itself on the first pass with a real width, so the setup below runs once per call of
        // this method.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (getWidth() != 0) {
                    // API 16 added removeOnGlobalLayoutListener; older releases only have the
                    // deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= 16) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Fit zoom and centring are done in the base view before the component is
                    // sized, so the component is set up from the view's final placement.
                    updateFitZoom();
                    recenter();

                    // The container is the whole view, for example 1080 by 1440 for a view of that
                    // size, not the bitmap's own size.
                    textComponent.setContainerSize(getWidth(), getHeight());
                    // With no drawable set, for example after setBitmap(null), the component keeps
                    // its previous figure bitmap.
                    if (getDrawable() != null) {
                        textComponent.setFigureBitmap(((BitmapDrawable) getDrawable()).getBitmap());
                    }
                    // The component is activated only after it has its size and bitmap.
                    textComponent.setActive(true);

                    // The callback runs last, so callers see a sized, active component.
                    if (callback != null) {
                        callback.run();
                    }
                }
            }

            
        });

        // Grid bounds are set from the current bounds right away, before the layout listener has
        // run, so they reflect the view at the time of this call.
        Rect bounds = getBounds();
        GridPainter.updateGridBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);

        // trigger component refresh
        invalidate();
    }
    
    /**
     * Calling super.onDraw from a method other than onDraw raises a lint warning, which the
     * annotation silences.
     */
    @SuppressLint("WrongCall")
    protected void drawContent(Canvas canvas) {
        // Three cases: no bitmap and no forceDraw draws nothing; a bitmap draws the image and then
        // the text; no bitmap with forceDraw draws only the text.
        if (getImageBitmap() == null && !forceDraw) {
            return;
        }
        
        if (getImageBitmap() != null) {
            super.onDraw(canvas);
        }
        // The text layer is drawn after the image, so it always appears on top.
        textComponent.draw(canvas);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the component repaints the view; the observable and data arguments
        // are not looked at.
        invalidate();
    }
    
    public void snapBack() {
        textComponent.snapBack();
    }
    
    public boolean isFreeModeActive() {
        return textComponent.isFreeModeActive();
    }
    
    public void resetShadow() {
        textComponent.resetShadow();
    }
    
    public void lockTextDrag() {
        textComponent.lockTextDrag();
    }
    
    public void unlockTextDrag() {
        textComponent.unlockTextDrag();
    }
    
    public void clearCharColors() {
        textComponent.clearCharColors();
    }
    
    /**
     * Reports the component's multi-color mode, the same flag that setTextColor checks.
     */
    public boolean isPathEditing() {
        return textComponent.isMultiColorMode();
    }
    
    public boolean hasCharColors() {
        return textComponent.hasCharColors();
    }
    
    public boolean isFlipHorizontal() {
        return textComponent.isFlipHorizontal();
    }
    
    public boolean isFlipVertical() {
        return textComponent.isFlipVertical();
    }
    
    public void clearMask() {
        textComponent.clearMask();
    }
    
    public boolean isMaskFlipH() {
        return textComponent.isMaskFlipH();
    }
    
    public boolean isMaskFlipV() {
        return textComponent.isMaskFlipV();
    }
    
    public void resetRotation() {
        textComponent.resetRotation();
    }
    
    public void toggleShapeFlipHorizontal() {
        textComponent.toggleShapeFlipHorizontal();
    }
    
    public void toggleShapeFlipVertical() {
        textComponent.toggleShapeFlipVertical();
    }

    public void alignBottomEdge(float offset) {
        textComponent.alignBottomEdge(offset);
    }

    /**
     * Also called by TextInputConnection when the keyboard asks to delete text.
     */
    public void deleteLastChars(int count) {
        textComponent.deleteLastChars(count);
    }

    @Override
    public boolean isActive() {
        return textComponent.isActive();
    }
    
    public void alignToContainerCenter() {
        textComponent.alignToContainerCenter();
    }
    
    public void updateRotationCenter() {
        textComponent.updateRotationCenter();
    }
    
    public boolean hasRotationOrText() {
        return textComponent.hasRotationOrText();
    }
    
    public void fitTextToWidth() {
        textComponent.fitTextToWidth();
    }
    
    public void fitTextToContainer() {
        textComponent.fitTextToContainer();
    }
    
    public void endMove() {
        textComponent.endMove();
    }
    
    public void startEditing() {
        textComponent.startEditing();
    }
    
    public void clearSnapped() {
        textComponent.clearSnapped();
    }

    public Rect updateContainerBounds() {
        return textComponent.updateContainerBounds();
    }

    public boolean isContainerMissing() {
        return textComponent.isContainerMissing();
    }
    
    public void centerHorizontally() {
        textComponent.centerHorizontally();
    }
    
    public void reset() {
        textComponent.reset();
    }

    public boolean isMultiLine() {
        return textComponent.isMultiLine();
    }
    
    public void setIgnoreTouch() {
        textComponent.setIgnoreTouch();
    }

    public void centerTextAtPosition() {
        textComponent.centerTextAtPosition();
    }

    public void updateShadowOffset() {
        textComponent.updateShadowOffset();
    }
    
    public void rotateTo90() {
        textComponent.rotateTo90();
    }
    
    /**
     * Applies the cookie with both trailing flags of restoreCookieWithFlags set to true.
     */
    public void restoreCookie(TextCookie cookie, boolean fromView) {
        restoreCookieWithFlags(cookie, fromView, true, true);
    }
    
    public void restoreCookieWithFlags(TextCookie cookie, boolean fromView, boolean use1st, boolean use2nd) {
        textComponent.applyCookieFull(cookie, fromView, use1st, use2nd);
    }
    
    public void appendText(String text) {
        textComponent.appendText(text);
    }
    
    public void setVerticalText(boolean flipH, boolean flipV) {
        textComponent.setVerticalText(flipH, flipV);
    }
    
    public void applyAlphaFilter(Bitmap bitmap, int[] multEnabled, Object obj) {
        textComponent.applyAlphaFilter(bitmap, multEnabled, obj);
    }
    
    public void alignRightEdge(float offset) {
        textComponent.alignRightEdge(offset);
    }
    
    public void setShadowAngleAndDistance(float scale, float rotation) {
        textComponent.setShadowAngleAndDistance(scale, rotation);
    }
    
    public void setScalePercent(int percent) {
        textComponent.setScalePercent(percent);
    }
    
    /**
     * Stores the size in the inherited image fields only; the component is not told about it.
     */
    public void setDimensions(int width, int height) {
        imageHeight = height;
        imageWidth = width;
    }
    
    public void alignLeftEdge(float offset) {
        textComponent.alignLeftEdge(offset);
    }
    
    public void setContainerSize(int width, int height) {
        textComponent.setContainerSize(width, height);
    }
    
    /**
     * Switches the component's outline flag on or off.
     */
    public void setShadow(boolean enabled) {
        textComponent.setHasOutline(enabled);
    }

    public Component.ComponentType getComponentType() {
        return textComponent.getComponentType();
    }

    public HashMap<Integer, Integer> getCharColors() {
        return textComponent.getCharColorsCopy();
    }

    public float getLineSpacingMultiplier() {
        return textComponent.getLineSpacing();
    }

    public int getColorAlpha() {
        return textComponent.getColorAlpha();
    }

    public TextWatcher getTextWatcher() {
        return textComponent.getTextWatcher();
    }

    /**
     * Outside multi-color mode the per-character colors are cleared before the single color is
     * set; in multi-color mode the existing per-character colors are kept.
     */
    public void setTextColor(int textColor) {
        if (!textComponent.isMultiColorMode()) {
            textComponent.clearCharColors();
        }
        textComponent.setTextColor(textColor);
    }

    public float getThickness() {
        return textComponent.getThickness();
    }

    public int getBorderAlpha() {
        return textComponent.getBorderColorAlpha();
    }

    public int getBorderColor() {
        return textComponent.getBorderColor();
    }

    public int getGlowColor() {
        return textComponent.getGlowColor();
    }

    public int getBorderGradientId() {
        return textComponent.getBorderGradientId();
    }

    public float getBorderSize() {
        return textComponent.getBorderSize();
    }

    public void setShowDeleteButton(boolean flag) {
        textComponent.setDeleteButtonVisible(flag);
    }

    public void setTouchEnabled(boolean flag) {
        textComponent.setTouchEnabled(flag);
    }

    public float getShaderScale() {
        return textComponent.getTextureZoom();
    }

    public float getShaderXOffset() {
        return textComponent.getTextureOffsetX();
    }

    public float getShaderYOffset() {
        return textComponent.getTextureOffsetY();
    }

    public int getMaskId() {
        return textComponent.getMaskId();
    }

    public int getPreviousMaskId() {
        return textComponent.getPreviousMaskId();
    }

    public int getGradientAlpha() {
        return textComponent.getGradientAlpha();
    }

    public int getTextureAlpha() {
        return textComponent.getTextureAlpha();
    }

    public void setMultiColorMode(boolean flag) {
        textComponent.setMultiColorMode(flag);
    }

    public void setMaskMoveMode(boolean flag) {
        textComponent.setMaskMoveMode(flag);
    }

    public void setTextureMoveMode(boolean flag) {
        textComponent.setTextureMoveMode(flag);
    }

    /**
     * Sets the component's free mode, the same flag that onDetachedFromWindow clears.
     */
    public void setTypeMode(boolean flag) {
        textComponent.setFreeMode(flag);
    }

    public void setMirrorMoveMode(boolean flag) {
        textComponent.setMirrorMoveMode(flag);
    }

    public void setMaskMode(boolean flag) {
        textComponent.setMaskMode(flag);
    }

    public void setLampVisibility(boolean flag) {
        textComponent.setLightHandleEnabled(flag);
    }

    public void setMirrorMode(boolean flag) {
        textComponent.setMirrorMode(flag);
    }

    public void setShowTextPathLine(boolean flag) {
        textComponent.setTextPathLineVisible(flag);
    }

    public void setVerticalModeEnabled(boolean flag) {
        textComponent.setVerticalMode(flag);
    }

    public void setMoveAllowed(boolean flag) {
        textComponent.setMoveAllowed(flag);
    }

    public void setActive(boolean active) {
        textComponent.setActive(active);
    }

    public TextCookie getCookie() {
        return textComponent.toCookie();
    }

    public int getOpacity() {
        return textComponent.getBackgroundOpacity();
    }

    public int getTextColor() {
        return textComponent.getTextColor();
    }

    public int getMirrorAlpha() {
        return textComponent.getMirrorAlpha();
    }

    public int getGlowSize() {
        return textComponent.getGlowSize();
    }

    public int getGradientId() {
        return textComponent.getFillGradientId();
    }

    public float getLetterSpacingMultiplier() {
        return textComponent.getLetterSpacing();
    }

    public int getTextureId() {
        return textComponent.getFillTextureId();
    }

    public float getRotateAngle() {
        return textComponent.getRotation();
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return textComponent.getDrawType();
    }

    public int getBackgroundBitmapId() {
        return textComponent.getBackgroundTextureId();
    }

    public int getBorderTextureId() {
        return textComponent.getBorderTextureId();
    }

    public int getShadowRadius() {
        return textComponent.getShadowRadius();
    }

    public Typeface getFontType() {
        return textComponent.getTypeface();
    }

    public int getShadowAlpha() {
        return textComponent.getShadowAlpha();
    }

    public int getMirrorLevel() {
        return textComponent.getMirrorLevel();
    }

    public String getText() {
        return textComponent.getText();
    }

    public int getTextBoundsBottom() {
        return textComponent.getTextBoundsBottom();
    }

    public int getTextBoundsLeft() {
        return textComponent.getTextBoundsLeft();
    }

    public int getTextBoundsRight() {
        return textComponent.getTextBoundsRight();
    }

    public int getTextBoundsTop() {
        return textComponent.getTextBoundsTop();
    }

    public int getBackgroundColor() {
        return textComponent.getBackgroundColor();
    }

    /**
     * Overrides the View method so the color goes to the component's background, not to this
     * view's own background.
     */
    @Override
    public void setBackgroundColor(int color) {
        textComponent.setBackgroundColor(color);
    }

    public int getFontId() {
        return textComponent.getFontId();
    }

    /**
     * The template position is the component's selected index; the setter below writes the same
     * value.
     */
    public int getTextTemplatePosition() {
        return textComponent.getSelectedIndex();
    }

    public void setTextTemplatePosition(int position) {
        textComponent.setSelectedIndex(position);
    }

    public int getGlowAlpha() {
        return textComponent.getGlowAlpha();
    }

    public Bitmap getBackgroundBitmap() {
        return textComponent.getFigureBitmap();
    }

    public int getFontIndex() {
        return textComponent.getFontIndex();
    }

    public int getScaleFactorInPercent() {
        return textComponent.getZoomPercent();
    }

    public int getBlurRadiusLevel() {
        return textComponent.getBackgroundBlurRadius();
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return textComponent.getShapeType();
    }

    /**
     * Returns the stored containerBounds when it is not null, otherwise the view's current bounds
     * from the base class.
     */
    @Override
    public Rect getContainerBounds() {
        return containerBounds != null ? containerBounds : getBounds();
    }

    /**
     * Uses the same stored rectangle when it is not null, otherwise the base class's default
     * bounds instead of the current ones.
     */
    @Override
    public Rect getContainerDefaultBounds() {
        return containerBounds != null ? containerBounds : getDefaultBounds();
    }

    public void setMirrorY(float mirrorY) {
        textComponent.setMirrorY(mirrorY);
    }

    public void setMirrorAlpha(int mirrorAlpha) {
        textComponent.setMirrorAlpha(mirrorAlpha);
    }

    public void setMaxZoom(float zoom) {
        textComponent.setMaxTextScale(zoom);
    }

    public void setFontId(int id) {
        textComponent.setFontId(id);
    }

    public void setShaderScale(float scale) {
        textComponent.setTextureZoom(scale);
    }

    public void setShaderXOffset(float newX) {
        textComponent.setTextureOffsetX(newX);
    }

    public void setShaderYOffset(float newY) {
        textComponent.setTextureOffsetY(newY);
    }

    public void setGlowAlpha(int progress) {
        textComponent.setGlowAlpha(progress);
    }

    public void setDrawType(DrawFigureBgHelper.DrawType drawType) {
        textComponent.setDrawType(drawType);
    }

    public void setShaderBitmap(Bitmap bitmap) {
        textComponent.setFigureTextureBitmap(bitmap);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        textComponent.setFigureBitmap(bitmap);
    }

    public void setRotateAngle(float degrees) {
        textComponent.setRotationAngle(degrees);
    }

    public void setFontAlignment(int align) {
        textComponent.setAlignmentIndex(align);
    }

    public void setGlowColor(int glowColor) {
        textComponent.setGlowColor(glowColor);
    }

    public void setLineSpacingMultiplier(float value) {
        textComponent.setLineSpacing(value);
    }

    public void setLetterSpacingMultiplier(float value) {
        textComponent.setLetterSpacing(value);
    }

    public void setGlowSize(int progress) {
        textComponent.setGlowSizeProgress(progress);
    }

    public void setOnTextScaleChangeListener(IndexListener listener) {
        textComponent.setZoomListener(listener);
    }

    public void setTextureAlpha(int alphaProgress) {
        textComponent.setTextureAlpha(alphaProgress);
    }

    public void setMaxTextBoundsHeightCoef(float maxTextHeightCoef) {
        textComponent.setMaxTextBoundsHeightCoef(maxTextHeightCoef);
    }

    public void setBorderGradientId(int gradientId) {
        textComponent.setBorderGradientId(gradientId);
    }

    public void setBorderVisible(boolean visible) {
        textComponent.setBorderVisible(visible);
    }

    public void setShadowAlpha(int alpha) {
        textComponent.setShadowAlpha(alpha);
    }

    public void setShadowRadius(int radius) {
        textComponent.setShadowRadius(radius);
    }

    public void setGradientAlpha(int alphaProgress) {
        textComponent.setGradientAlpha(alphaProgress);
    }

    public void setBubbleColor(int color) {
        textComponent.setBubbleColor(color);
    }

    public void setBorderSize(float size) {
        textComponent.setBorderSize(size);
    }

    public void setBubbleGlowAlpha(int alpha) {
        textComponent.setBubbleGlowAlpha(alpha);
    }

    public void setMirrorLevel(int mirrorLevel) {
        textComponent.setMirrorLevel(mirrorLevel);
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        textComponent.setFlipHorizontal(flipHorizontal);
    }

    public void setFlipVertical(boolean flipVertical) {
        textComponent.setFlipVertical(flipVertical);
    }

    public void setText(String text) {
        textComponent.setTextValue(text);
    }

    public void setGradientId(int id) {
        textComponent.setFillGradientId(id);
    }

    public void setBubbleGlowColor(int bubbleGlowColor) {
        textComponent.setBubbleGlowColor(bubbleGlowColor);
    }

    public void setBorderTextureId(int textureId) {
        textComponent.setBorderTextureId(textureId);
    }

    public void setBorderColor(int borderColor) {
        textComponent.setBorderColor(borderColor);
    }

    public void setBorderAlpha(int alpha) {
        textComponent.setBorderColorAlpha(alpha);
    }

    public void setBackgroundBitmapId(int index) {
        textComponent.setBackgroundTextureId(index);
    }

    public void setBubbleGlowSize(float size) {
        textComponent.setBubbleGlowSize(size);
    }

    /**
     * Returns the same callback object that setOnTextViewListener stored in the component.
     */
    public ProgressListener getOnTextViewListener() {
        return textComponent.getTextCallback();
    }

    public void setOnTextViewListener(ProgressListener observer) {
        textComponent.setTextCallback(observer);
    }

    public void setOpacity(int opacity) {
        textComponent.setBackgroundOpacity(opacity);
    }

    public void setBubbleId(int bubbleId) {
        textComponent.setBubbleId(bubbleId);
    }

    public void setThickness(float progress) {
        textComponent.setThickness(progress);
    }

    public void setColorAlpha(int alpha) {
        textComponent.setColorAlpha(alpha);
    }

    /**
     * Sets one character color in the component; setCharColors below replaces the whole
     * index-to-color map.
     */
    public void setCharColor(int color) {
        textComponent.setCharColor(color);
    }

    public void setCharColors(HashMap<Integer, Integer> charColors) {
        textComponent.setCharColors(charColors);
    }

    /**
     * Applies the mask at the given index, always passing true as the second argument.
     */
    public void setMask(int index) {
        textComponent.applyMask(index, true);
    }

    public void setBlurRadiusLevel(int radius) {
        textComponent.setBackgroundBlurRadius(radius);
    }

    public void setFont(Typeface type) {
        textComponent.setTypeface(type);
    }

    /**
     * The view itself is what Component callers get back.
     */
    public View getView() {
        return this;
    }

    /**
     * Only asks the component whether the event hits any of its parts; unlike onTouchEvent it does
     * not feed the event to the component's touch handling.
     */
    public boolean handleTouch(MotionEvent event) {
        return textComponent.hitTestAny(event);
    }

    public void setFontIndex(int fontIndex) {
        textComponent.setFontIndex(fontIndex);
    }

    public void setPreviousMaskId(int maskGroupId) {
        textComponent.setPreviousMaskId(maskGroupId);
    }

    public void setTexture(int textureId) {
        textComponent.setFillTextureId(textureId);
    }

    public void setMaskFlipV(boolean enabled) {
        textComponent.setMaskFlipV(enabled);
    }

    public int getBubbleGlowAlpha() {
        return textComponent.getBubbleGlowAlpha();
    }

    public void setMaskFlipH(boolean enabled) {
        textComponent.setMaskFlipH(enabled);
    }

    public int getBubbleColor() {
        return textComponent.getBubbleColor();
    }

    public int getBubbleGlowColor() {
        return textComponent.getBubbleGlowColor();
    }

    public float getBubbleGlowSize() {
        return textComponent.getBubbleGlowSize();
    }

    public int getBubbleId() {
        return textComponent.getBubbleId();
    }

    public void setShapeType(DrawFigureBgHelper.ShapeType type) {
        textComponent.setShapeType(type);
    }

    public void setBubbleBorderSize(float radius) {
        textComponent.setBubbleBorderSize(radius);
    }

    public void setBubbleBorderColor(int colorId) {
        textComponent.setBubbleBorderColor(colorId);
    }

    public void setBubbleColorAlpha(int progress) {
        textComponent.setBubbleColorAlpha(progress);
    }

    /**
     * Gives the left edge of the component's container, not of the view.
     */
    public int getBoundsImgLeft() {
        return textComponent.getContainerLeft();
    }

    public int getBubbleBorderColor() {
        return textComponent.getBubbleBorderColor();
    }

    public float getBubbleBorderSize() {
        return textComponent.getBubbleBorderSize();
    }

    public int getBubbleColorAlpha() {
        return textComponent.getBubbleColorAlpha();
    }

    /**
     * A minimal input connection that sends the keyboard's delete requests to the component; its
     * other behaviour is inherited from BaseInputConnection.
     */
    private class TextInputConnection extends BaseInputConnection {

        public TextInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }

        @Override
        public boolean deleteSurroundingText(int leftLength, int rightLength) {
            // Only the difference of the two lengths is used, always counted from the end of the
            // text: left 1, right 0 deletes 1 character; left 2, right 2 deletes nothing; left 0,
            // right 3 deletes the last 3 characters.
            int diff = leftLength - rightLength;
            if (Math.abs(diff) > 0) {
                deleteLastChars(Math.abs(diff));
            }

            // Reports success in every case, including when nothing was deleted.
            return true;
        }
    }

    /**
     * Created once in the constructor and used by nearly every method here; subclasses can reach
     * it directly.
     */
    protected TextEditorComponent textComponent;
    
    /**
     * False until setForceDraw is called, so an empty view draws nothing.
     */
    private boolean forceDraw = false;
    /**
     * When null, the container-bounds methods fall back to the base class's bounds.
     */
    private Rect containerBounds;

}
