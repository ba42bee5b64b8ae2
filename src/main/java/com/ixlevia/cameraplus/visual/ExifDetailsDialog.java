/*
 * Shows a details dialog for one media file whose path travels in the fragment arguments.
 * newInstance stores the path under ARG_PATH. onCreateDialog reads it back and fills the name,
 * path, size, EXIF date, EXIF orientation and pixel resolution rows of an inflated layout, hiding
 * a row's parent group when it has nothing to show. show adds the fragment to an
 * AppCompatActivity, and the dialog's single OK button dismisses it.
 */
package com.ixlevia.cameraplus.visual;

import android.app.Activity;
import android.app.Dialog;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsflyer.adx.custom.R;
import com.ixlevia.cameraplus.utils.ImageFileUtils;
import com.ixlevia.photostudio.utils.ImageListStorage;

import java.io.File;
import java.util.Locale;

/**
 * The dialog keeps no fields, so everything it displays is rebuilt from the arguments bundle
 * whenever the system recreates the fragment.
 */
public class ExifDetailsDialog extends DialogFragment {

    /**
     * Callers should create the dialog here so ARG_PATH is present; a null or empty path leaves
     * every row unfilled.
     */
    public static ExifDetailsDialog newInstance(String path) {
        Bundle args = new Bundle();
        args.putString("ARG_PATH", path);
        ExifDetailsDialog fragment = new ExifDetailsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog built below becomes its host through
        // setView.
        View contentView = View.inflate(getContext(), R.layout.dialog_exif_details, null);

        TextView name = (TextView) contentView.findViewById(com.bestselfie.camerahd.filter.R.id.name);
        TextView path = (TextView) contentView.findViewById(com.bestselfie.camerahd.filter.R.id.path);
        TextView orientation = (TextView) contentView.findViewById(com.bestselfie.camerahd.filter.R.id.orientation);
        TextView size = (TextView) contentView.findViewById(com.bestselfie.camerahd.filter.R.id.size);
        TextView date = (TextView) contentView.findViewById(com.bestselfie.camerahd.filter.R.id.date);
        TextView resolution = (TextView) contentView.findViewById(com.bestselfie.camerahd.filter.R.id.resolution);

        Bundle args = getArguments();
        if (args != null) {
            String directory;

            String filepath = args.getString("ARG_PATH");
            if (!TextUtils.isEmpty(filepath)) {
                path.setText(filepath);
                // Example: for "/sdcard/DCIM/IMG_1.jpg" the last separator is at 12 and the last
                // dot at 18, so the name shown is "IMG_1". A path with no extension, or with a dot
                // only in a folder name, leaves the name unset.
                int separatorIndex = filepath.lastIndexOf(File.separator);
                int dotIndex = filepath.lastIndexOf(".");
                if (separatorIndex > -1 && dotIndex > separatorIndex) {
                    name.setText(filepath.substring(separatorIndex + 1, dotIndex));
                }

                File file = new File(filepath);
                // File.length() returns 0 for a file that doesn't exist, so a missing file still
                // gets a formatted size.
                size.setText(ImageFileUtils.formatFileSize(file.length()));
                // A null result hides both the date row and the orientation row in the else branch
                // below.
                ExifInterface exifInterface = ImageFileUtils.readExif(filepath);
                if (exifInterface != null) {
                    String save = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                    if (TextUtils.isEmpty(save)) {
                        ((ViewGroup) date.getParent()).setVisibility(View.GONE);
                    } else {
                        date.setText(save);
                    }

                    save = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
                    // Video paths never show an orientation row, even when the tag is present.
                    if (ImageListStorage.isVideoPath(filepath) || TextUtils.isEmpty(save)) {
                        ((ViewGroup) orientation.getParent()).setVisibility(View.GONE);
                    } else {
                        // Indexed by the EXIF orientation number 0 to 8. 0 is undefined, 1 normal,
                        // 2 horizontal flip, 3 a 180° turn, 4 vertical flip, 5 transpose, 6 a 90°
                        // turn, 7 transverse and 8 a 270° turn.
                        String[] orientations = {
                                getResources().getString(com.bestselfie.camerahd.filter.R.string.undefined),
                                getResources().getString(com.bestselfie.camerahd.filter.R.string.normal),
                                getResources().getString(com.bestselfie.camerahd.filter.R.string.flip_horizontal),
                                "180°",
                                getResources().getString(com.bestselfie.camerahd.filter.R.string.flip_vertical),
                                getResources().getString(com.bestselfie.camerahd.filter.R.string.transpose),
                                "90°",
                                getResources().getString(com.bestselfie.camerahd.filter.R.string.transverse),
                                "270°"
                        };
                        // For example, a tag value of "6" selects "90°".
                        int index = Integer.parseInt(save);
                        try{
                            // A value outside 0 to 8, such as 9, throws
                            // ArrayIndexOutOfBoundsException and the catch shows the undefined
                            // label instead.
                            directory = orientations[index];
                            // For the normal label only, text from the first '(' onward is
                            // dropped, keeping anything before it.
                            if (index == 1) {
                                int i = directory.indexOf('(');
                                if (i != -1) {
                                    directory = directory.substring(0, i);
                                }
                            }
                            orientation.setText(directory);
                        } catch (Exception e) {
                            // IndexOutOfBounds
                            orientation.setText(orientations[0]);
                        }
                    }
                } else {
                    ((ViewGroup) date.getParent()).setVisibility(View.GONE);
                    ((ViewGroup) orientation.getParent()).setVisibility(View.GONE);
                }

                Pair<Integer, Integer> d = ImageFileUtils.getImageSize(filepath);
                // A width of 0 or less hides the resolution row.
                if (d.first > 0) {
                    // Locale.US keeps the digits ASCII, giving text such as "4000x3000".
                    resolution.setText(String.format(Locale.US, "%dx%d", d.first, d.second));
                } else {
                    ((ViewGroup) resolution.getParent()).setVisibility(View.GONE);
                }
            }
        }

        // The positive button has no listener, so a tap only dismisses the dialog, and
        // setIcon(null) leaves the title without an icon.
        return new AlertDialog.Builder(getContext())
            .setTitle(com.bestselfie.camerahd.filter.R.string.details)
            .setIcon(null)
            .setView(contentView)
            .setPositiveButton(com.bestselfie.camerahd.filter.R.string.ok, null)
            .create();
    }

    /**
     * Any exception is swallowed, including the ClassCastException from a non-AppCompat activity,
     * so the dialog can silently fail to appear.
     */
    public void show(Activity activity) {
        try {
            // Every instance uses the same class-name tag.
            String tag = ExifDetailsDialog.class.getSimpleName();
            ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(this, tag)
                    .commitAllowingStateLoss();
        } catch (Exception ignored) {}
    }
}
