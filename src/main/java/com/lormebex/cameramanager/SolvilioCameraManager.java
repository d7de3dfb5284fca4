/*
 * Defines the shared base for camera drivers: subclasses supply opening, preview, torch, zoom,
 * exposure, frame requests and focusing, while this class keeps the common settings. Desired
 * preview size, exposure values, the front-camera flag and the refocusing flag are static, so all
 * instances share them. A refocus timer is stopped here through the shared flag, and raw luminance
 * frames can be turned into greyscale bitmaps.
 */
package com.lormebex.cameramanager;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Timer;

public abstract class SolvilioCameraManager {

    public static int REFOCUSING_DELAY = 3000;
    public static float currentExposureCompensation = 0;
    public static float currentFPS;
    public static boolean USE_FRONT_CAMERA = false;
    public static int exposureToggleValue = 0;
    public static int mDesiredWidth = 1280;
    public static int mDesiredHeight = 720;
    public WindowManager windowManager;
    public Resources resources;
    public boolean cameraInitialized = false;

    public boolean previewing;

    public static boolean refocusingActive = false;
    public Timer focusTimer;

    public SolvilioCameraManager(WindowManager windowManager, Resources resources) {
        this.windowManager = windowManager;
        this.resources = resources;
    }

    /**
     * Writes static fields, so the new size is seen by every instance.
     */
    public static void setDesiredPreviewSize(int w, int h) {
        mDesiredWidth = w;
        mDesiredHeight = h;
    }

    public abstract void openDriver(Activity context, AutoFitTextureView textureView, boolean cropToUI) throws IOException;

    public abstract void closeDriver();

    public abstract boolean isTorchAvailable();

    public abstract void setTorch(boolean on);

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract int getMaxZoom();

    public abstract void setZoom(int zoom, boolean isSmoothZoom);

    public abstract void requestPreviewFrame(Handler handler, int message);

    public abstract void setExposureCompensation(float compensationValue);

    public abstract float[] getExposureCompensationRange();

    public abstract void startFocusing();

    public void stopFocusing() {
        // Nothing is cancelled unless the shared flag is set, even if a timer exists.
        if (!refocusingActive) return;

        if (focusTimer != null) {
            // A cancelled Timer cannot schedule again, so any later refocusing needs a new Timer.
            focusTimer.cancel();
            focusTimer.purge();
        }

        refocusingActive = false;
    }

    public Bitmap renderCroppedGreyscaleBitmap(byte[] data, int width, int height) {

        // Only the first width*height bytes are read, one byte per pixel; shorter data throws an
        // index exception.
        int[] pixels = new int[width * height];
        int offset = 0;
        for (int yy = 0; yy < height; yy++) {
            for (int xx = 0; xx < width; xx++) {
                // Replicate the luminance byte into R, G and B with full alpha
                int grey = data[offset + xx] & 0xff;
                // The mask maps signed bytes to 0..255; grey 0x80 times 0x010101 gives 0x808080,
                // so the pixel is 0xFF808080.
                pixels[offset + xx] = 0xFF000000 | (grey * 0x00010101);
            }
            // Steps one row, so offset+xx equals yy*width+xx.
            offset += width;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public abstract Point getCurrentResolution();

}
