/*
 * Keeps one MediaScannerConnection per instance. A request made while disconnected stores the path
 * and connects, and the connect callback then scans that stored path. Each completed scan
 * disconnects, so the next request reconnects.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Calls MediaScannerConnection to start media scan. Then the media is added to the Media database.
 */
public class MediaScanner {
    private MediaScannerConnection scanner;
    private String pendingPath;

    public MediaScanner(Context context) {
        scanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                scanner.scanFile(pendingPath, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                scanner.disconnect();
            }
        });
    }

    public void scanFile(String path) {
        if (path != null) {
            if (scanner.isConnected()) {
                scanner.scanFile(path, null);
            } else {
                // Only one pending path is held; a second call before the connection comes up
                // replaces it, and the first path is not scanned.
                pendingPath = path;
                scanner.connect();
            }
        }
    }
}
