/*
 * Manages a Bluetooth Low Energy GATT link to one peripheral, sends it short text commands and
 * keeps the state it reports back. connectDevice starts the link on a worker thread, and the
 * callbacks then run the setup in order: discover services, read the device name, write the client
 * configuration descriptor to enable indications, tell the listener, and request the version. A
 * version reply triggers a state query, and each query reply updates the cached fields that the
 * getters expose and notifies the listener. The listener has to be registered before connecting,
 * because the callbacks call it directly.
 */
package com.melnoro.exogalremote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("UnusedDeclaration")

public class EXDeviceManager {

	@SuppressWarnings("unused")
    public static final String CometPeripheralName = "MELNORO_Comet_DAC";


    public static final String CometPartialPeripheralName = "Comet_";


    private static final String GenericAccessServiceUUIDStr =
			"00001800-0000-1000-8000-00805f9b34fb";

	private static final String DeviceNameCharacteristicUUIDStr =
			"00002a00-0000-1000-8000-00805f9b34fb";

	private static final String DataServiceUUIDStr =
			"94169e38-13cb-4460-8707-3d9a28784a43";

	private static final String DataCharacteristicUUIDStr =
			"17061a0f-beb1-4891-ae22-9b30ba7e1da4";

	/**
	 * This is the standard Client Characteristic Configuration descriptor; writing the indication
	 * value to it on the data characteristic is what makes the peripheral push replies.
	 */
	private static final String CLIENT_CHARACTERISTIC_CONFIG =
			"00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * connectDevice moves NOT_CONNECTED to CONNECTING, the connected callback moves it to
	 * CONNECTED, and any disconnect or failed status returns it to NOT_CONNECTED.
	 */
	public enum EXDeviceConnState {
		NOT_CONNECTED,
		CONNECTING,
		CONNECTED
	}

	/**
	 * The order must match the protocol, because processQueryCommandResponse indexes values() with
	 * the reply digit: '0' gives NOT_MUTED, '1' MUTED and '2' REDUCED.
	 */
	public enum EXDeviceMuteState {
		NOT_MUTED,
		MUTED,
		REDUCED
	}

	/**
	 * Methods are called from inside the GATT callbacks, so implementations run on whatever thread
	 * Android uses to deliver those, not necessarily the UI thread.
	 */
	public interface EXDeviceManagerListener {

		public void deviceConnected();

		public void deviceDisconnected();

		public void deviceStateChanged();
	}

	// Device State Variables
	private String deviceName;
	private String deviceMAC;
	private boolean devicePoweredOn;
	/**
	 * Stays null until the first query reply long enough to parse has arrived.
	 */
	private EXDeviceMuteState deviceMuteState;
	private int deviceVolume;
	/**
	 * Holds the raw single-digit code from the query reply; the getter turns it into a label only
	 * when it is read.
	 */
	private int deviceInput;
	private int deviceOutput;
	private int deviceSampleRate;
	/**
	 * Returned as placeholders until a version reply matching the expected pattern has been
	 * parsed.
	 */
	private String mcuVersion = "M0.0";
	private String fpgaVersion = "F0.0";

	// Commands to send to device
	// Query returns device state: volume, power, mute, sample rate, input, output
	private static final String QueryCommandStr       = "CMDS:01";
	// Get version returns MCU version & FPGA image version
	private static final String GetVersionCommandStr = "CMDS:02";
	// Power On
	private static final String PowerOnCommandStr    = "BTNS:41";
	// Power Off
	private static final String PowerOffCommandStr   = "BTNS:40";
	// Power Toggle
	private static final String PowerToggleCommandStr = "BTNS:42";
	// Volume Down
	private static final String DecrementVolumeCommandStr  = "BTNS:31";
	// Volume Up
	private static final String IncrementVolumeCommandStr  = "BTNS:30";
	// Volume Mute Toggle
	private static final String MuteToggleCommandStr       = "BTNS:08";
	// Select Next input
	private static final String NextInputCommandStr        = "BTNS:10";
	// Select Next Output
	private static final String NextOutputCommandStr       = "BTNS:20";

	// Fields relating to Bluetooth connection & data stream
    private EXDeviceConnState mConnState = EXDeviceConnState.NOT_CONNECTED;

	/**
	 * Assigned both by the connect thread and by the connected callback, and cleared when the link
	 * drops or fails.
	 */
	private BluetoothGatt mMelnoroDevice = null;

	private BluetoothGattCharacteristic mMelnoroDeviceNameCharacteristic = null;

