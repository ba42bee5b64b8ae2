/*
 * Subclasses the support FileProvider so the manifest can declare the app's own provider class.
 * getFileUri passes straight through to getUriForFile, which throws IllegalArgumentException for a
 * file outside the configured paths.
 */
package com.ixlevia.photostudio.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The app's FileProvider: hands out content URIs for its own files (sticker files, fonts,
 * textures) to the app that asked for an edit. Its authority is ServiceLocator.getAppKey(), and the
 * manifest entry names the shared paths (res/xml/ps_file_paths.xml).
 */
public class PSFileProvider extends FileProvider {

    public static Uri getFileUri(Context context, String authority, File file) {
        return getUriForFile(context, authority, file);
    }
}
