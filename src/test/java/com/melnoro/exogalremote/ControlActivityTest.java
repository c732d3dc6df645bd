/*
 * Drives ControlActivity against the DAC that Phone provides, checking that a connection fills the
 * screen from the DAC's state and that each control button changes that state. Each test connects
 * first and waits through Phone.runUntil until the power button is visible. It then acts on views
 * and waits again, because replies arrive on the app's own threads and timers. The helpers read a
 * view's text and the drawable resource its background was created from, so assertions compare
 * resource ids rather than images. leave closes every activity after each test, so the next one
 * starts disconnected.
 */
package com.melnoro.exogalremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The control screen, connected to the DAC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
    /**
     * A fresh Phone per test turns Bluetooth on, reports BLE present and puts the DAC in range in
     * its constructor.
     */
    private final Phone phone = new Phone();
    private ControlActivity control;

    @After
    public void leave() {
        phone.closeAll();
    }

    /**
     * Fails the test if the DAC's state is not shown within Phone's five-second wait.
     */
    private void connect() {
        control = phone.openControl();
        assertTrue(phone.runUntil(phone::showsDac));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric records which resource a drawable was inflated from, so this id tells which
     * state icon the button shows.
     */
    private int image(int id) {
        return shadowOf(control.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Clicks, then polls until the condition holds, because the screen only updates after the DAC
     * answers.
     */
    private void tapAndWait(int buttonId, java.util.function.BooleanSupplier done) {
        control.findViewById(buttonId).performClick();
        assertTrue(phone.runUntil(done));
    }

    /**
     * Sends one event at the view's origin, with the same down and event time, so the
     * press-and-hold logic sees only the action.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void connectsAndShowsTheDac() {
        // Mute code 2 must show as the mute_reduced icon, as asserted below.
        phone.dac.mute = 2;
        connect();

        assertEquals(View.GONE, control.findViewById(R.id.ble_connect_progress).getVisibility());
        assertEquals(phone.dac.name, text(control, R.id.device_name));
        assertEquals(R.drawable.powered_on, image(R.id.power_btn));
        assertEquals(View.VISIBLE, control.findViewById(R.id.device_controls).getVisibility());
        assertEquals(R.drawable.mute_reduced, image(R.id.mute_btn));
        // The volume text is half the DAC's volume value with a .0 or .5 ending, so 3.5 here
        // becomes 4.0 after one step up, when the DAC holds 8.
        assertEquals("3.5", text(control, R.id.volume_txt));
        assertEquals(Color.YELLOW, ((TextView) control.findViewById(R.id.volume_txt)).getCurrentTextColor());
        assertEquals("USB", text(control, R.id.input_name));
        assertEquals("MAIN", text(control, R.id.output_name));
    }

    @Test
    public void powerButtonTogglesTheDac() {
        connect();
        // Powering off hides device_controls as INVISIBLE rather than GONE, so the layout keeps
        // its space.
        tapAndWait(R.id.power_btn, () -> image(R.id.power_btn) == R.drawable.powered_off);
        assertEquals(false, phone.dac.poweredOn);
        assertEquals(View.INVISIBLE, control.findViewById(R.id.device_controls).getVisibility());

        tapAndWait(R.id.power_btn, () -> image(R.id.power_btn) == R.drawable.powered_on);
        assertEquals(View.VISIBLE, control.findViewById(R.id.device_controls).getVisibility());
    }

    @Test
    public void volumeButtonsStepAndRepeatWhileHeld() {
        connect();
        View up = control.findViewById(R.id.volume_increase_btn);
        // A quick press and release gives exactly one step, and the 300 ms run afterwards shows
        // that no repeat follows.
        touch(up, MotionEvent.ACTION_DOWN);
        touch(up, MotionEvent.ACTION_UP);
        assertTrue(phone.runUntil(() -> text(control, R.id.volume_txt).equals("4.0")));
        phone.run(300);
        assertEquals(8, phone.dac.volume);

        View down = control.findViewById(R.id.volume_decrease_btn);
        touch(down, MotionEvent.ACTION_DOWN);
        // Holding for 450 ms lets the repeat fire more than once, so the volume must drop by at
        // least two steps.
        phone.run(450);
        touch(down, MotionEvent.ACTION_UP);
        phone.run(300);
        int released = phone.dac.volume;
        assertTrue("held steps: " + (8 - released), 8 - released > 1);
        // A further wait with no change proves that the repeat stopped on release.
        phone.run(300);
        assertEquals(released, phone.dac.volume);
        // Worked example: a released volume of 5 gives "2" + ".5", which is "2.5".
        assertEquals(released / 2 + (released % 2 == 0 ? ".0" : ".5"), text(control, R.id.volume_txt));

        // CANCEL must stop the repeat as UP does, or the volume would keep rising after the touch
        // is lost.
        touch(up, MotionEvent.ACTION_DOWN);
        phone.run(250);
        touch(up, MotionEvent.ACTION_CANCEL); // the window lost the touch
        phone.run(300);
        int cancelled = phone.dac.volume;
        assertTrue(cancelled > released);
        phone.run(300);
        assertEquals(cancelled, phone.dac.volume);
    }

    @Test
    public void muteButtonTogglesMute() {
        connect();
        TextView volume = control.findViewById(R.id.volume_txt);
        // Muting turns the volume text gray; unmuting brings back yellow and the plain mute icon,
        // not mute_reduced.
        tapAndWait(R.id.mute_btn, () -> image(R.id.mute_btn) == R.drawable.muted);
        assertEquals(Color.GRAY, volume.getCurrentTextColor());

        tapAndWait(R.id.mute_btn, () -> image(R.id.mute_btn) == R.drawable.mute);
        assertEquals(Color.YELLOW, volume.getCurrentTextColor());
    }

    @Test
    public void nextInputAndOutputStepTheDac() {
        connect();
        // One tap moves the input from USB to EXONET, which the DAC holds as code 5; one output
        // tap moves MAIN to HEAD, code 1.
        tapAndWait(R.id.next_input_btn, () -> text(control, R.id.input_name).equals("EXONET"));
        assertEquals(5, phone.dac.input);
        tapAndWait(R.id.next_output_btn, () -> text(control, R.id.output_name).equals("HEAD"));
        assertEquals(1, phone.dac.output);
    }

    @Test
    public void deviceInfoOpensDetailOnlyWhileConnected() {
        // While the DAC does not answer, device_info leaves the same ControlActivity on top, so no
        // DetailActivity opens until the DAC is connected.
        phone.dac.setAnswering(false);
        control = phone.openControl();
        phone.awaitConnectAttempt();
        assertSame(control, phone.openDetail());
        phone.close();

        phone.dac.setAnswering(true);
        // Sample-rate code 10 must read DSD in the detail table.
        phone.dac.sampleRateCode = 10;
        connect();
        Activity detail = phone.openDetail();
        assertTrue(detail instanceof DetailActivity);
        assertEquals(phone.dac.name, text(detail, R.id.table_device_name));
        assertEquals("USB", text(detail, R.id.table_input_name));
        assertEquals("MAIN", text(detail, R.id.table_output_name));
        assertEquals("DSD", text(detail, R.id.table_sample_rate));
        // The version cell joins the MCU and FPGA versions with one space.
        assertEquals("M01.20 F02.05", text(detail, R.id.table_version));

        // Back from DetailActivity returns to the still-connected control screen, with its power
        // button visible.
        detail.onBackPressed();
        phone.settle();
        assertSame(control, phone.top());
        assertEquals(View.VISIBLE, control.findViewById(R.id.power_btn).getVisibility());
    }
}
