/*
 * Builds a horizontal toolbar at run time from icon buttons, a growing text field, scroll bars, a
 * category list and spacer layouts, each added by its own add method in call order. Icon and
 * edit-text clicks go to the hosting Context, which must implement View.OnClickListener. On phones
 * every measure pass reshapes the children to share the measured width evenly. On landscape
 * tablets, spacers are inserted once when an apply or forward button is present. removeAllViews
 * resets the counters and flags so the bar can be rebuilt from scratch.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.ScrollBarCallback;
import com.ixlevia.photostudio.listeners.ScrollBarListener;
import com.ixlevia.photostudio.listeners.ScrollBarObserver;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.visual.adapters.OptionAdapter;

import java.util.StringTokenizer;

public class BottomBar extends LinearLayout {
	private OptionAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Pixel size of the configuration_component_size dimension; it is the default width and height
	 * of buttons and the minimum height the bar is given when text lines change.
	 */
	private int buttonSize;
	private Context context;
	/**
	 * Height left over once one text line is taken out of buttonSize; it is computed once, at the
	 * first line-count change, and reused for every later height.
	 */
	private int editTextBaseHeight;
	private int editTextHeight;
	/**
	 * This bar's own layout params, fetched at the first line-count change; it stays null until
	 * then, and removeAllViews only resets the height and line count when it is non-null.
	 */
	private ViewGroup.LayoutParams editLayoutParams;
	/**
	 * Last line count acted on, kept between 1 and 3, so the height is recomputed only when the
	 * count changes.
	 */
	private int lineCount = 1;
	/**
	 * Screen width and height in pixels, in that order; it stays null in the layout editor because
	 * init skips the display metrics there.
	 */
	private int[] screenSize;
	/**
	 * Counts every view added through any addView overload since the last removeAllViews, spacers
	 * included; resizeChildren divides the width by it.
	 */
	private int addedViewCount = 0;
	private ScrollBarContainer scrollBar;
	/**
	 * Set after the tablet spacers have been inserted, so onMeasure inserts them only once per
	 * build of the bar.
	 */
	private boolean layoutAdjusted;
	/**
	 * Set by addApplyButton, addForwardButton or setApplyAdded; the tablet spacers are only added
	 * while it is true.
	 */
	private boolean applyAdded;

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);		
		init();
	}

	public BottomBar(Context context){
		super(context);
		init();	
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	/**
	 * Spacer width is half of what the layout has beyond half the screen: with a 1280 px screen
	 * and a 1000 px layout, (1000 - 640) >> 1 = 180 px. A layout narrower than half the screen
	 * gets no spacers. One spacer is inserted first and one appended last, which keeps the
	 * existing children centred.
	 */
	private void addTrailingSpacer(int layoutWidth) {
		int halfScreenWidth = screenSize[0] >> 1;
		int spacerWidth = (layoutWidth - halfScreenWidth) >> 1;
		if (spacerWidth < 0) {
			return;
		}
		
		addSpacer(0, spacerWidth);
		addSpacer(-1, spacerWidth);
	}
	

	private void init(){
		context = getContext();
		// The layout editor has no real display metrics, so the screen size is only read on a
		// device.
		if (!isInEditMode()) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			screenSize = new int[] { metrics.widthPixels, metrics.heightPixels };
		}

		buttonSize = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
		editTextHeight = buttonSize;
	}

	/**
	 * The click listener cast throws ClassCastException unless the hosting Context implements
	 * View.OnClickListener. The button is a square buttonSize by buttonSize, and it is returned so
	 * callers can change it later.
	 */
	public View addIconButton(int id, int iconResId) {
		LayoutParams params = new LayoutParams(buttonSize, buttonSize);
		params.gravity = Gravity.CENTER_VERTICAL;
		ImageView btn = new ImageView(context);
		btn.setId(id);
		btn.setLayoutParams(params);
		btn.setOnClickListener((OnClickListener) context);
		btn.setImageResource(iconResId);
		addView(btn);
		return btn;
	}
	
	public CustomEditText addEditText(String text, TextWatcher textWatcher) {
		// Weight 3 lets the text field take most of the free width next to weight-1 siblings such
		// as scroll bars or empty layouts.
		final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.weight = 3.0f;
		final CustomEditText editText = new CustomEditText(context);
		editText.setTextColor(getResources().getColor(R.color.edit_text_color));
		editText.setId(R.id.bottom_bar_edit_text);
		editText.setLayoutParams(params);
		editText.setOnClickListener((OnClickListener) context);
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editText.setHint(R.string.text_type_message_here);
		editText.setHintTextColor(getResources().getColor(R.color.edit_hint_text_color));
		editText.setVerticalScrollBarEnabled(true);
		// The watcher is bound before setText, so the initial text already runs through
		// afterTextChanged and sizes the bar for its line count.
		bindTextWatcher(editText, textWatcher);
		editText.setBackgroundDrawable(null);
		editText.setText(text);
		addView(editText);
		return editText;
	}

	/**
	 * Each optional listener is attached only if the hosting Context implements that interface.
	 * The scrollBar field keeps only the most recently added bar.
	 */
	public ScrollBarContainer addScrollBar(int scrollBarType, int id, int value) {
		scrollBar = new ScrollBarContainer(context);
		scrollBar.setId(id);
		if (context instanceof ScrollBarListener) {
			scrollBar.setListener((ScrollBarListener) context);
		}

		if (context instanceof ScrollBarCallback)
			scrollBar.setValueListener((ScrollBarCallback) context);

		if (context instanceof ScrollBarObserver)
			scrollBar.setOnValueChangeListener((ScrollBarObserver) context);

		scrollBar.addScrollBar(scrollBarType);
		scrollBar.setValueByIndex(value);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.weight = 1.0f;
		scrollBar.setLayoutParams(params);

		addView(scrollBar);
		
		return scrollBar;
	}
	
	/**
	 * Marks that an apply button exists, which lets onMeasure insert the tablet spacers.
	 */
	public void addApplyButton(){
		addIconButton(R.id.bottom_bar_apply_button, R.drawable.bottom_bar_item_apply_selector);
		applyAdded = true;
	}
	
	public void addRotateRightButton(int id) {
		addIconButton(id, R.drawable.rotate_right_selector);
	}

	public void addCategoryList(int type, final RecyclerItemLongClickListener listener) {
		final int dimension = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, dimension);
		params.weight = 1.0f;
		params.gravity = Gravity.CENTER;

		// A reversed horizontal LinearLayoutManager lists items right to left, so the reverse flag
		// is true only when RTL is supported and this view's direction is RTL.
		boolean isRtl = LayoutUtils.isRtlSupported() && (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, isRtl);

		recyclerView = new RecyclerView(context);
		recyclerView.setLayoutParams(params);
		recyclerView.setVisibility(View.VISIBLE);
		recyclerView.setLayoutManager(layoutManager);

		// Index of the group that contains type; it is both marked selected in the adapter and
		// scrolled into view.
		int position = ColorSwatchView.groupOf(type);
		this.adapter = new OptionAdapter(context);
		adapter.setSelectionListener(listener);

		recyclerView.setAdapter(this.adapter);
		adapter.setSelectedIndex(position);
		recyclerView.scrollToPosition(position);

		addView(recyclerView);
	}

	/**
	 * Forwards all three callbacks to the caller's watcher first, then resizes from the number of
	 * text lines, capped at three.
	 */
	public void bindTextWatcher(final CustomEditText editText, final TextWatcher textWatcher){
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				textWatcher.onTextChanged(s, start, before, count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				textWatcher.beforeTextChanged(s, start, count, after);				
			}			

			@Override
			public void afterTextChanged(Editable s) {
				textWatcher.afterTextChanged(s);
				
				// StringTokenizer skips empty tokens, so blank lines do not count; one trailing
				// newline adds a line. Example: "a\nb\n" gives 2 tokens plus 1, which is 3 lines.
				// Empty text gives 0.
				StringTokenizer tokenizer = new StringTokenizer(s.toString(), "\n");
				int count = tokenizer.countTokens();
				if (s.toString().endsWith("\n")) {
					count++;
				}
				
				// if we have more than three lines then normalize line count
				if (count > 3) {
					count = 3;
				}
				
				if (lineCount != count) {
					// format new height
					if (editLayoutParams == null) {
						editLayoutParams = getLayoutParams();
						// Example: with buttonSize 96 and a text size of 40 px, the base is 56.
						// Two lines then give 56 + 80 = 136 and three give 176.
						editTextBaseHeight = (int) (buttonSize - editText.getTextSize());
					}
					
					if (editLayoutParams != null) {
						int newHeight = editTextBaseHeight + (int) (count * editText.getTextSize());
						// Empty text (count 0) yields only the base height, so it is raised back
						// to one button height.
						if (newHeight < buttonSize) {
							newHeight = buttonSize;
						}
						
						editTextHeight = newHeight;
						editLayoutParams.height = editTextHeight;
						// change bottom bar height 
					}
					
					// The height has already been set from the raw count; only the stored line
					// count is kept at one or more, so empty and one-line text are treated alike
					// on the next change.
					if (count < 1)
						count = 1;
					
					lineCount = count;				
				}
			}
		});
}
	

	public void addFavoriteButton(boolean isFavorite) {
		addIconButton(R.id.bottom_bar_favorite_button, isFavorite ? R.drawable.lib_ic_favorite_pressed : R.drawable.lib_ic_favorite);
	}

	public void addFavoriteButtonAt(boolean isFavorite, int place) {
		LayoutParams params = new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		ImageView btn = new ImageView(context);
		btn.setId(R.id.bottom_bar_favorite_button);
		btn.setLayoutParams(params);
		btn.setOnClickListener((OnClickListener) context);
		btn.setImageResource(isFavorite ? R.drawable.lib_ic_favorite_pressed : R.drawable.lib_ic_favorite);
		addView(btn, place);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		addedViewCount++;
	}

	public void addEmptyLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setId(R.id.empty_layout);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
		params.weight = 1.0f;
		layout.setLayoutParams(params);
		addView(layout);
	}

	/**
	 * Runs only when the children nearly fill the width: if the gap between layoutWidth and
	 * addedViewCount buttons is larger than one button, or nothing was added, it returns.
	 * Otherwise the gap is shared out among the children.
	 */
	public void resizeChildren(int layoutWidth) {
		int childCount = getChildCount();
		int dimension = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
		int sum = layoutWidth - addedViewCount * dimension;
		int delta = Math.abs(sum);
		if (delta > dimension || addedViewCount == 0) {
			return;
		}

		int index = -1;
		for (int i = 0; i < childCount; i++) {
			if (getChildAt(i).getId() == R.id.empty_layout) {
				index = i;
				break;
			}
		}

		// Only the first child with the empty_layout id is checked. An unmeasured spacer, with
		// zero width and height, is kept.
		if (index != -1) {
			View child = getChildAt(index);
			// drop an already measured spacer that is narrower than a button
			if ((child.getMeasuredWidth() != 0 || child.getMeasuredHeight() != 0) &&
					child.getMeasuredWidth() < dimension) {
				removeView(child);
			}
		}

		// Per-child extra width, rounded toward negative so the total never exceeds the layout.
		// Example: dimension 96, 5 views, width 500 gives sum 20 and 4 each (100 px). Width 470
		// gives sum -10 and -((10 + 4) / 5) = -2, so each child is 94 px and 5 × 94 = 470.
		int count = sum >= 0 ? sum / addedViewCount : -((-sum + addedViewCount - 1) / addedViewCount);
		// The child count is read again because the spacer may have just been removed; every
		// remaining child gets the same width and the button height.
		int sumCount = getChildCount();
		for (int i = 0; i < sumCount; i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			params.width = dimension + count;
			params.height = dimension;
			child.setLayoutParams(params);
		}
	}

	/**
	 * A negative index appends the spacer at the end. It shares the empty_layout id with
	 * addEmptyLayout, so resizeChildren may find and remove it.
	 */
	public void addSpacer(int index, int layoutWidth) {
		LinearLayout layout = new LinearLayout(context);
		layout.setId(R.id.empty_layout);
		LayoutParams params = new LayoutParams(layoutWidth, buttonSize);
		layout.setLayoutParams(params);
		if (index >= 0) {
			addView(layout, index);
		} else {
			addView(layout);
		}
	}
	
	public void addUndoButton(){
		addIconButton(R.id.bottom_bar_undo, 0);
	}
	
	public void addRedoButton(){
		addIconButton(R.id.bottom_bar_redo, 0);
	}
	
	public void addAddButton(){
		addIconButton(R.id.bottom_bar_add_button, R.drawable.bottom_bar_item_add_selector);
	}
	
	public void addDeleteButton(){
		addIconButton(R.id.bottom_bar_delete_button, R.drawable.action_bar_item_delete_selector);
	}
	
	public void addCloseButton(){
		addIconButton(R.id.bottom_bar_cross_button, R.drawable.action_bar_item_close_selector);
	}
	
	public int getEditTextHeight() {
		return editTextHeight;
	}
	
	public void addMenuButton(){
		addIconButton(R.id.bottom_bar_menu, R.drawable.action_bar_item_menu_selector);
	}

	public void addFlipButtons() {
		addFlipHorizontalButton();
		addFlipVerticalButton();
	}

	public void addFlipHorizontalButton() {
		addIconButton(R.id.menu_flip_horizontal, R.drawable.flip_horizontal_selector);		
	}

	public void addFlipVerticalButton() {
		addIconButton(R.id.menu_flip_vertical, R.drawable.flip_vertical_selector);		
	}

	public void addZeroAngleButton() {
		addIconButton(R.id.menu_zero_angle, R.drawable.bottom_bar_item_zero_angle);
	}

	public void addStraightAngleButton() {
		addIconButton(R.id.menu_straight_angle, R.drawable.bottom_bar_item_straight_angle);
	}

	public void addCapitalizeButton() {
		addIconButton(R.id.menu_text_register, R.drawable.bottom_bar_item_capitalize);
	}

	public void addForwardButton() {
		addIconButton(R.id.bottom_bar_forward_button, R.drawable.bottom_bar_item_forward_selector);
		applyAdded = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// On tablets, only landscape with an apply or forward button triggers the one-time spacer
		// insertion, and portrait does nothing. Phones reshape their children on every measure
		// pass.
		if (ServiceLocator.isTablet()) {
			if (ServiceLocator.checkLandscape()) {
				if (!layoutAdjusted && applyAdded) {
					layoutAdjusted = true;
					addTrailingSpacer(width);
				}
			}
		} else {
			resizeChildren(width);
		}
	}

	public void addColorPickerButton() {
		addIconButton(R.id.bottom_bar_color_picker, R.drawable.color_picker_selector);
	}

	public View addVerticalTextButton() {
		return addIconButton(R.id.text_editor_vertical_text, R.drawable.vertical_text_button_selector);
	}

	public PaletteScrollbar addPaletteScrollbar() {
		PaletteScrollbar scrollbar = new PaletteScrollbar(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.weight = 1.0f;
		scrollbar.setLayoutParams(params);
		addView(scrollbar);		
		return scrollbar;
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
		if (editLayoutParams != null) {
			editLayoutParams.height = buttonSize;
			lineCount = 1;
		}
		addedViewCount = 0;
		layoutAdjusted = false;		
		applyAdded = false;		
	}

	/**
	 * Lets callers turn the tablet spacer insertion on or off without adding an apply or forward
	 * button.
	 */
	public void setApplyAdded(boolean value) {
		applyAdded = value;
	}
}
