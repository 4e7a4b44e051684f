/*
 * Hosts every screen of the app as fragments in one container and drives a single Bluetooth device
 * through a BleController. The current mode, pattern, rotation and strength live in fields here.
 * The step buttons change them within fixed ranges, and each change goes out at once through
 * sendValues, then writeValues, then sendCommand, which needs a device found by pairClick. Losing
 * window focus sends zeros, and regaining it resends the stored values. Leaving the control screen
 * by back, or going home, zeroes the values, and back also stops and disconnects the device.
 * RxJava work is gathered in one CompositeDisposable, which pairClick and disposeSubscriptions
 * clear.
 */
package com.elmeto.cowgirl.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

import com.elmeto.cowgirl.R;
import com.elmeto.cowgirl.model.DeviceInfo;
import com.elmeto.cowgirl.ble.BaseBleClient;
import com.elmeto.cowgirl.ble.BleController;
import com.elmeto.cowgirl.ble.CowgirlBleClient;

import java.util.concurrent.TimeoutException;

import timber.log.Timber;

// -----------------------------------------------------------------
public class MainActivity extends AppCompatActivity {

    /**
     * Built in onCreate as a CowgirlBleClient from this activity; every connect, write, disconnect
     * and status query here goes through it.
     */
    private BleController bleController;

    /**
     * Empty until pairClick finds a device. writeValues checks it before each send. It is emptied
     * again when back disconnects, when a connection watcher reports false, or when that watcher
     * fails.
     */
    private Optional<DeviceInfo> device = Optional.empty();

    /**
     * Holds every subscription this activity starts; clear() cancels them all at once but leaves
     * the container usable for later add calls.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The values last chosen on the control screen; sendCurrentValues writes all four together.
     * Strength and rotation stay within 0 to 10 and nextPattern keeps pattern within 0 to 5, while
     * setPattern stores any value as given. Mode is only ever set to 0 or to the paused copy.
     */
    int mode;
    int pattern;
    int rotation;
    int strength;

    /**
     * Snapshot taken by saveState and sent by restoreState. Mode is not part of it, since
     * restoreState always sends mode 0, and before any saveState it sends all zeros.
     */
    int savedPattern = 0;
    int savedRotation = 0;
    int savedStrength = 0;

    /**
     * Set when focus is lost while the device is running, so that regaining focus resends the
     * paused values exactly once; unlike the saved snapshot, the paused copy keeps mode too.
     */
    boolean wasPaused = false;
    int pausedPattern = 0;
    int pausedStrength = 0;
    int pausedRotation = 0;
    int pausedMode = 0;

    /**
     * Starts false; writeValues pulses it to true and back to false 500 ms later each time a write
     * is tried with no device.
     */
    private BehaviorSubject<Boolean> notConnectedSignal = BehaviorSubject.createDefault(false);

    //-----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bleController = new CowgirlBleClient(this);
        // The first screen is added only on a fresh start; after recreation the fragment manager
        // restores its fragments itself, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new MainFragment())
                    .commit();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The toasts depend only on a device being held, and the pause below depends only on
        // strength or rotation being above 0, so either can happen without the other.
        if (isDeviceConnected()) {
            if (hasFocus) {
                Toast.makeText(this, "The Cowgirl: Resuming your ride.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "The Cowgirl: Pausing your ride.", Toast.LENGTH_SHORT).show();
            }
        }
        if (!hasFocus) {
            // Example: on focus loss with strength 4, rotation 0 and pattern 2, those are stored
            // and mode goes out with pattern, rotation and strength 0, while the fields keep their
            // values. When both strength and rotation are already 0, nothing is stored, so nothing
            // is resent later.
            if (strength>0 || rotation>0){
                wasPaused = true;
                pausedPattern = pattern;
                pausedStrength = strength;
                pausedRotation = rotation;
                pausedMode = mode;
                sendValues(mode, 0,0,0);
            }
        } else {
            // Only a pause taken above clears the flag and resends; a focus gain with nothing
            // paused sends nothing.
            if (wasPaused){
                wasPaused = false;
                pattern = pausedPattern;
                strength = pausedStrength;
                rotation = pausedRotation;
                mode = pausedMode;
                sendValues(pausedMode,pausedPattern,pausedRotation,pausedStrength);

            }
        }
    }

    //-----------------------------------------------------------------------------
    public void setPattern(int pt) {
        // Stores only: nothing is sent and the pager page is not changed here.
        pattern = pt;
    }

    //-----------------------------------------------------------------------------
    public void saveState() {
        // Snapshots pattern, rotation and strength, then stops the device with all zeros; the
        // current fields keep their values.
        savedPattern = pattern;
        savedRotation = rotation;
        savedStrength = strength;
        sendValues(0, 0, 0, 0);
    }

