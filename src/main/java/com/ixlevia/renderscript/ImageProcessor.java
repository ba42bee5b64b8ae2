/*
 * Runs camera frames through a RenderScript filter and sends the result to an output surface,
 * optionally copying it to a bitmap or blurring it. The constructor builds the allocations and
 * starts one handler thread. Parameter pushes and frame passes are both posted to that thread, so
 * they run one at a time in posting order. BufferListener drains queued buffers and performs one
 * frame pass per drain. Setters store a field and post pushParameters. release destroys the
 * viewport at once and the rest on the handler thread.
 */
package com.ixlevia.renderscript;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;
import android.util.Log;
import android.view.Surface;

import java.nio.IntBuffer;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ImageProcessor {
    private Allocation streamAllocation;
    /**
     * Volatile because the handler thread reads it in applyTransform without taking the object
     * lock that guards its replacement.
     */
    private volatile Allocation viewportAllocation;
    private Allocation paddingAllocation;
    private Allocation inputAllocation;
    private Allocation blurInput;
    private int yRowStride;
    private FilterScript gpuProcessor;
    private FrameTimer frameTimer = new FrameTimer();
    private Handler handler;
    private ScriptIntrinsicBlur blurScript;
    private Bitmap outputBitmap;
    /**
     * Negative means unknown: the next frame pass measures it with the script and stores the
     * result through setPadding.
     */
    private int padding = -1;
    private int viewportWidth;
    private int viewportHeight;

    private Matrix3f transformMatrix;
    private int lastResult;
    private boolean separatedPlanes;

    private AllocationProcessor allocationProcessor;

    public final BufferListener bufferListener;
    private ProcessCallback listener;
    private Surface secondarySurface;
    private Surface outputSurface;
    private boolean copyToBitmap;
    private boolean blurEnabled;
    private boolean legacyMode;
    private RenderScript renderScript;

    public ImageProcessor(final RenderScript renderScript, int outWidth, int outHeight, int viewportWidth, int viewportHeight,
                          boolean legacyMode, AllocationProcessor allocationProcessor) {
        Log.d(ImageProcessor.class.getSimpleName(), "create rnderscript, camera out size : " + outWidth + " " + outHeight);
        Log.d(ImageProcessor.class.getSimpleName(), "create rnderscript, viewport size : " + viewportWidth + " " + viewportHeight);
        Log.d(ImageProcessor.class.getSimpleName(), "legacy : " + legacyMode);

        this.renderScript = renderScript;
        this.legacyMode = legacyMode;
        // Every posted runnable, parameter pushes and frame passes alike, runs on this one thread,
        // so they never overlap each other.
        HandlerThread handlerThread = new HandlerThread("image processor");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());


        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;

        Type.Builder yuvYTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript));
        yuvYTypeBuilder.setX(outWidth);
        yuvYTypeBuilder.setY(outHeight);
        // Non-legacy input is a single-byte YUV buffer of the camera size, tagged with the format
        // code passed to setYuvFormat.
        yuvYTypeBuilder.setYuvFormat(35);

        Type.Builder rgbaTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        rgbaTypeBuilder.setX(outWidth);
        rgbaTypeBuilder.setY(outHeight);


        // Legacy mode receives RGBA frames instead, and pushParameters then keeps script
        // processing off.
        final Type inputType = legacyMode ?
                rgbaTypeBuilder.create() :
                yuvYTypeBuilder.create();

        // IO_INPUT lets a producer queue frames into this allocation; SCRIPT lets kernels read the
        // latest received one.
        inputAllocation = Allocation.createTyped(renderScript,
                inputType,
                Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        // Created before setAllocationProcessor below, which binds the processor's tables to this
        // script.
        gpuProcessor = new FilterScript(renderScript);

        initViewPort(renderScript, viewportWidth, viewportHeight);

        // Wraps the input allocation; its run method is the per-frame processing pass.
        bufferListener = new BufferListener(inputAllocation);

        setAllocationProcessor(allocationProcessor);

        // One 32-bit integer, written by the script when padding has to be measured and read back
        // in the frame pass.
        paddingAllocation = Allocation.createTyped(renderScript,
                new Type.Builder(
                        renderScript,
                        Element.I32(renderScript)).
                        setX(1).
                        create()
        );

        final Type.Builder blurTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        blurTypeBuilder.setX(outWidth);
        blurTypeBuilder.setY(outHeight);
        blurTypeBuilder.setMipmaps(false);
        blurTypeBuilder.setFaces(false);

        // Blur source: each blurred frame is first copied here from the viewport, and the
        // intrinsic writes its result back to the viewport.
        blurInput = Allocation.createTyped(renderScript,
                blurTypeBuilder.create(),
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT | Allocation.USAGE_SHARED);


        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blurScript.setRadius(5);
        blurScript.setInput(blurInput);

        gpuProcessor.setTransform(new Matrix3f());
    }

    private void destroyAllocation(Allocation allocation) {
        if (allocation != null) {
            allocation.destroy();
        }
    }

    /**
     * Detaches the surface from the previous viewport allocation first, then creates a new one at
     * the given size and attaches the current output surface, which may still be null.
     */
    private synchronized void initViewPort(final RenderScript renderScript, int viewportWidth, int viewportHeight) {
        Log.d(ImageProcessor.class.getSimpleName(), "initViewPortAllocations");

        if (viewportAllocation != null) {
            viewportAllocation.setSurface(null);
        }

        final Type.Builder viewportTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        viewportTypeBuilder.setX(viewportWidth);
        viewportTypeBuilder.setY(viewportHeight);
        viewportAllocation = Allocation.createTyped(renderScript,
                viewportTypeBuilder.create(),
                Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);
        viewportAllocation.setSurface(outputSurface);
        // The stream allocation reads the viewportWidth and viewportHeight fields rather than the
        // arguments, so callers store the new size in those fields first.
        initStreamAllocation();
    }

    private void initStreamAllocation() {
        Log.d(ImageProcessor.class.getSimpleName(), "initStubVideoAllocation");

        final Type.Builder streamTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
        streamTypeBuilder.setX(viewportWidth);
        streamTypeBuilder.setY(viewportHeight);
        streamAllocation = Allocation.createTyped(renderScript, streamTypeBuilder.create(), Allocation.USAGE_SCRIPT);
    }

    /**
     * Posts rather than sets directly so script globals change only on the handler thread, between
     * frame passes; the runnable reads fields when it runs, so several quick setter calls all push
     * the newest values.
     */
    public synchronized void pushParameters() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gpuProcessor == null) {
                    return;
                }
                gpuProcessor.setWidth(inputAllocation.getType().getX());
                gpuProcessor.setHeight(inputAllocation.getType().getY());
                gpuProcessor.setYRowStride(yRowStride);
                gpuProcessor.setSeparatedPlanes(separatedPlanes);
                // Plane size is row stride times input height; for example a stride of 1088 and a
                // height of 1080 give 1175040.
                gpuProcessor.setPlaneSize(yRowStride * inputAllocation.getType().getY());
                gpuProcessor.setPadding(padding);
                // Processing is on only when the bound processor reports enabled and the input is
                // not legacy RGBA.
                gpuProcessor.setProcessingEnabled(allocationProcessor.isEnabled() && !legacyMode);
            }
        });
    }

    public void setYRowStride(int yRowStride) {
        Log.d(ImageProcessor.class.getSimpleName(), "setYRowStride : " + yRowStride);
        this.yRowStride = yRowStride;
        pushParameters();
    }

    /**
     * Updates viewportWidth and viewportHeight, so a later setOutputSurface rebuilds at the new
     * size.
     */
    public synchronized void setViewPortSize(int width, int height) {
        Log.d(ImageProcessor.class.getSimpleName(), "setViewPortSize : " + width + " " + height);
        this.viewportWidth = width;
        this.viewportHeight = height;
        // Rebuilds at once, keeping the current output surface attached.
        initViewPort(renderScript, width, height);
    }

    public synchronized void setOutputBitmap(Bitmap bitmap) {
        Log.d(ImageProcessor.class.getSimpleName(), "setOutputSurfaceBitmap");

        // Any bitmap held before is recycled, so ownership of each passed bitmap moves here;
        // passing the one already held leaves a recycled bitmap that the copy step skips.
        if (outputBitmap != null && !outputBitmap.isRecycled()) {
            outputBitmap.recycle();
        }
        this.outputBitmap = bitmap;
    }

    public synchronized void applyTransform(final Matrix transform) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (transform == null || gpuProcessor == null) {
                    return;
                }

                // The script receives the inverse of the given matrix, not the matrix itself.
                final Matrix invertedTransform = new Matrix();
                transform.invert(invertedTransform);

                float[] transformValues = new float[9];
                invertedTransform.getValues(transformValues);
                transformMatrix = new Matrix3f(transformValues);
                // getValues fills the array row by row, while Matrix3f stores values column by
                // column, so the transpose keeps the same matrix.
                transformMatrix.transpose();
                gpuProcessor.setTransform(transformMatrix);

                if (viewportAllocation == null) {
                    return;
                }

                // Two 32-bit ints per viewport pixel, sized from the viewport allocation present
                // when this runs.
                Type.Builder builder = new Type.Builder(renderScript, Element.I32_2(renderScript));
                builder.setX(viewportAllocation.getType().getX());
                builder.setY(viewportAllocation.getType().getY());
                Allocation transformAllocation = Allocation.createTyped(renderScript,
                        builder.create(),
                        Allocation.USAGE_SCRIPT);

                gpuProcessor.setTransformAllocation(transformAllocation);
                pushParameters();
                gpuProcessor.setViewportAllocation(viewportAllocation);
            }
        });
    }

    public synchronized void setOutputSurface(Surface outputSurface) {
        Log.d(ImageProcessor.class.getSimpleName(), "setOutputSurface : " + outputSurface);
        this.outputSurface = outputSurface;
        // Attaching a surface means building a fresh viewport allocation at the stored size.
        initViewPort(renderScript, viewportWidth, viewportHeight);
    }

    public void setAllocationProcessor(AllocationProcessor allocationProcessor) {
        Log.d(ImageProcessor.class.getSimpleName(), "setProcessAllocation");
        // Binding happens before the field is stored, so a null processor throws here and leaves
        // the previous one in place.
        allocationProcessor.bindAllocations(gpuProcessor);
        this.allocationProcessor = allocationProcessor;
        pushParameters();
    }

    public void setListener(ProcessCallback listener) {
        this.listener = listener;
    }

    public void setBlurEnabled(boolean blurEnabled) {
        this.blurEnabled = blurEnabled;
    }

    synchronized public int getLastResult() {
        return lastResult;
    }

    public void setPadding(int padding) {
        Log.d(ImageProcessor.class.getSimpleName(), "setPadding : " + padding);
        // A negative value makes the next frame pass measure padding again.
        this.padding = padding;
        pushParameters();
    }

    public void setSeparatedPlanes(boolean separatedPlanes) {
        Log.d(ImageProcessor.class.getSimpleName(), "setSeparatedPlanes");
        this.separatedPlanes = separatedPlanes;
        pushParameters();
    }

    public synchronized void release() {
        Log.d(ImageProcessor.class.getSimpleName(), "clear");

        // Destroying and clearing the viewport first makes any later frame pass skip all output
        // work.
        destroyAllocation(viewportAllocation);
        viewportAllocation = null;

        handler.removeCallbacks(null);

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener = null;
                // Everything below runs only if a buffer was ever reported; the flag is set by
                // onBufferAvailable.
                if (!bufferListener.bufferAvailable) {
                    return;
                }
                // Taken under the same lock onBufferAvailable uses when it counts and posts.
                synchronized (bufferListener) {
                    bufferListener.allocation.setOnBufferAvailableListener(null);
                }

                handler.removeCallbacks(bufferListener);

                // Held so a frame pass locking the same object never sees half-destroyed
                // allocations; nulling allocation makes later passes return early.
                synchronized (ImageProcessor.this) {
                    bufferListener.allocation.destroy();
                    bufferListener.allocation = null;
                    destroyAllocation(viewportAllocation);
                    destroyAllocation(streamAllocation);
                    destroyAllocation(blurInput);
                    destroyAllocation(paddingAllocation);
                    viewportAllocation = null;
                    streamAllocation = null;
                }

                if (gpuProcessor != null) {
                    gpuProcessor.destroy();
                    gpuProcessor = null;
                }
            }
        });
    }

    public void setMirrored(final boolean mirrored) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gpuProcessor != null) {
                    gpuProcessor.setMirrored(mirrored);
                }
            }
        });
    }

    public void setCopyToBitmap(boolean copyToBitmap) {
        this.copyToBitmap = copyToBitmap;
    }

    class BufferListener implements Allocation.OnBufferAvailableListener, Runnable {
        private Allocation allocation;
        private boolean bufferAvailable;
        private int pendingCount = 0;

        public BufferListener(Allocation allocation) {
            this.allocation = allocation;
        }

        @Override
        public void onBufferAvailable(Allocation a) {
            // Runs on the thread that delivers buffer notifications; each notice is counted and
            // posts one run.
            bufferAvailable = true;
            synchronized (this) {
                pendingCount++;
                handler.post(this);
            }
        }

        @Override
        public void run() {
            if (allocation == null) {
                return;
            }

            // Takes and resets the count under the lock, then removes the other queued posts, so
            // one pass consumes every buffer that arrived; for example three notices before the
            // pass give three ioReceive calls and a single pass.
            int pendingCount;
            synchronized (this) {
                pendingCount = this.pendingCount;
                this.pendingCount = 0;
                handler.removeCallbacks(this);
            }

            for (int i = 0; i < pendingCount; i++) {
                // Each ioReceive advances to the next queued buffer, so the script sees the newest
                // frame.
                allocation.ioReceive();
            }

            // Holds the processor lock for the pass so release and viewport rebuilds cannot swap
            // allocations mid-frame.
            synchronized (ImageProcessor.this) {
                if (allocation == null) {
                    return;
                }
                if (gpuProcessor != null) {
                    gpuProcessor.setInputAllocation(allocation);
                    if (viewportAllocation != null) {

                        // Padding measurement: the script writes one int into paddingAllocation
                        // during process(), and setPadding stores it and posts it, so later frames
                        // skip this step.
                        if (padding < 0) {
                            Log.d(ImageProcessor.class.getSimpleName(), "calculate paddings");
                            gpuProcessor.setPaddingAllocation(paddingAllocation);
                            gpuProcessor.process();
                            int[] padding_array = new int[1];
                            paddingAllocation.copyTo(padding_array);
                            setPadding(padding_array[0]);
                        }

                        gpuProcessor.setOutputAllocation(viewportAllocation);

                        // Pixels go to the bitmap only when its size matches the viewport exactly,
                        // such as a 1080x1920 bitmap for a 1080x1920 viewport.
                        if (copyToBitmap && outputBitmap != null
                                && !outputBitmap.isRecycled()
                                && viewportAllocation.getType().getX() == outputBitmap.getWidth()
                                && viewportAllocation.getType().getY() == outputBitmap.getHeight()) {
                            IntBuffer intBuffer = viewportAllocation.getByteBuffer().asIntBuffer();
                            outputBitmap.copyPixelsFromBuffer(intBuffer);
                        }

                        // blurInput receives the frame, then the intrinsic writes the blurred
                        // image back over the viewport before it is sent.
                        if (blurEnabled && outputBitmap != null) {
                            blurInput.copyFrom(viewportAllocation);
                            blurScript.forEach(viewportAllocation);
                        }
                        if (secondarySurface != null && streamAllocation != null) {
                            streamAllocation.ioSend();
                        }
                        viewportAllocation.ioSend();
                    }
                    // The callback fires once per pass on the handler thread, even when no
                    // viewport exists.
                    if (listener != null) {
                        listener.onProcessed();
                    }
                }
            }
        }
    }

    public interface ProcessCallback {
        void onProcessed();
    }
}
