// Stand-in for the lormebex scanning overlay: only the members the project calls. A plain View laid over the
// camera preview draws the viewfinder (the decoder's scanning rectangle, a blinking line, the target rectangle)
// and the outlines of the codes found.
package com.lormebex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

public class MWOverlay extends View {

    public enum OverlayMode {OM_CMB, OM_LEGACY}

    public enum PauseMode {PM_NONE, PM_PAUSE, PM_STOP_BLINKING}

    public static OverlayMode overlayMode = OverlayMode.OM_CMB;
    public static PauseMode pauseMode = PauseMode.PM_PAUSE;
    public static boolean isAttached = false;
    public static boolean isViewportVisible = true;
    public static boolean isBlinkingLineVisible = true;
    public static int viewportLineColor = Color.YELLOW;
    public static int locationLineColor = Color.GREEN;
    public static int targetRectLineColor = Color.RED;
    public static float viewportLineWidth = 3f;
    public static float viewportLineAlpha = 0.5f;
    public static float blinkingLineWidth = 1f;
    public static float blinkingLineAlpha = 1f;

    private static final int BLINKING_LINE_COLOR = Color.RED;
    private static final long LOCATION_MS = 500;

    private static Activity activity;
    private static MWOverlay overlay, viewFinder;
    private static boolean paused = false;
    private static PointF[] locations;
    private static int locationsWidth, locationsHeight;
    private static long locationsTime;

    // the overlay over the preview shows the locations; in OM_CMB mode the viewfinder is a view of its own
    private final boolean showsLocations;
    private final boolean fullScreen;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private MWOverlay(Context context, boolean showsLocations, boolean fullScreen) {
        super(context);
        this.showsLocations = showsLocations;
        this.fullScreen = fullScreen;
    }

    public static void addOverlay(Activity activity, final View previewView) {
        removeOverlay();
        MWOverlay.activity = activity;
        final MWOverlay view = new MWOverlay(activity, true, true);
        overlay = view;
        isAttached = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) previewView.getParent();
                if (parent != null)
                    parent.addView(view, parent.indexOfChild(previewView) + 1, new ViewGroup.LayoutParams(previewView.getLayoutParams()));
            }
        });
    }

    public static void addViewFinderToView(Activity activity, final ViewGroup group, boolean fullScreen) {
        MWOverlay.activity = activity;
        final MWOverlay old = viewFinder;
        final MWOverlay view = new MWOverlay(activity, false, fullScreen);
        viewFinder = view;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detach(old);
                group.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public static void removeOverlay() {
        final MWOverlay o = overlay, v = viewFinder;
        overlay = null;
        viewFinder = null;
        isAttached = false;
        if (activity != null && (o != null || v != null))
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    detach(o);
                    detach(v);
                }
            });
    }

    private static void detach(View view) {
        if (view != null && view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    public static void setPaused(Activity activity, boolean pause) {
        paused = pause;
        refresh();
    }

    public static void showLocations(PointF[] points, int imageWidth, int imageHeight) {
        locations = points;
        locationsWidth = imageWidth;
        locationsHeight = imageHeight;
        locationsTime = SystemClock.uptimeMillis();
        refresh();
    }

    private static void refresh() {
        if (overlay != null)
            overlay.postInvalidate();
        if (viewFinder != null)
            viewFinder.postInvalidate();
    }

    // camera frames are landscape: on a portrait view they are turned by 90 degrees
    private PointF toView(float x, float y, float imageWidth, float imageHeight, boolean turned) {
        if (turned)
            return new PointF((1f - y / imageHeight) * getWidth(), x / imageWidth * getHeight());
        return new PointF(x / imageWidth * getWidth(), y / imageHeight * getHeight());
    }

    // rectangle in percent of the frame: left, top, width, height
    private RectF toView(float[] rect) {
        boolean turned = getWidth() < getHeight();
        PointF a = toView(rect[0], rect[1], 100, 100, turned);
        PointF b = toView(rect[0] + rect[2], rect[1] + rect[3], 100, 100, turned);
        return new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);

        if (!showsLocations || overlayMode == OverlayMode.OM_LEGACY) {
            float[] scanning = BarcodeScanner.getScanningRect();
            if (scanning != null) {
                RectF r = toView(scanning);
                if (fullScreen) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x60000000);
                    canvas.drawRect(0, 0, w, r.top, paint);
                    canvas.drawRect(0, r.bottom, w, h, paint);
                    canvas.drawRect(0, r.top, r.left, r.bottom, paint);
                    canvas.drawRect(r.right, r.top, w, r.bottom, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
                if (isViewportVisible) {
                    paint.setColor(viewportLineColor);
                    paint.setAlpha(Math.round(viewportLineAlpha * 255));
                    paint.setStrokeWidth(viewportLineWidth * density);
                    canvas.drawRect(r, paint);
                }
                if (isBlinkingLineVisible && blinkingLineAlpha > 0) {
                    boolean blinking = !paused || pauseMode == PauseMode.PM_NONE;
                    float phase = blinking ? Math.abs(1f - (SystemClock.uptimeMillis() % 1000) / 500f) : 1f;
                    paint.setColor(BLINKING_LINE_COLOR);
                    paint.setAlpha(Math.round(blinkingLineAlpha * phase * 255));
                    paint.setStrokeWidth(blinkingLineWidth * density);
                    canvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), paint);
                    if (blinking)
                        postInvalidateDelayed(50);
                }
            }
            float[] target = BarcodeScanner.getTargetRect();
            if (target[2] > 0 && target[3] > 0) {
                paint.setColor(targetRectLineColor);
                paint.setStrokeWidth(2 * density);
                canvas.drawRect(toView(target), paint);
            }
        }

        if (showsLocations) {
            PointF[] points = locations;
            long age = SystemClock.uptimeMillis() - locationsTime;
            if (points != null && age < LOCATION_MS) {
                paint.setColor(locationLineColor);
                paint.setStrokeWidth(3 * density);
                Path path = new Path();
                boolean turned = (w < h) != (locationsWidth < locationsHeight);
                for (int i = 0; i + 3 < points.length; i += 4) {
                    for (int k = 0; k < 4; k++) {
                        PointF p = toView(points[i + k].x, points[i + k].y, locationsWidth, locationsHeight, turned);
                        if (k == 0)
                            path.moveTo(p.x, p.y);
                        else
                            path.lineTo(p.x, p.y);
                    }
                    path.close();
                }
                canvas.drawPath(path, paint);
                postInvalidateDelayed(LOCATION_MS - age);
            }
            if (paused && pauseMode == PauseMode.PM_PAUSE)
                canvas.drawColor(0x80000000);
        }
    }
}
