/*
 * Holds a found device's name and address, set once at construction.
 */
package com.elmeto.cowgirl.model;

public class DeviceInfo {

  String address;
  String name;

  public DeviceInfo(String name, String address) {
    this.name = name;
    this.address = address;
  }
}
