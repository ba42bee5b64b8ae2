/*
 * Keeps an ordered list of file paths as one JSON array in files.txt, inside the app's external
 * files directory. Each operation loads the whole array, builds a new one and rewrites the file,
 * so the file is the only state. loadFiles creates an empty file when none exists, and returns an
 * empty array for empty or unparsable content.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageListStorage {
    /**
     * Reads the file line by line into one string; on an IOException the text read so far is
     * returned.
     */
    private static String readFileLines(File file) {
        StringBuilder text = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
        return text.toString();
    }

    public static JSONArray getFiles(Context context) {
        return loadFiles(context);
    }

    public static void insertFile(Context context, String fileName) {
        insertFile(context, fileName, 0);
    }

    /**
     * Builds a list one longer, with fileName at position and later paths shifted by one. Example:
     * [a, b] with position 1 gives [a, fileName, b]. position must lie between 0 and the current
     * length; outside that range an index lookup fails and is logged, and fileName is not placed.
     */
    public static void insertFile(Context context, String fileName, int position) {
        JSONArray files = new JSONArray();
        JSONArray existingFiles = loadFiles(context);

        for (int i = 0; i < existingFiles.length() + 1; i++) {
            try {
                if (i < position) {
                    files.put(existingFiles.getString(i));
                } else if (i > position) {
                    files.put(existingFiles.getString(i - 1));
                } else {
                    files.put(fileName);
                }
            } catch (JSONException e) {
                Log.e(ImageListStorage.class.getSimpleName(), "error adding path to images list: " + e);
                e.printStackTrace();
            }
        }

        saveFiles(context, files);
    }

    /**
     * Replaces the list file: it deletes the file, creates it empty, then writes the JSON text and
     * a newline. Write errors are printed, not thrown.
     */
    private static void saveFiles(Context context, JSONArray files) {
        File listDir = new File(getFilesDir(context), "files.txt");

        if (listDir.exists()) {
            listDir.delete();
        }

        try {
            listDir.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(listDir, true));

            buf.append(files.toString());
            buf.newLine();

            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static boolean isVideoPath(String path) {
        return path != null && path.endsWith(".mp4");
    }

    /**
     * Drops every entry equal to fileName and returns the index of the last match, or -1 if none
     * matched. The file is rewritten even when nothing matched.
     */
    public static int removeFile(Context context, String fileName) {
        JSONArray files = loadFiles(context);
        JSONArray newFiles = new JSONArray();

        int position = -1;
        for (int i = 0; i < files.length(); i++) {
            try {
                if (!files.getString(i).equals(fileName)) {
                    newFiles.put(files.getString(i));
                } else {
                    position = i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        saveFiles(context, newFiles);
        return position;
    }

    /**
     * The external files directory with a trailing slash added.
     */
    public static String getFilesDir(Context context) {
        return context.getExternalFilesDir(null) + "/";
    }

    /**
     * Removes paths whose file is missing or empty, and returns true if any was removed. The loop
     * walks the array loaded once at the start, while each removeFile call reloads and rewrites
     * the file, so earlier removals persist.
     */
    public static boolean removeMissingFiles(Context context) {
        JSONArray files = loadFiles(context);
        boolean filesRemoved = false;

        for (int i = 0; i < files.length(); i++) {
            try {
                String path = files.getString(i);

                File file = new File(path);
                if (!file.exists() || file.length() == 0) {
                    removeFile(context, path);
                    filesRemoved = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return filesRemoved;
    }

    /**
     * Creates the list file when it is missing so the read below finds it; a creation failure is
     * printed.
     */
    private static JSONArray loadFiles(Context context) {
        File listDir = new File(getFilesDir(context), "files.txt");

        if (!listDir.exists()) {
            try {
                listDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String text = readFileLines(listDir);
        // A new, empty file yields an empty array instead of a parse error.
        if (text.equals("")) {
            return new JSONArray();
        }

        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
