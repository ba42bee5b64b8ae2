/*
 * Loads raw resources named txt_path01 to txt_path35 from the app package when the class is first
 * loaded. Each resource found becomes a TextPath in a SparseArray keyed by zero-based index. The
 * non-null entries are also copied, in ascending key order, into a Vector for list display, and
 * missing resources leave gaps in the keys. createPath works apart from that cache and copies the
 * first path shape out of a given resource.
 */
package com.ixlevia.photostudio.utils;

import android.content.res.Resources;
import android.graphics.Path;
import android.util.SparseArray;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.TextPath;
import com.larvalabs.svgandroid.shape.PathShape;
import com.larvalabs.svgandroid.shape.ShapeLayer;
import com.larvalabs.svgandroid.d;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

public final class TextPathManager {
    /**
     * Built eagerly when the class loads, so ServiceLocator's context must be ready before any
     * access to this class.
     */
    private static final TextPathManager instance = new TextPathManager();
    
    /**
     * A public mutable set that nothing in this class reads.
     */
    public static HashSet<Integer> excludedIds = new HashSet<>(Arrays.asList(15, 16, 17, 32));
    
    private SparseArray<TextPath> pathes;
    private Vector<CacheableItem> pathList;
    
    private TextPathManager() {
        pathes = new SparseArray<>();
        loadPaths();
        
        pathList = new Vector<>();
        // SparseArray.valueAt walks keys in ascending order, so the list follows resource
        // numbering.
        for (int i = 0; i < pathes.size(); i++) {
            CacheableItem path = pathes.valueAt(i);
            if (path != null) {
                pathList.add(path);
            }
        }
    }
    
    public static TextPathManager getInstance() {
        return instance;
    }
    
    /**
     * Builds a path from the first path shape of an SVG resource
     * @param id the raw resource id
     * @return the path
     */
    public static Path createPath(int id) {
        // Returns an empty Path if the SVG has no PathShape layer; only the first such layer
        // is used.
        Path pth = new Path();
        for (ShapeLayer layer : d.a(ServiceLocator.getContext().getResources(), id).getRenderer().getLayers()) {
            if (layer.getElement() instanceof PathShape) {
                pth.addPath(((PathShape) layer.getElement()).getPath());
                break;
            }
        }
        
        return pth;
    }
    
    private void loadPaths() {
        Resources res = ServiceLocator.getContext().getResources();
        String packageName = ServiceLocator.getContext().getPackageName();
        String tmpl = packageName + ":raw/txt_path%1$02d";
        // alias always equals i after each step, and the name uses alias + 1 with two digits, e.g.
        // i 0 gives txt_path01 and i 34 gives txt_path35.
        for (int i = 0, alias = 0; i < 35; alias = ++i) {
            // The fully qualified "package:raw/name" form lets the type and package arguments be
            // null; 0 means no such resource.
            int drawableId = res.getIdentifier(String.format(Locale.ENGLISH, tmpl, (alias + 1)), null, null);
            if (drawableId != 0) {
                // Both the key and the TextPath id are the zero-based index, one less than the
                // number in the resource name.
                pathes.put(alias, new TextPath(i, drawableId));
            }
        }
    }
    
    public TextPath getTextPath(int id) {
        // Returns null for an index whose resource was not found.
        return pathes.get(id);
    }
    
    public Vector<CacheableItem> getPathList() {
        return pathList;
    }
    
}
