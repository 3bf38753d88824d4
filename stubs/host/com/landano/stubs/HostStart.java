// Stand-in for the phone that hosts the app: launches it under Robolectric and does the host's part
// (installer, window manager, clock), saves screenshots and prints what the engine was started
// with. Run with: mvn -B test -Dtest=HostStart
package com.landano.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.landano.port.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class HostStart {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = launch();
        View root = controller.get().getWindow().getDecorView();
        SurfaceView game = findSurface(root);
        createSurface(game);
        idle(1200);
        screenshot(root, "target/screen-splash.png");
        for (long waited = 0; ShadowMainActivity.starts == 0 && waited < 30_000; waited += 100) {
            idle(100);
            Thread.sleep(10);
        }
        idle(100);
        screenshot(root, "target/screen-game.png");
        System.out.println("engine started " + ShadowMainActivity.starts + " time(s): module="
            + ShadowMainActivity.modulePath + " romfs=" + ShadowMainActivity.romfsPath
            + " save=" + ShadowMainActivity.savePath);
    }

    /**
     * The installer puts the game module in the app's native library folder and stamps the
     * package with its install time once (an update is a later lastUpdateTime), the phone has its
     * shared storage, and the launcher starts the app in a new process, with a fresh engine.
     */
    public static ActivityController<MainActivity> launch() {
        ShadowMainActivity.reset();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = installed();
        if (installed.lastUpdateTime == 0) {
            installed.firstInstallTime = installed.lastUpdateTime = System.currentTimeMillis();
        }
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
        ShadowEnvironment.addExternalDir("emulated-0");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true);
    }

    /** The installer's record of the app's package; a later lastUpdateTime installs an update. */
    public static PackageInfo installed() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    /** The window manager creates the view's surface at the game's buffer size; returns that surface. */
    public static Surface createSurface(SurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1280, 720);
        }
        return surface;
    }

    public static void destroySurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
    }

    /** Lets the main thread's clock run. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurface(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The compositor draws a frame of the window. */
    public static Bitmap frame(View root) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void screenshot(View root, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + new File(path).getAbsolutePath());
    }
}
