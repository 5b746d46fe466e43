/*
 * Builds the whole main screen in code and drives the subscription and the tunnel from it. Every
 * way to import a subscription ends in importSubscription: typed text, the clipboard, the scanner
 * activity or a picked picture. That method downloads and validates on the single io thread and
 * posts back to the main looper before saving through Store. The profile list and the selection
 * are read from Store each time they are shown. The power button starts or stops TunnelService by
 * intent and asks for VPN consent first. Tunnel state comes from TunnelService's static fields and
 * from a listener that is registered only while the activity is resumed.
 */
package com.obdevan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 主界面：连接开关与状态、订阅导入（地址 / 剪贴板 / 扫码 / 图片）、配置选择、Radar 令牌。
 */
public class MainActivity extends Activity {

    /**
     * Request codes that let onActivityResult tell the scanner, picture picker and VPN consent
     * results apart.
     */
    private static final int REQ_SCAN = 1, REQ_IMAGE = 2, REQ_VPN = 3;

    /**
     * Work on io posts its view updates here, because views may only be touched on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Downloads and picture decoding run here, one at a time; results are posted to main. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private Store store;
    /**
     * Screen density. Every pixel size below is dp times d; for example, 20 * d is 40 px at
     * density 2.
     */
    private float d;
    private TextView status, power, token;
    private EditText url;
    private LinearLayout profiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new Store(this);
        d = getResources().getDisplayMetrics().density;

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding((int) (20 * d), (int) (28 * d), (int) (20 * d), (int) (28 * d));

