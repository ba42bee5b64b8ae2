/*
 * Holds only the BgType enum, which chooses between a coloured and a textured background.
 */
package com.ixlevia.photostudio.data;

public class MagicTemplate {
    public enum BgType {
        COLORED,
        TEXTURED
    }
}
