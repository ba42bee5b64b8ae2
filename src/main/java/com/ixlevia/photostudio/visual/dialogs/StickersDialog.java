/*
 * Shows a full-screen grid of sticker miniatures for one pack id taken from the arguments, and
 * onCreateView picks the item source by that id. For localized packs, a horizontal flags list lets
 * the user switch language; a long-click there saves the choice in the resource loader and refills
 * the grid. Multi-select is turned on only for the -101 source. The adapter reports selections
 * through onItemSelected and onItemDeselected, which keep selectedIds and the delete button in
 * step. Deleting either refreshes the grid or, when no custom stickers remain, notifies the host
 * listener.
 */
package com.ixlevia.photostudio.visual.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.utils.PreviewManager;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.visual.adapters.FlagsAdapter;
import com.ixlevia.photostudio.visual.adapters.MiniatureAdapter2;
import com.ixlevia.photostudio.visual.adapters.decoration.EdgeSpacingDecoration;
import com.ixlevia.photostudio.visual.adapters.decoration.GridSpacingDecoration;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.resources.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class StickersDialog extends DialogFragment implements MiniatureAdapter2.SelectionListener, RecyclerItemLongClickListener {
    /**
     * Set in onAttach only when the host activity implements StickersListener. Otherwise it stays
     * null, and deleting the last sticker falls back to a back press.
     */
    StickersListener listener;

    /**
     * Holds the values reported by the adapter's selection callbacks. The delete button is shown
     * when the first value is added and hidden when the set empties.
     */
    private Set<Integer> selectedIds = new HashSet<>();
    private MiniatureAdapter2 adapter;
    private View deleteButton;

    /**
     * Read from the arguments in onCreateView; it is 0 when there are no arguments.
     */
    private int packId;

    @Override
    public void onItemSelected(int index) {
        selectedIds.add(index);
        if (deleteButton.getVisibility() != View.VISIBLE) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    public static StickersDialog newInstance(int packId) {
        StickersDialog fragment = new StickersDialog();
        Bundle args = new Bundle();
        args.putInt("ARG_PACK_ID", packId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onItemLongClick(RecyclerView.Adapter adapter, View v, int position, long id) {
        if (adapter instanceof FlagsAdapter) {
            FlagsAdapter flagsAdapter = (FlagsAdapter) adapter;
            flagsAdapter.setSelectedIndex(position);
            String item = (String) v.getTag(R.id.custom_tag);
            if (!item.equals(ServiceLocator.getResourceLoader().getCached("STICKER_LANG2"))) {
                ServiceLocator.getResourceLoader().putString("STICKER_LANG2", item);
                Vector<CacheableItem> items = new Vector<>();
                items.addAll(ClipartPackManager.getInstance().getLocalizedCliparts(packId, item));
                this.adapter.setItems(items);
            }

            return true;
        }
        return false;
    }

    public interface StickersListener {
        void onAllDeleted();
    }

    /**
     * Returns the saved sticker language. On first use, it maps the device language to one of de,
     * es, en, fr, it, pt or ru and stores the result, so later calls return the same value. Any
     * other device language falls back to en; for example, a device set to ja yields en.
     */
    private String getStickerLanguage() {
        String toReturn = ServiceLocator.getResourceLoader().getCached("STICKER_LANG2");
        if (!TextUtils.isEmpty(toReturn)) {
            return toReturn;
        }

        String lang = "en";
        String langStr = Locale.getDefault().getLanguage();
        if (langStr.equals(new Locale("de").getLanguage())) {
            lang = "de";
        } else if (langStr.equals(new Locale("es").getLanguage())) {
            lang = "es";
        } else if (langStr.equals(new Locale("en").getLanguage())) {
            lang = "en";
        } else if (langStr.equals(new Locale("fr").getLanguage())) {
            lang = "fr";
        } else if (langStr.equals(new Locale("it").getLanguage())) {
            lang = "it";
        } else if (langStr.equals(new Locale("pt").getLanguage())) {
            lang = "pt";
        } else if (langStr.equals(new Locale("ru").getLanguage())) {
            lang = "ru";
        }

        ServiceLocator.getResourceLoader().putString("STICKER_LANG2", lang);
        return lang;
    }

    @Override
    public void onItemDeselected(int index) {
        selectedIds.remove(index);
        if (selectedIds.isEmpty() && deleteButton.getVisibility() == View.VISIBLE) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof StickersListener) {
            listener = (StickersListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar, with the AppCompat theme covering the whole dialog.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        packId = getArguments() != null ? getArguments().getInt("ARG_PACK_ID") : 0;

        View rootView = inflater.inflate(R.layout.stickers_fragment, null);

        // The root must hold focus to receive key events. Back is handled on ACTION_UP: the first
        // press leaves selection mode, and only a press outside selection mode closes through the
        // activity.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (adapter.isSelectionMode()) {
                        adapter.clearSelection();
                    } else {
                        getActivity().onBackPressed();
                    }

                    return true;
                }

                return false;
            }
        });

        rootView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        deleteButton = rootView.findViewById(R.id.delete_btn);
        // Removes every selected entry through the pack manager. It then either reports that the
        // custom list is empty or reloads the grid from the custom stickers that remain.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Integer id : selectedIds) {
                    ClipartPackManager.getInstance().removeCustomClipart(id);
                }

                if (ClipartPackManager.getInstance().getCustomCliparts().size() == 0) {
                    if (listener != null) {
                        listener.onAllDeleted();
                    } else {
                        getActivity().onBackPressed();
                    }
                } else {
                    Vector<CacheableItem> items = new Vector<>();
                    items.addAll(ClipartPackManager.getInstance().getCustomCliparts());
                    adapter.setItems(items);
                    // The new item list replaces the old one, so the old selection is dropped.
                    selectedIds.clear();
                    deleteButton.setVisibility(View.GONE);
                }
            }
        });

        ((TextView) rootView.findViewById(R.id.title_view)).setText(ServiceLocator.getStoreRegistry().getPackName(packId));

        int size = PreviewManager.getInstance().getIconSize();

        Vector<CacheableItem> itemsVector = new Vector<>();

        Vector<Clipart> cliparts;
        // Three fixed ids choose special sources: the loaded list, the cache's sorted list and the
        // custom list. Any other id is a regular pack, and a localized pack is fetched in the
        // stored or device-derived language.
        switch (packId) {
            case -99:
                cliparts = ClipartPackManager.getInstance().getLoadedCliparts();
                break;
            case -100:
                cliparts = ClipartCache.getInstance().getSortedCliparts();
                break;
            case -101:
                cliparts = ClipartPackManager.getInstance().getCustomCliparts();
                break;
            default:
                if (ClipartPackManager.isLocalized(packId)) {
                    cliparts = ClipartPackManager.getInstance().getLocalizedCliparts(packId, getStickerLanguage());
                } else {
                    cliparts = ClipartPackManager.getInstance().getPackCliparts(packId);
                }
        }

        itemsVector.addAll(cliparts);

        int columnsCount = getResources().getInteger(R.integer.stickers_grid_columns);
        int spacing = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);

        adapter = new MiniatureAdapter2(getContext(), itemsVector, size);
        adapter.setSelectedIndex(-1);

        // Only the custom list supports deletion, so only that list gets multi-select and reports
        // its selections back to this fragment.
        if (packId == -101) {
            adapter.enableSelectionMode();
            adapter.setSelectionListener((MiniatureAdapter2.SelectionListener) this);
        }

        RecyclerView stickersRecyclerView = (RecyclerView) rootView.findViewById(R.id.stickers_recycler_view);
        stickersRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnsCount));

        GridSpacingDecoration spacingDecoration = new GridSpacingDecoration(0);
        stickersRecyclerView.addItemDecoration(spacingDecoration);
        stickersRecyclerView.setAdapter(adapter);

        // The language strip is wired up only for localized packs, and its long-clicks come back
        // to onItemLongClick. It scrolls to the flags adapter's current selection and takes the
        // miniature size as its height.
        if (ClipartPackManager.isLocalized(packId)) {
            FlagsAdapter flagsAdapter = new FlagsAdapter();
            flagsAdapter.setClickListener(this);
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.locales_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerView.addItemDecoration(new EdgeSpacingDecoration(spacing, 0));
            recyclerView.setAdapter(flagsAdapter);
            recyclerView.scrollToPosition(flagsAdapter.getSelectedIndex());
            recyclerView.getLayoutParams().height = ServiceLocator.getMiniatureSize();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ViewHelper.applyView(getActivity(), getView(), R.id.ad_layout);
        if (adapter != null) {
            adapter.clearPreviews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ViewHelper.updateView(getActivity(), getView(), R.id.ad_layout);
    }
}
