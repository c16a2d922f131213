// Stand-in for SDL's Android glue (org.libsdl.app.SDLActivity), which loads the native game and
// hands it its surface. Neither SDL's glue nor the game can be had here: this Activity only
// creates the surface through createSDLSurface and shows it, so MuActivity runs.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class SDLActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the surface is shown; SDL's own onCreate also loads the native libraries and puts
        // the surface in a layout.
        setContentView(createSDLSurface(this));
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }
}
