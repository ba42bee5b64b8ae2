/*
 * Callback that receives a single int value after it changes.
 */
package com.ixlevia.photostudio.listeners;

public interface IntListener {
    void onValueChanged(int value);
}
