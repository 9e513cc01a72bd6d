package com.jalbevan.mawaqit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PrayerTimesTest {
    static int hm(int h, int m) { return h * 60 + m; }

    @Test
    public void cairoOnMidsummerDayAndNullWhereAnAngleIsNeverReached() {
        // Cairo, 21 June 2026, UTC+3; an independent solar calculation gives 04:08:11, 05:54:22,
        // 12:56:51, 16:32:23, 19:59:21 and 21:32:57,
        // each rounded up to the next minute when more than 10 seconds past it.
        int[] t = PrayerTimes.computeMinutes(30.0444, 31.2357, 2026, 6, 21, 3);
        assertArrayEquals(new int[] {hm(4, 9), hm(5, 55), hm(12, 57), hm(16, 33), hm(20, 0), hm(21, 33)}, t);
        // At 60° north in June the sun never gets 17.5° below the horizon.
        assertNull(PrayerTimes.computeMinutes(60, 25, 2026, 6, 21, 3));
    }
}
