/*
 * Runs a camera2 camera for barcode scanning. openDriver picks the first camera facing the
 * configured way, chooses the YUV output size nearest the desired size, starts a background thread
 * and opens the device. The device's callback builds a capture session that feeds both the
 * TextureView and an ImageReader. Each image's luminance is copied out and posted to the handler
 * and message given to requestPreviewFrame. Torch, zoom and exposure are kept in fields and
 * applied by rebuilding the repeating request, which runs only while previewing. A timer
 * repeatedly triggers autofocus, and closeDriver releases all of it.
 */
package com.lormebex.cameramanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class Camera2SolvilioCameraManager extends SolvilioCameraManager {

    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private ImageReader imageReader;
    private Surface previewSurface;
    private Size previewSize;
    private AutoFitTextureView textureView;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * Requested settings, kept so updateRequest can reapply them to every rebuilt request:
     * zoomPercent is 100 for no zoom, and exposureIndex counts compensation steps.
     */
    private boolean torchOn = false;
    private int zoomPercent = 100;
    private int exposureIndex = 0;

    /**
     * Volatile because requestPreviewFrame writes these on the caller's thread and the image
     * listener reads them on the background thread; while the handler is null, frames are dropped.
     */
    private volatile Handler previewHandler;
    private volatile int previewMessage;

    public Camera2SolvilioCameraManager(WindowManager windowManager, Resources resources) {
        super(windowManager, resources);
    }

    @Override
    public void openDriver(Activity context, AutoFitTextureView textureView, boolean cropToUI) throws IOException {
        this.textureView = textureView;
        // The camera is already open, so only a new session for the new view's surface is needed,
        // not a new device.
        if (cameraDevice != null) {
            // A new preview view: release the previous one's surface
            if (previewSurface != null)
                previewSurface.release();
            createSession();
            updateSizeChange(context, textureView);
            return;
        }
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int facing = USE_FRONT_CAMERA ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
        try {
            String cameraId = null;
            // Takes the first camera whose lens faces the wanted way; a camera that reports no
            // facing is skipped.
            for (String id : manager.getCameraIdList()) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null)
                throw new IOException("No camera found");
            characteristics = manager.getCameraCharacteristics(cameraId);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            previewSize = null;
            // Keeps the size with the smallest sum of width and height differences from the
            // desired size, and ties keep the earlier size. For a desired 1280x720, 1280x960
            // (distance 240) loses to 1280x768 (distance 48).
            for (Size size : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                if (previewSize == null || Math.abs(size.getWidth() - mDesiredWidth) + Math.abs(size.getHeight() - mDesiredHeight)
                        < Math.abs(previewSize.getWidth() - mDesiredWidth) + Math.abs(previewSize.getHeight() - mDesiredHeight))
                    previewSize = size;
            }

            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());

            // Room for 2 images: acquireLatestImage drops older ones, so a slow consumer gets only
            // the newest frame.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    if (image == null)
                        return;
                    int width = image.getWidth();
                    int height = image.getHeight();
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buffer = plane.getBuffer();
                    int rowStride = plane.getRowStride();
                    // Copy the luminance rows, dropping the row padding
                    byte[] data = new byte[width * height];
                    for (int y = 0; y < height; y++) {
                        buffer.position(y * rowStride);
                        buffer.get(data, y * width, width);
                    }
                    // Closed right after copying, so a slot is free again for the next frame.
                    image.close();
                    Handler handler = previewHandler;
                    if (handler != null)
                        handler.obtainMessage(previewMessage, width, height, data).sendToTarget();
                }
            }, backgroundHandler);

            // Captured so that onOpened can tell whether this open is still current: closeDriver
            // nulls backgroundHandler, and a later openDriver makes a new one.
            final Handler openHandler = backgroundHandler;
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Locked on the manager, as closeDriver is, so the check and the assignment
                    // cannot interleave with a close.
                    synchronized (Camera2SolvilioCameraManager.this) {
                        // closeDriver came first: the camera is not wanted any more
                        if (backgroundHandler != openHandler) {
                            camera.close();
                            return;
                        }
                        cameraDevice = camera;
                        createSession();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // With the field cleared, the next openDriver opens a camera afresh instead of
                    // only rebuilding the session.
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            throw new IOException(e);
        }
        updateSizeChange(context, textureView);
    }

    private void createSession() {
        try {
            // The view's SurfaceTexture must already exist when this runs.
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer takes the chosen preview size, which updateSizeChange assumes when it
            // maps the buffer onto the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);
            // Both surfaces are targets of every request, so each frame reaches both the screen
            // and the ImageReader.
            requestBuilder.addTarget(imageReader.getSurface());
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Auto focus is set only if the camera lists it; otherwise the preview template's
            // focus mode stays.
            for (int i = 0; afModes != null && i < afModes.length; i++) {
                if (afModes[i] == CameraMetadata.CONTROL_AF_MODE_AUTO)
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            }
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    cameraInitialized = true;
                    // If startPreview ran before the session existed, its request had no session
                    // to go to, so the repeating request and a first focus sweep start here.
                    if (previewing) {
                        updateRequest();
                        triggerFocus();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            cameraInitialized = false;
        }
    }

    private synchronized void updateRequest() {
        if (captureSession == null || requestBuilder == null)
            return;
        requestBuilder.set(CaptureRequest.FLASH_MODE, torchOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureIndex);
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active != null) {
            // Digital zoom crops the centre of the active array. For example, a 4000x3000 array at
            // zoomPercent 200 gives a 2000x1500 crop at left 1000, top 750. Values under 100 are
            // treated as 100.
            int cropWidth = active.width() * 100 / Math.max(zoomPercent, 100);
            int cropHeight = active.height() * 100 / Math.max(zoomPercent, 100);
            int left = (active.width() - cropWidth) / 2;
            int top = (active.height() - cropHeight) / 2;
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
        }
        try {
            // Settings are stored in the builder even when not previewing; startPreview or
            // onConfigured sends them later.
            if (previewing)
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            // The session was closed meanwhile
        }
    }

    public void updateSizeChange(Activity activity, AutoFitTextureView textureView) {
        if (previewSize == null || textureView == null)
            return;
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because the preview buffer comes in the sensor's natural
        // orientation.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // The buffer comes in the natural orientation: turn it to the display
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Scales by the larger ratio so the buffer covers the whole view, and whatever
            // overflows is cropped.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) turns by 90*(1-2) = -90 degrees, and ROTATION_270 (3) turns by
            // 90*(3-2) = 90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        // For ROTATION_0 the matrix stays the identity.
        textureView.setTransform(matrix);
    }

    @Override
    public synchronized void closeDriver() {
        // The focus timer is stopped first, so it does not trigger focus while the session is
        // being closed.
        stopFocusing();
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (backgroundThread != null) {
            // quitSafely lets callbacks already queued run, and with backgroundHandler null a
            // pending onOpened closes its camera.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
        previewing = false;
        cameraInitialized = false;
    }

    @Override
    public boolean isTorchAvailable() {
        // False before a camera was opened, and when the flash key is absent or false.
        return characteristics != null && Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    @Override
    public void setTorch(boolean on) {
        // Asking for the torch on a camera without a flash stores off.
        torchOn = on && isTorchAvailable();
        updateRequest();
    }

    @Override
    public void startPreview() {
        // Ignored if already previewing; if no session exists yet, onConfigured starts the request
        // once one does.
        if (previewing)
            return;
        previewing = true;
        updateRequest();
        startFocusing();
    }

    @Override
    public void stopPreview() {
        if (!previewing)
            return;
        stopFocusing();
        previewing = false;
        if (captureSession != null) {
            try {
                // Only the repeating request stops; the session stays open for a later
                // startPreview.
                captureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                // The session was closed meanwhile
            }
        }
    }

    @Override
    public int getMaxZoom() {
        // Returns -1 before a camera was opened. Otherwise it returns the max digital zoom as a
        // percent, so 4.0 becomes 400, or 100 when the camera reports none.
        if (characteristics == null)
            return -1;
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return maxZoom == null ? 100 : Math.round(maxZoom * 100);
    }

    @Override
    public void setZoom(int zoom, boolean isSmoothZoom) {
        // The cap is at least 100, so before open (max -1) zoom is capped at 100; values below 100
        // pass through, and updateRequest treats them as 100.
        zoomPercent = Math.min(zoom, Math.max(getMaxZoom(), 100));
        updateRequest();
    }

    @Override
    public void requestPreviewFrame(Handler handler, int message) {
        previewMessage = message;
        previewHandler = handler;
    }

    @Override
    public void setExposureCompensation(float compensationValue) {
        if (characteristics == null)
            return;
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        // Applied in whole steps: with a 1/3 EV step, 0.5 becomes round(1.5) = 2, or 0.667 EV,
        // then it is clamped to the camera's range. currentExposureCompensation reports the value
        // actually used.
        float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        // A step of 0 leaves the settings unchanged.
        if (step == 0)
            return;
        exposureIndex = range.clamp(Math.round(compensationValue / step));
        currentExposureCompensation = exposureIndex * step;
        updateRequest();
    }

    @Override
    public float[] getExposureCompensationRange() {
        if (characteristics == null)
            return new float[]{0, 0};
        Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        // The bounds in EV are the index bounds times the step.
        return new float[]{range.getLower() * step, range.getUpper() * step};
    }

    @Override
    public void startFocusing() {
        // A second call while the timer runs does nothing.
        if (refocusingActive)
            return;
        refocusingActive = true;
        focusTimer = new Timer();
        // Fires at once and then every REFOCUSING_DELAY ms on the timer's own thread; triggerFocus
        // is synchronized, so it does not interleave with updateRequest.
        focusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                triggerFocus();
            }
        }, 0, REFOCUSING_DELAY);
    }

    // Starts a new focus sweep, then lets the repeating request idle again
    private synchronized void triggerFocus() {
        CameraCaptureSession session = captureSession;
        if (session == null || requestBuilder == null || !previewing)
            return;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // A single capture carries START; IDLE is then set on the builder so later repeating
            // requests do not restart the sweep on every frame.
            session.capture(requestBuilder.build(), null, backgroundHandler);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException | IllegalStateException e) {
            // The session was closed meanwhile
        }
    }

    @Override
    public Point getCurrentResolution() {
        // Null until openDriver has chosen a size.
        if (previewSize == null)
            return null;
        return new Point(previewSize.getWidth(), previewSize.getHeight());
    }
}
