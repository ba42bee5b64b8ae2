package com.ixlevia.photostudio.visual.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.listeners.ActionListener;
import com.ixlevia.photostudio.listeners.IndexListener;
import com.ixlevia.photostudio.listeners.ProgressListener;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.history.HistoryStack;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Container of stacked text editors that share one image. The list order matches the child order,
 * so the last entry is drawn topmost. Exactly one entry, at selectedIndex, is active and receives
 * the key, text view and scale listeners. selectedIndex is -1 only until the first editor is added
 * in init().
 */
public class MultiTextEditorView extends FrameLayout implements ActionListener {
    // List of TextEditorViews which corresponds to the children
    private List<TextEditorView> textEditors = new ArrayList<>();
    // Index of the selected text editor
    private int selectedIndex = -1;
    // Variables to store components of the editor
    private OnTextSelectionChangeListener selectionListener;
    private View.OnKeyListener keyListener;
    private ProgressListener textViewListener;
    private IndexListener textScaleListener;
    /**
     * Number of editors added by applyCookie whose post-layout setup has not yet finished.
     * onAction counts it down, and the stored cookie is applied when it reaches zero.
     */
    private int pendingLoads = 0;
    private HistoryStack.ChangeListener historyListener;
    private KeyboardVisibilityListener keyboardWatcher;
    /**
     * The cookie and flags that applyCookie stores so onAction can apply them once the pending
     * editors are ready.
     */
    private MultiTextCookie cookie;
    private boolean keepStyle;
    private boolean keepText;

    public MultiTextEditorView(Context context) {
        super(context);
        init();
    }

    public MultiTextEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiTextEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiTextEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    //initialization
    private void init() {
        setBackgroundResource(R.color.background);
        // The first editor is created without any layout callback. Later editors read their bitmap
        // from this editor's drawable, so this editor must hold a BitmapDrawable before a second
        // one is added.
        addEditor(null, false);
    }

    /**
     * Call this after selectedIndex or the list changes. It hands the stored listeners to the
     * newly selected editor, clears them on the others, and makes only the selected editor active.
     */
    private void refreshListeners() {
        setOnKeyListener(keyListener);
        setOnTextViewListener(textViewListener);
        setOnTextScaleChangeListener(textScaleListener);

        // Go through the editors and set them active/inactive
        for (int i = 0; i < textEditors.size(); i++) {
            textEditors.get(i).setActive(selectedIndex == i);
        }
    }

    /**
     * The editor at position must already exist, so callers keep the list at least as long as the
     * cookie list.
     */
    private void applyCookieAt(int position, TextCookie textCookie, boolean keepStyle, boolean keepText) {
        // Leave type mode before applying the cookie
        textEditors.get(position).setTypeMode(false);
        // The final true asks the editor to recalculate its bounds after restoring.
        textEditors.get(position).restoreCookieWithFlags(textCookie, keepStyle, keepText, true);
    }

    private void notifySelectionChanged(TextEditorView old, TextEditorView newView) {
        if (selectionListener != null)
            selectionListener.onSelectionChanged(old, newView);
    }

    /**
     * Every getSelected and isSelected accessor below indexes by selectedIndex. It must be in
     * range, which holds once init() has added the first editor.
     */
    public boolean isSelectedLocked() {
        return textEditors.get(selectedIndex).isMultiLine();
    }

    public void resetSelectedEditor() {
        textEditors.get(selectedIndex).resetShadow();
    }

    public boolean isSelectedRotated() {
        return textEditors.get(selectedIndex).isFlipHorizontal();
    }

    public boolean isSelectedShadowed() {
        return textEditors.get(selectedIndex).isFlipVertical();
    }

    public void centerSelectedEditor() {
        textEditors.get(selectedIndex).snapBack();
    }

    public boolean isSelectedMirrored() {
        return textEditors.get(selectedIndex).isMaskFlipH();
    }

    public boolean isSelectedMasked() {
        return textEditors.get(selectedIndex).isMaskFlipV();
    }

    public void clearSelectedSelection() {
        textEditors.get(selectedIndex).fitTextToWidth();
    }

    public boolean isSelectedEditable() {
        return textEditors.get(selectedIndex).isContainerMissing();
    }


    /**
     * Method connected to {@link ActionListener}. It is called when an editor added
     * while restoring a cookie has been set up; once no editors are pending,
     * the stored cookie is applied to all editors.
     */
    @Override
    public void onAction() {
        // Every editor added with this view as its listener calls here exactly once, after its
        // deferred setup has run.
        pendingLoads--;

        // Only restore cookie when all editors have been initialized
        if (pendingLoads == 0)
            post(new Runnable() {
                @Override
                public void run() {
                    if (cookie != null) {
                        List<TextCookie> textCookies = cookie.getTextCookies();
                        // Cookie i goes to editor i. This relies on applyCookie having matched the
                        // editor count to the cookie count.
                        for (int i = 0; i < textCookies.size(); i++) {
                            TextCookie textCookie = textCookies.get(i);
                            applyCookieAt(i, textCookie, keepStyle, keepText);
                        }
                    }
                }
            });
    }

    public void setSelectedScale(float outlineWidth) {
        textEditors.get(selectedIndex).alignRightEdge(outlineWidth);
    }

    public void setSelectedOffset(float x, float y) {
        textEditors.get(selectedIndex).setShadowAngleAndDistance(x, y);
    }

