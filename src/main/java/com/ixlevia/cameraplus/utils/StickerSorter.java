/*
 * Installs a clipart comparator in ClipartPackManager that puts special packs first and then
 * orders packs by their position in the cached stickers id list, with unlisted packs last. The
 * list is read once, when sortStickers is called.
 */
package com.ixlevia.cameraplus.utils;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Clipart;
import com.ixlevia.photostudio.utils.ClipartPackManager;

import java.util.Comparator;
import java.util.List;

public final class StickerSorter {

	public static void sortStickers() {
		final List<Integer> stickerIds = ServiceLocator.getWatermarkHelper().fetchCache(false).loadIntList("stickers");
		Comparator<Clipart> comparator = new Comparator<Clipart>() {
			@Override
			public int compare(Clipart o1, Clipart o2) {
				// special packs go first
				boolean special1 = ClipartPackManager.isSpecialPack(o1.getPackId());
				boolean special2 = ClipartPackManager.isSpecialPack(o2.getPackId());
				if (special1 || special2) {
					return special1 == special2 ? 0 : (special1 ? -1 : 1);
				}

				// With ids [5, 2], pack 2 sorts before pack 5 and pack 9, absent from the list,
				// after both; two special packs, or a null list, compare as equal.
				if (stickerIds != null) {
					Integer index1 = stickerIds.indexOf(o1.getPackId());
					Integer index2 = stickerIds.indexOf(o2.getPackId());

					if (index1 == -1 && index2 == -1) {
						return 0;
					}

					if (index1 == -1) {
						return 1;
					}

					if (index2 == -1) {
						return -1;
					}

					return index1.compareTo(index2);
				}
				return 0;
			}
		};

		ClipartPackManager.getInstance().setComparator(comparator);
	}
}
