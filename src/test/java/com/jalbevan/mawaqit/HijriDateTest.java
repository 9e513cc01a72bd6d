/*
 * Checks HijriDate.format at fixed instants with Cairo as the default zone, so the Hijri day
 * follows the local date and not UTC.
 */
package com.jalbevan.mawaqit;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.TimeZone;
import org.junit.Test;

public class HijriDateTest {
    @Test
    public void umAlQuraDateInTheDevicesZone() {
        // Set first, because format reads TimeZone.getDefault on every call.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        assertEquals("14 رجب 1448 هـ", HijriDate.format(Instant.parse("2026-12-23T21:59:00Z").toEpochMilli()));
        // 00:01 on 24 December in Cairo, still the 23rd in UTC
        assertEquals("15 رجب 1448 هـ", HijriDate.format(Instant.parse("2026-12-23T22:01:00Z").toEpochMilli()));
        assertEquals("1 رمضان 1447 هـ", HijriDate.format(Instant.parse("2026-02-18T10:00:00Z").toEpochMilli()));
    }
}
