/*
 * Lays out the font picker grid. The constructor takes the caller's font vector and puts non-font
 * rows in front: a back row when add-ons are hidden, otherwise a favorites row and one row per
 * downloading pack. When some packs are unavailable, it pads the count with blank spacer cells at
 * the end. Binding shows an image for those special rows or the placeholder text in each font's
 * typeface, and highlights rows matching selectedPosition or selectedAddonId. Clicking a real font
 * stores its id under TEXT_EDITOR_FONT_ID, the key the constructor reads when no font id is
 * passed.
 */
package com.ixlevia.photostudio.visual.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.Pack;

import java.util.Vector;

public class FontAdapter extends BaseGridAdapter {
    private Vector<CustomFont> fonts;
    private boolean showAddons;
    private String placeholderText;
    private int selectedAddonId = -1;

    private AbsListView.LayoutParams itemLayoutParams;
    private int accentColor;
    private boolean hasSpacers;
    private int spacerCount;
    private int itemCount;

    public FontAdapter(Context c, String fontText, Vector<CustomFont> addonItems, int selectedFontId, boolean showAddons) {
        super(c);
        // The caller's vector is kept by reference, so the rows inserted below also appear in the
        // caller's collection.
        this.fonts = addonItems;
        this.showAddons = showAddons;

        // An empty fontText falls back to the localized R.string.font, so every font row has some
        // text to draw.
        if (fontText.length() == 0) {
            placeholderText = c.getResources().getString(R.string.font);   
        } else {
            placeholderText = fontText;
        }

        final int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.font_list_item_height);
        itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        // selectedPosition holds a font id here, not an index, because bindFontItem and
        // updateSelection compare it with item ids. A 0 argument means no font was passed, so the
        // id last stored by onClick is used, or 0 if there is none.
        selectedPosition = selectedFontId == 0 ? ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FONT_ID") : selectedFontId;

        if (showAddons) {
            int[] addonIds = ServiceLocator.getStoreRegistry().getCategoryIds(8);
            hasSpacers = ServiceLocator.getStoreRegistry().hasUnavailablePacks(addonIds);

            // Each downloading pack is inserted at index 0, so these rows end up ahead of the
            // fonts in reverse order of addonIds. The pack id goes into the variant, which
            // bindFontItem later passes to getPackUri.
            for (int id : addonIds) {
                Pack pack = ServiceLocator.getStoreRegistry().getPack(id);
                if (pack != null && pack.isDownloading()) {
                    fonts.add(0, new CustomFont(null, R.id.addon_installed, id));
                }
            }

            if (ServiceLocator.getStartup().isLoaded()) {
                // This is inserted after the pack rows, also at index 0, so the favorites row
                // comes first when present.
                fonts.add(0, new CustomFont(null, R.id.more_favorite, 0));
            }

            selectedAddonId = ServiceLocator.getStartup().getFontCountByCategory(selectedFontId);
            // Mapping 0 to -1 keeps rows built with variant 0, such as the favorites row, from
            // matching the add-on selection.
            if (selectedAddonId == 0) {
                selectedAddonId = -1;
            }
        } else {
            fonts.add(0, new CustomFont(null, R.id.back_button, 0));
        }

        itemCount = fonts.size();

        if (hasSpacers) {
            int columnsCount;

            if (ServiceLocator.isTabletLandscape()) {
                columnsCount = 4;
            } else if (ServiceLocator.isLandscape()) {
                columnsCount = 3;
            } else {
                columnsCount = 2;
            }

            // The spacer count comes from the leftover of the last grid row. For example, 5 rows
            // in 2 columns leave 1, giving 2-1+1 = 2 spacers and 7 cells. 6 rows in 3 columns
            // leave 0, giving 2 spacers and 8 cells.
            spacerCount = itemCount % columnsCount;

            if (spacerCount == 0) {
                spacerCount = columnsCount - 1;
            } else {
                spacerCount = columnsCount - spacerCount + 1;
            }

            itemCount += spacerCount;
        }

