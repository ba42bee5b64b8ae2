/*
 * Callback reporting that the file at the given index is done.
 */
package com.ixlevia.photostudio.utils.packs;

public interface ChunkCompleteListener {
    void onFileDone(int index);
}
