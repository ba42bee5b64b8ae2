/*
 * Finds faces in bitmaps with a Play Services vision FaceDetector and reduces them to one
 * normalized focus point. detectFaces runs on the calling thread. detectFacesAsync copies the
 * bitmap, queues the same work on a single background thread, and passes the point and faces to
 * each listener still reachable. Listeners are held by weak references, so registering does not
 * keep them alive, and cleared references are pruned during add and remove.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FaceDetectionManager {
    /**
     * Used by detectFaces; any exception it throws makes detection return (-1, -1).
     */
    private FaceDetector detector;

    private static FaceDetectionManager instance;

    private List<WeakReference<FaceDetectionListener>> listeners = new ArrayList<>();

    /**
     * Holds copies queued for detection; each copy is dropped once its task has run detection.
     */
    private List<Bitmap> pendingBitmaps = new ArrayList<>();

    /**
     * One worker thread with an unbounded queue, so async requests run one at a time in the order
     * they were submitted.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private FaceDetectionManager() {
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static FaceDetectionManager getInstance() {
        if (instance == null)
            instance = new FaceDetectionManager();
        return instance;
    }

    /**
     * Adds the detected faces into the caller's array and returns their centre as fractions of the
     * bitmap's width and height. It returns (-1, -1) for a null or recycled bitmap, for no faces,
     * or on an exception. One face gives its own centre; several give the midpoint of the box
     * spanning all face centres. Faces already in the array before the call are counted too.
     */
    public PointF detectFaces(Bitmap src, SparseArray<Face> faces) {
        PointF result = new PointF(-1, -1);
        try {
            if (src != null && !src.isRecycled()) {
                Frame frame = new Frame.Builder().
                        setBitmap(src).
                        build();

                SparseArray<Face> detectedFaces = detector.detect(frame);

                for (int i = 0; i < detectedFaces.size(); i++) {
                    // Every face is appended with its own detector key, so valueAt sees them all.
                    faces.append(detectedFaces.keyAt(i), detectedFaces.valueAt(i));
                }


                if (faces.size() == 0) {
                    result = new PointF(-1, -1);
                } else if (faces.size() == 1) {
                    Face face = faces.valueAt(0);
                    // Example: a face at (100, 50) sized 200 by 100 has centre (200, 100), which
                    // on a 1000 by 500 bitmap gives (0.2, 0.2).
                    float x = face.getPosition().x + face.getWidth() / 2;
                    float y = face.getPosition().y + face.getHeight() / 2;
                    result = new PointF(x / src.getWidth(), y / src.getHeight());
                } else {
                    // Minimums start at the bitmap size and maximums at zero, so the first centre
                    // sets both. Example: centres (200, 100) and (600, 300) on a 1000 by 500
                    // bitmap give midpoint (400, 200), returned as (0.4, 0.4).
                    float minx = src.getWidth();
                    float miny = src.getHeight();
                    float maxx = 0;
                    float maxy = 0;
                    for (int i = 0; i < faces.size(); i++) {
                        Face face = faces.valueAt(i);
                        float x = face.getPosition().x + face.getWidth() / 2;
                        float y = face.getPosition().y + face.getHeight() / 2;
                        if (x < minx)
                            minx = x;
                        if (x > maxx)
                            maxx = x;
                        if (y < miny)
                            miny = y;
                        if (y > maxy)
                            maxy = y;
                    }
                    result = new PointF((minx + maxx) / 2 / src.getWidth(), (miny + maxy) / 2 / src.getHeight());
                }

            }
        } catch (Exception e) {
            if (EffectConstants.enabled) System.out.println("::::Error detecting face: " + e);
        }
        return result;
    }

    public void detectFacesAsync(Bitmap src) {
        // An immutable copy lets the caller recycle or change its own bitmap while the task waits;
        // the task recycles the copy itself.
        final Bitmap copied = src.copy(src.getConfig(), false);
        pendingBitmaps.add(copied);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SparseArray<Face> faces = new SparseArray<>();
                    PointF r = detectFaces(copied, faces);
                    pendingBitmaps.remove(copied);
                    copied.recycle();
                    // Listeners are called on the worker thread, not on the caller's thread. If an
                    // exception occurs before this loop, no listener hears about the request.
                    for (WeakReference<FaceDetectionListener> listener : listeners)
                        if (listener != null && listener.get() != null)
                            listener.get().onFacesDetected(r.x, r.y, faces);
                } catch (Exception e) {
                    if (EffectConstants.enabled) System.out.println("::::Error detecting face: " + e);
                }
            }
        });

    }

    public interface FaceDetectionListener {
        void onFacesDetected(float x, float y, SparseArray<Face> faces);
    }

    /**
     * Compares by identity and returns without adding when the listener is already present;
     * cleared references met during the scan are removed.
     */
    public void addListener(FaceDetectionListener listener) {
        Iterator<WeakReference<FaceDetectionListener>> it = listeners.iterator();
        while (it.hasNext()) {
            WeakReference<FaceDetectionListener> ref = it.next();
            if (ref != null && ref.get() != null) {
                if (ref.get() == listener)
                    return;
            } else {
                it.remove();
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes every reference to this listener, together with any cleared references.
     */
    public void removeListener(FaceDetectionListener listener) {
        Iterator<WeakReference<FaceDetectionListener>> it = listeners.iterator();
        while (it.hasNext()) {
            WeakReference<FaceDetectionListener> ref = it.next();
            if (ref == null || ref.get() == null || ref.get() == listener) {
                it.remove();
            }
        }
    }

}
