/*
 * Subclasses StickerColorGenerator without adding or overriding anything, inheriting all its
 * behavior.
 */
package com.ixlevia.photostudio.utils;

public class PlaceholderHelper extends StickerColorGenerator {
}
