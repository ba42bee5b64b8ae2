/*
 * Shows and removes marker images for highlight records held in lists keyed by a class name, and
 * turns a tap on a marker into a tap on what it marks. For activities, attach's layout listener
 * creates or moves a marker ImageView inside a RelativeLayout container over a target found in a
 * guard view, and removes it when the guard is missing or hidden. For list items, showHighlight
 * and showPendingHighlight show or hide a marker view the caller supplies. Each marker carries its
 * record, key and position as view tags, which onClick reads back before dismissing the matching
 * records.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.resources.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HighlightManager implements View.OnClickListener {
    private static final HighlightManager INSTANCE = new HighlightManager();

    /**
     * Keyed by activity simple class name and read by attach; removeHighlight also dismisses from
     * here.
     */
    private Map<String, ArrayList<HighlightTag>> activityHighlights = new HashMap<>();
    /**
     * Keyed by the classname given to the show methods.
     */
    private Map<String, ArrayList<HighlightTag>> tagHighlights = new HashMap<>();
    private Map<String, ArrayList<HighlightTag>> layoutHighlights = new HashMap<>();

    private HighlightManager() {
    }

    /**
     * The generated id is stored on the tag, which is how updateHighlightPosition and attach find
     * this marker later. container must be a RelativeLayout. When it holds a stub_help view, the
     * marker goes one position before the end, so the last child still draws above it.
     */
    private View addHighlightView(Context context, View container, RelativeLayout.LayoutParams params, HighlightTag highlight, String key) {
        final int highlightId = IdGenerator.getInstance().nextId();
        highlight.setHighlightId(highlightId);
        final ImageView imageView = new ImageView(context);
        imageView.setId(highlightId);
        imageView.setTag(R.id.highlight_tag, highlight);
        imageView.setTag(R.id.highlight_tag_classname, key);
        imageView.setOnClickListener(this);
        imageView.setImageResource(R.drawable.ic_new_category);
        imageView.setLayoutParams(params);

        RelativeLayout layout = (RelativeLayout) container;
        final int last = layout.getChildCount() - (container.findViewById(R.id.stub_help) != null ? 1 : 0);
        layout.addView(imageView, last);

        return imageView;
    }

    public static HighlightManager getInstance() {
        return INSTANCE;
    }

    /**
     * With no marker yet, one is created with the target's size at translation 0, and a later pass
     * moves it. Otherwise it goes to the target's screen x and half the target's height above its
     * screen y: a target at (40, 300) that is 80 px tall gives (40, 260).
     */
    private void updateHighlightPosition(View parent, View targetView, HighlightTag tag, final String newKey) {
        int[] loc = new int[2];
        targetView.getLocationOnScreen(loc);

        View highlightView = parent.findViewById(tag.getHighlightId());
        if (highlightView == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(targetView.getWidth(), targetView.getHeight());
            Context context = parent.getContext();

            addHighlightView(context, parent, params, tag, newKey);
        } else {
            final int newX = loc[0];
            final int newY = loc[1] - targetView.getHeight() / 2;
            if (highlightView.getTranslationX() != newX || highlightView.getTranslationY() != newY) {
                highlightView.setTranslationX(newX);
                highlightView.setTranslationY(newY);
            }
        }
    }

    /**
     * Dismisses the first entry equal to highlight in each of the three lists under key. equals
     * compares fields, not identity, so an equal record in any of the lists is dismissed too.
     */
    private void removeHighlight(String key, HighlightTag highlight) {
        ArrayList<HighlightTag> highlights = tagHighlights.get(key);
        if (highlights != null) {
            for (HighlightTag tag : highlights) {
                if (tag.equals(highlight)) {
                    tag.dismiss();
                    break;
                }
            }
        }

        highlights = activityHighlights.get(key);
        if (highlights != null) {
            for (HighlightTag tag : highlights) {
                if (tag.equals(highlight)) {
                    tag.dismiss();
                    break;
                }
            }
        }

        highlights = layoutHighlights.get(key);
        if (highlights != null) {
            for (HighlightTag tag : highlights) {
                if (tag.equals(highlight)) {
                    tag.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * Each call adds a listener that runs on every global layout of the content view.
     */
    public void attach(final Activity activity) {
        final String key = activity.getClass().getSimpleName();
        final ArrayList<HighlightTag> ht = activityHighlights.get(key);
        if (ht == null)
            return;

        final View root = activity.findViewById(android.R.id.content);
        ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                for (final HighlightTag tag : ht) {
                    if (!tag.isPending())
                        continue;
                    final View guardView;
                    View container = activity.findViewById(tag.getContainerId());
                    if (container instanceof RelativeLayout) {
                        guardView = activity.findViewById(tag.getGuardId());
                        // A missing or hidden guard leaves no target to look up, so any marker
                        // this record owns is taken down.
                        boolean sharedContainer = guardView == null || guardView.getVisibility() != View.VISIBLE;
                        if (sharedContainer) {
                            View highlightView = container.findViewById(tag.getHighlightId());
                            // findViewById can return a non-ImageView with the same id deeper in
                            // the tree, so the direct children are scanned for the marker.
                            if (!(highlightView instanceof ImageView)) {
                                RelativeLayout relativeLayout = (RelativeLayout) container;
                                for (int i = relativeLayout.getChildCount() - 1; i >= 0; i--) {
                                    View child = relativeLayout.getChildAt(i);
                                    if (child != null && child.getId() == tag.getHighlightId()) {
                                        highlightView = child;
                                        break;
                                    }
                                }
                            }
                            // Removed only when it carries this same record; the id becomes -1, so
                            // a later pass with a visible guard builds a new marker.
                            if (highlightView != null && tag.equals((HighlightTag) highlightView.getTag(R.id.highlight_tag))) {
                                tag.setHighlightId(-1);
                                ((RelativeLayout) container).removeView(highlightView);
                            }
                            continue;
                        }

                        final View targetView = guardView.findViewById(tag.getTargetId());

                        // A target that is missing, selected or not yet measured gets no marker on
                        // this pass.
                        if (targetView != null && !targetView.isSelected() && targetView.getWidth() != 0) {
                            updateHighlightPosition(container, targetView, tag, key);
                        }
                    }
                }
            }
        });
    }

    public void showHighlightAt(View highlightView, String classname, final int targetId, int position) {
        showHighlight(highlightView, classname, targetId, 0, position);
    }

    /**
     * Takes the first pending, unflagged record for targetId, and the search stops there even when
     * its group does not fit. A record in group 3 requested with group 2 hides the view, while a
     * record in group 0 fits any group.
     */
    public void showHighlight(View highlightView, String classname, final int targetId, int group, int position) {
        HighlightTag tag = null;

        ArrayList<HighlightTag> highlights = tagHighlights.get(classname);
        if (highlights != null) {
            for (HighlightTag t : highlights) {
                if (t.getTargetId() == targetId && t.isPending() && !t.isFlagged()) {
                    if (t.getGroupId() == 0 || t.getGroupId() == group) {
                        tag = t;
                    }
                    break;
                }
            }
        }

        if (tag != null) {
            highlightView.setVisibility(View.VISIBLE);
            highlightView.setOnClickListener(this);
            highlightView.setTag(R.id.highlight_tag, tag);
            highlightView.setTag(R.id.highlight_tag_classname, classname);
            highlightView.setTag(R.id.highlight_tag_position, position);
        } else {
            highlightView.setVisibility(View.GONE);
        }
    }

    /**
     * Searches in the map's iteration order and returns true on the first target match, even if
     * that record was already dismissed.
     */
    public boolean removeHighlightById(final int id) {
        for (ArrayList<HighlightTag> para : tagHighlights.values()) {
            for (HighlightTag tag : para) {
                if (tag.getTargetId() == id) {
                    tag.dismiss();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Like showHighlight, but for flagged records and with no group check.
     */
    public void showPendingHighlight(View highlightView, String classname, int targetId, int position) {
        HighlightTag tag = null;

        ArrayList<HighlightTag> highlights = tagHighlights.get(classname);
        if (highlights != null) {
            for (HighlightTag t : highlights) {
                if (t.getTargetId() == targetId && t.isPending() && t.isFlagged()) {
                    tag = t;
                    break;
                }
            }
        }

        if (tag != null) {
            highlightView.setVisibility(View.VISIBLE);
            highlightView.setOnClickListener(this);
            highlightView.setTag(R.id.highlight_tag, tag);
            highlightView.setTag(R.id.highlight_tag_classname, classname);
            highlightView.setTag(R.id.highlight_tag_position, position);
        } else {
            highlightView.setVisibility(View.GONE);
        }
    }

    /**
     * A container id of 0 marks a list-item marker, whose click goes to the enclosing AdapterView
     * or RecyclerView at the stored position; any other marker is an overlay, which is removed and
     * its target clicked. If no list parent is found, or an overlay's parent is not a ViewGroup,
     * it returns before dismissing anything.
     */
    @Override
    public void onClick(View v) {
        final HighlightTag tag = (HighlightTag) v.getTag(R.id.highlight_tag);
        if (tag != null) {
            ViewParent parent = v.getParent();
            if (tag.getContainerId() == 0) {
                // walk up to the list that holds the highlighted item
                while (true) {
                    if (parent == null) {
                        return;
                    }
                    if (parent instanceof AdapterView) {
                        int position = (int) v.getTag(R.id.highlight_tag_position);
                        AdapterView adapterView = (AdapterView) parent;
                        // A fresh item view from the adapter is passed to performItemClick; the
                        // adapter must be a BaseAdapter for the refresh that follows.
                        View child = adapterView.getAdapter().getView(position, null, adapterView);
                        if (child != null) {
                            adapterView.performItemClick(child, position, child.getId());
                            ((BaseAdapter) adapterView.getAdapter()).notifyDataSetChanged();
                        }
                        break;
                    } else if (parent instanceof RecyclerView) {
                        int position = (int) v.getTag(R.id.highlight_tag_position);
                        RecyclerView recyclerView = (RecyclerView) parent;
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null && holder.itemView != null) {
                            boolean clicked = false;
                            if (holder.itemView instanceof ViewGroup) {
                                ViewGroup vg = (ViewGroup) holder.itemView;

                                // getChildAt gives null when there are fewer than two children,
                                // and performClick returns false when there is no listener; either
                                // way the whole item is clicked instead.
                                View candidate = vg.getChildAt(vg.getChildCount() - 2);
                                if (candidate != null) {
                                    clicked = candidate.performClick();
                                }
                            }
                            if (!clicked) {
                                holder.itemView.performClick();
                            }
                            recyclerView.getAdapter().notifyItemChanged(position);
                        }
                        break;
                    } else {
                        parent = parent.getParent();
                        continue;
                    }
                }
            } else {
                if (!(parent instanceof ViewGroup)) {
                    return;
                }
                ViewGroup vg = (ViewGroup) parent;
                vg.removeView(v);
                // The target must be a descendant of the marker's parent.
                vg.findViewById(tag.getTargetId()).performClick();
            }

            String key = (String) v.getTag(R.id.highlight_tag_classname);
            removeHighlight(key, tag);
        }
    }
}
