/*
 * Shows a panel where the user picks a countdown timer, a picture format and a collage template
 * from a five-column grid. Both option rows are built in onCreateView with one inflated child per
 * enum constant. They are then bound by ordinal, so the child order must match the enum order. A
 * chosen timer goes to preferences on click, while a chosen format lives in the pictureFormat
 * field and only reaches preferences when a template is tapped. The grid adapter reads
 * pictureFormat on every call, so changing the field and notifying the adapter swaps the template
 * list.
 */
package com.ixlevia.cameraplus.visual.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.adx.custom.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.PhotoEditorControls;

import java.text.DecimalFormat;

public class CollageFragment extends RotatableFragment {
    /**
     * Format whose templates the grid currently lists. It is loaded from preferences in
     * onCreateView before the format row is bound, and it can differ from the saved format until a
     * template is tapped.
     */
    private PictureFormat pictureFormat;

    /**
     * Each constant pairs a label resource with its template array, and its ordinal is the value
     * written under PICTURE_FORMAT.
     */
    public enum PictureFormat {
        _9_16(com.bestselfie.camerahd.filter.R.string._9_16, CollageTemplateSelector.RATIO_9_16_TEMPLATES), _4_3(com.bestselfie.camerahd.filter.R.string._4_3, CollageTemplateSelector.RATIO_3_4_TEMPLATES), _1_1(com.bestselfie.camerahd.filter.R.string._1_1, CollageTemplateSelector.SQUARE_TEMPLATES);
        private int textId;
        private CollageTemplate[] collageTemplates;

        PictureFormat(int textResId, CollageTemplate[] collageTemplates) {
            textId = textResId;
            this.collageTemplates = collageTemplates;
        }

        public static PictureFormat fromSettings() {
            int formatNumber = CameraApplication.getInstance().getPreferences().getIntOrZero("PICTURE_FORMAT");
            // Indexes the constants by the saved int, so a stored value outside 0..2 throws
            // ArrayIndexOutOfBoundsException.
            return PictureFormat.values()[formatNumber];
        }

        public int getTextId() {
            return textId;
        }

        public CollageTemplate[] getCollageTemplates() {
            return collageTemplates;
        }
    }

    public enum TimerItem {
        MANUAL(com.bestselfie.camerahd.filter.R.string.manual),
        _1_S(com.bestselfie.camerahd.filter.R.string.number_seconds, 0.5f), _5_S(com.bestselfie.camerahd.filter.R.string.number_seconds, 1f),
        _10_S(com.bestselfie.camerahd.filter.R.string.number_seconds, 2f), _15_S(com.bestselfie.camerahd.filter.R.string.number_seconds, 3f);
        private int textId;
        /**
         * Stays 0f for MANUAL, which uses the one-argument constructor, and isManual relies on
         * that zero.
         */
        private float seconds;

        TimerItem(int textId) {
            this.textId = textId;
        }

        TimerItem(int textId, float seconds) {
            this.textId = textId;
            this.seconds = seconds;
        }

        public boolean isManual() {
            return seconds == 0;
        }

        public float getSeconds() {
            return seconds;
        }

        public int getTextId() {
            return textId;
        }
    }

