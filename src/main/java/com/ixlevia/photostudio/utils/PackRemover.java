/*
 * Uninstalls a pack on a background thread and reports progress to a StateListener. run merges the
 * pack into the store registry and lets the PackContentHandler remove its content, release its
 * resources and prepare removal. It then deletes the files in the pack's data directory and the
 * directory itself, reporting 1, 3, 7 and 10, then up to 100.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Pack;
import com.ixlevia.photostudio.listeners.StateListener;

import java.io.File;

public class PackRemover implements Runnable {
    private StateListener progressListener;
    private Pack pack;

    private PackContentHandler handler;

    /**
     * Maps deleted files onto the range 10 to 100 with integer division, e.g. 4 files give 32, 55,
     * 77 and 100. It is only called inside the deletion loop, so filesCount is at least 1.
     */
    private int computeProgress(int filesCount, int filesRemoved) {
        return 10 + (90 * (filesRemoved) / (filesCount));
    }

    public PackRemover(Pack pack, StateListener listener1) {
        this.progressListener = listener1;
        this.pack = pack;
        handler = new PackContentHandler();
    }

    /**
     * Returns immediately, and all listener callbacks come from the new thread, not the caller's.
     */
    public void start() {
        (new Thread(this)).start();
    }

    /**
     * Must be called before start for the replacement handler to take effect.
     */
    public void setHandler(PackContentHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            if (progressListener != null) {
                progressListener.onReset();
            }

            ServiceLocator.getStoreRegistry().mergePack(pack);

            if (progressListener != null) {
                progressListener.onStateChanged(1);
            }

            handler.removePack(pack.getSize());

            if (progressListener != null) {
                progressListener.onStateChanged(3);
            }

            handler.releaseResources(pack);

            if (progressListener != null) {
                progressListener.onStateChanged(7);
            }

            handler.prepareRemoval(pack);
            if (progressListener != null) {
                progressListener.onStateChanged(10);
            }

            String dir = FileIOTools.getDataDir(ServiceLocator.getContext()) + File.separator + pack.getName() + File.separator;

            File fd = new File(dir);
            int j = 1;
            File[] fl = fd.listFiles();

            // listFiles returns null when the directory is missing or unreadable; the loop then
            // throws and the catch skips to the final report. Per-file delete results are not
            // checked, and File.delete removes the directory only once it is empty.
            for (File f : fl) {
                f.delete();
                if (progressListener != null) {
                    progressListener.onStateChanged(computeProgress(fl.length, j));
                }
                j++;
            }

            fd.delete();

        } catch (Exception e) {
        	if (EffectConstants.enabled) {
        		e.printStackTrace();

        		System.out.println("::::Error: " + e);
        	}
        }

        // The listener is cleared after the final report, so running the same instance again
        // reports nothing.
        if (progressListener != null) {
            progressListener.onStateChanged(100);
            progressListener.setActive(true);
            progressListener = null;
        }
    }

}
