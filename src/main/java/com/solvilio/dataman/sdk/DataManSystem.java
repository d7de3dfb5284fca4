/*
 * Talks DMCC to one reader through a SystemConnector. connect() logs in on a worker thread, then
 * starts a reader thread and sends setup commands. Each sent command gets an id, a timeout task
 * and an entry in mCommands. It ends with whichever comes first: its answer, its timeout, a write
 * failure or cancellation. The reader thread appends incoming bytes to mBuffer, and parseBuffer
 * splits them into command answers, result frames and off-protocol bytes, which go out through the
 * EventDispatcher. A session counter, bumped by every connect, disconnect and lost connection,
 * lets stale worker and reader threads quit without touching the newer state.
 */
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.exceptions.DataManException;
import com.solvilio.dataman.sdk.exceptions.DataManOperationException;
import com.solvilio.dataman.sdk.exceptions.IncorrectChecksumException;
import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.InvalidParameterException;
import com.solvilio.dataman.sdk.exceptions.OperationCanceledException;
import com.solvilio.dataman.sdk.exceptions.ParameterRejectedException;
import com.solvilio.dataman.sdk.exceptions.SystemOfflineException;
import com.solvilio.dataman.sdk.exceptions.UnknownErrorException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/// <summary>
/// A DataMan system (a reader) behind one connector: connects to it, sends DMCC commands to it
/// and raises the results and answers it sends back.
/// </summary>
public class DataManSystem {

    public interface OnConnectedListener { void onConnected(DataManSystem dataManSystem); }
    public interface OnConnectionErrorListener { void onConnectionError(DataManSystem dataManSystem, Exception exception); }
    public interface OnDisconnectedListener { void onDisconnected(DataManSystem dataManSystem); }
    public interface OnBinaryDataTransferProgressListener { void onBinaryDataTransferProgress(DataManSystem dataManSystem, TransferDirection direction, int totalDataSize, int bytesTransferred); }
    public interface OnOffProtocolByteReceivedListener { void onOffProtocolByteReceived(DataManSystem dataManSystem, byte receivedByte); }
    public interface OnReadStringArrivedListener { void onReadStringArrived(DataManSystem dataManSystem, int resultId, String readString); }
    public interface OnXmlResultArrivedListener { void onXmlResultArrived(DataManSystem dataManSystem, int resultId, String xmlResult); }
    public interface OnXmlStatisticsArrivedListener { void onXmlStatisticsArrived(DataManSystem dataManSystem, String xmlStatistics); }
    public interface OnImageArrivedListener { void onImageArrived(DataManSystem dataManSystem, int resultId, Bitmap image); }
    public interface OnImageGraphicsArrivedListener { void onImageGraphicsArrived(DataManSystem dataManSystem, int resultId, String imageGraphics); }
    public interface OnTrainingResultArrivedListener { void onTrainingResultArrived(DataManSystem dataManSystem, String xmlTrainingResult); }
    public interface OnCodeQualityDataArrivedListener { void onCodeQualityDataArrived(DataManSystem dataManSystem, String xmlCodeQualityData); }
    public interface OnStatusEventArrivedListener { void onStatusEventArrived(DataManSystem dataManSystem, String xmlStatusEvent); }
    public interface OnSystemWentOnlineListener { void onSystemWentOnline(DataManSystem dataManSystem); }
    public interface OnSystemWentOfflineListener { void onSystemWentOffline(DataManSystem dataManSystem); }
    public interface OnHeartbeatResponseMissedListener { void onHeartbeatResponseMissed(DataManSystem dataManSystem); }
    /**
     * Receives the DmccResponse for one command; for the public sendCommand calls it runs on the
     * main thread, and for the setup commands of connectWorker it runs on whatever thread
     * completes them.
     */
    public interface OnResponseReceivedListener { void onResponseReceived(DataManSystem dataManSystem, DmccResponse response); }

    // Commands whose answer (status 0) is a byte count line followed by that many bytes
    private static final String[] BINARY_COMMANDS = {"LIVEIMG.SEND", "IMAGE.SEND"};

