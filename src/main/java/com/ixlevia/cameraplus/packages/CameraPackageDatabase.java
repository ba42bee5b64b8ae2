/*
 * Stores camera packs in a single SQLite table, one row per pack_id, the value a pack returns from
 * getSize. The database is opened and migrated to version 2 on a background executor, so queries
 * need that task to have finished first. Storing inserts a new row or updates an existing one,
 * with the lock state encrypted per device against the pack's SKU. getPixels rebuilds every pack
 * from its row. restoreState copies the install flag and progress back into an existing pack.
 */
package com.ixlevia.cameraplus.packages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.billing.LicenseCrypto;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.database.CursorRepository;
import com.ixlevia.photostudio.utils.packs.ChunkInfo;

import java.util.Vector;

public class CameraPackageDatabase extends CursorRepository {

    public Cursor queryAll() {
        return database.query("com_ixlevia_camera_packages", null, null, null, null, null, null);
    }

    @Override
    public Cursor queryRow(int target) {
        String target_string = String.valueOf(target);
        // The id is bound as a parameter, not concatenated into the SQL.
        String where = "pack_id=?";
        String[] args = new String[] { target_string };
        return database.query("com_ixlevia_camera_packages", null, where, args, null, null, null);
    }

    @Override
    public void openDatabase(final Context context) {
        ServiceLocator.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                database = context.openOrCreateDatabase("com_ixlevia_camera_packages", Context.MODE_PRIVATE, null);
                database.execSQL("create table if not exists com_ixlevia_camera_packages" +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_id int, sku text, lock text);");

                // A new database reports version 0, so a fresh table also gets the install,
                // bytes_count and size columns before the version is set to 2.
                if (database.getVersion() < 2) {
                    open = true;
                    database.execSQL("alter table com_ixlevia_camera_packages add column install int;");
                    database.execSQL("alter table com_ixlevia_camera_packages add column bytes_count int;");
                    database.execSQL("alter table com_ixlevia_camera_packages add column size int;");
                    database.setVersion(2);
                }
            }
        });
    }

    public void store(Pack pack) {
        try {
            int id = pack.getSize();
            if (!exists(id)) {
                ContentValues values = new ContentValues();
                values.put("pack_id", id);
                values.put("sku", pack.getName());
                // A pack is written as locked when isEnabled is true, meaning its LOCKED flag is
                // set. The plaintext is encrypted with the SKU name.
                values.put("lock", LicenseCrypto.encryptForDevice(
                        CameraApplication.getInstance(), pack.isEnabled() ? "locked" : "unlocked", pack.getName()));
                values.put("size", pack.getCount());
                values.put("install", pack.isDownloading() ? 1 : 0);
                values.put("bytes_count", pack.getReceivedBytes());

                database.insert("com_ixlevia_camera_packages", null, values);
            } else {
                update(pack);
            }
        } catch (Exception localException) {
        }
    }

    @Override
    public void store(Object item) {
        store((Pack) item);
    }

    @Override
    public Vector<Pack> getPixels() {
        Vector<Pack> list = new Vector<Pack>();
        Cursor cursor = queryAll();
        int pack_index = cursor.getColumnIndex("pack_id");
        while (cursor.moveToNext()) {
            // Rebuilt packs get an empty URL and category 0, so their SIZE entry stays 0 until
            // loadDetails replaces it.
            String url = "";
            String name = cursor.getString(cursor.getColumnIndex("sku"));
            int category = 0;
            int id = cursor.getInt(pack_index);

            Pack<ChunkInfo> pack = new CameraPackage(id, url, name, category);
            pack.setInstalled(cursor.getInt(cursor.getColumnIndex("install")) == 1);
            String encrypted = cursor.getString(cursor.getColumnIndex("lock"));
            // Anything other than a decrypted "unlocked" leaves the pack locked.
            boolean unlocked = LicenseCrypto.decryptForDevice(ServiceLocator.getContext(), encrypted, pack.getName()).equals("unlocked");
            pack.setUpdatable(!unlocked);
            list.addElement(pack);
        }

        cursor.close();
        return list;
    }

    public void update(Pack pack) {
        // Updates SKU, lock, install and bytes_count for the matching pack_id. The size column is
        // written only on insert.
        database.execSQL("UPDATE com_ixlevia_camera_packages SET " + "sku" + " = ?, " + "lock" + " = ?, "
                + "install" + " = ?, " + "bytes_count" + " = ? WHERE " + "pack_id" + " = ?",
                new Object[] { pack.getName(),
                        LicenseCrypto.encryptForDevice(CameraApplication.getInstance(), pack.isEnabled() ? "locked" : "unlocked", pack.getName()),
                        pack.isDownloading() ? 1 : 0, pack.getReceivedBytes(), pack.getSize() });
    }

    @Override
    public void restoreState(Object item) {
        restoreState((Pack) item);
    }

    public void restoreState(Pack pack) {
        Cursor cursor = queryRow(pack.getSize());
        if (cursor == null)
            return;

        // Only the first matching row is used. If no row matches, the pack keeps its in-memory
        // state.
        if (cursor.moveToFirst()) {
            pack.setInstalled(cursor.getInt(cursor.getColumnIndex("install")) == 1);
            pack.setProgress(cursor.getInt(cursor.getColumnIndex("bytes_count")));
        }
        cursor.close();
    }
}
