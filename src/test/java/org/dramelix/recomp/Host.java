package org.dramelix.recomp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowLog;

/** What the tests do as a user and as the system does: find, tap, and let the workers finish. */
final class Host {
    private Host() {
    }

    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** The shown view whose text starts with text, or null. */
    static TextView text(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        }
        return null;
    }

    static void tap(View root, String text) {
        View button = text(root, text);
        assertTrue(text, button != null && button.isEnabled());
        button.performClick();
        settle();
    }

    /** Waits for the app's worker threads, then runs what they posted to the main looper. */
    static void settle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().startsWith("MCLA")) continue;
            try { thread.join(); } catch (InterruptedException exception) { throw new AssertionError(exception); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the view draws each label, by its text; empty when it draws none. */
    static Map<String, float[]> labels(View view) {
        Map<String, float[]> drawn = new HashMap<>();
        view.draw(new Canvas() {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.put(text, new float[]{x, y}); }
        });
        return drawn;
    }

    /** A one-finger touch at a place on the view. */
    static void touch(View view, int action, float[] at) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
    }

    /** The last pad state that the engine stand-in received. */
    static String engine() {
        List<ShadowLog.LogItem> states = ShadowLog.getLogsForTag("MCLA Engine");
        return states.isEmpty() ? null : states.get(states.size() - 1).msg;
    }
}