        // --- 标志 + 状态 + 开关 ---
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brand_logo);
        col.addView(logo, new LinearLayout.LayoutParams(MATCH_PARENT, (int) (72 * d)));

        // Left empty here; show fills it in onResume.
        status = text("", 14, R.color.text_secondary);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, (int) (12 * d), 0, (int) (12 * d));
        col.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        power = button(R.drawable.ic_power, "连接");
        power.setTextSize(18);
        power.setOnClickListener(v -> onPower());
        col.addView(power, new LinearLayout.LayoutParams(MATCH_PARENT, (int) (60 * d)));

        // --- 订阅 ---
        col.addView(heading("订阅"));
        url = new EditText(this);
        url.setSingleLine(true);
        url.setHint("订阅地址 https://…");
        url.setTextColor(getColor(R.color.text_primary));
        url.setHintTextColor(getColor(R.color.steel_lo));
        // Pre-fills the field with the last address that was imported successfully.
        url.setText(store.subscriptionUrl());
        col.addView(url, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout row = new LinearLayout(this);
        TextView paste = button(R.drawable.ic_paste, "粘贴");
        paste.setOnClickListener(v -> pasteFromClipboard());
        TextView scan = button(R.drawable.ic_qr, "扫码");
        // The scanner's text comes back in onActivityResult under REQ_SCAN.
        scan.setOnClickListener(v -> startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN));
        TextView image = button(R.drawable.ic_image, "图片");
        image.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_IMAGE));
        TextView sync = button(R.drawable.ic_sync, "更新");
        // Imports whatever the field holds at the moment of the tap; importSubscription trims it.
        sync.setOnClickListener(v -> importSubscription(url.getText().toString()));
        for (TextView b : new TextView[]{paste, scan, image, sync}) {
            // Width 0 with weight 1 gives the four buttons equal shares of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (48 * d), 1);
            lp.setMargins((int) (3 * d), (int) (6 * d), (int) (3 * d), 0);
            row.addView(b, lp);
        }
        col.addView(row);

        // --- 配置列表 ---
        col.addView(heading("配置"));
        profiles = new LinearLayout(this);
        profiles.setOrientation(LinearLayout.VERTICAL);
        col.addView(profiles);

        // --- Radar 令牌 ---
        col.addView(heading("Radar 令牌"));
        LinearLayout tokenRow = new LinearLayout(this);
        tokenRow.setGravity(Gravity.CENTER_VERTICAL);
        token = text("", 14, R.color.text_primary);
        tokenRow.addView(token, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView edit = button(R.drawable.ic_edit, "编辑");
        edit.setOnClickListener(v -> editRadarToken());
        tokenRow.addView(edit, new LinearLayout.LayoutParams((int) (96 * d), (int) (44 * d)));
        col.addView(tokenRow);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundResource(R.drawable.bg_main);
        // When the content is shorter than the screen, the column is stretched to the full
        // viewport height.
        scroll.setFillViewport(true);
        scroll.addView(col);
        setContentView(scroll);

        // The layout above only creates empty containers; these two calls fill the profile list
        // and the token line from Store.
        showProfiles();
        showRadarToken();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the current state first, because the listener only reports changes made while this
        // activity is resumed.
        show(TunnelService.state, TunnelService.detail);
        // This is cleared again in onPause, so the static field does not keep a paused activity as
        // its listener.
        TunnelService.listener = this::show;
    }

    @Override
    protected void onPause() {
        TunnelService.listener = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Interrupts the io thread and drops queued work. A task already running may still post
        // its result to main.
        io.shutdownNow();
        super.onDestroy();
    }

    /** Status line, its colour, and the power button's label and colour for a tunnel state. */
    private void show(TunnelService.State s, String detail) {
        int color;
        String label;
        // Any state other than the three named ones, including OFF, falls to the default grey "not
        // connected" label.
        switch (s) {
            case CONNECTED: color = R.color.ok; label = "已连接"; break;
            case STARTING: color = R.color.warn; label = "连接中"; break;
            case ERROR: color = R.color.error; label = "连接失败"; break;
            default: color = R.color.text_secondary; label = "未连接";
        }
        // A null or empty detail shows the label alone; otherwise the detail goes on a second
        // line.
        status.setText(detail == null || detail.isEmpty() ? label : label + "\n" + detail);
        status.setTextColor(getColor(color));
        // STARTING counts as live, so pressing the button while connecting stops the tunnel
        // instead of starting another one.
        boolean live = s == TunnelService.State.STARTING || s == TunnelService.State.CONNECTED;
        // The background is the GradientDrawable that button() gets from panel(), so the cast
        // holds. Its edge takes the state colour while live and the plain edge colour otherwise.
        power.setText(live ? "断开" : "连接");
        ((GradientDrawable) power.getBackground()).setStroke((int) (2 * d), getColor(live ? color : R.color.edge_hi));
    }

    private void onPower() {
        TunnelService.State s = TunnelService.state;
        if (s == TunnelService.State.STARTING || s == TunnelService.State.CONNECTED) {
            startService(new Intent(this, TunnelService.class).setAction(TunnelService.ACTION_STOP));
            return;
        }
        // Without a selected profile nothing starts and no consent is requested.
        if (selectedProfile() == null) { toast("请先选择一个配置"); return; }
        // prepare returns null when this app already holds VPN consent, so the tunnel starts at
        // once. Otherwise the consent screen's result returns as REQ_VPN.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQ_VPN);
        else startTunnel();
    }

    private void startTunnel() {
        // The profile is looked up again, so whatever is selected when this runs is what gets
        // sent. It travels as JSON text in EXTRA_PROFILE.
        JSONObject p = selectedProfile();
        if (p != null) startService(new Intent(this, TunnelService.class).setAction(TunnelService.ACTION_START)
                .putExtra(TunnelService.EXTRA_PROFILE, p.toString()));
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled scan, pick or consent does nothing.
        if (res != RESULT_OK) return;
        if (req == REQ_VPN) startTunnel();
        else if (req == REQ_SCAN && data != null) importSubscription(data.getStringExtra(ScanActivity.EXTRA_TEXT));
        else if (req == REQ_IMAGE && data != null && data.getData() != null) decodePicture(data.getData());
    }

    private void pasteFromClipboard() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        // Only the first clip item is used, and coerceToText turns non-text items such as a URI
        // into text. An empty clipboard becomes an empty string, which importSubscription rejects
        // with a toast.
        CharSequence t = (clip == null || clip.getItemCount() == 0) ? null : clip.getItemAt(0).coerceToText(this);
        importSubscription(t == null ? "" : t.toString());
    }

    /** Picked picture → ARGB pixels → QR text, off the main thread; then imported as a URL. */
    private void decodePicture(Uri uri) {
        io.execute(() -> {
            String text = null;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                // decodeStream returns null for data that is not a picture, which leads to the
                // no-QR-code toast.
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b != null) {
                    // Pixels are read row after row with a stride equal to the width, so index y *
                    // width + x holds pixel (x, y).
                    int[] argb = new int[b.getWidth() * b.getHeight()];
                    b.getPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                    text = QrDecoder.decodeImage(argb, b.getWidth(), b.getHeight());
                }
            } catch (IOException ignored) {
            }
            // The result is copied to a final local for the posted lambda. An IOException while
            // reading leaves it null, so that case is reported the same as a picture without a
            // code.
            final String found = text;
            main.post(() -> {
                if (found == null) toast("图片中没有找到二维码");
                else importSubscription(found);
            });
        });
    }

    /** The one import path: download, check it is a subscription, save, list its profiles. */
    private void importSubscription(String address) {
        // Null and blank input are rejected before any network work. The trimmed address is then
        // written back into the field.
        String u = address == null ? "" : address.trim();
        if (u.isEmpty()) { toast("订阅地址为空"); return; }
        url.setText(u);
        toast("正在更新订阅…");
        io.execute(() -> {
            String body = null, error;
            try {
                body = download(u);
                // The body must be a JSON object whose profiles array holds only entries with a
                // non-empty id and name. An empty array passes.
                JSONArray list = new JSONObject(body).getJSONArray("profiles");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject p = list.getJSONObject(i);
                    if (p.optString("id").isEmpty() || p.optString("name").isEmpty()) throw new JSONException("profile " + i);
                }
                error = null;
            } catch (IOException e) {
                error = "订阅下载失败：" + e.getMessage();
            } catch (Exception e) {
                error = "订阅内容不是有效的配置列表";
            }
            final String ok = body, err = error;
            // Saving and redrawing happen on the main thread and only after validation passed, so
            // a failed import leaves the stored subscription as it was.
            main.post(() -> {
                if (err != null) { toast(err); return; }
                // Stores the address together with the raw body text; profileList parses the
                // profiles from that text again each time it is needed.
                store.saveSubscription(u, ok);
                showProfiles();
                toast("订阅已更新");
            });
        });
    }

    private static String download(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(15_000);
        try {
            // Any status other than exactly 200 is a failure, including other 2xx codes and
            // redirects that the connection did not follow.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            // Runs on success and on failure alike.
            c.disconnect();
        }
    }

    /** The saved profiles, the selected one marked; a tap selects. */
    private void showProfiles() {
        // The list is rebuilt from scratch each time: after an import and after every tap.
        profiles.removeAllViews();
        JSONArray list = profileList();
        // This is also the path when nothing is stored or the stored text does not parse, because
        // profileList then returns an empty array.
        if (list.length() == 0) {
            profiles.addView(text("还没有配置，请先导入订阅", 14, R.color.text_secondary));
            return;
        }
        String selected = store.selected();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            String id = p.optString("id");
            boolean on = id.equals(selected);
            TextView item = text((on ? "● " : "○ ") + p.optString("name"), 16, on ? R.color.copper : R.color.text_primary);
            item.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (12 * d));
            item.setBackground(panel(on ? R.color.glass_hi : R.color.glass, on ? R.color.copper_dark : R.color.edge));
            // A tap saves this id and redraws the list, which moves the filled marker to this
            // entry.
            item.setOnClickListener(v -> { store.select(id); showProfiles(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.topMargin = (int) (6 * d);
            profiles.addView(item, lp);
        }
    }

    private JSONArray profileList() {
        try {
            // Any parse failure gives an empty list instead of an exception.
            return new JSONObject(store.subscriptionJson()).getJSONArray("profiles");
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private JSONObject selectedProfile() {
        JSONArray list = profileList();
        String selected = store.selected();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            // An empty selection never matches, not even an entry whose id is empty. With no
            // match, for example when the selected profile is gone from a newer subscription, the
            // result is null.
            if (p != null && !selected.isEmpty() && selected.equals(p.optString("id"))) return p;
        }
        return null;
    }

    private void editRadarToken() {
        EditText in = new EditText(this);
        in.setSingleLine(true);
        in.setText(store.radarToken());
        // The text is saved only through the positive button; cancel discards it.
        new AlertDialog.Builder(this)
                .setTitle("Radar 令牌")
                .setView(in)
                .setPositiveButton("确定", (dlg, w) -> { store.saveRadarToken(in.getText().toString()); showRadarToken(); })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showRadarToken() {
        // The screen shows only whether a token exists, not its value.
        token.setText(store.radarToken().isEmpty() ? "未设置" : "已设置");
    }

    private TextView heading(String s) {
        TextView t = text(s, 13, R.color.steel_hi);
        t.setPadding(0, (int) (22 * d), 0, (int) (4 * d));
        return t;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(getColor(color));
        return t;
    }

    /** A rounded panel button with its icon and a word beside it. */
    private TextView button(int icon, String label) {
        TextView b = text(label, 14, R.color.text_primary);
        b.setGravity(Gravity.CENTER);
        Drawable i = getDrawable(icon);
        // Compound drawables need explicit bounds, here a 20 dp square.
        i.setBounds(0, 0, (int) (20 * d), (int) (20 * d));
        b.setCompoundDrawables(i, null, null, null);
        b.setCompoundDrawablePadding((int) (6 * d));
        b.setBackground(panel(R.color.glass, R.color.edge_hi));
        return b;
    }

    /**
     * fill and edge are colour resource ids. The 1 dp stroke set here is the one show() widens to
     * 2 dp on the power button.
     */
    private GradientDrawable panel(int fill, int edge) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(getColor(fill));
        g.setCornerRadius(14 * d);
        g.setStroke((int) d, getColor(edge));
        return g;
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
