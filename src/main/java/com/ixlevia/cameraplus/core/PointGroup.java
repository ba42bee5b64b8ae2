/*
 * Holds a label and up to three optional points. Indexed access and counts see only the points
 * that are set, in start, mid, end order.
 */
package com.ixlevia.cameraplus.core;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PointGroup {
    private String label;
    private Pair<Integer, Integer> startPoint;
    private Pair<Integer, Integer> midPoint;
    private Pair<Integer, Integer> endPoint;

    public PointGroup(String label, Pair<Integer, Integer> startPoint, Pair<Integer, Integer> midPoint, Pair<Integer, Integer> endPoint) {
        this.label = label;
        this.startPoint = startPoint;
        this.midPoint = midPoint;
        this.endPoint = endPoint;
    }

    private List<Pair<Integer, Integer>> collectPoints() {
        List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
        if (startPoint != null)
            result.add(startPoint);
        if (midPoint != null)
            result.add(midPoint);
        if (endPoint != null)
            result.add(endPoint);
        return result;
    }

    public Pair<Integer, Integer> getStartPoint() {
        return startPoint;
    }

    public Pair<Integer, Integer> getPoint(int index) {
        // index counts set points only, so with midPoint null, index 1 returns the end point; an
        // index past the count throws.
        return collectPoints().get(index);
    }

    public Pair<Integer, Integer> getMidPoint() {
        return midPoint;
    }

    public Pair<Integer, Integer> getEndPoint() {
        return endPoint;
    }

    public int getPointCount() {
        return collectPoints().size();
    }

    public int getStatus() {
        int count = getPointCount();
        // Returns 1 when at least two of the three points are set, and 0 for none or one.
        return count == 3 || count == 2 ? 1 : 0;
    }
}
