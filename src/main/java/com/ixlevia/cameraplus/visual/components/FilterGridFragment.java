/*
 * Shows filter miniatures in a five-column grid, with one tab per filter pack. Switching tabs
 * calls selectCategory, which points the shared MiniatureAdapter at that pack, marks the current
 * filter and scrolls to it. Tapping a new item saves its id under "CURRENT_FILTER_3", switches to
 * that filter's group and tells the PhotoEditorControls activity. Tapping the already selected
 * item calls finish2 on the activity instead. onCreateView restores the saved filter before it
 * builds the tabs, and registers the adapter as a preview observer until onDestroy.
 * setPreviewScale moves the restore-purchases button up or back to zero, depending on whether the
 * preview angle is an odd quarter turn.
 */
package com.ixlevia.cameraplus.visual.components;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.algorithms.FilterFactory;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.data.FilterPackRepository;
import com.ixlevia.cameraplus.utils.CameraConstants;
import com.ixlevia.cameraplus.visual.PhotoEditorControls;
import com.ixlevia.cameraplus.visual.adapters.MiniatureAdapter;
import com.ixlevia.photostudio.app.ServiceLocator;

public class FilterGridFragment extends TuneFragment {
    /**
     * Set to 5 in onCreateView, and used as the grid's column count, for the horizontal spacing
     * and for turning an item index into a row in scrollToOffset.
     */
    private int columnCount;
    private int verticalSpacing;
    private int itemSize;

    private GridView filtersGrid;
    private MiniatureAdapter filterAdapter;

    /**
     * Id of the pack the adapter currently shows; selectCategory reads it before updating it, to
     * decide whether the pack must be swapped.
     */
    private int selectedCategory;
    /**
     * Filter id that is highlighted and saved; the click handler compares it with the clicked item
     * view's id, so item view ids are taken to be filter ids.
     */
    private int selectedFilterId;

    private TextView restoreButton;

    private final int animationDuration = 350;

