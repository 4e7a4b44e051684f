package com.elmeto.cowgirl.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import c.a.d.e_2;
import c.a.d_2;
import c.a.f_2;
import c.a.l_2;
import c.a.m;
import c.a.p;
import c.a.q;

import com.d.a.a.c_2;
import com.d.a.a.g;
import com.d.a.aa;
import com.d.a.ab;
import com.d.a.c.r;
import com.d.a.x;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Holds a single shared link: connectionSubject carries the current connection or an empty value,
 * and subscriptions owns whatever keeps that link open.
 */
public abstract class BaseBleClient<T> {

  private final x rxClient;
  private final p scheduler;
  protected final c.a.k.a_2<com.b.a.b_2<aa>> connectionSubject = c.a.k.a_2.b(com.b.a.b_2.a());
  private final c.a.b.a_2 subscriptions = new c.a.b.a_2();
  private final c.a.k.a_2<Boolean> connecting = c.a.k.a_2.b(Boolean.FALSE);

  public BaseBleClient(final Context context) {
    e.a.a_2.a("Creating BT service instance...");

    this.rxClient = x.a(context);
    // All scan results are handled on one dedicated thread, so connection setup never runs in
    // parallel.
    this.scheduler = c.a.j.a_2.a(Executors.newSingleThreadExecutor());

    r.a(android.util.Log.VERBOSE);
  }

  private l_2<aa> connectWithRetry(final ab device) {
    // Retries the connection once after a 3 second delay; a second failure ends the stream with
    // that error.
    return b.a.a.a.b_2.a(device.a(false).c((errors) -> {
        return errors.a(1, 3L, TimeUnit.SECONDS).b(errors).a();
    }));
  }

  /**
   * Emits whether a connection attempt is in progress.
   *
   * @return the connecting state.
   */
  public l_2<Boolean> isConnecting() {
    return connecting;
  }

  /**
   * The device argument is unused; this reports the state of the one shared link.
   */
  public l_2<Boolean> isConnected(T device) {
    return connectionSubject.c((e_2<com.b.a.b_2<aa>, Boolean>) com.b.a.b_2::c);
  }

  protected abstract com.d.a.d.b_2 createConfig();

  protected abstract T createDevice(final String name, final String address);

  public c.a.a_2 disconnect(T device) {
    return c.a.a_2.a((d_2) (emitter) -> {
        // Clearing the subscriptions drops the link before the empty value is published, so
        // listeners never see a connection that is already closing.
        subscriptions.c();
        connectionSubject.a_(com.b.a.b_2.a());
        emitter.a();
    });
  }

