/*
 * DacStandIn: a plain stand-in for the DAC, a Bluetooth LE device that is not rebuilt here.
 * It plays the peripheral's side of the GATT protocol that EXDeviceManager speaks, through
 * Robolectric's public Bluetooth shadows, for the tests and the start. Every answer is computed
 * from its own state; it answers asynchronously, on the main looper, as a phone's stack does.
 */
package com.melnoro.exogalremote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class DacStandIn {

    private static final UUID GENERIC_ACCESS_SERVICE = uuid16("1800");
    private static final UUID DEVICE_NAME_CHARACTERISTIC = uuid16("2a00");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid16("2902");
    private static final UUID DATA_SERVICE = UUID.fromString("94169e38-13cb-4460-8707-3d9a28784a43");
    private static final UUID DATA_CHARACTERISTIC = UUID.fromString("17061a0f-beb1-4891-ae22-9b30ba7e1da4");

    private static final int ADVERTISING_INTERVAL_MS = 100;
    public static final int MAX_VOLUME = 200; // half steps
    private static final int INPUTS = 8;
    private static final int OUTPUTS = 4;

    public final String address;
    public final String name;
    public final BluetoothDevice device;

    // The state the DAC reports. Mute: 0 not muted, 1 muted, 2 reduced.
    public volatile int volume = 7;
    public volatile boolean poweredOn = true;
    public volatile int mute = 0;
    public volatile int sampleRateCode = 7;
    public volatile int input = 4;
    public volatile int output = 0;
    public String mcuVersion = "M01.20";
    public String fpgaVersion = "F02.05";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean advertising = false;
    private volatile boolean answering = false;
    private volatile BluetoothGatt gatt = null;

    public DacStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** In range, it advertises and answers connections; out of range, neither. */
    public void setInRange(boolean inRange) {
        setAnswering(inRange);
        mainHandler.removeCallbacks(advertise);
        advertising = inRange;
        if (inRange) {
            mainHandler.post(advertise);
        }
    }

    /** In range but not answering: a connection attempt gets no reply. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The latest connection the app opened to it, answered or not; null before the first. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** Drops the link, as the DAC does when it is switched off or walks out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** The RP01 state: volume in three digits, power, mute, sample-rate code, input, output. */
    String state() {
        return String.format(Locale.ROOT, "%03d%d%d%c%d00%d00", volume, poweredOn ? 1 : 0, mute,
                (char) ('0' + sampleRateCode), input, output);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (advertising && scanner != null) {
                ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                mainHandler.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        }
    };

    /** Called on the app's connect thread when it calls connectGatt on this device. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        if (answering) {
            ShadowBluetoothGatt shadow = shadowOf(newGatt);

            BluetoothGattCharacteristic nameCharacteristic = new BluetoothGattCharacteristic(
                    DEVICE_NAME_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            nameCharacteristic.setValue(name);
            BluetoothGattService genericAccess = new BluetoothGattService(GENERIC_ACCESS_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            genericAccess.addCharacteristic(nameCharacteristic);

            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattService dataService = new BluetoothGattService(DATA_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            dataService.addCharacteristic(data);

            shadow.addDiscoverableService(genericAccess);
            shadow.addDiscoverableService(dataService);
            shadow.allowCharacteristicNotification(data);
            shadow.setGattCallback(new Peripheral(shadow.getGattCallback()));
            mainHandler.post(() -> shadow.notifyConnection(address));
        }
        gatt = newGatt;
    }

    /**
     * Stands between the shadow, which calls back inside the app's own call, and the app's
     * callback: each callback is posted, and each command written is answered.
     */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peripheral(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mainHandler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            mainHandler.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            mainHandler.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Read now: the app may write its next command before the answer runs.
            String command = new String(c.getValue(), StandardCharsets.UTF_8);
            mainHandler.post(() -> {
                app.onCharacteristicWrite(g, c, status);
                answer(g, c, command);
            });
        }

        private void answer(BluetoothGatt g, BluetoothGattCharacteristic data, String command) {
            switch (command) {
            case "CMDS:01\r":
                break;
            case "CMDS:02\r":
                indicate(g, data, "RP02:" + mcuVersion + fpgaVersion);
                return;
            case "BTNS:41\r":
                poweredOn = true;
                break;
            case "BTNS:40\r":
                poweredOn = false;
                break;
            case "BTNS:42\r":
                poweredOn = !poweredOn;
                break;
            case "BTNS:30\r":
                volume = Math.min(volume + 1, MAX_VOLUME);
                break;
            case "BTNS:31\r":
                volume = Math.max(volume - 1, 0);
                break;
            case "BTNS:08\r":
                mute = (mute == 0) ? 1 : 0;
                break;
            case "BTNS:10\r":
                input = (input + 1) % INPUTS;
                break;
            case "BTNS:20\r":
                output = (output + 1) % OUTPUTS;
                break;
            default:
                return; // not a command it knows
            }
            // A query, and every change of state, is answered with the state.
            indicate(g, data, "RP01:" + state());
        }

        private void indicate(BluetoothGatt g, BluetoothGattCharacteristic data, String reply) {
            data.setValue(reply + "\r");
            app.onCharacteristicChanged(g, data);
        }
    }

    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
