/*
 * Maps image file paths and content Uris between the local file system and the MediaStore.
 * resolveRealPath tries each source in turn: a plain file Uri, document-provider lookups on API 19
 * and later, direct and _id-based MediaStore queries, and finally a copy of the content into a
 * temp file. The temp file's path is kept in a static Uri-to-path map that is shared by every
 * call. getMediaStoreUri and updateMediaRecord find a MediaStore row by an exact match on its DATA
 * column and insert a new row when none matches. scanMediaFile chains getMediaStoreUri with a scan
 * broadcast, and openGallery starts an image picker.
 */
package com.ixlevia.photostudio.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.text.TextUtils;

import com.ixlevia.lib.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.List;

public final class MediaPathResolver {
    // uri to path cache
    private static HashMap<Uri, String> uriPathCache = new HashMap<>();

    /**
     * Checks if the file is located inside the MediaStore and return the MediaStore Uri of
     * this file.
     *
     * @param context Context
     * @param filePath path to the file in local storage
     * @param insertInMediaStoreIfNeeded boolean indicating whether to add the file to MediaStore
     * @return MediaStore Uri of this file
     */
    public static Uri getMediaStoreUri(Context context,
                                       String filePath,
                                       boolean insertInMediaStoreIfNeeded) {
        Uri mediaUri = null;
        Cursor c = null;
        try {
            ContentResolver resolver = context.getContentResolver();

            if (resolver == null) {
                return null;
            }

            // find the file in gallery
            c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA },
                    MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[] {filePath},
                    MediaStore.Images.ImageColumns._ID);

            if (c == null) {
                return null;
            }

