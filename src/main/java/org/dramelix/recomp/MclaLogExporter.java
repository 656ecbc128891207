/*
 * Copies engine log files from files/logs into the shared Documents/MCLA/logs folder through
 * MediaStore, as text/plain .txt entries, on a background thread. It runs only on Android 10 or
 * newer, and one lock serializes overlapping runs. The "exported-logs" preferences store, for each
 * source, a size:mtime fingerprint and the content URI it was exported to. Unchanged files are
 * therefore skipped, and changed ones overwrite their earlier entry instead of creating a new one.
 */
package org.dramelix.recomp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** Exports the private engine logs into Android's public Documents area. */
final class MclaLogExporter {
    private static final String TAG = "MCLA Logs";
    private static final String RELATIVE_PATH = Environment.DIRECTORY_DOCUMENTS + "/MCLA/logs/";
    private static final Object LOCK = new Object();

    private MclaLogExporter() {
    }

    static void exportAsync(Context context) {
        // Uses the application context, so the worker thread holds no reference to the activity;
        // each call starts a new thread.
        final Context applicationContext = context.getApplicationContext();
        new Thread(() -> export(applicationContext), "MCLA log export").start();
    }

    private static void export(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "Automatic Documents export requires Android 10 or newer");
            return;
        }
        // Runs that overlap, such as the timer and onPause, wait here, so the same file is never
        // exported twice at once.
        synchronized (LOCK) {
            final File directory = new File(context.getFilesDir(), "logs");
            final File[] logs = directory.listFiles((ignored, name) ->
                    name.startsWith("mcla_") && name.endsWith(".log"));
            // Null means the directory is missing or unreadable, and the run does nothing.
            if (logs == null) return;
            Arrays.sort(logs, (left, right) -> left.getName().compareTo(right.getName()));
            final SharedPreferences state = context.getSharedPreferences("exported-logs", Context.MODE_PRIVATE);
            final File current = new File(directory, "mcla.log");
            // When mcla.log exists, only it is exported, with mcla.1.log prepended when present,
            // and the run returns. In that case, mcla_*.log files are handled only on runs where
            // mcla.log is absent.
            if (current.isFile()) {
                final File previous = new File(directory, "mcla.1.log");
                final File[] parts = previous.isFile()
                        ? new File[] {previous, current}
                        : new File[] {current};
                String fingerprint = "";
                for (File part : parts) {
                    // One length:mtime; pair per part. For example, a 2048-byte previous file and
                    // a 100-byte current file give "2048:t1;100:t2;", so a change to either part
                    // triggers a re-export.
                    fingerprint += part.length() + ":" + part.lastModified() + ";";
                }
                // exportOne replaces the last four characters, so this becomes "mcla-current.txt"
                // in Documents.
                final String exportKey = "mcla-current.log";
                if (!fingerprint.equals(state.getString(exportKey + ".stamp", ""))) {
                    try {
                        exportOne(context.getContentResolver(), state, exportKey, parts);
                        // The stamp is saved only after a successful export, so a failed export is
                        // retried on the next run.
                        state.edit().putString(exportKey + ".stamp", fingerprint).apply();
                    } catch (Exception exception) {
                        Log.e(TAG, "Could not export current log", exception);
                    }
                }
                return;
            }
            for (File log : logs) {
                if (!log.isFile()) continue;
                final String name = log.getName();
                final String fingerprint = log.length() + ":" + log.lastModified();
                // A file is skipped only when both its fingerprint and its recorded "txt" format
                // match.
                if (fingerprint.equals(state.getString(name + ".stamp", ""))
                        && "txt".equals(state.getString(name + ".format", ""))) {
                    continue;
                }
                try {
                    exportOne(context.getContentResolver(), state, name, new File[] {log});
                    state.edit().putString(name + ".stamp", fingerprint)
                            .putString(name + ".format", "txt")
                            .apply();
                } catch (Exception exception) {
                    Log.e(TAG, "Could not export " + name + " to " + RELATIVE_PATH, exception);
                }
            }
        }
    }

    private static void exportOne(ContentResolver resolver,
            SharedPreferences state,
            String sourceName,
            File[] parts) throws Exception {
        // Assumes a four-character extension such as ".log"; for example, "mcla_a.log" becomes
        // "mcla_a.txt".
        final String exportName = sourceName.substring(0, sourceName.length() - 4) + ".txt";
        final String storedUri = state.getString(sourceName + ".uri", null);
        Uri uri = storedUri == null ? null : Uri.parse(storedUri);
        // Inserting a new entry happens only when no URI was saved for this source; otherwise, the
        // saved entry is reused.
        final boolean inserted = uri == null;
        if (inserted) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, exportName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH);
            // IS_PENDING=1 keeps the new entry hidden from other apps until it is published after
            // the write.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Files.getContentUri("external_primary"), values);
            if (uri == null) {
                throw new Exception("MediaStore refused " + RELATIVE_PATH + sourceName);
            }
        } else {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, exportName);
            final int renamed = resolver.update(uri, values, null, null);
            // If the rename does not affect exactly one row, the saved entry is treated as gone:
            // its URI is forgotten so the next run inserts afresh.
            if (renamed != 1) {
                state.edit().remove(sourceName + ".uri").apply();
                throw new Exception("Could not rename exported log " + sourceName);
            }
        }
        // Mode "wt" truncates first, so the parts are written in order, replacing the entry's
        // earlier content.
        try (OutputStream output = resolver.openOutputStream(uri, "wt")) {
            if (output == null) throw new Exception("Cannot open Documents output");
            byte[] buffer = new byte[65536];
            for (File part : parts) {
                try (FileInputStream input = new FileInputStream(part)) {
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            output.flush();
        } catch (Exception exception) {
            // On a failed write, a newly inserted entry is deleted; for a reused entry, its URI is
            // forgotten.
            if (inserted) resolver.delete(uri, null, null);
            else state.edit().remove(sourceName + ".uri").apply();
            throw exception;
        }
        if (inserted) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (resolver.update(uri, values, null, null) != 1) {
                throw new Exception("Could not publish exported log " + sourceName);
            }
            // Only an entry that was newly inserted and then published stores its URI; reused
            // entries keep the URI they already have.
            state.edit().putString(sourceName + ".uri", uri.toString()).apply();
        }
        Log.i(TAG, "Exported " + sourceName + " to " + RELATIVE_PATH);
    }
}
