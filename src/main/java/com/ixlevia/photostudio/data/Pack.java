/*
 * Abstract description of a downloadable pack: subclasses supply its name, size, preview URL,
 * order and a payload of type D, and keep its download, install, update and uninstall state
 * through the setters.
 */
package com.ixlevia.photostudio.data;

public abstract class Pack<D> {

    public abstract void setProgress(int progress);

    public abstract void setInstalled(boolean installed);

    public abstract int getReceivedBytes();

    public abstract void setUninstalling(boolean uninstalling);

    public abstract int getSize();

    public abstract void setUpdatable(boolean updatable);

    public abstract String getName();

    public abstract String getDescription();

    public abstract D getData();

    public abstract String getPreviewUrl();

    public abstract int getCount();

    public abstract boolean isDownloading();

    public abstract boolean isUninstalling();

    public abstract boolean isEnabled();

    public abstract int getOrder();

}
