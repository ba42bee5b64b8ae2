/*
 * A store tile that shows one pack's preview, its name and its download progress. setPack binds
 * the tile to a pack id and loads the preview with Glide. It also restores the download flag and
 * percent from a static table shared by every tile, so a reused tile picks up a download that
 * another tile showed. setProgress and setDownloadingState feed in new values. Each invalidate
 * runs updateViews, which picks the download, downloading-with-progress or installed look. Table
 * entries are written while progress arrives and dropped once the tile counts as installed or
 * removeDownloadState is called.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.LoadingImageBackground;

import java.util.Hashtable;

public class CustomAddOnElementView extends FrameLayout implements PackItemView {
    private ImageView previewImage;
    private PackProgressView progressView;
    private Pack pack;
    private int packId = -1;
    private int percent = 0;
    private boolean downloading;
    private boolean initialized;
    private boolean installed;
    /**
     * Keyed by pack id, each value is {downloading ? 1 : 0, percent}. Because it is static, one
     * table is shared by every tile and outlives any single one.
     */
    private static Hashtable<Integer, Integer[]> downloadStates;
    private View bottomBar;
    private int bottomBarColor;
    private TextView nameText;
    private int position;

    public CustomAddOnElementView(Context context) {
        this(context, null);
    }

    public CustomAddOnElementView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(11)
    public CustomAddOnElementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Created by the first tile constructed. Hashtable methods are synchronized.
        if (downloadStates == null) {
            downloadStates = new Hashtable<>();
        }
        int layoutId = R.layout.custom_add_on_element_view;
        // A layoutId attribute can swap in another layout. That layout still needs image,
        // progress, name and bottom_bar views, and the image's parent must be a RelativeLayout
        // because setPreviewSize casts its layout params.
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs, R.styleable.CustomAddOnElementView, defStyle, 0);
                layoutId = a.getResourceId(R.styleable.CustomAddOnElementView_layoutId, R.layout.custom_add_on_element_view);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        inflate(getContext(), layoutId, this);
        previewImage = (ImageView) findViewById(R.id.image);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        progressView = (PackProgressView) findViewById(R.id.progress);
        nameText = ((TextView) findViewById(R.id.name));
        nameText.setText(R.string.download);
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBarColor = getResources().getColor(R.color.addon_preview_item_top_view_color);
        bottomBar.setBackgroundColor(bottomBarColor);
        setPreviewSize(ServiceLocator.getMiniatureSize());
        // Set last, so invalidate and setProgress skip updateViews until every child view field is
        // assigned.
        initialized = true;
    }

    public static void removeDownloadState(int packId) {
        if (downloadStates != null) {
            downloadStates.remove(packId);
        }
    }

    private void updateProgress(int percent) {
        // Negative input is clamped, so -5 is stored as 0. This method needs a pack from setPack
        // first. Progress is shown and saved only while the tile is not installed and is
        // downloading.
        this.percent = percent > 0 ? percent : 0;
        if (installed != pack.isDownloading()) {
            setInstalled(pack.isDownloading());
        }
        if (!installed && downloading) {
            progressView.setProgress(this.percent);
            downloadStates.put(packId, new Integer[] { downloading ? 1 : 0, this.percent >= 0 ? this.percent : 0 });
        }
    }

    private void setInstalled(boolean isInstalled) {
        this.installed = isInstalled;
        if (isInstalled) {
            downloadStates.remove(packId);
        }
    }

    public void updateViews() {
        if (installed != pack.isDownloading()) {
            setInstalled(pack.isDownloading());
        }
        if (!installed) {
            if (downloading) {
                progressView.setVisibility(View.VISIBLE);
                nameText.setText(R.string.pack_downloading);
                progressView.setProgress(this.percent);
            } else {
                progressView.setVisibility(View.INVISIBLE);
                nameText.setText(R.string.download);
            }
            bottomBar.setBackgroundColor(bottomBarColor);
        } else {
            progressView.setVisibility(View.INVISIBLE);
            nameText.setText(ServiceLocator.getStoreRegistry().getPackName(packId));
            // Installed tiles cycle through the background drawables by list position. For
            // example, position 7 with 3 entries picks entry 1.
            int n = position % LoadingImageBackground.ALL.length;
            bottomBar.setBackgroundResource(LoadingImageBackground.ALL[n].getDrawableId());
        }
    }

    @Override
    public void setProgress(int progress) {
        if (initialized) {
            updateProgress(progress);
        }
        super.invalidate();
    }

    public void setPack(int position, int id) {

        if (id == -1) {
            return;
        }
        packId = id;
        this.position = position;
        // The pack is fetched again from the registry when none is held or when its getSize()
        // differs from the new id. Otherwise the current Pack object is kept.
        if (pack == null || pack.getSize() != packId) {
            pack = ServiceLocator.getStoreRegistry().getPack(packId);
        }
        Glide.with(getContext()).load(ServiceLocator.getStoreRegistry().getPackUri(id)).into(previewImage);
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.INVISIBLE);
        }
        // A saved entry restores the flag and a non-negative percent. With no entry, the pack is
        // treated as idle at 0%.
        Integer[] integers = downloadStates.get(packId);
        if (integers != null) {
            downloading = integers[0] == 1;
            percent = integers[1] >= 0 ? integers[1] : 0;
        } else {
            percent = 0;
            downloading = false;
        }
        updateViews();
        // setDownloadingState stores the flag again and calls invalidate, which runs updateViews a
        // second time and requests a redraw.
        setDownloadingState(downloading);
    }

    public void setOptions(int options) {
        //Empty
    }

    @Override
    public void setUninstallingState(boolean state) {
      //Empty
    }

    @Override
    public int getOptions() {
        return 0;
    }

    @Override
    public Pack getPack() {
        return pack;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public void invalidate() {
        if (initialized) {
            updateViews();
        }
        super.invalidate();
    }

    @Override
    public void setDownloadingState(boolean state) {
        this.downloading = state;
        invalidate();
    }

    public void setPreviewSize(int size) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        // The image height leaves room for the name strip. For example, size 120 with a 30 px
        // strip gives a 120x90 image. The bottom bar's width is changed in place on its existing
        // params.
        lp.height = size - getResources().getDimensionPixelSize(R.dimen.miniature_name_background_height);
        lp.width = size;
        previewImage.setLayoutParams(lp);
        bottomBar.getLayoutParams().width = size;
    }
}
