/*
 * Shows text style templates in a list or grid; when there are none but the pack id is positive,
 * it shows a four-column grid of eight remote previews with a download button. Settings arrive in
 * an arguments bundle that setArguments copies into fields, while the two listeners are held only
 * in fields and go to the TextTemplateAdapter. Clicking download starts a pack install through
 * AddOnInstaller. While resumed, the fragment receives EventBus DownloadEvents, which update the
 * progress view. Once the registry reports the pack installed, templates are reloaded and
 * updateLayout runs again to switch to the template list.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.RecyclerViewHelper;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;
import com.ixlevia.photostudio.visual.adapters.RemotePreviewAdapter;
import com.ixlevia.photostudio.visual.adapters.TextTemplateAdapter;
import com.ixlevia.photostudio.visual.dialogs.MessageDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TextStyleFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys written by newInstance and read back in setArguments; both sides must use the
     * same constant.
     */
    public static final String COLUMNS = "ARG_COLUMNS";
    public static final String CUSTOM_STYLES_VECTOR = "ARG_VECTOR";
    public static final String PACK_ID = "ARG_PACK_ID";
    public static final String TITLE = "ARG_TITLE";
    public static final String TEXT = "ARG_TEXT";
    public static final String FONT_ID = "ARG_FONT_ID";
    public static final String USERS_STYLE = "ARG_USERS_STYLE";
    private int packId;
    private int fontId;
    /**
     * Target scroll index, stored by scrollTo so that updateLayout can apply it once the list is
     * built.
     */
    private int scrollPosition;
    /**
     * A value of 1 selects a vertical list and any other value a grid; it also divides the screen
     * width in createTextAdapter, so 0 there throws ArithmeticException.
     */
    private int columns;
    private boolean usersStyle;
    private String title;
    private String text;
    /**
     * A fresh Vector filled in setArguments; reloadCookies clears and refills it in place, and
     * whether it is empty decides the branch updateLayout takes.
     */
    private Vector<TextCookie> cookies;
    private RecyclerItemLongClickListener styleListener;
    private TextTemplateAdapter.OnSelectionChangedListener selectionListener;
    private RecyclerView recyclerView;
    private AppCompatButton downloadButton;
    private View textView;
    private PackProgressView progressView;
    private ConstraintLayout rootLayout;

    public static TextStyleFragment newInstanceWithUsersStyle(
            int packId, int fontId, String text, String title, Vector<TextCookie> cookies, int columns, RecyclerItemLongClickListener styleListener,
            TextTemplateAdapter.OnSelectionChangedListener selectionListener) {
        // Passes usersStyle as true.
        return newInstance(packId, fontId, text, title, cookies, columns, true, styleListener, selectionListener);
    }

    public static TextStyleFragment newInstance(int packId, int fontId, String text, String title, Vector<TextCookie> cookies, int columns,
                                                boolean usersStyle, RecyclerItemLongClickListener styleListener, TextTemplateAdapter.OnSelectionChangedListener selectionListener) {
        Bundle bundle = new Bundle();

        bundle.putInt(PACK_ID, packId);
        bundle.putInt(FONT_ID, fontId);
        bundle.putString(TITLE, title);
        bundle.putString(TEXT, text);
        // The Vector is stored as a Serializable, and setArguments later copies its elements into
        // a new Vector.
        bundle.putSerializable(CUSTOM_STYLES_VECTOR, cookies);
        bundle.putInt(COLUMNS, columns);
        bundle.putBoolean(USERS_STYLE, usersStyle);

        TextStyleFragment fragment = new TextStyleFragment();
        // Listeners are set on the instance, not in the bundle, so they are not part of the saved
        // arguments.
        fragment.setStyleListener(styleListener);
        fragment.setSelectionListener(selectionListener);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (ConstraintLayout) inflater.inflate(R.layout.text_style_fragment, null);
        recyclerView = rootLayout.findViewById(R.id.recycler_view);
        // Without an item animator, reloaded or replaced items appear without change animations.
        recyclerView.setItemAnimator(null);

        downloadButton = rootLayout.findViewById(R.id.download_button);
        downloadButton.setOnClickListener(this);
        textView = rootLayout.findViewById(R.id.text_view);

        progressView = rootLayout.findViewById(R.id.pack_progress);

        // Builds the recycler and toggles the download views from the current fields; it is also
        // called again after a pack install.
        updateLayout();

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the destroyed view; onCreateView builds a new one.
        recyclerView.setAdapter(null);
    }

    /**
     * Templates present: shows them full width. No templates and a positive pack id: shows
     * previews with the download button. Otherwise the views stay as inflated. In landscape the
     * vertical guideline splits the screen, at 0 for templates or 40% for the pack preview.
     */
    private void updateLayout() {
        if (!cookies.isEmpty()) {
            downloadButton.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);

            if (columns == 1) {
                RecyclerViewHelper.resetVerticalList(recyclerView);
            } else {
                RecyclerViewHelper.resetGrid(recyclerView, columns);
            }

            recyclerView.setAdapter(createTextAdapter());
            // Applies a position that scrollTo stored before the view existed.
            recyclerView.scrollToPosition(scrollPosition);

            // Pins the list to the parent's top with no top margin, replacing the below-button
            // anchor that the pack branch sets in portrait.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
            lp.topMargin = 0;
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            // Under right-to-left only the end margin is cleared; otherwise only the right margin
            // is cleared.
            if (LayoutUtils.isRtl()) {
                lp.setMarginEnd(0);
            } else {
                lp.rightMargin = 0;
            }

            recyclerView.setLayoutParams(lp);

            if (!ServiceLocator.checkLandscape()) {
                return;
            }

            final ConstraintSet cs = new ConstraintSet();
            cs.clone(rootLayout);
            cs.setGuidelineBegin(R.id.v_guideline, 0);
            cs.applyTo(rootLayout);
        } else if (packId > 0) {
            final int itemSpacing = (int) getResources().getDimension(R.dimen.template_grid_spacing);
            // Pack previews always use four columns, matching width / 4 in createPackAdapter.
            RecyclerViewHelper.resetGridWithSpacing(recyclerView, 4, itemSpacing);
            recyclerView.setAdapter(createPackAdapter());
            downloadButton.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);

            if (!ServiceLocator.checkLandscape()) {
                // In portrait the previews sit below the download button, offset by
                // font_fragment_margin.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
                layoutParams.validate();
                layoutParams.topToBottom = R.id.download_button;
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.font_fragment_margin);
                return;
            }

            final ConstraintSet cs = new ConstraintSet();
            cs.clone(rootLayout);
            cs.setGuidelinePercent(R.id.v_guideline, 0.4f);
            cs.applyTo(rootLayout);
        }
    }

    /**
     * Item width is the screen width split by columns, e.g. 1080 / 3 = 360 px. Pack templates get
     * fontId -1, and the adapter flag follows text == null.
     */
    private TextTemplateAdapter createTextAdapter() {
        final int itemSpacing = (int) getResources().getDimension(R.dimen.template_grid_spacing);
        final int screenWidth = getResources().getDisplayMetrics().widthPixels / columns;
        TextTemplateAdapter adapter = new TextTemplateAdapter(getContext(), text, cookies, (packId > 0) ? -1 : fontId, itemSpacing, screenWidth, text == null, usersStyle);

        adapter.setSelectionListener(styleListener);
        adapter.setListener(selectionListener);
        return adapter;
    }

    /**
     * Builds eight preview paths, section name + pack name + "/" + 1.jpg to 8.jpg, and sizes each
     * item to a quarter of the width left after the guideline share. That width is the whole
     * screen in portrait, or e.g. 1080 px with guidePercent 0.4 gives 648 px and 162 px items.
     */
    private RemotePreviewAdapter createPackAdapter() {
        Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
        List<String> items = new ArrayList<>();
        String basePath = ServiceLocator.getSessionCookies().getSectionName() + pack.getName() + "/";
        for (int i = 1; i <= 8; i++) {
            items.add(basePath + i + ".jpg");
        }
        int width;
        if (ServiceLocator.checkLandscape()) {
            Guideline guideline = rootLayout.findViewById(R.id.v_guideline);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
            float percent = 1 - layoutParams.guidePercent;
            width = (int) (getResources().getDisplayMetrics().widthPixels * percent);
        } else {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int itemWidth = width / 4;
        RemotePreviewAdapter adapter = new RemotePreviewAdapter(getContext(), itemWidth);
        adapter.setItems(items);
        // Previews get no click listener.
        adapter.setClickListener((RecyclerItemLongClickListener) null);

        return adapter;
    }

    /**
     * Replaces the templates in place with the pack's templates from MagicTemplateManager, chosen
     * by whether text contains Cyrillic; a null or empty result leaves the list empty, so
     * updateLayout keeps the preview branch.
     */
    public void reloadCookies() {
        cookies.clear();
        final List<TextCookie> templateCookies = MagicTemplateManager.getInstance().getTemplateCookies(packId, TextEditorComponent.containsCyrillic(text));
        if (templateCookies != null && !templateCookies.isEmpty()) {
            cookies.addAll(templateCookies);
        }
    }

    /**
     * The position is kept even when it cannot be applied yet; the list scrolls now only if its
     * view exists and the position is not negative.
     */
    public void scrollTo(int position) {
        scrollPosition = position;
        if (recyclerView != null && position >= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    public void setSelectionListener(TextTemplateAdapter.OnSelectionChangedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setStyleListener(RecyclerItemLongClickListener styleListener) {
        this.styleListener = styleListener;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setArguments(Bundle args) {
        // Parses every argument into fields as soon as they are set. cookies is always a new
        // Vector holding the passed list's elements, so clearing it leaves the caller's Vector
        // untouched.
        super.setArguments(args);
        if (args != null) {
            packId = args.getInt(PACK_ID);
            fontId = args.getInt(FONT_ID);
            title = args.getString(TITLE);
            text = args.getString(TEXT);
            columns = args.getInt(COLUMNS);
            usersStyle = args.getBoolean(USERS_STYLE);

            cookies = new Vector<>();

            Serializable s = args.getSerializable(CUSTOM_STYLES_VECTOR);
            if (s != null) {
                cookies.addAll((List<TextCookie>) s);
            }
        }
    }

    /**
     * Use only while the template list is shown; in the pack branch the adapter is a
     * RemotePreviewAdapter and this cast throws.
     */
    public TextTemplateAdapter getAdapter() {
        return (TextTemplateAdapter) recyclerView.getAdapter();
    }

    @Override
    public void onClick(View v) {
        // Acts only for the download button with a positive pack id.
        if (v.getId() == R.id.download_button && packId > 0) {
            if (!AppFeatures.isNetworkAvailable((Context) getActivity())) {
                // Shows at most one connection-error dialog at a time and stops before any
                // install.
                if (!MessageDialog.isShowing()) {
                    MessageDialog.builder()
                        .setTitleResId(R.string.add_ons_download_error)
                        .setMessageResId(R.string.connection_error)
                        .setNegativeTextResId(R.string.close)
                        .build()
                        .show(getActivity());
                }
                return;
            }

            // An install starts only for packs not yet installed; its progress comes back as
            // DownloadEvents.
            if (!AddOnInstaller.getInstance().isInstalled(packId)) {
                AddOnInstaller.getInstance().notifyInstallStarted(ServiceLocator.getStoreRegistry().getPack(packId));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        int packId = event.getPackId();
        int status = event.getState();
        int progress = event.getProgress();

        if (status != 4 && status != 3) {
            // Progress events for other packs are ignored.
            if (this.packId == packId) {
                progressView.setProgress(progress);
            }
        } else {
            // On status 3 or 4 the progress bar resets, even for other packs. Cookies reload only
            // for this pack and only once the registry reports it as installed.
            progressView.setProgress(0);
            if (this.packId == packId && ServiceLocator.getStoreRegistry().isPackInstalled(this.packId)) {
                reloadCookies();
                updateLayout();
            }
        }
    }

    @Override
    public void onPause() {
        // Unsubscribed while paused, so events posted meanwhile do not reach this fragment.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause.
        EventBus.getDefault().register(this);
    }
}
