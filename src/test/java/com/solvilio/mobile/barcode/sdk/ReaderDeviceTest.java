/*
 * Exercises the phone-camera ReaderDevice by feeding it PNG images instead of camera frames. Tests
 * connect, enable symbologies, send an image with the IMAGE.LOAD command, and check the
 * ReadResults the listener received. Codes are drawn with ZXing and placed side by side by png,
 * and NATIVE graphics mode lets Robolectric create and compress real bitmaps. Other tests cover
 * the order of symbology answers, battery level scaling, reset, and that a result posted as the
 * listener is cleared is not delivered.
 */
package com.solvilio.mobile.barcode.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderDeviceTest {

    private Activity activity;
    private ReaderDevice device;
    private final List<ReadResults> reads = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Camera permission is granted before the device is created.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        device = ReaderDevice.getPhoneCameraDevice(activity, 0, 0);
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onConnectionStateChanged(ReaderDevice readerDevice) {
            }

            @Override
            public void onReadResultReceived(ReaderDevice readerDevice, ReadResults results) {
                reads.add(results);
            }

            @Override
            public void onAvailabilityChanged(ReaderDevice readerDevice) {
            }
        });
    }

    @After
    public void tearDown() {
        // Disconnecting and then idling the main looper lets callbacks posted by the disconnect
        // run before the next test.
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each round, and fails with "timed
     * out" if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void connect() throws InterruptedException {
        AtomicReference<Object> done = new AtomicReference<>();
        // The callback stores "ok" or the error, so await can tell whether it was called at all.
        device.connect((d, e) -> done.set(e == null ? "ok" : e));
        await(() -> done.get() != null);
        assertEquals("ok", done.get());
    }

    private static BitMatrix qr(String text) throws Exception {
        // Each QR fills a 240 by 240 matrix, the same size as the frame the Data Matrix is placed
        // in below.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    }

    // A PNG of the codes side by side
    private static byte[] png(BitMatrix... codes) {
        // Width is the sum and height the maximum, so three 240 by 240 codes give a 720 by 240
        // image; a shorter code leaves white below it.
        int width = 0, height = 0;
        for (BitMatrix m : codes) {
            width += m.getWidth();
            height = Math.max(height, m.getHeight());
        }
        // Pixels are row-major ARGB: all white first, then each set module of a code becomes
        // opaque black at column left + x.
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFFFFFFF);
        int left = 0;
        for (BitMatrix m : codes) {
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y))
                        pixels[y * width + left + x] = 0xFF000000;
                }
            }
            left += m.getWidth();
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Loads the image and waits for its answer and its one read
    private ReadResults load(byte[] png) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        // The command text carries the byte count and the PNG goes as its payload. The callback
        // records "ok" or the response's error.
        device.getDataManSystem().sendCommand("IMAGE.LOAD " + png.length, png,
                (s, r) -> answer.set(r.getError() == null ? "ok" : r.getError()));
        await(() -> answer.get() != null && !reads.isEmpty());
        assertEquals("ok", answer.get());
        // After the first read, a short sleep and another idle give any further result set time to
        // arrive, so the count check catches a second one.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reads.size());
        return reads.get(0);
    }

    private ReadResult readImage(String text) throws Exception {
        // Only QR is enabled here, with no listener, so no answer is awaited before the image is
        // loaded.
        device.setSymbologyEnabled(ReaderDevice.Symbology.QR, true, null);
        ReadResults results = load(png(qr(text)));
        assertEquals(1, results.getCount());
        ReadResult result = results.getResultAt(0);
        assertTrue(result.isGoodRead());
        assertEquals(text, result.getReadString());
        assertEquals(ReaderDevice.Symbology.QR, result.getSymbology());
        return result;
    }

    @Test
    public void connectsAndReadsAnImage() throws Exception {
        connect();
        // a QR code whose finder patterns ZXing's single QR reader mistakes
        assertNull(readImage("rdt-plain-1644623242849").getImage());
    }

    @Test
    public void readCarriesItsImageWhenEnabled() throws Exception {
        // Image delivery is switched on before connecting.
        device.enableImage(true);
        connect();
        assertNotNull(readImage("rdt-image-" + System.nanoTime()).getImage());
    }

    @Test
    public void gs1Code128KeepsItsSeparators() throws Exception {
        device.setParser(ReaderDevice.ResultParser.GS1);
        connect();
        device.setSymbologyEnabled(ReaderDevice.Symbology.C128, true, null);
        ReadResult result = load(png(new Code128Writer().encode("\u00f110LOT42\u00f11726123121SN9", BarcodeFormat.CODE_128, 400, 120))).getResultAt(0);
        assertEquals(ReaderDevice.Symbology.C128, result.getSymbology());
        assertEquals("(10)LOT42(17)261231(21)SN9", result.getParsedText());
    }

    @Test
    public void readsTwoQRCodesInOneImage() throws Exception {
        connect();
        device.setSymbologyEnabled(ReaderDevice.Symbology.QR, true, null);
        device.setSymbologyEnabled(ReaderDevice.Symbology.C128, true, null);
        device.setSymbologyEnabled(ReaderDevice.Symbology.DATAMATRIX, true, null);
        // The number of codes, 3, matches the two QR codes and one Data Matrix in the image below;
        // both commands are sent without a callback.
        device.getDataManSystem().sendCommand("SET MULTICODE.NUMBER-OF-CODES 3");
        device.getDataManSystem().sendCommand("SET MULTICODE.MAX-NUMBER-OF-CODES 2 2");
        // a Data Matrix at the right of the pair, in a white frame of its own
        BitMatrix dataMatrix = new DataMatrixWriter().encode("right data matrix 33", BarcodeFormat.DATA_MATRIX, 200, 200);
        // The 200 by 200 Data Matrix is copied at offset 20 into a 240 by 240 matrix. That gives
        // it a 20-module white margin and the same height as the QR codes.
        BitMatrix framed = new BitMatrix(240, 240);
        for (int y = 0; y < dataMatrix.getHeight(); y++) {
            for (int x = 0; x < dataMatrix.getWidth(); x++) {
                if (dataMatrix.get(x, y))
                    framed.set(x + 20, y + 20);
            }
        }
        ReadResults results = load(png(qr("left qr code 11"), qr("middle qr code 22"), framed));
        assertEquals(3, results.getCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(results.getResultAt(i).isGoodRead());
            texts.add(results.getResultAt(i).getReadString());
        }
        // The texts are sorted before comparing, so the order of results within the set is not
        // checked.
        texts.sort(null);
        assertEquals(List.of("left qr code 11", "middle qr code 22", "right data matrix 33"), texts);
    }

    @Test
    public void readArrivingAsTheListenerIsRemovedIsNotShown() {
        // The result is handed over and the listener cleared before the main looper idles. Nothing
        // must then reach the old listener.
        device.onComplexResultArrived(new ComplexResult());
        device.setReaderDeviceListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reads.isEmpty());
    }

    @Test
    public void symbologySettingIsReadBack() throws Exception {
        connect();
        List<Object> answers = new ArrayList<>();
        // Each answer records the enabled flag, or the error if there is one, so the list shows
        // answers in arrival order.
        ReaderDevice.OnSymbologyListener listener = (d, s, enabled, e) -> answers.add(e == null ? enabled : e);
        device.setSymbologyEnabled(ReaderDevice.Symbology.C93, false, listener);
        device.isSymbologyEnabled(ReaderDevice.Symbology.C93, listener);
        device.setSymbologyEnabled(ReaderDevice.Symbology.C93, true, listener);
        device.isSymbologyEnabled(ReaderDevice.Symbology.C93, listener);
        await(() -> answers.size() == 4);
        // The expected order follows the calls: each read-back reports the value set just before
        // it.
        assertEquals(List.of(false, false, true, true), answers);
    }

    @Test
    public void resetConfigAndBatteryLevelAnswer() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 37);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        // The sticky broadcast is kept and delivered to receivers registered later. A level of 37
        // on a scale of 50 gives 37 * 100 / 50 = 74 percent.
        activity.getApplicationContext().sendStickyBroadcast(battery);
        connect();
        AtomicReference<Object> reset = new AtomicReference<>();
        AtomicReference<Object> level = new AtomicReference<>();
        device.resetConfig((d, e) -> reset.set(e == null ? "ok" : e));
        device.getDeviceBatteryLevel((d, percent, e) -> level.set(e == null ? percent : e));
        await(() -> reset.get() != null && level.get() != null);
        assertEquals("ok", reset.get());
        assertEquals(74, level.get());
    }
}
