/*
 * Drives MainActivity under Robolectric through its own views. It finds views by their text,
 * clicks them and idles the main looper, then checks toasts, started intents and what Store saved.
 * A JDK HttpServer on a free local port serves the subscription file at /sub.json, a 404 at
 * /missing and an HTML page on every other path. Imports finish on a background thread and post to
 * the main looper, so waitFor keeps idling the looper until the expected toast appears. Each test
 * gets a freshly built activity and a reset tunnel state; tearDown destroys the activity and stops
 * the server.
 */
package com.obdevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The main screen's jobs, driven through its views as a user does; a local HTTP server serves stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Read once, relative to the working directory; the tests compare saved text with it exactly.
     */
    static final String SUBSCRIPTION = read("stubs/subscription.json");

    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Store store;

    /**
     * Checked failures are wrapped so the static field initialiser can call this.
     */
    static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = (path.equals("/sub.json") ? SUBSCRIPTION : "<html>not json</html>").getBytes(StandardCharsets.UTF_8);
            // Only /missing gets a 404. Any path other than /sub.json returns 200 with a non-JSON
            // page, which reaches the validation failure.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // TunnelService.state is static and shared between tests, so it is reset before onResume
        // reads it.
        TunnelService.state = TunnelService.State.OFF;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A second Store on the same context reads back what the activity saved.
        store = new Store(activity);
    }

    @After
    public void tearDown() {
        // Runs the full lifecycle down to onDestroy, which also shuts down the activity's io
        // thread.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void importByUrlListsAndSavesTheProfiles() {
        importUrl(base + "/sub.json");
        assertEquals(SUBSCRIPTION, store.subscriptionJson());
        assertEquals(base + "/sub.json", store.subscriptionUrl());
        assertNotNull(find(activity.getWindow().getDecorView(), "○ 本机测试 1"));
        assertNotNull(find(activity.getWindow().getDecorView(), "○ 本机测试 2"));
    }

    @Test
    public void badInputsAreToldAndSaveNothing() {
        // The field starts empty on a fresh store, so this press hits the empty-address check with
        // no network use.
        click("更新");
        assertEquals("订阅地址为空", ShadowToast.getTextOfLatestToast());
        click("粘贴"); // empty clipboard
        assertEquals("订阅地址为空", ShadowToast.getTextOfLatestToast());
        importUrl(base + "/missing");
        assertEquals("订阅下载失败：HTTP 404", ShadowToast.getTextOfLatestToast());
        importUrl(base + "/page.html");
        assertEquals("订阅内容不是有效的配置列表", ShadowToast.getTextOfLatestToast());
        // Port 1 is expected to refuse the connection. The resulting message varies, so only the
        // prefix is checked.
        importUrl("http://127.0.0.1:1/closed");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("订阅下载失败："));
        // After every failed attempt above, nothing at all was stored.
        assertEquals("", store.subscriptionJson());
        assertEquals("", store.subscriptionUrl());
    }

    @Test
    public void pastedUrlIsImported() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The leading space and trailing newline exercise the trim in importSubscription.
        cm.setPrimaryClip(ClipData.newPlainText("url", " " + base + "/sub.json\n"));
        click("粘贴");
        // No toast reset happened here, so the test waits for the success text instead of counting
        // toasts.
        waitFor(() -> "订阅已更新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(base + "/sub.json", store.subscriptionUrl());
    }

    @Test
    public void selectedProfileIsMarkedAndSurvivesARestart() {
        importUrl(base + "/sub.json");
        click("○ 本机测试 2");
        assertEquals("local-2", store.selected());
        // The activity is destroyed and rebuilt, so the filled marker can only come from the
        // selection Store kept.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertNotNull(find(activity.getWindow().getDecorView(), "● 本机测试 2"));
        assertNotNull(find(activity.getWindow().getDecorView(), "○ 本机测试 1"));
    }

    @Test
    public void radarTokenTypedInTheDialogIsSaved() {
        click("编辑");
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dlg.getWindow().getDecorView(), EditText.class::isInstance)).setText("  tok-42 ");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click handler run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity passes the raw text, so the stripped spaces show that Store.saveRadarToken
        // trims it.
        assertEquals("tok-42", store.radarToken());
        assertNotNull(find(activity.getWindow().getDecorView(), "已设置"));
    }

    @Test
    public void powerAsksConsentThenStartsTheTunnelWithTheSelectedProfile() throws Exception {
        click("连接");
        assertEquals("请先选择一个配置", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        importUrl(base + "/sub.json");
        click("○ 本机测试 1");
        click("连接");
        // Here prepare reports that consent is needed, so the consent intent is recorded as
        // started for a result and no service has started yet.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // Feeding RESULT_OK back runs onActivityResult with REQ_VPN, which starts the tunnel.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);

        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(TunnelService.ACTION_START, start.getAction());
        JSONObject profile = new JSONObject(start.getStringExtra(TunnelService.EXTRA_PROFILE));
        assertEquals("local-1", profile.getString("id"));
        // The whole profile object is sent, so subscription fields such as port arrive intact.
        assertEquals(8443, profile.getInt("port"));

        // Setting the shared static state makes onPower take the stop branch, even though the
        // button label still reads 连接 because show was not called.
        TunnelService.state = TunnelService.State.CONNECTED;
        click("连接");
        assertEquals(TunnelService.ACTION_STOP, shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void pickedPictureOfAQrCodeIsImported() throws Exception {
        String url = base + "/sub.json";
        // The 300 by 300 module matrix is painted pixel by pixel in black and white, so the
        // activity decodes a real PNG.
        BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        File qr = pngFile(b, "qr.png");
        // A fresh bitmap is fully transparent and holds no code, which checks the not-found toast.
        File blank = pngFile(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), "blank.png");

        pick(blank);
        waitFor(() -> "图片中没有找到二维码".equals(ShadowToast.getTextOfLatestToast()));
        pick(qr);
        waitFor(() -> "订阅已更新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(url, store.subscriptionUrl());
    }

    private File pngFile(Bitmap b, String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private void pick(File f) {
        click("图片");
        Intent get = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // A file URI is returned as the picked content, and the activity opens it through
        // getContentResolver.
        shadowOf(activity).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private void importUrl(String url) {
        ((EditText) find(activity.getWindow().getDecorView(), EditText.class::isInstance)).setText(url);
        // Clearing the toasts lets the wait count exactly the progress toast plus the result
        // toast.
        ShadowToast.reset();
        click("更新");
        // More than one toast means the result toast has followed the progress toast.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
    }

    private void click(String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        // Runs anything the click posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls the main looper until the condition holds; background work posts its results there. */
    static void waitFor(BooleanSupplier done) {
        // Fifteen seconds, the same as the connect and read timeouts in download.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives the io thread time to finish and post.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static View find(View v, String text) {
        // contentEquals compares the whole text, so a marker prefix such as ○ must be part of the
        // search string.
        return find(v, t -> t instanceof TextView && text.contentEquals(((TextView) t).getText()));
    }

    static View find(View v, Predicate<View> match) {
        // The search is depth-first, parent before children. The first match in that order wins,
        // and the result is null when nothing matches.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }
}
