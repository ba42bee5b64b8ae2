/*
 * A single no-argument callback, fired when something is triggered.
 */
package com.ixlevia.photostudio.listeners;

public interface VoidListener {
    void onTriggered();
}
