/*
 * Stand-in for Mobile Vision's face detector (not served by any registry; the detector is an
 * on-device model service): it finds no faces.
 */
package com.google.android.gms.vision.face;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<>();
    }
}
