/*
 * Stand-in for the system's storage provider and its picker, which Robolectric lacks: serves the
 * files of real folders on disk as a document tree under AUTHORITY. A document's id is its
 * absolute path, so a picked folder is buildTreeDocumentUri(AUTHORITY, folder path) and a picked
 * file buildDocumentUri(AUTHORITY, file path). Tests and runs register it with Robolectric.
 */
package org.dramelix.recomp.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public final class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "org.dramelix.recomp.documents";

    @Override public boolean onCreate() { return true; }

    /** Answers a children query: one row a file or folder directly inside the document. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] files = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        if (files == null) return cursor;
        for (File file : files) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
}
