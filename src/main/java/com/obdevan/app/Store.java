/*
 * Persists the subscription URL and JSON, the selected item's id and the Radar token in the
 * private SharedPreferences file "ownvps". Each getter returns an empty string when its key is
 * missing, and writes use apply, so they return before reaching disk.
 */
package com.obdevan.app;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地持久化：订阅、当前选中项、Radar 令牌。 */
final class Store {
    private final SharedPreferences sp;

    Store(Context c) {
        sp = c.getSharedPreferences("ownvps", Context.MODE_PRIVATE);
    }

    String subscriptionUrl() { return sp.getString("url", ""); }
    String subscriptionJson() { return sp.getString("subscription", ""); }
    String selected() { return sp.getString("selected", ""); }

    void saveSubscription(String url, String subscriptionJson) {
        // URL and JSON are written in one edit, so both are applied together.
        sp.edit().putString("url", url).putString("subscription", subscriptionJson).apply();
    }
    /** Radar 令牌（保存时去掉首尾空白）。 */
    String radarToken() { return sp.getString("radar_token", ""); }
    void saveRadarToken(String t) { sp.edit().putString("radar_token", t == null ? "" : t.trim()).apply(); }

    void select(String id) { sp.edit().putString("selected", id).apply(); }
}
