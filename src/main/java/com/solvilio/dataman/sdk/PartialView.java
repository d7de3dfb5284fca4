package com.solvilio.dataman.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lormebex.BarcodeScanner;
import com.lormebex.MWOverlay;
import com.lormebex.cameramanager.AutoFitTextureView;
import com.lormebex.cameramanager.Camera2SolvilioCameraManager;
import com.lormebex.cameramanager.CameraManager;
import com.lormebex.cameramanager.SolvilioCameraManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements TextureView.SurfaceTextureListener so the AutoFitTextureView it creates reports its
 * surface lifecycle back here; the instance stored in sPartialView is the one the static ROI
 * methods re-apply rects on.
 */
class PartialView implements TextureView.SurfaceTextureListener {

    /**
     * OM_IMAGE, OM_NONE and OM_MW act as bit flags for param_OverlayMode; setOverlayMode and
     * refreshOverlay test them with &, so a value with both bits set turns on both overlays there.
     */
    public static final int OM_IMAGE = 0x02;
    /**
     * MSG_DECODE is the code passed to requestPreviewFrame for frames, while MSG_DECODE_SUCCESS
     * and MSG_DECODE_FAILED are posted by decode's worker threads to the static handler.
     */
    private static final int MSG_DECODE = 1;
    private static final int MSG_AUTOFOCUS = 2;
    private static final int MSG_DECODE_SUCCESS = 3;
    private static final int MSG_DECODE_FAILED = 4;
    /**
     * Static copy of the preview container so the static measureViews can size the field of view;
     * measureViews falls back to the screen size while it is null.
     */
    static ViewGroup rlCameraContainer_s;
    /**
     * Set by initCamera(true) from the mounting orientation of the camera in use.
     */
    static Boolean cameraOrientation270 = false;
    /**
     * -1 means not read yet; initCamera and updateZoom fetch the maximum once from the camera
     * manager and cache it for all instances.
     */
    static int maxZoom = -1;
    static Activity sActivity;
    /**
     * Created once in initCamera with getCallBack and cleared in stopScanner; decode threads post
     * results to it, and while it is null a failed decode sends nothing.
     */
    private static Handler handler;
    private static ArrayList<RectF> rects;
    /**
     * Instance on which setDecoderROI re-applies the scanning rect; set by startPartialScanner and
     * cleared by closeScanner and resetScannerViews.
     */
    private static PartialView sPartialView;
    private static ScrollView scrollView_s;
    private static final Object lock = new Object();

    public static final Rect RECT_FULL = new Rect(2, 2, 96, 96);
    /**
     * After setDecoderROI this holds the ROI in percent as left, top, width (in right) and height
     * (in bottom); setAutoRect then replaces it with the orientation-mapped copy.
     */
    private static Rect RECT_ROI = new Rect(RECT_FULL);

    private static boolean dmccROI = false;
    /**
     * True when the last setDecoderROI call supplied pixel coordinates, which makes
     * getDecoderROI(false) return those pixels unchanged instead of projecting the percentages
     * onto the field of view.
     */
    private static boolean is_param_RECT_ROI_pxValues = false;

