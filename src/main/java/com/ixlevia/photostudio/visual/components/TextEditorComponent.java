/*
 * Holds the state of one editable text box and drives the editor's view of it. Geometry is a
 * center point, a rotation in degrees and a text size in pixels. A cached StaticLayout sized to
 * the text's natural width is rebuilt through ensureLayout whenever layoutDirty is set, and
 * getLocalToViewMatrix maps layout coordinates into view coordinates for hit tests, handles and
 * cookie export. getContainer reads the container bounds lazily and fills in the default size and
 * center the first time a non-empty rectangle arrives; updateContainerBounds later rescales
 * everything when the rectangle changes. Touch input selects one mode on ACTION_DOWN, which later
 * moves update, and reports a single history change when the gesture ends. Style setters only
 * store values and notify observers; the renderer reads them through toCookie at draw time.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixlevia.photostudio.algorithm.ResultListener;
import com.ixlevia.photostudio.algorithm.TextCookieRenderer;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.utils.history.HistoryStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

/**
 * One text box of the text editor: its model (the text and every style value a TextCookie holds),
 * its layout, its drawing and its touch handling. Positions and sizes are in the coordinates of
 * the view that shows it; the container bounds (the photo's rectangle in that view) come from the
 * ContainerBoundsProvider, and the cookie stores everything relative to them. The text itself is
 * drawn by TextCookieRenderer from toCookie(), so the editor shows what the final render gives;
 * the frame and handles of the selected box are drawn on top. Observers are told of every change.
 */
public class TextEditorComponent extends Observable implements KeyboardVisibilityListener.OnKeyboardVisibilityListener {

    /**
     * Gives the rectangle (in view coordinates) the text is placed in and stored relative to.
     */
    public interface ContainerBoundsProvider {
        /**
         * Re-read on every draw through updateContainerBounds; an empty or null rectangle leaves
         * the cached bounds as they are.
         */
        Rect getContainerBounds();

        Rect getContainerDefaultBounds();
    }

    // the default text size is a tenth of the container height
    private static final float DEFAULT_TEXT_SIZE_RATIO = 0.1f;
    /**
     * Lower bound of setTextSizeClamped as a fraction of baseTextSize: with a base of 80 px the
     * text cannot shrink below 16 px by gesture.
     */
    private static final float MIN_ZOOM = 0.2f;
    /**
     * Starting value of maxTextScale: with a base of 80 px, gestures stop at 400 px.
     */
    private static final float DEFAULT_MAX_ZOOM = 5f;
    // fitted text takes this part of the container
    private static final float FIT_RATIO = 0.9f;
    /**
     * 45 degrees with distance 20 is what resetShadow restores; placeLamp puts the lamp up and to
     * the right of the center for this angle.
     */
    private static final float DEFAULT_SHADOW_ANGLE = 45f;
    private static final float DEFAULT_SHADOW_DISTANCE = 20f;
    /**
     * Radius of the drawn handles in dp; hit tests use 1.5 times it, so at density 2 a 24 px
     * handle answers touches within 36 px.
     */
    private static final int HANDLE_RADIUS_DP = 12;

    private final Context context;
    private final ContainerBoundsProvider boundsProvider;
    private int componentId;
    /**
     * Pixels per dp, read once; it scales the handles, frame strokes, path line and the 48 dp
     * fallback text size.
     */
    private final float density;

    // text and font
    private String text = "";
    private boolean vertical;
    private Typeface typeface;
    /**
     * The default font id is also the fallback resolveTypeface uses when no font exists for
     * fontId.
     */
    private int fontId = FontManager.defaultCount;
    /**
     * Only stored, copied into and out of cookies; nothing here lays out text from it.
     */
    private int fontIndex;
    /**
     * Passed to the layout through TextCookieRenderer.flipAlignment, so a horizontal flip swaps
     * left and right alignment.
     */
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private float lineSpacing = 1f;
    /**
     * In em units; createPaint applies it only from Lollipop on, so older systems lay the text out
     * without it.
     */
    private float letterSpacing;
    /**
     * Horizontal stretch of the glyphs, applied to the paint and carried in the cookie's scaleX.
     */
    private float textScaleX = 1f;

    // geometry, in view coordinates
    private float textSize;
    // true while textSize is a stand-in taken before the container was known
    private boolean provisionalSize;
    /**
     * The 100 percent size for the zoom percent and the zoom limits. It starts as a tenth of the
     * container height, follows container resizes and is reset to the current size by resetScale.
     */
    private float baseTextSize;
    private float maxTextScale = DEFAULT_MAX_ZOOM;
    /**
     * 0 means no limit; when positive, setTextSizeClamped keeps the layout height within this
     * fraction of the container height.
     */
    private float maxTextBoundsHeightCoef;
    private float centerX;
    private float centerY;
    /**
     * False until a center is known; the first non-empty container read then centers the box and
     * places the lamp.
     */
    private boolean positioned;
    /**
     * Degrees clockwise around the center; gestures and setRotationAngle keep it in [0, 360),
     * while applyCookieFull takes the cookie's angle as it is.
     */
    private float rotation;
    /**
     * Both flips are applied by the renderer; touch painting undoes them to find the letter under
     * a finger.
     */
    private boolean flipHorizontal;
    private boolean flipVertical;

    // fill
    private int textColor = Color.WHITE;
    private int colorAlpha = 255;
    /**
     * Keys are letter indexes in the plain text (not the vertical display form), values are ARGB
     * colours; null means no per-letter colours.
     */
    private HashMap<Integer, Integer> charColors;
    /**
     * The colour painted in multi-colour mode; it only changes charColors when a letter is
     * touched.
     */
    private int charColor = Color.WHITE;
    /**
     * -1 means no texture; a texture and a gradient fill exclude each other through their setters.
     */
    private int fillTextureId = -1;
    private int textureAlpha = 255;
    private int fillGradientId = -1;
    private int gradientAlpha = 255;
    // texture offsets are fractions of the container size
    private float textureZoom = 1f;
    private float textureOffsetX;
    private float textureOffsetY;

    // border (stroke), relative to the text size
    private float borderSize;
    private int borderColor = Color.BLACK;
    private int borderColorAlpha = 255;
    private int borderTextureId = -1;
    private int borderGradientId = -1;

    // glow
    private int glowSize;
    private int glowColor;
    private int glowAlpha;

    // shadow; hasOutline tells whether the shadow is drawn at all
    private int shadowRadius;
    private int shadowAlpha = 255;
    private float shadowAngle = DEFAULT_SHADOW_ANGLE;
    private float shadowDistance = DEFAULT_SHADOW_DISTANCE;
    /**
     * applyStyle sets it to shadowRadius > 0; toCookie writes radius 0 when it is false, so the
     * renderer draws no shadow.
     */
    private boolean hasOutline;
    /**
     * Lamp position in view coordinates. placeLamp derives it from shadowAngle and shadowDistance,
     * and dragging it writes those two back through updateShadowFromLamp.
     */
    private float lampX;
    private float lampY;

    // background shape; thickness is a fraction of the container's smaller side
    private DrawFigureBgHelper.ShapeType shapeType = DrawFigureBgHelper.ShapeType.NONE;
    private DrawFigureBgHelper.DrawType drawType = DrawFigureBgHelper.DrawType.COLOR;
    private int backgroundTextureId = -1;
    /**
     * Stored and passed to the cookie only; the renderer uses it for BLUR shapes.
     */
    private int backgroundBlurRadius = 1;
    /**
     * Starts transparent, so a shape with the COLOR draw type shows nothing until a colour is set.
     */
    private int backgroundColor = Color.TRANSPARENT;
    private int backgroundOpacity = 255;
    /**
     * Fraction of the container's smaller side: 0.03 on a 1000 x 800 container is a 24 px outline.
     */
    private float thickness = 0.03f;
    /**
     * Stored and exported in the cookie; the layout here does not grow with it.
     */
    private float backgroundPadding;

    // SVG bubble
    private int bubbleId = -1;
    private int bubbleColor;
    private int bubbleColorAlpha = 255;
    private int bubbleBorderColor;
    private float bubbleBorderSize;
    private int bubbleGlowColor;
    private int bubbleGlowAlpha = 255;
    private float bubbleGlowSize;
    private boolean bubbleFlipHorizontal;
    private boolean bubbleFlipVertical;

    // text on a path
    private final Paint pathLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Replaced on every applyStyle, so applying a cookie without a text path also removes the
     * current path.
     */
    private TextPathDetails textPathDetails;

    // mask; offsets are fractions of the container size
    private int maskId;
    /**
     * Only stored and returned for callers; nothing here reads it.
     */
    private int previousMaskId;
    private int maskOpacity = 255;
    private boolean maskFlipH;
    private boolean maskFlipV;
    private float maskOffsetX;
    private float maskOffsetY;
    /**
     * The pinch gesture keeps it at 0.1 or more; offsets are moved by the mask drag gesture.
     */
    private float maskScale = 1f;

    // mirror
    private boolean mirrorMode;
    private int mirrorAlpha;
    /**
     * Kept within -1..1 by the mirror drag; setMirrorY does not clamp.
     */
    private float mirrorY;
    private int mirrorLevel;

    /**
     * Copied from and back into cookies so a cookie keeps its id across edits.
     */
    private long cookieId;
    private int templateId;
    private TextEditorMagicTemplate.MultiColorType multiColorType = TextEditorMagicTemplate.MultiColorType.NONE;
    /**
     * Only stored and returned; no code here reads it.
     */
    private int selectedIndex = -1;

    // editor state
    private boolean active;
    private boolean touchEnabled = true;
    private boolean moveAllowed = true;
    /**
     * Blocks both the handle and the drag; pinch zoom starts only from a drag, so it is blocked
     * too.
     */
    private boolean dragLocked;
    /**
     * Typing mode: the frame is drawn in accent colour, back on key up leaves it, and the keyboard
     * alignment works in it.
     */
    private boolean freeMode;
    private boolean multiColorMode;
    /**
     * The three move modes take any touch down on the active box and route movement to the mask
     * offset, texture offset or mirror line instead of the text.
     */
    private boolean maskMoveMode;
    private boolean textureMoveMode;
    private boolean mirrorMoveMode;
    private boolean maskMode;
    private boolean lampVisible;
    private boolean borderVisible = true;
    private boolean deleteButtonVisible;
    private boolean pathLineVisible;
    /**
     * Set by setIgnoreTouch; every event up to the next ACTION_DOWN is refused.
     */
    private boolean ignoreTouch;

    /**
     * Handed to the renderer on each draw, together with figureTextureBitmap.
     */
    private Bitmap figureBitmap;
    private Bitmap figureTextureBitmap;
    /**
     * Cached copy of the provider's rectangle; null until a non-empty one is read, and cleared
     * again by reset.
     */
    private Rect containerBounds;
    private int containerWidth;
    private int containerHeight;
    // position before an edge alignment moved the text, for snapBack
    private PointF snapOrigin;

