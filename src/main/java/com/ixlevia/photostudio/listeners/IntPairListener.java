/*
 * Callback that receives two int values that changed together.
 */
package com.ixlevia.photostudio.listeners;

public interface IntPairListener {
    void onPairChanged(int a, int b);
}
