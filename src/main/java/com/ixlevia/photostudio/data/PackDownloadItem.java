/*
 * Wraps a Pack so it can be passed where a PackItemView is expected without a real view. It
 * records progress and the downloading flag, reports no option bits, and ignores redraw and
 * uninstalling calls.
 */
package com.ixlevia.photostudio.data;

import com.ixlevia.photostudio.visual.components.PackItemView;

public class PackDownloadItem implements PackItemView {
    private Pack pack;
    private int progress;
    private boolean downloading;

    public PackDownloadItem(Pack pack) {
        this.pack = pack;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int getOptions() {
        return 0x0;
    }

    @Override
    public void invalidate() {
        // для реализации интерфейса
    }

    @Override
    public void setDownloadingState(boolean state) {
        downloading = state;
    }

    @Override
    public void setUninstallingState(boolean state) {
        // для реализации интерфейса
    }

    @Override
    public Pack getPack() {
        return pack;
    }
}
