/*
 * Drives the launcher screen as a user would, tapping buttons by their visible text and answering
 * system pickers with files from a temporary folder served by a stub documents provider. It checks
 * game-file import into files/game, Turnip driver import into files/gpu-drivers, shader pack
 * import, the Turnip debug and audio settings, and the Play flow that waits for landscape before
 * starting the game. Imports run on the app's worker threads, so every pick and tap ends with
 * Host.settle, which joins those threads and runs what they posted, before the screen is read.
 */
package org.dramelix.recomp;

import static org.dramelix.recomp.Host.settle;
import static org.dramelix.recomp.Host.tap;
import static org.dramelix.recomp.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dramelix.recomp.stubs.FolderDocumentsProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public final class MclaLauncherActivityTest {
    /**
     * The thirteen files an import needs. writeGameFiles fills each with its own name, so copied
     * bytes can be matched to their source.
     */
    private static final String[] REQUIRED = {
        "default.xex", "xarchive_audio.rpf", "xarchive_audlo.rpf", "xarchive_cache.rpf",
        "xarchive_music.rpf", "attract576_16x9.bik", "attract576_4x3.bik", "attract720.bik",
        "intro576_16x9.bik", "intro576_4x3.bik", "intro720.bik", "nxeart", "root_directory_padding.pad"
    };
    @Rule public TemporaryFolder picked = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final File files = context.getFilesDir(), drivers = new File(files, "gpu-drivers");

    /**
     * The stub provider is registered before each test, so the tree and document URIs built below
     * resolve against it.
     */
    @Before public void register() {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
    }

    private static ActivityController<MclaLauncherActivity> start() {
        return Robolectric.buildActivity(MclaLauncherActivity.class).setup();
    }

    private static View screen(Activity activity) { return activity.getWindow().getDecorView(); }

    /** Taps the button, and the picker answers with the folder or file as the system would. */
    private static void pick(Activity activity, String button, Uri uri) {
        tap(screen(activity), button);
        // The tap must have launched a picker for a result. Its intent is answered with RESULT_OK,
        // the chosen URI and a read grant, as the system picker would answer.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        settle();
    }

    private static Uri tree(File folder) {
        // The file's absolute path is used as the document id for both tree and single-document
        // URIs.
        return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, folder.getAbsolutePath());
    }

    private static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, file.getAbsolutePath());
    }

    private static void writeGameFiles(File folder) throws Exception {
        folder.mkdirs();
        for (String name : REQUIRED) Files.write(new File(folder, name).toPath(), name.getBytes("UTF-8"));
    }

    private void selectDriver() throws Exception {
        drivers.mkdirs();
        Files.write(new File(drivers, "selected.txt").toPath(), "libvulkan_freedreno.so\n".getBytes("UTF-8"));
    }

    @Test public void setupScreenShowsWhetherTheGameFilesAreReady() throws Exception {
        writeGameFiles(new File(files, "game"));
        View screen = screen(start().get());
        assertNull(text(screen, "Select game folder"));
        assertTrue(text(screen, "Play").isEnabled());
        assertNotNull(text(screen, "Game files ready."));

        // Emptying one required file is enough for the screen to treat the game as not ready: the
        // folder picker comes back and Play is disabled.
        Files.write(new File(files, "game/nxeart").toPath(), new byte[0]);
        screen = screen(start().get());
        assertNotNull(text(screen, "Select game folder"));
        assertFalse(text(screen, "Play").isEnabled());
    }

    @Test public void importGameCopiesTheThirteenFiles() throws Exception {
        writeGameFiles(picked.getRoot());
        // An extra subfolder in the picked folder must not stop the import.
        new File(picked.getRoot(), "extras").mkdir();
        Activity activity = start().get();
        pick(activity, "Select game folder", tree(picked.getRoot()));

        for (String name : REQUIRED) {
            assertArrayEquals(name.getBytes("UTF-8"), Files.readAllBytes(new File(files, "game/" + name).toPath()));
        }
        // The shown progress bar ends at 13, matching the thirteen required files.
        assertEquals(13, Host.views(screen(activity)).stream().filter(v -> v instanceof ProgressBar && v.isShown()).map(v -> ((ProgressBar) v).getProgress()).findFirst().get().intValue());
        assertNotNull(text(screen(activity), "Game files ready. Tap Play."));
        assertTrue(text(screen(activity), "Play").isEnabled());
    }

    @Test public void importGameWithAMissingFileWritesNothing() throws Exception {
        writeGameFiles(picked.getRoot());
        new File(picked.getRoot(), "intro720.bik").delete();
        Activity activity = start().get();
        pick(activity, "Select game folder", tree(picked.getRoot()));

        assertNotNull(text(screen(activity), "Import failed: Missing file: intro720.bik"));
        // With one file missing nothing is written, not even the game folder, and the folder
        // button stays enabled for another try.
        assertFalse(new File(files, "game").exists());
        assertTrue(text(screen(activity), "Select game folder").isEnabled());
    }

    /** A 64-bit little-endian ELF header for the given machine. */
    private static byte[] elf(int machine) {
        // Only the header is built: bytes 0 to 5 give the magic, 64-bit class and little-endian
        // order, byte 18 is the low byte of the machine field, and everything else is zero.
        byte[] library = new byte[64];
        library[0] = 0x7f; library[1] = 'E'; library[2] = 'L'; library[3] = 'F'; library[4] = 2; library[5] = 1;
        library[18] = (byte) machine;
        return library;
    }

    /**
     * Entries come in pairs of a name and a machine in a form Integer.decode reads, such as
     * "0xb7", and each entry holds an ELF header for that machine.
     */
    private File zip(String... entries) throws Exception {
        File file = picked.newFile();
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                output.putNextEntry(new ZipEntry(entries[i]));
                output.write(elf(Integer.decode(entries[i + 1])));
            }
        }
        return file;
    }

    @Test public void importDriverInstallsTheArm64Library() throws Exception {
        Activity activity = start().get();
        // Only the library under lib/arm64-v8a with machine 0xb7 is installed, and README.so with
        // 0x3e is ignored. The import also writes selected.txt and shows syncdraw as the debug
        // setting.
        pick(activity, "Select Turnip driver", document(zip("lib/arm64-v8a/libvulkan_freedreno.so", "0xb7", "README.so", "0x3e")));

        assertArrayEquals(elf(0xb7), Files.readAllBytes(new File(drivers, "libvulkan_freedreno.so").toPath()));
        assertTrue(new File(drivers, "selected.txt").isFile());
        assertNotNull(text(screen(activity), "Selected driver: Turnip (syncdraw)"));
        assertNotNull(text(screen(activity), "Turnip driver imported. Tap Play to test it."));
    }

    @Test public void importDriverRefusesNoDriverTwoDriversAndOtherMachines() throws Exception {
        // Each case is the expected reason followed by name and machine pairs: a name that only
        // starts with libvulkan_freedreno.so, two matching libraries in different folders, and one
        // library whose machine is not 0xb7.
        String[][] cases = {
            {"The ZIP does not contain libvulkan_freedreno.so.", "libvulkan_freedreno.so.bak", "0xb7"},
            {"The ZIP contains more than one driver.", "a/libvulkan_freedreno.so", "0xb7", "b/libvulkan_freedreno.so", "0xb7"},
            {"The driver is not a valid ARM64 ELF library.", "libvulkan_freedreno.so", "0x3e"}};
        for (String[] refused : cases) {
            // Each case gets a fresh launcher, so its message is checked on its own screen.
            Activity activity = start().get();
            pick(activity, "Select Turnip driver", document(zip(Arrays.copyOfRange(refused, 1, refused.length))));
            assertNotNull(refused[0], text(screen(activity), "Driver import failed: " + refused[0]));
            // A refused import leaves neither the library nor its .partial working file, and the
            // selection stays on the system driver.
            assertFalse(new File(drivers, "libvulkan_freedreno.so.partial").exists());
            assertFalse(new File(drivers, "libvulkan_freedreno.so").exists());
            assertNotNull(text(screen(activity), "Selected driver: system"));
        }
    }

    @Test public void useSystemDriverRemovesTheSelection() throws Exception {
        selectDriver();
        Activity activity = start().get();
        tap(screen(activity), "Use system driver");

        assertFalse(new File(drivers, "selected.txt").exists());
        assertNotNull(text(screen(activity), "System driver selected."));
        assertNotNull(text(screen(activity), "Selected driver: system"));
        // Once the selection is removed, the button that removes it is disabled.
        assertFalse(text(screen(activity), "Use system driver").isEnabled());
    }

    @Test public void turnipDebugChoiceIsStoredAndShown() throws Exception {
        selectDriver();
        Activity activity = start().get();
        // The debug choice is the first Spinner on the screen. Position 1 stores an empty string
        // and shows no debug switch; position 4 stores nolrz.
        Spinner spinner = (Spinner) Host.views(screen(activity)).stream().filter(v -> v instanceof Spinner).findFirst().get();
        spinner.setSelection(1);
        settle();
        assertEquals("", context.getSharedPreferences("driver_debug", 0).getString("tu_debug", null));
        assertNotNull(text(screen(activity), "Selected driver: Turnip (no debug switch)"));
        spinner.setSelection(4);
        settle();
        assertEquals("nolrz", context.getSharedPreferences("driver_debug", 0).getString("tu_debug", null));
        assertNotNull(text(screen(activity), "Selected driver: Turnip (nolrz)"));

        // A TU_DEBUG line in driver.env makes a freshly started launcher report the override
        // instead of the stored choice.
        Files.write(new File(files, "driver.env").toPath(), "TU_DEBUG=sysmem\n".getBytes("UTF-8"));
        assertNotNull(text(screen(start().get()), "Selected driver: Turnip (driver.env override)"));
    }

    private File pack(int... header) throws Exception {
        // Every pack is 100 bytes: the given header bytes, then zeros.
        byte[] bytes = new byte[100];
        for (int i = 0; i < header.length; i++) bytes[i] = (byte) header[i];
        File file = picked.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test public void importShaderPackChecksHeaderAndTitle() throws Exception {
        // The first header carries '2' where the magic needs '1'; the second has the right magic
        // but last byte 0x55. Bytes 12 to 15 read little-endian give the title: f8 07 54 54 is
        // 0x545407F8, the installed file's name, while 0x555407F8 is another game.
        int[][] refused = {
            {'M', 'C', 'L', 'A', 'S', 'P', 'K', '2', 0, 0, 0, 0, 0xf8, 0x07, 0x54, 0x54},
            {'M', 'C', 'L', 'A', 'S', 'P', 'K', '1', 0, 0, 0, 0, 0xf8, 0x07, 0x54, 0x55}};
        String[] reasons = {"Not an MCLA shader pack.", "The shader pack is for another game."};
        File installed = new File(files, "shaderpack/545407F8.shaderpack");
        // One launcher takes all three picks, and each failed pick must leave neither the pack nor
        // its .partial file.
        Activity activity = start().get();
        for (int i = 0; i < refused.length; i++) {
            pick(activity, "Select shader pack", document(pack(refused[i])));
            assertNotNull(reasons[i], text(screen(activity), "Shader pack import failed: " + reasons[i]));
            assertFalse(installed.exists());
            assertFalse(new File(files, "shaderpack/545407F8.shaderpack.partial").exists());
        }

        // Bytes 8 to 11 are 9 here but 0 in the refused headers, and the pack is still accepted,
        // so those bytes play no part in the refusals.
        File good = pack('M', 'C', 'L', 'A', 'S', 'P', 'K', '1', 9, 9, 9, 9, 0xf8, 0x07, 0x54, 0x54);
        pick(activity, "Select shader pack", document(good));
        // The pack is installed as a byte-for-byte copy.
        assertArrayEquals(Files.readAllBytes(good.toPath()), Files.readAllBytes(installed.toPath()));
        assertNotNull(text(screen(activity), "Shader pack: installed (optional)"));
    }

    @Test public void audioButtonFlipsLowLatency() {
        View screen = screen(start().get());
        // The button's text names the current mode; each tap flips the stored low_latency flag and
        // the text.
        tap(screen, "Audio: compatibility (normal mixer)");
        assertTrue(context.getSharedPreferences("audio", 0).getBoolean("low_latency", false));
        tap(screen, "Audio: low-latency (best performance, may be silent)");
        assertFalse(context.getSharedPreferences("audio", 0).getBoolean("low_latency", true));
        assertNotNull(text(screen, "Audio: compatibility (normal mixer)"));
    }

    @Test public void customizeTouchControlsOpensTheEditor() {
        Activity activity = start().get();
        tap(screen(activity), "Customize touch controls");
        assertEquals(MclaTouchEditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void playWaitsForLandscapeThenStartsTheGameOnce() throws Exception {
        writeGameFiles(new File(files, "game"));
        ActivityController<MclaLauncherActivity> controller = start();
        Activity activity = controller.get();
        // In portrait, Play asks for landscape, starts nothing, and disables itself until the
        // rotation arrives.
        tap(screen(activity), "Play");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(text(screen(activity), "Play").isEnabled());

        RuntimeEnvironment.setQualifiers("+land");
        // The change into landscape starts the game and finishes the launcher; a further change
        // starts nothing, so the game starts only once.
        controller.configurationChange();
        assertEquals(MclaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.configurationChange();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Already in landscape, Play starts the game without waiting for a configuration change.
     */
    @Test @Config(qualifiers = "land") public void playInLandscapeStartsTheGameAtOnce() throws Exception {
        writeGameFiles(new File(files, "game"));
        Activity activity = start().get();
        tap(screen(activity), "Play");
        assertEquals(MclaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
