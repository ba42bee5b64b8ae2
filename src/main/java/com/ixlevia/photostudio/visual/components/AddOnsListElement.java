/*
 * Shows one pack as a card in a list: its name, preview image, lock and sale corners, a progress
 * bar and an action button whose String tag decides what a click does. setPack binds the pack and
 * sets dataBound. After that, every invalidate() runs refresh, which rebuilds the button, progress
 * and lock state from the pack's current values. Button and image clicks go through onClick, which
 * calls the SelectionListener, opens an options popup or forwards to the outer click listener.
 * Child views are looked up in init, so they exist before any setter runs, and setDirectAction
 * must be called before the button or popup is used.
 */
package com.ixlevia.photostudio.visual.components;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ixlevia.library.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.HighlightManager;
import com.ixlevia.photostudio.utils.StringUtils;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;

import java.util.Locale;

public class AddOnsListElement extends CardView implements View.OnClickListener, PackItemView {

    /**
     * Receives add and remove requests from the button and the options popup; it is dereferenced
     * without a null check.
     */
    private SelectionListener directAction;
    /**
     * Stays false until setPack finishes binding; until then invalidate skips refresh and
     * setProgress skips applyProgress, since both read the pack.
     */
    private boolean dataBound = false;
    private boolean installed, locked, isPremium;
    private TextView nameView, saleText;
    private ImageView imageView;
    private ImageView lockView;
    private ImageView buttonView;
    private View itemView;
    private PackProgressView progressView;
    private View bottomBar;
    private View cornerView;
    private View cornerSaleView;
    private View newHighlightView;
    private Pack pack;
    private OnClickListener clickListener;
    private int percent;
    private boolean downloading = false;
    private boolean pending = false;
    private boolean optionsVisible = true;
    private int options = 0;

    public AddOnsListElement(Context context) {
        super(context);
        init(context);
    }

