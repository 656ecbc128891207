/*
 * Stand-in for the MediaStore provider (authority "media"), which Robolectric lacks. It keeps each
 * inserted row's values, and a row's file lies on disk under the external storage folder at the
 * row's RELATIVE_PATH and DISPLAY_NAME; renaming a row moves its file. Tests and runs register it
 * with Robolectric.
 */
package org.dramelix.recomp.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaStoreProvider extends ContentProvider {
    public final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        File before = file(row);
        row.putAll(values);
        if (before.exists()) before.renameTo(file(row));
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] arguments) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        file(row).delete();
        return 1;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        File file = file(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** Where a row's file lies: the external storage folder, its relative path and its name. */
    public static File file(ContentValues row) {
        return new File(new File(Environment.getExternalStorageDirectory(),
            row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
}
