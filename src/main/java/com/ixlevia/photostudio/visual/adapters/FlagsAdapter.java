/*
 * Shows a fixed row of seven language flags and highlights the one at the selected index. The
 * constructor builds the list and picks the first selection by matching a cached language code
 * against each entry. Binding stores each row's position and code as view tags and points clicks
 * back at the adapter. A click passes the position to the registered listener through its
 * long-click callback. setSelectedIndex rebinds every row so the highlight moves.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;

import java.util.ArrayList;
import java.util.List;

public class FlagsAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Each entry pairs a flag drawable with its two-letter language code; the order of the adds
     * fixes each flag's list position.
     */
    private List<Pair<Integer, String>> flags;
    private int selectedColor;
    private int selectedIndex;
    private RecyclerItemLongClickListener listener;

    public FlagsAdapter() {
        selectedColor = ServiceLocator.getContext().getResources().getColor(R.color.flag_selection_color);
        flags = new ArrayList<>();
        flags.add(new Pair<>(R.drawable.ic_lang_en, "en"));
        flags.add(new Pair<>(R.drawable.ic_lang_de, "de"));
        flags.add(new Pair<>(R.drawable.ic_lang_es, "es"));
        flags.add(new Pair<>(R.drawable.ic_lang_fr, "fr"));
        flags.add(new Pair<>(R.drawable.ic_lang_it, "it"));
        flags.add(new Pair<>(R.drawable.ic_lang_pt, "pt"));
        flags.add(new Pair<>(R.drawable.ic_lang_ru, "ru"));

        String lang = ServiceLocator.getResourceLoader().getCached("STICKER_LANG2");
        // If the cached code matches no entry, selectedIndex keeps its default of 0, so the first
        // flag (en) is highlighted.
        int index = 0;
        for (Pair<Integer, String> item : flags) {
            if (lang.equals(item.second)) {
                selectedIndex = index;
                break;
            }

            index++;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public FlagHolder createHolder(ViewGroup parent, int viewType) {
        View v = View.inflate(parent.getContext(), R.layout.item_image, null);
        return new FlagHolder(v);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Rebinds every row because both the previously highlighted row and the new one need a new
        // background.
        notifyDataSetChanged();
    }

    public void bindHolder(FlagHolder holder, int position) {
        Pair<Integer, String> flag = flags.get(position);
        // The plain tag holds the position that onClick reads back; the keyed tag holds the
        // language code.
        holder.itemView.setTag(position);
        holder.itemView.setTag(R.id.custom_tag, flag.second);
        holder.itemView.setOnClickListener(this);
        holder.flagImage.setVisibility(View.VISIBLE);
        holder.flagImage.setImageResource(flag.first);
        holder.flagImage.setId(position);

        if (position == selectedIndex) {
            holder.flagImage.setBackgroundColor(selectedColor);
        } else {
            // 0 is a fully transparent color, which clears a highlight left on a recycled holder.
            holder.flagImage.setBackgroundColor(0);
        }
    }

    public void setClickListener(RecyclerItemLongClickListener clickListener) {
        this.listener = clickListener;
    }

    @Override
    public int getItemCount() {
        return flags.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FlagHolder) holder, position);
    }

    @Override
    public void onClick(View v) {
        // The tag is the position stored by bindHolder; the click is reported through the
        // listener's long-click callback.
        Integer position = (Integer) v.getTag();
        if (listener != null) {
            listener.onItemLongClick(this, v, position, v.getId());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class FlagHolder extends RecyclerView.ViewHolder {
        ImageView flagImage;

        FlagHolder(View v) {
            super(v);
            flagImage = (ImageView) v.findViewById(R.id.image_view);
        }
    }
}
