/*
 * Wraps a DataManSystem held in dms, drives it with DMCC text commands, and reports connection
 * events and decoded barcodes to the app. Static factories build the concrete subclasses. dms is
 * set only by initDMS, so every method that uses it needs initDMS to have run first. Connection
 * events from dms arrive at onConnected, onDisconnected and onConnectionError, which complete the
 * pending connect callback and notify the ReaderDeviceListener. Results go from a ResultCollector
 * rebuilt in setDMSResultTypes to onComplexResultArrived, which parses them with the chosen
 * ResultParser and posts them to the Handler's thread.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManDeviceClass;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the DataManSystem and ResultCollector listener interfaces so that initDMS and
 * setDMSResultTypes can register this object as the receiver of connection events and collected
 * results.
 */
public abstract class ReaderDevice implements DataManSystem.OnConnectedListener, DataManSystem.OnDisconnectedListener, DataManSystem.OnConnectionErrorListener, ResultCollector.ResultCollectorListener {

    /**
     * Each parser pairs a display name, which toString returns, with a note on which symbologies
     * it needs. The value chosen through setParser is passed to ReadResults.parse when a result
     * arrives.
     */
    public enum ResultParser {
        NONE("None",""),
        AUTO("Automatically detect and parse",""),
        AAMVA("AAMVA",""),
        GS1("GS1","Requires QR, 128, Data Matrix or Databar to be enabled"),
        HIBC("HIBC","Requires Data Matrix to be enabled"),
        ISBT128("ISBT 128","Requires 128 and Data matrix to be enabled, No FIN remote look-up"),
        IUID("IUID","Requires Data Matrix to be enabled"),
        SCM("Structured Carrier Message (SCM)","Used predominantly by UPS. Requires MaxiCode to be enabled.");
        private String name;
        private String description;

        ResultParser(String name,String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }


    /**
     * Each symbology pairs a display name with its DMCC setting key. For example, DATAMATRIX with
     * enable true makes setSymbologyEnabled send "SET SYMBOL.DATAMATRIX ON", and
     * isSymbologyEnabled send "GET SYMBOL.DATAMATRIX".
     */
    public enum Symbology {
        UNKNOWN ("Unknown",""),
        DATAMATRIX("Data Matrix", "SYMBOL.DATAMATRIX"),
        QR("QR", "SYMBOL.QR"),
        C128("Code 128", "SYMBOL.C128"),
        UPC_EAN("UPC/EAN", "SYMBOL.UPC-EAN"),
        C11("Code 11", "SYMBOL.C11"),
        C39("Code 39", "SYMBOL.C39"),
        C93("Code 93", "SYMBOL.C93"),
        I2O5("Interleaved 2 of 5", "SYMBOL.I2O5"),
        CODABAR("Codabar", "SYMBOL.CODABAR"),
        EAN_UCC("EAN-UCC", "SYMBOL.EAN-UCC"),
        PHARMACODE("Pharmacode", "SYMBOL.PHARMACODE"),
        MAXICODE("MaxiCode", "SYMBOL.MAXICODE"),
        PDF417("PDF417", "SYMBOL.PDF417"),
        MICROPDF417("Micro PDF417", "SYMBOL.MICROPDF417"),
        DATABAR("Databar", "SYMBOL.DATABAR"),
        PLANET("PLANET", "SYMBOL.PLANET"),
        POSTNET("POSTNET", "SYMBOL.POSTNET"),
        FOUR_STATE_JAP("Japan Post", "SYMBOL.4STATE-JAP"),
        FOUR_STATE_AUS("Australia Post", "SYMBOL.4STATE-AUS"),
        FOUR_STATE_UPU("UPU", "SYMBOL.4STATE-UPU"),
        FOUR_STATE_IMB("IMB", "SYMBOL.4STATE-IMB"),
        VERICODE("VERICODE", "SYMBOL.VERICODE"),
        RPC("RPC", "SYMBOL.RPC"),
        MSI("MSI", "SYMBOL.MSI"),
        AZTECCODE("AztecCode", "SYMBOL.AZTECCODE"),
        DOTCODE("DotCode", "SYMBOL.DOTCODE"),
        C25("Code 25", "SYMBOL.C25"),
        C39_CONVERT_TO_C32("C39 to C32", "SYMBOL.C39-CONVERT-TO-C32"),
        OCR("OCR", "SYMBOL.OCR"),
        FOUR_STATE_RMC("RMC", "SYMBOL.4STATE-RMC"),
        TELEPEN("Telepen","SYMBOL.TELEPEN");

