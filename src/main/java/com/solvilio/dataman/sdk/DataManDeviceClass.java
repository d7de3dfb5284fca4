package com.solvilio.dataman.sdk;

/// <summary>
/// Enumerates the kinds of reader a DataMan system talks to.
/// </summary>
public enum DataManDeviceClass {
    MX,
    PhoneCamera
}
