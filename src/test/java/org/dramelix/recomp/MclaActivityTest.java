/*
 * Runs the game activity under Robolectric in landscape and checks what it does at start, pause
 * and focus loss. At start it copies the plugin library from the native library folder into the
 * files folder, sets logging, audio and Turnip debug environment variables, holds landscape and
 * audio focus, and sends touch-overlay input to the engine. Input is read back through
 * Host.engine, which returns the last pad state logged under the engine tag, so each assertion
 * sees the state left by the touch just before it. Touch positions come from Host.labels, which
 * records where each label is drawn, so the tests hit controls wherever the layout puts them.
 */
package org.dramelix.recomp;

import static org.dramelix.recomp.Host.engine;
import static org.dramelix.recomp.Host.labels;
import static org.dramelix.recomp.Host.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Looper;
import android.system.Os;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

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
@Config(qualifiers = "land")
public final class MclaActivityTest {
    /**
     * The pad state with no button, trigger or stick input; releases, focus loss and pause must
     * all bring the engine back to it.
     */
    private static final String RELEASED = "buttons=0 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final File files = context.getFilesDir();

    /**
     * Relies on the overlay being the last child of the layout inside the content frame; the
     * editor test also uses this to reach the game's overlay.
     */
    static MclaTouchControls overlay(MclaActivity activity) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (MclaTouchControls) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test public void gameStartStagesThePluginSetsTheEnvironmentAndTakesAudioFocus() throws Exception {
        File nativeLibraries = temp.newFolder();
        Files.write(new File(nativeLibraries, "librexgpu-xenos.so").toPath(), "plugin".getBytes("UTF-8"));
        // Points the app at a temporary native library folder, so the start finds the plugin there
        // and copies it into the files folder.
        context.getApplicationInfo().nativeLibraryDir = nativeLibraries.getPath();
        // Stored before setup so the start reads low_latency as on and exports it as "true".
        context.getSharedPreferences("audio", 0).edit().putBoolean("low_latency", true).commit();
        ActivityController<MclaActivity> controller = Robolectric.buildActivity(MclaActivity.class).setup();
        MclaActivity activity = controller.get();

        assertArrayEquals("plugin".getBytes("UTF-8"), Files.readAllBytes(new File(files, "librexgpu-xenos.so").toPath()));
        assertTrue(new File(files, "logs").isDirectory());
        assertEquals(new File(files, "logs/mcla.log").getAbsolutePath(), Os.getenv("REX_LOG_FILE"));
        assertEquals("1", Os.getenv("REX_LOG_MAX_FILES"));
        assertEquals("10", Os.getenv("REX_LOG_MAX_FILE_SIZE_MB"));
        assertEquals("true", Os.getenv("REX_MCLA_AUDIO_LOW_LATENCY"));
        // A request for portrait is overridden, and the activity stays in landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest);
        // Pausing abandons the very request made at start, which assertSame checks by identity.
        controller.pause();
        assertSame(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test public void gameStartsWithoutThePluginAndUnsetsLowLatencyWhenOff() throws Exception {
        // Set beforehand, so the null below proves the start removes the variable when the
        // preference is absent, rather than just leaving it alone.
        Os.setenv("REX_MCLA_AUDIO_LOW_LATENCY", "true", true);
        MclaActivity activity = Robolectric.buildActivity(MclaActivity.class).setup().get();
        assertFalse(new File(files, "librexgpu-xenos.so").exists());
        assertNull(Os.getenv("REX_MCLA_AUDIO_LOW_LATENCY"));
        assertTrue(overlay(activity).isShown());
    }

    /** TU_DEBUG after a game start with this driver.env (null for none) and driver selection. */
    private String tuDebug(String driverEnv, boolean selected) throws Exception {
        new File(files, "gpu-drivers").mkdirs();
        File marker = new File(files, "gpu-drivers/selected.txt"), profile = new File(files, "driver.env");
        if (selected) Files.write(marker.toPath(), new byte[1]); else marker.delete();
        if (driverEnv != null) Files.write(profile.toPath(), driverEnv.getBytes("UTF-8")); else profile.delete();
        // A stale value means a null result proves the start unset TU_DEBUG rather than never
        // touching it.
        Os.setenv("TU_DEBUG", "stale", true);
        // Only create is run, because TU_DEBUG is already decided at that point.
        Robolectric.buildActivity(MclaActivity.class).create();
        return Os.getenv("TU_DEBUG");
    }

    @Test public void driverDebugEnvironmentFollowsTheSelectionAndDriverEnv() throws Exception {
        // With a driver selected and neither the preference nor driver.env, TU_DEBUG defaults to
        // syncdraw.
        assertEquals("syncdraw", tuDebug(null, true));
        // The preference stays stored for every later case in this test, so the cases below show
        // driver.env overriding it or cancelling it.
        context.getSharedPreferences("driver_debug", 0).edit().putString("tu_debug", "nolrz").commit();
        assertEquals("nolrz", tuDebug(null, true));
        // Comment and blank lines in driver.env are skipped, and its TU_DEBUG line wins over the
        // stored nolrz.
        assertEquals("sysmem", tuDebug("# profile\n\nTU_DEBUG=sysmem\n", true));
        // Without a selected driver, TU_DEBUG is unset whatever the preference or driver.env
        // holds.
        assertNull(tuDebug(null, false));
        assertNull(tuDebug("TU_DEBUG=sysmem\n", false));
        // A driver.env with no TU_DEBUG line unsets it even though the preference holds nolrz, and
        // so do a repeated key, a value that isn't accepted, and a comment line over 512
        // characters.
        assertNull(tuDebug("MESA_DEBUG=1\n", true));
        assertNull(tuDebug("TU_DEBUG=sysmem\nTU_DEBUG=nolrz\n", true));
        assertNull(tuDebug("TU_DEBUG=everything\n", true));
        assertNull(tuDebug("#" + "x".repeat(512) + "\nTU_DEBUG=sysmem\n", true));
    }

    @Test public void touchesReachTheEngineAsOnePadState() {
        MclaTouchControls overlay = overlay(Robolectric.buildActivity(MclaActivity.class).setup().get());
        Map<String, float[]> labels = labels(overlay);
        touch(overlay, MotionEvent.ACTION_DOWN, labels.get("A"));
        // Holding A alone gives buttons=4096; START below gives 16.
        assertEquals("buttons=4096 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0", engine());
        touch(overlay, MotionEvent.ACTION_UP, labels.get("A"));
        assertEquals(RELEASED, engine());

        touch(overlay, MotionEvent.ACTION_DOWN, labels.get("START"));
        assertEquals("buttons=16 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0", engine());
        touch(overlay, MotionEvent.ACTION_UP, labels.get("START"));
        // No label is used here: a touch at 12% of the width and height lands on the LT trigger,
        // which reads fully pressed at 255.
        touch(overlay, MotionEvent.ACTION_DOWN, new float[]{0.12f * overlay.getWidth(), 0.12f * overlay.getHeight()});
        assertEquals("buttons=0 lt=255 rt=0 lx=0 ly=0 rx=0 ry=0", engine());
        touch(overlay, MotionEvent.ACTION_UP, labels.get("LT"));

        float[] stick = labels.get("L");
        touch(overlay, MotionEvent.ACTION_DOWN, stick);
        // Dragging the left stick up by half the overlay's height gives full deflection, with ly
        // at 32767, so upward counts as positive y.
        touch(overlay, MotionEvent.ACTION_MOVE, new float[]{stick[0], stick[1] - overlay.getHeight() / 2f});
        assertEquals("buttons=0 lt=0 rt=0 lx=0 ly=32767 rx=0 ry=0", engine());
        // Moving back to within half a pixel of where the touch began reads as centred, with every
        // value at zero.
        touch(overlay, MotionEvent.ACTION_MOVE, new float[]{stick[0] + 0.5f, stick[1] - 0.5f});
        assertEquals(RELEASED, engine());
    }

    @Test public void overlayHidesWhenIdleAndShowsOnATouch() {
        MclaTouchControls overlay = overlay(Robolectric.buildActivity(MclaActivity.class).setup().get());
        // All 18 labels are drawn at start. After six idle seconds none are drawn, and any touch,
        // even one at a corner away from the controls, brings them back.
        assertEquals(18, labels(overlay).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(labels(overlay).isEmpty());
        touch(overlay, MotionEvent.ACTION_DOWN, new float[]{1, 1});
        assertEquals(18, labels(overlay).size());
    }

    @Test public void aConnectedGamepadHidesTheOverlayAndLetsTouchesThrough() {
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad")
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        // A device with gamepad sources, registered before setup, makes the overlay start GONE and
        // refuse touches: onTouchEvent returns false, so the touches pass through.
        shadowOf((InputManager) context.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        MclaTouchControls overlay = overlay(Robolectric.buildActivity(MclaActivity.class).setup().get());
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    @Test public void focusLossAndPauseReleaseHeldInput() {
        ActivityController<MclaActivity> controller = Robolectric.buildActivity(MclaActivity.class).setup();
        MclaTouchControls overlay = overlay(controller.get());
        touch(overlay, MotionEvent.ACTION_DOWN, labels(overlay).get("A"));
        // Focus loss and pause are checked separately, with A pressed again before each, and each
        // must release it.
        controller.get().onWindowFocusChanged(false);
        assertEquals(RELEASED, engine());
        touch(overlay, MotionEvent.ACTION_DOWN, labels(overlay).get("A"));
        controller.pause();
        assertEquals(RELEASED, engine());
    }
}
