/*
 * Builds a settings screen entirely in code: a scrolling column of rounded cards for choosing a
 * preview size, a city and which optional prayers are shown, plus today's times and a diagnostics
 * block. Each setting change is written through Prefs, pushed to placed widgets through
 * MawaqitWidget, and then refresh runs. refresh computes one WidgetData snapshot and redraws the
 * times list, the widget preview and the diagnostics from it. The preview inflates the widget's
 * own layout and sizes it with the same MawaqitWidget arrangement and scale logic, fed a synthetic
 * options bundle. buildUi must fill the view fields before refresh can show anything, and lastData
 * lets the size chips redraw without recomputing.
 */
package com.jalbevan.mawaqit;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends Activity {

    /**
     * Created in onCreate before buildUi, because buildUi reads the saved city and the enabled
     * flags from it.
     */
    private Prefs prefs;
    /**
     * Chosen by the chip listeners and turned into a preview height in refreshPreview.
     */
    private int previewMode = 0; // 0=4x2, 1=4x3, 2=4x4
    /**
     * These view fields stay null if buildUi throws, which is why each refresh helper and
     * updateChips check for null before drawing.
     */
    private LinearLayout previewBox, timesBox;
    private TextView diagnostics, chipSmall, chipTall, chipBig;
    /**
     * Snapshot from the latest refresh, reused when a chip is tapped; null until the first
     * refresh, and refreshPreview returns early on null.
     */
    private WidgetData lastData;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        // Any Throwable while building the views swaps in a text view describing the error, so the
        // activity still opens instead of crashing.
        try {
            setContentView(buildUi());
        } catch (Throwable t) {
            setContentView(errorView(t));
        }
    }

    /**
     * Recomputes on every resume so the times and diagnostics follow the clock and widget state; a
     * failure here is swallowed and leaves the previous content on screen.
     */
    @Override protected void onResume() { super.onResume(); try { refresh(); } catch (Throwable ignored) {} }

    /** شاشة بديلة تعرض الخطأ وأول سطور الـ stack trace لو فشل بناء الواجهة */
    private View errorView(Throwable t) {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(getColor(R.color.bg));
        TextView tv = new TextView(this);
        tv.setTextColor(0xFFFF9E9E);
        tv.setTextSize(13);
        tv.setPadding(dp(18), dp(26), dp(18), dp(26));
        StringBuilder sb = new StringBuilder();
        sb.append("حصل خطأ في التطبيق:\n\n").append(t.toString()).append("\n");
        StackTraceElement[] st = t.getStackTrace();
        // Appends at most the first twelve stack frames; Math.min also covers shorter or empty
        // traces.
        for (int i = 0; i < Math.min(12, st.length); i++) sb.append(st[i].toString()).append("\n");
        tv.setText(sb.toString());
        sv.addView(tv);
        return sv;
    }

    private View buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(getColor(R.color.bg));
        sv.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(18), dp(24), dp(18), dp(24));
        sv.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(text("مواقيت", 26, R.color.text, true));
        root.addView(text("مواقيت الصلاة محسوبة على الجهاز · بدون إنترنت · إصدار " + versionName(), 12.5f, R.color.muted, false));
        root.getChildAt(root.getChildCount() - 1).setPadding(0, dp(4), 0, dp(16));

        // شكل الودجت + معاينة
        LinearLayout card1 = card(root);
        LinearLayout chipsRow = new LinearLayout(this);
        chipsRow.setOrientation(LinearLayout.HORIZONTAL);
        chipsRow.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 makes the label take the free space and pushes the three chips
        // to one end of the row.
        chipsRow.addView(text("شكل الودجت", 14, R.color.muted, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Only the first chip starts selected, matching the initial previewMode of 0.
        chipSmall = chip("4×2", true);
        chipTall = chip("4×3", false);
        chipBig = chip("4×4", false);
        // Each chip sets the mode, restyles all chips and redraws the preview from the cached
        // snapshot, without recomputing times.
        chipSmall.setOnClickListener(v -> { previewMode = 0; updateChips(); refreshPreview(lastData); });
        chipTall.setOnClickListener(v -> { previewMode = 1; updateChips(); refreshPreview(lastData); });
        chipBig.setOnClickListener(v -> { previewMode = 2; updateChips(); refreshPreview(lastData); });
        chipsRow.addView(chipSmall);
        chipsRow.addView(chipTall);
        chipsRow.addView(chipBig);
        card1.addView(chipsRow);
        previewBox = new LinearLayout(this);
        previewBox.setOrientation(LinearLayout.VERTICAL);
        previewBox.setPadding(0, dp(8), 0, 0);
        card1.addView(previewBox);

        // المدينة
        LinearLayout card2 = card(root);
        card2.addView(text("المدينة", 14, R.color.muted, false));
        Spinner sp = new Spinner(this);
        // Spinner positions are indices into Cities.NAMES, and that index is what is stored as the
        // city.
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, Cities.NAMES);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
        sp.setSelection(prefs.city());
        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spLp.topMargin = dp(6);
        sp.setLayoutParams(spLp);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Saves first, then updates placed widgets, then refreshes this screen so it reads
                // the new city.
                prefs.setCity(pos); updateWidgets(); refresh();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        card2.addView(sp);

        // الصلوات الظاهرة
        LinearLayout card3 = card(root);
        card3.addView(text("الصلوات الظاهرة في الودجت", 14, R.color.muted, false));
        // Indices into PrayerTimes.NAMES that get a toggle; index 1 has no switch, so it cannot be
        // hidden from this screen.
        int[] optional = {PrayerTimes.FAJR, PrayerTimes.DHUHR, PrayerTimes.ASR, PrayerTimes.MAGHRIB, PrayerTimes.ISHA};
        for (int idx : optional) {
            Switch s = new Switch(this);
            s.setText(PrayerTimes.NAMES[idx]);
            s.setTextColor(getColor(R.color.text));
            s.setTextSize(15);
            s.setChecked(prefs.enabled(idx));
            s.setPadding(0, dp(7), 0, dp(7));
            // Same order as the city picker: save the flag, push to widgets, then recompute the
            // local views.
            s.setOnCheckedChangeListener((btn, checked) -> { prefs.setEnabled(idx, checked); updateWidgets(); refresh(); });
            card3.addView(s);
        }

        // المواقيت الحالية
        LinearLayout card4 = card(root);
        card4.addView(text("مواقيت اليوم", 14, R.color.muted, false));
        timesBox = new LinearLayout(this);
        timesBox.setOrientation(LinearLayout.VERTICAL);
        timesBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        timesBox.setPadding(0, dp(6), 0, 0);
        card4.addView(timesBox);

        // تشخيص
        LinearLayout card5 = card(root);
        card5.addView(text("تشخيص", 14, R.color.muted, false));
        diagnostics = text("", 11.5f, R.color.muted2, false);
        diagnostics.setPadding(0, dp(6), 0, 0);
        diagnostics.setLineSpacing(dp(3), 1f);
        card5.addView(diagnostics);
        TextView refreshBtn = text("تحديث الودجت الآن", 13, R.color.gold, true);
        // A long press only calls refreshAll and skips the rescheduling that a normal tap gets
        // through updateWidgets.
        refreshBtn.setOnLongClickListener(v -> { MawaqitWidget.refreshAll(SettingsActivity.this); refresh(); return true; });
        refreshBtn.setPadding(0, dp(12), 0, dp(2));
        refreshBtn.setOnClickListener(v -> { updateWidgets(); refresh(); });
        card5.addView(refreshBtn);

        // ملاحظة طريقة الحساب
        TextView tip = text("طريقة الهيئة المصرية العامة للمساحة: الفجر 19.5° · العشاء 17.5° · العصر شافعي، والتقريب لفوق لأقرب دقيقة زي الجداول الرسمية.\nالتطبيق لا يطلب صلاحية إنترنت، ولا إعلانات ولا تتبع.", 11.5f, R.color.muted, false);
        tip.setPadding(0, dp(4), 0, 0);
        tip.setLineSpacing(dp(4), 1f);
        root.addView(tip);

        return sv;
    }

    /**
     * Failures in refreshAll propagate to the caller, while a scheduling failure is swallowed so
     * the caller's refresh still runs.
     */
    private void updateWidgets() { MawaqitWidget.refreshAll(this); try { MawaqitWidget.schedule(this); } catch (Throwable ignored) {} }

    private void refresh() {
        // All three views are fed from one computation so they agree; the result is cached for
        // chip taps.
        WidgetData d = WidgetData.compute(this);
        lastData = d;
        refreshTimes(d);
        refreshPreview(d);
        refreshDiagnostics(d);
    }

    private void refreshTimes(WidgetData d) {
        if (timesBox == null) return;
        timesBox.removeAllViews();
        for (int i = 0; i < WidgetData.LABELS.length; i++) {
            // Rows 1 and 2 are drawn muted, and row 2 gets a fixed label instead of its entry in
            // LABELS.
            boolean optional = (i == WidgetData.IDX_SUNRISE || i == WidgetData.IDX_DUHA);
            String label = WidgetData.LABELS[i];
            if (i == WidgetData.IDX_DUHA) label = "الضحى (بداية)";
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(7), 0, dp(7));
            row.addView(text(label, 14.5f, optional ? R.color.muted : R.color.text, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(text(MawaqitWidget.formatMinutes(d.minutes[i]), 14.5f, R.color.gold, true));
            timesBox.addView(row);
            // Dividers go between rows, not after the last one. Math.max keeps them at least one
            // pixel: at density 0.75, dp(0.6f) rounds 0.45 to 0.
            if (i < WidgetData.LABELS.length - 1) {
                View div = new View(this);
                div.setBackgroundColor(getColor(R.color.line));
                timesBox.addView(div, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.6f))));
            }
        }
    }

    // =================== معاينة الودجت ===================

    private TextView chip(String label, boolean selected) {
        // A selected chip gets gold text, card fill and a gold stroke; the others get muted text
        // on the background colour with a line stroke.
        TextView t = text(label, 12, selected ? R.color.gold : R.color.muted, true);
        t.setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(getColor(selected ? R.color.card : R.color.bg));
        gd.setCornerRadius(dp(9));
        gd.setStroke(Math.max(1, dp(1)), getColor(selected ? R.color.gold : R.color.line));
        t.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(6);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Restyles the chips after a tap; unlike chip(), the fill is always the background colour, so
     * only the text and stroke colours mark the selection.
     */
    private void updateChips() {
        TextView[] arr = {chipSmall, chipTall, chipBig};
        for (int i = 0; i < 3; i++) {
            // Skips chips that were never built, for example when buildUi failed.
            if (arr[i] == null) continue;
            boolean sel = (i == previewMode);
            arr[i].setTextColor(getColor(sel ? R.color.gold : R.color.muted));
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(getColor(R.color.bg));
            gd.setCornerRadius(dp(9));
            gd.setStroke(Math.max(1, dp(1)), getColor(sel ? R.color.gold : R.color.line));
            arr[i].setBackground(gd);
        }
    }

    private void refreshPreview(WidgetData d) {
        if (previewBox == null || d == null) return;
        previewBox.removeAllViews();
        // Maps the mode to a height in dp: 0 gives 150, 1 gives 220, 2 gives 290, with the width
        // fixed at 380. Both go into the option keys a launcher reports, so arrangementFor and
        // scaleFor choose the layout and scale as they would for a placed widget of that size.
        int h = (previewMode == 0) ? 150 : (previewMode == 1 ? 220 : 290);
        Bundle opts = new Bundle();
        opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 380);
        opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h);
        int arrangement = MawaqitWidget.arrangementFor(opts);
        float sc = MawaqitWidget.scaleFor(opts, arrangement);
        FrameLayout holder = new FrameLayout(this);
        // Inflated with holder as parent only for layout params and not attached; it is then added
        // with an explicit pixel height of dp(h).
        View v = getLayoutInflater().inflate(MawaqitWidget.layoutFor(arrangement), holder, false);
        holder.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(h)));
        // نطبّق على المعاينة نفس أحجام الودجت المحسوبة للمقاس المختار
        MawaqitWidget.applySizes(v, arrangement, sc);
        bindPreview(v, d, arrangement);
        previewBox.addView(holder);
    }

    /**
     * Fills the inflated preview. The name and time id arrays are read in parallel, and index i
     * also selects LABELS[i] and minutes[i]. The entry equal to nextIndex gets gold text and a dot
     * prefix; with a negative nextIndex, nothing is highlighted.
     */
    private void bindPreview(View v, WidgetData d, int arrangement) {
        ((TextView) v.findViewById(R.id.w_city)).setText(d.cityName);
        ((TextView) v.findViewById(R.id.w_date)).setText(d.date);
        ((TextView) v.findViewById(R.id.w_hijri)).setText(d.hijri);
        ((TextView) v.findViewById(R.id.w_countdown)).setText(MawaqitWidget.countdownText(d));
        int[] n = MawaqitWidget.nameIds(arrangement), tm = MawaqitWidget.timeIds(arrangement);
        // Unselected names are muted in the grid and use the normal text colour in the list.
        int base = getColor(arrangement == MawaqitWidget.ARRANGEMENT_GRID ? R.color.muted : R.color.text);
        for (int i = 0; i < n.length; i++) {
            TextView tn = v.findViewById(n[i]), tt = v.findViewById(tm[i]);
            boolean sel = (i == d.nextIndex);
            tn.setText(WidgetData.LABELS[i]);
            tt.setText((sel ? "● " : "") + MawaqitWidget.formatMinutes(d.minutes[i]));
            tn.setTextColor(sel ? getColor(R.color.gold) : base);
            tt.setTextColor(sel ? getColor(R.color.gold) : getColor(R.color.muted2));
        }
        ((TextView) v.findViewById(R.id.w_btn_azkar)).setText(d.morning ? "أذكار الصباح" : "أذكار المساء");
    }

    // =================== تشخيص ===================

    private void refreshDiagnostics(WidgetData d) {
        if (diagnostics == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("أندرويد ").append(Build.VERSION.RELEASE).append(" · API ").append(Build.VERSION.SDK_INT)
                .append(" · إصدار التطبيق ").append(versionName()).append("\n");
        // Starts empty so that a failure fetching widget ids reports zero and skips the per-widget
        // loop.
        int[] ids = new int[0];
        try {
            ComponentName cn = new ComponentName(this, MawaqitWidget.class);
            ids = AppWidgetManager.getInstance(this).getAppWidgetIds(cn);
        } catch (Throwable ignored) {}
        sb.append("ودجت مسجل عند النظام: ").append(ids.length).append("\n");
        // خيارات كل ودجت موضوع (الحجم اللي عطاه النظام)
        AppWidgetManager wm = AppWidgetManager.getInstance(this);
        for (int id : ids) {
            // Each widget's options are read separately, so one failing id does not hide the
            // others; missing keys print as 0.
            try {
                Bundle opts = wm.getAppWidgetOptions(id);
                int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
                int maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
                int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
                int maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
                sb.append("خيارات النظام: عرض ").append(minW).append("–").append(maxW)
                        .append(" · ارتفاع ").append(minH).append("–").append(maxH).append(" dp\n");
            } catch (Throwable ignored) {}
        }
        // An empty path means no render has been recorded. "fallback" and "sizes" get their own
        // labels and anything else is labelled as the full layout. With "sizes", each SIZES pair
        // is listed as width×height, joined with separators.
        String path = prefs.lastPath();
        if (path.length() > 0) {
            String p = "fallback".equals(path) ? "التخطيط الاحتياطي" : "sizes".equals(path) ? "خريطة مقاسات (أندرويد ١٢)" : "التخطيط الكامل";
            sb.append("طريقة الرسم: ").append(p).append("\n");
            if ("sizes".equals(path)) {
                sb.append("المقاسات المسلّمة: ");
                for (int i = 0; i < MawaqitWidget.SIZES.length; i++) {
                    if (i > 0) sb.append(" · ");
                    sb.append(MawaqitWidget.SIZES[i][0]).append("×").append(MawaqitWidget.SIZES[i][1]);
                }
                sb.append(" dp\n");
            }
        } else {
            sb.append("طريقة الرسم: لسه ما اترسمش من النسخة الحالية\n");
        }
        // Geometry is shown only once a positive timestamp is stored. scaleMilli / 10 gives a
        // percent with integer division, so 1255 prints as 125%. Arrangement 0 is labelled grid
        // and any other value list.
        if (prefs.lastGeometryAt() > 0) {
            int scaleMilli = prefs.lastScaleMilli();
            sb.append("مقاس الودجت: ").append(prefs.lastWidth()).append("×")
                    .append(prefs.lastHeight()).append(" dp · معامل الخط: ").append((scaleMilli / 10)).append("%")
                    .append(" · ").append(prefs.lastArrangement() == MawaqitWidget.ARRANGEMENT_GRID ? "شبكة" : "قائمة").append("\n");
            sb.append("آخر تطبيق للمقاس: ").append(
                    new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(prefs.lastGeometryAt()))).append("\n");
        }
        long lastRender = prefs.lastRender();
        // A zero timestamp means the widget never rendered, so a hint to add it is shown instead
        // of a time.
        if (lastRender > 0) {
            sb.append("آخر تحديث للودجت: ").append(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(lastRender))).append("\n");
        } else {
            sb.append("الودجت لم يتحدث بعد — ضيف الودجت على الشاشة الرئيسية.\n");
        }
        if (d.nextIndex >= 0) {
            sb.append("الجاي: ").append(WidgetData.LABELS[d.nextIndex]).append(" ").append(MawaqitWidget.formatMinutes(d.minutes[d.nextIndex]));
        } else sb.append("مفيش وقت جاي محسوب");
        if (d.hasNext) {
            // Truncates the remaining time to whole minutes and splits it into hours and minutes:
            // 5,430,000 ms gives 90 minutes, shown as 1 h 30 m.
            long min = d.remainingMillis / 60000;
            sb.append(" · باقي ").append(min / 60).append(" س ").append(min % 60).append(" د");
        }
        sb.append("\n");
        sb.append("اختبار التخطيطات: ").append(MawaqitWidget.selfTest(this)).append("\n");
        String err = prefs.lastError();
        // The stored widget error is shown only when it is non-empty; the computation error from
        // the snapshot is listed separately.
        if (err != null && err.length() > 0) sb.append("آخر خطأ: ").append(err).append("\n");
        if (d.error != null) sb.append("خطأ الحساب: ").append(d.error).append("\n");
        diagnostics.setText(sb.toString());
    }

    private String versionName() {
        // Falls back to "?" when the package info cannot be read.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable t) { return "?"; }
    }

    // =================== UI helpers ===================

    private LinearLayout card(LinearLayout parent) {
        // Creates a rounded, stroked vertical panel, appends it to the parent with a 14 dp bottom
        // margin and returns it for filling, so call order sets the order on screen.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        c.setPadding(dp(16), dp(13), dp(16), dp(13));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(getColor(R.color.card));
        gd.setCornerRadius(dp(18));
        gd.setStroke(Math.max(1, dp(1)), getColor(R.color.line));
        c.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(14);
        parent.addView(c, lp);
        return c;
    }

    /**
     * The colour is a resource id resolved with getColor, not an ARGB value; bold keeps the
     * current typeface family.
     */
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(getColor(color));
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        return tv;
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(18) is 49.5, which rounds to 50.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
