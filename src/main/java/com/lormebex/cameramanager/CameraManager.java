/*
 * Runs an android.hardware.Camera for a texture-view preview. openDriver picks a camera facing the
 * requested way, sets the preview size closest to the desired one, turns on auto focus when
 * offered and binds the preview to the view's surface texture. startPreview then installs a
 * callback that forwards each frame to the handler requestPreviewFrame last registered, and starts
 * a timer that keeps re-triggering auto focus. closeDriver undoes all of this. The flags
 * previewing and cameraInitialized are shared with the superclass.
 */
package com.lormebex.cameramanager;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraManager extends SolvilioCameraManager {

    /**
     * Null while closed; most methods here check it and then do nothing or return a fallback
     * value.
     */
    public Camera camera;
    private int cameraId = 0;
    private int previewWidth;
    private int previewHeight;
    private boolean autoFocusSupported = false;

    /**
     * Volatile because requestPreviewFrame writes these while the preview callback reads them,
     * possibly on another thread; a null handler stops frame delivery.
     */
    private volatile Handler previewHandler;
    private volatile int previewMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // Read once into a local so that a concurrent change to null between the check and the
            // send cannot matter.
            Handler handler = previewHandler;
            if (handler != null && data != null) {
                // arg1 is the width, arg2 the height and obj the raw frame; the registration stays
                // in place, so every frame goes to this handler until it is replaced.
                handler.obtainMessage(previewMessage, previewWidth, previewHeight, data).sendToTarget();
            }
        }
    };

    public CameraManager(WindowManager windowManager, Resources resources) {
        super(windowManager, resources);
    }

    @Override
    public void openDriver(Activity context, AutoFitTextureView textureView, boolean cropToUI) throws IOException {
        if (camera == null) {
            int facing = USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Reset before the search so that camera 0 is opened if no camera faces the requested
            // way.
            cameraId = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    cameraId = i;
                    break;
                }
            }
            camera = Camera.open(cameraId);
            if (camera == null)
                throw new IOException("Camera could not be opened");

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // Picks the smallest summed width and height difference, and the first size wins
                // ties; e.g. for a desired 1280x720, 1920x1080 scores 1000 and 1280x960 scores 240
                // and wins.
                if (best == null || Math.abs(size.width - mDesiredWidth) + Math.abs(size.height - mDesiredHeight)
                        < Math.abs(best.width - mDesiredWidth) + Math.abs(best.height - mDesiredHeight))
                    best = size;
            }
            if (best != null)
                parameters.setPreviewSize(best.width, best.height);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Recorded for startFocusing, which starts the refocus timer only when auto focus is
            // offered.
            autoFocusSupported = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            if (autoFocusSupported)
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);

            // Read back from the camera rather than taken from best, so the stored size is the one
            // the driver holds.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        }
        // Also runs when the camera is already open, so a repeated call only refreshes the
        // orientation and the preview texture.
        setCameraDisplayOrientation(cameraId, camera, cropToUI);
        camera.setPreviewTexture(textureView.getSurfaceTexture());
        cameraInitialized = true;
    }

    public void setCameraDisplayOrientation(int cameraId, Camera camera, boolean portrait) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation() yields 0 to 3 quarter turns, e.g. ROTATION_90 gives 90 degrees.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int result;
        // Front sensor mounted at 270 on an unrotated screen: (360 - 270) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Compensate the mirror of the front camera
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back sensor at 90 with the screen turned 90: (90 - 90 + 360) % 360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    @Override
    public void closeDriver() {
        stopFocusing();
        if (camera != null) {
            // The callback is cleared first so that no frame is forwarded while the camera is
            // being released.
            camera.setPreviewCallback(null);
            if (previewing)
                camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
        cameraInitialized = false;
    }

    @Override
    public boolean isTorchAvailable() {
        if (camera == null)
            return false;
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void setTorch(boolean on) {
        if (!isTorchAvailable())
            return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public void startPreview() {
        if (camera != null && !previewing) {
            // The callback goes in before the preview starts, so the first frames are forwarded
            // too.
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            previewing = true;
            startFocusing();
        }
    }

    @Override
    public void stopPreview() {
        if (camera != null && previewing) {
            stopFocusing();
            camera.stopPreview();
            previewing = false;
        }
    }

    @Override
    public int getMaxZoom() {
        if (camera == null)
            return -1;
        Camera.Parameters parameters = camera.getParameters();
        // Zoom ratios are in hundredths, so 100 stands for 1x when zoom is not supported;
        // otherwise the ratio at the highest zoom index is returned, e.g. 400 for 4x.
        if (!parameters.isZoomSupported() || parameters.getZoomRatios() == null)
            return 100;
        return parameters.getZoomRatios().get(parameters.getMaxZoom());
    }

    @Override
    public void setZoom(int zoom, boolean isSmoothZoom) {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported() || parameters.getZoomRatios() == null)
            return;
        List<Integer> ratios = parameters.getZoomRatios();
        int index = 0;
        // Takes the last ratio that is not above zoom; with ratios 100, 150 and 200, a zoom of 170
        // gives index 1, and any zoom below 150 gives index 0.
        while (index + 1 < ratios.size() && ratios.get(index + 1) <= zoom)
            index++;
        if (isSmoothZoom && parameters.isSmoothZoomSupported()) {
            camera.startSmoothZoom(index);
        } else {
            parameters.setZoom(index);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void requestPreviewFrame(Handler handler, int message) {
        previewMessage = message;
        previewHandler = handler;
    }

    @Override
    public void setExposureCompensation(float compensationValue) {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        float step = parameters.getExposureCompensationStep();
        if (step == 0)
            return;
        // e.g. a step of 0.5 and a request of 1.2 give round(2.4) = 2, which is clamped to the
        // supported index range, so the stored compensation is 1.0.
        int index = Math.round(compensationValue / step);
        index = Math.max(parameters.getMinExposureCompensation(), Math.min(parameters.getMaxExposureCompensation(), index));
        parameters.setExposureCompensation(index);
        camera.setParameters(parameters);
        currentExposureCompensation = index * step;
    }

    @Override
    public float[] getExposureCompensationRange() {
        if (camera == null)
            return new float[]{0, 0};
        Camera.Parameters parameters = camera.getParameters();
        float step = parameters.getExposureCompensationStep();
        return new float[]{parameters.getMinExposureCompensation() * step, parameters.getMaxExposureCompensation() * step};
    }

    @Override
    public void startFocusing() {
        if (refocusingActive || camera == null || !autoFocusSupported)
            return;
        refocusingActive = true;
        focusTimer = new Timer();
        focusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, first at once and then every REFOCUSING_DELAY ms;
                // camera is copied to a local because closeDriver may null it meanwhile.
                Camera cam = camera;
                if (cam == null || !previewing)
                    return;
                try {
                    // Cancelling first aborts any focus still running, so each tick starts a fresh
                    // auto focus cycle with no callback.
                    cam.cancelAutoFocus();
                    cam.autoFocus(null);
                } catch (RuntimeException e) {
                    // The camera was released meanwhile
                }
            }
        }, 0, REFOCUSING_DELAY);
    }

    @Override
    public Point getCurrentResolution() {
        if (camera == null)
            return null;
        return new Point(previewWidth, previewHeight);
    }
}
