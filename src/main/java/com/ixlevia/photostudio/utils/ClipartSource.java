/*
 * Supplies ClipartPackManager with per-id flags, the clipart count, each pack's id range as a
 * start and count pair, and the source's own cliparts and ids.
 */
package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.Clipart;

import java.util.List;
import java.util.Map;

public interface ClipartSource {
	int getCount();
	boolean isSvg(int id);
	boolean isColored(int id);
	boolean isFavorite(int id);
	boolean isPurchased(int id);
	boolean isNew(int id);
	Map<Integer, Pair<Integer, Integer>> getPackRanges();
	List<Clipart> getCustomCliparts();
	List<Integer> getClipartIds();
}
