/*
 * Generic base for a local pack table. Subclasses supply the row query, opening the database, the
 * per-pack write (store) and the full read (getPixels); this class builds exists, addPack,
 * updatePack and getPacks on top of them. addPack and updatePack both call store, so store itself
 * has to handle both a new row and an existing one.
 */
package com.ixlevia.photostudio.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixlevia.photostudio.data.Pack;

import java.util.Vector;

/**
 * Stores packs in a local database. Subclasses open the database, write one pack's row (store) and
 * read every stored pack back (getPixels).
 */
public abstract class CursorRepository<T extends Pack> {
    protected SQLiteDatabase database;
    protected boolean open;

    public abstract Cursor queryRow(int packId);

    public abstract void openDatabase(Context context);

    public abstract void store(Object item);

    public abstract void restoreState(Object item);

    public abstract Vector<T> getPixels();

    /**
     * A null cursor counts as absent and any row at all as present; finally closes the cursor even
     * when moveToFirst throws.
     */
    public boolean exists(int packId) {
        Cursor cursor = queryRow(packId);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void addPack(T pack) {
        store(pack);
    }

    public void updatePack(T pack) {
        store(pack);
    }

    public Vector<T> getPacks() {
        return getPixels();
    }
}