    //-----------------------------------------------------------------------------
    public void restoreState() {
        // Sends the snapshot with mode 0 but does not copy it back into the fields, so a later
        // step button works from the fields, not from the restored values.
        sendValues(0, savedPattern, savedRotation, savedStrength);
    }

    //-----------------------------------------------------------------------------
    public void nextPattern() {
        // Cycles 0 to 5: from 5 the increment gives 6, which wraps to 0. The pager moves before
        // the values are sent.
        pattern++;
        if (pattern == 6) pattern = 0;
        refreshPattern();
        sendCurrentValues();
    }

    //-----------------------------------------------------------------------------
    public void refreshPattern() {
        setPatternPage(true);
    }

    //-----------------------------------------------------------------------------
    public void sendCurrentValues() {
        // Argument order is mode, pattern, rotation, strength, the same order sendValues and
        // sendCommand take.
        sendValues(mode, pattern, rotation, strength);
    }

    //-----------------------------------------------------------------------------
    public void writeValues(int mode, int pattern, int rotation, int strength) {
        // With a device, the command subscription is kept in disposables and its outcome is only
        // logged. Without one, nothing is sent, and notConnectedSignal gets true and then, 500 ms
        // later through the decor view's queue, false.
        if (device.isPresent()) {
            disposables.add(bleController.sendCommand(device.get(), mode, pattern, rotation, strength)
                    .subscribe(() -> Timber.d("Values written."), error -> Timber.e(error)));
        } else {
            notConnectedSignal.onNext(true);
            getWindow().getDecorView().postDelayed(() -> notConnectedSignal.onNext(false), 500);
        }

    }

    //-----------------------------------------------------------------------------
    public void increaseStrength() {
        // Strength steps within 0 to 10; a press at 10 changes nothing, so there is no label
        // update and no send.
        if (strength < 10) {
            strength++;
            updateStrengthLabel();
            sendCurrentValues();
        }
    }

    //-----------------------------------------------------------------------------
    public void decreaseStrength() {
        // A press at 0 is ignored without sending.
        if (strength > 0) {
            strength--;
            updateStrengthLabel();
            sendCurrentValues();
        }
    }

    //-----------------------------------------------------------------------------
    public void increaseRotation() {
        // Same 0 to 10 bound as strength; the log shows the value before the step.
        Timber.d("increase rotation (now: %d)", rotation);
        if (rotation < 10) {
            rotation++;
            updateRotationLabel();
            sendCurrentValues();
        }
    }

    //-----------------------------------------------------------------------------
    public void decreaseRotation() {
        Timber.d("decrease rotation (now: %d)", rotation);
        if (rotation > 0) {
            rotation--;
            updateRotationLabel();
            sendCurrentValues();
        }
    }

    //-----------------------------------------------------------------------------
    public void updateStrengthLabel() {
        // findViewById returns null while the control layout is not shown, and then the label
        // update is skipped; Locale.US keeps the digits ASCII in any locale.
        TextView tvStrength = findViewById(R.id.strength);
        if (tvStrength != null)
            tvStrength.setText(String.format(java.util.Locale.US, "%d", strength));
    }

    //-----------------------------------------------------------------------------
    public void updateRotationLabel() {
        TextView tvRotation = findViewById(R.id.rotation);
        if (tvRotation != null)
            tvRotation.setText(String.format(java.util.Locale.US, "%d", rotation));
    }

    //-----------------------------------------------------------------------------
    public void sendValues(int modeValue, int patternValue, int rotationValue, int strengthValue) {
        // Every send in this class goes through here, so each one passes the device check in
        // writeValues.
        writeValues(modeValue, patternValue, rotationValue, strengthValue);
    }

    //-----------------------------------------------------------------------------
    public void setPatternPage(boolean animate) {
        final ViewPager viewPager = findViewById(R.id.viewPager);
        if (viewPager != null) {
            // The page index is pattern plus 1: pattern 0 shows page 1, pattern 5 shows page 6.
            // With no pager in view, nothing happens.
            viewPager.setCurrentItem(pattern + 1, animate);
        }
    }

