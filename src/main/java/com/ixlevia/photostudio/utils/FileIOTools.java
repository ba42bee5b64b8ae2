/*
 * Static storage helpers for the photo editor. Its main job is saving a bitmap as JPEG or PNG and
 * keeping EXIF data from the source photo. Other helpers turn content URIs into file paths, find
 * the app's data folder, delete files and leftover temporaries, and close streams without
 * throwing. save2file first tries savePhotoExternalLollipop, which needs a persisted document-tree
 * grant that covers the target folder; it walks down to that folder as a DocumentFile and writes
 * through saveBitmap. When that path returns null or throws IllegalArgumentException,
 * savePhotoInternal writes an ordinary java.io.File instead. Both paths read the output format and
 * quality from the "EDITOR_OUTPUT_FORMAT" and "OUTPUT_QUALITY" settings through ServiceLocator,
 * and a locked Photo forces PNG. The only shared state is the EXIF_TAGS table and those settings.
 */
package com.ixlevia.photostudio.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.Photo;
import com.ixlevia.photostudio.utils.settings.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Every member is static and the constructor is private, so the class is only a namespace for
 * these helpers.
 */
public final class FileIOTools {
    private FileIOTools() {
    }

    // EXIF tags copied from the source image to the saved one
    static private String[] EXIF_TAGS = {"ExposureTime", "ApertureValue", "MaxApertureValue", "ISOSpeedRatings",
            "JpgFromRaw", "GPSAltitude", "GPSAltitudeRef",
            "DateTimeDigitized", "ExposureProgram", "Flash", "FocalLength", "GPSDateStamp", "GPSLatitude",
            "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod",
            "GPSTimeStamp", "Make", "Model", "SubSecTime", "SubSecTimeOriginal", "SubSecTimeDigitized",
            "WhiteBalance"};

