/*
 * Full-screen QR scanner built in code: it binds a CameraX preview and an analysis stream to the
 * back camera and returns the first non-empty decoded text as the activity result. Each analysis
 * frame goes to ML Kit on the single `exec` thread. When a frame yields nothing, an occasional
 * grayscale copy goes to `QrDecoder` on the separate `slow` thread, and `slowBusy` allows only one
 * such job at a time. Zoom is driven three ways: ML Kit's zoom suggestions, the fallback's
 * `autoZoom`, and the user's slider. `assistFrom`, `ignoreUntil`, `mlZoomAt` and
 * `ZoomController`'s manual window decide which of them may act. The volatile `done` flag stops
 * every path once a result is delivered or the activity is destroyed, and a CameraX failure hands
 * over to `LegacyScanActivity`, whose result is passed straight back.
 */
package com.obdevan.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 摄像头扫码页。ML Kit 扫码 + 画面缩放。
 *
 * 缩放策略：
 *  - 绑定相机 2.5 秒后才允许自动缩放（ML Kit 缩放建议与慢速兜底的自动缩放辅助）。
 *  - 用户拖动滑块时暂停自动缩放，暂停结束后恢复自动。
 */
public class ScanActivity extends ComponentActivity {

    /**
     * Key of the result Intent extra that carries the decoded text.
     */
    static final String EXTRA_TEXT = "text";
    /**
     * Request code for the legacy scanner, matched in onActivityResult.
     */
    private static final int REQ_LEGACY = 21;

    private ProcessCameraProvider provider;
    private BarcodeScanner scanner;
    private ExecutorService exec;
    /**
     * Runs fallbackDecode jobs; slowBusy is claimed in handOff and cleared when the job ends, so
     * frames arriving meanwhile skip the grayscale copy.
     */
    private final ExecutorService slow = Executors.newSingleThreadExecutor();
    private final AtomicBoolean slowBusy = new AtomicBoolean(false);
    private int frameNo;
    /**
     * Read from the exec, slow and main threads, hence volatile; once true it is never reset.
     */
    private volatile boolean done;
    private Camera camera;
    private PreviewView preview;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ZoomController zoom = new ZoomController();
    private volatile long mlZoomAt = 0;   // ML Kit 自动建议上次放大时刻（反抖动）
    private volatile long ignoreUntil = 0; // 本次缩放后暂停自动缩放辅助的截止时刻
    /**
     * Starting at Long.MAX_VALUE keeps every auto-zoom path disabled until bind() sets a real
     * time.
     */
    private volatile long assistFrom = Long.MAX_VALUE; // 自动缩放辅助最早启动时刻
    /**
     * Stays 1 until bind() reads the zoom state; every setZoomRatio call is clamped to it.
     */
    private float maxRatio = 1f;           // 设备最大数字变焦

    private SeekBar zoomBar;
    private TextView tip;
    private boolean userDragging;          // 手指是否按在滑块上

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every dp size below is multiplied by this density to get pixels.
        float d = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        preview = new PreviewView(this);
        preview.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // --- 取景框 + 四角 + 暗色遮罩 ---
        root.addView(new View(this) {
            final Paint dim = new Paint(), line = new Paint();
            { dim.setColor(0x88000000); line.setColor(0xFFD7A86E); line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(2.5f * d); }
            @Override protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                // Square viewfinder, 86% of the shorter side, raised 56 dp; e.g. 1080x2340 px at
                // density 3 gives size 928.8 with left 75.6 and top 705.6 − 168 = 537.6.
                float size = Math.min(w, h) * 0.86f;
                RectF f = new RectF((w - size) / 2, (h - size) / 2 - 56 * d, (w + size) / 2, (h + size) / 2 - 56 * d);
                // Four rectangles dim everything around the viewfinder and leave its inside clear.
                c.drawRect(0, 0, w, f.top, dim); c.drawRect(0, f.bottom, w, h, dim);
                c.drawRect(0, f.top, f.left, f.bottom, dim); c.drawRect(f.right, f.top, w, f.bottom, dim);
                float arm = 28 * d;
                for (int i = 0; i < 4; i++) {
                    // Even i picks the left edge and i < 2 the top, so i = 3 is bottom-right with
                    // both arms negative; each corner's arms point into the frame.
                    float x = (i % 2 == 0) ? f.left : f.right, y = (i < 2) ? f.top : f.bottom;
                    float dx = (i % 2 == 0) ? arm : -arm, dy = (i < 2) ? arm : -arm;
                    c.drawLine(x, y, x + dx, y, line); c.drawLine(x, y, x, y + dy, line);
                }
            }
        }, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // --- 取景框下方提示文字 ---
        tip = new TextView(this);
        tip.setText("将二维码放进取景框，保持稳定");
        tip.setTextColor(0xFFE8ECF3);
        tip.setTextSize(13);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding((int) (28 * d), 0, (int) (28 * d), 0);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        tlp.bottomMargin = (int) (168 * d);
        root.addView(tip, tlp);

