/*
 * Keeps a fixed set of filter packs for the camera in the inherited packsById map and answers
 * catalog queries from it. registerDefaultPacks fills the map through addPackShort and addPack,
 * then starts a background task that copies installed and updatable flags from the item repository
 * onto the matching packs. Most list queries take ids from getCategoryIds, look each one up with
 * getPack, and filter or sort what comes back. Several catalog methods return fixed values or
 * empty results.
 */
package com.ixlevia.cameraplus.data;

import android.content.res.Resources;
import android.net.Uri;

import com.ixlevia.cameraplus.packages.CameraPackage;
import com.ixlevia.cameraplus.utils.ByteXorCipher;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.sources.SectionSource;
import com.ixlevia.photostudio.utils.packs.ByteSink;
import com.ixlevia.photostudio.utils.packs.ChunkInfo;
import com.ixlevia.photostudio.utils.packs.PackCatalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class FilterPackRepository extends PackCatalog<Pack, ByteSink> {

    @Override
    public List<Pack> getPacksByCategory(final int category) {
        return new ArrayList<Pack>();
    }

    /**
     * A new array is built on every call, so a caller can reorder or change it without affecting
     * later calls.
     */
    public static int[] getDefaultOrder() {
        return new int[]{0, 5, 4, 1, 2, 3};
    }

    @Override
    public Pack getPack(int packId) {
    	return packsById.get(packId);
    }

    @Override
    public Pack createPack(int idx, String name, String key) {
        // Each pack is a CameraPackage holding the given index, name and key, with 0 as its last
        // argument.
        return new CameraPackage(idx, name, key, 0);
    }

    @Override
    public List<Pack> getPacksOfType(int category, Comparator<Pack> sortComparator) {
        // Ids with no registered pack are skipped, and packs whose isDownloading is true are left
        // out; getSubPacks keeps exactly those instead.
        List<Pack> result = new ArrayList<Pack>();
        int[] packIds = getCategoryIds(category);
        for (int pid : packIds) {
        	Pack pack = getPack(pid);
            if (pack != null && !pack.isDownloading()) {
                result.add(pack);
            }
        }

        // With a null comparator the packs stay in the order of the category's id array.
        if (sortComparator != null) {
            Collections.sort(result, sortComparator);
        }

        return result;
    }

    @Override
    public Vector<Pack> getPacksByIdList(List<Integer> list) {
        return getPacksSorted(list, null);
    }

    /**
     * Unlike getPacksOfType, nothing is filtered: each id adds whatever getPack returns, including
     * null for an id that was never registered, so the result has one entry per input id.
     */
    public Vector<Pack> getPacksSorted(List<Integer> list, Comparator<Pack> comparator) {
        final Vector<Pack> result = new Vector<Pack>();
        for (Integer packId : list) {
            result.addElement(getPack(packId));
        }

        if (comparator != null) {
            Collections.sort(result, comparator);
        }

        return result;
    }

    @Override
    public Vector<Pack> getSortedPacksByIds(int[] ids, Comparator<Pack> comparator) {
        final Vector<Pack> result = new Vector<Pack>();
        for (int id : ids) {
            result.addElement(getPack(id));
        }

        if (comparator != null) {
            Collections.sort(result, comparator);
        }
        
        return result;
    }

    @Override
    public Vector<Integer> getAvailableIds(int[] ids, boolean all) {
        return new Vector<Integer>();
    }

    /**
     * Only the first registration of an id counts; later calls with the same id leave the existing
     * pack unchanged.
     */
    @Override
    protected void addPack(int packId, String packName, String defaultName, boolean active, boolean updatable) {
            if (!packsById.containsKey(packId)) {
                Pack p = createPack(packId, packName, defaultName);
                // The active flag only ever clears updatable, and the updatable flag only ever
                // sets installed; with both false, as addPackShort passes for every default pack,
                // the pack gets setUpdatable(false) and installed is left as created.
                if (!active) {
                	p.setUpdatable(false);
                }
                if (updatable) {
                	p.setInstalled(true);
                }

                packsById.put(packId, p);
            }
    }

    @Override
    protected void addPackShort(int packId, String packName, boolean isPaid) {
        // The name is used for both the pack name and the default name, and isPaid goes in as the
        // active flag.
        addPack(packId, packName, packName, isPaid, false);
    }

    @Override
    protected void addDefaultNames() {
        super.addDefaultNames();
    }

    @Override
    public String getPackFileName(int packId) {
        // The first category that contains the id decides the title, checked in the order 8, 4, 5;
        // an id in none of them gets an empty string.
        if (checkPackState(packId, 8)) {
            return SectionSource.fontsTitle;
        } else if (checkPackState(packId, 4)) {
            return SectionSource.stickersTitle;
        } else if (checkPackState(packId, 5)) {
            return SectionSource.texturesTitle;
        }
        return "";
    }

    @Override
    public int getPackVersion(int packId) {
        return 0;
    }

    @Override
    public String getPackName(int packId) {
        // Ids 1 to 5 get fixed display names; any other id, such as -55, falls through to the
        // inherited naming.
        switch (packId) {
            case 1:
                return "Filters Pack G1";
            case 2:
                return "Filters Pack C1";
            case 3:
                return "Filters Pack C2";
            case 4:
                return "Filters Pack S1";
            case 5:
                return "Black & White";
            default:
                return super.getPackName(packId);
        }
    }

    @Override
    public Uri getPackUri(int packId) {
        // Prefixing the android_asset file URI makes the thumbnail path resolve inside the app's
        // bundled assets.
        return Uri.parse("file:///android_asset/" + getPackThumbPath(packId));
    }

    @Override
    public String getPackThumbPath(int packId) {
        Pack pack = getPack(packId);
        if (pack != null) {
            // A registered pack maps to packages/ plus its name plus .jpg; an unknown id gets the
            // packages/ps_pro.jpg image.
            return "packages/" + pack.getName() + ".jpg";
        }

        return "packages/ps_pro.jpg";
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean isPackPremium(int packId) {
        return true;
    }

    @Override
    public void updatePack(Pack pack) {
        ServiceLocator.getItemRepository().updatePack(pack);
    }

    @Override
    public List<Pack> getSubPacks(int packId) {
        List<Pack> result = new ArrayList<Pack>();
        // The pack id itself is used as the category number for the lookup.
        int[] packIds = getCategoryIds(packId);
        for (int pid : packIds) {
        	Pack pack = getPack(pid);
            if (pack != null && pack.isDownloading()) {
                result.add(pack);
            }
        }

        return result;
    }

    @Override
    public int[] getPackChildIds(int packId) {
        return new int[0];
    }

    @Override
    public List<Pack> getPackList(int category) {
        List<Pack> result = new ArrayList<Pack>();
        int[] packIds = getCategoryIds(category);
        for (int pid : packIds) {
        	Pack pack = getPack(pid);
            if (pack != null) {
                result.add(pack);
            }
        }

        return result;
    }

    @Override
    public boolean checkPackState(int packId, int category) {
        int[] packIds = getCategoryIds(category);
        for (int pid : packIds) {
            if (pid == packId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String[] getPackNames(Resources resources) {
        return new String[0];
    }

    @Override
    public String[] getPackStickerNames(int packId) {
        Pack pack = getPack(packId);
        if (pack == null) {
            return new String[0];
        }

        // The pack's data must be a ChunkInfo, or the cast throws; unknown ids get an empty array
        // instead.
        ChunkInfo info = (ChunkInfo) pack.getData();
        return info.names;
    }

    @Override
    public int[] getPackItemIds(int packId) {
        Pack pack = getPack(packId);
        if (pack == null) {
            return new int[0];
        }

        ChunkInfo info = (ChunkInfo) pack.getData();
        return info.sizes;
    }

    @Override
    public ByteSink getPackLoader(int packId) {
        return getPackInfo(packId);
    }

    /**
     * Ids below 157 get null, so getPackLoader also returns null for them; higher ids get a new
     * cipher built from the id.
     */
    public ByteXorCipher getPackInfo(int packId) {
        if (packId >= 157) {
            return new ByteXorCipher(packId);
        }

        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void registerDefaultPacks() {
        super.registerDefaultPacks();
        // The packs must be in packsById before the task below starts, because it only updates
        // packs it finds there. For example, addPackShort(4, "filters_s1", false) becomes
        // addPack(4, "filters_s1", "filters_s1", false, false), which stores a CameraPackage with
        // updatable cleared.
        addPackShort(-55, "filterbundle1", false);
        addPackShort(4, "filters_s1", false);
        addPackShort(1, "gradients_filters1", false);
        addPackShort(2, "curves_filters1", false);
        addPackShort(3, "curves_filters2", false);
        addPackShort(5, "bw_filters", false);

        // The sync runs on the shared executor, so registerDefaultPacks returns before the flags
        // are updated, and the task reads and writes packsById and defaultNames from that other
        // thread.
        ServiceLocator.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // sync installed/updatable state with the stored packs
                for (Pack pack : ServiceLocator.getItemRepository().getPacks()) {
                	// Stored packs are matched to ours by the value of getSize(), used as the key
                	// into packsById; a stored pack with no match is ignored.
                	Pack ourPack = packsById.get(pack.getSize());
                    if (ourPack != null) {
                        ourPack.setInstalled(pack.isDownloading());
                        boolean isUpdatable =  pack.isEnabled();
                        ourPack.setUpdatable(isUpdatable);
                        if (!isUpdatable) {
                        	// A pack that is not enabled also loses its name from defaultNames.
                        	defaultNames.remove(ourPack.getName());
                        }
                    }
                }
            }
        });
    }

    /**
     * Counts every registered pack whose isEnabled is false; with no packs the result is 0.
     */
    public int countUnpaid() {
        int result = 0;
        Collection<Pack> packs = packsById.values();
        for (Pack pack : packs) {
            if (!pack.isEnabled()) {
                result++;
            }
        }

        return result;
    }

    @Override
    public int[] getAllPackIds() {
        return new int[0];
    }

    @Override
    public boolean isPackInstalled(int packId) {
        return false;
    }

    @Override
    public int[] getCategoryIds(int category) {
        return super.getCategoryIds(category);
    }
}
