// Stand-in for the MX Connect app's service with an MX device behind it: a plain bound service that takes
// the DMCC bytes MXConnectServiceConnector sends, answers them as the device does (login, GET/SET of its
// settings and symbologies, DEVICE.TYPE, BATTERY.CHARGE, BEEP, TRIGGER) and reads the code last put in front
// of it (presentCode).
package com.solvilio.mxconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MXConnectService extends Service {
    static final int MESSAGE_ID_CONNECTED = 1001;
    static final int MESSAGE_ID_DISCONNECTED = 1002;
    static final int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
    static final int MESSAGE_ID_DISCONNECT = 101;
    static final int MESSAGE_ID_DATA = 102;

    // Names the device gives in its results, and the settings that switch them on
    private static final String[][] SYMBOLOGIES = {{"Data Matrix", "SYMBOL.DATAMATRIX", "ON"},
            {"QR", "SYMBOL.QR", "OFF"}, {"Code 128", "SYMBOL.C128", "ON"}, {"UPC/EAN", "SYMBOL.UPC-EAN", "ON"},
            {"Code 39", "SYMBOL.C39", "OFF"}, {"PDF417", "SYMBOL.PDF417", "OFF"}, {"AztecCode", "SYMBOL.AZTECCODE", "OFF"}};
    // The other symbologies the device knows, OFF by default
    private static final String[] OTHER_SYMBOLOGIES = ("C11 C93 I2O5 CODABAR EAN-UCC PHARMACODE MAXICODE MICROPDF417"
            + " DATABAR PLANET POSTNET 4STATE-JAP 4STATE-AUS 4STATE-UPU 4STATE-IMB VERICODE RPC MSI DOTCODE C25"
            + " C39-CONVERT-TO-C32 OCR 4STATE-RMC TELEPEN").split(" ");
    private static final Pattern COMMAND = Pattern.compile("\\|\\|[^:>]*(?::(\\d*))?[^>]*>(\\S+)\\s*(\\S+)?\\s*(.*)");

    private static volatile String codeText;
    private static volatile String codeSymbology;
    private static volatile String batteryCharge;

    private final Map<String, String> settings = new HashMap<>();
    private final StringBuilder line = new StringBuilder();
    private Messenger client;
    private int loginLines;
    private int resultId;
    private boolean triggered;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ID_REGISTER_EVENT_RECEIVER:
                    client = msg.replyTo;
                    loginLines = 0;
                    line.setLength(0);
                    send(msg.replyTo, MESSAGE_ID_CONNECTED, null);
                    break;
                case MESSAGE_ID_DATA:
                    byte[] data = msg.getData().getByteArray("data");
                    line.append(new String(data, StandardCharsets.ISO_8859_1));
                    for (int end; (end = line.indexOf("\r\n")) >= 0; line.delete(0, end + 2))
                        handleLine(line.substring(0, end));
                    break;
                case MESSAGE_ID_DISCONNECT:
                    send(msg.replyTo, MESSAGE_ID_DISCONNECTED, null);
                    client = null;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    // Puts a code in front of the device: the next TRIGGER ON reads it
    public static void presentCode(String text, String symbologyName) {
        codeText = text;
        codeSymbology = symbologyName;
    }

    // Sets the charge, in percent, that the device's battery reports
    public static void setBatteryCharge(int percent) {
        batteryCharge = String.valueOf(percent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resetSettings();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void resetSettings() {
        settings.clear();
        settings.put("DEVICE.TYPE", "MX-1502");
        settings.put("COM.DMCC-HEADER", "0");
        settings.put("COM.DMCC-RESPONSE", "0");
        settings.put("DATA.RESULT-TYPE", "1");
        for (String[] symbology : SYMBOLOGIES)
            settings.put(symbology[1], symbology[2]);
        for (String symbology : OTHER_SYMBOLOGIES)
            settings.put("SYMBOL." + symbology, "OFF");
    }

    private void handleLine(String text) {
        // the login: user name line, password line
        if (loginLines < 2) {
            if (++loginLines == 2)
                write("Login succeeded\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        Matcher m = COMMAND.matcher(text);
        if (!m.matches())
            return;
        String id = m.group(1) == null ? "" : m.group(1);
        String verb = m.group(2).toUpperCase();
        String name = m.group(3) == null ? "" : m.group(3).toUpperCase();
        int status = 0;
        String payload = "";
        if (verb.equals("GET")) {
            payload = name.equals("BATTERY.CHARGE") ? batteryCharge : settings.get(name);
            status = payload == null ? 101 : 0;
        } else if (verb.equals("SET") && !name.isEmpty()) {
            settings.put(name, m.group(4).trim());
        } else if (verb.equals("CONFIG.DEFAULT")) {
            resetSettings();
        } else if (!verb.equals("BEEP") && (!verb.equals("TRIGGER") || !(name.equals("ON") || name.equals("OFF")))) {
            status = 101;
        }
        write(("||0:" + id + "[" + status + "]" + (payload == null ? "" : payload) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        if (verb.equals("TRIGGER"))
            trigger(name.equals("ON"));
    }

    private void trigger(boolean on) {
        String text = codeText;
        String symbology = null;
        for (String[] s : SYMBOLOGIES)
            if (text != null && s[0].equals(codeSymbology) && "ON".equals(settings.get(s[1])))
                symbology = s[0];
        if (on && symbology == null) {
            // nothing readable in front: the trigger stays on until TRIGGER OFF
            triggered = true;
            return;
        }
        if (!on && !triggered)
            return;
        triggered = false;
        resultId++;
        if (!on)
            text = null;
        int mask = Integer.parseInt(settings.get("DATA.RESULT-TYPE"));
        if ((mask & 2) != 0) {
            String xml = "<?xml version=\"1.0\"?>\r\n<result id=\"" + resultId + "\" image_id=\"" + resultId + "\" version=\"1\">\r\n<general>\r\n"
                    + "<status>" + (text != null ? "GOOD READ" : "BAD READ") + "</status>\n<full_string encoding=\"base64\">"
                    + (text != null ? Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) : "") + "</full_string>\n"
                    + (text != null ? "<symbology>" + symbology + "</symbology>\n" : "") + "</general>\n</result>\n";
            sendResult(2, xml.getBytes(StandardCharsets.UTF_8));
        }
        if ((mask & (1 | 128)) != 0)
            sendResult(1, ((text != null ? text : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    // The framing chosen by COM.DMCC-HEADER and COM.DMCC-RESPONSE (response 0: no frame)
    private void sendResult(int type, byte[] data) {
        String response = settings.get("COM.DMCC-RESPONSE");
        boolean header = !"0".equals(settings.get("COM.DMCC-HEADER"));
        byte[] body = type == 1 ? data : (data.length + "\r\n").getBytes(StandardCharsets.US_ASCII);
        String frame = "0".equals(response) ? "" : "||" + (header ? "::" + resultId : "")
                + ("2".equals(response) ? (header ? "" : "::") + ":" + body.length : "") + "[" + type + "]";
        byte[] head = frame.getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[head.length + body.length + (type == 1 ? 0 : data.length)];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(body, 0, out, head.length, body.length);
        if (type != 1)
            System.arraycopy(data, 0, out, head.length + body.length, data.length);
        write(out);
    }

    private void write(byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", data);
        send(client, MESSAGE_ID_DATA, bundle);
    }

    private static void send(Messenger to, int what, Bundle data) {
        if (to == null)
            return;
        Message msg = Message.obtain(null, what);
        if (data != null)
            msg.setData(data);
        try {
            to.send(msg);
        } catch (RemoteException e) {
            // the client is gone
        }
    }
}
