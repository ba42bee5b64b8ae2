/*
 * Shows a pager of text-style tabs in which each tab lists styled templates for the user's text,
 * and reports the chosen style to a host that implements OnTextStyleListener. onCreateView builds
 * the tabs in a fixed order: metal, glass, the user's saved styles when any exist, the pack 0
 * templates, then one tab per purchased pack that has templates. The user-styles tab, when
 * present, is the third tab, and hasUserStyles records whether it exists so that saved tab indices
 * can be shifted. Long-clicking a template stores the tab and item positions for the next opening,
 * notifies the listener and removes the fragment. A help overlay may cover the screen and take the
 * first clicks.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapCache;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextCookieStyleManager;
import com.ixlevia.photostudio.visual.adapters.TextTemplateAdapter;

import java.util.ArrayList;
import java.util.List;

public class TextStylesFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, TextTemplateAdapter.OnSelectionChangedListener, RecyclerItemLongClickListener {
    private static final String ARG_FONT_ID = "ARG_FONT_ID";
    private static final String ARG_TEXT = "ARG_TEXT";
    private static final String ARG_BACK_TO_EDIT = "ARG_BACK_TO_EDIT";
    private static final String ARG_USE_BLURRED_BG = "ARG_USE_BLURRED_BG";

    protected com.a.a.a.a delayedRunner;
    
    private ViewPager viewPager;
    private ClipartSwipeyTabs swipeyTabs;
    private TextStylesPagerAdapter adapter;
    private OnTextStyleListener listener;
    private boolean backToEdit;
    private boolean useBlurredBg;
    private TextCookie selectedCookie;

    private Paint measurePaint;
    /**
     * Kept in step with TextCookieStorage; while false, every tab after the glass tab sits one
     * index lower than when the user-styles tab is present.
     */
    private boolean hasUserStyles;  
    private String text;
    private int fontId;
    
    private View helpContainer;
    private HelpView helpView;
    private boolean showHelp;

    /**
     * Text size is 19% of one portrait column width. For example, with a 1080 px screen and 2
     * columns, the column is 540 px and the size is about 102.6 px, and 40 px is added to the
     * measured width.
     */
    private float measureTextWidth(String text, Typeface typeface) {
        int portraitColumnNumber = getResources().getInteger(R.integer.styles_columns);
        int portraitTextWidth = getResources().getDisplayMetrics().widthPixels / portraitColumnNumber;

        measurePaint.setTypeface(typeface);
        measurePaint.setTextSize(portraitTextWidth * 0.19f);

        return measurePaint.measureText(text) + 40; // some margin for the grid item size
    }

    /**
     * Falls back to styles_columns_min when a column is narrower than the text. For example, a 540
     * px column and 600 px of text give a ratio of 0.9, and with a minimum of 1 this yields the
     * minimum.
     */
    private int calcColumns(float textWidth) {
        int portraitColumnNumber = getResources().getInteger(R.integer.styles_columns);
        int portraitTextWidth = getResources().getDisplayMetrics().widthPixels / portraitColumnNumber;
        
        return portraitTextWidth / textWidth < getResources().getInteger(R.integer.styles_columns_min) ? getResources().getInteger(R.integer.styles_columns_min) : portraitColumnNumber;
    }

    public static TextStylesFragment newInstance(String text, int fontId, boolean backToEdit, boolean useBlurredBg) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putInt(ARG_FONT_ID, fontId);
        args.putBoolean(ARG_BACK_TO_EDIT, backToEdit);
        args.putBoolean(ARG_USE_BLURRED_BG, useBlurredBg);
        TextStylesFragment fragment = new TextStylesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Splits only on "\n". On a tie the earlier line is kept, and an empty text gives "".
     */
    private String longestLine(String text) {
        String result = "";

        for (String line : text.split("\n")) {
            if (line.length() > result.length()) {
                result = line;
            }
        }

        return result;
    }

    private void trackTemplateChosen(long templateId) {
        ServiceLocator.logEventPairs("text_template_chosen", new String[]{"template_id", String.valueOf(templateId)});
    }

    /**
     * The pager adapter is cleared before the removal, and commitAllowingStateLoss lets the
     * removal go through even after the activity has saved its state. Only a back press logs -1 as
     * the chosen template.
     */
    private void closeDialog(boolean onBackPressed) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (viewPager != null) {
            viewPager.setAdapter(null);
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().remove(this).commitAllowingStateLoss();
        
        if (onBackPressed) {
            trackTemplateChosen(-1);
        }
    }

    private void showHelpIfNeeded() {
        // Runs on each view creation until hideHelpPermanently stores "0" under the same key.
        showHelp = ServiceLocator.getResourceLoader().isCachedTrue("SHOW_TEXT_STYLES_HELP");
        if (showHelp) {
            inflateHelp();
            delayedRunner.a(new Runnable() {
                @Override
                public void run() {
                    // positionHelp reads getWidth of the inflated help views, which stays 0 until
                    // a layout pass has run.
                    positionHelp();
                }
            }, 200);
        }
    }

    private void inflateHelp() {
        // Guards against inflating twice, because a ViewStub can only be inflated once.
        if (helpContainer != null) {
            return;
        }
        ViewStub stub = (ViewStub) getView().findViewById(R.id.stub_help);
        helpContainer = stub.inflate();
        // The fragment's onClick therefore also receives taps on the overlay.
        helpContainer.setOnClickListener(this);
    }

    private void positionHelp() {
        int arrowOffset;

        helpView = (HelpView) helpContainer.findViewById(R.id.help_view);
        helpView.setVisibility(View.VISIBLE);

        // RTL layout applies only when both the app-level check and the view's own layout
        // direction agree.
        boolean isRtl = LayoutUtils.isRtl() && ViewCompat.getLayoutDirection(helpView) == ViewCompat.LAYOUT_DIRECTION_RTL;

        int helpViewWidth = helpView.getWidth();
        if (ServiceLocator.checkLandscape()) {
            // Anchors the step at the right edge of the container. In portrait it is also raised
            // by the action bar height, less 10 px.
            helpView.setStepPoint(helpContainer.getWidth() - helpViewWidth, 0, 1);
        } else {
            helpView.setStepPoint(helpContainer.getWidth() - helpViewWidth, -getResources().getDimensionPixelSize(R.dimen.action_bar_height) + 10, 1);
        }

        // The arrow sits two arrow sizes from the left in RTL, otherwise two arrow sizes from the
        // right. For example, a 600 px view with a 20 px arrow gives 560.
        arrowOffset = isRtl ? getResources().getDimensionPixelSize(R.dimen.help_view_arrow_size) * 2 : helpViewWidth - getResources().getDimensionPixelSize(R.dimen.help_view_arrow_size) * 2;
        helpView.addTopArrow(arrowOffset, 1, true);
        
        helpView.setTextResIds(new int[]{R.string.choose_text_style_help});
        helpView.nextStep();
    }

    private void dismissHelp() {
        if (helpView != null) {
            helpView.nextStep();
        }
    }

    public void dismiss() {
        closeDialog(true);
    }

    /**
     * Serves the prebuilt tab fragments by index and makes each swipey tab a click target that
     * selects its page.
     */
    class TextStylesPagerAdapter extends FragmentStatePagerAdapter implements View.OnClickListener, TabTextProvider {
        private Context context;
        private List<TextStyleFragment> tabs;
        
        TextStylesPagerAdapter(Context context, FragmentManager fm, List<TextStyleFragment> tabs) {
            super(fm);
            this.context = context;
            this.tabs = tabs;
        }

        @Override
        public TextView getTabView(int position, ClipartSwipeyTabs tabs) {
            TextView tab = (TextView) LayoutInflater.from(context).inflate(R.layout.cliparts_swipey_tab_indicator, tabs, false);
            // The position stored as the tag is what onClick reads back to select the page.
            tab.setTag(position);
            
            tab.setText(this.tabs.get(position).getTitle());
            tab.setTextSize(20f);
            tab.setOnClickListener(this);
            
            return tab;
        }

        void updateTab(int position, int templatePos) {
            // Out-of-range positions are ignored, for instance the default page 2 when fewer than
            // three tabs exist.
            if (position >= 0 && position < tabs.size()) {
                tabs.get(position).scrollTo(templatePos);
            }
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem((Integer) v.getTag());
        }

        /**
         * Returning null means no fragment states are saved, so pages are rebuilt from the tabs
         * list rather than restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public void onSelectionChanged(boolean userStyleRemoved, int position) {
        // Recomputed here because the list may have just become empty.
        hasUserStyles = !TextCookieStorage.getInstance().isEmpty();
        if (TextCookieStorage.getInstance().isEmpty()) {
            // Index 2 is where onCreateView inserts the user-styles tab. Setting the adapter again
            // on both views makes the pager and the tab strip rebuild without it.
            adapter.tabs.remove(2); // corresponds user styles tab position
            viewPager.setAdapter(adapter);
            swipeyTabs.setAdapter(adapter);
        } else {
            if (userStyleRemoved) {
                // When a style was removed but others remain, the selection is cleared and the
                // item now at the same position is chosen as if it had been long-clicked, which
                // also closes the fragment.
                TextStyleFragment tabFragment = adapter.tabs.get(viewPager.getCurrentItem());
                tabFragment.getAdapter().setSelectedIndex(-1);
                onItemLongClick(tabFragment.getAdapter(), null, position, position);
            }
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        if (adapter instanceof TextTemplateAdapter) {
            TextTemplateAdapter templateAdapter = (TextTemplateAdapter) adapter; 
            // Saves the tab index as it would be with the user-styles tab present. onViewCreated
            // subtracts the same offset when restoring.
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_TEMPLATE_TAB_POSITION", viewPager.getCurrentItem() + (hasUserStyles ? 0 : 1));
            ServiceLocator.getResourceLoader().putLong("TEXT_EDITOR_TEMPLATE_POSITION", position);

            selectedCookie = templateAdapter.getTemplate(position);

            trackTemplateChosen(selectedCookie.getId());

            listener.onStyleSelected(selectedCookie, false);
            closeDialog(false);
        }
        // Always returns false, including after the fragment has been closed.
        return false;
    }

    public interface OnTextStyleListener {
        void onStyleSelected(TextCookie cookie, boolean edit);
        void onBack(boolean edit);
    }

    public boolean isBackToEdit() {
        return backToEdit;
    }

    public void hideHelpPermanently() {
        // Assumes inflateHelp has already run, since helpContainer is used without a null check.
        showHelp = false;
        helpContainer.setVisibility(View.GONE);
        ServiceLocator.getResourceLoader().putString("SHOW_TEXT_STYLES_HELP", "0");
    }
    
    @Override
    public void onClick(View v) {
        // While help is showing, any click only advances the help step and leaves the fragment
        // open.
        if (showHelp) {
            dismissHelp();
            return;
        }
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.back_btn) {
                listener.onBack(backToEdit);
                trackTemplateChosen(-1);
            } else if (id == R.id.forward_btn) {
                // If no template was long-clicked, selectedCookie is null. The id is then 0, and
                // the null cookie is passed on as is.
                long templateId = selectedCookie == null ? 0 : selectedCookie.getId();
                if (templateId < Integer.MAX_VALUE) trackTemplateChosen(templateId);
                listener.onStyleSelected(selectedCookie, false);
            }
        }
        // Reached for every click once help is off, including taps on the help overlay, so each of
        // them removes the fragment.
        closeDialog(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int numColumns;
        String textSample;

        // Inflated with no parent, so the root's layout params come from the container Android
        // adds it to.
        View view = inflater.inflate(R.layout.text_styles_dialog, null);

        delayedRunner = new com.a.a.a.a();

        if (getContext() instanceof OnTextStyleListener) {
            listener = (OnTextStyleListener) getContext();
        }

        measurePaint = new Paint();

        if (ServiceLocator.checkLandscape()) {
            // Default column count, replaced below whenever text is non-null.
            numColumns = 3;
        } else {
            numColumns = 1;
        }

        // An empty text falls back to the sample string for measuring and for the Cyrillic check.
        // A null text also skips the column calculation.
        textSample = !TextUtils.isEmpty(text) ? text : getResources().getString(R.string.sample_text_temlate);
        if (text != null) {
            CustomFont font = ServiceLocator.getStartup().getFont(FontManager.defaultCount);
            numColumns = calcColumns(measureTextWidth(longestLine(textSample), font.getTypeface()));
        }

        boolean containsCyrillic = TextEditorComponent.containsCyrillic(textSample);

        List<TextStyleFragment> tabs = new ArrayList<>();
        tabs.add(TextStyleFragment.newInstance(0, fontId, text, getResources().getString(R.string.metal_styles), TextCookieStyleManager.getInstance().getStylesForGroup(1), numColumns, false, this, null));
        tabs.add(TextStyleFragment.newInstance(0, fontId, text, getResources().getString(R.string.glass_styles), TextCookieStyleManager.getInstance().getStylesForGroup(2), numColumns, false, this, null));

        hasUserStyles = !TextCookieStorage.getInstance().isEmpty();
        if (hasUserStyles) {
            // Created with font id -1 and the flag true, and it is the only tab given this
            // fragment as its final argument.
            tabs.add(TextStyleFragment.newInstance(0, -1, text, getResources().getString(R.string.users_styles), TextCookieStorage.getInstance().getCookiesFiltered(containsCyrillic), numColumns, true, this, this));
        }

        if (MagicTemplateManager.getInstance().hasTemplateInPack(0)) {
            tabs.add(TextStyleFragment.newInstance(0, -1, text, getResources().getString(R.string.default_tab_text), MagicTemplateManager.getInstance().getTemplateCookies(0, containsCyrillic), numColumns, false, this, null));
        }

        List<Pack> purchasedPacks = ServiceLocator.getStoreRegistry().getSubPacks(8);
        for (Pack pack : purchasedPacks) {
            // pack.getSize() serves as the template pack key for the check, the tab title and the
            // cookie lookup.
            if (MagicTemplateManager.getInstance().hasTemplateInPack(pack.getSize())) {
                tabs.add(TextStyleFragment.newInstance(pack.getSize(), -1, text, ServiceLocator.getStoreRegistry().getPackName(pack.getSize()), MagicTemplateManager.getInstance().getTemplateCookies(pack.getSize(), containsCyrillic), numColumns, false, this, null));
            }
        }

        adapter = new TextStylesPagerAdapter(getContext(), getActivity().getSupportFragmentManager(), tabs);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
        // ViewPager raises limits below 1 to 1, so neighbouring pages are still created.
        viewPager.setOffscreenPageLimit(0);
        
        swipeyTabs = (ClipartSwipeyTabs) view.findViewById(R.id.swipey_tabs);
        swipeyTabs.setAdapter(adapter);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.forward_btn).setOnClickListener(this);
        
        if (useBlurredBg) {
            Bitmap blurredBitmap = BitmapCache.getBlurredBitmap();
            // A recycled bitmap cannot be drawn, so the background stays hidden in that case.
            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                ImageView background = (ImageView) view.findViewById(R.id.background);
                background.setVisibility(View.VISIBLE);
                background.setImageBitmap(BitmapCache.getBlurredBitmap());
                background.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

        return view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        swipeyTabs.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        swipeyTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        swipeyTabs.onPageSelected(position);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // scroll to tab/item
        int tabPosition = ServiceLocator.getResourceLoader().getInt("TEXT_EDITOR_TEMPLATE_TAB_POSITION", -1);
        int templatePosition = ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_TEMPLATE_POSITION");
        // With no saved choice the pager opens on the third tab, which is the user-styles tab when
        // it exists.
        if (tabPosition == -1) {
            viewPager.setCurrentItem(2);
        } else {
            viewPager.setCurrentItem(tabPosition - (hasUserStyles ? 0 : 1));
        }
        // Scrolls the tab that is actually shown, which may differ from the request if
        // setCurrentItem clamped an out-of-range index.
        adapter.updateTab(viewPager.getCurrentItem(), templatePosition);
        showHelpIfNeeded();
    }

    @Override
    public void setArguments(Bundle args) {
        // Copies the arguments into fields at once, so they are set before onCreateView reads
        // them.
        super.setArguments(args);
        if (args != null) {
            text = args.getString(ARG_TEXT);
            fontId = args.getInt(ARG_FONT_ID);
            backToEdit = args.getBoolean(ARG_BACK_TO_EDIT);
            useBlurredBg = args.getBoolean(ARG_USE_BLURRED_BG);
        }
    }
}
