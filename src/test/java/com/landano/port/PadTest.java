/*
 * Drives the touch pad and layout editor with touches on the root view and reads the button bits,
 * stick values, layout map and saved preferences. Outside edit mode, buttons press bits and the
 * stick sends normalised positions. In edit mode, touches select and drag controls, and the edit
 * bar changes size and alpha within limits and saves, resets or hides. The layout map holds x, y,
 * size and alpha in pixels; saved values are in dp at density 2 under layout version 7.
 */
package com.landano.port;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landano.stubs.HostStart;
import com.landano.stubs.ShadowMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Touch pad and touch-layout editor on a 1280x720 screen at density 2. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class PadTest {
    /**
     * Default pixel position of the A button on this screen, used to check moves, reloads and
     * resets.
     */
    private static final int A_LEFT = 1096;
    private static final int A_TOP = 376;
    private final Launched app = new Launched().started();

    /**
     * Finds the edit bar button by its label, clicks it the given number of times and then idles
     * the looper; an unknown label fails the test.
     */
    private void press(String label, int times) {
        ViewGroup bar = app.field("editBar");
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView button = (TextView) bar.getChildAt(i);
            if (button.getText().toString().equals(label)) {
                for (int n = 0; n < times; n++) button.performClick();
                HostStart.idle(0);
                return;
            }
        }
        throw new AssertionError(label);
    }

    /**
     * Each entry is {x, y, size, alpha}, the first three in pixels.
     */
    private int[] layoutOf(String key) {
        Map<String, int[]> layout = app.field("padLayout");
        return layout.get(key);
    }

    @Test
    public void buttonsPressAndReleaseTheirBits() {
        View a = app.pad("a");
        app.touch(ACTION_DOWN, Launched.centreX(a), Launched.centreY(a));
        assertEquals(1L, ShadowMainActivity.buttons);
        // Sliding off the button keeps its bit until the finger lifts.
        app.touch(ACTION_MOVE, Launched.centreX(a) + 200, Launched.centreY(a));
        assertEquals(1L, ShadowMainActivity.buttons);
        app.touch(ACTION_UP, Launched.centreX(a) + 200, Launched.centreY(a));
        assertEquals(0L, ShadowMainActivity.buttons);

        View l = app.pad("l");
        app.touch(ACTION_DOWN, Launched.centreX(l), Launched.centreY(l));
        assertEquals(1L << 6, ShadowMainActivity.buttons);
        app.touch(ACTION_UP, Launched.centreX(l), Launched.centreY(l));
        assertEquals(0L, ShadowMainActivity.buttons);
    }

    @Test
    public void stickSendsClampedNormalisedPositionAndRecentres() {
        View stick = app.field("leftStick");
        // Trace: half the stick's maximum travel upward gives y 0.5, with up positive. Three full
        // travels right clamp x to 1 and leave y 0, and lifting recentres the stick exactly to
        // zero.
        float travel = ReflectionHelpers.callInstanceMethod(stick, "maxTravel");
        float x = Launched.centreX(stick), y = Launched.centreY(stick);
        app.touch(ACTION_DOWN, x, y - travel / 2);
        assertArrayEquals(new float[] {0f, 0.5f}, ShadowMainActivity.sticks[0], 1e-4f);
        app.touch(ACTION_MOVE, x + travel * 3, y);
        assertArrayEquals(new float[] {1f, 0f}, ShadowMainActivity.sticks[0], 1e-4f);
        app.touch(ACTION_UP, x + travel * 3, y);
        assertArrayEquals(new float[] {0f, 0f}, ShadowMainActivity.sticks[0], 0f);
    }

    @Test
    public void editorSelectsDragsAndClampsSizeAndAlpha() {
        TextView edit = app.field("btnEdit");
        edit.performClick();
        assertEquals("DONE", edit.getText().toString());
        assertEquals(View.VISIBLE, ((View) app.field("editBar")).getVisibility());
        press("SIZE+", 1);
        assertEquals("Tap a control first", ShadowToast.getTextOfLatestToast());

        View a = app.pad("a");
        // In edit mode a touch selects the control instead of pressing it, so no bit is set.
        app.touch(ACTION_DOWN, Launched.centreX(a), Launched.centreY(a));
        assertEquals(0L, ShadowMainActivity.buttons);
        app.touch(ACTION_UP, Launched.centreX(a), Launched.centreY(a));
        app.drag(a, -100, 30);
        HostStart.idle(0);
        // The drag moves the button by exactly the pixel offset, here 100 left and 30 down.
        assertArrayEquals(new int[] {A_LEFT - 100, A_TOP + 30}, new int[] {a.getLeft(), a.getTop()});

        // Alpha clamps to 255 at the top and to 24 at the bottom, however many presses follow.
        press("ALPHA+", 3);
        assertEquals(248, layoutOf("a")[3]);
        press("ALPHA+", 1);
        assertEquals(255, layoutOf("a")[3]);
        press("ALPHA-", 20);
        assertEquals(24, layoutOf("a")[3]);
        // Button size stops at 320 px, and the view's width follows the layout value.
        press("SIZE+", 30);
        assertEquals(320, layoutOf("a")[2]);
        assertEquals(320, a.getWidth());

        // Tapping selects the stick, whose size limit is 600 px rather than the buttons' 320.
        app.tap(app.field("leftStick"));
        press("SIZE+", 30);
        assertEquals(600, layoutOf("left_stick")[2]);
    }

    @Test
    public void layoutIsSavedInDpUnderVersion7AndLoadedOnTheNextLaunch() {
        ((View) app.field("btnEdit")).performClick();
        app.drag(app.pad("a"), -100, -40);
        press("SAVE", 1);
        assertEquals("Layout saved", ShadowToast.getTextOfLatestToast());
        // Mode 0 is a private preferences file.
        SharedPreferences prefs = app.activity.getSharedPreferences("tkiw_port", 0);
        assertEquals(7, prefs.getInt("pad_layout_version", 0));
        Map<String, int[]> saved = app.field("padLayout");
        assertEquals(11, saved.size());
        for (Map.Entry<String, int[]> control : saved.entrySet()) {
            String key = "pad_" + control.getKey();
            int[] pad = control.getValue();
            // Each pixel value divided by density 2 is stored as a dp float under pad_<key>_x, _y
            // and _size, while alpha is stored as is; the -1 defaults make a missing key fail.
            assertArrayEquals(key, new float[] {pad[0] / 2f, pad[1] / 2f, pad[2] / 2f},
                new float[] {prefs.getFloat(key + "_x", -1), prefs.getFloat(key + "_y", -1),
                    prefs.getFloat(key + "_size", -1)}, 0f);
            assertEquals(pad[3], prefs.getInt(key + "_alpha", -1));
        }
        // Torn down so the next Launched reads the preferences in a new activity.
        app.controller.pause().stop().destroy();

        Launched next = new Launched().started();
        assertEquals(A_LEFT - 100, next.pad("a").getLeft());
        next.controller.pause().stop().destroy();

        // With the stored version lowered to 6, the next launch ignores the saved layout and A is
        // back at its default.
        prefs.edit().putInt("pad_layout_version", 6).commit();
        Launched old = new Launched().started();
        assertEquals(A_LEFT, old.pad("a").getLeft());
    }

    @Test
    public void resetRestoresDefaultsAndDropsTheSavedLayout() {
        ((View) app.field("btnEdit")).performClick();
        View a = app.pad("a");
        app.drag(a, -100, 0);
        press("RESET", 1);
        assertEquals(A_LEFT, a.getLeft());
        // Reset also removes the saved-layout key, so a later launch starts from the defaults.
        assertFalse(app.activity.getSharedPreferences("tkiw_port", 0).contains("pad_layout_saved"));
    }

    @Test
    public void hideLeavesOnlyShowPadWhichBringsThePadBack() {
        ((View) app.field("btnEdit")).performClick();
        press("HIDE", 1);
        View showPad = app.field("btnShowPad");
        assertEquals(View.VISIBLE, showPad.getVisibility());
        for (View control : new View[] {app.field("leftStick"), app.pad("a"), app.field("btnEdit"), app.field("editBar")}) {
            // The stick, A button, edit button and edit bar must all be off screen.
            assertFalse(control.isShown());
        }
        showPad.performClick();
        // The show-pad button hides itself once the pad is back.
        assertEquals(View.GONE, showPad.getVisibility());
        assertTrue(app.pad("a").isShown());
        assertTrue(((View) app.field("leftStick")).isShown());
    }
}
