/*
 * Lets the user pick a sticker pack and hands the chosen id back to the caller, or opens the
 * sticker editor with it. onCreate builds two lists: an optional horizontal tag strip, and an
 * expandable list of installed and not-installed sticker packs sorted by PackComparator. Download
 * events from EventBus, purchase changes from the billing controller and the billing dialog
 * callbacks all rebuild those sections or refresh single rows. Selections pass through
 * showStickersFragment, onItemLongClick, onClick or onActivityResult and end in finish(). finish()
 * returns a result only while selectedPackId is non-negative. Commands 41 and 42 in the launch
 * extras keep the id as a result instead of opening the editor.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingManager;
import com.ixlevia.photostudio.billing.client.BillingController;
import com.ixlevia.photostudio.billing.client.BillingProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.listeners.IntCallback;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.utils.ClipartPackManager;
import com.ixlevia.photostudio.utils.PackRegistry;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.utils.options.BaseOptionHandler;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;
import com.ixlevia.photostudio.visual.adapters.AdapterController;
import com.ixlevia.photostudio.visual.adapters.StickerPacksAdapter;
import com.ixlevia.photostudio.visual.adapters.TagAdapter;
import com.ixlevia.photostudio.visual.adapters.decoration.EdgeSpacingDecoration;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.components.BasePackDialogFragment;
import com.ixlevia.photostudio.visual.components.DefaultPackItem;
import com.ixlevia.photostudio.visual.components.PackItemView;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.SelectionListener;
import com.ixlevia.photostudio.visual.components.TagLayout;
import com.ixlevia.photostudio.visual.dialogs.StickersDialog;
import com.ixlevia.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for choosing a sticker pack.
 */
public class StickerChooserActivity extends AppCompatActivity implements View.OnClickListener, BillingProvider, BillingManager.DialogListener, IntCallback, BaseOptionHandler.OptionListener, StickersDialog.StickersListener, TagLayout.TagClickListener, SelectionListener, RecyclerItemLongClickListener {
  /**
   * Bundle keys under which onSaveInstanceState stores the expanded-group state and the tag list's
   * layout state; initPacksRecycler and initTagsRecycler read them back.
   */
  private static final String SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "SAVED_STATE_EXPANDABLE_ITEM_MANAGER";
  private static final String SAVED_STATE_TAGS = "SAVED_STATE_TAGS";

  /**
   * Boolean launch extras that onCreate reads to show the tag block and the "my stickers" button.
   */
  private static final String SHOW_TAGS = "SHOW_TAGS";
  private static final String SHOW_MY_STICKERS = "SHOW_MY_STICKERS";

