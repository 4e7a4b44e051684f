/*
 * Connects to devices advertising a fixed name and drives them by writing four-byte commands to
 * one characteristic. It plugs a name filter and a DeviceInfo factory into the base client's
 * connect, and forwards disconnect and connection-state calls to it. sendCommand fills a byte
 * array from mode, pattern, strength and rotation. sendBytes then writes it over the base class's
 * current connection with retries, and the result passes through the base errorHandler.
 */
package com.elmeto.cowgirl.ble;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import com.elmeto.cowgirl.model.DeviceInfo;
import com.elmeto.cowgirl.rx.operators.RetryWithDelay;
import com.elmeto.cowgirl.util.Bytes;
import com.annimon.stream.Optional;
import com.polidea.rxandroidble.exceptions.BleGattCharacteristicException;
import com.polidea.rxandroidble.scan.ScanFilter;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import java.util.UUID;

import timber.log.Timber;

public class CowgirlBleClient
extends BaseBleClient<DeviceInfo>
implements BleController {

  /**
   * Writes are sent to this characteristic UUID on the connected device.
   */
  private static final UUID characteristicUuid = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");

  public CowgirlBleClient(Context context) {
    super(context);
  }

  @Override
  protected ScanFilter createConfig() {
    // The scan reports only advertisers whose name equals this string exactly.
    return new ScanFilter.Builder().setDeviceName("THE COWGIRL").build();
  }

  @Override
  protected DeviceInfo createDevice(final String name, final String address) {
    // Delegates to createDeviceInfo, which is protected and can be overridden to change what
    // connect emits.
    return createDeviceInfo(name, address);
  }

  protected DeviceInfo createDeviceInfo(final String name, final String address) {
    return new DeviceInfo(name, address);
  }

  @Override
  public Completable disconnectDevice(DeviceInfo device) {
    return super.disconnect(device);
  }

  @Override
  public Completable sendCommand(DeviceInfo device, int mode, int pattern, int rotation, int strength) {
    // Bytes 0 to 3 take mode, pattern, strength and rotation in that order; an argument with no
    // matching case leaves its byte at the starting value set here.
    final byte[] command = {(byte) 0xAB, (byte) 0xCD, (byte) 3, (byte) 0xFE};
    // Byte 1 is the pattern plus one, so patterns 0 to 5 map to 1 to 6, and -1 maps to 0.
    final int patternNumber = pattern + 1;

    // Mode 1, for example, sets byte 0 to 0x01; a mode outside 0 to 2 leaves byte 0 unchanged.
    switch (mode) {
      case 0: command[0] = (byte) 0x00; break;
      case 1: command[0] = (byte) 0x01; break;
      case 2: command[0] = (byte) 0x02; break;
    }

    switch (patternNumber) {
      case 0: command[1] = (byte) 0x00; break;
      case 1: command[1] = (byte) 0x01; break;
      case 2: command[1] = (byte) 0x02; break;
      case 3: command[1] = (byte) 0x03; break;
      case 4: command[1] = (byte) 0x04; break;
      case 5: command[1] = (byte) 0x05; break;
      case 6: command[1] = (byte) 0x06; break;
    }

    // Levels 0 to 9 give the level times 25, so level 4 gives 100, and level 10 gives 255; any
    // other level leaves byte 2 unchanged.
    switch (strength) {
      case 0: command[2] = (byte) (0x00);  break; // 0
      case 1: command[2] = (byte) (0x19);  break; // 25
      case 2: command[2] = (byte) (0x32);  break; // 50
      case 3: command[2] = (byte) (0x4B);  break; // 75
      case 4: command[2] = (byte) (0x64);  break; // 100
      case 5: command[2] = (byte) (0x7D);  break; // 125
      case 6: command[2] = (byte) (0x96);  break; // 150
      case 7: command[2] = (byte) (0xAF);  break; // 175
      case 8: command[2] = (byte) (0xC8);  break; // 200
      case 9: command[2] = (byte) (0xE1);  break; // 225
      case 10: command[2] = (byte) (0xFF); break; // 255
    }

    // Uses the same 0 to 10 scale as strength and fills byte 3.
    switch (rotation) {
      case 0: command[3] = (byte) (0x00);  break; // 0
      case 1: command[3] = (byte) (0x19);  break; // 25
      case 2: command[3] = (byte) (0x32);  break; // 50
      case 3: command[3] = (byte) (0x4B);  break; // 75
      case 4: command[3] = (byte) (0x64);  break; // 100
      case 5: command[3] = (byte) (0x7D);  break; // 125
      case 6: command[3] = (byte) (0x96);  break; // 150
      case 7: command[3] = (byte) (0xAF);  break; // 175
      case 8: command[3] = (byte) (0xC8);  break; // 200
      case 9: command[3] = (byte) (0xE1);  break; // 225
      case 10: command[3] = (byte) (0xFF); break; // 255
    }

    // The write response is dropped; errorHandler raises the connecting flag for the send and
    // turns GATT characteristic or disconnection errors into normal completion.
    return sendBytes(command)
           .ignoreElement()
           .compose(errorHandler());
  }

  @Override
  public Observable<Boolean> isDeviceConnected(DeviceInfo device) {
    return super.isConnected(device);
  }

  /**
   * Writes the bytes to the fixed characteristic and emits the response the write produces.
   */
  private Single<byte[]> sendBytes(final byte[] bytes) {
    Timber.d("BT >: %s", Bytes.format(bytes));
    // Writes go to the current connection; with none, the write ends in an error.
    return connectionStream()
           .filter(Optional::isPresent)
           .map(Optional::get)
           .flatMapSingle((connection) -> {
               // With an empty slot, flatMapSingle fails with NoSuchElementException, which
               // errorHandler passes on to the caller instead of swallowing.
               return RxJavaInterop.toV2Single(connection.writeCharacteristic(characteristicUuid, bytes).toSingle());
           })
           .retryWhen(new RetryWithDelay(3, 500, BleGattCharacteristicException.class))
           .doOnSuccess((response) -> {
                    // Each call builds a new RetryWithDelay with maxTries 3, so a GATT
                    // characteristic error is retried at most twice, 500 ms apart; the third
                    // failure reaches the caller.
                    Timber.d("BT <: [ %s ]", Bytes.format(response));
           });
  }
}
