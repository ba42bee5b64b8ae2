/*
 * Contract for an item that tracks a pack: it takes progress and state updates and exposes its
 * pack and options.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.data.Pack;

public interface PackItemView {
    void setProgress(int p);

    void setUninstallingState(boolean uninstalled);

    void setDownloadingState(boolean downloaded);

    int getOptions();

    Pack getPack();

    void invalidate();
}
