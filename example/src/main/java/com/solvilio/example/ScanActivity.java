/*
 * Builds a screen with a status text above a camera preview area, then picks a reader device from
 * the launching intent. It connects to the device, enables QR and starts scanning through chained
 * callbacks. Each step reports its outcome through show, which logs it and writes it to the status
 * text. Read results arrive through the listener and overwrite that text, and the reader is
 * disconnected when the activity is destroyed.
 */
package com.solvilio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvilio.mobile.barcode.sdk.ReadResult;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;

/* Reads QR codes with the phone camera, or with an MX device when the intent's "reader" extra is "mx". */
public class ScanActivity extends Activity implements ReaderDevice.ReaderDeviceListener {
    /**
     * Intent extra key: only the value "mx" selects the external device, and any other value or no
     * extra selects the phone camera.
     */
    public static final String EXTRA_READER = "reader";
    private static final String TAG = "ScanActivity";

    private ReaderDevice reader;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        resultView = new TextView(this);
        // A fixed id lets code outside the activity find the status text, as the test runner does
        // with findViewById.
        resultView.setId(android.R.id.text1);
        // the camera preview goes into a RelativeLayout
        RelativeLayout preview = new RelativeLayout(this);
        layout.addView(resultView);
        // Height 0 with weight 1 makes the preview take all the vertical space left below the
        // status text.
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // Calling equals on the literal gives false, not an exception, when the extra is absent.
        if ("mx".equals(getIntent().getStringExtra(EXTRA_READER)))
            reader = ReaderDevice.getMXDevice(this);
        else
            reader = ReaderDevice.getPhoneCameraDevice(this, 0, 0, preview);
        reader.setReaderDeviceListener(this);
        resultView.setText("Connecting...");
        // Each step starts only from the previous step's callback: QR is enabled only on a
        // connected device, and scanning starts only after that succeeds. An error at either step
        // ends the chain with a message, and no scanning starts.
        reader.connect((device, error) -> {
            if (error != null) {
                show("Connection failed: " + error.getMessage());
                return;
            }
            device.setSymbologyEnabled(ReaderDevice.Symbology.QR, true, (d, symbology, enabled, e) -> {
                if (e != null) {
                    show("Enabling QR failed: " + e.getMessage());
                    return;
                }
                show("Scanning...");
                d.startScanning();
            });
        });
    }

    @Override
    protected void onDestroy() {
        // The reader is disconnected here, so onDestroy must not run before onCreate has assigned
        // it.
        reader.disconnect();
        super.onDestroy();
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults results) {
        // One call can carry several results; each overwrites the status text, so only the last
        // one stays shown. A result that is not a good read shows "No code read".
        for (int i = 0; i < results.getCount(); i++) {
            ReadResult result = results.getResultAt(i);
            show(result.isGoodRead() ? "Read " + result.getSymbology() + ": " + result.getReadString() : "No code read");
        }
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice readerDevice) {
        Log.i(TAG, "Connection state: " + readerDevice.getConnectionState());
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice readerDevice) {
    }

    /**
     * Logged under TAG as well as shown, so the test runner can print every message and not only
     * the last one.
     */
    private void show(String text) {
        Log.i(TAG, text);
        resultView.setText(text);
    }
}
