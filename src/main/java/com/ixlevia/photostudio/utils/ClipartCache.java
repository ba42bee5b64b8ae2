/*
 * Keeps an in-memory set of favorite cliparts keyed by item id, seeded from the pack manager's
 * full clipart list the first time the singleton is requested. After that the set changes only
 * through add and remove. getSortedCliparts returns a new Vector copy ordered by ascending item
 * id, so callers never iterate the map itself.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.Clipart;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClipartCache {
    /**
     * Created lazily on the first getInstance call, which also runs populate, so the pack manager
     * must already be usable by then.
     */
    private static ClipartCache instance;
    
    private Hashtable<Integer, Clipart> clipartMap;
    
    private ClipartCache() {
        clipartMap = new Hashtable<>();
        populate();
    }
    
    public static ClipartCache getInstance() {
        if (instance == null) {
            instance = new ClipartCache();
        }
        
        return instance;
    }
    
    private void populate() {
        Vector<Clipart> clipartsList = ClipartPackManager.getInstance().getAllCliparts();
        for (int i = 0; i < clipartsList.size(); i++) {
            Clipart clipart = clipartsList.elementAt(i);
            if (clipart.isFavorite()) {
                Clipart clipartCache = clipartsList.elementAt(i);
                // The cached copy keeps only the item id and pack id; the other two constructor
                // arguments are passed as an empty string and 0.
                add(new Clipart(clipartCache.getItemId(), clipartCache.getPackId(), "", 0));
            }
        }
    }
    
    public void add(Clipart clipart) {
        // The first clipart stored for an id wins: a later add with the same id leaves the stored
        // object unchanged.
        if (!clipartMap.containsKey(clipart.getItemId())) {
            clipartMap.put(clipart.getItemId(), clipart);
        }
    }
    
    public void remove(Clipart clipart) {
        clipartMap.remove(clipart.getItemId());
    }
    
    public boolean isEmpty() {
        return clipartMap.isEmpty();
    }
    
    public Vector<Clipart> getSortedCliparts() {
        Comparator<Clipart> clipartIdComparator = new Comparator<Clipart>() {
            @Override
            public int compare(Clipart lhs, Clipart rhs) {
    
                // Orders by subtracting ids, e.g. ids 3 and 7 give -4, so 3 comes first.
                return lhs.getItemId() - rhs.getItemId();
            }
        };
        
        Vector<Clipart> clipartList = new Vector<>();
        for (Enumeration<Clipart> enums = clipartMap.elements(); enums.hasMoreElements();) {
            clipartList.addElement(enums.nextElement());
        }
        
        // The Hashtable enumerates in no defined order, so sorting the copy gives a stable
        // ascending order.
        Collections.sort(clipartList, clipartIdComparator);
        
        return clipartList;
    }

}
