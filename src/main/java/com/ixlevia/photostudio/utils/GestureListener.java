/*
 * Callback contract for gestures on a HistoryElement: a move and a rotate, each with x and y, and
 * a combined transform that also carries an angle and a scale.
 */
package com.ixlevia.photostudio.utils;

public interface GestureListener
{
    public void onMove(CollageHistory.HistoryElement HistoryElement, float x,
            float y);

    public void onRotate(CollageHistory.HistoryElement HistoryElement, float x,
            float y);

    public void onTransform(CollageHistory.HistoryElement HistoryElement, float x, float y, float angle,
            float scale);
}
