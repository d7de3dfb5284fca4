package com.solvilio.mobile.barcode.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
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
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        device.connect((d, e) -> done.set(e == null ? "ok" : e));
        await(() -> done.get() != null);
        assertEquals("ok", done.get());
    }

    private static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private ReadResult readImage(String text) throws Exception {
        byte[] png = qrPng(text);
        AtomicReference<Object> answer = new AtomicReference<>();
        device.setSymbologyEnabled(ReaderDevice.Symbology.QR, true, null);
        device.getDataManSystem().sendCommand("IMAGE.LOAD " + png.length, png,
                (s, r) -> answer.set(r.getError() == null ? "ok" : r.getError()));
        await(() -> answer.get() != null && !reads.isEmpty());
        assertEquals("ok", answer.get());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reads.size());
        assertEquals(1, reads.get(0).getCount());
        ReadResult result = reads.get(0).getResultAt(0);
        assertTrue(result.isGoodRead());
        assertEquals(text, result.getReadString());
        assertEquals(ReaderDevice.Symbology.QR, result.getSymbology());
        return result;
    }

    @Test
    public void connectsAndReadsAnImage() throws Exception {
        connect();
        assertNull(readImage("rdt-plain-" + System.nanoTime()).getImage());
    }

    @Test
    public void readCarriesItsImageWhenEnabled() throws Exception {
        device.enableImage(true);
        connect();
        assertNotNull(readImage("rdt-image-" + System.nanoTime()).getImage());
    }

    @Test
    public void symbologySettingIsReadBack() throws Exception {
        connect();
        List<Object> answers = new ArrayList<>();
        ReaderDevice.OnSymbologyListener listener = (d, s, enabled, e) -> answers.add(e == null ? enabled : e);
        device.setSymbologyEnabled(ReaderDevice.Symbology.C93, false, listener);
        device.isSymbologyEnabled(ReaderDevice.Symbology.C93, listener);
        device.setSymbologyEnabled(ReaderDevice.Symbology.C93, true, listener);
        device.isSymbologyEnabled(ReaderDevice.Symbology.C93, listener);
        await(() -> answers.size() == 4);
        assertEquals(List.of(false, false, true, true), answers);
    }

    @Test
    public void resetConfigAndBatteryLevelAnswer() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 37);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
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
