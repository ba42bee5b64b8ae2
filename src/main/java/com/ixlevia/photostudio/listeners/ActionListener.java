/*
 * A single no-argument callback, fired when an action happens.
 */
package com.ixlevia.photostudio.listeners;

public interface ActionListener {
    void onAction();
}
