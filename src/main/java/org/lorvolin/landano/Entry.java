/*
 * Registers itself as a lifecycle listener at startup; when com.landano.port.MainActivity resumes,
 * it calls s.g on it and schedules a long toast on the main thread. The toast runs once the
 * activity has window focus and shows at most once per process, while pausing the activity cancels
 * a pending attempt.
 */
package org.lorvolin.landano;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while an attempt is scheduled, which keeps two attempts from being queued at
     * once.
     */
    private Runnable pendingToast;
    /**
     * Never reset, so the toast shows at most once.
     */
    private boolean toastShown;

    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public void onActivityResumed(final Activity activity) {
        if (!activity.getClass().getName().equals("com.landano.port.MainActivity")) return;
        // A RuntimeException from s.g is logged and does not block toast scheduling.
        try { s.g(activity); } catch (RuntimeException e) { Log.w("PORTSITE", "Update check unavailable", e); }
        if (toastShown || pendingToast != null) return;
        pendingToast = new Runnable() {
            private int attempts;
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    pendingToast = null;
                    return;
                }
                if (activity.hasWindowFocus()) {
                    Toast.makeText(activity, "PORTSITE.EXAMPLE", Toast.LENGTH_LONG).show();
                    toastShown = true;
                    pendingToast = null;
                    return;
                }
                // Wait for window focus, retrying a limited number of times
                if (++attempts <= 20) {
                    handler.postDelayed(this, 250L);
                    return;
                }
                // Runs at 700 ms, then 20 retries 250 ms apart, so it gives up after about 5.7 s;
                // a later resume can try again.
                pendingToast = null;
            }
        };
        handler.postDelayed(pendingToast, 700L);
    }

    public void onActivityPaused(Activity activity) {
        if (pendingToast != null && activity.getClass().getName().equals("com.landano.port.MainActivity")) {
            handler.removeCallbacks(pendingToast);
            pendingToast = null;
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    public void onActivityStarted(Activity activity) {}
    public void onActivityStopped(Activity activity) {}
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    public void onActivityDestroyed(Activity activity) {}
}