    /**
     * Moves the edit box at specified position to the end of the list and brings it to front.
     * @param index position in the holder array
     */
    public void bringEditorToFront(int index) {
        // Nothing to do if there is no more than one editor
        if (textEditors.size() <= 1)
            return;
        // Get the editor at the index
        TextEditorView textEditor = textEditors.get(index);

        // If the editor is in the first place, change the drawable
        if (index == 0) {
            // Get the first editor
            TextEditorView firstEditor = textEditors.get(0);
            // Remember the drawable of the first editor
            Drawable drawable = firstEditor.getDrawable();

            // Apply the drawable to the second editor
            textEditors.get(1).setImageDrawable(drawable);

            // Clear out the first editor
            firstEditor.setImageDrawable(null);
        }

        // Remove it from the ArrayList, add to the end of the edit views
        textEditors.remove(index);
        // The moved editor is appended, so it becomes the last list entry to match its new topmost
        // child position.
        textEditors.add(textEditor);

        // Bring the editor to front
        bringChildToFront(textEditor.getView());

        // Request layout and invalidate if necessary
        if (Build.VERSION.SDK_INT < 19) {
            requestLayout();
            invalidate();
        }

        // Update the editor afterwards
        textEditor.updateContainerBounds();

        // Refresh the listeners
        refreshListeners();

        // Remove the editor right below the top one if its text is empty
        TextEditorView editor = null;

        // After the move, the entry at size - 2 is the editor that sat just below the new top one.
        if (textEditors.size() >= 2) editor = textEditors.get(textEditors.size() - 2);

        // An empty editor left behind is dropped from both the layout and the list. The index is
        // lowered by one to account for the shorter list. If nothing is removed, editor stays null
        // and is passed to the listener as the previous selection.
        if (editor != null && editor.getText().isEmpty()) {
            // The image must stay with the editor at position 0 once this one is gone
            if (textEditors.indexOf(editor) == 0)
                textEditors.get(1).setImageDrawable(editor.getDrawable());
            removeView(editor);
            textEditors.remove(editor);
            selectedIndex--;
        }

        // Notify selection listeners
        notifySelectionChanged(editor, textEditor);
    }

    /**
     * Sets the bitmap for the first text edit box and passes the runnable along with it.
     * @param bitmap bitmap to put
     * @param action runnable to pass
     */
    public void setSelectedBitmap(Bitmap bitmap, Runnable action) {
        // Always targets position 0, the editor that holds the image, regardless of the current
        // selection.
        textEditors.get(0).setBitmapWithCallback(bitmap, action);
    }

    /**
     * Applies the shader bitmap on all edit boxes currently in the view.
     * @param shaderBitmap shader bitmap
     * @param orientation values passed along with the bitmap
     */
    public void applyBitmapToAll(Bitmap shaderBitmap, int[] orientation) {
        for (TextEditorView editor : textEditors) {
            // Each editor gets the same shader together with its own current cookie.
            editor.applyAlphaFilter(shaderBitmap, orientation, editor.getCookie());
        }
    }

