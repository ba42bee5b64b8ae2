/*
 * Robolectric test of FileIOTools.save2file when the save folder setting is a document tree whose
 * provider lists documents but refuses every open. ReadOnlyCard answers queries, creates document
 * Uris through call and fails in openFile. The test checks that the returned PhotoPath names a
 * file with content.
 */
package com.ixlevia.photostudio.utils;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.PhotoPath;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Saving an edited picture. */
@RunWith(RobolectricTestRunner.class)
public class FileIOToolsTest {

    /**
     * The user picked a folder on the card as save folder, but the card takes no writes: the
     * picture is saved to a plain file instead of being reported saved into an empty document.
     */
    @Test
    public void saveToAnUnwritableCardFolderFallsBackToAFile() throws Exception {
        // Registered under the authority that the tree Uri names.
        Robolectric.setupContentProvider(ReadOnlyCard.class, "test.card.documents");
        Context context = ServiceLocator.getContext();
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.card.documents", "card:Pictures");
        // A persisted write grant on the tree makes the folder look writable.
        context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The save folder setting holds the tree Uri as a string.
        ServiceLocator.getResourceLoader().putString("SAVE_FILE_SD_CARD_PATH", tree.toString());
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        PhotoPath saved = FileIOTools.save2file(context, bitmap, null);

        assertTrue("saved to " + saved, new File(saved.getPath()).length() > 0);
    }

    /** A document tree on a card mounted read-only: folders exist, documents can't be written. */
    public static class ReadOnlyCard extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A children query gets an empty cursor, so the folder looks empty; any other query
            // gets one all-null row, so the document seems to exist.
            if (!uri.getPath().endsWith("/children")) cursor.addRow(new Object[projection.length]);
            return cursor;
        }
        /**
         * DocumentsContract.createDocument reaches the provider through call; whatever the method,
         * the reply is a Uri whose id is the parent's id, a slash and the display name.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent,
                    DocumentsContract.getDocumentId(parent) + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every open fails, as on a read-only mount, so nothing can be written into the
            // created document.
            throw new FileNotFoundException("read-only file system");
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
