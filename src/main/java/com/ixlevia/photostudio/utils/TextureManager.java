/*
 * Keeps a single registry that maps integer texture ids to Texture objects. The textures come from
 * three places: built-in drawables described by a TexturePackSource, pack textures whose id ranges
 * the source supplies, and user images saved in the slots 100001000 to 100001099. Until
 * setTextureSource runs, the source is an EmptyTextureProvider and no pack ranges are known.
 * setTextureSource seeds the tables and starts a thread that loads downloading packs and restores
 * custom textures from the disk cache and shared preferences. Bitmaps and paths are looked up in
 * order: a pack file on disk, then the texture's own path, then a drawable named by the source's
 * format.
 */
package com.ixlevia.photostudio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.CacheableItem;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.data.Texture;
import com.ixlevia.photostudio.utils.packs.ChunkInfo;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class TextureManager {
    /**
     * Supplies pack ids, id ranges, free and installed flags, and the drawable name format;
     * setTextureSource replaces it.
     */
    private TexturePackSource textureSource;

    /**
     * The next custom slot that saveCustomTexture tries. It starts at the first slot and moves
     * forward as textures are restored or saved.
     */
    private int nextId;

    private static final TextureManager INSTANCE = new TextureManager();
    /**
     * Pack id mapped to an inclusive id range (first, second), merged in from the source by
     * setTextureSource.
     */
    private Hashtable<Integer, Pair<Integer, Integer>> packRanges;
    /**
     * Every registered texture by id. addTexture keeps the first entry for an id, so replacing one
     * needs removeTexture first.
     */
    private Hashtable<Integer, Texture> textures;
    /**
     * Holds custom-slot textures and also the ids 0 to getMaxId seeded by setTextureSource;
     * getCustomTextures filters this table.
     */
    private Hashtable<Integer, Texture> customTextures;

    protected TextureManager() {
        nextId = 100001000;
        textureSource = new EmptyTextureProvider();
        packRanges = new Hashtable<Integer, Pair<Integer, Integer>>();
        textures = new Hashtable<Integer, Texture>();
        customTextures = new Hashtable<Integer, Texture>();
    }

    /**
     * Checks each id in the inclusive range and skips gaps, so the cost grows with the width of
     * the range, not with how many textures are loaded.
     */
    private Vector<CacheableItem> getTexturesInRange(Pair<Integer, Integer> range) {
        Vector<CacheableItem> result = new Vector<CacheableItem>();
        for (int id = range.first; id <= range.second; id++) {
            if (textures.containsKey(id)) {
                result.add(textures.get(id));
            }
        }
        return result;
    }

    /**
     * Orders items by their stored last-used string, newest first, then appends any items the map
     * dropped. For example, keys "300", "", "200" come out as 300, 200, then the item with the
     * empty key.
     */
    private Vector<CacheableItem> sortByLastUsed(Vector<CacheableItem> textures) {
        Vector<CacheableItem> textures1 = new Vector<CacheableItem>();
        SettingsStore settingsStore = ServiceLocator.getResourceLoader();
        SortedMap<String, CacheableItem> sortedMap = new TreeMap<String, CacheableItem>();
        for (int i = 0; i < textures.size(); i++) {
            CacheableItem texture = textures.elementAt(i);
            // Items never marked as used get the key "". When items share a key, the TreeMap keeps
            // only the last one put.
            sortedMap.put(settingsStore.getString("LAST_USED:" + texture.getItemId(), ""), texture);
        }

        for (String key : sortedMap.keySet()) {
            // Ascending keys are each inserted at the front, which reverses them so the largest
            // key comes first.
            textures1.insertElementAt(sortedMap.get(key), 0);
        }
        // Puts back items lost to duplicate keys, at the end and in their input order.
        for (int i = 0; i < textures.size(); i++) {
            if (!textures1.contains(textures.get(i))) {
                textures1.addElement(textures.get(i));
            }
        }
        return textures1;
    }

    @SuppressLint("NewApi")
    public static void showTextureMenu(View anchor, final Context context, final int texture, final Callback callback) {
        PopupMenu menu = new PopupMenu(ServiceLocator.getContext(), anchor);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.textures, menu.getMenu());
        menu.getMenu().findItem(R.id.delete).setVisible(isCustomSlot(texture) && TextureManager.getInstance().getTexture(texture) != null);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.remove_all) {
                    showRemoveAllDialog(context, callback);
                } else if (id == R.id.delete) {
                    showRemoveDialog(context, texture, callback);
                }
                return false;
            }
        });

        menu.show();
    }

    public static int[] getTextureIds() {
        return INSTANCE.textureSource.getPackIds();
    }

    public static TextureManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers one Texture per id in the inclusive range, all sharing the pack's free flag. Ids
     * that already exist are kept. Any exception stops the loop quietly, and the textures added so
     * far remain.
     */
    private void loadTextures(int start, int end, int packId) {
        try {

            boolean isFree = textureSource.isPackFree(packId);
            for (int id = start; id <= end; id++) {
                Texture texture = new Texture(id, packId, isFree);
                addTexture(texture);
            }
        } catch (Exception e) {
            return;
        }
    }

    public interface Callback {
        void onComplete();
    }

    /**
     * Asks for confirmation, then deletes the custom texture, runs the callback, and shows a
     * toast, in that order.
     */
    private static void showRemoveDialog(final Context context, final int id, final Callback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(R.string.remove_texture_confirmation)
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id2) {
                                // id here is the captured texture id, not the dialog's click
                                // argument id2.
                                getInstance().deleteCustomTexture(id);
                                callback.onComplete();
                                Toast.makeText(ServiceLocator.getContext(), R.string.removed_item, Toast.LENGTH_LONG).show();
                                dialog.cancel();
                            }
                        }).setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Asks for confirmation, then clears every custom slot and runs the callback.
     */
    private static void showRemoveAllDialog(final Context context, final Callback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(R.string.remove_all_textures_confirmation)
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id2) {
                                getInstance().removeAllCustomTextures();
                                callback.onComplete();
                                Toast.makeText(ServiceLocator.getContext(), R.string.removed_items_all, Toast.LENGTH_LONG).show();
                                dialog.cancel();
                            }
                        }).setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * The first texture stored for an id wins; later ones with the same id are ignored.
     */
    private void putCustomTexture(Texture texture) {
        if (!customTextures.containsKey(texture.getItemId())) {
            customTextures.put(texture.getItemId(), texture);
        }
    }

    /**
     * Runs off the calling thread. For each pack in list 5 that reports downloading, it loads the
     * pack, using pack.getSize() as the pack id, then restores the custom textures.
     */
    private void loadCustomTexturesInBackground() {
        (new Thread() {
            @Override
            public void run() {
                for (Pack pack : ServiceLocator.getStoreRegistry().getPackList(5)) {
                    if (pack.isDownloading()) {
                        loadPack(pack.getSize());
                    }
                }
                loadCustomTextures();
            }
        }).start();
    }

    /**
     * Scans ids 100001000 to 100001100 in the disk bitmap cache. For each hit, it restores the
     * path saved under CUSTOM_TEXTURE_PATH. If there is no cache, nothing is restored.
     */
    private void loadCustomTextures() {
        try {
            DiskBitmapCache cache = Texture.getCache();
            if (cache != null) {
                SharedPreferences prefs = ServiceLocator.getContext().getSharedPreferences("CUSTOM_TEXTURE_PATH", 0);
                for (int id = 100001000; id <= 100001100; id++) {
                    Bitmap bitmap = cache.get(String.valueOf(id));
                    if (bitmap != null) {
                        Texture texture = new Texture(id, 0);
                        texture.cacheBitmap(bitmap);
                        texture.setPath(prefs.getString(String.valueOf(id), null));
                        String path = texture.getPath();

                        // An empty path or a missing file drops the cached bitmap and both table
                        // entries. deleteCustomTexture also lowers the HAS_CUSTOM_TEXTURES count.
                        if (TextUtils.isEmpty(path) || !new File(path).exists()) {

                            Texture.removeBitmap(id);
                            removeCustomTexture(id);
                            deleteCustomTexture(id);

                        } else {
                            putCustomTexture(texture);
                            addTexture(texture);
                            // nextId counts restored textures and does not follow the highest id
                            // found. For example, if only slot 100001005 survives, nextId becomes
                            // 100001001, and a later save skips past slots that are occupied.
                            nextId++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Textures restored before the failure stay registered.
            Logger.logException(e);
        }
    }

    /**
     * Drops each slot from both tables, along with its cached bitmap, and resets the
     * HAS_CUSTOM_TEXTURES count to zero.
     */
    private void removeAllCustomTextures() {
        for (int id = 100001000; id <= 100001099; id++) {
            removeCustomTexture(id);
            removeTexture(id);
        }
        ServiceLocator.getResourceLoader().putLong("HAS_CUSTOM_TEXTURES", 0L);
    }

    public static boolean isTextureInstalled(int texture) {
        return INSTANCE.textureSource.isPackInstalled(texture);
    }

    /**
     * Any id below the first custom slot counts, including pack texture ids.
     */
    public static boolean isBuiltInTexture(int textureId) {
        return textureId < 100001000;
    }

    /**
     * Matches the id against the range of each id returned for category 7; ids without a known
     * range are skipped.
     */
    public static boolean isInPurchasedPackRange(int textureId) {
        int[] storeIds = ServiceLocator.getStoreRegistry().getCategoryIds(7);
        for (int storeId : storeIds) {
            Pair<Integer, Integer> packRange = INSTANCE.packRanges.get(storeId);
            if (packRange != null && textureId >= packRange.first && textureId <= packRange.second) {
                return true;
            }
        }

        return false;
    }

    /**
     * The texture id itself is passed to isPackFree.
     */
    public static boolean isTextureAvailable(int texture) {
        return INSTANCE.textureSource.isPackFree(texture);
    }

    public static boolean isCustomTexture(int textureId) {
        // The custom range adds the two ids 100001999 and 100002000 to the slots; isCustomSlot
        // accepts only the slots.
        return ((textureId >= 100001000 && textureId <= 100001099) || textureId == 100001999 || textureId == 100002000) ;
    }

    public static boolean isCustomSlot(int textureId) {
        return textureId >= 100001000 && textureId <= 100001099;
    }

    /**
     * Stores the texture's touch time under "LAST_USED:<id>", which sortByLastUsed later reads.
     * The id must be registered, because the getTexture result is dereferenced.
     */
    public static void markAsUsed(int texture) {
        Texture textureObj = getInstance().getTexture(texture);
        textureObj.touch();
        long lastUsed = textureObj.getLastUsed();
        ServiceLocator.getResourceLoader().putString("LAST_USED:" + texture, String.valueOf(lastUsed));
    }

    /**
     * Installed and gradient ids pass first. A custom texture needs an existing file, and any
     * other texture needs its variant's pack to be enabled.
     */
    public static boolean isTextureUsable(int texture) {
        if (isTextureInstalled(texture) || (GradientTextureCache.isGradientId(texture))) {
            return true;
        }
        Texture textureObj = getInstance().getTexture(texture);
        if (textureObj == null) return false;
        if (isCustomTexture(texture)) {
            String path = textureObj.getPath();
            if (TextUtils.isEmpty(path) || !(new File(path).exists())) {
                // As a side effect, a custom texture whose file is gone is deleted.
                getInstance().deleteCustomTexture(texture);
                return false;
            }
        } else {
            if (!ServiceLocator.getStoreRegistry().isPackEnabled(textureObj.getVariant())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives consecutive ids from the range start to the pack's file names. For example, with a
     * range starting at 500 and names a.png and b.png, the ids are 500 "/P/a.png" and 501
     * "/P/b.png" for a pack named P.
     */
    private void loadPackTexturesFromFiles(int packId) {
        Pair<Integer, Integer> packRange = packRanges.get(packId);
        if (packRange == null) return;

        Pack pack = ServiceLocator.getStoreRegistry().getPack(packId);
        int id = packRange.first;
        String prefix = "/" + pack.getName() + "/";
        String[] files = ((ChunkInfo) pack.getData()).names;
        for (String file : files) {
            addTexture(new Texture(id, prefix + file, packId));
            id++;
        }
    }

    private void removeCustomTexture(int textureId) {
        customTextures.remove(Integer.valueOf(textureId));
    }

    /**
     * Only slot ids are removed from the tables, but the HAS_CUSTOM_TEXTURES count is lowered for
     * any id.
     */
    private void deleteCustomTexture(int textureId) {
        if (isCustomSlot(textureId)) {
            removeCustomTexture(textureId);
            removeTexture(textureId);
        }
        SettingsStore settingsStore = ServiceLocator.getResourceLoader();
        settingsStore.putLong("HAS_CUSTOM_TEXTURES", settingsStore.getIntOrZero("HAS_CUSTOM_TEXTURES") - 1);
    }

    public int saveCustomTexture(String path) {
        // Wraps around when nextId reaches 100001099, so that slot is never handed out. Slots
        // that are still held are skipped; if every slot is held, the one at nextId is replaced.
        if (100001099 == nextId) {
            nextId = 100001000;
        }
        // Makes at most 99 steps, so the loop ends even when every slot is held.
        for (int i = 0; i < 99 && customTextures.containsKey(nextId); i++) {
            nextId++;
            if (100001099 == nextId) {
                nextId = 100001000;
            }
        }
        // Whether the slot was free or is being reused, the old entries and cached bitmap are
        // cleared before the new path is stored.
        removeCustomTexture(nextId);
        removeTexture(nextId);
        SharedPreferences prefs = ServiceLocator.getContext().getSharedPreferences("CUSTOM_TEXTURE_PATH", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The path is saved under the slot id so loadCustomTextures can restore it on a later
        // start.
        prefsEditor.putString(String.valueOf(nextId), path);
        prefsEditor.apply();

        SettingsStore settingsStore = ServiceLocator.getResourceLoader();
        settingsStore.putLong("HAS_CUSTOM_TEXTURES", settingsStore.getIntOrZero("HAS_CUSTOM_TEXTURES") + 1);

        Texture texture = new Texture(nextId, path);
        putCustomTexture(texture);
        addTexture(texture);

        // Returns the slot that was used. For example, a free 100001000 is returned, and nextId
        // becomes 100001001.
        nextId++;
        return nextId - 1;
    }


    /**
     * Decodes a bitmap sampled for w by h. It tries a pack file under the data directory first,
     * then the texture's own path, then a drawable resource.
     */
    public Bitmap loadTextureBitmap(int texture, int w, int h) {

        String path = getPackPath(texture);
        String filename = getTextureFileName(texture);
        if (path != null && filename != null) {
            try {
                String dir = FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(ServiceLocator.getContext()), path);
                dir += filename;
                // An exception while creating the directory or decoding is printed, and null is
                // returned.
                return BitmapFactory.decodeFile(dir, BitmapUtils.getSampledOptionsForFile(dir, w, h));
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            Texture t = getTexture(texture);
            if (t != null) {
                if (!t.hasPath()) {
                    // The id is formatted into the source's name format. Because getIdentifier
                    // gets a null type and package, the formatted name must be fully qualified,
                    // otherwise the result is 0.
                    String resourceFmt = textureSource.getResourceNameFormat(ServiceLocator.getContext());
                    int drawable = ServiceLocator.getContext().getResources().getIdentifier
                            (String.format(Locale.ENGLISH, resourceFmt, Integer.toString(texture)), null, null);

                    return BitmapFactory.decodeResource(ServiceLocator.getContext().getResources(), drawable, BitmapUtils.getSampledOptionsForResource(drawable, w, h));
                } else {
                    return BitmapFactory.decodeFile(t.getPath(), BitmapUtils.getSampledOptionsForFile(t.getPath(), w, h));
                }
            } else {
                // An unregistered id yields a blank 100 by 100 bitmap instead of null.
                return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            }
        }
    }

    public String getResourceNameFormat(Context context) {
        return textureSource.getResourceNameFormat(context);
    }

    /**
     * With custom false, it keeps big textures, ids of at least 100001000, and textures in
     * purchased ranges; with custom true, it keeps the rest. The result is ordered by last use or
     * by id.
     */
    public Vector<CacheableItem> getCustomTextures(boolean custom, boolean sortByLastUsed) {
        Comparator<CacheableItem> comparator = new Comparator<CacheableItem>() {
            @Override
            public int compare(CacheableItem o1, CacheableItem o2) {
                return o1.getItemId() - o2.getItemId();
            }
        };

        Vector<CacheableItem> textures = new Vector<CacheableItem>();
        Enumeration<Texture> enumeration = customTextures.elements();
        while (enumeration.hasMoreElements()) {
            Texture texture = enumeration.nextElement();
            // big, custom-slot and purchased-pack textures are selected when custom is false
            boolean isAdded = (texture.isBig() || texture.getItemId() >= 100001000 || isInPurchasedPackRange(texture.getItemId()));
            if (custom ? !isAdded : isAdded) {
                textures.addElement(texture);
            }
        }
        if (sortByLastUsed) {
            textures = sortByLastUsed(textures);
        } else {
            Collections.sort(textures, comparator);
        }
        return textures;
    }

    /**
     * When checkPackState(packId, 7) holds, the textures come from the pack's file list; otherwise
     * one texture is made per id in the range. A pack with no range raises AssertionError.
     */
    public void loadPack(int packId) {
        if (ServiceLocator.getStoreRegistry().checkPackState(packId, 7)) {
            loadPackTexturesFromFiles(packId);
        } else {
            Pair<Integer, Integer> packRange = packRanges.get(packId);
            if (packRange == null) {
                throw new AssertionError("Please add fonts parameters for pack: " + packId);
            }
            loadTextures(packRange.first, packRange.second, packId);
        }
    }

    protected void addTexture(Texture texture) {
        if (!textures.containsKey(texture.getItemId())) {
            textures.put(texture.getItemId(), texture);
        }
    }

    /**
     * Merges in the source's ranges and seeds ids 0 to getMaxId, keeping existing entries. putAll
     * then overwrites textures with every customTextures entry. Each call starts another loader
     * thread.
     */
    public void setTextureSource(TexturePackSource source) {
        textureSource = source;
        packRanges.putAll(source.getPackRanges());
        for (int i = 0; i <= source.getMaxId(); i++) {
            putCustomTexture(new Texture(i, 0, source.isPackFree(i)));
        }
        textures.putAll(customTextures);
        loadCustomTexturesInBackground();
    }

    /**
     * Passes 0 for both sizes to the sampling helpers.
     */
    public Bitmap getBitmap(int texture) {
        return loadTextureBitmap(texture, 0, 0);
    }

    /**
     * Builds the URI from the drawable id that the source returns for the texture.
     */
    public String getResourceUri(int texture) {
        int res = textureSource.getDrawableRes(texture);
        return "android.resource://" + ServiceLocator.getContext().getPackageName() + "/drawable/" + res;
    }

    public Texture getTexture(int id) {
        return textures.get(id);
    }

    /**
     * The cached bitmap is removed only if a texture was registered under the id.
     */
    protected void removeTexture(int id) {
        Texture texture = textures.remove(id);
        if (texture != null) {
            Texture.removeBitmap(id);
        }
    }

    /**
     * Text cookies that use ids in the range are removed first, then each texture in the range. An
     * unknown pack raises AssertionError.
     */
    public void unloadPack(int packId) {
        Pair<Integer, Integer> packRange = packRanges.get(packId);
        if (packRange == null) {
            throw new AssertionError("Please add texture parameters for pack: " + packId);
        }

        int startId = packRange.first;
        int endId = packRange.second;
        TextCookieStorage.getInstance().removeCookiesByTextureId(startId, endId);

        for (int id = startId; id <= endId; id++) {
            removeTexture(id);
        }
    }

    /**
     * Finds the pack by the texture's variant and returns its name, which is used as the pack's
     * directory.
     */
    public String getPackPath(int texture) {

        Texture t = getTexture(texture);
        if (t != null) {

            Pack p = ServiceLocator.getStoreRegistry().getPack(t.getVariant());
            if (p != null) {
                return p.getName();
            }
        }
        return null;
    }

    /**
     * The pack's getSize() value is used as its packRanges key and for its name list. For example,
     * with a range starting at 200, id 203 maps to files[3]. An index outside the list gives null.
     */
    public String getTextureFileName(int texture) {

        Texture t = getTexture(texture);
        if (t != null) {

            Pack p = ServiceLocator.getStoreRegistry().getPack(t.getVariant());
            if (p != null) {
                Pair<Integer, Integer> packRange = packRanges.get(p.getSize());

                int dlta = texture - packRange.first;

                String[] files = ServiceLocator.getStoreRegistry().getPackStickerNames(p.getSize());
                if (dlta >= 0 && dlta < files.length) {
                    return files[dlta];
                }
            }
        }
        return null;
    }

    /**
     * Only checks that both names resolve, not that the file exists on disk.
     */
    public boolean isTextureFilePresent(int texture) {
        return (getPackPath(texture) != null && getTextureFileName(texture) != null);
    }

    /**
     * An unknown pack gives an empty vector instead of null.
     */
    public Vector<CacheableItem> getPackTextures(int id) {
        Pair<Integer, Integer> packRange = packRanges.get(id);
        if (packRange == null) {
            return new Vector<CacheableItem>();
        }
        return getTexturesInRange(packRange);
    }

    /**
     * Resolves the same way as loadTextureBitmap but returns a location. A drawable that is not
     * found (0) or a failure to create the directory gives null.
     */
    public String getTexturePath(int texture) {

        String path = getPackPath(texture);
        String filename = getTextureFileName(texture);
        if (path != null && filename != null) {
            try {
                String dir = FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(ServiceLocator.getContext()), path);
                dir += filename;
                return dir;
            } catch (Exception ex) {
                return null;
            }
        } else {
            Texture t = getTexture(texture);
            if (t != null) {
                if (!t.hasPath()) {
                    String resourceFmt = textureSource.getResourceNameFormat(ServiceLocator.getContext());
                    int drawable = ServiceLocator.getContext().getResources().getIdentifier
                            (String.format(Locale.ENGLISH, resourceFmt, Integer.toString(texture)), null, null);
                    if (drawable != 0) {
                        return "android.resource://" + ServiceLocator.getContext().getPackageName() + "/" + drawable;
                    } else {
                        return null;
                    }
                } else {
                    return t.getPath();
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the first range that contains the id. Hashtable key order is unspecified, and 0
     * means no range matched.
     */
    public int getPackIdForTexture(int texture) {
        for (int packId : packRanges.keySet()) {
            Pair<Integer, Integer> packRange = packRanges.get(packId);
            if (texture >= packRange.first && texture <= packRange.second) {
                return packId;
            }
        }
        return 0;
    }
}
