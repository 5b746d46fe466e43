package com.obdevan.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Network;
import android.net.VpnService;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The VPN service. Sequence:
 *   1. Build the Android VpnService TUN interface (routes 0/0, ::/0; DNS 172.19.0.2).
 *   2. Start the core subprocess in "vpn" mode, passing the profile and
 *      radar token as one JSON request.
 *   3. Connect to the core's unix socket and pass the TUN fd via SCM_RIGHTS.
 *   4. Parse the core's JSON-lines (ready/verified/ipquality/error) and
 *      publish them to the listener.
 */
public class TunnelService extends VpnService {
    private static final String TAG = "ObdeVan";

    static final String ACTION_START = "com.obdevan.app.START";
    static final String ACTION_STOP = "com.obdevan.app.STOP";
    static final String EXTRA_PROFILE = "profile";

    enum State { OFF, STARTING, CONNECTED, ERROR }

    interface Listener { void onState(State s, String detail); }

    static volatile Listener listener;
    static volatile State state = State.OFF;
    static volatile String detail = "";

    /** IP information from the latest successful probe; null until one lands. */
    static volatile IpInfo ipInfo;

    private Process process;
    private ParcelFileDescriptor tun;
    private volatile Thread worker;
    private String verifiedText = "";
    private final ArrayDeque<String> errTail = new ArrayDeque<>();

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * State and detail are stored before the listener is read, so a listener attached later can
     * still read the latest values. The listener is read once into a local, so clearing it
     * concurrently cannot cause a null call. Delivery always happens on the main thread.
     */
    static void publish(State s, String d) {
        state = s; detail = d;
        Listener l = listener;
        if (l != null) main.post(() -> l.onState(s, d));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            shutdown(); stopSelf(); return START_NOT_STICKY;
        }
        if (intent == null || intent.getStringExtra(EXTRA_PROFILE) == null) {
            // Without a profile JSON the tunnel can't be established. Just stop cleanly.
            stopSelf();
            return START_NOT_STICKY;
        }
        String profileJson = intent.getStringExtra(EXTRA_PROFILE);
        // Tear down any earlier run first, so only one core and one TUN exist. Clearing `process`
        // also makes the old run's readEvents treat its exit as a deliberate stop, not a crash.
        shutdown();
        ipInfo = null;
        publish(State.STARTING, "正在建立 VPN…");
        // Blocking setup and waiting run off the main thread.
        worker = new Thread(() -> connect(profileJson), "ownvps-tunnel");
        worker.start();
        return START_NOT_STICKY;
    }

    private void connect(String profileJson) {
        try {
            // Underlying network: DNS servers, interface name and index.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            LinkProperties lp = (net == null) ? null : cm.getLinkProperties(net);
            if (lp == null) throw new IOException("当前没有可用网络");
            StringBuilder dns = new StringBuilder();
            for (InetAddress a : lp.getDnsServers()) {
                if (dns.length() > 0) dns.append(',');
                dns.append(a.getHostAddress());
            }
            // Fall back to a fixed name and index 1 when the interface is unnamed or the lookup
            // fails.
            String ifName = (lp.getInterfaceName() == null) ? "underlying" : lp.getInterfaceName();
            int ifIndex = 1;
            try {
                NetworkInterface ni = NetworkInterface.getByName(ifName);
                if (ni != null) ifIndex = ni.getIndex();
            } catch (Exception ignored) {}

            Builder b = new Builder()
                    .setSession("Bullet Cloud")
                    .setMtu(1500)
                    .addAddress("172.19.0.1", 30)
                    .addAddress("fd00:198:18::1", 126)
                    .addRoute("0.0.0.0", 0)             // 0.0.0.0/0
                    .addRoute("::", 0)                  // ::/0
                    .addDnsServer("172.19.0.2");

            // Exclude this app itself from the tunnel.
            b.addDisallowedApplication(getPackageName());

            tun = b.establish();
            if (tun == null) throw new IOException("系统没有授予 VPN 权限");

            File sock = new File(getFilesDir(), "tun.sock");

            // Two inputs to the core:
            //   * request JSON — {"profile":{…},"radar_token":"…"}
            //   * env vars     — underlying network's DNS servers and interface
            Map<String, String> env = new HashMap<>();
            env.put("OWNVPS_DNS", dns.toString());
            env.put("OWNVPS_IF_NAME", ifName);
            env.put("OWNVPS_IF_INDEX", String.valueOf(ifIndex));
            String req = new JSONObject()
                    .put("profile", new JSONObject(profileJson))
                    .put("radar_token", new Store(this).radarToken())
                    .toString();
            process = Core.start(this, "vpn", sock.getAbsolutePath(), req, env);
            final Process p = process;
            // Clear the stderr tail before a new drain starts, so an exit message shows only this
            // run's lines.
            synchronized (errTail) { errTail.clear(); }
            // Stderr is read on its own thread. Otherwise a full pipe could block the core while
            // nothing reads it.
            new Thread(() -> drain(p.getErrorStream(), true), "ownvps-stderr").start();
            new Thread(() -> readEvents(p), "ownvps-events").start();

            // Wait up to 10 s for the unix socket to appear, then connect.
            long deadline = System.currentTimeMillis() + 10_000;
            // Poll every 50 ms and fail at once if the core dies early. If 10 s pass with no
            // socket, connect below throws instead.
            while (!sock.exists() && System.currentTimeMillis() < deadline) {
                if (!p.isAlive()) throw new IOException("VPN 内核提前退出");
                Thread.sleep(50);
            }
            // The socket is closed right after the handoff. The core receives its own duplicate of
            // the fd.
            LocalSocket ls = new LocalSocket();
            try {
                ls.connect(new LocalSocketAddress(sock.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
                // Pass the TUN fd to the core via SCM_RIGHTS.
                ls.setFileDescriptorsForSend(new FileDescriptor[]{ tun.getFileDescriptor() });
                // The fd is sent alongside this single data byte, because SCM_RIGHTS ancillary
                // data needs at least one byte of payload.
                ls.getOutputStream().write(1);
                ls.getOutputStream().flush();
            } finally { try { ls.close(); } catch (IOException ignored) {} }
            // Block until the core exits; readEvents() surfaces every line.
            p.waitFor();
        } catch (Exception e) {
            Log.e(TAG, "connect failed", e);
            // A stop or a newer start has already torn this run down; its failure is no news.
            if (Thread.currentThread() != worker) return;
            // Some exceptions have no message, so fall back to toString.
            publish(State.ERROR, e.getMessage() == null ? e.toString() : e.getMessage());
            shutdown(); stopSelf();
        }
    }

    private void readEvents(final Process p) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                Log.i(TAG, "core: " + line);
                // Lines that are not JSON, or that have an unknown event, are only logged.
                try {
                    JSONObject o = new JSONObject(line);
                    String ev = o.optString("event");
                    if ("ready".equals(ev)) {
                        publish(State.CONNECTED, "隧道已建立，正在验证连通性…");
                    } else if ("verified".equals(ev)) {
                        // Kept so that the later ipquality message can put it in front of its own
                        // summary.
                        verifiedText = o.optBoolean("ok")
                                ? "已连接，HTTPS 验证 " + o.optLong("ms") + " ms"
                                : "已连接，但 HTTPS 验证未通过";
                        publish(State.CONNECTED, verifiedText + (o.optBoolean("ok") ? "\nIP 干净度检测中…" : ""));
                    } else if ("ipquality".equals(ev)) {
                        List<Locale> ls = new ArrayList<>();
                        LocaleList ll = LocaleList.getDefault();
                        for (int i = 0; i < ll.size(); i++) ls.add(ll.get(i));
                        IpInfo info = new IpInfo(o, ls, TimeZone.getDefault(), System.currentTimeMillis());
                        if (info.ok) { ipInfo = info; publish(State.CONNECTED, info.summary(verifiedText)); }
                        else publish(State.CONNECTED, verifiedText + "\nIP 信息查询失败（IPPure、ip-api 均不可用）");
                    } else if ("error".equals(ev) || o.has("error")) {
                        publish(State.ERROR, o.optString("error"));
                    }
                } catch (Exception ignored) {}
            }
        } catch (IOException ignored) {}
        // The stream ends when the core exits — only report a crash if this process died
        // unexpectedly. Stops and restarts clear `process` or leave the state OFF, and must not be
        // reported as a crash; after the core's own error the run is torn down without one.
        if (state == State.OFF || p != process) return;
        if (state == State.ERROR) { shutdown(); stopSelf(); return; }
        String tail;
        int code = -1;
        synchronized (errTail) { tail = String.join(" | ", errTail); }
        // The stream can end before the process exits, so wait here for the real exit code.
        try { code = p.waitFor(); } catch (InterruptedException ignored) {}
        publish(State.ERROR, "内核已退出（退出码 " + code + "）" + (tail.isEmpty() ? "" : "：" + tail));
        shutdown(); stopSelf();
    }

    private void drain(InputStream in, boolean log) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            String l;
            while ((l = r.readLine()) != null) {
                if (log) Log.w(TAG, "core-err: " + l);
                synchronized (errTail) {
                    // Keep at most 4 lines of 160 chars each, so the exit message stays short.
                    errTail.addLast(l.length() > 160 ? l.substring(0, 160) : l);
                    while (errTail.size() > 4) errTail.removeFirst();
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Called from the main thread and from worker threads. Swapping each field to null first makes
     * repeat calls no-ops; clearing `worker` tells the ended run's worker that it was stopped.
     */
    private synchronized void shutdown() {
        worker = null;
        Process p = process; process = null;
        if (p != null) p.destroy();
        ParcelFileDescriptor t = tun; tun = null;
        if (t != null) try { t.close(); } catch (IOException ignored) {}
    }

    @Override public void onRevoke() {
        shutdown();
        publish(State.OFF, "VPN 权限被系统收回");
        stopSelf();
    }

    @Override public void onDestroy() {
        // Publish OFF only from a live state, keeping an ERROR message visible.
        if (state == State.CONNECTED || state == State.STARTING) {
            publish(State.OFF, "已断开");
        }
        shutdown();
        super.onDestroy();
    }
}