        accentColor = context.getResources().getColor(R.color.libColorAccent);
    }

    @Override
    public int getPositionOf(int fontId) {
        // Returns the index of the first row with that item id. An unknown id yields 0, which is a
        // real row, unlike the -1 from getSelectedPosition.
        int i = 0;
        for (CustomFont font : fonts) {
            if (font.getItemId() == fontId) {
                return i;
            }
            i++;
        }
        return 0;
    }

    static class FontViewHolder extends RecyclerView.ViewHolder {
        ImageView preview;
        TextView fontName;
        View selector;

        FontViewHolder(View v) {
            super(v);
            fontName = (TextView) v.findViewById(R.id.font_name);
            preview = (ImageView) v.findViewById(R.id.image_view_item);
            selector = v.findViewById(R.id.selector_view);
        }
    }

    /**
     * View type 0 is a blank view with the fixed row height, so spacer cells take up a row's space
     * without inflating the item layout.
     */
    public FontViewHolder createFontViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View emptyLayout = new View(context);
            emptyLayout.setId(R.id.empty_layout);
            emptyLayout.setLayoutParams(itemLayoutParams);
            return new FontViewHolder(emptyLayout);
        } else {
            return new FontViewHolder(LayoutInflater.from(context).inflate(R.layout.text_font_list_item, parent, false));
        }
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int pos) {
        // Rebinds only the selection highlight and leaves the text and images as they are.
        updateSelection((FontViewHolder) holder, pos);
    }

    public void bindFontItem(FontViewHolder h, int pos) {
        // Spacer cells carry no data, and returning early keeps fonts.get from reading past the
        // end of the vector.
        if (getItemViewType(pos) == 0) {
            return;
        }

        CustomFont font = fonts.get(pos);
        int id = font.getItemId();

        // The view id becomes the row's item id, which onClick reads to decide whether to save it.
        // The tag holds the position and custom_tag holds the variant.
        h.itemView.setId(id);
        h.itemView.setTag(pos);
        h.itemView.setTag(R.id.custom_tag, font.getVariant());
        h.itemView.setOnClickListener(this);

        // set name for font
        if (id == R.id.back_button) {
            h.fontName.setVisibility(View.GONE);
            h.preview.setVisibility(View.VISIBLE);
            h.preview.setScaleType(ImageView.ScaleType.CENTER);
            h.preview.setImageResource(R.drawable.lib_ic_back);
        } else if (id == R.id.more_favorite) {
            h.fontName.setVisibility(View.GONE);
            h.preview.setVisibility(View.VISIBLE);
            h.preview.setImageResource(R.drawable.gr0);
        } else if (id == R.id.addon_installed) {
            h.fontName.setVisibility(View.GONE);
            h.preview.setVisibility(View.VISIBLE);
            h.preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Add-on rows show the pack's image, which Glide loads and center-crops from the URI
            // the store registry gives for the pack id in the variant.
            Glide.with(context).load(ServiceLocator.getStoreRegistry().getPackUri(font.getVariant())).apply(new RequestOptions().centerCrop()).into(h.preview);
        } else {
            h.fontName.setVisibility(View.VISIBLE);
            h.preview.setVisibility(View.GONE);
            h.fontName.setTypeface(font.getTypeface());
            h.fontName.setTextColor(accentColor);
            // Every real font row shows the same placeholder text; only the typeface differs.
            h.fontName.setText(placeholderText);
        }

        h.selector.setBackgroundResource(R.drawable.bg_selector);
        h.selector.setSelected(id == selectedPosition || font.getVariant() == selectedAddonId);
    }

    @Override
    public void refreshIfNeeded() {
        boolean isFavoriteFontsDownloadStepPresent = false;
        for (CustomFont s : fonts) {
            if (s.getItemId() == R.id.more_favorite) {
                isFavoriteFontsDownloadStepPresent = true;
                break;
            }
        }
        
        // A refresh happens only when there is no favorites row among the rows.
        if (!isFavoriteFontsDownloadStepPresent) {
            notifyDataSetChanged();
        }
    }

    public void selectFont(int fontId) {
        if (showAddons) {
            // Uses the same lookup and 0 to -1 mapping as the constructor, so the add-on highlight
            // follows the newly chosen font.
            selectedAddonId = ServiceLocator.getStartup().getFontCountByCategory(fontId);
            if (selectedAddonId == 0) {
                selectedAddonId = -1;
            } 
        }
        setSelectedIndex(fontId);
    }

    public void updateSelection(FontViewHolder holder, int pos) {
        CustomFont font = fonts.get(pos);
        int id = font.getItemId();
        holder.selector.setSelected(id == selectedPosition || font.getVariant() == selectedAddonId);
    }

    public int getSelectedAddonId() {
        return selectedAddonId;
    }

    public int getSelectedPosition() {
        // Unlike getPositionOf, a missing id gives -1 here.
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).getItemId() == selectedPosition) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public int getItemViewType(int pos) {
        // The last spacerCount positions are spacers only when hasSpacers is set; otherwise every
        // position is a font row of type 1.
        return pos >= getItemCount() - spacerCount && hasSpacers ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindFontItem((FontViewHolder) holder, pos);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back, favorites and addon rows are not fonts, so clicking them does not overwrite
        // the saved font id.
        if (id != R.id.back_button && id != R.id.addon_installed && id != R.id.more_favorite) {
            // The id is stored as a string, and the constructor reads it back through
            // getIntOrZero.
            ServiceLocator.getResourceLoader().putString("TEXT_EDITOR_FONT_ID", String.valueOf(id));
        }
        super.onClick(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFontViewHolder(parent, viewType);
    }
}
