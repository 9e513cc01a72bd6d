/*
 * Builds one snapshot of what the prayer widget shows at this moment: city, Gregorian and Hijri
 * dates, seven display times, the next enabled prayer with a countdown label, progress since the
 * previous one, and a morning flag. compute reads the saved city and prayer toggles through Prefs
 * and the times through MawaqitWidget.timesFor, then fills public fields for the layout to read.
 * Failures are not thrown: the message goes into error, and the fields already filled stay as they
 * are.
 */
package com.jalbevan.mawaqit;

import android.content.Context;

import java.util.Calendar;

/**
 * Pure data layer for the prayer widget: computes everything the layout
 * needs (times for today, next prayer, countdown, progress, dates) from
 * the saved city.
 */
public final class WidgetData {
    // idx 0=Fajr,1=Sunrise,2=Dhuha,3=Dhuhr,4=Asr,5=Maghrib,6=Isha
    public static final int IDX_FAJR = 0, IDX_SUNRISE = 1, IDX_DUHA = 2,
            IDX_DHUHR = 3, IDX_ASR = 4, IDX_MAGHRIB = 5, IDX_ISHA = 6;
    public static final String[] LABELS = {
            "الفجر", "الشروق", "الضحى (بداية)", "الظهر",
            "العصر", "المغرب", "العشاء"
    };
    // prayer indices (PrayerTimes) that count as events, and their row in LABELS
    private static final int[] EVENT_PRAYERS = {PrayerTimes.FAJR, PrayerTimes.SUNRISE,
            PrayerTimes.DHUHR, PrayerTimes.ASR, PrayerTimes.MAGHRIB, PrayerTimes.ISHA};
    /**
     * EVENT_INDEX[e] is the LABELS row for PrayerTimes index EVENT_PRAYERS[e]. Row 2 (Dhuha) is
     * skipped, so Dhuha never becomes the next event.
     */
    private static final int[] EVENT_INDEX = {IDX_FAJR, IDX_SUNRISE, IDX_DHUHR, IDX_ASR,
            IDX_MAGHRIB, IDX_ISHA};

    public int city;
    public String cityName = "";
    public int[] minutes = new int[7];   // minutes of day; Dhuha = sunrise + 15
    public String date = "";
    public String hijri = "";
    public boolean hasNext = false;      // false when no upcoming prayer was found
    public int nextIndex = -1;           // which row is next (for highlight)
    public String nextLabel = "";        // "باقي للعصر"
    public long remainingMillis = 0L;    // until next prayer
    public int progress = 0;             // 0..1000 since previous prayer
    public boolean morning = true;       // true from Fajr until Asr
    public String error = null;          // null when healthy

    public int[] today = null;

    private WidgetData() {}

    public static WidgetData compute(Context ctx) {
        WidgetData d = new WidgetData();
        try {
            Prefs prefs = new Prefs(ctx);
            d.city = prefs.city();
            // Prefs.city() has already clamped the index into range, so this lookup is in bounds
            // as long as NAMES has Cities.count() entries.
            d.cityName = Cities.NAMES[d.city];

            long nowMs = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nowMs);
            // DAY_OF_WEEK runs 1..7 and MONTH is 0-based, so only the day needs the -1.
            d.date = MawaqitWidget.DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]
                    + " " + cal.get(Calendar.DAY_OF_MONTH) + " "
                    + MawaqitWidget.MONTHS[cal.get(Calendar.MONTH)];
            d.hijri = HijriDate.format(nowMs);

            d.today = MawaqitWidget.timesFor(d.city, nowMs);
            if (d.today == null) {
                d.error = "prayer times unavailable for this date";
                return d;
            }
            d.minutes[IDX_FAJR] = d.today[PrayerTimes.FAJR];
            d.minutes[IDX_SUNRISE] = d.today[PrayerTimes.SUNRISE];
            // Dhuha is derived, not computed: sunrise at 370 (06:10) gives 385 (06:25).
            d.minutes[IDX_DUHA] = d.today[PrayerTimes.SUNRISE] + 15;
            d.minutes[IDX_DHUHR] = d.today[PrayerTimes.DHUHR];
            d.minutes[IDX_ASR] = d.today[PrayerTimes.ASR];
            d.minutes[IDX_MAGHRIB] = d.today[PrayerTimes.MAGHRIB];
            d.minutes[IDX_ISHA] = d.today[PrayerTimes.ISHA];

            // nearest upcoming and most recent past enabled prayer time,
            // for the countdown + the progress bar
            long bestNext = Long.MAX_VALUE, lastPast = Long.MIN_VALUE;
            int bestIdx = -1;
            // Scanning yesterday, today and tomorrow lets the countdown reach tomorrow's Fajr
            // after Isha, and lets progress start from yesterday's Isha before Fajr.
            for (int dayOff = -1; dayOff <= 1; dayOff++) {
                long midnight = MawaqitWidget.dayStart(nowMs, dayOff);
                int[] t = dayOff == 0 ? d.today
                        : MawaqitWidget.timesFor(d.city, midnight + 12 * 3600_000L);
                if (t == null) continue;
                for (int e = 0; e < EVENT_PRAYERS.length; e++) {
                    int p = EVENT_PRAYERS[e];
                    int idx = EVENT_INDEX[e];
                    // Sunrise always counts; other prayers are skipped when switched off in Prefs,
                    // keyed by PrayerTimes index.
                    if (p != PrayerTimes.SUNRISE && !prefs.enabled(p))
                        continue;
                    long when = midnight + t[p] * 60_000L;
                    if (when <= nowMs && when > lastPast) lastPast = when;
                    if (when > nowMs && when < bestNext) {
                        bestNext = when;
                        bestIdx = idx;
                    }
                }
            }
            if (bestIdx >= 0) {
                d.hasNext = true;
                d.nextIndex = bestIdx;
                // Labels that start with the two-letter article have it replaced by "لل"; all
                // other labels get "لـ" put in front.
                d.nextLabel = "باقي "
                        + (LABELS[bestIdx].startsWith("ال")
                        ? "لل" + LABELS[bestIdx].substring(2)
                        : "لـ" + LABELS[bestIdx]);
                d.remainingMillis = bestNext - nowMs;
                // Progress is in thousandths. Example: last Dhuhr 12:00, next Asr 15:30, now 13:45
                // gives 105*1000/210 = 500. The guard rules out a zero divisor and the clamp keeps
                // the value in 0..1000.
                if (lastPast != Long.MIN_VALUE && bestNext > lastPast)
                    d.progress = (int) Math.max(0, Math.min(1000,
                            (nowMs - lastPast) * 1000L / (bestNext - lastPast)));
            }

            int nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60
                    + cal.get(Calendar.MINUTE);
            // Morning uses today's Fajr and Asr, whichever prayers are enabled.
            d.morning = nowMin >= d.today[PrayerTimes.FAJR]
                    && nowMin < d.today[PrayerTimes.ASR];
        } catch (Throwable t) {
            // Any throwable is caught and its text stored, so callers always get an object back,
            // possibly with only some fields filled.
            d.error = t.toString();
        }
        return d;
    }

}
