/*
 * Declares the BLE operations a caller uses: connect to a device, send a four-value command,
 * disconnect, and observe connection state.
 */
package com.elmeto.cowgirl.ble;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import com.elmeto.cowgirl.model.DeviceInfo;

public interface BleController {

  Completable disconnectDevice(DeviceInfo device);

  Completable sendCommand(DeviceInfo device, int mode, int pattern, int rotation, int strength);

  Observable<Boolean> isConnecting();

  Observable<Boolean> isDeviceConnected(DeviceInfo device);

  Single<DeviceInfo> connect();
}
