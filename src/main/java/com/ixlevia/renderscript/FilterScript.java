/*
 * Turns camera YUV bytes into an RGBA viewport image on the CPU. Callers set the geometry, layout
 * flags, input, tables and padding allocation first; binding the output runs process, which copies
 * the input out, measures the padding once and hands off to render. Every method holds the
 * object's lock, so no setter can change state in the middle of a render.
 */
package com.ixlevia.renderscript;

import android.renderscript.Allocation;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.Type;

/**
 * The preview kernel of ImageProcessor, done on the CPU (its compiled RenderScript is not in the
 * tree). For every cell of the output (viewport) allocation the inverse transform, mirrored when
 * asked, gives an input pixel; its Y, U and V samples are read from the camera buffer (a Y plane of
 * yRowStride bytes per row, then after planeSize + padding bytes either interleaved V/U rows or,
 * with separated planes, a V plane and a U plane of half stride), converted to RGBA with the
 * full-range BT.601 formulas and, when tables are used, looked up in the red, green and blue
 * tables. Pixels that map outside the input are black. Nothing is drawn while processing is
 * disabled.
 */
public class FilterScript {
    /**
     * Maps a viewport cell (column, row, 1) to input coordinates; it is the identity until
     * setTransform replaces it.
     */
    private Matrix3f transform = new Matrix3f();
    private int width;
    private int height;
    private int yRowStride;
    private int planeSize;
    /**
     * -1 means the padding has not been measured; process measures it once, and render treats any
     * negative value as zero.
     */
    private int padding = -1;
    private boolean separatedPlanes;
    private boolean processingEnabled;
    private boolean mirrored;
    private boolean useTables;

    private Allocation transformAllocation;
    private Allocation viewportAllocation;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private Allocation paddingAllocation;
    private Allocation redTable;
    private Allocation greenTable;
    private Allocation blueTable;

    private byte[] inputBytes;
    private byte[] outputBytes;
    private final int[] red = new int[256];
    private final int[] green = new int[256];
    private final int[] blue = new int[256];

    public FilterScript(RenderScript renderScript) {
    }

    public synchronized void setTransform(Matrix3f transform) {
        this.transform = transform;
    }

    public synchronized void setWidth(int width) {
        this.width = width;
    }

    public synchronized void setHeight(int height) {
        this.height = height;
    }

    public synchronized void setYRowStride(int yRowStride) {
        this.yRowStride = yRowStride;
    }

    public synchronized void setPlaneSize(int planeSize) {
        this.planeSize = planeSize;
    }

    public synchronized void setPadding(int padding) {
        this.padding = padding;
    }

    public synchronized void setSeparatedPlanes(boolean separatedPlanes) {
        this.separatedPlanes = separatedPlanes;
    }

    public synchronized void setProcessingEnabled(boolean processingEnabled) {
        this.processingEnabled = processingEnabled;
    }

    public synchronized void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public synchronized void setUseTables(boolean useTables) {
        this.useTables = useTables;
    }

    public synchronized void setTransformAllocation(Allocation transformAllocation) {
        this.transformAllocation = transformAllocation;
    }

    public synchronized void setViewportAllocation(Allocation viewportAllocation) {
        this.viewportAllocation = viewportAllocation;
    }

    public synchronized void setInputAllocation(Allocation inputAllocation) {
        this.inputAllocation = inputAllocation;
    }

    /**
     * Binds the output and runs the kernel over it for the current input.
     */
    public synchronized void setOutputAllocation(Allocation outputAllocation) {
        this.outputAllocation = outputAllocation;
        // This runs at once, so the input, geometry and tables must already be set, or this frame
        // uses the older or default values.
        process();
    }

    public synchronized void setPaddingAllocation(Allocation paddingAllocation) {
        this.paddingAllocation = paddingAllocation;
    }

    public synchronized void setRedTable(Allocation table) {
        redTable = table;
    }

    public synchronized void setGreenTable(Allocation table) {
        greenTable = table;
    }

    public synchronized void setBlueTable(Allocation table) {
        blueTable = table;
    }

    /**
     * While the padding is unknown and a padding allocation is bound, measures it (the bytes of
     * the input buffer left over between the Y plane and the chroma samples) and writes it there.
     * Then renders the input into the output when both are bound.
     */
    public synchronized void process() {
        if (inputAllocation == null) {
            return;
        }
        int size = inputAllocation.getBytesSize();
        if (inputBytes == null || inputBytes.length != size) {
            inputBytes = new byte[size];
        }
        inputAllocation.copyTo(inputBytes);

        // A row stride of zero or less falls back to width, meaning rows are packed with no extra
        // bytes.
        int stride = yRowStride > 0 ? yRowStride : width;
        if (padding < 0 && paddingAllocation != null) {
            // There is one stride-wide chroma row per two luma rows: with stride 640, height 480
            // and planeSize 307200, a 462848-byte buffer gives chromaSize 153600 and padding 2048,
            // and a shorter buffer gives 0.
            int chromaSize = stride * ((height + 1) / 2);
            padding = Math.max(0, size - planeSize - chromaSize);
            paddingAllocation.copyFrom(new int[] {padding});
        }

        if (outputAllocation != null && processingEnabled) {
            render(stride);
        }
    }

