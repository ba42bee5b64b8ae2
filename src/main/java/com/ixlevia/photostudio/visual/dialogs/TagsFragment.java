/*
 * Lists pack tags in a TagLayout and opens TagPackagesActivity for the tapped tag. onCreate loads
 * tag names from PackRegistry and, when the host intent has FROM_STICKERS set, drops each tag that
 * has no pack in the registry's type-4 list. onCreateView then lays those tags out, so onCreate
 * must have run first.
 */
package com.ixlevia.photostudio.visual.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.PackRegistry;
import com.ixlevia.photostudio.visual.activities.TagPackagesActivity;
import com.ixlevia.photostudio.visual.components.TagLayout;
import com.ixlevia.res.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TagsFragment extends Fragment implements TagLayout.TagClickListener {
    private TagLayout tagLayout;
    private List<String> tags;
    private long lastClickTime;
    private boolean showContinueActions;

    public static TagsFragment newInstance(boolean showPackContinueActions) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("SHOW_PACK_CONTINUE_ACTIONS", showPackContinueActions);
        TagsFragment fragment = new TagsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onTagClick(String tag) {
        // Taps within 400 ms of the last accepted tap are ignored. For example, after an accepted
        // tap at 1000, a tap at 1300 is dropped and one at 1450 is accepted.
        if (System.currentTimeMillis() - lastClickTime < 400) {
            return;
        }

        lastClickTime = System.currentTimeMillis();

        HashMap<String, String> params = new HashMap<>();
        params.put("name", tag);
        ServiceLocator.logEvent("Open tag", params);

        // The host's extras are added after the tag and flag, so any host extra with the same key
        // overrides them.
        Intent intent = new Intent(getContext(), TagPackagesActivity.class);
        intent.putExtra("TAG_NAME", tag);
        intent.putExtra("SHOW_PACK_CONTINUE_ACTIONS", showContinueActions);
        if (getActivity() != null) {
            Intent oldIntent = getActivity().getIntent();
            if (oldIntent.getExtras() != null) {
                intent.putExtras(oldIntent.getExtras());
            }
        }
        startActivityForResult(intent, 0);
    }

    /**
     * Needs onCreateView to have run first, because tagLayout is null before then.
     */
    public void selectTag(String tag) {
        tagLayout.layoutTags(tag, tags);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tags = PackRegistry.getInstance().getNames();
        Activity activity = getActivity();
        if (activity != null && activity.getIntent().getBooleanExtra("FROM_STICKERS", false)) {
            Iterator<String> iterator = tags.iterator();
            while (iterator.hasNext()) {
                String tag = iterator.next();
                // Keeps only the tag's packs that also appear in the type-4 list. A tag left with
                // no packs is removed from the list in place.
                List<?> tagPacks = ServiceLocator.getStoreRegistry().getPacksByIdList(PackRegistry.getInstance().getPackIndexes(tag));
                List<?> allTypePacks = ServiceLocator.getStoreRegistry().getPackList(4);
                Iterator<?> itIdx = tagPacks.iterator();
                while (itIdx.hasNext()) {
                    if (!allTypePacks.contains(itIdx.next())) {
                        itIdx.remove();
                    }
                }

                if (tagPacks.isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, the continue actions stay off.
        showContinueActions = getArguments() != null && getArguments().getBoolean("SHOW_PACK_CONTINUE_ACTIONS");
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.all_tags_fragment, null);
        tagLayout = new TagLayout(getContext());
        tagLayout.layoutTagsWhenReady(tags);
        tagLayout.setTagClickListener(this);
        layout.addView(tagLayout);
        return layout;
    }
}
