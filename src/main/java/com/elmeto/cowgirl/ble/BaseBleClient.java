/*
 * Finds a device by scanning, opens one BLE connection to it, and keeps that connection in a
 * shared slot for subclasses. connect reads the adapter state and scans with the subclass's
 * filter. It then wraps the first result through createDevice and, unless the device is already
 * linked, opens a high-priority connection whose value is pushed into connectionSubject.
 * Subclasses read the slot through connectionStream and wrap their operations with errorHandler,
 * which empties the slot on link errors. The connecting subject is true while connect or a wrapped
 * operation runs, and both disconnect and link errors clear the held subscriptions and empty the
 * slot.
 */
package com.elmeto.cowgirl.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.annimon.stream.Optional;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleAlreadyConnectedException;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.exceptions.BleGattCharacteristicException;
import com.polidea.rxandroidble.internal.RxBleLog;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import hu.akarnokd.rxjava.interop.RxJavaInterop;
import io.reactivex.Completable;
import io.reactivex.CompletableTransformer;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * T is the value connect emits, built by the subclass in createDevice from a scan result's name
 * and address.
 */
public abstract class BaseBleClient<T> {

  private final RxBleClient rxClient;
  /**
   * Single-thread scheduler backed by a new executor; connect subscribes on it, so the scan is set
   * up off the caller's thread.
   */
  private final Scheduler scheduler;
  /**
   * Holds the one current connection, or empty; because it starts empty, isConnected first emits
   * false and connectionStream yields empty before any connect.
   */
  protected final BehaviorSubject<Optional<RxBleConnection>> connectionSubject = BehaviorSubject.createDefault(Optional.empty());
  /**
   * Holds the subscription that keeps the shared connection open; clear() disposes it but leaves
   * the container usable for the next connect.
   */
  private final CompositeDisposable subscriptions = new CompositeDisposable();
  /**
   * True while connect or an errorHandler-wrapped operation is running; starts false.
   */
  private final BehaviorSubject<Boolean> connecting = BehaviorSubject.createDefault(Boolean.FALSE);

  public BaseBleClient(final Context context) {
    Timber.d("Creating BT service instance...");

    this.rxClient = RxBleClient.create(context);
    this.scheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    // The library log level is static, so each construction sets it for the whole process.
    RxBleLog.setLogLevel(android.util.Log.VERBOSE);
  }

