package com.solvilio.dataman.sdk;

/// <summary>
/// Enumerates the states of a connection to a DataMan system.
/// </summary>
public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
