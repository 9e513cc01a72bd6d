/*
 * Renders a home-screen prayer-times widget and keeps it current. Each update reads the widget's
 * size options, computes WidgetData, then builds either a size-keyed RemoteViews map on API 31+ or
 * one layout, chosen as grid or list by height, with text scaled by height. Any failure there
 * drops to a three-text fallback layout. Text view ids and base sp sizes sit in parallel 20-slot
 * arrays, so one loop scales both RemoteViews and real Views. Each render records its path, time,
 * geometry and error in Prefs. Alarms broadcast ACTION_REFRESH to RefreshReceiver near the next
 * enabled prayer and inexactly every five minutes.
 */
package com.jalbevan.mawaqit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MawaqitWidget extends AppWidgetProvider {

    /**
     * Action carried by both alarm intents and matched in onReceive; when it arrives, every
     * instance is rebuilt and the prayer alarm is set again.
     */
    public static final String ACTION_REFRESH = "com.example.mawaqit.REFRESH";

    /**
     * The azkar button opens this link or AZKAR_SABAH, depending on d.morning at build time.
     */
    static final String AZKAR_MASAA = "https://mawaqit.example/islamic/azkar-masaa.html";
    static final String AZKAR_SABAH = "https://mawaqit.example/islamic/azkar-sabah.html";
    static final String WIRD = "https://mawaqit.example/islamic/ramadan/wird-al-yawm.html";

    static final String[] DAYS = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء",
            "الخميس", "الجمعة", "السبت"};
    static final String[] MONTHS = {"يناير", "فبراير", "مارس", "أبريل", "مايو",
            "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    static final boolean SHOW_SCALE_IN_WIDGET = false;

    static final int ARRANGEMENT_GRID = 0;   // شبكة
    static final int ARRANGEMENT_LIST = 1;   // قائمة

    /** فهارس الأوقات التي يُجدوَل عندها التحديث. */
    static final int[] PRAYERS = {PrayerTimes.FAJR, PrayerTimes.DHUHR, PrayerTimes.ASR,
            PrayerTimes.MAGHRIB, PrayerTimes.ISHA};

    // خرائط المعرّفات حسب التخطيط، والأحجام المرجعية لمعامل التحجيم.
    private static final int[] COMPACT_NAME_IDS = {
            R.id.w_c0, R.id.w_c1, R.id.w_c2, R.id.w_c3, R.id.w_c4, R.id.w_c5, R.id.w_c6};
    private static final int[] COMPACT_TIME_IDS = {
            R.id.w_ct0, R.id.w_ct1, R.id.w_ct2, R.id.w_ct3, R.id.w_ct4, R.id.w_ct5, R.id.w_ct6};
    private static final int[] ROW_NAME_IDS = {
            R.id.w_r0, R.id.w_r1, R.id.w_r2, R.id.w_r3, R.id.w_r4, R.id.w_r5, R.id.w_r6};
    private static final int[] ROW_TIME_IDS = {
            R.id.w_rt0, R.id.w_rt1, R.id.w_rt2, R.id.w_rt3, R.id.w_rt4, R.id.w_rt5, R.id.w_rt6};

    /**
     * Height in dp at which the scale is 1: a 120dp grid gives 1.0, and a 180dp grid would give
     * 1.5.
     */
    private static final float GRID_REFERENCE_HEIGHT = 120f;
    private static final float LIST_REFERENCE_HEIGHT = 220f;
    /**
     * Bounds for every height-derived scale, so a tiny or huge widget cannot shrink or blow up the
     * text past these factors.
     */
    private static final float MIN_SCALE = 0.7f, MAX_SCALE = 1.6f;

    /** الأحجام النموذجية بالـ dp (عرض، ارتفاع) لبناء RemoteViews المتجاوب. */
    static final int[][] SIZES = {
            {110, 110},
            {180, 110},
            {260, 110},
            {260, 170},
            {260, 230},
            {260, 290},
            {330, 330},
    };

    /** نصوص تخطيط الاحتياط: العنوان، القادمة، الكل. */
    private static final int[] FALLBACK_TEXT_IDS = {
            R.id.w_fb_title, R.id.w_fb_next, R.id.w_fb_all};

    // بناء الخرائط والأحجام مرّة واحدة، لـ RemoteViews ولـ View معاً.
    // الترتيب: 6 رؤوس، 7 أسماء، 7 أوقات.
    private static final int[] COMPACT_TEXT_IDS = buildIds(COMPACT_NAME_IDS, COMPACT_TIME_IDS);
    /**
     * Slot j of a TEXT_IDS array and slot j of the matching SIZES array describe the same view, so
     * both must keep the 6 + 7 + 7 order from buildIds and buildSizes.
     */
    private static final int[] ROW_TEXT_IDS = buildIds(ROW_NAME_IDS, ROW_TIME_IDS);
    private static final float[] GRID_SIZES = buildSizes(11f, 8.5f, 11.5f, 11f, 11.5f);
    private static final float[] LIST_SIZES = buildSizes(11.5f, 12.5f, 13f, 11.5f, 12.5f);

    /**
     * Packs the six shared header and button ids into slots 0–5, then the seven names into 6–12
     * and the seven times into 13–19. Both inputs must hold at least 7 ids, or arraycopy throws
     * during class initialisation.
     */
    private static int[] buildIds(int[] names, int[] times) {
        int[] all = new int[20];
        System.arraycopy(new int[]{R.id.w_city, R.id.w_date, R.id.w_hijri,
                R.id.w_countdown, R.id.w_btn_azkar, R.id.w_btn_wird}, 0, all, 0, 6);
        System.arraycopy(names, 0, all, 6, 7);
        System.arraycopy(times, 0, all, 13, 7);
        return all;
    }

    /**
     * Mirrors buildIds slot by slot: city, date and hijri share one size, then countdown, then
     * both buttons, followed by seven name sizes and seven time sizes.
     */
    private static float[] buildSizes(float city, float name, float time, float countdown, float btn) {
        float[] all = new float[20];
        System.arraycopy(new float[]{city, city, city, countdown, btn, btn}, 0, all, 0, 6);
        for (int i = 0; i < 7; i++) {
            all[6 + i] = name;
            all[13 + i] = time;
        }
        return all;
    }

    static int[] textIds(int arrangement) {
        return arrangement == ARRANGEMENT_GRID ? COMPACT_TEXT_IDS : ROW_TEXT_IDS;
    }

    static float[] textSizes(int arrangement) {
        return arrangement == ARRANGEMENT_GRID ? GRID_SIZES : LIST_SIZES;
    }

    static int[] nameIds(int arrangement) {
        return arrangement == ARRANGEMENT_GRID ? COMPACT_NAME_IDS : ROW_NAME_IDS;
    }

    static int[] timeIds(int arrangement) {
        return arrangement == ARRANGEMENT_GRID ? COMPACT_TIME_IDS : ROW_TIME_IDS;
    }

    static float referenceFor(int arrangement) {
        return arrangement == ARRANGEMENT_GRID ? GRID_REFERENCE_HEIGHT : LIST_REFERENCE_HEIGHT;
    }

    /**
     * Same 180dp threshold as arrangementFor, used for the fixed SIZES entries: 170 gives the grid
     * and 230 gives the list.
     */
    static int arrangementForHeight(int heightDp) {
        return heightDp >= 180 ? ARRANGEMENT_LIST : ARRANGEMENT_GRID;
    }

    /**
     * For example, 0.5 becomes 0.7, 1.2 stays 1.2 and 2.75 becomes 1.6.
     */
    static float clampScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    /** يبني RemoteViews متعدد الأحجام (API 31+)، وإلا يعيد null. */
    static RemoteViews responsive(Context context, WidgetData d) {
        // Below API 31 the caller falls back to a single build from the live options.
        if (Build.VERSION.SDK_INT < 31) return null;
        Map<SizeF, RemoteViews> map = new HashMap<>();
        // Each sample size picks its own layout and scale, and the launcher then shows the entry
        // that fits. For example, {260,230} becomes a list at 230/220 ≈ 1.05, {110,110} a grid at
        // 110/120 ≈ 0.92, and {330,330} a list at 1.5.
        for (int[] s : SIZES) {
            int arrangement = arrangementForHeight(s[1]);
            float scale = clampScale(s[1] / referenceFor(arrangement));
            map.put(new SizeF(s[0], s[1]), build(context, arrangement, scale, d));
        }
        return new RemoteViews(map);
    }

    static int layoutFor(int arrangement) {
        return arrangement == ARRANGEMENT_GRID ? R.layout.widget : R.layout.widget_list;
    }

    /** الترتيب حسب ارتفاع الودجت: قائمة من 180dp فأكثر. */
    static int arrangementFor(Bundle o) {
        int h = heightOf(o);
        return h > 0 && h >= 180 ? ARRANGEMENT_LIST : ARRANGEMENT_GRID;
    }

    /** معامل التحجيم من الارتفاع وحده، محصوراً بين الحدّين. */
    static float scaleFor(Bundle o, int arrangement) {
        // Uses scaleHeightOf rather than heightOf, so heights under 60dp count as unknown and keep
        // the neutral scale 1. A 200dp list height gives 200/220 ≈ 0.91.
        int h = scaleHeightOf(o);
        if (h <= 0) return 1f;
        float ref = arrangement == ARRANGEMENT_GRID ? GRID_REFERENCE_HEIGHT : LIST_REFERENCE_HEIGHT;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, h / ref));
    }

    /** الارتفاع الذي يُقاس منه المعامل: الأكبر من الأدنى والأقصى. */
    static int scaleHeightOf(Bundle o) {
        if (o == null) return 0;
        int min = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        int max = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        // The larger of the two bounds is taken, so a missing bound (read as 0) does not pull the
        // height down.
        int h = Math.max(min, max);
        return h >= 60 ? h : 0;   // أقل من 60 يُعدّ غير معروف
    }

    static int widthOf(Bundle o) {
        if (o == null) return 0;
        return Math.max(o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),
                o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0));
    }

    /**
     * Returns the raw larger bound without the 60dp cutoff. It picks the arrangement and is
     * recorded as geometry.
     */
    static int heightOf(Bundle o) {
        if (o == null) return 0;
        return Math.max(o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0),
                o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0));
    }

    /** يحجّم نصوص هذا التخطيط على RemoteViews. */
    private static void applySizes(RemoteViews rv, int arrangement, float scale) {
        int[] ids = textIds(arrangement);
        float[] sizes = textSizes(arrangement);
        // Walks all 20 slots; each base sp size is multiplied by the same scale, so proportions
        // between header, names and times stay fixed.
        for (int j = 0; j < ids.length; j++) {
            rv.setTextViewTextSize(ids[j], TypedValue.COMPLEX_UNIT_SP, sizes[j] * scale);
        }
    }

    /** التحجيم نفسه على View حقيقية. */
    public static void applySizes(View root, int arrangement, float scale) {
        int[] ids = textIds(arrangement);
        float[] sizes = textSizes(arrangement);
        for (int j = 0; j < ids.length; j++) {
            View v = root.findViewById(ids[j]);
            if (v instanceof TextView) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, sizes[j] * scale);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Every id is rendered before scheduling, and scheduling errors are swallowed so an alarm
        // failure cannot affect the update already pushed.
        for (int id : ids) update(context, mgr, id);
        try {
            schedule(context);
            scheduleSizePoll(context);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr,
                                          int id, Bundle newOptions) {
        // A resize changes the options, so the widget is rebuilt to pick a new arrangement and
        // scale.
        update(context, mgr, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            refreshAll(context);
            // Only the prayer alarm is renewed here, because it is a one-shot window. The
            // five-minute poll repeats by itself.
            try { schedule(context); } catch (Throwable ignored) {}
        }
    }

    public static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, MawaqitWidget.class);
        for (int id : mgr.getAppWidgetIds(cn)) update(context, mgr, id);
    }

    static RemoteViews build(Context context, int arrangement, float scale, WidgetData d) {
        // Text sizes are applied before content. Views named in the sizes arrays must exist in
        // both layouts, or RemoteViews fails when it is applied.
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutFor(arrangement));
        applySizes(rv, arrangement, scale);
        rv.setTextViewText(R.id.w_city, d.cityName);
        rv.setTextViewText(R.id.w_date, d.date);
        rv.setTextViewText(R.id.w_hijri, d.hijri);
        rv.setTextViewText(R.id.w_countdown, countdownText(d));

        int[] names = nameIds(arrangement);
        int[] times = timeIds(arrangement);
        int gold = context.getColor(R.color.gold);
        int rowName = context.getColor(arrangement == ARRANGEMENT_GRID ? R.color.muted : R.color.text);
        int rowTime = context.getColor(R.color.muted2);

        // Assumes LABELS and d.minutes have at least seven entries. A nextIndex outside 0–6 leaves
        // every row unhighlighted.
        for (int i = 0; i < names.length; i++) {
            boolean next = (i == d.nextIndex);
            rv.setTextViewText(names[i], WidgetData.LABELS[i]);
            // The next prayer gets a leading dot, so it stands out even without colour.
            rv.setTextViewText(times[i], (next ? "● " : "") + formatMinutes(d.minutes[i]));
            // الصلاة القادمة باللون الذهبي.
            rv.setTextColor(names[i], next ? gold : rowName);
            rv.setTextColor(times[i], next ? gold : rowTime);
        }

        rv.setTextViewText(R.id.w_btn_azkar, d.morning ? "أذكار الصباح" : "أذكار المساء");
        // Request codes 10, 11 and 12 keep the settings, azkar and wird PendingIntents distinct,
        // so one click target does not reuse another's intent.
        rv.setOnClickPendingIntent(R.id.w_btn_azkar,
                openUrl(context, 11, d.morning ? AZKAR_SABAH : AZKAR_MASAA));
        rv.setOnClickPendingIntent(R.id.w_btn_wird, openUrl(context, 12, WIRD));
        rv.setOnClickPendingIntent(R.id.w_root, openSettings(context));

        // Overwritten on every build, so after responsive() it reflects the last SIZES entry.
        // selfTest reads it right after its own build.
        lastBuildSummary = "نصوص " + (names.length * 2 + 4 + 1)
                + " · مقاسات " + textIds(arrangement).length
                + " · أزرار 3 · ×" + String.format(Locale.US, "%.2f", scale)
                + " · " + (arrangement == ARRANGEMENT_GRID ? "widget.xml" : "widget_list.xml");
        return rv;
    }

    /** اسم الاستثناء ورسالته وأول موضع في المكدس. */
    static String describe(Throwable t) {
        // Gives the exception class, then the message only when it is non-empty, then the top
        // stack frame on a new line.
        StringBuilder s = new StringBuilder(t.getClass().getName());
        if (t.getMessage() != null && t.getMessage().length() > 0) s.append(": ").append(t.getMessage());
        StackTraceElement[] st = t.getStackTrace();
        if (st != null && st.length > 0) s.append("\nعند ").append(st[0].toString());
        return s.toString();
    }

    /** رقم إصدار التطبيق، أو 0 عند الفشل. */
    static int versionCode(Context context) {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // API 28+ reads the long version code and narrows it to int; older releases use the
            // legacy int field.
            return Build.VERSION.SDK_INT >= 28
                    ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** يمسح بيانات التشخيص المخزّنة عند تغيّر الإصدار. */
    private static void clearStaleDiagnostics(Context context, Prefs p) {
        int vc = versionCode(context);
        // A result of 0 means the lookup failed, so diagnostics are never wiped on a failed
        // lookup, only when a real code differs from the stored one.
        if (vc > 0 && p.diagVersion() != vc) {
            p.clearDiagnostics();
            p.setDiagVersion(vc);
        }
    }

    private static void update(Context context, AppWidgetManager mgr, int id) {
        Prefs p = new Prefs(context);
        // Runs outside the try, so stale diagnostics are cleared before this render writes new
        // ones.
        clearStaleDiagnostics(context, p);
        try {
            Bundle o = mgr.getAppWidgetOptions(id);
            int arrangement = arrangementFor(o);
            // On API 31+ these values only feed the recorded geometry, because the responsive map
            // picks its own per size.
            float scale = scaleFor(o, arrangement);

            WidgetData d = WidgetData.compute(context);

            RemoteViews root = responsive(context, d);
            if (root != null) {
                p.setLastPath("sizes");
            } else {
                root = build(context, arrangement, scale, d);
                p.setLastPath("main");
            }
            // The render time, geometry and error are stored only after updateAppWidget returns. A
            // throw before that skips them and goes to the fallback.
            mgr.updateAppWidget(id, root);
            p.setLastRender(System.currentTimeMillis());
            p.setLastGeometry(widthOf(o), heightOf(o), scale, arrangement);
            // An empty string marks a successful compute with no data error, so a stale message
            // from an earlier run is overwritten.
            p.setLastError(d.error == null ? "" : d.error);
        } catch (Throwable t) {
            // عند أي فشل يُعرض تخطيط الاحتياط.
            p.setLastPath("fallback");
            p.setLastError(describe(t));
            pushFallback(context, mgr, id);
        }
    }

    /** ملخّص آخر بناء، يُعرض في الفحص الذاتي. */
    static String lastBuildSummary = "";

    /** يبني كلا الترتيبين دون تحديث الودجت، ويعيد نتيجة كل منهما. */
    public static String selfTest(Context context) {
        StringBuilder s = new StringBuilder();
        try {
            WidgetData d = WidgetData.compute(context);
            // Builds grid then list at scale 1 without pushing to any widget. Each one is caught
            // separately, so a failing grid still lets the list be reported.
            for (int arrangement = ARRANGEMENT_GRID; arrangement <= ARRANGEMENT_LIST; arrangement++) {
                String name = arrangement == ARRANGEMENT_GRID ? "شبكة" : "قائمة";
                try {
                    build(context, arrangement, 1f, d);
                    s.append(name).append(": سليم (").append(lastBuildSummary).append(")");
                } catch (Throwable t) {
                    s.append(name).append(": ").append(describe(t));
                }
                if (arrangement == ARRANGEMENT_GRID) s.append("\n");
            }
        } catch (Throwable t) {
            // Reached when WidgetData.compute itself throws, before either layout is tried.
            s.append("خطأ: ").append(t);
        }
        return s.toString();
    }

    static String countdownText(WidgetData d) {
        if (!d.hasNext) return "—";
        // Whole minutes, with negatives clamped to 0. For example, 5,400,000 ms is 90 minutes,
        // shown as "1:30", while 45 minutes is shown as "45 د" with no hour part.
        long mins = Math.max(0, d.remainingMillis / 60000);
        long h = mins / 60, m = mins % 60;
        String span = h > 0 ? h + ":" + (m < 10 ? "0" + m : String.valueOf(m)) : m + " د";
        return d.nextLabel + " · " + span;
    }

    // المسار الاحتياطي: تخطيط مبسّط بثلاثة نصوص.
    static void pushFallback(Context context, AppWidgetManager mgr, int id) {
        Prefs p = new Prefs(context);
        // Has its own catch, because this is the last resort. A failure is only logged with a
        // prefix, and the widget keeps whatever it showed before.
        try {
            WidgetData d = WidgetData.compute(context);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_fallback);
            rv.setTextViewText(R.id.w_fb_title, d.cityName + " · " + d.date);
            rv.setTextViewText(R.id.w_fb_next,
                    d.nextIndex >= 0 ? WidgetData.LABELS[d.nextIndex] + " "
                            + formatMinutes(d.minutes[d.nextIndex]) : "—");

            StringBuilder all = new StringBuilder();
            for (int i = 0; i < WidgetData.LABELS.length; i++) {
                if (i > 0) all.append(" · ");
                all.append(WidgetData.LABELS[i]).append(" ").append(formatMinutes(d.minutes[i]));
            }
            rv.setTextViewText(R.id.w_fb_all, all.toString());

            // التحجيم بالارتفاع على مرجع الشبكة.
            Bundle o = mgr.getAppWidgetOptions(id);
            int h = scaleHeightOf(o);
            // Always uses the grid reference, whatever the height. A 180dp widget scales by 1.5,
            // and 240dp is clamped to 1.6.
            float scale = h > 0 ? Math.max(MIN_SCALE, Math.min(MAX_SCALE, h / GRID_REFERENCE_HEIGHT)) : 1f;

            // Matches FALLBACK_TEXT_IDS position by position.
            float[] sizes = {13f, 17f, 10.5f};   // title, next, all
            for (int j = 0; j < FALLBACK_TEXT_IDS.length; j++) {
                rv.setTextViewTextSize(FALLBACK_TEXT_IDS[j], TypedValue.COMPLEX_UNIT_SP,
                        sizes[j] * scale);
            }

            rv.setOnClickPendingIntent(R.id.w_fb_root, openSettings(context));
            mgr.updateAppWidget(id, rv);
            p.setLastRender(System.currentTimeMillis());
            p.setLastPath("fallback");
            // Records the arrangement the height implies, even though the fallback layout was the
            // one shown.
            p.setLastGeometry(widthOf(o), heightOf(o), scale, arrangementFor(o));
        } catch (Throwable t2) {
            p.setLastError("fallback failed: " + describe(t2));
        }
    }

    // جدولة تحديث عند أقرب صلاة مفعّلة خلال ثلاثة أيام، بنافذة 240 ثانية.
    static long dayStart(long base, int offset) {
        // Local midnight of base's day, then shifted by offset days. Calendar.add rolls over month
        // and year ends. It is taken 12 hours before local noon, at the offset timesFor uses, so
        // minutes added to it land on the clock even when the clock jumps at midnight.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(base);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTimeInMillis() - 12 * 3600_000L;
    }

    static int[] timesFor(int city, long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int y = c.get(Calendar.YEAR), mo = c.get(Calendar.MONTH), d = c.get(Calendar.DAY_OF_MONTH);
        Calendar tc = Calendar.getInstance();
        // The zone offset is read at local noon of that date, so it follows daylight-saving time
        // for the day, for example 3.0 for UTC+3.
        tc.set(y, mo, d, 12, 0, 0);
        tc.set(Calendar.MILLISECOND, 0);
        double tz = tc.getTimeZone().getOffset(tc.getTimeInMillis()) / 3600000.0;
        double lat = Cities.COORDS[city][0], lng = Cities.COORDS[city][1];
        // Months go to the calculator 1-based. Callers treat each returned entry as minutes after
        // local midnight.
        return PrayerTimes.computeMinutes(lat, lng, y, mo + 1, d, tz);
    }

    static String formatTime(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return formatMinutes(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
    }

    static String formatMinutes(int m) {
        // For example, 780 gives h 13, mi 0, h12 1, which is "1:00 م". 0 gives h12 0, replaced by
        // 12, which is "12:00 ص". 65 gives "1:05 ص" with a zero-padded minute.
        int h = m / 60, mi = m % 60, h12 = h % 12;
        if (h12 == 0) h12 = 12;
        return h12 + ":" + (mi < 10 ? "0" + mi : "" + mi) + " " + (h < 12 ? "ص" : "م");
    }

    private static PendingIntent openUrl(Context ctx, int code, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the activity is started from a widget click, outside any activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. FLAG_UPDATE_CURRENT refreshes
        // the stored intent on each build.
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, code, intent, f);
    }

    private static PendingIntent openSettings(Context ctx) {
        Intent intent = new Intent(ctx, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, 10, intent, f);
    }

    /** تحديث دوري غير دقيق كل خمس دقائق. */
    static void scheduleSizePoll(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);
            if (am == null) return;

            Intent tick = new Intent(context, RefreshReceiver.class).setAction(ACTION_REFRESH);
            int fi = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code 21 keeps this repeating alarm apart from the prayer alarm's code 20, so
            // setting one does not replace the other.
            PendingIntent pi = PendingIntent.getBroadcast(context, 21, tick, fi);

            long first = System.currentTimeMillis() + 5 * 60000L;
            // RTC does not wake the device, so ticks that fall due while asleep are delivered
            // after it wakes.
            am.setInexactRepeating(AlarmManager.RTC, first, 5 * 60000L, pi);
        } catch (Throwable ignored) {}
    }

    static void schedule(Context context) {
        long now = System.currentTimeMillis();
        Prefs p = new Prefs(context);
        int city = p.city();
        long best = Long.MAX_VALUE;
        // Looks at today and the next two days so a time is found even after today's last enabled
        // prayer. A null result for a day just skips that day.
        for (int off = 0; off <= 2; off++) {
            long day = dayStart(now, off);
            int noon = 12 * 3600000;
            int[] times = timesFor(city, day + noon);
            if (times == null) continue;
            for (int idx : PRAYERS) {
                if (!p.enabled(idx)) continue;
                long pt = day + times[idx] * 60000L;
                // Times within one second of now are ignored, so an alarm firing right at prayer
                // time does not pick the same moment again. For example, at 13:00 with enabled
                // prayers at 12:30 and 15:45 today, best is 15:45.
                if (pt > now + 1000 && pt < best) best = pt;
            }
        }
        // Leaves any existing alarm in place when no enabled prayer falls in the three days.
        if (best == Long.MAX_VALUE) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(context, RefreshReceiver.class).setAction(ACTION_REFRESH);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(context, 20, intent, flags);
        // Clears any earlier window first, so only one pending prayer alarm exists.
        am.cancel(pi);
        long window = 4 * 60 * 1000L;
        // Starts 30 s after the prayer (window/8) and lasts 240 s. In the example above it fires
        // between 15:45:30 and 15:49:30, waking the device if needed.
        am.setWindow(AlarmManager.RTC_WAKEUP, best + window / 8, window, pi);
    }
}
