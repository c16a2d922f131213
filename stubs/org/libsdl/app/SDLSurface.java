// Stand-in for SDL's Android glue (org.libsdl.app.SDLSurface), the surface the native game draws
// on and whose touches it receives. No native game runs here: the surface takes its own touches
// and consumes them.
package org.libsdl.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

public class SDLSurface extends SurfaceView implements View.OnTouchListener {

    public SDLSurface(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are dropped; SDL's surface passes them to the native side before returning true.
        return true;
    }
}
