package com.landano.port;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.landano.stubs.HostStart;
import com.landano.stubs.ShadowMainActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Instant;
import java.util.function.BooleanSupplier;

/** MainActivity as the host launches it, with waits for its worker threads. */
final class Launched {
    final ActivityController<MainActivity> controller = HostStart.launch();
    final MainActivity activity = controller.get();
    final ViewGroup root = field("rootView");
    final SurfaceView surfaceView = field("surfaceView");

    Launched() {
        awaitCopyEnd();
    }

    <T> T field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    /**
     * Idles the main looper until the condition holds, or fails after 10 s of real time (read
     * through java.time: System's clock is Robolectric's paused one in this package).
     */
    static void await(BooleanSupplier condition) {
        Instant end = Instant.now().plusSeconds(10);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", Instant.now().isBefore(end));
            HostStart.idle(0);
            Thread.yield();
        }
        HostStart.idle(0);
    }

    /**
     * Waits until the data copy's thread has ended and its last post has run, so that the copy
     * neither logs nor posts (a splash fade that runs the clock on) into a later test.
     */
    static void awaitCopyEnd() {
        await(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> thread.getName().equals("TkiwData")));
    }

    Launched awaitData() {
        await(() -> field("gameDataReady"));
        return this;
    }

    /** Surface, data, then the clock past the splash's dwell and fade. */
    Launched pastSplash() {
        HostStart.createSurface(surfaceView);
        awaitData();
        HostStart.idle(6700);
        return this;
    }

    /** A touch at (x, y) on the screen. */
    void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(View view) {
        touch(MotionEvent.ACTION_DOWN, centreX(view), centreY(view));
        touch(MotionEvent.ACTION_UP, centreX(view), centreY(view));
    }

    void drag(View view, float dx, float dy) {
        float x = centreX(view), y = centreY(view);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static float centreX(View view) {
        return view.getLeft() + view.getWidth() / 2f;
    }

    static float centreY(View view) {
        return view.getTop() + view.getHeight() / 2f;
    }

    /** The touch pad's button for a layout key, looked up as the activity does. */
    View pad(String key) {
        return ReflectionHelpers.callInstanceMethod(activity, "buttonFor", ClassParameter.from(String.class, key));
    }

    Launched started() {
        pastSplash();
        await(() -> ShadowMainActivity.starts > 0);
        return this;
    }
}
