/*
 * Creates camera_log.txt under DCIM/Camera on shared external storage, registers it with the media
 * scanner, and offers static reading and deletion of that file. getInstance makes the single
 * instance lazily, and the constructor does the file setup, printing any failure rather than
 * throwing it.
 */
package com.ixlevia.photostudio.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.ixlevia.cameraplus.core.CameraApplication;

import java.io.File;
import java.io.FileInputStream;

public class FileLogger {
    private static FileLogger instance = null;

    private FileLogger() {
        // The constructor publishes itself here; getInstance ignores its own new expression and
        // returns this field.
        instance = this;
        System.out.println("::::create file log");
        try {
            File log = getLogFile();
            if (log != null) {
                if (!log.exists()) {
                    log.createNewFile();
                }

                // Scanning adds the file to the media store; the completion callback does nothing.
                MediaScannerConnection.scanFile(CameraApplication.getInstance().getApplicationContext(),
                        new String[]{log.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        }
                );
            }
        } catch (Exception e) {
            System.out.println("::::File Log constructor error: " + e);
        }
    }

    public static FileLogger getInstance() {
        if (instance == null) {
            new FileLogger();
        }
        return instance;
    }

    /**
     * Reads one byte at a time, casting each to a char, until end of file or the first zero byte.
     * A read error ends the loop early, and whatever was read so far is returned.
     */
    private static String readFile(File file) {

        StringBuffer txt = new StringBuffer();
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(file);
            int x;
            while ((x = fs.read()) > 0) {
                txt.append((char) x);
            }
        } catch (Exception ignore) {
        } finally {
            try {
                if (fs != null) fs.close();
            } catch (Exception ignore) {
            }
        }


        return txt.toString();
    }

    /**
     * Deletes the file if it exists. If the instance did not exist yet, creating it first makes an
     * empty log file before this check.
     */
    public static void deleteLogFile() {

            File logFile = getInstance().getLogFile();
            if (logFile.exists()) {
                System.out.println("::::delete existing file");
                logFile.delete();
            }


    }

    public static String readLog() {
        return readFile(getInstance().getLogFile());
    }

    /**
     * Creates DCIM and its Camera subfolder if they are missing, then returns the Camera folder's
     * absolute path.
     */
    private String getLogDirectory() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File logDir = new File(dcim + "/Camera/");
        logDir.mkdirs();
        return logDir.getAbsolutePath();
    }

    public File getLogFile() {
        File logDirectory = new File(getLogDirectory());
        logDirectory.mkdirs();
        return new File(logDirectory, "camera_log.txt");
    }
}
