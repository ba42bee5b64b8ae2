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
				if (ClipartPackManager.isSpecialPack(o1.getPackId())) {
					return -1;
				}

				if (ClipartPackManager.isSpecialPack(o2.getPackId())) {
					return 1;
				}

				// Packs listed in the config follow their list order; unlisted packs go after
				// listed ones, and with no list every non-special pair compares equal.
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