    // A command sent to the reader and still waiting for its answer
    private static class Command {
        final int id;
        final String text;
        final boolean binary;
        final OnResponseReceivedListener listener;
        final boolean onMainThread;
        /**
         * Fires after mCommandTimeout ms and completes the command with a timeout error; deliver
         * cancels it.
         */
        TimerTask timeoutTask;

        /**
         * binary is true when the trimmed, upper-cased text starts with a name in BINARY_COMMANDS,
         * e.g. " image.send 1" matches IMAGE.SEND.
         */
        Command(int id, String text, OnResponseReceivedListener listener, boolean onMainThread) {
            this.id = id;
            this.text = text;
            this.listener = listener;
            this.onMainThread = onMainThread;
            String upper = text.trim().toUpperCase(Locale.ROOT);
            boolean isBinary = false;
            for (String name : BINARY_COMMANDS)
                isBinary |= upper.startsWith(name);
            binary = isBinary;
        }
    }

    private final SystemConnector mConnector;
    private final DataManDeviceClass mDeviceClass;
    /**
     * Main-looper handler; responses of commands sent with onMainThread are posted through it, and
     * the dispatcher is given it too.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final EventDispatcher mEventDispatcher = new EventDispatcher(mHandler);

    /**
     * Pending commands by id, guarded by their own monitor; an entry lives from send until
     * complete or cancelCommands removes it.
     */
    private final Map<Integer, Command> mCommands = new HashMap<>();
    /**
     * Keeps a command line and its data together, so writes from different threads never
     * interleave.
     */
    private final Object mWriteLock = new Object();
    /**
     * Guarded by mCommands; ids start at 1 and go into the frame prefix so that answers can be
     * matched to commands.
     */
    private int mNextCommandId = 1;
    /**
     * Created by the first send and dropped by cancelCommands, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer mTimer;

    /**
     * A private copy guarded by this; resultTypeCommand turns it into a bit mask.
     */
    private EnumSet<ResultType> mResultTypes = EnumSet.noneOf(ResultType.class);
    private String mUserName = "admin";
    private String mPassword = "";

    // Milliseconds a command may wait for its answer
    int mCommandTimeout = 10000;

    // Each connect and disconnect starts a new session; threads of an older one stop quietly
    private int mSession = 0;
    /**
     * Both guarded by this: mConnecting is set between connect() and the connected or error event,
     * and mReaderThread is non-null from a successful login until a disconnect or a lost
     * connection.
     */
    private boolean mConnecting = false;
    private Thread mReaderThread;

    // Bytes read from the connector that are not parsed yet
    private byte[] mBuffer = new byte[4096];
    /**
     * mBuffer and mBufferLength belong to the reader thread; only readLoop and the parse methods
     * it calls touch them.
     */
    private int mBufferLength = 0;

    /**
     * Private; instances come from the factory methods below, each of which pairs a connector with
     * a device class.
     */
    private DataManSystem(SystemConnector connector, DataManDeviceClass deviceClass) {
        mConnector = connector;
        mDeviceClass = deviceClass;
    }