    private ProgressListener textCallback;
    private IndexListener zoomListener;
    private EditorCallback editorListener;
    /**
     * Told once per gesture that changed something, and on endMove.
     */
    private HistoryStack.ChangeListener touchCallback;
    /**
     * Created once by getTextWatcher and reused, so an EditText can add and remove the same
     * instance.
     */
    private TextWatcher textWatcher;

    // layout cache
    private StaticLayout layout;
    private float layoutWidth;
    private float layoutHeight;
    /**
     * Set by any change to text, font, size, spacing, alignment, flip or path; ensureLayout
     * rebuilds only when it is set.
     */
    private boolean layoutDirty = true;

    // touch
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_HANDLE = 2;
    private static final int TOUCH_PINCH = 3;
    private static final int TOUCH_DELETE = 4;
    private static final int TOUCH_LAMP = 5;
    private static final int TOUCH_PAINT = 6;
    private static final int TOUCH_MASK = 7;
    private static final int TOUCH_TEXTURE = 8;
    private static final int TOUCH_MIRROR = 9;
    private int touchMode = TOUCH_NONE;
    private boolean pinching;
    /**
     * Set by any move that changed a value; ACTION_UP reports it once to touchCallback, so one
     * gesture is one history step.
     */
    private boolean touchChanged;
    private float lastX;
    private float lastY;
    /**
     * The four start values are captured when a gesture begins, so size and angle follow from the
     * total finger motion rather than from accumulated steps.
     */
    private float startDistance;
    private float startAngle;
    private float startValue;
    private float startRotation;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextEditorComponent(Context context, ContainerBoundsProvider boundsProvider, int componentId, boolean vertical) {
        this(context, boundsProvider, componentId, vertical, false);
    }

    /**
     * @param vertical  start with vertical text
     * @param freeMode  start in typing mode
     */
    public TextEditorComponent(Context context, ContainerBoundsProvider boundsProvider, int componentId, boolean vertical, boolean freeMode) {
        this.context = context;
        this.boundsProvider = boundsProvider;
        this.componentId = componentId;
        this.vertical = vertical;
        this.freeMode = freeMode;
        // Density is fixed for the object's lifetime; configuration changes are not followed.
        density = context.getResources().getDisplayMetrics().density;
        // the editing screen hears of typed text and size changes
        if (context instanceof EditorCallback) {
            editorListener = (EditorCallback) context;
        }

        pathLinePaint.setStyle(Paint.Style.STROKE);
        pathLinePaint.setStrokeWidth(density);
        pathLinePaint.setColor(Color.WHITE);
        // The path details start with no path cookie, so the text is laid out straight.
        textPathDetails = new TextPathDetails(pathLinePaint, null);

        framePaint.setStyle(Paint.Style.STROKE);

        // Overwrites the field initialisers of every style value with TextCookie's defaults, so a
        // fresh box matches a fresh cookie.
        applyStyle(new TextCookie());
    }

    // ---------------------------------------------------------------------------------------
    // static helpers

