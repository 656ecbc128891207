/*
 * Builds the layout editor: a full-screen MclaTouchControls in editor mode under a top toolbar
 * holding a size slider and reset, hide and done buttons. The controls view saves each dragged
 * position itself when the drag ends, and the slider writes the size on every change, so closing
 * the screen needs no extra save step.
 */
package org.dramelix.recomp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MclaTouchEditorActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff18232c);
        MclaTouchControls controls = new MclaTouchControls(this, true);
        root.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(12, 4, 12, 8);
        bar.setBackgroundColor(0xe8000000);
        TextView help = new TextView(this);
        help.setGravity(Gravity.CENTER);
        help.setText("Drag each Xbox control to move it. Size applies to all controls.");
        bar.addView(help);
        SeekBar size = new SeekBar(this);
        // Progress 0–90 plus 60 covers the 60–150 percent range setSizePercent clamps to; progress
        // 40 is 100 percent.
        size.setMax(90);
        size.setProgress(controls.getSizePercent() - 60);
        bar.addView(size);
        TextView current = new TextView(this);
        current.setGravity(Gravity.CENTER);
        current.setText("HUD size: " + controls.getSizePercent() + "%");
        bar.addView(current);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar,
                    int progress, boolean fromUser) {
                // Written on every change, so the size persists however the screen is left.
                controls.setSizePercent(progress + 60);
                current.setText("HUD size: " + (progress + 60) + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        Button reset = new Button(this);
        reset.setText("Reset layout");
        // Progress 40 shows the 100 percent default; if the slider already sits at 40, no change
        // event fires and the cleared size still reads back as 100.
        reset.setOnClickListener(v -> { controls.resetLayout(); size.setProgress(40); });
        row.addView(reset);
        Button hide = new Button(this);
        hide.setText("Hide tools");
        row.addView(hide);
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> finish());
        row.addView(done);
        bar.addView(row);
        Button show = new Button(this);
        show.setText("Show tools");
        show.setVisibility(View.GONE);
        // Hiding the toolbar uncovers the controls drawn beneath it; the small Show button takes
        // its place until tapped.
        hide.setOnClickListener(v -> { bar.setVisibility(View.GONE); show.setVisibility(View.VISIBLE); });
        show.setOnClickListener(v -> { show.setVisibility(View.GONE); bar.setVisibility(View.VISIBLE); });
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        root.addView(show, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }
}
