/*
 * Shows the stickers of one clipart pack in a grid, with download and create buttons that slide
 * out when scrolling reaches the end and slide back in when scrolling up. The pack id chooses the
 * source: -101, -100 and -99 select custom, cached-sorted or loaded cliparts, and any other id
 * selects that pack's cliparts. Localized packs also get a horizontal row of language flags, and
 * long-pressing a flag switches the sticker language, which is stored under STICKER_LANG2 in the
 * resource loader. While resumed, the fragment listens on the EventBus for named resources. When
 * the stickers resource arrives, it re-attaches visible fragments so they rebuild, deferring that
 * to the next resume if a visible fragment is not resumed.
 */
package com.ixlevia.photostudio.visual.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.resource.NamedResource;
import com.ixlevia.photostudio.sources.SectionSource;
import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.EndlessScrollListener;
import com.ixlevia.photostudio.utils.PreviewManager;
import com.ixlevia.photostudio.utils.PressScaleTouchListener;
import com.ixlevia.photostudio.visual.adapters.FlagsAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter2;
import com.ixlevia.photostudio.visual.adapters.decoration.EdgeSpacingDecoration;
import com.ixlevia.photostudio.visual.adapters.decoration.GridSpacingDecoration;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.res.R;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClipartsFragment extends Fragment implements RecyclerItemLongClickListener {
    /**
     * Both flags come from the host activity's intent extras. When set, the button is GONE and the
     * slide animations leave it alone.
     */
    private boolean hideCreateButton;
    private boolean hideDownloadButton;
    /**
     * The pixel offset the buttons slide to when hidden; 0 is their shown position.
     */
    private int downloadButtonTranslationY;
    private View addButton;
    private View downloadButton;
    private int packId;

    private MiniatureAdapter2 stickersAdapter;

    /**
     * Blocks a new slide while one is running. Each end listener clears it.
     */
    private boolean isAnimating;

    /**
     * Set by reloadFragments when a visible fragment could not be rebuilt yet; consumed on the
     * next onResume.
     */
    private boolean needsReload = false;

    public static Fragment newInstance(int packId, boolean decor) {
        ClipartsFragment cliparts = new ClipartsFragment();

        Bundle args = new Bundle();
        args.putInt("packId", packId);
        args.putBoolean("decor", decor);
        cliparts.setArguments(args);

        return cliparts;
    }

    // Fragment state is deliberately not saved.
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * A deferred rebuild runs as soon as the fragment is resumed again, before event registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) {
            needsReload = false;
            reloadFragments();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Flag clicks are routed to this fragment's onItemLongClick. The list starts scrolled to the
     * currently selected flag.
     */
    private void setupLocalesList(View view) {
        int spacing = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);
        FlagsAdapter flagsAdapter = new FlagsAdapter();
        flagsAdapter.setClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.locales_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new EdgeSpacingDecoration(spacing, 0));
        recyclerView.setAdapter(flagsAdapter);
        recyclerView.scrollToPosition(flagsAdapter.getSelectedIndex());
        // Forces the row height to the miniature size, overriding the layout's value.
        recyclerView.getLayoutParams().height = ServiceLocator.getMiniatureSize();
    }

    /**
     * action is the pack id. The cliparts are copied into a CacheableItem vector because that is
     * the adapter's item type.
     */
    private void setupStickersList(View view, int action) {
        int imageSize = PreviewManager.getInstance().getIconSize();
        int columns = getResources().getInteger(R.integer.stickers_grid_columns);

        Vector<CacheableItem> vector = new Vector<>();
        Vector<Clipart> cliparts;

        switch (action) {
            case -101:
                cliparts = ClipartPackManager.getInstance().getCustomCliparts();
                break;
            case -100:
                cliparts = ClipartCache.getInstance().getSortedCliparts();
                break;
            case -99:
                cliparts = ClipartPackManager.getInstance().getLoadedCliparts();
                break;
            default:
                cliparts = ClipartPackManager.isLocalized(action)
                    ? ClipartPackManager.getInstance().getLocalizedCliparts(action, getStickerLanguage())
                    : ClipartPackManager.getInstance().getPackCliparts(action);
                break;
        }

        vector.addAll(cliparts);

        stickersAdapter = new MiniatureAdapter2(getContext(), vector, imageSize);
        // -1 leaves every sticker unselected.
        stickersAdapter.setSelectedIndex(-1);

        RecyclerView stickersRecyclerView = (RecyclerView) view.findViewById(R.id.stickers_recycler_view);
        stickersRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        stickersRecyclerView.addItemDecoration(new GridSpacingDecoration(0));
        stickersRecyclerView.setAdapter(stickersAdapter);

        // Reaching the end of the grid hides the buttons so they do not cover the last stickers;
        // scrolling up brings them back.
        EndlessScrollListener scrollListener = new EndlessScrollListener(new EndlessScrollListener.OnEndReachedListener() {
            @Override
            public void onEndReached() {
                hideButtons(true);
            }

            @Override
            public void onScrolledUp() {
                showButtons(true);
            }
        });
        stickersRecyclerView.setOnScrollListener(scrollListener);

    }

    /**
     * Acts only when the download button is off its shown position, no slide is running and the
     * button is not hidden. Buttons are disabled during the move and re-enabled when it ends. With
     * animate false the duration is 0, so the buttons jump.
     */
    private void showButtons(boolean animate) {
        if (downloadButton.getTranslationY() != 0 && !isAnimating && !hideDownloadButton) {
            isAnimating = true;
            downloadButton.setEnabled(false);
            downloadButton.animate().translationY(0).setDuration(animate ? 200 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    downloadButton.setEnabled(true);
                    downloadButton.setVisibility(View.VISIBLE);
                    isAnimating = false;
                }
            });

            // The add button follows only if it is visible and not hidden; its end listener also
            // clears isAnimating.
            if (addButton != null && addButton.getVisibility() == View.VISIBLE && !hideCreateButton) {
                addButton.setEnabled(false);
                addButton.animate().translationY(0).setDuration(animate ? 200 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                addButton.setEnabled(true);
                                isAnimating = false;
                            }
                        });
            }
        }
    }

    /**
     * Reads the pack id and hide offset, applies the host's hide flags, then builds the sticker
     * grid. The flag row is added only for localized packs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        packId = getArguments().getInt("packId");

        Resources resources = getResources();
        downloadButtonTranslationY = resources.getDimensionPixelOffset(R.dimen.download_btn_translate_y);

        // Without extras, both hide flags stay false and both buttons are shown.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            hideCreateButton = bundle.getBoolean("HIDE_CREATE_BUTTON");
            hideDownloadButton = bundle.getBoolean("HIDE_DOWNLOAD_BUTTON");
        }

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.cliparts_grid_activity_fragment, null);

        downloadButton = view.findViewById(R.id.download_button);
        downloadButton.setOnTouchListener(new PressScaleTouchListener());
        downloadButton.setVisibility(hideDownloadButton ? View.GONE : View.VISIBLE);

        addButton = view.findViewById(R.id.add_button);
        addButton.setOnTouchListener(new PressScaleTouchListener());
        addButton.setVisibility(hideCreateButton ? View.GONE : View.VISIBLE);

        setupStickersList(view, packId);
        if (ClipartPackManager.isLocalized(packId)) {
            setupLocalesList(view);
        }

        return view;
    }

    /**
     * Mirror of showButtons. For example, with a 120px offset, the buttons slide from 0 to 120px
     * over 200 ms, and nothing happens if they are already at 120px.
     */
    private void hideButtons(boolean animate) {
        if (downloadButton.getTranslationY() != downloadButtonTranslationY && !isAnimating && !hideDownloadButton) {
            isAnimating = true;
            downloadButton.setEnabled(false);
            downloadButton.animate().translationY(downloadButtonTranslationY).setDuration(animate ? 200 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    downloadButton.setEnabled(true);
                    downloadButton.setVisibility(View.VISIBLE);
                    isAnimating = false;
                }
            });

            if (addButton != null && addButton.getVisibility() == View.VISIBLE && !hideCreateButton) {
                addButton.setEnabled(false);
                addButton.animate().translationY(downloadButtonTranslationY).setDuration(animate ? 200 : 0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                addButton.setEnabled(true);
                                isAnimating = false;
                            }
                        });
            }
        }
    }

    /**
     * A cached language wins. Otherwise the device language is matched against seven codes, and
     * anything else falls back to en; for example, a Japanese device gets en. The result is
     * stored, so later calls return the cached value.
     */
    private String getStickerLanguage() {
        String key = "STICKER_LANG2";
        String prefLang = ServiceLocator.getResourceLoader().getCached(key);

        if (!TextUtils.isEmpty(prefLang)) {
            return prefLang;
        }

        String language = "en";
        String defaultLanguage = Locale.getDefault().getLanguage();

        // Comparing against new Locale(code).getLanguage() puts both sides in the same form that
        // Locale.getDefault uses.
        if (defaultLanguage.equals(new Locale("de").getLanguage())) {
            language = "de";
        } else if (defaultLanguage.equals(new Locale("es").getLanguage())) {
            language = "es";
        } else if (defaultLanguage.equals(new Locale("en").getLanguage())) {
            language = "en";
        } else if (defaultLanguage.equals(new Locale("fr").getLanguage())) {
            language = "fr";
        } else if (defaultLanguage.equals(new Locale("it").getLanguage())) {
            language = "it";
        } else if (defaultLanguage.equals(new Locale("pt").getLanguage())) {
            language = "pt";
        } else if (defaultLanguage.equals(new Locale("ru").getLanguage())) {
            language = "ru";
        }

        ServiceLocator.getResourceLoader().putString(key, language);
        return language;
    }

    /**
     * Detaching and re-attaching a fragment destroys and recreates its view, so onCreateView runs
     * again with fresh sticker data.
     */
    public void reloadFragments() {
        FragmentManager manager = getFragmentManager();

        // Falls back to the child manager when this fragment has no parent manager.
        if (manager == null) {
            manager = getChildFragmentManager();
        }

        List<Fragment> fragmentList = manager.getFragments();

        if (fragmentList == null) {
            return;
        }

        for (Fragment f : fragmentList) {
            if (f == null) {
                continue;
            }

            // Only visible fragments are rebuilt. One that is visible but not resumed sets
            // needsReload, so the rebuild happens in onResume instead.
            if (f.isVisible() && f.isResumed()) {
                manager.beginTransaction().detach(f).attach(f).commit();
            } else if (f.isVisible() && !f.isResumed()) {
                needsReload = true;
            }
        }
    }

    /**
     * Handles only the flags adapter and returns true to consume the press; other adapters get
     * false.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int position, long id) {
        if (adapter instanceof FlagsAdapter) {
            ((FlagsAdapter) adapter).setSelectedIndex(position);
            // The flag view's tag carries its language key.
            String key = (String) view.getTag(R.id.custom_tag);

            // Selecting the language already in use changes nothing. A new language is stored
            // first and then replaces the grid items with that language's cliparts.
            if (!key.equals(ServiceLocator.getResourceLoader().getCached("STICKER_LANG2"))) {
                ServiceLocator.getResourceLoader().putString("STICKER_LANG2", key);
                Vector<CacheableItem> templates = new Vector<>();
                templates.addAll(ClipartPackManager.getInstance().getLocalizedCliparts(packId, key));
                stickersAdapter.setItems(templates);
            }

            return true;
        }
        return false;
    }


    /**
     * Fires for any named resource, but only the stickers resource triggers a rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEventFinished(NamedResource event) {
        if (SectionSource.stickersTitle.equalsIgnoreCase(event.getName())) {
            reloadFragments();
        }
    }
}
