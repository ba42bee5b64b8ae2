/*
 * Listener for a reset, an active-flag change, or a new int state.
 */
package com.ixlevia.photostudio.listeners;

public interface StateListener {
    void onReset();
    void setActive(boolean active);
    void onStateChanged(int state);
}