    private void scrollToOffset(final int offset) {
        // Integer division turns the item index into a row, and each row advances by itemSize
        // minus half the vertical spacing, plus the grid's top padding. Example: itemSize 100,
        // verticalSpacing 20, offset 12 and 5 columns give row 2, so the scroll is 90 * 2 = 180 px
        // plus the padding.
        final int scroll = (int) ((itemSize - verticalSpacing * 0.5) * (offset / columnCount) + filtersGrid.getPaddingTop());
        // The scroll runs in a later message on this thread's looper rather than inline. Its
        // duration grows by 350 ms per row, so row 2 takes 3 * 350 = 1050 ms.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                filtersGrid.smoothScrollBy(scroll, ((offset / columnCount) + 1) * animationDuration);
            }
        });
    }

    /**
     * Works out where the selected filter sits within the chosen pack and scrolls there. If the
     * category is unchanged, the adapter is re-read from the grid instead of being given a new
     * pack.
     */
    private void selectCategory(int category, boolean refresh) {
        if (selectedCategory == category) {
            filterAdapter = (MiniatureAdapter) filtersGrid.getAdapter();
        } else {
            filterAdapter.setPack(category);
        }
        filterAdapter.setSelectedId(selectedFilterId);

        int position = filterAdapter.indexOf(selectedFilterId);
        // Tab changes and the first setup pass refresh=true and scroll by a computed pixel offset.
        // A click in the grid passes false and uses smoothScrollToPosition.
        if (refresh) {
            scrollToOffset(position);
        } else {
            filtersGrid.smoothScrollToPosition(position);
        }
        // Updated last, because the comparison at the top must see the previous category.
        selectedCategory = category;
    }

    /**
     * Each tab's tag is the pack id as a string, which onTabChanged parses back with
     * Integer.valueOf. Every tab shares the stub_view content, because the grid itself is redrawn
     * on selection.
     */
    private void setupTabs(TabHost tabHost) {
        int[] filtersIds = FilterPackRepository.getDefaultOrder();

        int pos = 0;
        for (int i = 0; i < filtersIds.length; i++) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(String.valueOf(filtersIds[i]));
            if (selectedCategory == filtersIds[i]) {
                pos = i;
            }
            // Tab titles come from CameraConstants.filterCodes by the same index as the default
            // order, so that array must be at least as long as the order.
            tabSpec.setIndicator(createTabIndicator(CameraConstants.filterCodes[i]));
            tabSpec.setContent(R.id.stub_view);

            tabHost.addTab(tabSpec);
        }
        // If the selected category is not in the default order, pos stays 0 and the first tab is
        // shown.
        tabHost.setCurrentTab(pos);
        tabHost.invalidate();
    }

    private View createTabIndicator(String title) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.filter_tab_indicator, null);
        View v = view.findViewById(R.id.selection_indicator);
        tagRotationView(v);
        TextView tv = (TextView) view.findViewById(R.id.tab_text);
        tv.setText(title);
        return view;
    }

    @Override
    protected void onPanelShown() {
        applyDefaultScale();
    }

    private void animateRestoreButton() {
        // Integer halves of the width and height. Example: a 200x60 button gives -100 + 30 = -70
        // px, which lifts the button.
        float translationY = -(restoreButton.getWidth() / 2) + (restoreButton.getHeight() / 2);
        ObjectAnimator buttonAnimation = ObjectAnimator.ofFloat(restoreButton, "translationY", new float[] { translationY });
        buttonAnimation.setDuration(250);
        buttonAnimation.start();
    }

    @Override
    public void setPreviewScale(float scale, float angle) {
        super.setPreviewScale(scale, angle);

        // setPreviewScale can arrive before onCreateView has built the view or the button; the
        // superclass still receives the value.
        if (getView() == null || restoreButton == null) {
            return;
        }

        // The angle is reduced to whole quarter turns: 90 or -90 give 1 and 270 gives 3, which
        // move the button up; 0 and 180 give even values, which reset it.
        int rotation = (int) Math.abs(angle) / 90;

        boolean needRotate = rotation == 1 || rotation == 3;

        if (needRotate) {
            // A width of 0 means the button has not been measured yet, so the animation is posted
            // to run after layout, when the offset can be computed from real sizes.
            if (restoreButton.getWidth() != 0) {
                animateRestoreButton();
            } else {
                restoreButton.post(new Runnable() {
                    @Override
                    public void run() {
                        animateRestoreButton();
                    }
                });
            }
        } else {
            // Even quarter turns animate translationY back to 0 over the same 250 ms.
            ObjectAnimator buttonAnimation = ObjectAnimator.ofFloat(restoreButton, "translationY", new float[]{0});
            buttonAnimation.setDuration(250);
            buttonAnimation.start();
        }
    }

    public void setFilterName2(String name) {
        // Does nothing until the fragment's view exists.
        if (getView() != null) {
            ((FilterNameView)getView().findViewById(R.id.filter_name_view)).setFilterName(name);
        }
    }

    @Override
    protected void onPanelHidden() {
        applyDefaultScale();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyDefaultScale();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View filtersListLayout = inflater.inflate(R.layout.filter_grid_fragment, container, false);

        columnCount = 5;
        // Spacing is based on the shorter screen side, so it does not change with orientation.
        // Example: a 1080 px short side and 180 px items give (1080 - 900) / 5 = 36 px; items
        // wider than a fifth of the side make it negative.
        int minSize = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        itemSize = getResources().getDimensionPixelSize(R.dimen.horizontal_list_view_layout_size);
        int spacing = (minSize - columnCount * itemSize) / columnCount;

        filtersGrid = (GridView) filtersListLayout.findViewById(R.id.filters_grid);
        filtersGrid.setNumColumns(columnCount);
        filtersGrid.setColumnWidth(itemSize);
        verticalSpacing = getResources().getDimensionPixelSize(R.dimen.filter_grid_vertical_spacing);
        filtersGrid.setVerticalSpacing(verticalSpacing);
        filtersGrid.setHorizontalSpacing(spacing);
        tagRotationView(filtersGrid);
        filtersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoEditorControls activity = (PhotoEditorControls)getActivity();
                if (activity == null) {
                    return;
                }
                // A second tap on the highlighted item closes the editor through finish2, without
                // reselecting.
                if (selectedFilterId == view.getId()) {
                    activity.finish2();
                } else {
                    selectedFilterId = view.getId();
                    // Stored as a long but read back in onCreateView with getIntOrZero.
                    // selectCategory then runs with refresh=false, and setupSeekBar rebuilds the
                    // seek bar for the new filter.
                    CameraApplication.getInstance().getPreferences().putLong("CURRENT_FILTER_3", selectedFilterId);
                    selectCategory(FilterFactory.getGroupOf(selectedFilterId), false);
                    activity.selectItem(selectedFilterId);
                    setupSeekBar(getView());
                }
            }
        });

        TabHost tabHost = (TabHost) filtersListLayout.findViewById(R.id.filters_tabhost);
        tabHost.setup();

        // Restores the filter chosen on an earlier click, and derives the pack to open from that
        // filter's group.
        selectedFilterId = CameraApplication.getInstance().getPreferences().getIntOrZero("CURRENT_FILTER_3");
        selectedCategory = FilterFactory.getGroupOf(selectedFilterId);

        filterAdapter = new MiniatureAdapter(selectedCategory);
        filtersGrid.setAdapter(filterAdapter);
        // The adapter receives preview updates until onDestroy removes it.
        CameraApplication.addPreviewObserver(filterAdapter);

        // selectedCategory already equals the argument here, so this pass only reads the adapter
        // back from the grid, marks the filter and scrolls by offset.
        selectCategory(selectedCategory, true);

        setupTabs(tabHost);

        // The listener is attached after setupTabs, so its setCurrentTab does not trigger another
        // selectCategory.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                selectCategory(Integer.valueOf(tabId), true);
            }
        });

        initButtons(filtersListLayout);

        return filtersListLayout;
    }

    private void initButtons(final View rootView) {
        restoreButton = (TextView) rootView.findViewById(R.id.restore_purchases);

        FilterPackRepository filterStorePackRegistry = (FilterPackRepository) ServiceLocator.getStoreRegistry();
        // The button is shown unless the count of unpaid packs equals the number of packs in the
        // default order.
        boolean purchasesAvailable = filterStorePackRegistry.countUnpaid() != FilterPackRepository.getDefaultOrder().length;

        restoreButton.setEnabled(true);
        restoreButton.setVisibility(purchasesAvailable ? View.VISIBLE : View.GONE);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled until initButtons runs again, which is the only place it
                // is re-enabled, so repeated taps do not call refresh twice.
                restoreButton.setEnabled(false);
                ((PhotoEditorControls)getActivity()).refresh();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the addPreviewObserver call made in onCreateView.
        CameraApplication.removePreviewObserver(filterAdapter);
    }
}
