/*
 * Declares, with no implementation here, the calls a caller can make on an editing panel: undo,
 * reset, save and apply actions, state queries, and setters for zoom, scale, rotation, opacity,
 * brush size and colour index. Implementations decide what each call does and in what order calls
 * are allowed.
 */
package com.ixlevia.cameraplus.visual;

import com.ixlevia.cameraplus.visual.components.CameraController;

/**
 * getPanelView is the only method that returns another component; every other member takes or
 * returns primitives or nothing.
 */
public interface PhotoEditorControls {

    CameraController getPanelView();

    void undo();

    boolean isReady();

    void finish2();

    void reset2();

    void dismiss();

    void showGrid();

    void hideGrid();

    boolean isShowing();

    boolean isEnabled();

    boolean isEditing();

    boolean hasChanges();

    boolean isLocked();

    void setLocked(boolean lock);

    int getMode();

    void refresh();

    void setZoomLevel(int level);

    void setScale(int scale);

    void setRotation(int rotation);

    void setOpacity(int opacity);


    void resetZoom();

    void save();

    void apply();

    void close();

    void clearSelection();

    void selectItem(int id);

    int getCurrentIndex();

    void scrollTo(int index, int offset);

    void setBrushSize(int size);

    void setVisible(boolean visibility);

    void setColorIndex(int index);

    int getColorIndex();

    int getStrokeWidth();

    int getCount();

    void setFocusIndicatorVisible(boolean visible);

    void setZoomIndicator(int level);

    boolean isSelectionEmpty();
}
