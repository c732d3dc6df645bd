package com.melnoro.exogalremote;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the connected device's details. ControlActivity opens it from the device_info menu item
 * and keeps the connection while it is on top.
 */
public class DetailActivity extends Activity {

	/**
	 * This holds the most recently created instance, so ControlActivity can close it when the
	 * connection drops. It is null until the first onCreate.
	 */
	private static DetailActivity thisActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;

		setContentView(R.layout.activity_detail);

		EXDeviceManager device = ControlActivity.getDeviceManager();
		((TextView)findViewById(R.id.table_device_name)).setText(device.getDeviceName());
		((TextView)findViewById(R.id.table_input_name)).setText(device.getDeviceInput());
		((TextView)findViewById(R.id.table_output_name)).setText(device.getDeviceOutput());
		((TextView)findViewById(R.id.table_sample_rate)).setText(device.getDeviceSampleRate());
		((TextView)findViewById(R.id.table_version)).setText(
				device.getDeviceMcuVersion() + " " + device.getDeviceFpgaVersion());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ControlActivity.getInstance().detailViewReturnFromBackground();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only does something while this view covers ControlActivity; after Back, ControlActivity
		// is already active again.
		ControlActivity.getInstance().detailViewGoingToBackground();
	}

	public static DetailActivity getInstance() {
		return thisActivity;
	}
}
