/*
 * Shows a dialog for browsing folders from a starting path and choosing files whose names end in
 * one of the given extensions. The constructor lowercases the extensions, loads the start folder
 * and shows the dialog at once. Tapping a folder or ".." reloads the entries and installs a new
 * adapter, and tapping a file reports just that file. The positive button, visible only when the
 * folder holds more than one matching file, reports all of them. Both report paths then cancel the
 * dialog. reloadFiles rebuilds the shared entries and selectableFiles lists.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.photostudio.utils.LayoutUtils;
import com.ixlevia.resources.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooserDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    private FileFilter fileFilter;

    private Context context;

    private String[] extensions;

    private File currentDir;

    private List<File> entries = new ArrayList<File>();
    private ArrayList<File> selectableFiles = new ArrayList<File>();

    private ListView listView;

    private TextView pathView;

    private FileSelectListener listener = null;

    private AlertDialog dialog;

    public FileChooserDialog(Context context, FileSelectListener listener, String initialPath, String[] extensions, String msg) {
        this.context = context;
        this.listener = listener;
        this.extensions = extensions;

        // The caller's array is lowercased in place, since the field holds the same array; names
        // are lowercased too, so matching ignores case.
        for (int i = 0; i < extensions.length; i++) {
            this.extensions[i] = this.extensions[i].toLowerCase();
        }

        // Directories always pass so the user can navigate; files need an allowed suffix.
        fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || hasAllowedExtension(file.getName().toLowerCase());
            }
        };

        if (LayoutUtils.canUseExternalFilesDirs()) {
            context.getExternalFilesDirs(null);
        }

        currentDir = initialPath != null ? new File(initialPath) : Environment.getExternalStorageDirectory();
        reloadFiles();

        final ArrayAdapter<File> entryAdapter = new FileAdapter(android.R.layout.simple_list_item_1);

        pathView = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
        pathView.setText(initialPath);

        TextView titleView = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
        titleView.setAllCaps(true);
        titleView.setBackgroundColor(context.getResources().getColor(R.color.bottom_bar_color));
        titleView.setText(msg);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleView);
        layout.addView(pathView);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCustomTitle(layout);
        dialogBuilder.setAdapter(entryAdapter, this);
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialogBuilder.setPositiveButton(R.string.add_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectAllFiles();
            }
        });

        dialog = dialogBuilder.create();
        listView = dialog.getListView();
        listView.setOnItemClickListener(this);

        // The dialog must be shown before getButton can return its buttons.
        dialog.show();

        // "Add all" appears only for two or more matching files, since a single file is picked by
        // tapping it.
        if (selectableFiles.size() > 1) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds both lists from currentDir. If listFiles returns null because the folder can't be
     * read, only ".." may remain.
     */
    private void reloadFiles() {
        entries.clear();
        selectableFiles.clear();

        File[] dirs = currentDir.listFiles(fileFilter);

        // ".." is offered only when a parent exists and can be listed.
        if (currentDir.getParent() != null && currentDir.getParentFile().listFiles() != null) {
            entries.add(new File(".."));
        }

        if (dirs != null) {
            for (File f : dirs) {
                entries.add(f);
                if (f.isFile()) {
                    selectableFiles.add(f);
                }
            }
        }

        // Directories sort before files, and each group sorts by lowercased name: for example
        // Alpha/, a.png, b.jpg.
        Collections.sort(entries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }

            public int compareFiles(File file1, File file2) {
                if ((file1.isDirectory() && file2.isDirectory()) || (file1.isFile() && file2.isFile())) {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }

                return file1.isFile() ? 1 : -1;
            }
        });
    }

    /**
     * Plain suffix match, so ".jpg" matches "photo.jpg", and a suffix without a dot such as "png"
     * also matches "xpng". An empty extensions array lets no file through.
     */
    private boolean hasAllowedExtension(String filename) {
        for (String ext : extensions) {
            if (filename.endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    private void selectAllFiles() {
        // The listener receives the dialog's own list, not a copy.
        listener.onFilesSelected(selectableFiles);
        dialog.cancel();
    }

    /**
     * Taps reach onItemClick, which is set on the list view after create and replaces the
     * builder's click handling.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do empty
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        if (which < 0 || which >= entries.size()) {
            return;
        }

        File file = entries.get(which);

        if (file.isFile()) {
            ArrayList<File> selectedFile = new ArrayList<File>();
            selectedFile.add(file);

            listener.onFilesSelected(selectedFile);
            dialog.cancel();
        } else {
            // ".." moves to the parent of currentDir; any other entry becomes the new folder.
            currentDir = entries.get(which).getName().equals("..") ? currentDir.getParentFile() : entries.get(which);
            pathView.setText(currentDir.getPath());
            reloadFiles();
            ArrayAdapter<File> entryAdapter = new FileAdapter(android.R.layout.simple_list_item_1);
            listView.setAdapter(entryAdapter);

            // Button visibility is recomputed for the new folder's matching files.
            if (selectableFiles.size() > 1) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            } else {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Backed directly by the shared entries list, so reloadFiles changes what it shows.
     */
    public class FileAdapter extends ArrayAdapter<File> {
        public FileAdapter(int resource) {
            super(FileChooserDialog.this.context, resource, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // Shows only the last name component, such as "photo.jpg", instead of the full path
            // that File.toString would give.
            view.setText(entries.get(position) == null ? ".." : entries.get(position).getName());

            return view;
        }
    }

    public interface FileSelectListener {
        /**
         * Receives one file for a tap, or every matching file in the current folder for "add all".
         */
        void onFilesSelected(ArrayList<File> file);
    }
}