    /**
     * Re-applies text, colour and click listener to each timer child, matched by ordinal, so the
     * container must already hold one TextView per constant. Calling it again after a click is how
     * the selection colour moves, and each listener is replaced on the same views.
     */
    private void bindTimerItems(final LayoutInflater inflater, final ViewGroup timersContainer) {
        int selectedTimerNumber = CameraApplication.getInstance().getPreferences().getIntOrZero("COLLAGE_TIMER");
        for (final TimerItem item : TimerItem.values()) {
            TextView v = (TextView) timersContainer.getChildAt(item.ordinal());
            // Only the manual entry is passed to tagRotationView.
            if (item.isManual()) {
                this.tagRotationView(v);
            }
            // Timed labels fill a number into the string resource. Values below one second keep
            // one decimal, so 0.5f gives "0.5", while 2f gives "2".
            v.setText(item.isManual() ? getResources().getString(item.getTextId()) :
                getResources().getString(item.getTextId(), new DecimalFormat(item.getSeconds() < 1f ? "##0.0" : "##0").format(item.getSeconds())));
            v.setTextColor(getResources().getColor(item.ordinal() == selectedTimerNumber ? R.color.accent : android.R.color.white));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the ordinal, then rebinds so the accent moves to this item.
                    CameraApplication.getInstance().getPreferences().putLong("COLLAGE_TIMER", item.ordinal());
                    bindTimerItems(inflater, timersContainer);
                }
            });
        }
    }

    /**
     * pictureFormat must already be non-null, since every child's colour is compared against it.
     */
    private void bindPictureFormats(final LayoutInflater inflater, final ViewGroup pictureFormatContainer) {
        for (final PictureFormat format : PictureFormat.values()) {
            TextView v = (TextView) pictureFormatContainer.getChildAt(format.ordinal());
            v.setText(getResources().getString(format.getTextId()));
            v.setTextColor(getResources().getColor(format.ordinal() == pictureFormat.ordinal() ? R.color.accent : android.R.color.white));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changes only the in-memory format; preferences are untouched until a
                    // template is picked in the grid.
                    pictureFormat = format;
                    // Rebinding recolours the row, and the adapter refresh that follows makes the
                    // grid list the new format's templates.
                    bindPictureFormats(inflater, pictureFormatContainer);
                    ((BaseAdapter) ((GridView) getView().findViewById(com.bestselfie.camerahd.filter.R.id.collages_grid)).getAdapter()).notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // applyDefaultScale is inherited from RotatableFragment and is also rerun on every grid
        // layout change set up in onCreateView.
        applyDefaultScale();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_collage, container, false);
        final LinearLayout timersContainer = rootView.findViewById(com.bestselfie.camerahd.filter.R.id.collage_timers_container);
        // One option view per enum constant, added in ordinal order so the bind methods can
        // address them with getChildAt.
        for (TimerItem item : TimerItem.values()) {
            View child = inflater.inflate(R.layout.item_collage_option, timersContainer, false);
            timersContainer.addView(child);
        }
        final LinearLayout pictureFormatContainer = rootView.findViewById(com.bestselfie.camerahd.filter.R.id.picture_format_container);
        for (PictureFormat format : PictureFormat.values()) {
            View child = inflater.inflate(R.layout.item_collage_option, timersContainer, false);
            pictureFormatContainer.addView(child);
        }
        bindTimerItems(inflater, timersContainer);
        // Must be read before bindPictureFormats, which compares every child against this field.
        pictureFormat = PictureFormat.fromSettings();
        bindPictureFormats(inflater, pictureFormatContainer);
        final GridView grid = rootView.findViewById(com.bestselfie.camerahd.filter.R.id.collages_grid);
        grid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                applyDefaultScale();
            }
        });
        // Spreads five template cells across the shorter screen side. With w 1080 and p 160, s =
        // (1080 - 800) / 5 = 56 pixels between columns.
        int w = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int p = getResources().getDimensionPixelSize(R.dimen.collage_template_size);
        int n = 5;
        int s = (w - p * n) / n;
        grid.setNumColumns(n);
        grid.setColumnWidth(p);
        grid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.collage_grid_spacing));
        grid.setHorizontalSpacing(s);
        grid.setAdapter(new CollageTemplateAdapter());
        // Scrolls to the position getMode returns; the adapter and the click handler also treat
        // that value as the selected template index.
        grid.smoothScrollToPosition(((PhotoEditorControls) getActivity()).getMode());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the saved format before overwriting it, so the check below can tell
                // whether the format changed.
                PictureFormat oldPictureFormat = PictureFormat.fromSettings();
                CameraApplication.getInstance().getPreferences().putLong("PICTURE_FORMAT", pictureFormat.ordinal());
                // Tapping the template that is already active in an unchanged format calls
                // finish2, and any other tap passes the position to setOpacity.
                if (((PhotoEditorControls)getActivity()).getMode() == position && pictureFormat == oldPictureFormat) {
                    if (((PhotoEditorControls)getActivity()).getMode() == position && pictureFormat == oldPictureFormat) {
                        ((PhotoEditorControls) getActivity()).finish2();
                    }
                } else {
                    ((PhotoEditorControls) getActivity()).setOpacity(position);
                }
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            }
        });
        return rootView;
    }

    /**
     * Reads pictureFormat on every call, so its count and items follow the format row without a
     * new adapter being set.
     */
    private class CollageTemplateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pictureFormat.getCollageTemplates().length;
        }

        @Override
        public Object getItem(int i) {
            return pictureFormat.getCollageTemplates()[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup) {
            CollageTemplate item = (CollageTemplate) getItem(i);
            if (v == null) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_collage_template, viewGroup, false);
            }
            ViewHolder holder = ViewHolder.from(v);
            // Highlights a cell only when the shown format equals the saved one and its position
            // equals getMode, so browsing another format highlights nothing.
            holder.collageView.setCollage(item, pictureFormat == PictureFormat.fromSettings() && ((PhotoEditorControls)getActivity()).getMode() == i);
            return v;
        }
    }

    /**
     * Caches the CollageView lookup in the recycled view's tag, so findViewById runs once per
     * inflated cell.
     */
    static class ViewHolder {
        CollageView collageView;

        static ViewHolder from(View v) {
            ViewHolder holder;
            if (v.getTag() == null) {
                holder = new ViewHolder();
                holder.collageView = (CollageView) v.findViewById(com.bestselfie.camerahd.filter.R.id.collage_view);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            return holder;
        }
    }
}
