/*
 * Checks how ControlActivity reacts when the link to the DAC drops, when a connect attempt gets no
 * answer, and when the user leaves the screen by Up, by Home or from DetailActivity. The timeout
 * tests stop the DAC from answering, advance the main looper's clock by 45 seconds to fire the
 * connect timer, then press the dialog's buttons. Phone keeps the activity stack, and its settle
 * opens started activities and closes finishing ones, so each test can check which screen is on
 * top afterwards.
 */
package com.melnoro.exogalremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A dropped link, a connect timeout, and leaving the control screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private final Phone phone = new Phone();
    private ControlActivity control;

    @After
    public void leave() {
        phone.closeAll();
    }

    /**
     * Requires that this very control instance is on top, not a newer one, and that it shows the
     * DAC.
     */
    private boolean shown() {
        return phone.top() == control && phone.showsDac();
    }

    private void connect() {
        control = phone.openControl();
        assertTrue(phone.runUntil(this::shown));
    }

    /** The DAC is in range but does not answer; the connect timeout's dialog. */
    private AlertDialog timeOut() {
        // The DAC stops answering, so the connect call returns but no reply follows and only the
        // timer can end the wait.
        phone.dac.setAnswering(false);
        control = phone.openControl();
        // Waiting for the connect attempt first makes sure the timer counts from a started
        // connection.
        phone.awaitConnectAttempt();
        assertEquals(View.VISIBLE, control.findViewById(R.id.ble_connect_progress).getVisibility());
        // idleFor moves only the looper's clock, so no real 45 seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals(control.getString(R.string.reset_bt_confirm), shadowOf(dlg).getMessage().toString());
        return dlg;
    }

    @Test
    public void droppedLinkClosesDetailAndReconnects() {
        connect();
        Activity detail = phone.openDetail();
        // Keeping the first gatt lets the wait below tell a new connection from the old one.
        BluetoothGatt first = phone.dac.gatt();

        // After the drop, the app retries the same address, shows a Retrying toast and destroys
        // the open DetailActivity.
        phone.dac.dropLink();
        assertTrue(phone.runUntil(() -> phone.dac.gatt() != first && shown()));
        assertTrue(ShadowToast.showedToast("Retrying " + Phone.DAC_ADDRESS));
        assertTrue(detail.isDestroyed());
        assertTrue(ControlActivity.getDeviceManager().isConnected());
    }

    @Test
    public void connectTimeoutKeepWaitingThenRescan() {
        // The list screen stays below the control screen so that RESCAN has a screen to return to;
        // with the DAC out of range, its scan opens nothing by itself.
        phone.dac.setInRange(false);
        phone.open(ListActivity.class, null);
        AlertDialog dlg = timeOut();
        assertEquals("KEEP WAITING", dlg.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // KEEP WAITING closes the dialog and restarts the timer, so another 45 seconds brings a
        // new dialog instance.
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        phone.settle();
        assertFalse(dlg.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dlg, again);
        assertTrue(again.isShowing());

        assertEquals("RESCAN", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // RESCAN finishes the control screen, and the list screen underneath shows its scan
        // spinner again.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.settle();
        assertTrue(phone.top() instanceof ListActivity);
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.ble_scan_progress).getVisibility());
    }

    @Test
    public void connectTimeoutResetBluetoothReconnectsAndIgnoresBack() {
        AlertDialog dlg = timeOut();
        assertEquals("RESET BLUETOOTH", dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Answering is turned back on before the reset so that the reconnect after it can succeed.
        phone.dac.setAnswering(true);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        // The reset turns the adapter off first; while it is off, Back is ignored and the screen
        // stays.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        control.onBackPressed();
        assertFalse(control.isFinishing());

        assertTrue(phone.runUntil(this::shown));
        // The adapter is on again, and the latest toast is the normal connecting message.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Connecting to " + Phone.DAC_ADDRESS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upAndBackgroundCloseControl() {
        connect();
        // Up finishes the control screen at once.
        shadowOf(control).clickMenuItem(android.R.id.home);
        assertTrue(control.isFinishing());
        phone.settle();

        connect();
        // Going to the background disconnects; on return, the control screen finishes instead of
        // reconnecting.
        phone.background();
        assertFalse(ControlActivity.getDeviceManager().isConnected());
        phone.foreground();
        assertTrue(control.isFinishing());
        phone.settle();

        // Home before the app's connect call has returned
        CountDownLatch answer = new CountDownLatch(1);
        // The interceptor blocks connectGatt until the latch opens, so Home happens while the
        // connect call is still running.
        shadowOf(phone.dac.device).setGattConnectionInterceptor(gatt -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        control = phone.openControl();
        phone.background();
        // Releasing the latch after the background step shows that a connect call returning late
        // still leaves the manager disconnected.
        answer.countDown();
        assertFalse(ControlActivity.getDeviceManager().isConnected());
        phone.foreground();
        assertTrue(control.isFinishing());
    }

    @Test
    public void detailInBackgroundDisconnectsAndKeepsControl() {
        connect();
        Activity detail = phone.openDetail();

        // With DetailActivity on top, Home still disconnects, but coming back keeps DetailActivity
        // rather than closing it.
        phone.background();
        phone.settle();
        assertFalse(ControlActivity.getDeviceManager().isConnected());
        phone.foreground();
        phone.settle();
        assertSame(detail, phone.top());

        // Back then reconnects with a new gatt and leaves the control screen open.
        detail.onBackPressed();
        BluetoothGatt before = phone.dac.gatt();
        assertTrue(phone.runUntil(() -> phone.dac.gatt() != before && shown()));
        assertFalse(control.isFinishing());
    }
}
