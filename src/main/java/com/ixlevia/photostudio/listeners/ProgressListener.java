/*
 * Receives start and stop of loading and switches enabled state, progress display and alignment
 * item.
 */
package com.ixlevia.photostudio.listeners;

public interface ProgressListener {
    void onStartLoading();
    void onStopLoading();

    void updateAlignmentItem(boolean is);
    void setEnabled(boolean is);
    void setProgressShown(boolean is);
}
