/*
 * Callback that receives a new int index after it changes.
 */
package com.ixlevia.photostudio.listeners;

public interface IndexListener {
    void onIndexChanged(int index);
}
