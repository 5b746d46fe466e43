/*
 * Runs TunnelService against the core program in stubs/core, which it starts as a child process of
 * the test JVM. A profile points the service at a local listening socket, and network() gives
 * Robolectric an active network with an interface and DNS server. The tests then follow the state
 * and detail statics through connecting, stopping, failures, revocation and restarts. cores()
 * finds live core processes by file name, so the tests can kill them or wait for them to exit.
 * Statics are reset and leftover cores are killed around each test, because both outlive a test.
 */
package com.obdevan.app;

import static com.obdevan.app.MainActivityTest.find;
import static com.obdevan.app.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Connect, disconnect and the failure paths, with the core stand-in from stubs/core. */
@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    /**
     * A loopback listener on a free port. Its port goes into every profile as the server port.
     */
    private ServerSocket target;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service launches libownvps.so from nativeLibraryDir, so this selects the core in
        // stubs/core. The slow case in failures switches it to another folder.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/core").getAbsolutePath();
        // state and detail are static and would otherwise carry over from the previous test.
        TunnelService.state = TunnelService.State.OFF;
        TunnelService.detail = "";
        target = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        // Kills any core still running, such as the sleeping script from failures, so no child
        // process outlives the test.
        cores().forEach(ProcessHandle::destroyForcibly);
        target.close();
    }

    private void network() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("lo");
        lp.addDnsServer(InetAddress.getByName("127.0.0.53"));
        // Without link properties on the active network, the service reports that no network is
        // available. The interface name and DNS server set here appear in the core's logged
        // arguments.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    private String profile(String server) {
        return "{\"id\":\"p1\",\"name\":\"本机\",\"server\":\"" + server + "\",\"port\":" + target.getLocalPort() + "}";
    }

    private ServiceController<TunnelService> start(String profileJson) {
        // Uses startId 1. A later start on the same controller uses startId 2.
        return Robolectric.buildService(TunnelService.class, new Intent(TunnelService.ACTION_START)
                .putExtra(TunnelService.EXTRA_PROFILE, profileJson)).create().startCommand(0, 1);
    }

    private static List<ProcessHandle> cores() {
        // Only direct children of the test JVM count. A process whose command line cannot be read
        // gives an empty string and is skipped.
        return ProcessHandle.current().children()
                .filter(p -> p.isAlive() && p.info().commandLine().orElse("").contains("libownvps.so"))
                .collect(Collectors.toList());
    }

    private static void waitForState(TunnelService.State s, String detailPart) {
        // Polls until the state and the detail text both match, since the detail passes through
        // several messages while the state stays the same.
        waitFor(() -> TunnelService.state == s && TunnelService.detail.contains(detailPart));
    }

    @Test
    public void connect() throws Exception {
        network();
        Store store = new Store(app);
        store.saveSubscription("http://127.0.0.1/sub", "{\"profiles\":[" + profile("127.0.0.1") + "]}");
        store.select("p1");
        store.saveRadarToken("tok-1");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        View root = activity.getWindow().getDecorView();
        find(root, "连接").performClick();
        // The first click asks for VPN consent. The service intent is started only after RESULT_OK
        // comes back.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent startIntent = shadowOf(activity.getApplication()).getNextStartedService();

        ServiceController<TunnelService> service = Robolectric.buildService(TunnelService.class, startIntent)
                .create().startCommand(0, 1);
        waitForState(TunnelService.State.CONNECTED, "国家/地区与系统语言");
        assertTrue(TunnelService.detail, TunnelService.detail.startsWith("已连接，HTTPS 验证 "));
        assertTrue(TunnelService.detail, TunnelService.detail.contains("\nIP：127.0.0.1\n位置：上海，CN"));
        assertNotNull(TunnelService.ipInfo);
        waitFor(() -> find(root, "已连接\n" + TunnelService.detail) != null);

        String log = ShadowLog.getLogsForTag("ObdeVan").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        // Lines with the core-err: prefix carry the core's own output, here the arguments it was
        // given. Another line ends with " -> " and the canonical path of the tun file in the cache
        // folder.
        assertTrue(log, log.contains("core-err: mode=vpn profile=p1 radar_token=tok-1 dns=127.0.0.53 if=lo/1"));
        assertTrue(log, log.contains(" -> " + new File(app.getCacheDir(), "tun").getCanonicalPath()));

        find(root, "断开").performClick();
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(TunnelService.ACTION_STOP, stop.getAction());
        // The stop intent goes to the same instance with startId 2. Robolectric never destroys a
        // service that stopped itself, so destroy is called here.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        waitFor(() -> cores().isEmpty() && find(root, "连接") != null);
        assertEquals(TunnelService.State.OFF, TunnelService.state);
        assertEquals("已断开", TunnelService.detail);
        screen.pause();
    }

    @Test
    public void failures() throws Exception {
        // network() has not been called yet, so this run must end in the no-network error.
        start(profile("127.0.0.1"));
        waitForState(TunnelService.State.ERROR, "当前没有可用网络");

        network();
        // The core reports its error and exits: the run is torn down and the message stays.
        ServiceController<TunnelService> missingPort = start("{\"id\":\"p2\",\"name\":\"缺端口\",\"server\":\"127.0.0.1\"}");
        waitForState(TunnelService.State.ERROR, "配置缺少 server 或 port");
        waitFor(() -> shadowOf(missingPort.get()).isStoppedBySelf());
        // The detail is exactly the core's message, with no exit-code text added.
        assertEquals("配置缺少 server 或 port", TunnelService.detail);

        start(profile("127.0.0.1"));
        waitForState(TunnelService.State.CONNECTED, "IP：");
        // destroy asks for normal termination, which is SIGTERM on Linux; the detail reports it as
        // exit code 143, which is 128 + 15.
        cores().forEach(ProcessHandle::destroy);
        waitForState(TunnelService.State.ERROR, "内核已退出（退出码 143）：mode=vpn profile=p1");
        waitFor(() -> cores().isEmpty());

        // 127.0.0.2 refuses the verifying connect and is not in the IP table.
        start(profile("127.0.0.2"));
        waitForState(TunnelService.State.CONNECTED, "已连接，但 HTTPS 验证未通过\nIP 信息查询失败");
        cores().forEach(ProcessHandle::destroyForcibly);

        ServiceController<TunnelService> s = start(profile("127.0.0.1"));
        waitForState(TunnelService.State.CONNECTED, "IP：");
        s.get().onRevoke();
        // onRevoke sets OFF and its message at once. The core's exit is only waited for
        // afterwards.
        assertEquals(TunnelService.State.OFF, TunnelService.state);
        assertEquals("VPN 权限被系统收回", TunnelService.detail);
        waitFor(() -> cores().isEmpty());

        // A new start while the earlier core has not opened its socket yet: only the new run goes on.
        File slow = new File(app.getCacheDir(), "slow/libownvps.so");
        slow.getParentFile().mkdirs();
        // A script with the core's file name that sleeps 30 s, so it stays alive without ever
        // opening the socket. Its shebang needs python3 on the host.
        Files.write(slow.toPath(), "#!/usr/bin/env python3\nimport time\ntime.sleep(30)\n".getBytes());
        slow.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = slow.getParent();
        ServiceController<TunnelService> restarted = start(profile("127.0.0.1"));
        waitFor(() -> !cores().isEmpty());
        // Restored before the second start, so only that run gets the working core.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/core").getAbsolutePath();
        restarted.startCommand(0, 2);
        waitForState(TunnelService.State.CONNECTED, "IP：");
        // The first run is abandoned and must not stop the service that now carries the second
        // run.
        assertFalse(shadowOf(restarted.get()).isStoppedBySelf());
    }
}
