/*
 * Drives scanning on the host from start to finish. MainActivity's scan button starts
 * ScanActivity; CameraX finds no camera there, so it starts LegacyScanActivity, which runs on
 * Robolectric's camera shadow. Frames built with QrDecoderTest's helpers go in through the preview
 * callback. Each activity result is handed back by hand until MainActivity downloads the scanned
 * subscription from a local HttpServer. Two other tests cover zooming in on a code too small to
 * read, and the denied-permission and cancel exits.
 */
package com.obdevan.app;

import static com.obdevan.app.MainActivityTest.find;
import static com.obdevan.app.MainActivityTest.waitFor;
import static com.obdevan.app.QrDecoderTest.frame;
import static com.obdevan.app.QrDecoderTest.qr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Job 3 on the host's camera: CameraX finds none, so ScanActivity hands over to LegacyScanActivity. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ScanTest {

    @Before
    public void camera() {
        // The grant lets both scan screens go on without asking; the denial test revokes it for
        // its own case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The parameters are set on a camera that is opened and released here, and the
        // preview-size and zoom assertions rely on the activity seeing them later. Zoom indices 0
        // to 5 map to the six ratios, from 1x to 4x.
        Camera c = Camera.open();
        Camera.Parameters p = c.getParameters();
        ShadowCamera.ShadowParameters sp = Shadow.extract(p);
        sp.addSupportedPreviewSize(1280, 720);
        sp.addSupportedPreviewSize(1920, 1080);
        sp.addSupportedPreviewSize(2560, 1440);
        p.set("zoom-supported", "true");
        p.set("max-zoom", "5");
        p.set("zoom-ratios", "100,150,200,250,300,400");
        c.setParameters(p);
        c.release();
    }

    @After
    public void shutdown() throws Exception {
        // Blocks until CameraX's provider has shut down, so the next test's ScanActivity starts
        // with a fresh provider.
        ProcessCameraProvider.shutdown().get();
    }

    /** Builds the legacy screen from its intent and lets its surface come up, as the system does. */
    private static LegacyScanActivity legacy(Intent intent) {
        LegacyScanActivity a = Robolectric.buildActivity(LegacyScanActivity.class, intent).setup().get();
        SurfaceView sv = (SurfaceView) find(a.getWindow().getDecorView(), SurfaceView.class::isInstance);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        // Robolectric's fake holder never calls its callbacks itself, so surfaceCreated is
        // delivered here by hand.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        return a;
    }

    @Test
    public void scannedUrlIsImported() throws Exception {
        // Port 0 picks a free port. The handler serves the same subscription for any path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = MainActivityTest.SUBSCRIPTION.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sub.json";
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            find(main.getWindow().getDecorView(), "扫码").performClick();
            Intent toScan = shadowOf(main).getNextStartedActivityForResult().intent;
            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, toScan).setup().get();
            // The hand-over happens after CameraX reports no camera, not during setup, so it is
            // polled for.
            waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null);
            Intent toLegacy = shadowOf(scan).getNextStartedActivityForResult().intent;
            assertEquals(LegacyScanActivity.class.getName(), toLegacy.getComponent().getClassName());

            LegacyScanActivity legacy = legacy(toLegacy);
            Camera camera = ReflectionHelpers.getField(legacy, "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Of the three sizes, 2560x1440 is about 3.7 Mpx and over the limit. 1920x1080, about
            // 2.1 Mpx, is the largest allowed.
            assertEquals("largest preview up to 3.3 Mpx", 1920 * 1080, size.width * size.height);
            int[] side = new int[1];
            // At 3 px per module the code reads at once, so the screen should finish with the URL
            // as its result.
            shadowOf(camera).invokePreviewCallback(frame(qr(url, 3, 4, 0, 255, side), side[0], 1920, 1080));
            waitFor(legacy::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(legacy).getResultCode());
            assertEquals(url, shadowOf(legacy).getResultIntent().getStringExtra(ScanActivity.EXTRA_TEXT));

            // Robolectric passes no results between activities, so each one is forwarded here:
            // from legacy to ScanActivity, then from ScanActivity to MainActivity, which then
            // fetches the URL from the server.
            shadowOf(scan).receiveResult(toLegacy, Activity.RESULT_OK, shadowOf(legacy).getResultIntent());
            assertTrue(scan.isFinishing());
            shadowOf(main).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            // The toast does not appear within receiveResult, so it is polled for before the
            // stored URL is checked.
            waitFor(() -> "订阅已更新".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(url, new Store(main).subscriptionUrl());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void codeTooSmallToReadZoomsIn() throws Exception {
        LegacyScanActivity a = legacy(new Intent());
        Camera camera = ReflectionHelpers.getField(a, "camera");
        int[] side = new int[1];
        // A long text at 1.8 px per module: the finder patterns are found (~1.7 px), the data is not read.
        int[] px = qr("http://127.0.0.1/" + new String(new char[800]).replace('\0', 'x'), 1.8, 4, 0, 255, side);
        shadowOf(camera).invokePreviewCallback(frame(px, side[0], 1920, 1080));
        waitFor(() -> camera.getParameters().getZoom() > 0);
        // 4.6 / 1.71 is about 2.69, which asks for ratio 269. The first listed ratio at or above
        // it is 300, which is zoom index 4.
        assertEquals("first ratio at or above 100 * 4.6 / 1.71", 4, camera.getParameters().getZoom());
        assertNotNull(find(a.getWindow().getDecorView(), "已发现二维码，正在自动放大…"));
        assertTrue(!a.isFinishing());
    }

    @Test
    public void deniedPermissionAndCancelCloseTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LegacyScanActivity denied = Robolectric.buildActivity(LegacyScanActivity.class).setup().get();
        // The denial is delivered by calling the permission callback directly, with request code
        // 1.
        denied.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机权限才能扫码", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        LegacyScanActivity cancelled = Robolectric.buildActivity(LegacyScanActivity.class).setup().get();
        find(cancelled.getWindow().getDecorView(), "取消").performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