    /**
     * Copies the bytes of the file at src into dst, creating or truncating dst. An IOException is
     * only logged, so the caller gets no sign of failure and dst may be left partly written.
     */
    static public void copyFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copy(in, out);
        } catch (IOException e) {
            Log.e("FileIOTools", "Unable to copy file: " + e);
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Writes comment to pathToFolder/name, replacing any earlier content. Each piece from split is
     * followed by '\n', so the file always ends with a newline: "a\nb" becomes "a\nb\n", and
     * "a\n\n" becomes "a\n" because split drops trailing empty pieces. A null comment throws
     * NullPointerException, which is not caught here.
     */
    static public void saveToFile(String pathToFolder, String name, String comment) {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(pathToFolder + File.separatorChar + name);
            String[] strings = comment.split("\n");
            for (String aString : strings) {
                fileWriter.write(aString);
                fileWriter.write('\n');
            }
        } catch (IOException e) {
            Log.e("FileIOTools", "Unable to save text to file: " + e);
        } finally {
            close(fileWriter);
        }
    }

    /**
     * Gets external sdcard directory.
     *
     * @param context action context
     * @return {@value null} if sdcard does not exist otherwise the path to sdcard directory
     */
    static public String getExternalDataDir(Context context) {
        // Stays null unless a mounted, writable secondary volume is found; a null result makes
        // getDataDir fall back to internal storage.
        String externalDataDir = null;
        // A value of zero for this setting skips secondary storage entirely.
        int type = ServiceLocator.getResourceLoader().getIntOrZero("SAVE_ON_SDCARD2");
        if (type != 0) {
            // Index 0 is the app folder on primary storage and index 1 the first secondary volume;
            // an entry can be null when its volume is unavailable, hence the length and null
            // checks.
            File[] paths = ContextCompat.getExternalFilesDirs(context, null);
            if (paths.length > 1 && paths[1] != null) {
                // Test if the second external storage is present and accessible for reading and writing.
                if (LayoutUtils.isAtLeastKitKat()) {
                    // From KitKat on, the state of that exact volume can be queried.
                    String state = Environment.getStorageState(paths[1]);
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        externalDataDir = paths[1].getAbsolutePath();
                    }
                } else {
                    String state = Environment.getExternalStorageState(); // reports state of the first external storage
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        externalDataDir = paths[1].getAbsolutePath();
                    }
                }
            }
        }

        // Being mounted is not enough: checkCanWriteToPath also creates the folder if needed and
        // writes a probe file. A volume that is mounted but read-only therefore still gives null.
        if (!checkCanWriteToPath(externalDataDir)) {
            externalDataDir = null;
        }

        return externalDataDir;
    }

    /**
     * Returns the writable secondary-storage folder when the setting enables it, otherwise the
     * app's private dataDir from PackageInfo. The checked exception can only come from looking up
     * the app's own package.
     */
    public static String getDataDir(Context context) throws PackageManager.NameNotFoundException {
        String externalExtraParent = getExternalDataDir(context);
        if (externalExtraParent == null) {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            return packageInfo.applicationInfo.dataDir;
        }

        return externalExtraParent;
    }

    /**
     * Swallows every Throwable and returns an empty string, so callers must treat "" as meaning no
     * folder.
     */
    public static String getDataDirSafe(Context context) {
        try {
            return getDataDir(context);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Same lookup as the fallback in getDataDir but never uses secondary storage;
     * removeDataDirPsFiles uses it to clean the internal folder as well.
     */
    static String getInternalDataDir(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

        return packageInfo.applicationInfo.dataDir;
    }

    /**
     * The public external folder named after the app id. It is created with a single mkdir, and
     * only while missing and with WRITE_EXTERNAL_STORAGE granted; the path is returned even when
     * the folder does not exist.
     */
    public static String getDefaultSavePath() {
        File dir = Environment.getExternalStoragePublicDirectory(ServiceLocator.getAppId());
        if (!dir.exists() &&
                ContextCompat.checkSelfPermission(ServiceLocator.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            dir.mkdir();
        }
        return dir.getAbsolutePath();
    }

    public static String getNewFileName() {
        // App version followed by the current milliseconds. For example, version "2.1" at
        // 1500000000000 gives "2.11500000000000". Two calls in the same millisecond yield the same
        // name.
        return ServiceLocator.getAppVersion() + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Unlike getDefaultSavePath, this uses mkdirs without a permission check. The extension is
     * always ".jpg", whatever the output format setting says.
     */
    public static String getNewPhotoFilePath() {
        String photoDirectory = getDefaultSavePath();
        File directory = new File(photoDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return photoDirectory + File.separatorChar + getNewFileName() + ".jpg";
    }

    /**
     * Parses an asset JSON object. For each name in paramsNames it expects an array of objects,
     * each holding a three-int array "p", and maps p[0] to Pair(p[1], p[2]). For example,
     * {"a":[{"p":[3,10,20]}]} with names ["a"] gives {3=(10,20)}. A repeated key keeps its first
     * insertion position but takes the later pair.
     */
    public static LinkedHashMap getParamsFromJSON(String jsonFilePath, String[] paramsNames) {
        LinkedHashMap paramsListInfo = new LinkedHashMap<>();
        InputStream is = null;
        InputStreamReader inputStreamReader = null;
        JsonReader reader = null;
        try {
            is = ServiceLocator.getContext().getAssets().open(jsonFilePath);
            inputStreamReader = new InputStreamReader(is);
            reader = new JsonReader(inputStreamReader);
            JsonObject jsonObject = new GsonBuilder().create().fromJson(inputStreamReader, JsonObject.class);

            for (int i = 0; i < paramsNames.length; i++) {
                // A name missing from the JSON yields null here; the resulting
                // NullPointerException lands in the Throwable branch below.
                JsonArray params = jsonObject.getAsJsonArray(paramsNames[i]);
                for (int j = 0; j < params.size(); j++) {
                    JsonArray p = params.get(j).getAsJsonObject().getAsJsonArray("p");
                    paramsListInfo.put(p.get(0).getAsInt(), Pair.create(p.get(1).getAsInt(), p.get(2).getAsInt()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // ignore, the parameters read so far are returned
        } finally {
            close(is);
            close(inputStreamReader);
            close(reader);
        }

        return paramsListInfo;
    }

    /**
     * Creates a temp file in the internal storage.
     * <p/>
     * If {@code pngFormat} is {@value true} or PNG is the selected output format then the extension
     * of the file will be ".png", otherwise ".jpg".
     *
     * @param context    the context whose files directory is used
     * @param pngFormat  if it's {@value true} then image will be saved in PNG format
     */
    static File createTempFile(Context context, boolean pngFormat) {

        // Builds an empty file with a unique name in the app's private files folder and returns
        // null on IOException, so callers must check the result.
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        String postfix;
        // PNG when the setting is 1 or pngFormat is set. For example, setting 0 with pngFormat
        // false gives ".jpg", and setting 1 gives ".png" either way.
        if (resourceLoader.getIntOrZero("EDITOR_OUTPUT_FORMAT") != 1 && !pngFormat) {
            postfix = ".jpg";
        } else {
            postfix = ".png";
        }

        // internal storage
        try {
            // createTempFile inserts random characters between "tmp" and the suffix and creates
            // the file empty.
            return File.createTempFile("tmp", postfix, context.getFilesDir());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns only a File object for the target; nothing is written, and the caller's
     * FileOutputStream creates the file.
     */
    private static File createNewFile(String fileName, String suggestedPath, boolean pngFormat) {
        if (fileName == null) {
            fileName = getNewFileName();
        }
        String postfix;
        File appTmpDir;
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        // Must run first so that SAVE_FILE_PATH names an existing folder before it is used as the
        // fallback below.
        checkSavePath();

        if (!TextUtils.isEmpty(suggestedPath)) {
            appTmpDir = new File(suggestedPath);
        } else {
            appTmpDir = new File(resourceLoader.getCached("SAVE_FILE_PATH"));
        }

        // The mkdirs result is ignored; if the folder cannot be made, the later FileOutputStream
        // fails instead.
        appTmpDir.mkdirs();

        // Uses the same rule as createTempFile so the extension matches the encoding chosen by
        // save2TempFile and savePhotoInternal.
        if (resourceLoader.getIntOrZero("EDITOR_OUTPUT_FORMAT") != 1 && !pngFormat) {
            postfix = ".jpg";
        } else {
            postfix = ".png";
        }
        // For example, name "tmp1500000000000" with JPEG output gives "tmp1500000000000.jpg"
        // inside appTmpDir.
        return new File(appTmpDir, fileName + postfix);
    }

    /**
     * When the stored save folder no longer exists, for instance because its volume was removed,
     * the setting is reset to getDefaultSavePath and that folder is created.
     */
    private static void checkSavePath() {
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        File currentPath = new File(resourceLoader.getCached("SAVE_FILE_PATH"));
        if (!currentPath.exists()) {
            resourceLoader.putString("SAVE_FILE_PATH", getDefaultSavePath());
            // create default save path
            File path = new File(getDefaultSavePath());
            path.mkdirs();
        }
    }

    /**
     * Returns true only if the folder exists or can be created, reports itself readable and
     * writable, and a probe file can be created in it. A result left null means failure.
     */
    static boolean checkCanWriteToPath(String targetFolderPath) {
        if (TextUtils.isEmpty(targetFolderPath)) {
            return false;
        }

        File temp = new File(targetFolderPath);
        if (!temp.exists()) {
            if (!temp.mkdirs()) {
                return false;
            }
        }

        String result = null;
        if (temp.exists() && (!temp.canWrite() || !temp.canRead())) {
            return false;
        }

        FileChannel channel = null;
        FileOutputStream fos = null;
        if (temp.exists()) {
            try {
                File testFile = new File(temp, "test.ps");
                // The probe "test.ps" gets a single byte. It is only written when absent; an
                // existing probe counts as success without writing. The file is not deleted here,
                // and removeDataDirPsFiles removes ".ps" files from the data folder.
                if (!testFile.exists() && testFile.createNewFile()) {
                    fos = new FileOutputStream(testFile);
                    channel = fos.getChannel();
                    ByteBuffer buffer = ByteBuffer.wrap(new byte[]{(byte) 0xFE}, 0, 1);

                    channel.write(buffer);
                    buffer.clear();
                }
                result = targetFolderPath;
            } catch (Exception e) {
                if (EffectConstants.enabled) {
                    Log.e("FileIOTools", "::::Error #6780: " + e);
                }
            } finally {
                close(fos);
                close(channel);
            }
        } else {
            result = targetFolderPath;
        }
        return result != null;
    }

    /**
     * Returns baseDirectory/directoryName/ with a trailing separator, for example ("/data/x",
     * "pack1") gives "/data/x/pack1/". A failed mkdirs is logged and reported through Logger, but
     * the path is still returned, so callers cannot tell it failed.
     */
    static public String createDirectoryForPack(String baseDirectory, String directoryName) {
        String path = baseDirectory + File.separator + directoryName + File.separator;
        File directory = new File(path);
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                if (EffectConstants.enabled) {
                    Log.e("FileIOTools", "::::Error #005189: Can't create directory for pack, Path: " + path);
                }
                Logger.log("path", path);
                Logger.logException(new Exception("Can't create directory for pack"));
            }
        }
        return path;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty folder. listFiles returns null
     * on an I/O error, in which case only the delete of the folder itself is attempted, and every
     * delete result is ignored.
     */
    static public void deleteRecursive(File file) {
        if (file == null) {
            return;
        }

        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    if (child != null) {
                        deleteRecursive(child);
                    }
                }
            }
        }
        file.delete();
    }

    /**
     * Streams through a 4 KB direct buffer. The loop continues while input remains or the buffer
     * still holds bytes. flip followed by compact keeps any bytes a short write left behind, so
     * they go out on the next pass, and after the -1 at end of input the remaining bytes are
     * drained. Empty input ends on the first check. Closing the channels also closes both streams,
     * so callers cannot use them afterwards.
     */
    static public void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
        WritableByteChannel outputChannel = Channels.newChannel(outputStream);
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 1024);
        try {
            while (inputChannel.read(buffer) >= 0 || buffer.position() > 0) {
                buffer.flip();
                outputChannel.write(buffer);
                buffer.compact();
            }
        } finally {
            buffer.clear();
            close(inputChannel);
            close(outputChannel);
        }
    }

    /**
     * Each close overload ignores null and swallows IOException, so they can be called from
     * finally blocks on resources that may never have been opened.
     */
    static public void close(Channel channel) {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static void close(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static void close(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ignored) {
        }
    }

    static public void close(RandomAccessFile raf) {
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (IOException ignored) {
        }
    }

    static public void close(JsonReader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException ignored) {
        }
    }

    static public void close(Reader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException ignored) {
        }
    }

    static public void close(Writer writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies the known EXIF tags from {@code exifFrom} to {@code exifTo} and saves {@code exifTo}.
     * <p/>
     * The original date and time is kept unless {@code overwrite} is {@value true} or it is missing,
     * then the current date and time is written.
     */
    public static void copyEXIF(ExifInterface exifFrom, ExifInterface exifTo, boolean overwrite) throws IOException {
        // When either side is null nothing happens, not even a save.
        if (exifFrom != null && exifTo != null) {
            // Formatted in the default locale with a medium date and a long time.
            // updateImageDateInfo later reads the DateTime tag back through DateParser.
            String newDateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(new Date(System.currentTimeMillis()));
            // Only tags present in the source are set, so tags missing there keep whatever value
            // the target already had.
            for (String tag : EXIF_TAGS) {
                String value = exifFrom.getAttribute(tag);
                if (value != null) {
                    exifTo.setAttribute(tag, value);
                }
            }
            exifTo.setAttribute("DateTime", exifFrom.getAttribute("DateTime") != null && !overwrite ? exifFrom.getAttribute("DateTime") : newDateTime);
            // Rewrites the target file with the new attributes; an IOException here reaches the
            // caller.
            exifTo.saveAttributes();
        }
    }

    /**
     * Builds both interfaces from paths and swallows every exception, including unreadable paths,
     * so a JPEG save never fails because of EXIF.
     */
    private static void copyEXIF(String pathFrom, String pathTo, boolean overwrite) {
        try {
            copyEXIF(new ExifInterface(pathFrom), new ExifInterface(pathTo), overwrite);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Same as the throwing overload, but logs instead of throwing; saveBitmap relies on this so a
     * null source interface or a failed save does not interrupt the write.
     */
    public static void copyEXIFSafe(ExifInterface exifFrom, ExifInterface exifTo, boolean overwrite) {
        try {
            copyEXIF(exifFrom, exifTo, overwrite);
        } catch (Exception e) {
            Log.e("FileIOTools", "Unable to copy exif data " + e);
        }
    }

    /**
     * Null for an empty path or a file ExifInterface cannot read; copyEXIF turns a null source
     * into a no-op.
     */
    private static ExifInterface getExif(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return new ExifInterface(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves specified {@value srcBitmap} into a new temp file.
     * <p/>
     * If {@value referredFileInfo} is locked or {@code pngFormat} is set then the bitmap will be saved
     * in PNG format, otherwise in the selected output format; for JPEG the EXIF <br />
     * information will be copied from {@value referredFileInfo}.
     * <p/>
     *
     * @param srcBitmap        the bitmap will be saved
     * @param referredFileInfo the file info that refer to the bitmap
     */
    static public PhotoPath save2TempFile(Bitmap srcBitmap, Photo referredFileInfo) throws IOException {
        // A locked photo forces PNG.
        boolean pngLocked = referredFileInfo != null && referredFileInfo.isLocked();
        return save2TempFile(srcBitmap, referredFileInfo, pngLocked);
    }

    static public PhotoPath save2TempFile(Bitmap srcBitmap, Photo referredFileInfo, boolean pngFormat) throws IOException {
        // The temp file goes into SAVE_FILE_PATH through createNewFile, not into internal storage,
        // and is named "tmp" plus the current milliseconds.
        File temp = createNewFile("tmp" + System.currentTimeMillis(), null, pngFormat);
        PhotoPath photoPath = PhotoPath.create(temp.getAbsolutePath(), null);

        // The photo is pointed at the new file before anything is written, so it already refers to
        // the temp path even if compression later throws.
        if (referredFileInfo != null) {
            referredFileInfo.setPath(photoPath);
        }

        FileOutputStream fos = new FileOutputStream(temp);
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();

        // Same rule as createNewFile, so the encoding agrees with the ".jpg" or ".png" extension
        // just chosen.
        boolean savePng = resourceLoader.getIntOrZero("EDITOR_OUTPUT_FORMAT") == 1 || pngFormat;

        // Quality is taken from EffectConstants.qualities at the index stored in OUTPUT_QUALITY;
        // Android ignores the quality value for PNG.
        srcBitmap.compress(savePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, EffectConstants.qualities[resourceLoader.getIntOrZero("OUTPUT_QUALITY")], fos);
        fos.flush();
        close(fos);
        // EXIF is only copied for JPEG output; the path overload swallows every failure.
        if (referredFileInfo != null && !savePng) {
            copyEXIF(referredFileInfo.getPath(), temp.getAbsolutePath(), false);
        }

        return photoPath;
    }

    /**
     * Here a setting of 0 selects JPEG and any other value selects PNG.
     */
    static private void compressBitmap(Bitmap bitmap, OutputStream out) {
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        int quality = EffectConstants.qualities[resourceLoader.getIntOrZero("OUTPUT_QUALITY")];
        bitmap.compress(resourceLoader.getIntOrZero("EDITOR_OUTPUT_FORMAT") == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out);
    }

    /**
     * pngLocked forces PNG at the configured quality; otherwise the format setting decides.
     */
    static private void compressBitmap(Bitmap bitmap, OutputStream out, boolean pngLocked) {
        if (pngLocked) {
            SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
            bitmap.compress(Bitmap.CompressFormat.PNG, EffectConstants.qualities[resourceLoader.getIntOrZero("OUTPUT_QUALITY")], out);
        } else {
            compressBitmap(bitmap, out);
        }
    }

    public static PhotoPath save2file(Context context,
                                      Bitmap srcBitmap,
                                      Photo referredFileInfo) throws IOException {
        // Same as the four-argument overload with storeInfo set to true, so an internal save is
        // also passed to the media scanner.
        return save2file(context, srcBitmap, referredFileInfo, true);
    }

    static public PhotoPath save2file(Context context,
                                      Bitmap srcBitmap,
                                      Photo referredFileInfo, boolean storeInfo) throws IOException {
        // With no name and no suggested path, the file gets a generated name and goes to the
        // default locations.
        return save2file(context, null, null, srcBitmap, referredFileInfo, storeInfo);
    }

    /**
     * Saves specified {@value srcBitmap} into file.
     * <p/>
     * Returns the info for the new file.<br />
     *
     * @param fileName         the new file name
     * @param suggestedPath    the new file path
     * @param srcBitmap        the bitmap will be saved
     * @param referredFileInfo the source file info that holds information about an original file<br />
     *                         and the source bitmap, may be {@value null}.
     * @param storeInfo        if {@value true}, the new file is passed to MediaPathResolver.scanMediaFile
     * @return info for the new file
     */
    static public PhotoPath save2file(Context context, String fileName,
                                      String suggestedPath, Bitmap srcBitmap,
                                      Photo referredFileInfo,
                                      boolean storeInfo) throws IOException {
        PhotoPath photoPath = null;
        // The document-tree route is tried first. saveBitmap wraps every write failure in
        // IllegalArgumentException, which lands here and leaves photoPath null for the fallback.
        if (LayoutUtils.isAtLeastLollipop()) {
            try {
                photoPath = savePhotoExternalLollipop(context, fileName, suggestedPath, referredFileInfo, srcBitmap);
            } catch (IllegalArgumentException e) {
                // Do nothing
            }
        }

        // Null means no persisted tree grant covered the target, the folder or file could not be
        // resolved, or the document write failed.
        if (photoPath == null)
        {
            // A content-URI folder must become a file path before java.io.File can use it;
            // isExternalSdCardUri can itself throw IllegalArgumentException for URIs that are not
            // trees.
            if (LayoutUtils.isAtLeastLollipop() && !TextUtils.isEmpty(suggestedPath)) {
                try {
                    Uri uri = Uri.parse(suggestedPath);
                    if (isExternalSdCardUri(ServiceLocator.getContext(), uri)) {
                        suggestedPath = FileIOTools.getRealPath(uri);
                    }
                } catch (IllegalArgumentException e) {
                    // Do nothing
                }

            }
            photoPath = savePhotoInternal(context, fileName, suggestedPath, srcBitmap, referredFileInfo, storeInfo);
        }

        // The caller's photo now refers to the saved file, whichever route wrote it.
        if (referredFileInfo != null) {
            referredFileInfo.setPath(photoPath);
        }
        return photoPath;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static private Uri getSdCardRootTreeUri(Context context) {
        // Picks the shortest persisted grant URI and then cuts the decoded form at its last ':'.
        // For example, ".../tree/1234-5678%3APictures" decodes to ".../tree/1234-5678:Pictures"
        // and becomes ".../tree/1234-5678". Because the comparison is strict, the first of several
        // equal-length grants wins. The result is null when there are no grants.
        Uri resultTreeUri = null;
        int length = Integer.MAX_VALUE;
        List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : uriPermissions) {
            String uriStr = uriPermission.getUri().toString();
            if (uriStr.length() < length) {
                resultTreeUri = uriPermission.getUri();
                String decodedUriStr = Uri.decode(resultTreeUri.toString());
                int index = decodedUriStr.lastIndexOf(":");
                if (index > -1) {
                    resultTreeUri = Uri.parse(decodedUriStr.substring(0, index));
                }
                length = uriStr.length();
            }
        }
        return resultTreeUri;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static private PhotoPath savePhotoExternalLollipop(Context context,
                                                       String fileName,
                                                       String suggestedPath,
                                                       Photo referredFileInfo,
                                                       Bitmap srcBitmap) {
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        boolean pngLocked = referredFileInfo != null && referredFileInfo.isLocked();
        // Extension and MIME type follow the same rule as compressBitmap, so the document's
        // declared type matches its bytes.
        String postfix = resourceLoader.getIntOrZero("EDITOR_OUTPUT_FORMAT") == 0 && !pngLocked ? ".jpg" : ".png";
        String mimeType = resourceLoader.getIntOrZero("EDITOR_OUTPUT_FORMAT") == 0 && !pngLocked ? "image/jpeg" : "image/png";

        if (TextUtils.isEmpty(fileName)) {
            fileName = getNewFileName();
        }

        String suggestedSdCardPath = suggestedPath;
        // Without an explicit target, the SD card folder stored in settings is used.
        if (TextUtils.isEmpty(suggestedSdCardPath)) {
            suggestedSdCardPath = ServiceLocator.getResourceLoader().getCached("SAVE_FILE_SD_CARD_PATH");
        }

        // getTreeUri returns null when no persisted grant covers the path; returning null makes
        // save2file fall back to a plain file save.
        final Uri suggestedTreeUri = getTreeUri(context, suggestedSdCardPath);
        if (suggestedTreeUri == null) {
            return null;
        }

        DocumentFile parentDocumentFile;

        // Downloads documents skip the volume-root search and use the matched tree URI directly in
        // the else branch.
        Uri suggestedTreeUri2 = MediaPathResolver.isDownloadsDocument(suggestedTreeUri) ? null : getSdCardRootTreeUri(context);
        if (suggestedTreeUri2 != null) {
            // check if user granted permission for .../storage/sdcard folder
            String colon = Uri.encode(":");
            // additional checking if permission exists
            Uri initialUri2 = Uri.parse(suggestedTreeUri2.toString() + colon);

            String initialUri2Decoded = Uri.decode(initialUri2.toString());
            String suggestedTreeUriDecoded = Uri.decode(suggestedTreeUri.toString());
            String treeUriStr2 = initialUri2.toString();

            List<String> tokens = new ArrayList<>();
            // Removing the root from the decoded target leaves the folder chain. For example,
            // ".../tree/1234-5678:DCIM/Edited" minus ".../tree/1234-5678:" splits into ["DCIM",
            // "Edited"].
            String[] parts = suggestedTreeUriDecoded.replace(initialUri2Decoded, "").split(File.separator);

            // find UriPermission for the nearest parent folder
            boolean permissionWasFound = false;
            int counter = 0;
            // Each pass checks the current tree string against the grants, and on a miss appends
            // the next folder, with an encoded separator after the first one. Trace: "...%3A" is
            // not granted, "DCIM" is appended to give "...%3ADCIM", which is granted, so the loop
            // stops with tokens ["DCIM"]. When no grant ever matches, the loop ends after the last
            // folder is appended, and that string is used without being checked.
            while (true) {
                List<UriPermission> uriPermissions2 = context.getContentResolver().getPersistedUriPermissions();
                for (UriPermission uriPermission2 : uriPermissions2) {
                    String substring = uriPermission2.getUri().toString();
                    if (substring.equals(treeUriStr2)) {
                        permissionWasFound = true;
                        break;
                    }
                }

                if (permissionWasFound) {
                    break;
                }

                String currentToken = parts[counter];
                tokens.add(currentToken);
                treeUriStr2 += (counter == 0 ? "" : Uri.encode(File.separator)) + currentToken;
                counter++;
                if (counter >= parts.length) {
                    break;
                }
            }
            Uri sdSuggestedTreeUri = Uri.parse(treeUriStr2);

            try {
                // fromTreeUri throws IllegalArgumentException for a URI that is not a tree; that
                // is turned into null so the caller falls back.
                parentDocumentFile = DocumentFile.fromTreeUri(context, sdSuggestedTreeUri);
            } catch (IllegalArgumentException e) {
                return null;
            }

            // Descends from the granted folder through the remaining folders. Names already folded
            // into the URI are skipped, and folders that do not exist are not created, so the walk
            // stops at the deepest existing one.
            for (String token : parts) {
                if (parentDocumentFile == null) {
                    break;
                }
                if (!tokens.contains(token)) {
                    DocumentFile child = parentDocumentFile.findFile(token);
                    if (child != null && child.exists()) {
                        parentDocumentFile = child;
                    }
                }
            }
        } else {
            // use loaded permission to external (second) storage
            try {
                parentDocumentFile = DocumentFile.fromTreeUri(context, suggestedTreeUri);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        if (parentDocumentFile == null || !parentDocumentFile.exists()) {
            return null;
        }
        // An existing file with the same name is reused, so its content is replaced instead of a
        // duplicate being made.
        DocumentFile newFile = findOrCreateDocumentFile(parentDocumentFile, fileName, postfix, mimeType);
        if (newFile == null) {
            return null;
        }
        Uri uri = newFile.getUri();
        String newFileAbsolutePath = null;

        // Resolves an absolute path for the media record and the returned PhotoPath. Downloads
        // documents are tried through DocumentsContract first, then MediaPathResolver. As a last
        // resort the path is built from the tree folder for SD card trees, or left as ""
        // otherwise.
        if (MediaPathResolver.isDownloadsDocument(uri)) {
            newFileAbsolutePath = findDownloadsDocumentPath(context, uri);
        }
        if (newFileAbsolutePath == null) {
            newFileAbsolutePath = MediaPathResolver.resolveRealPath(context, uri, false);
            if (TextUtils.isEmpty(newFileAbsolutePath)) {
                Uri selectedTreeUri = Uri.parse(suggestedSdCardPath);
                if (MediaPathResolver.isDownloadsDocument(uri) || !isExternalSdCardUri(context, selectedTreeUri)) {
                    newFileAbsolutePath = "";
                } else {
                    newFileAbsolutePath = FileIOTools.getRealPath(selectedTreeUri) + File.separator + fileName + postfix;
                }
            }
        }
        // saveBitmap throws IllegalArgumentException on failure, which save2file catches to fall
        // back.
        saveBitmap(context, uri, referredFileInfo, srcBitmap, suggestedSdCardPath, fileName);
        updateImageDateInfo(context, newFileAbsolutePath);

        // Both the file path and the document URI are returned; removeFile uses the URI when
        // deleting through the path fails.
        return PhotoPath.create(newFileAbsolutePath, uri.toString());
    }

    /**
     * Looks for name plus postfix, and for JPEG also name plus ".jpeg". Only when neither exists
     * is a new document created, with the bare name and the MIME type. The result is null if the
     * provider cannot create it.
     */
    private static DocumentFile findOrCreateDocumentFile(DocumentFile parentFile, String fileName, String postfix, String mimeType) {
        DocumentFile newFile = parentFile.findFile(fileName + postfix);
        if (newFile == null) {
            if (".jpg".equals(postfix)) {
                newFile = parentFile.findFile(fileName + ".jpeg");
            }

            if (newFile == null) {
                newFile = parentFile.createFile(mimeType, fileName);
            }
        }
        return newFile;
    }

    @TargetApi(Build.VERSION_CODES.O)
    static public String findDownloadsDocumentPath(Context context, Uri uri) {
        String resultPath = null;
        // Only available from Oreo on; below that, or on any exception, the result stays null and
        // the caller uses MediaPathResolver.
        if (LayoutUtils.isAtLeastOreo()) {
            try {
                DocumentsContract.Path path = DocumentsContract.findDocumentPath(context.getContentResolver(), uri);
                if (path != null && path.getPath() != null) {
                    List<String> segments = path.getPath();
                    if (!segments.isEmpty()) {
                        // The last path segment is the document's own ID. For example,
                        // "raw:/storage/emulated/0/Download/a.jpg" becomes
                        // "/storage/emulated/0/Download/a.jpg", and a leading separator is added
                        // when it is missing.
                        resultPath = segments.get(segments.size() - 1);
                        if (resultPath != null) {
                            resultPath = resultPath.replace("raw:", "").replace(":", File.separator);
                            if (!resultPath.startsWith(File.separator)) {
                                resultPath = File.separator + resultPath;
                            }
                        }
                    }
                }
            } catch (Exception e)  {
                Log.e("FileIOTools", "Unable to find document path" + e);
            }
        }
        return resultPath;
    }

    static private PhotoPath savePhotoInternal(Context context,
                                               String fileName, String suggestedPath,
                                               Bitmap srcBitmap, Photo referredFileInfo,
                                               boolean storeInfo) throws IOException {
        // A locked photo or setting 1 selects PNG, the same rule save2TempFile uses.
        boolean pngLocked = referredFileInfo != null && referredFileInfo.isLocked();
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        boolean savePng = resourceLoader.getIntOrZero("EDITOR_OUTPUT_FORMAT") == 1 ||
                pngLocked;

        File newFile = null;
        boolean overwrite = false;
        boolean sameName = false;
        ExifInterface originalFileExif = null;
        // The source file is overwritten in place only when both the target name and the folder
        // equal the source's; this also makes copyEXIF keep only the new date.
        if (referredFileInfo != null && fileName != null && suggestedPath != null) {
            sameName = referredFileInfo.getFileName().equals(fileName)
                    && referredFileInfo.getPathWithoutFileName().equals(suggestedPath);
            if (sameName) {
                newFile = new File(referredFileInfo.getFilePath());
                overwrite = true;
            }

            // The source EXIF must be read now: when overwriting, the compression below replaces
            // the very file it comes from.
            if (!savePng) {
                originalFileExif = FileIOTools.getExif(referredFileInfo.getFilePath());
            }
        }

        if (newFile == null) {
            // createNewFile applies the format setting itself, so passing pngLocked still yields
            // the same extension as savePng.
            newFile = createNewFile(fileName, suggestedPath, pngLocked);
        }
        // Truncates any existing file, which is the source photo when overwrite is set.
        FileOutputStream fos = new FileOutputStream(newFile);

        srcBitmap.compress(savePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, EffectConstants.qualities[resourceLoader.getIntOrZero("OUTPUT_QUALITY")], fos);
        fos.flush();
        close(fos);

        // For JPEG with a source photo, EXIF is copied from it. When fileName or suggestedPath was
        // null, originalFileExif stays null and copyEXIF does nothing, so no DateTime is written
        // either.
        if (!savePng) {
            if (referredFileInfo != null) {
                try {
                    ExifInterface exifTo = new ExifInterface(newFile.getAbsolutePath());
                    FileIOTools.copyEXIF(originalFileExif, exifTo, overwrite);
                } catch (IOException e) {
                    // do nothing
                }
            } else {
                try {
                    // A JPEG with no source photo gets only a DateTime tag for the current time.
                    long dateTime = System.currentTimeMillis();
                    String newDateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(new Date(dateTime));
                    ExifInterface exifTo = new ExifInterface(newFile.getAbsolutePath());
                    exifTo.setAttribute("DateTime", newDateTime);
                    exifTo.saveAttributes();
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
        }

        // Refreshes the media record with the file's EXIF date and orientation.
        updateImageDateInfo(context, newFile.getAbsolutePath());

        // Only when storeInfo is true is the file also passed to MediaPathResolver.scanMediaFile.
        if (storeInfo) {
            MediaPathResolver.scanMediaFile(ServiceLocator.getContext(), newFile.getAbsolutePath());
        }

        return PhotoPath.create(newFile.getAbsolutePath(), null);
    }

    private static void saveBitmap(Context context, Uri uri,
                                   Photo referredFileInfo, Bitmap srcBitmap, String suggestedPath, String fileName) {
        boolean pngLocked = referredFileInfo != null && referredFileInfo.isLocked();
        SettingsStore resourceLoader = ServiceLocator.getResourceLoader();
        boolean savePng = resourceLoader.getIntOrZero("EDITOR_OUTPUT_FORMAT") == 1 ||
                pngLocked;
        boolean overwrite = false;
        ExifInterface originalFileExif = null;
        // Overwrite is decided by comparing against the SD card path string that
        // savePhotoExternalLollipop passes in, not against the document URI.
        if (referredFileInfo != null) {
            if (referredFileInfo.getFileName().equals(fileName)
                    && referredFileInfo.getPathWithoutFileName().equals(suggestedPath)) {
                overwrite = true;
            }

            if (!savePng) {
                originalFileExif = getExif(referredFileInfo.getFilePath());
            }
        }
        OutputStream os = null;
        try {
            // A null stream means nothing is written and no exception is thrown, so the save still
            // counts as succeeded.
            os = context.getContentResolver().openOutputStream(uri);
            if (os != null) {
                String path = null;
                FileInputStream in = null;
                FileOutputStream fos = null;
                File tempFile = null;
                boolean needCompress = true;
                // Write into a temp file on the secondary storage first so that EXIF data can be copied,
                // then stream that file to the uri
                try {
                    // Writing to a temp file on the secondary volume is needed because
                    // ExifInterface works on a file path. Without a secondary volume this block is
                    // skipped and needCompress stays true.
                    File[] paths = ContextCompat.getExternalFilesDirs(ServiceLocator.getContext(), null);
                    if (paths.length > 1 && paths[1] != null) {
                        tempFile = File.createTempFile("tmp", ".ps", paths[1]);
                        path = tempFile.getAbsolutePath();
                        fos = new FileOutputStream(tempFile);

                        compressBitmap(srcBitmap, fos, pngLocked);

                        ExifInterface exifTo = new ExifInterface(path);
                        FileIOTools.copyEXIFSafe(originalFileExif, exifTo, overwrite);
                        in = new FileInputStream(path);
                        // copy also closes os; the finally block below closes it again, which
                        // close tolerates.
                        FileIOTools.copy(in, os);
                        // Only reached when compressing, copying EXIF and streaming all succeeded.
                        needCompress = false;
                    }
                } catch (Exception e) {
                    // do nothing
                } finally {
                    close(fos);
                    close(in);
                    // The temp file is deleted on both success and failure.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }

                // Fallback: the bitmap is compressed straight into the document, with no EXIF copy
                // from the temp route.
                if (needCompress) {
                    compressBitmap(srcBitmap, os, pngLocked);

                    if (path != null) {
                        try {
                            ExifInterface exifTo = new ExifInterface(path);
                            FileIOTools.copyEXIFSafe(originalFileExif, exifTo, overwrite);
                        } catch (IOException e) {
                            // do nothing
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The document could not be written, so save2file falls back to a plain file save.
            throw new IllegalArgumentException(e);
        } finally {
            close(os);
        }
    }

    /**
     * Updates time and orientation for the specified image.
     *
     * @param context the action context
     * @param path    the full path of image that will be updated
     */
    static private void updateImageDateInfo(Context context, String path) {
        // Defaults are the current time and orientation 1; both are replaced by the file's own
        // values when its EXIF can be read.
        long dateTime = System.currentTimeMillis();
        String newDateTime = DateFormat.getDateTimeInstance().format(new Date(dateTime));
        ExifInterface exif;
        int orientation = 1;

        try {
            exif = new ExifInterface(path);
            if (exif.getAttribute("DateTime") != null) {
                newDateTime = exif.getAttribute("DateTime");
            }
            orientation = exif.getAttributeInt("Orientation", 1);
        } catch (IOException e) {
            Logger.log("path", path != null ? path : "null");
            Logger.logException(e);
        }

        // Either the default-locale string or the file's DateTime value goes through
        // DateParser.parseDate before reaching the media record as milliseconds.
        long timeInMillis = DateParser.parseDate(newDateTime).getTime();
        MediaPathResolver.updateMediaRecord(context, path, orientation, timeInMillis);
    }

    /**
     * Separate a full path into a folder path and a file name.
     *
     * @param fullPath full path of some photo
     * @return a pair of the folder path and the file name
     */
    private static Pair<String, String> separatePathAndFileName(String fullPath) {
        // Splits only when the path ends in .jpeg, .jpg or .png, ignoring case. For example,
        // "/a/b/c.JPG" gives ("/a/b", "c.JPG"), while "/a/b" gives ("/a/b", null).
        int index;
        String fileName = null;

        if (fullPath.toLowerCase().endsWith(".jpeg") || fullPath.toLowerCase().endsWith(".jpg")
                || fullPath.toLowerCase().endsWith(".png")) {
            index = fullPath.lastIndexOf(File.separator);
            if (index > -1) {
                fileName = fullPath.substring(index + 1);
                fullPath = fullPath.substring(0, index);
            }
        }
        return Pair.create(fullPath, fileName);
    }

    /**
     * Tries to place a folder from a tree URI under a leading part of the primary storage path,
     * taking the longest such prefix whose result is an existing folder. With
     * "/storage/emulated/0" the segments are ["", "storage", "emulated", "0"]. Folder
     * "/1234-5678/DCIM" first tries "/storage/emulated/1234-5678/DCIM", then
     * "/storage/1234-5678/DCIM", and so on. The full primary path, including "0", is never used as
     * a prefix.
     */
    private static String fixPath(String fullPath) {
        Pair<String, String> partPaths = separatePathAndFileName(fullPath);
        int length = Environment.getExternalStorageDirectory().getPath().split(File.separator).length;
        String validPath = null;
        for (int i = length - 1; i >= 0; i--) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int j = 0; j < i; j++) {
                if (!TextUtils.isEmpty(Environment.getExternalStorageDirectory().getPath().split(File.separator)[j])) {
                    stringBuilder.append(File.separator).append(Environment.getExternalStorageDirectory().getPath().split(File.separator)[j]);
                }
            }
            stringBuilder.append(partPaths.first);

            if (new File(stringBuilder.toString()).isDirectory()) {
                validPath = stringBuilder.toString();
                break;
            }
        }

        // default action - replace the first folder with "sdcard"
        if (validPath == null) {
            // For example, "/1234-5678/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg". This branch works
            // on fullPath, so the file name is already included.
            String s = fullPath.startsWith(File.separator) ? fullPath.substring(File.separator.length()) : fullPath;
            String[] segments = s.split(File.separator);
            if (segments.length > 0) {
                segments[0] = "sdcard";
            }

            StringBuilder stringBuilder = new StringBuilder();
            for (String segment : segments) {
                stringBuilder.append(File.separator).append(segment);
            }
            validPath = stringBuilder.toString();
        } else {
            // On the found branch the file name was split off earlier and is put back here.
            if (!TextUtils.isEmpty(partPaths.second)) {
                validPath += File.separator + partPaths.second;
            }
        }

        if (validPath.endsWith(File.separator)) {
            validPath = validPath.substring(0, validPath.length() - 1);
        }
        return validPath;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void takePersistableUriPermission(Context context, Uri srcUri, int modeFlags) {
        // Any URI whose text contains "primary" is skipped, so no permission is granted or
        // persisted for it.
        boolean isPrimaryStorage = srcUri.toString().contains("primary");
        if (isPrimaryStorage) {
            return;
        }

        // The app grants the URI to itself first and then persists it. Only the read and write
        // bits are passed on, the only flags takePersistableUriPermission accepts.
        context.grantUriPermission(context.getPackageName(), srcUri, modeFlags);
        final ContentResolver resolver = context.getContentResolver();
        resolver.takePersistableUriPermission(srcUri, modeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /**
     * Check if path exists and can be read
     */
    public static boolean isPathExistsAndReadable(String path) {
        // Both checks are needed: a file can exist without being readable by this app.
        File file = new File(path);
        return file.exists() && file.canRead();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isExternalPath(Context context, String path) {
        // Cuts the secondary app folder at "/Android" to get the volume root. For example,
        // "/storage/1234-5678/Android/data/pkg/files" gives "/storage/1234-5678". Any path
        // containing that root counts as external.
        File[] paths = ContextCompat.getExternalFilesDirs(context, null);
        if (paths.length > 1 && paths[1] != null) {
            String rawExternalPath = paths[1].getAbsolutePath();
            rawExternalPath = rawExternalPath.substring(0, rawExternalPath.indexOf("/Android"));
            return path.contains(rawExternalPath);
        }

        return false;
    }

    /**
     * Generate uri from fullPath for API level 21 ({@value android.os.Build.VERSION_CODES#LOLLIPOP} and higher)
     *
     * @param context action context
     * @param path    desired full path
     * @return treeUri object
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Uri getTreeUri(Context context, String path) {
        // The first persisted grant wins when its resolved file path is a prefix of path or its
        // URI text equals path exactly.
        String treeUriStr = null;
        List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : uriPermissions) {
            if (path.startsWith(getRealPath(uriPermission.getUri())) || path.equals(uriPermission.getUri().toString())) {
                treeUriStr = uriPermission.getUri().toString();
                break;
            }
        }

        // Only content-scheme tree URIs are used; anything else gives null, which makes
        // savePhotoExternalLollipop return null.
        if (treeUriStr != null && treeUriStr.startsWith(ContentResolver.SCHEME_CONTENT) && treeUriStr.contains("tree")) {
            // For /storage/ paths the tree URI is rebuilt as volume id plus an encoded ':' plus
            // the folders in between, and the last segment is dropped. For example,
            // "/storage/1234-5678/DCIM/Edited" gives ".../tree/1234-5678%3ADCIM", and
            // savePhotoExternalLollipop then descends into "Edited" itself.
            if (path.startsWith("/storage/")) {
                String toParse = path.replace("/storage/", "");
                int startIndex = treeUriStr.indexOf("tree");
                startIndex += "tree".length() + 1;
                String fixedTreeUriStr = treeUriStr.substring(0, startIndex);

                int end = toParse.indexOf(File.separator);
                fixedTreeUriStr += toParse.substring(0, end) + Uri.encode(":");
                int start = toParse.lastIndexOf(File.separator);
                if (start > end) {
                    fixedTreeUriStr += Uri.encode(toParse.substring(end + 1, start));
                }

                return Uri.parse(fixedTreeUriStr);
            }
            return Uri.parse(treeUriStr);
        }
        return null;
    }

    /**
     * Generate file full path from uri for API level 21 ({@value android.os.Build.VERSION_CODES#LOLLIPOP} and higher)
     *
     * @param uri desired full uri
     * @return the file path or {@value null} if the uri has no path
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getRealPath(Uri uri) {
        // Turns a document or tree URI into a file path. For example, "/tree/1234-5678:DCIM" loses
        // "/tree", has ':' replaced by '/' to give "/1234-5678/DCIM", and is then mapped through
        // fixPath. A primary URI such as "/tree/primary:DCIM" becomes the primary storage folder
        // plus "/DCIM".
        String filePath = uri.getPath();
        if (filePath == null) {
            return null;
        }

        final String rawPrefix = "/raw:";
        final String documentPrefix = "/document";

        if (filePath.startsWith("/tree")) {
            // replace removes every occurrence of "/tree", not only the leading one.
            filePath = filePath.replace("/tree", "");
        }

        int startIndex = filePath.indexOf(rawPrefix);
        if (startIndex > -1) {
            // A "raw:" document ID already carries the full file path, so everything after it is
            // kept as the path.
            filePath = filePath.substring(startIndex + rawPrefix.length());
        }
        startIndex = filePath.indexOf(documentPrefix);
        if (startIndex > -1) {
            filePath = filePath.substring(startIndex + documentPrefix.length());
        }
        filePath = filePath.replaceAll(":", File.separator);

        if (MediaPathResolver.isExternalStorageDocument(uri) && filePath.contains("primary")) {
            startIndex = filePath.indexOf("primary");
            filePath = filePath.substring(startIndex + "primary".length(), filePath.length());
            filePath = Environment.getExternalStorageDirectory() + filePath;
        } else if (MediaPathResolver.isDownloadsDocument(uri)) {
            final String downloadsPrefix = "/downloads";
            if (filePath.startsWith(downloadsPrefix)) {
                filePath = filePath.substring(downloadsPrefix.length());
                // For example, "/downloads/a.jpg" becomes the public Downloads folder plus "/"
                // plus "/a.jpg"; paths without that prefix are kept as they are.
                filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filePath;
            }
        } else {
            filePath = fixPath(filePath);
        }
        return filePath;
    }

    public static boolean isExternalSdCardUri(Context context, Uri uri) {
        // fromTreeUri can throw IllegalArgumentException for content URIs that are not trees, so
        // callers such as save2file catch it.
        return LayoutUtils.isAtLeastLollipop() && uri.toString().startsWith(ContentResolver.SCHEME_CONTENT) && DocumentFile.fromTreeUri(context, uri) != null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static public boolean isWritePermissionGranted(Context context, Uri uri) {
        Uri suggestedTreeUri = uri;
        List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();
        // With no persisted grants, nothing can be writable.
        if (uriPermissions.isEmpty()) {
            return false;
        }
        String path = suggestedTreeUri.toString();
        // A plain file path is turned into an externalstorage tree URI. For example,
        // "/storage/1234-5678/DCIM", with a secondary folder under "/storage/1234-5678/Android",
        // gives volume "1234-5678" and ".../tree/1234-5678%3ADCIM", because appendPath encodes the
        // ':'. Paths not on that volume are compared unchanged.
        if (!path.startsWith(ContentResolver.SCHEME_CONTENT)) {
            File[] paths = ContextCompat.getExternalFilesDirs(context, null);
            if (paths.length > 1 && paths[1] != null) {
                String primary = Environment.getExternalStorageDirectory().getPath();
                path = path.replace("/storage/", "").replaceAll(primary, "");

                String secondary = paths[1].getAbsolutePath();
                secondary = secondary.replace("/storage/", "").replaceAll(primary, "");
                secondary = secondary.substring(0, secondary.indexOf("/Android"));

                if (secondary.startsWith(File.separator)) {
                    secondary = secondary.substring(1, secondary.length());
                }

                int index = secondary.indexOf(File.separator);
                if (index <= -1) {
                    index = secondary.length();
                }
                String folderNumber = secondary.substring(0, index);
                if (path.startsWith(folderNumber)) {
                    String pathWithinSdCard = path.replace(folderNumber, "");
                    pathWithinSdCard = pathWithinSdCard.replaceFirst(File.separator, "");
                    // generate folder URI from string
                    suggestedTreeUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.android.externalstorage.documents").appendPath("tree").appendPath(folderNumber + ":" + pathWithinSdCard).build();
                }
            }
        }
        for (UriPermission uriPermission : uriPermissions) {
            // A grant covers the target when its URI text is a prefix. For example, the root grant
            // ".../tree/1234-5678%3A" covers every folder on that card.
            if (suggestedTreeUri.toString().startsWith(uriPermission.getUri().toString())) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openDocumentTree(Activity activity, int actionOpenDocTree) {
        // The picked tree arrives in the activity's onActivityResult under actionOpenDocTree;
        // persisting it is left to takePersistableUriPermission.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, actionOpenDocTree);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isSdCardRootSelected(Uri rootUri) {
        String decodedRootUri = Uri.decode(rootUri.toString());
        // True when MediaPathResolver.isPrimaryExternalStorage accepts the URI and the decoded
        // text ends in ':', which is the form a tree root takes, with no folder after the volume.
        return MediaPathResolver.isPrimaryExternalStorage(rootUri) && decodedRootUri.endsWith(":");
    }

    /**
     * Integer division truncates at each step, and the largest unit is MB. For example, 1048575
     * bytes gives 1023 KB, printed as "1,023KB", and 5 GiB gives "5,120MB". Commas are inserted
     * every three digits from the right.
     */
    private static String formatSize(long size) {
        String suffix = null;
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }

    /**
     * Builds a diagnostic text block. Each storage section has its own try, so a failure in one
     * still leaves the others and the memory figures in the result.
     */
    public static String getExtraInfo(Context context) {
        String result = "\n";

        try {
            String dataDir = getDataDir(context);
            if (!TextUtils.isEmpty(dataDir)) {
                result += "\n" + "packsRoot: " + dataDir;
                try {
                    result += "\n" + "freeSpace: " + formatSize(new File(dataDir).getFreeSpace());
                } catch (Exception exc) {
                    // do nothing
                }
            }
        } catch (Exception exc) {
            // do nothing
        }

        try {
            String sdcardDir = getExternalDataDir(context);
            if (!TextUtils.isEmpty(sdcardDir)) {
                result += "\n" + "sdcard dir: " + sdcardDir;
                result += "\n" + "freeSpace: " + formatSize(new File(sdcardDir).getFreeSpace());
            } else {
                result += "\n" + "no sdcard";
            }
        } catch (Exception exc) {
            // do nothing
        }

        result += "\n" + "isSaveOnSdcard " + ServiceLocator.getResourceLoader().isCachedTrue("SAVE_ON_SDCARD2");
        // 1 MByte = 1024 KByte = 1024 * 1024 Byte = 1048576
        Runtime runtime = Runtime.getRuntime();

        // Used heap is the allocated heap minus its free part, in whole MB.
        long memSize = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxHeapSize = runtime.maxMemory() / 1048576L;

        // The reported maximum is half of Runtime.maxMemory, so availHeapSizeInMB can be negative.
        // For example, with a 256 MB maximum and 150 MB used it is 128 - 150 = -22.
        maxHeapSize /= 2;

        result += "\n" + "usedMemInMB " + memSize;
        result += "\n" + "maxHeapSizeInMB " + maxHeapSize;
        result += "\n" + "availHeapSizeInMB " + (maxHeapSize - memSize);

        return result;
    }

    public static void removeDataDirPsFiles(Context context) {
        try {
            String dataDir = getDataDir(context);

            // Matches names ending in ".ps" or starting with "tmp", ignoring case; this covers the
            // checkCanWriteToPath probe "test.ps". Only the folder's direct entries are listed,
            // and matching subfolders are deleted only when empty.
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    name = name.toLowerCase();
                    return name.endsWith(".ps") || name.startsWith("tmp");
                }
            };

            File folder = new File(dataDir);
            File[] files = folder.listFiles(filter);
            if ((files != null) && (files.length > 0)) {
                for (File theFile : files) {
                    if (EffectConstants.enabled) {
                        Log.d("FileIOTools", theFile.getAbsolutePath());
                    }
                    theFile.delete();
                }
            }

            // When the data folder was on secondary storage, the internal data folder is cleaned
            // as well.
            if (!dataDir.equals(getInternalDataDir(context))) {
                dataDir = getInternalDataDir(context);
                folder = new File(dataDir);
                files = folder.listFiles(filter);
                if ((files != null) && (files.length > 0)) {
                    for (File theFile : files) {
                        if (EffectConstants.enabled) {
                            Log.d("FileIOTools", theFile.getAbsolutePath());
                        }
                        theFile.delete();
                    }
                }
            }
        } catch (Exception exc) {
            // do nothing
        }
    }

    /**
     * Deletes ".ps" files directly inside the cache folder, ignoring case; subfolders are not
     * searched and any exception is ignored.
     */
    public static void removeCacheDirPsFiles(Context context) {
        try {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".ps");
                }
            };
            File[] files = context.getCacheDir().listFiles(filter);
            if ((files != null) && (files.length > 0)) {
                for (File theFile : files) {
                    theFile.delete();
                }
            }
        } catch (Exception exc) {
            // do nothing
        }
    }

    public static void removeFile(Context context, PhotoPath photoPath) {
        boolean removed = false;
        // Deleting through the file path comes first. The URI is only used when that fails, taken
        // from the PhotoPath or else looked up in MediaStore by path.
        if (!TextUtils.isEmpty(photoPath.getPath())) {
            // try to remove file
            removed = removeFile(context, photoPath.getPath());
        }

        if (!removed) {
            Uri uri;
            if (TextUtils.isEmpty(photoPath.getUri())) {
                if (TextUtils.isEmpty(photoPath.getPath())) {
                    return;
                }
                uri = MediaPathResolver.getMediaStoreUri(context, photoPath.getPath(), false);
            } else {
                uri = Uri.parse(photoPath.getUri());
            }
            removeFile(context, uri);
        }
    }

    public static boolean removeFile(Context context, Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return false;
        }

        boolean removed;
        if (LayoutUtils.isAtLeastLollipop()) {
            // Document deletion is tried first; providers that do not support delete throw
            // UnsupportedOperationException, which leads to the media store route.
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            removed = false;
            try {
                removed = documentFile.delete();
            } catch (UnsupportedOperationException e) {
                // do noting
            }
        } else {
            removed = false;
        }

        if (!removed) {
            // delete photo from the media store
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // The row is first marked as an image in the Files table and then deleted; it counts
            // as removed only when at least one row is deleted.
            values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            resolver.update(uri, values, null, null);
            int rows = resolver.delete(uri, null, null);
            removed = rows > 0;
        }
        return removed;
    }

    public static boolean removeFile(Context context, String fullPath) {
        if (fullPath != null && !fullPath.isEmpty()) {
            File fileOrDirectory = new File(fullPath);
            // After a successful delete the path is scanned again so the media store drops its
            // entry; a folder is only deleted when empty.
            if (fileOrDirectory.delete()) {
                MediaScannerConnection.scanFile(context, new String[]{fullPath}, null, null);
                return true;
            }
        }

        return false;
    }

    /**
     * Saves the bitmap in PNG format into the specified file.
     */
    public static void save2fileAsPng(Bitmap srcBitmap, String filePath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // Android ignores the quality value of 90 for PNG; failures are only logged and an
            // existing file is overwritten.
            srcBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (IOException e) {
            Log.e("FileIOTools", "Unable to save png file: " + e);
        } finally {
            close(fos);
        }
    }

    public static String saveMask(Bitmap srcBitmap) {
        Context context = ServiceLocator.getContext();
        FileOutputStream fos = null;
        try {
            // The file is named by the current milliseconds with ".jpeg" and saved at quality 100
            // in the data folder. Any failure, including a failed package lookup, gives null.
            String newName = getDataDir(context) + File.separator + System.currentTimeMillis() + ".jpeg";
            File temp = new File(newName);

            fos = new FileOutputStream(temp);
            srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            return newName;
        } catch (Exception e) {
            return null;
        } finally {
            close(fos);
        }
    }

    public static InputStream openStream(Context context, String path, Uri uri) {
        try {
            // A non-empty URI takes priority over the path. The caller owns the returned stream
            // and must close it; null means both were empty or opening failed.
            if (uri != null && !uri.toString().isEmpty()) {
                return context.getContentResolver().openInputStream(uri);
            }

            if (!TextUtils.isEmpty(path)) {
                String assetDir = "file:///android_asset/";
                if (path.startsWith(assetDir)) {
                    return context.getAssets().open(path.substring(assetDir.length()));
                }
                return new FileInputStream(path);
            }
        } catch (Exception e) {
            Log.e("FileIOTools", "Unable to open stream: " + e);
        }

        return null;
    }

    public static InputStream openStream(Context context, String path, String uri) {
        // An empty or null string is passed on as a null Uri, so the path is used instead.
        return openStream(context, path, TextUtils.isEmpty(uri) ? null : Uri.parse(uri));
    }
}
