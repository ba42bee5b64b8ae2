/*
 * Builds one shared table of gradient textures keyed by item id and answers lookups and per-range
 * listings from it. The constructor fills packRanges first, then calls loadTextures. loadTextures
 * numbers the GradientEnum values declared before g51 from 100001100 upward, then adds three packs
 * with fixed ids. The listing methods walk an inclusive id range from packRanges and look each id
 * up in textures, so the two tables have to agree, and getPackIndex maps an id back to its range
 * key.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.backgroundbuilder.GradientEnum;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.GradientTexture;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class GradientTextureCache {
	
	/**
	 * Filled through addTexture while the constructor runs.
	 */
	protected Hashtable<Integer, GradientTexture> textures;
	private static GradientTextureCache instance;
	/**
	 * Only loadTextures advances this, and only for textures it adds, so enum-derived ids are
	 * consecutive from the start of range 0.
	 */
	private int nextTextureId = 100001100;
	
	/**
	 * Inclusive first and last id per range key 0, 1 and 2: range 0 spans 50 ids, ranges 1 and 2
	 * span 22 each, matching the ids that loadPack1 and loadPack2 use.
	 */
	private Hashtable<Integer, int[]> packRanges = new Hashtable<Integer, int[]>();
	
	protected GradientTextureCache() {
		packRanges.put(0, new int[]{100001100, 100001149});
		packRanges.put(1, new int[]{100001150, 100001171});
		packRanges.put(2, new int[]{100001172, 100001193});
		
		textures = new Hashtable<Integer, GradientTexture>();
		// Runs after textures is allocated, because addTexture writes into it.
		loadTextures();
	}

	/**
	 * The table is built on the first call; later calls return the same object.
	 */
	public static GradientTextureCache getInstance() {
		if (instance == null)
			instance = new GradientTextureCache();
		
		return instance;
	}

	/**
	 * A pure range test that never consults textures, so a true result does not by itself mean
	 * getTexture has an entry.
	 */
	public static boolean isGradientId(int id) {
		return id >= 100001100 && id <= 100001299;
	}
	
	/**
	 * Only keys 1 and 2 have a title drawable; key 0 and any other value give 0.
	 */
	public static int getPackTitleRes(int packId) {
		if (packId == 1)
			return R.drawable.gradient_pack_1;
		else if (packId == 2)
			return R.drawable.gradient_pack_2;

		return 0;
	}
	
	/**
	 * Ids 100001150 to 100001171 fill range 1 exactly.
	 */
	private void loadPack1() {
		addTexture(new GradientTexture(100001150, GradientEnum.g62));
		addTexture(new GradientTexture(100001151, GradientEnum.g64));
		addTexture(new GradientTexture(100001152, GradientEnum.g66));
		addTexture(new GradientTexture(100001153, GradientEnum.g68));
		addTexture(new GradientTexture(100001154, GradientEnum.g70));
		addTexture(new GradientTexture(100001155, GradientEnum.g72));
		addTexture(new GradientTexture(100001156, GradientEnum.g74));
		addTexture(new GradientTexture(100001157, GradientEnum.g76));
		addTexture(new GradientTexture(100001158, GradientEnum.g78));
		addTexture(new GradientTexture(100001159, GradientEnum.g80));
		addTexture(new GradientTexture(100001160, GradientEnum.g82));
		addTexture(new GradientTexture(100001161, GradientEnum.g84));
		addTexture(new GradientTexture(100001162, GradientEnum.g86));
		addTexture(new GradientTexture(100001163, GradientEnum.g88));
		addTexture(new GradientTexture(100001164, GradientEnum.g90));
		addTexture(new GradientTexture(100001165, GradientEnum.g92));
		addTexture(new GradientTexture(100001166, GradientEnum.g94));
		addTexture(new GradientTexture(100001167, GradientEnum.g96));
		addTexture(new GradientTexture(100001168, GradientEnum.g98));
		addTexture(new GradientTexture(100001169, GradientEnum.g100));
		addTexture(new GradientTexture(100001170, GradientEnum.g102));
		addTexture(new GradientTexture(100001171, GradientEnum.g104));
	}
	
	/**
	 * Ids 100001172 to 100001193 fill range 2 exactly.
	 */
	private void loadPack2() {
		addTexture(new GradientTexture(100001172, GradientEnum.g61));
		addTexture(new GradientTexture(100001173, GradientEnum.g63));
		addTexture(new GradientTexture(100001174, GradientEnum.g65));
		addTexture(new GradientTexture(100001175, GradientEnum.g67));
		addTexture(new GradientTexture(100001176, GradientEnum.g69));
		addTexture(new GradientTexture(100001177, GradientEnum.g71));
		addTexture(new GradientTexture(100001178, GradientEnum.g73));
		addTexture(new GradientTexture(100001179, GradientEnum.g75));
		addTexture(new GradientTexture(100001180, GradientEnum.g77));
		addTexture(new GradientTexture(100001181, GradientEnum.g79));
		addTexture(new GradientTexture(100001182, GradientEnum.g81));
		addTexture(new GradientTexture(100001183, GradientEnum.g83));
		addTexture(new GradientTexture(100001184, GradientEnum.g85));
		addTexture(new GradientTexture(100001185, GradientEnum.g87));
		addTexture(new GradientTexture(100001186, GradientEnum.g89));
		addTexture(new GradientTexture(100001187, GradientEnum.g91));
		addTexture(new GradientTexture(100001188, GradientEnum.g93));
		addTexture(new GradientTexture(100001189, GradientEnum.g95));
		addTexture(new GradientTexture(100001190, GradientEnum.g97));
		addTexture(new GradientTexture(100001191, GradientEnum.g99));
		addTexture(new GradientTexture(100001192, GradientEnum.g101));
		addTexture(new GradientTexture(100001193, GradientEnum.g103));
	}
	
	/**
	 * Ids 100001194 to 100001213 lie past every packRanges entry, so the range listings skip them
	 * and getPackIndex reports 0 for them, while getTexture still finds them.
	 */
	private void loadPack3() {
		addTexture(new GradientTexture(100001194, GradientEnum.g105));
		addTexture(new GradientTexture(100001195, GradientEnum.g106));
		addTexture(new GradientTexture(100001196, GradientEnum.g107));
		addTexture(new GradientTexture(100001197, GradientEnum.g108));
		addTexture(new GradientTexture(100001198, GradientEnum.g109));
		addTexture(new GradientTexture(100001199, GradientEnum.g110));
		addTexture(new GradientTexture(100001200, GradientEnum.g111));
		addTexture(new GradientTexture(100001201, GradientEnum.g112));
		addTexture(new GradientTexture(100001202, GradientEnum.g113));
		addTexture(new GradientTexture(100001203, GradientEnum.g114));
		addTexture(new GradientTexture(100001204, GradientEnum.g115));
		addTexture(new GradientTexture(100001205, GradientEnum.g116));
		addTexture(new GradientTexture(100001206, GradientEnum.g117));
		addTexture(new GradientTexture(100001207, GradientEnum.g118));
		addTexture(new GradientTexture(100001208, GradientEnum.g119));
		addTexture(new GradientTexture(100001209, GradientEnum.g120));
		addTexture(new GradientTexture(100001210, GradientEnum.g121));
		addTexture(new GradientTexture(100001211, GradientEnum.g122));
		addTexture(new GradientTexture(100001212, GradientEnum.g123));
		addTexture(new GradientTexture(100001213, GradientEnum.g124));
	}
	
	/**
	 * The first texture stored under an id is kept and a later one with the same id is ignored, so
	 * the enum loop in loadTextures wins over the packs if their ids ever overlap.
	 */
	protected void addTexture(GradientTexture texture) {
		if (!textures.containsKey(texture.getItemId()))
			textures.put(texture.getItemId(), texture);
	}
	
	public GradientTexture getTexture(int id) {
	    return textures.get(id);
	}
	
	/**
	 * The comparator subtracts ids, which cannot overflow for ids this close together; for
	 * 100001100 against 100001101 it returns 1, so 100001101 sorts first.
	 */
	public Vector<CacheableItem> getTexturesDescending() {
		Comparator<CacheableItem> compar = new Comparator<CacheableItem>() {
			public int compareDescending(CacheableItem arg0, CacheableItem arg1) {
				return arg1.getItemId() - arg0.getItemId();
			}

			@Override
			public int compare(CacheableItem object1, CacheableItem object2) {
				return compareDescending(object1, object2);
			}
		};

		Vector<CacheableItem> items = new Vector<CacheableItem>();
		for (int id = packRanges.get(0)[0]; id <= packRanges.get(0)[1]; id++) {
			items.add(textures.get(id));
		}
		
		Collections.sort(items, compar);
		return items;
	}

	/**
	 * Lists keys 1 and 2 only, the ones with title drawables; range 0 is listed through
	 * getTexturesDescending instead.
	 */
	public Vector<Integer> getPackIds() {
		Vector<Integer> packIds = new Vector<Integer>();
		packIds.add(1);
		packIds.add(2);
		return packIds;
	}
	
	/**
	 * packId must be a packRanges key, 0, 1 or 2; e.g. pack 1 yields 100001150 first and 100001171
	 * last.
	 */
	public Vector<CacheableItem> getPackTexturesAscending(int packId) {
		Comparator<CacheableItem> compar = new Comparator<CacheableItem>() {
			public int compareAscending(CacheableItem arg0, CacheableItem arg1) {
				return arg0.getItemId() - arg1.getItemId();
			}

			@Override
			public int compare(CacheableItem object1, CacheableItem object2) {
				return compareAscending(object1, object2);
			}
		};

		Vector<CacheableItem> items = new Vector<CacheableItem>();
		for (int id = packRanges.get(packId)[0]; id <= packRanges.get(packId)[1]; id++) {
			items.add(textures.get(id));
		}
		
		Collections.sort(items, compar);
		return items;
	}

	/**
	 * Returns the first key whose inclusive bounds hold itemId, e.g. 100001180 gives 2; an id
	 * outside every range also gives 0, the same as range 0.
	 */
	public int getPackIndex(int itemId) {
		for (int i = 0; i <= 2; i++) {
			if (itemId >= packRanges.get(i)[0] && itemId <= packRanges.get(i)[1])
				return i;
		}
		return 0;
	}
	
	protected void loadTextures() {
		for (GradientEnum gradientType: GradientEnum.values()) {
			// Enum compareTo follows declaration order, so only values declared before g51 pass.
			if (gradientType != null && gradientType.compareTo(GradientEnum.g51) < 0) {
				addTexture(new GradientTexture(nextTextureId, gradientType));
				nextTextureId++;
			}
		}
		
		loadPack1();
		loadPack2();
		loadPack3();
    }
}
