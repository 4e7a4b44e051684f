/*
 * Base for the app tests under Robolectric. Before each test it enables the Bluetooth adapter,
 * grants both location permissions, puts a DeviceStandIn within reach and starts MainActivity
 * through its full lifecycle. Subclasses drive the app through its views. They let queued
 * main-looper work run with idle, idleFor and await, and they use pair to reach the control screen
 * with a live connection.
 */
package com.elmeto.cowgirl.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.view.View;

import com.elmeto.cowgirl.R;
import com.elmeto.cowgirl.device.DeviceStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as Android does, with Bluetooth on, location granted and the device
 * stand-in in reach, and works the app through its own views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application application;
    protected BluetoothAdapter adapter;
    protected DeviceStandIn device;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        application = RuntimeEnvironment.getApplication();
        adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The device is created before the activity, so its GATT connection interceptor is already
        // set on the remote device when the app connects.
        device = new DeviceStandIn(adapter, "THE COWGIRL");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while other threads work. */
    protected static void await(String what, BooleanSupplier condition) {
        // The 25-second deadline is measured in wall-clock time because the app's work also runs
        // on other threads. Each check idles the main looper and then sleeps 10 ms.
        long end = System.currentTimeMillis() + 25_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected boolean shows(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /** Pairs from the connect screen and waits for the control screen. */
    protected void pair() {
        click(R.id.pair_button);
        // Advertising after the click reaches the scan that the pair button started, through that
        // scan's active callback.
        device.advertise();
        await("the success screen", () -> shows("success"));
        // The control screen follows the success screen only after a second of looper time, so the
        // clock is advanced by 1000 ms.
        idleFor(1000);
        await("the control screen", () -> shows("control") && activity.isDeviceConnected());
    }
}
