/*
 * Drives DataManSystem and its connectors end to end under Robolectric, with native graphics so
 * that real PNG images can be built and decoded. Work posted to the main looper only runs when the
 * test calls idleUntil, which repeatedly idles that looper until a condition holds or a time limit
 * passes. Because of this, blocking calls such as a connector's connect run on their own thread
 * while the test thread drives the looper. Results come back through listeners into atomic
 * references, and the tests assert on those once the wait ends. The tests cover connecting, error
 * answers, image-based reads, cancellation on disconnect, and how the connectors behave on
 * timeouts and interrupts.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.dataman.sdk.exceptions.InvalidCommandException;
import com.solvilio.dataman.sdk.exceptions.InvalidParameterException;
import com.solvilio.dataman.sdk.exceptions.OperationCanceledException;
import com.solvilio.mxconnect.service.MXConnectService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataManSystemTest {

    /**
     * This field is only set by some tests, so tearDown checks it for null and disconnects only a
     * system that was created.
     */
    private DataManSystem system;

    @After
    public void tearDown() {
        if (system != null) {
            system.disconnect();
            // The condition never holds, so this just runs the main looper for 200 ms, letting the
            // events raised by the disconnect finish before the next test.
            idleUntil(() -> false, 200);
        }
    }

    @Test
    public void connectsAndAnswersDeviceType() {
        connect();
        assertEquals(ConnectionState.Connected, system.getConnectionState());
        DmccResponse response = send("GET DEVICE.TYPE", null);
        assertNull(response.getError());
        assertEquals("MX-Mobile", response.getPayLoad());
    }

    @Test
    public void unknownCommandAndBadParameterFail() {
        connect();
        assertTrue(send("GET FOO.BAR", null).getError() instanceof InvalidCommandException);
        assertTrue(send("SET DECODER.EFFORT 99", null).getError() instanceof InvalidParameterException);
    }

    @Test
    public void loadedImageRaisesResults() throws Exception {
        // The system is created here so that the listeners can be attached before connect() runs;
        // connect() reuses an existing system.
        system = DataManSystem.createDataManSystemForPhoneCamera(activity(true), 0, 0, null, null, null);
        system.setResultTypes(EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML));
        AtomicReference<String> read = new AtomicReference<>();
        AtomicReference<String> xml = new AtomicReference<>();
        system.setOnReadStringArrivedListener((s, id, text) -> read.set(text));
        system.setOnXmlResultArrivedListener((s, id, text) -> xml.set(text));
        connect();

        assertNull(send("CONFIG.DEFAULT", null).getError());
        assertNull(send("SET SYMBOL.QR ON", null).getError());
        // the read string carries the text in US-ASCII, the XML result the whole text
        String text = "DataManSystemTest Grüße aus Köln, 5 € " + System.nanoTime();
        assertNull(send("IMAGE.LOAD", png(text)).getError());
        idleUntil(() -> read.get() != null && xml.get() != null, 10000);
        // Encoding to US-ASCII replaces each unmappable character, here ü, ß, ö and €, with '?',
        // so this is the form the read string is expected to take.
        assertEquals(new String(text.getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII), read.get());
        assertTrue(xml.get(), xml.get().contains("GOOD READ"));
        // Base64.DEFAULT ends its output with a line break, and trim removes it before the text is
        // searched for in the XML.
        assertTrue(xml.get(), xml.get().contains(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).trim()));
        // Answering a plain command after the load shows that the command channel still works once
        // an image has been processed.
        assertEquals("MX-Mobile", send("GET DEVICE.TYPE", null).getPayLoad());

        // The XML reference is cleared so that the wait below can only end on the result of the
        // blank image.
        xml.set(null);
        assertNull(send("IMAGE.LOAD", png(null)).getError());
        idleUntil(() -> xml.get() != null, 10000);
        assertTrue(xml.get(), xml.get().contains("BAD READ"));
    }

    @Test
    public void connectionWithoutCameraPermissionFails() {
        // No camera permission is granted here, so the error must arrive through the connection
        // error listener rather than as a thrown exception.
        system = DataManSystem.createDataManSystemForPhoneCamera(activity(false), 0, 0, null, null, null);
        AtomicReference<Exception> error = new AtomicReference<>();
        system.setOnConnectionErrorListener((s, e) -> error.set(e));
        system.connect();
        idleUntil(() -> error.get() != null, 10000);
        assertTrue(String.valueOf(error.get()), error.get() instanceof CameraPermissionException);
        assertEquals(ConnectionState.Disconnected, system.getConnectionState());
    }

    @Test
    public void disconnectCancelsWaitingCommand() {
        connect();
        AtomicReference<DmccResponse> response = new AtomicReference<>();
        // The command announces 100 bytes of image data but none are sent, so it stays waiting.
        // After 300 ms it must still have no answer, and only the disconnect ends it.
        system.sendCommand("IMAGE.LOAD 100", (s, r) -> response.set(r));
        idleUntil(() -> false, 300);
        assertNull(response.get());
        system.disconnect();
        idleUntil(() -> response.get() != null, 5000);
        assertTrue(String.valueOf(response.get().getError()), response.get().getError() instanceof OperationCanceledException);
    }

    @Test
    public void eventRaisedBeforeItsListenerIsClearedStillReachesIt() {
        connect();
        AtomicReference<DataManSystem> disconnected = new AtomicReference<>();
        system.setOnDisconnectedListener(disconnected::set);
        system.disconnect();
        // The listener is cleared after the disconnect but before the looper runs, yet it is still
        // called. This means the event keeps the listener that was set at the moment it was
        // raised.
        system.setOnDisconnectedListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(system, disconnected.get());
    }

    @Test
    public void readsReturnNothingAfterTheirTimeout() throws Exception {
        MXConnectServiceConnector mx = mxConnector();
        AtomicReference<Object> connected = new AtomicReference<>();
        // This connect blocks, so it runs on a separate thread while idleUntil drives the main
        // looper that it waits on.
        connectOnThread(mx, connected);
        idleUntil(() -> connected.get() != null, 10000);
        assertEquals("ok", connected.get());
        // A result of 0 means a read with a 100 ms timeout returned no data. A result of -2 would
        // mean the read never returned.
        assertEquals(0, readUntilTimeout(mx));
        mx.disconnect();

        CameraConnector camera = new CameraConnector(activity(true), 0, 0);
        camera.connect("admin", "");
        assertEquals(0, readUntilTimeout(camera));
        camera.disconnect();
    }

    @Test
    public void mxConnectInterruptedBeforeTheServiceAnswersFails() throws Exception {
        MXConnectServiceConnector connector = mxConnector();
        AtomicReference<Object> connected = new AtomicReference<>();
        // The looper is drained first, so the single task run below is the one posted by this
        // connect.
        shadowOf(Looper.getMainLooper()).idle();
        Thread thread = connectOnThread(connector, connected);
        // interrupted once the service is bound, before its connected message comes
        while (thread.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(5);
        // Exactly one queued main-looper task runs, so the interrupt arrives after it but before
        // any later task.
        shadowOf(Looper.getMainLooper()).runOneTask();
        thread.interrupt();
        thread.join(1000);
        idleUntil(() -> connected.get() != null, 10000);
        assertTrue(String.valueOf(connected.get()), connected.get() instanceof InterruptedException);
        // An interrupted connect must leave the connector Disconnected, not partly connected.
        assertEquals(ConnectionState.Disconnected, connector.getState());
    }

    // Connects on a thread of its own; the outcome is "ok" or the exception thrown
    private static Thread connectOnThread(MXConnectServiceConnector connector, AtomicReference<Object> outcome) {
        // The outcome holds the string "ok" or the exception itself, so the caller can wait for a
        // non-null value either way.
        Thread thread = new Thread(() -> {
            try {
                connector.connect("admin", "");
                outcome.set("ok");
            } catch (Exception e) {
                outcome.set(e);
            }
        });
        thread.start();
        return thread;
    }

    // Reads with a short timeout until a read brings no data; -2 when that read does not return
    private static int readUntilTimeout(SystemConnector connector) throws InterruptedException {
        // The value -2 survives only if the reader thread is still blocked when join gives up
        // after 3000 ms.
        AtomicInteger read = new AtomicInteger(-2);
        Thread reader = new Thread(() -> {
            int n;
            // Reads repeat while they return data. The first result of 0 or less ends the loop and
            // is stored.
            while ((n = connector.read(new byte[64], 0, 64, 100)) > 0) { }
            read.set(n);
        });
        reader.start();
        reader.join(3000);
        return read.get();
    }

    // A connector to the MX Connect stand-in
    private static MXConnectServiceConnector mxConnector() {
        // The service component is registered with the shadow package manager, and its bind calls
        // are answered with the binder of a service set up by Robolectric. Unbinding is set not to
        // call onServiceDisconnected.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.solvilio.mxconnect", MXConnectService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.setupService(MXConnectService.class).onBind(new Intent()));
        return new MXConnectServiceConnector(app, false);
    }

    private Activity activity(boolean cameraAllowed) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (cameraAllowed)
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return activity;
    }

    private void connect() {
        if (system == null)
            system = DataManSystem.createDataManSystemForPhoneCamera(activity(true), 0, 0, null, null, null);
        AtomicReference<Object> done = new AtomicReference<>();
        // Both listeners are replaced on every call. The reference gets "ok" on success or the
        // exception on failure, and anything other than "ok" fails the test.
        system.setOnConnectedListener(s -> done.set("ok"));
        system.setOnConnectionErrorListener((s, e) -> done.set(e));
        system.connect();
        idleUntil(() -> done.get() != null, 10000);
        assertEquals("ok", done.get());
    }

    // Sends the command (with the data as IMAGE.LOAD <N> when data is given) and waits for its answer
    private DmccResponse send(String command, byte[] data) {
        AtomicReference<DmccResponse> response = new AtomicReference<>();
        if (data == null)
            system.sendCommand(command, (s, r) -> response.set(r));
        else
            system.sendCommand(command + " " + data.length, data, (s, r) -> response.set(r));
        idleUntil(() -> response.get() != null, 10000);
        assertNotNull("no answer to " + command, response.get());
        return response.get();
    }

    private static void idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each turn. Between turns the main looper is idled and
        // the thread sleeps 10 ms. On timeout the method returns without failing, so callers make
        // their own assertions afterwards.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early instead of being passed on, so callers simply
                // see whatever state has been reached so far.
                return;
            }
        }
    }

    // A PNG of a QR code holding the text, or a blank one when text is null
    private static byte[] png(String text) throws Exception {
        int size = 300;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The bitmap is filled white and only the set modules are painted black, so a null text
        // gives a blank image with no code.
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // The UTF-8 hint makes the QR code carry the non-ASCII characters as UTF-8, which is
            // what the base64 check in loadedImageRaisesResults compares against.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    if (matrix.get(x, y))
                        bitmap.setPixel(x, y, Color.BLACK);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
