/*
 * Builds a single scrolling setup screen in code and runs three background imports that copy
 * user-picked content into app-private storage: game files from a folder tree, a Vulkan driver
 * pulled out of a ZIP, and a shader pack. Each import streams into a ".partial" file, syncs it,
 * checks its format where a check exists, and only then renames it to the final name. Because of
 * this, readiness checks that look at final names never see half-written data. Worker threads
 * touch the UI only by posting through mainHandler. Launching requires hasGameFiles and uses
 * playPending to wait for landscape orientation before starting MclaActivity and finishing this
 * screen.
 */
package org.dramelix.recomp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MclaLauncherActivity extends Activity {
    private static final String TAG = "MCLA Import";
    /**
     * Request codes tell onActivityResult which picker returned, so each result is routed to its
     * own import thread.
     */
    private static final int PICK_GAME_FOLDER = 1;
    private static final int PICK_TURNIP_ZIP = 2;
    private static final int PICK_SHADER_PACK = 3;
    /**
     * Byte caps counted while streaming, not read from metadata; 128 MiB is 134,217,728 bytes and
     * 64 MiB is 67,108,864 bytes.
     */
    private static final long MAX_DRIVER_BYTES = 128L * 1024L * 1024L;
    private static final long MAX_SHADER_PACK_BYTES = 64L * 1024L * 1024L;
    /**
     * Fixed file name of the installed pack; its hex digits are the same as the title id that
     * importShaderPack requires in bytes 12 to 15 of the header.
     */
    private static final String SHADER_PACK_NAME = "545407F8.shaderpack";

    /**
     * Exact names that must appear as plain files directly inside the picked folder. Its 13
     * entries match the count shown in the UI text and set the progress bar maximum; hasGameFiles
     * and importGame both walk this list.
     */
    private static final String[] REQUIRED = {
        "default.xex", "xarchive_audio.rpf", "xarchive_audlo.rpf", "xarchive_cache.rpf",
        "xarchive_music.rpf", "attract576_16x9.bik", "attract576_4x3.bik", "attract720.bik",
        "intro576_16x9.bik", "intro576_4x3.bik", "intro720.bik", "nxeart", "root_directory_padding.pad"
    };

    /**
     * Bound to the main looper; import threads post every view change here because views may only
     * be touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView status, driverStatus, shaderStatus;
    private ProgressBar progress;
    private Button pickButton, playButton, driverButton, systemButton, shaderButton, audioButton;
    // Optional Turnip debug switch; not created on the Mali (PanVK) build.
    private Spinner turnipDebugSpinner;
    /**
     * Set once in onCreate from the app label; it picks the driver wording and decides whether the
     * debug spinner is built at all.
     */
    private boolean isMaliBuild;
    /**
     * True from a Play tap until openGame runs; it blocks repeat taps and tells
     * onConfigurationChanged that a launch is waiting.
     */
    private boolean playPending;

    /**
     * Converts dp to pixels rounded to the nearest pixel rather than truncated, e.g. density 2.75
     * gives dp(20) = 55.5 rounded down to 55.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Creates a new rounded drawable on every call, so cards and buttons never share one
     * background instance.
     */
    private GradientDrawable surface(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(20));
        drawable.setStroke(dp(1), stroke); return drawable;
    }
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(text); view.setTextColor(color); view.setTextSize(sp);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    /**
     * Adds the card to parent before returning it; callers then append their own rows below the
     * title and subtitle.
     */
    private LinearLayout card(LinearLayout parent, String title, String body) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(18), dp(17), dp(18), dp(18)); layout.setBackground(surface(0xff172532, 0xff2c4352));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.bottomMargin = dp(14);
        parent.addView(layout, params);
        layout.addView(label(title, 19, 0xffffffff, true));
        TextView subtitle = label(body, 13, 0xffa8b9c4, false);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        textParams.topMargin = dp(4); textParams.bottomMargin = dp(9); layout.addView(subtitle, textParams);
        return layout;
    }
    /**
     * The primary flag switches to the accent fill with dark text; only the Play button uses it.
     */
    private void addAction(LinearLayout parent, Button button, boolean primary) {
        button.setAllCaps(false); button.setTextSize(15); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? 0xff06191a : 0xffffffff);
        button.setBackground(surface(primary ? 0xff70dfca : 0xff263a48, primary ? 0xff70dfca : 0xff39515f));
        button.setMinHeight(dp(50)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(9); parent.addView(button, params);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while reading the label leaves isMaliBuild false, so the screen falls back
        // to the default driver wording and the debug spinner.
        try {
            CharSequence appLabel = getPackageManager().getApplicationLabel(getApplicationInfo());
            isMaliBuild = appLabel != null && appLabel.toString().contains("Mali");
        } catch (Exception ignored) { isMaliBuild = false; }
        MclaLogExporter.exportAsync(this);
        getWindow().setNavigationBarColor(0xff0b161f);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(18), dp(24), dp(18), dp(26)); layout.setBackgroundColor(0xff0b161f);

        layout.addView(label("MCLA  /  ANDROID", 12, 0xff70dfca, true));
        TextView title = label("Ready to race?", 32, 0xffffffff, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); titleParams.topMargin = dp(6);
        layout.addView(title, titleParams);
        TextView intro = label("Prepare your game, choose a graphics driver, and set up your controls.", 14, 0xffa8b9c4, false);
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); introParams.bottomMargin = dp(20);
        layout.addView(intro, introParams);

        LinearLayout files = card(layout, "01  Game files", "Import the 13 extracted files from your own copy.");
        // status is the shared message line: every import, the system-driver button and failure
        // handlers write their results here.
        status = new TextView(this); status.setText(hasGameFiles()
            ? "Game files ready."
            : "Select the folder containing the 13 extracted files from your original MCLA copy. The files must be directly inside that folder. Copying may take several minutes.");
        status.setTextColor(0xffd9e7eb); status.setTextSize(14); files.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setVisibility(View.GONE); files.addView(progress);
        pickButton = new Button(this); pickButton.setText("Select game folder");
        // The picker is hidden once all 13 files are already present with nonzero size.
        pickButton.setVisibility(hasGameFiles() ? View.GONE : View.VISIBLE);
        pickButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Asks for a persistable grant so onActivityResult can try to keep folder access
            // beyond this session.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, PICK_GAME_FOLDER);
        });
        addAction(files, pickButton, false);

        LinearLayout graphics = card(layout, "02  Graphics", "Select a Vulkan driver for this device.");
        driverStatus = new TextView(this); driverStatus.setTextColor(0xff70dfca); graphics.addView(driverStatus);
        // This first call runs before systemButton and the spinner exist, which is why
        // updateDriverStatus null-checks both.
        updateDriverStatus();
        driverButton = new Button(this);
        driverButton.setText(isMaliBuild ? "Select PanVK driver (.zip)" : "Select Turnip driver (.zip)");
        driverButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, PICK_TURNIP_ZIP);
        });
        addAction(graphics, driverButton, false);
        systemButton = new Button(this); systemButton.setText("Use system driver");
        systemButton.setOnClickListener(v -> {
            // Only selected.txt is removed; the imported library stays on disk, and with the
            // marker gone updateDriverStatus reports the system driver. A missing marker counts as
            // success.
            File selected = new File(driverFolder(), "selected.txt");
            if (selected.exists() && !selected.delete()) {
                status.setText("Could not switch back to the system driver.");
                return;
            }
            updateDriverStatus();
            status.setText("System driver selected.");
        });
        addAction(graphics, systemButton, false);

        // Turnip debug switch, only on the non-Mali build.
        if (!isMaliBuild) {
            graphics.addView(label("Turnip debug (applies on next Play; one at a time)", 13, 0xffa8b9c4, false));
            // Display labels differ from stored values for the first two entries: index 0 is
            // stored as "syncdraw" and index 1 as an empty string. The rest are stored exactly as
            // shown.
            final String[] tuChoices = {"syncdraw (recommended)", "No switch", "noubwc", "flushall", "nolrz", "sysmem"};
            turnipDebugSpinner = new Spinner(this);
            turnipDebugSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, tuChoices));
            android.content.SharedPreferences drivers = getSharedPreferences("driver_debug", MODE_PRIVATE);
            String saved = drivers.getString("tu_debug", "syncdraw");
            int selectedIndex = 0;
            // The scan starts at 2 because the first two labels never equal their stored values.
            // For example, saved "nolrz" selects index 4, saved "syncdraw" or any unknown value
            // keeps index 0, and an empty saved value selects index 1 on the next line.
            for (int i = 2; i < tuChoices.length; i++) if (tuChoices[i].equals(saved)) selectedIndex = i;
            if (saved.isEmpty()) selectedIndex = 1;
            turnipDebugSpinner.setSelection(selectedIndex);
            turnipDebugSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    // Inverse of the mapping above, so what is saved always round-trips to the
                    // same spinner position.
                    String chosen = position == 0 ? "syncdraw" : (position == 1 ? "" : tuChoices[position]);
                    getSharedPreferences("driver_debug", MODE_PRIVATE).edit().putString("tu_debug", chosen).apply();
                    // Refreshes the status line so the debug suffix shows the new choice right
                    // away.
                    updateDriverStatus();
                }
                @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            });
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            spinnerParams.topMargin = dp(9); graphics.addView(turnipDebugSpinner, spinnerParams);
            // Second refresh now that the spinner exists, so it is enabled only when a custom
            // driver is selected.
            updateDriverStatus();
        }

        LinearLayout assets = card(layout, "03  Extras", "Optional graphics assets and touch layout.");
        shaderStatus = new TextView(this); shaderStatus.setTextColor(0xffa8b9c4); assets.addView(shaderStatus);
        updateShaderPackStatus();
        shaderButton = new Button(this); shaderButton.setText("Select shader pack (.shaderpack)");
        shaderButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, PICK_SHADER_PACK);
        });
        addAction(assets, shaderButton, false);
        Button touch = new Button(this); touch.setText("Customize touch controls");
        touch.setOnClickListener(v -> startActivity(new Intent(this, MclaTouchEditorActivity.class)));
        addAction(assets, touch, false);
        audioButton = new Button(this);
        audioButton.setOnClickListener(v -> {
            // Flips the stored flag from its current value; because the default is false, the
            // first tap turns low-latency on.
            getSharedPreferences("audio", MODE_PRIVATE).edit()
                .putBoolean("low_latency", !audioLowLatency()).apply();
            updateAudioStatus();
        });
        addAction(assets, audioButton, false);
        updateAudioStatus();

        // Play stays disabled until every required file is present; a successful game import
        // enables it.
        playButton = new Button(this); playButton.setText("Play"); playButton.setEnabled(hasGameFiles());
        playButton.setOnClickListener(v -> startGame());
        LinearLayout launch = card(layout, "Launch", "Gamepad supported · touch controls experimental");
        addAction(launch, playButton, true);

        // fillViewport stretches the content to the full height, so short content still sits on
        // the dark background.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff0b161f); scroll.addView(layout); setContentView(scroll);
    }

    /**
     * Private directory that holds the imported library, its partial file and the selected.txt
     * marker.
     */
    private File driverFolder() { return new File(getFilesDir(), "gpu-drivers"); }
    private boolean audioLowLatency() {
        return getSharedPreferences("audio", MODE_PRIVATE).getBoolean("low_latency", false);
    }
    private void updateAudioStatus() {
        // Guards against calls made before the audio button has been created.
        if (audioButton == null) return;
        boolean lowLatency = audioLowLatency();
        audioButton.setText(lowLatency
            ? "Audio: low-latency (best performance, may be silent)"
            : "Audio: compatibility (normal mixer)");
    }
    /**
     * A custom driver counts as selected exactly when selected.txt is a regular file. The debug
     * suffix appears only for a custom driver when isMaliBuild is false, and a driver.env file
     * takes precedence over the stored preference. For example, with a custom driver, no
     * driver.env and an empty tu_debug, the text ends in "(no debug switch)".
     */
    private void updateDriverStatus() {
        boolean custom = new File(driverFolder(), "selected.txt").isFile();
        String label = isMaliBuild ? "PanVK" : "Turnip";
        String debugText = "";
        if (custom && !isMaliBuild) {
            android.content.SharedPreferences drivers = getSharedPreferences("driver_debug", MODE_PRIVATE);
            String saved = drivers.getString("tu_debug", "syncdraw");
            boolean envOverride = new File(getFilesDir(), "driver.env").isFile();
            debugText = envOverride ? " (driver.env override)" : (saved.isEmpty() ? " (no debug switch)" : " (" + saved + ")");
        }
        driverStatus.setText(custom ? "Selected driver: " + label + debugText : "Selected driver: system");
        // The system button and debug spinner only matter while a custom driver is active, so both
        // follow custom.
        if (systemButton != null) systemButton.setEnabled(custom);
        if (turnipDebugSpinner != null) turnipDebugSpinner.setEnabled(custom);
    }

    private File shaderPackFolder() { return new File(getFilesDir(), "shaderpack"); }
    private File shaderPackFile() { return new File(shaderPackFolder(), SHADER_PACK_NAME); }
    private void updateShaderPackStatus() {
        shaderStatus.setText(shaderPackFile().isFile()
            ? "Shader pack: installed (optional)"
            : "Shader pack: not installed (optional)");
    }

    /**
     * Every REQUIRED name must be a regular file with nonzero length; an empty file counts as
     * missing. Leftover ".partial" files are ignored because their names differ.
     */
    private boolean hasGameFiles() {
        File folder = new File(getFilesDir(), "game");
        for (String name : REQUIRED) {
            File file = new File(folder, name);
            if (!file.isFile() || file.length() == 0) return false;
        }
        return true;
    }

    private void startGame() {
        // A second tap while a launch is pending does nothing.
        if (playPending) return;
        playPending = true;
        playButton.setEnabled(false);
        // Switch to landscape before the game Activity is created.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // If the screen is already landscape, launch now; otherwise onConfigurationChanged starts
        // the game once the rotation arrives.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) openGame();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ignores ordinary rotations and reacts only while a Play request is waiting.
        if (playPending && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) openGame();
    }

    private void openGame() {
        playPending = false;
        // finish removes this screen from the back stack, so leaving the game does not return
        // here.
        startActivity(new Intent(this, MclaActivity.class));
        finish();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing result data changes no state and leaves all buttons as
        // they were.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == PICK_TURNIP_ZIP) {
            Uri uri = data.getData(); if (uri == null) return;
            // Both buttons stay disabled while the worker runs; the finally block in importDriver
            // re-enables them.
            driverButton.setEnabled(false); playButton.setEnabled(false);
            status.setText("Importing " + (isMaliBuild ? "PanVK" : "Turnip") + " driver...");
            new Thread(() -> importDriver(uri), "MCLA driver import").start();
            return;
        }
        if (requestCode == PICK_SHADER_PACK) {
            Uri uri = data.getData(); if (uri == null) return;
            shaderButton.setEnabled(false);
            status.setText("Importing shader pack...");
            new Thread(() -> importShaderPack(uri), "MCLA shader pack import").start();
            return;
        }
        if (requestCode != PICK_GAME_FOLDER) return;
        Uri folder = data.getData(); if (folder == null) return;
        // A missing read flag is only logged; the import still attempts to read the URI.
        int read = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if (read == 0) {
            Log.w(TAG, "The folder picker did not report a read grant; trying the URI anyway");
        }
        try {
            // If persisting fails, the copy continues on the temporary grant that came with this
            // result.
            getContentResolver().takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException exception) {
            Log.w(TAG, "Could not persist folder access; trying the current grant", exception);
        }
        // Keeps the screen awake for a copy that can take minutes; both the success path and
        // showImportFailure clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pickButton.setEnabled(false); progress.setIndeterminate(false);
        // Determinate bar with one step per required file, 0 to 13.
        progress.setMax(REQUIRED.length); progress.setProgress(0); progress.setVisibility(View.VISIBLE);
        status.setText("Checking game files...");
        new Thread(() -> importGame(folder), "MCLA game import").start();
    }

    /**
     * Lists only the direct children of parent, keyed by display name. Directories, empty or dot
     * names, and names containing a slash or backslash are skipped, so keys are plain file names
     * that can be matched against REQUIRED. If two rows share a name, the later row overwrites the
     * earlier one. A null cursor is reported as an unreadable folder.
     */
    private Map<String, Uri> children(Uri tree, String parent) throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        Map<String, Uri> result = new HashMap<>();
        String[] columns = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        };
        try (Cursor cursor = getContentResolver().query(children, columns, null, null, null)) {
            if (cursor == null) throw new Exception("Could not read the selected folder.");
            while (cursor.moveToNext()) {
                String id = cursor.getString(0), name = cursor.getString(1), type = cursor.getString(2);
                if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.contains("/") || name.contains("\\")
                    || DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
                    continue;
                }
                result.put(name, DocumentsContract.buildDocumentUriUsingTree(tree, id));
            }
        }
        return result;
    }

    private void importGame(Uri tree) {
        try {
            // All 13 names are checked before anything is written, so a missing file fails without
            // touching the private folder.
            Map<String, Uri> sources = children(tree, DocumentsContract.getTreeDocumentId(tree));
            for (String name : REQUIRED) {
                if (!sources.containsKey(name)) throw new Exception("Missing file: " + name);
            }
            File target = new File(getFilesDir(), "game");
            if (!target.isDirectory() && !target.mkdirs()) throw new Exception("Could not create the private game folder.");
            // One 1 MiB buffer is reused for every file to avoid a new allocation per file.
            byte[] buffer = new byte[1024 * 1024];
            for (int i = 0; i < REQUIRED.length; i++) {
                String name = REQUIRED[i];
                int index = i + 1;
                mainHandler.post(() -> status.setText("Copying " + name + " (" + index + "/" + REQUIRED.length + ")..."));
                // Data goes to name.partial first, so hasGameFiles never counts a file that is
                // still being copied.
                File output = new File(target, name), partial = new File(target, name + ".partial");
                try (InputStream input = getContentResolver().openInputStream(sources.get(name));
                     FileOutputStream writer = new FileOutputStream(partial)) {
                    if (input == null) throw new Exception("Could not open " + name);
                    // Posts a size update every 64 MiB; for a 200 MiB file, updates fire at 64,
                    // 128 and 192 MiB.
                    long total = 0, nextProgress = 64L * 1024 * 1024;
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        writer.write(buffer, 0, count); total += count;
                        if (total >= nextProgress) {
                            // Integer division floors the count, e.g. 70,000,000 bytes shows as 66
                            // MiB.
                            long copiedMiB = total / (1024L * 1024L);
                            mainHandler.post(() -> status.setText("Copying " + name + " (" + index + "/"
                                + REQUIRED.length + ", " + copiedMiB + " MiB)..."));
                            nextProgress += 64L * 1024 * 1024;
                        }
                    }
                    // Syncs before the rename so the final name only appears once the data is on
                    // disk.
                    writer.getFD().sync();
                } catch (Throwable error) { partial.delete(); throw error; }
                // A failed rename removes the partial and stops the import; files already copied
                // under their final names are kept.
                if (!partial.renameTo(output)) {
                    partial.delete();
                    throw new Exception("Could not save " + name);
                }
                // index is captured per iteration, so each posted update sets the count for the
                // file just finished.
                mainHandler.post(() -> progress.setProgress(index));
            }
            // Re-checks the whole set, including nonzero sizes, before reporting success.
            if (!hasGameFiles()) throw new Exception("The copy finished with incomplete files.");
            mainHandler.post(() -> {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                pickButton.setVisibility(View.GONE); playButton.setEnabled(true); status.setText("Game files ready. Tap Play.");
            });
        } catch (SecurityException exception) {
            Log.w(TAG, "No access to the selected folder", exception);
            showImportFailure("No permission to read that folder. Select it again and grant access in the Android picker.");
        } catch (Exception exception) { showImportFailure("Import failed: " + exception.getMessage()); }
    }

    private void importDriver(Uri zip) {
        // The partial and final names are fixed, so a new import replaces the previous library.
        File folder = driverFolder(), partial = new File(folder, "libvulkan_freedreno.so.partial");
        File output = new File(folder, "libvulkan_freedreno.so");
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) throw new Exception("Could not create the driver folder.");
            boolean found = false;
            try (InputStream raw = getContentResolver().openInputStream(zip);
                 ZipInputStream input = raw == null ? null : new ZipInputStream(raw)) {
                if (input == null) throw new Exception("Could not open the ZIP.");
                for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    // Matches the exact name or a path ending in "/libvulkan_freedreno.so", e.g.
                    // "lib/arm64-v8a/libvulkan_freedreno.so" matches but
                    // "libvulkan_freedreno.so.bak" does not.
                    if (entry.isDirectory() || name == null
                        || (!name.equals("libvulkan_freedreno.so") && !name.endsWith("/libvulkan_freedreno.so"))) {
                        continue;
                    }
                    // A second match aborts the whole import even though the first copy was
                    // already written, so ambiguous archives are rejected.
                    if (found) throw new Exception("The ZIP contains more than one driver.");
                    found = true;
                    long total = 0; byte[] buffer = new byte[64 * 1024];
                    try (FileOutputStream writer = new FileOutputStream(partial)) {
                        // ZipInputStream.read returns only the current entry's bytes and reports
                        // end of data at the entry's end.
                        for (int count; (count = input.read(buffer)) != -1; ) {
                            total += count;
                            // The cap is checked before writing, so the partial never grows past
                            // 128 MiB.
                            if (total > MAX_DRIVER_BYTES) throw new Exception("Driver exceeds 128 MiB.");
                            writer.write(buffer, 0, count);
                        }
                        writer.getFD().sync();
                    }
                }
            }
            if (!found) throw new Exception("The ZIP does not contain libvulkan_freedreno.so.");
            // The format check runs before the rename, so the final name only ever holds a file
            // that passed it.
            validateArm64Library(partial);
            if (!partial.renameTo(output)) throw new Exception("Could not save the driver.");
            // The marker is written after the rename; its presence is what updateDriverStatus and
            // the system button treat as the custom-driver switch.
            File selected = new File(folder, "selected.txt");
            try (FileOutputStream writer = new FileOutputStream(selected)) {
                writer.write("libvulkan_freedreno.so\n".getBytes("UTF-8")); writer.getFD().sync();
            }
            mainHandler.post(() -> { updateDriverStatus(); status.setText((isMaliBuild ? "PanVK" : "Turnip") + " driver imported. Tap Play to test it."); });
        } catch (Exception exception) {
            Log.e(TAG, "Driver import failed", exception);
            mainHandler.post(() -> status.setText("Driver import failed: " + exception.getMessage()));
        } finally {
            // Runs on every path; after a successful rename the partial no longer exists, so this
            // only cleans up failures.
            partial.delete();
            // Play is re-evaluated instead of simply re-enabled, because game files may still be
            // missing.
            mainHandler.post(() -> { driverButton.setEnabled(true); playButton.setEnabled(hasGameFiles()); });
        }
    }

    private void importShaderPack(Uri input) {
        File folder = shaderPackFolder();
        File partial = new File(folder, SHADER_PACK_NAME + ".partial");
        File output = shaderPackFile();
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new Exception("Could not create the shader pack folder.");
            }
            // The first 16 bytes are captured while streaming, so the file is read only once.
            byte[] header = new byte[16];
            int headerBytes = 0;
            try (InputStream source = getContentResolver().openInputStream(input);
                 FileOutputStream writer = new FileOutputStream(partial)) {
                if (source == null) throw new Exception("Could not open the shader pack.");
                long total = 0;
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = source.read(buffer)) != -1; ) {
                    // Fills the header across several reads in case the first read is short, e.g.
                    // reads of 10 and 65,536 bytes copy 10 and then 6 header bytes.
                    if (headerBytes < header.length) {
                        int copied = Math.min(count, header.length - headerBytes);
                        System.arraycopy(buffer, 0, header, headerBytes, copied);
                        headerBytes += copied;
                    }
                    total += count;
                    // Counted before writing, so the partial stays within the 64 MiB cap.
                    if (total > MAX_SHADER_PACK_BYTES) {
                        throw new Exception("Shader pack exceeds 64 MiB.");
                    }
                    writer.write(buffer, 0, count);
                }
                writer.getFD().sync();
            }
            // Bytes 0 to 7 must spell MCLASPK1 in ASCII; bytes 8 to 11 are not checked, and a file
            // under 16 bytes fails here.
            if (headerBytes < header.length
                || header[0] != 'M' || header[1] != 'C' || header[2] != 'L'
                || header[3] != 'A' || header[4] != 'S' || header[5] != 'P'
                || header[6] != 'K' || header[7] != '1') {
                throw new Exception("Not an MCLA shader pack.");
            }
            // Assembles bytes 12 to 15 little-endian, low byte first, e.g. bytes F8 07 54 54 give
            // 0x545407F8.
            int titleId = (header[12] & 0xff) | ((header[13] & 0xff) << 8)
                | ((header[14] & 0xff) << 16) | ((header[15] & 0xff) << 24);
            if (titleId != 0x545407F8) {
                throw new Exception("The shader pack is for another game.");
            }
            // Renamed only after both header checks pass, so the status check sees only accepted
            // packs.
            if (!partial.renameTo(output)) throw new Exception("Could not save the shader pack.");
            mainHandler.post(() -> {
                updateShaderPackStatus();
                status.setText("Shader pack imported. It will be added on the next start.");
            });
        } catch (Exception exception) {
            Log.e(TAG, "Shader pack import failed", exception);
            mainHandler.post(() -> status.setText("Shader pack import failed: " + exception.getMessage()));
        } finally {
            // Always deletes the partial; after a successful rename there is nothing left to
            // delete.
            partial.delete();
            mainHandler.post(() -> shaderButton.setEnabled(true));
        }
    }

    /**
     * Checks the ELF identification: the 0x7f ELF magic, class 2 (64-bit), data encoding 1
     * (little-endian), and e_machine at offsets 18 and 19 read little-endian as 0xB7, which is
     * AArch64. A file shorter than 20 bytes, or a short first read, fails.
     */
    private static void validateArm64Library(File file) throws Exception {
        byte[] header = new byte[20];
        try (FileInputStream input = new FileInputStream(file)) {
            if (input.read(header) != header.length || header[0] != 0x7f || header[1] != 'E' ||
                header[2] != 'L' || header[3] != 'F' || header[4] != 2 || header[5] != 1 ||
                (header[18] & 0xff) != 0xb7 || header[19] != 0) {
                throw new Exception("The driver is not a valid ARM64 ELF library.");
            }
        }
    }

    /**
     * Used only by the game import; it clears keep-screen-on, hides the progress bar and
     * re-enables the picker so the user can choose again.
     */
    private void showImportFailure(String message) {
        mainHandler.post(() -> {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progress.setVisibility(View.GONE); pickButton.setEnabled(true); status.setText(message);
        });
    }
}