        // --- 缩放滑块 ---
        zoomBar = new SeekBar(this);
        // Progress 0..100 maps to linear zoom 0..1 in onProgressChanged.
        zoomBar.setMax(100);
        FrameLayout.LayoutParams zlp = new FrameLayout.LayoutParams(MATCH_PARENT, (int) (40 * d), Gravity.BOTTOM);
        zlp.setMargins((int) (36 * d), 0, (int) (36 * d), (int) (116 * d));
        root.addView(zoomBar, zlp);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (camera == null || !fromUser) return; // 仅响应真实用户拖动，抑制 setProgress 触发的循环
                zoom.manual(System.currentTimeMillis());     // 暂停自动缩放
                // This is linear zoom, not a ratio: progress 40 gives 0.4 of the device's zoom
                // range.
                camera.getCameraControl().setLinearZoom(p / 100f);
                setTip("手动缩放中（5 秒后恢复自动）");
            }
            @Override public void onStartTrackingTouch(SeekBar s) { userDragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) { userDragging = false; } // 松手后缩放变化由 LiveData 回写滑块
        });

        // --- 取消按钮 ---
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

        // --- 点按对焦 ---
        preview.setOnTouchListener((v, ev) -> {
            // Focuses only when the finger lifts; returning true consumes every touch on the
            // preview.
            if (ev.getAction() == MotionEvent.ACTION_UP && camera != null) {
                MeteringPoint mp = preview.getMeteringPointFactory().createPoint(ev.getX(), ev.getY());
                camera.getCameraControl().startFocusAndMetering(
                        new FocusMeteringAction.Builder(mp).build());
            }
            return true;
        });

        setContentView(root);
        // The analyzer and all ML Kit listeners share this one thread, so frameNo and each frame's
        // proxy close are handled serially.
        exec = Executors.newSingleThreadExecutor();
        // The scanner is built before the camera starts; if that fails, scanner stays null and
        // every frame goes to the fallback.
        warmUpScanner();

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // A denial, or an empty result array from a cancelled request, shows a toast and closes
        // the page.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else { Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_LONG).show(); finish(); }
    }

    /** 预热 ML Kit：建自带缩放建议的扫描器。任何初始化失败都不能崩溃。 */
    private void warmUpScanner() {
        try {
            BarcodeScannerOptions.Builder ob = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE);
            // Returning false declines ML Kit's suggestion. It is accepted only after bind's start
            // window and outside the manual-slider pause.
            ZoomSuggestionOptions zopts = new ZoomSuggestionOptions.Builder(ratio -> {
                long now = System.currentTimeMillis();
                // 开场 2.5 秒后才接管；手动操作会更新 manualUntil，期间不接管。
                if (camera == null || done || now < assistFrom || now < zoom.manualUntil()) return false;
                // mlZoomAt blocks fallback zoom for 2.5 s and ignoreUntil for 0.5 s, so the two
                // auto-zoom sources don't fight.
                mlZoomAt = now;
                ignoreUntil = now + 500;
                // Clamped to [1, maxRatio]: a suggestion of 6 on a device with max 4 becomes 4,
                // and 0.8 becomes 1.
                camera.getCameraControl().setZoomRatio(Math.max(1f, Math.min(ratio, maxRatio)));
                // setTip touches a view, so it is posted to the main thread.
                main.post(() -> setTip("已发现二维码，正在自动放大…"));
                return true;
            }).setMaxSupportedZoomRatio(8f).build();
            ob.setZoomSuggestionOptions(zopts);
            scanner = BarcodeScanning.getClient(ob.build());
            // 用一张空白图先跑一次，预热模型
            scanner.process(InputImage.fromBitmap(
                    android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888), 0));
        } catch (Throwable t) { scanner = null; }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so bind() and its UI observers run on the main
        // thread; any error in getting the provider or binding falls back to the legacy scanner.
        f.addListener(() -> {
            try {
                provider = f.get();
                bind();
            } catch (Throwable t) {
                fallbackToLegacy();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bind() {
        Preview p = new Preview.Builder()
                .setResolutionSelector(new ResolutionSelector.Builder()
                        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY).build())
                .build();
        p.setSurfaceProvider(preview.getSurfaceProvider());

        // 分析流取 16:9，目标分辨率 1920x1080。
        ResolutionSelector rs = new ResolutionSelector.Builder()
                .setResolutionStrategy(new ResolutionStrategy(new Size(1920, 1080),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY).build();
        // YUV_420_888 is required because lumaOf treats plane 0 as luma. KEEP_ONLY_LATEST drops
        // frames while the previous proxy is still open, and it stays open until ML Kit completes.
        ImageAnalysis ia = new ImageAnalysis.Builder()
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setResolutionSelector(rs)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Clears any earlier bindings so the two use cases are bound fresh.
        provider.unbindAll();
        camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, p, ia);

        ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
        // The zoom state may not be available right after binding; then maxRatio stays 1 and every
        // zoom request is clamped to 1x.
        maxRatio = zs != null ? Math.max(1f, zs.getMaxZoomRatio()) : 1f;

        // 滑块随实时缩放回写；用户正在拖动时不回写（避免「打平」抖动）
        camera.getCameraInfo().getZoomState().observe(this, state -> {
            // Linear zoom 0.37 becomes progress 37. The check also ignores updates while a finger
            // is on the slider.
            if (state != null && !userDragging) zoomBar.setProgress(Math.round(state.getLinearZoom() * 100f));
        });

        // 自动缩放在绑定 2.5 秒后才启用。
        assistFrom = System.currentTimeMillis() + 2500;

        // The analyzer is attached only after assistFrom is set, so no frame sees the
        // Long.MAX_VALUE placeholder after binding.
        ia.setAnalyzer(exec, this::analyze);

        // 500 毫秒后对画面中心对焦一次
        main.postDelayed(() -> {
            // Re-checks the camera because the delayed task may run after the state has changed.
            if (camera != null)
                camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(
                        preview.getMeteringPointFactory().createPoint(preview.getWidth() / 2f, preview.getHeight() / 2f)).build());
        }, 500);
    }

    private void analyze(ImageProxy proxy) {
        // Every early exit must close the proxy, or the camera stops delivering frames.
        if (done) { proxy.close(); return; }
        android.media.Image media = proxy.getImage();
        if (media == null) { proxy.close(); return; }
        int rotation = proxy.getImageInfo().getRotationDegrees();
        int w = proxy.getWidth(), h = proxy.getHeight();

        if (scanner == null) {
            // The luma is copied before close because the buffer is invalid afterwards; no copy is
            // made while a fallback job is already running.
            byte[] snap = slowBusy.get() ? null : lumaOf(proxy);
            proxy.close();
            handOff(snap, w, h);
            return;
        }
        // ML Kit 为主；本帧没结果时交给慢速解码兜底。
        // 每 3 帧（且兜底空闲时）复制一份灰度供兜底使用。
        byte[] snap = (frameNo++ % 3 == 0 && !slowBusy.get()) ? lumaOf(proxy) : null;
        // The InputImage wraps the proxy's media image, so the proxy stays open until the complete
        // listener closes it.
        InputImage image = InputImage.fromMediaImage(media, rotation);
        scanner.process(image)
                .addOnSuccessListener(exec, barcodes -> {
                    for (Barcode b : barcodes) {
                        String v = b.getRawValue();
                        // The first non-empty raw value wins, and the return skips the fallback
                        // hand-off.
                        if (v != null && !v.isEmpty()) { deliver(v); return; }
                    }
                    handOff(snap, w, h);   // ML Kit 没出结果，转给慢速兜底
                })
                .addOnFailureListener(exec, e -> handOff(snap, w, h))
                .addOnCompleteListener(exec, t -> proxy.close());
    }

    private void handOff(byte[] luma, int w, int h) {
        // A frame without a snapshot, or a page already finished, produces no fallback work.
        if (luma == null || done) return;
        // Claims the single fallback slot; if it is taken, this frame's copy is simply dropped.
        if (!slowBusy.compareAndSet(false, true)) return;
        try {
            slow.execute(() -> {
                // finally frees the slot even when decoding throws.
                try { fallbackDecode(luma, w, h); } finally { slowBusy.set(false); }
            });
        } catch (Throwable t) { slowBusy.set(false); }
    }

    /** 慢速兜底解码；解不出时按估计的模块像素做自动缩放辅助。 */
    private void fallbackDecode(byte[] luma, int w, int h) {
        if (done) return;
        String r = QrDecoder.decodeFrame(luma, w, h);
        // A non-null result from decodeFrame is treated as the decoded text.
        if (r != null) { deliver(r); return; }
        long now = System.currentTimeMillis();
        // 自动缩放辅助：开场窗口之后、上次缩放稳定后、且 ML Kit 2.5 秒内没放大过时才触发
        if (now < assistFrom || now < ignoreUntil || now - mlZoomAt < 2500 || camera == null) return;
        // The estimate runs on the slow thread; only the zoom change and tip are posted to main.
        float px = QrDecoder.estimateModulePx(luma, w, h);
        main.post(() -> autoZoom(px));
    }

    /** 自动缩放辅助（慢速兜底解不出时触发），由 ZoomController 决定目标缩放。 */
    private void autoZoom(float px) {
        if (camera == null || done) return;
        long now = System.currentTimeMillis();
        ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
        // Falls back to 1x when the zoom state is not yet available.
        float cur = zs != null ? zs.getZoomRatio() : 1f;
        // st：0 = 已发现码，1 = 未发现码
        int st = zoom.status(now, px);
        // Works in integer percent: 1.5x at a max of 8x is passed as 150 and 800; a result of 0 or
        // less means leave zoom unchanged.
        int nextPct = zoom.next(px, now, Math.round(cur * 100f), Math.round(maxRatio * 100f));
        if (nextPct > 0) {
            // E.g. nextPct 250 sets 2.5x, clamped to [1, maxRatio].
            camera.getCameraControl().setZoomRatio(Math.max(1f, Math.min(nextPct / 100f, maxRatio)));
            ignoreUntil = now + ZoomController.SETTLE_MS; // 让画面稳定后再做下一次缩放
        }
        // 单一信息位随状态切换（setTip 自身避免抖动）
        if (st == 0)
            setTip(px < ZoomController.MIN_OK_PX ? "已发现二维码，正在自动放大…" : "已发现二维码，正在识别…");
        else if (st == 1)
            setTip("未发现二维码，正在尝试不同缩放…（可靠近一些）");
    }

    /** YUV_420_888 的 Y 平面 → 紧凑灰度数组。 */
    private static byte[] lumaOf(ImageProxy proxy) {
        try {
            // Plane 0 of YUV_420_888 is the Y (luma) plane.
            ImageProxy.PlaneProxy p = proxy.getPlanes()[0];
            java.nio.ByteBuffer buf = p.getBuffer();
            int w = proxy.getWidth(), h = proxy.getHeight(), stride = p.getRowStride();
            byte[] out = new byte[w * h];
            // The Math.min guard prevents an underflow exception if the buffer is shorter than
            // w*h.
            if (stride == w) {                       // 行紧凑，整块拷贝
                buf.rewind();
                buf.get(out, 0, Math.min(out.length, buf.remaining()));
            } else {                                  // 有行内填充，只拷有效像素
                // Padded rows: row y starts at y*stride, so with width 1920 and stride 2048 only
                // the first 1920 bytes of each row are copied.
                for (int y = 0; y < h; y++) { buf.position(y * stride); buf.get(out, y * w, w); }
            }
            // Restores the buffer position in case other code reads the plane afterwards.
            buf.rewind();
            return out;
        } catch (Throwable t) { return null; }
    }

    private void deliver(String text) {
        if (done) return;
        // Setting done stops the analyzer, the fallback and the zoom callbacks. The result is
        // posted to main because deliver is called from the exec and slow threads.
        done = true;
        main.post(() -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, text));
            finish();
        });
    }

    /** 仅在文案确实变化时刷新。 */
    private void setTip(String msg) {
        // contentEquals compares against the current CharSequence, so repeated identical tips
        // cause no redraw.
        if (!msg.contentEquals(tip.getText())) tip.setText(msg);
    }

    /** CameraX 初始化失败时的兜底：拉起 LegacyScanActivity。 */
    private void fallbackToLegacy() {
        // Skipped when a result was already delivered.
        if (done) return;
        startActivityForResult(new Intent(this, LegacyScanActivity.class), REQ_LEGACY);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Forwards the legacy scanner's result code and data unchanged, including a cancel.
        if (req == REQ_LEGACY) { setResult(res, data); finish(); }
    }

    @Override
    protected void onDestroy() {
        // Set first so callbacks still in flight stop before resources are released.
        done = true;
        try { if (provider != null) provider.unbindAll(); } catch (Throwable ignored) {}
        if (scanner != null) scanner.close();
        if (exec != null) exec.shutdown();
        // shutdownNow also interrupts a running fallback decode, whereas exec.shutdown only stops
        // new tasks.
        slow.shutdownNow();
        super.onDestroy();
    }
}
