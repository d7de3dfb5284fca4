/*
 * Presents the device camera as a byte-stream connection that is driven by text commands. Command
 * lines written in through writeImpl start with "||". handleCommand parses them, and it queues
 * each reply, every decoded result (read string, XML, SVG, image) and each image reply into one
 * ByteArrayOutputStream that readImpl drains. connectImpl checks camera permission, creates the
 * PartialView preview, registers the license and prepares the soft and volume-key triggers;
 * attachScanner then shows the preview, either full screen in a Dialog or inside a caller's
 * container. foundBarcode and foundImageBarcode filter decodes against per-group caps and re-read
 * rules and emit the selected outputs when a result is complete. Many settings are public static
 * fields shared with PartialView, so they outlive any one connector.
 */
package com.solvilio.dataman.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.dataman.sdk.exceptions.UnsupportedCameraModeException;
import com.solvilio.mobile.barcode.sdk.SolvilioCameraManagerFactory;
import com.lormebex.BarcodeScanner;
import com.lormebex.MWOverlay;
import com.lormebex.cameramanager.SolvilioCameraManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CameraConnector extends SystemConnectorBase {

    /**
     * Context of the most recently constructed connector. The constructor sets it and terminate
     * clears it; being static, it is one slot for all instances.
     */
    private static Context cmbMW_connectedCameraConnector;
    /**
     * License key and optional custom data read by registerCamera. Both are static, so a value set
     * through one connector applies to every connector; a null key makes registerCamera look in
     * the manifest and store what it finds here.
     */
    private static String cmbMW_regKey, cmbMW_regCustomData;
    /**
     * Set once attachScanner has built or started the preview; cleared by closeScanner and
     * disconnectImpl. While set, attachScanner only restarts decoding instead of building a new
     * preview.
     */
    private boolean isPreviewAttached = false;
    /**
     * True while the decoder runs. The volume-key listener uses it to choose between starting and
     * cancelling, and cancelScanner only reports a result when this flag or isPreviewAttached is
     * set.
     */
    private boolean isScanning = false;
    private static String TAG = "CameraConnector";
    private Context mContext;
    /**
     * Container that holds the preview; null selects full-screen mode. In that mode attachScanner
     * creates a RelativeLayout for the Dialog, and the Dialog's dismiss listener sets this back to
     * null. returnSVGResult also takes its measured size as the canvas for image scans.
     */
    private ViewGroup previewContainer;
    /**
     * Camera manager from the factory. It is used to close the driver, read the current preview
     * resolution and maximum zoom, and check cameraInitialized before the delayed resolution
     * lookup.
     */
    public SolvilioCameraManager solvilioCameraManager;
    /**
     * Reply text for GET DEVICE.TYPE when CommandBridge leaves that attribute to this class.
     */
    private static final String DEVICE_TYPE = "MX-Mobile";
    /**
     * Charset for decoding incoming command bytes and for encoding XML and SVG results, so
     * characters outside ASCII do not survive the round trip.
     */
    private final String encoding = "US-ASCII";

    /**
     * Preview and decoder view. connectImpl creates it lazily and disconnectImpl drops it on the
     * UI thread. Most UI steps check it for null because disconnect can clear it while posted work
     * is still queued.
     */
    private PartialView partialView = null;

    // Holding queue for object (straight bytes!) waiting to be pulled from the system port.
    private ByteArrayOutputStream readBuffer;
    /**
     * Full-screen Dialog used when no container was set. attachScanner creates it, closeScanner
     * dismisses it, and its dismiss listener sets it back to null.
     */
    private Dialog fullScreenScanner;

    // Message client/server.
    private Messenger mClientMessenger;
    /**
     * registerEventReceiver sends its registration through this messenger and sets
     * mClientMessenger as replyTo, so answers come back to the client side.
     */
    private Messenger mServiceMessenger;

    // Locks used for locking/blocking in multiple threads.
    private final Object connectLock, readLock;

    // Keep track of the connection/registration/service states.
    private boolean isBound = false, connected = false;
    private boolean didRegisterSDK = false;

    // Camera Settings
    public static int param_dmcc_header = 1; // 0 = OFF  1 = Include DMCC Header
    /**
     * Header style returnResult puts before each result. 0 writes the payload with no header, 2
     * adds a length field before the type, and any other value uses the short "||[type]" form.
     */
    public static int param_dmcc_response = 0; // 0 = Not Echoed   1 = DMCCv1 Response   2 = DMCCv2 Response
    /**
     * Scan timeout in milliseconds, 60 000 by default. A value of 0 or less never posts
     * timeoutRunnable, so a scan runs until it is stopped.
     */
    public static int param_timeout = 60 * 1000;
    public static int param_effortLevel = 2;
    public static int param_resultType = 1;
    /**
     * Written by loadPreviewOptions: it copies the preview bit when options are non-zero and is
     * set to false when options are 0.
     */
    static boolean param_showPreviewAlways = true;
    /**
     * Whether the light turns on when decoding starts. toggleDecoder and isInternalLightEnabled
     * read it, and SET LIGHT.INTERNAL-ENABLE stores into it while no preview is attached.
     */
    public static boolean param_startWithFlash = false;

    /**
     * Each flag selects one output. foundBarcode, foundImageBarcode and cancelScanner always emit
     * them in this order: XML result, XML statistics, read string, then image and SVG for each
     * graphical entry. By default only the read string is on.
     */
    public static boolean[] param_resultTypeArray = {true, false, false, false, false, false, false, false, false, false, false};
    // index0/index7 = read string   index1 = XML result   index2 = XML statistics
    // index3 = image                index4 = image graphics (SVG)

    public static int numberOfBeeps = 1;
    /**
     * numberOfBeeps tones are started per decode at this pitch (0 to 2); any other value starts no
     * tone.
     */
    public static int beepPitch = 1;
    /**
     * When set, a decode vibrates for 200 ms, except in trigger type 5; SET VIBRATION.GOOD toggles
     * it.
     */
    public static boolean vibrateOnDecode = true;
    public static int param_focusTime = 3000;
    public static boolean param_frontCamera = false;
    /**
     * Reported by GET LIGHT.INTERNAL-ENABLE while a preview is attached in camera modes 0 and 3.
     */
    public static boolean param_lightInternalEnable = false;
    /**
     * Filled in attachScanner's delayed step from the camera manager. x and y are swapped when the
     * display rotation is 0 or 180; with no reported size it falls back to 720x1280 or 1280x720.
     */
    public static Point cameraResolution = null;
    /**
     * Crop box from PartialView.getCameraFOV, read as {left, right, top, bottom}. Width is [1]-[0]
     * and height [3]-[2] in getMiddlePortionOfBitmap and returnSVGResult. It stays null until a
     * preview has started or an ROI command has run.
     */
    public static int[] cameraFOV = null;
    /**
     * When true, an absolute ROI is only accepted if left and right are multiples of 8 and top and
     * bottom multiples of 4. It is forced to false whenever percentages are used.
     */
    public static boolean useResolutionMultiples = false;
    /**
     * Selects whether DECODER.ROI-PERCENT takes percentages (true) or pixel edges inside the
     * camera FOV (false).
     */
    public static boolean usePercentageROI = true;
    public static Rect param_RECT_ROI = new Rect();
    /**
     * ROI in percent, starting as a copy of PartialView.RECT_FULL. returnSVGResult reads left and
     * top as the origin and right and bottom as width and height, not as far edges.
     */
    public static Rect param_RECT_ROI_p = new Rect(new Rect(PartialView.RECT_FULL.left, PartialView.RECT_FULL.top, PartialView.RECT_FULL.right, PartialView.RECT_FULL.bottom));
    /**
     * Switched by SET DECODER.TARGET-DECODING. When on, PartialView.setAutoRect applies the
     * centering window; when off, the decoder's target rect is cleared.
     */
    public static boolean param_targetDecodingEnabled = false;
    /**
     * Centering window in percent of the frame, given as centre (left, top) and size (width,
     * height). The default is a 10 x 10 box at the centre; SET DECODER.CENTERING-WINDOW accepts
     * centres 0 to 100 and sizes 1 to 100.
     */
    public static float param_targetDecodingLeftPosition = 50;
    public static float param_targetDecodingTopPosition = 50;
    public static float param_targetDecodingWidth = 10;
    public static float param_targetDecodingHeight = 10;
    /**
     * The centering window is drawn into the SVG output only when this flag and target decoding
     * are both on.
     */
    public static boolean param_displayTargetEnabled = false;
    /**
     * Trigger type 5 keeps the preview running after a complete result, re-arms the timeout and
     * skips vibration. Every other value closes the scanner once param_numberOfCodes codes are
     * found.
     */
    public static int param_triggerType = 2;
    /**
     * Camera mode from the constructor. Mode 1 forces the light on and hides the flash button,
     * connectImpl rejects mode 2, and mode 3 selects the front camera; LIGHT.INTERNAL-ENABLE only
     * acts in modes 0 and 3.
     */
    public static int param_cameraMode;
    /**
     * Settings for images attached to results: format 0 is a raw bitmap from BitmapGenerator, 1
     * JPEG, 2 PNG. The JPEG quality follows, and imageSize n scales each side by 2^-n; any other
     * format yields no bytes.
     */
    public static int param_imageFormat = 1;
    public static int param_jpegQuality = 50;
    public static int param_imageSize = 1;
    /**
     * Created on the first beep and reused; being static, it is shared by all connectors.
     */
    public static ToneGenerator toneG = null;
    /**
     * Number of codes that make one complete result. foundBarcode collects codes across frames
     * until this count is reached, and values above 1 turn on the per-group caps and re-read
     * filtering.
     */
    public static int param_numberOfCodes = 1;
    /**
     * With multi-code on, a cancel or timeout sends the codes collected so far instead of an empty
     * bad read.
     */
    public static boolean param_allowPartial = false;
    /**
     * Re-read window. A code is dropped when its text equals a code of the same group among the
     * last N collected entries; 0 turns the check off.
     */
    public static int param_allowReRead = 0;

    public static int param_allowReReadTimeout = 5;
    /**
     * Codes collected for the result in progress. It is static and emptied by
     * resetMulticodeTempParameters after each delivery or cancel.
     */
    private static ArrayList<ScanResult> scanResults;

    private static GraphicalResult graphicalResultTMP;
    /**
     * One image and SVG pair per accepted batch, emitted in insertion order when a result is
     * delivered.
     */
    private static ArrayList<GraphicalResult> graphicalResults;
    /**
     * Per-group caps within one multi-code result, for the groups returned by
     * foundSymbologyGroupByMWType: Data Matrix, QR/Maxi/Aztec, 1D/stacked/postal and DotCode.
     */
    public static int param_max_DM = 1;
    public static int param_max_QR_Maxi_Aztec = 1;
    public static int param_max_1D_Stacked_Postal = 1;
    public static int param_max_DotCode = 1;
    /**
     * Counters for the result in progress. barcodesFoundTMP totals accepted codes, and the others
     * count each group against its cap; resetMulticodeTempParameters zeroes them all together.
     */
    private static int barcodesFoundTMP = 0;
    private static int OneD_Stacked_Postal_Counter = 0;
    private static int DM_TMP_Counter = 0;
    private static int QR_Maxi_Aztec_TMP_Counter = 0;
    private static int DotCode_TMP_Counter = 0;

    /**
     * Button inside softTrigger. Its selected state mirrors whether decoding is on, and a click
     * inverts it through toggleDecoder.
     */
    private ImageButton btnSoftTrigger;

    // DMCC commands variables
    int expectedDataValue = -1;
    /**
     * Together with expectedDataValue and expectedDataCommandResponse, this is the state set by
     * IMAGE.LOAD and consumed by the next write that does not start with "||". writeImpl resets
     * all three after that write.
     */
    int expectedDataCommandID = -1;
    DmccResponseStatusCode expectedDataCommandResponse = DmccResponseStatusCode.NO_ERROR;

    /**
     * Running id stamped on results. It advances by the code count of each accepted batch, plus
     * one for a combined multi-code result or for a bad read.
     */
    private int resultId = 0;

    /**
     * Preview flags decoded from param_previewOptions by loadPreviewOptions on every connect.
     */
    boolean param_showPreview = true;
    boolean param_showZoom = true;
    boolean param_showFlash = true;
    boolean param_useHWTrigger = true;
    boolean param_useSWTrigger = true;
    boolean param_useHighRes = false;
    boolean param_useHighFramerate = false;
    boolean param_showClose = false;
    /**
     * Bit field from the constructor; loadPreviewOptions documents which bit does what, and 0
     * selects the defaults.
     */
    int param_previewOptions = 0;

    /**
     * Handler on the constructing thread's looper. timeoutRunnable is posted here for
     * param_timeout ms whenever decoding starts and removed when it stops.
     */
    final Handler timeoutHandler = new Handler();
    /**
     * On timeout with a soft trigger, only the decoder stops and the button is deselected, so the
     * preview stays up. Otherwise the scan is cancelled, which closes the preview and sends an
     * empty or partial result.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (param_useSWTrigger) {
                toggleDecoder(false);
                if (btnSoftTrigger != null) {
                    btnSoftTrigger.setSelected(false);
                }
            } else {
                cancelScanner();
            }
        }
    };

    /**
     * Static bridge that answers GET and SET first; handleCommand uses its own branches only when
     * the bridge returns "501". Every constructor creates a new one.
     */
    static CommandBridge commandBridge;

    /**
     * Registered on the first connect and removed in disconnectImpl; only the pause callback does
     * any work.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {

            // On pause, the scanner is closed, its views are reset and the camera driver is
            // released on the UI thread. disableScannerAttachment is cleared so a later trigger
            // can attach again; partialView itself is kept.
            if (partialView != null) {
                ((Activity) mContext).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                closeScanner();
                                if (partialView != null) {
                                    partialView.resetScannerViews();
                                }
                                solvilioCameraManager.closeDriver();
                                disableScannerAttachment = false;
                            }
                        });
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    };

    /**
     * Inflated once, looking up the btn_soft_trigger layout and btnTrigger id by name at run time,
     * so both must exist in the host app's resources.
     */
    RelativeLayout softTrigger = null;

    /**
     * Guard against attaching twice: attachScanner sets it and returns early while it is set. It
     * is cleared 400 ms after a result or cancel, on pause, on disconnect, and right after
     * LIVEIMG.MODE opens the preview.
     */
    boolean disableScannerAttachment = false;

    /**
     * Lock held by returnLastImage's worker thread while it stores the encoded bytes.
     */
    private final Object imageLockObj = new Object();

    /**
     * Set once enableHWTrigger has attached the key listener. It prevents a second attach and
     * tells disableHWTrigger that there is a listener to remove.
     */
    boolean hwTriggerListenerAdded = false;

    /**
     * Activity content view that receives the volume keys. The full-screen container gets the same
     * listener and focus while the Dialog is shown.
     */
    ViewGroup hwTriggerListenerView = null;

    View.OnKeyListener hwTriggerListener;

    long startR = System.currentTimeMillis();

    /**
     * Full-screen scanning mode flag.
     * <p>Enable/disable full-screen scanning.
     */
    boolean scanInFullScreen;

    /**
     * Performs an initial SDK registration call, gets the camera manager, styles the overlay,
     * creates the read buffer and locks, and stores the options and camera mode. It then creates a
     * new CommandBridge and defaults to full screen. The license from setRegistrationKey or the
     * manifest is applied later, in registerCamera during connect.
     */
    public CameraConnector(Context context, int cameraMode, int previewOptions) {
        super();
        if (!didRegisterSDK) {
            BarcodeScanner.MWBregisterSDK("", context.getApplicationContext());
            didRegisterSDK = true;
        }

        mContext = context;

        solvilioCameraManager = SolvilioCameraManagerFactory.getCameraManager(mContext);

        // MWOverlay settings are static. Legacy mode gets thin white viewport lines; any other
        // mode hides the viewport and blinking line and uses a fixed RGB colour with 3-pixel
        // lines.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            MWOverlay.viewportLineColor = Color.WHITE;
            MWOverlay.blinkingLineWidth = 1.0f;
            MWOverlay.viewportLineWidth = 1.0f;
            MWOverlay.viewportLineAlpha = 1.0f;
        } else {
            MWOverlay.viewportLineColor = Color.rgb(253, 236, 80);
            MWOverlay.isViewportVisible = false;
            MWOverlay.isBlinkingLineVisible = false;
            MWOverlay.viewportLineWidth = 3f;
            MWOverlay.blinkingLineAlpha = 0f;
        }

        // The buffer and its read position must exist before any reply is written; readBufferPos
        // indexes into readBuffer.
        readBuffer = new ByteArrayOutputStream();
        readBufferPos = 0;

        // readLock only carries wait and notify between writers and readImpl. connectLock is
        // notified by terminate.
        connectLock = new Object();
        readLock = new Object();

        this.param_previewOptions = previewOptions;
        CameraConnector.param_cameraMode = cameraMode;
        // This static camera-manager flag selects the front camera for mode 3 only.
        SolvilioCameraManager.USE_FRONT_CAMERA = CameraConnector.param_cameraMode == 3;

        commandBridge = new CommandBridge();

        // Full screen until setCameraContainer receives a non-null view.
        scanInFullScreen = true;
        cmbMW_connectedCameraConnector = mContext;
    }

    /**
     * Stored statically for all connectors. It must be set before connect for registerCamera to
     * use it instead of the manifest entry.
     */
    public void setRegistrationKey(String regKey) {
        cmbMW_regKey = regKey;
    }

    /**
     * When non-null, registerCamera uses the custom-data registration call. A result of -100 is
     * logged as success with a size warning.
     */
    public void setRegistrationCustomData(String regCustomData) {
        cmbMW_regCustomData = regCustomData;
    }

    /**
     * Resolves the license key, from setRegistrationKey or else the manifest meta-data, then
     * registers and logs a text for the returned code. Every failure is only logged, so
     * connectImpl continues either way.
     */
    private void registerCamera() {
        boolean errorFound = false;

        //check registration key
        if (cmbMW_regKey == null) {
            try {
                // getApplicationInfo throws NameNotFoundException for an unknown package; the
                // catch treats that the same as a missing key.
                ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null && ai.metaData.containsKey("MX_MOBILE_LICENSE")) {
                    cmbMW_regKey = ai.metaData.getString("MX_MOBILE_LICENSE");
                } else {
                    errorFound = true;
                }
            } catch (Exception e) {
                errorFound = true;
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
            }
        }

        if (!errorFound) {

            // The SDK version is saved in the default shared preferences under "cmbVer" before
            // registering.
            PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext())
                    .edit().putString("cmbVer", DataManSystem.getVersion()).apply();

            int result = 0;
            if (cmbMW_regCustomData == null) {
                result = BarcodeScanner.MWBregisterSDK(cmbMW_regKey, mContext.getApplicationContext());
            } else {
                result = BarcodeScanner.MWBregisterSDKCustom(cmbMW_regKey, cmbMW_regCustomData, mContext.getApplicationContext());
            }

            String regError = "";
            // The code only chooses a log message: for example -7 logs "Key Expired", and any
            // value not listed logs "Unknown Error".
            switch (result) {
                case 0:
                    regError = "OK";
                    break;
                case -100:
                    regError = "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
                    break;
                case -1:
                    regError = "Invalid Key";
                    break;
                case -2:
                    regError = "Invalid Checksum";
                    break;
                case -3:
                    regError = "Invalid Application";
                    break;
                case -4:
                    regError = "Invalid SDK Version";
                    break;
                case -5:
                    regError = "Invalid Key Version";
                    break;
                case -6:
                    regError = "Invalid Platform";
                    break;
                case -7:
                    regError = "Key Expired";
                    break;
                default:
                    regError = "Unknown Error";
                    break;
            }
            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + regError);
        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
        }
    }

    /**
     * Null selects full-screen mode and a view embeds the preview in it. Existing scanner views
     * are reset first, and the new container is handed to PartialView only when both exist.
     */
    public void setCameraContainer(final ViewGroup cameraContainer) {
        previewContainer = cameraContainer;
        scanInFullScreen = (previewContainer == null);
        if (partialView != null) {
            partialView.resetScannerViews();
        }
        if (partialView != null && previewContainer != null) {
            partialView.setPreviewContainer(previewContainer);
        }
    }

    /**
     * Interface defining constants used in communicating between the service and the client.
     * <p/>
     * Sending/receiving Messages are used for client-server communication. Each message can send/receive a bundle of data in order
     * to send/receive additional information with each message.
     */

    interface ServiceConstants {
        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_DATA = 102;
        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;

        String EXTRA_FULL_DISCONNECT = "full_disconnect";
        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        String EXTRA_ERROR_MESSAGE = "errorMessage";
        String EXTRA_DATA = "data";
    }

    /**
     * The bundle carries this app's package name, and replyTo is mClientMessenger so the service
     * can answer. A send failure is logged and not thrown.
     */
    private void registerEventReceiver() {
        Message msg = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
        msg.replyTo = mClientMessenger;
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, mContext.getApplicationContext().getPackageName());
        msg.setData(bundle);
        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * connected and the shared context are cleared before connectLock is notified, so a thread
     * woken from that lock already sees the connection as down.
     */
    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;
        cmbMW_connectedCameraConnector = null;
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    @Override
    protected int connectImpl(int flags) throws Exception {
        long start = System.currentTimeMillis();

        //check app-supplied permissions
        if (mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        } else {
            if (PermissionChecker.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        }

        if (param_cameraMode == 2)
            throw new UnsupportedCameraModeException("Active Aimer camera mode is not supported for Android platform");

        // Anything left from an earlier session is discarded, and the position is reset from the
        // -1 disconnect marker to 0.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        // mContext must be an Activity: it is cast here to reach the Application for lifecycle
        // callbacks, and elsewhere for runOnUiThread and findViewById.
        if (partialView == null) {
            partialView = new PartialView(mContext, previewContainer, commandBridge, this);
            ((Activity) mContext).getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }

        registerCamera();

        loadPreviewOptions();

        // The soft trigger is inflated once and reused across connects; its click inverts decoding
        // based on the button's selected state.
        if (param_useSWTrigger) {
            if (softTrigger == null) {
                softTrigger = (RelativeLayout) ((Activity) mContext).getLayoutInflater()
                        .inflate(mContext.getResources()
                                        .getIdentifier("btn_soft_trigger", "layout",
                                                ((Activity) mContext).getApplication().getPackageName()),
                                null);

                btnSoftTrigger = (ImageButton) softTrigger.findViewById(mContext.getResources()
                        .getIdentifier("btnTrigger", "id",
                                ((Activity) mContext).getApplication().getPackageName()));

                btnSoftTrigger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleDecoder(!btnSoftTrigger.isSelected());
                    }
                });
            }
            if (partialView != null) partialView.setSoftTrigger(softTrigger);
        }
        if (param_useHWTrigger) {
            enableHWTrigger();
        }

        // These PartialView switches are static; they follow the options decoded by
        // loadPreviewOptions.
        PartialView.param_EnableFlash = param_showFlash;
        PartialView.param_EnableZoom = param_showZoom;
        PartialView.param_EnableClose = param_showClose;

        //empty buffer
        synchronized (readBuffer) {
            readBuffer.reset();
        }
        return 0;
    }

    /**
     * Reads option bits from the least significant end after padding the binary string with nine
     * zeros, so missing high bits read as 0 and bits above bit 8 are ignored. Bit 0 set hides zoom
     * and bit 1 set hides flash. Bit 2 enables the volume-key trigger, bit 3 the soft trigger and
     * bit 4 the preview; bits 6, 7 and 8 select high resolution, high frame rate and the close
     * button.
     */
    private void loadPreviewOptions() {

        if (param_previewOptions != 0) {
            // Example: 12 is 1100 in binary. Reversed and padded, indexes 2 and 3 are '1', so both
            // triggers are on, zoom and flash stay visible and the preview flag is off.
            String res = "000000000" + Integer.toBinaryString(param_previewOptions);
            StringBuilder revNum = new StringBuilder(res).reverse();
            param_showZoom = (revNum.charAt(0) == '0');
            param_showFlash = (revNum.charAt(1) == '0');
            param_useHWTrigger = (revNum.charAt(2) == '1');
            param_useSWTrigger = (revNum.charAt(3) == '1');
            param_showPreview = (revNum.charAt(4) == '1');
            param_showPreviewAlways = param_showPreview;
            param_useHighRes = (revNum.charAt(6) == '1');
            param_useHighFramerate = (revNum.charAt(7) == '1');
            param_showClose = (revNum.charAt(8) == '1');
        } else {
            param_showPreview = true;
            param_showPreviewAlways = false;
            param_showZoom = true;
            param_showFlash = true;
            param_useHWTrigger = false;
            param_useSWTrigger = false;
            param_startWithFlash = false;
            param_useHighRes = false;
            param_useHighFramerate = false;
            param_showClose = false;
        }

        PartialView.param_EnableHiRes = param_useHighRes;
        // Mode 1 keeps the light on (see isInternalLightEnabled), so the flash button is hidden
        // whatever the bits say.
        if (param_cameraMode == 1) {
            param_showFlash = false;
        }
    }

    /**
     * Empties the buffer and wakes readers, then closes the preview and drops PartialView on the
     * UI thread. It removes the volume-key listener, turns the light off, cancels the timeout and
     * resets the flags. Last, readBufferPos becomes -1 so any blocked or later read returns -1.
     */
    @Override
    protected void disconnectImpl() throws Exception {

        //reset buffer
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }
        synchronized (readLock) {
            readLock.notify();
        }

        // This runs later on the UI thread, so partialView becomes null only after this method may
        // already have returned; the inner check covers it being cleared in between.
        if (partialView != null) {
            ((Activity) mContext).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            closeScanner();
                            if (partialView != null) {
                                partialView.resetScannerViews();
                            }
                            ((Activity) mContext).getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                            solvilioCameraManager.closeDriver();
                            partialView = null;
                        }
                    });
        }

        if (param_useHWTrigger) {
            disableHWTrigger();
        }

        toggleFlash(false);

        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }

        try {
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                btnSoftTrigger.setSelected(false);
                            }
                        });
            }
        } catch (Exception e) {
        }

        isScanning = false;
        isPreviewAttached = false;
        disableScannerAttachment = false;

        // -1 is the disconnect marker that readImpl checks; it stays until connectImpl sets the
        // position back to 0.
        synchronized (readBuffer) {
            readBufferPos = -1;
        }
        synchronized (readLock) {
            readLock.notify();
        }
    }

    /**
     * Light state at scan start: off in mode 2, on in mode 1, and otherwise whatever
     * param_startWithFlash holds.
     */
    private Boolean isInternalLightEnabled() {
        if (param_cameraMode == 2) {
            return false;
        } else {
            return (param_cameraMode == 1) ? true : param_startWithFlash;
        }
    }

    /**
     * Shows the preview and starts decoding. With stopped true or a soft trigger, the preview
     * opens with the decoder off; otherwise decoding starts at once and the timeout is armed. The
     * first call builds the preview, and while it is still attached later calls only restart the
     * decoder; while disableScannerAttachment is set, calls return at once.
     */
    private void attachScanner(boolean stopped) {

        if (disableScannerAttachment) {
            return;
        } else {
            disableScannerAttachment = true;
        }

        // PartialView.startingState is chosen here, before the preview is started below.
        // isScanning is only set in the branch that starts decoding.
        if (param_useSWTrigger || stopped) {
            PartialView.startingState = PartialView.State.STOPPED;
        } else {
            PartialView.startingState = PartialView.State.PREVIEW;
            isScanning = true;
            if (param_timeout > 0) timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
        }

        RelativeLayout.LayoutParams params = null;

        if (!isPreviewAttached) {

            // Full screen: a RelativeLayout filling a fullscreen Dialog becomes the container. The
            // scanner is started in the show listener, once the container is in a window.
            if (scanInFullScreen) {
                previewContainer = new RelativeLayout(mContext);
                params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                previewContainer.setLayoutParams(params);

                fullScreenScanner = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(fullScreenScanner.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                fullScreenScanner.addContentView(previewContainer, previewContainer.getLayoutParams());
                // A dismiss started by the user, for example with the back key, cancels the scan
                // and sends its result. When closeScanner dismissed the Dialog, it has already
                // cleared the flags, so the cancelScanner call here does nothing.
                fullScreenScanner.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        if (hwTriggerListenerView != null) {
                            previewContainer.setOnKeyListener(null);
                            previewContainer.setFocusableInTouchMode(false);
                        }

                        cancelScanner();
                        previewContainer = null;
                        fullScreenScanner = null;
                    }
                });

                // In order: the container goes to PartialView, the scanner starts, the orientation
                // listener is added, and the key listener moves onto the focused Dialog container;
                // the progress bar is only reset when decoding runs without a soft trigger.
                fullScreenScanner.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        if (partialView != null) {
                            partialView.setPreviewContainer(previewContainer);
                        }

                        if (partialView != null) {
                            partialView.startPartialScanner();
                        }
                        if (partialView != null) {
                            partialView.addOrientationListener(previewContainer);
                        }
                        if (hwTriggerListenerView != null) {
                            previewContainer.setOnKeyListener(hwTriggerListener);
                            previewContainer.setFocusableInTouchMode(true);
                            previewContainer.requestFocus();
                        }
                        if ((partialView != null) && !param_useSWTrigger) {
                            partialView.resetProgressBar(param_timeout);
                        }
                        ((Activity) mContext).runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Light and resolution are handled after 0 ms if the
                                        // camera is already initialized, otherwise after 100 ms.
                                        // cameraFOV must be set here before any image or SVG
                                        // output is built.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if ((partialView != null) && !param_useSWTrigger) {
                                                    toggleFlash(isInternalLightEnabled());
                                                }
                                                // With no reported size, it falls back to 720x1280
                                                // at rotation 0 or 180 and 1280x720 otherwise. A
                                                // reported size is swapped at those rotations, for
                                                // example 1920x1080 becomes 1080x1920.
                                                cameraResolution = solvilioCameraManager.getCurrentResolution();
                                                if (cameraResolution == null) {
                                                    cameraResolution = ((WindowManager)
                                                            PartialView.sActivity
                                                                    .getSystemService(Context.WINDOW_SERVICE))
                                                            .getDefaultDisplay().getRotation() % 2 == 0 ?
                                                            new Point(720, 1280) : new Point(1280, 720);
                                                } else {
                                                    if (((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() % 2 == 0) {
                                                        cameraResolution = new Point(cameraResolution.y, cameraResolution.x);
                                                    }
                                                }
                                                cameraFOV = PartialView.getCameraFOV();
                                            }
                                        }, solvilioCameraManager.cameraInitialized ? 0 : 100);
                                    }
                                });
                        // The close button cancels the scan, so it reports the same result as a
                        // timeout or trigger off.
                        if ((partialView != null) && (partialView.closeButton != null)) {
                            partialView.closeButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cancelScanner();
                                        }
                                    });
                        }
                    }
                });
                fullScreenScanner.getWindow().setAttributes(lp);
                fullScreenScanner.show();
            } else {
                // Embedded mode: the scanner starts at once in the container already set on
                // PartialView. null is passed for the orientation listener here, matching the null
                // removal in cancelScanner when not full screen.
                if (partialView != null) {
                    partialView.startPartialScanner();
                }
                if (partialView != null) {
                    partialView.addOrientationListener(null);
                }
                if ((partialView != null) && !param_useSWTrigger) partialView.resetProgressBar(param_timeout);

                ((Activity) mContext).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After the delay, light and resolution are only touched
                                        // if PartialView still exists, since disconnect may have
                                        // cleared it meanwhile.
                                        if (partialView != null) {
                                            if (!param_useSWTrigger)
                                                toggleFlash(isInternalLightEnabled());

                                            cameraResolution = solvilioCameraManager.getCurrentResolution();

                                            if (cameraResolution == null) {
                                                cameraResolution = ((WindowManager)
                                                        PartialView.sActivity
                                                                .getSystemService(Context.WINDOW_SERVICE))
                                                        .getDefaultDisplay().getRotation() % 2 == 0 ?
                                                        new Point(720, 1280) : new Point(1280, 720);
                                            } else {
                                                if (((WindowManager) PartialView.sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() % 2 == 0) {
                                                    cameraResolution = new Point(cameraResolution.y, cameraResolution.x);
                                                }
                                            }
                                            cameraFOV = PartialView.getCameraFOV();
                                        }

                                        if ((partialView != null) && (partialView.closeButton != null)) {
                                            partialView.closeButton.setOnClickListener(
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            cancelScanner();
                                                        }
                                                    });
                                        }
                                    }
                                }, solvilioCameraManager.cameraInitialized ? 0 : 100);
                            }
                        });
            }
        } else {
            // Preview still attached, for example after LIVEIMG.MODE opened it with decoding
            // stopped: only decoding is restarted.
            toggleDecoder(true);
        }
        // Set at once even in full-screen mode, where the scanner itself only starts in the show
        // listener.
        isPreviewAttached = true;
    }

    /**
     * Always posted to the UI thread with a 1 ms delay, so the change runs after work already
     * queued there. It is skipped if PartialView is gone by then.
     */
    private void toggleFlash(final boolean state) {
        ((Activity) mContext).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (partialView != null) {
                                    partialView.turnFlash_ON_OFF(state);
                                }
                            }
                        }, 1);
                    }
                });
    }

    /**
     * Starts or stops decoding. On start, the light follows param_startWithFlash and the timeout
     * and progress bar are re-armed; on stop, the light goes off, the progress bar is emptied and
     * triggersMissed grows.
     */
    private void toggleDecoder(final boolean state) {
        toggleFlash((state && param_startWithFlash));
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }

        if (state) {
            isScanning = true;
            if (param_timeout > 0) timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            if (partialView != null) partialView.resetProgressBar(param_timeout);
        } else {
            isScanning = false;
            // triggersMissed appears as triggers_missed in the XML statistics.
            triggersMissed++;
            if (partialView != null) partialView.resetProgressBar(0);
        }

        if (btnSoftTrigger != null) btnSoftTrigger.setSelected(state);
        if (partialView != null) partialView.turnDecoder_ON_OFF(state);
    }

    /**
     * Stops everything tied to one scan: flags, light, timeout, soft-trigger state, the
     * PartialView scanner and the full-screen Dialog. It sends no result; cancelScanner and
     * foundBarcode handle that.
     */
    private void closeScanner() {
        isScanning = false;
        isPreviewAttached = false;
        toggleFlash(false);
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
        }
        try {
            // The button state is changed on the UI thread through runOnUiThread.
            if (btnSoftTrigger != null) {
                ((Activity) mContext).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                btnSoftTrigger.setSelected(false);
                            }
                        });
            }
        } catch (Exception e) {
        }
        // The Dialog is dismissed only when PartialView exists. Its dismiss listener then calls
        // cancelScanner, which finds both flags cleared and returns.
        if (partialView != null) {
            PartialView.startingState = PartialView.State.STOPPED;
            partialView.closeScanner();
            if (fullScreenScanner != null) {
                fullScreenScanner.dismiss();
            }
        }
    }

    /**
     * Ends a scan early (timeout, trigger off, volume key, close button or Dialog dismiss) and
     * still answers. With multi-code partial results allowed and codes collected, those codes are
     * sent; otherwise it counts a bad read and sends an empty output for each selected type.
     * Nothing happens while neither the preview nor decoding is active.
     */
    private void cancelScanner() {

        if (isPreviewAttached || isScanning) {

            if (partialView != null) {
                partialView.removeOrientationListener(scanInFullScreen ? previewContainer : null);
            }
            closeScanner();

            // Example: four codes wanted, partial allowed, two found before the timeout. Both are
            // sent as one result, and resultId grows by one for the combined entry.
            if (param_numberOfCodes > 1 && param_allowPartial && scanResults != null && scanResults.size() > 0) {
                //send back partial data

                if (scanResults.size() > 1) {
                    resultId++;
                }
                if (param_resultTypeArray[1]) {
                    returnXMLResult(scanResults, resultId);
                }
                if (param_resultTypeArray[2]) {
                    returnXMLStatistics(resultId);
                }
                if (param_resultTypeArray[0] || param_resultTypeArray[7]) {

                    String tempRez = "";
                    for (int x = 0; x < scanResults.size(); x++) {
                        // Codes are joined with CRLF and none follows the last, so "A" and "B"
                        // give "A\r\nB".
                        tempRez += scanResults.get(x).getResult().text + ((x < scanResults.size() - 1) ? "\r\n" : "");
                    }

                    returnResult(DmccResponseStatusCode.READ_STRING, tempRez, null, resultId);
                }
                if (graphicalResults != null) {
                    if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                        for (GraphicalResult gr : graphicalResults) {
                            if (param_resultTypeArray[3]) {
                                returnResult(DmccResponseStatusCode.IMAGE,
                                        "", gr.getImageData(), gr.getID());
                            }

                            if (param_resultTypeArray[4]) {
                                try {
                                    returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS,
                                            gr.getImageGraphicsData(),
                                            gr.getImageGraphicsData().getBytes(encoding), gr.getID());
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } else {
                // A bad read advances resultId once so the empty result has its own id. The
                // attached image is the last preview frame, not a decoded one.
                badReads++;
                resultId++;
                //send back empty packet
                if (param_resultTypeArray[1]) {
                    returnXMLResult(null, resultId);
                }
                if (param_resultTypeArray[2]) {
                    returnXMLStatistics(resultId);
                }
                if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
                    returnResult(DmccResponseStatusCode.READ_STRING, "", null, resultId);
                }
                if (param_resultTypeArray[3]) {
                    returnResult(DmccResponseStatusCode.IMAGE,
                            "", returnLastImage(null, false), resultId);
                }
                if (param_resultTypeArray[4]) {
                    // With previewContainer null this is a bare svg element; otherwise it still
                    // carries the ROI and, when enabled, the target marks.
                    String tempRez = returnSVGResult(null, resultId, false);
                    try {
                        returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS,
                                tempRez, tempRez.getBytes(encoding), resultId);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Counters and lists are cleared whether or not partial data was sent, and attachment
            // is allowed again 400 ms later on the UI thread.
            resetMulticodeTempParameters();

            ((Activity) mContext).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    disableScannerAttachment = false;
                                }
                            }, 400);
                        }
                    });
        }
    }


    /**
     * Rotates by the given degrees, or by 180 fewer when the camera is mounted at 270, so 90
     * becomes -90 on such devices. The result is a new bitmap built through a Matrix with
     * filtering.
     */
    private Bitmap getRotatedBitmap(Bitmap image, float degrees) {

        float fixedDegrees = degrees;

        if (PartialView.cameraOrientation270) {
            fixedDegrees = degrees - 180;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(fixedDegrees);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

        return image;
    }

    /**
     * Crops to cameraFOV read as left [0], right [1], top [2], bottom [3]; for example {160, 1120,
     * 0, 720} keeps a 960x720 region starting at x 160. cameraFOV must be set and lie inside the
     * bitmap, or createBitmap throws.
     */
    private Bitmap getMiddlePortionOfBitmap(Bitmap image) {

        image = Bitmap.createBitmap(image, cameraFOV[0], cameraFOV[2], (cameraFOV[1] - cameraFOV[0]), (cameraFOV[3] - cameraFOV[2]));

        return image;
    }


    /**
     * Answers LIVEIMG.SEND on the UI thread. It takes PartialView's last preview frame, turns it
     * upright for the frame's recorded orientation, crops it to the FOV and writes it as a data
     * reply for commandId; with no frame, a 1x1 bitmap is sent unscaled.
     */
    private void returnLiveImage(final int commandId, final int imageSize, final int imageFormat, final int imageQuality) {

        ((Activity) mContext).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        Bitmap theLastFrame = null;
                        if (partialView != null)
                            theLastFrame = partialView.getLastFrame();

                        if (theLastFrame != null) {
                            // Orientation 1 needs no turn unless the camera is mounted at 270,
                            // where the 180 offset applies. 2 turns 270, 3 turns 180 and any other
                            // value turns 90.
                            switch (PartialView.theLastFrameOrientation) {
                                case 1:
                                    if (PartialView.cameraOrientation270) {
                                        theLastFrame = getRotatedBitmap(theLastFrame, 0);
                                    }
                                    theLastFrame = getMiddlePortionOfBitmap(theLastFrame);
                                    break;
                                case 2:
                                    theLastFrame = getRotatedBitmap(theLastFrame, 270);
                                    theLastFrame = getMiddlePortionOfBitmap(theLastFrame);
                                    break;
                                case 3:
                                    theLastFrame = getRotatedBitmap(theLastFrame, 180);
                                    theLastFrame = getMiddlePortionOfBitmap(theLastFrame);
                                    break;
                                default:
                                    theLastFrame = getRotatedBitmap(theLastFrame, 90);
                                    theLastFrame = getMiddlePortionOfBitmap(theLastFrame);
                                    break;
                            }
                            processLiveImageConfig(commandId, theLastFrame, imageFormat, imageQuality, imageSize);
                        } else {
                            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            processLiveImageConfig(commandId, bitmap, imageFormat, imageQuality, 0);
                        }
                    }
                });
    }

    /**
     * Downscales by 2^-imageSize, then encodes as raw bitmap (0), JPEG at the given quality (1) or
     * PNG (2), and writes header and bytes through completeCommandWithData. Any other format
     * writes nothing, so the command gets no reply.
     */
    private void processLiveImageConfig(int commandId, Bitmap bitmap, int imageFormat, int imageQuality, int imageSize) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // imageSize 2 keeps a quarter of each side, so 1280x960 becomes 320x240.
        if (imageSize > 0) {
            bitmap = downscaleImage(bitmap, imageSize);
        }
        switch (imageFormat) {
            case 0:
                byte[] imageBytes = BitmapGenerator.generateBitmap(bitmap, true);
                completeCommandWithData(commandId, DmccResponseStatusCode.NO_ERROR, imageBytes);
                // The encoded bitmap is recycled right after use, so it must not be touched
                // afterwards.
                bitmap.recycle();
                break;
            case 1:
                bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, outputStream);
                completeCommandWithData(commandId, DmccResponseStatusCode.NO_ERROR, outputStream.toByteArray());
                bitmap.recycle();
                break;
            case 2:
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                completeCommandWithData(commandId, DmccResponseStatusCode.NO_ERROR, outputStream.toByteArray());
                bitmap.recycle();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the image attached to a result: the last decoded frame when a result is given,
     * otherwise the last preview frame. Camera scans are rotated and cropped like live images,
     * image scans are used as is. A new thread does the work while the caller polls; the return is
     * null when param_imageFormat is outside 0 to 2.
     */
    private byte[] returnLastImage(final BarcodeScanner.MWResult result, final boolean imageScanning) {

        // A one-slot list hands the bytes back from the worker thread; the slot starts as null,
        // which the polling loop reads as not ready.
        final ArrayList<byte[]> imageHolder = new ArrayList<byte[]>();
        imageHolder.add(null);

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        Bitmap theLastFrame = null;
                        if (partialView != null) {
                            if (result != null) {
                                theLastFrame = partialView.getLastDecodedFrame();
                            } else {
                                theLastFrame = partialView.getLastFrame();
                            }
                        }

                        if (theLastFrame != null) {

                            if (!imageScanning) {
                                switch (PartialView.theLastFrameOrientation) {
                                    case 1:
                                        if (PartialView.cameraOrientation270) {
                                            theLastFrame = getRotatedBitmap(theLastFrame, 0);
                                        }
                                        theLastFrame = getMiddlePortionOfBitmap(theLastFrame);
                                        break;
                                    case 2:
                                        theLastFrame = getRotatedBitmap(theLastFrame, 270);
                                        theLastFrame = getMiddlePortionOfBitmap(theLastFrame);
                                        break;
                                    case 3:
                                        theLastFrame = getRotatedBitmap(theLastFrame, 180);
                                        theLastFrame = getMiddlePortionOfBitmap(theLastFrame);
                                        break;
                                    default:
                                        theLastFrame = getRotatedBitmap(theLastFrame, 90);
                                        theLastFrame = getMiddlePortionOfBitmap(theLastFrame);
                                        break;
                                }
                            }

                            synchronized (imageLockObj) {
                                imageHolder.set(0, processImageConfig(theLastFrame, param_imageFormat, param_jpegQuality, param_imageSize));
                            }
                        } else {
                            //send back an empty bitmap
                            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            synchronized (imageLockObj) {
                                imageHolder.set(0, processImageConfig(bitmap, param_imageFormat, param_jpegQuality, 0));
                            }
                        }
                    }
                }).start();

        // wait up to 5 seconds for the image, then fall back to an empty bitmap
        int waitedMs = 0;
        // Polls every 10 ms; after 500 sleeps waitedMs is exactly 5000 and a 1x1 bitmap is encoded
        // instead. An interrupt is only logged, and that step is not counted.
        while (imageHolder.get(0) == null) {
            try {
                Thread.sleep(10);
                waitedMs += 10;

                if (waitedMs == 5000) {
                    Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    imageHolder.set(0, processImageConfig(bitmap, param_imageFormat, param_jpegQuality, 0));
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return imageHolder.get(0);
    }

    /**
     * Scales both sides by 2^-imageSize and truncates, without filtering: imageSize 1 turns
     * 1001x750 into 500x375.
     */
    private Bitmap downscaleImage(Bitmap bitmap, int imageSize) {

        double imageScaleX = Math.pow(2.0, -imageSize);

        return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * imageScaleX), (int)(bitmap.getHeight() * imageScaleX), false) ;
    }

    /**
     * Same encoding as processLiveImageConfig, but the bytes are returned, with null for an
     * unknown format. Only the bitmap actually encoded is recycled, which is the scaled copy when
     * imageSize is above 0.
     */
    private byte[] processImageConfig(Bitmap bmp, int imageFormat, int imageQuality, int imageSize) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        if(imageSize > 0){
            bmp = downscaleImage(bmp, imageSize);
        }

        switch (imageFormat) {
            case 0:
                byte[] tempRez = BitmapGenerator.generateBitmap(bmp, true);
                bmp.recycle();

                return tempRez;
            case 1://jpeg
                bmp.compress(Bitmap.CompressFormat.JPEG, imageQuality, outputStream);
                bmp.recycle();

                return outputStream.toByteArray();
            case 2://png
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                bmp.recycle();

                return outputStream.toByteArray();
            default:
                return null;
        }
    }

    /**
     * Decoder callback for camera scans. It trims the batch so the running total never passes
     * param_numberOfCodes and filters each code in multi-code mode. It then beeps and vibrates,
     * records the accepted codes with optional image and SVG, and once the total reaches the
     * target emits every selected output and resets the counters. When nothing survives,
     * PartialView goes back to PREVIEW and scanning continues.
     */
    public void foundBarcode(ArrayList<BarcodeScanner.MWResult> result) {

        if (scanResults == null) {
            scanResults = new ArrayList<ScanResult>();
        }
        if (graphicalResults == null) {
            graphicalResults = new ArrayList<GraphicalResult>();
        }

        // Example: 3 codes wanted, 2 already found, a batch of 4: entries are removed from the end
        // until one remains.
        while ((barcodesFoundTMP + result.size()) > param_numberOfCodes) {
            result.remove(result.size() - 1);
        }

        if (param_numberOfCodes > 1) {
            //multiCode
            for (int x = result.size() - 1; x >= 0; x--) {
                // Data Matrix: dropped once its cap is reached; otherwise compared with earlier
                // reads of the same group.
                if (foundSymbologyGroupByMWType(result.get(x).type) == CommonData.SymbologyGroup.DATA_MATRIX) {
                    if (DM_TMP_Counter >= param_max_DM) {
                        result.remove(x);
                    } else {
                        boolean foundRereadConditions = false;
                        //ALLOW REREAD

                        if (param_allowReRead > 0) {
                            // Finds the newest earlier read of this group with equal text. It
                            // counts as a re-read when it lies within the last param_allowReRead
                            // entries: with window 2 and 5 entries, a match at index 3 gives 5-3=2
                            // and the code is dropped, while a match at index 2 gives 3 and it is
                            // kept.
                            for (int y = scanResults.size() - 1; y >= 0; y--) {
                                if (scanResults.get(y).getSymbologyGroup() == CommonData.SymbologyGroup.DATA_MATRIX) {
                                    if ((scanResults.get(y).getResult().text).equals(result.get(x).text)) {
                                        //found a similar previous reading
                                        if (scanResults.size() - y <= param_allowReRead) {
                                            foundRereadConditions = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // Only a kept code counts against its group cap.
                        if (foundRereadConditions) {
                            result.remove(x);
                        } else {
                            DM_TMP_Counter++;
                        }
                    }
                } else if (foundSymbologyGroupByMWType(result.get(x).type) == CommonData.SymbologyGroup.DOT_CODE) {
                    // DotCode follows the same cap and re-read rules with its own counter.
                    if (DotCode_TMP_Counter >= param_max_DotCode) {
                        result.remove(x);
                    } else {
                        boolean foundRereadConditions = false;
                        //ALLOW REREAD

                        if (param_allowReRead > 0) {
                            for (int y = scanResults.size() - 1; y >= 0; y--) {
                                if (scanResults.get(y).getSymbologyGroup() == CommonData.SymbologyGroup.DOT_CODE) {
                                    if ((scanResults.get(y).getResult().text).equals(result.get(x).text)) {
                                        //found a similar previous reading
                                        if (scanResults.size() - y <= param_allowReRead) {
                                            foundRereadConditions = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (foundRereadConditions) {
                            result.remove(x);
                        } else {
                            DotCode_TMP_Counter++;
                        }
                    }
                } else if (foundSymbologyGroupByMWType(result.get(x).type) == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                    // QR, MaxiCode and Aztec share one cap and one counter under the same rules.
                    if (QR_Maxi_Aztec_TMP_Counter >= param_max_QR_Maxi_Aztec) {
                        result.remove(x);
                    } else {
                        boolean foundRereadConditions = false;
                        //ALLOW REREAD

                        if (param_allowReRead > 0) {
                            for (int y = scanResults.size() - 1; y >= 0; y--) {
                                if (scanResults.get(y).getSymbologyGroup() == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                                    if ((scanResults.get(y).getResult().text).equals(result.get(x).text)) {
                                        //found a similar previous reading
                                        if (scanResults.size() - y <= param_allowReRead) {
                                            foundRereadConditions = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (foundRereadConditions) {
                            result.remove(x);
                        } else {
                            QR_Maxi_Aztec_TMP_Counter++;
                        }
                    }
                } else {
                    // Every type outside the three groups above falls into 1D/stacked/postal, with
                    // its own cap.
                    if (OneD_Stacked_Postal_Counter >= param_max_1D_Stacked_Postal) {
                        result.remove(x);
                    } else {
                        boolean foundRereadConditions = false;
                        //ALLOW REREAD

                        if (param_allowReRead > 0) {
                            for (int y = scanResults.size() - 1; y >= 0; y--) {
                                if (scanResults.get(y).getSymbologyGroup() == CommonData.SymbologyGroup.ONED_STACKED_POSTAL) {
                                    if ((scanResults.get(y).getResult().text).equals(result.get(x).text)) {
                                        //found a similar previous reading
                                        if (scanResults.size() - y <= param_allowReRead) {
                                            foundRereadConditions = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (foundRereadConditions) {
                            result.remove(x);
                        } else {
                            OneD_Stacked_Postal_Counter++;
                        }
                    }
                }


            }
        }

        // Everything was filtered out: go back to preview state for the next frame, with no beep,
        // vibration or count.
        if (result.size() == 0) {
            PartialView.state = PartialView.State.PREVIEW;
            return;
        }

        //order by order index ASC
        if (result.size() > 1) {
            Collections.sort(result, new ResultOrderComparator());
        }


        //notify multiple points UI
        PointF[] locations = new PointF[(result.size() * 4)];
        // Four corner points per code, packed into one array: code x fills indexes 4x to 4x+3.
        for (int x = 0; x < result.size(); x++) {
            locations[x * 4 + 0] = result.get(x).locationPoints.p1;
            locations[x * 4 + 1] = result.get(x).locationPoints.p2;
            locations[x * 4 + 2] = result.get(x).locationPoints.p3;
            locations[x * 4 + 3] = result.get(x).locationPoints.p4;
        }


        // Corners are drawn only in the MW overlay mode and once the camera reports a resolution;
        // the image size comes from the first result.
        if ((result.size() > 0) && (solvilioCameraManager.getCurrentResolution() != null) && PartialView.param_OverlayMode == PartialView.OM_MW)
            MWOverlay.showLocations(locations, result.get(0).imageWidth, result.get(0).imageHeight);


        try {

            // The tone generator is created once. Any failure creating or playing it is swallowed,
            // so audio errors never stop a decode from being reported.
            if (toneG == null) {
                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            // The tones are started in a loop without waiting between calls; a pitch outside 0 to
            // 2 starts none.
            for (int x = 0; x < numberOfBeeps; x++) {
                switch (beepPitch) {
                    case 0:
                        toneG.startTone(94, 90);
                        break;
                    case 1:
                        toneG.startTone(15, 90);
                        break;
                    case 2:
                        toneG.startTone(57, 90);
                        break;
                }
            }
        } catch (Exception e) {
        }


        // Trigger type 5 does not vibrate, since it keeps scanning after each result.
        if (vibrateOnDecode && param_triggerType != 5) {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            if (v != null) {
                v.vibrate(200);
            }
        }

        // The total is raised before the completion check. The check uses == because the trim
        // above keeps the total from passing the target.
        barcodesFoundTMP += result.size();

        if (barcodesFoundTMP == param_numberOfCodes) {

            // Normal triggers close the scanner via a 1 ms post after this callback. Trigger type
            // 5 keeps the preview and re-arms the timeout and progress bar instead.
            if (param_triggerType != 5) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeScanner();
                    }
                }, 1);
            } else {
                try {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                } catch (Exception e) {
                }

                if (param_timeout > 0) {
                    timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
                }
                if (partialView != null) {
                    partialView.resetProgressBar(param_timeout);
                }
            }
        }


        // One good read per accepted batch, however many codes it holds. resultId then grows by
        // the batch size, and every code in the batch gets the new value: from 4, two codes both
        // get 6.
        goodReads++;
        resultId += result.size();

        //populate scanned items list
        for (int x = 0; x < result.size(); x++) {
            ScanResult rez = new ScanResult(resultId, result.get(x));
            rez.setSymbologyGroup(foundSymbologyGroupByMWType(result.get(x).type));
            scanResults.add(rez);
        }

        // One graphical entry per batch: the frame that decoded the batch and an SVG of its
        // outlines, under the batch id.
        if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
            //get all the images and svg data
            graphicalResultTMP = new GraphicalResult();
            graphicalResultTMP.setID(resultId);
            graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(result.get(result.size() - 1), false) : null);
            graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(result, resultId, false) : "");
            graphicalResults.add(graphicalResultTMP);
        }


        // Complete result: every selected output is sent, and the counters and lists are reset
        // afterwards.
        if (barcodesFoundTMP == param_numberOfCodes) {
            //we have a complete foundBarcode
            if (partialView != null) {
                partialView.removeOrientationListener(scanInFullScreen ? previewContainer : null);
            }

            // Only a result of more than one code gets this extra id, which returnXMLResult and
            // returnResult use for the combined entry.
            if (scanResults.size() > 1) {
                resultId++;
            }

            if (param_resultTypeArray[1]) {

                returnXMLResult(scanResults, resultId);
            }
            if (param_resultTypeArray[2]) {
                returnXMLStatistics(resultId);
            }
            if (param_resultTypeArray[0] || param_resultTypeArray[7]) {

                String tempRez = "";
                for (int x = 0; x < scanResults.size(); x++) {
                    tempRez += scanResults.get(x).getResult().text + ((x < scanResults.size() - 1) ? "\r\n" : "");
                }

                returnResult(DmccResponseStatusCode.READ_STRING, tempRez, null, resultId);
            }
            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                for (GraphicalResult gr : graphicalResults) {
                    if (param_resultTypeArray[3]) {
                        returnResult(DmccResponseStatusCode.IMAGE,
                                "", gr.getImageData(), gr.getID());
                    }

                    if (param_resultTypeArray[4]) {
                        try {
                            returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS,
                                    gr.getImageGraphicsData(),
                                    gr.getImageGraphicsData().getBytes(encoding), gr.getID());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            resetMulticodeTempParameters();
            // In trigger type 5, PartialView goes straight back to PREVIEW to keep decoding.
            if (param_triggerType == 5) {
                PartialView.state = PartialView.State.PREVIEW;
            }

            ((Activity) mContext).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    disableScannerAttachment = false;
                                }
                            }, 400);
                        }
                    });
        } else {
            // Still short of the target: keep previewing for more codes.
            PartialView.state = PartialView.State.PREVIEW;
        }
    }

    /**
     * Maps a decoder type number to the group used for caps and re-read checks. 1 is Data Matrix;
     * 13, 14, 28 and 29 form the QR/Maxi/Aztec group; 19 is DotCode; any other value falls into
     * 1D/stacked/postal.
     */
    private CommonData.SymbologyGroup foundSymbologyGroupByMWType(int type) {

        switch (type) {
            case 1:
                return CommonData.SymbologyGroup.DATA_MATRIX;
            case 13:
            case 14:
            case 28:
            case 29:
                return CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE;
            case 19:
                return CommonData.SymbologyGroup.DOT_CODE;
            default:
                return CommonData.SymbologyGroup.ONED_STACKED_POSTAL;
        }
    }

    /**
     * Starts a new result: it zeroes the total and the group counters and empties both lists,
     * creating them if they are null.
     */
    private void resetMulticodeTempParameters() {
        barcodesFoundTMP = 0;
        OneD_Stacked_Postal_Counter = 0;
        DM_TMP_Counter = 0;
        QR_Maxi_Aztec_TMP_Counter = 0;
        DotCode_TMP_Counter = 0;

        if (scanResults == null)
            scanResults = new ArrayList<ScanResult>();
        else
            scanResults.clear();

        if (graphicalResults == null)
            graphicalResults = new ArrayList<GraphicalResult>();
        else
            graphicalResults.clear();
    }

    /**
     * Decoder callback for a loaded image, where one call is a complete answer. It starts from
     * empty state, trims to param_numberOfCodes and applies caps and re-read rules within this
     * batch. It always emits the selected outputs: as a good read when enough codes survive, or
     * any code with partial allowed, and as a bad read otherwise.
     */
    public void foundImageBarcode(ArrayList<BarcodeScanner.MWResult> result) {

        resetMulticodeTempParameters();

        // Example: 2 codes wanted and 5 found: the last three are dropped before any filtering.
        while (result.size() > param_numberOfCodes) {
            result.remove(result.size() - 1);
        }

        //multiCode
        if (param_numberOfCodes > 1) {

            // Counts every code by group first; the pass below removes codes while a group is over
            // its cap, lowering the count as it goes.
            for (BarcodeScanner.MWResult res : result) {
                if (foundSymbologyGroupByMWType(res.type) == CommonData.SymbologyGroup.DATA_MATRIX) {
                    DM_TMP_Counter++;
                } else if (foundSymbologyGroupByMWType(res.type) == CommonData.SymbologyGroup.DOT_CODE) {
                    DotCode_TMP_Counter++;
                } else if (foundSymbologyGroupByMWType(res.type) == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                    QR_Maxi_Aztec_TMP_Counter++;
                } else {
                    OneD_Stacked_Postal_Counter++;
                }
            }

            // Runs from the end down to index 1, so the first code is never removed; the re-read
            // window is measured in positions within this batch.
            for (int x = result.size() - 1; x > 0; x--) {
                if (foundSymbologyGroupByMWType(result.get(x).type) == CommonData.SymbologyGroup.DATA_MATRIX) {
                    boolean foundRereadConditions = false;

                    // Over the cap: this later code is removed and the counter lowered. Example:
                    // cap 1 with Data Matrix codes at 0 and 3: index 3 sees 2 > 1 and is removed,
                    // leaving the count at 1.
                    if (DM_TMP_Counter > param_max_DM) {
                        foundRereadConditions = true;
                    } else {

                        if (param_allowReRead > 0) {

                            // Looks back for the nearest earlier code of this group with equal
                            // text. Within param_allowReRead positions it is a re-read: window 1
                            // and equal texts at 2 and 3 give 3-2=1, so index 3 is removed.
                            for (int y = x - 1; y >= 0; y--) {
                                if (foundSymbologyGroupByMWType(result.get(y).type) == CommonData.SymbologyGroup.DATA_MATRIX) {
                                    if ((result.get(y).text).equals(result.get(x).text)) {
                                        //found a similar previous reading

                                        if ((x - y <= param_allowReRead)) {
                                            foundRereadConditions = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                    }

                    if (foundRereadConditions) {
                        DM_TMP_Counter--;
                        result.remove(x);
                    }
                } else if (foundSymbologyGroupByMWType(result.get(x).type) == CommonData.SymbologyGroup.DOT_CODE) {
                    // DotCode uses the same cap and re-read test with its own counter.
                    boolean foundRereadConditions = false;

                    if (DotCode_TMP_Counter > param_max_DotCode) {
                        foundRereadConditions = true;
                    } else {

                        if (param_allowReRead > 0) {

                            for (int y = x - 1; y >= 0; y--) {
                                if (foundSymbologyGroupByMWType(result.get(y).type) == CommonData.SymbologyGroup.DOT_CODE) {
                                    if ((result.get(y).text).equals(result.get(x).text)) {
                                        //found a similar previous reading

                                        if ((x - y <= param_allowReRead)) {
                                            foundRereadConditions = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                    }

                    if (foundRereadConditions) {
                        DotCode_TMP_Counter--;
                        result.remove(x);
                    }
                } else if (foundSymbologyGroupByMWType(result.get(x).type) == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                    // QR, MaxiCode and Aztec share one counter under the same rules.
                    boolean foundRereadConditions = false;
                    if (QR_Maxi_Aztec_TMP_Counter > param_max_QR_Maxi_Aztec) {
                        foundRereadConditions = true;
                    } else {
                        if (param_allowReRead > 0) {
                            for (int y = x - 1; y >= 0; y--) {
                                if (foundSymbologyGroupByMWType(result.get(y).type) == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                                    if ((result.get(y).text).equals(result.get(x).text)) {
                                        //found a similar previous reading

                                        if ((x - y <= param_allowReRead)) {
                                            foundRereadConditions = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                    }

                    if (foundRereadConditions) {
                        QR_Maxi_Aztec_TMP_Counter--;
                        result.remove(x);
                    }

                } else {
                    // All other types are checked against the 1D/stacked/postal cap.
                    boolean foundRereadConditions = false;
                    if (OneD_Stacked_Postal_Counter > param_max_1D_Stacked_Postal) {
                        foundRereadConditions = true;
                    } else {

                        if (param_allowReRead > 0) {

                            for (int y = x - 1; y >= 0; y--) {
                                if (foundSymbologyGroupByMWType(result.get(y).type) == CommonData.SymbologyGroup.ONED_STACKED_POSTAL) {
                                    if ((result.get(y).text).equals(result.get(x).text)) {
                                        //found a similar previous reading

                                        if ((x - y <= param_allowReRead)) {
                                            foundRereadConditions = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                    }

                    if (foundRereadConditions) {
                        OneD_Stacked_Postal_Counter--;
                        result.remove(x);
                    }

                }

            }
        }

        // Good read when at least one code survived and either all wanted codes were found or
        // partial results are allowed. With 3 wanted, 2 found and partial off, it is a bad read.
        if (result.size() > 0 && (result.size() == param_numberOfCodes || param_allowPartial)) {
            goodReads++;
            // All codes of the batch share the id reached after adding their count.
            resultId += result.size();

            //populate scanned items list
            for (int x = 0; x < result.size(); x++) {
                ScanResult rez = new ScanResult(resultId, result.get(x));
                scanResults.add(rez);
            }

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                //get all the images and svg data
                graphicalResultTMP = new GraphicalResult();
                graphicalResultTMP.setID(resultId);
                // Image scans skip rotation and cropping; the image is the last decoded frame.
                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(result.get(0), true) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(result, resultId, true) : "");
                graphicalResults.add(graphicalResultTMP);
            }

            // The extra id for a multi-code result is added after codes and graphics were stamped,
            // so the outer XML result gets the next id.
            if (scanResults.size() > 1) {
                resultId++;
            }

        } else {
            // Bad read: one more id, plus the last preview frame as image and an SVG without
            // outlines.
            badReads++;
            resultId++;

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                //get all the images and svg data
                graphicalResultTMP = new GraphicalResult();
                graphicalResultTMP.setID(resultId);
                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(null, true) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(null, resultId, true) : "");
                graphicalResults.add(graphicalResultTMP);
            }
        }

        // Outputs are sent on both paths. After a bad read scanResults is empty, so the XML says
        // BAD READ and the read string is empty.
        if (param_resultTypeArray[1]) {
            returnXMLResult(scanResults, resultId);
        }
        if (param_resultTypeArray[2]) {

            returnXMLStatistics(resultId);
        }
        if (param_resultTypeArray[0] || param_resultTypeArray[7]) {

            String tempRez = "";
            for (int x = 0; x < scanResults.size(); x++) {
                tempRez += scanResults.get(x).getResult().text + ((x < scanResults.size() - 1) ? "\r\n" : "");
            }

            returnResult(DmccResponseStatusCode.READ_STRING, tempRez, null, resultId);
        }
        if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
            for (GraphicalResult gr : graphicalResults) {
                if (param_resultTypeArray[3]) {
                    returnResult(DmccResponseStatusCode.IMAGE,
                            "", gr.getImageData(), gr.getID());
                }

                if (param_resultTypeArray[4]) {
                    try {
                        returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS,
                                gr.getImageGraphicsData(),
                                gr.getImageGraphicsData().getBytes(encoding), gr.getID());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // State is cleared here as well as at the start, so the next camera scan does not see
        // these codes.
        resetMulticodeTempParameters();
    }

    //convert result to XML
    private void returnXMLResult(ArrayList<ScanResult> res, int id) {

        // Builds the XML result by appending opening and closing tags with XMLaddKeyAndValue and
        // XMLcloseKey, then sends it as XML_RESULT.
        String tempResult = "";
        tempResult = XMLaddKeyAndValue(tempResult, "?xml version=\"1.0\"?", "\r\n");
        // With more than one code, the outer element gets image_id -1 and one nested result per
        // code follows; with one code or none, image_id equals id.
        tempResult = XMLaddKeyAndValue(tempResult,
                "result id=\"" + id + "\" image_id=\"" +
                        ((res != null && res.size() > 1) ? -1 : id) + "\" version=\"1\"", "\r\n");


        if (res != null && res.size() > 1) {
            for (int x = 0; x < res.size(); x++) {
                // Nested ids count down from the outer id: with id 7 and three codes they are 6, 5
                // and 4. image_id keeps each code's own stored id.
                tempResult = XMLaddKeyAndValue(tempResult,
                        "result id=\"" + (id - x - 1) + "\" image_id=\"" + res.get(x).getID() + "\"", "\r\n");
                tempResult = XMLaddKeyAndValue(tempResult, "general", "\r\n");
                tempResult = XMLaddKeyAndValue(tempResult, "status", "GOOD READ");
                tempResult = XMLcloseKey(tempResult, "status");
                // The code's raw bytes go out Base64 encoded, so binary content survives the ASCII
                // result; Base64.DEFAULT also inserts line breaks into long output.
                tempResult = XMLaddKeyAndValue(tempResult, "full_string encoding=\"base64\"",
                        Base64.encodeToString(res.get(x).getResult().bytes, Base64.DEFAULT));
                tempResult = XMLcloseKey(tempResult, "full_string");
                tempResult = XMLaddKeyAndValue(tempResult, "isGS1", (res.get(x).getResult().isGS1 ? "1" : "0"));
                tempResult = XMLcloseKey(tempResult, "isGS1");
                tempResult = XMLaddKeyAndValue(tempResult, "symbology",
                        symbologyTypeToStringName(res.get(x).getResult().type));
                tempResult = XMLcloseKey(tempResult, "symbology");
                // decode_time is always written as 0.
                tempResult = XMLaddKeyAndValue(tempResult, "decode_time", "0");
                tempResult = XMLcloseKey(tempResult, "decode_time");
                tempResult = XMLcloseKey(tempResult, "general");
                tempResult = XMLcloseKey(tempResult, "result");
            }
        }


        //main result
        tempResult = XMLaddKeyAndValue(tempResult, "general", "\r\n");
        // The main general block covers all codes together: GOOD READ when any code is present,
        // BAD READ for a null or empty list.
        tempResult = XMLaddKeyAndValue(tempResult, "status",
                ((res != null && res.size() > 0) ? "GOOD READ" : "BAD READ"));
        tempResult = XMLcloseKey(tempResult, "status");

        if (res != null && res.size() > 0) {
            // Joins every code's raw bytes with CRLF between them, then Base64 encodes the whole.
            // An IOException falls back to an empty full_string.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                for (int x = 0; x < res.size(); x++) {
                    outputStream.write(res.get(x).getResult().bytes);
                    if (x < res.size() - 1)
                        outputStream.write((new String("\r\n")).getBytes("UTF-8"));
                }
                tempResult = XMLaddKeyAndValue(tempResult, "full_string encoding=\"base64\"",
                        ((outputStream.size() > 0) ? Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT) : ""));

            } catch (IOException e2) {
                tempResult = XMLaddKeyAndValue(tempResult, "full_string encoding=\"base64\"", "");
                e2.printStackTrace();
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            tempResult = XMLaddKeyAndValue(tempResult, "full_string encoding=\"base64\"", "");
        }

        tempResult = XMLcloseKey(tempResult, "full_string");

        // isGS1 and symbology appear in the main block only for a single code; multi-code results
        // carry them in each nested result.
        if (res != null && res.size() == 1) {
            tempResult = XMLaddKeyAndValue(tempResult, "isGS1", (res.get(0).getResult().isGS1 ? "1" : "0"));
            tempResult = XMLcloseKey(tempResult, "isGS1");
            tempResult = XMLaddKeyAndValue(tempResult, "symbology",
                    symbologyTypeToStringName(res.get(0).getResult().type));
            tempResult = XMLcloseKey(tempResult, "symbology");

        }

        tempResult = XMLaddKeyAndValue(tempResult, "decode_time", "0");
        tempResult = XMLcloseKey(tempResult, "decode_time");
        tempResult = XMLcloseKey(tempResult, "general");

        // The statistics block goes inside the result element, before the element is closed.
        tempResult = addXMLStatisticsToXMLResult(tempResult);

        tempResult = XMLcloseKey(tempResult, "result");


        // Sent as ASCII bytes under XML_RESULT with the given id.
        try {
            returnResult(DmccResponseStatusCode.XML_RESULT,
                    tempResult, tempResult.getBytes(encoding), id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //convert result to SVG/XML
    private String returnSVGResult(ArrayList<BarcodeScanner.MWResult> res, int id, boolean imageScanning) {

        // Draws the result as SVG: canvas size, optional ROI polygon and centering-window marks,
        // then for each code a polygon around its corners and two text lines. Camera scans map
        // corners into the cropped FOV frame; image scans scale them to the container size.
        int imgWidth, imgHeight;
        // Without a container, the canvas is the decoder image size, and with no codes a bare svg
        // with an empty group is returned at once. With a container, its measured size is used,
        // which is 0 until it has been laid out.
        if (previewContainer == null) {
            if (res == null || res.size() <= 0) {
                return "<svg id=\"" + id + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><g xml:space=\"preserve\" stroke=\"#00FF00\" id=\"" + id + "\"></g></svg>";
            }
            imgWidth = res.get(0).imageWidth;
            imgHeight = res.get(0).imageHeight;
        } else {
            imgHeight = previewContainer.getMeasuredHeight();
            imgWidth = previewContainer.getMeasuredWidth();
        }

        PointF[] locations = new PointF[(res != null ? res.size() * 4 : 0)];
        // Alpha is masked off and the rest printed as six hex digits: 0xFF00FF00 becomes #00FF00.
        String svgLocationColor = String.format("#%06X", 0xFFFFFF & MWOverlay.locationLineColor);
        String svgTargetRectColor = String.format("#%06X", 0xFFFFFF & MWOverlay.targetRectLineColor);

        if (res != null && res.size() > 0) {
            if (imageScanning) {
                // Image scans fit the image to the container by filling it and centring the
                // overflow. Example: a 1000x500 image in a 400x400 container is wider, so scale is
                // 400/500=0.8, width 800 and alignX 200; a corner at x 500 maps to
                // 500*0.8-200=200.
                float ratioBitmap = (float) res.get(0).imageWidth / (float) res.get(0).imageHeight;
                float ratioImageView = (float) imgWidth / (float) imgHeight;

                float scale = (float) imgWidth / (float) res.get(0).imageWidth;
                float finalLocationHeight = (float) res.get(0).imageHeight * scale;
                float finalLocationWidth = (float) imgWidth;
                float alignX = 0;
                float alignY = 0;

                if (ratioImageView > ratioBitmap) {
                    scale = (float) imgWidth / (float) res.get(0).imageWidth;
                    finalLocationHeight = (float) res.get(0).imageHeight * scale;
                    alignY = (finalLocationHeight - imgHeight) / 2;

                } else if (ratioImageView < ratioBitmap) {
                    scale = (float) imgHeight / (float) res.get(0).imageHeight;
                    finalLocationWidth = (float) res.get(0).imageWidth * scale;
                    alignX = (finalLocationWidth - imgWidth) / 2;
                }

                for (int x = 0; x < res.size(); x++) {
                    locations[x * 4 + 0] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).locationPoints.p1.x * scale) - alignX, (res.get(x).locationPoints.p1.y * scale) - alignY) : null;
                    locations[x * 4 + 1] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).locationPoints.p2.x * scale) - alignX, (res.get(x).locationPoints.p2.y * scale) - alignY) : null;
                    locations[x * 4 + 2] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).locationPoints.p3.x * scale) - alignX, (res.get(x).locationPoints.p3.y * scale) - alignY) : null;
                    locations[x * 4 + 3] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).locationPoints.p4.x * scale) - alignX, (res.get(x).locationPoints.p4.y * scale) - alignY) : null;
                }
            } else {
                // Camera scans use the FOV crop as the canvas, matching the image from
                // getMiddlePortionOfBitmap.
                imgWidth = cameraFOV[1] - cameraFOV[0];
                imgHeight = cameraFOV[3] - cameraFOV[2];
                // Corners are turned like the image, then shifted by the crop origin. Orientation
                // 2 maps (x, y) to (y, imageWidth-x), starting from p2; 3 mirrors both axes,
                // starting from p3; the default maps to (imageHeight-y, x), starting from p4.
                // Example, default case with height 720 and origin 0: (100, 200) becomes (520,
                // 100).
                switch (PartialView.theLastFrameOrientation) {
                    case 1:
                        for (int x = 0; x < res.size(); x++) {
                            locations[x * 4 + 0] = (res.get(x).locationPoints != null) ? new PointF(res.get(x).locationPoints.p1.x - cameraFOV[0], res.get(x).locationPoints.p1.y - cameraFOV[2]) : null;
                            locations[x * 4 + 1] = (res.get(x).locationPoints != null) ? new PointF(res.get(x).locationPoints.p2.x - cameraFOV[0], res.get(x).locationPoints.p2.y - cameraFOV[2]) : null;
                            locations[x * 4 + 2] = (res.get(x).locationPoints != null) ? new PointF(res.get(x).locationPoints.p3.x - cameraFOV[0], res.get(x).locationPoints.p3.y - cameraFOV[2]) : null;
                            locations[x * 4 + 3] = (res.get(x).locationPoints != null) ? new PointF(res.get(x).locationPoints.p4.x - cameraFOV[0], res.get(x).locationPoints.p4.y - cameraFOV[2]) : null;
                        }
                        break;
                    case 2:
                        for (int x = 0; x < res.size(); x++) {
                            locations[x * 4 + 0] = (res.get(x).locationPoints != null) ? new PointF(res.get(x).locationPoints.p2.y - cameraFOV[0], (res.get(x).imageWidth - res.get(x).locationPoints.p2.x) - cameraFOV[2]) : null;
                            locations[x * 4 + 1] = (res.get(x).locationPoints != null) ? new PointF(res.get(x).locationPoints.p3.y - cameraFOV[0], (res.get(x).imageWidth - res.get(x).locationPoints.p3.x) - cameraFOV[2]) : null;
                            locations[x * 4 + 2] = (res.get(x).locationPoints != null) ? new PointF(res.get(x).locationPoints.p4.y - cameraFOV[0], (res.get(x).imageWidth - res.get(x).locationPoints.p4.x) - cameraFOV[2]) : null;
                            locations[x * 4 + 3] = (res.get(x).locationPoints != null) ? new PointF(res.get(x).locationPoints.p1.y - cameraFOV[0], (res.get(x).imageWidth - res.get(x).locationPoints.p1.x) - cameraFOV[2]) : null;
                        }
                        break;
                    case 3:
                        for (int x = 0; x < res.size(); x++) {
                            locations[x * 4 + 0] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).imageWidth - res.get(x).locationPoints.p3.x) - cameraFOV[0], (res.get(x).imageHeight - res.get(x).locationPoints.p3.y) - cameraFOV[2]) : null;
                            locations[x * 4 + 1] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).imageWidth - res.get(x).locationPoints.p4.x) - cameraFOV[0], (res.get(x).imageHeight - res.get(x).locationPoints.p4.y) - cameraFOV[2]) : null;
                            locations[x * 4 + 2] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).imageWidth - res.get(x).locationPoints.p1.x) - cameraFOV[0], (res.get(x).imageHeight - res.get(x).locationPoints.p1.y) - cameraFOV[2]) : null;
                            locations[x * 4 + 3] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).imageWidth - res.get(x).locationPoints.p2.x) - cameraFOV[0], (res.get(x).imageHeight - res.get(x).locationPoints.p2.y) - cameraFOV[2]) : null;
                        }
                        break;
                    default:
                        for (int x = 0; x < res.size(); x++) {
                            locations[x * 4 + 0] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).imageHeight - res.get(x).locationPoints.p4.y) - cameraFOV[0], res.get(x).locationPoints.p4.x - cameraFOV[2]) : null;
                            locations[x * 4 + 1] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).imageHeight - res.get(x).locationPoints.p1.y) - cameraFOV[0], res.get(x).locationPoints.p1.x - cameraFOV[2]) : null;
                            locations[x * 4 + 2] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).imageHeight - res.get(x).locationPoints.p2.y) - cameraFOV[0], res.get(x).locationPoints.p2.x - cameraFOV[2]) : null;
                            locations[x * 4 + 3] = (res.get(x).locationPoints != null) ? new PointF((res.get(x).imageHeight - res.get(x).locationPoints.p3.y) - cameraFOV[0], res.get(x).locationPoints.p3.x - cameraFOV[2]) : null;
                        }
                        break;
                }
            }
        }

        String tempResult = "";
        // The XML declaration is followed by the svg root, sized in pixels with a matching viewBox
        // and no fill.
        tempResult += ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        tempResult += ("<svg id=\"" + id + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"" +
                " width=\"" + imgWidth + "px\" " +
                "height=\"" + imgHeight + "px\" " +
                "viewBox=\"" + "0 0 " + imgWidth + " " + imgHeight + "\"" +
                " fill=\"none\">\r\n");

        //add ROI
        if (!imageScanning) {

            // ROI values are percentages of the canvas, with right and bottom read as width and
            // height: 10, 20, 80, 60 on a 1000x500 canvas spans x 100 to 900 and y 100 to 400.
            float rectLeft = (param_RECT_ROI_p.left / 100f) * (imgWidth);
            float rectTop = (param_RECT_ROI_p.top / 100f) * (imgHeight);
            float rectRight = rectLeft + (param_RECT_ROI_p.right / 100f) * (imgWidth);
            float rectBottom = rectTop + (param_RECT_ROI_p.bottom / 100f) * (imgHeight);

            tempResult += ("<g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"" + id + "\">\n");
            tempResult += ("<polygon class=\"" + "ROI" + "\" " + "fill=\"none\" points=" + "\"" +

                    rectLeft + "," + rectTop + " " +
                    rectRight + "," + rectTop + " " +
                    rectRight + "," + rectBottom + " " +
                    rectLeft + "," + rectBottom + "\" />\r\n");
            tempResult += ("</g>\r\n");
        }

        //add Target Decoding Rect
        if (param_targetDecodingEnabled && param_displayTargetEnabled && !imageScanning) {

            // The window is given by its centre, so the box is clipped to 0..100 percent before
            // scaling. Example: centre 5 and width 20 give left -5, so the width shrinks to 15 and
            // left becomes 0.
            float targetWidth = param_targetDecodingWidth;
            float targetHeight = param_targetDecodingHeight;

            float targetLeft = param_targetDecodingLeftPosition - (param_targetDecodingWidth / 2);
            float targetTop = param_targetDecodingTopPosition - (param_targetDecodingHeight / 2);

            if (targetLeft < 0) {
                targetWidth += targetLeft;
            } else {
                if (targetLeft + targetWidth > 100) {
                    targetWidth = 100 - targetLeft;
                }
            }
            if (targetTop < 0) {
                targetHeight += targetTop;
            } else {
                if (targetTop + targetHeight > 100) {
                    targetHeight = 100 - targetTop;
                }
            }

            targetLeft = (targetLeft >= 0) ? targetLeft : 0;
            targetTop = (targetTop >= 0) ? targetTop : 0;

            targetLeft = (targetLeft / 100) * (imgWidth);
            targetTop = (targetTop / 100) * (imgHeight);
            targetWidth = (targetWidth / 100) * (imgWidth);
            targetHeight = (targetHeight / 100) * (imgHeight);

            tempResult += ("<g xml:space=\"preserve\" stroke=\"" + svgTargetRectColor + "\" id=\"" + id + "\">\n");

            // Drawn as two brackets, each a vertical edge with arms one third of the width long at
            // top and bottom, leaving the middle third of the top and bottom edges open.
            tempResult += ("<line x1=\"" + targetLeft + "\" y1=\"" + targetTop + "\" x2=\"" + (targetLeft + (targetWidth / 3)) + "\" y2=\"" + targetTop + "\" stroke-width=\"" + 4 + "\"/>\n");
            tempResult += ("<line x1=\"" + targetLeft + "\" y1=\"" + targetTop + "\" x2=\"" + targetLeft + "\" y2=\"" + (targetTop + targetHeight) + "\" stroke-width=\"" + 4 + "\"/>\n");
            tempResult += ("<line x1=\"" + (targetLeft + (targetWidth / 3)) + "\" y1=\"" + (targetTop + targetHeight) + "\" x2=\"" + targetLeft + "\" y2=\"" + (targetTop + targetHeight) + "\" stroke-width=\"" + 4 + "\"/>\n");

            tempResult += ("<line x1=\"" + (targetLeft + targetWidth) + "\" y1=\"" + targetTop + "\" x2=\"" + (targetLeft + (targetWidth / 3) * 2) + "\" y2=\"" + targetTop + "\" stroke-width=\"" + 4 + "\"/>\n");
            tempResult += ("<line x1=\"" + (targetLeft + targetWidth) + "\" y1=\"" + targetTop + "\" x2=\"" + (targetLeft + targetWidth) + "\" y2=\"" + (targetTop + targetHeight) + "\" stroke-width=\"" + 4 + "\"/>\n");
            tempResult += ("<line x1=\"" + (targetLeft + targetWidth) + "\" y1=\"" + (targetTop + targetHeight) + "\" x2=\"" + (targetLeft + (targetWidth / 3) * 2) + "\" y2=\"" + (targetTop + targetHeight) + "\" stroke-width=\"" + 4 + "\"/>\r\n");

            tempResult += ("</g>\r\n");
        }

        //add Results
        if (res != null && res.size() > 0) {
            for (int x = 0; x < res.size(); x++) {

                int minX = (int) locations[x * 4 + 0].x;
                int maxY = (int) locations[x * 4 + 0].y;
                int minY = (int) locations[x * 4 + 0].y;

                if ((int) locations[x * 4 + 1].x < minX)
                    minX = (int) locations[x * 4 + 1].x;

                if ((int) locations[x * 4 + 2].x < minX)
                    minX = (int) locations[x * 4 + 2].x;

                if ((int) locations[x * 4 + 3].x < minX)
                    minX = (int) locations[x * 4 + 3].x;

                if ((int) locations[x * 4 + 1].y > maxY)
                    maxY = (int) locations[x * 4 + 1].y;

                if ((int) locations[x * 4 + 2].y > maxY)
                    maxY = (int) locations[x * 4 + 2].y;

                if ((int) locations[x * 4 + 3].y > maxY)
                    maxY = (int) locations[x * 4 + 3].y;

                Point coord = new Point(minX, maxY + 60);

                // If the lower line would come within 30 of the canvas bottom, the labels move to
                // the code's top. The lower line goes to minY-30 when minY is above 60, to minY+30
                // when it is 30 or less, and to minY in between. x is taken from corner 0 or 3,
                // whichever is further left.
                if (coord.y + 30 > imgHeight) {
                    //compute a new Y coord
                    if ((int) locations[x * 4 + 1].y < minY)
                        minY = (int) locations[x * 4 + 1].y;

                    if ((int) locations[x * 4 + 2].y < minY)
                        minY = (int) locations[x * 4 + 2].y;

                    if ((int) locations[x * 4 + 3].y < minY)
                        minY = (int) locations[x * 4 + 3].y;

                    int yAdjust = 0;

                    if (minY > 60)
                        yAdjust = 30;
                    else if (minY <= 30)
                        yAdjust = -30;

                    coord = new Point((int) ((int) locations[x * 4 + 3].x < (int) locations[x * 4 + 0].x ? locations[x * 4 + 3] : locations[x * 4 + 0]).x, minY - yAdjust);

                }

                // Line breaks become spaces, and the font shrinks with length: 24 up to 10
                // characters, 22 up to 20, 20 up to 30. Longer text is cut to its first 29
                // characters plus "..." at size 18.
                int fontSize = 24;

                String xmlText = res.get(x).text.replaceAll("\n", " ").replaceAll("\r", " ");
                if (xmlText.length() > 10)
                    fontSize = 22;

                if (xmlText.length() > 20)
                    fontSize = 20;

                if (xmlText.length() > 30) {
                    xmlText = xmlText.substring(0, 29) + "...";
                    fontSize = 18;
                }

                // Escaping happens after truncation, so an entity is never cut in half.
                xmlText = xmlEscapedString(xmlText);

                String mils = "";

                // PPM is added only when the decoder reports module count and size. 2D types, the
                // same numbers as the 2D groups, average X and Y: 4.0 and 5.0 give ", 4.50 PPM",
                // with the default locale's decimal separator.
                if (res.get(x).modulesCountX > 0.01 && res.get(x).moduleSizeX > 0.01) {

                    boolean isTwoD = (res.get(x).type == 13
                            || res.get(x).type == 28
                            || res.get(x).type == 14
                            || res.get(x).type == 1
                            || res.get(x).type == 19
                            || res.get(x).type == 29);

                    float ppm = isTwoD ? (res.get(x).moduleSizeX + res.get(x).moduleSizeY) / 2f : res.get(x).moduleSizeX;

                    mils = String.format(Locale.getDefault(), ", %.2f PPM", ppm);
                }

                // In a multi-code SVG each group id counts down from id, as in the XML result; a
                // single code uses id itself.
                tempResult =

                        (res.size() > 1 ?
                                XMLaddKeyAndValue(tempResult, "g xml:space=\"preserve\" stroke=\"" + svgLocationColor + "\" id=\"" + (id - x) + "\"", "\r\n") :
                                XMLaddKeyAndValue(tempResult, "g xml:space=\"preserve\" stroke=\"" + svgLocationColor + "\" id=\"" + id + "\"", "\r\n")
                        )

                                + String.format(Locale.getDefault(),
                                "<polygon class=\"result\" fill=\"none\" points=" + "\"" + "%d,%d %d,%d %d,%d %d,%d" + "\" stroke-width=\"4\" />\r\n",

                                (int) locations[x * 4 + 0].x, (int) locations[x * 4 + 0].y,
                                (int) locations[x * 4 + 1].x, (int) locations[x * 4 + 1].y,
                                (int) locations[x * 4 + 2].x, (int) locations[x * 4 + 2].y,
                                (int) locations[x * 4 + 3].x, (int) locations[x * 4 + 3].y) +
                                "<text x=\"" + coord.x + "\" y=\"" + (coord.y - 30) + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + xmlText + "</text>\r\n"
                                + "<text x=\"" + coord.x + "\" y=\"" + coord.y + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + symbologyTypeToStringName(res.get(x).type) + mils + "</text>\r\n";

                tempResult = XMLcloseKey(tempResult, "g");

            }
        }

        tempResult = XMLcloseKey(tempResult, "svg");
        return tempResult;
    }


    /**
     * Ampersands are replaced first so the entities added later are not escaped again: "a<b&c"
     * becomes "a&lt;b&amp;c".
     */
    private String xmlEscapedString(String text) {
        return text.replaceAll("&", "&amp;").
                replaceAll("\"", "&quot;").
                replaceAll("'", "&#39;").
                replaceAll(">", "&gt;").
                replaceAll("<", "&lt;");
    }

    //convert result to XML Statistics
    private void returnXMLStatistics(int id) {

        // Sends only the statistics block inside a status element, as XML_STATISTICS with the
        // given id.
        String tempResult = "";
        tempResult = XMLaddKeyAndValue(tempResult, "?xml version=\"1.0\"?", "\r\n");

        tempResult = XMLaddKeyAndValue(tempResult, "status version = \"2\"", "\r\n");

        tempResult = addXMLStatisticsToXMLResult(tempResult);
        tempResult = XMLcloseKey(tempResult, "status");
        try {
            returnResult(DmccResponseStatusCode.XML_STATISTICS,
                    tempResult, tempResult.getBytes(encoding), id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the good, bad and missed-trigger counters kept by this class; validation, overrun,
     * overflow and item counts are written as 0.
     */
    private String addXMLStatisticsToXMLResult(String tempResult) {
        tempResult = XMLaddKeyAndValue(tempResult, "statistics", "\r\n");
        tempResult = XMLaddKeyAndValue(tempResult, "read_stats", "\r\n");
        tempResult = XMLaddKeyAndValue(tempResult, "good_reads", String.valueOf(goodReads));
        tempResult = XMLcloseKey(tempResult, "good_reads");
        tempResult = XMLaddKeyAndValue(tempResult, "bad_reads", String.valueOf(badReads));
        tempResult = XMLcloseKey(tempResult, "bad_reads");
        tempResult += "<passed_validations>0</passed_validations>\r\n";
        tempResult += "<failed_validations>0</failed_validations>\r\n";
        tempResult += "<triggers_missed>" + triggersMissed + "</triggers_missed>\r\n";
        tempResult += "<trigger_overruns>0</trigger_overruns>\r\n";
        tempResult += "<buffer_overflows>0</buffer_overflows>\r\n";
        tempResult += "<item_count>0</item_count>\r\n";
        tempResult = XMLcloseKey(tempResult, "read_stats");
        tempResult = XMLcloseKey(tempResult, "statistics");
        return tempResult;
    }

    /**
     * Appends an opening tag and its value without closing it, so every call must be paired with
     * XMLcloseKey. For example the key ?xml version="1.0"? with value CRLF yields the XML
     * declaration line.
     */
    private String XMLaddKeyAndValue(String input, String key, String value) {
        return input += (("<" + key + ">") + value);
    }

    /**
     * Closing tags end with a bare LF, while openings given "\r\n" as value end with CRLF.
     */
    private String XMLcloseKey(String input, String key) {
        return input += ("</" + key + ">\n");
    }


    //DMCC response structure
    private byte[] completeCommand(int commandId, DmccResponseStatusCode cmdStatus, String dmccResponse) {

        // Builds a reply "||0:<id>[<status>]<text>" ending in CRLF; a negative id leaves out
        // ":<id>". For example id 5 with text ON gives ||0:5[v]ON plus CRLF, where v is the status
        // code's value.
        String commandIdTMP = (commandId >= 0) ? ":" + commandId : "";
        dmccResponse = dmccResponse + "\r\n";
        String proto = "||";
        String datapath = "0";
        String response = (proto + datapath + commandIdTMP + "[" + cmdStatus.getValue() + "]" + dmccResponse);

        return response.getBytes();

    }

    /**
     * Writes a data reply in two parts: an ASCII header "||0:<id>[<status>]<length>" ending in
     * CRLF, then the raw bytes. A reader can take the byte count from the header.
     */
    private void completeCommandWithData(int commandId, DmccResponseStatusCode cmdStatus, byte[] imageBytes) {

        /*
         * Do the writing on the readBuffer
         * 1. compose header
         * 2. send header to readBuffer
         * 3. send image bytes to readBuffer
         */

        String proto = "||";
        String datapath = "0";
        String response = (proto + datapath + ":" + commandId + "[" + cmdStatus.getValue() + "]" + imageBytes.length + "\r\n");

        byte[] bResp = response.getBytes(Charset.forName("US-ASCII"));

        if (bResp != null) {

            // readLock is notified before each write. A woken reader that finds nothing yet waits
            // again, for at most its wait slice.
            synchronized (readLock) {
                readLock.notify();
            }

            synchronized (readBuffer) {
                try {
                    readBuffer.write(bResp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //write the image byte array to the readBuffer
        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (readBuffer) {
            try {
                readBuffer.write(imageBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one result to the read buffer with a header chosen by param_dmcc_response. Binary
     * payloads (non-null bytes) get a header ending in their length, then the bytes; text payloads
     * carry the text right after the header. In response mode 0 no header is written.
     */
    private void returnResult(DmccResponseStatusCode commandType, String str,
                              byte[] bytes, int id) {

        Log.i(TAG, "RESULT TYPE: " + commandType + " ID: " + id);
        // CRLF is added to str in every case; for binary payloads str is not used further.
        str = str + "\r\n";

        if (bytes != null) {
            int commandTypeValue = commandType.getValue();
            int dataLength = bytes.length;

            // With the header option on, "::<id>" follows the leading "||".
            String idHeader = (param_dmcc_header > 0) ? "::" + String.valueOf(id) : "";

            String rsp = null;

            switch (param_dmcc_response) {
                case 0:
                    rsp = null;
                    break;
                // Mode 2 binary header: "||::<id>:<n>[<type>]<len>" plus CRLF, where n is the byte
                // length of "<len>" plus CRLF. Example: 1500 bytes for id 3 give ||::3:6[t]1500,
                // since "1500" with CRLF is 6 bytes.
                case 2:
                    rsp = "||" + ((param_dmcc_header > 0) ? "::" + String.valueOf(id) : "::") + ":" +
                            String.valueOf((String.valueOf(dataLength) + "\r\n").getBytes().length) +
                            "[" + String.valueOf(commandTypeValue) + "]" + String.valueOf(dataLength) + "\r\n";
                    break;
                // Any other mode: "||::<id>[<type>]<len>" plus CRLF, or without the id when
                // param_dmcc_header is 0.
                default:
                    rsp = "||" + idHeader + "[" + String.valueOf(commandTypeValue) + "]" + String.valueOf(dataLength) + "\r\n";
                    break;
            }

            if (rsp != null) {
                byte[] bResp = rsp.getBytes(Charset.forName("US-ASCII"));
                synchronized (readLock) {
                    readLock.notify();
                }

                synchronized (readLock) {
                    readLock.notify();
                }

                try {
                    readBuffer.write(bResp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            synchronized (readLock) {
                readLock.notify();
            }

            synchronized (readLock) {
                readLock.notify();
            }

            try {
                readBuffer.write(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // the read string is only sent back if it is selected
            if (!param_resultTypeArray[0] && !param_resultTypeArray[7]) {
                str = "";
            }

            String idHeader = (param_dmcc_header > 0) ? "::" + String.valueOf(id) : "";
            int commandTypeValue = commandType.getValue();
            // Length is counted after CRLF was added, in ASCII bytes: "ABC" counts as 5.
            int dataLength = str.getBytes(Charset.forName("US-ASCII")).length;

            switch (param_dmcc_response) {
                case 0:
                    break;
                case 2:
                    // Mode 2 text header: "||::<id>:<len>[<type>]" then the text, for example
                    // ||::3:5[t]ABC with CRLF.
                    str = "||" + ((param_dmcc_header > 0) ? "::" + String.valueOf(id) : "::") + ":" + String.valueOf(dataLength) + "[" + String.valueOf(commandTypeValue) + "]" + str;
                    break;
                default:
                    str = "||" + idHeader + "[" + String.valueOf(commandTypeValue) + "]" + str;
                    break;
            }

            byte[] bResp = str.getBytes(Charset.forName("US-ASCII"));

            synchronized (readLock) {
                readLock.notify();
            }
            try {
                readBuffer.write(bResp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hooks the volume keys as a trigger on the UI thread. Releasing either key starts a scan when
     * none runs and cancels it otherwise; both key-down and key-up return true, so the listener
     * marks them handled.
     */
    private void enableHWTrigger() {

        if (!hwTriggerListenerAdded) {
            ((Activity) mContext).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            hwTriggerListener = new View.OnKeyListener() {

                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {

                                    // Only volume keys are handled; other keys return false and go
                                    // through normal handling.
                                    if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {

                                        if (event.getAction() == KeyEvent.ACTION_UP) {

                                            if (!isScanning) {
                                                attachScanner(false);
                                            } else {
                                                cancelScanner();
                                            }
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            };

                            // The content view comes from the activity, with the decor view's
                            // content view as fallback if that throws. It is made focusable and
                            // focused so it receives key events.
                            try {
                                hwTriggerListenerView = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
                            } catch (Exception e) {

                                hwTriggerListenerView = (ViewGroup) ((Activity) mContext).getWindow().getDecorView().findViewById(android.R.id.content);
                            }

                            if (hwTriggerListenerView != null) {
                                hwTriggerListenerView.setOnKeyListener(hwTriggerListener);
                                hwTriggerListenerView.setFocusableInTouchMode(true);
                                hwTriggerListenerView.requestFocus();
                                // The flag is set only when a view was found, so a later connect
                                // tries again.
                                hwTriggerListenerAdded = true;
                            }
                        }
                    });
        }

    }

    /**
     * Removes the listener on the calling thread. If the UI-thread setup in enableHWTrigger has
     * not run yet, the flag is still false and nothing is removed.
     */
    private void disableHWTrigger() {
        if (hwTriggerListenerAdded) {
            hwTriggerListenerView.setOnKeyListener(null);
            hwTriggerListener = null;

            hwTriggerListenerView.setFocusableInTouchMode(false);
            hwTriggerListenerView = null;
            hwTriggerListenerAdded = false;
        }

    }

    /**
     * Does nothing without a PartialView, that is, before connect or after disconnect.
     */
    private void scanImage(byte[] bytes) {

        if (partialView != null)
            partialView.scanImage(bytes, bytes.length);
    }


    /**
     * Copies the requested zoom percentages and clamps them to the camera maximum. The maximum is
     * queried once and cached in PartialView.maxZoom, where -1 means unknown and no clamping
     * happens. Example: 200 and 800 with a maximum of 400 give 200 and 400.
     */
    private void updateZoomLevels() {
        PartialView.firstZoom = PartialView.param_ZoomLevel1;
        PartialView.secondZoom = PartialView.param_ZoomLevel2;
        if (PartialView.maxZoom == -1) {
            PartialView.maxZoom = solvilioCameraManager.getMaxZoom();
        }

        if (PartialView.maxZoom != -1) {
            if (PartialView.maxZoom < PartialView.secondZoom)
                PartialView.secondZoom = PartialView.maxZoom;

            if (PartialView.maxZoom < PartialView.firstZoom)
                PartialView.firstZoom = PartialView.maxZoom;
        }
    }

    /**
     * Parses one command line and queues its reply. GET and SET go to CommandBridge first and are
     * handled here only when it returns "501"; other commands are handled by name. Replies carry
     * the command id from the line, or none when it is absent.
     */
    private void handleCommand(String cmd) {

        // A one-byte array marks "no reply yet". Lines not starting with "||" send it as is;
        // matched lines that leave it unchanged answer INVALID_COMMAND below.
        byte[] rez = new byte[1];

        if (cmd.startsWith("||")) {
            String target, action, att, args, seq;
            target = action = att = args = seq = "";

            // Matches, case-insensitively: "||", optional digits, optional ":" with a command id,
            // optional ";" with a sequence number, then ">", an optional GET or SET, the
            // attribute, and the rest as arguments up to CRLF. Example: ||:12>GET CAMERA.ZOOM
            // followed by CRLF gives id 12, action GET, attribute CAMERA.ZOOM and empty arguments.
            String regex = "(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(cmd);
            boolean matchFound = matcher.matches();
            if (matchFound) {
                int cmdId = -1;
                try {
                    // A missing id leaves group 1 null; parseInt throws, cmdId stays -1 and the
                    // reply omits the id.
                    cmdId = Integer.parseInt(matcher.group(1));
                } catch (Exception e) {
                    //ignore this one
                }

                seq = matcher.group(2);
                if (seq != null) seq = seq.toUpperCase();

                action = matcher.group(3);
                if (action != null) action = action.toUpperCase();

                att = matcher.group(4);
                if (att != null) att = att.toUpperCase();

                args = matcher.group(5);

                // Arguments wrapped in double quotes stay one parameter, quotes included;
                // otherwise they split on runs of spaces and tabs, so "1 2  3" gives three
                // parameters.
                String trimmedArgs = (args != null ? args.trim() : null);
                String[] params;
                if (trimmedArgs == null || "".equals(trimmedArgs)) {
                    params = null;
                } else {
                    if (trimmedArgs.startsWith("\"") && trimmedArgs.endsWith("\""))
                        params = new String[]{trimmedArgs};
                    else
                        params = trimmedArgs.split("[ \\t]+");
                }

                if ("SET".equals(action)) {

                    String tmpRez = commandBridge.run(action, (att != null ? att : ""), params);

                    // "501" means the bridge did not handle the command; it is handled locally below
                    if (tmpRez != "501") {
                        int errCMD;
                        // 101, 102 and 104 map to error statuses; any other string is sent as the
                        // reply text with NO_ERROR.
                        switch (tmpRez) {
                            case "101":
                                errCMD = 0;
                                break;
                            case "102":
                                errCMD = 1;
                                break;
                            case "104":
                                errCMD = 2;
                                break;
                            default:
                                errCMD = -1;
                                break;
                        }

                        switch (errCMD) {
                            case 0:
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_COMMAND, "");
                                break;
                            case 1:
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            case 2:
                                rez = completeCommand(cmdId, DmccResponseStatusCode.PARAMETER_REJECTED, "");
                                break;
                            default:
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, tmpRez);
                                break;
                        }
                    } else {
                        // CAMERA.ZOOM takes one level from 0 to 2 and applies it on the UI thread
                        // when a PartialView exists.
                        if ("CAMERA.ZOOM".equals(att)) {
                            if (params != null && params.length == 1) {
                                int lvl = Integer.parseInt(params[0]);
                                if (lvl >= 0 && lvl <= 2) {
                                    PartialView.zoomLevel = lvl;

                                    if (partialView != null) {
                                        ((Activity) mContext).runOnUiThread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (partialView != null) {
                                                            partialView.updateZoom(true);
                                                        }
                                                    }
                                                });
                                    }
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                                } else {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("CAMERA.ZOOM-PERCENT".equals(att)) {
                            // ZOOM-PERCENT takes two values from 100 to 1000; updateZoomLevels
                            // stores them, clamped to the camera maximum.
                            if (params != null && params.length == 2) {
                                int lvl1 = Integer.parseInt(params[0]);
                                int lvl2 = Integer.parseInt(params[1]);

                                if (lvl1 >= 100 && lvl1 <= 1000 && lvl2 >= 100 && lvl2 <= 1000) {
                                    PartialView.param_ZoomLevel1 = lvl1;
                                    PartialView.param_ZoomLevel2 = lvl2;
                                    updateZoomLevels();
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                                } else {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("LIVEIMG.MODE".equals(att)) {

                            // LIVEIMG.MODE 0 closes the preview. Any other value opens it with
                            // decoding stopped and clears the attachment guard at once, so a
                            // following TRIGGER ON restarts decoding in the same preview.
                            if (params != null && params.length == 1) {
                                if ("0".equals(params[0])) {

                                    ((Activity) mContext).runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    closeScanner();
                                                }
                                            });
                                } else {
                                    ((Activity) mContext).runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    attachScanner(true);
                                                    disableScannerAttachment = false;
                                                }
                                            });
                                }
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DEVICE.TYPE".equals(att)) {
                            // SET DEVICE.TYPE is refused; only GET is answered locally.
                            rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_COMMAND, "");
                        } else if ("DECODER.THREADS-USED".equals(att)) {

                            // The thread count must be from 1 to PartialView.MAX_THREADS.
                            if (params != null && params.length == 1) {
                                int lvl = Integer.parseInt(params[0]);
                                if (lvl >= 1 && lvl <= PartialView.MAX_THREADS) {
                                    PartialView.param_maxThreads = lvl;
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                                } else {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("VIBRATION.GOOD".equals(att)) {
                            if (params != null && params.length == 1 && ("ON".equalsIgnoreCase(params[0]) || "OFF".equalsIgnoreCase(params[0]))) {
                                vibrateOnDecode = ("ON".equalsIgnoreCase(params[0]));
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.ROI-PERCENT".equals(att)) {
                            boolean parsed;
                            // Percent mode: left and top from 0 to under 95, width and height at
                            // least 5 and at most 100 minus left or top, so 10 20 80 60 passes and
                            // 10 20 95 60 fails (95 > 90). Pixel mode takes absolute edges inside
                            // cameraFOV, with right at least left + 64 and bottom at least top +
                            // 64.
                            if (params != null && params.length == 4) {
                                int roi[] = new int[4];
                                parsed = false;
                                try {
                                    roi[0] = Integer.parseInt(params[0]);
                                    roi[1] = Integer.parseInt(params[1]);
                                    roi[2] = Integer.parseInt(params[2]);
                                    roi[3] = Integer.parseInt(params[3]);
                                    parsed = true;
                                } catch (NumberFormatException e) {
                                    //ignore
                                }

                                if (parsed) {
                                    // cameraFOV is refreshed before validating, since pixel-mode
                                    // limits come from it.
                                    cameraFOV = PartialView.getCameraFOV();

                                    int minLeft = ((usePercentageROI) ? 0 : cameraFOV[0]);
                                    int minTop = ((usePercentageROI) ? 0 : cameraFOV[2]);
                                    int maxLeft = ((usePercentageROI) ? 95 : roi[1]);
                                    int maxTop = ((usePercentageROI) ? 95 : roi[3]);
                                    int minRight = ((usePercentageROI) ? 5 : roi[0] + 64); // left + 64 pixels = right
                                    int minBottom = ((usePercentageROI) ? 5 : roi[2] + 64); //top + 64 pixels = bottom
                                    int maxRight = ((usePercentageROI) ? 100 - roi[0] : cameraFOV[1]);
                                    int maxBottom = ((usePercentageROI) ? 100 - roi[2] : cameraFOV[3]);

                                    if (usePercentageROI) {
                                        useResolutionMultiples = false;
                                    }

                                    if (roi[0] >= minLeft && roi[0] < maxLeft && roi[1] >= minRight &&
                                            roi[1] <= maxRight && roi[2] >= minTop && roi[2] < maxTop &&
                                            roi[3] >= minBottom && roi[3] <= maxBottom) {
                                        //valid ROI
                                        if (useResolutionMultiples &&
                                                (roi[0] % 8 == 0 && roi[1] % 8 == 0 && roi[2] % 4 == 0 && roi[3] % 4 == 0)) {
                                            //apply here
                                            PartialView.setDecoderROI(roi, usePercentageROI, true);
                                            rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                                        } else {
                                            rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                        }

                                        // Without the multiples rule, the ROI is applied and the
                                        // reply becomes NO_ERROR, replacing the error set just
                                        // above. With the rule on, 16 400 8 300 passes and 10 400
                                        // 8 300 fails.
                                        if (!useResolutionMultiples) {
                                            PartialView.setDecoderROI(roi, usePercentageROI, true);
                                            rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                                        }
                                    } else {
                                        rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                    }
                                } else {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }

                        } else if ("DECODER.TARGET-DECODING".equals(att)) {
                            // ON applies the centering window through PartialView when one exists;
                            // OFF clears the decoder's target rect to zeros.
                            if (params != null && params.length == 1 && ("ON".equalsIgnoreCase(params[0]) || "OFF".equalsIgnoreCase(params[0]))) {
                                if ("ON".equalsIgnoreCase(params[0])) {
                                    param_targetDecodingEnabled = true;
                                    if (partialView != null) {
                                        partialView.setAutoRect();
                                    }
                                } else {
                                    param_targetDecodingEnabled = false;
                                    BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
                                }
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.CENTERING-WINDOW".equals(att)) {
                            boolean parsed;
                            if (params != null && params.length == 4) {
                                int roi[] = new int[4];
                                parsed = false;
                                try {
                                    roi[0] = Integer.parseInt(params[0]);
                                    roi[1] = Integer.parseInt(params[1]);
                                    roi[2] = Integer.parseInt(params[2]);
                                    roi[3] = Integer.parseInt(params[3]);
                                    parsed = true;
                                } catch (NumberFormatException e) {
                                    //ignore
                                }

                                if (parsed) {
                                    // Centres may be 0 to 100 and sizes 1 to 100. A new window
                                    // takes effect at once only while target decoding is on.
                                    if (roi[0] >= 0 && roi[0] <= 100 && roi[1] >= 0 &&
                                            roi[1] <= 100 && roi[2] >= 1 && roi[2] <= 100 &&
                                            roi[3] >= 1 && roi[3] <= 100) {

                                        param_targetDecodingLeftPosition = roi[0];
                                        param_targetDecodingTopPosition = roi[1];
                                        param_targetDecodingWidth = roi[2];
                                        param_targetDecodingHeight = roi[3];

                                        if (param_targetDecodingEnabled) {
                                            if (partialView != null) {
                                                partialView.setAutoRect();
                                            }
                                        }
                                        rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                                    } else {
                                        rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                    }
                                } else {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }

                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.DISPLAY-TARGET".equals(att)) {
                            if (params != null && params.length == 1 && ("ON".equalsIgnoreCase(params[0]) || "OFF".equalsIgnoreCase(params[0]))) {
                                // Only changes whether the window is drawn into the SVG output.
                                param_displayTargetEnabled = "ON".equalsIgnoreCase(params[0]);
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("LIGHT.INTERNAL-ENABLE".equals(att)) {
                            // Light control applies in modes 0 and 3: with a preview attached it
                            // switches now, otherwise the state is saved for the next start. Other
                            // modes reply NO_ERROR without any effect.
                            if (params != null && params.length == 1 && ("ON".equalsIgnoreCase(params[0]) || "OFF".equalsIgnoreCase(params[0]))) {
                                boolean state = ("ON".equalsIgnoreCase(params[0]));
                                if (param_cameraMode == 0 || param_cameraMode == 3) {
                                    if (isPreviewAttached) {
                                        toggleFlash(state);
                                    } else {
                                        param_startWithFlash = state;
                                    }
                                }
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }

                        } else {
                            rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    }
                } else if ("GET".equals(action)) {

                    String tmpRez = commandBridge.run(action, (att != null ? att : ""), params);

                    // "501" means the bridge did not handle the command; it is handled locally below
                    if (tmpRez != "501") {
                        int errCMD;
                        // GET maps only 101 and 102 to errors; any other bridge reply, including
                        // 104, is sent as the reply text.
                        switch (tmpRez) {
                            case "101":
                                errCMD = 0;
                                break;
                            case "102":
                                errCMD = 1;
                                break;
                            default:
                                errCMD = -1;
                                break;
                        }

                        switch (errCMD) {
                            case 0:
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_COMMAND, "");
                                break;
                            case 1:
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, tmpRez);
                                break;
                        }
                    } else {
                        // Local GET attributes take no arguments; any argument gives
                        // INVALID_PARAM_OR_MISSING_FEATURE.
                        if ("DEVICE.TYPE".equals(att)) {
                            if (params == null) {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, DEVICE_TYPE);
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }

                        } else if ("CAMERA.ZOOM".equals(att)) {
                            if (params == null) {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, String.valueOf(PartialView.zoomLevel));
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("CAMERA.ZOOM-PERCENT".equals(att)) {
                            if (params == null) {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, PartialView.firstZoom + " " + PartialView.secondZoom);
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("BATTERY.CHARGE".equals(att)) {
                            if (params == null) {
                                // A null receiver returns the sticky battery intent without
                                // registering anything; level 45 on scale 100 replies 45.
                                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                Intent batteryStatus = mContext.registerReceiver(null, ifilter);
                                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                float batteryPct = level / (float) scale;

                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, String.valueOf(((int) (batteryPct * 100))));
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.MAX-THREADS".equals(att)) {
                            if (params == null) {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "" + PartialView.MAX_THREADS);
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.THREADS-USED".equals(att)) {
                            if (params == null) {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "" + PartialView.param_maxThreads);
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("VIBRATION.GOOD".equals(att)) {
                            if (params == null) {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, vibrateOnDecode ? "ON" : "OFF");
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.ROI-PERCENT".equals(att)) {
                            if (params == null) {
                                int[] roi = PartialView.getDecoderROI(usePercentageROI);
                                // Reply is the four ROI values separated by spaces: [10, 20, 80,
                                // 60] becomes "10 20 80 60".
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "" + Arrays.toString(roi).replaceAll("[,\\]\\[]", ""));
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.TARGET-DECODING".equals(att)) {
                            if (params == null) {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, param_targetDecodingEnabled ? "ON" : "OFF");
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.CENTERING-WINDOW".equals(att)) {
                            if (params == null) {
                                // The window is stored as floats and rounded for the reply.
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR,
                                        Math.round(param_targetDecodingLeftPosition) + " " +
                                                Math.round(param_targetDecodingTopPosition) + " " +
                                                Math.round(param_targetDecodingWidth) + " " +
                                                Math.round(param_targetDecodingHeight));
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.DISPLAY-TARGET".equals(att)) {
                            if (params == null) {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, param_displayTargetEnabled ? "ON" : "OFF");
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("LIGHT.INTERNAL-ENABLE".equals(att)) {
                            if (params == null) {
                                // In modes 0 and 3 the reply is the saved start state when no
                                // preview is attached and param_lightInternalEnable while one is;
                                // other modes always report ON.
                                if (param_cameraMode == 0 || param_cameraMode == 3) {
                                    String tmpState = (param_lightInternalEnable) ? "ON" : "OFF";
                                    String state = (param_startWithFlash) ? "ON" : "OFF";
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, ((!isPreviewAttached) ? state : tmpState));
                                } else {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "ON");
                                }
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    }
                } else if ("BEEP".equals(att)) {
                    // BEEP takes a count from 0 to 3 and a pitch from 0 to 2. The reply is built
                    // before the tones start, and count 0 plays nothing.
                    if (params != null && params.length == 2) {
                        int beeps = Integer.valueOf(params[0]);
                        int pitch = Integer.valueOf(params[1]);

                        if (beeps < 0 || beeps > 3 || pitch < 0 || pitch > 2) {
                            rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else {
                            //valid values
                            rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                            if (toneG == null) {
                                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                            }
                            for (int x = 0; x < beeps; x++) {
                                switch (pitch) {
                                    case 0:
                                        toneG.startTone(94, 90);
                                        break;
                                    case 1:
                                        toneG.startTone(15, 90);
                                        break;
                                    case 2:
                                        toneG.startTone(57, 90);
                                        break;
                                }
                            }
                        }
                    } else {
                        rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else if ("CONFIG.DEFAULT".equals(att) || "DEVICE.DEFAULT".equals(att)) {

                    // CONFIG.DEFAULT resets with false and DEVICE.DEFAULT with true; both refuse
                    // arguments.
                    if (params == null) {
                        if ("CONFIG.DEFAULT".equals(att)) {

                            commandBridge.resetSDK(false);
                        } else {
                            commandBridge.resetSDK(true);
                        }
                        rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                    } else {
                        rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else {
                    //check secondary params
                    if (att != null && att.contains(".")) {
                        // A dotted name splits into target and attribute, so IMAGE.LOAD gives
                        // target IMAGE and attribute LOAD; a name without a dot keeps an empty
                        // target.
                        String[] data = att.split("\\.");
                        target = (data.length > 0) ? data[0] : "";
                        att = (data.length > 1) ? data[1] : "";
                    }
                    if (target.equals("")) {
                        // TRIGGER ON opens and starts a scan on the UI thread, and TRIGGER OFF
                        // cancels it; the reply is NO_ERROR either way.
                        if ("TRIGGER".equals(att)) {
                            if (params != null && params.length == 1 &&
                                    ("ON".equalsIgnoreCase(params[0]) || "OFF".equalsIgnoreCase(params[0]))) {

                                if ("ON".equalsIgnoreCase(params[0])) {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                                    ((Activity) mContext).runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    attachScanner(false);

                                                }
                                            });
                                } else {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.NO_ERROR, "");
                                    ((Activity) mContext).runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    cancelScanner();

                                                }
                                            });
                                }

                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    } else if (target.equals("IMAGE")) {
                        if ("LOAD".equals(att)) {
                            // the image data itself arrives with the next write
                            expectedDataCommandID = cmdId;
                            if (params != null && params.length == 1) {
                                try {
                                    expectedDataValue = Integer.parseInt(params[0]);
                                    expectedDataCommandResponse = DmccResponseStatusCode.NO_ERROR;
                                } catch (Exception e) {
                                    expectedDataCommandResponse = DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE;
                                }
                            } else {
                                expectedDataCommandResponse = DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE;
                            }
                            return;
                        }
                    } else if (target.equals("LIVEIMG")) {
                        if ("SEND".equals(att)) {

                            // LIVEIMG.SEND takes size 0 to 3, format 0 or 1 and quality 0 to 100.
                            // A valid request returns here, since returnLiveImage writes its own
                            // data reply later.
                            if (params != null && params.length == 3) {
                                int imageSize = Integer.parseInt(params[0]);
                                int imageFormat = Integer.parseInt(params[1]);
                                int imageQuality = Integer.parseInt(params[2]);

                                if (imageSize < 0 || imageSize > 3 || imageFormat < 0 || imageFormat > 1 || imageQuality < 0 || imageQuality > 100) {
                                    rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                } else {
                                    returnLiveImage(cmdId, imageSize, imageFormat, imageQuality);
                                    return;
                                }
                            } else {
                                rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
                    }
                }

                // Any matched path that built no reply, such as an unknown IMAGE or LIVEIMG
                // attribute, answers INVALID_COMMAND.
                if (rez.length == 1) {
                    rez = completeCommand(cmdId, DmccResponseStatusCode.INVALID_COMMAND, "");
                }
            } else {
                // Lines that do not match the pattern get INVALID_COMMAND without an id, and the
                // line is logged.
                rez = completeCommand(-1, DmccResponseStatusCode.INVALID_COMMAND, "");

                Log.e(TAG, "NO MATCH: [" + cmd + "]");
            }
        }

        sendResponseToDMCC(rez);
    }

    /**
     * Appends reply bytes to the read buffer under its lock, after waking any waiting reader.
     */
    private void sendResponseToDMCC(byte[] rsp) {

        String strResp = "";
        try {
            strResp = new String(rsp, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (readBuffer) {
            try {
                readBuffer.write(rsp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry point for data written by the host. Text starting with "||" is split on CRLF and each
     * part handled as a command with CRLF put back, because the pattern requires it; a single
     * command without CRLF gets one added. Anything else is taken as the image data announced by
     * IMAGE.LOAD.
     */
    @Override
    protected void writeImpl(byte[] buffer, int offset, int length) throws Exception {

        String str = "";
        try {
            str = new String(buffer, offset, length, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (str.startsWith("||")) {

            if (!str.contains("\r\n")) {
                handleCommand(str + "\r\n");
            } else {
                // Example: ||>GET A, CRLF, ||>GET B splits into two commands, each handled with a
                // trailing CRLF.
                String[] cmds = str.split("\r\n");
                for (int x = 0; x < cmds.length; x++) {
                    handleCommand(cmds[x] + "\r\n");
                }
            }
        } else {
            //image data
            byte[] responseBytes = completeCommand(expectedDataCommandID, expectedDataCommandResponse, "");

            // The image is scanned only if IMAGE.LOAD parsed cleanly and the buffer length matches
            // exactly. 2048 announced but 2000 received replies INVALID_PARAM_OR_MISSING_FEATURE,
            // and an error recorded while parsing is sent unchanged.
            if (expectedDataCommandResponse == DmccResponseStatusCode.NO_ERROR) {
                if (expectedDataValue != -1 && expectedDataValue == buffer.length) {
                    //process image
                    responseBytes = completeCommand(expectedDataCommandID, DmccResponseStatusCode.NO_ERROR, "");
                    scanImage(buffer);
                } else {
                    //send error
                    responseBytes = completeCommand(expectedDataCommandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                }
            }

            //reset temp image data
            expectedDataValue = -1;
            // After every data write the state is reset, so a further data write without a new
            // IMAGE.LOAD is answered INVALID_PARAM_OR_MISSING_FEATURE without an id.
            expectedDataCommandID = -1;
            expectedDataCommandResponse = DmccResponseStatusCode.NO_ERROR;

            sendResponseToDMCC(responseBytes);
        }
    }


    @Override
    protected int readImpl(byte[] buffer, int offset, int length) {
        // Passes a timeout of 0 to the inherited read.
        return read(buffer, offset, length, 0);
    }

    /**
     * Counters reported by the XML statistics. They only grow for the life of this object.
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int triggersMissed = 0;

    /**
     * Blocking read. It returns as soon as any bytes are available (up to length), 0 when a
     * positive timeout passes with no data, and -1 after disconnect or on an exception. A timeout
     * of 0 or less waits without end in 10 ms slices; a positive timeout is also used as the wait
     * slice.
     */
    @Override
    protected int readImpl(byte[] buffer, int offset, int length, int timeout) {
        if (length == 0) {
            return 0;
        } else {

            long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            if (timeout <= 0) {
                timeout = 10;
            }

            try {
                while (true) {
                    // Thread-blocking checking the size of the current buffer for data.
                    synchronized (readBuffer) {
                        // Check for a disconnection from the device.
                        if (readBufferPos == -1) {
                            return -1;
                        }
                        // Transfer the bytes from the readBuffer if
                        // data is available.

                        int readLen = feedBuffer(buffer, offset, length);
                        if (readLen > 0) {
                            log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                            return readLen;
                        }
                    }
                    // The deadline is checked and the wait done outside the buffer lock, so
                    // writers are not blocked while this thread waits.
                    if (System.currentTimeMillis() >= end)
                        return 0;
                    // No data available - wait for readBuffer to be written to.
                    synchronized (readLock) {
                        readLock.wait(timeout);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        }
    }

    // Tracks the current position in the readBuffer (the furthest "read to" point).
    private int readBufferPos;

    /**
     * Copies the next unread bytes into the caller's array and advances readBufferPos. Once
     * everything is read, the buffer is reset so it does not keep growing. Callers must hold the
     * readBuffer lock; with 10 bytes buffered, position 4 and 100 requested, 6 are copied and the
     * buffer is emptied.
     */
    private int feedBuffer(byte[] buffer, int offset, int maxBytes) {
        // Validate that we will not overrun the buffer that is going to be filled.
        byte[] bufferedBytes = readBuffer.toByteArray();

        if (readBufferPos + maxBytes > bufferedBytes.length) {
            maxBytes = bufferedBytes.length - readBufferPos;
        }

        System.arraycopy(bufferedBytes, readBufferPos, buffer, offset, maxBytes);
        readBufferPos += maxBytes;

        if (readBufferPos >= bufferedBytes.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }

        return maxBytes;
    }

    /**
     * Names used in the XML and SVG output. Several types share a name, such as 3 to 6 all giving
     * Databar, and numbers not listed, 35 and 36 among them, give Unknown.
     */
    private String symbologyTypeToStringName(int type) {
        switch (type) {
            case 0:
                return "None";
            case 1:
                return "Data Matrix";
            case 2:
                return "Code 39";
            case 3:
            case 4:
            case 5:
            case 6:
                return "Databar";
            case 7:
            case 8:
            case 9:
            case 10:
                return "UPC/EAN";
            case 11:
                return "Code 128";
            case 12:
                return "PDF417";
            case 13:
                return "QR";
            case 14:
                return "AztecCode";
            case 15:
                return "Interleaved 2 of 5";
            case 16:
                return "Code 25";
            case 17:
                return "Code 93";
            case 18:
                return "Codabar";
            case 19:
                return "DotCode";
            case 20:
                return "Code 128";
            case 21:
                return "Code 25";
            case 22:
                return "Code 11";
            case 23:
                return "MSI";
            case 24:
            case 25:
            case 26:
            case 27:
                return "Code 25";
            case 28:
                return "QR";
            case 29:
                return "MaxiCode";
            case 30:
                return "POSTNET";
            case 31:
                return "PLANET";
            case 32:
                return "USPS OneCode";
            case 33:
                return "British Post";
            case 34:
                return "Micro PDF417";
            case 37:
                return "Telepen";
            default:
                return "Unknown";
        }
    }


    /**
     * Always returns true without any check.
     */
    @Override
    protected boolean authenticate(int i) throws IOException {
        return true;
    }

}
