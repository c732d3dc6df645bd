package com.melnoro.exogalremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the scan finds the DAC by its advertised name and opens ControlActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Phone phone = new Phone();

    @After
    public void leave() {
        phone.closeAll();
    }

    private static ScanResult advertisement(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -60, 0);
    }

    @Test
    public void findsTheDacAndOpensControl() {
        phone.open(ListActivity.class, null);
        assertTrue(phone.runUntil(() -> phone.top() instanceof ControlActivity
                && phone.top().findViewById(R.id.power_btn).getVisibility() == View.VISIBLE));
        assertEquals(Phone.DAC_ADDRESS, phone.top().getIntent().getStringExtra("deviceAddress"));
        assertEquals("Connecting to " + Phone.DAC_ADDRESS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ignoresOtherNamesAndTakesBatchResults() {
        phone.dac.setInRange(false);
        ListActivity list = phone.open(ListActivity.class, null);
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();

        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("11:22:33:44:55:01", "Speaker"));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement("11:22:33:44:55:02", null));
        callback.onBatchScanResults(Collections.singletonList(advertisement("11:22:33:44:55:03", "Comet")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(list).getNextStartedActivity());

        callback.onBatchScanResults(Collections.singletonList(
                advertisement("11:22:33:44:55:04", EXDeviceManager.CometPartialPeripheralName + "Den")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("11:22:33:44:55:04", started.getStringExtra("deviceAddress"));
    }
}
