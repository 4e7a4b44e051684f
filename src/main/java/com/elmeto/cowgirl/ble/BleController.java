package com.elmeto.cowgirl.ble;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import com.elmeto.cowgirl.model.DeviceInfo;

/**
 * Device-level operations; the implementation keeps one link, so the device arguments do not
 * select among links.
 */
public interface BleController {

  Completable disconnectDevice(DeviceInfo device);

  Completable sendCommand(DeviceInfo device, int type, int strength, int duration, int interval);

  Observable<Boolean> isConnecting();

  Observable<Boolean> isDeviceConnected(DeviceInfo device);

  Single<DeviceInfo> connect();
}
