/*
 * Computes six daily prayer times offline from latitude, longitude, a Gregorian date and a UTC
 * offset in hours. computeMinutes turns the date into a Julian day shifted by longitude.
 * sunPosition then gives the sun's declination and equation of time, and hourAngle turns each
 * target solar angle into hours before or after local solar noon. Results are minutes of the local
 * day, indexed by the FAJR..ISHA constants, and null comes back when any of the six angles is not
 * reached that day.
 */
package com.jalbevan.mawaqit;

/**
 * Offline prayer-time calculator (standard algorithm, self-contained - no
 * library needed). Fajr angle 19.5, Isha angle 17.5.
 * Returns null when the angle has no solution (polar day/night).
 */
public final class PrayerTimes {
    private PrayerTimes() {}

    private static final double FAJR_ANGLE = 19.5;
    private static final double ISHA_ANGLE = 17.5;

    // indices into the returned int[6]
    public static final int FAJR = 0;
    public static final int SUNRISE = 1;
    public static final int DHUHR = 2;
    public static final int ASR = 3;       // Shafi'i (shadow = 1)
    public static final int MAGHRIB = 4;
    public static final int ISHA = 5;

    /**
     * Display labels, in the same order as the index constants above.
     */
    public static final String[] NAMES = {
            "الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"
    };

    private static double dsin(double d) { return Math.sin(Math.toRadians(d)); }
    private static double dcos(double d) { return Math.cos(Math.toRadians(d)); }
    private static double dtan(double d) { return Math.tan(Math.toRadians(d)); }
    private static double darcsin(double x) { return Math.toDegrees(Math.asin(x)); }
    private static double darccos(double x) { return Math.toDegrees(Math.acos(x)); }
    private static double darctan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }
    private static double darccot(double x) { return Math.toDegrees(Math.atan(1 / x)); }

    /**
     * Julian day at 0h for a Gregorian date: January and February count as months 13 and 14 of the
     * previous year, and b is the Gregorian correction. Example: 2000-01-01 gives y=1999, m=13,
     * a=19, b=-13, result 2451544.5.
     */
    private static double julian(int y, int m, int d) {
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    /** @return {declination, equation-of-time (hours)} */
    private static double[] sunPosition(double jd) {
        // Days since the J2000.0 epoch; g is the mean anomaly, q the mean longitude, L the
        // ecliptic longitude and e the obliquity, all in degrees.
        double d = jd - 2451545.0;
        double g = (357.529 + 0.98560028 * d) % 360;
        double q = (280.459 + 0.98564736 * d) % 360;
        double L = (q + 1.915 * dsin(g) + 0.020 * dsin(2 * g)) % 360;
        double e = 23.439 - 0.00000036 * d;
        double ra = darctan2(dcos(e) * dsin(L), dcos(L)) / 15;
        // Java's % keeps the dividend's sign, so adding 24 before the second modulo puts right
        // ascension in 0..24 hours.
        ra = (ra % 24 + 24) % 24;
        double decl = darcsin(dsin(e) * dsin(L));
        double eqt = q / 15 - ra;
        while (eqt > 12) eqt -= 24;
        while (eqt < -12) eqt += 24;
        return new double[] {decl, eqt};
    }

    private static double hourAngle(double angle, double decl, double lat) {
        // Cosine of the hour angle at which the sun sits angle degrees below the horizon; outside
        // -1..1 the sun never gets there, and the NaN makes computeMinutes return null.
        double v = (-dsin(angle) - dsin(decl) * dsin(lat)) / (dcos(decl) * dcos(lat));
        if (v > 1 || v < -1) return Double.NaN;
        return darccos(v) / 15;
    }

    /**
     * @return prayer minutes-of-day (same indices), or null on a polar
     *         day/night with no solution.
     */
    public static int[] computeMinutes(double lat, double lng, int y, int m, int d, double tz) {
        double jday = julian(y, m, d) - lng / 360.0;
        double[] sp = sunPosition(jday);
        double decl = sp[0];
        // Clock time of solar noon: 12h shifted by the zone offset, by 4 minutes per degree of
        // longitude, and by the equation of time.
        double noon = 12 + tz - lng / 15 - sp[1];

        double[] raw = new double[6];
        raw[FAJR] = noon - hourAngle(FAJR_ANGLE, decl, lat);
        raw[SUNRISE] = noon - hourAngle(0.833, decl, lat);
        raw[DHUHR] = noon;
        // Asr with shadow factor 1: the altitude is arccot(1 + tan|lat - decl|), negated because
        // hourAngle takes a depression below the horizon.
        raw[ASR] = noon + hourAngle(-darccot(dtan(Math.abs(lat - decl)) + 1), decl, lat);
        raw[MAGHRIB] = noon + hourAngle(0.833, decl, lat);
        raw[ISHA] = noon + hourAngle(ISHA_ANGLE, decl, lat);

        int[] out = new int[6];
        for (int i = 0; i < 6; i++) {
            if (Double.isNaN(raw[i]) || Double.isInfinite(raw[i])) return null;
            double mins = raw[i] * 60;
            double fl = Math.floor(mins);
            // round up only when more than 10 seconds past the minute
            out[i] = (int) (mins - fl > 1.0 / 6 ? fl + 1 : fl);
        }
        return out;
    }
}
