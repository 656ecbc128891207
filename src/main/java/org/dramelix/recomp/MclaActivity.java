/*
 * Extends the SDL activity so that, before the upstream setup runs, it copies the Xenos Vulkan
 * plugin into private storage and sets process environment variables for audio, logging and driver
 * debugging. After that setup, it adds a touch-control overlay and keeps that overlay told whether
 * a physical gamepad is present. Lifecycle callbacks manage audio focus and immersive full-screen
 * mode. They also run a log-export loop on the main looper: 30 seconds after each resume, then
 * every minute until pause or destroy, with one extra export on pause and on destroy.
 */
package org.dramelix.recomp;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.system.Os;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.libsdl.app.SDLActivity;

/** Locks the upstream SDL activity to the only supported orientation. */
public final class MclaActivity extends SDLActivity {
    private static final String TAG = "MCLA";
    /**
     * Stays null when the upstream layout was not created, so every use checks it first.
     */
    private MclaTouchControls touchControls;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private InputManager inputManager;
    /**
     * Passed to both the pre-O and the O+ focus calls, so the same instance must be used when
     * abandoning focus; focus changes themselves are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {};
    /**
     * Every device add, remove or change triggers a full rescan, whatever the device is.
     */
    private final InputManager.InputDeviceListener gamepadListener = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int deviceId) { updateGamepad(); }
        @Override public void onInputDeviceRemoved(int deviceId) { updateGamepad(); }
        @Override public void onInputDeviceChanged(int deviceId) { updateGamepad(); }
    };
    /**
     * Main-looper handler that runs the export loop and also delivers the input-device callbacks.
     */
    private final Handler logHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so once posted it repeats every 60 seconds until its
     * callbacks are removed.
     */
    private final Runnable exportLogs = new Runnable() {
        @Override public void run() {
            MclaLogExporter.exportAsync(MclaActivity.this);
            logHandler.postDelayed(this, 60L * 1000L);
        }
    };

    /**
     * Checks every input device and reports connected if any non-virtual one is a joystick or
     * gamepad; the scan stops at the first match.
     */
    private void updateGamepad() {
        if (touchControls == null) return;
        boolean connected = false;
        for (int id : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            final int sources = device.getSources();
            // Masks are compared against the whole constant rather than tested for non-zero,
            // because these source constants share class bits with other sources such as
            // keyboards.
            if ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    || (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                connected = true;
                break;
            }
        }
        touchControls.setGamepadConnected(connected);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // The argument is ignored: any orientation request becomes landscape.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These environment steps run before super.onCreate, so the variables are already in the
        // process environment when the upstream setup runs.
        applyAudioEnvironment();
        applyLogEnvironment();
        applyDriverDebugEnvironment();
        // The plugin is copied from the read-only native library directory into files/ on every
        // launch, overwriting any earlier copy.
        final File nativeVulkanPlugin = new File(getApplicationInfo().nativeLibraryDir,
                "librexgpu-xenos.so");
        final File externalVulkanPlugin = new File(getFilesDir(), "librexgpu-xenos.so");
        try (FileInputStream source = new FileInputStream(nativeVulkanPlugin);
             FileOutputStream output = new FileOutputStream(externalVulkanPlugin)) {
            final byte[] buffer = new byte[65536];
            for (int length; (length = source.read(buffer)) != -1; ) {
                output.write(buffer, 0, length);
            }
        } catch (Exception exception) {
            Log.e(TAG, "Could not stage the Xenos Vulkan plugin", exception);
        }
        super.onCreate(savedInstanceState);
        // The overlay and gamepad tracking depend on the upstream layout; without it, they are
        // skipped.
        if (mLayout != null) {
            touchControls = new MclaTouchControls(this);
            // MATCH_PARENT in both directions makes the overlay cover the whole SDL layout and sit
            // above views added earlier.
            mLayout.addView(touchControls, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            inputManager = (InputManager) getSystemService(INPUT_SERVICE);
            if (inputManager != null) {
                inputManager.registerInputDeviceListener(gamepadListener, logHandler);
            }
            // Sets the initial state; after this, only the listener and onResume update it.
            updateGamepad();
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Sustained performance mode exists only from API 24 and is turned on only where the
        // device reports support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power != null && power.isSustainedPerformanceModeSupported()) {
                getWindow().setSustainedPerformanceMode(true);
                Log.i(TAG, "Sustained performance mode enabled");
            } else {
                Log.i(TAG, "Sustained performance mode unavailable");
            }
        }
        applyImmersiveMode();
    }

    /**
     * Points engine logging at files/logs/mcla.log, with one extra file allowed and a 10 MB size
     * limit. The exporter reads mcla.log and mcla.1.log from this same directory. If the directory
     * cannot be created, no variables are set.
     */
    private void applyLogEnvironment() {
        final File logDirectory = new File(getFilesDir(), "logs");
        if (!logDirectory.isDirectory() && !logDirectory.mkdirs()) {
            Log.e(TAG, "Could not create log directory");
            return;
        }
        try {
            Os.setenv("REX_LOG_FILE", new File(logDirectory, "mcla.log").getAbsolutePath(), true);
            Os.setenv("REX_LOG_MAX_FILES", "1", true);
            Os.setenv("REX_LOG_MAX_FILE_SIZE_MB", "10", true);
        } catch (Exception exception) {
            Log.e(TAG, "Could not configure the single log", exception);
        }
    }

    /**
     * Mirrors the "low_latency" preference, which defaults to false, into the environment; when
     * the preference is off, the variable is removed rather than set to false.
     */
    private void applyAudioEnvironment() {
        final boolean lowLatency = getSharedPreferences("audio", MODE_PRIVATE)
                .getBoolean("low_latency", false);
        try {
            if (lowLatency) Os.setenv("REX_MCLA_AUDIO_LOW_LATENCY", "true", true);
            else Os.unsetenv("REX_MCLA_AUDIO_LOW_LATENCY");
        } catch (Exception exception) {
            Log.e(TAG, "Could not apply the audio mode", exception);
        }
    }

    /**
     * Picks at most one TU_DEBUG value from a whitelist: noubwc, syncdraw, flushall, nolrz or
     * sysmem. An entry in files/driver.env takes precedence over the "tu_debug" preference, which
     * defaults to syncdraw. Any failure, including a malformed driver.env, leaves TU_DEBUG unset.
     */
    private void applyDriverDebugEnvironment() {
        final File profile = new File(getFilesDir(), "driver.env");
        String tuDebug = null;
        try {
            if (profile.exists()) {
                // A driver.env that is a directory or larger than 512 bytes is rejected as a
                // whole.
                if (!profile.isFile() || profile.length() > 512L) {
                    throw new IllegalArgumentException("driver.env must be a file of at most 512 bytes");
                }
                try (BufferedReader reader = new BufferedReader(new FileReader(profile))) {
                    // Lines are trimmed, and blank or # lines are skipped. Any other line must be
                    // the single TU_DEBUG= entry; a second entry or any other key throws. Only the
                    // whole line is trimmed, so "TU_DEBUG= nolrz" yields " nolrz" and fails the
                    // whitelist.
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        if (line.isEmpty() || line.startsWith("#")) continue;
                        if (tuDebug != null || !line.startsWith("TU_DEBUG=")) {
                            throw new IllegalArgumentException("driver.env accepts one TU_DEBUG entry");
                        }
                        tuDebug = line.substring("TU_DEBUG=".length());
                        if (!tuDebug.equals("noubwc") && !tuDebug.equals("syncdraw")
                                && !tuDebug.equals("flushall") && !tuDebug.equals("nolrz")
                                && !tuDebug.equals("sysmem")) {
                            throw new IllegalArgumentException("unsupported TU_DEBUG value");
                        }
                    }
                }
            }
            final CharSequence label = getPackageManager().getApplicationLabel(getApplicationInfo());
            // The value applies only when the app label lacks the excluded substring and
            // files/gpu-drivers/selected.txt exists. For example, a valid "TU_DEBUG=nolrz" in
            // driver.env is still dropped when selected.txt is absent.
            final boolean turnipBuild = label != null
                    && !label.toString().contains("Mali");
            final boolean driverConfigured = new File(getFilesDir(), "gpu-drivers/selected.txt").isFile();
            if (turnipBuild && driverConfigured) {
                if (tuDebug == null) {
                    tuDebug = getSharedPreferences("driver_debug", MODE_PRIVATE)
                            .getString("tu_debug", "syncdraw");
                    // A preference value outside the whitelist is dropped quietly, unlike a bad
                    // file entry, which throws.
                    if (!tuDebug.equals("noubwc")
                            && !tuDebug.equals("syncdraw")
                            && !tuDebug.equals("flushall")
                            && !tuDebug.equals("nolrz")
                            && !tuDebug.equals("sysmem")) {
                        tuDebug = null;
                    }
                }
            } else {
                tuDebug = null;
            }
            if (tuDebug != null) {
                Os.setenv("TU_DEBUG", tuDebug, true);
                Log.i(TAG, "Driver debug: TU_DEBUG=" + Os.getenv("TU_DEBUG"));
            } else if (Os.getenv("TU_DEBUG") != null) {
                Os.unsetenv("TU_DEBUG");
                Log.i(TAG, "Driver debug: TU_DEBUG cleared");
            }
        } catch (Exception exception) {
            Log.e(TAG, "Could not apply driver.env; no driver debug test is active", exception);
            // Clearing has its own try block, so a failure here is logged and does not escape
            // onCreate.
            try {
                Os.unsetenv("TU_DEBUG");
            } catch (Exception clearException) {
                Log.e(TAG, "Could not clear TU_DEBUG", clearException);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus gain re-hides the system bars, which a swipe can bring back; focus loss clears the
        // overlay's input state.
        if (hasFocus) applyImmersiveMode();
        else if (touchControls != null) touchControls.clearInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestAudioFocus();
        updateGamepad();
        if (touchControls != null) touchControls.resumeControls();
        // Removing the callbacks first keeps repeated resumes from queuing a second export loop;
        // the first export runs 30 seconds after resume.
        logHandler.removeCallbacks(exportLogs);
        logHandler.postDelayed(exportLogs, 30000L);
    }

    @Override
    protected void onPause() {
        // Stops the loop before the final export, so the loop does not run while paused.
        logHandler.removeCallbacks(exportLogs);
        if (touchControls != null) touchControls.clearInput();
        abandonAudioFocus();
        super.onPause();
        MclaLogExporter.exportAsync(this);
    }

    @Override
    protected void onDestroy() {
        logHandler.removeCallbacks(exportLogs);
        // Unregistering here matches the registration in onCreate; afterwards, no callbacks reach
        // this activity.
        if (inputManager != null) inputManager.unregisterInputDeviceListener(gamepadListener);
        if (touchControls != null) touchControls.clearInput();
        MclaLogExporter.exportAsync(this);
        super.onDestroy();
    }

    private void requestAudioFocus() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and reused, because abandoning focus on O+ needs the same
            // request object.
            if (audioFocusRequest == null) {
                final AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .setWillPauseWhenDucked(false)
                        .build();
            }
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the request was never built, focus was never requested on O+, so there is nothing
            // to abandon.
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Uses the insets controller from API 30. Older versions use the legacy sticky-immersive
     * flags, which also lay content out under the hidden bars.
     */
    private void applyImmersiveMode() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