  public q<T> connect() {
    // Each adapter state other than READY becomes a typed ConnectionException; an unlisted state
    // completes without a device.
    return b.a.a.a.b_2.a(d.e_2.c(rxClient.a()).c((state) -> {
        e.a.a_2.a("State: %s", state);
        final d.e_2<com.d.a.d.d_2> observable;

        switch (state) {
          case READY:
            observable = rxClient.a(new com.d.a.d.e_2.a_2().a(2).a(),
                                    createConfig());
            break;

          case BLUETOOTH_NOT_AVAILABLE:
            observable = d.e_2.b(new ConnectionException(ConnectionError.BluetoothNotSupported));
            break;

          case LOCATION_PERMISSION_NOT_GRANTED:
            observable = d.e_2.b(new ConnectionException(ConnectionError.LocationPermissionNotGranted));
            break;

          case BLUETOOTH_NOT_ENABLED:
            observable = d.e_2.b(new ConnectionException(ConnectionError.BluetoothNotEnabled));
            break;

          case LOCATION_SERVICES_NOT_ENABLED:
            observable = d.e_2.b(new ConnectionException(ConnectionError.LocationServicesNotEnabled));
            break;

          default:
            observable = d.e_2.f();
            break;
        }

        return observable;
    }))
    .b(scheduler)
    .b((c.a.d.d_2<c.a.b.b_2>) disposable -> connecting.a_(true))
    .a(1L)
    .b((scanResult) -> {
        final ab bleDevice = scanResult.a();
        final Object cowgirl = createDevice(bleDevice.b(), bleDevice.c());
        e.a.a_2.a("Device connection state: %s", bleDevice.a());
        final l_2 observable;

        // A device that is already connected or connecting is returned as is, with no second
        // connection opened.
        if (bleDevice.a() == aa.a_2.CONNECTED
            || bleDevice.a() == aa.a_2.CONNECTING) {
          observable = l_2.a(cowgirl);
        } else {
          // Shared between the subscription below and the returned stream.
          final l_2<aa> connection = connectWithRetry(bleDevice)
                                               .d();

          subscriptions.a(connection.a((c.a.d.d_2<aa>) (conn) -> {
              e.a.a_2.a("!!! Connection established !!! (%s)", conn);
              connectionSubject.a_(com.b.a.b_2.b(conn));
          }, (c.a.d.d_2<Throwable>) (error) -> {
              e.a.a_2.a(error, "!!! Connection dropped !!!");
              connectionSubject.a_(com.b.a.b_2.a());
              // On a drop the subscriptions are cleared, so a later connect starts from an empty
              // state.
              subscriptions.c();
          }));

          // Service discovery output is logged only; the stream goes on with the same connection.
          observable = connection.a((e_2<aa, m>) (conn) -> {
              return b.a.a.a.b_2.a(conn.a())
                    .b((services) -> {
                        for (final BluetoothGattService service : services.a()) {
                          e.a.a_2.a("Service: %s", service.getUuid());
                          for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            e.a.a_2.a("Characteristic: %s, %d, %d, %d",
                                characteristic.getUuid(),
                                characteristic.getWriteType(),
                                characteristic.getProperties(),
                                characteristic.getPermissions());

                            for (final BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                              e.a.a_2.a("Descriptor: %s, %d", descriptor.getUuid(), descriptor.getPermissions());
                            }
                          }
                        }

                        return l_2.a(new aa[]{conn});
                    });
          })
          .c((connected) -> cowgirl)
          .d((throwable) -> {
              // This error type is turned into success and still hands back the device; any other
              // error is passed on.
              return (throwable instanceof com.d.a.a.a_2)
                     ? l_2.a(cowgirl)
                     : l_2.a(throwable);
          });
        }

        return observable;
    })
    .a(15L, TimeUnit.SECONDS)
    .a(() -> connecting.a_(false))
    .a(1L)
    .a((c.a.d.d_2<Object>) (cowgirl) -> {
        e.a.a_2.a("device: %s", cowgirl);
    })
    .e();
  }

  /**
   * Emits the current connection first, then every later change.
   */
  protected q<com.b.a.b_2<aa>> connectionStream() {
    return q.a(connectionSubject.g());
  }

  protected f_2 errorHandler() {
    // Applies the same connecting flag handling to command streams as connect does.
    return (stream) -> stream.a((c.a.d.d_2<c.a.b.b_2>) (disposable) -> connecting.a_(true))
                             .a(() -> connecting.a_(false))
                             // Known connection errors reset the link; other errors are passed on.
                             .a((e_2<Throwable, c.a.e_2>) (error) -> {
                                 final c.a.a_2 completable;

                                 // These two error types reset the link and finish the completable
                                 // normally, so callers see no error and must reconnect.
                                 if (error instanceof g
                                     || error instanceof c_2) {
                                     e.a.a_2.b("Catched a %s: %s", error.getClass().getName(), error.getMessage());
                                     subscriptions.c();
                                     connectionSubject.a_(com.b.a.b_2.a());
                                     completable = c.a.a_2.a();
                                 } else {
                                     e.a.a_2.b(error, "Catched an unknown error.");
                                     completable = c.a.a_2.a(error);
                                 }

                                 return completable;
                             });
  }

  /**
   * Carries a ConnectionError reason that callers can match on without parsing messages.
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

  public enum ConnectionError {
    BluetoothNotSupported,
    LocationPermissionNotGranted,
    BluetoothNotEnabled,
    LocationServicesNotEnabled,
    CommunicationError,
    UnknownError
  }
}
