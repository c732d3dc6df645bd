/*
 * Checks ListActivity's BLE scan: it starts ControlActivity with the address of a device whose
 * advertised name matches, ignores other names, and shows a retry dialog when the scan finds
 * nothing in time. Tests either keep Phone's DAC in range and wait for the control screen, or take
 * it out of range and call the registered scan callback by hand with built advertisements. A
 * started activity stays only recorded on the shadow until Phone.settle or runUntil opens it.
 */
package com.melnoro.exogalremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The scan finds the DAC by its advertised name, or times out. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.closeAll();
    }

    /**
     * Builds a result for the address with the given name, which may be null, a signal of -60 and
     * a timestamp of 0; with a null scan record, only the device's name is left to match on.
     */
    private static ScanResult advertisement(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -60, 0);
    }

    @Test
    public void findsTheDacAndOpensControl() {
        phone.open(ListActivity.class, null);
        assertTrue(phone.runUntil(phone::showsDac));
        // The control screen is started with the DAC's address in the deviceAddress extra.
        assertEquals(Phone.DAC_ADDRESS, phone.top().getIntent().getStringExtra("deviceAddress"));
        assertEquals("Connecting to " + Phone.DAC_ADDRESS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ignoresOtherNamesAndTakesBatchResults() {
        phone.dac.setInRange(false);
        ListActivity list = phone.open(ListActivity.class, null);
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();

        // A different name, no name at all, and "Comet" through the batch path each start nothing.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("11:22:33:44:55:01", "Speaker"));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("11:22:33:44:55:02", null));
        callback.onBatchScanResults(Collections.singletonList(advertisement("11:22:33:44:55:03", "Comet")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(list).getNextStartedActivity());

        // A name made of CometPartialPeripheralName followed by more characters is accepted
        // through the batch path.
        callback.onBatchScanResults(Collections.singletonList(
                advertisement("11:22:33:44:55:04", EXDeviceManager.CometPartialPeripheralName + "Den")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("11:22:33:44:55:04", started.getStringExtra("deviceAddress"));
    }

    @Test
    public void scanTimesOutAndRetries() {
        phone.dac.setInRange(false);
        ListActivity list = phone.open(ListActivity.class, null);
        // Ten seconds on the looper's clock pass the scan timeout: the scan stops, its callback is
        // removed and the spinner is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(View.GONE, list.findViewById(R.id.ble_scan_progress).getVisibility());
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals(list.getString(R.string.no_devices_found), shadowOf(dlg).getTitle().toString());
        assertEquals(list.getString(R.string.melnoro_not_found), shadowOf(dlg).getMessage().toString());

        // Bringing the DAC back into range before OK lets the retried scan find it and open the
        // control screen.
        phone.dac.setInRange(true);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(phone.runUntil(phone::showsDac));
    }
}
