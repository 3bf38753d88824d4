package com.landano.port;

import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.ViewGroup;

import com.landano.stubs.HostStart;
import com.landano.stubs.ShadowMainActivity;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** MainActivity as the host launches it, with waits for its worker threads. */
final class Launched {
    final ActivityController<MainActivity> controller = HostStart.launch();
    final MainActivity activity = controller.get();
    final ViewGroup root = field("rootView");
    final SurfaceView surfaceView = field("surfaceView");

    <T> T field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    /** Idles the main looper until the condition holds, or fails after 10 s of real time. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            HostStart.idle(0);
            Thread.yield();
        }
        HostStart.idle(0);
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

    Launched started() {
        pastSplash();
        await(() -> ShadowMainActivity.starts > 0);
        return this;
    }
}
