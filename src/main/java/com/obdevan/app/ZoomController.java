package com.obdevan.app;

/** Keeps the estimated module size in the 4-10 px window by choosing a zoom
 *  percentage: too small grows toward 4.6 px, too large shrinks toward 6 px.
 *  A tiny-step dead zone and a 700 ms settle delay suppress oscillation; with
 *  no estimate, preset zoom levels are swept in turn. */
final class ZoomController {
    static final float MIN_OK_PX = 4f;   // below: grow
    static final float MAX_OK_PX = 10f;  // above: shrink
    static final float TARGET_PX = 4.6f; // target size when growing
    static final long SETTLE_MS = 700, SWEEP_MS = 1400;
    private static final int[] SWEEP = {100, 150, 200, 300, 400};

    /**
     * Half of MIN_VALUE keeps `now - lastChange` from overflowing while still passing the settle
     * check on the first call.
     */
    private long lastChange = Long.MIN_VALUE / 2;
    private int sweepIndex = 0;
    private long lastSeen = Long.MIN_VALUE / 2;
    private long manualUntil = 0;      // probe paused while the user holds zoom

    /**
     * A manual zoom pauses the automatic control for 5 s.
     */
    void manual(long now) { manualUntil = now + 5_000; lastChange = now; }
    long manualUntil() { return manualUntil; }

    /** HUD status: 0 a code is seen and zoom works on it, 1 zoom is searching, 2 manual */
    int status(long now, float est) {
        return now < manualUntil ? 2 : est > 0 ? 0 : 1;
    }

    /** Zoom percent to apply now, or -1 when no change is warranted. */
    int next(float est, long now, int curPct, int maxPct) {
        if (now < manualUntil) return -1;
        if (now - lastChange < SETTLE_MS) return -1;
        if (est > 0) {
            lastSeen = now;
            float f = 0;
            // For example, est 2 px at 100% gives f = 2.3, so the target is 230%. Est 12 px at
            // 300% gives 0.5, so the target is 150%.
            if (est < MIN_OK_PX) f = TARGET_PX / est;
            else if (est > MAX_OK_PX) f = 6f / est;
            if (f == 0) return -1;
            // The result is clamped to 100..maxPct.
            int target = Math.max(100, Math.min(maxPct, Math.round(curPct * f)));
            if (Math.abs(target - curPct) < 8) return -1; // dead zone vs tiny steps
            lastChange = now;
            return target;
        }
        // Sweep only after 1400 ms without a change or an estimate.
        if (now - Math.max(lastChange, lastSeen) < SWEEP_MS) return -1;
        sweepIndex = (sweepIndex + 1) % SWEEP.length;
        int target = Math.min(maxPct, SWEEP[sweepIndex]);
        // A preset equal to the current zoom still counts as a step, so the next preset waits its
        // turn.
        if (target == curPct) { lastChange = now; return -1; }
        lastChange = now;
        return target;
    }
}
