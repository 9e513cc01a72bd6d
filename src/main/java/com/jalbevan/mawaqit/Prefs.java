/*
 * Reads and writes the widget's settings in one private SharedPreferences file. It holds the
 * selected city index and per-prayer on/off flags, plus diagnostic values: last render time, path,
 * error, launcher geometry and a diagnostics version. Every setter writes with apply(), so writes
 * to storage are asynchronous.
 */
package com.jalbevan.mawaqit;

import android.content.Context;
import android.content.SharedPreferences;

/** Tiny prefs wrapper. */
public final class Prefs {
    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getSharedPreferences("mawaqit", Context.MODE_PRIVATE);
    }

    public int city() {
        int c = sp.getInt("city", 0);
        // A stored index outside 0..Cities.count()-1 falls back to city 0, so callers can index
        // Cities.NAMES with the result directly.
        return (c < 0 || c >= Cities.count()) ? 0 : c;
    }

    public void setCity(int id) { sp.edit().putInt("city", id).apply(); }

    /** All prayers default on. */
    public boolean enabled(int idx) { return sp.getBoolean("p" + idx, true); }

    /**
     * Keys are "p" plus the index; WidgetData passes PrayerTimes indices, giving p0..p5.
     */
    public void setEnabled(int idx, boolean on) {
        sp.edit().putBoolean("p" + idx, on).apply();
    }

    public void setLastRender(long millis) {
        sp.edit().putLong("last_render", millis).apply();
    }

    public long lastRender() { return sp.getLong("last_render", 0); }

    public void setLastPath(String path) {
        // A null path is stored as an empty string, the same value lastPath() returns when nothing
        // is stored.
        sp.edit().putString("last_path", path == null ? "" : path).apply();
    }

    public String lastPath() { return sp.getString("last_path", ""); }

    /** last launcher geometry, stamped with the time it was stored */
    public void setLastGeometry(int w, int h, float scale, int arrangement) {
        // Scale is kept as thousandths rounded to int, e.g. 1.5 becomes 1500. All five keys go
        // through one editor and are applied together.
        sp.edit()
                .putInt("last_w", w).putInt("last_h", h)
                .putInt("last_scale", Math.round(scale * 1000))
                .putInt("last_arrangement", arrangement)
                .putLong("last_geometry_at", System.currentTimeMillis())
                .apply();
    }

    public int lastWidth() { return sp.getInt("last_w", 0); }

    public int lastHeight() { return sp.getInt("last_h", 0); }

    public int lastScaleMilli() { return sp.getInt("last_scale", 0); }

    public int lastArrangement() { return sp.getInt("last_arrangement", -1); }

    public long lastGeometryAt() { return sp.getLong("last_geometry_at", 0); }

    public void setDiagVersion(int versionCode) {
        sp.edit().putInt("diag_version", versionCode).apply();
    }

    public int diagVersion() { return sp.getInt("diag_version", -1); }

    /** forget stored diagnostics */
    public void clearDiagnostics() {
        // Removes the path, error, geometry and render keys, but keeps diag_version, the city and
        // the prayer flags.
        sp.edit()
                .remove("last_path").remove("last_error")
                .remove("last_w").remove("last_h").remove("last_scale")
                .remove("last_arrangement").remove("last_geometry_at")
                .remove("last_render")
                .apply();
    }

    public void setLastError(String err) {
        sp.edit().putString("last_error", err == null ? "" : err).apply();
    }

    public String lastError() { return sp.getString("last_error", ""); }
}
