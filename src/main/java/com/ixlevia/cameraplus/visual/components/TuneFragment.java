/*
 * Abstract fragment for an image adjustment panel with six parameter buttons and a vertical seek
 * bar, hosted by an activity that must be PhotoEditorControls. onViewCreated binds the views, and
 * the toggle button calls togglePanel, which animates the panel and rebuilds the buttons and seek
 * bar for the selected parameter. A button click changes currentParam and refreshes the icons and
 * bar, and each bar move converts progress to a parameter value and hands it to the
 * CameraController. Subclasses react to the panel opening and closing through onPanelShown and
 * onPanelHidden.
 */
package com.ixlevia.cameraplus.visual.components;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.PhotoEditorControls;

abstract public class TuneFragment extends RotatableFragment {
    
    protected VerticalSeekBar seekBar;
    protected ViewGroup panelLayout;
    protected View toggleButton;
    protected View seekBarLayout;

    /**
     * Selected parameter; it starts as LEVEL and is kept across panel toggles.
     */
    private TuneParam currentParam = TuneParam.LEVEL;

    private class ParamButtonClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // An id outside these six leaves currentParam unchanged, yet the activity and buttons
            // are still refreshed.
            switch (v.getId()) {
            case R.id.tune_brightness_btn:
                currentParam = TuneParam.BRIGHTNESS;
                break;
            case R.id.tune_contrast_btn:
                currentParam = TuneParam.CONTRAST;
                break;
            case R.id.tune_highlights_btn:
                currentParam = TuneParam.HIGHLIGHTS;
                break;
            case R.id.tune_level_btn:
                currentParam = TuneParam.LEVEL;
                break;
            case R.id.tune_middle_btn:
                currentParam = TuneParam.MIDDLE_TONES;
                break;
            case R.id.tune_shadows_btn:
                currentParam = TuneParam.SHADOWS;
                break;
            }
            ((PhotoEditorControls) getActivity()).setScale(currentParam.nameId);
            initButtons(getView());
        }

    }

    /**
     * Each constant carries a name string resource and its value range. Its ordinal doubles as the
     * index into the filter's params array, so reordering the constants changes which stored value
     * each one reads.
     */
    public enum TuneParam {
        LEVEL(R.string.level, -10, 10),
        BRIGHTNESS(R.string.brightness, -50, 50),
        CONTRAST(R.string.contrast, -50, 50),
        HIGHLIGHTS(R.string.highlights, -50, 50),
        MIDDLE_TONES(R.string.middle_tones, -50, 50),
        SHADOWS(R.string.shadows, -50, 50);

        int min;
        int max;

        int nameId;

        TuneParam(int nameId, int min, int max) {
            this.nameId = nameId;
            this.min = min;
            this.max = max;
        }
    }

    public static int valueToProgress(TuneParam param, int value) {
        // Maps a value to 0–100 across the parameter range with integer division, e.g. BRIGHTNESS
        // 0 gives (0+50)*100/100 = 50 and LEVEL 5 gives 15*100/20 = 75.
        return ((value - param.min) * 100) / (param.max - param.min);
    }

    public static int progressToValue(TuneParam param, int progress) {

        int range = param.max - param.min;
        // Inverse of valueToProgress, with truncation: LEVEL progress 75 gives -10 + 20*75/100 =
        // 5, and progress 33 gives -10 + 6 = -4.
        return param.min + (range * progress) / 100;
    }

    /**
     * A new listener is attached on each call, and each button gets its blue icon when selected
     * and its white one otherwise. The call ends by reconfiguring the seek bar for the current
     * parameter.
     */
    private void initButtons(View container) {
        ParamButtonClickListener clickListener = new ParamButtonClickListener();
        container.findViewById(R.id.tune_level_btn).setOnClickListener(clickListener);
        container.findViewById(R.id.tune_shadows_btn).setOnClickListener(clickListener);
        container.findViewById(R.id.tune_middle_btn).setOnClickListener(clickListener);
        container.findViewById(R.id.tune_highlights_btn).setOnClickListener(clickListener);
        container.findViewById(R.id.tune_contrast_btn).setOnClickListener(clickListener);
        container.findViewById(R.id.tune_brightness_btn).setOnClickListener(clickListener);
        ((ImageView)container.findViewById(R.id.tune_level_btn)).setImageResource(currentParam == TuneParam.LEVEL ?R.drawable.levels_blue:R.drawable.levels_white);
        ((ImageView)container.findViewById(R.id.tune_shadows_btn)).setImageResource(currentParam == TuneParam.SHADOWS ?R.drawable.shadows_blue:R.drawable.shadows_white);
        ((ImageView)container.findViewById(R.id.tune_middle_btn)).setImageResource(currentParam == TuneParam.MIDDLE_TONES ?R.drawable.middle_tone_blue:R.drawable.middle_tone_white);
        ((ImageView)container.findViewById(R.id.tune_highlights_btn)).setImageResource(currentParam == TuneParam.HIGHLIGHTS ?R.drawable.highlights_blue:R.drawable.highlights_white);
        ((ImageView)container.findViewById(R.id.tune_contrast_btn)).setImageResource(currentParam == TuneParam.CONTRAST ?R.drawable.contrast_blue:R.drawable.contrast_white);
        ((ImageView)container.findViewById(R.id.tune_brightness_btn)).setImageResource(currentParam == TuneParam.BRIGHTNESS ?R.drawable.brightness_blue:R.drawable.brightness_white);
        tagRotationView(seekBar);
        setupSeekBar(getView());
    }

    protected abstract void onPanelShown();

    protected abstract void onPanelHidden();

    /**
     * Configures the bar for currentParam by replacing its change listener, loading the stored
     * value and wiring apply and reset. It runs again whenever the parameter, the panel or the
     * filter changes.
     */
    protected void setupSeekBar(View container) {
        final CameraController panel = ((PhotoEditorControls) getActivity()).getPanelView();
        // Keeps the bar left-to-right even in a mirrored layout; the call exists only from API 17.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
        	seekBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        seekBar.setRange(currentParam.min, currentParam.max);
        
    	

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (currentParam) {
                case LEVEL:
                    // LEVEL is stored times 5: value 5 from the bar becomes 25.
                    int value = progressToValue(currentParam, progress) * 10 /2;
                    panel.setFilterLevel(value);
                    break;
                case SHADOWS:
                    panel.setFilterShadows(progressToValue(currentParam, progress));
                    break;
                case MIDDLE_TONES:
                    panel.setFilterMiddleTones(progressToValue(currentParam, progress));
                    break;
                case HIGHLIGHTS:
                    panel.setFilterHighlights(progressToValue(currentParam, progress));
                    break;
                case CONTRAST:
                    panel.setFilterContrast(progressToValue(currentParam, progress));
                    break;
                case BRIGHTNESS:
                    panel.setFilterBrightness(progressToValue(currentParam, progress));
                    break;
                }
                // clearFilters runs after every change, whatever the parameter.
                panel.clearFilters();
            }
        });

        int paramValue = panel.getCurrentFilter().getParams()[currentParam.ordinal()];
        if (currentParam == TuneParam.LEVEL) {
            // level is stored scaled by 10 / 2
            paramValue = 2 * paramValue / 10;
        }
        seekBar.setProgress(valueToProgress(currentParam, paramValue));

        container.findViewById(R.id.tune_apply_btn_layout).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                togglePanel(false);
            }
        });

        container.findViewById(R.id.tune_reset_btn_layout).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // After the filter resets, setupSeekBar runs again so the bar shows the reset
                // value.
                panel.getCurrentFilter().reset();
                setupSeekBar(getView());
            }
        });
    }

    protected void togglePanel(final boolean show) {

        final View container = getView();
        // The panel must be visible before a show animation starts; on hide it becomes GONE only
        // once the animation ends.
        if (show) {
            panelLayout.setVisibility(View.VISIBLE);
        }
        
        Animation animation = AnimationUtils.loadAnimation(getActivity(),show ? R.anim.tune_panel_show:R.anim.tune_panel_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Showing updates the lock, seek bar and toggle state at animation start, and
				// hiding updates them at animation end, so the toggle button stays hidden while
				// the panel is open. setLocked receives !show.
				if(show){
					((PhotoEditorControls)getContext()).setLocked(!show);
					seekBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
					onPanelShown();
					setToggleVisible(!show);
				}				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(!show){
					panelLayout.setVisibility(View.GONE);
					((PhotoEditorControls)getContext()).setLocked(!show);
					seekBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
					setToggleVisible(!show);
					onPanelHidden();
				}
			}
		});
        panelLayout.startAnimation(animation);
        // initButtons also calls setupSeekBar, so the bar is configured twice here.
        setupSeekBar(container);
        initButtons(container);
    }

    protected void setToggleVisible(boolean visible) {
        // Returns early when the fragment has no view.
        if (getView() == null) {
        	return;
        }
        if(!visible){
        	toggleButton.clearAnimation();
        }
        toggleButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true when the back press closed an open panel, and false when the caller should
     * handle it.
     */
    public boolean handleBackPressed() {
        if (getView() == null) {
            return false;
        }

        if (isPanelVisible()) {
            togglePanel(false);
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() == null)
            return;
        seekBar = (VerticalSeekBar) view.findViewById(R.id.tune_seek_bar);
        panelLayout = (ViewGroup) view.findViewById(R.id.tune_layout);
        toggleButton = view.findViewById(R.id.tune_button);
        seekBarLayout = view.findViewById(R.id.tune_seek_bar_layout);
        toggleButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                togglePanel(true);
            }
        });

    }

    public boolean isPanelVisible() {
        // False until onViewCreated has bound panelLayout.
        return panelLayout != null && panelLayout.getVisibility() == View.VISIBLE;
    }

    public void refreshProgress() {
        // Does nothing until onViewCreated has bound the seek bar.
        if (seekBar == null)
            return;

        final CameraController panel = ((PhotoEditorControls) getActivity()).getPanelView();
        // This reads the stored value and undoes the level scaling applied in the bar setup.
        int paramValue = panel.getCurrentFilter().getParams()[currentParam.ordinal()];
        if (currentParam == TuneParam.LEVEL) {
            paramValue = 2 * paramValue / 10;
        }
        seekBar.setProgress(valueToProgress(currentParam, paramValue));

    }

}
