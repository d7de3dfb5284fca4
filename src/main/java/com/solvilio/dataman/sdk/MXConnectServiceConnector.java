/*
 * Carries the SDK's byte stream through a separate Android service by passing Messenger messages
 * instead of using a socket. connectImpl starts and binds the service; the ServiceConnection
 * callback then builds both Messengers and registers this client. The connecting thread waits on
 * connectLock until MessageHandler reports connected or failed, or until the timeout runs out.
 * Incoming data messages are appended to readBuffer and wake readers waiting on readLock, and
 * readImpl drains the buffer from readBufferPos. terminate marks the link as down by setting
 * readBufferPos to -1 and waking both waiters, so later non-empty reads return -1.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

class MXConnectServiceConnector  extends SystemConnectorBase {
    /**
     * MessageHandler handles codes 1001, 1002 and 1005 as messages from the service. Codes 100,
     * 101 and 103 are only sent to the service, while 102 carries data in both directions.
     */
    interface ServiceConstants {
        public static final String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        public static final String EXTRA_BATTERY_PERCENTAGE = "battery_percentage";
        public static final String EXTRA_DATA = "data";
        public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
        public static final String EXTRA_FULL_DISCONNECT = "full_disconnect";

        public static final int MESSAGE_ID_CONNECTED = 1001;
        public static final int MESSAGE_ID_DISCONNECTED = 1002;
        public static final int MESSAGE_ID_ISCONNECTED = 1004;
        public static final int MESSAGE_ID_CONNECTION_FAILED = 1005;

        public static final int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        public static final int MESSAGE_ID_DISCONNECT = 101;
        public static final int MESSAGE_ID_DATA = 102;
        public static final int MESSAGE_ID_BATTERY_UPDATE = 103;
    }

    private final Object connectLock = new Object();
    /**
     * A reader holds this lock from the buffer check until wait releases it. The handler's notify
     * therefore cannot slip in between the check and the wait.
     */
    private final Object readLock = new Object();
    private boolean isBound = false;
    /**
     * This field is volatile because the handler thread writes it while the connecting thread
     * reads it, partly outside connectLock.
     */
    private volatile boolean connected = false;

    MXConnectServiceConnector(Context context, boolean fullDisconnect) {
        super();
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    /**
     * This value is used when connectImpl receives a timeout of 0, so 0 means 15 seconds here
     * rather than waiting forever.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
    /**
     * Returns the elapsed milliseconds on success. Every unsuccessful exit passes through the
     * finally block, which unbinds, so a failed attempt does not leave the service bound.
     */
    @Override
    protected int connectImpl(int connectTimeout) throws Exception {
        long start = System.currentTimeMillis();
        String msg = "timeout=" +connectTimeout;

        log("MXConnectServiceConnector.connectImpl",msg);
        if(connectTimeout==0)
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        // Clears leftover data and the -1 marker that terminate leaves behind, so a reconnect
        // starts at position 0 with an empty buffer.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        ComponentName componentName = new ComponentName(
                MXHelper.getMXConnectApplicationId(context), "com.solvilio.mxconnect.service.MXConnectService");
        Intent intent = new Intent();
        intent.setComponent(componentName);

        try {
            ComponentName cName;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                cName = context.startForegroundService(intent);
            else
                cName = context.startService(intent);

            // startService and startForegroundService return null when no matching service exists.
            if (cName == null)
                throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");

            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            log("MXConnectServiceConnector.connectImpl","Service bound");
            // connected is checked under the lock before waiting, so a connected message that
            // arrives during binding is not missed.
            synchronized (connectLock) {
                if (!connected)
                    connectLock.wait(connectTimeout);
            }

            if (connected)
                return (int) (System.currentTimeMillis() - start);

            log("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
            throw new MXConnectException("The device might be busy or offline.");
        } catch (InterruptedException e) {
            log("connectImpl", "Interrupted: " + e.getMessage());
            if (!connected)
                throw e;
        }
        catch (MXConnectException iex) {
            throw iex;
        } catch (Exception e) {
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        } finally {
            if (!connected)
                unbindService();
        }
        return (int) (System.currentTimeMillis() - start);
    }

    /**
     * Acts only while bound. It asks the service to drop this client and then always terminates
     * locally, even if the send fails, so waiting readers wake with -1.
     */
    @Override
    protected void disconnectImpl() throws Exception {
        if (isBound) {
            log("MXConnectServiceConnector.disconnectImpl", "");

            Message msgToServer = Message.obtain(null, ServiceConstants.MESSAGE_ID_DISCONNECT, 0, 0);
            msgToServer.replyTo = mClientMessenger;

            Bundle data = new Bundle();
            data.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
            data.putBoolean(ServiceConstants.EXTRA_FULL_DISCONNECT, fullDisconnect);
            msgToServer.setData(data);

            try {
                mServiceMessenger.send(msgToServer);
            } catch (Exception e) {
                throw new MXConnectException(e.getMessage());
            } finally {
                // When the handler has already processed a disconnect, connected is false and the
                // unbind has already happened.
                if (connected)
                    unbindService();
                terminate();
            }
        }
    }

    /**
     * Each call sends one IPC message. A copy is made only when the range does not cover the whole
     * array: offset 0 with len equal to buf.length sends buf itself, while offset 2 and len 3 of a
     * 10-byte array send a new 3-byte array.
     */
    @Override
    protected void writeImpl(byte[] buf, int offset, int len) throws Exception {
        Bundle data = new Bundle();

        if (offset > 0 || offset + len < buf.length)
            data.putByteArray(ServiceConstants.EXTRA_DATA, Arrays.copyOfRange(buf, offset, offset + len));
        else
            data.putByteArray(ServiceConstants.EXTRA_DATA, buf);

        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_DATA, data);
        } catch (Exception e) {
            throw new IOException("Failed to send IPC message");
        }
        Thread.sleep(1);
    }

    @Override
    protected int readImpl(byte[] buf, int offset, int len) {
        return read(buf,offset,len,0);
    }

    /**
     * Returns the number of bytes copied (1 to len). It returns 0 when len is 0 or when a positive
     * timeout expires, and -1 after terminate or an interrupt. A timeout of 0 or less waits with
     * no limit.
     */
    @Override
    protected int readImpl(byte[] buf, int offset, int len, int timeout) {
        if(len==0)
            return 0;
        else {
            String msg = "timeout=" + timeout;
            log("MXConnectServiceConnector.readImpl",msg);
            try {
                long end = System.currentTimeMillis() + timeout;
                for (;;) {
                    synchronized (readLock) {
                        synchronized (readBuffer) {
                            if (readBufferPos == -1) {
                                // Disconnected
                                return -1;
                            }
                            int bytesRead = feedBuffer(buf, offset, len);
                            if (bytesRead > 0) {
                                msg = "ReadLen " + bytesRead;
                                log("MXConnectServiceConnector.readImpl", msg);
                                return bytesRead;
                            }
                        }
                        // left is recomputed from a fixed end time after each wakeup. A 500 ms
                        // timeout with no data therefore waits about 500 ms in total, not 500 ms
                        // per wakeup.
                        long left = end - System.currentTimeMillis();
                        if (timeout > 0 && left <= 0)
                            return 0;
                        readLock.wait(timeout > 0 ? left : 0);
                    }
                }
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }
    /**
     * Errors are swallowed, including a service Messenger that is not yet set.
     */
    protected void sendBatteryStatusUpdateToMXConnect(int batteryPercentage) {
        Bundle data = new Bundle();
        data.putInt(ServiceConstants.EXTRA_BATTERY_PERCENTAGE, batteryPercentage);

        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_BATTERY_UPDATE, data);
        } catch (Exception e) {}
    }

    /**
     * The caller must hold the readBuffer lock. With 10 bytes buffered, position 4 and len 8, this
     * copies 6 bytes and resets the buffer to empty at 0; with len 3 it copies 3 and the position
     * becomes 7. An empty buffer yields 0, which the reader treats as no data yet.
     */
    private int feedBuffer(byte[] buf, int offset, int len) {
        byte[] inBuf = readBuffer.toByteArray();
        int toRead = len;

        if (readBufferPos + len > inBuf.length)
            toRead = inBuf.length - readBufferPos;

        System.arraycopy(inBuf, readBufferPos, buf, offset, toRead);
        readBufferPos += toRead;

        if (readBufferPos >= inBuf.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }
        return toRead;
    }

    /**
     * Android runs these callbacks on the main thread, so MessageHandler is bound to the main
     * Looper and incoming messages are handled there.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            isBound = true;
            mServiceMessenger = new Messenger(binder);
            mClientMessenger = new Messenger(new MessageHandler(MXConnectServiceConnector.this));
            registerEventReceiver();
        }

        public void onServiceDisconnected(ComponentName className) {
            mServiceMessenger = null;
            isBound = false;
            terminate();
        }
    };

    /**
     * Called only after both Messengers exist. A send failure is only logged.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
        msg.replyTo = mClientMessenger;

        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
        msg.setData(bundle);

        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    private Context context;
    private Messenger mClientMessenger;
    private Messenger mServiceMessenger;
    /**
     * 64 KiB is only the initial capacity; the stream grows beyond it when needed.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream(MAX_BUF_SIZE);
    private static final int MAX_BUF_SIZE = 64 * 1024;
    /**
     * Index of the next unread byte. The value -1 marks a terminated link until connectImpl resets
     * it.
     */
    private int readBufferPos = 0;
    private boolean fullDisconnect = false;

    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;

        synchronized (readBuffer) {
            // The marker is set before the notifies below, so a woken reader sees it.
            readBufferPos = -1;
        }
        synchronized (readLock) {
            readLock.notify();
        }
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * Holds the connector weakly so queued messages do not keep it alive. Messages that arrive
     * after the connector is collected are ignored.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<MXConnectServiceConnector> weakConnector;

        public MessageHandler(MXConnectServiceConnector connector) {
            this.weakConnector = new WeakReference<>(connector);
        }

        @Override
        public void handleMessage(Message msg) {
            MXConnectServiceConnector connector = weakConnector.get();

            if (connector == null)
                return;
            switch (msg.what) {
                case ServiceConstants.MESSAGE_ID_CONNECTED:
                    synchronized (connector.connectLock) {
                        connector.connected = true;
                        connector.connectLock.notify();
                    }
                    break;

                case ServiceConstants.MESSAGE_ID_CONNECTION_FAILED:
                    connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");
                    synchronized (connector.connectLock) {
                        connector.connected = false;
                        connector.connectLock.notify();
                    }
                    break;

                case ServiceConstants.MESSAGE_ID_DATA:
                    // If the array is null, the write throws and the error is only logged; readers
                    // are still notified.
                    byte[] data = msg.getData().getByteArray(ServiceConstants.EXTRA_DATA);
                    synchronized (connector.readBuffer) {
                        try {
                            connector.readBuffer.write(data);
                        } catch (Exception e) {
                            connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA","Error " + e.getMessage());
                        }
                    }
                    if(data != null) {
                        String message = "Read data len: " + data.length;
                        connector.log("MXConnectServiceConnector.handleMessage", message);
                    }
                    synchronized (connector.readLock) {
                        connector.readLock.notify();
                    }
                    break;

                // On a disconnect initiated by the service, the connector unbinds and then
                // terminates, so pending reads return -1.
                case ServiceConstants.MESSAGE_ID_DISCONNECTED:
                    connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
                    connector.unbindService();
                    connector.terminate();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void unbindService() {
        if (serviceConnection != null) {
            // Errors from unbinding, such as when not bound, are ignored, so this method can run
            // more than once.
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {}
            log("unbindService","Service unbound");
        }
        isBound = false;
    }

    /**
     * Remote failures are logged and rethrown. writeImpl turns them into IOException, and the
     * battery update drops them.
     */
    private void sendMessageToServer(int id, Bundle data) throws RemoteException {
        Message msgToServer = Message.obtain(null, id);

        if (data != null)
            msgToServer.setData(data);
        try {
            mServiceMessenger.send(msgToServer);
        } catch (RemoteException e) {
            log("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }
}
