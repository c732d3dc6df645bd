package com.melnoro.exogalremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the phone around the app under Robolectric, for the tests and the start: Bluetooth on,
 * BLE present, the DAC stand-in in range, and the activity stack that the system keeps.
 */
class Phone {
    static final String DAC_ADDRESS = "00:1A:7D:DA:71:13";
    private static final long WAIT_MS = 5000;
    private static final long STEP_MS = 10;

    final DacStandIn dac = new DacStandIn(DAC_ADDRESS, EXDeviceManager.CometPeripheralName);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    Phone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        dac.setInRange(true);
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Opens the control screen for the DAC, as ListActivity does when its scan finds it. */
    ControlActivity openControl() {
        return open(ControlActivity.class, new Intent().putExtra("deviceAddress", DAC_ADDRESS));
    }

    /** Picks device_info in the top activity's menu; returns what is on top then. */
    Activity openDetail() {
        shadowOf(top()).clickMenuItem(R.id.device_info);
        settle();
        return top();
    }

    /** True once the control screen is on top and shows the DAC's state. */
    boolean showsDac() {
        return top() instanceof ControlActivity
                && top().findViewById(R.id.power_btn).getVisibility() == View.VISIBLE;
    }

    /** Starts an activity over the top one, as the system does with the intent. */
    <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        if (below != null) {
            below.stop();
        }
        stack.push(controller);
        return controller.get();
    }

    /** Closes the top activity; the one below comes back. */
    void close() {
        ActivityController<? extends Activity> top = stack.pop();
        top.pause();
        if (!stack.isEmpty()) {
            stack.peek().restart().resume();
        }
        top.stop().destroy();
    }

    /** Home: the top activity goes to the background. */
    void background() {
        stack.peek().pause().stop();
    }

    /** The top activity comes back from the background. */
    void foreground() {
        stack.peek().restart().resume();
    }

    /** Runs what is due on the main thread; starts the activities asked for, closes finished ones. */
    void settle() {
        boolean moved = true;
        while (moved && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(classOf(next), next);
            } else if (top.isFinishing()) {
                close();
            } else {
                moved = false;
            }
        }
    }

    /**
     * Lets the app run, in real time and on the looper's clock alike, until done says so or
     * five seconds pass. The app connects on its own threads, and its timers run in real time.
     */
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            settle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Waits until the app's connect thread has reached the DAC and returned, answered or not. */
    void awaitConnectAttempt() {
        runUntil(() -> dac.gatt() != null);
        run(50); // the app keeps the connection once connectGatt returns, just after the DAC sees it
    }

    void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Closes every activity, which leaves the DAC disconnected for the next test. */
    void closeAll() {
        while (!stack.isEmpty()) {
            close();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
