/*
 * Shows the add-on packs that belong to one tag in a grid, lets the user narrow them by tag
 * through a checkbox dialog, starts single or bulk downloads, and hands a long-pressed pack id
 * back to the caller. onCreate resolves the tag, loads tagPacks and copies them into visiblePacks,
 * the list the adapter displays; applyFilter later rebuilds visiblePacks in place. Download
 * progress arrives as EventBus events between onStart and onStop, and handleDownloadStatus
 * refreshes the matching grid cell and reports failures through billingManager, which is attached
 * in every onResume. Filter state lives in two parallel boolean arrays indexed like the tag
 * titles: the edits in progress and the last applied selection.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.BillingManager;
import com.ixlevia.photostudio.billing.client.BillingController;
import com.ixlevia.photostudio.billing.client.BillingProvider;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.resource.DownloadEvent;
import com.ixlevia.photostudio.listeners.IntCallback;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.PackRegistry;
import com.ixlevia.photostudio.utils.ViewHelper;
import com.ixlevia.photostudio.utils.packs.AddOnInstaller;
import com.ixlevia.photostudio.visual.adapters.AddOnsAdapter;
import com.ixlevia.photostudio.visual.adapters.AdapterController;
import com.ixlevia.photostudio.visual.adapters.decoration.GridSpacingDecoration;
import com.ixlevia.photostudio.visual.components.AddOnsListElement;
import com.ixlevia.photostudio.visual.components.BasePackDialogFragment;
import com.ixlevia.photostudio.visual.components.DefaultPackItem;
import com.ixlevia.photostudio.visual.components.ImageReveal;
import com.ixlevia.photostudio.visual.components.PackItemView;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.SelectionListener;
import com.ixlevia.photostudio.visual.dialogs.MessageDialog;
import com.ixlevia.photostudio.visual.dialogs.StickersDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TagPackagesActivity extends AppCompatActivity
  implements View.OnClickListener, BillingProvider, BillingManager.DialogListener, IntCallback,
  SelectionListener, RecyclerItemLongClickListener {

  static {
    // Process-wide switch in the support library that lets vector drawable resources be inflated
    // through compat views; it runs once when the class is loaded.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  /**
   * Re-attached in every onResume and given this activity as a listener, which onDestroy removes;
   * it is null before the first onResume.
   */
  private BillingManager billingManager;
  /**
   * Created lazily by getBillingController and destroyed in onDestroy only if it was ever created.
   */
  private BillingController purchaseQueryHelper;
  private RecyclerView recyclerView;
  private View emptyView;
  private View downloadAllButton;

  /**
   * Stays -1 unless a long-press picks a pack; finish sets a result only when this is zero or
   * more.
   */
  private int resultPackId = -1;
  private boolean showPackContinueActions;
  private long creationTimeMillis = System.currentTimeMillis();

  private AddOnsAdapter packsAdapter;
  /**
   * Every pack of the tag after the optional sticker narrowing, in registry order; applyFilter
   * selects from this list but never changes it.
   */
  private List<Pack> tagPacks;
  /**
   * The list instance handed to the adapter; applyFilter clears and refills this same object
   * rather than replacing it.
   */
  private List<Pack> visiblePacks;
  /**
   * Counts single packs queued directly from onAdded; onBackPressed logs it.
   */
  private int downloadCount;
  private ListView filterList;
  private ImageReveal filterButton;
  private List<Integer> filterTagIds;
  /**
   * Last applied filter choice, restored into filterChecked when the dialog is cancelled.
   */
  private boolean[] selectedSnapshot;
  /**
   * Checks currently being edited in the dialog; applyFilter turns them into visiblePacks.
   */
  private boolean[] filterChecked;
  private AppCompatCheckedTextView selectAllCheckbox;
  /**
   * Dialog returned by showPackDialog; cleared on its positive click, or in sticker mode when a
   * status-3 event arrives, so it is notified at most once.
   */
  private BasePackDialogFragment currentDialog;
  /**
   * Set when the user confirms download-all and cleared by any status-4 event; it changes what
   * onBackPressed logs.
   */
  private boolean downloadAllRequested;
  private boolean isInstallPending;
  private boolean fromStickers;

  /**
   * The fragment tag "StickersFragment" is how onItemLongClick finds this dialog again.
   * commitAllowingStateLoss lets the call succeed even after the activity state was saved, for
   * example from an event callback, at the cost of losing the transaction if the activity is
   * restored.
   */
  private void showStickersFragment(int packId) {
    getSupportFragmentManager().beginTransaction()
      .add(StickersDialog.newInstance(packId), "StickersFragment")
      .addToBackStack(null)
      .commitAllowingStateLoss();
  }

  /**
   * Returns early when the adapter isn't built yet or the pack isn't in the visible grid, so
   * events for filtered-out packs are ignored. Every other status only refreshes the one cell.
   */
  private void handleDownloadStatus(int status, int id, int errorCode, String message) {
    if (packsAdapter == null) {
      return;
    }
    int position = packsAdapter.findPositionById(id);
    if (position == -1) {
      return;
    }

    // The Pair(id, errorCode) payload lets the adapter do a partial rebind of the cell instead of
    // a full one.
    packsAdapter.notifyItemChanged(position, Pair.create(id, errorCode));

    switch (status) {
      case 3:
        // Once no visible pack is left uninstalled the bulk button goes away and every cell is
        // rebound, since each cell's state may depend on that.
        if (!hasNotInstalledPacks()) {
          downloadAllButton.setVisibility(View.GONE);
          packsAdapter.notifyItemRangeChanged(0, packsAdapter.getItemCount());
        }
        // In sticker mode an open pack dialog is told about the change and dropped; with no
        // dialog, a pending install goes through onItemSelected, which can open the sticker
        // fragment.
        if (fromStickers) {
          if (currentDialog != null) {
            currentDialog.onPackChanged(false);
            currentDialog = null;
          } else if (isInstallPending) {
            onItemSelected(id);
            isInstallPending = false;
          }
        }

        break;
      case 4:
        // Codes 1006, 1008 and -100 map to fixed messages; any other code goes to onBillingEvent
        // with the code also passed as its string form.
        if (errorCode == 1006) {
          billingManager.setDialogResult(R.string.not_enough_space_error);
        } else if (errorCode == 1008) {
          billingManager.setDialogResult(R.string.some_download_error);
        } else if (errorCode == -100) {
          billingManager.setDialogResult(R.string.connection_error);
        } else {
          billingManager.onBillingEvent(errorCode + "", id, errorCode, message);
        }

        // A failure ends the bulk request, so onBackPressed logs the per-pack count instead.
        downloadAllRequested = false;

        break;
    }
  }

  private void setDownloadAllVisible(boolean visible) {
    downloadAllButton.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * Returns true at the first visible pack the store registry doesn't report as enabled, and false
   * for an empty list. pack.getSize() is the key used here, the same value used with
   * findPositionById throughout.
   */
  private boolean hasNotInstalledPacks() {
    for (Pack pack : visiblePacks) {
      if (!ServiceLocator.getStoreRegistry().isPackEnabled(pack.getSize())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Called with true when some tags are unchecked. Without that, the icon is set untinted, which
   * also clears an earlier tint because a fresh drawable is loaded each time.
   */
  private void updateFilterIcon(boolean isFiltered) {
    final Drawable filter = getResources().getDrawable(R.drawable.ic_filter_content);
    // Resource drawables share their constant state, so mutate() keeps the color filter from
    // tinting other uses of the same icon.
    filter.mutate();

    if (isFiltered) {
      int filterColor = getResources().getColor(R.color.selection_color);
      filter.setColorFilter(new PorterDuffColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP));
    }
    filterButton.setImageDrawable(filter);
  }

  /**
   * Builds the reusable ListView of tag titles with every entry selected. Both arrays are sized
   * from the titles, and applyFilter reads filterTagIds at the same index as each title, so it
   * must have at least as many entries.
   */
  private void setupFilterList() {
    String[] filterTitles = ServiceLocator.getStoreRegistry().getTagTitles(getResources());

    selectedSnapshot = new boolean[filterTitles.length];
    filterChecked = new boolean[filterTitles.length];
    filterTagIds = ServiceLocator.getStoreRegistry().getVisiblePackIds();

    Arrays.fill(selectedSnapshot, true);
    Arrays.fill(filterChecked, true);

    ArrayAdapter<String> filterListAdapter = new ArrayAdapter<String>(this,
      R.layout.simple_list_item_checkbox, filterTitles) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Rows are recycled, so this snaps the checkbox drawable to its current state instead of
        // animating a stale one.
        view.jumpDrawablesToCurrentState();

        return view;
      }
    };

      filterList = new ListView(this);
      filterList.setAdapter(filterListAdapter);
      filterList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      filterList.setSelector(R.drawable.exif_item_selector);

      filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The ListView keeps its own checked state in multiple-choice mode; this mirrors the
              // toggle into filterChecked, which is what applyFilter reads.
              filterChecked[position] = !filterChecked[position];
              updateSelectAllState();
          }
      });
      filterList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Builds the checkbox used as the filter dialog's custom title; it acts as a select-all toggle.
   */
  private void setupSelectAllCheckbox() {
      selectAllCheckbox = (AppCompatCheckedTextView) View.inflate(this,
              R.layout.simple_list_item_checkbox, null);
      selectAllCheckbox.setChecked(true);
      selectAllCheckbox.setMinHeight(getResources().getDimensionPixelSize(R.dimen.listPreferredItemHeightSmall));
      selectAllCheckbox.setText(R.string.filter_content);
      selectAllCheckbox.setAllCaps(true);
      selectAllCheckbox.setBackgroundColor(getResources().getColor(R.color.bottom_bar_color));
      selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              selectAllCheckbox.setChecked(!selectAllCheckbox.isChecked());
              // Writes into selectedSnapshot as well as filterChecked, so cancelling the dialog
              // afterwards keeps this all-on or all-off state, not the previous applied one.
              Arrays.fill(selectedSnapshot, selectAllCheckbox.isChecked());

              System.arraycopy(selectedSnapshot, 0, filterChecked, 0, selectedSnapshot.length);
              syncFilterListChecks();
          }
      });

  }

  /**
   * filterList and selectAllCheckbox outlive each dialog. A view can have only one parent, so each
   * is detached from the container of the previous dialog before it is added again; adding it
   * while still attached would throw.
   */
  private void showFilterDialog() {
    if (filterList.getParent() != null) {
      ((ViewGroup) filterList.getParent()).removeAllViews();
    }
    if (selectAllCheckbox.getParent() != null) {
      ((ViewGroup) selectAllCheckbox.getParent()).removeAllViews();
    }

    LinearLayout v = new LinearLayout(this);
    v.setOrientation(LinearLayout.VERTICAL);

    v.addView(createSeparatorView());
    v.addView(filterList);
    v.addView(createSeparatorView());

    // Pushes filterChecked into the list before showing, because the ListView's own check state
    // may differ after an earlier cancel.
    syncFilterListChecks();

      AlertDialog.Builder builder = new AlertDialog.Builder(this).setCustomTitle(selectAllCheckbox).setView(v)
              .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      applyFilter();
                  }
              })
              .setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // Reset turns every tag on, applies that, then re-checks the title checkbox,
                      // which applyFilter doesn't touch.
                      Arrays.fill(selectedSnapshot, true);
                      System.arraycopy(selectedSnapshot, 0, filterChecked, 0, selectedSnapshot.length);

                      applyFilter();
                      selectAllCheckbox.setChecked(true);
                  }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      // Cancel throws away the edits by copying the snapshot back, then syncs the
                      // rows and the title checkbox to it.
                      System.arraycopy(selectedSnapshot, 0, filterChecked, 0, selectedSnapshot.length);
                      syncFilterListChecks();
                      updateSelectAllState();
                  }
              });

      builder.show();
  }

  /**
   * Collects the tag ids of checked rows, then for each tag appends, in tagPacks order, the packs
   * that tag's registry list contains. Example: tags A, B, C with C unchecked gives ids [A, B]; a
   * pack listed under both A and B is added once for each. The icon is tinted because 2 < 3.
   */
  private void applyFilter() {
    List<Integer> selectedIds = new ArrayList<>();
    for (int i = 0; i < filterChecked.length; i++) {
      if (filterChecked[i]) selectedIds.add(filterTagIds.get(i));
    }

    List<Pack> filteredPacks = new ArrayList<>();
    for (int tagId : selectedIds) {
      List<Pack> packList = ServiceLocator.getStoreRegistry().getPackList(tagId);
      // A tag with no packs adds nothing and is skipped before scanning tagPacks.
      if (packList.size() == 0) continue;

      for (Pack pack : tagPacks) {
        if (pack == null || !packList.contains(pack)) continue;

        filteredPacks.add(pack);
      }
    }

    visiblePacks.clear();
    visiblePacks.addAll(filteredPacks);
    // setItems gets the refilled shared list; the download button, the empty view and the snapshot
    // below all follow the new contents.
    packsAdapter.setItems(visiblePacks);
    updateFilterIcon(selectedIds.size() < filterChecked.length);

    setDownloadAllVisible(hasNotInstalledPacks());

    if (filteredPacks.isEmpty()) {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }

    // Runs last, so the snapshot holds exactly what was applied and a later cancel returns to it.
    System.arraycopy(filterChecked, 0, selectedSnapshot, 0, selectedSnapshot.length);
  }

  /**
   * Creates a full-width divider one_dp high; showFilterDialog puts one above and one below the
   * list.
   */
  private View createSeparatorView() {
    View separator = new View(this);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      getResources().getDimensionPixelSize(R.dimen.one_dp));
    separator.setLayoutParams(params);
    separator.setBackgroundResource(R.color.menu_order_separator_color);
    return separator;
  }

  /**
   * Sets each ListView row's check from filterChecked by index.
   */
  private void syncFilterListChecks() {
    for (int i = 0; i < filterChecked.length; i++) {
      filterList.setItemChecked(i, filterChecked[i]);
    }
  }

  /**
   * The net effect is that the title checkbox ends up checked only when every entry of
   * filterChecked is true; an empty array leaves or makes it checked.
   */
  private void updateSelectAllState() {
    if (selectAllCheckbox.isChecked()) {
      for (boolean b : filterChecked) {
        if (!b) {
          selectAllCheckbox.setChecked(false);
          break;
        }
      }
    } else {
      boolean isChecked = true;
        for (boolean b : filterChecked) {
        if (!b) {
            isChecked = false;
            break;
        }
      }
      selectAllCheckbox.setChecked(isChecked);
    }
  }

  /**
   * Creates the purchase client and subscribes to owned-purchase updates, refreshing the cell of
   * each owned sku that maps to a pack. Callbacks that arrive after the adapter is gone or the
   * activity is destroyed are ignored.
   */
  private void initPurchaseQuery() {
    purchaseQueryHelper = new com.ixlevia.photostudio.billing.client.BillingManager(this);
    purchaseQueryHelper.addListener(new BillingController.PurchaseListener() {
      @Override
      public void onPurchasesChanged(List<String> ownedSkuList, boolean marketConnectionError) {
        if (packsAdapter == null || ServiceLocator.isActivityDestroyed(TagPackagesActivity.this)) {
          return;
        }

        for (String sku : ownedSkuList) {
          Pack pack = ServiceLocator.getStoreRegistry().findPack(sku);
          if (pack == null) {
            continue;
          }
          int position = packsAdapter.findPositionById(pack.getSize());
          if (position == -1) {
            return;
          }
          packsAdapter.notifyItemChanged(position);
        }
      }

      @Override
      public void onPurchaseError() {
      }
    });
  }

  /**
   * isInstallPending flips: it becomes true only if it was false and the installer is ready; a
   * second call while it is true sets it back to false. Items with options other than 2 open the
   * pack dialog; options 2 is counted and handed to billingManager directly.
   */
  @Override
  public void onAdded(PackItemView packItem) {
    isInstallPending = !isInstallPending && AddOnInstaller.getInstance().isReady();

    if (packItem.getOptions() != 2) {
      showPackDialog(packItem);
    } else {
      downloadCount++;
      billingManager.onAdded(packItem);
    }
  }

  /**
   * An open sticker dialog gets the long-press first. Otherwise the pack id is recorded as the
   * result, marked selected in the adapter, and the screen closes; false is returned even then.
   */
  @Override
  public boolean onItemLongClick(RecyclerView.Adapter adapter, View itemView, int position, long id) {
    StickersDialog dialog = (StickersDialog) getSupportFragmentManager().findFragmentByTag("StickersFragment");
    if (dialog != null) {
      if (dialog.onItemLongClick(adapter, itemView, position, id)) {
        return true;
      }
    }

    resultPackId = (int) id;
    AdapterController purchaseAdapter = (AdapterController) adapter;
    purchaseAdapter.setSelectedIndex(resultPackId);

    finish();

    return false;
  }

  /**
   * Builds the purchase client on first request, so callers never receive null.
   */
  @Override
  public BillingController getBillingController() {
    if (purchaseQueryHelper == null) {
      initPurchaseQuery();
    }

    return purchaseQueryHelper;
  }

  @Override
  public void onRemoved(PackItemView packItem) {
    billingManager.onRemoved(packItem);
  }

  @Override
  public void onDialogOpened(PackItemView packItem) {
  }

  @Override
  public void onDialogDismissed(PackItemView packItem) {
  }

  /**
   * Posted so the check runs after the current dialog callback returns, not during it.
   */
  @Override
  public void onDialogCancelled(PackItemView packItem) {
    downloadAllButton.post(new Runnable() {
      @Override
      public void run() {
        setDownloadAllVisible(hasNotInstalledPacks());
      }
    });
  }

  /**
   * Opens the purchase or install dialog for one pack, passing showPackContinueActions from the
   * launch intent. The positive click clears currentDialog, so a later status-3 event doesn't
   * notify a dialog that has already closed.
   */
  public void showPackDialog(PackItemView packItem) {
    currentDialog = billingManager.showDialogInternal(packItem, new BillingManager.DialogCallback() {
      @Override
      public void onResult(boolean isInstalled) {
      }

      @Override
      public void onPositiveClick(DialogInterface dialog) {
        currentDialog = null;
      }

      @Override
      public void onNegativeClick(DialogInterface dialog) {
      }
    }, 0, true, true, showPackContinueActions);
  }

  /**
   * A result is set only after a long-press picked a pack: the id goes in the "id" extra, and the
   * stored IS_LAST_CATEGORY_FAVORITE flag is reset to false first.
   */
  @Override
  public void finish() {
    if (resultPackId >= 0) {
      ServiceLocator.getResourceLoader().putBoolean("IS_LAST_CATEGORY_FAVORITE", false);
      Intent intent = new Intent();
      intent.putExtra("id", Integer.valueOf(resultPackId));
      setResult(RESULT_OK, intent);
    }

    super.finish();
  }

  /**
   * Refreshes the selected pack's cell if it is shown and re-evaluates the bulk button. In sticker
   * mode an enabled pack then opens its sticker fragment.
   */
  @Override
  public void onItemSelected(int packId) {
    int position = packsAdapter.findPositionById(packId);
    if (position != -1) {
      packsAdapter.notifyItemChanged(position);
    }

    setDownloadAllVisible(hasNotInstalledPacks());

    if (fromStickers && ServiceLocator.getStoreRegistry().isPackEnabled(packId)) {
      showStickersFragment(packId);
    }
  }

  /**
   * Hands every activity result to the task scheduler.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ServiceLocator.getTaskScheduler().onActivityResult(this, requestCode, resultCode, data);
  }

  /**
   * Logs one event: the fixed value 1111 after a bulk request that didn't fail, otherwise
   * downloadCount when positive, else -1.
   */
  @Override
  public void onBackPressed() {
    ServiceLocator.logEventPairs("Install packs on tag screen", downloadAllRequested ? new String[] { "count", "1111" } :
            downloadCount > 0 ? new String[] { "count", String.valueOf(downloadCount) } : new String[] { "count", String.valueOf(-1) });

    ViewHelper.restoreActivity(this);
    super.onBackPressed();
  }

  /**
   * Dispatches the toolbar buttons by view id and grid cells by their view type.
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.back) {
      onBackPressed();
    } else if (id == R.id.filter_content) {
      showFilterDialog();
    } else if (id == R.id.download_all) {
      // Without a network the user only sees an error dialog with a close button; nothing is
      // queued.
      if (!AppFeatures.isNetworkAvailable(this)) {
        MessageDialog.builder().setTitleResId(R.string.add_ons_download_error).setMessageResId(R.string.connection_error)
                .setNegativeTextResId(R.string.close)
                .build().show(this);
      } else {
        MessageDialog.builder().setTitleResId(R.string.download_all).setMessageResId(R.string.download_all_message)
                .setPositiveTextResId(R.string.download_all)
                .setNegativeTextResId(R.string.cancel)
                .build().setListener(new MessageDialog.ButtonListener() {
                    @Override
                    public void onPositiveClick() {
                        // Queues every visible pack that is neither enabled nor already installed
                        // as a DefaultPackItem with options 2, the value onAdded also sends
                        // straight to billingManager. These are not added to downloadCount; the
                        // flag set below records the bulk request instead.
                        for (Pack pack : visiblePacks) {
                            int packId = pack.getSize();
                            if (!ServiceLocator.getStoreRegistry().isPackEnabled(packId) && !AddOnInstaller.getInstance().isInstalled(packId)) {
                                billingManager.onAdded(new DefaultPackItem(packId, 2));
                            }
                        }

                        packsAdapter.notifyItemRangeChanged(0, packsAdapter.getItemCount());
                        downloadAllRequested = true;
                    }
                }).show(this);
      }
    } else if (v instanceof AddOnsListElement) {
      // From the sticker flow, a pack that reports isDownloading opens its sticker fragment; every
      // other case opens the pack dialog.
      AddOnsListElement packElement = (AddOnsListElement) v;
      Pack pack = packElement.getPack();
      Bundle args = getIntent().getExtras();

      if (args != null && args.getBoolean("FROM_STICKERS") && pack.isDownloading()) {
        showStickersFragment(pack.getSize());
      } else {
        showPackDialog(packElement);
      }
    }
  }

  /**
   * The filter views must exist before the toolbar wiring below, because showFilterDialog and the
   * adapter callbacks use them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_tag_packages);
    AppFeatures.setScreenOrientation(this);

    setupSelectAllCheckbox();
    setupFilterList();

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // extract name given via Intent
    String tagName = PackRegistry.getInstance().getFirstName();
    // The tag name defaults to the registry's first name and is replaced by the TAG_NAME extra
    // whenever the intent has extras.
    Bundle args = getIntent().getExtras();
    if (args != null) {
      showPackContinueActions = args.getBoolean("SHOW_PACK_CONTINUE_ACTIONS", false);
      fromStickers = args.getBoolean("FROM_STICKERS");
      tagName = args.getString("TAG_NAME");
    }

    // getIndex returns a string resource id, used as the upper-cased screen title.
    int title = PackRegistry.getInstance().getIndex(tagName);
    ((TextView) toolbar.findViewById(R.id.title)).setText(getResources().getString(title).toUpperCase());

    downloadAllButton = toolbar.findViewById(R.id.download_all);
    downloadAllButton.setOnClickListener(this);
    filterButton = (ImageReveal) findViewById(R.id.filter_content);
    filterButton.setOnClickListener(this);
    // Filtering is hidden in sticker mode, where the pack list is already narrowed below.
    filterButton.setVisibility(fromStickers ? View.GONE : View.VISIBLE);

    View backButton = toolbar.findViewById(R.id.back);
    backButton.setOnClickListener(this);
    backButton.setVisibility(View.VISIBLE);

    int decorSpace = getResources().getDimensionPixelSize(R.dimen.recycler_view_decorator_space);
    int spanCount;

    // Tablets use 4 columns in landscape and 3 in portrait; phones read their column count from
    // integer resources.
    if (ServiceLocator.isTablet()) {
      // tablets
      spanCount = (ServiceLocator.checkLandscape()) ? 4 : 3;
    } else {
      // mobile
      spanCount = getResources().getInteger((ServiceLocator.checkLandscape()) ?
          R.integer.add_ons_screen_columns_landscape : R.integer.add_ons_screen_columns);
    }

    tagPacks = ServiceLocator.getStoreRegistry().getPacksByIdList(PackRegistry.getInstance().getPackIndexes(tagName));

    // In sticker mode, packs missing from the registry's list 4 are removed from tagPacks, so
    // later filtering can't bring them back.
    if (fromStickers) {
      Iterator<Pack> it = tagPacks.iterator();
      List<Pack> forCategory = ServiceLocator.getStoreRegistry().getPackList(4);
      while (it.hasNext()) {
        Pack p = it.next();
        if (!forCategory.contains(p)) {
          it.remove();
        }
      }
    }

    visiblePacks = new ArrayList<>(tagPacks);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
    recyclerView.addItemDecoration(new GridSpacingDecoration(decorSpace));
    packsAdapter = new AddOnsAdapter(this, visiblePacks, this, true);
    recyclerView.setAdapter(packsAdapter);
    // With no view cache and zero-length animations, the payload refreshes from download events
    // rebind cells at once, without a cross-fade.
    recyclerView.setItemViewCacheSize(0);
    recyclerView.setHasFixedSize(false);
    recyclerView.getItemAnimator().setAddDuration(0);
    recyclerView.getItemAnimator().setRemoveDuration(0);
    recyclerView.getItemAnimator().setMoveDuration(0);
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    // One-shot listener: it removes itself, scrolls to the top, and returns false to skip that
    // first frame so the grid first draws at position 0.
    recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
        recyclerView.scrollToPosition(0);
        return false;
      }
    });

    emptyView = findViewById(R.id.empty_view);
  }

  /**
   * Unhooks this activity from billingManager and from the adapter before super.onDestroy, and
   * destroys the purchase client only if one was created.
   */
  @Override
  protected void onDestroy() {
    billingManager.removeListener(this);

    ViewHelper.onDestroyActivity(this);
    ViewHelper.detachActivity(this);
    recyclerView.setAdapter(null);

    super.onDestroy();

    if (purchaseQueryHelper != null) {
      purchaseQueryHelper.destroy();
    }
  }

  /**
   * Delivered on the main thread because handleDownloadStatus changes views and adapter state.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDownloadEvent(DownloadEvent event) {
    handleDownloadStatus(event.getState(), event.getPackId(), event.getError(), event.getMessage());
  }

  /**
   * A new billingManager is attached on every resume, and the bulk button is re-checked because
   * packs may have changed while the screen was away. Purchases are re-queried only when the
   * client already exists and is ready.
   */
  @Override
  protected void onResume() {
    super.onResume();

    ViewHelper.restoreActivity(this);
    billingManager = BillingManager.attachActivity(this);
    billingManager.addListener(this);
    setDownloadAllVisible(hasNotInstalledPacks());

    if (purchaseQueryHelper != null && purchaseQueryHelper.isReady()) {
      purchaseQueryHelper.queryPurchases();
    }
  }

  /**
   * Registered only between onStart and onStop, so download events posted while the activity is
   * stopped don't reach it.
   */
  @Override
  protected void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

}
