package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;

import java.util.Comparator;
import java.util.Random;

/**
 * Orders packs with ids in the priority list first, then ids in the pack order, then the rest.
 */
public class PackOrderComparator implements Comparator {

    private int[] order;
    private int[] top;

    private Random random = new Random();

    public PackOrderComparator() {
        this(ServiceLocator.getStoreRegistry().getPackOrder());
    }

    public PackOrderComparator(int[] pOrder) {
        order = pOrder;
        // Loads up to 13 priority ids, which are checked before the general order.
        top = ServiceLocator.getStoreRegistry().getPackChildIds(13);
    }

    /**
     * Returns -1 when the first pack's id shows up earlier in the lists, so each list is read from
     * front to back. Ties return 0, so the ordering is consistent between calls.
     */
    public int compareByPriority(Pack first, Pack second) {
        for (int id : top) {
            if (first.getSize() == id) {
                return second.getSize() == id ? 0 : -1;
            }
            if (second.getSize() == id) {
                return 1;
            }
        }
        for (int id : order) {
            if (first.getSize() == id) {
                return second.getSize() == id ? 0 : -1;
            }
            if (second.getSize() == id) {
                return 1;
            }
        }
        // Packs in neither list are treated as equal.
        return 0;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByPriority((Pack) lhs, (Pack) rhs);
    }
}
