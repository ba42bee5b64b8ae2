/*
 * Shows a list of collapsible sections, each made of a header row and one child row holding a
 * nested RecyclerView of packs. Sections are kept in `sections` and added or removed through
 * DiffUtil over a before/after copy. Each section gets an increasing sectionId, which serves as
 * its stable group id. Binding a child row builds a fresh AddOnsAdapter in a grid or horizontal
 * layout and may ask it to show an ad with the payload stored through setPayload. Later progress
 * updates arrive as int[] payloads and are forwarded to that nested adapter as (pack value,
 * progress) pairs.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.ListDiffCallback;
import com.ixlevia.photostudio.visual.components.SelectionListener;
import com.ixlevia.photostudio.visual.adapters.decoration.EdgeSpacingDecoration;
import com.ixlevia.photostudio.visual.adapters.decoration.GridSpacingDecoration;
import com.ixlevia.res.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StickerPacksAdapter extends com.h6ah4i.android.widget.advrecyclerview.d.a {
    private Context context;
    /**
     * getItemPositions reuses this list on every call, so a list it returned changes on the next
     * call.
     */
    private List<Pair<Integer, Integer>> positionPairs;
    /**
     * Handed to each nested AddOnsAdapter when an expanded section is bound. It takes effect only
     * if set through setPayload before that bind.
     */
    private Object payload;
    private List<Section> sections;
    private int columnCount;
    private int nextSectionId;
    private RecyclerView.ItemDecoration linearDecoration;
    private RecyclerView.ItemDecoration gridDecoration;

    public StickerPacksAdapter(Context context) {
        this.context = context;
        sections = new ArrayList<>();
        positionPairs = new ArrayList<>();
        setHasStableIds(true);

        // Tablets use 4 columns in landscape and 3 in portrait. Phones read the column count from
        // integer resources for the current orientation.
        columnCount = ServiceLocator.isTablet()
                ? ServiceLocator.checkLandscape() ? 4 : 3
                : context.getResources().getInteger(ServiceLocator.checkLandscape() ? R.integer.add_ons_screen_columns_landscape : R.integer.add_ons_screen_columns);

        int dimen = context.getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);
        // One decoration object of each kind is shared by all child rows.
        linearDecoration = new EdgeSpacingDecoration(dimen, 0);
        gridDecoration = new GridSpacingDecoration(dimen);
    }

    private RecyclerView.LayoutManager createLinearLayoutManager(Context context) {
        // Horizontal list that never scrolls vertically, used for non-grid sections.
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,  false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    private RecyclerView.LayoutManager createGridLayoutManager(Context context, int columnCount) {
        // Grid that reports no scrolling in either direction.
        return new GridLayoutManager(context, columnCount) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildCount(int i) {
        // Every section has exactly one child: the row that holds its nested list.
        return 1;
    }

    @Override
    public long getChildId(int i, int i2) {
        // Each section's single child uses id 0.
        return 0L;
    }

    @Override
    public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup viewGroup, int i) {
        return createHeaderViewHolder(viewGroup, i);
    }

    /**
     * One section: its packs; its packId, which is also passed to setText as the header's string
     * resource; whether its child uses a grid; and the visible and expanded flags.
     */
    static class Section {
        int sectionId;
        List<Pack> items;
        int packId;
        boolean gridLayout;
        boolean visible;
        boolean expanded;

        Section(int sectionId, List<Pack> items, int packId, boolean gridLayout, boolean visible) {
            this.sectionId = sectionId;
            this.items = items;
            this.packId = packId;
            this.gridLayout = gridLayout;
            this.visible = visible;
        }

        void setVisible(boolean visible) {
            this.visible = visible;
        }

        boolean isVisible() {
            return visible;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        /**
         * Equality and hashCode cover only packId, gridLayout and items. sectionId, visible and
         * expanded are left out, so two sections with the same content compare equal even when
         * their ids differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Section section = (Section) obj;
            if (packId != section.packId) return false;
            if (gridLayout != section.gridLayout) return false;
            return items.equals(section.items);
        }

        @Override
        public int hashCode() {
            int result = items.hashCode();
            result = 31 * result + packId;
            result = 31 * result + (gridLayout ? 1 : 0);
            return result;
        }
    }

    public void addSection(int index, List<Pack> items, int packId, boolean gridLayout, boolean visible, boolean expanded) {
        // The copy is taken before the insert so the diff compares the list as it was with the
        // list as it is now. index must be between 0 and the current size, or add throws.
        List<Section> oldList = new ArrayList<>(sections);
        // nextSectionId only grows, so a removed section's id is never reused for the stable ids
        // returned from getGroupId(int).
        Section section = new Section(nextSectionId++, items, packId, gridLayout, visible);
        section.setExpanded(expanded);
        sections.add(index, section);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(oldList, sections));
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public void onBindGroupViewHolder(RecyclerView.ViewHolder viewHolder, int i, int i2) {
        bindHeader((SectionHeaderViewHolder) viewHolder, i, i2);
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder viewHolder, int i, int i2, int i3) {
        bindChild((SectionListViewHolder) viewHolder, i, i2, i3);
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder viewHolder, int i, int i2, int i3, List list) {
        bindChildPayload((SectionListViewHolder) viewHolder, i, i2, i3, list);
    }

    public void bindHeader(SectionHeaderViewHolder viewHolder, int i, int i2) {
        Section section = sections.get(i);

        // packId is used as a string resource id for the title, so it must name a string resource.
        viewHolder.titleView.setText(section.packId);
        int expandState = viewHolder.getExpandStateFlags();

        // highest bit: expand state was updated, bit 4: group is expanded
        if ((expandState & 0x80000000) != 0) {
            boolean isExpanded = (expandState & 4) != 0;
            // visible follows the header's expand state, and getItemPositions relies on it when
            // counting rows.
            section.setVisible(isExpanded);
            viewHolder.iconView.setImageResource(isExpanded ? R.drawable.change_button_up_selector : R.drawable.change_button_down_selector);
        }
    }

    public void bindChild(SectionListViewHolder viewHolder, int i, int i1, int i2) {
        Section section = sections.get(i);

        // This method adds exactly one decoration per bind, so removing an existing one first
        // stops a rebound row from stacking decorations.
        if (viewHolder.recyclerView.getItemDecorationCount() > 0)
            viewHolder.recyclerView.removeItemDecorationAt(0);

        if (section.gridLayout) {
            viewHolder.recyclerView.setLayoutManager(createGridLayoutManager(context, columnCount));
            viewHolder.recyclerView.addItemDecoration(gridDecoration);
        }
        else {
            viewHolder.recyclerView.setLayoutManager(createLinearLayoutManager(context));
            viewHolder.recyclerView.addItemDecoration(linearDecoration);
        }

        // A new adapter is created on every full bind, and with reverse false its tiles appear in
        // reverse list order. The context must implement SelectionListener here, and
        // View.OnClickListener for AddOnsAdapter's own cast.
        AddOnsAdapter addOnsAdapter = new AddOnsAdapter(context, section.items, (SelectionListener) context, false);
        // Grid sections use full-width tiles; linear sections get the fixed store width.
        addOnsAdapter.setFullWidth(section.gridLayout);

        if (section.expanded) {
            // Only expanded sections get an ad, carrying whatever payload is stored at bind time,
            // which may be null.
            addOnsAdapter.showAd(payload);
        }

        viewHolder.recyclerView.setAdapter(addOnsAdapter);
    }

    public void bindChildPayload(SectionListViewHolder viewHolder, int i, int i1, int i2, List<Object> payloads) {
        if (payloads.isEmpty()) {
            bindChild(viewHolder, i, i1, i2);
        }
        else {
            for (Object payload : payloads) {
                // The payload is laid out as {index in the section's list, pack value, progress}.
                // The nested adapter holds the list reversed, so the index is flipped: with 5
                // tiles and index 1, the update goes to position 5 - 1 - 1 = 3. It is sent as
                // Pair(pack value, progress), which AddOnsAdapter matches against that tile's
                // getSize.
                if (payload.getClass().isAssignableFrom(int[].class)) {
                    int[] data = (int[]) payload;
                    RecyclerView.Adapter adapter = viewHolder.recyclerView.getAdapter();
                    adapter.notifyItemChanged(adapter.getItemCount() - data[0] - 1, Pair.create(data[1], data[2]));
                }
            }
        }
    }

    public void setPayload(Object data) {
        payload = data;
    }

    public void setSectionItems(List<Pack> items, int packId) {
        setSectionItemsWithState(items, packId, false);
    }

    /**
     * Replaces the items and expanded flag of the first section with this packId, and does nothing
     * when no section matches. No change notification is sent, so the new items appear the next
     * time that child row is bound.
     */
    public void setSectionItemsWithState(List<Pack> items, int packId, boolean isExpanded) {
        Section section = findSection(packId);
        if (section != null) {
            section.items = items;
            section.expanded = isExpanded;
        }
    }

    public void addSectionWithOptions(List<Pack> items, int packId, boolean gridLayout, boolean visible, boolean expanded) {
        addSection(sections.size(), items, packId, gridLayout, visible, expanded);
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder viewHolder, int i, int i2, int i3, boolean b) {
        // Every header is allowed to expand or collapse.
        return canHandleHeaderDrag((SectionHeaderViewHolder) viewHolder, i, i2, i3, b);
    }

    public boolean canHandleHeaderDrag(SectionHeaderViewHolder viewHolder, int i, int i2, int i3, boolean b) {
        return true;
    }

    @Override
    public long getGroupId(int i) {
        // The stable id comes from sectionId, which stays the same when sections before it are
        // added or removed.
        return sections.get(i).sectionId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup viewGroup, int i) {
        return createChildViewHolder(viewGroup, i);
    }

    public boolean hasPayload() {
        return payload != null;
    }

    static class SectionHeaderViewHolder extends com.h6ah4i.android.widget.advrecyclerview.d.b {
        TextView titleView;
        ImageView iconView;

        SectionHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_view);
            iconView = (ImageView) itemView.findViewById(R.id.image_view);
        }
    }

    public static class SectionListViewHolder extends com.h6ah4i.android.widget.advrecyclerview.d.b {
        public RecyclerView recyclerView;

        SectionListViewHolder(View itemView) {
            super(itemView);
            // The item_list root must be a RecyclerView, because itemView is cast to one here.
            recyclerView = (RecyclerView) itemView;
        }
    }

    public SectionHeaderViewHolder createHeaderViewHolder(ViewGroup viewGroup, int i) {
        int layout = R.layout.item_text_left_icon_right;
        View itemView = View.inflate(context, layout, null);
        // Inflated without a parent, so these explicit params make the header fill the width and
        // wrap its height.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        return new SectionHeaderViewHolder(itemView);
    }

    public SectionListViewHolder createChildViewHolder(ViewGroup viewGroup, int i) {
        int layout = R.layout.item_list;
        View view = View.inflate(context, layout, null);

        return new SectionListViewHolder(view);
    }

    public void removeSection(int packId) {
        // Removes every section with this packId, not just the first, then diffs against the copy
        // taken before removal.
        List<Section> oldList = new ArrayList<>(sections);
        for (Iterator<Section> iterator = sections.iterator(); iterator.hasNext(); ) {
            Section section = iterator.next();
            if (section.packId == packId) {
                iterator.remove();
            }
        }

        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(oldList, sections));
        diff.dispatchUpdatesTo(this);
    }

    public boolean hasSection(int packId) {
        for (Section section : sections) {
            if (section.packId == packId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first section with this packId, or null when none matches.
     */
    public Section findSection(int packId) {
        for (Section section : sections) {
            if (section.packId == packId) {
                return section;
            }
        }

        return null;
    }

    /**
     * For each section holding a pack whose getSize equals packId, adds (row position, index
     * within section), taking only the first match in each section. Each section counts one row,
     * plus one more before its match when it is visible. With a visible section A and a hidden
     * section B holding the pack at index 3, A moves pos to 2 and B yields (2, 3).
     */
    public List<Pair<Integer, Integer>> getItemPositions(int packId) {
        positionPairs.clear();
        int pos = 0;

        for (Section section : sections) {
            if (section.isVisible()) {
                pos++;
            }

            int itemPos = 0;

            for (Pack p : section.items) {
                if (p.getSize() == packId) {
                    positionPairs.add(Pair.create(pos, itemPos));
                    break;
                }

                itemPos++;
            }

            pos++;
        }

        return positionPairs;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Clears the adapter of each nested list among the current children, so the nested
        // AddOnsAdapters are detached too and run their own ad cleanup. The loop bound is the
        // outer layout manager's item count, and missing children are skipped.
        for (int i = 0; i < recyclerView.getLayoutManager().getItemCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null) {
                RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(child);
                if (holder != null && holder instanceof SectionListViewHolder) {
                    ((SectionListViewHolder) holder).recyclerView.setAdapter(null);
                }
            }
        }
    }
}
