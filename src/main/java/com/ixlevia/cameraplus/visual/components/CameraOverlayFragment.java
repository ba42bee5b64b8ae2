/*
 * Manages overlay views drawn over the camera preview: a square-crop mask, a grid, an exposure
 * touch animation and a zoom level indicator. Mask and grid visibility are recomputed on demand
 * from the host activity and stored preferences. Grid color, exposure point and zoom opacity calls
 * are dropped silently unless the view exists and the fragment is resumed.
 */
package com.ixlevia.cameraplus.visual.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.PhotoEditorControls;

public class CameraOverlayFragment extends Fragment {
    /**
     * Set in onCreateView and null before it, which refreshGridVisibility checks.
     */
    private GridDrawView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_overdraw_fragment, container, false);
        View maskView = view.findViewById(R.id.square_mask_view);
        applySquareMaskVisibility(maskView);

        gridView = (GridDrawView) view.findViewById(R.id.grid_draw_view);

        return view;
    }

    /**
     * The host activity is cast to both CameraActivity and PhotoEditorControls, so it must
     * implement both. The mask is shown only in square mode while the activity reports not ready;
     * otherwise it is GONE and takes no layout space.
     */
    private void applySquareMaskVisibility(View maskView) {
        boolean squareModeActive = ((CameraActivity) getActivity()).isSquareModeActive();
        boolean maskVisible = getActivity() == null || !((PhotoEditorControls) getActivity()).isReady();
        maskView.setVisibility(squareModeActive && maskVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-evaluates the mask after square mode or readiness changes; does nothing before the view
     * exists.
     */
    public void refreshSquareMask() {
        Fragment fragment = this;
        if (fragment.getView() == null) {
            return;
        }

        View maskView = fragment.getView().findViewById(R.id.square_mask_view);
        applySquareMaskVisibility(maskView);
    }

    /**
     * A color set before the view exists or while paused is lost, not queued.
     */
    public void setGridColor(int foreColor) {
        Fragment fragment = this;
        if (fragment.getView() == null) {
            return;
        }

        if (fragment.getActivity() == null || !fragment.isResumed()) {
            // The fragment is not resumed.
            return;
        }

        gridView.setGridColor(foreColor);
    }

    public void showExposureAnimation(int x, int y) {
        Fragment fragment = this;
        if (fragment.getView() == null) {
            return;
        }

        if (fragment.getActivity() == null || !fragment.isResumed()) {
            // The fragment is not resumed.
            return;
        }

        ExposureAnimationView exposureAnimationView = (ExposureAnimationView) fragment.getView().findViewById(R.id.exposure_animation_view);

        exposureAnimationView.setTouchPoint(x, y);
    }

    /**
     * The grid is hidden while isSelectionEmpty is true, even with the preference on. INVISIBLE
     * rather than GONE keeps the grid measured, so the size passed to setGridSize below is still
     * its laid-out size.
     */
    public void refreshGridVisibility() {
        if (gridView == null) {
            return;
        }

        boolean gridVisible = CameraApplication.getInstance().getPreferences().getBool("GRID_ON", "1");
        boolean editingModeActive = getActivity() != null && ((PhotoEditorControls) getActivity()).isSelectionEmpty();

        gridView.setVisibility(gridVisible && !editingModeActive ? View.VISIBLE : View.INVISIBLE);

        gridView.setGridSize(gridView.getWidth(), gridView.getHeight());
    }

    public void setZoomLevelOpacity(int opacity) {
        Fragment fragment = this;
        if (fragment.getView() == null) {
            return;
        }

        if (fragment.getActivity() == null || !fragment.isResumed()) {
            // The fragment is not resumed.
            return;
        }

        ((ZoomAnimationView) fragment.getView().findViewById(R.id.zoom_animation_view)).setLevelOpacity(opacity);
    }
}