  static {
    // Runs once when the class loads, before any instance inflates its layout, so AppCompat can
    // load vector drawables from resources on older platforms.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  /**
   * Id returned by finish(); -1 means nothing is chosen, and any value below zero keeps finish()
   * from setting a result.
   */
  private int selectedPackId = -1;
  /**
   * True only between onResume and onPause; onDialogOpened opens the stickers fragment only while
   * it is set.
   */
  private boolean isActive;
  private com.a.a.a.a uiHandler;
  private RecyclerView packsRecyclerView;
  private RecyclerView tagsRecyclerView;
  private View favoriteButton;
  /**
   * Last id passed to showStickersFragment; finish() records whether it was -100, the id the
   * favorites button uses.
   */
  private int categoryId;
  /**
   * Dialog returned by showPackLicenseDialog, cleared on its positive click or after a download
   * reaches status 3.
   */
  private BasePackDialogFragment currentDialog;
  /**
   * Built when the activity instance is created, so its constructor queries ServiceLocator at that
   * moment, before onCreate.
   */
  private PackComparator packComparator = new PackComparator();

  private BillingController billingManager;
  private BillingManager billingHelper;

  private RecyclerViewExpandableItemManager expandableItemManager;
  private RecyclerView.Adapter wrappedAdapter;
  private StickerPacksAdapter stickerAdapter;

  /**
   * Each of the eight values is one corner's x or y radius, so all four corners get a 3-pixel
   * radius and no inner hole is cut.
   */
  private static Drawable createRoundedDrawable(int color) {
    float[] outerRadii = new float[8];
    Arrays.fill(outerRadii, 3);
    RoundRectShape r = new RoundRectShape(outerRadii, null, null);
    ShapeDrawable shapeDrawable = new ShapeDrawable(r);
    shapeDrawable.getPaint().setColor(color);
    return shapeDrawable;
  }

  /**
   * On Lollipop and later the rounded shape serves as both content and ripple mask, so the ripple
   * stays inside the rounded corners. Older platforms get a plain pressed/focused state list.
   */
  public static Drawable createRippleDrawable(int normalColor, int selectedColor) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return new RippleDrawable(ColorStateList.valueOf(selectedColor), createRoundedDrawable(normalColor), createRoundedDrawable(normalColor));
    } else {
      return createStateDrawable(normalColor, selectedColor);
    }
  }

  /**
   * StateListDrawable picks the first entry whose states match, so the empty state set must come
   * last as the fallback; pressed and focused both show selectedColor.
   */
  public static StateListDrawable createStateDrawable(int normalColor, int selectedColor) {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
    drawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(selectedColor));
    drawable.addState(new int[]{}, new ColorDrawable(normalColor));
    return drawable;
  }

  /**
   * Status 4 carries an error. Codes 1006, 1008 and -100 each pick a fixed message, and any other
   * code goes to onBillingEvent with the code as text. Every status then pushes a row update, and
   * status 3 rebuilds the sections.
   */
  private void handleDownloadStatus(int status, int packId, int error, String message) {
    if (status == 4) {
      if (error == 1006) {
        billingHelper.setDialogResult(R.string.not_enough_space_error);
      } else if (error == 1008) {
        billingHelper.setDialogResult(R.string.some_download_error);
      } else if (error != -100) {
        billingHelper.onBillingEvent(String.valueOf(error), packId, error, message);
      } else {
        billingHelper.setDialogResult(R.string.connection_error);
      }
      onDialogDismissed(null);
    }

    // A pack can appear in more than one row. Each row gets a payload of {pair's second value,
    // packId, error}, so it can update in place without a full rebind.
    List<Pair<Integer, Integer>> positions = stickerAdapter.getItemPositions(packId);
    for (Pair<Integer, Integer> p : positions) {
      int[] states = new int[] { p.second, packId, error };
      stickerAdapter.notifyItemChanged(p.first, states);
    }


    // Rebuilding goes through onDialogOpened with a placeholder item for the pack. The open
    // license dialog is then told the pack changed and dropped, so a later event cannot reach it
    // again.
    if (status == 3) {
      onDialogOpened(new DefaultPackItem(packId));
      if (currentDialog != null) {
        currentDialog.onPackChanged(true);
        currentDialog = null;
      }
    }
  }

  /**
   * Tags start empty and are filled after the first real layout. Scroll state is restored from the
   * saved bundle right after the adapter is attached.
   */
  private void initTagsRecycler(Bundle savedInstanceState) {
    Parcelable tagsState = null;
    if (savedInstanceState != null) {
      tagsState = savedInstanceState.getParcelable(SAVED_STATE_TAGS);
    }
    int space = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);
    final TagAdapter tagAdapter = new TagAdapter(this, new ArrayList<>());
    tagsRecyclerView = findViewById(R.id.tags_recycler_view);
    // The strip scrolls only horizontally; disabling vertical scroll keeps it from taking vertical
    // drags away from the surrounding screen.
    tagsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
      @Override
      public boolean canScrollVertically() {
        return false;
      }
    });
    tagsRecyclerView.addItemDecoration(new EdgeSpacingDecoration(space / 4, space / 2, 0));
    // A large view cache keeps tag views alive during horizontal scrolling instead of rebinding
    // them.
    tagsRecyclerView.setItemViewCacheSize(100);
    tagsRecyclerView.setAdapter(tagAdapter);
    // drop tags that have no installed packages
    tagsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Layout passes that leave the strip at zero width are skipped, so the filter runs only
        // once the strip has a real size.
        if (tagsRecyclerView.getWidth() == 0) {
          return;
        }
        // Removing the listener first makes the filter run once, even though later layout passes
        // would call it again.
        tagsRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        List<String> tags = tagAdapter.getDefaultTags();
        Iterator<String> iterator = tags.iterator();
        while (iterator.hasNext()) {
          String tag = iterator.next();
          // For example, if a tag lists packs [5, 9] and only 9 is installed, the list shrinks to
          // [9] and the tag stays; if neither is installed, the tag is removed.
          List<Integer> packIds = PackRegistry.getInstance().getPackIndexes(tag);
          List<Integer> installedStickers = ServiceLocator.getStoreRegistry().getInstalledPackIds(4);
          Iterator<Integer> iter = packIds.iterator();
          while (iter.hasNext()) {
            Integer packId = iter.next();
            if (!installedStickers.contains(packId)) {
              iter.remove();
            }
          }

          if (packIds.isEmpty()) {
            iterator.remove();
          }
        }
        tagAdapter.setTags(tags);
      }
    });
    tagsRecyclerView.getLayoutManager().onRestoreInstanceState(tagsState);

  }

  /**
   * Needs at least two packs and a payload on the adapter. The banner goes in before the last two
   * entries: five packs put it at index 3, and two packs put it at index 0. The list passed in is
   * modified in place.
   */
  private boolean insertAdBanner(List<Pack> packs) {
    if (packs.size() - 2 >= 0 && stickerAdapter.hasPayload()) {
      // A cached "USE_APPODEAL" flag picks which of two banner layout ids the placeholder pack is
      // built from.
      final int adsBannerLayout = ServiceLocator.getResourceLoader().isCachedTrue("USE_APPODEAL") ? R.id.addons_appodeal_view : R.id.addons_admob_view;
      packs.add(packs.size() - 2, ServiceLocator.getStoreRegistry().createPack(adsBannerLayout, "", ""));
      return true;
    }
    return false;
  }

  /**
   * Orders packs by three id lists in turn: priority children, packs that pass state check 4, and
   * the user's own category ids. getSize() is used as the pack id here.
   */
  private class PackComparator implements Comparator<Pack> {
    private int[] priorityIds = ServiceLocator.getStoreRegistry().getPackChildIds(13);
    private List<Integer> stickerPackIds;
    private List<Integer> userPackIds;
    
    PackComparator() {
      int[] allIds = ServiceLocator.getStoreRegistry().getAllPackIds();
      userPackIds = ClipartPackManager.getInstance().getCategoryIds();
      stickerPackIds = new ArrayList<>();
      for (int id : allIds) {
        if (ServiceLocator.getStoreRegistry().checkPackState(id, 4)) {
          stickerPackIds.add(id);
        }
      }

    }
    
    /**
     * In each list, pack1 is checked before pack2, so if both match the same list the result is
     * still 1. A positive result orders pack1 after pack2. For example, with priority ids [7],
     * packs of size 7 and 3 give 1, and the same pair swapped gives -1. Packs found in no list
     * compare equal.
     */
    public int comparePacks(Pack pack1, Pack pack2) {
      // compare by priority
      for (int id : priorityIds) {
        if (pack1.getSize() == id) {
          return 1;
        } else if (pack2.getSize() == id) {
          return -1;
        }
      }
      // compare by sticker type pack
      for (int id : stickerPackIds) {
        if (pack1.getSize() == id) {
          return 1;
        } else if (pack2.getSize() == id) {
          return -1;
        }
      }
      // compare by my stickers pack
      for (int id : userPackIds) {
        if (pack1.getSize() == id) {
          return 1;
        } else if (pack2.getSize() == id) {
          return -1;
        }
      }
      return 0;
    }

    @Override
    public int compare(Pack pack1, Pack pack2) {
      return comparePacks(pack1, pack2);
    }
  }

  /**
   * State loss is allowed, so the transaction still commits when called after state is saved, for
   * example from a download event. Back-stack entry lets the back button close the fragment.
   */
  private void showStickersFragment(int packId) {
    categoryId = packId;
    getSupportFragmentManager()
        .beginTransaction()
        .add(StickersDialog.newInstance(packId), "StickersFragment")
        .addToBackStack(null)
        .commitAllowingStateLoss();
  }

  private void initPacksRecycler(Bundle savedInstanceState) {
    Parcelable expandableItemManagerState = null;
    if (savedInstanceState != null) {
      expandableItemManagerState = savedInstanceState.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER);
    }

    // Restored state, if any, brings back which groups were expanded; groups with no saved state
    // open by default.
    expandableItemManager = new RecyclerViewExpandableItemManager(expandableItemManagerState);
    expandableItemManager.setDefaultGroupsExpandedState(true);

    stickerAdapter = new StickerPacksAdapter(this);
    List<Pack> installedStickerPacks = ServiceLocator.getStoreRegistry().getSubPacks(4);
    // An empty list adds no section, so a section may be missing; later rebuilds check hasSection
    // before updating one.
    if (!installedStickerPacks.isEmpty()) {
      stickerAdapter.addSectionWithOptions(installedStickerPacks, R.string.installed, true, true, false);
    }

    List<Pack> notInstalledStickerPacks = ServiceLocator.getStoreRegistry().getPacksOfType(4, packComparator);
    if (!notInstalledStickerPacks.isEmpty()) {
      stickerAdapter.addSectionWithOptions(notInstalledStickerPacks, R.string.not_installed, true, true, false);
    }

    wrappedAdapter = expandableItemManager.createWrappedAdapter(stickerAdapter);
    final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
    // Change animations are off so the in-place payload updates from download and purchase events
    // do not cross-fade rows.
    animator.setSupportsChangeAnimations(false);

    packsRecyclerView = (RecyclerView) findViewById(R.id.packs_recycler_view);
    packsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    packsRecyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
    packsRecyclerView.setItemAnimator(animator);

    // Must follow setAdapter, since the manager attaches to a RecyclerView that already holds the
    // wrapped adapter.
    expandableItemManager.attachRecyclerView(packsRecyclerView);
  }

  private void openEditorStickers() {
    // The forward-result flag makes the editor's result go to this activity's caller. The incoming
    // extras are added after "id", so an "id" among them replaces the selected one.
    Intent intent = new Intent(this, EditorStickersActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    intent.putExtra("id", Integer.valueOf(selectedPackId));

    Bundle b = new Bundle();
    Bundle extra = getIntent().getExtras();
    if (extra != null) {
      b.putAll(extra);
    }
    intent.putExtras(b);
    startActivity(intent);
  }

  /**
   * The constructor button is hidden when the designer class cannot be loaded by name; if the view
   * is absent, nothing is changed.
   */
  private void hideConstructorButtonIfMissing() {
    try {
      Class.forName("com.ixlevia.photostudio.visual.EditorDecorDesignActivity");
    } catch (Exception ex) {
      View sticker = findViewById(R.id.sticker_constructor_btn);
      if (sticker != null)
        sticker.setVisibility(View.GONE);
    }
  }

  /**
   * Request code 1112 is matched in onActivityResult; if the class cannot be loaded, the click
   * does nothing.
   */
  private void openDecorDesignEditor() {
    try {
      Class<?> editor = Class.forName("com.ixlevia.photostudio.visual.EditorDecorDesignActivity");
      Intent intent = new Intent(this, editor);
      startActivityForResult(intent, 1112);
    } catch (Exception ignore) {

    }
  }

  /**
   * Stores the returned dialog so handleDownloadStatus can report a pack change to it; only a
   * positive click clears it here.
   */
  private void showPackLicenseDialog(PackItemView selectedElement) {
    currentDialog = billingHelper.showDialog(selectedElement, new BillingManager.DialogCallback() {

      @Override
      public void onResult(boolean isSubscribed) {
      }

      @Override
      public void onPositiveClick(DialogInterface dialog) {
        currentDialog = null;
      }

      @Override
      public void onNegativeClick(DialogInterface dialog) {
        // left blank intentionally
      }
    }, 0);
  }

  /**
   * containsKey is checked first because getInt returns 0 for a missing key; each step returns
   * false on a null intent or missing extras.
   */
  private boolean isCommand41Requested() {
    Intent intent = getIntent();
    return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") && intent.getExtras().getInt("command") == 41;
  }

  private boolean isCommand42Requested() {
    Intent intent = getIntent();
    return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("command") && intent.getExtras().getInt("command") == 42;
  }

  @Override
  public void onSelected() {

  }

  @Override
  public void onAdded(PackItemView selectedElement) {
    billingHelper.onAdded(selectedElement);
  }

  @Override
  public void onSelected(Object positions) {
    if (ServiceLocator.isActivityDestroyed(this)) {
      return;
    }
    stickerAdapter.setPayload(positions);
    List<Pack> notInstalledStickerPacks = ServiceLocator.getStoreRegistry().getPacksOfType(4, packComparator);
    boolean isAddBanner = false;
    if (stickerAdapter.hasSection(R.string.installed)) {
      List<Pack> installedStickerPacks = ServiceLocator.getStoreRegistry().getSubPacks(4);
      // insert ad banner
      isAddBanner = insertAdBanner(installedStickerPacks);
      stickerAdapter.setSectionItemsWithState(installedStickerPacks, R.string.installed, isAddBanner);
      int flag = notInstalledStickerPacks.isEmpty() ? 0 : 1;
      // Passes 1 when a not-installed list exists, otherwise 0.
      expandableItemManager.notifyGroupAndChildrenItemsChanged(flag);
    }
    if (!notInstalledStickerPacks.isEmpty()) {
      // insert ad banner
      isAddBanner = !isAddBanner && insertAdBanner(notInstalledStickerPacks);
      stickerAdapter.setSectionItemsWithState(notInstalledStickerPacks, R.string.not_installed, isAddBanner);
      expandableItemManager.notifyGroupAndChildrenItemsChanged(0);
    }
  }

  /**
   * Logs the tag, then opens the tag screen with the caller's extras plus FROM_STICKERS and
   * TAG_NAME; its result returns under request 2002.
   */
  @Override
  public void onTagClick(String tag) {
    HashMap<String, String> params = new HashMap<>();
    params.put("name", tag);
    ServiceLocator.logEvent("Open tag", params);

    Bundle b = new Bundle();
    Bundle extra = getIntent().getExtras();
    if (extra != null) {
      b.putAll(extra);
    }
    b.putBoolean("FROM_STICKERS", true);
    b.putString("TAG_NAME", tag);

    Intent intent = new Intent(this, TagPackagesActivity.class);
    intent.putExtras(b);
    startActivityForResult(intent, 2002);
  }

  @Override
  public boolean onItemLongClick(RecyclerView.Adapter adapter, View v, int position, long id) {
    StickersDialog f = (StickersDialog) getSupportFragmentManager().findFragmentByTag("StickersFragment");
    if (f != null && f.onItemLongClick(adapter, v, position, id)) {
      return true;
    }
    selectedPackId = (int) id;
    ((AdapterController) adapter).setSelectedIndex(selectedPackId);
    if (!isCommand42Requested() && !isCommand41Requested()) {
      openEditorStickers();
      selectedPackId = -1;
    }
    finish();
    return false;
  }

  @Override
  public BillingController getBillingController() {
      if (billingManager == null) {
          billingManager = new com.ixlevia.photostudio.billing.client.BillingManager(this);
          billingManager.addListener(new BillingController.PurchaseListener() {
              @Override
              public void onPurchasesChanged(List<String> purchasedOrProvided, boolean isSubscribed) {
                  // The listener can fire after the activity is gone, when the adapter's views
                  // must not be touched.
                  if (ServiceLocator.isActivityDestroyed(StickerChooserActivity.this)) {
                      return;
                  }
                  for (String sku : purchasedOrProvided) {
                      Pack pack = ServiceLocator.getStoreRegistry().findPack(sku);
                      if (pack == null) {
                          continue;
                      }
                      int packId = pack.getSize();
                      List<Pair<Integer, Integer>> positions = stickerAdapter.getItemPositions(packId);
                      for (Pair<Integer, Integer> p : positions) {
                          int[] states = new int[] { p.second, packId, 0 };
                          stickerAdapter.notifyItemChanged(p.first, states);
                      }
                  }
              }

              @Override
              public void onPurchaseError() {
              }
          });
      }
      return billingManager;
  }

  @Override
  public void onRemoved(PackItemView selectedElement) {
    billingHelper.onRemoved(selectedElement);
  }

  /**
   * The stickers fragment is popped first, and then the "my stickers" entry is hidden because no
   * custom stickers remain.
   */
  @Override
  public void onAllDeleted() {
    onBackPressed();
    findViewById(R.id.my_stickers_btn).setVisibility(View.GONE);
  }

  @Override
  public void onDialogOpened(PackItemView selectedElement) {
    List<Pack> installedStickerPacks = ServiceLocator.getStoreRegistry().getSubPacks(4);
    boolean isAdsBanner = insertAdBanner(installedStickerPacks);
    List<Pack> notInstalledStickerPacks = ServiceLocator.getStoreRegistry().getPacksOfType(4, packComparator);
    if (notInstalledStickerPacks.isEmpty()) {
      stickerAdapter.removeSection(R.string.not_installed);
    } else {
      // insert ad banner
      boolean isNotInstalledBanner = !isAdsBanner && insertAdBanner(notInstalledStickerPacks);
      stickerAdapter.setSectionItemsWithState(notInstalledStickerPacks, R.string.not_installed, isNotInstalledBanner);
    }
    if (!stickerAdapter.hasSection(R.string.installed)) {
      stickerAdapter.addSection(0, installedStickerPacks, R.string.installed, true, true, isAdsBanner);
    } else {
      stickerAdapter.setSectionItemsWithState(installedStickerPacks, R.string.installed, isAdsBanner);
      stickerAdapter.notifyDataSetChanged();
    }

    if (isActive && AddOnInstaller.getInstance().isReady() && selectedElement.getPack().isDownloading()) {
      StickersDialog f = (StickersDialog) getSupportFragmentManager().findFragmentByTag("StickersFragment");
      if (f == null || !f.isAdded()) {
        showStickersFragment(selectedElement.getPack().getSize());
      }
    }
  }

  @Override
  public void onDialogDismissed(PackItemView selectedElement) {

  }

  @Override
  public void onDialogCancelled(PackItemView selectedElement) {
    uiHandler.a(new Runnable() {
      @Override
      public void run() {
        boolean isAdsBanner = false;
        if (stickerAdapter.hasSection(R.string.installed)) {
          List<Pack> installedStickerPacks = ServiceLocator.getStoreRegistry().getSubPacks(4);
          if (!installedStickerPacks.isEmpty()) {
            // insert ad banner
            isAdsBanner = insertAdBanner(installedStickerPacks);
            stickerAdapter.setSectionItemsWithState(installedStickerPacks, R.string.installed, isAdsBanner);
          } else {
            stickerAdapter.removeSection(R.string.installed);
          }
        } else {
          List<Pack> installedStickerPacks = ServiceLocator.getStoreRegistry().getSubPacks(4);
          stickerAdapter.setSectionItems(installedStickerPacks, R.string.installed);
        }

        List<Pack> notInstalledStickerPacks = ServiceLocator.getStoreRegistry().getPacksOfType(4, packComparator);
        // The not-installed list gets the banner only when the installed list did not.
        isAdsBanner = !isAdsBanner && insertAdBanner(notInstalledStickerPacks);
        if (stickerAdapter.hasSection(R.string.not_installed)) {
          stickerAdapter.setSectionItemsWithState(notInstalledStickerPacks, R.string.not_installed, isAdsBanner);
        } else {
          stickerAdapter.addSectionWithOptions(notInstalledStickerPacks, R.string.not_installed, true, true, isAdsBanner);
        }
        stickerAdapter.notifyDataSetChanged();
        if (ClipartCache.getInstance().isEmpty()) {
          favoriteButton.setVisibility(View.GONE);
        }
      }
    });
  }

  @Override
  public void finish() {
    if (selectedPackId >= 0) {
      ServiceLocator.getResourceLoader().putBoolean("IS_LAST_CATEGORY_FAVORITE", categoryId == -100);

      Intent resultIntent = new Intent();
      resultIntent.putExtra("id", Integer.valueOf(selectedPackId));
      setResult(RESULT_OK, resultIntent);
    }
    super.finish();
  }

  @Override
  public void onItemSelected(int itemSetId) {
    if (ServiceLocator.getStoreRegistry().checkPackState(itemSetId, 4) && ServiceLocator.getStoreRegistry().isPackEnabled(itemSetId)) {
      showStickersFragment(itemSetId);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1112 && resultCode == RESULT_OK) {
      if (isCommand41Requested() || isCommand42Requested()) {
        selectedPackId = data.getIntExtra("DECOR_ID", 0);
      } else {
        Intent intent = new Intent(this, EditorStickersActivity.class);
        intent.putExtra("id", Integer.valueOf(data.getIntExtra("DECOR_ID", 0)));
        startActivity(intent);
      }
    } else {
      if (requestCode == 2002 && resultCode == RESULT_OK) {
        // a new package was selected
        if (data != null) {
          categoryId = -1;
          selectedPackId = data.getIntExtra("id", -1);
          if (!isCommand42Requested() && !isCommand41Requested()) {
            openEditorStickers();
            selectedPackId = -1;
          }
        }
      } else {
        return;
      }
    }
    finish();
  }

  @Override
  public void onBackPressed() {
    selectedPackId = -1;
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    int id = -1;
    if (view instanceof AddOnsListElement) {
      AddOnsListElement el = (AddOnsListElement) view;
      Pack pack = el.getPack();
      if (pack.isDownloading()) {
        // An installed pack that is unlocked is marked used and opened. In every other case the
        // license dialog is shown instead.
        if (!ServiceLocator.getStoreRegistry().isPackOwned(pack.getSize())) {
          // The pack's id is reserved before its stickers open.
          ServiceLocator.getStoreRegistry().reserveIds(new Integer[]{pack.getSize()});
          id = pack.getSize();
        } else {
          // The row is refreshed so it shows the pack's current state before the dialog opens over
          // it.
          el.refresh();
          showPackLicenseDialog(el);
          return;
        }
      } else {
        showPackLicenseDialog(el);
        return;
      }
    } else {
      int viewId = view.getId();
      if (viewId == R.id.default_stickers_btn) {
        id = -99;
      } else if (viewId == R.id.favorite_stickers_btn) {
        id = -100;
      } else if (viewId == R.id.my_stickers_btn) {
        id = -101;
      } else if (viewId == R.id.more_tags_button) {
        Bundle b = new Bundle();
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
          b.putAll(extra);
        }
        b.putBoolean("FROM_STICKERS", true);

        Intent intent = new Intent(this, AllTagsActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, 2002);
        return;
      } else if (viewId == R.id.sticker_constructor_btn) {
        openDecorDesignEditor();
        return;
      } else {
        return;
      }
    }

    showStickersFragment(id);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sticker_chooser);

    AppFeatures.setScreenOrientation(this);
    uiHandler = new com.a.a.a.a();
    View defaultStickersButton = findViewById(R.id.default_stickers_btn);
    favoriteButton = findViewById(R.id.favorite_stickers_btn);
    View myStickersButton = findViewById(R.id.my_stickers_btn);

    Bundle b = getIntent().getExtras();

    boolean showMyStickers = false;
    if (b != null) {
      View editDesignButton = findViewById(R.id.sticker_constructor_btn);
      editDesignButton.setVisibility(b.getBoolean("HIDE_CREATE_BUTTON") ? View.GONE : View.VISIBLE);

      // show the "tags" block
      if (b.getBoolean(SHOW_TAGS)) {
        findViewById(R.id.popular_tag).setVisibility(View.VISIBLE);
        findViewById(R.id.more_tags_button).setVisibility(View.VISIBLE);

        initTagsRecycler(savedInstanceState);
        //change params of packRecycleView
        RecyclerView packsView = (RecyclerView) findViewById(R.id.packs_recycler_view);
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) packsView.getLayoutParams();
        param.topToBottom = R.id.tags_recycler_view;
      }

      showMyStickers = b.getBoolean(SHOW_MY_STICKERS);
      int start = b.getInt("packId", -1);
      // Only on a fresh start, since after recreation the fragment manager restores the fragment
      // itself. -101 opens only when custom stickers exist.
      if (savedInstanceState == null && start != -1) {
        if (start != -101 || ClipartPackManager.getInstance().getCustomCliparts().size() != 0) {
          showStickersFragment(start);
        }
      }
    }

    initPacksRecycler(savedInstanceState);

    hideConstructorButtonIfMissing();

    if (showMyStickers && !ClipartPackManager.getInstance().getCustomCliparts().isEmpty()) {
      myStickersButton.setVisibility(View.VISIBLE);
    }

    if (!ClipartCache.getInstance().isEmpty()) {
      favoriteButton.setVisibility(View.VISIBLE);
    }
    if (ClipartPackManager.getInstance().getClipartCount() == 0) {
      defaultStickersButton.setVisibility(View.GONE);
    }

    // Each shortcut button gets its own grid color, and all three share one ripple color.
    int color1 = getResources().getColor(R.color.grid_1);
    int color2 = getResources().getColor(R.color.ripple);
    defaultStickersButton.setBackgroundDrawable(createRippleDrawable(color1, color2));
    int color = getResources().getColor(R.color.grid_2);
    favoriteButton.setBackgroundDrawable(createRippleDrawable(color, color2));
    myStickersButton.setBackgroundDrawable(createRippleDrawable(getResources().getColor(R.color.grid_3), color2));

    // Presumably wires this activity as the click listener for its views; onClick then routes each
    // view by type or id.
    ViewHelper.attachListener(this, this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (packsRecyclerView != null) {
      packsRecyclerView.setItemAnimator(null);
      packsRecyclerView.setAdapter(null);
      packsRecyclerView = null;
    }
    if (expandableItemManager != null) {
      expandableItemManager.release();
      expandableItemManager = null;
    }
    if (wrappedAdapter != null) {
      com.h6ah4i.android.widget.advrecyclerview.d.e.a(wrappedAdapter);
      wrappedAdapter = null;
    }
  }

  /**
   * MAIN thread mode makes EventBus deliver on the main thread, which the adapter updates in
   * handleDownloadStatus need.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDownloadEvent(DownloadEvent event) {
    handleDownloadStatus(event.getState(), event.getPackId(), event.getError(), event.getMessage());
  }

  @Override
  protected void onPause() {
    super.onPause();
    isActive = false;
    billingHelper.removeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    isActive = true;
    // The billing helper is attached again on each resume and paired with the listener removed in
    // onPause.
    billingHelper = BillingManager.attachActivity(this);
    billingHelper.addListener(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // save current state to support screen rotation, etc...
    super.onSaveInstanceState(outState);

    // Each state is saved only if its view was set up; the tag strip exists only when SHOW_TAGS
    // was passed.
    if (expandableItemManager != null) {
      outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, expandableItemManager.getSavedState());
    }
    if (tagsRecyclerView != null) {
      outState.putParcelable(SAVED_STATE_TAGS, tagsRecyclerView.getLayoutManager().onSaveInstanceState());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration spans onStart to onStop, so download events reach the screen only while it is
    // visible.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

}
