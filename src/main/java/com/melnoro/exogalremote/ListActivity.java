/*
 * Scans for a nearby Bluetooth LE device whose advertised name matches a fixed pattern and, on the
 * first match, opens ControlActivity with that device's address. onStart checks the adapter and
 * either asks the user to enable Bluetooth, continuing in onActivityResult, or starts a scan
 * directly through the legacy adapter callback or BluetoothLeScanner depending on SDK level. A
 * handler-posted timeout ends the scan after ten seconds and offers a retry dialog, and a match
 * cancels it. mScanning keeps start and stop from repeating, mActive keeps a match after onStop
 * from launching anything, and mAlertDlg holds the showing dialog so stopScan and onStart can
 * dismiss it.
 */
package com.melnoro.exogalremote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ListActivity extends Activity {
    /**
     * True between onStart and onStop; deviceFound reads it to decide whether a match may open the
     * control screen or should only end the scan.
     */
    private Boolean					mActive = false;
    
    /**
     * Request code that lets onActivityResult recognise the reply to the enable-Bluetooth prompt.
     */
    static final private int		REQUEST_ENABLE_BT = 100;
    
    BluetoothManager			mBluetoothManager = null;
    BluetoothAdapter			mBluetoothAdapter = null;

    /**
     * Set only after a scan actually starts and cleared in stopScan, so repeated startScan calls
     * don't start a second scan and stopScan never stops a scanner that isn't running.
     */
    private boolean				mScanning = false;
    
    /**
     * The dialog currently shown, or null; cleared by the dialog buttons themselves and by the
     * dismissals in onStart and stopScan.
     */
    private AlertDialog			mAlertDlg = null;
    private static final int	BLUETOOTH_SCAN_PERIOD_MS = 10000;	// ten second BLE scan
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so the timeout and the
     * posted alerts and launches run on the main thread.
     */
    final Handler               mHandler = new Handler();

    /**
     * Scanner, filter list and settings are created together on the first Lollipop-or-later
     * startScan and reused by every later scan and by stopScan.
     */
    private BluetoothLeScanner	mLEScanner = null;
    private ScanSettings		settings;
    private List<ScanFilter>	filters;
    private ScanCallback		mScanCallback = null;
    
    private static Context		myContext;  
    private static ListActivity	thisActivity;  

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept statically so the scan callbacks can build toasts through getAppContext.
        myContext = getApplicationContext();
        
        thisActivity = this;

        setContentView(R.layout.activity_list);
        
        getActionBar().setDisplayShowTitleEnabled(false);
        
        // Initializes Bluetooth adapter.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    @Override
    protected void onStart() {
    	super.onStart();

    	startBluetooth();

    	mActive = true;
    	
    	if (mAlertDlg != null) {
    		mAlertDlg.dismiss();
    		mAlertDlg = null;
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// stopScan also cancels the pending timeout and dismisses any open dialog, so neither
    	// outlives the stopped activity.
    	stopScan();
    	
    	mActive = false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Check to see if the User has enabled Bluetooth.	We use an Activity for result
    	// so that we know whether the user opted out or not.
    	if (REQUEST_ENABLE_BT == requestCode) {
    		// Even with Bluetooth enabled, a device without the BLE feature gets the final alert,
    		// whose OK button closes the activity.
    		if (RESULT_OK == resultCode) {
    			// The Bluetooth has been enabled
		        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		        	showFinalAlert(R.string.no_ble_warning);
		        } else {
		        	startScan();
				}
    		} else {
    			showFinalAlert(R.string.bt_not_enabled_warning);
    		}
    	}
    }
    
	/**
	 * Three outcomes: no adapter posts the no_bt_warning alert; a disabled adapter launches the
	 * system enable prompt; an enabled adapter goes on to the BLE feature check and then
	 * startScan.
	 */
	public void startBluetooth() {
        runOnUiThread(new Runnable() {
            public void run() {
		        // Ensures Bluetooth is available on the device and it is enabled.
                if (null != mBluetoothAdapter) {
			        if (!mBluetoothAdapter.isEnabled()) {
			            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			        } else {
			        	showFinalAlert(R.string.no_ble_warning);
			            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			                mHandler.post(new Runnable() {
								@Override
								public void run() {
									showFinalAlert(R.string.no_ble_warning);
								}
			                });
			            }
			            else
			            {
			            	startScan();
			            }
			        }
		        }
		        else
		        {
		            mHandler.post(new Runnable() {
						@Override
						public void run() {
							showFinalAlert(R.string.no_bt_warning);
						}
		            });
		        }
            }
        });
    }

    /**
     * Posted by startScan with a 10000 ms delay and removed by stopScan and deviceFound. stopScan
     * runs first because it dismisses mAlertDlg; showing the retry dialog afterwards keeps it from
     * being dismissed at once.
     */
    final Runnable bleScanTimeout = new Runnable() {
        public void run() {
            stopScan();
            showBleScanRetry();
        }
    };
    
    /**
     * Not cancelable, so the only way out is RETRY, which restarts the scan and its timeout.
     */
    public void showBleScanRetry() {
	        AlertDialog.Builder dlgBldr = new AlertDialog.Builder(this);
	    	dlgBldr.setTitle(R.string.no_devices_found);
	        dlgBldr.setMessage(R.string.melnoro_not_found);
	        dlgBldr.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// The dialog is closing itself, so the reference is dropped to keep a later
	            	// stopScan or onStart from dismissing it again.
	            	mAlertDlg = null;
	            	startScan();
	            }
	        });
	        AlertDialog dlg = dlgBldr.create();
	        dlg.setCancelable(false);
	        dlg.show();

	        // Save the dialog object so we can dismiss if activity stops
	        mAlertDlg = dlg;
    }

    /**
     * Not cancelable, so OK is the only way out and it always finishes the activity.
     */
    public void showFinalAlert(int msgId) {
        AlertDialog.Builder dlgBldr = new AlertDialog.Builder(this);
        dlgBldr.setMessage(msgId);
        dlgBldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mAlertDlg = null;
                finish();
            }
        });
        AlertDialog dlg = dlgBldr.create();
        dlg.setCancelable(false);
        dlg.show();

        // Save the dialog object so we can dismiss if activity stops
        mAlertDlg = dlg;
    }

    /**
     * The timeout is posted on every call, even while a scan is already running; removeCallbacks
     * in stopScan clears every pending copy at once.
     */
    public void startScan() {
		Toast.makeText(this,"Scanning for device",Toast.LENGTH_SHORT).show();
		// Stops scanning after a pre-defined scan period.
		mHandler.postDelayed(bleScanTimeout, BLUETOOTH_SCAN_PERIOD_MS);

		// Created once and reused, because stopScan must hand the scanner the same callback object
		// that startScan registered.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (null == mScanCallback)) {
			mScanCallback = new ScanCallback() {
			    @Override
			    public void onScanResult(int callbackType, ScanResult result) {
			        final BluetoothDevice device = result.getDevice();
			        final String deviceName = device.getName();
           		    // The name must be exactly "MELNORO_Comet_DAC" or begin with "Comet_". Devices
           		    // that report no name are ignored.
           		    if ((null != deviceName) && (deviceName.equals("MELNORO_Comet_DAC") || deviceName.startsWith("Comet_"))) {
           		    	deviceFound(device.getAddress());
           		    }
			    }
			    
			    @Override
			    public void onBatchScanResults(List<ScanResult> results) {
			        // Only the first result of the batch is examined
			        Iterator<ScanResult> iterator = results.iterator();
			        if (iterator.hasNext()) {
			            ScanResult sr = iterator.next();
			            final BluetoothDevice device = sr.getDevice();
			            final String deviceName = device.getName();
	           		    if ((null != deviceName) && (deviceName.equals("MELNORO_Comet_DAC") || deviceName.startsWith("Comet_"))) {
	           		    	deviceFound(device.getAddress());
	           		    }
			        }
			    }
				
			    @Override
			    public void onScanFailed(int errorCode) {
			    	// The error code is only logged and shown; the scan is not restarted, and the
			    	// timeout still ends it later.
			    	Log.e("Scan Failed", "Error Code: " + errorCode);
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ListActivity.getAppContext(),"BLE Scan Failed: " + errorCode,Toast.LENGTH_LONG).show();
					    }
					});
			    }
			};
		}

    	if (!mScanning) {
    		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (null == mLEScanner)) {
		        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
		        // The filter list stays empty, so no filtering happens in the scanner; name
		        // matching is done in the callbacks.
		        filters = new ArrayList<ScanFilter>();
		        settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
		    }
    		
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
            else
            {
				mLEScanner.startScan(filters, settings, mScanCallback);
            }
    		// The progress view is shown before mScanning is set; stopScan hides it again when it
    		// stops the scan.
    		updateViewScanning();
			mScanning = true;
    	}
	}

    public void stopScan() {

    	// Stopping the scanner depends on mScanning, but removing the timeout and dismissing the
    	// dialog happen on every call.
    	if (mScanning) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            else
            {
				mLEScanner.stopScan(mScanCallback);
            }
    		mScanning = false;
        	updateViewNotScanning();
    	}
    	
		// Remove any pending timeout messages
    	mHandler.removeCallbacks(bleScanTimeout);
    	
    	if (mAlertDlg != null) {
    		mAlertDlg.dismiss();
    		mAlertDlg = null;
    	}
    }
    
	/**
	 * Pre-Lollipop counterpart of mScanCallback, applying the same name rule to each reported
	 * device.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
       		final String deviceName = device.getName();
			if ((null != deviceName) && (deviceName.equals("MELNORO_Comet_DAC") || deviceName.startsWith("Comet_"))) {
       		    deviceFound(device.getAddress());
       		}
		}
	};
	
	/**
	 * Called for every matching advertisement. The first match while active and scanning calls
	 * stopScan, which clears mScanning, so later matches are ignored: if two Comet_ devices report
	 * during one scan, the first launches the control screen and the second finds mScanning false
	 * and does nothing.
	 */
	public void deviceFound(String deviceAddress) {
    	mHandler.removeCallbacks(bleScanTimeout);

		if (mActive) {
			if (mScanning) {
				stopScan();

				// The launch is posted to the handler, so it runs on the main thread after the
				// current callback has returned.
				mHandler.post(new Runnable() {
			        public void run() {
						Toast.makeText(ListActivity.getAppContext(),"Connecting to "+deviceAddress,Toast.LENGTH_LONG).show();

					 	Intent controlActivity = new Intent(ListActivity.this, ControlActivity.class);
					 	// The selected device's address travels to ControlActivity under the key
					 	// "deviceAddress".
					 	controlActivity.putExtra("deviceAddress", deviceAddress);
					 	startActivity(controlActivity);
			        }
			    });
			}
		}
		else
		{
			// A match arriving after onStop only ends the scan and opens nothing.
			stopScan();
		}
	}

	/**
	 * Both view updates go through runOnUiThread, so they may be called from any thread.
	 */
	public void updateViewScanning() {
    	runOnUiThread(new Runnable() {
            public void run() {
            	findViewById(R.id.ble_scan_progress).setVisibility(View.VISIBLE);
            }
    	});
	}
	
	public void updateViewNotScanning() {
    	runOnUiThread(new Runnable() {
            public void run() {
            	findViewById(R.id.ble_scan_progress).setVisibility(View.GONE);
            }
    	});
	}

	/**
	 * Returns null until onCreate has run at least once.
	 */
	public static Context getAppContext() {  
        return ListActivity.myContext;  
    }  

	/**
	 * Returns the most recently created instance, or null before any onCreate.
	 */
	public static ListActivity getInstance() {  
	    return ListActivity.thisActivity;  
	} 
	
}