    public static boolean containsCyrillic(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Checks one char at a time, so letters outside the basic plane are not recognised.
            if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.CYRILLIC) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsArabic(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            // The basic Arabic block and both presentation-form blocks count; any one such char
            // makes it true.
            if (block == Character.UnicodeBlock.ARABIC || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                    || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the RGB of color and replaces its alpha with colorAlpha (0..255).
     */
    public static int applyColorAlpha(int colorAlpha, int color) {
        // Expects 0..255: 128 with 0xFF112233 gives 0x80112233. Bits of colorAlpha above the
        // eighth are shifted out of the int.
        return (colorAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Where the slider opens for a line spacing: 0..100 for 0.5..1.5, 50 for the normal spacing.
     * The slider reports its value as -50..50 (its progress less 50), which progressToLineSpacing
     * takes back.
     */
    public static int lineSpacingToProgress(float lineSpacing) {
        // 1.2 gives round(20) + 50 = 70; 0.5 gives 0 and 1.5 gives 100.
        return Math.round((lineSpacing - 1f) * 100) + 50;
    }

    public static float progressToLineSpacing(int progress) {
        // Takes the slider's -50..50 value: 20 gives 1.2, -50 gives 0.5.
        return 1f + progress / 100f;
    }

    /**
     * Where the slider opens for a letter spacing: 0..100 for -0.2..0.2 em, 50 for none. The
     * slider reports -50..50, which progressToLetterSpacing takes back.
     */
    public static int letterSpacingToProgress(float letterSpacing) {
        // 0.1 gives round(25) + 50 = 75; -0.2 gives 0.
        return Math.round(letterSpacing * 250) + 50;
    }

    public static float progressToLetterSpacing(int progress) {
        // Takes the slider's -50..50 value: 25 gives 0.1, -50 gives -0.2.
        return progress / 250f;
    }

    /**
     * Vertical text puts each character on its own line; a line break of the text becomes an
     * empty line. This is the form TextCookieRenderer draws and reads per-letter colours from.
     */
    private static String toVerticalText(String text) {
        StringBuilder result = new StringBuilder();
        // The -1 limit keeps trailing empty lines. "ab\nc" becomes "a\nb\n\nc": a single newline
        // between letters, a double one where the text broke a line.
        String[] lines = text.split("\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                result.append("\n\n");
            }
            String line = lines[l];
            for (int i = 0; i < line.length(); i++) {
                if (i > 0) {
                    result.append('\n');
                }
                result.append(line.charAt(i));
            }
        }
        return result.toString();
    }

    /**
     * The reverse of toVerticalText. A text that is not in that form is returned unchanged.
     */
    private static String fromVerticalText(String text) {
        // "a\nb\n\nc" splits into "a\nb" and "c" and gives "ab\nc". Empty lines come back as well:
        // "a\n\n\n\nb" gives "a\n\nb".
        String[] columns = text.split("\n\n", -1);
        StringBuilder result = new StringBuilder();
        for (int c = 0; c < columns.length; c++) {
            String column = columns[c];
            // Every odd position of a column must be a newline. "ab" has a letter there, so it is
            // returned as given. Any text that has this shape is read as vertical: "a\nb" comes
            // back as "ab".
            for (int i = 1; i < column.length(); i += 2) {
                if (column.charAt(i) != '\n') {
                    return text;
                }
            }
            if (c > 0) {
                result.append('\n');
            }
            for (int i = 0; i < column.length(); i += 2) {
                result.append(column.charAt(i));
            }
        }
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    // cookies

    /**
     * Applies a cookie.
     *
     * @param full        also take the cookie's text and its place, size and angle
     * @param withText    take the cookie's text
     * @param recalculate re-read the container bounds and keep the text inside them afterwards
     */
    public void applyCookieFull(TextCookie cookie, boolean full, boolean withText, boolean recalculate) {
        if (cookie == null) {
            return;
        }
        // Read before anything changes, so a container that becomes known here sets its default
        // size and center before the cookie's values are applied.
        Rect bounds = getContainer();
        applyStyle(cookie);

        // With full alone, an empty cookie text leaves the current text and vertical flag in
        // place; withText takes the text even when it is empty.
        if (withText || (full && cookie.getText() != null && !cookie.getText().isEmpty())) {
            vertical = cookie.isVertical();
            String cookieText = cookie.getText() == null ? "" : cookie.getText();
            // The cookie holds the displayed form, one letter per line for vertical text, while
            // text always holds the plain form.
            text = vertical ? fromVerticalText(cookieText) : cookieText;
        }
        layoutDirty = true;

        // Position, size and angle are taken only with a usable container and a positive font
        // size; otherwise the box keeps its geometry and only its style changes.
        if (full && bounds != null && !bounds.isEmpty() && cookie.getFontSize() > 0) {
            // The font size is a fraction of the container height: 0.1 on an 800 px container
            // gives 80 px.
            textSize = cookie.getFontSize() * bounds.height();
            provisionalSize = false;
            rotation = cookie.getRotateAngle();
            textScaleX = cookie.getScaleX();
            // layoutWidth and layoutHeight must be fresh before they are used to turn the stored
            // corner into a center.
            ensureLayout();
            // the cookie holds the top-left corner of the rotated layout; the center is half the
            // layout away from it along the rotated axes
            float[] half = {layoutWidth / 2, layoutHeight / 2};
            Matrix m = new Matrix();
            m.setRotate(rotation);
            m.mapVectors(half);
            // With rotation 0 and a 200 x 100 layout, half is (100, 50); a cx of 0.25 on a 1000 px
            // wide container at left 0 gives centerX 250 + 100 = 350.
            centerX = bounds.left + cookie.getCx() * bounds.width() + half[0];
            centerY = bounds.top + cookie.getCy() * bounds.height() + half[1];
            positioned = true;
            // A lamp at exactly (0, 0) counts as unset, so it is placed from the shadow angle and
            // distance instead.
            if (cookie.getLampX() != 0 || cookie.getLampY() != 0) {
                lampX = bounds.left + cookie.getLampX() * bounds.width();
                lampY = bounds.top + cookie.getLampY() * bounds.height();
            } else {
                placeLamp();
            }
        } else {
            ensureLayout();
            placeLamp();
        }

        // updateContainerBounds first rescales to any new container, then the box is pushed back
        // inside it.
        if (recalculate) {
            updateContainerBounds();
            keepInsideContainer();
        }
        // Text listeners hear first which options fit the text, then observers redraw.
        notifyTextState();
        notifyChanged();
    }

    /**
     * Applies the style of the cookie; with full also its text and place.
     */
    public void applyCookie(TextCookie cookie, boolean full) {
        applyCookieFull(cookie, full, false, false);
    }

    /**
     * Takes every style value of the cookie, but not its text and place.
     */
    private void applyStyle(TextCookie cookie) {
        // Fills fields only: no layout rebuild and no observer notification, so callers must do
        // both.
        fontId = cookie.getFontId();
        fontIndex = cookie.getFontIndex();
        typeface = cookie.getFontType();
        alignment = cookie.getFontAlign() != null ? cookie.getFontAlign() : Layout.Alignment.ALIGN_CENTER;
        lineSpacing = cookie.getLineSpacingMultiplier();
        letterSpacing = cookie.getLetterSpacingMultiplier();

        textColor = cookie.getFontColor();
        colorAlpha = cookie.getColorAlpha();
        // A copy, so painting letters later never changes the cookie's own map.
        charColors = cookie.getCharColors() != null ? new HashMap<>(cookie.getCharColors()) : null;
        fillTextureId = cookie.getTextureId();
        textureAlpha = cookie.getTextureAlpha();
        fillGradientId = cookie.getGradientId();
        gradientAlpha = cookie.getGradientAlpha();
        textureZoom = cookie.getShaderScale();
        textureOffsetX = cookie.getShaderXOffset();
        textureOffsetY = cookie.getShaderYOffset();

        borderSize = cookie.getBorderSize();
        borderColor = cookie.getBorderColor();
        borderColorAlpha = cookie.getBorderColorAlpha();
        borderTextureId = cookie.getBorderTextureId();
        borderGradientId = cookie.getBorderGradientId();

        glowSize = (int) cookie.getGlowSizeProgress();
        glowColor = cookie.getGlowColor();
        glowAlpha = cookie.getGlowAlpha();

        shadowRadius = cookie.getShadowRadius();
        shadowAlpha = cookie.getShadowAlpha();
        shadowAngle = cookie.getShadowAngle();
        shadowDistance = cookie.getShadowDistance();
        // The shadow is on exactly when the cookie's radius is positive.
        hasOutline = shadowRadius > 0;

        shapeType = cookie.getShapeType();
        drawType = cookie.getDrawType();
        backgroundTextureId = cookie.getBackgroundTextureId();
        backgroundBlurRadius = cookie.getBackgroundBlurRadius();
        backgroundColor = cookie.getBackgroundColor();
        backgroundOpacity = cookie.getBackgroundOpacity();
        thickness = cookie.getThickness();
        backgroundPadding = cookie.getBackgroundPadding();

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

        // A new TextPathDetails per cookie; a cookie without a path cookie leaves the text
        // straight.
        textPathDetails = new TextPathDetails(pathLinePaint, cookie.getTextPathCookie());

        flipHorizontal = cookie.isFlipHorizontal();
        flipVertical = cookie.isFlipVertical();

        maskId = cookie.getMaskId();
        maskOpacity = cookie.getMaskOpacity();
        maskFlipH = cookie.isMaskFlipH();
        maskFlipV = cookie.isMaskFlipV();
        maskOffsetX = cookie.getMaskXOffset();
        maskOffsetY = cookie.getMaskYOffset();
        maskScale = cookie.getMaskScale();

        mirrorMode = cookie.isMirrorMode();
        mirrorAlpha = cookie.getMirrorAlpha();
        mirrorY = cookie.getMirrorY();
        mirrorLevel = cookie.getMirrorLevel();

        cookieId = cookie.getId();
        templateId = cookie.getTemplateId();
        multiColorType = cookie.getMultiColorType();
        layoutDirty = true;
    }

    /**
     * The current text box as a cookie, with every value relative to the container bounds.
     */
    public TextCookie toCookie() {
        Rect bounds = getContainer();
        // Without a usable container, width and height fall back to 1 and left and top to 0, so
        // every relative value is exported as raw view pixels rather than dividing by zero.
        float width = bounds != null && bounds.width() > 0 ? bounds.width() : 1;
        float height = bounds != null && bounds.height() > 0 ? bounds.height() : 1;
        float left = bounds != null ? bounds.left : 0;
        float top = bounds != null ? bounds.top : 0;
        // The layout must match the current values before its size and line count are exported.
        ensureLayout();

        float[] corner = {0, 0};
        // Maps the layout's local (0, 0) through the rotation, giving the rotated top-left corner
        // that applyCookieFull turns back into a center.
        getLocalToViewMatrix().mapPoints(corner);

        TextPathDetails.TextPathCookie pathCookie = textPathDetails.getTextPath() != null ? textPathDetails.toCookie() : null;

        // The font size is exported relative to height (80 px over 800 gives 0.1); the unrotated
        // top-left, (centerX - layoutWidth / 2 - left) / width, is passed as a second pair of
        // position values.
        TextCookie cookie = new TextCookie(textSize / height, (corner[0] - left) / width, (corner[1] - top) / height, rotation,
                getDisplayedText(), (layoutWidth + 0.5f) / width, layoutHeight / height, layout.getLineCount(), typeface,
                textColor, alignment, borderSize, borderColor, fillTextureId, textureAlpha, fillGradientId, gradientAlpha,
                shadowAngle, shadowDistance, hasOutline ? shadowRadius : 0, shadowAlpha, shapeType, drawType,
                backgroundTextureId, backgroundBlurRadius, backgroundColor, backgroundOpacity, thickness, backgroundPadding,
                (centerX - layoutWidth / 2 - left) / width, (centerY - layoutHeight / 2 - top) / height,
                (lampX - left) / width, (lampY - top) / height, colorAlpha, borderColorAlpha, glowSize, glowAlpha, glowColor,
                lineSpacing, bubbleId, bubbleColor, bubbleColorAlpha, bubbleBorderColor, bubbleBorderSize, bubbleGlowColor,
                bubbleGlowAlpha, bubbleGlowSize, bubbleFlipHorizontal, bubbleFlipVertical, pathCookie, (int) height, (int) width,
                borderTextureId, borderGradientId, textureOffsetX, textureOffsetY, textureZoom);
        cookie.setId(cookieId);
        cookie.setFontId(fontId);
        cookie.setFontIndex(fontIndex);
        cookie.setVertical(vertical);
        cookie.setLetterSpacingMultiplier(letterSpacing);
        // A copy, so later painting here does not change the exported cookie.
        cookie.setCharColors(charColors != null ? new HashMap<>(charColors) : null);
        cookie.setFlipHorizontal(flipHorizontal);
        cookie.setFlipVertical(flipVertical);
        cookie.setMaskId(maskId);
        cookie.setMaskOpacity(maskOpacity);
        cookie.setMaskFlipH(maskFlipH);
        cookie.setMaskFlipV(maskFlipV);
        cookie.setMaskXOffset(maskOffsetX);
        cookie.setMaskYOffset(maskOffsetY);
        cookie.setMaskScale(maskScale);
        // tiled masks are scaled by the rendered width over this side
        cookie.setMaskSide((int) width);
        cookie.setMirrorMode(mirrorMode);
        cookie.setMirrorAlpha(mirrorAlpha);
        cookie.setMirrorY(mirrorY);
        cookie.setMirrorLevel(mirrorLevel);
        cookie.setScaleX(textScaleX);
        cookie.setTemplateId(templateId);
        cookie.setMultiColorType(multiColorType);
        return cookie;
    }

    /**
     * Draws the text cookie onto the bitmap's pixels at the bitmap's scale; the pixels hold the
     * result afterwards, and a mutable bitmap gets them too.
     */
    public void applyAlphaFilter(final Bitmap bitmap, int[] pixels, Object cookie) {
        // Any object that is not a TextCookie is ignored and the current state is rendered
        // instead.
        TextCookie textCookie = cookie instanceof TextCookie ? (TextCookie) cookie : toCookie();
        // A cookie without a typeface gets this box's resolved one, so the renderer never lays out
        // with a null font.
        if (textCookie.getFontType() == null) {
            textCookie.setFontType(resolveTypeface());
        }
        TextCookieRenderer renderer = new TextCookieRenderer(pixels, new ResultListener() {
            @Override
            public void onError(Throwable error) {
                Logger.logException(error);
            }

            @Override
            public void onResult(int[] result, int width, int height) {
                if (bitmap.isMutable()) {
                    // The result reaches an immutable bitmap only through the pixels array.
                    bitmap.setPixels(result, 0, width, 0, 0, width, height);
                }
            }
        }, bitmap.getWidth(), bitmap.getHeight(), textCookie);
        // run is called directly, so rendering finishes on the calling thread before this method
        // returns.
        renderer.run();
    }

    // ---------------------------------------------------------------------------------------
    // container and layout

    private Rect getContainer() {
        // Empty bounds are not cached, so every later call asks the provider again until it
        // returns a real rectangle.
        if (containerBounds == null && boundsProvider != null) {
            Rect bounds = boundsProvider.getContainerBounds();
            if (bounds != null && !bounds.isEmpty()) {
                containerBounds = new Rect(bounds);
                containerWidth = bounds.width();
                containerHeight = bounds.height();
                // Runs only on the first non-empty read after construction or reset; later changes
                // go through updateContainerBounds.
                onContainerKnown();
            }
        }
        return containerBounds;
    }

    private void onContainerKnown() {
        // A base size set earlier, for instance by a container resize or resetScale, is kept;
        // otherwise an 800 px tall container gives 80 px.
        if (baseTextSize <= 0) {
            baseTextSize = containerHeight * DEFAULT_TEXT_SIZE_RATIO;
        }
        // A size taken before the container was known is replaced by the base size, so it does not
        // depend on the 48 dp fallback.
        if (textSize <= 0 || provisionalSize) {
            textSize = baseTextSize;
            provisionalSize = false;
            layoutDirty = true;
        }
        // A box that has no center yet is put in the middle of the container, and the lamp is
        // placed from the current shadow values.
        if (!positioned) {
            centerX = containerBounds.exactCenterX();
            centerY = containerBounds.exactCenterY();
            positioned = true;
            placeLamp();
        }
    }

    /**
     * Reads the container bounds again. When they moved or changed size, the text keeps its place
     * and size relative to them.
     */
    public Rect updateContainerBounds() {
        Rect old = containerBounds;
        Rect bounds = boundsProvider != null ? boundsProvider.getContainerBounds() : null;
        // With no usable rectangle nothing changes, and the provider's value, which may be null,
        // is returned as it is.
        if (bounds == null || bounds.isEmpty()) {
            return bounds;
        }
        // The first usable rectangle goes through getContainer, which also sets the default size
        // and center.
        if (old == null) {
            containerBounds = null;
            getContainer();
        } else if (!old.equals(bounds)) {
            // Old 1000 x 800 at (0, 0), new 500 x 400 at (100, 50): sx = sy = 0.5, and centerX 600
            // becomes 100 + 300 = 400.
            float sx = (float) bounds.width() / old.width();
            float sy = (float) bounds.height() / old.height();
            centerX = bounds.left + (centerX - old.left) * sx;
            centerY = bounds.top + (centerY - old.top) * sy;
            lampX = bounds.left + (lampX - old.left) * sx;
            lampY = bounds.top + (lampY - old.top) * sy;
            // Sizes scale with the height only, matching the cookie, whose font size is relative
            // to the container height.
            textSize *= sy;
            baseTextSize *= sy;
            // A remembered position for snapBack is moved with the container too, so snapping back
            // lands in the same relative spot.
            if (snapOrigin != null) {
                snapOrigin.set(bounds.left + (snapOrigin.x - old.left) * sx, bounds.top + (snapOrigin.y - old.top) * sy);
            }
            containerBounds = new Rect(bounds);
            containerWidth = bounds.width();
            containerHeight = bounds.height();
            layoutDirty = true;
            notifyChanged();
        }
        // A copy, so callers cannot change the cached rectangle.
        return new Rect(containerBounds);
    }

    public boolean isContainerMissing() {
        Rect bounds = boundsProvider != null ? boundsProvider.getContainerBounds() : null;
        return bounds == null || bounds.isEmpty();
    }

    public void setContainerSize(int width, int height) {
        // Only re-reads the provider's bounds; the rectangle always comes from
        // ContainerBoundsProvider.
        updateContainerBounds();
        notifyChanged();
    }

    public int getContainerLeft() {
        Rect bounds = getContainer();
        return bounds != null ? bounds.left : 0;
    }

    private String getDisplayedText() {
        return vertical ? toVerticalText(text) : text;
    }

    private Typeface resolveTypeface() {
        // The resolved typeface is cached until setFontId or setTypeface changes it; with no font
        // for fontId or for the default id it stays null.
        if (typeface == null) {
            CustomFont font = ServiceLocator.getStartup().getFont(fontId);
            if (font == null) {
                font = ServiceLocator.getStartup().getFont(FontManager.defaultCount);
            }
            if (font != null) {
                typeface = font.getTypeface();
            }
        }
        return typeface;
    }

    private TextPaint createPaint(float size) {
        // the same paint TextCookieRenderer lays the text out with
        TextPaint paint = new TextPaint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(textColor);
        paint.setTypeface(resolveTypeface());
        // Letter spacing on Paint exists only from Lollipop (API 21) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setLetterSpacing(letterSpacing);
        }
        paint.setTextScaleX(textScaleX);
        return paint;
    }

    private StaticLayout buildLayout(float size) {
        TextPaint paint = createPaint(size);
        String displayed = getDisplayedText();
        // the layout is as wide as the widest line, so only the text's own line breaks break lines
        int width = Math.max(1, (int) Math.ceil(StaticLayout.getDesiredWidth(displayed, paint)) + 2);
        return new PathTextLayout(displayed, paint, width, TextCookieRenderer.flipAlignment(alignment, flipHorizontal),
                lineSpacing, 0, false, textPathDetails, false);
    }

    private void ensureLayout() {
        // Reading the container first lets onContainerKnown set the size from the container before
        // the first layout is built.
        getContainer();
        if (layout == null || layoutDirty) {
            // With no size yet, the base size is used; without a base, 48 dp (144 px at density 3)
            // is used and marked provisional, so the container's size replaces it later.
            if (textSize <= 0) {
                provisionalSize = baseTextSize <= 0;
                textSize = baseTextSize > 0 ? baseTextSize : 48 * density;
            }
            layout = buildLayout(textSize);
            layoutWidth = layout.getWidth();
            // At least 1 px, so the divisions by layoutHeight in the mirror drag never divide by
            // zero.
            layoutHeight = Math.max(layout.getHeight(), 1);
            layoutDirty = false;
        }
    }

    /**
     * Lays the text out again with the current values.
     */
    public void updateTextLayout() {
        layoutDirty = true;
        ensureLayout();
        notifyChanged();
    }

    /**
     * Room around the layout taken by the stroke, as TextCookieRenderer reserves it.
     */
    private float getStrokeMargin() {
        TextPaint paint = createPaint(textSize);
        // With a 40 px wide "T" and borderSize 0.1 the margin is 4 px; a negative border size
        // gives no margin.
        return paint.measureText("T") * Math.max(borderSize, 0);
    }

    private Matrix getLocalToViewMatrix() {
        Matrix m = new Matrix();
        // Local coordinates put the layout's top-left at the origin. The layout's center is moved
        // to the origin, rotated, then moved to (centerX, centerY): with 90 degrees, a 200 x 100
        // layout and center (500, 400), local (0, 0) maps to (550, 300).
        m.postTranslate(-layoutWidth / 2, -layoutHeight / 2);
        m.postRotate(rotation);
        m.postTranslate(centerX, centerY);
        return m;
    }

    private PointF toLocal(float x, float y) {
        Matrix inverse = new Matrix();
        // A matrix of only translations and a rotation can always be inverted, so the result is
        // never left undefined.
        getLocalToViewMatrix().invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private RectF getLocalFrame() {
        ensureLayout();
        // At least 4 dp of padding, so the frame clears the glyphs and very small or borderless
        // text still has an area to touch.
        float pad = Math.max(getStrokeMargin(), 4 * density);
        return new RectF(-pad, -pad, layoutWidth + pad, layoutHeight + pad);
    }

    /**
     * The bounds of the rotated text box in view coordinates.
     */
    public RectF getTextRect() {
        RectF rect = getLocalFrame();
        // mapRect returns the axis-aligned bounds of the rotated frame, so a rotated box reports a
        // larger rectangle than its frame.
        getLocalToViewMatrix().mapRect(rect);
        return rect;
    }

    public int getTextBoundsLeft() {
        return Math.round(getTextRect().left);
    }

    public int getTextBoundsTop() {
        return Math.round(getTextRect().top);
    }

    public int getTextBoundsRight() {
        return Math.round(getTextRect().right);
    }

    public int getTextBoundsBottom() {
        return Math.round(getTextRect().bottom);
    }

    /**
     * The bounds of the SVG bubble drawn behind the text, in view coordinates; the text bounds
     * when there is no bubble.
     */
    public RectF getBubbleBounds() {
        ensureLayout();
        // A bubble is only considered with the SVG draw type and a bubble id the store knows;
        // otherwise the plain text bounds are used.
        SvgBubble bubble = drawType == DrawFigureBgHelper.DrawType.SVG ? BubbleStore.getInstance().getBubble(bubbleId) : null;
        if (bubble == null) {
            return getTextRect();
        }
        try {
            float margin = getStrokeMargin();
            // The bubble is fitted around the layout plus the stroke margin, in local coordinates,
            // before being mapped to the view.
            RectF rect = new RectF(-margin, -margin, layoutWidth + margin, layoutHeight + margin);
            rect = DrawFigureBgHelper.mapSvgRect(rect, com.larvalabs.svgandroid.d.a(context.getResources(), bubble.getHeight()));
            getLocalToViewMatrix().mapRect(rect);
            return rect;
        } catch (RuntimeException e) {
            return getTextRect();
        }
    }

    // ---------------------------------------------------------------------------------------
    // drawing

    public void draw(Canvas canvas) {
        // Bounds are re-read on every frame, so the text follows the photo when the view is
        // resized or scrolled.
        updateContainerBounds();
        Rect bounds = getContainer();
        if (bounds == null || bounds.isEmpty()) {
            return;
        }
        ensureLayout();

        // A shape or bubble is drawn even when the text is empty, so an empty box with a
        // background stays visible.
        boolean hasBackground = shapeType != DrawFigureBgHelper.ShapeType.NONE || drawType == DrawFigureBgHelper.DrawType.SVG;
        if (!text.isEmpty() || hasBackground) {
            TextCookie cookie = toCookie();
            cookie.setFontType(resolveTypeface());
            // The renderer works in container coordinates with no pixel buffer; the canvas is
            // shifted to the container's top-left so its output lands on the photo.
            TextCookieRenderer renderer = new TextCookieRenderer(null, null, bounds.width(), bounds.height(), cookie);
            renderer.setFigureBitmaps(figureBitmap, figureTextureBitmap);
            int saveCount = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            try {
                renderer.drawTextCookie(canvas);
            } catch (RuntimeException e) {
                Logger.logException(e);
            } finally {
                // The canvas is restored even when rendering fails, so the frame and handles below
                // are not drawn shifted.
                canvas.restoreToCount(saveCount);
            }
        }

        if (pathLineVisible && textPathDetails.getTextPath() != null) {
            int saveCount = canvas.save();
            canvas.concat(getLocalToViewMatrix());
            // The path line is mirrored around the layout's center with the same flips the
            // renderer applies, so it stays under the letters.
            canvas.scale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1, layoutWidth / 2, layoutHeight / 2);
            textPathDetails.drawText(canvas, "", (int) layoutWidth, (int) layoutHeight, createPaint(textSize), true, 0);
            canvas.restoreToCount(saveCount);
        }

        // Frame and handles only for the active box, and only while the border is shown.
        if (active && borderVisible) {
            drawControls(canvas);
        }
    }

    private void drawControls(Canvas canvas) {
        RectF frame = getLocalFrame();
        float radius = HANDLE_RADIUS_DP * density;

        int saveCount = canvas.save();
        // Frame and handles are drawn in local coordinates, so they turn with the text; the lamp
        // is drawn after the restore, in view coordinates.
        canvas.concat(getLocalToViewMatrix());
        // a dark and a light line, so the frame shows on any photo
        framePaint.setStrokeWidth(3 * density);
        framePaint.setColor(0x66000000);
        canvas.drawRect(frame, framePaint);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(freeMode ? 0xFF33B5E5 : maskMode ? Color.DKGRAY : Color.WHITE);
        canvas.drawRect(frame, framePaint);

        // The scale and rotate handle sits on the frame's bottom-right corner, the same corner
        // hitCorner(x, y, false) tests.
        if (moveAllowed) {
            // the scale and rotate handle
            handlePaint.setStyle(Paint.Style.FILL);
            handlePaint.setColor(0xFF33B5E5);
            canvas.drawCircle(frame.right, frame.bottom, radius, handlePaint);
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setStrokeWidth(2 * density);
            handlePaint.setColor(Color.WHITE);
            canvas.drawCircle(frame.right, frame.bottom, radius * 0.5f, handlePaint);
        }

        // The delete button sits on the top-left corner, which hitCorner(x, y, true) tests.
        if (deleteButtonVisible) {
            handlePaint.setStyle(Paint.Style.FILL);
            handlePaint.setColor(0xFFE53935);
            canvas.drawCircle(frame.left, frame.top, radius, handlePaint);
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setStrokeWidth(2 * density);
            handlePaint.setColor(Color.WHITE);
            float d = radius * 0.4f;
            canvas.drawLine(frame.left - d, frame.top - d, frame.left + d, frame.top + d, handlePaint);
            canvas.drawLine(frame.left - d, frame.top + d, frame.left + d, frame.top - d, handlePaint);
        }
        canvas.restoreToCount(saveCount);

        // A line joins the text center to the lamp, showing the direction the shadow is cast away
        // from.
        if (lampVisible) {
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setStrokeWidth(density);
            handlePaint.setColor(0x99FFFFFF);
            canvas.drawLine(centerX, centerY, lampX, lampY, handlePaint);
            handlePaint.setStyle(Paint.Style.FILL);
            handlePaint.setColor(0xFFFFD54F);
            canvas.drawCircle(lampX, lampY, radius, handlePaint);
            handlePaint.setStyle(Paint.Style.STROKE);
            handlePaint.setColor(0xFF795548);
            canvas.drawCircle(lampX, lampY, radius, handlePaint);
        }
    }

    // ---------------------------------------------------------------------------------------
    // touch

    private boolean hitBox(float x, float y) {
        // Testing in local coordinates lets a rotated box answer touches on its actual frame and
        // not on its axis-aligned bounds.
        PointF p = toLocal(x, y);
        return getLocalFrame().contains(p.x, p.y);
    }

    private boolean hitCorner(float x, float y, boolean topLeft) {
        RectF frame = getLocalFrame();
        PointF p = toLocal(x, y);
        float cx = topLeft ? frame.left : frame.right;
        float cy = topLeft ? frame.top : frame.bottom;
        // 1.5 times the drawn radius, so the corner handles are easier to hit than they look.
        float radius = HANDLE_RADIUS_DP * density * 1.5f;
        return (p.x - cx) * (p.x - cx) + (p.y - cy) * (p.y - cy) <= radius * radius;
    }

    private boolean hitLamp(float x, float y) {
        float radius = HANDLE_RADIUS_DP * density * 1.5f;
        // Tested in view coordinates because the lamp is not drawn rotated; a hidden lamp is never
        // hit.
        return lampVisible && (x - lampX) * (x - lampX) + (y - lampY) * (y - lampY) <= radius * radius;
    }

    /**
     * Whether the event belongs to this box: a touch down on the text or, for the selected box, on
     * one of its handles. The selected box keeps every later event of a gesture.
     */
    public boolean hitTestAny(MotionEvent event) {
        // Later events of a gesture belong to whichever box is active, so a drag that leaves the
        // box keeps going.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return active;
        }
        float x = event.getX();
        float y = event.getY();
        if (hitBox(x, y)) {
            return true;
        }
        // In a move mode the active box claims every touch down, so the mask, texture or mirror
        // can be dragged from anywhere.
        return active && (hitLamp(x, y) || (borderVisible && (hitCorner(x, y, false) || (deleteButtonVisible && hitCorner(x, y, true))))
                || maskMoveMode || textureMoveMode || mirrorMoveMode);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !active) {
            return false;
        }
        int action = event.getActionMasked();
        // After setIgnoreTouch the rest of the current gesture is refused until the next touch
        // down.
        if (ignoreTouch && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                ignoreTouch = false;
                touchChanged = false;
                pinching = false;
                lastX = x;
                lastY = y;
                // Order of precedence when areas overlap: delete, lamp, handle, mask, texture,
                // mirror, letter painting, then drag.
                if (borderVisible && deleteButtonVisible && hitCorner(x, y, true)) {
                    touchMode = TOUCH_DELETE;
                } else if (hitLamp(x, y)) {
                    touchMode = TOUCH_LAMP;
                } else if (borderVisible && moveAllowed && !dragLocked && hitCorner(x, y, false)) {
                    touchMode = TOUCH_HANDLE;
                    // Size and angle are later taken from the finger's distance and angle relative
                    // to the center, measured against these start values.
                    startDistance = distance(centerX, centerY, x, y);
                    startAngle = angle(centerX, centerY, x, y);
                    startValue = textSize;
                    startRotation = rotation;
                } else if (maskMoveMode) {
                    touchMode = TOUCH_MASK;
                } else if (textureMoveMode) {
                    touchMode = TOUCH_TEXTURE;
                } else if (mirrorMoveMode && mirrorMode) {
                    touchMode = TOUCH_MIRROR;
                } else if (multiColorMode && hitBox(x, y)) {
                    touchMode = TOUCH_PAINT;
                    // The letter under the first touch is painted at once, not only on movement.
                    paintCharAt(x, y);
                    notifyChanged();
                } else if (moveAllowed && !dragLocked && hitBox(x, y)) {
                    touchMode = TOUCH_DRAG;
                    GridPainter.showGrid();
                } else {
                    touchMode = TOUCH_NONE;
                    // Returning false leaves the touch to other boxes or the view behind.
                    return false;
                }
                // The text callback hears only at the start of a move or a resize.
                if ((touchMode == TOUCH_DRAG || touchMode == TOUCH_HANDLE) && textCallback != null) {
                    textCallback.onStartLoading();
                }
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns a drag into a pinch of the text, or a mask or texture move
                // into a pinch of that layer; handle gestures ignore it.
                if (event.getPointerCount() == 2 && (touchMode == TOUCH_DRAG || touchMode == TOUCH_MASK || touchMode == TOUCH_TEXTURE)) {
                    pinching = true;
                    startDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    startAngle = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    startRotation = rotation;
                    // startValue holds whichever quantity this pinch scales: mask scale, texture
                    // zoom or text size.
                    startValue = touchMode == TOUCH_MASK ? maskScale : touchMode == TOUCH_TEXTURE ? textureZoom : textSize;
                    // The midpoint of the two fingers becomes the reference point, so moving both
                    // fingers moves the text with them.
                    lastX = (event.getX(0) + event.getX(1)) / 2;
                    lastY = (event.getY(0) + event.getY(1)) / 2;
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                if (pinching) {
                    pinching = false;
                    // With two fingers down, lifting index 0 leaves index 1 and the other way
                    // round; lastX and lastY jump to that finger so the next move has no jump.
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(remaining);
                    lastY = event.getY(remaining);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // A pinch whose second finger is gone continues as a one-finger move.
                if (pinching && event.getPointerCount() >= 2) {
                    onPinch(event);
                } else {
                    onMove(x, y);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Deletion needs the finger to come up still over the delete button; a cancel
                // never deletes.
                if (touchMode == TOUCH_DELETE && action == MotionEvent.ACTION_UP && hitCorner(x, y, true)) {
                    deleteText();
                }
                // The size is reported once, when a handle gesture or a pinch ends, not on every
                // move.
                if ((touchMode == TOUCH_HANDLE || pinching) && editorListener != null) {
                    editorListener.onSizeChanged(getZoomPercent());
                }
                // One history change per gesture, however many moves it had.
                if (touchChanged && touchCallback != null) {
                    touchCallback.onChange();
                }
                touchMode = TOUCH_NONE;
                pinching = false;
                touchChanged = false;
                return true;
        }
        return false;
    }

    private void onMove(float x, float y) {
        // Moves are relative to the previous event, so lastX and lastY must be set on every event
        // that starts or changes the tracking.
        float dx = x - lastX;
        float dy = y - lastY;
        lastX = x;
        lastY = y;
        Rect bounds = getContainer();
        switch (touchMode) {
            case TOUCH_DRAG:
                centerX += dx;
                centerY += dy;
                // Only the center is kept inside the container, so a box may stick out up to half
                // its size.
                keepCenterInsideContainer();
                break;
            case TOUCH_HANDLE:
                float newDistance = distance(centerX, centerY, x, y);
                if (startDistance > 0) {
                    // Start distance 100 px, start size 80 px, finger now 150 px from the center:
                    // 80 * 150 / 100 = 120 px, then clamped by the zoom limits.
                    setTextSizeClamped(startValue * newDistance / startDistance);
                }
                // The added angle is how far the finger has turned around the center since the
                // touch down.
                rotation = normalizeAngle(startRotation + angle(centerX, centerY, x, y) - startAngle);
                notifyZoom();
                break;
            case TOUCH_LAMP:
                lampX = x;
                lampY = y;
                updateShadowFromLamp();
                break;
            case TOUCH_PAINT:
                paintCharAt(x, y);
                break;
            case TOUCH_MASK:
                if (bounds != null) {
                    // Offsets are fractions of the container: 50 px on a 1000 px wide container
                    // adds 0.05.
                    maskOffsetX += dx / bounds.width();
                    maskOffsetY += dy / bounds.height();
                }
                break;
            case TOUCH_TEXTURE:
                if (bounds != null) {
                    textureOffsetX += dx / bounds.width();
                    textureOffsetY += dy / bounds.height();
                }
                break;
            case TOUCH_MIRROR:
                ensureLayout();
                // Moving the finger up raises mirrorY: 20 px up over a 100 px layout adds 0.2,
                // kept within -1..1.
                mirrorY = Math.max(-1f, Math.min(1f, mirrorY - dy / layoutHeight));
                break;
            default:
                // Other modes change nothing, so no history flag is set and observers are not
                // told.
                return;
        }
        touchChanged = true;
        notifyChanged();
    }

    private void onPinch(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0), x1 = event.getX(1), y1 = event.getY(1);
        // The scale is relative to the distance at the second finger's touch down: 200 px growing
        // to 300 px gives 1.5.
        float scale = startDistance > 0 ? distance(x0, y0, x1, y1) / startDistance : 1;
        float midX = (x0 + x1) / 2;
        float midY = (y0 + y1) / 2;
        if (touchMode == TOUCH_MASK) {
            // Mask scale and texture zoom are kept at 0.1 or more; text size goes through the zoom
            // limits instead.
            maskScale = Math.max(0.1f, startValue * scale);
        } else if (touchMode == TOUCH_TEXTURE) {
            textureZoom = Math.max(0.1f, startValue * scale);
        } else {
            setTextSizeClamped(startValue * scale);
            rotation = normalizeAngle(startRotation + angle(x0, y0, x1, y1) - startAngle);
            // The text follows the midpoint's movement since the last event and is then kept
            // inside the container.
            centerX += midX - lastX;
            centerY += midY - lastY;
            keepCenterInsideContainer();
            notifyZoom();
        }
        lastX = midX;
        lastY = midY;
        touchChanged = true;
        notifyChanged();
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    private static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    private static float normalizeAngle(float degrees) {
        // % keeps the sign, so -30 gives -30 and then 330; 370 gives 10.
        degrees %= 360;
        return degrees < 0 ? degrees + 360 : degrees;
    }

    private void notifyZoom() {
        if (zoomListener != null) {
            zoomListener.onIndexChanged(getZoomPercent());
        }
    }

    /**
     * Gives the letter under the point the current letter colour.
     */
    private void paintCharAt(float x, float y) {
        ensureLayout();
        if (text.isEmpty()) {
            return;
        }
        PointF p = toLocal(x, y);
        // The renderer mirrors the layout, so the touch is mirrored back into unflipped layout
        // coordinates before the letter is looked up.
        if (flipHorizontal) {
            p.x = layoutWidth - p.x;
        }
        if (flipVertical) {
            p.y = layoutHeight - p.y;
        }
        // A point above or below the layout maps to the first or last line.
        int line = layout.getLineForVertical((int) p.y);
        int offset = layout.getOffsetForHorizontal(line, p.x);
        // that is the caret nearest the point; the letter under the point is the one before it
        // when the caret lies right of the point
        if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > p.x) {
            offset--;
        }
        String displayed = getDisplayedText();
        // A point past the end clamps to the last character; with an empty layout the earlier
        // return has already left.
        if (offset >= displayed.length()) {
            offset = displayed.length() - 1;
        }
        // Newlines are not letters: line breaks, and in vertical text the separators between
        // letters, are never coloured.
        if (offset < 0 || displayed.charAt(offset) == '\n') {
            return;
        }
        // Colours are keyed by position in the plain text, so a vertical letter's displayed offset
        // is converted.
        int index = vertical ? toPlainIndex(displayed, offset) : offset;
        if (charColors == null) {
            charColors = new HashMap<>();
        }
        Integer old = charColors.put(index, charColor);
        // Marked as changed only when the letter had no colour or a different one, so sweeping
        // over painted letters adds no history step.
        if (old == null || old != charColor) {
            touchChanged = true;
        }
    }

    /**
     * The index in the plain text of a letter of the vertical text, counted as TextCookieRenderer
     * counts it for per-letter colours.
     */
    private static int toPlainIndex(String displayed, int offset) {
        // For "a\nb\n\nc" and the offset 5 of "c", letters count a and b, the double newline
        // counts once for the plain line break, and the result is 3, the index of "c" in "ab\nc".
        int j = 0;
        for (int i = 0; i < offset; i++) {
            if (displayed.charAt(i) == '\n') {
                if (i < displayed.length() - 2 && displayed.charAt(i + 1) == '\n') {
                    j++;
                }
            } else {
                j++;
            }
        }
        return j;
    }

    public void setIgnoreTouch() {
        // Also drops the current mode and pinch, so no move of the ignored gesture changes
        // anything.
        ignoreTouch = true;
        touchMode = TOUCH_NONE;
        pinching = false;
    }

    // ---------------------------------------------------------------------------------------
    // keys and text

    public boolean handleKey(int keyCode, KeyEvent event) {
        // Back ends typing mode on key up and is consumed; every other key, and back outside
        // typing mode, is left to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && freeMode) {
            setFreeMode(false);
            return true;
        }
        return false;
    }

    public TextWatcher getTextWatcher() {
        // Created once and reused, so the same watcher can be removed again.
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The text is set only when the field really differs, so a field filled from
                    // this box does not trigger a second layout and notification.
                    if (!s.toString().equals(text)) {
                        setTextValue(s.toString());
                    }
                }
            };
        }
        return textWatcher;
    }

    public String getText() {
        return text;
    }

    /**
     * Sets the text; the box keeps its center.
     */
    public void setTextValue(String value) {
        setText(value, false);
    }

    /**
     * @param notifyEditor tell the editor listener about the new text
     */
    public void setText(String value, boolean notifyEditor) {
        // Null counts as empty text.
        text = value == null ? "" : value;
        // Colours of letters past the new end are dropped, so deleting letters and typing again
        // does not bring old colours back.
        dropCharColorsPast(text.length());
        layoutDirty = true;
        // The layout is rebuilt right away around the same center, so the box grows or shrinks in
        // both directions.
        ensureLayout();
        if (notifyEditor && editorListener != null) {
            editorListener.onTextChanged(text);
        }
        notifyTextState();
        notifyChanged();
    }

    public void appendText(String value) {
        setText(text + value, true);
    }

    public void deleteLastChars(int count) {
        if (count <= 0 || text.isEmpty()) {
            return;
        }
        // A count larger than the text leaves it empty rather than failing.
        setText(text.substring(0, Math.max(0, text.length() - count)), true);
    }

    private void deleteText() {
        setText("", true);
        // Flagged so the ending touch gesture records the deletion as a history step.
        touchChanged = true;
    }

    private void dropCharColorsPast(int length) {
        if (charColors != null) {
            Iterator<Map.Entry<Integer, Integer>> iterator = charColors.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getKey() >= length) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The text for font previews: the first line of the text, at most 20 letters.
     */
    public String getPreviewText() {
        // Leading blank lines are trimmed first: "\n Hello\nWorld" gives "Hello".
        String preview = text.trim();
        int lineEnd = preview.indexOf('\n');
        if (lineEnd >= 0) {
            preview = preview.substring(0, lineEnd);
        }
        return preview.length() > 20 ? preview.substring(0, 20) : preview;
    }

    public boolean hasCyrillicText() {
        return containsCyrillic(text);
    }

    public boolean hasArabicText() {
        return containsArabic(text);
    }

    private boolean hasLetters() {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean isLowerCase() {
        // Text without letters is neither lower nor upper case; "abc1" counts as lower case.
        return hasLetters() && text.equals(text.toLowerCase());
    }

    public boolean isUpperCase() {
        return hasLetters() && text.equals(text.toUpperCase());
    }

    public boolean isMultiLine() {
        return text.indexOf('\n') >= 0;
    }

    public boolean hasRotationOrText() {
        // True for a rotated box even when its text is blank.
        return rotation != 0 || !text.trim().isEmpty();
    }

    /**
     * Tells the text listener which options fit the text: line spacing needs several lines (or
     * vertical text), alignment needs several horizontal lines; neither applies to text on a path.
     */
    private void notifyTextState() {
        if (textCallback != null) {
            boolean straight = textPathDetails.getTextPath() == null;
            // Every call first tells the callback to stop loading, then which text options apply.
            textCallback.onStopLoading();
            textCallback.setEnabled(straight && (isMultiLine() || vertical));
            textCallback.updateAlignmentItem(straight && isMultiLine() && !vertical);
        }
    }

    private void notifyChanged() {
        // Observable only notifies after setChanged, so both calls are needed on every change.
        setChanged();
        notifyObservers();
    }

    // ---------------------------------------------------------------------------------------
    // modes

    public void setFreeMode(boolean freeMode) {
        this.freeMode = freeMode;
        notifyChanged();
    }

    public boolean isFreeModeActive() {
        return freeMode;
    }

    public void startEditing() {
        setFreeMode(true);
        if (editorListener != null) {
            // Typing mode is on before the listener hears that editing started.
            editorListener.onEditStart();
        }
    }

    /**
     * Ends typing or moving: leaves typing mode and records the change.
     */
    public void endMove() {
        setFreeMode(false);
        if (editorListener != null) {
            editorListener.onEditEnd();
        }
        // Ending an edit is always one history step, even when nothing changed.
        if (touchCallback != null) {
            touchCallback.onChange();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        notifyChanged();
    }

    public boolean isActive() {
        return active;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public Component.ComponentType getComponentType() {
        return Component.ComponentType.TEXT;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setMoveAllowed(boolean moveAllowed) {
        this.moveAllowed = moveAllowed;
        notifyChanged();
    }

    public void lockTextDrag() {
        dragLocked = true;
    }

    public void unlockTextDrag() {
        dragLocked = false;
    }

    public void setMultiColorMode(boolean multiColorMode) {
        this.multiColorMode = multiColorMode;
        notifyChanged();
    }

    public boolean isMultiColorMode() {
        return multiColorMode;
    }

    public void setMaskMoveMode(boolean maskMoveMode) {
        // The move modes take effect from the next touch down and need no redraw, so observers are
        // not told.
        this.maskMoveMode = maskMoveMode;
    }

    public void setTextureMoveMode(boolean textureMoveMode) {
        this.textureMoveMode = textureMoveMode;
    }

    public void setMirrorMoveMode(boolean mirrorMoveMode) {
        this.mirrorMoveMode = mirrorMoveMode;
    }

    /**
     * Mask mode: the text is drawn in black on a white picture, so the frame is drawn dark.
     */
    public void setMaskMode(boolean maskMode) {
        this.maskMode = maskMode;
        notifyChanged();
    }

    public void setLightHandleEnabled(boolean lampVisible) {
        this.lampVisible = lampVisible;
        if (lampVisible) {
            placeLamp();
        }
        notifyChanged();
    }

    public void setBorderVisible(boolean borderVisible) {
        this.borderVisible = borderVisible;
        notifyChanged();
    }

    public void setDeleteButtonVisible(boolean deleteButtonVisible) {
        this.deleteButtonVisible = deleteButtonVisible;
        notifyChanged();
    }

    public void setTextPathLineVisible(boolean pathLineVisible) {
        this.pathLineVisible = pathLineVisible;
        notifyChanged();
    }

    public void setTextCallback(ProgressListener textCallback) {
        this.textCallback = textCallback;
    }

    public ProgressListener getTextCallback() {
        return textCallback;
    }

    public void setZoomListener(IndexListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public void setEditorListener(EditorCallback editorListener) {
        this.editorListener = editorListener;
    }

    public void setTouchCallback(HistoryStack.ChangeListener touchCallback) {
        this.touchCallback = touchCallback;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    // ---------------------------------------------------------------------------------------
    // keyboard

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // Only the active box moves, and only while typing, either in its own typing mode or while
        // the editor reports editing.
        if (!active || !(freeMode || (editorListener != null && editorListener.isEditing()))) {
            return;
        }
        // keyboardHeight is the height of the visible window frame; the text input sits above it
        int inputHeight = editorListener != null ? editorListener.getCurrentValue() : 0;
        // With a keyboard height of 1200 and a 150 px input bar the line is 1050, so text whose
        // bottom is at 1100 moves up 50 px.
        alignBottomEdge(keyboardHeight - inputHeight);
    }

    @Override
    public void onKeyboardHidden() {
        // Putting the box back where it was before the keyboard moved it.
        if (active) {
            snapBack();
        }
    }

    // ---------------------------------------------------------------------------------------
    // place, size and angle

    private void setTextSizeClamped(float size) {
        // With a base of 80 px and the default limit of 5, sizes are kept within 16..400 px.
        float min = baseTextSize * MIN_ZOOM;
        float max = baseTextSize * maxTextScale;
        size = Math.max(min, Math.min(max, size));
        Rect bounds = getContainer();
        if (maxTextBoundsHeightCoef > 0 && bounds != null) {
            // A layout is built at the candidate size only to measure its height.
            float height = buildLayout(size).getHeight();
            float maxHeight = maxTextBoundsHeightCoef * bounds.height();
            if (height > maxHeight && height > 0) {
                // With a limit of 0.5 on an 800 px container the height may be 400 px; a 500 px
                // tall layout scales the size by 0.8.
                size *= maxHeight / height;
            }
        }
        textSize = size;
        provisionalSize = false;
        layoutDirty = true;
        ensureLayout();
    }

    private void scaleText(float scale) {
        // A zero-sized box or container can make the scale 0, infinite or NaN; those leave the
        // size as it is. Sizes set here bypass the zoom limits.
        if (scale > 0 && !Float.isInfinite(scale) && !Float.isNaN(scale)) {
            textSize *= scale;
            provisionalSize = false;
            layoutDirty = true;
            ensureLayout();
        }
    }

    private void keepCenterInsideContainer() {
        Rect bounds = getContainer();
        if (bounds != null) {
            // Each coordinate of the center is clamped into the container on its own.
            centerX = Math.max(bounds.left, Math.min(bounds.right, centerX));
            centerY = Math.max(bounds.top, Math.min(bounds.bottom, centerY));
        }
    }

    /**
     * Moves the box so that it lies inside the container where it can, centered where it is too
     * large.
     */
    private void keepInsideContainer() {
        Rect bounds = getContainer();
        if (bounds == null) {
            return;
        }
        RectF rect = getTextRect();
        // Container 0..1000, box 950..1100 (150 wide): the box is pulled back 100 px so its right
        // edge meets 1000. A box wider than the container is centered instead.
        if (rect.width() > bounds.width()) {
            centerX += bounds.exactCenterX() - rect.centerX();
        } else if (rect.left < bounds.left) {
            centerX += bounds.left - rect.left;
        } else if (rect.right > bounds.right) {
            centerX -= rect.right - bounds.right;
        }
        if (rect.height() > bounds.height()) {
            centerY += bounds.exactCenterY() - rect.centerY();
        } else if (rect.top < bounds.top) {
            centerY += bounds.top - rect.top;
        } else if (rect.bottom > bounds.bottom) {
            centerY -= rect.bottom - bounds.bottom;
        }
    }

    /**
     * Lays the text out again and keeps it centered where it is, inside the container.
     */
    public void centerTextAtPosition() {
        // A rebuilt layout can change the box's size, so it is pushed back inside the container
        // afterwards.
        layoutDirty = true;
        ensureLayout();
        keepInsideContainer();
        notifyChanged();
    }

    /**
     * The box turns around its center; this lays it out again so the center is the current one.
     */
    public void updateRotationCenter() {
        // The layout is rebuilt so its size, and with it the point rotation turns around, matches
        // the current values.
        layoutDirty = true;
        ensureLayout();
    }

    public void alignToContainerCenter() {
        Rect bounds = getContainer();
        if (bounds != null) {
            centerY = bounds.exactCenterY();
            notifyChanged();
        }
    }

    public void centerHorizontally() {
        Rect bounds = getContainer();
        if (bounds != null) {
            centerX = bounds.exactCenterX();
            notifyChanged();
        }
    }

    public void fitTextToContainer() {
        Rect bounds = getContainer();
        if (bounds == null) {
            return;
        }
        RectF box = getBubbleBounds();
        // Container 1000 x 800 and a 500 x 100 box give min(1.8, 7.2) = 1.8, so the box becomes
        // 900 px wide; the zoom limits do not apply here.
        scaleText(Math.min(FIT_RATIO * bounds.width() / box.width(), FIT_RATIO * bounds.height() / box.height()));
        keepInsideContainer();
        notifyChanged();
    }

    public void fitTextToWidth() {
        Rect bounds = getContainer();
        if (bounds == null) {
            return;
        }
        // Scales to 90 percent of the container width whatever the height becomes;
        // keepInsideContainer then centers a box that ends up too tall.
        scaleText(FIT_RATIO * bounds.width() / getBubbleBounds().width());
        keepInsideContainer();
        notifyChanged();
    }

    /**
     * Sets the text size and makes it smaller where the box would not fit the container with the
     * given margin.
     */
    public void fitTextSize(float size, int margin) {
        Rect bounds = getContainer();
        if (size > 0) {
            textSize = size;
            provisionalSize = false;
            layoutDirty = true;
        }
        if (bounds != null) {
            RectF box = getTextRect();
            // The scale is at most 1, so this only shrinks: with a margin of 20 on a 1000 px
            // container and a 1200 px wide box, 960 / 1200 = 0.8.
            float scale = Math.min(1f, Math.min((bounds.width() - 2f * margin) / box.width(), (bounds.height() - 2f * margin) / box.height()));
            scaleText(scale);
        }
        notifyChanged();
    }

    public float getTextScalePercent() {
        ensureLayout();
        // 120 px over a base of 80 px gives 150 percent; without a base the size counts as 100
        // percent.
        return baseTextSize > 0 ? 100f * textSize / baseTextSize : 100f;
    }

    public int getZoomPercent() {
        return Math.round(getTextScalePercent());
    }

    public void setScalePercent(int percent) {
        ensureLayout();
        if (baseTextSize > 0 && percent > 0) {
            // 150 percent of an 80 px base gives 120 px; the zoom limits are not applied and zero
            // or negative percentages are ignored.
            textSize = baseTextSize * percent / 100f;
            provisionalSize = false;
            layoutDirty = true;
            ensureLayout();
            notifyChanged();
        }
    }

    /**
     * Makes the current size the 100 percent size.
     */
    public void resetScale() {
        ensureLayout();
        // Later percentages and the gesture limits are measured from this size.
        baseTextSize = textSize;
    }

    public void setMaxTextScale(float maxTextScale) {
        this.maxTextScale = maxTextScale;
    }

    public void setMaxTextBoundsHeightCoef(float maxTextBoundsHeightCoef) {
        this.maxTextBoundsHeightCoef = maxTextBoundsHeightCoef;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotationAngle(float degrees) {
        rotation = normalizeAngle(degrees);
        notifyChanged();
    }

    public void resetRotation() {
        setRotationAngle(0);
    }

    public void rotateTo90() {
        setRotationAngle(90);
    }

    /**
     * Moves the text up when its bottom lies below the given line. snapBack moves it back.
     */
    public void alignBottomEdge(float bottom) {
        // Checked against the rotated box's axis-aligned bounds; nothing moves when the box is
        // already above the line.
        float overlap = getTextRect().bottom - bottom;
        if (overlap > 0) {
            rememberPosition();
            centerY -= overlap;
            notifyChanged();
        }
    }

    public void alignRightEdge(float right) {
        float overlap = getTextRect().right - right;
        if (overlap > 0) {
            rememberPosition();
            centerX -= overlap;
            notifyChanged();
        }
    }

    public void alignLeftEdge(float left) {
        float overlap = left - getTextRect().left;
        if (overlap > 0) {
            rememberPosition();
            centerX += overlap;
            notifyChanged();
        }
    }

    private void rememberPosition() {
        // Only the first position is kept, so several alignments in a row still snap back to where
        // the text started.
        if (snapOrigin == null) {
            snapOrigin = new PointF(centerX, centerY);
        }
    }

    /**
     * Moves the text back to where it was before an edge alignment moved it.
     */
    public void snapBack() {
        if (snapOrigin != null) {
            centerX = snapOrigin.x;
            centerY = snapOrigin.y;
            snapOrigin = null;
            notifyChanged();
        }
    }

    /**
     * Keeps the text where an edge alignment moved it.
     */
    public void clearSnapped() {
        snapOrigin = null;
    }

    /**
     * Puts the box back to a new, empty text with the default style in the middle of the
     * container.
     */
    public void reset() {
        // The style is reset first, then geometry. Clearing containerBounds, size and positioned
        // makes the getContainer call give the box the default size and center again.
        applyStyle(new TextCookie());
        text = "";
        vertical = false;
        rotation = 0;
        flipHorizontal = false;
        flipVertical = false;
        textScaleX = 1f;
        snapOrigin = null;
        positioned = false;
        textSize = 0;
        baseTextSize = 0;
        containerBounds = null;
        layoutDirty = true;
        getContainer();
        notifyChanged();
    }

    /**
     * Clears the box for the next text drawn with it.
     */
    public void release() {
        // Same as reset.
        reset();
    }

    // ---------------------------------------------------------------------------------------
    // vertical text and flips

    public boolean isVertical() {
        return vertical;
    }

    public void setVerticalMode(boolean vertical) {
        setVerticalText(vertical, true);
    }

    /**
     * @param notify tell the text listener which options fit the text now
     */
    public void setVerticalText(boolean vertical, boolean notify) {
        this.vertical = vertical;
        // The display form changes, so the layout is rebuilt immediately.
        layoutDirty = true;
        ensureLayout();
        if (notify) {
            notifyTextState();
        }
        notifyChanged();
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        // A horizontal flip swaps the alignment passed to the layout, so it needs a rebuild; a
        // vertical flip only mirrors the drawing.
        layoutDirty = true;
        notifyChanged();
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
        notifyChanged();
    }

    public void toggleShapeFlipHorizontal() {
        bubbleFlipHorizontal = !bubbleFlipHorizontal;
        notifyChanged();
    }

    public void toggleShapeFlipVertical() {
        bubbleFlipVertical = !bubbleFlipVertical;
        notifyChanged();
    }

    // ---------------------------------------------------------------------------------------
    // font and spacing

    public Typeface getTypeface() {
        return resolveTypeface();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        layoutDirty = true;
        notifyChanged();
    }

    public int getFontId() {
        return fontId;
    }

    /**
     * Sets the font id; the typeface follows from it unless setTypeface gives one.
     */
    public void setFontId(int fontId) {
        // Only a different id drops the cached typeface, so resolveTypeface loads the new font on
        // the next use.
        if (this.fontId != fontId) {
            this.fontId = fontId;
            typeface = null;
            layoutDirty = true;
            notifyChanged();
        }
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    /**
     * 0 left, 1 center, 2 right.
     */
    public void setAlignmentIndex(int index) {
        // Any index other than 0 or 2 gives center alignment.
        alignment = index == 0 ? Layout.Alignment.ALIGN_NORMAL : index == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
        layoutDirty = true;
        notifyChanged();
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
        layoutDirty = true;
        notifyChanged();
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        layoutDirty = true;
        notifyChanged();
    }

    // ---------------------------------------------------------------------------------------
    // fill

    public int getTextColor() {
        return textColor;
    }

    /**
     * A plain colour replaces a texture or gradient fill.
     */
    public void setTextColor(int textColor) {
        // The colour is stored as given; its alpha is only changed again by setColorAlpha.
        this.textColor = textColor;
        fillTextureId = -1;
        fillGradientId = -1;
        notifyChanged();
    }

    public int getColorAlpha() {
        return colorAlpha;
    }

    public void setColorAlpha(int colorAlpha) {
        this.colorAlpha = colorAlpha;
        // The alpha is also written into the colour itself: 128 on 0xFF112233 gives 0x80112233.
        textColor = applyColorAlpha(colorAlpha, textColor);
        notifyChanged();
    }

    /**
     * The colour letters get when touched in multi-colour mode.
     */
    public void setCharColor(int charColor) {
        this.charColor = charColor;
    }

    public void setCharColors(HashMap<Integer, Integer> charColors) {
        this.charColors = charColors != null ? new HashMap<>(charColors) : null;
        notifyChanged();
    }

    public HashMap<Integer, Integer> getCharColorsCopy() {
        return charColors != null ? new HashMap<>(charColors) : null;
    }

    public boolean hasCharColors() {
        return charColors != null && !charColors.isEmpty();
    }

    public void clearCharColors() {
        charColors = null;
        notifyChanged();
    }

    public int getFillTextureId() {
        return fillTextureId;
    }

    /**
     * A texture replaces a gradient fill.
     */
    public void setFillTextureId(int textureId) {
        fillTextureId = textureId;
        // A negative id leaves the gradient fill in place.
        if (textureId >= 0) {
            fillGradientId = -1;
        }
        notifyChanged();
    }

    public int getFillGradientId() {
        return fillGradientId;
    }

    /**
     * A gradient replaces a texture fill.
     */
    public void setFillGradientId(int gradientId) {
        fillGradientId = gradientId;
        if (gradientId >= 0) {
            fillTextureId = -1;
        }
        notifyChanged();
    }

    public int getTextureAlpha() {
        return textureAlpha;
    }

    public void setTextureAlpha(int textureAlpha) {
        this.textureAlpha = textureAlpha;
        notifyChanged();
    }

    public int getGradientAlpha() {
        return gradientAlpha;
    }

    public void setGradientAlpha(int gradientAlpha) {
        this.gradientAlpha = gradientAlpha;
        notifyChanged();
    }

    public float getTextureZoom() {
        return textureZoom;
    }

    public void setTextureZoom(float textureZoom) {
        this.textureZoom = textureZoom;
        notifyChanged();
    }

    public float getTextureOffsetX() {
        return textureOffsetX;
    }

    public void setTextureOffsetX(float textureOffsetX) {
        this.textureOffsetX = textureOffsetX;
        notifyChanged();
    }

    public float getTextureOffsetY() {
        return textureOffsetY;
    }

    public void setTextureOffsetY(float textureOffsetY) {
        this.textureOffsetY = textureOffsetY;
        notifyChanged();
    }

    /**
     * Drops a fill texture or gradient that can no longer be loaded, so the text falls back to
     * its colour.
     */
    public void updateFillTexture() {
        // Ids that can no longer be loaded are reset to -1 so the renderer draws the plain colour.
        if (fillTextureId != -1 && !com.ixlevia.photostudio.utils.TextureManager.isTextureUsable(fillTextureId)) {
            fillTextureId = -1;
        }
        if (fillGradientId != -1 && com.ixlevia.photostudio.utils.GradientTextureCache.getInstance().getTexture(fillGradientId) == null) {
            fillGradientId = -1;
        }
        notifyChanged();
    }

    /**
     * Drops a border texture or gradient that can no longer be loaded, so the border falls back
     * to its colour.
     */
    public void updateBorderTexture() {
        if (borderTextureId != -1 && !com.ixlevia.photostudio.utils.TextureManager.isTextureUsable(borderTextureId)) {
            borderTextureId = -1;
        }
        if (borderGradientId != -1 && com.ixlevia.photostudio.utils.GradientTextureCache.getInstance().getTexture(borderGradientId) == null) {
            borderGradientId = -1;
        }
        notifyChanged();
    }

    // ---------------------------------------------------------------------------------------
    // border and glow

    public float getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(float borderSize) {
        this.borderSize = borderSize;
        notifyChanged();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        borderTextureId = -1;
        borderGradientId = -1;
        notifyChanged();
    }

    public int getBorderColorAlpha() {
        return borderColorAlpha;
    }

    public void setBorderColorAlpha(int borderColorAlpha) {
        this.borderColorAlpha = borderColorAlpha;
        notifyChanged();
    }

    public int getBorderTextureId() {
        return borderTextureId;
    }

    public void setBorderTextureId(int borderTextureId) {
        this.borderTextureId = borderTextureId;
        if (borderTextureId != -1) {
            borderGradientId = -1;
        }
        notifyChanged();
    }

    public int getBorderGradientId() {
        return borderGradientId;
    }

    public void setBorderGradientId(int borderGradientId) {
        this.borderGradientId = borderGradientId;
        if (borderGradientId != -1) {
            borderTextureId = -1;
        }
        notifyChanged();
    }

    public int getGlowSize() {
        return glowSize;
    }

    public void setGlowSizeProgress(int glowSize) {
        this.glowSize = glowSize;
        notifyChanged();
    }

    public int getGlowColor() {
        return glowColor;
    }

    public void setGlowColor(int glowColor) {
        this.glowColor = glowColor;
        notifyChanged();
    }

    public int getGlowAlpha() {
        return glowAlpha;
    }

    public void setGlowAlpha(int glowAlpha) {
        this.glowAlpha = glowAlpha;
        notifyChanged();
    }

    // ---------------------------------------------------------------------------------------
    // shadow

    /**
     * Whether the shadow is drawn.
     */
    public void setHasOutline(boolean hasOutline) {
        this.hasOutline = hasOutline;
        notifyChanged();
    }

    public int getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
        notifyChanged();
    }

    public int getShadowAlpha() {
        return shadowAlpha;
    }

    public void setShadowAlpha(int shadowAlpha) {
        this.shadowAlpha = shadowAlpha;
        notifyChanged();
    }

    public float getShadowAngle() {
        return shadowAngle;
    }

    public float getShadowDistance() {
        return shadowDistance;
    }

    public void setShadowAngleAndDistance(float angle, float distance) {
        shadowAngle = angle;
        shadowDistance = distance;
        // The lamp is moved to match the new shadow direction and distance.
        placeLamp();
        notifyChanged();
    }

    /**
     * Puts the shadow back to its default direction and distance.
     */
    public void resetShadow() {
        setShadowAngleAndDistance(DEFAULT_SHADOW_ANGLE, DEFAULT_SHADOW_DISTANCE);
    }

    /**
     * Places the lamp for the current shadow direction and distance.
     */
    public void updateShadowOffset() {
        placeLamp();
        notifyChanged();
    }

    private float getLampRange() {
        Rect bounds = getContainer();
        // Half the container's smaller side, 400 px for 1000 x 800; without a container, 100 dp.
        return bounds != null ? Math.min(bounds.width(), bounds.height()) / 2f : 100 * density;
    }

    /**
     * The lamp stands opposite the shadow: TextCookieRenderer casts the shadow along (-cos, sin)
     * of the angle, so the lamp is along (cos, -sin), further away for a longer shadow.
     */
    private void placeLamp() {
        double radians = Math.toRadians(shadowAngle);
        // shadowDistance is a percentage of the lamp range: 50 with a range of 400 px puts the
        // lamp 200 px from the center.
        float distance = shadowDistance / 100f * getLampRange();
        lampX = centerX + (float) (Math.cos(radians) * distance);
        // Screen y grows downward, so the sine is subtracted: at 45 degrees and 200 px the lamp is
        // about 141 px right of and 141 px above the center.
        lampY = centerY - (float) (Math.sin(radians) * distance);
    }

    private void updateShadowFromLamp() {
        float dx = lampX - centerX;
        // dy is flipped back to an upward-positive axis. A lamp 300 px straight right of the
        // center with a range of 400 px gives angle 0 and distance 75.
        float dy = centerY - lampY;
        shadowAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
        // The distance is capped at 100, but the lamp stays where it was dragged; placeLamp pulls
        // it back the next time it runs.
        shadowDistance = Math.min(100f, 100f * (float) Math.hypot(dx, dy) / getLampRange());
    }

    // ---------------------------------------------------------------------------------------
    // background shape and bubble

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return shapeType;
    }

    public void setShapeType(DrawFigureBgHelper.ShapeType shapeType) {
        this.shapeType = shapeType;
        notifyChanged();
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return drawType;
    }

    public void setDrawType(DrawFigureBgHelper.DrawType drawType) {
        this.drawType = drawType;
        notifyChanged();
    }

    public int getBackgroundTextureId() {
        return backgroundTextureId;
    }

    public void setBackgroundTextureId(int backgroundTextureId) {
        this.backgroundTextureId = backgroundTextureId;
        notifyChanged();
    }

    public int getBackgroundBlurRadius() {
        return backgroundBlurRadius;
    }

    public void setBackgroundBlurRadius(int backgroundBlurRadius) {
        this.backgroundBlurRadius = backgroundBlurRadius;
        notifyChanged();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        notifyChanged();
    }

    public int getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public void setBackgroundOpacity(int backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
        notifyChanged();
    }

    /**
     * The width of the shape's outline in pixels.
     */
    public float getThickness() {
        Rect bounds = getContainer();
        // 0.03 on a 1000 x 800 container gives 24 px; without a container, 0.
        return bounds != null ? thickness * Math.min(bounds.width(), bounds.height()) : 0;
    }

    public void setThickness(float pixels) {
        Rect bounds = getContainer();
        if (bounds != null && !bounds.isEmpty()) {
            // 24 px on a 1000 x 800 container gives 0.03; without a usable container the value is
            // ignored.
            thickness = pixels / Math.min(bounds.width(), bounds.height());
            notifyChanged();
        }
    }

    /**
     * The photo under the text, blurred behind a BLUR shape.
     */
    public void setFigureBitmap(Bitmap figureBitmap) {
        this.figureBitmap = figureBitmap;
        notifyChanged();
    }

    public Bitmap getFigureBitmap() {
        return figureBitmap;
    }

    /**
     * A texture picture for an IMAGE shape that is not one of the stored textures.
     */
    public void setFigureTextureBitmap(Bitmap bitmap) {
        figureTextureBitmap = bitmap;
        notifyChanged();
    }

    public int getBubbleId() {
        return bubbleId;
    }

    public void setBubbleId(int bubbleId) {
        this.bubbleId = bubbleId;
        notifyChanged();
    }

    public int getBubbleColor() {
        return bubbleColor;
    }

    public void setBubbleColor(int bubbleColor) {
        this.bubbleColor = bubbleColor;
        notifyChanged();
    }

    public int getBubbleColorAlpha() {
        return bubbleColorAlpha;
    }

    public void setBubbleColorAlpha(int bubbleColorAlpha) {
        this.bubbleColorAlpha = bubbleColorAlpha;
        notifyChanged();
    }

    public int getBubbleBorderColor() {
        return bubbleBorderColor;
    }

    public void setBubbleBorderColor(int bubbleBorderColor) {
        this.bubbleBorderColor = bubbleBorderColor;
        notifyChanged();
    }

    public float getBubbleBorderSize() {
        return bubbleBorderSize;
    }

    public void setBubbleBorderSize(float bubbleBorderSize) {
        this.bubbleBorderSize = bubbleBorderSize;
        notifyChanged();
    }

    public int getBubbleGlowColor() {
        return bubbleGlowColor;
    }

    public void setBubbleGlowColor(int bubbleGlowColor) {
        this.bubbleGlowColor = bubbleGlowColor;
        notifyChanged();
    }

    public int getBubbleGlowAlpha() {
        return bubbleGlowAlpha;
    }

    public void setBubbleGlowAlpha(int bubbleGlowAlpha) {
        this.bubbleGlowAlpha = bubbleGlowAlpha;
        notifyChanged();
    }

    public float getBubbleGlowSize() {
        return bubbleGlowSize;
    }

    public void setBubbleGlowSize(float bubbleGlowSize) {
        this.bubbleGlowSize = bubbleGlowSize;
        notifyChanged();
    }

    // ---------------------------------------------------------------------------------------
    // text path

    public TextPathDetails getTextPathDetails() {
        return textPathDetails;
    }

    public void setTextPath(TextPath textPath) {
        // A path changes which options fit the text, so listeners are told along with the rebuild
        // flag.
        textPathDetails.setTextPath(textPath);
        layoutDirty = true;
        notifyTextState();
        notifyChanged();
    }

    // ---------------------------------------------------------------------------------------
    // mask

    public int getMaskId() {
        return maskId;
    }

    /**
     * @param resetPosition a new mask starts centered at its own size
     */
    public void applyMask(int maskId, boolean resetPosition) {
        // Offsets and scale are reset only for a different mask, so choosing the same mask again
        // keeps its placement.
        if (resetPosition && this.maskId != maskId) {
            maskOffsetX = 0;
            maskOffsetY = 0;
            maskScale = 1f;
        }
        this.maskId = maskId;
        notifyChanged();
    }

    public void clearMask() {
        maskId = 0;
        notifyChanged();
    }

    public int getPreviousMaskId() {
        return previousMaskId;
    }

    public void setPreviousMaskId(int previousMaskId) {
        this.previousMaskId = previousMaskId;
    }

    public boolean isMaskFlipH() {
        return maskFlipH;
    }

    public void setMaskFlipH(boolean maskFlipH) {
        this.maskFlipH = maskFlipH;
        notifyChanged();
    }

    public boolean isMaskFlipV() {
        return maskFlipV;
    }

    public void setMaskFlipV(boolean maskFlipV) {
        this.maskFlipV = maskFlipV;
        notifyChanged();
    }

    // ---------------------------------------------------------------------------------------
    // mirror

    public void setMirrorMode(boolean mirrorMode) {
        this.mirrorMode = mirrorMode;
        notifyChanged();
    }

    public int getMirrorAlpha() {
        return mirrorAlpha;
    }

    public void setMirrorAlpha(int mirrorAlpha) {
        this.mirrorAlpha = mirrorAlpha;
        notifyChanged();
    }

    public int getMirrorLevel() {
        return mirrorLevel;
    }

    public void setMirrorLevel(int mirrorLevel) {
        this.mirrorLevel = mirrorLevel;
        notifyChanged();
    }

    public void setMirrorY(float mirrorY) {
        // Unlike the mirror drag, this does not clamp the value to -1..1.
        this.mirrorY = mirrorY;
        notifyChanged();
    }
}
