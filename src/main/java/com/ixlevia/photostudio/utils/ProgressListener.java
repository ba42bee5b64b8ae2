/*
 * Declares a callback that receives a progress value for an item id.
 */
package com.ixlevia.photostudio.utils;

public interface ProgressListener {

    void onProgress(int id, int progress);
    
}
