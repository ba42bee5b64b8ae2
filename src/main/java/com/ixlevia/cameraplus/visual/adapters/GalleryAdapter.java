/*
 * Feeds a list or grid of media thumbnails from a JSON array of file paths and loads each cell's
 * bitmap with Glide. Still images use a request keyed by the file's modification time, and videos
 * use a request that decodes one frame. Glide reports failures back to the adapter. The adapter
 * checks the path-to-position map filled in getView, drops a failing path once, and refreshes the
 * list on the main thread.
 */
package com.ixlevia.cameraplus.visual.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bestselfie.camerahd.filter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.ixlevia.cameraplus.visual.components.WeakValueSparseArray;
import com.ixlevia.photostudio.utils.ImageListStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class GalleryAdapter extends ArrayAdapter<Void> implements RequestListener<Bitmap> {
    /**
     * Bound to the looper of the thread that constructs the adapter; onLoadFailed posts its list
     * changes here.
     */
    private Handler mainHandler;
    private ArrayList<String> paths;
    private WeakValueSparseArray<ItemViewHolder> holders;
    /**
     * Maps each path bound in getView to the last position it was shown at. onLoadFailed acts only
     * on paths present here and removes them, so a path is dropped at most once per binding.
     */
    private HashMap<String, Integer> positions;
    private LayoutInflater inflater;
    private RequestOptions requestOptions;
    private RequestBuilder<Bitmap> fullSizeRequest;
    private RequestBuilder<Bitmap> thumbRequest;

    public GalleryAdapter(Activity activity, JSONArray paths) {
        super(activity, R.layout.item_gallery);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainHandler = new Handler();

        this.paths = new ArrayList<>();

        // Entries whose optString is empty are skipped, so the list can be shorter than the JSON
        // array, and positions follow the filtered list.
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.optString(i);
            if (!TextUtils.isEmpty(path)) {
                this.paths.add(path);
            }
        }

        holders = new WeakValueSparseArray<>();
        positions = new HashMap<>();

        // Shared options for still images: center crop, disk caching of the transformed result
        // only, and no fade, so a recycled cell switches image at once.
        requestOptions = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .dontAnimate();

        // Both builders register the adapter as listener, so failures of either kind reach
        // onLoadFailed.
        fullSizeRequest = Glide.with(activity)
                .asBitmap()
                .listener(this);

        // frame(0L) asks Glide's video decoder for the frame at time zero, which gives videos a
        // still thumbnail.
        thumbRequest = Glide.with(activity)
                .asBitmap()
                .apply(new RequestOptions().centerCrop().frame(0L).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .listener(this);
    }

    /**
     * Replaces the list with the array's non-empty entries, filtered as in the constructor, then
     * asks the view to rebind every cell.
     */
    public void setPaths(JSONArray paths) {
        this.paths.clear();

        for (int i = 0; i < paths.length(); i++) {
            String path = paths.optString(i);
            if (!TextUtils.isEmpty(path)) {
                this.paths.add(path);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * The model is the path String passed to load in getView, so model.toString() matches the keys
     * of positions.
     */
    @Override
    public boolean onLoadFailed(final GlideException e, final Object model, final Target<Bitmap> target, boolean isFirstResource) {
        // An item that cannot be loaded is dropped from the list
        if (positions.get(model.toString()) != null) {
            positions.remove(model.toString());

            // The list update and the refresh are posted to the main thread because views and
            // adapter notifications must only be touched there, and run together, so no layout
            // sees the shorter list before its notification.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    paths.remove(model.toString());
                    Glide.with(getContext()).clear(target);
                    notifyDataSetChanged();
                }
            });
        }

        // Returning false lets Glide go on to notify the target as usual.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false leaves Glide to set the bitmap on the ImageView target itself.
        return false;
    }

    @Override
    public int getCount() {
        return paths != null ? paths.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when a failed path is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so root layout params from the XML are not applied.
            convertView = inflater.inflate(R.layout.item_gallery, null);
        }

        ItemViewHolder itemViewHolder = ItemViewHolder.fromView(convertView);

        String path = paths.get(position);

        // The path is kept under its own tag key, apart from the holder stored in the plain tag.
        convertView.setTag(R.id.path, path);

        boolean isVideo = ImageListStorage.isVideoPath(path);

        // Images get a MediaStoreSignature built from the file's last-modified time, so an edited
        // file gets a new cache key; for a missing file lastModified returns 0. Videos use the
        // frame-zero builder with no signature.
        RequestBuilder<Bitmap> request = isVideo ? thumbRequest.load(path) : fullSizeRequest
                .load(path)
                .apply(requestOptions.signature(new MediaStoreSignature("", new File(path).lastModified(), 0)));

        // into replaces any request still pending on this recycled ImageView.
        request.into(itemViewHolder.image);

        // Set on every bind because a recycled cell keeps the previous item's visibility.
        itemViewHolder.videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

        // Lets onLoadFailed recognise the path; a later bind of the same path overwrites the
        // stored position.
        positions.put(path, position);

        holders.put(itemViewHolder, position);

        return convertView;
    }

    /**
     * Caches the two child views in the row's tag, so findViewById runs once per inflated row.
     */
    private static class ItemViewHolder {
        ImageView image;
        View videoIcon;

        static ItemViewHolder fromView(View view) {
            ItemViewHolder res;

            if (view.getTag() == null) {
                res = new ItemViewHolder();

                res.image = (ImageView) view.findViewById(R.id.gallery_item_image);
                res.videoIcon = view.findViewById(R.id.video_icon);

                view.setTag(res);
            } else {
                res = (ItemViewHolder) view.getTag();
            }

            return res;
        }
    }
}
