/*
 * Draws a thin two-tone grid over a rectangle, keeping all grid geometry and the visibility flag
 * in static fields shared by every instance. Callers set the rectangle through updateGridBounds,
 * which derives near-square cells, and onDraw draws a line for each column and row, then the right
 * and bottom edges. The DISPLAY_GRID value picks the mode: 2 shows the grid from load, 1 lets
 * showGrid and hideGrid toggle it, and any other value leaves it hidden.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevia.photostudio.app.ServiceLocator;

public class GridPainter extends View {
    public static float gridLeft, gridTop, gridRight, gridBottom;
    public static float gridWidth, gridHeight;
    public static float cellWidth, cellHeight;
    private static float cellSize;
    private static int columnCount, rowCount;
    public static boolean gridVisible;
    private static int displayOption;
    private static Paint gridPaint = new Paint();
    
    static {
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
    }
    
    /**
     * The view that showGrid and hideGrid invalidate; it is assigned from outside this class, and
     * while it is null those calls only change the flag.
     */
    public static GridPainter activeInstance;
    
    public GridPainter(Context context) {
        super(context);
        loadDisplayOption();
    }

    public GridPainter(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDisplayOption();
    }
    
    public static void loadDisplayOption() {
        displayOption = ServiceLocator.getResourceLoader().getIntOrZero("DISPLAY_GRID");
        // Mode 1 starts hidden until showGrid is called; setDisplayOption does not touch this
        // flag.
        gridVisible = displayOption == 2;
    }
    
    public static void updateGridBounds(float left, float top, float right, float bottom) {
        gridLeft = left;
        gridTop = top;
        gridRight = right;
        gridBottom = bottom;
        gridWidth = gridRight - gridLeft;
        gridHeight = gridBottom - gridTop;
        cellWidth = gridWidth / 7;
        cellHeight = gridHeight / 7;
        // A seventh of the shorter side sets a square cell, and each side then holds as many whole
        // squares as fit. Example: 710 by 350 gives cellSize 50, 14 columns and 7 rows, then cells
        // of 50.71 by 50, so the lines reach both edges.
        cellSize = cellWidth < cellHeight ? cellWidth : cellHeight;
        columnCount = (int) (gridWidth / cellSize);
        rowCount = (int) (gridHeight / cellSize);
        cellWidth = gridWidth / columnCount;
        cellHeight = gridHeight / rowCount;
    }
    
    public static void showGrid() {
        // Ignored unless the mode is 1, so the other modes keep their visibility.
        if (displayOption == 1) {
            gridVisible = true;
            if (activeInstance != null) {
                activeInstance.invalidate();
            }   
        }
    }
    
    public static void hideGrid() {
        if (displayOption == 1) {
            gridVisible = false;
            if (activeInstance != null) {
                activeInstance.invalidate();
            }
        }
    }
    
    public static int getDisplayOption() {
        return displayOption;
    }
    
    public static void setDisplayOption(int displayOption) {
        GridPainter.displayOption = displayOption;
    }

	public static void setGridBounds(RectF rectF) {

	}

    @Override
    protected void onDraw(Canvas canvas) {
        if (!gridVisible)
            return;
        
        float left = gridLeft;
        float top = gridTop;
        float right = gridRight;
        float bottom = gridBottom;

        // Each line is a black stroke plus a translucent white stroke one pixel to the right or
        // below, so it shows on dark and light content; index 0 draws the left and top edges.
        for (int i = 0; i < columnCount; ++i) {
            gridPaint.setColor(Color.BLACK);
            canvas.drawLine(left + cellWidth * i, top, left + cellWidth * i, bottom, gridPaint);
            gridPaint.setARGB(150, 255, 255, 255);
            canvas.drawLine(left + cellWidth * i + 1, top, left + cellWidth * i + 1, bottom, gridPaint);
        }
        
        for (int i = 0; i < rowCount; ++i) {
            gridPaint.setColor(Color.BLACK);
            canvas.drawLine(left, top + cellHeight * i, right, top + cellHeight * i, gridPaint);
            gridPaint.setARGB(150, 255, 255, 255);
            canvas.drawLine(left, top + cellHeight * i + 1, right, top + cellHeight * i + 1, gridPaint);
        }
        
        // The loops stop before the far edges, so those edges are drawn here, with the white
        // strokes one pixel inward to stay inside the rectangle.
        gridPaint.setColor(Color.BLACK); // right and bottom lines
        canvas.drawLine(right, top, right, bottom, gridPaint);
        canvas.drawLine(left, bottom, right, bottom, gridPaint);
        gridPaint.setARGB(150, 255, 255, 255);
        canvas.drawLine(right - 1, top, right - 1, bottom, gridPaint);
        canvas.drawLine(left, bottom - 1, right, bottom - 1, gridPaint);
    }
}
