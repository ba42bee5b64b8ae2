/*
 * Model of one downloadable camera pack, keeping every attribute in a string-keyed Hashtable. The
 * constructor stores the id, preview URL, category and SKU name. A new pack starts not installed,
 * locked, with zero received bytes. The getters read these entries back under their own names:
 * getSize returns the id, getCount the SIZE entry, isDownloading the INSTALLED flag and isEnabled
 * the LOCKED flag. Pack details are parsed once on demand, and parsing overwrites the SIZE entry.
 */
package com.ixlevia.cameraplus.packages;

import com.ixlevia.cameraplus.utils.PackDescriptorParser;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.utils.packs.ChunkInfo;

import java.util.Hashtable;

public class CameraPackage extends Pack<ChunkInfo> {

    private final String idKey = "ID";
    private final String urlKey = "URL";
    private final String sizeKey = "SIZE";
    private final String installedKey = "INSTALLED";
    private final String lockedKey = "LOCKED";
    private final String skuKey = "SKU";
    private final String receivedBytesKey = "RECEIVED_BYTES";
    private final String uninstallInProgressKey = "UNINSTALL_IN_PROGRESS";
    private final String wasInstalledKey = "WAS_INSTALLED";

    private ChunkInfo details;
    private Hashtable<String, Object> values;

    public CameraPackage(int id, String preview, String name, int category) {

        values = new Hashtable<String, Object>();
        values.put(urlKey, preview);
        // The category is stored under the SIZE key, and getCount reads it back from there.
        values.put(sizeKey, category);
        values.put(installedKey, false);
        values.put(lockedKey, true);
        values.put(skuKey, name);
        values.put(idKey, id);
        values.put(receivedBytesKey, 0);
        values.put(uninstallInProgressKey, false);
        values.put(wasInstalledKey, false);
    }

    public ChunkInfo loadDetails() {

        if (details == null) {
            // Parsed at most once per instance. setSize then replaces the SIZE entry with the
            // descriptor's index, which getOrder uses as its denominator.
            details = new PackDescriptorParser().parsePackDescriptor(this);
            setSize(details.index);
        }
        return details;
    }

    @Override
    public void setProgress(int progress) {
        values.put(receivedBytesKey, progress);
    }

    @Override
    public void setInstalled(boolean installed) {
        values.put(installedKey, installed);
    }

    @Override
    public int getReceivedBytes() {
        if (values.containsKey(receivedBytesKey)) {
            return (Integer) values.get(receivedBytesKey);
        } else {
            return 0;
        }
    }

    public void setSize(int size) {
        values.put(sizeKey, size);
    }

    @Override
    public void setUninstalling(boolean uninstalling) {
        values.put(uninstallInProgressKey, uninstalling);
    }

    @Override
    public int getSize() {
        // Returns the value stored under ID. CameraPackageDatabase uses it as the pack_id key.
        return (Integer) values.get(idKey);
    }

    @Override
    public void setUpdatable(boolean updatable) {
        // setUpdatable writes the LOCKED flag, which isEnabled returns.
        values.put(lockedKey, updatable);
    }

    @Override
    public String getName() {
        return (String) values.get(skuKey);
    }

    @Override
    public String getDescription() {
        return ServiceLocator.getStoreRegistry().getPackDescription(ServiceLocator.getContext().getResources(), getSize());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CameraPackage) {
            CameraPackage pack = (CameraPackage) o;
            // Packs are equal when their SKU names match, whatever their ids. This pack's name
            // must be non-null.
            return getName().equals(pack.getName());
        }

        return false;
    }

    @Override
    public String getPreviewUrl() {
        return (String) values.get(urlKey);
    }

    @Override
    public int getCount() {
        return (Integer) values.get(sizeKey);
    }

    @Override
    public boolean isDownloading() {
        return (Boolean) values.get(installedKey);
    }

    @Override
    public boolean isUninstalling() {
        return (Boolean) values.get(uninstallInProgressKey);
    }

    @Override
    public boolean isEnabled() {
        return (Boolean) values.get(lockedKey);
    }

    @Override
    public int getOrder() {
        // Progress as a whole percentage: 512 received bytes of 2048 gives 25. A zero count
        // returns 0 instead of dividing by zero.
        return (getCount() == 0) ? 0 : 100 * getReceivedBytes() / getCount();
    }

    @Override
    public ChunkInfo getData() {
        return loadDetails();
    }

}