    // One way in for each connector
    public static DataManSystem createDataManSystemForPhoneCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String registrationKey, String customData) {
        CameraConnector connector = new CameraConnector(context, cameraMode, previewOptions);
        connector.setRegistrationKey(registrationKey);
        connector.setRegistrationCustomData(customData);
        connector.setCameraContainer(previewContainer);
        return new DataManSystem(connector, DataManDeviceClass.PhoneCamera);
    }

    public static DataManSystem createDataManSystemForMXDevice(Context context) {
        return new DataManSystem(new MXConnectServiceConnector(context, false), DataManDeviceClass.MX);
    }

    /**
     * USB device and USB accessory connectors both report the MX device class.
     */
    public static DataManSystem createDataManSystemForUsbDevice(Context context, UsbDevice device) {
        return new DataManSystem(new UsbConnector(context, device), DataManDeviceClass.MX);
    }

    public static DataManSystem createDataManSystemForUsbAccessory(Context context, UsbAccessory accessory) {
        return new DataManSystem(new UsbAccessoryConnector(context, accessory), DataManDeviceClass.MX);
    }

    public static String getVersion() { return CommonData.libVersion; }

    // Connects on a worker thread; the connected or connection-error event tells how it went
    public void connect() {
        // The session number is taken under the lock so that the worker can later tell whether
        // disconnect() has superseded it; a second call while connecting or connected does
        // nothing.
        final int session;
        synchronized (this) {
            if (mConnecting || mReaderThread != null)
                return;
            mConnecting = true;
            session = ++mSession;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectWorker(session);
            }
        }, "DataManSystem-connect").start();
    }

    public void disconnect() {
        Thread reader;
        boolean wasActive;
        // Bumping mSession makes the old session's connectWorker and readLoop return without
        // raising events, and clearing the fields turns a racing connectionLost into a no-op.
        synchronized (this) {
            reader = mReaderThread;
            wasActive = mConnecting || reader != null;
            mReaderThread = null;
            mConnecting = false;
            mSession++;
        }
        // A true result from the connector also marks the connection as active, so the
        // disconnected event is raised in that case as well.
        wasActive |= mConnector.disconnect();
        if (reader != null)
            reader.interrupt();
        // Every pending command is answered with an OperationCanceledException.
        cancelCommands();
        if (wasActive)
            mEventDispatcher.raiseDisconnectedEvent(this);
    }

    public ConnectionState getConnectionState() {
        // A connect in progress takes precedence over the connector's own state, and a null state
        // from the connector counts as Disconnected.
        synchronized (this) {
            if (mConnecting)
                return ConnectionState.Connecting;
        }
        ConnectionState state = mConnector.getState();
        return state == null ? ConnectionState.Disconnected : state;
    }

    public DataManDeviceClass getDeviceClass() { return mDeviceClass; }

    public EnumSet<ResultType> getResultTypes() {
        synchronized (this) {
            return EnumSet.copyOf(mResultTypes);
        }
    }

    public void setResultTypes(EnumSet<ResultType> resultTypes) {
        boolean connected;
        synchronized (this) {
            // Copied so that later changes to the caller's set have no effect; an open connection
            // gets the new mask at once, and otherwise connectWorker sends it during setup.
            mResultTypes = EnumSet.copyOf(resultTypes);
            connected = mReaderThread != null;
        }
        if (connected)
            sendCommand(resultTypeCommand());
    }

    public void setCameraPreviewContainer(ViewGroup container) {
        if (!(mConnector instanceof CameraConnector))
            throw new UnsupportedOperationException("Only the phone camera has a preview container");
        ((CameraConnector) mConnector).setCameraContainer(container);
    }

    public void setLogger(Logger logger) { mConnector.setLogger(logger); }

    public void sendCommand(String command) { send(command, null, null, true); }

    public void sendCommand(String command, OnResponseReceivedListener listener) { send(command, null, listener, true); }

    // Sends the command line, then the data in one separate write (as IMAGE.LOAD <N> expects)
    public void sendCommand(String command, byte[] data, OnResponseReceivedListener listener) { send(command, data, listener, true); }

    public void setOnConnectedListener(OnConnectedListener listener) { mEventDispatcher.setOnConnectedListener(listener); }
    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) { mEventDispatcher.setOnConnectionErrorListener(listener); }
    public void setOnDisconnectedListener(OnDisconnectedListener listener) { mEventDispatcher.setOnDisconnectedListener(listener); }
    public void setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener listener) { mEventDispatcher.setOnBinaryDataTransferProgressListener(listener); }
    public void setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener listener) { mEventDispatcher.setOnOffProtocolByteReceivedListener(listener); }
    public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener) { mEventDispatcher.setOnReadStringArrivedListener(listener); }
    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener) { mEventDispatcher.setOnXmlResultArrivedListener(listener); }
    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener) { mEventDispatcher.setOnXmlStatisticsArrivedListener(listener); }
    public void setOnImageArrivedListener(OnImageArrivedListener listener) { mEventDispatcher.setOnImageArrivedListener(listener); }
    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener) { mEventDispatcher.setOnImageGraphicsArrivedListener(listener); }
    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener) { mEventDispatcher.setOnTrainingResultArrivedListener(listener); }
    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener) { mEventDispatcher.setOnCodeQualityDataArrivedListener(listener); }

    // Connection

    private void connectWorker(final int session) {
        // Runs on the connect thread and logs in with mUserName and mPassword; a failure is
        // reported only if this session is still current.
        try {
            mConnector.connect(mUserName, mPassword);
        } catch (Exception e) {
            synchronized (this) {
                if (session != mSession)
                    return;
                mConnecting = false;
            }
            mEventDispatcher.raiseConnectionErrorEvent(this, e);
            return;
        }

        Thread reader = null;
        // The reader thread is created and published under the lock only if no disconnect() has
        // come in meanwhile.
        synchronized (this) {
            if (session == mSession) {
                reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readLoop(session);
                    }
                }, "DataManSystem-reader");
                mReaderThread = reader;
            }
        }
        if (reader == null) {
            // disconnect() came while connecting
            mConnector.disconnect();
            return;
        }
        reader.start();

        // Ask for the framing the reader thread parses, and for the result types chosen
        String[] setup = {"SET COM.DMCC-HEADER 1", "SET COM.DMCC-RESPONSE 2", resultTypeCommand()};
        // One count per setup command; the counter runs with onMainThread false, so it counts down
        // on whichever thread completes the command.
        final CountDownLatch answers = new CountDownLatch(setup.length);
        OnResponseReceivedListener counter = new OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                answers.countDown();
            }
        };
        for (String command : setup)
            send(command, null, counter, false);
        try {
            // Waits one second longer than the command timeout (11000 ms for 10000), so each
            // command's own timeout has fired by then; error answers do not stop the connected
            // event.
            answers.await(mCommandTimeout + 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // A disconnect during setup has bumped mSession, so no connected event is raised for it.
        synchronized (this) {
            if (session != mSession)
                return;
            mConnecting = false;
        }
        mEventDispatcher.raiseConnectedEvent(this);
    }

    // The stream ended without disconnect() being called
    private void connectionLost(int session) {
        boolean wasConnecting;
        // Only the current session may end the connection; a link lost during setup is reported as
        // a connection error, and otherwise as a disconnect.
        synchronized (this) {
            if (session != mSession)
                return;
            wasConnecting = mConnecting;
            mConnecting = false;
            mReaderThread = null;
            mSession++;
        }
        mConnector.disconnect();
        cancelCommands();
        if (wasConnecting)
            mEventDispatcher.raiseConnectionErrorEvent(this, new DataManException("The connection was closed"));
        else
            mEventDispatcher.raiseDisconnectedEvent(this);
    }

    private String resultTypeCommand() {
        // ORs getValue() of each chosen type, so types of value 1 and 4 give "SET DATA.RESULT-TYPE
        // 5", and an empty set gives 0.
        int mask = 0;
        for (ResultType type : getResultTypes())
            mask |= type.getValue();
        return "SET DATA.RESULT-TYPE " + mask;
    }

    // Commands

    private void send(final String command, byte[] data, OnResponseReceivedListener listener, boolean onMainThread) {
        final Command cmd;
        // The command is registered and its timeout scheduled before any byte is written, so an
        // answer that arrives at once still finds it.
        synchronized (mCommands) {
            cmd = new Command(mNextCommandId++, command, listener, onMainThread);
            mCommands.put(cmd.id, cmd);
            cmd.timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    complete(cmd.id, new DataManException("Timeout: no answer to " + command), null, null);
                }
            };
            if (mTimer == null)
                mTimer = new Timer("DataManSystem-timeout", true);
            mTimer.schedule(cmd.timeoutTask, mCommandTimeout);
        }

        // e.g. id 7 and GET DEVICE.TYPE produce ||:7>GET DEVICE.TYPE followed by CR LF.
        byte[] line = ("||:" + cmd.id + ">" + command + "\r\n").getBytes(StandardCharsets.US_ASCII);
        boolean written;
        synchronized (mWriteLock) {
            written = mConnector.write(line, 0, line.length);
            // Data is written only after the line succeeded, and progress is reported once, with
            // the whole length as both the total and the amount transferred.
            if (written && data != null) {
                written = mConnector.write(data, 0, data.length);
                if (written)
                    mEventDispatcher.raiseBinaryDataTransferProgressEvent(this, TransferDirection.ToReader, data.length, data.length);
            }
        }
        // A failed write ends the command at once with an error instead of waiting for the
        // timeout.
        if (!written)
            complete(cmd.id, new DataManException("Failed to send " + command), null, null);
    }

    // Ends the command with the given id (if it still waits) and hands its answer to its listener
    private void complete(int id, Exception error, String payload, byte[] data) {
        Command cmd;
        // Removing the entry under the lock lets only the first of answer, timeout and failure
        // deliver; later calls for the same id find nothing.
        synchronized (mCommands) {
            cmd = mCommands.remove(id);
        }
        if (cmd != null)
            deliver(cmd, new DmccResponse(error, payload, data));
    }

    private void cancelCommands() {
        List<Command> canceled;
        synchronized (mCommands) {
            // Takes a snapshot and clears it under the lock, then delivers outside it, so listener
            // code runs without holding mCommands.
            canceled = new ArrayList<>(mCommands.values());
            mCommands.clear();
            // Cancelling the timer drops every scheduled timeout; the next send creates a new
            // timer.
            if (mTimer != null)
                mTimer.cancel();
            mTimer = null;
        }
        for (Command cmd : canceled)
            deliver(cmd, new DmccResponse(new OperationCanceledException(cmd.text, -1), null, null));
    }

    private void deliver(final Command cmd, final DmccResponse response) {
        // Cancelling a task that has already run has no effect, so this is safe to call on every
        // path.
        cmd.timeoutTask.cancel();
        if (cmd.listener == null)
            return;
        // Setup commands are answered on the calling thread (reader, timer or sender), and all
        // others are posted to the main looper.
        if (!cmd.onMainThread) {
            cmd.listener.onResponseReceived(this, response);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cmd.listener.onResponseReceived(DataManSystem.this, response);
            }
        });
    }

    static Exception errorForStatus(String command, int status) {
        // Status 0 means success (null), 100 to 105 map to specific exceptions, and any other
        // status maps to DataManOperationException.
        switch (status) {
            case 0:
                return null;
            case 100:
                return new UnknownErrorException(command, status);
            case 101:
                return new InvalidCommandException(command, status);
            case 102:
                return new InvalidParameterException(command, status);
            case 103:
                return new IncorrectChecksumException(command, status);
            case 104:
                return new ParameterRejectedException(command, status);
            case 105:
                return new SystemOfflineException(command, status);
            default:
                return new DataManOperationException(command, status);
        }
    }

    // Reading

    private void readLoop(int session) {
        byte[] chunk = new byte[4096];
        // Each session starts with an empty buffer, so bytes left over from an earlier session are
        // dropped.
        mBufferLength = 0;
        while (true) {
            int read;
            try {
                // 0: wait until data arrives (USB transfers report a timeout as -1)
                read = mConnector.read(chunk, 0, chunk.length, 0);
            } catch (Exception e) {
                // A read failure ends the loop in the same way as an end of stream.
                read = -1;
            }
            synchronized (this) {
                // Checked after every read, so a superseded reader leaves without calling
                // connectionLost.
                if (session != mSession)
                    return;
            }
            if (read < 0)
                break;
            if (read > 0) {
                // Grows to double the size or to exactly what is needed, whichever is larger; a
                // 4096-byte buffer with 4000 used and 200 read becomes 8192.
                if (mBufferLength + read > mBuffer.length)
                    mBuffer = Arrays.copyOf(mBuffer, Math.max(mBuffer.length * 2, mBufferLength + read));
                System.arraycopy(chunk, 0, mBuffer, mBufferLength, read);
                mBufferLength += read;
                parseBuffer();
            }
        }
        // connectionLost checks the session again, because a disconnect can come between the check
        // above and this call.
        connectionLost(session);
    }

    // Handles every complete frame and off-protocol byte at the start of the buffer
    private void parseBuffer() {
        int pos = 0;
        while (pos < mBufferLength) {
            int start = indexOf("||", pos);
            if (start != pos) {
                // Bytes outside a frame; a last '|' may start one
                int end = start >= 0 ? start : (mBuffer[mBufferLength - 1] == '|' ? mBufferLength - 1 : mBufferLength);
                for (int i = pos; i < end; i++)
                    mEventDispatcher.raiseOffProtocolByteReceivedEvent(this, mBuffer[i]);
                pos = end;
                if (start < 0)
                    break;
                continue;
            }
            // A result of 0 means the frame is incomplete, so the loop stops and keeps the frame
            // for the next read.
            int consumed = parseFrame(pos);
            if (consumed == 0)
                break;
            pos += consumed;
        }
        // The unparsed tail moves to the front, so the next read appends after it.
        System.arraycopy(mBuffer, pos, mBuffer, 0, mBufferLength - pos);
        mBufferLength -= pos;
    }

    // Parses the frame at pos ("||" there); returns the bytes it takes, or 0 when it is not complete yet
    private int parseFrame(int pos) {
        int open = indexOf("[", pos);
        int lineEnd = indexOf("\r\n", pos);
        // A line end with no '[' before it means the '||' line cannot carry a frame header.
        if (lineEnd >= 0 && (open < 0 || lineEnd < open)) {
            // Not a frame after all: hand the line on as off-protocol bytes
            for (int i = pos; i < lineEnd + 2; i++)
                mEventDispatcher.raiseOffProtocolByteReceivedEvent(this, mBuffer[i]);
            return lineEnd + 2 - pos;
        }
        int close = open < 0 ? -1 : indexOf("]", open);
        // A '[' without its ']' yet means waiting for more bytes.
        if (close < 0)
            return 0;
        String header = text(pos + 2, open);
        int code = parseInt(text(open + 1, close), -1);
        int semicolon = header.indexOf(';');
        // Header text after ';' is ignored, and the limit of -1 keeps empty fields, so ":7" splits
        // into an empty field and "7".
        String[] fields = (semicolon >= 0 ? header.substring(0, semicolon) : header).split(":", -1);
        int body = close + 1;
        // Three or more fields, or an empty header, mark a result frame; ":7" is the answer to
        // command 7, while ":0:12:5" is a result with id 12 and length 5.
        int end = fields.length >= 3 || header.isEmpty()
                ? parseResult(fields, code, body)
                : parseResponse(fields, code, body);
        // A -1 from either parser means the frame is not complete yet, and it is reported as 0.
        return end < 0 ? 0 : end - pos;
    }

    // ||<path>:<id>[<status>]<payload>\r\n, for binary answers followed by <payload> bytes
    private int parseResponse(String[] fields, int status, int body) {
        int lineEnd = indexOf("\r\n", body);
        if (lineEnd < 0)
            return -1;
        String payload = text(body, lineEnd);
        int end = lineEnd + 2;
        // The id comes from the second header field, and is -1 if that field is missing or not a
        // number.
        int id = fields.length > 1 ? parseInt(fields[1], -1) : -1;
        Command cmd;
        synchronized (mCommands) {
            cmd = mCommands.get(id);
        }
        // Answers to ids that are not pending, such as commands that have already timed out, are
        // dropped, and only their line is consumed.
        if (cmd == null)
            return end;
        byte[] data = null;
        if (cmd.binary && status == 0) {
            // For a binary answer the payload line holds the byte count, e.g. "1024" means 1024
            // more bytes after the CR LF; anything that is not a number counts as 0.
            int size = parseInt(payload, 0);
            // Waits until the whole block is buffered, and the frame stays unparsed meanwhile.
            if (mBufferLength < end + size)
                return -1;
            data = Arrays.copyOfRange(mBuffer, end, end + size);
            end += size;
        }
        // A non-zero status becomes an exception through errorForStatus, but the payload and data
        // still go to the listener.
        complete(id, errorForStatus(cmd.text, status), payload, data);
        return end;
    }

    // ||:<command id>:<result id>:<L>[<type>]<L bytes>; without L (response mode 1) the payload is
    // a line of text for the read string and "<N>\r\n" for the others; N bytes of data follow that line
    private int parseResult(String[] fields, int type, int body) {
        // The third field is the result id and the fourth the byte length L; each is -1 when
        // missing.
        int resultId = fields.length > 2 ? parseInt(fields[2], -1) : -1;
        int length = fields.length > 3 ? parseInt(fields[3], -1) : -1;
        int end;
        byte[] data;
        if (type == ResultType.READ_STRING.getValue()) {
            if (length >= 0) {
                end = body + length;
                if (mBufferLength < end)
                    return -1;
            } else {
                // Without L, the read string runs to the next frame, or, if there is none, to the
                // buffer end only when the buffer ends with CR LF; otherwise more may still come.
                end = indexOf("||", body);
                if (end < 0) {
                    // indexOf clamps a negative start, so this checks only the last two bytes.
                    if (indexOf("\r\n", mBufferLength - 2) < 0)
                        return -1;
                    end = mBufferLength;
                }
            }
            data = Arrays.copyOfRange(mBuffer, body, end);
        } else {
            int lineEnd = indexOf("\r\n", body);
            if (lineEnd < 0 || (length >= 0 && mBufferLength < body + length))
                return -1;
            // The first line gives N; with L, the data starts L bytes after the ']' instead of
            // after that line. Without L, "12" plus CR LF is followed by 12 data bytes.
            int size = parseInt(text(body, lineEnd), 0);
            int start = length >= 0 ? body + length : lineEnd + 2;
            end = start + size;
            if (mBufferLength < end)
                return -1;
            data = Arrays.copyOfRange(mBuffer, start, end);
        }
        raiseResult(type, resultId, data);
        return end;
    }

    /**
     * Maps the frame type to its event; a type that matches none of the checks raises nothing.
     */
    private void raiseResult(int type, int resultId, byte[] data) {
        // Every payload is decoded as UTF-8, even though images use only the raw bytes.
        String text = new String(data, StandardCharsets.UTF_8);
        if (type == ResultType.READ_STRING.getValue()) {
            // One trailing CR LF is stripped from the read string.
            mEventDispatcher.raiseReadStringArrivedEvent(this, resultId, text.endsWith("\r\n") ? text.substring(0, text.length() - 2) : text);
        } else if (type == ResultType.READ_XML.getValue()) {
            mEventDispatcher.raiseXmlResultArrivedEvent(this, resultId, text);
        } else if (type == ResultType.XML_STATISTICS.getValue()) {
            mEventDispatcher.raiseXmlStatisticsArrivedEvent(this, text);
        } else if (type == ResultType.IMAGE.getValue()) {
            // BitmapFactory returns null for bytes it cannot decode, so listeners may receive a
            // null image.
            mEventDispatcher.raiseImageArrivedEvent(this, resultId, BitmapFactory.decodeByteArray(data, 0, data.length));
        } else if (type == ResultType.IMAGE_GRAPHICS.getValue()) {
            mEventDispatcher.raiseImageGraphicsArrivedEvent(this, resultId, text);
        } else if (type == ResultType.TRAINING_RESULTS.getValue()) {
            mEventDispatcher.raiseTrainingResultArrivedEvent(this, text);
        } else if (type == ResultType.CODE_QUALITY_DATA.getValue()) {
            mEventDispatcher.raiseCodeQualityDataArrivedEvent(this, text);
        }
    }

    private int indexOf(String pattern, int from) {
        // A plain byte scan over the filled part of mBuffer; a negative start is treated as 0.
        byte[] bytes = pattern.getBytes(StandardCharsets.US_ASCII);
        for (int i = Math.max(from, 0); i + bytes.length <= mBufferLength; i++) {
            int j = 0;
            while (j < bytes.length && mBuffer[i + j] == bytes[j])
                j++;
            if (j == bytes.length)
                return i;
        }
        return -1;
    }

    private String text(int from, int to) {
        // Decodes header and payload bytes as US-ASCII.
        return new String(mBuffer, from, to - from, StandardCharsets.US_ASCII);
    }

    private static int parseInt(String value, int fallback) {
        try {
            // Surrounding whitespace is trimmed first, and anything that is not a number gives the
            // fallback.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
