/*
 * Holder for a file count, a current index, and the name and size of each file.
 */
package com.ixlevia.photostudio.utils.packs;

public class ChunkInfo {
    public int count;
    public int index;
    public String[] names;
    public int[] sizes;
}
