/*
 * Keeps a hex field and three decimal channel fields in sync around one current color, shows a
 * square preview of it, and reports each applied color to a ColorChangeListener. Edits reach
 * applyTextValue from text watchers, focus loss, the Done action or hideKeyboard, and pastes take
 * a parallel path in onPaste. Either way the text is parsed into currentColor, setColor rewrites
 * all four fields and the preview, and then the listener is called. Programmatic rewrites do not
 * loop back: the channel watchers skip while a field carries a tag, and the hex watcher ignores
 * whole-text replacements starting at offset zero. Opening a field forces the soft keyboard up in
 * a posted runnable, and hideKeyboard or Done hides the preview again.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.resources.R;

/**
 * Implements the listener interfaces itself, so all four fields share one set of click, focus,
 * editor-action and back-press handlers; only the hex field also registers for paste.
 */
public class ColorInputPanel extends RelativeLayout implements View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener, CustomEditText.OnPasteListener, CustomEditText.OnBackPressedListener {
    private Activity activity;
    private CustomEditText hexEdit;
    private ColorChangeListener colorListener;
    /**
     * Last applied color; a channel edit takes the two untouched channels from it, and a failed
     * hex parse leaves it unchanged.
     */
    private int currentColor;
    private ImageView colorPreview;
    /**
     * Set true only when a posted show-keyboard runnable has run, and false by hideKeyboard;
     * onBackPressed2 uses it to choose between closing the keyboard and passing the back press to
     * the activity.
     */
    private boolean keyboardShown = false;
    private CustomEditText redEdit;
    private CustomEditText greenEdit;
    private CustomEditText blueEdit;

    /**
     * Called after each applied edit or paste, also when the text was empty or unparsable and the
     * color therefore did not change.
     */
    public interface ColorChangeListener {
        void onColorChanged(int newColor);
    }

