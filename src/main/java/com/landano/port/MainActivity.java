/*
 * Runs a native game inside one Android activity. It copies the game data packaged under
 * assets/romfs to internal storage, shows a timed splash, then loads a native game module with the
 * data and save folder paths and hands it a fixed 1280x720 surface. Startup is gated by flags that
 * are set on separate paths: surface created, data extracted, splash dismissed and storage access
 * resolved. maybeStart launches the native pipeline once all of them hold. Input reaches native
 * code as button bitmasks and stick values from on-screen touch controls, gamepad keys and
 * joystick motion, and the touch layout is editable and persisted in shared preferences.
 */
package com.landano.port;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MainActivity extends Activity {
    static {
        // Loaded when the class is first initialised, before any native method below can be
        // called; if the library can't be found, the class fails to initialise and the activity
        // can't start.
        System.loadLibrary("tkiw_loader");
    }

    private static final String TAG = "TKIW";
    /**
     * File name looked up in the app's native library directory and passed to nativeStart as the
     * module to load.
     */
    private static final String MODULE_NAME = "libtkiw_game.so";

    /**
     * Single-bit masks for nativeSetButton. Masks can be OR-ed, so one call presses or releases
     * several buttons at once, as the hat handling in onGenericMotionEvent does.
     */
    private static final long BUTTON_A = 1L << 0;
    private static final long BUTTON_B = 1L << 1;
    private static final long BUTTON_X = 1L << 2;
    private static final long BUTTON_Y = 1L << 3;
    private static final long BUTTON_L = 1L << 6;
    private static final long BUTTON_R = 1L << 7;
    private static final long BUTTON_ZL = 1L << 8;
    private static final long BUTTON_ZR = 1L << 9;
    private static final long BUTTON_PLUS = 1L << 10;
    private static final long BUTTON_MINUS = 1L << 11;
    private static final long BUTTON_DLEFT = 1L << 12;
    private static final long BUTTON_DUP = 1L << 13;
    private static final long BUTTON_DRIGHT = 1L << 14;
    private static final long BUTTON_DDOWN = 1L << 15;

    /**
     * Fixed render resolution: the surface buffer always has this size, and layoutGameView
     * letterboxes the view to the same aspect ratio.
     */
    private static final int GAME_W = 1280;
    private static final int GAME_H = 720;

    private FrameLayout rootView;
    private SurfaceView surfaceView;
    private MediaPlayer cutscenePlayer;
    private SurfaceView cutsceneView;

    /**
     * Drag origin for moving buttons in EDIT mode: the pad position and the raw screen point at
     * ACTION_DOWN. These fields are shared by all PadButtonViews; StickView keeps its own copies.
     */
    private int dragStartLeft;
    private int dragStartTop;
    private float dragStartX;
    private float dragStartY;
    private AudioManager audioManager;
    private AudioDeviceCallback audioDeviceCallback;
    /**
     * True whenever no cutscene is active. startCutscene clears it and endCutscene sets it back,
     * which makes endCutscene's teardown run once per clip.
     */
    private boolean cutsceneDone = true;

    // The calling thread blocks on cutsceneLatch until the clip finishes
    // or the player skips it.
    private CountDownLatch cutsceneLatch;
    /**
     * Skip hint overlay, removed together with the video view in endCutscene.
     */
    private TextView cutsceneLabel;

    private StickView leftStick;
    private TextView btnEdit;
    private TextView btnShowPad;
    private LinearLayout editBar;
    /**
     * Parallel lists: touchButtons.get(i) is the view for touchKeys.get(i). addTouchButton fills
     * both together, so their indexes stay aligned.
     */
    private final ArrayList<PadButtonView> touchButtons = new ArrayList<>();
    private final ArrayList<String> touchKeys = new ArrayList<>();
    // Per control key: {left, top, size, alpha}, positions and size in pixels.
    private final HashMap<String, int[]> padLayout = new HashMap<>();
    /**
     * While true, touches on controls select and move them instead of sending input to native
     * code.
     */
    private boolean editMode = false;
    /**
     * Key of the control that SIZE and ALPHA act on; null until one is tapped in EDIT mode, and
     * cleared whenever EDIT mode is switched.
     */
    private String selectedKey = null;
    /**
     * Last root size handled by the layout listener, so repeated passes at the same size don't
     * re-place controls; resetPadLayout also reuses it.
     */
    private int lastW = 0;
    private int lastH = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive fullscreen.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        rootView = root;

        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // The surface buffer stays at 1280x720 whatever the view size, so the system scales it
        // into the letterboxed view and native code always renders at game resolution.
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        surfaceView.getHolder().setFixedSize(GAME_W, GAME_H);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Native code receives the surface before the ready flag is set, so a start
                // triggered by maybeStart already has something to draw to.
                nativeSetSurface(holder.getSurface());
                surfaceReady = true;
                // Surface creation is one start condition; maybeStart does nothing until the data
                // and the start request are also ready.
                maybeStart();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged " + width + "x" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The flag is cleared and native code drops the surface before this callback
                // returns, because the surface is invalid afterwards.
                surfaceReady = false;
                nativeSetSurface(null);
            }
        });
        root.addView(surfaceView);

        // Load the saved pad layout before building touch controls so the
        // first layout pass already uses the user's positions.
        SharedPreferences saved = getSharedPreferences("tkiw_port", MODE_PRIVATE);
        loadPadLayout(saved);
        buildTouchControls(root);
        // Added after the controls, so the splash draws above them. Being clickable, it also takes
        // touches meant for them until it is removed.
        buildSplash(root);

        setContentView(root);
        root.requestFocus();

        // Hands this activity to native code before the game can be started.
        nativeSetActivity(this);
        registerAudioRouting();

        // Sizes the game view and touch controls from the root's real size. It skips zero sizes
        // and sizes already handled, so it only acts when the window dimensions change.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int w = right - left;
            int h = bottom - top;
            if (w <= 0 || h <= 0 || (w == lastW && h == lastH)) {
                return;
            }
            lastW = w;
            lastH = h;
            layoutGameView(w, h);
            layoutTouchControls(w, h);
        });

        // Minimum splash dwell; the splash is dismissed once both this timer
        // and the game data preparation are done.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // splashTimerDone is only touched on the main thread. The extraction thread reaches
            // maybeDismissSplash only through runOnUiThread, so both flags are checked on one
            // thread.
            splashTimerDone = true;
            maybeDismissSplash();
        }, SPLASH_MILLIS);

        // Extract ROMFS to files/ in the background; the native pipeline is
        // started once the splash is gone and the data and the surface are both ready.
        prepareGameData();
    }

    // ---------- Pixel font ----------
    private Typeface pixelTypeface;

    /**
     * Loads the bundled pixel font once and caches it; later calls reuse the same Typeface.
     */
    private Typeface pixelFont() {
        if (pixelTypeface == null)
            pixelTypeface = getResources().getFont(R.font.pressstart2p);
        return pixelTypeface;
    }

    /**
     * Builds a centred label in the pixel font with a drop shadow. The size is in sp, so it
     * follows the user's font scale.
     */
    private TextView pixelText(String text, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTypeface(pixelFont());
        t.setGravity(Gravity.CENTER);
        t.setShadowLayer(8f, 0f, 2f, 0xCC000000);
        return t;
    }

    private static final String URL_TELEGRAM = "https://t.me/example_porter";

    /**
     * Opens the splash's link in whatever app handles a view intent. If none can be started, the
     * address is shown in a long toast instead.
     */
    private void openTelegram() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TELEGRAM)));
        } catch (Exception e) {
            Toast.makeText(this, URL_TELEGRAM, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers for audio output devices being added or removed and notifies native code on each
     * change, without passing device details. If there is no AudioManager, nothing is registered.
     */
    private void registerAudioRouting() {
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        audioDeviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                nativeAudioDeviceChanged();
            }
            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                nativeAudioDeviceChanged();
            }
        };
        // Callbacks are delivered on the main looper, and onDestroy unregisters this same callback
        // object.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, new Handler(Looper.getMainLooper()));
    }

    // ---------- Splash ----------
    private SplashView splashView;
    /**
     * Minimum splash time. It is also the length of the background zoom in SplashView.onDraw
     * (loadT).
     */
    private static final long SPLASH_MILLIS = 6000L;

    /**
     * The splash covers the whole root and stays until maybeDismissSplash fades it out.
     */
    private void buildSplash(FrameLayout root) {
        SplashView sv = new SplashView(this);
        root.addView(sv, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        splashView = sv;
    }

    /**
     * Callable from any thread: the status change is posted to the main thread, and it is dropped
     * if the splash has already been removed.
     */
    private void updateSplashStatus(String status) {
        runOnUiThread(() -> {
            if (splashView != null) splashView.setStatus(status);
        });
    }

    /**
     * Both flags are only read and written on the main thread.
     */
    private boolean splashTimerDone = false;
    private boolean splashGone = false;
    /**
     * Written by the extraction thread and read on the main thread, which is why it is volatile.
     */
    private volatile boolean gameDataReady = false;

    // Dismiss the splash once BOTH the minimum dwell and the ROMFS prepare
    // are done. Whatever finishes last triggers the fade.
    private void maybeDismissSplash() {
        // splashGone ensures only one fade ever starts, even if this is called again after both
        // conditions already hold.
        if (splashGone || !splashTimerDone || !gameDataReady) return;
        splashGone = true;
        SplashView v = splashView;
        // With no splash view there is nothing to fade, so startup continues at once.
        if (v == null) { startWhenReady(); return; }
        // A 600 ms fade. The view is removed and its bitmaps recycled only when the animation
        // ends, and only then does startup continue, so the storage dialog never appears over the
        // splash.
        v.animate().alpha(0f).setDuration(600L).withEndAction(() -> {
            rootView.removeView(v);
            v.releaseBitmaps();
            splashView = null;
            startWhenReady();
        }).start();
    }

    // ---------- Paths ----------
    private File romfsDir() { return new File(getFilesDir(), "romfs"); }

    // Save folder lives in public Documents. Needs "all files access" on
    // Android 11+ and the legacy storage permission on older versions.
    // Falls back to app-specific storage if the folder can't be written.
    private File saveDir() {
        // Public Documents folder; whether it can be written depends on the access checked in
        // hasStorageAccess.
        File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File dir = new File(docs, "The King is Watching/save");
        try {
            // Creating the folder and writing a one-byte probe file test write access. Any
            // failure, including a SecurityException from missing access, goes to the fallback
            // below.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("mkdirs failed");
            File probe = new File(dir, ".write_test");
            FileOutputStream fos = new FileOutputStream(probe);
            fos.write('x');
            fos.close();
            // Failing to delete the probe is only logged; the folder still counts as writable.
            if (!probe.delete()) Log.w(TAG, "could not delete " + probe);
            Log.i(TAG, "save dir: " + dir);
            return dir;
        } catch (Exception e) {
            Log.w(TAG, "Documents save dir unusable (" + e + "), falling back");
            // App-specific external storage, which needs no permission.
            File fb = new File(getExternalFilesDir(null), "save");
            //noinspection ResultOfMethodCallIgnored
            fb.mkdirs();
            Log.i(TAG, "save dir (fallback): " + fb);
            return fb;
        }
    }

    // ---------- ROMFS extraction ----------
    // Native render state.
    private boolean surfaceReady = false;
    /**
     * Set by startWhenReady after the splash is gone. Until then, surface and data readiness alone
     * don't start the game.
     */
    private boolean startRequested = false;
    /**
     * Set when the native start thread is launched and never cleared, so later surface recreations
     * or resumes can't start the game a second time.
     */
    private boolean started = false;


    /**
     * Runs extraction on its own thread, then returns to the main thread to clear the progress
     * text and try to dismiss the splash. On failure gameDataReady stays false, so the splash
     * stays and the game never starts.
     */
    private void prepareGameData() {
        new Thread(() -> {
            gameDataReady = extractRomfs();
            runOnUiThread(() -> {
                if (splashView != null) splashView.setStatus("");
                maybeDismissSplash();
            });
        }, "TkiwData").start();
    }

    /**
     * Copies every asset under romfs/ to romfsDir(), keeping relative paths. Returns true when the
     * data is already in place or the copy finished, and false when there are no assets or any I/O
     * error occurs.
     */
    private boolean extractRomfs() {
        try {
            File out = romfsDir();
            // The game data ships in the APK at assets/romfs/ and is copied
            // out so native code can open it as plain files. A marker keyed
            // off the APK's lastUpdateTime triggers a fresh copy after an
            // update.
            long stamp = 0L;
            // lastUpdateTime changes on each install or update, so it versions the extracted data.
            // A failed lookup leaves 0, which the check below never accepts, so extraction then
            // runs on every launch.
            try {
                stamp = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            } catch (Exception ignored) {}
            File marker = new File(out, ".extracted_" + stamp);
            if (stamp != 0L && marker.isFile()) return true;

            AssetManager assets = getAssets();
            List<String> entries = new ArrayList<>();
            // Collects file paths such as romfs/data/x.bin by walking the asset tree.
            collectAssets(assets, "romfs", entries);
            if (entries.isEmpty()) {
                Log.e(TAG, "no romfs assets in APK");
                return false;
            }
            long totalBytes = 0L;
            // Sizes are summed only for the progress percentage; openFd works only for assets
            // stored uncompressed in the APK.
            for (String e : entries) {
                try (AssetFileDescriptor fd = assets.openFd(e)) {
                    totalBytes += fd.getLength();
                } catch (IOException ie) {
                    // Compressed asset (no FD); its size stays uncounted.
                }
            }
            Log.i(TAG, "extracting " + entries.size() + " files (" + totalBytes + " bytes)");

            // A single 1 MiB buffer is reused for all files.
            byte[] buf = new byte[1024 * 1024];
            long doneBytes = 0L;
            int doneFiles = 0;
            // The marker is created only after this loop has copied every file, so an extraction
            // interrupted part way repeats in full on the next launch, overwriting files already
            // copied.
            for (String entry : entries) {
                // Strips the romfs/ prefix, so romfs/data/x.bin becomes romfsDir()/data/x.bin.
                String rel = entry.substring("romfs/".length());
                File dst = new File(out, rel);
                File parent = dst.getParentFile();
                // A failed mkdirs is only logged. The FileOutputStream below then throws, which
                // aborts the whole extraction through the outer catch.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    Log.w(TAG, "mkdirs failed: " + parent);
                }
                try (InputStream in = assets.open(entry);
                     FileOutputStream os = new FileOutputStream(dst)) {
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        os.write(buf, 0, r);
                        doneBytes += r;
                    }
                }
                doneFiles++;
                // Progress is reported every 32 files. For example, 50 MB copied of a 200 MB total
                // gives EXTRACTING 25%. If no size could be counted, it shows files done, such as
                // EXTRACTING 64/300.
                if ((doneFiles % 32) == 0) {
                    final String status;
                    if (totalBytes > 0) {
                        long pct = (doneBytes * 100L) / totalBytes;
                        status = "EXTRACTING " + pct + "%";
                    } else {
                        status = "EXTRACTING " + doneFiles + "/" + entries.size();
                    }
                    updateSplashStatus(status);
                }
            }
            //noinspection ResultOfMethodCallIgnored
            marker.createNewFile();
            Log.i(TAG, "romfs extracted to " + out);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "romfs extraction failed", e);
            return false;
        }
    }

    /**
     * Recursive walk: AssetManager.list gives child names. A path with no listed children is added
     * to out as a file; any other path is descended into.
     */
    private void collectAssets(AssetManager assets, String dir, List<String> out)
        throws IOException {
        String[] kids = assets.list(dir);
        // A missing or empty directory adds nothing.
        if (kids == null || kids.length == 0) return;
        for (String kid : kids) {
            String path = dir + "/" + kid;
            // AssetManager.list returns an empty array for files, so a
            // non-empty listing means a directory.
            String[] grand = assets.list(path);
            if (grand == null || grand.length == 0) out.add(path);
            else collectAssets(assets, path, out);
        }
    }

    // ---------- Permission ----------

    private boolean waitingForStorage = false;

    /**
     * API 30 and up rely on the all-files-access grant; older versions use the runtime write
     * permission.
     */
    private boolean hasStorageAccess() {
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * waitingForStorage is set before leaving, so onResume continues startup on return from
     * settings whether or not access was granted.
     */
    private void openStorageSettings() {
        waitingForStorage = true;
        try {
            // Tries the app-specific settings page first; if no activity can handle it, tries the
            // general all-files page.
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception e2) {
                // Neither settings screen could be opened, so startup continues now, and saveDir
                // falls back to app storage if Documents isn't writable.
                waitingForStorage = false;
                maybeStart();   // give up on public dir, app-specific fallback it is
            }
        }
    }

    /**
     * Called once the splash is gone. It records the start request, then resolves storage access:
     * with access it starts directly, otherwise it asks, and every answer path (grant, decline,
     * permission result, return from settings) ends in maybeStart.
     */
    private void startWhenReady() {
        if (started) return;
        startRequested = true;
        if (hasStorageAccess()) { maybeStart(); return; }
        // The dialog can't be dismissed with back or an outside tap, so startup waits until one of
        // its two buttons is chosen.
        if (Build.VERSION.SDK_INT >= 30) {
            // No runtime dialog for all-files-access: send the user to settings.
            new AlertDialog.Builder(this)
                .setTitle("Save folder")
                .setMessage("Saves go to Documents/The King is Watching.\n\n"
                    + "Android needs “All files access” for that. Grant it on the "
                    + "next screen and come back, or continue with app storage.")
                .setPositiveButton("GRANT", (d, w) -> openStorageSettings())
                .setNegativeButton("APP STORAGE", (d, w) -> maybeStart())
                .setCancelable(false)
                .show();
        } else {
            // Request code 1 is the one matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Runs on the main thread after the system dialog closes. startRequested is already set, so
     * maybeStart proceeds as soon as the surface and data are ready.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) maybeStart();   // denied -> saveDir() falls back
    }

    @Override
    protected void onResume() {
        // Unpauses native code on every resume, including the first one, which comes before the
        // game has started.
        super.onResume();
        nativeSetPaused(false);
        // Resumes a cutscene paused in onPause. IllegalStateException, thrown when the player is
        // in a state where start isn't allowed, is ignored.
        if (cutscenePlayer != null) {
            try { if (!cutscenePlayer.isPlaying()) cutscenePlayer.start(); }
            catch (IllegalStateException ignored) {}
        }
        // Returning from the "all files access" settings screen.
        if (waitingForStorage) {
            waitingForStorage = false;
            maybeStart();
        }
    }

    @Override
    protected void onPause() {
        // Persist pending drag edits if we leave while in EDIT mode.
        if (editMode) savePadLayout(false);
        // Pausing the video, rather than stopping it, lets onResume continue from the same
        // position.
        if (cutscenePlayer != null) {
            try { if (cutscenePlayer.isPlaying()) cutscenePlayer.pause(); }
            catch (IllegalStateException ignored) {}
        }
        // Pause the game natively while we're not in front.
        nativeSetPaused(true);
        super.onPause();
    }

    // ---------- Native pipeline start ----------

    // Starts the game once the surface, the game data and the start request
    // are all in place; the `started` guard keeps it exactly-once.
    private void maybeStart() {
        // Every readiness path calls this. It returns quietly until all conditions hold, so the
        // order in which those paths arrive doesn't matter.
        if (!startRequested || !surfaceReady || started) return;
        if (!gameDataReady) return;
        started = true;
        File romfs = romfsDir();
        // saveDir, including its probe write, runs here on the main thread before the worker
        // starts.
        File savedir = saveDir();
        new Thread(() -> {
            String nativeDir = getApplicationInfo().nativeLibraryDir;
            String modulePath = nativeDir + "/" + MODULE_NAME;
            // The module must exist as a non-empty file in nativeLibraryDir, which requires native
            // libraries to be extracted at install. Otherwise a toast reports it, and the game
            // doesn't start while started stays true.
            if (!new File(modulePath).isFile() || new File(modulePath).length() == 0) {
                fail("Game module missing: " + modulePath + "\n(extractNativeLibs must be true)");
                return;
            }
            Log.i(TAG, "starting module=" + modulePath + " romfs=" + romfs + " save=" + savedir);
            // Called on the TkiwPrepare worker thread, not the main thread.
            nativeStart(modulePath, romfs.getAbsolutePath(), savedir.getAbsolutePath());
        }, "TkiwPrepare").start();
    }

    /**
     * Callable from any thread: the toast is posted to the main looper.
     */
    private void fail(String message) {
        Log.e(TAG, message);
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    // ---------- Cutscenes ----------

    // Called from native code. Plays romfs/<fileName> over the game and
    // BLOCKS until it finishes or is skipped. Returns false if the file is
    // missing.
    public boolean playCutscene(String fileName) {
        // Must run off the main thread. On the main thread, runOnUiThread would call startCutscene
        // inline and the await below would then block the thread that has to deliver the surface
        // and player callbacks, so the latch would never be released.
        final File mp4 = new File(romfsDir(), fileName);
        if (!mp4.isFile()) {
            Log.w(TAG, "cutscene missing: " + mp4);
            return false;
        }
        // The latch is published in cutsceneLatch for endCutscene to count down. This thread waits
        // on the local copy, because endCutscene nulls the field.
        final CountDownLatch latch = new CountDownLatch(1);
        cutsceneLatch = latch;
        runOnUiThread(() -> startCutscene(mp4));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private void startCutscene(File mp4) {
        // If a previous cutscene is somehow still alive, end it first.
        if (!cutsceneDone) endCutscene("new clip");
        // Cleared before any view exists, so every later end path (tap, key, completion, error,
        // surface loss, destroy) gets to run endCutscene's teardown.
        cutsceneDone = false;
        SurfaceView sv = new SurfaceView(this);
        // Overlay the game viewport exactly: same size and margins.
        FrameLayout.LayoutParams gv = (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
        // For example, on a 2400x1080 screen the game view is 1920x1080 at left margin 240, and
        // the video takes the same box.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(gv.width, gv.height);
        lp.leftMargin = gv.leftMargin;
        lp.topMargin = gv.topMargin;
        // Keep the video surface above the game surface.
        sv.setZOrderMediaOverlay(true);
        // Tap-to-skip: ACTION_UP ends the cutscene, which stops the player
        // and releases the waiting thread.
        sv.setOnTouchListener((v, ev) -> {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                endCutscene("tap");
            }
            // Every touch on the video is consumed, so nothing reaches the touch controls
            // underneath.
            return true;
        });
        cutsceneView = sv;
        rootView.addView(sv, lp);
        // Skip hint pinned to the bottom-right corner.
        TextView hint = new TextView(this);
        hint.setText("TAP TO SKIP");
        hint.setTextColor(0xCCFFFFFF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hint.setTypeface(getResources().getFont(R.font.pressstart2p));
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        hlp.gravity = Gravity.BOTTOM | Gravity.END;
        // Margins in dp: 24 from the right edge and 20 from the bottom.
        hlp.rightMargin = dp(24);
        hlp.bottomMargin = dp(20);
        // Not clickable, so touches on the hint fall through to the video view underneath and
        // still skip.
        hint.setClickable(false);
        cutsceneLabel = hint;
        rootView.addView(hint, hlp);
        // The player is built only once the video surface exists, because it renders into that
        // surface.
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    MediaPlayer mp = new MediaPlayer();
                    // Stored at once, so endCutscene releases the player if a step below throws.
                    // The prepared, completion and error callbacks arrive later on the main looper.
                    cutscenePlayer = mp;
                    mp.setDataSource(mp4.getAbsolutePath());
                    mp.setSurface(holder.getSurface());
                    // Starts playback as soon as asynchronous preparation finishes.
                    mp.setOnPreparedListener(player -> {
                        Log.i(TAG, "cutscene start " + mp4.getName()
                            + " (" + player.getDuration() + " ms)");
                        player.start();
                    });
                    mp.setOnCompletionListener(player -> {
                        Log.i(TAG, "cutscene completion at "
                            + player.getCurrentPosition() + "/" + player.getDuration());
                        endCutscene("completion");
                    });
                    mp.setOnErrorListener((player, what, extra) -> {
                        Log.w(TAG, "cutscene error " + what + "/" + extra);
                        endCutscene("error");
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    });
                    // Asynchronous preparation keeps the main thread free while the file is
                    // opened.
                    mp.prepareAsync();
                } catch (Exception e) {
                    Log.e(TAG, "cutscene failed: " + mp4, e);
                    endCutscene("exception");
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Without a surface the player has nothing to draw to; end the
                // cutscene so the waiting thread isn't left blocked.
                Log.w(TAG, "cutscene surface destroyed");
                // Posted rather than called inline, so endCutscene's view removal runs after this
                // callback has returned.
                if (rootView != null) rootView.post(() -> endCutscene("surface"));
            }
        });
    }

    /**
     * Teardown that runs once per clip, always on the main thread. The first call stops and
     * releases the player, removes the video and hint views, and releases the waiting native
     * thread; later calls return at once.
     */
    private void endCutscene(String why) {
        if (cutsceneDone) return;
        cutsceneDone = true;
        if (cutscenePlayer != null) {
            // stop throws if the player never reached a stoppable state, for example when it
            // failed before preparing; release still runs.
            try { cutscenePlayer.stop(); } catch (IllegalStateException ignored) {}
            cutscenePlayer.release();
            cutscenePlayer = null;
        }
        if (cutsceneView != null) {
            rootView.removeView(cutsceneView);
            cutsceneView = null;
        }
        if (cutsceneLabel != null) {
            rootView.removeView(cutsceneLabel);
            cutsceneLabel = null;
        }
        if (cutsceneLatch != null) {
            // Counting down last means the native thread resumes only after the player and views
            // are gone.
            cutsceneLatch.countDown();
            cutsceneLatch = null;
        }
        Log.i(TAG, "cutscene finished (" + why + ")");
    }

    // ---------- Touch controls ----------

    @SuppressLint("SetTextI18n")
    private void buildTouchControls(FrameLayout root) {
        // Left analog stick; positioned and sized in layoutTouchControls.
        leftStick = new StickView(this, 0);
        // Zero-size params are placeholders that layoutTouchControls replaces on the first layout
        // pass.
        root.addView(leftStick, new FrameLayout.LayoutParams(0, 0));

        // Face buttons have normal and pressed art, shoulders only normal
        // art, and +/- are drawn as labelled pills.
        addTouchButton(root, "b", "B", BUTTON_B, R.drawable.btn_b, R.drawable.btn_b_full);
        // The first argument is the padLayout key. It must also appear in loadPadLayout's key
        // list, or a saved position for it is never restored.
        addTouchButton(root, "a", "A", BUTTON_A, R.drawable.btn_a, R.drawable.btn_a_full);
        addTouchButton(root, "x", "X", BUTTON_X, R.drawable.btn_x, R.drawable.btn_x_full);
        addTouchButton(root, "y", "Y", BUTTON_Y, R.drawable.btn_y, R.drawable.btn_y_full);
        // A pressed-art id of 0 means the normal art is also drawn while held. When the normal id
        // is also 0, the button draws a labelled pill instead.
        addTouchButton(root, "zl", "ZL", BUTTON_ZL, R.drawable.btn_zl, 0);
        addTouchButton(root, "l", "L", BUTTON_L, R.drawable.btn_l, 0);
        addTouchButton(root, "zr", "ZR", BUTTON_ZR, R.drawable.btn_zr, 0);
        addTouchButton(root, "r", "R", BUTTON_R, R.drawable.btn_r, 0);
        addTouchButton(root, "minus", "-", BUTTON_MINUS, 0, 0);
        addTouchButton(root, "plus", "+", BUTTON_PLUS, 0, 0);

        btnEdit = new TextView(this);
        btnEdit.setText("EDIT");
        styleSmallButton(btnEdit);
        // Toggles EDIT mode; setEditMode switches this label to DONE while editing.
        btnEdit.setOnClickListener(v -> setEditMode(!editMode));
        // Sized in layoutTouchControls.
        root.addView(btnEdit, new FrameLayout.LayoutParams(0, 0));

        // Floating "show controls" chip — only visible while the pad is
        // hidden so a user who toggled it off can always bring it back.
        btnShowPad = new TextView(this);
        btnShowPad.setText("SHOW PAD");
        styleSmallButton(btnShowPad);
        btnShowPad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        btnShowPad.setAlpha(0.55f);
        btnShowPad.setOnClickListener(v -> setControlsHidden(false));
        btnShowPad.setVisibility(View.GONE);
        root.addView(btnShowPad, new FrameLayout.LayoutParams(0, 0));

        // Toolbar of editing actions, visible only in EDIT mode and placed below the top row by
        // layoutTouchControls.
        editBar = new LinearLayout(this);
        editBar.setOrientation(LinearLayout.HORIZONTAL);
        editBar.setBackgroundColor(0x99000000);
        // SIZE steps 6 dp and ALPHA steps 16 out of 255 per tap; adjustSelected clamps both.
        addEditButton("SIZE-", () -> adjustSelected(0, -6));
        addEditButton("SIZE+", () -> adjustSelected(0, 6));
        addEditButton("ALPHA-", () -> adjustSelected(1, -16));
        addEditButton("ALPHA+", () -> adjustSelected(1, 16));
        addEditButton("RESET", this::resetPadLayout);
        addEditButton("SAVE", () -> savePadLayout(true));
        addEditButton("HIDE", () -> setControlsHidden(true));
        editBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams ebParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        ebParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        root.addView(editBar, ebParams);
    }

    /**
     * Shared style for EDIT and SHOW PAD; their sizes come from layoutTouchControls.
     */
    private void styleSmallButton(TextView b) {
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(0x66000000);
    }

    @SuppressLint("SetTextI18n")
    private void addEditButton(String label, Runnable action) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setGravity(Gravity.CENTER);
        // Padding is in dp, so tap targets scale with screen density.
        int hpad = dp(10), vpad = dp(8);
        b.setPadding(hpad, vpad, hpad, vpad);
        b.setOnClickListener(v -> action.run());
        editBar.addView(b);
    }

    /**
     * Converts dp to whole pixels with rounding: at density 2.75, dp(10) is 27.5, which rounds to
     * 28.
     */
    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // Shoulder buttons are drawn shorter than they are wide, so their
    // height is derived from the stored size (see applyPad).
    private static boolean isShoulder(String key) {
        return "l".equals(key) || "r".equals(key) || "zl".equals(key) || "zr".equals(key);
    }

    /**
     * Creates one control, registers it in the parallel lists and wires its touches. In EDIT mode
     * they go to handleEditTouch; otherwise press and release send the button's mask to native
     * code.
     */
    private PadButtonView addTouchButton(FrameLayout root, String key, String label, long mask, int res, int pressedRes) {
        PadButtonView button = new PadButtonView(this, key, label, res, pressedRes);
        button.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        button.setOnTouchListener((v, event) -> {
            if (editMode) {
                return handleEditTouch(button, key, event);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    button.setDown(true);
                    nativeSetButton(mask, true);
                    return true;
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Moves keep the press, so sliding a finger off the button doesn't release it
                    // until UP or CANCEL.
                    return true;
                }
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    button.setDown(false);
                    nativeSetButton(mask, false);
                    return true;
                }
            }
            // Other actions are consumed too, so the button keeps receiving the rest of the
            // gesture.
            return true;
        });
        root.addView(button);
        touchButtons.add(button);
        touchKeys.add(key);
        return button;
    }

    /**
     * Moves a button by the finger's travel in raw screen coordinates, which stay steady while the
     * view moves under the finger. The pad array is edited in place, so padLayout already holds
     * the new position when the gesture ends and is saved.
     */
    private boolean handleEditTouch(PadButtonView button, String key, MotionEvent event) {
        int[] pad = padLayout.get(key);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                selectedKey = key;
                refreshPadColors();
                dragStartX = event.getRawX();
                dragStartY = event.getRawY();
                // Without a layout entry the control can be selected but not dragged.
                if (pad != null) {
                    dragStartLeft = pad[0];
                    dragStartTop = pad[1];
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                if (pad == null) return true;
                // Example: pressed at raw (500, 300) with the button at (440, 260), a move to
                // (530, 280) places it at (470, 240).
                pad[0] = dragStartLeft + Math.round(event.getRawX() - dragStartX);
                pad[1] = dragStartTop + Math.round(event.getRawY() - dragStartY);
                applyPad(button, key, pad);
                return true;
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                refreshPadColors();
                savePadLayout(false);
                return true;
            }
        }
        return true;
    }

    /**
     * 1280 / 720, about 1.778.
     */
    private static final float GAME_ASPECT = (float)GAME_W / GAME_H;

    /**
     * Fits the game view inside the screen, centred and keeping its aspect. On 2400x1080 the
     * screen ratio 2.22 is wider, so height fills: 1080 high, round(1080 × 1.778) = 1920 wide,
     * left margin (2400 − 1920) / 2 = 240, top margin 0.
     */
    private void layoutGameView(int w, int h) {
        if (surfaceView == null || w <= 0 || h <= 0) return;
        float screenAspect = (float)w / h;
        int gameW, gameH;
        if (screenAspect > GAME_ASPECT) {
            gameH = h;
            gameW = Math.round(gameH * GAME_ASPECT);
        } else {
            // A taller or equal screen fills the width and puts bars above and below: 1080x1920
            // gives 1080x608 at top margin 656.
            gameW = w;
            gameH = Math.round(gameW / GAME_ASPECT);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
        lp.width = gameW;
        lp.height = gameH;
        lp.leftMargin = (w - gameW) / 2;
        lp.topMargin = (h - gameH) / 2;
        surfaceView.setLayoutParams(lp);
    }

    /**
     * All sizes are dp converted to pixels. At density 2: pad 40, gap 16, big 144, small 100,
     * stick 360, trigger 200, and shoulder height round(200 × 16 / 31) = 103.
     */
    private void layoutTouchControls(int w, int h) {
        // Fills in default positions for controls without a saved layout,
        // then re-places every control against the current dimensions.
        if (w <= 0 || h <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(20f * density);
        int gap = Math.round(8f * density);
        int big = Math.round(72f * density);
        int small = Math.round(50f * density);
        int stickSize = Math.round(180f * density);
        int triggerSize = small * 2;   // chunky trigger chip
        // ZL/ZR chip height; L and R sit just below them.
        int shoulderLH = Math.round(triggerSize * 16f / 31f);

        // The face-button diamond's centre sits one step in from the bottom-right corner, where a
        // step is one button plus a gap. At density 2 on 2400x1080 the step is 160, half a button
        // is 72, and the centre is (2128, 808).
        int btnStep = big + gap;
        int btnHalf = big / 2;
        int bcx = w - pad - btnHalf - btnStep;
        int bcy = h - pad - btnHalf - btnStep;

        // Defaults: stick bottom-left, face buttons as a diamond bottom-right.
        if (!padLayout.containsKey("left_stick")) {
            int lsX = pad;
            int lsY = h - pad - stickSize;
            putPad("left_stick", lsX, lsY, stickSize);
        }
        if (!padLayout.containsKey("a")) {
            // A sits one step right of centre, so its right edge lands at w − pad: 2216 + 144 =
            // 2360 in the example.
            int ax = bcx + btnStep - btnHalf;
            int ay = bcy - btnHalf;
            putPad("a", ax, ay, big);
        }
        if (!padLayout.containsKey("b")) {
            // B sits one step below centre, so its bottom edge lands at h − pad (896 + 144 = 1040
            // in the example); X and Y mirror A and B above and to the left.
            int bbx = bcx - btnHalf;
            int bby = bcy + btnStep - btnHalf;
            putPad("b", bbx, bby, big);
        }
        if (!padLayout.containsKey("x")) {
            int bxx = bcx - btnHalf;
            int bxy = bcy - btnStep - btnHalf;
            putPad("x", bxx, bxy, big);
        }
        if (!padLayout.containsKey("y")) {
            int byx = bcx - btnStep - btnHalf;
            int byy = bcy - btnHalf;
            putPad("y", byx, byy, big);
        }

        // Triggers go in the top corners: ZL and ZR first, then L and R one shoulder height plus a
        // gap below. Their stored size is the width, and applyPad derives the drawn height.
        if (!padLayout.containsKey("zl")) {
            int zlx = pad, zly = pad;
            putPad("zl", zlx, zly, triggerSize);
        }
        if (!padLayout.containsKey("l")) {
            int lx = pad, ly = pad + shoulderLH + gap;
            putPad("l", lx, ly, triggerSize);
        }
        if (!padLayout.containsKey("zr")) {
            int zrx = w - triggerSize - pad, zry = pad;
            putPad("zr", zrx, zry, triggerSize);
        }
        if (!padLayout.containsKey("r")) {
            int rx = w - triggerSize - pad, ry = pad + shoulderLH + gap;
            putPad("r", rx, ry, triggerSize);
        }

        if (!padLayout.containsKey("minus")) {
            // Trigger size is twice small, so the +/- pair (two small buttons plus a gap) is
            // exactly trigger + gap wide and this x centres it. At 2400 px wide, minus is at 1092
            // and plus at 1208, spanning 1092 to 1308 around 1200.
            int my = h - small - pad;
            // The +/- pair sits near the bottom centre with a fixed gap.
            int mx = (w - triggerSize - gap) / 2;
            putPad("minus", mx, my, small);
        }
        if (!padLayout.containsKey("plus")) {
            int py = h - small - pad;
            int mx = (w - triggerSize - gap) / 2;
            int px = mx + small + gap;
            putPad("plus", px, py, small);
        }

        // Re-place all views against the current pad map.
        placeStick(leftStick, "left_stick");
        // Every button is re-placed, saved or default. Saved positions are absolute pixels and are
        // reapplied unchanged after a resize; only defaults depend on the new size.
        for (int i = 0; i < touchButtons.size(); i++) {
            int[] v = padLayout.get(touchKeys.get(i));
            if (v != null) applyPad(touchButtons.get(i), touchKeys.get(i), v);
        }

        // Top chrome row: EDIT (centered) + SHOW PAD (top-left).
        int editW = dp(56), editH = dp(34);
        // x = w/2 − 28 dp with a width of 56 dp centres EDIT horizontally.
        place(btnEdit, w / 2 - dp(28), pad, editW, editH);
        int chipW = dp(112), chipH = dp(34);
        place(btnShowPad, pad, pad, chipW, chipH);

        // EDIT bar sits just below the chrome row.
        FrameLayout.LayoutParams ebLp = (FrameLayout.LayoutParams)editBar.getLayoutParams();
        ebLp.topMargin = pad + editH + gap;
        editBar.setLayoutParams(ebLp);
    }

    /**
     * Applies a stick entry as a square view of the stored size, plus its opacity; with no entry
     * the view is left as it is.
     */
    private void placeStick(StickView v, String key) {
        int[] s = padLayout.get(key);
        if (s == null) return;
        place(v, s[0], s[1], s[2], s[2]);
        v.setAlphaValue(s[3]);
    }

    private void putPad(String key, int x, int y, int size) {
        // New entries start at DEFAULT_ALPHA. Entries are only created when missing, so saved and
        // edited ones survive relayouts.
        padLayout.put(key, new int[]{ x, y, size, DEFAULT_ALPHA });
    }

    /**
     * Opacity on the 0 to 255 scale used by Paint.setAlpha.
     */
    private static final int DEFAULT_ALPHA = 200;

    // Layout schema version; saved layouts with another version are ignored
    // on load.
    private static final int PAD_LAYOUT_VERSION = 7;

    /**
     * Places a button at its stored left and top, with the stored size as its width. Shoulder
     * buttons get a height scaled from that width, with a 24 dp floor: at density 2 a 200 px ZL is
     * round(200 × 16 / 31) = 103 high, while L is round(200 × 9 / 38) = 47, raised to 48.
     */
    private void applyPad(PadButtonView button, String key, int[] pad) {
        int size = pad[2];
        if (isShoulder(key)) {
            size = Math.max(dp(24),
                Math.round(pad[2] * (("zl".equals(key) || "zr".equals(key))
                    ? 16f / 31f : 9f / 38f)));
        }
        place(button, pad[0], pad[1], pad[2], size);
        button.setAlphaValue(pad[3]);
    }

    /**
     * Writes position and size into the view's FrameLayout margins and dimensions; a null view is
     * ignored.
     */
    private void place(View v, int x, int y, int w, int h) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)v.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
    }

    /**
     * Switches EDIT mode, clears the selection, and updates the edit bar, the EDIT label and the
     * highlights; leaving EDIT mode saves the layout.
     */
    private void setEditMode(boolean enabled) {
        if (controlsHidden) enabled = false;   // can't edit what isn't there
        boolean wasEditing = editMode;
        editMode = enabled;
        selectedKey = null;
        editBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnEdit.setText(enabled ? "DONE" : "EDIT");
        btnEdit.setBackgroundColor(enabled ? 0xCC8A6D1F : 0x66000000);
        refreshPadColors();
        // Persist on leaving EDIT mode so DONE doesn't also need SAVE.
        if (wasEditing && !enabled) savePadLayout(false);
        Toast.makeText(this,
            enabled ? "Drag a control, then use SIZE and ALPHA" : "Touch layout active",
            Toast.LENGTH_SHORT).show();
    }

    private boolean controlsHidden = false;   // floating-controls visibility

    // Hides or shows the touch controls; while hidden only SHOW PAD remains.
    private void setControlsHidden(boolean hide) {
        // Hiding while editing first saves and leaves EDIT mode, so no edit session stays open
        // while the controls are gone.
        if (hide && editMode) {
            savePadLayout(false);
            editMode = false;
            selectedKey = null;
            editBar.setVisibility(View.GONE);
        }
        controlsHidden = hide;
        int vis = hide ? View.GONE : View.VISIBLE;
        if (leftStick != null) leftStick.setVisibility(vis);
        for (PadButtonView b : touchButtons) b.setVisibility(vis);
        if (btnEdit != null) btnEdit.setVisibility(vis);
        if (btnShowPad != null) btnShowPad.setVisibility(hide ? View.VISIBLE : View.GONE);
        // When showing, the edit bar follows editMode, which the hide path has already cleared.
        if (!hide) {
            editBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
            refreshPadColors();
            Toast.makeText(this, "Touch controls shown", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Touch controls hidden - tap SHOW PAD to restore",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reapplies each button's opacity and highlights only the selected control, and only in EDIT
     * mode.
     */
    private void refreshPadColors() {
        for (int i = 0; i < touchButtons.size(); i++) {
            PadButtonView button = touchButtons.get(i);
            int[] pad = padLayout.get(touchKeys.get(i));
            if (pad == null) continue;
            button.setAlphaValue(pad[3]);
            button.setSelectedInEditor(editMode && touchKeys.get(i).equals(selectedKey));
        }
        if (leftStick != null) leftStick.setSelectedInEditor(editMode && "left_stick".equals(selectedKey));
    }

    /**
     * mode 0 changes size; any other mode changes opacity. At density 2, SIZE+ on a 144 px button
     * gives 144 + 12 = 156, kept between 72 (36 dp) and 320 (160 dp, or 600 for keys ending in
     * stick). Opacity is clamped to 24 to 255, so 200 + 16 = 216, and 250 + 16 stops at 255.
     */
    private void adjustSelected(int mode, int delta) {
        if (selectedKey == null) {
            Toast.makeText(this, "Tap a control first", Toast.LENGTH_SHORT).show();
            return;
        }
        int[] pad = padLayout.get(selectedKey);
        if (pad == null) return;
        if (mode == 0) {
            int maxSize = dp(selectedKey.endsWith("stick") ? 300 : 160);
            pad[2] = Math.max(dp(36), Math.min(maxSize, pad[2] + dp(delta)));
        } else {
            pad[3] = Math.max(24, Math.min(255, pad[3] + delta));
        }
        // The stick is a StickView and isn't in touchButtons, so it is placed separately.
        if ("left_stick".equals(selectedKey)) {
            placeStick(leftStick, selectedKey);
        } else {
            PadButtonView button = buttonFor(selectedKey);
            if (button != null) applyPad(button, selectedKey, pad);
        }
        refreshPadColors();
        // Every step is saved at once, without a toast.
        savePadLayout(false);
    }

    /**
     * Finds the view for a key through the parallel lists; returns null for an unregistered key.
     */
    private PadButtonView buttonFor(String key) {
        int index = touchKeys.indexOf(key);
        return index >= 0 ? touchButtons.get(index) : null;
    }

    // Factory reset: drops the saved layout + the in-memory map and reruns the
    // default positioning.
    private void resetPadLayout() {
        // Clearing the map makes layoutTouchControls treat every control as missing and rebuild
        // defaults for the last known size.
        padLayout.clear();
        selectedKey = null;
        // Only the saved flag is removed. The per-control values stay in preferences, but
        // loadPadLayout ignores them without the flag, and the next save overwrites them.
        getSharedPreferences("tkiw_port", MODE_PRIVATE).edit()
            .remove("pad_layout_saved").apply();
        layoutTouchControls(lastW, lastH);
        Toast.makeText(this, "Layout reset", Toast.LENGTH_SHORT).show();
    }

    private void savePadLayout() { savePadLayout(true); }

    /**
     * Writes every entry as density-independent values (pixels divided by density) plus the saved
     * flag and schema version; a 144 px button at density 2 is stored as size 72.0. commit writes
     * synchronously, so the values are stored before the caller continues, for instance in
     * onPause.
     */
    private void savePadLayout(boolean toast) {
        SharedPreferences prefs = getSharedPreferences("tkiw_port", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        float d = getResources().getDisplayMetrics().density;
        for (String key : padLayout.keySet()) {
            int[] pad = padLayout.get(key);
            editor.putFloat("pad_" + key + "_x", pad[0] / d);
            editor.putFloat("pad_" + key + "_y", pad[1] / d);
            editor.putFloat("pad_" + key + "_size", pad[2] / d);
            editor.putInt("pad_" + key + "_alpha", pad[3]);
        }
        editor.putBoolean("pad_layout_saved", true)
              .putInt("pad_layout_version", PAD_LAYOUT_VERSION)
              .commit();
        Log.i(TAG, "saved pad layout (" + padLayout.size() + " controls)");
        if (toast) Toast.makeText(this, "Layout saved", Toast.LENGTH_SHORT).show();
    }

    // Apply any saved per-control layout overrides before the first layout
    // pass. Stored in device-independent pixels so a layout edited on one
    // phone re-maps onto another with a different density. Controls without
    // a saved entry get default positions in layoutTouchControls.
    private void loadPadLayout(SharedPreferences prefs) {
        // Nothing is loaded unless a save exists and its version matches; otherwise every control
        // takes its default.
        if (!prefs.getBoolean("pad_layout_saved", false)) return;
        int savedVer = prefs.getInt("pad_layout_version", 0);
        if (savedVer != PAD_LAYOUT_VERSION) {
            Log.i(TAG, "ignoring old pad layout version " + savedVer);
            return;
        }
        float d = getResources().getDisplayMetrics().density;
        final String[] keys = {
            "left_stick", "a", "b", "x", "y",
            "l", "r", "zl", "zr", "plus", "minus",
        };
        for (String key : keys) {
            // A saved x below zero reads the same as no entry, so that control takes its default.
            float x = prefs.getFloat("pad_" + key + "_x", -1f);
            if (x < 0) continue;   // not present — control keeps default
            int[] pad = new int[4];
            float y = prefs.getFloat("pad_" + key + "_y", 0f);
            // A missing y falls back to 0 and a missing size to 72 dp.
            float size = prefs.getFloat("pad_" + key + "_size", 72f);
            int alpha = prefs.getInt("pad_" + key + "_alpha", DEFAULT_ALPHA);
            // Example: a stored x of 72.0 becomes 216 px on a density-3 screen.
            pad[0] = Math.round(x * d);
            pad[1] = Math.round(y * d);
            pad[2] = Math.round(size * d);
            pad[3] = alpha;
            padLayout.put(key, pad);
        }
        Log.i(TAG, "loaded pad layout (" + padLayout.size() + " controls)");
    }

    // ---------- Keyboard ----------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a cutscene plays, any key press only skips it and is consumed, so the game never
        // sees it.
        if (!cutsceneDone) { endCutscene("key"); return true; }
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            nativeSetButton(mask, true);
            return true;
        }
        // Unmapped keys, such as Back, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releases aren't blocked during cutscenes, so a button held before a cutscene still gets
        // its release.
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            nativeSetButton(mask, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Maps gamepad and d-pad key codes to button masks. 0 means unmapped, which both key handlers
     * pass on to the default handling.
     */
    private static long maskForKey(int keyCode) {
        return switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A -> BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_B -> BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_X -> BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_Y -> BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_L1 -> BUTTON_L;
            case KeyEvent.KEYCODE_BUTTON_R1 -> BUTTON_R;
            case KeyEvent.KEYCODE_BUTTON_L2 -> BUTTON_ZL;
            case KeyEvent.KEYCODE_BUTTON_R2 -> BUTTON_ZR;
            case KeyEvent.KEYCODE_BUTTON_START -> BUTTON_PLUS;
            case KeyEvent.KEYCODE_BUTTON_SELECT -> BUTTON_MINUS;
            case KeyEvent.KEYCODE_DPAD_LEFT -> BUTTON_DLEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> BUTTON_DRIGHT;
            case KeyEvent.KEYCODE_DPAD_UP -> BUTTON_DUP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> BUTTON_DDOWN;
            default -> 0L;
        };
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick move events are taken: the left stick from X/Y and the right from Z/RZ,
        // with the Y axes negated so that up is positive for native code.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            && event.getAction() == MotionEvent.ACTION_MOVE) {
            nativeSetStick(0, deadzone(event.getAxisValue(MotionEvent.AXIS_X)),
                -deadzone(event.getAxisValue(MotionEvent.AXIS_Y)));
            nativeSetStick(1, deadzone(event.getAxisValue(MotionEvent.AXIS_Z)),
                -deadzone(event.getAxisValue(MotionEvent.AXIS_RZ)));
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Thresholds of ±0.5 turn the hat axes into d-pad bits; hatX −1 with hatY 0 sets only
            // DLEFT.
            long dpad = 0;
            if (hatX < -0.5f) dpad |= BUTTON_DLEFT;
            if (hatX > 0.5f) dpad |= BUTTON_DRIGHT;
            if (hatY < -0.5f) dpad |= BUTTON_DUP;
            if (hatY > 0.5f) dpad |= BUTTON_DDOWN;
            // All four directions are released first and the current ones pressed again, so a
            // direction no longer held is released even while another stays down.
            nativeSetButton(BUTTON_DLEFT | BUTTON_DRIGHT | BUTTON_DUP | BUTTON_DDOWN, false);
            if (dpad != 0) nativeSetButton(dpad, true);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    private static float deadzone(float value) {
        // Values under 0.18 in magnitude become 0. Larger values pass through unchanged rather
        // than rescaled, so 0.25 stays 0.25.
        return Math.abs(value) < 0.18f ? 0f : value;
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop audio callbacks, pause native code, end any cutscene so a blocked
        // native thread is released, then withdraw the surface.
        if (audioManager != null && audioDeviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            audioDeviceCallback = null;
        }
        nativeSetPaused(true);
        endCutscene("destroy");
        nativeSetSurface(null);
        super.onDestroy();
    }

    /**
     * Native methods implemented in the loaded libraries; the input methods are called on the main
     * thread for each input change.
     */
    private static native void nativeSetActivity(MainActivity activity);

    /**
     * Receives the module path, the extracted data folder and the save folder; it is called once,
     * from maybeStart's worker thread.
     */
    private static native boolean nativeStart(String modulePath, String romfs, String saveDir);

    private static native boolean nativeIsRunning();

    /**
     * Receives the game surface, or null when the surface is destroyed or the activity ends.
     */
    private static native void nativeSetSurface(Surface surface);

    private static native void nativeSetButton(long mask, boolean pressed);

    /**
     * Stick 0 is the left stick and 1 the right; x and y fall in −1 to 1, with up positive.
     */
    private static native void nativeSetStick(int stick, float x, float y);

    private static native void nativeSetTouch(int slot, float x, float y, boolean pressed);

    /**
     * Set to paused in onPause and onDestroy, and to running on every onResume.
     */
    private static native void nativeSetPaused(boolean paused);

    private static native void nativeAudioDeviceChanged();

    // ---------- Views ----------

    // Self-drawing analog stick: base art plus a thumb that follows the
    // finger. In EDIT mode a drag moves the whole control instead; in play
    // mode touches drive the native stick input.
    private class StickView extends View {
        /**
         * 0 selects the left stick; both the native stick index and the padLayout key are derived
         * from it.
         */
        private final int index;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint artPaint = new Paint();
        private final Bitmap baseBitmap;
        private final Bitmap thumbBitmap;
        private final RectF dst = new RectF();
        private final float density;
        /**
         * Thumb offset from the view centre in pixels, limited to maxTravel.
         */
        private float knobX;
        private float knobY;
        private int alphaValue = DEFAULT_ALPHA;
        private boolean selectedInEditor;
        private boolean dragging;
        /**
         * The stick's own drag origin for EDIT-mode moves, separate from the activity's button
         * drag fields.
         */
        private float dragStartX;
        private float dragStartY;
        private int dragStartLeft;
        private int dragStartTop;

        StickView(Context context, int index) {
            super(context);
            this.index = index;
            this.density = getResources().getDisplayMetrics().density;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;   // keep exact pixel data; View scales via Canvas
            baseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stick_base, opts);
            thumbBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stick_thumb, opts);
            // No filtering or antialiasing, so the pixel art stays sharp when scaled.
            artPaint.setFilterBitmap(false);
            artPaint.setAntiAlias(false);
            setFocusable(false);
        }

        void setAlphaValue(int alpha) {
            this.alphaValue = alpha;
            invalidate();
        }

        void setSelectedInEditor(boolean selected) {
            this.selectedInEditor = selected;
            invalidate();
        }

        private float baseSize() {
            // 98% of the smaller side keeps the base inside the view bounds.
            return Math.min(getWidth(), getHeight()) * 0.98f;
        }

        /**
         * The thumb width comes from the ratio of the two bitmap widths, keeping the art's
         * proportions. Without both bitmaps it is 34% of the base.
         */
        private float thumbWidth(float baseSize) {
            // Keep the thumb's size relative to the base art.
            return (baseBitmap != null && thumbBitmap != null && baseBitmap.getWidth() > 0)
                ? baseSize * thumbBitmap.getWidth() / baseBitmap.getWidth()
                : baseSize * 0.34f;
        }

        /**
         * With the fallback thumb, a 360 px view gives a base of 352.8, a thumb of 119.95 and
         * travel of (352.8 − 119.95) / 2 ≈ 116.4 px. The floor of 1 keeps update from dividing by
         * zero in a tiny view.
         */
        private float maxTravel() {
            float baseSize = baseSize();
            // Half the room left for the thumb inside the base.
            return Math.max(1f, (baseSize - thumbWidth(baseSize)) * 0.5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float cx = w * 0.5f, cy = h * 0.5f;
            float r = baseSize();
            float alphaF = alphaValue / 255f;

            if (baseBitmap != null) {
                float half = r * 0.5f;
                dst.set(cx - half, cy - half, cx - half + r, cy - half + r);
                artPaint.setAlpha(Math.round(alphaF * 255f));
                canvas.drawBitmap(baseBitmap, null, dst, artPaint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // The fallback circle's alpha is a third of the control's, and at least 24.
                paint.setColor(Color.argb(Math.max(24, alphaValue / 3), 0, 0, 0));
                canvas.drawCircle(cx, cy, r * 0.5f, paint);   // fallback for missing asset
            }

            float thumbW = thumbWidth(r);
            // Thumb height scales by the same factor as its width, keeping the thumb art's
            // proportions.
            float thumbH = (thumbBitmap != null && baseBitmap != null && baseBitmap.getWidth() > 0)
                ? thumbBitmap.getHeight() * r / baseBitmap.getWidth()
                : thumbW;
            float thumbX = cx + knobX - thumbW * 0.5f;
            float thumbY = cy + knobY - thumbH * 0.5f;
            if (thumbBitmap != null) {
                dst.set(thumbX, thumbY, thumbX + thumbW, thumbY + thumbH);
                artPaint.setAlpha(Math.round(alphaF * 255f));
                canvas.drawBitmap(thumbBitmap, null, dst, artPaint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(Math.min(255, alphaValue + 80), 255, 255, 255));
                canvas.drawCircle(cx + knobX, cy + knobY, thumbW * 0.5f, paint);
            }

            // A gold ring 2 dp outside the base marks the control selected in EDIT mode.
            if (selectedInEditor) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f * density);
                paint.setColor(Color.rgb(0xD6, 0xB2, 0x40));
                canvas.drawCircle(cx, cy, r * 0.5f + dp(2), paint);
            }
        }

        /**
         * Clamps the finger offset to a circle of radius maxDist, keeping its direction, then
         * sends it normalised with y negated. With maxDist 116.4 and a finger 200 px right of
         * centre, the offset becomes (116.4, 0) and native code gets (1, 0).
         */
        private void update(MotionEvent event, float cx, float cy, float maxDist) {
            float dx = event.getX() - cx;
            float dy = event.getY() - cy;
            float dist = (float)Math.hypot(dx, dy);
            if (dist > maxDist) {
                dx = dx / dist * maxDist;
                dy = dy / dist * maxDist;
            }
            knobX = dx;
            knobY = dy;
            invalidate();

            nativeSetStick(index, knobX / maxDist, -knobY / maxDist);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float maxDist = maxTravel();
            String key = index == 0 ? "left_stick" : "right_stick";

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    // In EDIT mode a touch selects the whole control and starts moving it, taking
                    // the drag start from the view's current margins.
                    if (editMode) {
                        selectedKey = key;
                        refreshPadColors();
                        dragStartX = event.getRawX();
                        dragStartY = event.getRawY();
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
                        dragStartLeft = lp.leftMargin;
                        dragStartTop = lp.topMargin;
                        dragging = true;
                        return true;
                    }
                    // In play mode the first touch already deflects the stick by its offset from
                    // the view centre, not from where the finger landed.
                    dragging = true;
                    update(event, cx, cy, maxDist);
                    return true;
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Moves are refused unless a DOWN on this view started the gesture.
                    if (!dragging) return false;
                    if (editMode) {
                        int[] pad = padLayout.get(key);
                        if (pad != null) {
                            pad[0] = dragStartLeft + Math.round(event.getRawX() - dragStartX);
                            pad[1] = dragStartTop + Math.round(event.getRawY() - dragStartY);
                            // Placed directly, using the stored size for both sides.
                            place(this, pad[0], pad[1], pad[2], pad[2]);
                        }
                    } else {
                        update(event, cx, cy, maxDist);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!dragging) return false;
                    dragging = false;
                    if (editMode) {
                        // Saving on release persists the moved position.
                        savePadLayout(false);
                    } else {
                        // Release recentres the thumb and sends a neutral stick to native code.
                        knobX = 0f;
                        knobY = 0f;
                        invalidate();
                        nativeSetStick(index, 0f, 0f);
                    }
                    return true;
                }
            }
            return super.onTouchEvent(event);
        }
    }

    // Self-drawing button. Draws its art (and pressed art, if any) scaled
    // into the view; without art it draws a rounded pill with its label.
    private class PadButtonView extends View {
        /**
         * padLayout key; onDraw also uses it to decide trigger behaviour.
         */
        private final String key;
        private final String label;
        private final Bitmap normal;
        private final Bitmap pressedArt;
        private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint artPaint = new Paint();
        private final RectF dst = new RectF();
        private boolean down;
        private int alphaValue = DEFAULT_ALPHA;
        private boolean selectedInEditor;

        PadButtonView(Context context, String key, String label, int res, int pressedRes) {
            super(context);
            this.key = key;
            this.label = label;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;   // native res, View scales via Canvas
            // 0 = no art file for that state.
            normal = res != 0
                ? BitmapFactory.decodeResource(context.getResources(), res, opts)
                : null;
            pressedArt = pressedRes != 0
                ? BitmapFactory.decodeResource(context.getResources(), pressedRes, opts)
                : null;
            artPaint.setFilterBitmap(false);   // no bilinear smear on pixel-art
            artPaint.setAntiAlias(false);
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            setFocusable(false);
            setSoundEffectsEnabled(false);
        }

        /**
         * Redraws only when the state actually changes.
         */
        void setDown(boolean value) {
            if (down == value) return;
            down = value;
            invalidate();
        }

        void setAlphaValue(int alpha) {
            this.alphaValue = alpha;
            invalidate();
        }

        void setSelectedInEditor(boolean selected) {
            this.selectedInEditor = selected;
            invalidate();
        }

        /**
         * Same four keys as isShoulder.
         */
        private boolean isTrigger() {
            return "l".equals(key) || "r".equals(key) ||
                "zl".equals(key) || "zr".equals(key);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float alphaF = alphaValue / 255f;

            Bitmap bmp = normal;
            if (bmp != null) {
                if (down && pressedArt != null) bmp = pressedArt;
                // The fit-inside scale keeps the art's proportions. 64x32 art in a 200x103 view
                // scales by min(3.125, 3.22) = 3.125 to 200x100, centred with 1.5 px above and
                // below.
                float scale = Math.min((float)w / bmp.getWidth(), (float)h / bmp.getHeight());
                float dw = bmp.getWidth() * scale;
                float dh = bmp.getHeight() * scale;
                float ox = (w - dw) * 0.5f;
                float oy = (h - dh) * 0.5f;
                // Held shoulder buttons draw shifted down by 16% of the view height.
                if (down && isTrigger()) {
                    oy += h * 0.16f;
                }
                dst.set(ox, oy, ox + dw, oy + dh);
                artPaint.setAlpha(Math.round(alphaF * 255f));
                canvas.drawBitmap(bmp, null, dst, artPaint);
            } else {
                // Pill fallback for buttons without art.
                shapePaint.setStyle(Paint.Style.FILL);
                // Pill opacity follows the control's alpha, up to 150 of 255.
                shapePaint.setColor(Color.argb(Math.round(150f * alphaF), 12, 12, 12));
                float rr = Math.min(w, h) * 0.20f;
                canvas.drawRoundRect(0, 0, w, h, rr, rr, shapePaint);

                labelPaint.setTextSize(h * 0.52f);
                labelPaint.setColor(Color.WHITE);
                // The label stays at least 65% opaque even on a faint control.
                labelPaint.setAlpha(Math.round(Math.max(0.65f, alphaF) * 255f));
                Paint.FontMetrics fm = labelPaint.getFontMetrics();
                float tx = w * 0.5f;
                // Subtracting half of ascent plus descent puts the text's vertical middle on the
                // view centre.
                float ty = h * 0.5f - (fm.ascent + fm.descent) * 0.5f;
                canvas.drawText(label, tx, ty, labelPaint);
            }

            // A gold outline inset 1 dp marks the control selected in EDIT mode.
            if (selectedInEditor) {
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setStrokeWidth(dp(3));
                shapePaint.setColor(0xFFD6B240);
                float pad = dp(6);
                canvas.drawRoundRect(dp(1), dp(1), w - dp(1), h - dp(1), pad, pad, shapePaint);
            }
        }

    }

    // Splash screen: cover-scaled background, "PORT MADE BY", a tappable
    // Telegram logo with a pulsing glow, the porter's handle, and a status
    // line updated by the extraction thread.
    private class SplashView extends View {
        private final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF teleRect = new RectF();
        private final RectF dst = new RectF();
        private Bitmap bg;
        private Bitmap tele, teleDown;
        private String status = "";
        private boolean telePressed;
        /**
         * Start time for every splash animation, taken when the view is constructed.
         */
        private final long t0 = SystemClock.uptimeMillis();

        SplashView(Context ctx) {
            super(ctx);
            txt.setTypeface(pixelFont());
            txt.setTextAlign(Paint.Align.CENTER);
            txt.setSubpixelText(false);
            bg = BitmapFactory.decodeResource(getResources(), R.drawable.splash_bg);
            tele = BitmapFactory.decodeResource(getResources(), R.drawable.tele);
            teleDown = BitmapFactory.decodeResource(getResources(), R.drawable.tele_pressed);
            setClickable(true);
        }

        /**
         * Called on the main thread, through updateSplashStatus or prepareGameData.
         */
        void setStatus(String text) { status = text; invalidate(); }

        // Called once the fade-out finishes so the splash stops holding its
        // bitmaps for the Activity lifetime.
        void releaseBitmaps() {
            // Recycled bitmaps are skipped and the fields nulled; onDraw and drawTelegram check
            // for null or recycled bitmaps before drawing.
            Bitmap[] all = {bg, tele, teleDown};
            for (Bitmap b : all) {
                if (b == null || b.isRecycled()) continue;
                b.recycle();
            }
            bg = tele = teleDown = null;
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;

            // Zoom progress over SPLASH_MILLIS. The cover scale eases from 1.035 down to 1.0, so
            // the background slowly settles to a plain cover fit.
            float loadT = Math.min(1f,
                (SystemClock.uptimeMillis() - t0) / (float)SPLASH_MILLIS);
            float coverScale = 1.035f - 0.035f * ease(loadT);

            p.setFilterBitmap(true);
            if (bg != null && !bg.isRecycled()) {
                // Cover fit: the larger ratio fills the screen and crops the other axis. A
                // 1920x1080 background on 2400x1080 scales by 1.25 to 2400x1350, cropping 135 px
                // top and bottom before the zoom factor.
                float s = Math.max(w / bg.getWidth(),
                    h / bg.getHeight()) * coverScale;
                float dw = bg.getWidth() * s, dh = bg.getHeight() * s;
                dst.set((w - dw) * 0.5f, (h - dh) * 0.5f,
                    (w + dw) * 0.5f, (h + dh) * 0.5f);
                c.drawBitmap(bg, null, dst, p);
            } else {
                c.drawColor(Color.BLACK);
            }

            // A dark translucent layer over the background gives the text contrast.
            c.drawColor(0x4D000000);

            long now = SystemClock.uptimeMillis();
            float[] fadeIn = new float[3];
            boolean animating = false;
            for (int i = 0; i < 3; i++) {
                // Each of the three elements fades in over 520 ms after its own delay. At 300 ms
                // in, the title is at 0.5, the logo about 0.08 and the handle 0.
                float t = (now - t0 - DELAYS[i]) / ANIM_MS;
                fadeIn[i] = t < 0 ? 0 : (t > 1 ? 1 : t);
                if (fadeIn[i] < 1) animating = true;
            }
            // Redraws every frame until the fades and the zoom finish; after that the view only
            // redraws when invalidated by status or touch changes.
            if (animating || loadT < 1f) postInvalidateOnAnimation();

            float titleSize = h * 0.041f;
            float handleSize = h * 0.052f;
            float logoLogical = h * 0.115f;
            // The logo side is snapped to a multiple of 64 px, at least 64: at h = 1080, 124.2 /
            // 64 ≈ 1.94 rounds to 2, giving 128.
            float logoPx = Math.max(1, Math.round(logoLogical / 64f)) * 64f;

            txt.setTextSize(titleSize);
            Paint.FontMetrics fm = txt.getFontMetrics();
            float titleH = fm.descent - fm.ascent;
            txt.setTextSize(handleSize);
            Paint.FontMetrics fm2 = txt.getFontMetrics();
            float handleH = fm2.descent - fm2.ascent;

            float gap1 = h * 0.036f;
            float gap2 = h * 0.030f;
            // Title, logo and handle are stacked as one block centred at 45% of the height.
            float total = titleH + gap1 + logoPx + gap2 + handleH;

            float centerY = h * 0.45f;
            float startY = centerY - total * 0.5f;

            float cx = w * 0.5f;

            drawLabel(c, "PORT MADE BY", cx, startY + titleH * 0.5f,
                titleSize, 0xFFE4DCCD, fadeIn[0]);

            float logoCy = startY + titleH + gap1 + logoPx * 0.5f;
            drawGlow(c, cx, logoCy, logoPx, fadeIn[1], now);
            drawTelegram(c, cx, logoCy, logoPx, fadeIn[1]);
            // The touch hit box matches the logo's layout box and is refreshed on each draw;
            // before the first draw it is empty, so no tap can open the link.
            teleRect.set(cx - logoPx * 0.5f, logoCy - logoPx * 0.5f,
                cx + logoPx * 0.5f, logoCy + logoPx * 0.5f);

            float handleCy = startY + titleH + gap1 + logoPx + gap2 + handleH * 0.5f;
            drawLabel(c, "example_porter", cx, handleCy, handleSize, 0xFFFFFFFF, fadeIn[2]);

            // Status line near the bottom, drawn only when non-empty; prepareGameData clears it
            // when extraction ends.
            if (!status.isEmpty()) {
                txt.setStyle(Paint.Style.FILL);
                txt.setTextSize(h * 0.024f);
                txt.setColor(0xFFD6CDBB);
                txt.setAlpha(220);
                c.drawText(status, cx, h - h * 0.045f, txt);
            }
        }

        private void drawLabel(Canvas c, String text, float cx, float cy,
                               float size, int color, float t) {
            // Nothing is drawn before the element's fade starts.
            if (t <= 0) return;
            t = ease(t);
            txt.setTextSize(size);
            txt.setStyle(Paint.Style.FILL);
            txt.setColor(color);
            txt.setAlpha(Math.round(255 * t));
            // The shadow is set for each call and cleared at the end, because txt is shared with
            // the status line drawn afterwards.
            txt.setShadowLayer(size * 0.11f, 0f, size * 0.045f, 0xCC000000);
            Paint.FontMetrics fm = txt.getFontMetrics();
            // Baseline offset that puts the text's vertical middle on cy.
            float baseline = -(fm.ascent + fm.descent) * 0.5f;
            // As t eases to 1, the text grows from 90% to full size and rises from half its size
            // below cy.
            float scale = 0.90f + 0.10f * t;
            int saveCount = c.save();
            c.translate(cx, cy + (1f - t) * size * 0.5f);
            c.scale(scale, scale);
            c.drawText(text, 0f, baseline, txt);
            c.restoreToCount(saveCount);
            txt.clearShadowLayer();
        }

        private static final float ANIM_MS = 520f;
        private final long[] DELAYS = {40L, 260L, 520L};

        /**
         * Cubic ease-out, 1 − (1 − t)³, so ease(0.5) = 0.875; inputs outside 0 to 1 are clamped.
         */
        private float ease(float t) {
            if (t <= 0f) return 0f;
            if (t >= 1f) return 1f;
            float inv = 1f - t;
            return 1f - inv * inv * inv;
        }

        private void drawGlow(Canvas c, float cx, float cy, float size,
                              float t, long now) {
            if (t <= 0) return;
            t = ease(t);
            // The pulse swings between 0 and 1 with a period of about 3 s (2π × 480 ms). It sets
            // the glow radius to 80–90% of the logo size and the alpha to 40–74, scaled by the
            // fade.
            float pulse = (float)Math.sin((now - t0) / 480.0) * 0.5f + 0.5f;
            float gr = size * (0.80f + 0.10f * pulse);
            int ga = Math.round((40 + 34 * pulse) * t);
            if (ga <= 0) return;
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Radial gradient from the computed alpha at the centre to transparent at the rim.
            gp.setShader(new RadialGradient(cx, cy, gr,
                new int[]{(ga << 24) | 0x66CCFF, 0}, new float[]{0f, 1f},
                Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, gr, gp);
        }

        private void drawTelegram(Canvas c, float cx, float cy, float size,
                                  float t) {
            if (t <= 0) return;
            t = ease(t);
            Bitmap bmp = (telePressed && teleDown != null) ? teleDown : tele;
            float scale = 0.90f + 0.10f * t;
            // The pressed logo is drawn 6% smaller.
            if (telePressed) scale *= 0.94f;
            if (bmp == null || bmp.isRecycled()) return;
            // Drawn as a square of side size × scale, sized from the bitmap's width alone.
            float px = size * scale / bmp.getWidth();
            float dw = bmp.getWidth() * px;
            dst.set(cx - dw * 0.5f, cy - dw * 0.5f,
                cx + dw * 0.5f, cy + dw * 0.5f);
            // Filtering is switched off for the logo, then restored for the background on the next
            // frame.
            p.setFilterBitmap(false);
            p.setAlpha(Math.round(255 * t));
            c.drawBitmap(bmp, null, dst, p);
            p.setFilterBitmap(true);
            p.setAlpha(255);
        }

        @SuppressWarnings("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Press tracking like a button: the logo shows pressed while the finger is over it,
            // and the link opens only when a press that started inside also lifts inside.
            boolean inside = teleRect.contains(e.getX(), e.getY());
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN -> {
                    telePressed = inside;
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_MOVE -> {
                    if (telePressed != inside) {
                        telePressed = inside;
                        invalidate();
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP -> {
                    boolean open = telePressed && inside;
                    telePressed = false;
                    invalidate();
                    if (open) openTelegram();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL -> {
                    telePressed = false;
                    invalidate();
                    return true;
                }
            }
            // Every touch is consumed, so nothing beneath the splash reacts while it is shown.
            return true;
        }
    }
}
