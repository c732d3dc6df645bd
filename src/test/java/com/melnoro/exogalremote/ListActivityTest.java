/*
 * Checks ListActivity's start-up paths for the phone's Bluetooth state: no adapter, no BLE
 * feature, Bluetooth off with the enable request declined or accepted, and the normal case where
 * the scan starts. Each test sets the shadow adapter and the package-manager feature before
 * opening the activity, because the checks run when the activity starts. A final alert is one
 * whose OK button finishes the activity, and assertFinalAlert checks both its message and that
 * result.
 */
package com.melnoro.exogalremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Opening the app checks the phone's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    /**
     * Robolectric's package manager then reports FEATURE_BLUETOOTH_LE as given, so the test can
     * make BLE present or absent.
     */
    private static void setBle(boolean present) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, present);
    }

    /**
     * setupActivity runs the activity through create, start and resume, and idling the main looper
     * then runs anything it posted, such as a dialog or the scan start.
     */
    private static ListActivity open() {
        ListActivity activity = Robolectric.setupActivity(ListActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The showing dialog's message, after checking that OK closes the activity. */
    private static void assertFinalAlert(Activity activity, int messageId) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals(activity.getString(messageId), shadowOf(dlg).getMessage().toString());
        // Clicking OK must finish the activity; that is what makes the alert final.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOnWithBleScansAndShowsSpinner() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setBle(true);
        ListActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ble_scan_progress).getVisibility());
        // Exactly one scan callback must be registered with the LE scanner.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().size());
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog or one that is not showing counts as no alert.
        assertTrue(dlg == null || !dlg.isShowing());
    }

    @Test
    public void noAdapterGivesFinalAlert() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFinalAlert(open(), R.string.no_bt_warning);
    }

    @Test
    public void noBleFeatureGivesFinalAlert() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setBle(false);
        assertFinalAlert(open(), R.string.no_ble_warning);
    }

    @Test
    public void bluetoothOffAsksToEnable() {
        // The adapter stays disabled, as no Phone turns it on here, so the activity asks the
        // system to enable it.
        setBle(true);
        ListActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        // The shadow records the enable request instead of running it, so the test answers it
        // itself.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // Declined: a final alert.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFinalAlert(activity, R.string.bt_not_enabled_warning);

        // Accepted: the system turns Bluetooth on and the scan starts.
        ListActivity second = open();
        request = shadowOf(second).getNextStartedActivityForResult();
        // The adapter is turned on before the result arrives, as the system does when the user
        // accepts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(second).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, second.findViewById(R.id.ble_scan_progress).getVisibility());
        assertFalse(second.isFinishing());
    }
}
