/*
 * Defines the callbacks a panel of controls answers to: hide, show2, enable state, item selection,
 * reset and apply.
 */
package com.ixlevia.cameraplus.visual.components;

public interface ControlsListener {
    void hide();

    void show2();

    void setEnabledState(boolean aEnabledState);

    /**
     * Handles item selection
     */
    void onItemSelected(String label, int itemMode);

    void reset();

    void apply();
}
