/*
 * Builds a settings and about screen whose toggle rows mostly flip one boolean in the shared
 * SettingsStore and swap the switch image to match. onCreate inflates the layout and calls
 * initViews, which wires the toggles and then setupCameraOptions; that probes the cameras, fills
 * the image-size label arrays and the ordered focus-mode map, and hides rows that offer fewer than
 * two choices. Taps on the size and focus rows reach onClick, which opens single-choice dialogs
 * built from those arrays, so the dialogs depend on initViews having run first. Location
 * permission for geotagging is requested with code 1112 and finished in onRequestPermissionsResult
 * or, after a trip to the app details screen, in onActivityResult.
 */
package com.ixlevia.cameraplus.visual;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.adx.custom.utils.AppUtils;
import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.utils.CameraUtils2;
import com.ixlevia.cameraplus.utils.CameraCompat;
import com.ixlevia.cameraplus.utils.CameraConstants;
import com.ixlevia.cameraplus.utils.PermissionUtils;
import com.ixlevia.cameraplus.visual.components.CollageFragment;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AboutActivity extends Activity implements View.OnClickListener {

	private int clickCount;
	protected int[] screenSize;
	/**
	 * Maps FocusMode ordinals to display labels; insertion order is kept, so a position in
	 * focusModeNames matches the same position here and findFocusModeIndex can translate between
	 * them. Recreated empty on every initViews call.
	 */
	private LinkedHashMap<Integer, String> focusModes;

	private TextView backCamImageSizeText;
	private TextView frontCamImageSizeText;
	private TextView focusModeText;

	private ImageView flipHorizontalSwitch;
	private ImageView flipVerticalSwitch;
	private ImageView gridSwitch;
	private ImageView histogramSwitch;
	private ImageView quickSavingSwitch;
	private ImageView silentModeSwitch;
	private ImageView geotaggingSwitch;
	private ImageView useCamera2Switch;

	private SettingsStore settings;

	/**
	 * Resolution labels for camera ids "0" and "1", used as dialog items; the position chosen in a
	 * dialog is the value stored under the matching IMAGE_RESOLUTION_INDEX key.
	 */
	private String[] backImageSizes;
	private String[] frontImageSizes;
	private String[] focusModeNames;

	/**
	 * Walks the map in insertion order and returns the position of the entry whose key equals the
	 * given ordinal; when no key matches it returns the entry count. Example: entries CONTINUOUS
	 * then AUTO, with AUTO's ordinal passed, gives 1.
	 */
	private int findFocusModeIndex(int index) {
		int i = 0;
		for (Map.Entry<Integer, String> e : focusModes.entrySet()) {
			if (e.getKey().equals(index))
				return i;
			i++;
		}
		return i;
	}


	private void initViews() {
		// A fresh map so a repeat call, as after the camera2 toggle, does not keep modes from an
		// earlier probe.
		focusModes = new LinkedHashMap<Integer, String>();

        DisplayMetrics dm = getResources().getDisplayMetrics();
		screenSize = new int[] { dm.widthPixels, dm.heightPixels };

		TextView versionText = (TextView) findViewById(R.id.version);
		versionText.setText("v.1.0");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));

		TextView copyright = (TextView) findViewById(R.id.copy);
		copyright.setText("© Sample Studio " + calendar.get(Calendar.YEAR));

		TextView mailText = (TextView) findViewById(R.id.mail);
		mailText.setText("support@samplestudio.example");

		TextView siteText = (TextView) findViewById(R.id.site);
		siteText.setText("www.samplestudio.example");

		// Every switch below reads and writes this one store; each click reads the stored value,
		// negates it, writes it back, then redraws, so the image follows the stored value rather
		// than a local flag.
		settings = CameraApplication.getInstance().getPreferences();

		silentModeSwitch = (ImageView) findViewById(R.id.silent_mode);
		silentModeSwitch.setImageResource(settings.isCachedTrue("SILENT_MODE_V2") ? R.drawable.switch_on : R.drawable.switch_off);
		silentModeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean silentMode =  !settings.isCachedTrue("SILENT_MODE_V2");
				settings.putBoolean("SILENT_MODE_V2", silentMode);
				silentModeSwitch.setImageResource(silentMode ? R.drawable.switch_on : R.drawable.switch_off);
			}
		});
		
		quickSavingSwitch = (ImageView) findViewById(R.id.quick_saving);
		quickSavingSwitch.setImageResource(settings.isCachedTrue("QUICK_SAVING_V2") ? R.drawable.switch_on : R.drawable.switch_off);
		quickSavingSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean quickSaving =  !settings.isCachedTrue("QUICK_SAVING_V2");
				settings.putBoolean("QUICK_SAVING_V2", quickSaving);
				quickSavingSwitch.setImageResource(quickSaving ? R.drawable.switch_on : R.drawable.switch_off);
			}
		});


		geotaggingSwitch = (ImageView) findViewById(R.id.geotagging);
		// Shown on only when both the fine location permission is held and the stored flag is
		// true, so a revoked permission displays off even if the flag remains set.
		geotaggingSwitch.setImageResource((PermissionUtils.hasPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) && settings.isCachedTrue("GEOTAGGING") ? R.drawable.switch_on : R.drawable.switch_off);
		geotaggingSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the permission the tap only asks for it; the flag is turned on later by
				// the permission or activity result handlers, not here.
				if (!PermissionUtils.hasPermissions(AboutActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) {
					PermissionUtils.requestPermissions(AboutActivity.this, 1112, new String[] { Manifest.permission.ACCESS_FINE_LOCATION });
				} else {
					boolean geotagging =  !settings.isCachedTrue("GEOTAGGING");
					settings.putBoolean("GEOTAGGING", geotagging);
					geotaggingSwitch.setImageResource(geotagging ? R.drawable.switch_on : R.drawable.switch_off);
				}
			}
		});
		
		flipHorizontalSwitch = (ImageView) findViewById(R.id.flip_horizontaly);
		flipHorizontalSwitch.setImageResource(settings.isCachedTrue("FLIP_HORIZONTALY") ? R.drawable.switch_on : R.drawable.switch_off);
		flipHorizontalSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean h =  !settings.isCachedTrue("FLIP_HORIZONTALY");
				settings.putBoolean("FLIP_HORIZONTALY", h);
				flipHorizontalSwitch.setImageResource(h ? R.drawable.switch_on : R.drawable.switch_off);
			}
		});
		
		flipVerticalSwitch = (ImageView) findViewById(R.id.flip_verticaly);
		flipVerticalSwitch.setImageResource(settings.isCachedTrue("FLIP_VERTICALY") ? R.drawable.switch_on : R.drawable.switch_off);
		flipVerticalSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean h =  !settings.isCachedTrue("FLIP_VERTICALY");
				settings.putBoolean("FLIP_VERTICALY", h);
				flipVerticalSwitch.setImageResource(h ? R.drawable.switch_on : R.drawable.switch_off);
			}
		});
		
		gridSwitch = (ImageView) findViewById(R.id.display_grid);
		gridSwitch.setImageResource(settings.getBool("GRID_ON", "1") ? R.drawable.switch_on : R.drawable.switch_off);
		gridSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean grid =  !settings.getBool("GRID_ON", "1");
				settings.putBoolean("GRID_ON", grid);
				gridSwitch.setImageResource(grid ? R.drawable.switch_on : R.drawable.switch_off);
			}
		});
		
		histogramSwitch = (ImageView) findViewById(R.id.display_histogram);
		histogramSwitch.setImageResource(settings.getBool("DISPLAY_HISTOGRAM2", "0") ? R.drawable.switch_on : R.drawable.switch_off);
		histogramSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean histogram =  !settings.getBool("DISPLAY_HISTOGRAM2", "0");
				settings.putBoolean("DISPLAY_HISTOGRAM2", histogram);
				histogramSwitch.setImageResource(histogram ? R.drawable.switch_on : R.drawable.switch_off);
			}
		});


		// The camera2 row is shown only from API 22 on; the switch state comes from CameraCompat
		// rather than straight from the store.
		findViewById(R.id.use_camera_2_layout).setVisibility(CameraConstants.isApi22OrLater() ? View.VISIBLE : View.GONE);
		useCamera2Switch = (ImageView) findViewById(R.id.use_camera_2);
		useCamera2Switch.setImageResource(CameraCompat.isCamera2Enabled() ? R.drawable.switch_on : R.drawable.switch_off);
		useCamera2Switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean useCamera2 =  !CameraCompat.isCamera2Enabled();
				// Turning camera2 on for a device that CameraCompat reports as legacy goes through
				// a confirmation dialog instead; turning it off, or on for a non-legacy device, is
				// saved at once.
				if (useCamera2 && CameraConstants.isApi22OrLater() && CameraCompat.isLegacyCamera()) {
					showCamera2WarningDialog();
				} else {
					settings.putBoolean("USE_CAMERA_2_V3", useCamera2);
					useCamera2Switch.setImageResource(useCamera2 ? R.drawable.switch_on : R.drawable.switch_off);
					// Re-runs the whole setup so the size and focus rows are rebuilt after the
					// change; this also reattaches every listener and replaces focusModes.
					initViews();
				}
			}
		});

		backCamImageSizeText = (TextView) findViewById(R.id.back_cam_image_size);
		frontCamImageSizeText = (TextView) findViewById(R.id.front_cam_image_size);		
		focusModeText = (TextView) findViewById(R.id.focus_mode);

		// Must run after the three text views above are looked up, since the camera option loaders
		// write into them.
		setupCameraOptions();
	}

	private void showCamera2WarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enable_camera2);
        // Not cancelable, so the user must pick OK or Cancel; Cancel leaves the stored value and
        // switch image unchanged.
        builder.setMessage(R.string.camera2_issues).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        enableCamera2();
                        // Same rebuild as the direct toggle path, after the value is saved.
                        initViews();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

	private void enableCamera2() {
		settings.putBoolean("USE_CAMERA_2_V3", true);
		useCamera2Switch.setImageResource(R.drawable.switch_on);
	}

	/**
	 * When the application has no cached resolution for a side it probes by opening a camera; the
	 * probes also fill that cache and may hide layouts on failure. The first flag is true only if
	 * the front cache is missing and hasBackCamera fails; the second only if the back cache is
	 * missing and hasFrontCamera fails.
	 */
	@TargetApi(14)
    private void setupCameraOptions() {
		boolean noFrontCamera = CameraApplication.getInstance().isFrontResolved()? false: !hasBackCamera();
		boolean noBackCamera = CameraApplication.getInstance().isBackResolved()? false: !hasFrontCamera();
		// The label lists requested below depend on whether the stored picture format is square.
		boolean is1_1 = CollageFragment.PictureFormat.fromSettings() == CollageFragment.PictureFormat._1_1;

		if (!noFrontCamera) {
			backImageSizes = new String[CameraApplication.getInstance().getResolutionLabels("0", is1_1).size()];  		
			CameraApplication.getInstance().getResolutionLabels("0", is1_1).toArray(backImageSizes);		
			// Stored index for camera "0"; the label is set only when it falls below the array
			// length, otherwise the text keeps its layout default.
			int backFormatIndex = settings.getIntOrZero("IMAGE_RESOLUTION_INDEX0");
			boolean backFormatResolved = true;			
			// With zero or one size there is nothing to choose, so the row is hidden and counted
			// as not resolved.
			if (backImageSizes.length < 2) {
				findViewById(R.id.back_cam_image_size_layout).setVisibility(View.GONE);
				backFormatResolved = false;
			} else if (backFormatIndex < backImageSizes.length) {
				backCamImageSizeText.setText(backImageSizes[backFormatIndex]);
			}
			
			// The camera2 loader is used on Lollipop and later. The loader always runs because it
			// is the left operand, so focusModeNames is filled before backFormatResolved is
			// checked; the whole back section is hidden only when neither focus modes nor sizes
			// gave a choice.
			if (!(CameraApplication.isLollipopOrLater() ? loadFocusModesApi21() : loadFocusModes()) && !backFormatResolved) {
				findViewById(R.id.back_camera_settings_layout).setVisibility(View.GONE);
			}

		} else {
			findViewById(R.id.focus_mode_layout).setVisibility(View.GONE);
		}
	
		if (!noBackCamera) {
			frontImageSizes = new String[CameraApplication.getInstance().getResolutionLabels("1", is1_1).size()];
			CameraApplication.getInstance().getResolutionLabels("1", is1_1).toArray(frontImageSizes);			
	
			int frontFormatIndex = settings.getIntOrZero("IMAGE_RESOLUTION_INDEX1");
			// Both bounds are checked before indexing, so an out-of-range stored value leaves the
			// text unchanged.
			if (frontFormatIndex < frontImageSizes.length && frontFormatIndex >= 0) {
				frontCamImageSizeText.setText(frontImageSizes[frontFormatIndex]);
			}
			
			if (frontImageSizes.length < 2) {
				findViewById(R.id.front_cam_image_size_layout).setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Reads the focus-mode strings cached by hasBackCamera through getGalleryList and maps
	 * continuous-picture, auto and macro onto FocusMode ordinals; any other string is ignored and
	 * a repeated string overwrites its own entry. Returns true only when the stored FOCUS_MODE3
	 * ordinal is among the found modes and at least two exist, and then shows that mode's label.
	 * Example: auto, macro and fixed give two entries and, with a stored AUTO ordinal, true.
	 */
	private boolean loadFocusModes() {
	    boolean hasSettings = false;
		List<String> whiteList = CameraApplication.getInstance().getGalleryList();
		// The cache is null when no probe ran or reading parameters failed; the empty list then
		// leaves the map without the stored key, which hides the focus row.
		if (whiteList == null) {
			whiteList = new ArrayList<String>();
		}
		
		for (String focusMode : whiteList) {
			switch (focusMode) {
			case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
				focusModes.put(CameraActivity.FocusMode.CONTINUOUS.ordinal(), getString(R.string.focus_mode_continuous));
				break;

			case Camera.Parameters.FOCUS_MODE_AUTO:
				focusModes.put(CameraActivity.FocusMode.AUTO.ordinal(), getString(R.string.focus_mode_auto));
				break;

			case Camera.Parameters.FOCUS_MODE_MACRO:
				focusModes.put(CameraActivity.FocusMode.MACRO.ordinal(), getString(R.string.focus_mode_macro));
				break;
			}
		}

		int index = settings.getIntOrZero("FOCUS_MODE3");
		if (focusModes.keySet().contains(index)) {

			// A single mode offers no choice, so the row is hidden and false is returned.
			if (focusModes.size() < 2) {
				findViewById(R.id.focus_mode_layout).setVisibility(View.GONE);
			} else {
				hasSettings = true;
				focusModeText.setText(focusModes.get(index));
			}

			// Names are filled whenever the stored mode is present, even with the row hidden, and
			// follow the map's insertion order.
			focusModeNames = new String[focusModes.size()];
			focusModes.values().toArray(focusModeNames);
		} else {
			findViewById(R.id.focus_mode_layout).setVisibility(View.GONE);
		}
		return hasSettings;
	}

	/**
	 * Same mapping and return rule as loadFocusModes, but from the camera2 AF mode constants of
	 * camera id "0", the string form of the back-facing constant. Any exception from the query is
	 * printed and yields false, keeping whatever modes were added before it.
	 */
	@TargetApi(21)
	private boolean loadFocusModesApi21() {
		boolean hasSettings = false;
		try {
			for (Integer afMode : CameraUtils2.getAfModes(this, String.valueOf(Camera.CameraInfo.CAMERA_FACING_BACK))) {
				switch (afMode) {
				case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
					focusModes.put(CameraActivity.FocusMode.CONTINUOUS.ordinal(), getString(R.string.focus_mode_continuous));
					break;

				case CameraMetadata.CONTROL_AF_MODE_AUTO:
					focusModes.put(CameraActivity.FocusMode.AUTO.ordinal(), getString(R.string.focus_mode_auto));
					break;

				case CameraMetadata.CONTROL_AF_MODE_MACRO:
					focusModes.put(CameraActivity.FocusMode.MACRO.ordinal(), getString(R.string.focus_mode_macro));
					break;
				}
			}

			int index = settings.getIntOrZero("FOCUS_MODE3");
			if (focusModes.keySet().contains(index)) {

				if (focusModes.size() < 2) {
					findViewById(R.id.focus_mode_layout).setVisibility(View.GONE);
				} else {
					hasSettings = true;
					focusModeText.setText(focusModes.get(index));
				}

				focusModeNames = new String[focusModes.size()];
				focusModes.values().toArray(focusModeNames);
			} else {
				findViewById(R.id.focus_mode_layout).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasSettings;
	}

	/**
	 * Opens the default camera to prove one exists, passes it to initFrontResolution, and caches
	 * its focus modes through setGalleryList when none are cached yet, for loadFocusModes to read
	 * later. The camera is released in finally so the probe does not hold it open. On failure the
	 * back camera settings layout is hidden and false is returned.
	 */
	private boolean hasBackCamera() {
		boolean hasBackCamera = false;
		Camera camera = null;
		try {
			camera = Camera.open();
			hasBackCamera = true;
			CameraApplication.getInstance().initFrontResolution(camera);
			List<String> whiteList = CameraApplication.getInstance().getGalleryList();
			if (whiteList == null) {
				try {
					// Caught on its own so a failure here still leaves the method returning true.
					whiteList = camera.getParameters().getSupportedFocusModes();
					CameraApplication.getInstance().setGalleryList(whiteList);
				} catch (final Exception ex) {
					// focus modes stay unknown, the camera itself is usable
				}
			}

		} catch (final Exception ex) {
			hasBackCamera = false;
			findViewById(R.id.back_camera_settings_layout).setVisibility(View.GONE);
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
		return hasBackCamera;
	}

	/**
	 * Opens camera id 1, the value of the front-facing constant, passes it to initBackResolution
	 * and releases it in finally; on failure hides the front camera settings layout and returns
	 * false.
	 */
	private boolean hasFrontCamera() {
		Camera camera = null;
		boolean hasFrontCamera = false;
		try {
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			CameraApplication.getInstance().initBackResolution(camera);
			hasFrontCamera = true;
		} catch (final Exception ex) {
			findViewById(R.id.front_camera_settings_layout).setVisibility(View.GONE);
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
		return hasFrontCamera;
	}


	private void showBackImageSizeDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.image_size);
	    // Preselects the stored index; choosing an item stores its position, passes null to
	    // setSvgDecoder, updates the label and closes the dialog.
	    builder.setSingleChoiceItems(backImageSizes, settings.getIntOrZero("IMAGE_RESOLUTION_INDEX0"), new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) {
	            // The position is written with putLong and read back elsewhere with getIntOrZero.
	            settings.putLong("IMAGE_RESOLUTION_INDEX0", which);
	            CameraApplication.getInstance().setSvgDecoder((com.larvalabs.svgandroid.SvgRenderer) null);
	            backCamImageSizeText.setText(backImageSizes[which]);
	            dialog.dismiss(); 
	        }
	    });
	    builder.show();
	}
	
	private void showFrontImageSizeDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.image_size);
	    builder.setSingleChoiceItems(frontImageSizes, settings.getIntOrZero("IMAGE_RESOLUTION_INDEX1"), new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) { 
	            settings.putLong("IMAGE_RESOLUTION_INDEX1", which);
	            CameraApplication.getInstance().setSvgDecoder((com.larvalabs.svgandroid.SvgRenderer) null);
	            frontCamImageSizeText.setText(frontImageSizes[which]);
	            dialog.dismiss(); 
	        }
	    });
	    builder.show();
	}
	
	private void showFocusModeDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.focus_mode);
	    // Converts the stored ordinal to a list position, since dialog items are indexed by
	    // position while map keys are ordinals.
	    int state = settings.getIntOrZero("FOCUS_MODE3");
	    int index = findFocusModeIndex(state);
	    builder.setSingleChoiceItems(focusModeNames, index, new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) { 
	        	String value = "";
	            String name = focusModeNames[which];
	            // Maps the chosen label back to its ordinal by matching values in insertion order;
	            // if nothing matches, the empty string is stored.
	            for (Map.Entry<Integer, String> e : focusModes.entrySet()) {
	            	if (e.getValue().equals(name)) {
	            		value = String.valueOf(e.getKey());
	            		break;
	            	}
	            }
	            // The key is stored as a string but read back with getIntOrZero.
	            settings.putString("FOCUS_MODE3", value);	            
	            focusModeText.setText(focusModeNames[which]);
	            dialog.dismiss(); 
	        }
	    });
	    builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1112: {
                // Reached after returning from the app details screen opened on a refusal; the
                // result code is not used, only the current permission state decides.
                if (PermissionUtils.hasPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) {
                    settings.putBoolean("GEOTAGGING", true);
                    geotaggingSwitch.setImageResource(R.drawable.switch_on);
                }
                break;
            }
        }
    }

	@Override
	public void onClick(View v) {
		Intent intent = null;

		switch (v.getId()) {
		// version and copyright taps together unlock the debug screen
		case R.id.version:
			clickCount += 100;
			break;
		case R.id.copy:
			clickCount++;    
	        if (clickCount == 303) {
                intent = new Intent(AboutActivity.this, DebugActivity.class);
	        }
			break;
		case R.id.site:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.samplestudio.example"));
			startActivity(intent);
			// Starts the page and closes this screen, returning early so the shared startActivity
			// at the end does not launch it a second time.
			finish();
			return;
		case R.id.mail:
			CameraApplication.sendErrorReport(this, null);
			break;
		case R.id.vkontakte_image:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/public10000000"));
			break;
		case R.id.facebook_image:
			CameraApplication.openFacebook(AboutActivity.this);
			break;
		case R.id.twitter_image:
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/samplestudio"));
			break;

		case R.id.back_cam_image_size_layout:
			showBackImageSizeDialog();
			break;

		case R.id.front_cam_image_size_layout:
			showFrontImageSizeDialog();
			break;
			
		case R.id.focus_mode_layout:
			showFocusModeDialog();
			break;
		}

		if (intent != null) {
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		AppUtils.showFullScreenAdsTargetCountry(this, "full_setting");
		
		setContentView(R.layout.activity_about);
		// initViews needs the inflated layout, since it looks up every view by id.
		initViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1112: {
				// The tap that asked for permission did not toggle the flag, so a grant turns
				// geotagging on here directly.
				if (PermissionUtils.hasPermissions(this, permissions)) {
					settings.putBoolean("GEOTAGGING", true);
					geotaggingSwitch.setImageResource(R.drawable.switch_on);

				} else {
					// When the system will no longer show the request dialog, sends the user to
					// this app's details screen, returning through onActivityResult with the same
					// code.
					if (!PermissionUtils.shouldShowRationale(this, permissions)) {
						Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.parse("package:" + getPackageName());
						i.setData(uri);
						startActivityForResult(i, 1112);
					}
				}
				break;
			}
		}
	}
}
