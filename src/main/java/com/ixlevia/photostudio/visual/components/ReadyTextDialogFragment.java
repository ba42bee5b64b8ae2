/*
 * Shows a full-screen picker of saved text styles and reports the chosen one to the host context
 * through TextSelectionListener. onCreateView loads the sorted cookies from TextCookieStorage and
 * measures their longest lines to choose a column count. It then embeds a TextStyleFragment that
 * calls back into this class for both selection changes and long clicks. A successful pick saves
 * its position under TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION, which onViewCreated reads to scroll
 * back on the next opening. That pick, and any back or forward click, removes this fragment from
 * the activity's fragment manager, and an optional blurred background comes from BitmapCache.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.visual.adapters.TextTemplateAdapter;

import java.util.List;
import java.util.Vector;

public class ReadyTextDialogFragment extends Fragment implements View.OnClickListener, TextTemplateAdapter.OnSelectionChangedListener, RecyclerItemLongClickListener {
    private static final String ARG_USE_BLURRED_BG = "ARG_USE_BLURRED_BG";
    /**
     * Host callback, set in onCreateView only when the context implements TextSelectionListener;
     * otherwise it stays null.
     */
    private TextSelectionListener listener;
    /**
     * Read from the arguments in setArguments; decides whether onCreateView shows the cached
     * blurred bitmap behind the picker.
     */
    private boolean useBlurredBg;
    /**
     * Last template picked in onItemLongClick; the forward button sends it, so it is null if that
     * button is clicked before any pick.
     */
    private TextCookie selectedCookie;
    /**
     * Created in onCreateView before measureMaxWidth, which uses it to measure text.
     */
    private Paint paint;
    private View forwardButton;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.ready_text_dialog, null);

        // The listener is set only when the context implements TextSelectionListener;
        // onSelectionChanged calls it without a null check.
        if (getContext() instanceof TextSelectionListener) {
            listener = (TextSelectionListener) getContext();
        }

        paint = new Paint();
        final Vector<TextCookie> cookies = TextCookieStorage.getInstance().getSortedCookies(false, false);
        // The column count depends on the widest template line: if one column slot is too narrow
        // for it, calculateColumns falls back to the minimum.
        final float maxWidth = measureMaxWidth(cookies);
        final int columns = calculateColumns(maxWidth);
        final String titleName = getResources().getString(R.string.choose_text);
        // Pack id 0 and a null text make the child build its text adapter with fontId -1 and its
        // null-text flag set. This fragment is passed as both listeners, so picks route back to
        // onItemLongClick and onSelectionChanged.
        final TextStyleFragment fragment = TextStyleFragment.newInstance(0, -1, null, titleName, cookies, columns, true, this, this);

        // add fragment to screen
        getChildFragmentManager().beginTransaction().add(R.id.fragment_layout, fragment).commitAllowingStateLoss();

        mainView.findViewById(R.id.back_btn).setOnClickListener(this);
        forwardButton = mainView.findViewById(R.id.forward_btn);
        forwardButton.setOnClickListener(this);
        forwardButton.setVisibility(View.GONE);

        if (useBlurredBg) {
            final Bitmap bitmap = BitmapCache.getBlurredBitmap();
            // The blur is skipped if the cache has no bitmap or it was recycled, and the
            // background view then stays as inflated.
            if (bitmap != null && !bitmap.isRecycled()) {
                final ImageView backgroundView = mainView.findViewById(R.id.background);
                backgroundView.setVisibility(View.VISIBLE);
                backgroundView.setImageBitmap(BitmapCache.getBlurredBitmap());
                backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

                // In portrait only, the background is resized on the first pre-draw, when the
                // root's measured size is known.
                if (!ServiceLocator.checkLandscape()) {
                    mainView.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {

                                @Override
                                public boolean onPreDraw() {
                                    // isAdded guards getResources, which needs an attached
                                    // fragment; when not added, the listener stays registered and
                                    // runs again on the next pre-draw.
                                    if (isAdded()) {
                                        mainView.getViewTreeObserver().removeOnPreDrawListener(this);

                                        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
                                        layoutParams.width = mainView.getWidth();

                                        final int size = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
                                        // The height leaves out configuration_component_size, e.g.
                                        // a 1920 px root with a 150 px dimension gives a 1770 px
                                        // background.
                                        layoutParams.height = mainView.getHeight() - size;
                                    }
                                    // Returning false cancels the current draw pass on every call.
                                    return false;
                                }
                            });
                }
            }
        }

        return mainView;
    }

    @Override
    public void setArguments(Bundle args) {
        // The flag is parsed as soon as the arguments are attached, so it is set before
        // onCreateView reads it.
        super.setArguments(args);
        if (args != null) {
            useBlurredBg = args.getBoolean(ARG_USE_BLURRED_BG);
        }
    }

    /**
     * Packs the blur flag into the arguments bundle that setArguments parses.
     */
    public static ReadyTextDialogFragment newInstance(boolean useBlurredBg) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_USE_BLURRED_BG, useBlurredBg);
        ReadyTextDialogFragment fragment = new ReadyTextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Position saved by onItemLongClick with putLong, read back here as an int.
        int scrollPosition = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION");
        // The child added in onCreateView is looked up by its container id; if it is not found,
        // nothing scrolls.
        TextStyleFragment fragment = (TextStyleFragment) getChildFragmentManager().findFragmentById(R.id.fragment_layout);
        if (fragment != null) {
            fragment.scrollTo(scrollPosition);
        }
    }

    /**
     * Returns the pixel width of the widest template line plus 40 px, measured in the default font
     * at 19% of one column slot; e.g. 1080 px over 3 columns gives 360 px slots and a 68.4 px text
     * size. An empty list yields 0.
     */
    private float measureMaxWidth(List<TextCookie> cookies) {
        final int columns = getResources().getInteger(R.integer.styles_columns);
        // Integer division happens before widening to float: 1080 / 7 gives 154, not 154.28.
        float itemWidth = getResources().getDisplayMetrics().widthPixels / columns;
        paint.setTextSize(itemWidth * 0.19f);
        paint.setTypeface(ServiceLocator.getStartup().getFont(FontManager.defaultCount).getTypeface());
        float maxWidth = 0;
        for (TextCookie cookie : cookies) {
            float textWidth = paint.measureText(longestLine(cookie.getText())) + 40;
            if (textWidth > maxWidth) {
                maxWidth = textWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Picks the line with the most characters, not the widest rendered one; ties keep the earlier
     * line, and text without newlines is returned whole.
     */
    private String longestLine(String text) {
        String result = "";
        for (String s : text.split("\n")) {
            if (s.length() > result.length()) {
                result = s;
            }
        }
        return result;
    }

    /**
     * Keeps the configured column count unless a slot is narrower than the widest text: 360 px
     * slots and a 400 px maxWidth give 0.9, which is below a minimum of 1, so 1 is returned. With
     * a maxWidth of 0 the float division gives infinity, so columns is kept.
     */
    private int calculateColumns(float maxWidth) {
        final int columns = getResources().getInteger(R.integer.styles_columns);
        float itemWidth = getResources().getDisplayMetrics().widthPixels / columns;
        float potentialColumns = itemWidth / maxWidth;
        if (potentialColumns < getResources().getInteger(R.integer.styles_columns_min)) {
            return getResources().getInteger(R.integer.styles_columns_min);
        }
        return columns;
    }

    /**
     * Removes this fragment through the activity's support fragment manager and does nothing once
     * it is detached; commitAllowingStateLoss lets it run even after state was saved.
     */
    public void dismissDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Empty storage closes the picker and tells the host; otherwise a checked item becomes a pick.
     * The adapter selection is cleared first, then onItemLongClick reselects it using position as
     * the id, saves the position and dismisses.
     */
    @Override
    public void onSelectionChanged(boolean hasChecked, int position) {
        if (TextCookieStorage.getInstance().isEmpty()) {
            dismissDialog();
            listener.onCloseRequested();
        } else if (hasChecked) {
            TextStyleFragment fragment = (TextStyleFragment) getChildFragmentManager().findFragmentById(R.id.fragment_layout);
            if (fragment != null) {
                fragment.getAdapter().setSelectedIndex(RecyclerView.NO_POSITION);
                onItemLongClick(fragment.getAdapter(), null, position, position);
            }
        }
    }

    /**
     * Returns false on every path. For a TextTemplateAdapter it marks id as selected, saves
     * position for onViewCreated, hands the template to the listener and closes the picker; any
     * other adapter is ignored.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        if (!(adapter instanceof TextTemplateAdapter)) {
            return false;
        }
        TextTemplateAdapter templateAdapter = (TextTemplateAdapter) adapter;
        templateAdapter.setSelectedIndex((int) id);
        ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_CUSTOM_TEMPLATE_POSITION", position);
        selectedCookie = templateAdapter.getTemplate(position);
        if (listener != null) {
            listener.onTextSelected(selectedCookie);
        }
        dismissDialog();
        return false;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.back_btn) {
                listener.onCloseRequested();
            } else if (id == R.id.forward_btn) {
                listener.onTextSelected(selectedCookie);
            }
        }
        dismissDialog();
    }


    /**
     * Implemented by the host context to receive the chosen template or a close request.
     */
    public interface TextSelectionListener {
        void onTextSelected(TextCookie cookie);

        void onCloseRequested();
    }
}
