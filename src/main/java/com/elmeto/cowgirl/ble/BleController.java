package com.elmeto.cowgirl.ble;

import c.a.l_2;
import c.a.q;

import com.elmeto.cowgirl.model.DeviceInfo;

/**
 * Device-level operations; the implementation keeps one link, so the device arguments do not
 * select among links.
 */
public interface BleController {

  c.a.a_2 disconnectDevice(DeviceInfo device);

  c.a.a_2 sendCommand(DeviceInfo device, int type, int strength, int duration, int interval);

  l_2<Boolean> isConnecting();

  l_2<Boolean> isDeviceConnected(DeviceInfo device);

  q<DeviceInfo> connect();
}
