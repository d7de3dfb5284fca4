/*
 * Drives a ReaderDevice backed by the MX connect service under Robolectric. The service runs in
 * the same process and its binder is registered for bindService, so connecting, setting a
 * symbology, querying the battery, scanning and disconnecting all reach it. The listener counts
 * connection-state and availability changes and collects reads, and waitFor idles the main looper
 * until a condition holds. Without the service registered, connect must report an error.
 */
package com.solvilio.mobile.barcode.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.MXHelper;
import com.solvilio.mxconnect.service.MXConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MXReaderDeviceTest {
    /**
     * The same component is given to the package manager and to the bind registration, so a bind
     * for it resolves to the in-process service.
     */
    private static final ComponentName MX_SERVICE = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ReadResults> reads = new ArrayList<>();
    private final AtomicInteger stateChanges = new AtomicInteger();
    private final AtomicInteger availabilityChanges = new AtomicInteger();
    private final AtomicReference<Object> connected = new AtomicReference<>();

    private ReaderDevice newDevice() {
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onConnectionStateChanged(ReaderDevice readerDevice) { stateChanges.incrementAndGet(); }

            @Override
            public void onReadResultReceived(ReaderDevice readerDevice, ReadResults results) { reads.add(results); }

            @Override
            public void onAvailabilityChanged(ReaderDevice readerDevice) { availabilityChanges.incrementAndGet(); }
        });
        return device;
    }

    /**
     * Polls every 5 ms for up to 10 s, idling the main looper each round so posted callbacks run.
     * The final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void attachConnectReadDisconnect() throws Exception {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(MX_SERVICE);
        MXConnectService service = Robolectric.setupService(MXConnectService.class);
        // setupService creates the service, and its binder is returned for any bind to MX_SERVICE.
        shadowOf(app).setComponentNameAndServiceForBindService(MX_SERVICE, service.onBind(new Intent()));
        ReaderDevice device = newDevice();

        assertEquals(ReaderDevice.Availability.UNKNOWN, device.getAvailability());
        // Listening starts before the attach broadcast is sent, and the broadcast must then raise
        // exactly one availability change.
        assertTrue(device.startAvailabilityListening());
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
        waitFor(() -> availabilityChanges.get() == 1);
        assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());

        device.connect((d, e) -> connected.set(e == null ? "ok" : e));
        waitFor(() -> connected.get() != null);
        assertEquals("ok", connected.get());
        assertEquals(ConnectionState.Connected, device.getConnectionState());
        assertEquals("MX-1502", device.deviceType);

        AtomicReference<Throwable[]> symbology = new AtomicReference<>();
        // The error is wrapped in an array so the reference becomes non-null even when the error
        // is null.
        device.setSymbologyEnabled(ReaderDevice.Symbology.QR, true, (d, s, on, e) -> symbology.set(new Throwable[]{e}));
        waitFor(() -> symbology.get() != null);
        assertNull(symbology.get()[0]);

        // The charge is set on the service before the request, so the answer must carry 73 and no
        // error.
        MXConnectService.setBatteryCharge(73);
        AtomicReference<Object[]> battery = new AtomicReference<>();
        device.getDeviceBatteryLevel((d, percent, e) -> battery.set(new Object[]{percent, e}));
        waitFor(() -> battery.get() != null);
        assertArrayEquals(new Object[]{73, null}, battery.get());

        // The code is staged before scanning starts so the scan has something to read.
        MXConnectService.presentCode("HELLO MX", "QR");
        device.startScanning();
        waitFor(() -> reads.size() == 1);
        ReadResult read = reads.get(0).getResultAt(0);
        assertTrue(read.isGoodRead());
        assertEquals("HELLO MX", read.getReadString());
        assertEquals(ReaderDevice.Symbology.QR, read.getSymbology());

        // The count is taken before disconnect so the wait looks only for a change that follows
        // it.
        int changes = stateChanges.get();
        device.disconnect();
        waitFor(() -> stateChanges.get() > changes);
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }

    @Test
    public void withoutMXConnectTheConnectionFails() throws Exception {
        ReaderDevice device = newDevice();
        // With no service registered, availability is UNAVAILABLE before any listening. connect
        // reports its failure through the callback, and the state stays Disconnected.
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, device.getAvailability());
        device.connect((d, e) -> connected.set(e == null ? "ok" : e));
        waitFor(() -> connected.get() != null);
        assertTrue(connected.get() instanceof Exception);
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }
}
