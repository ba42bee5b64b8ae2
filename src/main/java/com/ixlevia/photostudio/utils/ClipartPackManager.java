/*
 * Keeps one shared table of cliparts by id, filled by a background thread that setSource starts.
 * The thread reads user-added clipart paths from shared preferences, records an id range for each
 * category-4 store pack the source maps, adds the source's own cliparts, and builds cliparts for
 * packs flagged as downloading. Later calls to ensurePackLoaded, removePack and
 * removeCustomClipart add or drop entries, while the static helpers pass per-id questions to the
 * current source. Readers copy ids from a [first, last) range, so they see only what has been
 * loaded so far.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.PackCatalog;
import com.ixlevia.photostudio.utils.packs.ChunkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ClipartPackManager {
	private int nextId = 110000;
	/**
	 * Created eagerly, so getInstance never returns null and every caller shares the same table.
	 */
	private static final ClipartPackManager instance = new ClipartPackManager();
	/**
	 * Hashtable methods are synchronized, which matters here because the loader thread writes this
	 * table while other threads read it.
	 */
	private Hashtable<Integer, Clipart> clipartsById;
	/**
	 * Holds only packs that had a range in source.getPackRanges() when the loader ran; every
	 * pack-based method returns empty or throws for any other pack id.
	 */
	private Hashtable<Integer, PackInfo> packInfos;
	private ClipartSource source;
	private Vector<Clipart> customCliparts;
	private Comparator<Clipart> comparator;
	
	private ClipartPackManager() {
		this.clipartsById = new Hashtable<Integer, Clipart>();
		this.packInfos = new Hashtable<Integer, PackInfo>();
		this.source = new EmptyItemProvider();
		this.customCliparts = new Vector<Clipart>();
	}
	
	/**
	 * Scans the ids in [range[0], range[1]) and keeps items whose raw path ends in name plus
	 * ".svg" or ".png". For example, name "star" matches ".../star.svg" and also
	 * ".../superstar.png". Cliparts with a null path never match.
	 */
	private Vector<Clipart> findCliparts(int[] range, String name) {
		String nameOfSvg = name + ".svg";
		String nameOfPng = name + ".png";
		Vector<Clipart> result = new Vector<Clipart>();
		for (int i = range[0]; i < range[1]; i++) {
			if (clipartsById.containsKey(i)) {
				Clipart item = clipartsById.get(i);
				String path = item.getRawPath();
				if (path != null && (path.endsWith(nameOfSvg) || path.endsWith(nameOfPng))) {
					result.add(item);
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds one Clipart per id in [firstId, lastId) and replaces any existing entry, so repeating
	 * the call is harmless. An unknown pack id throws AssertionError.
	 */
	private void loadPack(int packId, boolean forceLoad) {
		PackInfo info = packInfos.get(packId);
		if (info == null) { //pack is not being handled as a pack of stickers 
			throw new AssertionError("Please add stickers adding handler for packId: " + packId);
		}

		String prefixPath = info.pathPrefix;
		String names[] = info.fileNames;

		// If forced to - load names from the Pack
		if (forceLoad && names == null) {
			Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
			// Saving the names in info means later loads of this pack reuse them without asking
			// the store again.
			names = ((ChunkInfo)pack.getData()).names;
			info.fileNames = names;
		}
		
		// Example: firstId 1000 and lastId 1050 give total 50, and round(5.0) = 5 free. Without a
		// watermark nonFree is 1005, so ids 1000 to 1004 get 0 as the fourth argument and the rest
		// get packId. With a watermark nonFree is 1050, so every id gets 0.
		int total = info.lastId - info.firstId;
		int freeCount = Math.round(total * 0.1F);
		if (freeCount < 5) freeCount = 5;
		int nonFree = (ServiceLocator.shouldDrawWatermark() ? total : freeCount) + info.firstId;
		
		Clipart clipart;
		// if names were not loaded and not forced to load them in
		// or pack fileNames were not loaded but were forced to
		if (names == null) {
			// Cliparts created here have a null raw path, so findCliparts and getLocalizedCliparts
			// skip them until a forced load supplies names.
			for (int i = info.firstId; i < info.lastId; i++) {
				clipart = new Clipart(i, null, "", i < nonFree ? 0 : packId, 0);
				addClipart(clipart);
			}
		} else {
			// j indexes names from 0 while i walks the ids, so names must hold at least lastId -
			// firstId entries.
			for (int i = info.firstId, j = 0; i < info.lastId; i++, j++) {
				clipart = new Clipart(i, prefixPath + names[j], "", i < nonFree ? 0 : packId, 0);
				addClipart(clipart);
			}
		}
	}
	
	private void addClipart(Clipart clipart) {
		clipartsById.put(clipart.getItemId(), clipart);
	}
	
	public static boolean isPurchased(int id) {
		return getInstance().source.isPurchased(id);
	}
	
	public static int getPackCount() {
		return getInstance().packInfos.size();
	}
	
	private Vector<Clipart> getCliparts(int[] range)
	{
		Vector<Clipart> v = new Vector<Clipart>();
	    for(int i = range[0]; i < range[1]; i++)
	    	if(clipartsById.containsKey(i))
	    		v.add(clipartsById.get(i));
	    
		return v;
	}
	
	public static ClipartPackManager getInstance()
	{
		return instance;
	}
	
	public static boolean isColored(int id)
	{
		return getInstance().source.isColored(id);
	}
	
	/**
	 * A colored clipart keeps its own colors when recolored: only its parts in the replaced color
	 * (the black outline) take the new color. A one-color clipart is recolored as a whole.
	 */
	public static boolean isReplaceStroke(int id)
	{
		return isColored(id);
	}
	
	public static boolean isReplaceOnlyMatch(int id)
	{
		return isColored(id);
	}
	
	public static boolean isFavorite(int id)
	{
		return getInstance().source.isFavorite(id);
	}
	
	public static boolean isNew(int id)
	{
		return getInstance().source.isNew(id);
	}
	
	private void loadCustomCliparts()
	{
		try {
			Context c = ServiceLocator.getContext();
			SharedPreferences prefs = c.getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE);
			// Each preference key is the decimal id, and each value is an absolute file path.
			// Entries whose file no longer exists are skipped but left in the preferences.
			for (int i = 110000; i <= 110100; i++) {
				String path = prefs.getString(String.valueOf(i), null);
				// The load runs twice per start, so ids already loaded are skipped.
				if (path != null && !clipartsById.containsKey(i)) {
					File f = new File(path);
					if (f.exists()) {
						Clipart clipart = new Clipart(i, path, "", 110000, 0);
						customCliparts.add(clipart);
						nextId++;
						clipartsById.put(clipart.getItemId(), clipart);
					}
				}
			}
		} catch (Exception e) {
			
		}		
	}
	
	// Special packs (favourites, defaults, the user's own) have negative ids.
	public static boolean isSpecialPack(int packId)
	{
		return packId < 0;
	}
	
	public static boolean isCustom(int id)
	{
		return id >= 110000 && id <= 110099;
	}
	
	private void loadInBackground()
	{
	    // Each setSource call starts a new thread that works against whatever source is current
	    // when it reads the field.
	    new Thread()
	    {
			@Override
			public void run()
			{			
				loadCustomCliparts();
				
				// Each range is a start id and a count, so a pack's id range is [first, first +
				// second).
				Map<Integer, Pair<Integer, Integer>> packRanges = source.getPackRanges();
				
				PackCatalog storeManager = ServiceLocator.getStoreRegistry();
				for (int packId : storeManager.getCategoryIds(4)) {
					Pack pack = storeManager.getPack(packId);
					Pair<Integer, Integer> range = packRanges.get(packId);
					if (range != null)
						packInfos.put(packId, new PackInfo("/" + pack.getName() + "/", ((ChunkInfo)pack.getData()).names, range.first, range.first + range.second));
				}
				
				for (Clipart clipart : source.getCustomCliparts()) {
					addClipart(clipart);
				}
				
				for (int packId : storeManager.getCategoryIds(4)) {
					if (storeManager.getPack(packId).isDownloading()) {
						// Passing false keeps the pack's names as the store already had them. If
						// they are null, the cliparts get null paths.
						loadPack(packId, false);
					}
				}
				
				loadCustomCliparts();
			}
			
	    }.start();		
	}

	public static boolean isResource(int id) {
		return getInstance().source.isSvg(id);
	}
	
	/**
	 * Besides dropping the table entry, this unfavorites the clipart and evicts its cached image.
	 * Ids that are not loaded are ignored.
	 */
	private void removeClipart(int id) {
		Clipart clipart = clipartsById.remove(id);
		if (clipart != null) {
			clipart.unfavorite();
			Clipart.removeFromCache(id);
		}
	}
	
	/**
	 * Returns the live Vector, not a copy, so changes made later by the loader or by
	 * removeCustomClipart show through it.
	 */
	public Vector<Clipart> getCustomCliparts() {
		return customCliparts;
	}
	
	public Vector<Clipart> findPackCliparts(int packId, String path) {
		PackInfo packInfo = packInfos.get(packId);
		if (packInfo == null)
			return new Vector<Clipart>();
			
		return findCliparts(new int[]{packInfo.firstId, packInfo.lastId}, path);
	}
	
	/**
	 * Leaves the order from getCliparts (ascending id) when no comparator has been set.
	 */
	public Vector<Clipart> getSortedCliparts(int range[]) {
		Vector<Clipart> cliparts = getCliparts(range);
	    if (comparator != null)
		   Collections.sort(cliparts, comparator);
	    
	    return cliparts;
	}
	
	/**
	 * Must be called to get any pack or custom cliparts loaded. Data arrives later on the
	 * background thread, not when this returns.
	 */
	public void setSource(ClipartSource source) {
		this.source = source;
		loadInBackground();
	}
	
	public void setComparator(Comparator<Clipart> comparator) {
		this.comparator = comparator;
	}

	/**
	 * This drops the table entry directly rather than calling removeClipart, so the clipart is not
	 * unfavorited and its cache is not evicted.
	 */
	public void removeCustomClipart(int clipartId) {
		if (clipartsById.containsKey(clipartId)) {
			clipartsById.remove(clipartId);
		}
		for(Iterator<Clipart> it = customCliparts.iterator(); it.hasNext(); ) {
			Clipart c = it.next();
			if (c.getItemId() == clipartId)
				it.remove();
		}
		
		Context c = ServiceLocator.getContext();
		SharedPreferences.Editor prefs = c.getSharedPreferences("CUSTOM_DECOR_PATH", Context.MODE_PRIVATE).edit();
		// For SharedPreferences, a null value removes the key, so the next loadCustomCliparts no
		// longer finds this id.
		prefs.putString(String.valueOf(clipartId), null);
		prefs.apply();
	}
	
	public int getClipartCount() {
		return source.getCount();
	}
	
	public Clipart getClipart(int id) {
		return clipartsById.get(id);
	}
	
	/**
	 * Forces the names to be fetched from the store when the pack's info has none, so the cliparts
	 * get real file paths.
	 */
	public void ensurePackLoaded(int packId) {
		loadPack(packId, true);
	}
	
	/**
	 * Copies the whole table and sorts it by ascending id. The subtraction compare is enough
	 * because ids are not negative.
	 */
	public Vector<Clipart> getAllCliparts() {
		Comparator<Clipart> comparator = new Comparator<Clipart>() {
			private int compareIds(Clipart thisObject, Clipart anotherObject) {
				return thisObject.getItemId() - anotherObject.getItemId(); 
			}

			@Override
			public int compare(Clipart thisObject, Clipart anotherObject) {
				return compareIds(thisObject, anotherObject);
			}
		};
		
		Vector<Clipart> result = new Vector<Clipart>();
		Enumeration<Clipart> e = clipartsById.elements(); 
		while (e.hasMoreElements())
			result.addElement(e.nextElement());
		Collections.sort(result, comparator);
		return result;
	}
	
	/**
	 * Stores a pack's path prefix "/name/", its file names (null until known) and its id range,
	 * where lastId is exclusive.
	 */
	private static class PackInfo {
		private String pathPrefix;
		private String fileNames[];
		private int firstId;
		private int lastId;

		PackInfo(String pathPrefix, String fileNames[], int firstId, int lastId) {
			this.pathPrefix = pathPrefix;
			this.fileNames = fileNames;
			this.firstId = firstId;
			this.lastId = lastId;
		}
	}
	
	public ClipartSource getSource() {
		return source;
	}

	public Vector<Clipart>getLoadedCliparts(){
		// Takes ids 0 to getCount()-1, which skips any pack or custom ids at or above that count.
		return getSortedCliparts(new int[] { 0, source.getCount() });		
	}
	
	/**
	 * Walks the packs in the hashtable's own order and returns the first pack whose firstId to
	 * lastId span contains itemId, or 0 when none does.
	 */
	public int findPackId(int itemId) {
		for (int packId : packInfos.keySet()){
			PackInfo packInfo = packInfos.get(packId);
			if (itemId>=packInfo.firstId && itemId <= packInfo.lastId)
				return packId;	
		}
		return 0;
		
	}
	
	/**
	 * Collects each distinct variant of the source's loaded cliparts in the order it is first
	 * seen. Ids that are not yet loaded are skipped.
	 */
	public List<Integer> getCategoryIds() {
		List<Integer> result = new ArrayList<Integer>();
		for (Integer clipartId : source.getClipartIds()) {
			Clipart clipart = getClipart(clipartId);
			if (clipart == null)
				continue;
			
			int variant = clipart.getVariant();
			if (!result.contains(variant)) {
				result.add(variant);
			}
		}
		return result;
	}

	
	/**
	 * The PackInfo is kept, so ensurePackLoaded can rebuild the same ids later.
	 */
	public void removePack(int packId) {
		PackInfo packInfo = packInfos.get(packId);
		if (packInfo == null) { //pack is not being handled as a pack of stickers 
			throw new AssertionError("Please add stickers parameters for pack: " + packId);
		}
		
		int firstId = packInfo.firstId;
		int lastId = packInfo.lastId;
		
		for (int i = firstId; i < lastId; i++) {
			removeClipart(i);
		}
	}
	
	public Vector<Clipart> getPackCliparts(int packId) {
		PackInfo packInfo = packInfos.get(packId);
		if (packInfo == null)
			return new Vector<Clipart>();

		return getCliparts(new int[]{packInfo.firstId, packInfo.lastId});
	}
	
	/**
	 * A localized pack keeps one copy of its stickers per language, each in a folder named by the
	 * language code ("en/1.svg", "de/1.svg", ...), as listed in its pack descriptor.
	 */
	public static boolean isLocalized(int packId) {
		// True when any descriptor name begins with one of LANGUAGES and a slash. For example,
		// "de/1.svg" counts, but "flags/de.svg" does not.
		Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
		if (pack == null || !(pack.getData() instanceof ChunkInfo))
			return false;
		
		String[] names = ((ChunkInfo) pack.getData()).names;
		if (names == null)
			return false;
		
		for (String name : names) {
			for (String lang : LANGUAGES) {
				if (name.startsWith(lang + "/"))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * The pack's stickers in the language folder lang ("de" keeps ".../de/..." paths).
	 */
	public Vector<Clipart> getLocalizedCliparts(int packId, String lang) {
		Vector<Clipart> result = new Vector<Clipart>();
		// Matches anywhere in the path, so with lang "de" a path like "/pack/de/1.svg" is kept and
		// "/pack/en/1.svg" is not.
		String folder = "/" + lang + "/";
		for (Clipart clipart : getPackCliparts(packId)) {
			String path = clipart.getRawPath();
			if (path != null && path.contains(folder))
				result.add(clipart);
		}
		return result;
	}
	
	private static final String[] LANGUAGES = { "en", "de", "es", "fr", "it", "pt", "ru" };

}
