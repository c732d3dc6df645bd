/*
 * Feeds raw reply strings straight into EXDeviceManager's GATT callback and checks the parsed
 * state, the listener calls and the code-to-label lookups, with no device or connection involved.
 * The listener registered in the constructor counts deviceStateChanged calls, so the tests can
 * tell which replies notify and which do not. The last test checks that connectDevice accepts a
 * new call after the platform's connect call has thrown.
 */
package com.melnoro.exogalremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: reply parsing, the code-to-label tables, and a failed connect call. */
@RunWith(RobolectricTestRunner.class)
public class EXDeviceManagerTest {
    private final EXDeviceManager manager = new EXDeviceManager();
    /**
     * Counts only deviceStateChanged; the other two callbacks do nothing.
     */
    private int stateChanges = 0;

    public EXDeviceManagerTest() {
        manager.registerListener(new EXDeviceManager.EXDeviceManagerListener() {
            @Override public void deviceConnected() { }
            @Override public void deviceDisconnected() { }
            @Override public void deviceStateChanged() { stateChanges++; }
        });
    }

    /**
     * Wraps the string in a characteristic with a random UUID and zero properties and permissions;
     * passing a null gatt shows that the callback reads only the value.
     */
    private void indicate(String reply) {
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        data.setValue(reply);
        manager.mBtGattCallback.onCharacteristicChanged(null, data);
    }

    @Test
    public void parsesStateAndVersionReplies() {
        // volume 7, power on, reduced mute, sample-rate code 10, input 3, output 2
        indicate("RP01:0071" + "2" + (char) ('0' + 10) + "300200\r");
        // The single state reply above notifies once; its sample-rate character is '0' + 10, which
        // is ':', the character after '9', and code 10 reads as DSD.
        assertEquals(1, stateChanges);
        assertEquals(7, manager.getDeviceVolume());
        assertTrue(manager.getDevicePoweredOn());
        assertEquals(EXDeviceManager.EXDeviceMuteState.REDUCED, manager.getDeviceMuteState());
        assertEquals("DSD", manager.getDeviceSampleRate());
        assertEquals("ANALOG", manager.getDeviceInput());
        assertEquals("EXONET", manager.getDeviceOutput());

        // A version reply sets both version strings but does not notify, so the count stays at 1.
        indicate("RP02:M05.30F05.31\r");
        assertEquals("M05.30", manager.getDeviceMcuVersion());
        assertEquals("F05.31", manager.getDeviceFpgaVersion());
        assertEquals(1, stateChanges);
    }

    @Test
    public void ignoresRepliesThatDoNotMatch() {
        indicate("RP01:0101100000\r"); // too short: the state stays, the listener still hears
        assertEquals(1, stateChanges);
        // The volume keeps its initial 0 after a short reply.
        assertEquals(0, manager.getDeviceVolume());
        // A wrong prefix, a missing carriage return and single-digit version fields are each
        // dropped without notifying.
        indicate("XX01:010110000000\r");
        indicate("RP01:010110000000"); // no carriage return
        indicate("RP02:M5.3F5.3\r");
        assertEquals(1, stateChanges);
        assertEquals(0, manager.getDeviceVolume());
        // The MCU version keeps its initial value because the reply above was rejected.
        assertEquals("M0.0", manager.getDeviceMcuVersion());
    }

    @Test
    public void labelTablesEndInPlaceholders() {
        // Input codes up to 7 have names and 8 gives "---"; the output table ends at 3.
        assertEquals("TUNER", manager.deviceInputAsString(7));
        assertEquals("---", manager.deviceInputAsString(8));
        assertEquals("AIR", manager.deviceOutputAsString(3));
        assertEquals("---", manager.deviceOutputAsString(4));
        assertEquals("No PLL", manager.deviceSampleRateAsString(1));
        // Codes 0 and 11 both give "No Clock"; 11 lies past the named codes.
        assertEquals("No Clock", manager.deviceSampleRateAsString(0));
        assertEquals("No Clock", manager.deviceSampleRateAsString(11));
    }

    @Test
    public void aConnectCallThatThrowsLeavesConnectFree() {
        // Without the BLUETOOTH_CONNECT permission, the platform's connectGatt throws.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.DAC_ADDRESS);
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        // The first call returns true even though the platform call throws.
        assertTrue(manager.connectDevice(device));
        // Calling connectDevice again through a new Phone's runUntil must return true within the
        // wait, so the failed attempt has not kept the manager busy.
        assertTrue(new Phone().runUntil(() -> manager.connectDevice(device)));
    }
}