    public ColorInputPanel(Activity activity, ColorChangeListener listener, boolean landscapeLayout) {
        super(activity);
        this.activity = activity;
        this.colorListener = listener;
        // The flag only picks which layout is inflated; the field lookups below are used without
        // null checks, so either layout has to contain all four field ids.
        LayoutInflater.from(activity).inflate(landscapeLayout ? R.layout.palette_text_edit_landscape : R.layout.palette_text_edit, this);
        colorPreview = (ImageView) findViewById(R.id.palette_color_preview);

        hexEdit = (CustomEditText) findViewById(R.id.palette_color);
        hexEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replacing the whole text from offset 0 is what setColor's setText does (for
                // example before 6, count 6), so those changes return here and applying a color
                // cannot re-enter through this watcher; the only whole-text change let through is
                // 5 characters replaced by 6.
                if (start == 0 && (before != 5 || count != 6)) {
                    return;
                }

                // Only a complete six-digit value is applied while typing; shorter text waits for
                // focus loss, Done or hideKeyboard. Typing C after 3366C gives start 5, before 0,
                // count 1 and applies 3366CC.
                if (s.length() == 6) {
                    applyTextValue(hexEdit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        hexEdit.setOnEditTextBackPressedListener(this);
        hexEdit.setOnClickListener(this);
        hexEdit.setOnPasteListener(this);
        hexEdit.setOnEditorActionListener(this);
        hexEdit.setOnFocusChangeListener(this);
        // The filters run in order: the hex filter strips other characters first, then the length
        // filter caps the result at six, so pasting #3366CC! into an empty field yields 3366CC.
        hexEdit.setFilters(new InputFilter[]{new InputFilter() {
            private boolean isHexDigit(char c) {
                return Character.isDigit(c) ||
                        Character.toLowerCase(c) == "a".charAt(0) ||
                        Character.toLowerCase(c) == "b".charAt(0) ||
                        Character.toLowerCase(c) == "c".charAt(0) ||
                        Character.toLowerCase(c) == "d".charAt(0) ||
                        Character.toLowerCase(c) == "e".charAt(0) ||
                        Character.toLowerCase(c) == "f".charAt(0);
            }

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the inserted text unchanged when every character is a hex
                // digit in either case; otherwise only the hex digits are kept, in their original
                // order.
                StringBuilder sb = new StringBuilder(end - start);
                boolean onlyFiltered = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isHexDigit(c)) {
                        sb.append(c);
                    } else
                        onlyFiltered = false;
                }

                if (onlyFiltered)
                    return null;

                // A styled source gets its spans copied onto the filtered text.
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(sb);
                    TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                    return sp;
                } else {
                    return sb;
                }
            }
        }, new InputFilter.LengthFilter(6)});

        redEdit = (CustomEditText) findViewById(R.id.palette_red);
        redEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The tag is non-null only while setColor writes this field, so those writes are
                // skipped; an emptied field is not applied and the color stays as it was until a
                // digit is typed.
                if (redEdit.getTag() == null && s.length() != 0) {
                    applyTextValue(redEdit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        redEdit.setOnClickListener(this);
        redEdit.setOnEditTextBackPressedListener(this);
        redEdit.setOnEditorActionListener(this);
        redEdit.setOnFocusChangeListener(this);

        greenEdit = (CustomEditText) findViewById(R.id.palette_green);
        greenEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (greenEdit.getTag() == null && s.length() != 0) {
                    applyTextValue(greenEdit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        greenEdit.setOnClickListener(this);
        greenEdit.setOnEditTextBackPressedListener(this);
        greenEdit.setOnEditorActionListener(this);
        greenEdit.setOnFocusChangeListener(this);

        blueEdit = (CustomEditText) findViewById(R.id.palette_blue);
        blueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blue tests the inserted count rather than the text length, so a pure deletion is
                // not applied: removing the last digit of 120 leaves the color unchanged until
                // something is inserted.
                if (blueEdit.getTag() == null && count != 0) {
                    applyTextValue(blueEdit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        blueEdit.setOnClickListener(this);
        blueEdit.setOnEditTextBackPressedListener(this);
        blueEdit.setOnEditorActionListener(this);
        blueEdit.setOnFocusChangeListener(this);

        // Stops the window from raising the keyboard by itself; it is only shown by the runnables
        // posted from onClick and onFocusChange, and pan mode shifts the window instead of
        // resizing it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setBackgroundColor(activity.getResources().getColor(R.color.component_background));

        // Waits for the first layout that gives the panel a height, then unregisters and sizes the
        // preview as a square of that height; onClick and onFocusChange use the same height as the
        // blue field's end margin.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getHeight() == 0) {
                    return;
                }
                getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (colorPreview != null) {
                    ViewGroup.LayoutParams layoutParams = colorPreview.getLayoutParams();
                    layoutParams.height = ColorInputPanel.this.getHeight();
                    colorPreview.getLayoutParams().width = getHeight();
                }
                invalidate();
            }
        });

        // Letting the panel itself take focus before its children gives hideKeyboard somewhere to
        // move focus that is not an edit field.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    }

    /**
     * Chooses the parse by view id: hex text becomes #RRGGBB through Color.parseColor, while a
     * channel field replaces one channel of currentColor, clamped to 0..255, so red 300 on
     * 0xFF102030 gives 0xFFFF2030. Empty text skips parsing, yet setColor and the listener still
     * run, which refills the emptied field from currentColor.
     */
    private void applyTextValue(TextView editor) {
        if (!editor.getText().toString().isEmpty()) {
            if (editor.getId() == R.id.palette_color) {
                try {
                    // A partial value such as ABC makes parseColor throw; the trace is printed,
                    // currentColor stays, and setColor below refills the field with the full
                    // previous value.
                    currentColor = Color.parseColor("#" + editor.getText().toString().toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (editor.getId() == R.id.palette_red) {
                int colorComponent = Integer.parseInt(editor.getText().toString());
                if (colorComponent < 0)
                    colorComponent = 0;
                else if (colorComponent > 255)
                    colorComponent = 255;

                // Color.rgb sets full alpha, so a channel edit always leaves an opaque color.
                currentColor = Color.rgb(colorComponent, Color.green(currentColor), Color.blue(currentColor));
            } else if (editor.getId() == R.id.palette_green) {
                int colorComponent = Integer.parseInt(editor.getText().toString());
                if (colorComponent < 0)
                    colorComponent = 0;
                else if (colorComponent > 255)
                    colorComponent = 255;

                currentColor = Color.rgb(Color.red(currentColor), colorComponent, Color.blue(currentColor));
            } else if (editor.getId() == R.id.palette_blue) {
                int colorComponent = Integer.parseInt(editor.getText().toString());
                if (colorComponent < 0)
                    colorComponent = 0;
                else if (colorComponent > 255)
                    colorComponent = 255;

                currentColor = Color.rgb(Color.red(currentColor), Color.green(currentColor), colorComponent);
            }
        }
        // setColor rewrites every field, including the one just edited, which normalizes its text,
        // e.g. red 007 becomes 7.
        setColor(currentColor);
        colorListener.onColorChanged(currentColor);
    }

    @Override
    public void onPaste() {
        // The field is read in a runnable posted 50 ms later rather than inside the callback; as
        // in the hex branch of applyTextValue, a failed parse keeps currentColor and the fields
        // are then refilled from it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    currentColor = Color.parseColor("#" + hexEdit.getText().toString().toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setColor(currentColor);
                colorListener.onColorChanged(currentColor);
            }
        }, 50);
    }

    /**
     * With setColor true the focused field's text is applied first; with false the fields are
     * refilled from currentColor, discarding unapplied typing. When no field has focus nothing
     * else happens.
     */
    public void hideKeyboard(boolean setColor) {
        CustomEditText editor = getFocusedEditText();
        if (editor != null && setColor) {
            applyTextValue(editor);
        }

        InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && editor != null) {
            inputManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            keyboardShown = false;
            if (colorPreview != null) {
                colorPreview.setVisibility(GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ((MarginLayoutParams) blueEdit.getLayoutParams()).setMarginEnd(0);
                } else {
                    ((MarginLayoutParams) blueEdit.getLayoutParams()).rightMargin = 0;
                }
            }
            // Refilling before requestFocus matters: moving focus off the field fires
            // onFocusChange, which applies that field's text, so the field must already show
            // currentColor or the discarded edit would be applied after all.
            if (!setColor) {
                setColor(currentColor);
            }
            // The panel takes focus itself, being focusable and ahead of its descendants, which
            // clears focus from the edit field.
            requestFocus();
        }
    }

    /**
     * Checks in fixed order hex, red, green, blue and returns null when none of the four holds
     * focus.
     */
    public CustomEditText getFocusedEditText() {
        if (hexEdit.isFocused()) {
            return hexEdit;
        } else if (redEdit.isFocused()) {
            return redEdit;
        } else if (greenEdit.isFocused()) {
            return greenEdit;
        } else if (blueEdit.isFocused()){
            return blueEdit;
        }

        return null;
    }

    @Override
    public void onBackPressed2() {
        // With no keyboard open the back press goes to the activity; otherwise it only closes the
        // keyboard, applying the focused field, and then notifies the activity if it implements
        // the same back-press listener.
        if (!keyboardShown) {
            activity.onBackPressed();
            return;
        }

        hideKeyboard(true);

        if (activity instanceof CustomEditText.OnBackPressedListener) {
            ((CustomEditText.OnBackPressedListener) activity).onBackPressed2();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v instanceof CustomEditText) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Posting defers the forced keyboard show until the click has been handled; the blue
            // field's end margin is set to the panel height, which is also the preview's width, to
            // leave room for the preview that now becomes visible.
            post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                        if (colorPreview != null) {
                            colorPreview.setVisibility(VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                ((MarginLayoutParams) blueEdit.getLayoutParams()).setMarginEnd(getHeight());
                            } else {
                                ((MarginLayoutParams) blueEdit.getLayoutParams()).rightMargin = getHeight();
                            }
                        }
                        keyboardShown = true;
                    }
                }
            });
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done applies the editor's text and hides the preview; returning false leaves the action
        // to the default handling as well.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyTextValue(v);

            if (colorPreview != null) {
                colorPreview.setVisibility(GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ((MarginLayoutParams) blueEdit.getLayoutParams()).setMarginEnd(0);
                } else {
                    ((MarginLayoutParams) blueEdit.getLayoutParams()).rightMargin = 0;
                }
            }
        }

        return false;
    }

    @Override
    public void onFocusChange(final View v, boolean focus) {
        // Losing focus applies whatever the field holds, so leaving a half-typed value either
        // commits it or restores the previous one; gaining focus opens the keyboard the same way
        // onClick does.
        if (!focus) {
            if (v instanceof TextView) {
                applyTextValue((TextView) v);
            }
        } else if (v instanceof CustomEditText) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                        if (colorPreview != null) {
                            colorPreview.setVisibility(VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                ((MarginLayoutParams) blueEdit.getLayoutParams()).setMarginEnd(getHeight());
                            } else {
                                ((MarginLayoutParams) blueEdit.getLayoutParams()).rightMargin = getHeight();
                            }
                        }
                        keyboardShown = true;
                    }
                }
            });
        }
    }

    /**
     * Updates the preview and writes the value into every field without calling the listener;
     * callers decide whether to report the color.
     */
    public void setColor(int color) {
        this.currentColor = color;
        if (colorPreview != null) {
            colorPreview.setImageDrawable(new ColorDrawable(color));
        }
        // Only the low 24 bits are shown, zero-padded, so 0xFF0000FF becomes 0000FF and alpha is
        // dropped.
        String hexString = String.format("%06X", 0xFFFFFF & color);
        hexEdit.setText(hexString);
        // The tag marks programmatic changes so the component watchers ignore them
        redEdit.setTag("change from code");
        redEdit.setText(String.valueOf(Color.red(color)));
        redEdit.setTag(null);
        greenEdit.setTag("change from code");
        greenEdit.setText(String.valueOf(Color.green(color)));
        greenEdit.setTag(null);
        blueEdit.setTag("change from code");
        blueEdit.setText(String.valueOf(Color.blue(color)));
        blueEdit.setTag(null);

        // setText resets the selection, so the focused field's caret is moved back to the end for
        // further typing.
        CustomEditText editText = getFocusedEditText();
        if (editText != null) {
            editText.setSelection(editText.getText().length());
        }
    }
}