    ImageButton closeButton;
    RelativeLayout softButton;
    /**
     * Each value is passed to MWBsetScanningRect, and initDecoder, scanImage and setAutoRect loop
     * over the whole array, so every mask here gets the same rectangle.
     */
    private int[] masks = {32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384, 32768, 65536};
    private static int prev_orientation = 0;
    private RelativeLayout rlFullScreen;
    private RelativeLayout rlSurfaceContainer;
    private ScrollView scrollView;
    private ImageButton flashButton;
    private ImageButton zoomButton;
    private RelativeLayout overlayView;
    ViewGroup rlCameraContainer;
    private AutoFitTextureView surfaceView;
    private ProgressBar pBar;
    private ProgressBar pbProgress;
    private Handler progressHandler;
    private ImageView overlayImage;
    private CommandBridge commandBridge;
    private CameraConnector cameraConnector;
    /**
     * When true the MW overlay is attached only while state is not STOPPED; when false it stays
     * attached whatever the state.
     */
    private static boolean showOverlayOnScanningOnly = true;
    /**
     * Registered by addOrientationListener on the content view; a layout change that moves both
     * the right and the bottom edge is treated as a rotation of the screen.
     */
    private View.OnLayoutChangeListener contentLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Both edges must differ, so a change of only width or only height leaves camera
            // orientation, resolution and ROI as they are.
            if (right != oldRight && bottom != oldBottom) {
                //flip the parameters
                if (cameraConnector.solvilioCameraManager instanceof CameraManager) {
                    // Only the CameraManager path with an open camera reapplies display
                    // orientation here; size changes of the Camera2 manager go through
                    // onSurfaceTextureSizeChanged instead.
                    if (((CameraManager) cameraConnector.solvilioCameraManager).camera != null) {
                        ((CameraManager) cameraConnector.solvilioCameraManager).setCameraDisplayOrientation(SolvilioCameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, ((CameraManager) cameraConnector.solvilioCameraManager).camera, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                    }
                }

                // Swaps width and height of the shared camera resolution so measureViews compares
                // the container against the rotated frame, e.g. 1280x720 becomes 720x1280 after
                // turning to portrait.
                int width = CameraConnector.cameraResolution.x;
                CameraConnector.cameraResolution.x = CameraConnector.cameraResolution.y;
                CameraConnector.cameraResolution.y = width;

                // resizeScannerViewUI posts its work to the UI thread, while getCameraFOV below
                // reads the container size at once, so the FOV reflects the container as laid out
                // at this moment.
                resizeScannerViewUI();
                CameraConnector.cameraFOV = PartialView.getCameraFOV();

                // Pixel ROIs depend on the field of view just recomputed; with updateRef false
                // setDecoderROI only re-applies the stored rect through sPartialView.setAutoRect,
                // so the zeroed array is never read.
                if (!CameraConnector.usePercentageROI)
                    PartialView.setDecoderROI(new int[4], CameraConnector.usePercentageROI, false);
            }
        }
    };
    /**
     * Upper bound in pixels for either side of an image decoded by scanImage; larger images are
     * downsampled by powers of two.
     */
    private int MAX_IMAGE_SIZE = 3000;

    private double xP = 0;
    private double yP = 0;
    private double widthP = 10;
    private double heightP = 10;
    private boolean scanInView = false;
    private int frameCount = 0;
    private boolean frameRefObtained = false;
    /**
     * Milliseconds elapsed in the countdown; mProgressUpdater adds 250 per tick and
     * resetProgressBar sets it back to 0.
     */
    int progressBarCurrentDuration = 0;
    /**
     * Counts the progress bar down from its max in 250 ms steps; with max 1000 it shows 750, 500,
     * 250 and 0, then stops itself because the elapsed time has reached the max.
     */
    Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            progressBarCurrentDuration += 250;
            pbProgress.setProgress(pbProgress.getMax() - progressBarCurrentDuration);
            if (progressBarCurrentDuration >= pbProgress.getMax())
                stopProgressBarUpdate();
            else
                progressHandler.postDelayed(mProgressUpdater, 250);
        }
    };

    /**
     * context must be an Activity, since the cast fails otherwise; it becomes sActivity, which
     * every static method uses.
     */
    public PartialView(Context context, ViewGroup parent, CommandBridge commandBridge, CameraConnector connector) {
        sActivity = (Activity) context;
        cameraConnector = connector;
        // Without a known resolution a 1280x720 frame is assumed, stored as portrait 720x1280 when
        // the display rotation is 0 and as landscape otherwise.
        if (CameraConnector.cameraResolution == null) {
            if (((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == 0)
                CameraConnector.cameraResolution = new Point(720, 1280);
            else
                CameraConnector.cameraResolution = new Point(1280, 720);
        }
        setPreviewContainer(parent);
        // The FOV is computed after setPreviewContainer because measureViews sizes it against the
        // static container.
        CameraConnector.cameraFOV = getCameraFOV();
        this.commandBridge = commandBridge;
        // scanInView is only assigned here, so startPartialScanner takes its start branch for
        // every instance built through this constructor.
        scanInView = true;
        initDecoder();
        // initCamera copies startingState into state after the camera starts, so frames are not
        // decoded until turnDecoder_ON_OFF(true) or resumeScanning sets PREVIEW.
        startingState = State.STOPPED;
    }

    /**
     * Updates both the instance and the static reference; measureViews reads the static one.
     */
    public void setPreviewContainer(ViewGroup container) {
        rlCameraContainer = container;
        rlCameraContainer_s = container;
    }

    /**
     * A null argument attaches to the activity's android.R.id.content view;
     * removeOrientationListener must get the same argument to detach the same listener.
     */
    public void addOrientationListener(ViewGroup content) {
        if (content == null) {
            View contentView = sActivity.findViewById(android.R.id.content);
            contentView.addOnLayoutChangeListener(contentLayoutChangeListener);
        } else
            content.addOnLayoutChangeListener(contentLayoutChangeListener);
    }

    public void removeOrientationListener(ViewGroup content) {
        if (content == null) {
            View contentView = sActivity.findViewById(android.R.id.content);
            contentView.removeOnLayoutChangeListener(contentLayoutChangeListener);
        } else
            content.removeOnLayoutChangeListener(contentLayoutChangeListener);
    }

    /**
     * Publishes this instance as sPartialView before building the view so ROI changes apply to it;
     * the other branch closes the scanner and unpauses the overlay instead.
     */
    public void startPartialScanner() {
        if (scanInView) {
            sPartialView = this;
            startScannerView();
        } else {
            closeScanner();
            MWOverlay.setPaused(sActivity, false);
        }
    }

    /**
     * state is static, so this reports the state shared by every instance and decode thread.
     */
    public static boolean isDecoderStopped() {
        return state == State.STOPPED;
    }


    /**
     * STOPPED blocks new decode threads and makes running ones drop their results; decode treats
     * PREVIEW and DECODING alike.
     */
    public enum State {
        STOPPED, PREVIEW, DECODING
    }

    public static State state = State.STOPPED;
    /**
     * Value initCamera assigns to state right after starting the preview; the constructor sets it
     * to STOPPED.
     */
    public static State startingState = State.STOPPED;


    /**
     * Roi handling
     */
    public static int[] getDecoderROI(boolean percentage) {
        // Returns [left, right, top, bottom]. In percentage mode the stored percentages come back
        // as they are, where right and bottom hold width and height. Otherwise pixels given to
        // setDecoderROI are returned directly, or the percentages are projected onto the camera
        // field of view: FOV [0,1280,0,720] with left 10, width 40, top 10, height 40 gives left
        // 128, right 128+512=640, top 72 and bottom 72+288=360.
        if (percentage) return new int[]{CameraConnector.param_RECT_ROI_p.left, CameraConnector.param_RECT_ROI_p.right, CameraConnector.param_RECT_ROI_p.top, CameraConnector.param_RECT_ROI_p.bottom};
        else {
            if (is_param_RECT_ROI_pxValues)
                return new int[]{CameraConnector.param_RECT_ROI.left, CameraConnector.param_RECT_ROI.right, CameraConnector.param_RECT_ROI.top, CameraConnector.param_RECT_ROI.bottom};
            else {
                int[] fullFOV = getCameraFOV();
                // Projecting also refreshes the shared CameraConnector.cameraFOV.
                CameraConnector.cameraFOV = fullFOV;
                RectF rectf = new RectF();
                float width = (fullFOV[1] - fullFOV[0]);
                float height = (fullFOV[3] - fullFOV[2]);
                rectf.left = (width) * (CameraConnector.param_RECT_ROI_p.left / 100f) + fullFOV[0];
                rectf.right = rectf.left + (width) * (CameraConnector.param_RECT_ROI_p.right / 100f);
                rectf.top = (height) * (CameraConnector.param_RECT_ROI_p.top / 100f) + fullFOV[2];
                rectf.bottom = rectf.top + (height) * (CameraConnector.param_RECT_ROI_p.bottom / 100f);
                return new int[]{Math.round(rectf.left), Math.round(rectf.right), Math.round(rectf.top), Math.round(rectf.bottom)};
            }
        }
    }

    /**
     * roiRect is [left, right, top, bottom]. With updateRef the rect is stored in
     * CameraConnector.param_RECT_ROI and its percentage form in param_RECT_ROI_p; in either case
     * the running view, if any, re-applies the ROI through setAutoRect.
     */
    public static void setDecoderROI(int[] roiRect, boolean percentage, boolean updateRef) {
        if (updateRef) {
            RECT_ROI.left = CameraConnector.param_RECT_ROI.left = roiRect[0];
            RECT_ROI.right = CameraConnector.param_RECT_ROI.right = roiRect[1];
            RECT_ROI.top = CameraConnector.param_RECT_ROI.top = roiRect[2];
            RECT_ROI.bottom = CameraConnector.param_RECT_ROI.bottom = roiRect[3];
            is_param_RECT_ROI_pxValues = !percentage;
            // Pixel input becomes percentages of the field of view, with right and bottom turned
            // into width and height: FOV [0,1280,0,720] and [128,640,72,360] give left 10, width
            // 50-10=40, top 10 and height 50-10=40. Percentage input keeps roiRect[1] and
            // roiRect[3] as given, and they are later read as width and height.
            if (!percentage) {
                int[] fullFOV = getCameraFOV();
                CameraConnector.cameraFOV = fullFOV;
                float width = (float) (fullFOV[1] - fullFOV[0]);
                float height = (float) (fullFOV[3] - fullFOV[2]);
                RECT_ROI.left = Math.round(100f * ((float) (CameraConnector.param_RECT_ROI.left - fullFOV[0])) / width);
                RECT_ROI.right = Math.round(100f * ((float) (CameraConnector.param_RECT_ROI.right - fullFOV[0])) / width) - RECT_ROI.left;
                RECT_ROI.top = Math.round(100f * ((float) (CameraConnector.param_RECT_ROI.top - fullFOV[2])) / height);
                RECT_ROI.bottom = Math.round(100f * ((float) (CameraConnector.param_RECT_ROI.bottom - fullFOV[2])) / height) - RECT_ROI.top;
            }
            CameraConnector.param_RECT_ROI_p = new Rect(RECT_ROI);
            dmccROI = true;
        }
        if (sPartialView != null) {
            sPartialView.setAutoRect();
        }
    }

    /**
     * Maps an ROI given as left, top, width and height percentages (width and height passed as
     * right and bottom) into frame coordinates for the current display rotation. Only the first
     * entry of each row is used, so the row alone picks the result: rotation 0 uses row 1,
     * rotations 1 and 2 row 0, which returns the input unchanged, and rotation 3 row 2.
     */
    private static RectF mapROI_toTopLeft(float left, float top, float right, float bottom) {
        int orientation;
        RectF values = null;
        // Margins left below and to the right of the ROI; left 10, width 30, top 20, height 40
        // give rightper 60 and bottomper 40, so at rotation 0 the result is x 20, y 60, width 40,
        // height 30, and at rotation 3 it is x 60, y 40, width 30, height 40.
        float bottomper = 100f - top - bottom;
        float rightper = 100f - left - right;
        orientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (orientation) {
            case 0:
                orientation = 1;
                break;
            case 1:
                orientation = 0;
                break;
            case 2:
                orientation = 0;
                break;
            case 3:
                orientation = 2;
                break;
        }
        values = new RectF[][]{
                {new RectF(left, top, right, bottom), new RectF(bottomper, left, bottom, right), new RectF(rightper, bottomper, right, bottom)},
                {new RectF(top, rightper, bottom, right), new RectF(left, top, right, bottom), new RectF(bottomper, rightper, bottom, right)},
                {new RectF(rightper, bottomper, right, bottom), new RectF(top, rightper, bottom, right), new RectF(left, top, right, bottom)}
        }[orientation][0];
        // Stores the chosen row index, not the raw display rotation.
        prev_orientation = orientation;
        return values;
    }

    /**
     * Full display size in pixels from DisplayMetrics; measureViews uses it only while no
     * container is set.
     */
    private static Point getScreenResolution(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Point(width, height);
    }

    /**
     * Returns the part of the camera frame, in frame pixels, that stays visible when the frame is
     * scaled to fill the container with its aspect ratio kept and the excess cropped evenly on
     * both sides. Equal ratios return the whole frame.
     */
    private static Rect measureViews() {
        ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        float width = rlCameraContainer_s == null ? getScreenResolution(sActivity).x : rlCameraContainer_s.getWidth();
        float height = rlCameraContainer_s == null ? getScreenResolution(sActivity).y : rlCameraContainer_s.getHeight();
        float sizeRatio = width / height;
        float camRatio = CameraConnector.cameraResolution.x / (float) CameraConnector.cameraResolution.y;
        Rect rect = new Rect(0, 0, CameraConnector.cameraResolution.x, CameraConnector.cameraResolution.y);
        float revertScale;
        float ratio;
        if (sizeRatio != camRatio) {
            // Container wider than the frame: the full width is visible and top and bottom are
            // cropped; a 1920x720 container over a 1280x720 frame scales it to 1080 high,
            // revertScale 1/3, so y runs from 120 to 600.
            if (sizeRatio > camRatio) {
                ratio = ((width / (float) CameraConnector.cameraResolution.x)) * (float) CameraConnector.cameraResolution.y;
                revertScale = 1f - (height / ratio);
                rect.left = 0;
                rect.top = Math.round(revertScale / 2f * (float) CameraConnector.cameraResolution.y);
                rect.right = CameraConnector.cameraResolution.x;
                rect.bottom = Math.round(rect.top + (1f - revertScale) * (float) CameraConnector.cameraResolution.y);
            } else if (sizeRatio < camRatio) {
                ratio = ((height / (float) CameraConnector.cameraResolution.y)) * (float) CameraConnector.cameraResolution.x;
                revertScale = 1f - (width / ratio);
                rect.left = Math.round(revertScale / 2f * (float) CameraConnector.cameraResolution.x);
                rect.top = 0;
                rect.right = Math.round(rect.left + (1f - revertScale) * (float) CameraConnector.cameraResolution.x);
                rect.bottom = CameraConnector.cameraResolution.y;
            }
        }
        return rect;
    }

    /**
     * Reorders measureViews' rect into the [left, right, top, bottom] layout used by the ROI
     * methods and CameraConnector.cameraFOV.
     */
    public static int[] getCameraFOV() {
        Rect fovR = measureViews();
        return new int[]{fovR.left, fovR.right, fovR.top, fovR.bottom};
    }

    /**
     * Sets decoder defaults: each mask gets RECT_FULL, then the SDK is reset through commandBridge
     * and a parameter and the result type are set. Result type 2 is the one decode checks before
     * parsing results; with any other type decode reports no codes.
     */
    public void initDecoder() {
        BarcodeScanner.MWBsetDirection(3);
        for (int mask : masks) {
            BarcodeScanner.MWBsetScanningRect(mask, RECT_FULL);
        }
        commandBridge.resetSDK(false);

        BarcodeScanner.MWBsetParam(4, 16, 0);
        BarcodeScanner.MWBsetResultType(2);
    }

    /**
     * Does nothing until startScannerView has built the view. Turning off stops decoding, pauses
     * the MW overlay and removes it when it is shown only while scanning; turning on moves to
     * PREVIEW, resumes the overlay, attaches it if missing and adds the view finder in OM_CMB
     * mode.
     */
    public void turnDecoder_ON_OFF(boolean cameraON) {
        if (rlFullScreen != null) {
            if (!cameraON) {
                state = State.STOPPED;
                if (param_OverlayMode == OM_MW)
                    MWOverlay.setPaused(sActivity, true);
                if (MWOverlay.isAttached && state == State.STOPPED && showOverlayOnScanningOnly)
                    MWOverlay.removeOverlay();
            } else {
                state = State.PREVIEW;
                if (param_OverlayMode == OM_MW)
                    MWOverlay.setPaused(sActivity, false);
                if (!MWOverlay.isAttached && (state != State.STOPPED || !showOverlayOnScanningOnly)) {
                    MWOverlay.addOverlay(sActivity, surfaceView);
                }

                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                    MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                }
            }
        }
    }

    /**
     * Flips between STOPPED and PREVIEW and pauses or resumes the MW overlay to match, without
     * attaching or removing the overlay as turnDecoder_ON_OFF does.
     */
    private void togglePauseResume() {
        if (rlFullScreen != null) {
            if (state != State.STOPPED) {
                state = State.STOPPED;

                if (param_OverlayMode == OM_MW)
                    MWOverlay.setPaused(sActivity, true);
            } else {
                state = State.PREVIEW;

                if (param_OverlayMode == OM_MW)
                    MWOverlay.setPaused(sActivity, false);
            }
        }
    }

    /**
     * A null key, or one of five characters or fewer, is replaced by the manifest meta-data value
     * MW_LICENSE_KEY, or by an empty string when that entry or the package info is missing. The
     * registration result is only logged.
     */
    public void registerSDK(String registerKey) {
        String regKey = registerKey;
        if (regKey == null || regKey.length() <= 5) {
            ApplicationInfo ai;
            try {
                ai = sActivity.getPackageManager().getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null && ai.metaData.containsKey("MW_LICENSE_KEY")) {
                    regKey = ai.metaData.getString("MW_LICENSE_KEY");
                } else {
                    regKey = "";
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                regKey = "";
            }
        }
        int result = BarcodeScanner.MWBregisterSDK(regKey, sActivity);
        Log.i("Registration result: ", String.valueOf(result));

    }

    /**
     * Acts only when the mode changes. With the view built, the overlay is rebuilt on the UI
     * thread: removed, re-added for the OM_MW bit when scanning or always shown, and the image
     * overlay shown or hidden by the OM_IMAGE bit. Without the view, refreshOverlay finds no
     * surfaceView, and the stored mode takes effect when resizeScannerViewUI runs after the view
     * is built.
     */
    private void setOverlayMode(int mode) {
        if (param_OverlayMode != mode) {
            param_OverlayMode = mode;
            if (rlFullScreen != null)
                sActivity.runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        if (MWOverlay.isAttached)
                            MWOverlay.removeOverlay();
                        if ((param_OverlayMode & OM_MW) > 0) {
                            if (state != State.STOPPED || !showOverlayOnScanningOnly)
                                MWOverlay.addOverlay(sActivity, surfaceView);

                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                                MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                            }
                        }
                        if ((param_OverlayMode & OM_IMAGE) > 0) {
                            if (overlayImage != null)
                                overlayImage.setVisibility(View.VISIBLE);
                        } else {
                            if (overlayImage != null)
                                overlayImage.setVisibility(View.GONE);
                        }
                    }
                });
            else refreshOverlay();
        }
    }

    /**
     * Maps 0, 1 and 2 to MWOverlay pause modes; any other value leaves the current pause mode
     * unchanged.
     */
    private void setPauseMode(int mode) {
        switch (mode) {
            case 0:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_NONE;
                break;
            case 1:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_PAUSE;
                break;
            case 2:
                MWOverlay.pauseMode = MWOverlay.PauseMode.PM_STOP_BLINKING;
                break;
            default:
                break;
        }
    }

    /**
     * Toggles only when the requested state differs from flashOn, so repeated calls with the same
     * value change nothing.
     */
    public void turnFlash_ON_OFF(boolean flashON) {
        if (flashOn != flashON) {
            toggleFlash();
        }
    }

    /**
     * Sets PREVIEW so the next frame can start a decode thread again after a success set STOPPED;
     * the overlay is unpaused only when the mode is exactly OM_MW.
     */
    public void resumeScanning() {
        state = PartialView.State.PREVIEW;
        if (param_OverlayMode == OM_MW)
            MWOverlay.setPaused(sActivity, false);
    }

    /**
     * Clearing sPartialView first keeps setDecoderROI from touching this instance while
     * stopScanner tears it down on the UI thread.
     */
    public void closeScanner() {
        sPartialView = null;
        stopScanner();
    }

    /**
     * Static, so the flash state outlives instances; updateFlash mirrors it into the button icon
     * and the torch.
     */
    public static boolean flashOn = false;

    /**
     * The callback runs on the looper of the thread that created the handler, which is the UI
     * thread when initCamera runs from the UI-thread runnables here. Every message first reveals
     * the surface container and hides the spinner, which is how the first frame replaces the
     * loading view, and getFrame then records a frame once.
     */
    private Handler.Callback getCallBack() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                sActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (rlSurfaceContainer != null && rlSurfaceContainer.getVisibility() == ViewGroup.INVISIBLE)
                                    rlSurfaceContainer.setVisibility(ViewGroup.VISIBLE);
                                if (pBar != null && pBar.getVisibility() == ViewGroup.VISIBLE)
                                    pBar.setVisibility(ViewGroup.GONE);
                            }
                        });

                PartialView.this.getFrame(message, OM_MW);
                switch (message.what) {
                    case MSG_AUTOFOCUS:
                        if (state != State.PREVIEW) {
                            if (state == State.DECODING) {
                            }
                        }
                        break;
                    // arg1 and arg2 carry the frame width and height, obj the frame bytes.
                    case MSG_DECODE:
                        PartialView.decode((byte[]) message.obj, message.arg1, message.arg2);
                        break;
                    // Stops decoding before reporting, so frames that arrive later and threads
                    // still running drop their results.
                    case MSG_DECODE_SUCCESS:
                        state = PartialView.State.STOPPED;
                        cameraConnector.foundBarcode((ArrayList<BarcodeScanner.MWResult>) message.obj);
                        break;
                }

                // Returning false lets Handler.handleMessage run as well, which does nothing for a
                // plain Handler.
                return false;
            }
        };
    }

    /**
     * Decodes an encoded image in any format BitmapFactory reads into one luminance byte per
     * pixel. Returns null when the array length differs from size, the bounds cannot be read or
     * decoding fails.
     */
    private ImageInfo byteArrayToGrayscale(byte[] imageData, int size) {
        if (imageData.length != size) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, size, options);

        if (options.outHeight > 0 && options.outWidth > 0) {
            int imgW = options.outWidth;
            int imgH = options.outHeight;

            int sampleSize = 1;
            int currW = imgW;
            int currH = imgH;
            // Halves both sides until neither exceeds MAX_IMAGE_SIZE and doubles inSampleSize in
            // step; 8000x6000 goes to 4000x3000 and then 2000x1500 with a sample size of 4.
            while (currH > MAX_IMAGE_SIZE || currW > MAX_IMAGE_SIZE) {
                currW = imgW / 2;
                currH = imgH / 2;
                imgW = currW;
                imgH = currH;
                sampleSize *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            Bitmap bmp = null;
            bmp = BitmapFactory.decodeByteArray(imageData, 0, size, options);

            if (bmp == null) return null;

            // Drawing into an ARGB_8888 bitmap of the computed size means getPixels returns packed
            // ARGB ints whatever config BitmapFactory chose for the decoded bitmap.
            Bitmap bmpGreyscale = Bitmap.createBitmap(currW, currH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmpGreyscale);
            Paint paint = new Paint();
            c.drawBitmap(bmp, 0, 0, paint);

            int pSize = currH * currW;
            int[] pixels = new int[pSize];

            bmpGreyscale.getPixels(pixels, 0, currW, 0, 0, currW, currH);

            ImageInfo imgInfo = new ImageInfo(currW, currH);

            // Apply a luminance filter
            int p = 0;
            int Y = 0;
            int R = 0;
            int G = 0;
            int B = 0;
            for (int pIdx = 0; pIdx < pSize; pIdx++) {
                p = pixels[pIdx];
                R = ((p >> 16) & 0xff);
                G = ((p >> 8) & 0xff);
                B = (p & 0xff);

                // Weighted luminance with alpha ignored; pure red (255,0,0) gives 76 and pure
                // green gives 149.
                Y = (int) ((R * 0.299) + (G * 0.587) + (B * 0.114));
                if (Y < 0)
                    Y = 0;
                if (Y > 255)
                    Y = 255;

                imgInfo.pixels[pIdx] = (byte) Y;
            }
            bmpGreyscale.recycle();
            bmp.recycle();

            return imgInfo;
        }

        return null;
    }

    /**
     * Decodes a still image over the whole frame and reports exactly one callback to
     * cameraConnector.foundImageBarcode on every path, with an empty list when conversion or
     * decoding finds nothing. It sets every mask's scanning rect to the full image, which replaces
     * the live ROI until setAutoRect runs again.
     */
    public void scanImage(byte[] frame, int size) {
        ImageInfo imgInfo = byteArrayToGrayscale(frame, size);

        if (imgInfo != null) {

            if (imgInfo.pixels != null) {
                theLastFrame = imgInfo.pixels;
                theLastFrameWidth = imgInfo.width;
                theLastFrameHeight = imgInfo.height;
                // The stored frame is marked orientation 1 whatever the display rotation.
                theLastFrameOrientation = 1;
            }

            byte[] result = null;
            for (int mask : masks) {
                BarcodeScanner.MWBsetScanningRect(mask, 0, 0, 100, 100);
            }

            // With at most one expected code, effort levels 1 to 5 are tried in turn until one
            // yields a result; for several codes a single pass at level 4 is made. Either way
            // param_effortLevel is restored afterwards.
            if (CameraConnector.param_numberOfCodes <= 1) {
                int level = 1;
                while (level <= 5) {
                    BarcodeScanner.MWBsetLevel(level);
                    result = BarcodeScanner.MWBscanGrayscaleImage(imgInfo.pixels, imgInfo.width, imgInfo.height);
                    if (result != null)
                        break;
                    else
                        level++;
                }
            } else {
                // Multiple codes
                int level = 4;
                BarcodeScanner.MWBsetLevel(level);
                result = BarcodeScanner.MWBscanGrayscaleImage(imgInfo.pixels, imgInfo.width, imgInfo.height);
            }
            BarcodeScanner.MWBsetLevel(CameraConnector.param_effortLevel);

            if (result != null) {
                ArrayList<BarcodeScanner.MWResult> mwResultList = new ArrayList<BarcodeScanner.MWResult>();
                BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(result);
                // A non-null result may still hold zero codes, which is reported as an empty list,
                // the same as a failure.
                if (mwResults.count > 0) {
                    if (imgInfo.pixels != null) {
                        theLastDFrame = imgInfo.pixels;
                        theLastDFrameWidth = imgInfo.width;
                        theLastDFrameHeight = imgInfo.height;
                        theLastDFrameOrientation = 1;
                    }
                    for (int i = 0; i < mwResults.count; i++) {
                        mwResultList.add(mwResults.getResult(i));
                    }
                    cameraConnector.foundImageBarcode(mwResultList);
                } else {
                    cameraConnector.foundImageBarcode(new ArrayList<BarcodeScanner.MWResult>());
                }
            } else {
                cameraConnector.foundImageBarcode(new ArrayList<BarcodeScanner.MWResult>());
            }
        } else {
            cameraConnector.foundImageBarcode(new ArrayList<BarcodeScanner.MWResult>());
        }
    }

    /**
     * Converts the stored percentage ROI, given relative to the visible part of the preview, into
     * percentages of the whole surface and sets it as the scanning rect of every mask; it also
     * sets or clears the target rect. Does nothing before the view is built.
     */
    public void setAutoRect() {
        if (rlFullScreen != null) {
            // Offsets are the hidden fraction on each side and the scales the visible fraction; a
            // 1080x1920 surface inside a 1080x600 scroll view gives a y offset of 660/1920 =
            // 0.34375 and hScale 0.3125, so an ROI top of 10% maps to 0.34375 + 0.1*0.3125 =
            // 37.5%.
            float surfaceXOffset = ((float) surfaceView.getWidth() - (float) scrollView.getWidth()) / 2f / (float) surfaceView.getWidth();
            float surfaceYOffset = ((float) surfaceView.getHeight() - (float) scrollView.getHeight()) / 2f / (float) surfaceView.getHeight();
            float wScale = (float) scrollView.getWidth() / (float) surfaceView.getWidth();
            float hScale = (float) scrollView.getHeight() / (float) surfaceView.getHeight();

            // For a surface taller than wide the x and y offsets and scales are exchanged before
            // use, pairing with the axis swap mapROI_toTopLeft applies at rotation 0.
            if (surfaceView.getWidth() < surfaceView.getHeight()) {
                float srfXOffset = surfaceXOffset;
                surfaceXOffset = surfaceYOffset;
                surfaceYOffset = srfXOffset;
                float sSize = hScale;
                hScale = wScale;
                wScale = sSize;
            }

            RectF tlROIRect = mapROI_toTopLeft(((float) CameraConnector.param_RECT_ROI_p.left), ((float) CameraConnector.param_RECT_ROI_p.top), ((float) CameraConnector.param_RECT_ROI_p.right), ((float) CameraConnector.param_RECT_ROI_p.bottom));
            // RECT_ROI now holds the mapped rect, with left and top as position and right and
            // bottom as width and height in percent.
            RECT_ROI = new Rect(Math.round(tlROIRect.left), Math.round(tlROIRect.top), Math.round(tlROIRect.right), Math.round(tlROIRect.bottom));
            for (int i = 0; i < masks.length; i++) {
                // The surface width and height cancel out, leaving offset + percent/100 * scale;
                // every mask receives the same values.
                float xValue = surfaceXOffset + ((float) RECT_ROI.left / 100f) * (float) surfaceView.getWidth() * wScale / (float) surfaceView.getWidth();
                float yValue = surfaceYOffset + ((float) RECT_ROI.top / 100f) * (float) surfaceView.getHeight() * hScale / (float) surfaceView.getHeight();
                float wValue = ((float) RECT_ROI.right / 100f) * (float) surfaceView.getWidth() * wScale / (float) surfaceView.getWidth();
                float hValue = ((float) RECT_ROI.bottom / 100f) * (float) surfaceView.getWidth() * hScale / (float) surfaceView.getWidth();
                BarcodeScanner.MWBsetScanningRect(masks[i], xValue * 100f, yValue * 100f, wValue * 100f, hValue * 100f);
            }

            // Target decoding uses a centre point plus width and height in percent and is skipped
            // when all four are zero.
            if (CameraConnector.param_targetDecodingEnabled && (CameraConnector.param_targetDecodingLeftPosition != 0 || CameraConnector.param_targetDecodingTopPosition != 0 || CameraConnector.param_targetDecodingWidth != 0 || CameraConnector.param_targetDecodingHeight != 0)) {
                // Converts the centre to a top-left corner and clips to 0..100: centre 90 with
                // width 30 gives left 75 and width 25, and centre 10 with width 30 gives left -5,
                // so the width becomes 25 and left 0.
                float leftOffset = CameraConnector.param_targetDecodingLeftPosition - CameraConnector.param_targetDecodingWidth / 2f;
                float topOffset = CameraConnector.param_targetDecodingTopPosition - CameraConnector.param_targetDecodingHeight / 2f;

                float width = CameraConnector.param_targetDecodingWidth;
                float height = CameraConnector.param_targetDecodingHeight;

                if (leftOffset >= 0) {
                    if (leftOffset + CameraConnector.param_targetDecodingWidth > 100) {
                        width = 100 - leftOffset;
                    }
                } else {
                    width = CameraConnector.param_targetDecodingWidth + leftOffset;
                    leftOffset = 0;
                }

                if (topOffset >= 0) {
                    if (topOffset + CameraConnector.param_targetDecodingHeight > 100) {
                        height = 100 - topOffset;
                    }
                } else {
                    height = CameraConnector.param_targetDecodingHeight + topOffset;
                    topOffset = 0;
                }

                tlROIRect = mapROI_toTopLeft(leftOffset, topOffset, width, height);
                leftOffset = tlROIRect.left;
                topOffset = tlROIRect.top;
                width = tlROIRect.right;
                height = tlROIRect.bottom;

                float xValue = surfaceXOffset + (leftOffset / 100f) * (float) surfaceView.getWidth() * wScale / (float) surfaceView.getWidth();
                float yValue = surfaceYOffset + (topOffset / 100f) * (float) surfaceView.getHeight() * hScale / (float) surfaceView.getHeight();
                float wValue = (width / 100f) * (float) surfaceView.getWidth() * wScale / (float) surfaceView.getWidth();
                float hValue = (height / 100f) * (float) surfaceView.getWidth() * hScale / (float) surfaceView.getWidth();
                BarcodeScanner.MWBsetTargetRect(xValue * 100f, yValue * 100f, wValue * 100f, hValue * 100f);
            } else {
                // All zeros clear the target rect.
                BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
            }
        }
    }

    public static final int OM_NONE = 0x00;
    public static final int OM_MW = 0x01;

    /**
     * Number of processors, used as the cap on concurrent decode threads; decode lowers
     * param_maxThreads to it when set higher.
     */
    public static int MAX_THREADS = Runtime.getRuntime().availableProcessors();
    public static int param_maxThreads = MAX_THREADS;
    public static int param_ZoomLevel1 = 0;
    public static int param_ZoomLevel2 = 0;
    public static boolean param_EnableHiRes = false;
    public static boolean param_EnableFlash = true;
    public static boolean param_EnableZoom = true;
    public static boolean param_EnableClose = false;
    /**
     * By default only the MWOverlay bit is on.
     */
    public static int param_OverlayMode = OM_MW;

    private static int param_activeParser = 0;


    /**
     * Current zoom step 0, 1 or 2, cycled by toggleZoom and reset to 0 in stopScanner; firstZoom
     * and secondZoom are the zoom values of steps 1 and 2.
     */
    public static int zoomLevel = 0;
    public static int firstZoom = 150;
    public static int secondZoom = 300;

    /**
     * Custom levels apply only when both are non-zero, and each is capped at the camera maximum:
     * levels 200 and 500 with a maximum of 400 give 200 and 400. Otherwise the defaults 150 and
     * 300 are used without a cap. Step 0 sets 100, the value initCamera treats as no zoom when it
     * hides the button for a maximum of 100 or less.
     */
    public void updateZoom(boolean isClickImageBtn) {
        if (param_ZoomLevel1 != 0 && param_ZoomLevel2 != 0) {
            firstZoom = param_ZoomLevel1;
            secondZoom = param_ZoomLevel2;

            if (maxZoom == -1)
                maxZoom = cameraConnector.solvilioCameraManager.getMaxZoom();
            if (maxZoom < secondZoom)
                secondZoom = maxZoom;

            if (maxZoom < firstZoom)
                firstZoom = maxZoom;

        } else {
            firstZoom = 150;
            secondZoom = 300;
        }

        switch (zoomLevel) {
            case 0:
                cameraConnector.solvilioCameraManager.setZoom(100, isClickImageBtn);
                if (zoomButton != null)
                    zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                break;
            case 1:
                cameraConnector.solvilioCameraManager.setZoom(firstZoom, isClickImageBtn);
                if (zoomButton != null)
                    zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                break;
            case 2:
                cameraConnector.solvilioCameraManager.setZoom(secondZoom, isClickImageBtn);
                // At the last step the icon switches to zoom_out, since the next tap returns to
                // step 0.
                if (zoomButton != null)
                    zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom_out", "drawable", sActivity.getPackageName()));
                break;
        }
    }

    /**
     * Cycles 0, 1, 2 and back to 0, then applies the new step.
     */
    private void toggleZoom() {
        zoomLevel++;
        if (zoomLevel > 2)
            zoomLevel = 0;

        updateZoom(true);
    }

    /**
     * Without a torch the flash button is hidden and param_lightInternalEnable is forced to false,
     * while flashOn keeps its toggled value.
     */
    private void updateFlash() {
        if (cameraConnector.solvilioCameraManager.isTorchAvailable()) {
            if (flashButton != null) {
                if (flashOn)
                    flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonon", "drawable", sActivity.getApplication().getPackageName()));
                else
                    flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonoff", "drawable", sActivity.getApplication().getPackageName()));
                flashButton.postInvalidate();
            }
            cameraConnector.solvilioCameraManager.setTorch(flashOn);
            CameraConnector.param_lightInternalEnable = flashOn;
        } else {
            if (flashButton != null) {
                flashButton.setVisibility(View.GONE);
            }
            CameraConnector.param_lightInternalEnable = false;
        }
    }

    private void toggleFlash() {
        flashOn = !flashOn;
        updateFlash();
    }

    /**
     * Returns silently without the camera permission; nothing here requests it.
     */
    @SuppressLint({"NewApi"})
    private void startScannerView() {
        int status = ContextCompat.checkSelfPermission(sActivity, android.Manifest.permission.CAMERA);
        if (status != PackageManager.PERMISSION_GRANTED)
            return;

        MWOverlay.setPaused(sActivity, false);

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first run builds the view tree and the camera opens once the new TextureView
                // reports its surface; later runs, with rlFullScreen already set, reuse the tree
                // and restart the camera directly with initCamera(false).
                if (rlFullScreen == null) {
                    rlFullScreen = new RelativeLayout(sActivity);
                    rlCameraContainer.addView(rlFullScreen);

                    if (rlSurfaceContainer == null)
                        rlSurfaceContainer = new RelativeLayout(sActivity);

                    if (scrollView == null) {
                        scrollView = new ScrollView(sActivity);
                        scrollView.setClipToPadding(true);
                        scrollView.setFillViewport(true);
                        scrollView.setVerticalScrollBarEnabled(false);
                        // Consuming every touch keeps the user from scrolling; the visible window
                        // is positioned only by resizeScannerViewUI's scrollTo.
                        scrollView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        scrollView.addView(rlSurfaceContainer);
                        rlFullScreen.addView(scrollView);
                    }

                    if (surfaceView == null) {
                        surfaceView = new AutoFitTextureView(sActivity);
                        // Registering this listener makes onSurfaceTextureAvailable open the
                        // camera once the texture exists.
                        surfaceView.setSurfaceTextureListener(PartialView.this);
                        rlSurfaceContainer.addView(surfaceView);
                    }

                    // The spinner stays until getCallBack receives its first message and hides it.
                    if (pBar == null) {
                        pBar = new ProgressBar(sActivity);
                        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        pBar.setLayoutParams(pbParams);
                        pBar.setVisibility(View.VISIBLE);
                        rlFullScreen.addView(pBar);
                        rlFullScreen.bringChildToFront(pBar);
                    }

                    // In OM_LEGACY mode the flash, zoom and close buttons are built in code at 50
                    // dp; resizeScannerViewUI later shifts their margins into the visible window.
                    if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                        if (param_EnableFlash) {
                            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, sActivity.getResources().getDisplayMetrics());
                            flashButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams flashParams = new RelativeLayout.LayoutParams(margin, margin);
                            flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            flashParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonoff", "drawable", sActivity.getPackageName()));
                            flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            flashButton.setBackgroundColor(Color.TRANSPARENT);
                            if (flashButton != null) {
                                flashButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        toggleFlash();
                                    }
                                });
                            }
                            rlSurfaceContainer.addView(flashButton, flashParams);
                            rlSurfaceContainer.bringChildToFront(flashButton);
                        }

                        if (param_EnableZoom) {
                            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, sActivity.getResources().getDisplayMetrics());
                            zoomButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(margin, margin);
                            zoomParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                            zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            zoomButton.setBackgroundColor(Color.TRANSPARENT);
                            if (zoomButton != null) {
                                zoomButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        toggleZoom();
                                    }
                                });
                            }
                            rlSurfaceContainer.addView(zoomButton, zoomParams);
                            rlSurfaceContainer.bringChildToFront(zoomButton);
                        }

                        if (param_EnableClose || cameraConnector.scanInFullScreen) {
                            final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, sActivity.getResources().getDisplayMetrics());
                            closeButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(margin, margin);
                            closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            closeButton.setImageResource(sActivity.getResources().getIdentifier("close_scanner", "drawable", sActivity.getPackageName()));
                            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            closeButton.setBackgroundColor(Color.TRANSPARENT);
                            rlSurfaceContainer.addView(closeButton, closeParams);
                            rlSurfaceContainer.bringChildToFront(closeButton);
                        }
                    } else {
                        // Other modes inflate a layout chosen by scanInFullScreen, detaching any
                        // earlier overlay first because a view can have only one parent; the
                        // controls are looked up by tag and any that are absent stay null.
                        if (overlayView != null) {
                            if (overlayView.getParent() != null)
                                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                        }

                        overlayView = (RelativeLayout) sActivity.getLayoutInflater().inflate(cameraConnector.scanInFullScreen ? sActivity.getResources().getIdentifier("cmb_scanner_view", "layout", sActivity.getApplication().getPackageName()) : sActivity.getResources().getIdentifier("cmb_scanner_partial_view", "layout", sActivity.getApplication().getPackageName()), null);

                        rlSurfaceContainer.addView(overlayView);
                        rlSurfaceContainer.bringChildToFront(overlayView);

                        zoomButton = (ImageButton) overlayView.findViewWithTag("1110");
                        flashButton = (ImageButton) overlayView.findViewWithTag("1111");
                        closeButton = (ImageButton) overlayView.findViewWithTag("1112");
                        pbProgress = (ProgressBar) overlayView.findViewWithTag("1116");

                        if (zoomButton != null) {
                            if (!param_EnableZoom) {
                                zoomButton.setVisibility(View.GONE);
                            } else {
                                zoomButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        toggleZoom();
                                    }
                                });
                            }
                        }
                        if (flashButton != null) {
                            if (!param_EnableFlash) {
                                flashButton.setVisibility(View.GONE);
                            } else {
                                flashButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        toggleFlash();
                                    }
                                });
                            }
                        }
                        if (closeButton != null) {
                            // The close button stays visible when either param_EnableClose or
                            // full-screen scanning is on.
                            if (!param_EnableClose && !cameraConnector.scanInFullScreen)
                                closeButton.setVisibility(View.GONE);
                        }
                    }

                    // The soft trigger set by setSoftTrigger is moved from its current parent into
                    // the surface container as a 70 dp square at the top centre;
                    // resizeScannerViewUI then moves it towards the bottom of the visible window.
                    if (softButton != null) {
                        if (softButton.getParent() != null)
                            ((RelativeLayout) softButton.getParent()).removeView(softButton);

                        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, sActivity.getResources().getDisplayMetrics());
                        RelativeLayout.LayoutParams softParams = new RelativeLayout.LayoutParams(margin, margin);
                        softParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        softParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        rlSurfaceContainer.addView(softButton, softParams);
                        rlSurfaceContainer.bringChildToFront(softButton);
                    }
                    resizeScannerViewUI();
                    rlFullScreen.setVisibility(View.VISIBLE);

                } else {
                    resizeScannerViewUI();
                    pBar.setVisibility(View.VISIBLE);
                    rlSurfaceContainer.setVisibility(View.INVISIBLE);

                    // && binds tighter than ||: the preview is hidden when camera mode is 1 or 2
                    // without param_showPreviewAlways, or when xP, yP, widthP and heightP equal 0,
                    // 0, 1 and 1; with the field defaults the second clause is false.
                    if ((CameraConnector.param_cameraMode == 1 || CameraConnector.param_cameraMode == 2) && !CameraConnector.param_showPreviewAlways || (xP == 0 && yP == 0 && widthP == 1 && heightP == 1)) {
                        rlFullScreen.setVisibility(View.GONE);
                    } else {
                        rlFullScreen.setVisibility(View.VISIBLE);
                    }
                    initCamera(false);
                }
            }
        });
    }

    /**
     * Rebuilds the overlay on the UI thread the same way setOverlayMode does, but only once
     * surfaceView exists.
     */
    private void refreshOverlay() {
        if (sActivity != null) {
            // TimerTask serves here only as a Runnable for runOnUiThread; no timer is scheduled.
            sActivity.runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    if (surfaceView != null) {
                        if (MWOverlay.isAttached)
                            MWOverlay.removeOverlay();

                        if ((param_OverlayMode & OM_MW) > 0) {
                            if (state != State.STOPPED || !showOverlayOnScanningOnly)
                                MWOverlay.addOverlay(sActivity, surfaceView);

                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                                MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                            }
                        }

                        if ((param_OverlayMode & OM_IMAGE) > 0) {
                            if (overlayImage != null)
                                overlayImage.setVisibility(View.VISIBLE);
                        } else {
                            if (overlayImage != null)
                                overlayImage.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sizes the surface to cover the container while keeping the screen's aspect ratio, lets the
     * scroll view clip it to the container and centres the visible window; a later UI pass then
     * re-applies the ROI and overlays. Does nothing before the view is built.
     */
    private void resizeScannerViewUI() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rlFullScreen != null) {

                    sActivity.findViewById(android.R.id.content).getWidth();
                    sActivity.findViewById(android.R.id.content).getHeight();

                    Display display = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    int containerWidth = rlCameraContainer.getMeasuredWidth();
                    int containerHeight = rlCameraContainer.getMeasuredHeight();

                    int finalWidth = 0;
                    int finalHeight = 0;

                    // screenRatio is height over width; a 1080x1920 screen gives 1.778, so a
                    // 1080x600 container gets a 1080x1920 surface, while for a 1080x2000 container
                    // the computed height is too short, so the height 2000 is kept and the width
                    // becomes 1125.
                    double screenRatio = (float) size.y / size.x;

                    double tempWidth = containerWidth;

                    double tempHeight = tempWidth * screenRatio;

                    // Fill the container while keeping the screen aspect ratio
                    if (tempHeight >= containerHeight) {
                        finalHeight = (int) Math.round(tempHeight);
                        finalWidth = (int) Math.round(tempWidth);
                    } else {
                        tempHeight = containerHeight;

                        tempWidth = tempHeight / screenRatio;

                        finalHeight = (int) Math.round(tempHeight);
                        finalWidth = (int) Math.round(tempWidth);


                    }

                    // The scroll view and the outer layout match the container, so any part of the
                    // surface beyond it is clipped.
                    RelativeLayout.LayoutParams scrollLp = new RelativeLayout.LayoutParams(Math.round(containerWidth), Math.round(containerHeight));
                    scrollView.setLayoutParams(scrollLp);

                    rlFullScreen.setLayoutParams(scrollLp);

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(finalWidth), Math.round(finalHeight));
                    rlSurfaceContainer.setLayoutParams(lp);

                    surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(finalWidth), Math.round(finalHeight)));

                    if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                        if (param_EnableFlash && flashButton != null) {
                            RelativeLayout.LayoutParams flashParams = (RelativeLayout.LayoutParams) flashButton.getLayoutParams();
                            int flashMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
                            // Half the overflow is added to each margin so the buttons sit 6 dp
                            // inside the visible window rather than at the hidden edge of the
                            // surface.
                            flashParams.topMargin = (int) ((double) (finalHeight / 2f) - (double) containerHeight / 2) + flashMargin;
                            flashParams.rightMargin = (int) ((double) (finalWidth - containerWidth) / 2) + flashMargin;
                            flashButton.setLayoutParams(flashParams);
                        }

                        if (param_EnableZoom && zoomButton != null) {
                            RelativeLayout
                                    .LayoutParams zoomParams = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
                            int zoomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
                            zoomParams.topMargin = (int) ((double) finalHeight - (double) containerHeight) / 2 + zoomMargin;
                            zoomParams.leftMargin = (int) ((double) (finalWidth - containerWidth) / 2) + zoomMargin;
                            zoomButton.setLayoutParams(zoomParams);
                        }

                        if ((param_EnableClose || cameraConnector.scanInFullScreen) && closeButton != null) {
                            RelativeLayout.LayoutParams closeParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                            int closeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
                            // Places the close button at the bottom of the visible window: the
                            // hidden top overflow plus the container height, minus the button
                            // width and 6 dp.
                            closeParams.topMargin = (int) (((double) finalHeight - (double) containerHeight) / 2 + (double) containerHeight) - closeParams.width - closeMargin;
                            closeParams.rightMargin = (int) ((double) (finalWidth - containerWidth) / 2) + closeMargin;
                            closeButton.setLayoutParams(closeParams);
                        }
                    } else {
                        // The inflated overlay is sized to the container and centred, so it covers
                        // only the visible window.
                        if (overlayView != null) {
                            RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                            overlayParams.height = containerHeight;
                            overlayParams.width = containerWidth;
                            overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            overlayView.setLayoutParams(overlayParams);
                        }
                    }

                    if (softButton != null) {
                        RelativeLayout.LayoutParams softParams = (RelativeLayout.LayoutParams) softButton.getLayoutParams();
                        int softMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
                        int softH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, sActivity.getResources().getDisplayMetrics());
                        // Puts the soft trigger near the bottom of the visible window: top
                        // overflow + 6 dp + container height - 80 dp.
                        softParams.topMargin = (int) ((double) finalHeight - (double) containerHeight) / 2 + softMargin + containerHeight - softH;
                        softButton.setLayoutParams(softParams);
                    }
                    final int mWidth = finalWidth;
                    final int mHeight = finalHeight;

                    // The follow-up is posted with a 1 ms delay, so setAutoRect and scrollTo run
                    // in a later message after the layout params above have been set, not inside
                    // this one.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            sActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (rlFullScreen != null) {
                                        setAutoRect();
                                        // Scrolls by half the overflow to centre the container on
                                        // the surface; a 1920-high surface in a 600-high container
                                        // scrolls to y 660.
                                        scrollView.scrollTo((int) ((double) mWidth / 2.0F - (double) containerWidth / 2.0F), (int) ((double) mHeight / 2.0F - (double) containerHeight / 2.0F));

                                        // The image overlay is used only when the mode is exactly
                                        // OM_IMAGE; it is created once and stretched over the
                                        // whole surface.
                                        if (param_OverlayMode == OM_IMAGE) {
                                            if (overlayImage == null) {
                                                overlayImage = new ImageView(sActivity);
                                                overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                                overlayImage.setImageResource(sActivity.getResources().getIdentifier("overlay_mw", "drawable", sActivity.getPackageName()));
                                                rlSurfaceContainer.addView(overlayImage);
                                            }
                                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Math.round(mWidth), Math.round(mHeight));
                                            // mHeight / 2.0f - mHeight / 2 is 0.5 for odd heights
                                            // and 0 otherwise, which rounds to a top margin of 1
                                            // or 0.
                                            layoutParams.topMargin = Math.round(mHeight / 2.0f - mHeight / 2);
                                            layoutParams.width = Math.round(mWidth);
                                            layoutParams.height = Math.round(mHeight);
                                            layoutParams.topMargin = Math.round(mHeight / 2.0f - mHeight / 2);
                                            overlayImage.setLayoutParams(layoutParams);
                                            overlayImage.setVisibility(View.VISIBLE);
                                        } else if (overlayImage != null) {
                                            overlayImage.setVisibility(View.GONE);
                                        }

                                        // The MW overlay is detached and re-attached so it fits
                                        // the new surface size, and only while scanning unless
                                        // showOverlayOnScanningOnly is off.
                                        if (param_OverlayMode == OM_MW) {
                                            MWOverlay.removeOverlay();
                                            if (state != State.STOPPED || !showOverlayOnScanningOnly) {
                                                MWOverlay.addOverlay(sActivity, surfaceView);
                                                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                                                    MWOverlay.addViewFinderToView(sActivity, overlayView, cameraConnector.scanInFullScreen);
                                                }
                                                MWOverlay.setPaused(sActivity, false);

                                            }
                                        }

                                        rlFullScreen.requestLayout();
                                    }
                                }
                            });
                        }
                    }, 1);


                }
            }
        });
    }

    /**
     * Count of running decode threads, raised before each thread starts and lowered on each exit
     * path inside it.
     */
    private static final AtomicInteger activeThreads = new AtomicInteger();
    /**
     * Most recent frame and its size, written by decode, getFrame and scanImage and rendered by
     * getLastFrame; the D fields below keep the last frame that produced a result.
     */
    private static byte[] theLastFrame = null;
    public static int theLastFrameOrientation = 0;
    private static int theLastFrameWidth = 0;
    private static int theLastFrameHeight = 0;

    private static byte[] theLastDFrame = null;
    public static int theLastDFrameOrientation = 0;
    private static int theLastDFrameWidth = 0;
    private static int theLastDFrameHeight = 0;

    /**
     * Called once the TextureView's surface exists; hides the preview under the same rule as
     * startScannerView and opens the camera with initCamera(true).
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((CameraConnector.param_cameraMode == 1 || CameraConnector.param_cameraMode == 2) && !CameraConnector.param_showPreviewAlways || (xP == 0 && yP == 0 && widthP == 1 && heightP == 1)) {
                    rlFullScreen.setVisibility(View.GONE);
                }
                initCamera(true);
            }
        });
    }

    /**
     * Only Camera2SolvilioCameraManager is told about size changes; the CameraManager path
     * reapplies orientation in the layout listener and in initCamera(false).
     */
    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, int width, int height) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraConnector.solvilioCameraManager instanceof Camera2SolvilioCameraManager) {
                    ((Camera2SolvilioCameraManager) cameraConnector.solvilioCameraManager).updateSizeChange(sActivity, surfaceView);
                }
            }
        });
    }

    /**
     * Returning false tells the TextureView not to release the texture itself; it is released 200
     * ms later through a Handler on the calling thread's looper.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Handler mHandler = new Handler();
        final SurfaceTexture finalToDestroy = surfaceTexture;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (finalToDestroy != null) {
                    finalToDestroy.release();
                }
            }
        }, 200);
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Renders the stored raw frame through the camera manager; any exception from rendering yields
     * null.
     */
    public Bitmap getLastFrame() {
        if (theLastFrame != null) {
            try {
                return cameraConnector.solvilioCameraManager.renderCroppedGreyscaleBitmap(theLastFrame, theLastFrameWidth, theLastFrameHeight);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Falls back to getLastFrame only when no decoded frame is stored; a rendering failure returns
     * null.
     */
    public Bitmap getLastDecodedFrame() {
        if (theLastDFrame != null) {
            try {
                return cameraConnector.solvilioCameraManager.renderCroppedGreyscaleBitmap(theLastDFrame, theLastDFrameWidth, theLastDFrameHeight);
            } catch (Exception e) {
                return null;
            }
        }
        return getLastFrame();
    }

    /**
     * Runs on the handler's thread for each MSG_DECODE frame. A non-null frame is always recorded
     * as the last frame, but a decode thread starts only while state is not STOPPED and fewer than
     * param_maxThreads threads run; otherwise the frame is not decoded.
     */
    private static void decode(final byte[] data, final int width, final int height) {
        if (param_maxThreads > MAX_THREADS)
            param_maxThreads = MAX_THREADS;

        if (data != null) {
            theLastFrame = data;
            theLastFrameWidth = width;
            theLastFrameHeight = height;
            theLastFrameOrientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        }

        if (activeThreads.get() >= param_maxThreads || state == State.STOPPED)
            return;

        Thread decodeThread = new Thread(new Runnable() {
            public void run() {
                // Each thread scans its own copy of the frame, and that copy is what is kept as
                // the last decoded frame.
                byte[] frameCopy = data.clone();

                byte[] result = null;
                result = BarcodeScanner.MWBscanGrayscaleImage(frameCopy, width, height);

                // A stop or a success on another thread during the scan discards this result.
                if (state == State.STOPPED) {
                    activeThreads.decrementAndGet();
                    return;
                }

                ArrayList<BarcodeScanner.MWResult> mw_results = new ArrayList<>();
                if (result != null) {
                    // Results are parsed only for result type 2, which initDecoder sets.
                    if (BarcodeScanner.MWBgetResultType() == 2) {
                        BarcodeScanner.MWResults results = new BarcodeScanner.MWResults(result);
                        for (int i = 0; i < results.count; i++) {
                            mw_results.add(results.getResult(i));
                        }
                    }
                }

                if (mw_results.size() > 0) {
                    // Setting STOPPED here makes the other running threads drop their results and
                    // keeps new frames from starting threads.
                    state = State.STOPPED;
                    if (data != null) {
                        theLastDFrame = frameCopy;
                        theLastDFrameWidth = width;
                        theLastDFrameHeight = height;
                        theLastDFrameOrientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    }
                    // Each found code is passed to MWBsetDuplicate before the success message is
                    // sent.
                    for (BarcodeScanner.MWResult mwResult : mw_results) {
                        BarcodeScanner.MWBsetDuplicate(mwResult.bytes, mwResult.bytesLength);
                    }
                    // getTarget() is null when handler is null, and then nothing is sent; arg1
                    // holds the code type for a single result and -1 for several.
                    Message message = Message.obtain(handler, MSG_DECODE_SUCCESS, mw_results);
                    if (message != null && message.getTarget() != null) {
                        if (mw_results.size() == 1)
                            message.arg1 = mw_results.get(0).type;
                        else
                            message.arg1 = -1;
                        message.sendToTarget();
                    }
                } else if (handler != null) {
                    Message message = Message.obtain(handler, MSG_DECODE_FAILED);
                    if (message != null)
                        message.sendToTarget();
                }
                activeThreads.decrementAndGet();
            }
        });
        activeThreads.incrementAndGet();
        decodeThread.start();

    }

    /**
     * frameRefObtained is never reset in this class, so only the first message's frame is recorded
     * per instance; later frames are recorded by decode.
     */
    private void getFrame(Message msg, int scanningMode) {
        if (frameRefObtained)
            return;
        frameRefObtained = true;

        if (msg.obj != null) {
            theLastFrame = (byte[]) msg.obj;
            theLastFrameWidth = msg.arg1;
            theLastFrameHeight = msg.arg2;
            theLastFrameOrientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        }
    }

    /**
     * bind true (from onSurfaceTextureAvailable) opens the camera on surfaceView at 1920x1080 or
     * 1280x720; bind false (from startScannerView's reuse path) only reapplies display orientation
     * for CameraManager. Both then start the preview and request frames to the static handler.
     */
    private void initCamera(boolean bind) {
        if (bind) {
            try {
                if (param_EnableHiRes) {
                    SolvilioCameraManager.setDesiredPreviewSize(1920, 1080);
                } else {
                    SolvilioCameraManager.setDesiredPreviewSize(1280, 720);
                }

                cameraConnector.solvilioCameraManager.openDriver(sActivity, surfaceView, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                if (maxZoom == -1)
                    maxZoom = cameraConnector.solvilioCameraManager.getMaxZoom();
                // A maximum of 100 or less means the camera cannot zoom, so the zoom button is
                // hidden.
                if (maxZoom <= 100) {
                    if (zoomButton != null)
                        zoomButton.setVisibility(View.GONE);
                } else {
                    if (param_EnableZoom && (zoomButton != null))
                        zoomButton.setVisibility(View.VISIBLE);
                }
            } catch (IOException ioe) {
                // An open failure returns before the preview starts, leaving state unchanged.
                return;
            } catch (RuntimeException re) {
                return;
            }
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            cameraOrientation270 = false;
            android.hardware.Camera.getCameraInfo(SolvilioCameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, info);
            // The flag value given to MWBenableFlag depends on whether the camera is mounted at
            // 270 degrees.
            if (info.orientation == 270) {
                BarcodeScanner.MWBenableFlag(0, 24);
                cameraOrientation270 = true;
            } else {
                BarcodeScanner.MWBenableFlag(0, 16);
            }
        } else {
            if (cameraConnector.solvilioCameraManager instanceof CameraManager) {
                if (((CameraManager) cameraConnector.solvilioCameraManager).camera != null) {
                    ((CameraManager) cameraConnector.solvilioCameraManager).setCameraDisplayOrientation(SolvilioCameraManager.USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, ((CameraManager) cameraConnector.solvilioCameraManager).camera, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                }
            }
        }
        // The handler is reused across restarts until stopScanner clears it.
        if (handler == null)
            handler = new Handler(getCallBack());
        cameraConnector.solvilioCameraManager.startPreview();
        // state is set only after the preview starts, and from startingState rather than from the
        // state before the restart.
        state = startingState;
        cameraConnector.solvilioCameraManager.requestPreviewFrame(handler, MSG_DECODE);

        updateZoom(false);
    }

    /**
     * Teardown on the UI thread: decoding stops, zoom and flash are reset, and frame requests are
     * pointed at a new plain Handler that has no callback, so its messages reach neither
     * getCallBack nor decode.
     */
    private void stopScanner() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                state = State.STOPPED;
                zoomLevel = 0;
                // Switches the torch off only if flashOn is set, through turnFlash_ON_OFF's
                // toggle.
                turnFlash_ON_OFF(false);
                cameraConnector.solvilioCameraManager.requestPreviewFrame(new Handler(), MSG_DECODE);

                if (rlFullScreen != null) {
                    if (param_OverlayMode == OM_MW) {
                        MWOverlay.removeOverlay();
                    } else if (rlSurfaceContainer != null && param_OverlayMode == OM_IMAGE) {
                        rlSurfaceContainer.removeView(overlayImage);
                    }

                    // With zoomLevel reset above, this sets the camera zoom back to 100 before the
                    // preview stops.
                    updateZoom(true);
                    cameraConnector.solvilioCameraManager.stopPreview();

                    // Full-screen scanning discards the whole view tree; a partial view is only
                    // hidden and reused by the next startScannerView.
                    if (cameraConnector.scanInFullScreen)
                        resetScannerViews();
                    else
                        rlFullScreen.setVisibility(View.GONE);

                    // Cleared so the next initCamera creates a fresh handler with a new callback.
                    handler = null;

                    stopProgressBarUpdate();
                }
            }
        });
    }

    /**
     * Detaches and clears every view reference and sPartialView, so the next startScannerView
     * takes its first-build branch and creates the tree again.
     */
    public void resetScannerViews() {
        if (rlSurfaceContainer != null)
            rlSurfaceContainer.removeAllViews();
        if (scrollView != null)
            scrollView.removeView(rlSurfaceContainer);
        if (rlFullScreen != null)
            rlFullScreen.removeAllViews();

        overlayImage = null;
        flashButton = null;
        zoomButton = null;
        closeButton = null;
        overlayView = null;
        softButton = null;
        surfaceView = null;
        rlSurfaceContainer = null;
        scrollView = null;
        pBar = null;

        if (rlFullScreen != null && rlFullScreen.getParent() != null)
            ((ViewGroup) rlFullScreen.getParent()).removeView(rlFullScreen);

        rlFullScreen = null;
        sPartialView = null;
    }

    /**
     * Grayscale image with one byte per pixel, stored row by row, width * height bytes long.
     */
    private class ImageInfo {

        byte[] pixels = null;

        int width = 0;
        int height = 0;

        ImageInfo(int w, int h) {
            width = w;
            height = h;
            pixels = new byte[width * height];
        }
    }

    /**
     * Stored on the UI thread; the button is attached only during startScannerView's first build,
     * so it must be set before that runs in order to appear.
     */
    public void setSoftTrigger(final RelativeLayout rl) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                softButton = rl;
            }
        });
    }

    /**
     * A duration of 0 hides the bar; any other value restarts the countdown from that many
     * milliseconds. Without a progress bar found by tag in startScannerView, only a running
     * countdown is stopped.
     */
    public void resetProgressBar(int duration) {
        if (progressHandler != null) {
            stopProgressBarUpdate();
        }

        if (pbProgress == null) {
            return;
        }
        if (duration == 0) {
            pbProgress.setVisibility(View.GONE);
        } else {
            pbProgress.setVisibility(View.VISIBLE);
            progressBarCurrentDuration = 0;
            pbProgress.setMax(duration);
            startProgressBarUpdate();
        }

    }

    /**
     * The first tick runs at once on the calling thread and later ticks on the looper of the new
     * Handler, so the calling thread must have a Looper.
     */
    private void startProgressBarUpdate() {
        progressHandler = new Handler();
        mProgressUpdater.run();
    }

    /**
     * When no countdown is running progressHandler is null and the resulting exception is
     * swallowed, so callers such as stopScanner can call this at any time.
     */
    private void stopProgressBarUpdate() {
        try {
            progressHandler.removeCallbacks(mProgressUpdater);
            progressHandler = null;
        } catch (Exception ex) {

        }
    }

}
