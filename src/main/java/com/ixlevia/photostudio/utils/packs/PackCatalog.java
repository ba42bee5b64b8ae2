/*
 * Keeps an in-memory catalog of content packs keyed by numeric id and answers lookups over it: by
 * id, by name, by category, and for display names and descriptions read from Android string
 * resources. Subclasses supply storage, loading and pack state through the abstract methods, and
 * registerDefaultPacks feeds the built-in id and name table into their addPackShort. Packs live in
 * a ConcurrentHashMap. The sellable names sit in two synchronized Vectors: defaultNames, filled by
 * addDefaultNames in the constructor and shrunk by markPurchased, and extraNames, which this class
 * only reads. Category membership is fixed by the static id arrays, and the category queries skip
 * ids that have no registered pack.
 */
package com.ixlevia.photostudio.utils.packs;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.net.Uri;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.StringUtils;
import com.ixlevia.resources.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PackCatalog<PackType extends Pack, LoaderType extends ByteSink> {
	/**
	 * Id-to-pack map. Being a ConcurrentHashMap, it lets lookups and the weakly consistent scan in
	 * findPack run while packs are added, and it rejects null keys and values.
	 */
	protected Map<Integer, PackType> packsById = new ConcurrentHashMap<>();

	/**
	 * Names checked by isDefaultName and hasProduct. It starts with the three names from
	 * addDefaultNames and loses a name each time markPurchased succeeds.
	 */
	protected Vector<String> defaultNames = new Vector<>();

	/**
	 * Names checked by isKnownName; this class only reads it, and getExtraNames hands out copies.
	 */
	protected Vector<String> extraNames = new Vector<>();

	/**
	 * Snapshot of defaultNames taken at the end of construction, so it keeps names that
	 * markPurchased later removes from defaultNames.
	 */
	protected Vector<String> initialDefaultNames;

	/**
	 * Category 4 holds every sticker id and then every cdecor id, in the same order
	 * registerDefaultPacks registers them.
	 */
	public static final int[] category4Ids = {12, 14, 21, 25, 40, 49, 50, 55, 57, 58, 66, 69, 71, 77, 86, 87, 90, 93, 101, 105,
			108, 112, 123, 160, 161, 198, 207, 78, 79, 80, 81, 84, 88, 92, 96, 106, 107, 110, 114, 115, 125, 126, 129,
			131, 132, 133, 157, 162, 181, 183, 189, 191, 192, 204, 206, 217, 218, 219, 220, 221, 222};

	/**
	 * Category 5 holds exactly the ids of categories 6 and 7 combined, in a mixed order.
	 */
	public static final int[] category5Ids = {15, 20, 26, 27, 29, 22, 37, 41, 44, 46, 47, 51, 54, 60, 61, 70, 73, 83, 94, 99,
			102, 109, 122, 166, 184, 190, 193, 205, 208};

	/**
	 * Category 6 holds the ids registered with texture names.
	 */
	public static final int[] category6Ids = {15, 20, 26, 27, 29, 60, 61};

	/**
	 * Category 7 holds the bigtextures id 22 followed by the background ids.
	 */
	public static final int[] category7Ids = {22, 37, 41, 44, 46, 47, 51, 54, 70, 73, 83, 94, 99, 102, 109, 122, 166, 184, 190,
			193, 205, 208};

	/**
	 * Category 8 holds the same twelve font ids that registerDefaultPacks registers, with 43
	 * placed after 45 and 76.
	 */
	public static final int[] category8Ids = {16, 28, 30, 31, 35, 45, 76, 43, 89, 158, 200, 229};

	@SuppressLint("UseSparseArrays")
	public PackCatalog() {
		// addDefaultNames must run before the snapshot below. A subclass override of it runs
		// before that subclass's own field initializers, because Java runs superclass constructors
		// first.
		addDefaultNames();
		// The snapshot is a copy, not an alias, so later changes to defaultNames leave it as it
		// was.
		initialDefaultNames = new Vector<>(defaultNames);
	}

	/**
	 * Returns null when no pack is registered under id; the int is boxed for the map lookup.
	 */
	public PackType getPack(final int id) {
		return packsById.get(id);
	}

	public abstract PackType createPack(int id, String format, String suffix);

	/**
	 * Scans linearly and compares each pack's name to key with equals, so only a String key can
	 * match. It returns the first hit in the map's unspecified iteration order, or null when
	 * nothing matches.
	 */
	public PackType findPack(Object key) {
		for (PackType pack : packsById.values()) {
			if (pack.getName().equals(key)) {
				return pack;
			}
		}
		return null;
	}

	/**
	 * Maps a pack id to its description string, and ids that share a theme share one string. For
	 * example, 16, 76, 89, 158 and 200 all give fonts_pack_description, while an id not listed,
	 * such as the cdecor id 78, falls to decor_pack_description.
	 */
	public String getPackDescription(Resources res, int id) {
		int stringId;
		switch (id) {
			case 12:
				stringId = R.string.stickers_pack_description;
				break;
			case 14:
				stringId = R.string.stickers_pack_2_description;
				break;
			case 15:
				stringId = R.string.textures_pack_3_description;
				break;
			case 16:
			case 76:
			case 89:
			case 158:
			case 200:
				stringId = R.string.fonts_pack_description;
				break;
			case 20:
				stringId = R.string.textures_pack_4_description;
				break;
			case 21:
				stringId = R.string.stickers_3_pack_description;
				break;
			case 22:
				stringId = R.string.big_textures_pack_description;
				break;
			case 25:
			case 55:
			case 69:
				stringId = R.string.stickers_pack_4_description;
				break;
			case 26:
				stringId = R.string.textures_pack_5_description;
				break;
			case 27:
				stringId = R.string.textures_pack_6_description;
				break;
			case 28:
				stringId = R.string.fonts_pack_2_description;
				break;
			case 29:
				stringId = R.string.textures_pack_7_description;
				break;
			case 30:
				stringId = R.string.fonts_pack_3_description;
				break;
			case 31:
				stringId = R.string.fonts_pack_4_description;
				break;
			case 35:
				stringId = R.string.cyrillic_fonts_pack_description;
				break;
			case 37:
				stringId = R.string.backgrounds_1_descrption;
				break;
			case 40:
				stringId = R.string.summer_stickers_description;
				break;
			case 41:
				stringId = R.string.backgrounds_2_pack_description;
				break;
			case 43:
				stringId = R.string.arabic_fonts_pack_description;
				break;
			case 44:
			case 54:
				stringId = R.string.flags_backgrounds_pack_description;
				break;
			case 45:
				stringId = R.string.fonts_pack_7_description;
				break;
			case 46:
				stringId = R.string.backgrounds_pack_4_description;
				break;
			case 47:
				stringId = R.string.backgrounds_pack_5_description;
				break;
			case 49:
				stringId = R.string.stickers_pack_6_description;
				break;
			case 50:
				stringId = R.string.stickers_pack_7_description;
				break;
			case 51:
				stringId = R.string.backgrounds_pack_6_description;
				break;
			case 57:
				stringId = R.string.stickers_pack_9_description;
				break;
			case 58:
				stringId = R.string.stickers_pack_10_description;
				break;
			case 60:
			case 61:
				stringId = R.string.textures_pack_2_description;
				break;
			case 66:
			case 77:
			case 86:
			case 90:
			case 101:
			case 108:
			case 123:
				stringId = R.string.amazing_smiles_description;
				break;
			case 70:
			case 73:
			case 83:
			case 94:
			case 99:
			case 102:
			case 109:
			case 122:
			case 166:
			case 184:
			case 190:
			case 193:
			case 205:
			case 208:
				stringId = R.string.backgrounds_pack_8_description;
				break;
			case 71:
			case 105:
			case 112:
			case 160:
				stringId = R.string.stickers_13_description;
				break;
			case 87:
				stringId = R.string.pointers_pack_description;
				break;
			case 93:
			case 161:
				stringId = R.string.stickers_18_pack_description;
				break;
			case 191:
				stringId = R.string.music_decor_description;
				break;
			// Catch-all, so the method returns a string for any id, including unknown or negative
			// ones.
			default:
				stringId = R.string.decor_pack_description;
		}
		return res.getString(stringId);
	}

	abstract public List<PackType> getPacksOfType(int type, Comparator<PackType> comparator);

	abstract public Vector<PackType> getPacksByIdList(List<Integer> ids);

	abstract public Vector<PackType> getSortedPacksByIds(int[] ids, Comparator<PackType> comparator);

	abstract public Vector<Integer> getAvailableIds(int[] ids, boolean withDefault);

	abstract protected void addPack(int id, String name, String versions, boolean isEncrypted, boolean isIndexed);

	abstract protected void addPackShort(int packId, String name, boolean indexed);

	public abstract void updatePack(PackType pack);

	/**
	 * Does nothing here, and the ids are ignored unless a subclass overrides the method.
	 */
	public void reserveIds(Integer ... ids) {
		
	}

	/**
	 * Subclass test of a pack's state against a bit mask; getPackKey calls it with mask 4.
	 */
	abstract public boolean checkPackState(final int id, int mask);

	/**
	 * Checks extraNames only; default names are tested separately by isDefaultName.
	 */
	public boolean isKnownName(final String name) {
		return extraNames.contains(name);
	}

	/**
	 * Returns true as soon as one listed pack is not downloading, and false for an empty array or
	 * when all of them are. Every id must be registered, because the pack is used without a null
	 * check.
	 */
	public boolean hasUnavailablePacks(int[] packIds) {
		for (int packId: packIds) {
			if (!getPack(packId).isDownloading()) {
				return true;
			}
		}
		return false;
	}

	public abstract String[] getPackNames(final Resources res);

	/**
	 * Registers the built-in packs through addPackShort, one call per id, and every id in the
	 * category arrays appears here. The three packs passed true for indexed (49, 55 and 123) have
	 * the same names that addDefaultNames puts in defaultNames.
	 */
	public void registerDefaultPacks() {
		addPackShort(12, "stickers1_1", false);
		addPackShort(14, "stickers2_1", false);
		addPackShort(21, "stickers3", false);
		addPackShort(25, "stickers4", false);
		addPackShort(40, "stickers5", false);
		addPackShort(49, "stickers6", true);
		addPackShort(50, "stickers7_2", false);
		addPackShort(55, "stickers8", true);
		addPackShort(57, "stickers9", false);
		addPackShort(58, "stickers10", false);
		addPackShort(66, "stickers11", false);
		addPackShort(69, "stickers12", false);
		addPackShort(71, "stickers13_1", false);
		addPackShort(77, "stickers14", false);
		addPackShort(86, "stickers15", false);
		addPackShort(87, "stickers16", false);
		addPackShort(90, "stickers17", false);
		addPackShort(93, "stickers18_3", false);
		addPackShort(101, "stickers19", false);
		addPackShort(105, "stickers20", false);
		addPackShort(108, "stickers21", false);
		addPackShort(112, "stickers22", false);
		addPackShort(123, "stickers23", true);
		addPackShort(160, "stickers24", false);
		addPackShort(161, "stickers25", false);
		addPackShort(198, "stickers26", false);
		addPackShort(207, "stickers27", false);

		// cdecor packs, matching the tail of category4Ids in order.
		addPackShort(78, "cdecor1", false);
		addPackShort(79, "cdecor2", false);
		addPackShort(80, "cdecor3", false);
		addPackShort(81, "cdecor4", false);
		addPackShort(84, "cdecor5", false);
		addPackShort(88, "cdecor6", false);
		addPackShort(92, "cdecor7", false);
		addPackShort(96, "cdecor8", false);
		addPackShort(106, "cdecor9", false);
		addPackShort(107, "cdecor10", false);
		addPackShort(110, "cdecor11", false);
		addPackShort(114, "cdecor12", false);
		addPackShort(115, "cdecor13", false);
		addPackShort(125, "cdecor14", false);
		addPackShort(126, "cdecor15", false);
		addPackShort(129, "cdecor16", false);
		addPackShort(131, "cdecor17", false);
		addPackShort(132, "cdecor18", false);
		addPackShort(133, "cdecor19", false);
		addPackShort(157, "cdecor20", false);
		addPackShort(162, "cdecor21", false);
		addPackShort(181, "cdecor22", false);
		addPackShort(183, "cdecor23", false);
		addPackShort(189, "cdecor24_2", false);
		addPackShort(191, "cdecor25", false);
		addPackShort(192, "cdecor26", false);
		addPackShort(204, "cdecor27", false);
		addPackShort(206, "cdecor28", false);
		addPackShort(217, "cdecor29", false);
		addPackShort(218, "cdecor30_2", false);
		addPackShort(219, "cdecor31", false);
		addPackShort(220, "cdecor32", false);
		addPackShort(221, "cdecor33", false);
		addPackShort(222, "cdecor34", false);

		// Texture ids, the same set as category6Ids.
		addPackShort(15, "textures3", false);
		addPackShort(20, "textures4", false);
		addPackShort(26, "textures5", false);
		addPackShort(27, "textures6", false);
		addPackShort(29, "textures7", false);
		addPackShort(60, "textures8", false);
		addPackShort(61, "textures9", false);

		// Together with the backgrounds below, this id makes up category7Ids; 54 and 44 are
		// registered after the rest but belong to the same category.
		addPackShort(22, "bigtextures1", false);

		addPackShort(37, "backgrounds1_1", false);
		addPackShort(41, "backgrounds2", false);
		addPackShort(46, "backgrounds4", false);
		addPackShort(47, "backgrounds5", false);
		addPackShort(51, "backgrounds6", false);
		addPackShort(70, "backgrounds8", false);
		addPackShort(73, "backgrounds9", false);
		addPackShort(83, "backgrounds10", false);
		addPackShort(94, "backgrounds11", false);
		addPackShort(99, "backgrounds12", false);
		addPackShort(102, "backgrounds13", false);
		addPackShort(109, "backgrounds14", false);
		addPackShort(122, "backgrounds15", false);
		addPackShort(166, "backgrounds16", false);
		addPackShort(184, "backgrounds17", false);
		addPackShort(190, "backgrounds18", false);
		addPackShort(193, "backgrounds19", false);
		addPackShort(205, "backgrounds20", false);
		addPackShort(208, "backgrounds21", false);

		addPackShort(54, "backgrounds7_2", false);

		addPackShort(44, "backgrounds3", false);

		// Font ids, the set held in category8Ids.
		addPackShort(16, "fonts1_1", false);
		addPackShort(28, "fonts2", false);
		addPackShort(30, "fonts3", false);
		addPackShort(31, "fonts4_1", false);
		addPackShort(35, "fonts5", false);
		addPackShort(43, "fonts6_2", false);
		addPackShort(45, "fonts7", false);
		addPackShort(76, "fonts8_1", false);
		addPackShort(89, "fonts9", false);
		addPackShort(158, "fonts10", false);
		addPackShort(200, "fonts11", false);
		addPackShort(229, "fonts12", false);
	}

	/**
	 * Looks up the stored pack keyed by p.getSize(), and does nothing when none is stored there.
	 * Otherwise it resets the stored pack to not installed with zero progress, persists it through
	 * updatePack, and then resets p the same way.
	 */
	public void mergePack(PackType p) {
		PackType cp = packsById.get(p.getSize());
		if (cp != null) {
			cp.setInstalled(false);
			// Carries p's enabled flag into the stored pack's updatable flag.
			cp.setUpdatable(p.isEnabled());
			cp.setProgress(0);
			updatePack(cp);
			p.setInstalled(false);
			p.setProgress(0);
		}
	}
	
	/**
	 * Tests the current defaultNames, so a name stops matching once markPurchased removes it.
	 */
	public boolean isDefaultName(final String name) {
		return defaultNames.contains(name);
	}
	
	public abstract boolean isReady();

	public abstract String[] getPackStickerNames(final int packId);

	/**
	 * Seeds defaultNames. The constructor calls it before copying initialDefaultNames, so an
	 * override changes both lists.
	 */
	protected void addDefaultNames() {
		defaultNames.add("stickers8");
		defaultNames.add("stickers6");
		defaultNames.add("stickers23");
	}

	public abstract int[] getPackItemIds(int packId);

	public abstract boolean isPackInstalled(int packId);

	public abstract void refresh();

	/**
	 * Returns the shared static arrays themselves, not copies, so callers must not write into
	 * them. Ids other than 4 to 8 get a new empty array, which makes the category loops below run
	 * zero times.
	 */
	public int[] getCategoryIds(int id) {
		switch (id) {
			case 4:
				return category4Ids;
			case 5:
				return category5Ids;
			case 6:
				return category6Ids;
			case 7:
				return category7Ids;
			case 8:
				return category8Ids;
			default:
				return new int[0];
		}
	}

	/**
	 * Gives a pack's display name, read from the application context's resources rather than from
	 * a passed Resources. Negative ids -101, -100 and -99 name the my stickers, favorites and
	 * default tabs, and an unknown id yields an empty string. Names are not unique: 14 and 112
	 * give the same string, as do 46 and 206, and 51 and 84.
	 */
	public String getPackName(int packId) {
		Resources res = ServiceLocator.getContext().getResources();

		switch (packId) {
			case -101:
				return res.getString(R.string.my_stickers);
			case -100:
				return res.getString(R.string.favorites);
			case -99:
				return res.getString(R.string.default_tab_text);
			case 12:
				return res.getString(R.string.stickers_pack);
			case 14:
				return res.getString(R.string.stickers_2_pack);
			case 15:
				return res.getString(R.string.textures_holidays_pack);
			case 16:
				return res.getString(R.string.fonts_pack);
			case 20:
				return res.getString(R.string.textures_christmas_pack);
			case 21:
				return res.getString(R.string.stickers_christmas_pack);
			case 22:
				return res.getString(R.string.backgrounds_collage_pack);
			case 25:
				return res.getString(R.string.stickers_romantic_pack);
			case 26:
				return res.getString(R.string.textures_romantic_pack);
			case 27:
				return res.getString(R.string.textures_flowers_pack);
			case 28:
				return res.getString(R.string.fonts_2_pack);
			case 29:
				return res.getString(R.string.textures_art_flowers_pack);
			case 30:
				return res.getString(R.string.fonts_3_pack);
			case 31:
				return res.getString(R.string.fonts_4_pack);
			case 35:
				return res.getString(R.string.fonts_cyrillic_pack);
			case 37:
				return res.getString(R.string.backgrounds_pack);
			case 40:
				return res.getString(R.string.stickers_summer_love_pack);
			case 41:
				return res.getString(R.string.backgrounds_streets_pack);
			case 43:
				return res.getString(R.string.fonts_arabic_pack);
			case 44:
			case 54:
				return res.getString(R.string.backgrounds_flags_pack);
			case 45:
				return res.getString(R.string.fonts_holidays_pack);
			case 46:
				return res.getString(R.string.backgrounds_pack_4_name);
			case 47:
				return res.getString(R.string.backgrounds_pack_5_name);
			case 49:
				return res.getString(R.string.stickers_pack_6_name);
			case 50:
				return res.getString(R.string.stickers_pack_7_name);
			case 51:
			case 84:
				return res.getString(R.string.backgrounds_pack_6_name);
			case 55:
				return res.getString(R.string.stickers_8_pack_name);
			case 57:
				return res.getString(R.string.stickers_pack_9_name);
			case 58:
				return res.getString(R.string.stickers_pack_10_name);
			case 60:
				return res.getString(R.string.textures_pack_8_name);
			case 61:
				return res.getString(R.string.textures_pack_9_name);
			case 66:
				return res.getString(R.string.amazing_smiles_name);
			case 69:
				return res.getString(R.string.stickers_pack_12_name);
			case 70:
				return res.getString(R.string.backgrounds_pack_8_name);
			case 71:
				return res.getString(R.string.stickers_13_name);
			case 73:
			case 102:
				return res.getString(R.string.backgrounds_9_name);
			case 76:
				// Composed names use String.format with the default locale; for example, 76 gives
				// the fonts_pack text followed by 2016.
				return String.format("%s 2016", res.getString(R.string.fonts_pack));
			case 77:
				return String.format("%s - 2 ", res.getString(R.string.amazing_smiles_name));
			case 78:
				return res.getString(R.string.romantic);
			case 79:
				return res.getString(R.string.travel);
			case 80:
				return res.getString(R.string.animals);
			case 81:
				return res.getString(R.string.halloween);
			case 83:
				return res.getString(R.string.winter);
			case 86:
			case 129:
				return res.getString(R.string.frames_pack_12_name);
			case 87:
				return res.getString(R.string.pointers_pack_name);
			case 88:
				return res.getString(R.string.cdecor_6_pack_name);
			case 89:
				return res.getString(R.string.fonts_9_pack_name);
			case 90:
				return res.getString(R.string.romantic_smiles);
			case 92:
				return res.getString(R.string.cdecor_pack_7_name);
			case 93:
				return res.getString(R.string.stickers_18_pack);
			case 94:
				return res.getString(R.string.backgrounds_basketball);
			case 96:
				return res.getString(R.string.easter);
			case 99:
				return res.getString(R.string.baseball);
			case 101:
			case 106:
				return res.getString(R.string.summer);
			case 105:
				return StringUtils.capitalize(res.getString(R.string.party));
			case 107:
				return res.getString(R.string.fruits);
			case 108:
				return res.getString(R.string.autumn_stickers);
			case 109:
				return res.getString(R.string.summer_backgrounds);
			case 110:
				return res.getString(R.string.plants);
			case 112:
				return res.getString(R.string.stickers_2_pack);
			case 114:
				return res.getString(R.string.gestures_stickers);
			case 115:
				return String.format("%s 2", res.getString(R.string.halloween));
			case 122:
				return res.getString(R.string.sky_backgrounds);
			case 123:
				return String.format("%s - 2", res.getString(R.string.stickers_pack_6_name));
			case 125:
				return String.format("%s - 2017", StringUtils.capitalize(res.getString(R.string.winter)));
			case 126:
				return res.getString(R.string.winter_kids);
			case 131:
				return String.format("2018 %s", res.getString(R.string.stickers));
			case 132:
				return String.format("%s %s", res.getString(R.string.new_year), res.getString(R.string.decor));
			case 133:
				return res.getString(R.string.wedding_decor);
			case 157:
				return String.format("%s 2", res.getString(R.string.romantic));
			case 158:
				return String.format("%s 2018-1", res.getString(R.string.fonts_pack));
			case 160:
				return String.format("%s %s", res.getString(R.string.cdecor_6_pack_name), res.getString(R.string.stickers));
			case 161:
				return res.getString(R.string.stickers_pack_25_name);
			case 162:
				return String.format("%s %s", StringUtils.capitalize(res.getString(R.string.spring)), res.getString(R.string.decor));
			case 166:
				return res.getString(R.string.inspiration);
			case 181:
				return res.getString(R.string.trails);
			case 183:
				return res.getString(R.string.birth);
			case 184:
				return res.getString(R.string.paper_backgrounds);
			case 189:
				return res.getString(R.string.world_cup_stickers);
			case 190:
				return res.getString(R.string.football_backgrounds);
			case 191:
				return res.getString(R.string.music_decor);
			case 192:
				return res.getString(R.string.kisses_stickers);
			case 193:
				return res.getString(R.string.music_backgrounds);
			case 198:
				return String.format("%s 3", res.getString(R.string.amazing_smiles_name));
			case 200:
				return String.format("%s 11", res.getString(R.string.fonts_pack));
			case 204:
				return res.getString(R.string.music_decor_stickers);
			case 205:
				return res.getString(R.string.music_backgrounds_2);
			case 206:
				return res.getString(R.string.backgrounds_pack_4_name);
			case 207:
				return res.getString(R.string.smiles_clouds);
			case 208:
				return res.getString(R.string.textile_backgrounds);
			case 217:
				return String.format("%s %s - 2", res.getString(R.string.new_year), res.getString(R.string.decor));
			case 218:
				return res.getString(R.string.new_year_tree);
			case 219:
				return res.getString(R.string.presents);
			case 220:
				return res.getString(R.string.gingerbread);
			case 221:
				return res.getString(R.string.gems);
			case 222:
				return String.format("%s 2019", res.getString(R.string.frames_pack_12_name));
			case 229:
				return res.getString(R.string.fonts_2019);
			default:
				return "";
		}
	}

	abstract public int[] getAllPackIds();

	abstract public String getPackFileName(int id);

	/**
	 * Returns a copy, so callers cannot change the snapshot.
	 */
	public Vector<String> getInitialDefaultNames() {
		return new Vector<>(initialDefaultNames);
	}

	public abstract int getPackVersion(int packId);

	/**
	 * Returns a copy, so callers cannot change extraNames through it.
	 */
	public Vector<String> getExtraNames() {
		return new Vector<>(extraNames);
	}

	/**
	 * Takes the values 0 to 15 from IndexArrays and drops 0, 8 and 14, leaving thirteen ids in
	 * ascending order: 1 to 7, 9 to 13, and 15.
	 */
	public List<Integer> getVisiblePackIds() {
		List<Integer> res = new ArrayList<>();
		for (int packId : IndexArrays.createIndexArray()) {
			if (packId != 14 && packId != 0 && packId != 8) {
				res.add(packId);
			}
		}
		return res;
	}

	/**
	 * Titles of the tags getVisiblePackIds lists, in its order; the string array pack_tag_titles
	 * holds one title per tag id 0 to 15.
	 */
	public String[] getTagTitles(Resources res) {
		// pack_tag_titles must have at least 16 entries, because the highest visible id, 15,
		// indexes it directly.
		String[] all = res.getStringArray(R.array.pack_tag_titles);
		List<Integer> ids = getVisiblePackIds();
		String[] titles = new String[ids.size()];
		for (int i = 0; i < titles.length; i++) {
			// Indexes by id, not by position: titles[7] is all[9], because 8 is skipped.
			titles[i] = all[ids.get(i)];
		}
		return titles;
	}

	/**
	 * Ids of the category's registered packs that are installed, in category order.
	 */
	public List<Integer> getInstalledPackIds(int category) {
		List<Integer> res = new ArrayList<>();
		for (int packId : getCategoryIds(category)) {
			PackType pack = getPack(packId);
			// A null pack means the id is not registered, and it is skipped rather than counted.
			if (pack != null && pack.isDownloading()) {
				res.add(packId);
			}
		}
		return res;
	}

	/**
	 * Id of the category's first registered pack that is not installed, or -1 when there is none.
	 */
	public int findNotInstalledPack(int category) {
		// Category order decides which pack is returned, so for category 6 the check starts with
		// 15. An unknown category gives an empty array and therefore -1.
		for (int packId : getCategoryIds(category)) {
			PackType pack = getPack(packId);
			if (pack != null && !pack.isDownloading()) {
				return packId;
			}
		}
		return -1;
	}

	abstract public List<PackType> getPacksByCategory(int id);

	abstract public List<PackType> getSubPacks(int packId);

	abstract public Uri getPackUri(int packId);

	abstract public String getPackThumbPath(int packageId);

	abstract public boolean isPackPremium(int packId);

	abstract public int[] getPackChildIds(int packId);

	abstract public List<PackType> getPackList(int packId);

	abstract public LoaderType getPackLoader(int packId);

	/**
	 * Reads the pack's enabled flag, whereas isPackEnabled below reads isDownloading; both return
	 * false for unregistered ids.
	 */
	public boolean isPackOwned(int packId) {
		Pack pack = getPack(packId);
		return pack != null && pack.isEnabled();
	}

	public boolean isPackEnabled(int packId) {
		Pack pack = getPack(packId);
		return pack != null && pack.isDownloading();
	}

	public boolean isPackUnavailable(int packId) {
		Pack pack = getPack(packId);
		// A registered pack that is not installed; unregistered ids (built-in items use 0) never are.
		return pack != null && !pack.isDownloading();
	}

	// Returns the key bound to the pack, or null when it has none.
	public String getPackKey(int packId) {
		// Ids 12 and 161 are checked first and always get their fixed keys whatever their state.
		// Any other id gets the shared key only when checkPackState with mask 4 is true.
		if (packId == 12) {
			return "e-m5F801QPo";
		}
		if (packId == 161) {
			return "yG0w5BwpD84";
		}
		if (checkPackState(packId, 4)) {
			return "yMpILWXZUYU";
		}
		return null;
	}

	// Tablets get the high resolution variant of a pack.
	public boolean isHighResolution(int packId) {
		return ServiceLocator.isTablet();
	}

	/**
	 * True when name is a product the store sells: an in-app sku (defaultNames) or a subscription
	 * sku (extraNames).
	 */
	public boolean hasProduct(String name) {
		return isDefaultName(name) || isKnownName(name);
	}

	/**
	 * Records a purchase that billing has already verified and applied: true when the sku's pack
	 * reads as unlocked, and its name then leaves the unpurchased in-app names. Unlocks nothing
	 * itself.
	 */
	public boolean markPurchased(String sku) {
		// findPack matches sku against pack names, so an unknown sku returns false and changes
		// nothing.
		PackType pack = findPack(sku);
		// A pack whose enabled flag is already set also returns false, leaving defaultNames
		// untouched.
		if (pack == null || pack.isEnabled()) {
			return false;
		}
		// Only defaultNames shrinks. initialDefaultNames keeps the sku, and hasProduct still
		// matches it if extraNames holds it.
		defaultNames.remove(sku);
		return true;
	}

	/**
	 * Pack ids in the catalog's own order, as PackOrderComparator ranks them.
	 */
	public int[] getPackOrder() {
		// Delegates to the subclass's getAllPackIds, so the order is whatever that method returns.
		return getAllPackIds();
	}

	/**
	 * Returns false for every id here; the method is not final, so a subclass may override it.
	 */
	public boolean isPackRestricted(int packId) {
		return false;
	}
}
