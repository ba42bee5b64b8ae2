/*
 * Pack item with no view: it looks up its pack in the store registry by id at construction, keeps
 * an options value that defaults to 0, and ignores every progress, state and invalidate call.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;

public class DefaultPackItem implements PackItemView {
    private Pack pack;
    /**
     * Returned unchanged by getOptions.
     */
    private int options;

    public DefaultPackItem(int packId) {
        this(packId, 0);
    }

    public DefaultPackItem(int packId, int options) {
        pack = ServiceLocator.getStoreRegistry().getPack(packId);
        this.options = options;
    }

    @Override
    public void setProgress(int p) {
    }

    @Override
    public void setUninstallingState(boolean uninstalled) {
    }

    @Override
    public void setDownloadingState(boolean downloaded) {
    }

    @Override
    public int getOptions() {
        return options;
    }

    @Override
    public Pack getPack() {
        return pack;
    }

    @Override
    public void invalidate() {
    }
}
