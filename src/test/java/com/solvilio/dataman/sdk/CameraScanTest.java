/*
 * Robolectric tests that drive a scan with the phone camera through ReaderDevice. setUp registers
 * a back camera and grants the camera permission. startScan connects, enables QR, starts scanning,
 * finds the preview view, and fires the surface callbacks itself. It then reaches the camera
 * manager by reflection. Each test feeds synthetic NV21 frames, with a QR code drawn by ZXing,
 * through the shadow camera's preview callback or a shadowed image reader. It polls idleUntil
 * until the listener has filled reads. disconnect stops scanning and disconnects after every test
 * that built a device.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lormebex.cameramanager.AutoFitTextureView;
import com.lormebex.cameramanager.Camera2SolvilioCameraManager;
import com.lormebex.cameramanager.CameraManager;
import com.lormebex.cameramanager.SolvilioCameraManager;
import com.solvilio.mobile.barcode.sdk.ReadResult;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mobile.barcode.sdk.SolvilioCameraManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/// One scan with the phone camera as the app drives it: TRIGGER ON, frames from camera1 (or camera2), TRIGGER OFF, the torch.
@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
    /**
     * Frame size in pixels; the frames, the image row stride and the single camera2 preview size
     * all use it.
     */
    private static final int W = 640, H = 480;

    private Activity activity;
    private ReaderDevice device;
    private Camera camera;
    private SolvilioCameraManager manager;
    /**
     * Thread-safe list, so the listener can append while the test loop polls it without locking.
     */
    private final List<ReadResult> reads = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Camera 0 becomes a back-facing camera1 device, the index startScan passes to
        // getPhoneCameraDevice.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // setup() takes the activity through create, start and resume, so it can hold views and
        // dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this grant, opening the camera would be refused.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /// Connects, enables QR, sends TRIGGER ON and plays the system reporting the preview surface.
    /// Without a container the preview goes to a full-screen dialog.
    private void startScan(boolean inContainer) throws Exception {
        startScan(inContainer, PreviewOption.DEFAULTS);
    }

    private void startScan(boolean inContainer, int previewOptions) throws Exception {
        RelativeLayout container = inContainer ? new RelativeLayout(activity) : null;
        if (inContainer)
            activity.setContentView(container);
        // A null container is what makes the device use the full-screen dialog.
        device = ReaderDevice.getPhoneCameraDevice(activity, 0, previewOptions, container);
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            public void onConnectionStateChanged(ReaderDevice d) { }
            public void onReadResultReceived(ReaderDevice d, ReadResults results) {
                for (int i = 0; i < results.getCount(); i++)
                    reads.add(results.getResultAt(i));
            }
            public void onAvailabilityChanged(ReaderDevice d) { }
        });
        // One-element arrays let the lambdas set values; done tells "not answered yet" apart from
        // "answered with a null error".
        Throwable[] connected = {null};
        boolean[] done = {false};
        device.connect((d, e) -> { connected[0] = e; done[0] = true; });
        assertTrue("connected", idleUntil(() -> done[0]));
        assertNull(connected[0]);
        boolean[] enabled = {false};
        // enabled turns true only when there is no error, so a failure shows as the timed-out
        // assertion below.
        device.setSymbologyEnabled(ReaderDevice.Symbology.QR, true, (d, s, on, e) -> enabled[0] = e == null);
        assertTrue("QR enabled", idleUntil(() -> enabled[0]));

        device.startScanning();
        AutoFitTextureView[] view = {null};
        // The lambda stores the found view as it polls, searching either the container or the
        // latest dialog's decor view.
        assertTrue("preview view built", idleUntil(() -> (view[0] = find(inContainer ? container
                : ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView())) != null));
        // Robolectric draws no real surface, so the test attaches a texture and calls the
        // listener's availability callback itself with W by H.
        SurfaceTexture texture = new SurfaceTexture(0);
        view[0].setSurfaceTexture(texture);
        view[0].getSurfaceTextureListener().onSurfaceTextureAvailable(texture, W, H);
        idle();
        // The listener's private cameraConnector field leads to the manager the device actually
        // chose.
        Object connector = ReflectionHelpers.getField(view[0].getSurfaceTextureListener(), "cameraConnector");
        manager = ((CameraConnector) connector).solvilioCameraManager;
        // A camera2 manager has no camera1 Camera, so camera stays null and the camera1 checks are
        // skipped.
        if (!(manager instanceof CameraManager))
            return;
        camera = ((CameraManager) manager).camera;
        assertNotNull("camera opened", camera);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    /// A FULL camera2 back camera with one YUV preview size, which the factory hands to camera2
    private void addCamera2() {
        // The hardware level FULL and the back lens are what the factory looks at when it picks
        // camera2 here.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        StreamConfigurationMap map = mock(StreamConfigurationMap.class);
        // A mocked stream map that offers a single YUV size, W by H.
        when(map.getOutputSizes(ImageFormat.YUV_420_888)).thenReturn(new Size[]{new Size(W, H)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        android.hardware.camera2.CameraManager cameras = (android.hardware.camera2.CameraManager) activity.getSystemService(Activity.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", characteristics);
    }

    /// Robolectric's image readers give no planes: this one hands out the Y plane of the frame in front of the camera
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowYPlaneImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Volatile, because the test thread sets it while getPlanes may run on a camera thread.
         */
        static volatile byte[] frame;

        @Implementation
        protected Image.Plane[] getPlanes() {
            Image.Plane plane = mock(Image.Plane.class);
            // The buffer wraps the whole NV21 array; with row stride W, its first W times H bytes
            // are the luma rows.
            when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(frame));
            when(plane.getRowStride()).thenReturn(W);
            return new Image.Plane[]{plane};
        }
    }

    @Test
    @Config(shadows = ShadowYPlaneImage.class)
    public void camera2FrameWithCodeIsRead() throws Exception {
        addCamera2();
        startScan(true);
        assertTrue(manager instanceof Camera2SolvilioCameraManager);
        // Set before polling so that every image the reader produces carries this code.
        ShadowYPlaneImage.frame = frame("camera2 scan");
        assertTrue("read", idleUntil(() -> {
            ImageReader reader = ReflectionHelpers.getField(manager, "imageReader");
            // Posting a canvas to the reader's surface is what gives the reader a new image here,
            // and only after the manager has built its reader and finished initializing.
            if (reader != null && manager.cameraInitialized) {
                Surface surface = reader.getSurface();
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
            return !reads.isEmpty();
        }));
        assertEquals("camera2 scan", reads.get(0).getReadString());
    }

    @Test
    public void camera2ClosedWhileOpeningStaysClosed() throws Exception {
        addCamera2();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Records uncaught exceptions from any thread, such as a callback that runs after the
        // close; the finally block restores the earlier handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            // Chooses camera2 because of the camera that addCamera2 registered.
            SolvilioCameraManager camera2 = SolvilioCameraManagerFactory.getCameraManager(activity);
            assertTrue(camera2 instanceof Camera2SolvilioCameraManager);
            AutoFitTextureView view = new AutoFitTextureView(activity);
            view.setSurfaceTexture(new SurfaceTexture(0));
            // the manager's lock holds the camera's open callback back until closeDriver is done
            synchronized (camera2) {
                camera2.openDriver(activity, view, true);
                camera2.closeDriver();
            }
            // The device the shadow camera manager opened last, read from its static field.
            CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
            // The shadow's private closed flag turns true once the close has reached the device.
            assertTrue("camera closed", idleUntil(() -> ReflectionHelpers.<Boolean>getField(Shadow.extract(device), "closed")));
            // Gives late callbacks time to throw before the collected errors are checked.
            Thread.sleep(200);
            assertEquals(List.of(), errors);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @After
    public void disconnect() {
        // Tests that never call startScan leave device null.
        if (device == null)
            return;
        // Stopping and idling first lets the end of the scan be processed before the connection
        // goes away.
        device.stopScanning();
        idle();
        device.disconnect();
        idle();
    }

    @Test
    public void frameWithCodeIsRead() throws Exception {
        startScan(true);
        byte[] frame = frame("camera scan 1");
        assertTrue("read", idleUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return !reads.isEmpty();
        }));
        assertTrue(reads.get(0).isGoodRead());
        assertEquals("camera scan 1", reads.get(0).getReadString());
        assertEquals(ReaderDevice.Symbology.QR, reads.get(0).getSymbology());
    }

    @Test
    public void triggerOffStopsDecoding() throws Exception {
        startScan(true);
        device.stopScanning();
        // Ending a scan without a code still reports one result, which is not a good read.
        assertTrue("scan ended", idleUntil(() -> !reads.isEmpty()));
        assertFalse(reads.get(0).isGoodRead());

        byte[] frame = frame("camera scan 2");
        // Feeds the frame for 1.5 seconds; reads staying at one size shows no frame was decoded
        // after TRIGGER OFF.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame);
            idle();
            Thread.sleep(20);
        }
        assertEquals(1, reads.size());

        // The next TRIGGER ON reads the same frame
        device.startScanning();
        assertTrue("read after TRIGGER ON", idleUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return reads.size() > 1;
        }));
        assertEquals("camera scan 2", reads.get(1).getReadString());
    }

    /// A code left of the frame's centre: the image is turned upright, and the code's outline in the image graphics with it
    @Test
    public void graphicsOfAReadWithTheDisplayUpsideDown() throws Exception {
        float[] centre = readGraphicsAt(Surface.ROTATION_180);
        // Checks the vertical centre against the lower half of the image.
        assertTrue("at the bottom of the image", centre[1] > 0.5f && centre[1] < 1);
    }

    @Test
    @Config(qualifiers = "land")
    public void graphicsOfAReadInReverseLandscape() throws Exception {
        float[] centre = readGraphicsAt(Surface.ROTATION_270);
        assertTrue("at the right of the image", centre[0] > 0.5f && centre[0] < 1);
    }

    /// The centre of the code's outline, as fractions of the image's width and height
    private float[] readGraphicsAt(int rotation) throws Exception {
        // Set before startScan, so the preview and the upright image use this rotation.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        startScan(true);
        device.enableImageGraphics(true);
        // One second of main-looper time lets the graphics setting take effect before frames
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // x0 = 60 puts the 200-pixel code from x 60 to 260 of 640, left of the frame's centre at
        // 320.
        byte[] frame = frame("camera scan 5", 60);
        assertTrue("read", idleUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return !reads.isEmpty();
        }));
        String svg = reads.get(0).getImageGraphics();
        Matcher size = Pattern.compile("viewBox=\"0 0 (\\d+) (\\d+)\"").matcher(svg);
        Matcher outline = Pattern.compile("class=\"result\" fill=\"none\" points=\"([^\"]+)\"").matcher(svg);
        assertTrue(svg, size.find() && outline.find());
        float x = 0, y = 0;
        for (String point : outline.group(1).split(" ")) {
            // Averages the outline's points, taken as four, by adding a quarter of each.
            x += Float.parseFloat(point.split(",")[0]) / 4;
            y += Float.parseFloat(point.split(",")[1]) / 4;
        }
        // Divides by the viewBox width and height, so 0.5 means the middle of the image.
        return new float[]{x / Integer.parseInt(size.group(1)), y / Integer.parseInt(size.group(2))};
    }

    /// With the soft trigger the preview starts paused; its live image is still the frame in front of the camera
    @Test
    public void pausedPreviewSendsItsLiveImage() throws Exception {
        // The resolution is static, so it is reset here, and an earlier test cannot leave one
        // behind.
        CameraConnector.cameraResolution = null; // the app's first scan: no camera resolution known yet
        startScan(true, PreviewOption.PAUSED);
        shadowOf(camera).invokePreviewCallback(frame("camera scan 6"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DmccResponse[] image = {null};
        device.getDataManSystem().sendCommand("LIVEIMG.SEND 0 1 50", (s, r) -> image[0] = r);
        assertTrue("answered", idleUntil(() -> image[0] != null));
        assertNull(image[0].getError());
        // The binary answer holds encoded image bytes, which BitmapFactory decodes.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image[0].getBinaryData(), 0, image[0].getBinaryData().length);
        // A 640 by 480 frame turned upright is 480 wide, so a width of H shows the rotation.
        assertEquals("the frame turned upright", H, bitmap.getWidth());
    }

    @Test
    public void flashFollowsLightCommand() throws Exception {
        startScan(true);
        // A camera with a torch
        Camera.Parameters parameters = camera.getParameters();
        // The shadow camera reports no flash modes by default; this adds off and torch so the
        // torch can be switched.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);

        device.setLightsOn(true, null);
        assertTrue("torch on", idleUntil(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode())));
        device.setLightsOn(false, null);
        assertTrue("torch off", idleUntil(() -> Camera.Parameters.FLASH_MODE_OFF.equals(camera.getParameters().getFlashMode())));
    }

    @Test
    public void fullScreenScanClosesItsDialogAfterRead() throws Exception {
        startScan(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        byte[] frame = frame("camera scan 4");
        assertTrue("read", idleUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return !reads.isEmpty();
        }));
        assertEquals("camera scan 4", reads.get(0).getReadString());
        // After a read in full-screen mode the dialog closes and the preview stops.
        assertTrue("dialog closed", idleUntil(() -> !dialog.isShowing()));
        assertFalse(shadowOf(camera).isPreviewing());
    }

    private static byte[] frame(String text) throws Exception {
        // The default x0 = (640 - 200) / 2 = 220 centres the code horizontally.
        return frame(text, (W - 200) / 2);
    }

    /// A camera frame with a QR code of the text, its left edge at x0
    private static byte[] frame(String text, int x0) throws Exception {
        // A 200 by 200 module matrix; each set bit becomes one black luma pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds W times H luma bytes, then half as many interleaved chroma bytes: 460800
        // bytes for 640 by 480.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // 128 is the neutral chroma value, which keeps the frame grey and white.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        // y0 = (480 - 200) / 2 = 140 centres the code vertically.
        int y0 = (H - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y))
                    nv21[(y0 + y) * W + x0 + x] = 0;
        return nv21;
    }

    private static AutoFitTextureView find(View v) {
        // Depth-first search that returns the first texture view found, or null for a null root.
        if (v == null || v instanceof AutoFitTextureView)
            return (AutoFitTextureView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AutoFitTextureView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 20 ms of Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to ten seconds of real time, since camera work can run on other threads than the main
        // looper.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
