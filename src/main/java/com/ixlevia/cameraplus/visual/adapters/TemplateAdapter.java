/*
 * Shows template ids in a RecyclerView with one selectable template. The selected id is persisted
 * in the resource loader under TEMPLATE_UNIQUE_ID and restored on construction. Each row's edit
 * and remove buttons depend on the template cookie store, and its image comes from the template
 * thumbnail loader. A tap on a row or its buttons selects that row and is forwarded to the hosting
 * context if it implements the long-click listener. List swaps are dispatched through DiffUtil.
 */
package com.ixlevia.cameraplus.visual.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.cameraplus.utils.TemplateThumbnailLoader;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.ListDiffCallback;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;

import java.util.List;
import java.util.UUID;

public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<UUID> templates;
    private RecyclerItemLongClickListener listener;
    private UUID selectedId;

    /**
     * The saved id is restored only when it parses as a UUID and the cookie store still has a
     * cookie for it. A malformed string makes UUID.fromString throw IllegalArgumentException, and
     * the key is deleted.
     */
    public TemplateAdapter(Context context, List<UUID> templates) {
        this.templates = templates;

        // The listener is the context itself when it implements the interface; otherwise taps are
        // ignored.
        if (context instanceof RecyclerItemLongClickListener) {
            listener = (RecyclerItemLongClickListener) context;
        }

        try {
            if (ServiceLocator.getResourceLoader().contains("TEMPLATE_UNIQUE_ID")) {
                UUID id = UUID.fromString(ServiceLocator.getResourceLoader().getCached("TEMPLATE_UNIQUE_ID"));

                if (TemplateCookieStore.getInstance().getCookie(id) != null) {
                    selectedId = id;
                }
            }
        } catch (IllegalArgumentException e) {
            ServiceLocator.getResourceLoader().remove("TEMPLATE_UNIQUE_ID");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_template, null);
        // View.inflate with a null parent leaves the root without layout params, so full width and
        // content height are set here.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TemplateViewHolder(view);
    }

    private void bindHolder(TemplateViewHolder holder, int position) {
        UUID id = templates.get(position);
        holder.selectionView.setSelected(selectedId != null && id.equals(selectedId));

        TemplateCookie cookie = TemplateCookieStore.getInstance().getCookie(id);
        // Without a cookie both buttons are hidden. With one, edit shows, and remove shows only
        // when containsId reports false.
        if (cookie == null) {
            holder.editButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(TemplateCookieStore.getInstance().containsId(id) ? View.GONE : View.VISIBLE);
        }

        TemplateThumbnailLoader.getInstance().showThumbnail(holder.image, id);
    }

    public void setTemplates(List<UUID> templates) {
        // The diff needs both the old and the new list, so the field is replaced only after the
        // updates are dispatched.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(this.templates, templates));

        diffResult.dispatchUpdatesTo(this);

        this.templates = templates;
    }

    public void setSelected(UUID id) {
        // Both positions are found before selectedId changes, so the old row can be redrawn
        // without its mark. Example: with [A, B, C], A selected and setSelected(C), rows 2 and 0
        // are rebound.
        int position = indexOf(id);
        int previousPosition = indexOf(selectedId);

        selectedId = id;

        // indexOf gives -1 only for a null id, so these checks skip a row only when the new or the
        // old selection is null.
        if (position > -1) {
            notifyItemChanged(position);
        }

        if (previousPosition > -1) {
            notifyItemChanged(previousPosition);
        }

        // Persisting null deletes the key, so the constructor finds no saved selection next time.
        if (id == null) {
            ServiceLocator.getResourceLoader().remove("TEMPLATE_UNIQUE_ID");
        } else {
            ServiceLocator.getResourceLoader().putString("TEMPLATE_UNIQUE_ID", id.toString());
        }
    }

    /**
     * Linear scan using equals. A null id returns -1, and an id not in the list returns the list
     * size, for example 3 for three items.
     */
    public int indexOf(UUID id) {
        if (id == null) {
            return -1;
        }

        int index = 0;

        for (UUID item : templates) {
            if (item.equals(id)) {
                break;
            }

            index++;
        }

        return index;
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TemplateViewHolder) holder, position);
    }

    class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;

        ImageView selectionView;

        View editButton;

        View removeButton;

        TemplateViewHolder(View view) {
            super(view);

            editButton = view.findViewById(R.id.edit_btn);
            removeButton = view.findViewById(R.id.remove_btn);
            image = (ImageView) view.findViewById(R.id.image_view);
            selectionView = (ImageView) view.findViewById(R.id.selection_view);

            // Layout is pinned left-to-right on API 17 and up, where setLayoutDirection exists, so
            // the buttons keep their places in right-to-left locales.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

            itemView.setOnClickListener(this);
            editButton.setOnClickListener(this);
            removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder is not bound to a current item, such as during removal,
            // so the tap is dropped.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                int position = getAdapterPosition();

                // Selection is updated before the listener runs. The clicked view's id tells the
                // listener whether the row, edit or remove was tapped.
                setSelected(templates.get(position));

                listener.onItemLongClick(TemplateAdapter.this, view, position, view.getId());
            }
        }
    }
}
