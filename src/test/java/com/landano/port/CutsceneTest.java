/*
 * Checks the activity's cutscene call made from a separate engine thread: it blocks that thread
 * until a tap, a mapped key or the clip's end, then removes the overlay and drops its player. The
 * play helper registers fake media info for the clip's copied path, then starts the call on a new
 * thread. It waits for the overlay field, hands the overlay a surface and checks that the player
 * runs. assertEnded then joins that thread and checks the returned value and the cleanup. Other
 * tests follow lifecycle pause and resume, audio device changes and destroy while a clip plays.
 */
package com.landano.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import com.landano.stubs.HostStart;
import com.landano.stubs.ShadowMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** Cutscenes asked for from the engine's thread, and the activity's lifecycle around them. */
@RunWith(RobolectricTestRunner.class)
public class CutsceneTest {
    private static final String CLIP = "movie/intro.mp4";
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own launch, already past
     * the splash with the engine started.
     */
    private final Launched app = new Launched().started();
    /**
     * Holds what playCutscene returned on the engine thread; null means it has not returned yet.
     */
    private final AtomicReference<Boolean> played = new AtomicReference<>();

    /** Plays the clip from an engine thread; returns once its overlay is up and playing. */
    private Thread play() {
        // The clip is looked up under files/romfs, where the data copy puts it; the fake player
        // must have media info for that exact path, here 3000 ms long with no preparation delay.
        File clip = new File(app.activity.getFilesDir(), "romfs/" + CLIP);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
            new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Cleared so that a TRUE left by an earlier play cannot pass the next assertEnded.
        played.set(null);
        // The call blocks and leaves its overlay setup to the main looper, which runs only while
        // await idles it, so the call must not run on the test thread.
        Thread engine = new Thread(() -> played.set(app.activity.playCutscene(CLIP)));
        engine.start();
        Launched.await(() -> app.field("cutsceneView") != null);
        // The overlay only gets its surface here; playback is checked after that and after 100 ms
        // of looper time.
        HostStart.createSurface(app.field("cutsceneView"));
        HostStart.idle(100);
        assertTrue(((MediaPlayer) app.field("cutscenePlayer")).isPlaying());
        return engine;
    }

    private void assertEnded(Thread engine, SurfaceView overlay) throws InterruptedException {
        // Bounded at 5 s, so a call that stays blocked fails the next assertion instead of hanging
        // the test.
        engine.join(5000);
        assertEquals(Boolean.TRUE, played.get());
        // -1 means the overlay is no longer a child of the root.
        assertEquals(-1, app.root.indexOfChild(overlay));
        assertNull(app.field("cutscenePlayer"));
    }

    @Test
    public void missingClipReturnsFalseWithoutOverlay() {
        // A path with no copied file returns false straight away, so this call needs no separate
        // thread.
        assertFalse(app.activity.playCutscene("movie/none.mp4"));
        HostStart.idle(100);
        assertNull(app.field("cutsceneView"));
    }

    @Test
    public void clipBlocksTheEngineUntilTapKeyOrCompletion() throws Exception {
        Thread engine = play();
        SurfaceView overlay = app.field("cutsceneView");
        assertEquals("TAP TO SKIP", ((TextView) app.field("cutsceneLabel")).getText().toString());
        // One second of looper time is well short of the 3000 ms clip, so the engine thread must
        // still be blocked.
        HostStart.idle(1000);
        Thread.sleep(100);
        assertTrue(engine.isAlive());
        app.tap(overlay);
        assertEnded(engine, overlay);

        engine = play();
        overlay = app.field("cutsceneView");
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // The A key only skips the clip: no button bit reaches the engine.
        assertEquals(0L, ShadowMainActivity.buttons);
        assertEnded(engine, overlay);

        engine = play();
        overlay = app.field("cutsceneView");
        // 3100 ms passes the 3000 ms duration, so the fake player completes on its own.
        HostStart.idle(3100);
        assertEnded(engine, overlay);
    }

    @Test
    public void pauseAndResumeReachTheEngineAndTheClip() {
        play();
        MediaPlayer player = app.field("cutscenePlayer");
        // Pausing the activity must both pause the engine and stop the clip; resuming restarts
        // both.
        app.controller.pause();
        assertTrue(ShadowMainActivity.paused);
        assertFalse(player.isPlaying());
        app.controller.resume();
        assertFalse(ShadowMainActivity.paused);
        assertTrue(player.isPlaying());
    }

    @Test
    public void audioDeviceChangesReachTheEngine() {
        AudioManager audio = app.activity.getSystemService(AudioManager.class);
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        int before = ShadowMainActivity.audioChanges;
        // The true argument makes the shadow notify registered device callbacks; each add and each
        // removal must count once.
        Shadows.shadowOf(audio).addOutputDevice(headphones, true);
        HostStart.idle(0);
        assertEquals(before + 1, ShadowMainActivity.audioChanges);
        Shadows.shadowOf(audio).removeOutputDevice(headphones, true);
        HostStart.idle(0);
        assertEquals(before + 2, ShadowMainActivity.audioChanges);
    }

    @Test
    public void destroyWithdrawsTheSurfaceAndReleasesTheEngine() throws Exception {
        Thread engine = play();
        SurfaceView overlay = app.field("cutsceneView");
        // Tearing the activity down must withdraw the game surface and also release the blocked
        // cutscene call.
        app.controller.pause().stop().destroy();
        assertNull(ShadowMainActivity.surface);
        assertEnded(engine, overlay);
    }
}