    private void render(int stride) {
        Type outType = outputAllocation.getType();
        int outWidth = outType.getX();
        int outHeight = outType.getY();
        // Four bytes (R, G, B, A) per cell; the array is reused while the output size stays the
        // same.
        if (outputBytes == null || outputBytes.length != outWidth * outHeight * 4) {
            outputBytes = new byte[outWidth * outHeight * 4];
        }
        // Lookup needs all three tables; if any one is missing, the converted colours are written
        // unchanged even when useTables is set.
        boolean lookup = useTables && redTable != null && greenTable != null && blueTable != null;
        if (lookup) {
            redTable.copyTo(red);
            greenTable.copyTo(green);
            blueTable.copyTo(blue);
        }

        // Chroma starts after the Y plane and the measured padding; halfStride and chromaPlane
        // give the row width and byte size of each separated plane.
        int chromaStart = planeSize + Math.max(0, padding);
        int halfStride = stride / 2;
        int chromaPlane = halfStride * ((height + 1) / 2);
        for (int vy = 0; vy < outHeight; vy++) {
            for (int vx = 0; vx < outWidth; vx++) {
                // Matrix3f is column-major: get(column, row)
                float w = transform.get(0, 2) * vx + transform.get(1, 2) * vy + transform.get(2, 2);
                float fx = transform.get(0, 0) * vx + transform.get(1, 0) * vy + transform.get(2, 0);
                float fy = transform.get(0, 1) * vx + transform.get(1, 1) * vy + transform.get(2, 1);
                // Skipping the divide when w is 0 avoids dividing by zero and leaves the
                // coordinates undivided; when w is 1 the divide would change nothing.
                if (w != 0 && w != 1) {
                    fx /= w;
                    fy /= w;
                }
                int x = (int) fx;
                int y = (int) fy;
                // Mirroring flips the column after the transform, so x 0 becomes width - 1.
                if (mirrored) {
                    x = width - 1 - x;
                }

                int r = 0;
                int g = 0;
                int b = 0;
                int yIndex = y * stride + x;
                // Coordinates outside the frame, and Y indexes past the buffer, leave the pixel
                // black.
                if (x >= 0 && y >= 0 && x < width && y < height && yIndex < inputBytes.length) {
                    int luma = inputBytes[yIndex] & 0xff;
                    int vIndex;
                    int uIndex;
                    if (separatedPlanes) {
                        // In the separated layout there is one V sample per 2x2 block, and the U
                        // plane follows directly after the V plane.
                        vIndex = chromaStart + (y >> 1) * halfStride + (x >> 1);
                        uIndex = vIndex + chromaPlane;
                    } else {
                        // In the interleaved layout each chroma row has stride bytes of V, U
                        // pairs, so the even column x & ~1 holds V and the next byte holds U.
                        vIndex = chromaStart + (y >> 1) * stride + (x & ~1);
                        uIndex = vIndex + 1;
                    }
                    // U never comes before V, so this single check keeps both reads in range; past
                    // the buffer both chroma terms are 0, giving grey from luma alone.
                    int v = uIndex < inputBytes.length ? (inputBytes[vIndex] & 0xff) - 128 : 0;
                    int u = uIndex < inputBytes.length ? (inputBytes[uIndex] & 0xff) - 128 : 0;
                    // With luma 100, v 20 and u -10: r = 100 + 28 = 128, g = 100 - (2780 >> 8) =
                    // 90, and b = 100 + (-4540 >> 8) = 82, because the shift rounds negative
                    // values down.
                    r = clamp(luma + ((359 * v) >> 8));
                    g = clamp(luma - ((88 * u + 183 * v) >> 8));
                    b = clamp(luma + ((454 * u) >> 8));
                    if (lookup) {
                        // Values are clamped to 0..255, so they always index inside the 256-entry
                        // tables.
                        r = red[r];
                        g = green[g];
                        b = blue[b];
                    }
                }

                int o = (vy * outWidth + vx) * 4;
                outputBytes[o] = (byte) r;
                outputBytes[o + 1] = (byte) g;
                outputBytes[o + 2] = (byte) b;
                outputBytes[o + 3] = (byte) 0xff;
            }
        }
        outputAllocation.copyFrom(outputBytes);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * Unbinds every allocation; they belong to ImageProcessor and the filters.
     */
    public synchronized void destroy() {
        transformAllocation = null;
        viewportAllocation = null;
        inputAllocation = null;
        outputAllocation = null;
        paddingAllocation = null;
        redTable = null;
        greenTable = null;
        blueTable = null;
        // Dropping the arrays makes the next process allocate them again at the current sizes; the
        // measured padding is kept.
        inputBytes = null;
        outputBytes = null;
    }
}
