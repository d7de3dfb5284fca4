package com.solvilio.dataman.sdk;

import com.solvilio.dataman.sdk.exceptions.LoginFailedException;

import java.io.IOException;
import java.util.Date;

/**
 * Shared connection state machine, logging and login handshake. Subclasses supply only the *Impl
 * transport methods.
 */
abstract class SystemConnectorBase implements SystemConnector {

    protected Logger mLogger;

    protected ConnectionState mConnectionState;

    protected int mSessionId;

    protected String mUserName;

    protected String mPassword;

    private Date mLastOperationTime;

    /**
     * Last operation time starts at epoch zero until the first successful connect or read.
     */
    protected SystemConnectorBase(String user, String pass) {
        mLastOperationTime = new Date(0);
        mSessionId = 0;
        mUserName = user;
        mPassword = pass;
    }

    /**
     * Defaults to user "admin" with an empty password.
     */
    protected SystemConnectorBase() { this("admin", ""); }

    public String getUserName() { return mUserName; }

    public void setUserName(String userName) { mUserName = userName; }

    public String getPassword() { return mPassword; }

    public void setPassword(String password) { mPassword = password; }

    @Override
    public void connect(String username, String password) throws Exception { connect(username, password, 0); }

    /**
     * Runs under the instance lock so connect and disconnect serialize. An already Connected
     * connector returns at once, even if the credentials given differ.
     */
    public void connect(String username, String password, int timeout) throws Exception {
        synchronized (this) {
            // Already connected
            if (mConnectionState == ConnectionState.Connected)
                return;

            // Initiate connection
            mConnectionState = ConnectionState.Connecting;
            // Stored before connecting because authenticate() reads these fields.
            mUserName = username;
            mPassword = password;

            // Take the next session ID from the logger
            if (mLogger != null)
                mSessionId = mLogger.getNextUniqueSessionId();

            log("Connector.connect", String.format("Connecting, timeout = %s...", (timeout > 0 ? timeout + "ms" : "infinite")));
            // Connect and login share one timeout budget. For example, 5000 ms with connectImpl
            // taking 1200 ms leaves 3800 ms for authentication. A timeout of 0 keeps both steps
            // unbounded.
            try {
                // Perform the operation
                int duration = connectImpl(timeout);
                // Authenticate within the remaining time
                if (!authenticate(timeout == 0 ? 0 : timeout - duration))
                    throw new LoginFailedException();
            }
            // At any failure - disconnect and rethrow
            catch (Exception e) {
                // State goes Disconnected before transport resources are released, and the
                // original exception reaches the caller.
                mConnectionState = ConnectionState.Disconnected;
                disconnectImpl();
                log("Connector.connect", "Failed to connect.");
                throw e;
            }
            // Set only after both the transport connect and the login have succeeded.
            mLastOperationTime = new Date(); // We have just performed an action
            mConnectionState = ConnectionState.Connected;
            log("Connector.connect", "Connection succeeded.");
        }
    }

    /**
     * Returns false and leaves the transport alone unless the state is Connected. Errors from
     * disconnectImpl are logged and swallowed, so state ends Disconnected and true is returned.
     */
    public boolean disconnect() {
        synchronized (this) {
            if (mConnectionState != ConnectionState.Connected)
                return false;

            mConnectionState = ConnectionState.Disconnecting;

            log("Connector.disconnect", "Disconnecting...");
            try {
                disconnectImpl();
            } catch (Exception e) {
                log("Connector.disconnect", "Exception occured: " + e.getMessage());
            }
            mConnectionState = ConnectionState.Disconnected;
        }
        log("Connector.disconnect", "Disconnection succeeded.");
        return true;
    }

    @Override
    public ConnectionState getState() { return mConnectionState; }

    @Override
    public Date getLastOperationTime() { return mLastOperationTime; }

    /**
     * Only positive counts refresh the last operation time and the traffic log. 0 (timeout) and -1
     * (end of data) leave both untouched.
     */
    public int read(byte[] buffer, int offset, int length) {
        int readLength = readImpl(buffer, offset, length);
        if (readLength > 0) {
            mLastOperationTime = new Date(); // We have just performed an action
            logTraffic(true, buffer, offset, readLength);
        }
        return readLength;
    }

    @Override
    public int read(byte[] buffer, int offset, int length, int timeout) {
        int readLength = readImpl(buffer, offset, length, timeout);
        if (readLength > 0) {
            mLastOperationTime = new Date(); // We have just performed an action
            logTraffic(true, buffer, offset, readLength);
        }
        return readLength;
    }