  private Observable<RxBleConnection> connectWithHighPriority(final RxBleDevice device) {
    // Asks for high connection priority (given 3 seconds to settle), then hands on the
    // connection.
    return RxJavaInterop.toV2Observable(device.establishConnection(false).flatMap((connection) -> {
        // toSingleDefault turns completion of the priority request into the connection itself, so
        // nothing downstream sees the connection until the request has finished; a failed request
        // errors the stream instead.
        return connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH, 3L, TimeUnit.SECONDS).toSingleDefault(connection).toObservable();
    }));
  }

  /**
   * Emits whether a connection attempt is in progress.
   *
   * @return the connecting state.
   */
  public Observable<Boolean> isConnecting() {
    // A BehaviorSubject, so a new subscriber gets the current flag at once and then each change.
    return connecting;
  }

  public Observable<Boolean> isConnected(T device) {
    // Maps the slot to whether a connection is present, so each subscriber gets the current state
    // first and then every change.
    return connectionSubject.map(Optional::isPresent);
  }

  /**
   * Scan filter that connect uses to choose which advertisers are reported.
   */
  protected abstract ScanFilter createConfig();

  /**
   * Builds the value connect emits from the first matching scan result's name and MAC address.
   */
  protected abstract T createDevice(final String name, final String address);

  public Completable disconnect(T device) {
    // Runs on subscription and completes even if nothing was connected; clearing disposes the
    // subscription that held the shared connection, then the slot is emptied.
    return Completable.create((emitter) -> {
        subscriptions.clear();
        connectionSubject.onNext(Optional.empty());
        emitter.onComplete();
    });
  }

  public Single<T> connect() {
    // The adapter state is read once, when connect is called, not at each subscription; READY
    // starts a low-latency scan with the subclass filter, and each listed unusable state fails
    // with a ConnectionException naming the reason.
    return RxJavaInterop.toV2Observable(rx.Observable.just(rxClient.getState()).flatMap((state) -> {
        Timber.d("State: %s", state);
        final rx.Observable<ScanResult> observable;

        switch (state) {
          case READY:
            observable = rxClient.scanBleDevices(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                                    createConfig());
            break;

          case BLUETOOTH_NOT_AVAILABLE:
            observable = rx.Observable.error(new ConnectionException(ConnectionError.BluetoothNotSupported));
            break;

          case LOCATION_PERMISSION_NOT_GRANTED:
            observable = rx.Observable.error(new ConnectionException(ConnectionError.LocationPermissionNotGranted));
            break;

          case BLUETOOTH_NOT_ENABLED:
            observable = rx.Observable.error(new ConnectionException(ConnectionError.BluetoothNotEnabled));
            break;

          case LOCATION_SERVICES_NOT_ENABLED:
            observable = rx.Observable.error(new ConnectionException(ConnectionError.LocationServicesNotEnabled));
            break;

          // Any other state gives an empty stream, so no device reaches singleOrError and the
          // Single fails with NoSuchElementException.
          default:
            observable = rx.Observable.empty();
            break;
        }

        return observable;
    }))
    .subscribeOn(scheduler)
    .doOnSubscribe(disposable -> connecting.onNext(true))
    .take(1L)
    .flatMap((scanResult) -> {
        // Only the first scan result gets here, because take(1) above ends the scan after it.
        final RxBleDevice bleDevice = scanResult.getBleDevice();
        final T cowgirl = createDevice(bleDevice.getName(), bleDevice.getMacAddress());
        Timber.d("Device connection state: %s", bleDevice.getConnectionState());
        final Observable<T> observable;

        // A device that is already connected or connecting is returned at once, with no new
        // connection and no change to the slot.
        if (bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED
            || bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTING) {
          observable = Observable.just(cowgirl);
        } else {
          // Shared between the subscription below and the returned stream.
          final Observable<RxBleConnection> connection = connectWithHighPriority(bleDevice)
                                               .share();

          // This subscription keeps the shared connection alive after the returned stream is cut
          // off by take(1); when the connection errors, it empties the slot and clears itself.
          subscriptions.add(connection.subscribe((conn) -> {
              Timber.d("!!! Connection established !!! (%s)", conn);
              connectionSubject.onNext(Optional.ofNullable(conn));
          }, (error) -> {
              Timber.d(error, "!!! Connection dropped !!!");
              connectionSubject.onNext(Optional.empty());
              subscriptions.clear();
          }));

          // Each connection has its services discovered and logged before the device value is
          // emitted, so connect succeeds only after discovery.
          observable = connection.concatMap((conn) -> {
              return RxJavaInterop.toV2Observable(conn.discoverServices())
                    .flatMap((services) -> {
                        for (final BluetoothGattService service : services.getBluetoothGattServices()) {
                          Timber.d("Service: %s", service.getUuid());
                          for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            Timber.d("Characteristic: %s, %d, %d, %d",
                                characteristic.getUuid(),
                                characteristic.getWriteType(),
                                characteristic.getProperties(),
                                characteristic.getPermissions());

                            for (final BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                              Timber.d("Descriptor: %s, %d", descriptor.getUuid(), descriptor.getPermissions());
                            }
                          }
                        }

                        return Observable.just(conn);
                    });
          })
          .map((connected) -> cowgirl)
          .onErrorResumeNext((throwable) -> {
              // A BleAlreadyConnectedException counts as success for the caller, while the
              // subscription above receives the same shared error and empties the slot.
              return (throwable instanceof BleAlreadyConnectedException)
                     ? Observable.just(cowgirl)
                     : Observable.error(throwable);
          });
        }

        return observable;
    })
    .timeout(15L, TimeUnit.SECONDS)
    .doFinally(() -> connecting.onNext(false))
    .take(1L)
    .doOnNext((cowgirl) -> {
        // timeout above fails the chain if no device arrives within 15 seconds of subscription, a
        // window that covers the scan, the connection and discovery.
        Timber.d("device: %s", cowgirl);
    })
    .singleOrError();
  }

  /**
   * Emits the current connection, or an empty value when there is none.
   */
  protected Single<Optional<RxBleConnection>> connectionStream() {
    // The slot is read when this method is called, not at subscription, so retries of the returned
    // Single reuse that same connection or emptiness.
    return Single.just(connectionSubject.getValue());
  }

  /**
   * The returned transformer holds connecting true from subscription until the operation
   * terminates or is disposed.
   */
  protected CompletableTransformer errorHandler() {
    return (stream) -> stream.doOnSubscribe((disposable) -> connecting.onNext(true))
                             .doFinally(() -> connecting.onNext(false))
                             // Known connection errors reset the link; other errors are passed on.
                             .onErrorResumeNext((error) -> {
                                 final Completable completable;

                                 if (error instanceof BleGattCharacteristicException
                                     || error instanceof BleDisconnectedException) {
                                     Timber.e("Catched a %s: %s", error.getClass().getName(), error.getMessage());
                                     // Clearing disposes the connection subscription, so later
                                     // operations find an empty slot until connect runs again.
                                     subscriptions.clear();
                                     connectionSubject.onNext(Optional.empty());
                                     completable = Completable.complete();
                                 } else {
                                     Timber.e(error, "Catched an unknown error.");
                                     completable = Completable.error(error);
                                 }

                                 return completable;
                             });
  }

  /**
   * Carries a ConnectionError reason; the constructor is package-private and sets no message, so
   * callers read getReason().
   */
  public static class ConnectionException extends Exception {

    private final ConnectionError reason;

    ConnectionException(final ConnectionError reason) {
        this.reason = reason;
    }

    public ConnectionError getReason() {
        return reason;
    }
  }

  /**
   * connect reports the first four values when the adapter state rules out scanning.
   */
  public enum ConnectionError {
    BluetoothNotSupported,
    LocationPermissionNotGranted,
    BluetoothNotEnabled,
    LocationServicesNotEnabled,
    CommunicationError,
    UnknownError
  }
}
