/*
 * Covers start-up from the data copy to the native engine start. Game assets are copied to
 * files/romfs once per install time, marked by .extracted_ followed by lastUpdateTime, and a copy
 * that cannot be written keeps the splash and never starts the game. The splash stays about six
 * seconds and fades, and only then does the engine start, once, with module, romfs and save paths.
 * Other tests cover the splash logo link, the all-files-access dialog, the save folder fallback, a
 * missing or empty module, and surface handoff and letterboxing.
 */
package com.landano.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import dalvik.system.CloseGuard;

import com.landano.stubs.HostStart;
import com.landano.stubs.ShadowMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Asset paths under romfs; each copy is compared with its asset byte for byte.
     */
    private static final String[] DATA = {"config.ini", "level1.txt", "movie/intro.mp4"};

    @Test
    public void gameDataIsCopiedToFilesRomfsOncePerInstall() throws Exception {
        // With CloseGuard on, any asset descriptor left open by the copy is reported with a stack
        // that passes through extractRomfs.
        CloseGuard.setEnabled(true);
        Launched app = new Launched().awaitData();
        assertFalse("an asset descriptor opened while copying is left open",
            ShadowCloseGuard.getErrors().stream().anyMatch(open -> Stream.of(open.getStackTrace())
                .anyMatch(at -> at.getMethodName().endsWith("extractRomfs"))));
        File romfs = new File(app.activity.getFilesDir(), "romfs");
        for (String name : DATA) {
            try (InputStream asset = app.activity.getAssets().open("romfs/" + name)) {
                assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(new File(romfs, name).toPath()));
            }
        }
        PackageInfo installed = HostStart.installed();
        // Exactly one marker, named with the install's lastUpdateTime.
        assertArrayEquals(new String[] {".extracted_" + installed.lastUpdateTime},
            romfs.list((dir, name) -> name.startsWith(".extracted_")));
        app.controller.pause().stop().destroy();

        new Launched().awaitData().controller.pause().stop().destroy();
        // The second launch with the same install time finds the marker and copies nothing, so the
        // log still holds one extraction line.
        assertEquals(1, logs("extracting ").count());
        // A minute later counts as an update, so the third launch copies again.
        installed.lastUpdateTime += 60_000;
        new Launched().awaitData();
        assertEquals(2, logs("extracting ").count());
    }

    @Test
    public void gameDataThatCannotBeWrittenKeepsTheSplashAndNoStart() throws Exception {
        // A plain file named romfs stops the copy from making its folder.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "romfs").createNewFile());
        Launched app = new Launched();
        View splash = app.field("splashView");
        HostStart.createSurface(app.surfaceView);
        Launched.await(() -> logs("romfs extraction failed").count() == 1);
        // Well past the splash's time, the splash must still be up and no start made.
        HostStart.idle(7000);
        assertTrue(splash.isShown());
        assertEquals(0, ShadowMainActivity.starts);
    }

    @Test
    public void splashStaysSixSecondsThenFadesAndOnlyThenTheGameStarts() {
        Launched app = new Launched().awaitData();
        HostStart.createSurface(app.surfaceView);
        // At 5900 ms the splash is still shown and nothing has started; by 6700 ms it has faded
        // and been removed, and only then does the start happen.
        HostStart.idle(5900);
        View splash = app.field("splashView");
        assertTrue(splash.isShown());
        assertFalse(app.field("started"));
        HostStart.idle(800);
        assertEquals(-1, app.root.indexOfChild(splash));
        Launched.await(() -> ShadowMainActivity.starts == 1);
    }

    @Test
    public void splashLogoPressedAndReleasedOnItOpensTheLink() {
        Launched app = new Launched();
        HostStart.idle(1000);
        // Drawing a frame lets the splash compute its logo rectangle, which is then read through
        // the teleRect field.
        HostStart.frame(app.root);
        RectF logo = ReflectionHelpers.getField(app.field("splashView"), "teleRect");
        app.touch(MotionEvent.ACTION_DOWN, logo.centerX(), logo.centerY());
        // Releasing 10 px below the logo opens nothing: both press and release must be on it.
        app.touch(MotionEvent.ACTION_UP, logo.centerX(), logo.bottom + 10);
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        app.touch(MotionEvent.ACTION_DOWN, logo.centerX(), logo.centerY());
        app.touch(MotionEvent.ACTION_UP, logo.centerX(), logo.centerY());
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/example_porter", view.getDataString());

        // With activity checking on, an intent nobody handles makes the start fail, and the splash
        // shows the link text as a toast instead.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.touch(MotionEvent.ACTION_DOWN, logo.centerX(), logo.centerY());
        app.touch(MotionEvent.ACTION_UP, logo.centerX(), logo.centerY());
        assertEquals("https://t.me/example_porter", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFolderDialogWhenAllFilesAccessIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Refuses all-files access for this app.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ERRORED);

        Launched appStorage = new Launched().pastSplash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save folder", shadowOf(dialog).getTitle().toString());
        assertEquals(0, ShadowMainActivity.starts);
        // Declining starts the game without that access.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launched.await(() -> ShadowMainActivity.starts == 1);
        appStorage.controller.pause().stop().destroy();

        Launched grant = new Launched().pastSplash();
        // Accepting opens the all-files-access settings for this package, and the game waits for
        // the next resume before starting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostStart.idle(1000);
        Intent settings = shadowOf(grant.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.landano.port", settings.getDataString());
        assertFalse(grant.field("started"));
        grant.controller.pause().resume();
        Launched.await(() -> ShadowMainActivity.starts == 1);
    }

    @Test
    public void savesGoToTheAppFolderWhenDocumentsCannotBeWritten() throws Exception {
        new Launched().started().controller.pause().stop().destroy();
        File folder = new File(ShadowMainActivity.savePath).getParentFile();
        // The Documents save folder is replaced with a plain file, so the next launch must fall
        // back to the app's external files folder.
        assertTrue(new File(folder, "save").delete() && folder.delete() && folder.createNewFile());
        Launched app = new Launched().started();
        assertEquals(new File(app.activity.getExternalFilesDir(null), "save").getAbsolutePath(),
            ShadowMainActivity.savePath);
    }

    @Test
    public void nativeStartRunsOnceWithModuleRomfsAndSavePaths() throws Exception {
        Launched app = new Launched().started();
        // Recreating the surface and pausing and resuming after the start must not start the
        // engine a second time.
        HostStart.destroySurface(app.surfaceView);
        HostStart.createSurface(app.surfaceView);
        app.controller.pause().resume();
        HostStart.idle(1000);
        Thread.sleep(200);
        assertEquals(1, ShadowMainActivity.starts);
        // The module path comes from the native library folder that HostStart.launch sets.
        assertEquals(new File("stubs/lib/libtkiw_game.so").getAbsolutePath(), ShadowMainActivity.modulePath);
        assertEquals(new File(app.activity.getFilesDir(), "romfs").getAbsolutePath(), ShadowMainActivity.romfsPath);
        File save = new File(ShadowMainActivity.savePath);
        assertTrue(save.isDirectory());
        assertEquals("save", save.getName());
        // The save folder is Documents, then one folder, then save.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            save.getParentFile().getParentFile());
    }

    @Test
    public void missingOrEmptyModuleToastsInsteadOfStarting() throws Exception {
        File empty = Files.createTempDirectory("lib").toFile();
        assertTrue(new File(empty, "libtkiw_game.so").createNewFile());
        // Two cases: a folder with no library at all, and one with a zero-byte library.
        for (File dir : new File[] {new File(empty, "missing"), empty}) {
            Launched app = new Launched();
            // Set after launch but before the start, so the module check must read the library
            // folder at start time.
            app.activity.getApplicationInfo().nativeLibraryDir = dir.getPath();
            app.pastSplash();
            Launched.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Game module missing: " + dir + "/libtkiw_game.so"));
            assertEquals(0, ShadowMainActivity.starts);
        }
    }

    @Test
    public void gameSurfaceIsHandedAndWithdrawnAndLetterboxed() {
        Launched app = new Launched();
        Surface surface = HostStart.createSurface(app.surfaceView);
        assertSame(surface, ShadowMainActivity.surface);
        HostStart.destroySurface(app.surfaceView);
        assertNull(ShadowMainActivity.surface);

        // Trace: at 2400x1080 a 16:9 area is 1920x1080, centred with left (2400 - 1920) / 2 = 240.
        // At 1280x1024 it is 1280x720 with top (1024 - 720) / 2 = 152.
        RuntimeEnvironment.setQualifiers("w2400dp-h1080dp-mdpi");
        assertGameArea(new Launched(), 240, 0, 1920, 1080);
        RuntimeEnvironment.setQualifiers("w1280dp-h1024dp-mdpi");
        assertGameArea(new Launched(), 0, 152, 1280, 720);
    }

    private static void assertGameArea(Launched app, int left, int top, int width, int height) {
        // Idled so the layout pass has run before the bounds are read.
        HostStart.idle(0);
        View game = app.surfaceView;
        assertArrayEquals(new int[] {left, top, width, height},
            new int[] {game.getLeft(), game.getTop(), game.getWidth(), game.getHeight()});
    }

    /**
     * Messages under the TKIW tag that start with the prefix; the log keeps lines from every
     * launch in the test.
     */
    private static Stream<String> logs(String prefix) {
        return ShadowLog.getLogsForTag("TKIW").stream().map(log -> log.msg).filter(msg -> msg.startsWith(prefix));
    }
}
