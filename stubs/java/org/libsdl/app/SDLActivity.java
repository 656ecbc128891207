/*
 * Stand-in for SDL's Java layer, which no registry serves: only what MclaActivity uses. Like
 * SDL's own activity, onCreate loads the native engine and shows the static mLayout, to which the
 * game adds its views. The engine here is the stand-in built from stubs/engine.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("main");
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }
}
