/*
 * Wraps runtime permission handling for camera, storage and audio access: requesting, checking
 * that all are granted, checking whether any needs a rationale, and a dialog that sends the user
 * to the app's system settings until all are granted. The helpers that request or ask for a
 * rationale cast the context to Activity, so it must be one.
 */
package com.ixlevia.cameraplus.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.bestselfie.camerahd.filter.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PermissionUtils {

	public static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};

	/**
	 * Request code 1 is also the code the settings dialog uses for its activity result.
	 */
	public static void requestAppPermissions(Context context) {
		ActivityCompat.requestPermissions((Activity) context, REQUIRED_PERMISSIONS, 1);
	}

	public static void requestPermissions(Context context, int requestCode, String... permissions) {
		ActivityCompat.requestPermissions(((Activity) context), permissions, requestCode);
	}

	/**
	 * True only when each listed permission is granted; an empty list gives true.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions)
			if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	/**
	 * True when any listed permission needs a rationale; an empty list gives false.
	 */
	public static boolean shouldShowRationale(Context context, String[] permissions) {
		for (String permission : permissions)
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
				return  true;
		return false;
	}

	public static class PermissionSettingsDialog extends DialogFragment {

		public static PermissionSettingsDialog newInstance() {
			return new PermissionSettingsDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();
			return new AlertDialog.Builder(activity)
					.setMessage(R.string.text_need_set_app_permissions)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When all permissions are already granted the dialog just closes;
							// otherwise the app's details page in system settings opens.
							if (!hasPermissions(getActivity(), REQUIRED_PERMISSIONS)) {
								Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.parse("package:" + activity.getPackageName());
								intent.setData(uri);
								getActivity().startActivityForResult(intent, 1);
							} else {
								dismiss();
							}
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back finishes the host activity and consumes the key, so the dialog
							// is not simply dismissed.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								activity.finish();
								return true;
							}
							return false;
						}
					})
					.create();
		}

		@Override
		public void show(FragmentManager fragmentManager, String tag) {
			try {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.add(this, tag);
				transaction.commitAllowingStateLoss();
			} catch (IllegalStateException ignore) {}
		}
	}
}
