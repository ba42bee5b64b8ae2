/*
 * Sticker picker screen that shows one ViewPager page per clipart pack, with a ClipartSwipeyTabs
 * strip kept in step through the page-change callbacks. TabsAdapter builds the tab list from the
 * store registry: an optional favourites tab (-100), a default tab (-99), then type-4 packs
 * filtered by download state. A tapped sticker is either returned to the caller through finish,
 * for commands 41 and 42, or handed to EditorStickersActivity with the result forwarded. The
 * download button opens the add-ons store with request 1111. On return, or when a stickers
 * download event arrives, setupTabs rebuilds the tabs and picks the tab to show. finish saves the
 * current tab under CLIPART_LAST_TAB_ID for the next launch.
 */
package com.ixlevia.photostudio.visual.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixlevia.lib.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.resource.NamedResource;
import com.ixlevia.photostudio.sources.SectionSource;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.ClipartCache;
import com.ixlevia.photostudio.utils.MiniatureCache;
import com.ixlevia.photostudio.visual.components.ClipartSwipeyTabs;
import com.ixlevia.photostudio.visual.components.CustomViewPager;
import com.ixlevia.photostudio.visual.components.RecyclerItemLongClickListener;
import com.ixlevia.photostudio.visual.components.TabTextProvider;
import com.ixlevia.photostudio.visual.dialogs.ClipartsFragment;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ClipartSwipeyTabsActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, RecyclerItemLongClickListener {
	private CustomViewPager viewPager;
	private TabsAdapter tabsAdapter;
	private ClipartSwipeyTabs tabsView;
	/**
	 * Sticker id reported by finish when it is 0 or more. It is seeded from LAST_STICKER_ID in
	 * onCreate, so it stays set unless back, the download button or the editor path clears it.
	 */
	private int selectedId = -1;
	/**
	 * Last pack id reported by the add-ons store. It is used when the intent carries no packId.
	 */
	private int packId = -1;

	/**
	 * @return True if the intent carries command 41
	 */
	private boolean isRequestPackPick() {
		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}

		final Bundle bundle = intent.getExtras();
		return bundle != null && bundle.containsKey("command") && bundle.getInt("command") == 41;
	}

	private int getRequestedPackId() {
		Intent intent = getIntent();
		if (intent == null) {
			return packId;
		}

		// Pack id passed by the caller, if any
		final Bundle bundle = intent.getExtras();
		return bundle != null && bundle.containsKey("packId") ? bundle.getInt("packId") : packId;
	}

	/**
	 * Picks the tab in priority order: the requested or downloaded pack's position, then the saved
	 * CLIPART_LAST_TAB_ID, then 0. For example, requested pack 7 found at position 3 gives tab 3.
	 * If it is not found and the saved value is 5 with only 4 tabs, the bounds check turns it into
	 * 0.
	 */
	private void setupTabs() {
		if (tabsAdapter == null) {
			tabsAdapter = new TabsAdapter(this, getSupportFragmentManager());
		} else {
			tabsAdapter.refreshTabs();
		}

		int packId = getRequestedPackId();
		int lastTabId = -1;
		if (packId != -1) {
			lastTabId = tabsAdapter.findTabPosition(packId);
		} else {
			lastTabId = tabsAdapter.findTabPosition(this.packId);
		}

		int id = ServiceLocator.getResourceLoader().getIntOrZero("CLIPART_LAST_TAB_ID");

		if (lastTabId == -1) {
			lastTabId = id;
		}

		// ensure that last tab id is in bounds
		lastTabId = (!(lastTabId >= 0 && lastTabId < tabsAdapter.getCount())) ? 0 : lastTabId;

		final int lastTabIdFinal = lastTabId;

		// The listener removes itself, so it runs once on the next layout pass, then binds the
		// strip to the adapter and highlights the chosen tab again.
		tabsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				tabsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				tabsView.setAdapter(tabsAdapter);
				tabsView.onPageSelected(lastTabIdFinal);
			}
		});

		tabsView.setVisibility(View.VISIBLE);
		viewPager.setAdapter(tabsAdapter);
		viewPager.setOnPageChangeListener(this);
		// Keeps two pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(lastTabId);
		tabsView.onPageSelected(lastTabId);
	}

	/**
	 * @return True if the intent carries command 42
	 */
	public boolean isRequestEdit() {
		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}

		final Bundle bundle = intent.getExtras();
		return bundle != null && bundle.containsKey("command") && bundle.getInt("command") == 42;
	}

	@Override
	public void finish() {
		// A result is set only when a sticker was chosen. The current tab is saved even when no
		// sticker was chosen.
		if (selectedId >= 0) {
			Intent intent = new Intent();
			intent.putExtra("id", Integer.valueOf(selectedId));
			setResult(RESULT_OK, intent);
		}

		// Saved as a string and read back through getIntOrZero in setupTabs.
		ServiceLocator.getResourceLoader().putString("CLIPART_LAST_TAB_ID", String.valueOf(viewPager.getCurrentItem()));

		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the add-ons store
		if (requestCode == 1111) {
			if (data != null) {
				// Falls back to -1 when the store reports no downloaded pack. Tabs are rebuilt
				// whenever the request code matches, even without data.
				packId = data.getIntExtra("LAST_DOWNLOADED_PACK_ID", -1);
			}

			setupTabs();
		}
	}

	@Override
	public void onBackPressed() {
		selectedId = -1;
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.download_button) {
			// Cleared so finish reports nothing while the store is open. Request code 1111 is the
			// one onActivityResult handles.
			selectedId = -1;
			Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
			intent.putExtra("packtype", 100);
			startActivityForResult(intent, 1111);
		} else {
			// The clicked view's id is taken as the sticker id.
			selectedId = v.getId();

			// Open the sticker editor unless the caller waits for the selected id
			if (!isRequestEdit() && !isRequestPackPick()) {
				Intent editorIntent = new Intent(this, EditorStickersActivity.class);
				// Forward the editor's result to the caller of this activity
				editorIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				// Copies the caller's extras so the editor gets the same command data, then
				// overrides "id" with the chosen sticker.
				Bundle oldBundle = getIntent().getExtras();
				Bundle editorBundle = new Bundle();
				if (oldBundle != null) {
					editorBundle.putAll(oldBundle);
				}
				editorBundle.putInt("id", selectedId);
				editorIntent.putExtras(editorBundle);
				startActivity(editorIntent);
				// Reset so finish sets no result of its own; the editor answers the original
				// caller through the forwarded result.
				selectedId = -1;
			}

			finish();
		}
	}

	/**
	 * A tap in a page's sticker grid; the tapped view carries the sticker id.
	 */
	@Override
	public boolean onItemLongClick(RecyclerView.Adapter adapter, View view, int position, long id) {
		onClick(view);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cliparts_swipey_main);
		selectedId = ServiceLocator.getResourceLoader().getIntOrZero("LAST_STICKER_ID");
		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		tabsView = (ClipartSwipeyTabs) findViewById(R.id.swipeytabs);
		AppFeatures.setScreenOrientation(this);
		setupTabs();
	}

	@Override
	protected void onDestroy() {
		MiniatureCache.getInstance().restart();
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onDownloadEventFinished(NamedResource resource) {
		// Subscribed with the default thread mode, so this runs on the posting thread. Exceptions
		// from the rebuild are ignored.
		if (SectionSource.stickersTitle.equals(resource.getName())) {
			try {
				setupTabs();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		tabsView.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		tabsView.onPageScrolled(position, positionOffset, positionOffsetPixels);
		
	}

	@Override
	public void onPageSelected(int position) {
		tabsView.onPageSelected(position);
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}


	private class TabsAdapter extends FragmentStatePagerAdapter implements TabTextProvider {
	    /**
	     * Context used to inflate the tab views.
	     */
	    private final Context packs;
		private ArrayList<Pack> packList;

		TabsAdapter(Context context, FragmentManager fm) {
			super(fm);
			packs = context;
			packList = new ArrayList<>();
			refreshTabs(); 
		}

		/**
		 * Rebuilds packList and returns whether the clipart cache is empty. For example, a
		 * non-empty cache with store packs p1 and p2 gives [-100, -99, p1, p2].
		 */
		private boolean loadPacks() {
			packList.clear();

			boolean result = ClipartCache.getInstance().isEmpty();

			if (!result) {
				packList.add(ServiceLocator.getStoreRegistry().createPack(-100, "", ""));
			}

			packList.add(ServiceLocator.getStoreRegistry().createPack(-99, "", ""));

			packList.addAll(ServiceLocator.getStoreRegistry().getPackList(4));

			return result;
		}

		/**
		 * Linear search on getSize. It returns the first matching index, or -1 when no pack
		 * matches.
		 */
		int findTabPosition(int packId) {
			int position = 0;
			for (Pack pack : packList) {
				if (pack.getSize() == packId) {
					return position;
				}
				position++;
			}

			return -1;
		}

		@Override
		public TextView getTabView(final int position, ClipartSwipeyTabs container) {
			TextView view = (TextView) LayoutInflater.from(packs).inflate(R.layout.cliparts_swipey_tab_indicator, container, false);
			int packId = packList.get(position).getSize();
			// The two built-in ids get fixed labels, and every other id is labelled with its pack
			// name from the store registry.
			if (packId == -100) {
				view.setText(R.string.favorites);
			} else if (packId == -99){
				view.setText(R.string.default_tab_text);
			} else {
				view.setText(ServiceLocator.getStoreRegistry().getPackName(packId));
			}
			view.setTextSize(20);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a tab moves the pager to that tab's position, which is captured when
					// the view is built.
					viewPager.setCurrentItem(position);
				}
			});
			return view;
		}

		void refreshTabs() {
			boolean isCacheEmpty = loadPacks();

			Iterator<Pack> iterator = packList.iterator();
			while (iterator.hasNext()) {
				Pack pack = iterator.next();
				// Drop null entries and packs that are not installed or are being uninstalled, but keep the
				// two built-in tabs (-100 and -99). The -100 tab is dropped as well when the
				// clipart cache is empty.
				if (pack == null || ((!pack.isDownloading() || pack.isUninstalling()) && pack.getSize() != -100 && pack.getSize() != -99) || (pack.getSize() == -100 && isCacheEmpty)) {
					iterator.remove();
				}
			}

			// Tells the pager that the count and pages may have changed after filtering.
			notifyDataSetChanged();
		}
			
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Exceptions from removing a page are swallowed so paging continues.
			try {
				super.destroyItem(container,position,object);
			} catch (Exception e) {
				// ignore
			}
		}
		
		@Override
		public int getCount() {
			return packList.size();
		}

		@Override
		public Fragment getItem(int index) {
			int packId = packList.get(index).getSize();
			// Each page is built from the pack id at that index, so the filtered order of packList
			// decides the page order.
			return ClipartsFragment.newInstance(packId, false);
		}
		
		@Override
		public Parcelable saveState() {
			// Returning null means no fragment state is saved for the pager, so pages are
			// recreated from scratch after a restore.
			return null;
		}
	}
}
