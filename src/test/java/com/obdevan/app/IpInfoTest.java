/*
 * Checks IpInfo.summary against events built by info(), which varies only the zone, country,
 * device locales, device zone and instant. The tests pin the exact line layout, the zone
 * comparison at two instants and the country match against several lists of device locales.
 */
package com.obdevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class IpInfoTest {
    /**
     * These are the fixed instants passed as now. The zone test relies on daylight saving applying
     * at JULY and not at JANUARY for zones that observe it.
     */
    private static final long JANUARY = 1767225600000L, JULY = 1782864000000L; // 2026-01-01, 2026-07-01 UTC
    /**
     * Locale.SIMPLIFIED_CHINESE carries country CN, so the device country list is just CN.
     */
    private static final List<Locale> CHINA = Collections.singletonList(Locale.SIMPLIFIED_CHINESE);

    private static IpInfo info(String zone, String cc, List<Locale> locales, String deviceZone, long now) throws Exception {
        JSONObject o = new JSONObject().put("ok", true).put("ip", "203.0.113.9").put("country_code", cc)
                .put("city", "Phoenix").put("isp", "Example ISP").put("timezone", zone)
                .put("fraud_score", 12).put("residential", false);
        return new IpInfo(o, locales, TimeZone.getTimeZone(deviceZone), now);
    }

    @Test
    public void summaryListsTheIpAfterTheVerifiedText() throws Exception {
        // The lower-case us checks the upper-casing. With Phoenix on both sides the zone line
        // matches at UTC-7, while the IP country US differs from the device's CN.
        IpInfo i = info("America/Phoenix", "us", CHINA, "America/Phoenix", JANUARY);
        assertTrue(i.ok);
        assertEquals("已连接，HTTPS 验证 80 ms\nIP：203.0.113.9\n位置：Phoenix，US\n运营商：Example ISP"
                + "\n欺诈评分：12，非住宅（机房）IP\n时区一致（UTC-7）\n国家/地区与系统语言不一致：IP US，本机 CN",
                i.summary("已连接，HTTPS 验证 80 ms"));
    }

    @Test
    public void zoneOffsetsAreComparedAtNow() throws Exception {
        // Denver keeps daylight saving time and Phoenix does not: equal in January, not in July.
        assertTrue(info("America/Phoenix", "US", CHINA, "America/Denver", JANUARY).summary("").contains("\n时区一致（UTC-7）"));
        // In July Denver runs at -6 h, while Phoenix stays at -7 h.
        assertTrue(info("America/Phoenix", "US", CHINA, "America/Denver", JULY).summary("").contains("\n时区不一致：IP UTC-7，本机 UTC-6"));
        // Kolkata's +5:30 exercises the minutes part of utc(), printed as UTC+5:30 against
        // Shanghai's UTC+8.
        assertTrue(info("Asia/Kolkata", "IN", CHINA, "Asia/Shanghai", JULY).summary("").contains("\n时区不一致：IP UTC+5:30，本机 UTC+8"));
    }

    @Test
    public void countryIsMatchedAgainstEveryDeviceLocale() throws Exception {
        List<Locale> two = Arrays.asList(Locale.US, Locale.SIMPLIFIED_CHINESE);
        // CN matches the second locale, which shows that every device locale counts, not just the
        // first.
        assertTrue(info("Asia/Shanghai", "CN", two, "Asia/Shanghai", JULY).summary("").endsWith("\n国家/地区与系统语言一致（CN）"));
        // On a mismatch every device country is listed in locale order, joined by a slash.
        assertTrue(info("Asia/Tokyo", "JP", two, "Asia/Shanghai", JULY).summary("").endsWith("不一致：IP JP，本机 US/CN"));
        // Locale.CHINESE has a language but no country, so the list is empty and the line says no
        // region is set.
        assertTrue(info("Asia/Tokyo", "JP", Collections.singletonList(Locale.CHINESE), "Asia/Shanghai", JULY)
                .summary("").endsWith("不一致：IP JP，本机 未设置地区"));
    }
}
