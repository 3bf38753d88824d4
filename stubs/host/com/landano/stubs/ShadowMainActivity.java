// Stand-in for the native loader tkiw_loader and the game engine it runs, which can't be had here:
// a Robolectric shadow of MainActivity's native methods. It keeps what a loader is handed and runs
// no game: it draws nothing and calls nothing back.
package com.landano.stubs;

import android.view.Surface;

import com.landano.port.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    public static volatile MainActivity activity;
    public static volatile Surface surface;
    public static volatile long buttons;
    /** Each stick's {x, y}. */
    public static final float[][] sticks = new float[2][2];
    public static volatile boolean paused;
    public static volatile String modulePath;
    public static volatile String romfsPath;
    public static volatile String savePath;
    public static volatile int starts;
    public static volatile int audioChanges;

    /** A fresh engine, as in a new process. */
    public static void reset() {
        activity = null;
        surface = null;
        buttons = 0;
        for (float[] stick : sticks) stick[0] = stick[1] = 0f;
        paused = false;
        modulePath = romfsPath = savePath = null;
        starts = 0;
        audioChanges = 0;
    }

    @Implementation
    protected static void nativeSetActivity(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Implementation
    protected static synchronized boolean nativeStart(String module, String romfs, String saveDir) {
        modulePath = module;
        romfsPath = romfs;
        savePath = saveDir;
        starts++;
        return true;
    }

    @Implementation
    protected static void nativeSetSurface(Surface newSurface) {
        surface = newSurface;
    }

    @Implementation
    protected static synchronized void nativeSetButton(long mask, boolean pressed) {
        buttons = pressed ? buttons | mask : buttons & ~mask;
    }

    @Implementation
    protected static synchronized void nativeSetStick(int stick, float x, float y) {
        sticks[stick][0] = x;
        sticks[stick][1] = y;
    }

    @Implementation
    protected static void nativeSetPaused(boolean isPaused) {
        paused = isPaused;
    }

    @Implementation
    protected static synchronized void nativeAudioDeviceChanged() {
        audioChanges++;
    }
}
