/*
 * EditText that records every TextWatcher added, so all of them can be removed at once. It also
 * reports Back key presses and paste actions to listeners. The Back listener defaults to the
 * hosting Context when that Context implements OnBackPressedListener, and the setter can replace
 * it later.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

public class CustomEditText extends EditText {
	
	public interface OnBackPressedListener {
		public void onBackPressed2();
	}
	
	public interface OnPasteListener {
		public void onPaste();
	}
	
	private ArrayList<TextWatcher> textWatchers = new ArrayList<>();
	private OnBackPressedListener backPressedListener;
	private OnPasteListener pasteListener;
	
	public CustomEditText(Context context) {
		super(context);
		initActivityListeners();
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initActivityListeners();
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initActivityListeners();
	}

	private void initActivityListeners() {
		if (getContext() instanceof CustomEditText.OnBackPressedListener) {
			backPressedListener = (OnBackPressedListener) getContext();
		}
	}
	
	public void clearTextWatchers() {
		for (TextWatcher textWatcher : textWatchers) {
			removeTextChangedListener(textWatcher);
		}
		textWatchers.clear();
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
		textWatchers.add(watcher);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-down half of Back is handled. With a listener set, Back is consumed and
		// never reaches the superclass. Without one, focus is cleared and the event still goes on
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (backPressedListener != null) {
				backPressedListener.onBackPressed2();
				return true;
			}
			this.clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
		// The paste runs before the listener is called, so the listener sees the text after the
		// paste.
		boolean result = super.onTextContextMenuItem(id);
		if (id == android.R.id.paste && pasteListener != null) {
			pasteListener.onPaste();
		}
		return result;
	}
	
	public void setOnEditTextBackPressedListener(OnBackPressedListener listener) {
		backPressedListener = listener;
	}
	
	public void setOnPasteListener(OnPasteListener listener) {
		pasteListener = listener;
	}
	
}