    /**
     * Adds a new edit box and selects it, optionally copying the cookie of the currently selected one.
     * @param actionListener listener to be called after the process is over
     * @param withText copy the cookie of the currently selected edit box
     */
    public void addEditor(final ActionListener actionListener, boolean withText) {
        // Create a new TextEditorView editor
        final TextEditorView editor = new TextEditorView(getContext());
        // Set the default background to transparent
        editor.setBackgroundResource(android.R.color.transparent);
        // Force draw
        editor.setForceDraw(true);

        // Further editors take settings from the selected one and are set up once laid out
        if (!textEditors.isEmpty()) {
            // If there is at least one editor, get the selected editor
            final TextEditorView selectedEditor = textEditors.get(selectedIndex);

            // Pass the stored history listener to the new component
            editor.getTextComponent().setTouchCallback(historyListener);

            // Update the shadow mode from the previous editor
            editor.setDrawImageShadow(selectedEditor.isDrawShadow());

            // Keep the cookie if necessary
            final TextCookie cookie = withText ? selectedEditor.getCookie() : null;

            // Register the new component with the keyboard watcher
            keyboardWatcher.addListener(editor.getTextComponent());

            // Get the bitmap of the first editor
            final Bitmap bitmap = ((BitmapDrawable) textEditors.get(0).getDrawable()).getBitmap();

            // Register a callback for the OnGlobalLayout event
            editor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Make sure that the layout is available, otherwise return
                    if (getWidth() <= 0 || getHeight() <= 0)
                        return;

                    // remove the listener depending on the version
                    if (Build.VERSION.SDK_INT >= 16)
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Set the dimensions of the editor
                    editor.setDimensions(bitmap.getWidth(), bitmap.getHeight());
                    // The editor is sized to the bitmap and positioned within the container's
                    // current size.
                    editor.setContainerSize(getWidth(), getHeight());

                    // Apply the bitmap
                    editor.setBackgroundBitmap(bitmap);
                    editor.updateFitZoom();
                    editor.recenter();
                    editor.invalidate();

                    // Finish the setup on the next frame
                    editor.post(new Runnable() {
                        @Override
                        public void run() {
                            editor.updateContainerBounds();
                            if (cookie != null) {
                                editor.restoreCookie(cookie, false);
                            }

                            // For editors added by applyCookie, this call counts down pendingLoads
                            // through onAction.
                            if (actionListener != null)
                                actionListener.onAction();

                            notifySelectionChanged(null, editor);
                        }
                    });
                }
            });
        }

        // Add the view to the container
        super.addView(editor.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Add the editor to the editors array
        textEditors.add(editor);
        // Select the editor
        selectedIndex++;
        // Update the listeners
        refreshListeners();

        // If there is only one editor, notify the listener
        if (textEditors.size() == 1)
            notifySelectionChanged(null, textEditors.get(selectedIndex));
    }

    /**
     * Restores the cookie for all edit boxes in the view.
     * @param cookie cookie to restore
     * @param keepStyle keep style flag
     */
    public void setCookie(MultiTextCookie cookie, boolean keepStyle) {
        applyCookie(cookie, keepStyle, false);
    }

    /**
     * Restores the cookie for all edit boxes in the view adding or removing edit boxes if necessary.
     * @param cookie cookie to restore
     * @param keepStyle keep style flag
     * @param keepText keep text flag
     */
    public void applyCookie(final MultiTextCookie cookie, final boolean keepStyle, final boolean keepText) {
        // Reset the amount of pending editors
        pendingLoads = 0;
        // Save the restore data for the callback
        this.cookie = cookie;
        this.keepStyle = keepStyle;
        this.keepText = keepText;

        // If the number of editors differs from the number of cookies, add or remove editors
        if (cookie.getTextCookies().size() != textEditors.size()) {
            // If there are more cookies than editors
            if (cookie.getTextCookies().size() > textEditors.size()) {
                // Calculate the difference in size
                int count = pendingLoads = cookie.getTextCookies().size() - textEditors.size();

                // Add the missing editors without copying a cookie
                for (int i = 0; i < count; i++)
                    addEditor(this, false);
            }
            // If the opposite case, remove excess editors
            else {
                // Calculate how many editors need to be removed
                int count = textEditors.size() - cookie.getTextCookies().size();

                // Remove them one by one
                for (int i = 0; i < count; i++)
                    removeLastEditor();
            }
        }

        // If pending loads are zero, we can restore all cookies now
        if (pendingLoads == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    List<TextCookie> textCookies = cookie.getTextCookies();
                    for (int i = 0; i < textCookies.size(); i++) {
                        TextCookie textCookie = textCookies.get(i);
                        applyCookieAt(i, textCookie, keepStyle, keepText);
                    }
                }
            });
        }
    }

    /**
     * Applies the cookie to the currently selected edit box.
     * @param cookie cookie to apply
     * @param keepStyle keep style flag
     * @param keepText keep text flag
     * @param recalculate recalculate bounds flag
     */
    public void applySelectedCookie(TextCookie cookie, boolean keepStyle, boolean keepText, boolean recalculate) {
        textEditors.get(selectedIndex).restoreCookieWithFlags(cookie, keepStyle, keepText, recalculate);
    }

    /**
     * Adds characters to the currently selected edit box.
     * @param append text to append
     */
    public void appendSelectedText(String append) {
        textEditors.get(selectedIndex).appendText(append);
    }

    public void setSelectedEnabled(boolean b) {
        textEditors.get(selectedIndex).setShadow(b);
    }

    public void setSelectedFlags(boolean flipH, boolean flipV) {
        textEditors.get(selectedIndex).setVerticalText(flipH, flipV);
    }

    /**
     * Removes the last edit box in the view container.
     */
    public void removeLastEditor() {
        // Don't allow to remove editor when there's only one left
        if (getChildCount() == 1)
            return;

        // Remove from layout
        removeViewAt(getChildCount() - 1);
        // Remove from the editor list
        textEditors.remove(textEditors.size() - 1);
        // Update selected index
        selectedIndex--;
        // Update listeners
        refreshListeners();
        // Notify selection change
        notifySelectionChanged(null, textEditors.get(selectedIndex));
        // Update history
        historyListener.onChange();
    }

    public void setSelectedRotation(float angleInDegrees) {
        textEditors.get(selectedIndex).alignLeftEdge(angleInDegrees);
    }

    public void setSelectedAlpha(int alpha) {
        textEditors.get(selectedIndex).deleteLastChars(alpha);
    }

    public void undoSelected() {
        textEditors.get(selectedIndex).snapBack();
    }

    public void setSelectedBorder(float radius) {
        textEditors.get(selectedIndex).alignBottomEdge(radius);
    }

    public void setSelectedFill(int alphaPercentage) {
        textEditors.get(selectedIndex).setScalePercent(alphaPercentage);
    }

    public void redoSelected() {
        textEditors.get(selectedIndex).centerTextAtPosition();
    }

    public boolean isSelectedFlipped() {
        return textEditors.get(selectedIndex).getTextComponent().isVertical();
    }

    public void saveSelectedState() {
        textEditors.get(selectedIndex).resetShadow();
    }

    public void restoreSelectedState() {
        textEditors.get(selectedIndex).updateShadowOffset();
    }

    /**
     * @return bitmap used to decorate background of the currently selected edit box
     */
    public Bitmap getBackgroundBitmap() {
        return textEditors.get(selectedIndex).getBackgroundBitmap();
    }

    /**
     * @return resource id of the background used in the currently selected edit box
     */
    public int getBackgroundBitmapId() {
        return textEditors.get(selectedIndex).getBackgroundBitmapId();
    }

    /**
     * @return background color of the currently selected edit box
     */
    public int getBackgroundColor() {
        return textEditors.get(selectedIndex).getBackgroundColor();
    }

    public int getBlurRadiusLevel() {
        return textEditors.get(selectedIndex).getBlurRadiusLevel();
    }

    /**
     * @return border alpha of the currently selected edit box
     */
    public int getBorderAlpha() {
        return textEditors.get(selectedIndex).getBorderAlpha();
    }

    /**
     * @return border color of the currently selected edit box
     */
    public int getBorderColor() {
        return textEditors.get(selectedIndex).getBorderColor();
    }

    /**
     * @return resource id of the border gradient used in the currently selected edit box
     */
    public int getBorderGradientId() {
        return textEditors.get(selectedIndex).getBorderGradientId();
    }

    /**
     * @return border size of the currently selected edit box
     */
    public float getBorderSize() {
        return textEditors.get(selectedIndex).getBorderSize();
    }

    /**
     * @return resource id of the border texture used in the currently selected edit box
     */
    public int getBorderTextureId() {
        return textEditors.get(selectedIndex).getBorderTextureId();
    }

    /**
     * @return bubble border color
     */
    public int getBubbleBorderColor() {
        return textEditors.get(selectedIndex).getBubbleBorderColor();
    }

    /**
     * @return bubble border size
     */
    public float getBubbleBorderSize() {
        return textEditors.get(selectedIndex).getBubbleBorderSize();
    }

    /**
     * @return bubble color
     */
    public int getBubbleColor() {
        return textEditors.get(selectedIndex).getBubbleColor();
    }

    /**
     * @return bubble color alpha
     */
    public int getBubbleColorAlpha() {
        return textEditors.get(selectedIndex).getBubbleColorAlpha();
    }

    /**
     * @return alpha value of the bubble glow of the currently selected edit box
     */
    public int getBubbleGlowAlpha() {
        return textEditors.get(selectedIndex).getBubbleGlowAlpha();
    }

    /**
     * @return color value of the bubble glow of the currently selected edit box
     */
    public int getBubbleGlowColor() {
        return textEditors.get(selectedIndex).getBubbleGlowColor();
    }

    public float getBubbleGlowSize() {
        return textEditors.get(selectedIndex).getBubbleGlowSize();
    }

    /**
     * @return resource id of the bubble background used in the currently selected edit box
     */
    public int getBubbleId() {
        return textEditors.get(selectedIndex).getBubbleId();
    }

    /**
     * @return a map of character positions and their corresponding colors in the text edit box
     */
    public HashMap<Integer, Integer> getCharColors() {
        return textEditors.get(selectedIndex).getCharColors();
    }

    /**
     * @return color alpha of the currently selected edit box
     */
    public int getColorAlpha() {
        return textEditors.get(selectedIndex).getColorAlpha();
    }

    /**
     * @return the bounds of the container for the currently selected edit box
     */
    public Rect getContainerBounds() {
        return textEditors.get(selectedIndex).getContainerBounds();
    }

    public MultiTextCookie getCookie() {
        List<TextCookie> textCookies = new ArrayList<>();
        for (TextEditorView editor : textEditors) {
            textCookies.add(editor.getCookie());
        }
        // The list keeps stacking order, bottom first, and is paired with the current selection
        // index.
        return new MultiTextCookie(textCookies, selectedIndex);
    }

    /**
     * @return DrawFigureBgHelper.DrawType that corresponds to the currently selected edit box
     */
    public DrawFigureBgHelper.DrawType getDrawType() {
        return textEditors.get(selectedIndex).getDrawType();
    }

    public int getFontId() {
        return textEditors.get(selectedIndex).getFontId();
    }

    /**
     * @return font of the currently selected edit box
     */
    public Typeface getFontType() {
        return textEditors.get(selectedIndex).getFontType();
    }

    /**
     * @return alpha of the glow of the currently selected edit box
     */
    public int getGlowAlpha() {
        return textEditors.get(selectedIndex).getGlowAlpha();
    }

    public int getGlowColor() {
        return textEditors.get(selectedIndex).getGlowColor();
    }

    /**
     * @return size of the glow of the currently selected edit box
     */
    public int getGlowSize() {
        return textEditors.get(selectedIndex).getGlowSize();
    }

    /**
     * @return alpha value of the gradient for the currently selected edit box
     */
    public int getGradientAlpha() {
        return textEditors.get(selectedIndex).getGradientAlpha();
    }

    /**
     * @return resource id of the gradient used in the currently selected edit box
     */
    public int getGradientId() {
        return textEditors.get(selectedIndex).getGradientId();
    }

    /**
     * @return the image bitmap of the first edit box
     */
    public Bitmap getImageBitmap() {
        Bitmap bitmap = textEditors.get(0).getImageBitmap();
        return bitmap;
    }

    /**
     * @return letter spacing multiplier of the currently selected edit box
     */
    public float getLetterSpacingMultiplier() {
        return textEditors.get(selectedIndex).getLetterSpacingMultiplier();
    }

    /**
     * @return line spacing multiplier of the currently selected edit box
     */
    public float getLineSpacingMultiplier() {
        return textEditors.get(selectedIndex).getLineSpacingMultiplier();
    }

    /**
     * @return resource id of the mask used in the currently selected edit box
     */
    public int getMaskId() {
        return textEditors.get(selectedIndex).getMaskId();
    }

    public int getMirrorAlpha() {
        return textEditors.get(selectedIndex).getMirrorAlpha();
    }

    /**
     * @return mirror level of the currently selected edit box
     */
    public int getMirrorLevel() {
        return textEditors.get(selectedIndex).getMirrorLevel();
    }

    /**
     * @return opacity of the currently selected edit box
     */
    public int getOpacity() {
        return textEditors.get(selectedIndex).getOpacity();
    }

    /**
     * @return resource id of the mask most recently used in the currently selected edit box
     */
    public int getPreviousMaskId() {
        return textEditors.get(selectedIndex).getPreviousMaskId();
    }

    /**
     * @return scaling factor in percents of the currently selected edit box
     */
    public int getScaleFactorInPercent() {
        return textEditors.get(selectedIndex).getScaleFactorInPercent();
    }

    /**
     * @return TextCookie object corresponding to the currently selected edit box
     */
    public TextCookie getSelectedCookie() {
        return textEditors.get(selectedIndex).getCookie();
    }

    /**
     * @return the TextEditorView corresponding to the currently selected edit box
     */
    public TextEditorView getSelectedEditorView() {
        return textEditors.get(getSelectedIndex());
    }

    /**
     * @return selected index
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public float getShaderScale() {
        return textEditors.get(selectedIndex).getShaderScale();
    }

    public float getShaderXOffset() {
        return textEditors.get(selectedIndex).getShaderXOffset();
    }

    public float getShaderYOffset() {
        return textEditors.get(selectedIndex).getShaderYOffset();
    }

    /**
     * @return shadow alpha of the currently selected edit box
     */
    public int getShadowAlpha() {
        return textEditors.get(selectedIndex).getShadowAlpha();
    }

    /**
     * @return shadow radius of the currently selected edit box
     */
    public int getShadowRadius() {
        return textEditors.get(selectedIndex).getShadowRadius();
    }

    /**
     * @return DrawFigureBgHelper.ShapeType that corresponds to the currently selected edit box
     */
    public DrawFigureBgHelper.ShapeType getShapeType() {
        return textEditors.get(selectedIndex).getShapeType();
    }

    /**
     * @return text of the currently selected edit box
     */
    public String getText() {
        return textEditors.get(selectedIndex).getText();
    }

    /**
     * @return bottom of the bounds rectangle for the text
     */
    public int getTextBoundsBottom() {
        int textBoundsBottom = textEditors.get(selectedIndex).getTextBoundsBottom();
        return textBoundsBottom;
    }

    /**
     * @return left side of the bounds rectangle for the text
     */
    public int getTextBoundsLeft() {
        int textBoundsLeft = textEditors.get(selectedIndex).getTextBoundsLeft();
        return textBoundsLeft;
    }

    /**
     * @return right side of the bounds rectangle for the text
     */
    public int getTextBoundsRight() {
        int textBoundsRight = textEditors.get(selectedIndex).getTextBoundsRight();
        return textBoundsRight;
    }

    /**
     * @return text color of the currently selected edit box
     */
    public int getTextColor() {
        return textEditors.get(selectedIndex).getTextColor();
    }

    /**
     * @return TextEditorComponent corresponding to the selected edit box
     */
    public TextEditorComponent getTextComponent() {
        return textEditors.get(selectedIndex).getTextComponent();
    }

    /**
     * @return the amount of text edit views in the MultiTextEditorView
     */
    public int getTextViewsCount() {
        // This equals the editor count, because editors are added to and removed from the layout
        // and the list together.
        int  textViewsCount = getChildCount();
        return textViewsCount;
    }

    /**
     * @return text watcher associated with the selected TextEditorView
     */
    public TextWatcher getTextWatcher() {
        return textEditors.get(selectedIndex).getTextWatcher();
    }

    /**
     * @return texture alpha of the currently selected edit box
     */
    public int getTextureAlpha() {
        return textEditors.get(selectedIndex).getTextureAlpha();
    }

    /**
     * @return resource id of the texture used in the currently selected edit box
     */
    public int getTextureId() {
        return textEditors.get(selectedIndex).getTextureId();
    }

    public float getThickness() {
        return textEditors.get(selectedIndex).getThickness();
    }

    public void refreshSelected() {
        textEditors.get(selectedIndex).updateRotationCenter();
    }

    public void updateSelectedBounds() {
        textEditors.get(selectedIndex).resetRotation();
    }

    /**
     * Also invalidates the topmost edit box.
     */
    @Override
    public void invalidate() {
        // The topmost editor is redrawn as well.
        super.invalidate();
        // The emptiness check keeps this from failing if it is called before any editor exists.
        if (!textEditors.isEmpty())
            textEditors.get(textEditors.size() - 1).invalidate();
    }

    public void resetSelectedTransform() {
        textEditors.get(selectedIndex).rotateTo90();
    }

    public void clearSelectedText() {
        textEditors.get(selectedIndex).centerHorizontally();
    }

    public void hideSelectedBorder() {
        textEditors.get(selectedIndex).alignToContainerCenter();
    }

    public void selectAllSelected() {
        textEditors.get(selectedIndex).reset();
    }

    public void toggleSelectedMode() {
        textEditors.get(selectedIndex).unlockTextDrag();
    }

    /**
     * @return {@code true} if any of the edit boxes in the view has text, otherwise {@code false}
     */
    public boolean hasAnyText() {
        for (TextEditorView editor : textEditors) {
            if (editor.hasRotationOrText())
                return true;
        }
        return false;
    }

    /**
     * Intercepts motion event and brings to front the topmost
     * edit box that handles the touch, unless the selected one does.
     * @param ev event to intercept
     * @return {@code false}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Get the selected pane
        TextEditorView selectedPane = getSelectedEditorView();

        // The selected editor gets the first chance at the event. If it takes the event, the
        // stacking order stays as it is.
        if (selectedPane.handleTouch(ev))
            return false;

        // Go through the other panes and check
        for (int i = textEditors.size() - 1; i >= 0; i--)
            if (textEditors.get(i).handleTouch(ev)) {
                bringEditorToFront(i);
                return false;
            }

        // Always returns false, so the event still reaches the children as usual and is never
        // taken over by this container.
        return false;
    }

    public boolean isSelectedTypeMode() {
        return textEditors.get(selectedIndex).isFreeModeActive();
    }

    public void clearSelectedBackground() {
        textEditors.get(selectedIndex).clearCharColors();
    }

    public void resetSelectedBounds() {
        textEditors.get(selectedIndex).fitTextToContainer();
    }

    public void hideSelectedControls() {
        textEditors.get(selectedIndex).startEditing();
    }

    /**
     * Sets the background bitmap resource id for the currently selected edit box.
     * @param id id of the new background bitmap
     */
    public void setBackgroundBitmapId(int id) {
        textEditors.get(selectedIndex).setBackgroundBitmapId(id);
    }

    /**
     * Sets the background color of the currently selected edit box.
     * @param backgroundColor new background color
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        textEditors.get(selectedIndex).setBackgroundColor(backgroundColor);
    }

    /**
     * Sets bitmap to the first text edit box in the view.
     * @param bitmap new bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        textEditors.get(0).setBitmap(bitmap);
    }

    /**
     * Sets the blur radius level of the currently selected edit box.
     * @param blurRadiusLevel new blur level
     */
    public void setBlurRadiusLevel(int blurRadiusLevel) {
        textEditors.get(selectedIndex).setBlurRadiusLevel(blurRadiusLevel);
    }

    /**
     * Specifies the alpha value of the border of the selected edit box.
     * @param alpha new alpha
     */
    public void setBorderAlpha(int alpha) {
        textEditors.get(selectedIndex).setBorderAlpha(alpha);
    }

    /**
     * Specifies the border color of the selected edit box.
     * @param borderColor new border color
     */
    public void setBorderColor(int borderColor) {
        textEditors.get(selectedIndex).setBorderColor(borderColor);
    }

    /**
     * Specifies the new id of the border gradient for the selected edit box.
     * @param gradientId new gradient id
     */
    public void setBorderGradientId(int gradientId) {
        textEditors.get(selectedIndex).setBorderGradientId(gradientId);
    }

    /**
     * Specifies a new border size of the selected edit box.
     * @param rectRadius new border size
     */
    public void setBorderSize(float rectRadius) {
        textEditors.get(selectedIndex).setBorderSize(rectRadius);
    }

    /**
     * Specifies the new id of the border texture for the selected edit box.
     * @param textureId new texture id
     */
    public void setBorderTextureId(int textureId) {
        textEditors.get(selectedIndex).setBorderTextureId(textureId);
    }

    /**
     * Enables or disables the visibility of the border for all text edit boxes in the view.
     * @param borderVisible new visibility
     */
    public void setBorderVisible(boolean borderVisible) {
        for (TextEditorView editor : textEditors) {
            editor.setBorderVisible(borderVisible);
        }
    }

    /**
     * Set the border color on the bubble figure
     * @param borderColor the color to be set
     */
    public void setBubbleBorderColor(int borderColor) {
        textEditors.get(selectedIndex).setBubbleBorderColor(borderColor);
    }

    /**
     * Set the size of bubble's border
     * @param bubbleBorderSize the new size
     */
    public void setBubbleBorderSize(float bubbleBorderSize) {
        textEditors.get(selectedIndex).setBubbleBorderSize(bubbleBorderSize);
    }

    /**
     * Set the color of the bubble figure
     * @param color to be applied to the figure
     */
    public void setBubbleColor(int color) {
        textEditors.get(selectedIndex).setBubbleColor(color);
    }

    /**
     * @param bubbleColorAlpha set bubble alpha
     */
    public void setBubbleColorAlpha(int bubbleColorAlpha) {
        textEditors.get(selectedIndex).setBubbleColorAlpha(bubbleColorAlpha);
    }

    /**
     * Sets a new alpha value for the bubble glow of the currently selected edit box.
     * @param alpha new alpha
     */
    public void setBubbleGlowAlpha(int alpha) {
        textEditors.get(selectedIndex).setBubbleGlowAlpha(alpha);
    }

    /**
     * Sets a new color value for the bubble glow of the currently selected edit box.
     * @param color new color
     */
    public void setBubbleGlowColor(int color) {
        textEditors.get(selectedIndex).setBubbleGlowColor(color);
    }

    /**
     * @param size the new bubble glow size
     */
    public void setBubbleGlowSize(float size) {
        textEditors.get(selectedIndex).setBubbleGlowSize(size);
    }

    /**
     * Sets the background bubble resource id for the currently selected edit box.
     * @param id id of the new bubble
     */
    public void setBubbleId(int id) {
        textEditors.get(selectedIndex).setBubbleId(id);
    }

    /**
     * Sets the character color in the currently selected edit box.
     *
     * @param color new text color
     */
    public void setCharColor(int color) {
        textEditors.get(selectedIndex).setCharColor(color);
    }

    /**
     * Sets the map of character colors used in text content management.
     *
     * @param charColors a map of character positions and their corresponding colors
     */
    public void setCharColors(HashMap<Integer, Integer> charColors) {
        textEditors.get(selectedIndex).setCharColors(charColors);
    }

    /**
     * Sets a new color alpha.
     * @param colorAlpha new colorAlpha
     */
    public void setColorAlpha(int colorAlpha) {
        textEditors.get(selectedIndex).setColorAlpha(colorAlpha);
    }

    /**
     * Enables or disables the display of the image drop shadow in the currently selected edit box.
     * @param drawImageShadow new shadow visibility
     */
    public void setDrawImageShadow(boolean drawImageShadow) {
        textEditors.get(selectedIndex).setDrawImageShadow(drawImageShadow);
    }

    /**
     * Sets the DrawType to be used to draw the current selected edit box.
     * @param drawType new DrawType
     */
    public void setDrawType(DrawFigureBgHelper.DrawType drawType) {
        textEditors.get(selectedIndex).setDrawType(drawType);
    }

    /**
     * Flips the currently selected edit box horizontally.
     * @param flipH horizontal flip state
     */
    public void setFlipHorizontal(boolean flipH) {
        textEditors.get(selectedIndex).setFlipHorizontal(flipH);
    }

    /**
     * Flips the currently selected edit box vertically.
     * @param flipV vertical flip state
     */
    public void setFlipVertical(boolean flipV) {
        textEditors.get(selectedIndex).setFlipVertical(flipV);
    }

    /**
     * Sets a new font for the currently selected edit box.
     * @param font new font
     */
    public void setFont(Typeface font) {
        textEditors.get(selectedIndex).setFont(font);
    }

    /**
     * Sets the text alignment type for the selected edit box.
     * @param fontAlignment new font alignment
     */
    public void setFontAlignment(int fontAlignment) {
        textEditors.get(selectedIndex).setFontAlignment(fontAlignment);
    }

    /**
     * Sets a new font id for the currently selected edit box.
     * @param fontType new font
     */
    public void setFontId(int fontType) {
        textEditors.get(selectedIndex).setFontId(fontType);
    }

    /**
     * Sets a new alpha value for the glow of the currently selected edit box.
     * @param glowAlpha new visibility
     */
    public void setGlowAlpha(int glowAlpha) {
        textEditors.get(selectedIndex).setGlowAlpha(glowAlpha);
    }

    /**
     * Sets a new color value for the glow of the currently selected edit box.
     * @param color new color
     */
    public void setGlowColor(int color) {
        textEditors.get(selectedIndex).setGlowColor(color);
    }

    /**
     * Sets the size of the glow of the currently selected edit box.
     * @param glowSize new glow size
     */
    public void setGlowSize(int glowSize) {
        textEditors.get(selectedIndex).setGlowSize(glowSize);
    }

    /**
     * Sets a new alpha value of the gradient for the currently selected edit box.
     * @param gradientAlpha new alpha
     */
    public void setGradientAlpha(int gradientAlpha) {
        textEditors.get(selectedIndex).setGradientAlpha(gradientAlpha);
    }

    /**
     * Specifies the new id of the text gradient for the currently selected edit box.
     * @param gradientId new gradient id
     */
    public void setGradientId(int gradientId) {
        textEditors.get(selectedIndex).setGradientId(gradientId);
    }

    /**
     * Sets the history listener, also for the component of the currently selected edit box.
     * @param listener new listener
     */
    public void setHistoryUpdateListener(HistoryStack.ChangeListener listener) {
        historyListener = listener;
        // Only the selected editor is updated here. Editors added later receive this listener in
        // addEditor.
        textEditors.get(selectedIndex).getTextComponent().setTouchCallback(historyListener);
    }

    /**
     * Shows or hides the "lamp" of the currently selected edit box.
     * @param lampVisible new visibility
     */
    public void setLampVisibility(boolean lampVisible) {
        textEditors.get(selectedIndex).setLampVisibility(lampVisible);
    }

    /**
     * Sets a new letter spacing multiplier for the currently selected edit box.
     * @param letterSpacingMultiplier new letter spacing multiplier
     */
    public void setLetterSpacingMultiplier(float letterSpacingMultiplier) {
        textEditors.get(selectedIndex).setLetterSpacingMultiplier(letterSpacingMultiplier);
    }

    /**
     * Sets a new line spacing multiplier for the currently selected edit box.
     * @param lineSpacingMultiplier new line spacing multiplier
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        textEditors.get(selectedIndex).setLineSpacingMultiplier(lineSpacingMultiplier);
    }

    /**
     * Sets the resource id of the mask of the currently selected edit box.
     * @param maskId new mask id
     */
    public void setMask(int maskId) {
        textEditors.get(selectedIndex).setMask(maskId);
    }

    /**
     * Sets whether the mask of the currently selected edit box is flipped horizontally.
     */
    public void setMaskFlipH(boolean maskFlipH) {
        textEditors.get(selectedIndex).setMaskFlipH(maskFlipH);
    }

    /**
     * Sets whether the mask of the currently selected edit box is flipped vertically.
     */
    public void setMaskFlipV(boolean maskFlipV) {
        textEditors.get(selectedIndex).setMaskFlipV(maskFlipV);
    }

    /**
     * Sets the mask mode of the currently selected edit box.
     * @param movingMask new mask mode
     */
    public void setMaskMode(boolean movingMask) {
        textEditors.get(selectedIndex).setMaskMode(movingMask);
    }

    /**
     * Sets the mask move mode for all edit boxes.
     * @param movingMask {@code true} if the mask is in a move state
     */
    public void setMaskMoveMode(boolean movingMask) {
        for (TextEditorView editor : textEditors) {
            editor.setMaskMoveMode(movingMask);
        }
    }

    /**
     * Specifies the max height coefficient of the text bounds of the currently selected edit box.
     * @param maxTextBoundsHeightCoef new max height coefficient
     */
    public void setMaxTextBoundsHeightCoef(float maxTextBoundsHeightCoef) {
        textEditors.get(selectedIndex).setMaxTextBoundsHeightCoef(maxTextBoundsHeightCoef);
    }

    /**
     * Specifies the max zoom of the currently selected edit box.
     * @param maxZoom new max zoom
     */
    public void setMaxZoom(float maxZoom) {
        textEditors.get(selectedIndex).setMaxZoom(maxZoom);
    }

    /**
     * Changes the alpha of the mirror of the currently selected edit box.
     * @param alpha new alpha
     */
    public void setMirrorAlpha(int alpha) {
        textEditors.get(selectedIndex).setMirrorAlpha(alpha);
    }

    public void setMirrorLevel(int mirrorLevel) {
        textEditors.get(selectedIndex).setMirrorLevel(mirrorLevel);
    }

    /**
     * Sets the mirror mode for the currently selected edit box.
     * @param mirrored mirror mode state
     */
    public void setMirrorMode(boolean mirrored) {
        textEditors.get(selectedIndex).setMirrorMode(mirrored);
    }

    /**
     * Sets the mirror movable mode for the currently selected edit box.
     * @param moving mirror movable mode
     */
    public void setMirrorMoveMode(boolean moving) {
        textEditors.get(selectedIndex).setMirrorMoveMode(moving);
    }

    /**
     * Sets the mirror offset of the currently selected edit box.
     * @param mirrorY new offset
     */
    public void setMirrorY(float mirrorY) {
        textEditors.get(selectedIndex).setMirrorY(mirrorY);
    }

    /**
     * Sets whether moving the currently selected edit box is allowed.
     * @param moveAllowed {@code true} if move is allowed
     */
    public void setMoveAllowed(boolean moveAllowed) {
        textEditors.get(selectedIndex).setMoveAllowed(moveAllowed);
    }

    /**
     * Sets whether multi-colored text is allowed.
     *
     * @param multiColorMode whether multi-colored text is allowed
     */
    public void setMultiColorMode(boolean multiColorMode) {
        textEditors.get(selectedIndex).setMultiColorMode(multiColorMode);
    }

    /**
     * Specifies the key listener for this view. The listener is set
     * only on the currently selected edit box and cleared on the others.
     * @param k key listener
     */
    @Override
    public void setOnKeyListener(OnKeyListener k) {
        keyListener = k;
        // The listener is cleared on every editor first, so only the selected one ends up holding
        // it. It is also stored, so refreshListeners can move it when the selection changes.
        for (TextEditorView editor : textEditors)
            editor.setOnKeyListener(null);

        textEditors.get(selectedIndex).setOnKeyListener(k);
    }

    /**
     * Sets the text scale change listener on the currently selected edit box.
     * @param onTextScaleChangeListener new listener
     */
    public void setOnTextScaleChangeListener(IndexListener onTextScaleChangeListener) {
        textScaleListener = onTextScaleChangeListener;
        // The same scheme as the key listener: only the selected editor keeps the scale listener.
        for (TextEditorView editor : textEditors)
            editor.setOnTextScaleChangeListener(null);

        textEditors.get(selectedIndex).setOnTextScaleChangeListener(onTextScaleChangeListener);
    }

    /**
     * Sets the listener which is called when selection changed occurs.
     *
     * @param listener new listener
     */
    public void setOnTextSelectionChangeListener(OnTextSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Sets the text view listener on the currently selected edit box.
     * @param onTextViewListener new listener
     */
    public void setOnTextViewListener(ProgressListener onTextViewListener) {
        textViewListener = onTextViewListener;
        // The same scheme as the key listener: only the selected editor keeps the text view
        // listener.
        for (TextEditorView editor : textEditors)
            editor.setOnTextViewListener(null);

        textEditors.get(selectedIndex).setOnTextViewListener(onTextViewListener);
    }

    /**
     * Changes the opacity of the currently selected edit box.
     * @param opacity new opacity
     */
    public void setOpacity(int opacity) {
        textEditors.get(selectedIndex).setOpacity(opacity);
    }

    /**
     * Sets the resource id of the last used mask for the currently selected edit box.
     * @param previousMaskId last used mask resource id
     */
    public void setPreviousMaskId(int previousMaskId) {
        textEditors.get(selectedIndex).setPreviousMaskId(previousMaskId);
    }

    /**
     * Sets the rotation angle for the currently selected edit box.
     * @param angleInDegrees new angle in degrees
     */
    public void setRotateAngle(float angleInDegrees) {
        textEditors.get(selectedIndex).setRotateAngle(angleInDegrees);
    }

    /**
     * Sets the scale for the shader image of the currently selected edit box.
     * @param shaderScale new shader scale
     */
    public void setShaderScale(float shaderScale) {
        textEditors.get(selectedIndex).setShaderScale(shaderScale);
    }

    /**
     * Sets the new horizontal offset for the shader image of the currently selected edit box.
     * @param xShaderBitmap new shader offset along x-axis
     */
    public void setShaderXOffset(float xShaderBitmap) {
        textEditors.get(selectedIndex).setShaderXOffset(xShaderBitmap);
    }

    /**
     * Sets the new vertical offset for the shader image of the currently selected edit box.
     * @param yShaderBitmap new shader offset along y-axis
     */
    public void setShaderYOffset(float yShaderBitmap) {
        textEditors.get(selectedIndex).setShaderYOffset(yShaderBitmap);
    }

    /**
     * Changes the alpha of the shadow of the currently selected edit box
     * @param shadowAlpha new alpha
     */
    public void setShadowAlpha(int shadowAlpha) {
        textEditors.get(selectedIndex).setShadowAlpha(shadowAlpha);
    }

    /**
     * Changes the shadow radius of the currently selected edit box
     * @param shadowRadius new radius
     */
    public void setShadowRadius(int shadowRadius) {
        textEditors.get(selectedIndex).setShadowRadius(shadowRadius);
    }

    /**
     * Sets the ShapeType of the currently selected edit box.
     * @param shapeType new ShapeType
     */
    public void setShapeType(DrawFigureBgHelper.ShapeType shapeType) {
        textEditors.get(selectedIndex).setShapeType(shapeType);
    }

    /**
     * Specifies whether to display a delete button in all the text edit boxes in the view.
     * @param showDeleteButton new delete button state
     */
    public void setShowDeleteButton(boolean showDeleteButton) {
        for (TextEditorView editor : textEditors)
            editor.setShowDeleteButton(showDeleteButton);
    }

    /**
     * Specifies whether to display the text path line in all text edit boxes in the view.
     * @param showTextPathLine new state
     */
    public void setShowTextPathLine(boolean showTextPathLine) {
        for (TextEditorView editor : textEditors)
            editor.setShowTextPathLine(showTextPathLine);
    }

    /**
     * Sets the soft keyboard watcher that newly added edit boxes are registered with.
     * @param keyboardVisibilityListener watcher
     */
    public void setSoftKeyboardStateWatcher(KeyboardVisibilityListener keyboardVisibilityListener) {
        // This must be set before a second editor is added, because addEditor registers each new
        // editor's component with it.
        keyboardWatcher = keyboardVisibilityListener;
    }

    /**
     * Sets text to the currently selected edit box.
     * @param text new text
     */
    public void setText(String text) {
        textEditors.get(selectedIndex).setText(text);
    }

    /**
     * Sets the text color of the currently selected edit box.
     * @param textColor new text color
     */
    public void setTextColor(int textColor) {
        textEditors.get(selectedIndex).setTextColor(textColor);
    }

    public void setTextTemplatePosition(int textTemplatePosition) {
        textEditors.get(selectedIndex).setTextTemplatePosition(textTemplatePosition);
    }

    /**
     * Sets the resource id of the texture used in the currently selected edit box.
     * @param textureId texture id
     */
    public void setTexture(int textureId) {
        textEditors.get(selectedIndex).setTexture(textureId);
    }

    /**
     * Sets the alpha of the texture in the currently selected edit box.
     * @param textureAlpha new alpha
     */
    public void setTextureAlpha(int textureAlpha) {
        textEditors.get(selectedIndex).setTextureAlpha(textureAlpha);
    }

    /**
     * Sets whether the texture in the currently selected edit box is moving.
     * @param movingTexture {@code true} if texture is moving
     */
    public void setTextureMoveMode(boolean movingTexture) {
        textEditors.get(selectedIndex).setTextureMoveMode(movingTexture);
    }

    public void setThickness(float thickness) {
        textEditors.get(selectedIndex).setThickness(thickness);
    }

    /**
     * Sets the touchEnabled mode for the currently selected edit box.
     * @param touchEnabled touchEnabled mode
     */
    public void setTouchEnabled(boolean touchEnabled) {
        textEditors.get(selectedIndex).setTouchEnabled(touchEnabled);
    }

    /**
     * Sets the type mode of the currently selected edit box.
     * @param typeMode edit mode state
     */
    public void setTypeMode(boolean typeMode) {
        textEditors.get(selectedIndex).setTypeMode(typeMode);
    }

    /**
     * Sets the vertical text drawing mode for the current selected edit box.
     * @param verticalMode new mode
     */
    public void setVerticalModeEnabled(boolean verticalMode) {
        textEditors.get(selectedIndex).setVerticalModeEnabled(verticalMode);
    }

    public void commitSelected() {
        textEditors.get(selectedIndex).endMove();
    }

    public Rect getSelectedBounds() {
        return textEditors.get(selectedIndex).updateContainerBounds();
    }

    public void isSelectedMoving() {
        textEditors.get(selectedIndex).lockTextDrag();
    }

    public void cancelSelectedEdit() {
        textEditors.get(selectedIndex).toggleShapeFlipVertical();
    }

    public void flipSelectedHorizontal() {
        textEditors.get(selectedIndex).toggleShapeFlipHorizontal();
    }

    public boolean isSelectedMirrorMode() {
        return textEditors.get(selectedIndex).isPathEditing();
    }

    public boolean isSelectedMultiColor() {
        return textEditors.get(selectedIndex).hasCharColors();
    }

    /**
     * Receives the previous and the new selected editor. prev is null when an editor was just
     * added or when selection moved back after the last editor was removed.
     */
    public interface OnTextSelectionChangeListener {
        void onSelectionChanged(TextEditorView prev, TextEditorView now);
    }
}
