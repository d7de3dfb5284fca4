/*
 * Drives ScanActivity inside Robolectric: the system property code gives the text to read, and
 * reader=mx selects the external device path instead of the phone camera. On the camera path it
 * grants camera permission, registers a back camera, and feeds a generated QR frame through the
 * camera that OpenedCamera records when the app opens it. On the mx path it registers and binds
 * MXConnectService and presents the code to it. The test then idles the main looper until the
 * status text shows a final outcome or 20 seconds pass, prints the log and text, tears down and
 * asserts an outcome.
 */
package com.solvilio.example;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvilio.mxconnect.service.MXConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/* Plays Android and the reader for ScanActivity: -Dcode=TEXT is the QR code put in front of the reader,
   -Dreader=mx reads it with an MX device (the MX Connect stand-in) instead of the phone camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanActivityRunner.OpenedCamera.class)
public class ScanActivityRunner {
    /**
     * Size of the surface reported to the preview and of the NV21 frame; frame indexes luminance
     * rows by WIDTH, so both uses must agree.
     */
    private static final int WIDTH = 640, HEIGHT = 480;

    // Keeps the camera the app opens, to hand it frames
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        /**
         * Static so the test loop can reach the camera opened inside the activity; null until the
         * app opens one.
         */
        static Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to the normal shadow open and records the camera it returns.
            return camera = ShadowCamera.open(cameraId);
        }
    }

    @Test
    public void run() throws Exception {
        // Defaults to HELLO when -Dcode is not given.
        String code = System.getProperty("code", "HELLO");
        boolean mx = "mx".equals(System.getProperty("reader"));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ScanActivity.class);
        if (mx) {
            // MX Connect is installed, and the MX device behind it sees the code
            ComponentName service = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            // Binding to this component name hands back the binder of a service created in this
            // process, so the activity's bind reaches MXConnectService directly.
            shadowOf(app).setComponentNameAndServiceForBindService(service, Robolectric.setupService(MXConnectService.class).onBind(intent));
            // Sets the code, as QR, that the device behind the service reports when it reads.
            MXConnectService.presentCode(code, "QR");
            intent.putExtra(ScanActivity.EXTRA_READER, "mx");
        } else {
            // a back camera that the app may use
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Camera id 0, facing back.
            ShadowCamera.addCameraInfo(0, info);
        }

        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        TextView shown = controller.get().findViewById(android.R.id.text1);
        // Built once and sent on every pass; null on the mx path, where no camera frames are sent.
        byte[] frame = mx ? null : frame(code);
        TextureView preview = null;
        // A wall-clock limit of 20 seconds ends the loop if no outcome is ever shown; the
        // assertion then fails.
        long end = System.currentTimeMillis() + 20000;
        while (!finished(shown) && System.currentTimeMillis() < end) {
            // Runs pending main-thread work, including the reader callbacks that update the status
            // text.
            shadowOf(Looper.getMainLooper()).idle();
            // The preview TextureView appears only after the camera device adds it, so the tree is
            // searched on each pass until it is found. It is then told once that a 640x480 surface
            // is ready.
            if (!mx && preview == null && (preview = find(controller.get().getWindow().getDecorView())) != null)
                preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
            // Once the app has opened a camera, every pass delivers the same frame to its preview
            // callback.
            if (OpenedCamera.camera != null)
                shadowOf(OpenedCamera.camera).invokePreviewCallback(frame);
            // A short pause gives background threads time to work between passes.
            Thread.sleep(10);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScanActivity"))
            System.out.println(item.msg);
        System.out.println("Shown: " + shown.getText());
        // Teardown runs onDestroy, which disconnects the reader; the extra idle runs work posted
        // during teardown before the assertion.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished(shown));
    }

    private static boolean finished(TextView shown) {
        String text = shown.getText().toString();
        // The three prefixes match what show writes for a read, a failed read and a failed
        // connection; "Scanning..." and "Enabling QR failed" do not end the wait.
        return text.startsWith("Read") || text.startsWith("No code") || text.startsWith("Connection failed");
    }

    /**
     * Depth-first search of the view tree that returns the first TextureView it meets, or null.
     */
    private static TextureView find(View view) {
        if (view instanceof TextureView)
            return (TextureView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    // A camera frame (NV21, luminance first) with the QR code in the middle
    private static byte[] frame(String text) throws Exception {
        // A 240x240 matrix is centred in the 640x480 frame: left = (640-240)/2 = 200, top =
        // (480-240)/2 = 120.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // NV21 holds WIDTH*HEIGHT luminance bytes, then half as many interleaved chroma bytes:
        // 640*480*3/2 = 460800.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Chroma 128 is neutral, so the frame has no colour and only the white luminance remains.
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        int left = (WIDTH - matrix.getWidth()) / 2, top = (HEIGHT - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                if (matrix.get(x, y))
                    nv21[(top + y) * WIDTH + left + x] = 0;
        return nv21;
    }
}