        private String name;
        private String dmcc;

        Symbology(String name, String dmcc) {
            this.name = name;
            this.dmcc = dmcc;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getDMCC() {
            return dmcc;
        }

        public String getName() { return name; }
    }

    /**
     * onReadResultReceived runs on the Handler's thread. onConnectionStateChanged can come from
     * connect or disconnect on the caller's thread, or from the dms connection callbacks.
     */
    public interface ReaderDeviceListener {
        void onConnectionStateChanged(ReaderDevice readerDevice);
        void onReadResultReceived(ReaderDevice readerDevice, ReadResults results);
        void onAvailabilityChanged(ReaderDevice readerDevice);
    }

    /**
     * Called once per connect attempt. On success the error is null and the call comes after the
     * DEVICE.TYPE reply; on failure the error is the connection exception.
     */
    public interface OnConnectionCompletedListener {
        void onConnectionCompleted(ReaderDevice readerDevice, Throwable connectionError);
    }

    /**
     * batteryPercents is 0 when the reply has no payload or the payload fails to parse as an
     * integer.
     */
    public interface OnDeviceBatteryLevelListener {
        void onDeviceBatteryLevelReceived(ReaderDevice readerDevice, int batteryPercents, Throwable error);
    }

    public interface OnLightsListener {
        /**
         * setLightsEnabled is null from isLightsOn when the reply carries an error.
         */
        void onLightsOnCompleted(ReaderDevice readerDevice, Boolean setLightsEnabled, Throwable error);
    }


    public interface OnSymbologyListener {
        void onSymbologyEnabled(ReaderDevice readerDevice, Symbology symbology, Boolean enabled,Throwable error);
    }

    public interface OnResetConfigListener {
        void onResetConfigCompleted(ReaderDevice readerDevice, Throwable error);
    }


    /**
     * Set by connect and cleared after its first completion, so a later success or error does not
     * report to an old caller twice.
     */
    private OnConnectionCompletedListener connectionCompletedListener;

    public enum Availability{UNKNOWN, AVAILABLE, UNAVAILABLE};

    /**
     * Package-private, so only classes in this package can extend this class; apps get instances
     * from the static factories.
     */
    ReaderDevice() {}

