/*
 * Base fragment whose view can be scaled for the preview. setPreviewScale passes the root view and
 * both factors to ImageFileUtils.scaleView, applyDefaultScale uses the application's preview scale
 * for both axes, and tagRotationView marks a view with a fixed tag string.
 */
package com.ixlevia.cameraplus.visual.components;

import android.support.v4.app.Fragment;
import android.view.View;

import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.ImageFileUtils;

public class RotatableFragment extends Fragment {
    public void setPreviewScale(float scaleWidth, float scaleHeight) {
        ImageFileUtils.scaleView(getView(), scaleWidth, scaleHeight);
    }

    protected void tagRotationView(View v) {
        v.setTag("view_rotation_tag");
    }

    protected void applyDefaultScale() {
        float defaultScale = CameraApplication.getPreviewScale();
        setPreviewScale(defaultScale, defaultScale);
    }

}
