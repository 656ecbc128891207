/*
 * Draws an on-screen gamepad over the app and turns multi-touch into one pad state passed to a
 * native method, or, in editor mode, lets the user drag each control to a new spot. Each new
 * pointer binds to the first control whose circle it lands in. sendState then folds all held
 * pointers into a button mask, two trigger values and four stick axes. Control centres are stored
 * as fractions of the view size in the "touch_layout" preferences, so drawing, hit tests and
 * trigger math all read the same layout. A main-thread timer hides the overlay after idle time,
 * and a connected gamepad removes it.
 */
package org.dramelix.recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public final class MclaTouchControls extends View {
    /**
     * The overlay stops drawing after this long, counted only while no finger is held, no pad is
     * connected and the view is not an editor.
     */
    private static final long IDLE_MS = 6000L;
    /**
     * These ids sit above the bits used by plain buttons; sendState turns these four into axes or
     * trigger values instead of OR-ing them into the button mask.
     */
    private static final int LEFT_STICK = 1 << 16, RIGHT_STICK = 1 << 17,
            LT = 1 << 18, RT = 1 << 19;
    /**
     * Index order matters: LABELS and COLORS are read by the same index, indices 0 and 1 are
     * handled as sticks, and indices 10 to 13 get smaller rings and hit circles. When circles
     * overlap, hitControl returns the first match in this order.
     */
    private static final int[] CONTROLS = {
            LEFT_STICK, RIGHT_STICK, LT, RT, 1 << 8, 1 << 9, 1 << 4, 1 << 5,
            1 << 6, 1 << 7, 1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 15, 1 << 12,
            1 << 14, 1 << 13};
    private static final String[] LABELS = {
            "L", "R", "LT", "RT", "LB", "RB", "START", "BACK", "LS", "RS",
            "\u2191", "\u2193", "\u2190", "\u2192", "Y", "A", "X", "B"};
    private static final int[] COLORS = {
            0xff888888, 0xff888888, 0xff777777, 0xff777777, 0xff777777,
            0xff777777, 0xff888888, 0xff888888, 0xff777777, 0xff777777,
            0xff777777, 0xff777777, 0xff777777, 0xff777777, 0xfff4c137,
            0xff50b743, 0xff428bd6, 0xffde4f4b};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps pointer id to control id for every finger that began on a control; positions and
     * stickOrigins use the same keys.
     */
    private final Map<Integer, Integer> fingers = new HashMap<>();
    private final Map<Integer, float[]> positions = new HashMap<>();
    private final Map<Integer, float[]> stickOrigins = new HashMap<>();
    /**
     * Holds unsaved drag positions in the editor, as view-size fractions; they override saved and
     * default positions until the drag ends.
     */
    private final Map<Integer, float[]> editedPositions = new HashMap<>();
    private final boolean editing;
    private final SharedPreferences prefs;
    /**
     * A dragPointer of -1 means no drag is in progress, and a dragControl of 0 means the touch
     * started on no control.
     */
    private int dragPointer = -1, dragControl;
    private boolean gamepadConnected, showing = true;
    /**
     * Hides only if nothing changed since posting: a held finger or a connected pad keeps the
     * overlay showing.
     */
    private final Runnable hideIdle = new Runnable() {
        @Override public void run() {
            if (!gamepadConnected && fingers.isEmpty()) {
                showing = false;
                invalidate();
            }
        }
    };

    public MclaTouchControls(Context context) { this(context, false); }

    public MclaTouchControls(Context context, boolean editor) {
        super(context);
        editing = editor;
        // Every instance reads the same preference file, so layout and size saved by an editor
        // instance reach the play instance on its next draw.
        prefs = context.getSharedPreferences("touch_layout", Context.MODE_PRIVATE);
        setFocusable(false);
        if (!editing) scheduleHide();
    }

    public void setSizePercent(int percent) {
        // Clamped to 60–150, the same range the editor's seek bar produces.
        prefs.edit().putInt("size_percent",
                Math.max(60, Math.min(150, percent))).apply();
        invalidate();
    }

    public int getSizePercent() { return prefs.getInt("size_percent", 100); }

    /**
     * Clears every stored key, size included, so positions and size fall back to the defaults.
     */
    public void resetLayout() {
        prefs.edit().clear().apply();
        editedPositions.clear();
        invalidate();
    }

    public void setGamepadConnected(boolean connected) {
        // Without this guard, repeated calls would clear held input and restart the hide timer.
        if (gamepadConnected == connected) return;
        gamepadConnected = connected;
        clearInput();
        setVisibility(connected ? GONE : VISIBLE);
        showing = !connected;
        if (!connected) scheduleHide();
        invalidate();
    }

    /** Drops all held touches and, outside the editor, sends an empty state. */
    public void clearInput() {
        fingers.clear();
        positions.clear();
        stickOrigins.clear();
        // Only the play instance sends state; the editor never calls the native side.
        if (!editing) nativeSetState(0, 0, 0, 0, 0, 0, 0);
        handler.removeCallbacks(hideIdle);
        invalidate();
    }

    public void resumeControls() { if (!gamepadConnected) scheduleHide(); }

    private void scheduleHide() {
        handler.removeCallbacks(hideIdle);
        if (!editing && !gamepadConnected && fingers.isEmpty())
            handler.postDelayed(hideIdle, IDLE_MS);
    }

    /**
     * Uses the smaller of width/2.1 and height so wide screens keep the layout's proportions; e.g.
     * a 2100 by 1000 view at size 100 gives 1000 × 0.076 = 76 px.
     */
    private float baseRadius() {
        return Math.min(getWidth() / 2.1f, getHeight()) * 0.076f
                * getSizePercent() / 100f;
    }

    /**
     * Default centres as fractions of view width; any unlisted id yields 0.
     */
    private float defaultX(int id) {
        switch (id) {
            case LEFT_STICK: return 0.150f;
            case RIGHT_STICK: return 0.720f;
            case LT: return 0.120f;
            case RT: return 0.890f;
            case 1 << 8: return 0.260f;
            case 1 << 9: return 0.740f;
            case 1 << 0: return 0.360f;
            case 1 << 1: return 0.360f;
            case 1 << 2: return 0.325f;
            case 1 << 3: return 0.395f;
            case 1 << 4: return 0.550f;
            case 1 << 5: return 0.450f;
            case 1 << 12: return 0.890f;
            case 1 << 13: return 0.930f;
            case 1 << 14: return 0.850f;
            case 1 << 15: return 0.890f;
            case 1 << 6: return 0.245f;
            case 1 << 7: return 0.620f;
        }
        return 0;
    }

    private float defaultY(int id) {
        switch (id) {
            case LEFT_STICK: case RIGHT_STICK: return 0.760f;
            case LT: case RT: return 0.120f;
            case 1 << 8: case 1 << 9: return 0.100f;
            case 1 << 0: return 0.660f;
            case 1 << 1: return 0.820f;
            case 1 << 2: case 1 << 3: return 0.740f;
            case 1 << 4: case 1 << 5: return 0.180f;
            case 1 << 12: return 0.620f;
            case 1 << 13: case 1 << 14: return 0.520f;
            case 1 << 15: return 0.420f;
            case 1 << 6: case 1 << 7: return 0.920f;
        }
        return 0;
    }

    /**
     * Lookup order is live drag, then the saved "x_" plus id preference, then the default; the
     * fraction is turned into pixels.
     */
    private float centerX(int id) {
        float[] moved = editedPositions.get(id);
        return getWidth() * (moved == null
                ? prefs.getFloat("x_" + id, defaultX(id)) : moved[0]);
    }

    private float centerY(int id) {
        float[] moved = editedPositions.get(id);
        return getHeight() * (moved == null
                ? prefs.getFloat("y_" + id, defaultY(id)) : moved[1]);
    }

    /**
     * Hit circles are wider than the drawn rings (1.7 vs 1.28 base radii for sticks, 0.8 vs 0.66
     * for most buttons), so near misses still count; returns 0 when nothing is hit.
     */
    private int hitControl(float x, float y) {
        for (int i = 0; i < CONTROLS.length; i++) {
            int id = CONTROLS[i];
            float dx = x - centerX(id), dy = y - centerY(id);
            float scale = i < 2 ? 1.7f : i >= 10 && i <= 13 ? 0.57f : 0.8f;
            float radius = baseRadius() * scale;
            if (dx * dx + dy * dy < radius * radius) return id;
        }
        return 0;
    }

    private boolean editTouch(MotionEvent event) {
        // Only the pointer that went down first drags; later pointers are ignored until it lifts.
        int action = event.getActionMasked(), index = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN) {
            dragPointer = event.getPointerId(index);
            dragControl = hitControl(event.getX(index), event.getY(index));
        }
        if (dragControl != 0 && dragPointer >= 0) {
            index = event.findPointerIndex(dragPointer);
            if (index >= 0) {
                // Clamped so a control cannot leave the screen; a finger at 0.98 of the width
                // stores 0.95.
                editedPositions.put(dragControl, new float[]{
                    Math.max(0.05f, Math.min(0.95f, event.getX(index) / getWidth())),
                    Math.max(0.07f, Math.min(0.93f, event.getY(index) / getHeight()))});
                invalidate();
            }
        }
        // Saved only on release; a cancel discards the drag, and either way the live map is
        // cleared so centerX reads the stored value again.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float[] position = editedPositions.get(dragControl);
            if (position != null && action == MotionEvent.ACTION_UP) {
                prefs.edit().putFloat("x_" + dragControl, position[0])
                        .putFloat("y_" + dragControl, position[1]).apply();
            }
            editedPositions.clear();
            dragControl = 0;
            dragPointer = -1;
            invalidate();
        }
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (editing) return editTouch(event);
        // Returning false lets touches reach the views below.
        if (gamepadConnected) return false; // transparent while pad is live
        int action = event.getActionMasked(), index = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            showing = true;
            int pointer = event.getPointerId(index);
            int id = hitControl(event.getX(index), event.getY(index));
            if (id != 0) {
                fingers.put(pointer, id);
                // Sticks float: the landing point becomes the stick's centre for axis math and
                // drawing.
                if (id == LEFT_STICK || id == RIGHT_STICK) stickOrigins.put(pointer,
                        new float[]{event.getX(index), event.getY(index)});
            }
            // The timer stays off while a finger is down; scheduleHide only restarts it once
            // fingers is empty.
            handler.removeCallbacks(hideIdle);
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            clearInput();
            scheduleHide();
        } else {
            for (int i = 0; i < event.getPointerCount(); i++) {
                int pointer = event.getPointerId(i);
                // A finger that slides off its control stays bound to it and keeps updating its
                // position.
                if (fingers.containsKey(pointer))
                    positions.put(pointer, new float[]{event.getX(i), event.getY(i)});
            }
            // The lifted pointer is dropped before sendState, so the state reflects only the
            // remaining fingers.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP) {
                int pointer = event.getPointerId(index);
                fingers.remove(pointer); positions.remove(pointer);
                stickOrigins.remove(pointer);
            }
            sendState();
            scheduleHide();
        }
        invalidate();
        return true;
    }

    private void sendState() {
        int buttons = 0, lt = 0, rt = 0, lx = 0, ly = 0, rx = 0, ry = 0;
        for (Map.Entry<Integer, Integer> entry : fingers.entrySet()) {
            int id = entry.getValue();
            if (id == LT || id == RT) {
                // Depth is how far the finger sits below the trigger centre: full at or above the
                // centre, zero one base radius below. With a 76 px radius, a finger 38 px below
                // gives 255 × 0.5 = 127.
                float[] point = positions.get(entry.getKey());
                int amount = point == null ? 255 : (int) (255 * Math.max(0,
                        Math.min(1, 1 - (point[1] - centerY(id)) / baseRadius())));
                if (id == LT) lt = amount; else rt = amount;
            } else if (id == LEFT_STICK || id == RIGHT_STICK) {
                float[] point = positions.get(entry.getKey());
                float[] origin = stickOrigins.get(entry.getKey());
                if (point == null || origin == null) continue;
                // Full deflection is 1.12 base radii from the landing point; screen y grows
                // downward, so dy is flipped to make up positive.
                float range = baseRadius() * 1.12f;
                float dx = (point[0] - origin[0]) / range;
                float dy = (origin[1] - point[1]) / range, dead = 0.08f;
                float magnitude = (float) Math.hypot(dx, dy), nx = 0, ny = 0;
                // Inside the 0.08 dead zone the axis stays 0; beyond it the magnitude is rescaled
                // to 0..1 keeping direction. With range 85.12 px and a finger 42.56 px right: dx
                // 0.5, (0.5 − 0.08) / 0.92 ≈ 0.4565, lx = 14958.
                if (magnitude >= dead) {
                    magnitude = Math.min(1, (magnitude - dead) / (1 - dead));
                    nx = dx / (float) Math.hypot(dx, dy) * magnitude;
                    ny = dy / (float) Math.hypot(dx, dy) * magnitude;
                }
                if (id == LEFT_STICK) { lx = (int) (nx * 32767); ly = (int) (ny * 32767); }
                else { rx = (int) (nx * 32767); ry = (int) (ny * 32767); }
            } else buttons |= id;
        }
        nativeSetState(buttons, lt, rt, lx, ly, rx, ry);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while the idle timer has hidden the overlay.
        if (!showing || gamepadConnected) return;
        for (int i = 0; i < CONTROLS.length; i++) {
            int id = CONTROLS[i];
            float ring = baseRadius() * (i < 2 ? 1.28f
                    : i >= 10 && i <= 13 ? 0.52f : 0.66f);
            float centreX = centerX(id), centreY = centerY(id), knobX = centreX,
                    knobY = centreY;
            // During play a held stick is drawn at its touch origin, its knob following the finger
            // but held within 0.82 base radii; in the editor sticks stay at their stored centres.
            if (i < 2 && !editing) {
                for (Map.Entry<Integer, Integer> touch : fingers.entrySet()) {
                    if (touch.getValue() != id) continue;
                    float[] origin = stickOrigins.get(touch.getKey());
                    float[] point = positions.get(touch.getKey());
                    if (origin == null || point == null) continue;
                    centreX = origin[0]; centreY = origin[1];
                    knobX = point[0] - centreX; knobY = point[1] - centreY;
                    float distance = (float) Math.hypot(knobX, knobY);
                    float limit = baseRadius() * 0.82f;
                    if (distance > limit) {
                        knobX *= limit / distance;
                        knobY *= limit / distance;
                    }
                    knobX += centreX; knobY += centreY;
                    break;
                }
            }
            paint.setColor(0x9a080b10); canvas.drawCircle(centreX, centreY, ring, paint);
            paint.setColor(COLORS[i]); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, baseRadius() * 0.055f));
            canvas.drawCircle(centreX, centreY, ring, paint);
            paint.setStyle(Paint.Style.FILL);
            if (i < 2) {
                paint.setColor(0xb048545c);
                canvas.drawCircle(knobX, knobY, baseRadius() * 0.48f, paint);
            }
            paint.setColor(0xffffffff); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(baseRadius() * (i >= 10 && i <= 13 ? 0.38f : 0.48f));
            // Subtracting half of ascent plus descent centres the text vertically on the point;
            // stick labels move with the knob.
            canvas.drawText(LABELS[i], i < 2 ? knobX : centreX,
                    (i < 2 ? knobY : centreY) - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    /**
     * Receives a button bitmask, triggers from 0 to 255 and stick axes from −32767 to 32767, with
     * up positive.
     */
    private static native void nativeSetState(int buttons, int lt, int rt,
        int lx, int ly, int rx, int ry);
}