	/**
	 * Stays null until service discovery finds the matching characteristic; writeString refuses to
	 * send while it is null.
	 */
	private BluetoothGattCharacteristic mMelnoroDataCharacteristic = null;

	/**
	 * Only one listener is held, and the callbacks use it without a null check, so it must be set
	 * before connectDevice.
	 */
	private EXDeviceManagerListener mClientListener;

	BluetoothGattCallback mBtGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			// A status other than success on any transition takes the same teardown path as a
			// normal disconnect.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (BluetoothProfile.STATE_CONNECTED == newState) {

					// This guard stops discovery from running twice if the connected state is
					// reported again.
					if (mConnState != EXDeviceConnState.CONNECTED) {
						mMelnoroDevice = gatt;
						mConnState = EXDeviceConnState.CONNECTED;
						gatt.discoverServices();
					}
				} else {
					// Closing frees the GATT client. The handle and both characteristics are
					// cleared so that later writes cannot reach stale objects.
					gatt.close();
					mMelnoroDevice = null;
					mMelnoroDeviceNameCharacteristic = null;
					mMelnoroDataCharacteristic = null;
					mConnState = EXDeviceConnState.NOT_CONNECTED;
					mClientListener.deviceDisconnected();
				}
			} else {
				// This is the failure path; it ends in NOT_CONNECTED and reports a disconnect just
				// as the normal branch does.
				mConnState = EXDeviceConnState.CONNECTING;
				gatt.close();
				mMelnoroDevice = null;
				mMelnoroDeviceNameCharacteristic = null;
				mMelnoroDataCharacteristic = null;
				mConnState = EXDeviceConnState.NOT_CONNECTED;
				mClientListener.deviceDisconnected();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Services are matched by UUID. The name read is issued from inside this loop, so the
			// rest of setup continues only in onCharacteristicRead.
			List<BluetoothGattService> serListService = gatt.getServices();
				for (BluetoothGattService bgs : serListService) {
					if (bgs.getUuid().equals(UUID.fromString(DataServiceUUIDStr))) {
						List<BluetoothGattCharacteristic> gattCharacteristics =
								bgs.getCharacteristics();
						for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
							if (characteristic.getUuid().equals(
									UUID.fromString(DataCharacteristicUUIDStr))) {
								mMelnoroDataCharacteristic = characteristic;
							}
						}
					} else if (bgs.getUuid().equals(
							UUID.fromString(GenericAccessServiceUUIDStr))) {
						List<BluetoothGattCharacteristic> gattCharacteristics =
								bgs.getCharacteristics();
						for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
							if (characteristic.getUuid()
									.equals(UUID.fromString(DeviceNameCharacteristicUUIDStr))) {
								mMelnoroDeviceNameCharacteristic = characteristic;
								gatt.readCharacteristic(mMelnoroDeviceNameCharacteristic);
							}
						}
					}
				}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
			// Only a successful name read moves setup on. It relies on the data characteristic
			// having been found during discovery, enables local routing of its updates, and writes
			// the indication value; completion arrives in onDescriptorWrite.
			if ((status == BluetoothGatt.GATT_SUCCESS)
					&& characteristic.getUuid().equals(
							UUID.fromString(DeviceNameCharacteristicUUIDStr))) {
				deviceName = characteristic.getStringValue(0);
				gatt.setCharacteristicNotification(mMelnoroDataCharacteristic, true);
				BluetoothGattDescriptor descriptor = mMelnoroDataCharacteristic
						.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				gatt.writeDescriptor(descriptor);

			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// Each indication is decoded from offset 0 as a string and is expected to hold one
			// whole reply, including its trailing carriage return.
			processReceivedData(characteristic.getStringValue(0));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, int status) {
			// On success the link is usable: the listener is told, and readVersion starts the RP02
			// to query chain. On failure, re-reading the name repeats the name-to-descriptor
			// steps.
			if(status == BluetoothGatt.GATT_SUCCESS){
				if (descriptor.getUuid().equals(
						UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {
					mClientListener.deviceConnected();
					readVersion();
				}
			}else{
				// restart the setup sequence from reading the device name
				gatt.readCharacteristic(mMelnoroDeviceNameCharacteristic);
			}

		}
	};
    // Accessors
	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceMAC() { return deviceMAC; }

	public boolean getDevicePoweredOn() {
		return devicePoweredOn;
	}

	public EXDeviceMuteState getDeviceMuteState() {  return deviceMuteState; }

	public int getDeviceVolume() {
		return deviceVolume;
	}

	public String getDeviceInput() {
		return deviceInputAsString(deviceInput);
	}

	public String getDeviceOutput() {
		return deviceOutputAsString(deviceOutput);
	}

	public String getDeviceSampleRate() { return deviceSampleRateAsString(deviceSampleRate); }

	public String getDeviceMcuVersion() { return mcuVersion; }

	public String getDeviceFpgaVersion() { return fpgaVersion; }

	/**
	 * The pattern accepts reply IDs 01 to 03, and find() lets text come before "RP". The greedy
	 * data group stops before the carriage return, because '.' does not match line terminators. An
	 * RP03 reply matches, but neither branch acts on it.
	 */
	private void processReceivedData(String dataString) {
		// responses look like "RPnn:<data>\r"

		String regexPattern = "RP(0[1-3]):(.+)\\r";
		Pattern pattern = Pattern.compile(regexPattern);
		Matcher matcher = pattern.matcher(dataString);

		if(matcher.find()) {

			if (2 <= matcher.groupCount()) {
				String  commandID = matcher.group(1);
				String  commandResponse = matcher.group(2);

				if (commandID.equals("01")) {
					processQueryCommandResponse(commandResponse);
					// The listener is notified after every 01 reply, even when the length check in
					// the parser leaves the state unchanged.
					mClientListener.deviceStateChanged();
				}

				if (commandID.equals("02")) {
					processVersionCommandResponse(commandResponse);

					// chain query
					query();
				}
			}
		}
	}

	// private function(s) to parse & process the device responses
	private void processQueryCommandResponse(String commandResponse) {

		// chars 0-2: volume as 3 digit decimal
		// char 3: power, char 4: mute state, char 5: sample rate,
		// char 6: input, char 9: output

        if(commandResponse.length()>11) {

            devicePoweredOn = (commandResponse.charAt(3)) == '1';
            deviceMuteState = EXDeviceMuteState.values()[(commandResponse.charAt(4))-'0'];
            deviceInput = (commandResponse.charAt(6))-'0';
            deviceOutput = (commandResponse.charAt(9))-'0';

            // Example: for the reply "045106200100" this gives volume 45, powered on, NOT_MUTED,
            // sample code 6 ("48K"), input 2 ("TOSLINK") and output 1 ("HEAD").
            deviceVolume = Integer.parseInt(commandResponse.substring(0,3));

            deviceSampleRate = (commandResponse.charAt(5))-'0';
        }
	}

	/**
	 * Example: "M05.30F05.31" sets mcuVersion to "M05.30" and fpgaVersion to "F05.31". With no
	 * match, the previous values stay.
	 */
	private void processVersionCommandResponse(String commandResponse) {

		// expect something like: "M05.30F05.31"

		String regexPattern = "(M\\d{2}\\.\\d{2})(F\\d{2}\\.\\d{2})";
		Pattern pattern = Pattern.compile(regexPattern);
		Matcher matcher = pattern.matcher(commandResponse);

		if (matcher.find()) {

			if (2 <= matcher.groupCount()) {
				mcuVersion = matcher.group(1);
				fpgaVersion = matcher.group(2);
			}
		}
	}

	/**
	 * A second call replaces the earlier listener.
	 */
	public void registerListener(EXDeviceManagerListener listener) {
		mClientListener = listener;
	}


	/**
	 * Returns true only when a new attempt was started from NOT_CONNECTED; while CONNECTING or
	 * CONNECTED it does nothing and returns false. The connect call runs on its own thread, so
	 * this returns before the link exists.
	 */
	public boolean connectDevice(final BluetoothDevice device) {

		boolean	bRet = false;
	
		switch(mConnState) {
		case NOT_CONNECTED:
			// if not connect, now connect
			mConnState = EXDeviceConnState.CONNECTING;

			Runnable connectionRun = new Runnable(){
				@Override
				public void run() {
					// Reflection asks for the connectGatt overload that takes a transport so LE
					// can be forced; when that method does not exist, the three-argument
					// connectGatt is used instead.
					try {
						// connectGatt with a transport argument, looked up by reflection
						Method connect = device.getClass().getMethod("connectGatt",
								Context.class, boolean.class, BluetoothGattCallback.class, int.class);
						try {
							mMelnoroDevice = (BluetoothGatt) connect.invoke(device,
									ControlActivity.getAppContext(), false, mBtGattCallback, BluetoothDevice.TRANSPORT_LE);

						} catch (IllegalArgumentException e) {
							// A failed invocation resets the state so that a later connectDevice
							// can try again.
							mConnState = EXDeviceConnState.NOT_CONNECTED;
						} catch (ReflectiveOperationException e){
							mConnState = EXDeviceConnState.NOT_CONNECTED;
						}
					} catch (NoSuchMethodException e) {
						mMelnoroDevice = device.connectGatt(ControlActivity.getAppContext(), false, mBtGattCallback);
					}				}
			};

			Thread connectThread = new Thread(connectionRun);
			connectThread.start();

			bRet = true;
			break;
		default:
			break;
		}

		return bRet;
	}

	/**
	 * The state drops to NOT_CONNECTED at once, while the close and the listener's
	 * deviceDisconnected come later from onConnectionStateChange.
	 */
	public void disconnectDevice(){
		if(mConnState != EXDeviceConnState.NOT_CONNECTED){
			if (mMelnoroDevice != null) { // null while the connect call has not returned
				mMelnoroDevice.disconnect();
			}
			mConnState = EXDeviceConnState.NOT_CONNECTED;
		}
	}

	public boolean isConnected() {
		return mConnState == EXDeviceConnState.CONNECTED;
	}
	
	/**
	 * Example: query() sends the bytes of "CMDS:01\r". The carriage return ends each command, just
	 * as it ends each reply. True means the value was handed to writeCharacteristic, whose own
	 * result is not checked.
	 */
	private boolean writeString(String dataString) {
        boolean	bRet;

		if((mConnState == EXDeviceConnState.CONNECTED) && (mMelnoroDataCharacteristic != null)) {
			StringBuilder sb = new StringBuilder(dataString);
			sb.append('\r');

			byte[] cmdPkt = sb.toString().getBytes();

			mMelnoroDataCharacteristic.setValue(cmdPkt);
			mMelnoroDevice.writeCharacteristic(mMelnoroDataCharacteristic);
            bRet = true;
		}
        else {
            bRet = false;
        }
        return bRet;
	}

	// methods available to send commands
	public boolean query() {
		return writeString(QueryCommandStr);
	}

	public boolean powerOn() {
		return writeString(PowerOnCommandStr);
	}

	public boolean powerOff() { return writeString(PowerOffCommandStr); }

	public boolean powerToggle() {
		return writeString(PowerToggleCommandStr);
	}

	public boolean decreaseVolume() {
		return writeString(DecrementVolumeCommandStr);
	}

	public boolean increaseVolume() { return writeString(IncrementVolumeCommandStr); }

	public boolean toggleMute() { return writeString(MuteToggleCommandStr); }

	public boolean nextInput() { return writeString(NextInputCommandStr); }

	public boolean nextOutput() { return writeString(NextOutputCommandStr); }

	public boolean readVersion() { return writeString(GetVersionCommandStr); }

    /**
     * The codes come from a single reply digit; 8, 9 and any negative value map to "---".
     */
    public String deviceInputAsString(int inputNumber) {
        String strInput;

        switch(inputNumber) {
            case 0:
                strInput = "AES";
                break;
            case 1:
                strInput = "SPDIF";
                break;
            case 2:
                strInput = "TOSLINK";
                break;
            case 3:
                strInput = "ANALOG";
                break;
            case 4:
                strInput = "USB";
                break;
            case 5:
                strInput = "EXONET";
                break;
            case 6:
                strInput = "AIR";
                break;
            case 7:
                strInput = "TUNER";
                break;
            default:
                strInput = "---";
                break;
        }

        return strInput;
    }

    /**
     * The code comes from character 9 of the query reply; any value outside 0 to 3 maps to "---".
     */
    public String deviceOutputAsString(int outputNumber) {
        String strOutput;

        switch(outputNumber) {
            case 0:
                strOutput = "MAIN";
                break;
            case 1:
                strOutput = "HEAD";
                break;
            case 2:
                strOutput = "EXONET";
                break;
            case 3:
                strOutput = "AIR";
                break;
            default:
                strOutput = "---";
                break;
        }

        return strOutput;
    }

    /**
     * Code 0 and any value not listed map to "No Clock".
     */
    public String deviceSampleRateAsString(int sampleRate) {
        String strSampleRate;

        switch(sampleRate) {
            case 1:
                strSampleRate = "No PLL";
                break;
            case 2:
                strSampleRate = "192K";
                break;
            case 3:
                strSampleRate = "176.4K";
                break;
            case 4:
                strSampleRate = "96K";
                break;
            case 5:
                strSampleRate = "88.2K";
                break;
            case 6:
                strSampleRate = "48K";
                break;
            case 7:
                strSampleRate = "44.1K";
                break;
            case 8:
                strSampleRate = "384K";
                break;
            case 9:
                strSampleRate = "352.8K";
                break;
            case 10:
                strSampleRate = "DSD";
                break;
            default:
                strSampleRate = "No Clock";
                break;
        }

        return strSampleRate;
    }

}
