/*
 * Tests ZoomController.next(modulePx, time, zoom, maxZoom). It returns a new zoom ratio, with 100
 * as 1x, or -1 for no change. The tests cover growing toward 4.6 px, shrinking toward 6 px, the
 * settle delay, the pause after a manual zoom, and the preset sweep when no code is seen (-1 px).
 */
package com.obdevan.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZoomControllerTest {

    @Test
    public void growsTowardTargetAndShrinksTowardSixPx() {
        assertEquals("2 px grows by 4.6 / 2", 230, new ZoomController().next(2f, 0, 100, 800));
        assertEquals("12 px shrinks by 6 / 12", 150, new ZoomController().next(12f, 0, 300, 800));
        // 1 px asks for 300 * 4.6 = 1380, which is clamped to 400.
        assertEquals("clamped to the maximum", 400, new ZoomController().next(1f, 0, 300, 400));
        assertEquals("inside 4..10 px nothing changes", -1, new ZoomController().next(6f, 0, 200, 800));
        // 3 px asks for 153, which is capped at 105, a step of only 5 %.
        assertEquals("a step under 8 % is dead zone", -1, new ZoomController().next(3f, 0, 100, 105));
        // 11 px asks for 100 * 6 / 11, about 55, which is below 100.
        assertEquals("no zoom below 1x", -1, new ZoomController().next(11f, 0, 100, 800));
    }

    @Test
    public void settleDelayAndManualPause() {
        ZoomController z = new ZoomController();
        assertEquals(230, z.next(2f, 10_000, 100, 800));
        assertEquals(-1, z.next(2f, 10_699, 230, 800));
        // 700 after the last change a step is allowed again: 230 * 4.6 / 2 = 529.
        assertEquals(529, z.next(2f, 10_700, 230, 800));

        z.manual(20_000);
        assertEquals(2, z.status(24_999, 2f));
        assertEquals(-1, z.next(2f, 24_999, 100, 800));
        assertEquals(0, z.status(25_000, 2f));
        assertEquals(1, z.status(25_000, -1f));
        assertEquals(230, z.next(2f, 25_000, 100, 800));
    }

    @Test
    public void sweepsPresetsWhenNothingIsSeen() {
        ZoomController z = new ZoomController();
        // The presets go 150, 200, 300, 400, 100, one every 1,400.
        assertEquals(150, z.next(-1f, 0, 100, 800));
        assertEquals(-1, z.next(-1f, 1_399, 150, 800));
        assertEquals(200, z.next(-1f, 1_400, 150, 800));
        assertEquals("a preset equal to the zoom is a step", -1, z.next(-1f, 2_800, 300, 800));
        assertEquals(400, z.next(-1f, 4_200, 300, 800));
        assertEquals(100, z.next(-1f, 5_600, 400, 800));
        assertEquals("capped by the maximum", 150, z.next(-1f, 7_000, 100, 150));
        z.next(5f, 8_000, 150, 800); // a code seen holds the sweep back
        assertEquals(-1, z.next(-1f, 9_399, 150, 800));
        // The code seen at 8,000 restarted the wait. At 9,400 the sweep goes on from 150 to 200.
        assertEquals(200, z.next(-1f, 9_400, 150, 800));
    }
}
