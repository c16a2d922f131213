/*
 * Checks how MuActivity reads the render scale from escala.txt in the game home, and how it sets
 * up its window and MuSurface. Each test writes escala.txt before building the activity. A touch
 * at the surface's far corner then shows the buffer size that the scale produced.
 */
package com.welnovel.mu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The game activity: SDL on a MuSurface at the scale of escala.txt. */
@RunWith(RobolectricTestRunner.class)
public class MuActivityTest {

    private Context app;
    private File home;

    @Before
    public void phone() {
        // An external dir is registered before MuPaths.home resolves the game folder.
        ShadowEnvironment.addExternalDir("emulated0");
        app = RuntimeEnvironment.getApplication();
        home = MuPaths.home(app);
    }

    private float scale(String text) {
        MuPaths.write(new File(home, "escala.txt"), text);
        return MuActivity.renderScale(app);
    }

    @Test
    public void renderScaleReadsCommaClampsAndDefaults() {
        // No escala.txt exists yet, so the default applies.
        assertEquals(MuActivity.DEFAULT_SCALE, MuActivity.renderScale(app), 0);
        // A comma decimal and a trailing newline are accepted; 0.3 is raised to 0.4, 2 is lowered
        // to 1.0, and text that isn't a number falls back to the default.
        assertEquals(0.6f, scale("0,6\n"), 0);
        assertEquals(0.4f, scale("0.3"), 0);
        assertEquals(1.0f, scale("2"), 0);
        assertEquals(MuActivity.DEFAULT_SCALE, scale("nítido"), 0);
    }

    /** The touch at the surface's far corner comes out at the buffer's, so both sizes show. */
    private static MotionEvent corner(MuSurface surface) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, surface.getWidth(), surface.getHeight(), 0);
        // onTouch rewrites the event's coordinates in place, so the returned event holds the
        // buffer position rather than the surface one.
        surface.onTouch(surface, event);
        return event;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void gameActivityStartsSdlOnAScaledSurface() {
        MuPaths.write(new File(home, "escala.txt"), "0,5");
        MuActivity game = Robolectric.buildActivity(MuActivity.class, new Intent(app, MuActivity.class)).setup().get();
        WindowManager.LayoutParams window = game.getWindow().getAttributes();
        // The window keeps the screen on and lays out into the display cutout.
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.layoutInDisplayCutoutMode);
        MuSurface surface = (MuSurface) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // 1233 x 2673 px at 0.5: the long side 1336.5 and the short side 616.5, rounded.
        MotionEvent touch = corner(surface);
        // Both expected values are halves rounded up, 1336.5 to 1337 and 616.5 to 617.
        assertEquals(1337, touch.getX(), 0.01);
        assertEquals(617, touch.getY(), 0.01);
    }

    @Test
    public void smallScreenKeepsTheBufferFloor() {
        MuPaths.write(new File(home, "escala.txt"), "0.4");
        // Built with the default qualifiers and no explicit intent; at 0.4 the corner still maps
        // to 320 by 240, the floor that both assertions pin.
        MuActivity game = Robolectric.buildActivity(MuActivity.class).setup().get();
        MotionEvent touch = corner((MuSurface) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(320, touch.getX(), 0.01);
        assertEquals(240, touch.getY(), 0.01);
    }
}
