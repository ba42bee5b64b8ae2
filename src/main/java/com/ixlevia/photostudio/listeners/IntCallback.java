/*
 * Callback that receives the int of the item that was selected.
 */
package com.ixlevia.photostudio.listeners;

public interface IntCallback {
    void onItemSelected(int item);
}
