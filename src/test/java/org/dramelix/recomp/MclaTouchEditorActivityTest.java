/*
 * Exercises the touch layout editor: controls in its MclaTouchControls view are dragged to move
 * them, and its tools set the size, reset, hide and finish. Places are stored in the touch_layout
 * preferences as fractions of the view, and the size as a percent. The game's overlay reads the
 * same preferences, so a moved button is drawn and pressed at its new place in MclaActivity.
 */
package org.dramelix.recomp;

import static org.dramelix.recomp.Host.engine;
import static org.dramelix.recomp.Host.labels;
import static org.dramelix.recomp.Host.tap;
import static org.dramelix.recomp.Host.text;
import static org.dramelix.recomp.Host.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class MclaTouchEditorActivityTest {
    private final SharedPreferences layout = RuntimeEnvironment.getApplication().getSharedPreferences("touch_layout", 0);

    private static MclaTouchControls controls(Activity editor) {
        return (MclaTouchControls) Host.views(editor.getWindow().getDecorView()).stream().filter(v -> v instanceof MclaTouchControls).findFirst().get();
    }

    @Test public void draggedControlIsSavedClampedAndUsedByTheGame() {
        MclaTouchControls controls = controls(Robolectric.buildActivity(MclaTouchEditorActivity.class).setup().get());
        float[] a = labels(controls).get("A"), b = labels(controls).get("B");
        touch(controls, MotionEvent.ACTION_DOWN, a);
        touch(controls, MotionEvent.ACTION_MOVE, new float[]{controls.getWidth() * 0.3f, controls.getHeight() * 0.5f});
        // Only the place at release counts: the move to 30% of the width is passed over, and A is
        // saved at the centre, 0.5 and 0.5, under its button value 4096.
        touch(controls, MotionEvent.ACTION_UP, new float[]{controls.getWidth() * 0.5f, controls.getHeight() * 0.5f});
        assertEquals(0.5f, layout.getFloat("x_4096", 0), 1e-4);
        assertEquals(0.5f, layout.getFloat("y_4096", 0), 1e-4);
        touch(controls, MotionEvent.ACTION_DOWN, labels(controls).get("A"));
        // Releasing past the right edge and above the top clamps the saved place to 0.95 across
        // and 0.07 down.
        touch(controls, MotionEvent.ACTION_UP, new float[]{controls.getWidth() * 2f, -10});
        assertEquals(0.95f, layout.getFloat("x_4096", 0), 1e-4);
        assertEquals(0.07f, layout.getFloat("y_4096", 0), 1e-4);
        touch(controls, MotionEvent.ACTION_DOWN, b);
        // A cancelled drag saves nothing for B.
        touch(controls, MotionEvent.ACTION_CANCEL, new float[]{controls.getWidth() * 0.5f, controls.getHeight() * 0.5f});
        assertFalse(layout.contains("x_8192"));

        MclaTouchControls overlay = MclaActivityTest.overlay(Robolectric.buildActivity(MclaActivity.class).setup().get());
        float[] moved = labels(overlay).get("A");
        // The game draws A within a pixel of 95% of its own width, and a touch there presses A.
        assertEquals(overlay.getWidth() * 0.95f, moved[0], 1);
        touch(overlay, MotionEvent.ACTION_DOWN, moved);
        assertEquals("buttons=4096 lt=0 rt=0 lx=0 ly=0 rx=0 ry=0", engine());
    }

    @Test public void toolsSizeResetHideShowAndDone() {
        Activity editor = Robolectric.buildActivity(MclaTouchEditorActivity.class).setup().get();
        View screen = editor.getWindow().getDecorView();
        SeekBar size = (SeekBar) Host.views(screen).stream().filter(v -> v instanceof SeekBar).findFirst().get();
        // Progress maps to percent by adding 60: 90 gives 150, 0 gives 60, and the default 100
        // sits at 40.
        size.setProgress(90);
        assertEquals(150, layout.getInt("size_percent", 0));
        assertNotNull(text(screen, "HUD size: 150%"));
        size.setProgress(0);
        assertEquals(60, layout.getInt("size_percent", 0));
        layout.edit().putFloat("x_4096", 0.5f).commit();

        // Reset removes stored places, sets the size back to 100 and moves the bar to 40.
        tap(screen, "Reset layout");
        assertFalse(layout.contains("x_4096"));
        assertEquals(100, controls(editor).getSizePercent());
        assertEquals(40, size.getProgress());

        // Hiding the tools hides Reset as well; Show tools brings them back and hides itself.
        tap(screen, "Hide tools");
        assertNull(text(screen, "Reset layout"));
        tap(screen, "Show tools");
        assertNull(text(screen, "Show tools"));
        tap(screen, "Done");
        assertTrue(editor.isFinishing());
    }
}