    public boolean write(byte[] data, int offset, int length) {
        try {
            // Traffic is logged before sending, so a write that then fails still appears in the
            // log.
            logTraffic(false, data, offset, length);
            writeImpl(data, offset, length);
        } catch (Exception e) {
            log("Connector.write", "Exception occured: " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public Logger getLogger() { return mLogger; }

    @Override
    public void setLogger(Logger logger) { mLogger = logger; }

    // Connects to the remote server with the timeout (in milliseconds) given. Returns the actual time elapsed for (part or all of) the operation.
    // Throws an Exception on failure.
    protected abstract int connectImpl(int timeout) throws Exception;

    // Disconnects from the remote server.
    // Throws an Exception on failure.
    protected abstract void disconnectImpl() throws Exception;

    // Sends the given sequence of bytes to the server.
    // Throws an Exception on failure.
    protected abstract void writeImpl(byte[] data, int offset, int length) throws Exception;

    // Reads the given sequence of bytes from the server.
    // Returns count of bytes read or -1 if all of the data has been read.
    protected abstract int readImpl(byte[] buffer, int offset, int length);

    // Reads the given sequence of bytes from the server.
    // Returns count of bytes read, 0 on timeout or -1 if all of the data has been read.
    protected abstract int readImpl(byte[] buffer, int offset, int length, int timeout);

    // Logs a message
    protected void log(String method, String message) {
        // Does nothing when no logger is set or logging is disabled.
        if (mLogger != null && mLogger.isEnabled()) mLogger.log(method, message);
    }

    // Logs a read or sent data packet
    protected void logTraffic(boolean isRead, byte[] data, int offset, int length) {
        if (mLogger != null && mLogger.isEnabled()) mLogger.logTraffic(mSessionId, isRead, data, offset, length);
    }

    // Authenticates with the credentials set, within the given timeout (0 = infinite)
    protected boolean authenticate(int timeout) throws IOException {
        // Only whether the password is empty is logged, never its text.
        log("Connector.authenticate", String.format("Authentication started: username = %s, password = %s, timeout = %d", mUserName, (mPassword.isEmpty() ? "[empty]" : "[not empty]"), timeout));
        byte[] buffer = new byte[1024];
        String message = "";

        // Send the credentials
        if (!writeString(mUserName + "\r\n"))
            throw new IOException("Failed to write to stream");
        writeString(mPassword + "\r\n");
        writeString("||;1>SET DATA.RESULT-TYPE 0\r\n"); // Set the result type back to none

        // With timeout 0 this deadline is ignored and the loop runs until a newline or end of
        // stream.
        Date deadline = new Date(new Date().getTime() + timeout);
        // Wait for the login response
        while (timeout == 0 ? true : (deadline.getTime() - new Date().getTime()) > 0) {
            // Each read can block up to 5000 ms, so a finite deadline can be overrun by that much.
            // 0 bytes means keep waiting, and -1 ends the wait with failure.
            int read_bytes = read(buffer, 0, buffer.length, 5000);
            if (read_bytes == 0)
                continue;
            if (read_bytes == -1)
                break;
            for (int i = 0; i < read_bytes; i++) {
                message += (char) buffer[i];
                // The outcome is decided at the first newline: false if the accumulated text
                // contains "Login failed", true otherwise. Text is never cleared between lines.
                if (buffer[i] == '\n') {
                    if (message.contains("Login failed"))
                        return false;
                    if (message.contains("Login succeeded")) {
                        for (int y = i; y < read_bytes; y++)
                            if (buffer[y] == '\n')
                                return true;

                        while (timeout == 0 ? true : (deadline.getTime() - new Date().getTime()) > 0) {
                            int bytes = read(buffer, 0, buffer.length, 5000);
                            if (bytes == 0)
                                continue;
                            if (bytes != 1)
                                return false;
                            for (int y = 0; y < bytes; y++)
                                if (buffer[y] == '\n')
                                    return true;
                        }
                    } else
                        return true;
                }
            }
        }
        // Reached when the deadline passes or the stream ends before any newline arrived.
        return false;
    }

    /**
     * Returns false on encoding or write failure. Characters outside ASCII become the charset's
     * replacement byte '?'.
     */
    private boolean writeString(String value) {
        try {
            // The stream is ASCII, the string might include current UTF8 encoding characters
            byte[] data = value.getBytes("US-ASCII");
            return write(data, 0, data.length);
        } catch (Exception e) {
        }
        return false;
    }
}
