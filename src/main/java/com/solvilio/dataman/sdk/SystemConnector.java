package com.solvilio.dataman.sdk;

import java.util.Date;

/**
 * Byte-level link to a device: connect/disconnect lifecycle, state and logger, plus raw read and
 * write.
 */
interface SystemConnector {

    // Connects using infinite timeout (timeout == 0)
    // Throws an exception if connection attempt fails
    void connect(String username, String password) throws Exception;

    // Attempts to connect with a specified timeout
    // Throws an exception if connection attempt fails
    void connect(String username, String password, int timeout) throws Exception;

    // Attempts to gracefully disconnect
    // Returns true if disconnection was successful and false otherwise
    boolean disconnect();

    ConnectionState getState();

    Logger getLogger();

    void setLogger(Logger logger);

    Date getLastOperationTime();

    /**
     * Failure is reported by returning false, not by throwing.
     */
    boolean write(byte[] data, int offset, int length);

    int read(byte[] buffer, int offset, int length);

    /**
     * Timeout is in milliseconds. Returns bytes read, 0 on timeout, or -1 at end of data.
     */
    int read(byte[] buffer, int offset, int length, int timeout);

}