            if (c.moveToFirst()) {
                // The value read here is the DATA column, the stored path. It must equal filePath
                // exactly, or the method gives up with null.
                String mediaStoreId = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                if (!mediaStoreId.equals(filePath)) {
                    return null;
                }

                long id = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                // Builds the row Uri by appending the numeric _id, so id 42 gives
                // EXTERNAL_CONTENT_URI/42.
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
            } else if (insertInMediaStoreIfNeeded) {
                // add the photo to gallery
                long timeNow = System.currentTimeMillis();
                // No row matched, so a new one is inserted. DATE_ADDED and DATE_MODIFIED are
                // stored in seconds and DATE_TAKEN in milliseconds; for example, 5000 ms becomes
                // 5.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timeNow / 1000L);
                values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timeNow / 1000L);
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeNow);
                mediaUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Null when the resolver or cursor is missing, the path does not match, no row exists and
        // insertion was not requested, or any exception was swallowed above.
        return mediaUri;
    }

    public static String getFilePath(Context context, Uri uri) {
        // Always allows the temp-file copy as the last fallback.
        return resolveRealPath(context, uri, true);
    }

    /**
     * Returns the DATA column of the first row matching selection on uri, or null when the cursor
     * is null or empty. Unlike queryFilePath it catches nothing, so a provider without a DATA
     * column makes getColumnIndexOrThrow throw to the caller.
     */
    static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = { column };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            // The finally block also runs after the return inside try, so the cursor is closed on
            // every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Try to resolve Uri to a real OS path
     *
     * @param context The application's context.
     * @param uri The Uri to query.
     * @param forceCacheToFile force file caching
     * @return real OS path
     */
    public static String resolveRealPath(Context context, Uri uri, boolean forceCacheToFile) {
        if (uri == null) {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();

        // A file Uri already carries its path, so no provider lookup is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // KitKat or newer supports SAF (Storage Access Framework)
        if (LayoutUtils.isKitKatOrLater()) {
            // The document-provider lookup runs first. Null means the Uri is not a document Uri or
            // the lookup found nothing.
            path = getPathFromDocumentUri(context, resolver, uri);
        }

        if (path == null) {
            if ("content".equals(uri.getScheme())) {
                path = queryFilePath(resolver, uri, null, null);
                if (path == null) {
                    String uriLastPathSegment = uri.getLastPathSegment();
                    path = queryFilePath(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] {uriLastPathSegment});
                    if (path == null) {
                        path = queryFilePath(resolver, MediaStore.Images.Media.INTERNAL_CONTENT_URI, "_id=?", new String[] {uriLastPathSegment});
                    }
                }
            }
        }

        // Only used for the http check below, so a web Uri nested inside a wrapper Uri is still
        // detected.
        Uri normalizedUri = normalizeUri(uri);

        // fall back to a cached local copy of the uri
        if (path == null
                || TextUtils.equals(uri.toString(), path)
                || normalizedUri.toString().startsWith("http")) {
            // Reached when nothing resolved, when the resolved path is just the Uri string, or
            // when the normalized Uri starts with http. A copy made earlier for this Uri is reused
            // from the cache.
            path = uriPathCache.get(uri);
            if (path == null) {
                // If the Uri string is itself one of the cached temp-file paths, it is returned as
                // is.
                if (uriPathCache.containsValue(uri.toString())) {
                    path = uri.toString();
                }
            }
            if (path == null) { // If 1st OS image resolution failed
                if (forceCacheToFile) {
                    // Without forceCacheToFile, this branch can end with a null result.
                    path = copyUriToTempFile(context, uri); // Try to copy file from the Uri to cache
                }
            }
        }
        return path;
    }

    public static void openGallery(Activity activity, int requestCode, boolean allowMultipleForAPI18) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // API 19 and later also request persistable and write grants and set multi-select from the
        // flag. Older versions pick a single image without them.
        if (Build.VERSION.SDK_INT >= 19) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultipleForAPI18);
        }
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The picked result comes back to the activity under requestCode. The chooser title comes
        // from a library string resource.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.system_gallery)), requestCode);
    }

    /**
     * Scan the system media content to add the file
     *
     * @param context Context
     * @param filePath path to file in local storage
     */
    public static void scanMediaFile(Context context, String filePath) {
        // A null or empty path does nothing.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        // Trigger media scanner to update a content provider.
        Uri uri = getMediaStoreUri(context, filePath, true);
        // getMediaStoreUri may insert the row first. broadcastMediaScan ignores a null Uri, so a
        // failed lookup sends nothing.
        broadcastMediaScan(context, uri);
    }

    /**
     * Runs the same query as the generic content branch of getPathFromDocumentUri. Here exceptions
     * are only printed, and the result must contain a path separator.
     */
    private static String queryFilePath(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri,
                    new String[] { MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME }, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                String columnName = MediaStore.Images.ImageColumns.DATA;
                // the gallery3d provider is read from the display name column
                if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                    // For the gallery3d authority, DISPLAY_NAME is read instead of DATA.
                    columnName = MediaStore.Images.ImageColumns.DISPLAY_NAME;
                }
                int columnIndex = cursor.getColumnIndex(columnName);
                // getColumnIndex gives -1 when the provider lacks the column, which leaves path
                // null.
                if (columnIndex != -1) {
                    path = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // a value without a path separator is not a file path
        if (path != null && !path.contains(File.separator)) {
            // For example, a bare name such as photo.jpg is rejected, which sends resolveRealPath
            // on to its next query.
            path = null;
        }
        return path;
    }

    /**
     * Add information about the files to the MediaStore. Usable for signaling to other applications
     *
     * @param context      Context
     * @param filePath     output file path
     * @param orientation  file orientation
     * @param dateModified date modified
     */
    public static void updateMediaRecord(Context context, String filePath, int orientation, long dateModified) {
        Cursor cursor = null;
        ContentValues cv = null;
        try {
            // The orientation argument is converted with BitmapUtils.getExifRotation before it is
            // stored in the ORIENTATION column.
            int rotation = BitmapUtils.getExifRotation(orientation);
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA },
                    MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[] {filePath},
                    MediaStore.Images.ImageColumns._ID);

            // With no cursor, nothing is written.
            if (cursor == null) {
                return;
            }

            cv = new ContentValues();
            // For an existing row, only orientation and modification time are updated, matched
            // again by DATA. Otherwise a full row is inserted, with times in seconds except
            // DATE_TAKEN, which is in milliseconds.
            if (cursor.moveToFirst()) {
                cv.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
                cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateModified / 1000L);
                resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{filePath});
            } else {
                cv.put(MediaStore.Images.ImageColumns.DATA, filePath);
                cv.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateModified / 1000L);
                cv.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateModified / 1000L);
                cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateModified);
                cv.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            }
        } catch (Exception e) {
            // Failures are only printed, because the method has no result to report them through.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Called only after the API 19 check in resolveRealPath. It dispatches on the document
     * authority and returns null for non-document Uris and for downloads documents with an empty
     * id.
     */
    @TargetApi(19)
    private static String getPathFromDocumentUri(Context context, ContentResolver resolver, Uri uri) {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                // External storage documents are handed to FileIOTools.getRealPath.
                return FileIOTools.getRealPath(uri);
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {

                final String id = DocumentsContract.getDocumentId(uri);
                if (!TextUtils.isEmpty(id)) {
                    // A raw: id carries the file path itself, so raw:/storage/x.jpg gives
                    // /storage/x.jpg.
                    if (id.startsWith("raw:")) {
                        return id.replaceFirst("raw:", "");
                    }
                    try {
                        // A numeric id becomes a row under the downloads provider. A non-numeric
                        // id makes Long.valueOf throw, which yields null.
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/my_downloads"), Long.valueOf(id));
                        return queryDataColumn(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Media document ids have the form type:id. For example, image:42 selects the
                // external images table and _id 42.
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };

                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
            else if ("content".equals(uri.getScheme())) { // MediaStore (and general)
                // Other document providers are asked for DATA (or DISPLAY_NAME for gallery3d) on
                // the Uri itself. Unlike queryFilePath, a value without a separator is returned as
                // is.
                String path = null;
                // set cursor to null
                Cursor cursor = null;
                try {
                    // try to get the file path out of the content uri
                    cursor = resolver.query(uri, new String[] {
                            MediaStore.Images.ImageColumns.DATA,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME }, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String columnName = MediaStore.Images.ImageColumns.DATA;
                        // the gallery3d provider is read from the display name column
                        if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                            columnName = MediaStore.Images.ImageColumns.DISPLAY_NAME;
                        }
                        int columnIndex = cursor.getColumnIndex(columnName);
                        if (columnIndex != -1) {
                            path = cursor.getString(columnIndex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return path;
            }
        }
        // Reached for non-document Uris and for downloads documents whose id is empty.
        return null;
    }

    /**
     * Send a broadcast so MediaScanner will scan the given Uri and add it.
     *
     * @param context Context
     * @param mediaUri the Uri to broadcast
     */
    public static void broadcastMediaScan(Context context, Uri mediaUri) {
        if (mediaUri == null) {
            return;
        }

        // A scan-file broadcast with the Uri as its data asks the media scanner to index that
        // item.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(mediaUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Checks if the file is located on an external storage other than the primary one
     *
     * @param imageUri the Uri to check
     * @return true if the Uri is an external storage document that is not on the primary storage
     */
    public static boolean isPrimaryExternalStorage(Uri imageUri) {
        // get all Path segments from the URI
        List<String> pathSegments = imageUri.getPathSegments();
        // Returns true only for external storage documents with no decoded path segment starting
        // with primary. For example, document/primary:DCIM/a.jpg gives false and
        // document/1234-5678:a.jpg gives true.
        boolean isOnPrimaryStorage = false;

        for (String pathSegment : pathSegments) {
            if (pathSegment.startsWith("primary")) {
                isOnPrimaryStorage = true;
                break;
            }
        }
        // the file is not located in an External storage or it's located
        // on the primary one -> return false
        return isExternalStorageDocument(imageUri) && !isOnPrimaryStorage;
    }

    private static String copyUriToTempFile(Context context, Uri uri) {
        InputStream inputStream = null;
        FileChannel destinationChannel = null;
        ReadableByteChannel sourceChannel = null;
        RandomAccessFile rndFile = null;
        ByteBuffer buffer = null;
        File destFile = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(uri);
            // The stream is opened before the temp file is created. If either is null, the method
            // returns null before anything is cached.
            destFile = FileIOTools.createTempFile(context, false);
            if (destFile == null || inputStream == null) {
                return null;
            }
            String fileAbsolutePath = destFile.getAbsolutePath();
            // The path is cached before copying so later resolveRealPath calls reuse it. The
            // IOException and NullPointerException handlers below remove it again.
            uriPathCache.put(uri, fileAbsolutePath);

            rndFile = new RandomAccessFile(destFile, "rw");
            destinationChannel = rndFile.getChannel();
            sourceChannel = Channels.newChannel(inputStream);
            // Uses a 4096-byte direct buffer as the transfer window between the two channels.
            buffer = ByteBuffer.allocateDirect(4096);
            // Loops until the source reports end of stream and the buffer is drained. flip exposes
            // the bytes read for writing, and compact keeps any unwritten remainder, so partial
            // writes lose no data.
            while (sourceChannel.read(buffer) >= 0 || buffer.position() > 0) {
                buffer.flip();
                destinationChannel.write(buffer);
                buffer.compact();
            }
            // EXIF tags are copied into the new file. An IOException here is ignored, so the
            // copied data is still returned.
            try {
                ExifInterface exifSource = new ExifInterface(inputStream);
                ExifInterface exifDestination = new ExifInterface(fileAbsolutePath);
                FileIOTools.copyEXIF(exifSource, exifDestination, false);
            } catch (IOException e) {
                // ignore
            }
            return fileAbsolutePath;
        } catch (IOException e) {
            // Logs with a numbered prefix that tells the two failure kinds apart, then drops the
            // cache entry so the method returns null.
            Logger.logException(new Exception("#1: " + e.getMessage()));
            uriPathCache.remove(uri);
        } catch (NullPointerException e) {
            Logger.logException(new Exception("#2: " + e.getMessage()));
            uriPathCache.remove(uri);
        } finally {
            // Runs on every exit, including the early null return, then closes the stream, both
            // channels and the file through FileIOTools.close.
            if (buffer != null) {
                buffer.clear();
            }
            FileIOTools.close(inputStream);
            FileIOTools.close(sourceChannel);
            FileIOTools.close(destinationChannel);
            FileIOTools.close(rndFile);
        }
        return null;
    }

    /**
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static Uri normalizeUri(Uri uri) {
        String uriPath = uri.toString();
        String path = uri.getPath();
        if (path != null) {
            int idx = path.indexOf("content://");
            int endIndex = path.indexOf("/ACTUAL");
            if (idx != -1) {
                if (endIndex == -1) {
                    uriPath = path.substring(idx, path.length());
                } else {
                    uriPath = path.substring(idx, endIndex);
                }
            }
        }

        int endIdx = uriPath.indexOf("/ACTUAL");
        if (endIdx != -1) {
            uriPath = uriPath.substring(0, endIdx);
        }

        return Uri.parse(uriPath);
    }

    /**
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
