package com.elmeto.cowgirl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.elmeto.cowgirl.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/**
 * Checks pairing from the connect screen. A found device leads to the success screen and, one
 * second later, to the control screen. Each unmet precondition ends the attempt, restores the
 * connect buttons and asks the user to act: Bluetooth unsupported or off, location permission
 * denied, or location services off. A scan that finds nothing is checked against its wall-clock
 * duration.
 */
public class PairingTest extends AppTest {

    /**
     * After a failed or finished attempt, the pair button is back, the connecting text is hidden,
     * explore is enabled and no device is held.
     */
    private void assertButtonsRestored() {
        await("the pair button", () -> view(R.id.pair_button).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.textViewConnecting).getVisibility());
        assertTrue(view(R.id.explore_button).isEnabled());
        assertFalse(activity.isDeviceConnected());
    }

    /** Pairs, waits for the dialog that the failure shows and presses its positive button. */
    private void pairAndConfirm() {
        // For these failures the attempt ends at once with a dialog. Its positive button leads to
        // the follow-up that each caller checks.
        click(R.id.start_button);
        click(R.id.pair_button);
        assertButtonsRestored();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pairFindsConnectsAndOpensTheControlScreen() {
        click(R.id.start_button);
        click(R.id.pair_button);
        // During the scan, the connecting text replaces the pair button and explore is disabled.
        assertEquals(View.VISIBLE, view(R.id.textViewConnecting).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.pair_button).getVisibility());
        assertFalse(view(R.id.explore_button).isEnabled());

        device.advertise();
        await("the success screen", () -> shows("success"));
        // The device connects while the success screen shows, but the control screen waits for one
        // second of looper time.
        assertTrue(device.isConnected());
        assertFalse(shows("control"));
        idleFor(1000);
        assertTrue(shows("control"));
        assertTrue(activity.isDeviceConnected());
        await("the controls enabled", () -> view(R.id.rotation_increase_button).isEnabled());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pair_button).getVisibility());
        assertTrue(view(R.id.explore_button).isEnabled());
    }

    @Test
    public void backWithinTheSecondOnTheSuccessScreenStaysOnTheConnectScreen() {
        click(R.id.start_button);
        click(R.id.pair_button);
        device.advertise();
        await("the success screen", () -> shows("success"));
        // Pressing back on the success screen before the second has passed removes that screen and
        // stops the switch to the control screen.
        activity.onBackPressed();
        idleFor(1000);
        assertFalse(shows("success"));
        assertFalse(shows("control"));
        assertTrue(view(R.id.pair_button).isShown());
    }

    @Test
    public void leavingTheAppWhilePairingStillOpensTheControlScreenOnReturn() {
        click(R.id.start_button);
        click(R.id.pair_button);
        // Pausing, saving state and stopping send the activity to the background before the device
        // answers. After the delay and a restart, the control screen is open and connected.
        controller.pause().saveInstanceState(new Bundle()).stop();
        device.advertise();
        await("the success screen", () -> shows("success"));
        idleFor(1000);
        controller.restart().resume();
        assertTrue(shows("control"));
        assertTrue(activity.isDeviceConnected());
    }

    @Test
    public void noDeviceEndsAfterTheTimeout() {
        click(R.id.start_button);
        click(R.id.pair_button);
        long start = System.currentTimeMillis();
        assertButtonsRestored();
        // The scan ends on its own after at least 14 seconds of wall time without a result.
        assertTrue(System.currentTimeMillis() - start >= 14_000);
        assertFalse(shows("success"));
    }

    @Test
    public void bluetoothNotSupportedShowsADialogWhoseOkFinishes() {
        // The adapter shadow reports no Bluetooth support, so a fresh activity is built in that
        // state.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = Robolectric.setupActivity(MainActivity.class);
        pairAndConfirm();
        // Confirming that dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothNotEnabledRequestsIt() {
        shadowOf(adapter).setEnabled(false);
        click(R.id.start_button);
        click(R.id.pair_button);
        assertButtonsRestored();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // With the adapter off, pair asks Android to enable Bluetooth, using request code 1.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void missingLocationPermissionIsAskedFor() {
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        pairAndConfirm();
        // After the dialog, both location permissions are requested, coarse first and then fine.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[1]);
    }

    @Test
    public void locationServicesOffOpenTheSettings() {
        // Only the GPS provider is turned off. That is enough for the dialog to lead to the
        // location settings screen.
        shadowOf(application.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pairAndConfirm();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }
}
