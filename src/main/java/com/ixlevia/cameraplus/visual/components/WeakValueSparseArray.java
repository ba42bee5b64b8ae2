/*
 * Maps int keys to values held only through weak references in a SparseArray; put takes the value
 * first and replaces any entry under the same key.
 */
package com.ixlevia.cameraplus.visual.components;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class WeakValueSparseArray<V> {
    private final SparseArray<WeakReference<V>> mWeakArray = new SparseArray<>();

    public void put(V value, int key) {
        mWeakArray.put(key, new WeakReference<>(value));
    }
}
