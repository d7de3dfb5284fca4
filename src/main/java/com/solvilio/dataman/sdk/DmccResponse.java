package com.solvilio.dataman.sdk;

/// <summary>
/// The answer of a reader to one DMCC command.
/// </summary>
public class DmccResponse {
    private final String mPayLoad;
    private final byte[] mBinaryData;
    private final Exception mError;

    DmccResponse(Exception error, String payLoad, byte[] binaryData) {
        mError = error;
        mPayLoad = payLoad;
        mBinaryData = binaryData;
    }

    /// <summary>The text of the answer, or null.</summary>
    public String getPayLoad() { return mPayLoad; }

    /// <summary>The bytes of a binary answer (such as LIVEIMG.SEND), or null.</summary>
    public byte[] getBinaryData() { return mBinaryData; }

    /// <summary>Why the command failed, or null when it succeeded.</summary>
    public Exception getError() { return mError; }
}
