package com.solvilio.dataman.sdk;

/// <summary>
/// Enumerates the directions of a binary data transfer.
/// </summary>
public enum TransferDirection {
    ToReader,
    FromReader
}