    //-----------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Leaving the control screen stops the motor, then disconnects, then clears device, in
        // that chain order, so the disconnect follows the stop command; a failure clears device
        // too.
        if (fragmentManager.findFragmentByTag("control") != null) {
            if (device.isPresent()) {
                disposables.add(bleController
                        .sendCommand(device.get(), 0, 0, 0, 0)
                        .andThen(bleController.disconnectDevice(device.get()))
                        .subscribe(() -> device = Optional.empty(), error -> {
                            Timber.e(error);
                            device = Optional.empty();
                        })
                );
            }
            // The fields are reset whether or not a device is held, so the next control screen
            // starts from zero.
            mode = 0;
            pattern = 0;
            rotation = 0;
            strength = 0;

            // When control sits on success, showSuccess pushed both. This pop and the one below
            // are both queued, removing control and then success, so back lands on the connect
            // screen. Control added by exploreClick alone needs only the pop below.
            if (fragmentManager.findFragmentByTag("success") != null) {
                fragmentManager.popBackStack();
            }
        }
        // popBackStack is queued rather than run at once, so this count still includes any entry
        // queued above; with an empty stack, the default back handling runs.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    //-----------------------------------------------------------------------------
    public void startClick(View v) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replaces the container content with the connect screen and records the step, so back
        // returns to the previous screen.
        fragmentManager.beginTransaction()
                .replace(R.id.container, new ConnectFragment())
                .addToBackStack("Main")
                .commit();
    }

    //-----------------------------------------------------------------------------
    public void aboutClick(View v) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Same steps as startClick, for the about screen.
        fragmentManager.beginTransaction()
                .replace(R.id.container, new AboutFragment())
                .addToBackStack("Main")
                .commit();
    }

    //-----------------------------------------------------------------------------
    public void tutorialClick(View v) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, new TutorialFragment())
                .addToBackStack("About")
                .commit();
    }

    //-----------------------------------------------------------------------------
    public void contactClick(View v) {
        // Opens a chooser for mail apps with a fixed recipient and subject; ACTION_SENDTO with a
        // mailto URI limits the choice to apps that handle mail.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.fromParts(
                "mailto", "support@app-vendor.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Cowgirl App Support");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    //-----------------------------------------------------------------------------
    public void exploreClick(View v) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Uses add, not replace, so control sits over the connect view, and onBackPressed looks
        // for the "control" tag.
        fragmentManager
                .beginTransaction()
                .add(R.id.container, new ControlFragment(), "control")
                .addToBackStack("Connect")
                .commit();
    }

    //-----------------------------------------------------------------------------
    public void backClick(View v) {
        onBackPressed();
    }

    //-----------------------------------------------------------------------------
    public void homeClick(View v) {
        // Stops the device first, while device is still held, then zeroes the fields. Unlike back,
        // this does not disconnect.
        sendValues(0, 0, 0, 0);

        mode = 0;
        pattern = 0;
        rotation = 0;
        strength = 0;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops inclusively down to the entry named "main" if there is one, then pops as many
        // entries as the count read just before the loop, each at once with popBackStackImmediate.
        fragmentManager.popBackStack("main", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        int backStackCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            fragmentManager.popBackStackImmediate();
        }
    }

    //-----------------------------------------------------------------------------
    public void pairClick(View v) {
        Timber.d("start pairing.");
        // These three changes last until the connect attempt ends; doAfterTerminate below undoes
        // them after both success and error.
        findViewById(R.id.pair_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.textViewConnecting).setVisibility(View.VISIBLE);
        findViewById(R.id.explore_button).setEnabled(false);

        // Cancels every earlier subscription, including a previous connect attempt and any
        // connection watcher, so only one attempt runs at a time.
        disposables.clear();
        // Errors pass two handlers in order. handleConnectionError turns a ConnectionException
        // into an empty result after showing the matching prompt and rethrows the rest; the next
        // handler turns a TimeoutException into an empty result too. Any other error reaches the
        // error consumer and is only logged.
        disposables.add(bleController.connect()
                .observeOn(AndroidSchedulers.mainThread())
                .map(Optional::of)
                .onErrorResumeNext(handleConnectionError())
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof TimeoutException) {
                        Timber.d("timeout while scanning, return empty");
                        return Single.just(Optional.empty());
                    } else {
                        return Single.error(throwable);
                    }
                })
                .doAfterTerminate(() -> {
                    findViewById(R.id.pair_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.textViewConnecting).setVisibility(View.INVISIBLE);
                    findViewById(R.id.explore_button).setEnabled(true);
                })
                .subscribe(optionalDevice -> {
                    // device is set even when the result is empty, so a failed attempt drops any
                    // device held before. For a found device, a watcher keeps running that clears
                    // device when the controller reports it disconnected or the check fails, and
                    // the success screen is shown.
                    device = optionalDevice;
                    if (optionalDevice.isPresent()) {
                        disposables.add(bleController.isDeviceConnected(optionalDevice.get())
                                .subscribe((Boolean isConnected) -> {
                                    if (!isConnected) {
                                        device = Optional.empty();
                                    }
                                }, error -> {
                                    Timber.e(error);
                                    device = Optional.empty();
                                })
                        );
                        showSuccess();
                    }
                }, error -> Timber.e(error)));

    }

    //-----------------------------------------------------------------------------
    public void repairClick(View v) {
        // Back runs first to leave the control screen and disconnect. The 300 ms delay lets the
        // queued pops run before the pair button is looked up and clicked as if tapped; with no
        // pair button found, nothing happens.
        onBackPressed();
        getWindow().getDecorView().postDelayed(() -> {
            View pairButton = findViewById(R.id.pair_button);
            if (pairButton != null) {
                pairButton.performClick();
            }
        }, 300);
    }

    //-----------------------------------------------------------------------------
    public void showSuccess() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager
                .beginTransaction()
                .add(R.id.container, new SuccessFragment(), "success")
                .addToBackStack("Connect")
                .commitAllowingStateLoss();
        // After 1000 ms control is added on top of success, unless back has left success by then;
        // onBackPressed relies on both tags, "success" and "control". Both commits may come after
        // the app was left, so they allow state loss.
        getWindow().getDecorView().postDelayed(() -> {
            if (getSupportFragmentManager().findFragmentByTag("success") == null) return;
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new ControlFragment(), "control")
                    .addToBackStack("Success")
                    .commitAllowingStateLoss();

        }, 1000);

    }

    //-----------------------------------------------------------------------------
    private Function<Throwable, SingleSource<? extends Optional<DeviceInfo>>> handleConnectionError() {
        // Each ConnectionException becomes an empty result after its prompt, so pairClick neither
        // fails nor shows success; a reason not listed in the switch gives only the empty result.
        // Any other throwable is passed on unchanged.
        return throwable -> {
            Timber.d(throwable);
            if (throwable instanceof BaseBleClient.ConnectionException) {
                switch (((BaseBleClient.ConnectionException) throwable).getReason()) {
                    case BluetoothNotSupported:
                        showBluetoothNotSupported();
                        break;
                    case BluetoothNotEnabled:
                        requestBluetoothEnable();
                        break;
                    case LocationPermissionNotGranted:
                        requestLocationPermission();
                        break;
                    case LocationServicesNotEnabled:
                        showLocationServicesDialog();
                        break;
                    case UnknownError:
                        Toast.makeText(this, "Unknown error while connecting to Cowgirl", Toast.LENGTH_SHORT).show();
                        break;
                }
                return Single.just(Optional.empty());
            } else {
                // unknown throwable error
                return Single.error(throwable);
            }
        };
    }

    //-----------------------------------------------------------------------------
    private void requestLocationPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        // The dialog appears only if either location permission is not granted. Continue requests
        // both, but the outcome is not observed, so pairing does not start again here.
        if (!rxPermissions.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                || !rxPermissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(this)
                    .setTitle("Missing Permissions")
                    .setMessage("In order to scan for your Cowgirl, please grant the following location permission")
                    .setNegativeButton("Cancel", (dialogInterface, i) -> {
                        Toast.makeText(this, "Not enabled", Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                    })
                    .setPositiveButton("Continue", (dialogInterface, i) -> {
                        disposables.add(new RxPermissions(this)
                                .request(Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION)
                                .subscribe());
                    })
                    .show();
        }
    }

    //-----------------------------------------------------------------------------
    private void showBluetoothNotSupported() {
        new AlertDialog.Builder(this)
                .setTitle("Bluetooth is not supported")
                .setMessage("This device does not support Bluetooth. If you received this message in error, please contact our customer support.")
                .setPositiveButton("OK", (dialogInterface, i) -> {
                    // OK finishes this activity.
                    finish();
                })
                .show();
    }

    //-----------------------------------------------------------------------------
    private void requestBluetoothEnable() {
        // Asks the system to turn Bluetooth on, with request code 1.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    //-----------------------------------------------------------------------------
    private void showLocationServicesDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Location services are disabled")
                .setMessage("In order to connect with your Cowgirl, please enable location services")
                .setNegativeButton("Cancel", (dialogInterface, i) -> {
                })
                .setPositiveButton("OK", (dialogInterface, i) -> {
                    // OK opens the system location settings; Cancel only closes the dialog.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .show();
    }

    //-----------------------------------------------------------------------------
    public boolean isDeviceConnected() {
        // Reports only whether a device is held; the live link state comes from
        // observeDeviceConnected.
        return device.isPresent();
    }

    //-----------------------------------------------------------------------------
    public Observable<Boolean> observeDeviceConnected() {
        // Passes null when no device is held; what is emitted then depends on the controller.
        return bleController.isDeviceConnected(device.orElse(null));
    }

    //-----------------------------------------------------------------------------
    public Observable<Boolean> observeConnecting() {
        return bleController
                .isConnecting();

    }

    //-----------------------------------------------------------------------------
    public void disposeSubscriptions() {
        // Cancels all tracked subscriptions, including a pending connect or write; the container
        // stays usable afterwards.
        disposables.clear();
    }
}
