/*
 * Turns one JSON event from the core into a multi-line Chinese report. summary first appends the
 * IP, place, ISP and fraud score fields. It then compares the IP's zone offset with the device
 * zone at a fixed instant. Last, it checks the IP's country code against the countries of the
 * device locales. Locales, zone and instant all come from the constructor, so the text depends
 * only on its arguments and can be tested without a device.
 */
package com.obdevan.app;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The core's `ipquality` event: the exit IP and how it matches this device's zone and locales. */
final class IpInfo {
    /**
     * This is true only when the event's ok field reads as true; a missing field gives false.
     */
    final boolean ok;
    private final JSONObject o;
    private final List<Locale> locales;
    private final TimeZone deviceZone;
    /**
     * Epoch milliseconds at which both zone offsets are taken.
     */
    private final long now;

    IpInfo(JSONObject event, List<Locale> deviceLocales, TimeZone deviceZone, long now) {
        this.o = event;
        this.ok = event.optBoolean("ok");
        this.locales = deviceLocales;
        this.deviceZone = deviceZone;
        this.now = now;
    }

    /** The verified text, then one line each on the IP, its place, ISP, risk, zone and country. */
    String summary(String verifiedText) {
        StringBuilder s = new StringBuilder(verifiedText);
        // It is upper-cased with the root locale so a lower-case code such as us still matches
        // Locale.getCountry values, which are upper case.
        String cc = o.optString("country_code").toUpperCase(Locale.ROOT);
        s.append("\nIP：").append(o.optString("ip"));
        s.append("\n位置：").append(o.optString("city")).append(cc.isEmpty() ? "" : "，" + cc);
        s.append("\n运营商：").append(o.optString("isp"));
        s.append("\n欺诈评分：").append(o.optInt("fraud_score"))
                .append(o.optBoolean("residential") ? "，住宅 IP" : "，非住宅（机房）IP");

        // A missing or empty timezone field leaves out the zone line entirely.
        String zoneId = o.optString("timezone");
        if (!zoneId.isEmpty()) {
            // Offsets are compared at `now`, so daylight saving on either side counts.
            int ip = TimeZone.getTimeZone(zoneId).getOffset(now);
            int dev = deviceZone.getOffset(now);
            s.append(ip == dev ? "\n时区一致（" + utc(dev) + "）"
                    : "\n时区不一致：IP " + utc(ip) + "，本机 " + utc(dev));
        }
        if (!cc.isEmpty()) {
            // These are the distinct, non-empty countries of the device locales, in locale order.
            // A language-only locale such as zh adds nothing, and if none remain the line says no
            // region is set.
            List<String> countries = new ArrayList<>();
            for (Locale l : locales) {
                if (!l.getCountry().isEmpty() && !countries.contains(l.getCountry())) countries.add(l.getCountry());
            }
            s.append(countries.contains(cc) ? "\n国家/地区与系统语言一致（" + cc + "）"
                    : "\n国家/地区与系统语言不一致：IP " + cc + "，本机 "
                    + (countries.isEmpty() ? "未设置地区" : String.join("/", countries)));
        }
        return s.toString();
    }

    /** An offset in ms as UTC+8, UTC-3:30, UTC+0. */
    private static String utc(int ms) {
        // Example: -12,600,000 ms gives min 210, so the hours are 210 / 60 = 3 and the minutes are
        // 210 % 60 = 30, printed as UTC-3:30. An offset of zero prints UTC+0.
        int min = Math.abs(ms) / 60_000;
        return "UTC" + (ms < 0 ? "-" : "+") + min / 60 + (min % 60 == 0 ? "" : String.format(Locale.ROOT, ":%02d", min % 60));
    }
}