    public static ReaderDevice getMXDevice(Context context) {
        return new MXReaderDevice(context);
    }

    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions) {
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions);
    }

    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup container) {
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, container);
    }

    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup container, String readerCode) {
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, container, readerCode);
    }

    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup container, String readerCode, String enhancedFeatureKey) {
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, container, readerCode, enhancedFeatureKey);
    }

    /**
     * Passes the container straight to dms, which must already be set by initDMS.
     */
    public void setCameraPreviewContainer(ViewGroup container) throws UnsupportedOperationException {
        dms.setCameraPreviewContainer(container); //throws UnsupportedOperationException
    }

    protected ReaderDeviceListener readerDeviceListener;
    /**
     * Replaced, after releasing the old one, on every change of result types.
     */
    private ResultCollector resultCollector;
    public abstract Availability getAvailability();

    public abstract boolean startAvailabilityListening();

    public abstract void stopAvailabilityListening();

    public void setReaderDeviceListener(ReaderDeviceListener readerDeviceListener) {
        this.readerDeviceListener = readerDeviceListener;
    }

    /**
     * Adds IMAGE to the dms result types or removes it; either change rebuilds the
     * ResultCollector.
     */
    public void enableImage(boolean enable) {
        enableResultType(ResultType.IMAGE, enable);
    }

    public void enableImageGraphics(boolean enable) {
        enableResultType(ResultType.IMAGE_GRAPHICS, enable);
    }

    public void setParser(ResultParser parserType) {
        this.parserType = parserType;
    }

    public ResultParser getParser(){
        return this.parserType;
    }

    /**
     * Read when each result arrives, so a change of parser applies to the next result, not to
     * results already posted.
     */
    private ResultParser parserType = ResultParser.NONE;
    /**
     * The no-argument Android Handler binds to the Looper of the thread that constructs the
     * device. Construction must therefore happen on a thread with a Looper, and read results are
     * delivered on that thread.
     */
    private Handler handler = new Handler();

    /**
     * One worker thread that is handed to every ResultCollector, so it outlives each rebuild of
     * the collector.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    public DataManDeviceClass getDeviceClass() {
        return dms.getDeviceClass();
    }

    public ConnectionState getConnectionState() {
        return dms.getConnectionState();
    }

    /**
     * Notifies the state listener here only if connectImpl changed the state before returning, for
     * example from disconnected to connecting. Later changes are reported by onConnected or
     * onConnectionError.
     */
    public void connect(OnConnectionCompletedListener connectionCompletedListener) {
        this.connectionCompletedListener = connectionCompletedListener;
        ConnectionState prevState = getConnectionState();

        connectImpl();

        ConnectionState nowState = getConnectionState();
        if (nowState != prevState && readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * Same before/after comparison as connect. If dms reports the disconnect through
     * onDisconnected as well, the listener is notified there too.
     */
    public void disconnect() {
        ConnectionState prevState = getConnectionState();

        dms.disconnect();

        ConnectionState nowState = getConnectionState();
        if (nowState != prevState && readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * No reply callback; decoded codes come back through the ResultCollector and
     * onComplexResultArrived.
     */
    public void startScanning() {
        dms.sendCommand("TRIGGER ON");
    }

    public void stopScanning() {
        dms.sendCommand("TRIGGER OFF");
    }

    public void beep() {
        dms.sendCommand("BEEP 1 1");
    }
    protected String deviceType;


    /**
     * The reply's own error is passed on, unless parsing the payload throws; in that case the
     * parse exception replaces it. For example, payload "85" gives 85, a null payload gives 0, and
     * "abc" gives 0 with a NumberFormatException.
     */
    public void getDeviceBatteryLevel(OnDeviceBatteryLevelListener listener) {
        dms.sendCommand("GET BATTERY.CHARGE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                if (listener != null) {
                    int percent = 0;
                    Throwable error = response.getError();
                    try {
                        if (response.getPayLoad() != null) {
                            percent = Integer.valueOf(response.getPayLoad());
                        }
                    } catch (Exception e) {
                        //parse failed
                        error = e;
                    }
                    listener.onDeviceBatteryLevelReceived(ReaderDevice.this, percent, error);
                }
            }
        });
    }

    /**
     * The callback reports the enable value that was requested, not a value read back from the
     * device, together with any error in the reply.
     */
    public void setSymbologyEnabled(final Symbology symbology, final boolean enable,final OnSymbologyListener listener) {

        String cmd = "SET " + symbology.getDMCC() + (enable ? " ON" : " OFF");
        // The weak reference keeps the pending reply from holding the device alive, so the
        // listener may receive null if the device was collected before the reply came.
        final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(this);
        dms.sendCommand(cmd, new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                if (listener != null) {
                    listener.onSymbologyEnabled(self.get(), symbology, enable, response.getError());
                }
            }
        });
    }

    public void isSymbologyEnabled(Symbology symbology, final OnSymbologyListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(this);
        dms.sendCommand("GET " + symbology.getDMCC(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                if (listener != null) {
                    // Any payload other than exactly "ON", including null, counts as disabled.
                    boolean enabled = "ON".equals(response.getPayLoad());
                    listener.onSymbologyEnabled(self.get(), symbology, enabled, response.getError());
                }
            }
        });
    }

    /**
     * The command text comes from getLightCommand, so a subclass can change it. The callback
     * echoes the requested lightsOn value.
     */
    public void setLightsOn(boolean lightsOn, final OnLightsListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(this);

        dms.sendCommand(getLightCommand().setAll(lightsOn), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                if (listener != null) {
                    listener.onLightsOnCompleted(self.get(), lightsOn, response.getError());
                }
            }
        });
    }

    public void isLightsOn(final OnLightsListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(this);
        final LightCommand lightCommand = getLightCommand();
        dms.sendCommand(lightCommand.get(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                if (listener != null) {
                    // isOn is only consulted when there is no error; otherwise the listener gets
                    // null instead of a guess.
                    Boolean lightsOn = response.getError() == null ? lightCommand.isOn(response) : null;
                    listener.onLightsOnCompleted(self.get(), lightsOn, response.getError());
                }
            }
        });
    }

    public void resetConfig(final OnResetConfigListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(this);
        dms.sendCommand("CONFIG.DEFAULT", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                if (listener != null) {
                    listener.onResetConfigCompleted(self.get(), response.getError());
                }
            }
        });
    }

    /**
     * Called by connect between the two state snapshots. The result of connecting comes later
     * through the dms connection callbacks.
     */
    protected abstract void connectImpl();

    protected DataManSystem dms;

    public DataManSystem getDataManSystem() {
        return dms;
    }

    /**
     * Registers this object for the three connection events, then stores the system. dms is
     * assigned before setDMSResultTypes because that method uses dms. The default types READ_XML
     * and XML_CONTENT create the first ResultCollector.
     */
    protected void initDMS(DataManSystem system) {

        system.setOnConnectedListener(this);
        system.setOnDisconnectedListener(this);
        system.setOnConnectionErrorListener(this);

        this.dms = system;

        setDMSResultTypes(EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT));
    }

    /**
     * Builds the DMCC get and set strings for lights and reads the on state from a reply. This
     * lets a subclass return its own commands from getLightCommand.
     */
    protected interface LightCommand {
        String setAll(boolean on);

        String set(boolean[] enabled);

        boolean isOn(DmccResponse response);

        String get();
    }

    protected LightCommand getLightCommand() {
        return new DefaultLightCommand();
    }

    /**
     * Controls the single internal light setting with ON and OFF; isOn accepts only a payload of
     * exactly "ON".
     */
    private static class DefaultLightCommand implements LightCommand {
        @Override
        public String setAll(boolean on) {
            return "SET LIGHT.INTERNAL-ENABLE " + (on ? "ON" : "OFF");
        }

        @Override
        public String set(boolean[] enabled) {
            return null;
        }

        @Override
        public boolean isOn(DmccResponse lightsEnableResponse) {
            return "ON".equals(lightsEnableResponse.getPayLoad());
        }

        @Override
        public String get() {
            return "GET LIGHT.INTERNAL-ENABLE";
        }
    }

    /**
     * Works on the set that dms reports now. Enabling rebuilds the collector only if the type is
     * missing. Disabling always rebuilds, even if the type was not present. For example,
     * {READ_XML, XML_CONTENT} plus enableImage(true) gives {READ_XML, XML_CONTENT, IMAGE} and one
     * rebuild.
     */
    private void enableResultType(ResultType type, boolean enable) {

        EnumSet<ResultType> types = dms.getResultTypes();

        if (enable) {
            if (!types.contains(type)) {
                types.add(type);
                setDMSResultTypes(types);
            }
        } else {
            types.remove(type);

            setDMSResultTypes(types);
        }
    }

    /**
     * Releases the old collector before dms switches types. It then builds a new collector on the
     * same executor and registers this object, so onComplexResultArrived keeps receiving results.
     */
    private void setDMSResultTypes(EnumSet<ResultType> types) {
        if (resultCollector != null) {
            resultCollector.release();
        }

        dms.setResultTypes(types);

        resultCollector = new ResultCollector(dms, types, executor);
        resultCollector.setResultCollectorListener(this);
    }


    /**
     * Completion is not reported at the moment of connecting. It waits for the GET DEVICE.TYPE
     * reply, and deviceType is stored first so listeners can read it in their callbacks.
     */
    @Override
    public void onConnected(DataManSystem system) {
        final WeakReference<ReaderDevice> self = new WeakReference<ReaderDevice>(this);
        system.sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                deviceType = response.getPayLoad();
                if (connectionCompletedListener != null) {
                    connectionCompletedListener.onConnectionCompleted(self.get(), null);
                    // Cleared so that a later event does not complete the same connect call again.
                    connectionCompletedListener = null;
                }
                if (readerDeviceListener != null) {
                    readerDeviceListener.onConnectionStateChanged(self.get());
                }


            }
        });


    }

    /**
     * Only the state listener is told. A pending connectionCompletedListener is left for
     * onConnected or onConnectionError.
     */
    @Override
    public void onDisconnected(DataManSystem system) {
        if (readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * Completes a pending connect with the exception, then reports the state change.
     */
    @Override
    public void onConnectionError(DataManSystem system, Exception e) {
        if (connectionCompletedListener != null) {
            connectionCompletedListener.onConnectionCompleted(this, e);
            connectionCompletedListener = null;
        }
        if (readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }



    /**
     * Simple results that the collector drops are ignored here.
     */
    @Override
    public void onSimpleResultDropped(SimpleResult simpleResult) {

    }

    /**
     * A parse failure is replaced by an empty ReadResults, so the listener still gets one callback
     * for each collected result.
     */
    @Override
    public void onComplexResultArrived(ComplexResult complexResult) {
        ReadResults results;
        try {
            results = ReadResults.parse(complexResult, parserType);
        } catch (Exception e) {
            results = new ReadResults();
        }

        if (readerDeviceListener != null) {
            final ReadResults finalResults = results;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read again inside run because setReaderDeviceListener may
                    // change or clear it between the post and the run.
                    ReaderDeviceListener listener = readerDeviceListener;
                    if (listener != null) {
                        listener.onReadResultReceived(ReaderDevice.this, finalResults);
                    }
                }
            });
        }
    }



}
