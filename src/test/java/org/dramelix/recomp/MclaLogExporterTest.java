/*
 * Checks how engine logs in files/logs are published as text documents through a stub MediaStore
 * provider, whose rows and backing files the test reads directly. An export is started either by
 * MclaLogExporter.exportAsync or by activity lifecycle events and timers, and each check runs
 * Host.settle first so the worker thread has written its rows. When mcla.log exists it is
 * published as mcla-current.txt, with mcla.1.log in front; otherwise each mcla_ log gets its own
 * document. Logs that haven't changed are not written again.
 */
package org.dramelix.recomp;

import static org.dramelix.recomp.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.dramelix.recomp.stubs.MediaStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class MclaLogExporterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File logs = new File(context.getFilesDir(), "logs");
    private MediaStoreProvider media;

    @Before public void register() {
        // The provider instance is kept so the test can read its rows map.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private void log(String name, String text) throws Exception {
        logs.mkdirs();
        Files.write(new File(logs, name).toPath(), text.getBytes("UTF-8"));
    }

    private void export() {
        MclaLogExporter.exportAsync(context);
        settle();
    }

    /** The published documents, by name, with what each holds. */
    private Map<String, String> documents() throws Exception {
        Map<String, String> found = new TreeMap<>();
        for (ContentValues row : media.rows.values()) {
            // Every published row must sit under Documents/MCLA/logs/ and be finished, with
            // IS_PENDING back at 0.
            assertEquals("Documents/MCLA/logs/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            found.put(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), new String(Files.readAllBytes(MediaStoreProvider.file(row).toPath()), "UTF-8"));
        }
        return found;
    }

    @Test public void gamePauseExportsTheCurrentLog() throws Exception {
        ActivityController<MclaActivity> game = Robolectric.buildActivity(MclaActivity.class).setup();
        log("mcla.1.log", "older\n");
        log("mcla.log", "newer\n");
        game.pause();
        settle();
        // The text of mcla.1.log comes before that of mcla.log in the one document.
        assertEquals(Map.of("mcla-current.txt", "older\nnewer\n"), documents());
    }

    @Test public void exportSkipsUnchangedLogsAndRewritesTheStoredDocument() throws Exception {
        log("mcla.log", "a long first line\n");
        export();
        File document = MediaStoreProvider.file(media.rows.values().iterator().next());
        // After the stored file is deleted, exporting the unchanged log leaves it deleted, which
        // proves the export skips logs that haven't changed.
        document.delete();
        export();
        assertFalse(document.exists());

        log("mcla.log", "short\n");
        export();
        // A shorter log overwrites the same single row, and none of the longer text is left
        // behind.
        assertEquals(1, media.rows.size());
        assertEquals(Map.of("mcla-current.txt", "short\n"), documents());

        long stored = media.rows.keySet().iterator().next();
        // After the row disappears, the next export writes nothing, and the one after inserts a
        // new row, with a new id, holding the log.
        media.rows.clear();
        log("mcla.log", "again, longer\n");
        export();
        assertTrue(media.rows.isEmpty());
        export();
        assertNotEquals(stored, (long) media.rows.keySet().iterator().next());
        assertEquals(Map.of("mcla-current.txt", "again, longer\n"), documents());
    }

    @Test public void withoutTheCurrentLogEachEngineLogIsItsOwnDocument() throws Exception {
        export();
        // With no logs at all, nothing is published.
        assertTrue(media.rows.isEmpty());
        log("mcla_1.log", "one\n");
        log("mcla_2.log", "two\n");
        // Only mcla_ logs are exported, each renamed to .txt; other.log is skipped.
        log("other.log", "not exported\n");
        export();
        assertEquals(Map.of("mcla_1.txt", "one\n", "mcla_2.txt", "two\n"), documents());
    }

    @Test public void exportsRunAtLauncherStartGameDestroyAndEveryMinute() throws Exception {
        log("mcla.log", "launcher\n");
        Robolectric.buildActivity(MclaLauncherActivity.class).setup();
        settle();
        assertEquals(Map.of("mcla-current.txt", "launcher\n"), documents());

        ActivityController<MclaActivity> game = Robolectric.buildActivity(MclaActivity.class).setup();
        log("mcla.log", "running\n");
        // The game's first timed export comes within 30 seconds, and later ones follow every 60
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(Map.of("mcla-current.txt", "running\n"), documents());
        log("mcla.log", "a minute later\n");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertEquals(Map.of("mcla-current.txt", "a minute later\n"), documents());

        game.pause();
        settle();
        // The pause has already exported, so only the export at destroy can publish this text.
        log("mcla.log", "destroyed\n");
        game.stop().destroy();
        settle();
        assertEquals(Map.of("mcla-current.txt", "destroyed\n"), documents());
    }
}
