/*
 * Formats the Hijri date of an instant in the device's time zone, from the platform's Umm al-Qura
 * calendar (java.time HijrahDate), in Arabic like the Gregorian line beside it: "14 رجب 1448 هـ".
 */
package com.jalbevan.mawaqit;

import java.time.Instant;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.TimeZone;

/** Hijri date line for the widget. */
public final class HijriDate {
    private HijriDate() {}

    static final String[] MONTHS = {"محرم", "صفر", "ربيع الأول", "ربيع الآخر",
            "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال",
            "ذو القعدة", "ذو الحجة"};

    static String format(long millis) {
        HijrahDate h = HijrahDate.from(Instant.ofEpochMilli(millis)
                .atZone(TimeZone.getDefault().toZoneId()).toLocalDate());
        return h.get(ChronoField.DAY_OF_MONTH) + " "
                + MONTHS[h.get(ChronoField.MONTH_OF_YEAR) - 1] + " "
                + h.get(ChronoField.YEAR) + " هـ";
    }
}
