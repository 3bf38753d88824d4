/*
 * Launches through the package's launcher intent and checks the Entry application class and the
 * order of the root layout's children. The game surface comes first, then the stick and ten pad
 * buttons with an EDIT label, and the splash comes last. It also checks that the bundled font
 * loads.
 */
package com.landano.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.landano.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsMainActivityWithSurfacePadEditAndSplash() {
        // The manifest must name Entry as the application class.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Entry);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create, start and resume only; unlike Launched, no window focus and no
        // surface are given.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getApplication() instanceof Entry);
        // The activity's own root layout is the first child of the content frame.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // Text views are recorded by their text, so the edit button is found by its EDIT
            // label; other views by class name.
            kinds.add(child instanceof TextView ? ((TextView) child).getText().toString()
                : child.getClass().getSimpleName());
        }
        assertEquals(SurfaceView.class.getSimpleName(), kinds.get(0));
        assertEquals("StickView", kinds.get(1));
        assertEquals(10, kinds.stream().filter("PadButtonView"::equals).count());
        assertTrue(kinds.contains("EDIT"));
        // Last child, so it is drawn over everything else until it is removed.
        assertEquals("SplashView", kinds.get(kinds.size() - 1));
        assertNotNull(activity.getResources().getFont(R.font.pressstart2p));
        // This test builds the activity directly, so it must still wait out the data copy thread
        // before the next test.
        Launched.awaitCopyEnd();
    }
}
