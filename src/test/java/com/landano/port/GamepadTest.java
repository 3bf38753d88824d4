/*
 * Sends key events and joystick motion events through the activity and reads the button bitmask
 * and stick values that ShadowMainActivity records from the engine calls. Mapped keys set one bit
 * on press and clear it on release, and unmapped keys fall through to default handling. The left
 * stick comes from X and Y and the right stick from Z and RZ, with a dead zone and a negated
 * vertical axis. The hat's X axis drives the d-pad bits.
 */
package com.landano.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.landano.stubs.ShadowMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keyboard and gamepad input. */
@RunWith(RobolectricTestRunner.class)
public class GamepadTest {
    /**
     * Started so the engine input calls are live.
     */
    private final MainActivity activity = new Launched().started().activity;

    private void key(int action, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private void joystick(float x, float y, float z, float rz, float hatX) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_Z, z);
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        // A single-pointer ACTION_MOVE tagged SOURCE_JOYSTICK, which is what the activity's
        // generic motion path treats as gamepad input.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        activity.dispatchGenericMotionEvent(event);
        event.recycle();
    }

    @Test
    public void mappedKeysPressAndReleaseTheirBits() {
        // Pairs of key code and the exact bitmask expected while it is held: A is bit 0, START bit
        // 10, d-pad left bit 12.
        int[][] keys = {
            {KeyEvent.KEYCODE_BUTTON_A, 1}, {KeyEvent.KEYCODE_DPAD_LEFT, 1 << 12},
            {KeyEvent.KEYCODE_BUTTON_START, 1 << 10},
        };
        for (int[] key : keys) {
            key(KeyEvent.ACTION_DOWN, key[0]);
            assertEquals(key[1], ShadowMainActivity.buttons);
            key(KeyEvent.ACTION_UP, key[0]);
            assertEquals(0L, ShadowMainActivity.buttons);
        }
    }

    @Test
    public void unmappedKeyGoesToTheDefaultHandling() {
        KeyEvent q = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q);
        // false means the activity leaves the key to default handling and sets no bits.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_Q, q));
        assertEquals(0L, ShadowMainActivity.buttons);
    }

    @Test
    public void sticksHaveADeadZoneAndNegatedY() {
        // Trace: X 0.17 is in the dead zone and gives 0, while Y -0.6 is negated to 0.6. Z 0.5
        // passes through unchanged, and RZ 0.18 is outside the dead zone and negated to -0.18.
        joystick(0.17f, -0.6f, 0.5f, 0.18f, 0f);
        assertArrayEquals(new float[] {0f, 0.6f}, ShadowMainActivity.sticks[0], 0f);
        assertArrayEquals(new float[] {0.5f, -0.18f}, ShadowMainActivity.sticks[1], 0f);
        // Y 0.1 and Z -0.17 fall in the dead zone; RZ -1 becomes 1.
        joystick(-0.3f, 0.1f, -0.17f, -1f, 0f);
        assertArrayEquals(new float[] {-0.3f, 0f}, ShadowMainActivity.sticks[0], 0f);
        assertArrayEquals(new float[] {0f, 1f}, ShadowMainActivity.sticks[1], 0f);
    }

    @Test
    public void hatDrivesTheDpad() {
        // Hat X -1 presses d-pad left (bit 12); returning it to 0 releases the bit.
        joystick(0f, 0f, 0f, 0f, -1f);
        assertEquals(1L << 12, ShadowMainActivity.buttons);
        joystick(0f, 0f, 0f, 0f, 0f);
        assertEquals(0L, ShadowMainActivity.buttons);
    }
}
