package com.melnoro.exogalremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ControlActivity extends Activity {

	// connection states used to deal with Detail View
	//   (which keeps this activity in background state) 
	private enum ControlActivityState {
		CTRL_ACTIVE,
		CTRL_BKGD,
		DETAIL_ACTIVE,
		DETAIL_BKGD
	}
	
	private Boolean mConnectTimeoutActive = false;
	private ControlActivityState mState = ControlActivityState.CTRL_BKGD;
	private Boolean mBluetoothResetting = false;
	private AlertDialog mAlertDlg = null;
	// timings
	private static final int BLUETOOTH_CONNECT_PERIOD_MS = 45000; // 45 seconds to connect
	private static final int BLUETOOTH_REENABLE_RETRY_PERIOD_MS = 200; // check if enabled every 200 ms
	// delay before issuing a query
	private static final int QUERY_DELAY_MS = 200; 
	// repeat rate of a held volume button
	private static final int VOLUME_REPEAT_RATE_MS = 100;

	/**
	 * These are static so code without a reference to the activity can reach it. They hold the
	 * most recently created instance and are replaced on each onCreate.
	 */
	private static Context myContext;
	private static ControlActivity thisActivity;

	/**
	 * This is static, so one device manager is shared by every instance of this activity and
	 * returned by getDeviceManager().
	 */
	private static final EXDeviceManager mEXDevice = new EXDeviceManager();
	private String mEXDeviceAddress; // address of the device to connect to, also shown in toasts

	// timer to repeat button click while pressed
	private Timer buttonRepeatTimer = null;

	// Bluetooth Things
	BluetoothManager mBluetoothManager = null;
	BluetoothAdapter mBluetoothAdapter = null;
	
	// These are for canceling/resetting the connection to device after too long
	// Otherwise it will keep trying forever, and never connect
	final Handler mHandler = new Handler();
	/**
	 * This fires only if no deviceConnected, onStop or RESET/RESCAN path removed it first, and it
	 * shows the dialog on the handler's thread.
	 */
	final Runnable bleConnectTimeout = new Runnable() {
		public void run() {
			showBleConnectTimeout();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true); // show the Up arrow in the action bar

		myContext = this.getApplicationContext();
		thisActivity = this;
		mState = ControlActivityState.CTRL_BKGD;

		mEXDevice.registerListener(mEXListener);
		
		setContentView(R.layout.activity_control);

		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		
		//set up a click handler to know when a button is pressed so we can continuosly increase/decrease volume
		View.OnTouchListener buttonRepeatHandler = new View.OnTouchListener(){	        
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    	// make sure nothing is running, clean up if it is.
	                    if (buttonRepeatTimer != null) {buttonRepeatTimer.cancel();}
	                    // Timer tasks run on a background thread, so each repeated click is passed
	                    // to the UI thread.
	                    buttonRepeatTimer = new Timer("ButtonRepeatTimer");
	                    buttonRepeatTimer.schedule(new TimerTask() {
	                    	public void run(){
	                    		runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    	v.performClick(); // issue a click for each interval
                                    }
                                });
                               }
	                    	}, VOLUME_REPEAT_RATE_MS, VOLUME_REPEAT_RATE_MS);
	                    // This click fires right away and repeats start after 100 ms. A 350 ms
	                    // hold gives clicks at 0, 100, 200 and 300 ms, four in all.
	                    v.performClick(); // immediate, then wait for rate to repeat
	                    
	                    // play the click sound here, since sound effects stay disabled for the button otherwise
	                    v.setSoundEffectsEnabled(true);
	                    v.playSoundEffect(SoundEffectConstants.CLICK);
	                    v.setSoundEffectsEnabled(false);
	                    
	                    break;
                    // A release or a cancelled touch stops the repeats, and the missing break only
                    // falls into the empty default.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    	// stop the event loop
	                    if (buttonRepeatTimer != null) {
	                    	buttonRepeatTimer.cancel();
	                        buttonRepeatTimer = null;
                        }
                	default:
                		break;
                }
                // The touch is consumed, so the view never produces its own click; the
                // performClick calls above are the only clicks.
                return true;
            }
    	};
    	// now set the above handler
    	 Button decreaseBtn = findViewById(R.id.volume_decrease_btn);
         decreaseBtn.setOnTouchListener(buttonRepeatHandler);
    	 Button increaseBtn = findViewById(R.id.volume_increase_btn);
         increaseBtn.setOnTouchListener(buttonRepeatHandler);

		mEXDeviceAddress = getIntent().getStringExtra("deviceAddress");
	}

	@Override
    protected void onRestart() {
		super.onRestart();
		// Coming back after onStop means the connection was already dropped there. Unless the
		// detail view is on top, the activity closes rather than reconnecting.
		if (mState != ControlActivityState.DETAIL_ACTIVE) {
			mState = ControlActivityState.CTRL_BKGD;
			this.finish(); // so we don't keep trying to reconnect
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mAlertDlg != null) {
			mAlertDlg.dismiss();
			mAlertDlg = null;
		}
		// onRestart may already have called finish() before onStart runs, and this check stops a
		// reconnect on an activity that is closing.
		if (!isFinishing()) {
			mState = ControlActivityState.CTRL_ACTIVE;

			// connect if not already connected
			if (!mEXDevice.isConnected()) {
				// The flag is cleared so that connectToDevice posts a fresh timeout for this
				// attempt.
				mConnectTimeoutActive = false;
				updateViewConnecting();
				connectToDevice();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// While the detail view covers this activity, the connection is kept open; only a real
		// trip to the background disconnects.
		if (mState != ControlActivityState.DETAIL_ACTIVE) {
			mState = ControlActivityState.CTRL_BKGD;
			mEXDevice.disconnectDevice();
			mHandler.removeCallbacks(bleConnectTimeout);
			updateViewBlank(); // in case BLE Svc takes some time to close and doesn't notify us you shouldn't be able to click in that time
			mConnectTimeoutActive = false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Up button
		case android.R.id.home:
			if (mBluetoothResetting) { // do nothing, wait for the reset to complete
				// bluetooth will be enabled soon: bluetoothResetComplete will be called
			} else { // normal
				mState = ControlActivityState.CTRL_BKGD;
				updateViewBlank(); // in case BLE Svc takes some time to close and doesn't notify us you can't click
				this.finish();
			}
			break;

		case R.id.device_info:
			if (mEXDevice.isConnected()) {
				// The state has to be set before startActivity, because this activity's onStop
				// follows and must see DETAIL_ACTIVE to keep the connection.
				mState = ControlActivityState.DETAIL_ACTIVE;
				Intent intent = new Intent(this, DetailActivity.class);
				startActivity(intent);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
		if (mBluetoothResetting) { // ignore back while bluetooth is being reset
		} else { // normal
			super.onBackPressed();
		}
    }

	public static Context getAppContext() {
		return myContext;
	}
	public static ControlActivity getInstance() {
		return thisActivity;
	}
	public static EXDeviceManager getDeviceManager() {
		return mEXDevice;
	}

	private void connectToDevice() {
		//have to have a handle on device to connect:
		final BluetoothDevice bleDevice = mBluetoothAdapter.getRemoteDevice(mEXDeviceAddress);
		if (mEXDevice.connectDevice(bleDevice)) {
			// only do this if connect was issued.
			if (!mConnectTimeoutActive) {
					mHandler.postDelayed(bleConnectTimeout, BLUETOOTH_CONNECT_PERIOD_MS);
					mConnectTimeoutActive = true;
			}
		}
	}

	public void detailViewGoingToBackground() {
		if (mState == ControlActivityState.DETAIL_ACTIVE) {
			// DETAIL_BKGD makes isActive() false, so the disconnect this causes does not trigger a
			// reconnect.
			mState = ControlActivityState.DETAIL_BKGD;
			mEXDevice.disconnectDevice();
			updateViewBlank();
		}
	}
	public void detailViewReturnFromBackground() {
		// Only the state is restored here; no connect is started.
		if (mState == ControlActivityState.DETAIL_BKGD) {
			mState = ControlActivityState.DETAIL_ACTIVE;
		}
	}
	
	/**
	 * Only the two *_ACTIVE states count, and never while Bluetooth is being reset. That keeps
	 * listener callbacks during a reset or in the background from reconnecting or touching the UI.
	 */
	private boolean isActive() {
		boolean ret = false;
		switch (mState) {
		case CTRL_ACTIVE:
		case DETAIL_ACTIVE:
			if (!mBluetoothResetting) {
				ret = true;
			}
			break;
		case CTRL_BKGD:
		case DETAIL_BKGD:
			break;
		default:
			ret = true;
			break;
		}
		return ret;
	}

	public void updateViewBlank() {
		TextView textV = this.findViewById(R.id.device_name);
		textV.setVisibility(View.INVISIBLE);
		Button powerBtn = this.findViewById(R.id.power_btn);
		powerBtn.setVisibility(View.INVISIBLE);
		RelativeLayout controls = this.findViewById(R.id.device_controls);
		controls.setVisibility(View.INVISIBLE); // default to off
		ProgressBar progBar = this.findViewById(R.id.ble_connect_progress);
		progBar.setVisibility(View.GONE);
	}
	public void updateViewConnecting() {
		// clears existing settings as if blank
		TextView textV = this.findViewById(R.id.device_name);
		textV.setVisibility(View.INVISIBLE);
		Button powerBtn = this.findViewById(R.id.power_btn);
		powerBtn.setVisibility(View.INVISIBLE);
		RelativeLayout controls = this.findViewById(R.id.device_controls);
		controls.setVisibility(View.INVISIBLE); // default to off
		// shows progress bar
		ProgressBar progBar = this.findViewById(R.id.ble_connect_progress);
		progBar.setVisibility(View.VISIBLE);
	}
	public void updateViewDeviceNameOnly(String name) {
		// shows only the device name, the other controls stay hidden
		ProgressBar progBar = this.findViewById(R.id.ble_connect_progress);
		progBar.setVisibility(View.GONE);
		TextView textV = this.findViewById(R.id.device_name);
		textV.setText(name);
		textV.setVisibility(View.VISIBLE);
		Button powerBtn = this.findViewById(R.id.power_btn);
		powerBtn.setVisibility(View.INVISIBLE);
		RelativeLayout controls = this.findViewById(R.id.device_controls);
		controls.setVisibility(View.INVISIBLE); // default to off
	}
	public void updateViewFromDevice() {
		ProgressBar progBar = this.findViewById(R.id.ble_connect_progress);
		progBar.setVisibility(View.GONE);
		TextView textV = this.findViewById(R.id.device_name);
		textV.setVisibility(View.VISIBLE);
		Button powerBtn = this.findViewById(R.id.power_btn);
		powerBtn.setVisibility(View.VISIBLE);
		RelativeLayout controls = this.findViewById(R.id.device_controls);
		// The other controls are shown only while the device reports power on, so they cannot be
		// used while it is off.
		if (mEXDevice.getDevicePoweredOn()) {
			powerBtn.setBackgroundResource(R.drawable.powered_on);
			controls.setVisibility(View.VISIBLE); // turn on other controls
		} else {
			powerBtn.setBackgroundResource(R.drawable.powered_off);
			controls.setVisibility(View.INVISIBLE); // hide other controls
		}
		Button mute = this.findViewById(R.id.mute_btn);
		switch (mEXDevice.getDeviceMuteState()) {
			case MUTED:
				mute.setBackgroundResource(R.drawable.muted);
				break;
			case REDUCED:
				mute.setBackgroundResource(R.drawable.mute_reduced);
				break;
			default: //case NOT_MUTED:
				mute.setBackgroundResource(R.drawable.mute);
				break;
		}
		TextView inputV = findViewById(R.id.input_name);
		inputV.setText(mEXDevice.getDeviceInput());
		TextView outputV = findViewById(R.id.output_name);
		outputV.setText(mEXDevice.getDeviceOutput());
		// we do this because by default we want to keep layouts the same width. If we center on numbers, the width gets truncated to the maximum number.
		// that means that volume will appear to be moving left-right, when in fact it's just the nubmer's bounding box growing and shrinking
		// that's kindof annoying so I manufacture the strings here.
		int volume = mEXDevice.getDeviceVolume();
		String volStr;
		// The raw volume counts half steps, so it is halved and the remainder becomes the
		// fraction: 7 shows "3.5" and 8 shows "4.0". The text then always has one decimal.
		volStr = String.valueOf(volume/2); 
		volStr = volStr.concat((((volume % 2) != 0)?".5":".0"));
		TextView volumeV = findViewById(R.id.volume_txt);
		volumeV.setText(volStr);
		// mutes the volume visually too.
		if (mEXDevice.getDeviceMuteState() == EXDeviceManager.EXDeviceMuteState.MUTED) {
			volumeV.setTextColor(Color.GRAY);
		} else {
			volumeV.setTextColor(Color.YELLOW);
		}
	}
	public void postDelayedQuery() {
		// The query goes through the activity's handler after 200 ms instead of running on the
		// calling thread.
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	mEXDevice.query();
            }
        }, QUERY_DELAY_MS);
	}

	// ----------------------------------------------- //
	// ------------ Control View methods ------------- //
	// ----------------------------------------------- //
	
	// Click callbacks for the control buttons.
	
	public void onPowerButtonClick(View v) {
		mEXDevice.powerToggle();
	}
	public void onVolumeDecreaseClick(View v) {
		mEXDevice.decreaseVolume();
	}
	public void onVolumeIncreaseClick(View v) {
		mEXDevice.increaseVolume();
	}
	public void onMuteButtonClick(View v) {
		mEXDevice.toggleMute();
	}
	public void onNextInputButtonClick(View v) {
		mEXDevice.nextInput();
	}
	public void onNextOutputButtonClick(View v) {
		mEXDevice.nextOutput();
	}
	
	// ------------------------------------------------ //
	// ---------------- Device Listener --------------- //
	// ------------------------------------------------ //

    private EXDeviceManager.EXDeviceManagerListener mEXListener = new EXDeviceManager.EXDeviceManagerListener() {
		@Override
		public void deviceDisconnected() {
			// Listener callbacks may come from a worker thread, so view changes are posted to the
			// UI thread.
			if (isActive()) {
				// this is initiated by the DeviceManager layer, has to be responsible to the UI
				//   (worker threads can't update ui elements)
				runOnUiThread(new Runnable() {
		        	public void run() {
   						updateViewConnecting();
   			            
   			            //kill detail view if open
   			            DetailActivity theDetailView = DetailActivity.getInstance();
   			            if (theDetailView != null) {
   			            	theDetailView.finish();
   			            }    	   			        
						// A disconnect while active is treated as a drop, and a new connect starts
						// right away.
						Toast.makeText(getApplicationContext(), "Retrying " + mEXDeviceAddress, Toast.LENGTH_SHORT).show();
   	            		// now try to do the connect attempt again
   	            		connectToDevice();		
      	        }
		        });
			}
		}

		@Override
		public void deviceConnected() {
			if (isActive()) {
				// connected: cancel the connect timeout and any timeout dialog
	            mHandler.removeCallbacks(bleConnectTimeout);
	    		if (mAlertDlg != null) {
					mAlertDlg.dismiss();
					mAlertDlg = null;
				}
	    		mConnectTimeoutActive = false;
				runOnUiThread(new Runnable() {
		        	public void run() {
		        		updateViewDeviceNameOnly(mEXDevice.getDeviceName());
		        	}
		        });
			} else {
				// not active anymore, so drop the connection
				mEXDevice.disconnectDevice();
			}
		}
		
		@Override
		public void deviceStateChanged() {
			if (isActive()) {
				// this is initiated by the DeviceManager layer, has to be responsible to the UI
				//   (worker threads can't update ui elements)
				runOnUiThread(new Runnable() {
		        	public void run() {
						updateViewFromDevice();
		        	}
		        });
			} else {
				mEXDevice.disconnectDevice();
			}
		}
    };
	
	// -------------------------------------------------- //
	// ---------------- BT Error Handling --------------- //
	// -------------------------------------------------- //

    /**
     * Shows the connect timeout dialog.
     */

    public void showBleConnectTimeout() {
    	// lets the user reset bluetooth on the device, keep waiting, or go back to rescan
    	ProgressDialog bTErr = new ProgressDialog(this);
    	bTErr.setMessage(getResources().getString(R.string.reset_bt_confirm)); // a generic error
    	bTErr.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	bTErr.setButton(DialogInterface.BUTTON_POSITIVE, "RESET BLUETOOTH", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			mAlertDlg = null;
            	// The reset runs in a later handler message, so this click callback returns first.
            	mHandler.post(new Runnable(){ //handler thread
					@Override
					public void run() {
                    	updateViewBlank();
        	            resetBluetooth(); // disable and re-enable bt on the device
                    	updateViewBlank();
                    	mConnectTimeoutActive = false; // because we reset the bt.
		           }});
    		}});
    	bTErr.setButton(DialogInterface.BUTTON_NEUTRAL, "KEEP WAITING", new DialogInterface.OnClickListener() {
    	   public void onClick(DialogInterface dialog, int id) {
    		   mAlertDlg = null;
    		   // Starts another full 45 s timeout. The flag stops connectToDevice from posting a
    		   // second one alongside it.
    		   mHandler.postDelayed(bleConnectTimeout, BLUETOOTH_CONNECT_PERIOD_MS); // waiting some more...
    		   mConnectTimeoutActive = true;
    	   }});
    	bTErr.setButton(DialogInterface.BUTTON_NEGATIVE, "RESCAN", new DialogInterface.OnClickListener() {
    	   public void onClick(DialogInterface dialog, int id) {
    		   mAlertDlg = null;
    		   mEXDevice.disconnectDevice();
    		   updateViewBlank();
    		   mConnectTimeoutActive = false;
    		   // Closing this activity leaves the connection attempt behind and returns to the
    		   // previous screen.
    		   finish();
    	   }});
    	// The user has to pick one of the three buttons, so the timeout state is always resolved
    	// by one of them.
    	bTErr.setCancelable(false); // cannot dismiss by pressing outside the box or with back
    	bTErr.show();
    	// Kept so that onStart, deviceConnected or a button click can dismiss or forget it; only
    	// one dialog is tracked at a time.
    	mAlertDlg = bTErr;
    }

    public void resetBluetooth() {
  	   // Set first so that the disconnect callbacks caused by this reset see isActive() as false
  	   // and do not start a reconnect. It also blocks Up and Back until bluetoothResetComplete.
  	   mBluetoothResetting = true;
		// complete session reset - might help it connect again
  	   mEXDevice.disconnectDevice();
  	   mBluetoothAdapter.disable();
  	   bluetoothReenableCheckTimer = new Timer(); // timer to check and re-enable bluetooth
  	   // Polls every 200 ms on a timer thread and asks for enable() on every tick while the
  	   // adapter is still off.
  	   bluetoothReenableCheckTimer.schedule(new TimerTask() {
  		  public void run(){
  			 if (mBluetoothAdapter.isEnabled()) { // if bluetooth is actually on
  				 // The timer cancels itself from inside its own task, so no further ticks run
  				 // after Bluetooth is back on.
  				 bluetoothReenableCheckTimer.cancel(); // stop this, bluetooth is back on
  				 bluetoothResetComplete();
  			 } else { // still off, ask for it to be enabled
  				mBluetoothAdapter.enable();
  			 }
  		  }
  	   },BLUETOOTH_REENABLE_RETRY_PERIOD_MS,BLUETOOTH_REENABLE_RETRY_PERIOD_MS);
     }

	private Timer bluetoothReenableCheckTimer;

   public void bluetoothResetComplete() {
  	 mBluetoothResetting = false;
  	 // This is called from the timer thread, so the view and the toast have to go through the UI
  	 // thread.
  	 runOnUiThread(new Runnable() {
		     public void run() {
		  		if (mState == ControlActivityState.CTRL_ACTIVE) { // or else we will spring back if we're queued twice
		  			updateViewConnecting();
		  			Toast.makeText(getApplicationContext(), "Connecting to " + mEXDeviceAddress, Toast.LENGTH_LONG).show();
		  			connectToDevice();
		  		}
		     }
  		  });
   }

   public void showFinalAlert(int reason) {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	// The message is a string resource id, and OK always closes the activity.
	   	builder.setMessage(reason).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	   		   public void onClick(DialogInterface dialog, int id) {
	   			mAlertDlg = null;
	   		    ControlActivity.this.finish();
	   	   	}});
	   	AlertDialog alert = builder.create();
	   	alert.setCancelable(false);
	    alert.show();     // display the dialog
		mAlertDlg = alert;
   }

}