    public AddOnsListElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AddOnsListElement(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showOptionsMenu(View v) {
        // The popup is anchored below the clicked view; its menu items route to the same onAdded
        // and onRemoved calls as the button.
        final PopupMenu popupMenu = new PopupMenu(getContext(), v, Gravity.BOTTOM);
        Menu menu = popupMenu.getMenu();
        MenuInflater menuInflater = popupMenu.getMenuInflater();

        menuInflater.inflate(R.menu.add_on, menu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.buy) {
                    directAction.onAdded(AddOnsListElement.this);
                } else if (menuItem.getItemId() == R.id.delete) {
                    directAction.onRemoved(AddOnsListElement.this);
                }
                // Returning false leaves the menu event unconsumed.
                return false;
            }
        });

        popupMenu.show();
    }

    @Override
    public int getOptions() {
        return options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public void setOptionsBtnVisible(boolean visible) {
        // Only stored; it takes effect the next time setInstalled picks the button's tag.
        this.optionsVisible = visible;
    }

    @Override
    public void setDownloadingState(boolean state) {
        downloading = state;
        if (downloading) {
            nameView.setText(R.string.pack_downloading);
        } else {
            // Needs a bound pack, since the name is looked up by pack.getSize().
            nameView.setText(StringUtils.capitalize(ServiceLocator.getStoreRegistry().getPackName(pack.getSize())));
        }

        // Once bound, this invalidate also runs refresh.
        invalidate();
    }

    public void setPack(Pack pack) {
        this.pack = pack;

        // getPreviewUrl() must not be null. For the "pro" pack with a sale of 0 or less, the sale
        // views keep whatever visibility they already had.
        if (pack.getPreviewUrl().equals("pro")) {
            int salePercent = ServiceLocator.getResourceLoader().getIntOrZero("SHOW_PRO_DEAL2");
            if (salePercent > 0) {
                cornerSaleView.setBackgroundResource(R.color.sale_background);
                cornerSaleView.setVisibility(View.VISIBLE);
                saleText.setVisibility(View.VISIBLE);
                // For example, 30 becomes "-30%"; Locale.US keeps the digits ASCII.
                saleText.setText(String.format(Locale.US, "-%d%%", salePercent));
            }
        } else {
            cornerSaleView.setVisibility(View.GONE);
            saleText.setVisibility(View.GONE);
        }

        nameView.setText(StringUtils.capitalize(ServiceLocator.getStoreRegistry().getPackName(pack.getSize())));

        // Locked only when the pack reports isEnabled() and the user is not premium; see
        // setLocked.
        setLocked(pack.isEnabled());

        int progress = pack.getOrder();
        if (!pack.isDownloading() && pack.getOrder() > 0) {
            // dataBound is still false here, so the invalidate inside setDownloadingState does not
            // refresh yet.
            setDownloadingState(true);
            progressView.setProgress(progress);
        } else {
            progressView.setVisibility(GONE);
        }
        setInstalled(pack.isDownloading());
        buttonView.setOnClickListener(this);
        bottomBar.setVisibility(View.VISIBLE);
        // The content has been INVISIBLE since init, so the card shows nothing until a pack is
        // bound.
        itemView.setVisibility(VISIBLE);

        dataBound = true;

        // The context must be an Activity because of this cast. Image loading is skipped for a
        // destroyed activity; the preview is not cached on disk and loads at low priority.
        if (!ServiceLocator.isActivityDestroyed((Activity) getContext()))
            Glide.with(getContext())
                    .load(ServiceLocator.getStoreRegistry().getPackUri(pack.getSize()))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).priority(Priority.LOW))
                    .into(imageView);

        AddOnInstaller addOnInstaller = AddOnInstaller.getInstance();
        // This overwrites the downloading flag set above; the final value is whatever isInstalled
        // returns for pack.getSize(). Because dataBound is now true, this call already refreshes,
        // and refresh below runs the sync again.
        setDownloadingState(addOnInstaller.isInstalled(pack.getSize()));

        refresh();
    }

    private void setLocked(boolean locked) {
        // isPremium comes from ServiceLocator.shouldDrawWatermark() in init and overrides the lock
        // in every case.
        this.locked = !isPremium && locked;
        if (this.locked) {
            cornerView.setVisibility(VISIBLE);
            lockView.setVisibility(VISIBLE);
        } else {
            cornerView.setVisibility(GONE);
            lockView.setVisibility(GONE);
        }
    }

    private void setInstalled(boolean state) {
        installed = state;

        // The button is always made visible here; refresh may hide it again while downloading.
        if (buttonView.getVisibility() != VISIBLE) {
            buttonView.setVisibility(VISIBLE);
        }

        if (installed) {
            // The tag set here is what onClick dispatches on: options only for an installed,
            // enabled pack when the user is not premium and the options button is allowed, delete
            // for other installed packs, download otherwise.
            if (!isPremium && optionsVisible && pack.isEnabled()) {
                buttonView.setTag("TAG_OPTIONS");
                buttonView.setImageResource(R.drawable.options);
            } else {
                buttonView.setTag("TAG_DELETE");
                buttonView.setImageResource(R.drawable.delete);
            }
        } else {
            buttonView.setTag("TAG_DOWNLOAD");
            buttonView.setImageResource(R.drawable.download);
        }

        nameView.setText(StringUtils.capitalize(ServiceLocator.getStoreRegistry().getPackName(pack.getSize())));

        // Resets the bar to 0; callers that show progress set it again afterwards.
        progressView.setProgress(0);
    }

    /**
     * Refreshes the view.
     */
    public void refresh() {
        // The installed state is taken from pack.isDownloading() on every refresh.
        setInstalled(pack.isDownloading());

        if (!installed) {
            if (downloading) {
                if (progressView.getVisibility() != VISIBLE) {
                    progressView.setVisibility(VISIBLE);
                }
                if (buttonView.getVisibility() != INVISIBLE) {
                    // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                    // shift while the bar is shown.
                    buttonView.setVisibility(INVISIBLE);
                }
                progressView.setProgress(pack.getOrder());
            } else {
                buttonView.setVisibility(VISIBLE);
                progressView.setVisibility(GONE);
            }
        } else {
            progressView.setVisibility(GONE);
        }

        setLocked(pack.isEnabled());
    }

    /**
     * Update progress for the view.
     */
    @Override
    public void setProgress(int percent) {
        if (dataBound) {
            applyProgress(percent);
        }

        // super.invalidate is used because this class's invalidate runs refresh, which resets the
        // bar and then sets it to pack.getOrder(), replacing the percent just applied.
        super.invalidate();
    }

    /**
     * Update progress value.
     * @param percent progress value
     */
    private void applyProgress(int percent) {
        this.percent = percent;

        // setInstalled and setLocked run only when the stored state differs from the pack, because
        // setInstalled resets the bar to 0.
        if (installed != pack.isDownloading()) {
            setInstalled(pack.isDownloading());
        }

        if (locked != pack.isEnabled()) {
            setLocked(pack.isEnabled());
        }

        // The bar is updated only while downloading; other percents are stored but not shown.
        if (downloading) {
            if (progressView.getVisibility() != VISIBLE) {
                progressView.setVisibility(VISIBLE);
            }

            progressView.setProgress(percent);
        }
    }

    public void init(Context context) {
        isPremium = ServiceLocator.shouldDrawWatermark();

        // The layout is inflated into this card. Content and bottom bar stay hidden until setPack
        // makes them visible.
        itemView = inflate(context, R.layout.add_ons_item_view, this);
        itemView.setVisibility(View.INVISIBLE);

        nameView = (TextView) findViewById(R.id.name);
        imageView = (ImageView) findViewById(R.id.image);
        lockView = (ImageView) findViewById(R.id.lock);
        buttonView = (ImageView) findViewById(R.id.button);
        progressView = (PackProgressView) findViewById(R.id.progress);
        bottomBar = findViewById(R.id.bottom_bar);
        cornerView = findViewById(R.id.corner);
        cornerSaleView = findViewById(R.id.corner_sale);
        saleText = (TextView) findViewById(R.id.text_sale);

        bottomBar.setVisibility(View.INVISIBLE);

        newHighlightView = findViewById(R.id.new_highlight_view_item);

        bottomBar.setBackgroundResource(R.color.addon_bottom);
        cornerView.setBackgroundResource(R.color.addon_corner);

        setCardElevation(getResources().getDimension(R.dimen.margin));
        // Compat padding reserves room for the elevation shadow; radius 0 gives square card
        // corners.
        setUseCompatPadding(true);
        setRadius(0);
    }

    public int getPercent() {
        // The last value passed to applyProgress; it stays 0 if setProgress is only called before
        // binding.
        return percent;
    }

    @Override
    public void invalidate() {
        if (dataBound) {
            refresh();
        }
        super.invalidate();
    }

    @Override
    public Pack getPack() {
        return pack;
    }

    public void setDirectAction(SelectionListener directAction) {
        this.directAction = directAction;
    }

    @Override
    public void onClick(View v) {
        // A view without a String tag falls through to the listener set by setOnClickListener,
        // which receives this card rather than the clicked child.
        if (v.getTag() instanceof String) {
            String tag = (String)v.getTag();
            if ("TAG_DOWNLOAD".equals(tag)) {
                // A download tap is ignored while a download is already running.
                if (!downloading)
                    directAction.onAdded(this);
            } else if ("TAG_OPTIONS".equals(tag)) {
                showOptionsMenu(v);
            } else if ("TAG_DELETE".equals(tag)) {
                directAction.onRemoved(this);
            }
        } else if (clickListener != null) {
            clickListener.onClick(this);
        }

        // Any click through this method clears the pack's "new" highlight, keyed by
        // pack.getSize(); the marker is hidden only when a highlight was actually removed.
        if (HighlightManager.getInstance().removeHighlightById(pack.getSize())) {
            newHighlightView.setVisibility(GONE);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Clicks on the card itself go straight to l. Image clicks are routed through onClick, so
        // they also clear the highlight.
        super.setOnClickListener(l);

        clickListener = l;
        imageView.setOnClickListener(this);
    }

    public View getImageNewHighlight() {
        return newHighlightView;
    }

    @Override
    public void setUninstallingState(boolean state) { }
}
