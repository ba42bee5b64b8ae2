/*
 * Exposes a text label through one getter that implementing types supply.
 */
package com.ixlevia.photostudio.utils;

public interface Labeled {
    String getLabel();
}
