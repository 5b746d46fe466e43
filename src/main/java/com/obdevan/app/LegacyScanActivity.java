/*
 * Runs a portrait QR scanner on the legacy camera: a full-screen preview under a dimmed
 * viewfinder, with each preview frame handed to QrDecoder on a background HandlerThread. The first
 * decoded text is returned as RESULT_OK under EXTRA_TEXT. The camera opens only once the surface
 * exists and the permission is granted, and is released on pause or surface loss. When a frame
 * fails to decode, the estimated module size goes back to the main thread, where ZoomController
 * picks a zoom ratio. Each zoom change opens a settle window during which frames are skipped. The
 * volatile flags are the only state shared with the decode thread.
 */
package com.obdevan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * QR scan screen built on the legacy {@link android.hardware.Camera} API, with automatic and manual zoom.
 */
@SuppressWarnings("deprecation")
public class LegacyScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Intent extra key under which the decoded text is returned to the caller.
     */
    static final String EXTRA_TEXT = "text";

    /**
     * Settle window after any zoom change, applied by both setZoomIndex and autoZoom.
     */
    private static final long SETTLE_MS = 700;

    /**
     * Created during activity construction, so it posts to the main looper.
     */
    private final Handler main = new Handler();
    /**
     * Read and updated only on the main thread, from the seek bar listener and autoZoom.
     */
    private final ZoomController zoom = new ZoomController();

    private SurfaceView surface;
    private SeekBar zoomBar;
    private TextView tip;
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    private Camera camera;
    private boolean surfaceReady;
    /**
     * Starts empty, so autoZoom returns early until open() finds zoom support.
     */
    private List<Integer> zoomRatios = new ArrayList<>();
    /**
     * Serves at once as the index into zoomRatios, the Camera zoom parameter and the seek bar
     * progress.
     */
    private int zoomIndex;

    // Frames captured before this time are skipped while a zoom change settles.
    private volatile long ignoreFramesUntil;
    /**
     * Set on the preview thread before a decode job is posted and cleared when that job ends, so
     * frames arriving during a decode are dropped instead of queued.
     */
    private volatile boolean busy;
    /**
     * Latched once text is found; after that, frames and zoom updates are ignored.
     */
    private volatile boolean done;
    private int frames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Density multiplier that turns the dp sizes below into pixels.
        float d = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        root.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        root.addView(new View(this) {
            final Paint dim = new Paint();
            final Paint line = new Paint();

            {
                dim.setColor(0x88000000);
                line.setColor(0xFFD7A86E);
                line.setStyle(Paint.Style.STROKE);
                line.setStrokeWidth(2.5f * d);
            }

            @Override
            protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                // Square side is 86% of the shorter edge, centred and raised by 56dp; e.g.
                // 1080x2000 at density 3 gives side 928.8 and top (2000-928.8)/2-168 = 367.6.
                float s = Math.min(w, h) * 0.86f;
                RectF box = new RectF((w - s) / 2, (h - s) / 2 - 56 * d, (w + s) / 2, (h + s) / 2 - 56 * d);
                // The four dim rectangles tile the area around the box without overlapping, so the
                // shade stays uniform.
                c.drawRect(0, 0, w, box.top, dim);
                c.drawRect(0, box.bottom, w, h, dim);
                c.drawRect(0, box.top, box.left, box.bottom, dim);
                c.drawRect(box.right, box.top, w, box.bottom, dim);
                float arm = 28 * d;
                // i = 0..3 are top-left, top-right, bottom-left and bottom-right, with the arm
                // signs chosen so each bracket points into the box.
                for (int i = 0; i < 4; i++) {
                    float x = (i % 2 == 0) ? box.left : box.right;
                    float y = (i < 2) ? box.top : box.bottom;
                    float dx = (i % 2 == 0) ? arm : -arm;
                    float dy = (i < 2) ? arm : -arm;
                    c.drawLine(x, y, x + dx, y, line);
                    c.drawLine(x, y, x, y + dy, line);
                }
            }
        }, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        tip = new TextView(this);
        tip.setText("将二维码放进取景框，会自动对焦并缩放");
        tip.setTextColor(0xFFE8ECF3);
        tip.setTextSize(13);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding((int) (28 * d), 0, (int) (28 * d), 0);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        tlp.bottomMargin = (int) (168 * d);
        root.addView(tip, tlp);

        zoomBar = new SeekBar(this);
        // Stays at 0 until open() sets the camera's maximum zoom index.
        zoomBar.setMax(0);
        FrameLayout.LayoutParams zlp = new FrameLayout.LayoutParams(MATCH_PARENT, (int) (40 * d), Gravity.BOTTOM);
        zlp.setMargins((int) (36 * d), 0, (int) (36 * d), (int) (116 * d));
        root.addView(zoomBar, zlp);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Programmatic setProgress calls from autoZoom arrive with fromUser false and are
                // ignored here, so only real drags count as manual zoom.
                if (camera == null || !fromUser) return;
                zoom.manual(System.currentTimeMillis());
                setZoomIndex(p);
                setTip("手动缩放中（5 秒后恢复自动）");
            }
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {}
        });

        TextView close = new TextView(this);
        close.setText("取消");
        close.setTextColor(Color.WHITE);
        close.setTextSize(16);
        close.setGravity(Gravity.CENTER);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(0x66000000);
        cbg.setCornerRadius(14 * d);
        cbg.setStroke((int) d, 0x44FFFFFF);
        close.setBackground(cbg);
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(MATCH_PARENT, (int) (52 * d), Gravity.BOTTOM);
        clp.setMargins((int) (24 * d), 0, (int) (24 * d), (int) (40 * d));
        root.addView(close, clp);

        // Refocuses on finger release and consumes the whole gesture.
        surface.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) refocus();
            return true;
        });

        setContentView(root);
        // ZXing work runs on this thread to keep decoding off the main thread.
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());

        // When permission is already granted, surfaceCreated opens the camera; otherwise the
        // result callback does.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            // If the surface isn't ready yet, surfaceCreated calls open() later.
            if (surfaceReady) open();
        } else {
            Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /** Kick off a fresh autofocus sweep. */
    private void refocus() {
        if (camera == null) return;
        try {
            // Cancels any sweep in progress before starting a new one; the empty callback means
            // the result is unused, and any exception is ignored.
            camera.cancelAutoFocus();
            camera.autoFocus((ok, c) -> {
            });
        } catch (Exception ignored) {
        }
    }

    private void open() {
        // Guard keeps open() idempotent across its three callers: surfaceCreated, onResume and the
        // permission result.
        if (camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // Any failure here or below, including a device with no camera, reaches the catch,
            // which shows a message and closes the screen.
            camera = Camera.open(); // back camera
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFocusModes();
            // Prefers continuous focus, falls back to single autofocus, and otherwise keeps the
            // driver default.
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Pick the largest preview size that does not exceed 3.3 Mpx.
            Camera.Size best = null;
            // E.g. 1920x1080 (2,073,600 px) is eligible but 2560x1440 (3,686,400 px) is skipped;
            // if every size is too big, the default preview size stays.
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                long px = (long) s.width * s.height;
                if (px > 3_300_000L) continue;
                if (best == null || px > (long) best.width * best.height) best = s;
            }
            if (best != null) p.setPreviewSize(best.width, best.height);

            if (p.isZoomSupported()) {
                // Ratios are in hundredths (100 = 1x), and list position i matches zoom parameter
                // i, so the bar range 0..getMaxZoom lines up with list indices.
                zoomRatios = p.getZoomRatios(); // ascending
                zoomBar.setMax(p.getMaxZoom());
                zoomIndex = 0;
            } else {
                zoomBar.setEnabled(false);
            }
            camera.setParameters(p);
            // Rotates only the on-screen preview for portrait; frame data keeps the sensor
            // orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surface.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
            // Delayed first sweep, started once the preview is running.
            main.postDelayed(this::refocus, 600);
        } catch (Exception ex) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done || busy) return;
        long now = System.currentTimeMillis();
        if (now < ignoreFramesUntil) return; // a zoom just fired — skip stale frames

        // Size is read here, on the callback thread, so the decode job never touches Camera.
        Camera.Size size = cam.getParameters().getPreviewSize();
        busy = true;
        decodeHandler.post(() -> {
            try {
                String text = QrDecoder.decodeFrame(data, size.width, size.height);
                if (text != null) {
                    // Re-checks done so only one result is ever posted.
                    if (!done) {
                        done = true;
                        main.post(() -> {
                            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TEXT, text));
                            finish();
                        });
                    }
                    return;
                }
                // Reached only when decoding failed; the estimate goes to the main thread for the
                // zoom decision.
                float est = QrDecoder.estimateModulePx(data, size.width, size.height);
                main.post(() -> autoZoom(est));
            } finally {
                // Runs on success, failure or exception, so a throwing decoder can't stall later
                // frames.
                busy = false;
            }
        });
    }

    /** Main thread only — all Camera/SeekBar/tip/ZoomController access stays off the decode thread. */
    private void autoZoom(float est) {
        if (camera == null || done || zoomRatios.isEmpty()) return;
        long now = System.currentTimeMillis();
        int current = zoomRatios.get(zoomIndex);
        int ceiling = zoomRatios.get(zoomRatios.size() - 1);
        // A want of zero or less leaves the zoom unchanged; a positive want is a target ratio in
        // hundredths.
        int status = zoom.status(now, est);
        int want = zoom.next(est, now, current, ceiling);

        if (want > 0) {
            // Snap to the first zoom ratio at or above `want`, or the largest one.
            int idx = zoomRatios.size() - 1;
            for (int i = 0; i < zoomRatios.size(); i++) {
                if (zoomRatios.get(i) >= want) {
                    idx = i;
                    break;
                }
            }
            // Skipping equal indices avoids resetting the settle window and refocusing on every
            // frame.
            if (idx != zoomIndex) {
                setZoomIndex(idx);
                zoomBar.setProgress(idx);
                ignoreFramesUntil = now + SETTLE_MS;
                main.postDelayed(this::refocus, 250);
            }
        }
        // Other status values leave the current tip in place.
        if (status == 0) {
            setTip(est < ZoomController.MIN_OK_PX ? "已发现二维码，正在自动放大…" : "已发现二维码，正在识别…");
        } else if (status == 1) {
            setTip("未发现二维码，正在尝试不同缩放…（可靠近一些）");
        }
    }

    private void setZoomIndex(int idx) {
        if (camera == null) return;
        // Clamps to the list; e.g. 9 with four ratios becomes 3, and with an empty list
        // min(idx,-1) and max(0,…) give 0.
        idx = Math.max(0, Math.min(idx, zoomRatios.size() - 1));
        try {
            Camera.Parameters p = camera.getParameters();
            p.setZoom(idx);
            camera.setParameters(p);
            // Index and settle window are updated only after setParameters succeeds, so a failed
            // change leaves the previous state.
            zoomIndex = idx;
            ignoreFramesUntil = System.currentTimeMillis() + SETTLE_MS;
        } catch (Exception ignored) {
        }
    }

    private void setTip(String s) {
        // Skips setText when the text is unchanged, since this runs on every failed frame.
        if (!s.contentEquals(tip.getText())) tip.setText(s);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Lets onResume and the permission callback know open() may proceed.
        surfaceReady = true;
        open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        release();
    }

    @Override
    protected void onPause() {
        // Freed before super so other apps can use the camera; onResume or surfaceCreated reopens
        // it.
        release();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceReady) open();
    }

    @Override
    protected void onDestroy() {
        // quitSafely lets decode jobs already queued finish before the thread stops.
        if (decodeThread != null) decodeThread.quitSafely();
        super.onDestroy();
    }

    private void release() {
        if (camera != null) {
            try {
                // Detaches the callback first so no frame reaches onPreviewFrame mid-teardown;
                // release runs even if stopping fails, and the null lets open() reopen later.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            camera.release();
            camera = null;
        }
    }

}
