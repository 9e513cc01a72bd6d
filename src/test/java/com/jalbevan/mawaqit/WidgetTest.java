/*
 * Robolectric tests of the home-screen widget: rendering on placement, rebuilding on resize, the
 * fallback layout, taps, and the alarm-driven refresh chain. They also test the rules under these:
 * which event comes next, progress, scaling, text formats and city bounds. The static helpers at,
 * place, text, prayerAlarm and today are shared with SettingsActivityTest. They depend on the
 * static clock that at records, so expected times always follow the last at call. Each test starts
 * from setUp's 13:00 Cairo time and may move the clock forward.
 */
package com.jalbevan.mawaqit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The widget's jobs (place, resize, fallback, taps, refresh chain) and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalbevan.mawaqit") // the app's System.currentTimeMillis follows SystemClock
public class WidgetTest {
    /**
     * Used to step an instant to the next day before asking timesFor for that day's times.
     */
    static final long DAY = 86_400_000L;
    /**
     * The last instant set by at; today and the assertions read it.
     */
    static long clock;
    Application app;
    AppWidgetManager mgr;

    /** Cairo's zone, the clock at the given UTC instant (the clock only moves forward); returns it. */
    static long at(String utc) {
        // The zone is set before the clock, because the app's date logic and HijriDate.format read
        // the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        long ms = Instant.parse(utc).toEpochMilli();
        SystemClock.setCurrentTimeMillis(ms);
        return clock = ms;
    }

    static int place(AppWidgetManager mgr) {
        // Creating the widget through the shadow manager runs the provider's update, so the widget
        // is drawn as soon as it is placed.
        return shadowOf(mgr).createWidget(MawaqitWidget.class, R.layout.widget);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The prayer alarm (code 20): when it fires. */
    static long prayerAlarm(Context ctx) {
        // Alarms are told apart by their PendingIntent request code: 20 is the prayer alarm and 21
        // the periodic one. The first match wins; -1 means no prayer alarm is set.
        for (ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == 20) return a.triggerAtTime;
        return -1;
    }

    /** Minya's time of the given WidgetData row today, as epoch millis. */
    static long today(int row) {
        // Adds 60,000 ms per minute to the day's start. On a day whose clock jumps, the test below
        // builds its instant with java.time instead.
        return MawaqitWidget.dayStart(clock, 0) + WidgetData.compute(RuntimeEnvironment.getApplication()).minutes[row] * 60_000L;
    }

    @Before
    public void setUp() {
        at("2026-12-23T11:00:00Z"); // 13:00 in Minya, between Dhuhr 11:56 and Asr 14:48
        app = RuntimeEnvironment.getApplication();
        mgr = AppWidgetManager.getInstance(app);
    }

    @Test
    public void placedWidgetShowsTodayAndRecordsSizesPath() {
        // The widget is drawn when placed, with no explicit update call.
        View v = shadowOf(mgr).getViewFor(place(mgr));
        assertEquals("المنيا", text(v, R.id.w_city));
        assertEquals("الأربعاء 23 ديسمبر", text(v, R.id.w_date));
        assertEquals("14 رجب 1448 هـ", text(v, R.id.w_hijri));
        assertEquals("باقي للعصر · 1:48", text(v, R.id.w_countdown));
        // The ● marks the next prayer, Asr at row 4.
        String[] times = {"5:14 ص", "6:45 ص", "7:00 ص", "11:56 ص", "● 2:48 م", "5:07 م", "6:28 م"};
        for (int i = 0; i < 7; i++) {
            assertEquals(WidgetData.LABELS[i], text(v, MawaqitWidget.nameIds(0)[i]));
            assertEquals(times[i], text(v, MawaqitWidget.timeIds(0)[i]));
        }
        // The next prayer's time is drawn gold and the earlier ones are not.
        int gold = app.getColor(R.color.gold);
        assertEquals(gold, ((TextView) v.findViewById(R.id.w_ct4)).getCurrentTextColor());
        assertTrue(gold != ((TextView) v.findViewById(R.id.w_ct3)).getCurrentTextColor());
        Prefs p = new Prefs(app);
        // After a successful render, the path is "sizes", the error is empty and the render time
        // equals the clock. The time matches because the app's currentTimeMillis follows
        // SystemClock.
        assertEquals("sizes", p.lastPath());
        assertEquals("", p.lastError());
        assertEquals(clock, p.lastRender());
    }

    @Test
    public void resizeRebuildsWithListFromHeight180() {
        int id = place(mgr);
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        // Updating the options triggers the provider's options callback, which redraws the widget
        // for the new size.
        mgr.updateAppWidgetOptions(id, o);
        Prefs p = new Prefs(app);
        // A height of 200 is at least 180, so the list arrangement is chosen. The scale is stored
        // in thousandths and truncated.
        assertEquals(MawaqitWidget.ARRANGEMENT_LIST, p.lastArrangement());
        assertEquals(200, p.lastHeight());
        assertEquals(909, p.lastScaleMilli()); // 200 / 220
    }

    @Test
    public void failingRenderShowsFallbackAndRecordsError() {
        int id = place(mgr);
        // A context whose theme lookup throws makes the full render fail and forces the fallback
        // layout.
        Context broken = new ContextWrapper(app) {
            @Override public Resources.Theme getTheme() { throw new IllegalStateException("no theme"); }
        };
        new MawaqitWidget().onUpdate(broken, mgr, new int[] {id});
        View v = shadowOf(mgr).getViewFor(id);
        // The fallback shows plain text only: city and date, the next prayer, and all times joined
        // with " · ".
        assertEquals("المنيا · الأربعاء 23 ديسمبر", text(v, R.id.w_fb_title));
        assertEquals("العصر 2:48 م", text(v, R.id.w_fb_next));
        assertTrue(text(v, R.id.w_fb_all).startsWith("الفجر 5:14 ص · الشروق 6:45 ص"));
        Prefs p = new Prefs(app);
        assertEquals("fallback", p.lastPath());
        // The error is stored in Throwable.toString form, class name then message.
        assertTrue(p.lastError().startsWith("java.lang.IllegalStateException: no theme"));
    }

    @Test
    public void tapsOpenSettingsAzkarByMorningAndWird() {
        int id = place(mgr);
        View v = shadowOf(mgr).getViewFor(id);
        // getNextStartedActivity removes the intent it returns, so each click below is checked on
        // its own.
        v.findViewById(R.id.w_root).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Before Asr the button offers the morning azkar.
        assertEquals("أذكار الصباح", text(v, R.id.w_btn_azkar));
        v.findViewById(R.id.w_btn_azkar).performClick();
        assertEquals(MawaqitWidget.AZKAR_SABAH, shadowOf(app).getNextStartedActivity().getDataString());
        v.findViewById(R.id.w_btn_wird).performClick();
        assertEquals(MawaqitWidget.WIRD, shadowOf(app).getNextStartedActivity().getDataString());

        // After Asr the label and the opened link switch to evening. refreshAll redraws the
        // widget, so the view is fetched again.
        at("2026-12-23T13:00:00Z"); // 15:00, after Asr: evening
        MawaqitWidget.refreshAll(app);
        v = shadowOf(mgr).getViewFor(id);
        assertEquals("أذكار المساء", text(v, R.id.w_btn_azkar));
        v.findViewById(R.id.w_btn_azkar).performClick();
        assertEquals(MawaqitWidget.AZKAR_MASAA, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void alarmsWakeRefreshReceiverWhichRedrawsAndReschedules() {
        int id = place(mgr);
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // There are exactly two alarms: the prayer alarm and the periodic one, which repeats every
        // 5 minutes. Both deliver ACTION_REFRESH to RefreshReceiver.
        assertEquals(2, alarms.size());
        for (ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            assertEquals(RefreshReceiver.class.getName(), i.getComponent().getClassName());
            assertEquals(MawaqitWidget.ACTION_REFRESH, i.getAction());
            if (shadowOf(a.operation).getRequestCode() == 21) assertEquals(5 * 60_000L, a.interval);
        }
        assertEquals(today(WidgetData.IDX_ASR) + 30_000, prayerAlarm(app));

        at("2026-12-23T12:50:00Z"); // 14:50, Asr passed
        new Prefs(app).setCity(2);
        // The broadcast is delivered through the main looper, so idling it runs the receiver
        // before the asserts.
        app.sendBroadcast(new Intent(app, RefreshReceiver.class).setAction(MawaqitWidget.ACTION_REFRESH));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver both redraws, with the city changed just before, and reschedules: Asr has
        // passed, so the alarm moves to Maghrib.
        assertEquals("القاهرة", text(shadowOf(mgr).getViewFor(id), R.id.w_city));
        assertEquals(today(WidgetData.IDX_MAGHRIB) + 30_000, prayerAlarm(app));

        at("2026-12-23T15:10:00Z"); // 17:10, Maghrib passed: the provider handles the action too
        new Prefs(app).setCity(4);
        // Called directly with an intent that carries only the action; the result is the same
        // redraw and a reschedule to Isha.
        new MawaqitWidget().onReceive(app, new Intent(MawaqitWidget.ACTION_REFRESH));
        assertEquals("الإسكندرية", text(shadowOf(mgr).getViewFor(id), R.id.w_city));
        assertEquals(today(WidgetData.IDX_ISHA) + 30_000, prayerAlarm(app));
    }

    @Test
    public void nextEventCrossesMidnightAndProgressRunsFromLastPastEvent() {
        WidgetData d = WidgetData.compute(app);
        assertEquals(WidgetData.IDX_ASR, d.nextIndex);
        // Progress is in thousandths, with integer division: 64 × 1000 / 172 = 372.
        assertEquals(372, d.progress); // 64 of 172 minutes from Dhuhr to Asr
        assertTrue(d.morning);

        // After Isha the next event is tomorrow's Fajr. Its times come from timesFor for city 0
        // one day ahead, added to tomorrow's start.
        long now = at("2026-12-23T21:30:00Z"); // 23:30, after Isha
        d = WidgetData.compute(app);
        int[] tomorrow = MawaqitWidget.timesFor(0, now + DAY);
        long fajr = MawaqitWidget.dayStart(now, 1) + tomorrow[PrayerTimes.FAJR] * 60_000L;
        long isha = today(WidgetData.IDX_ISHA);
        assertEquals(WidgetData.IDX_FAJR, d.nextIndex);
        assertEquals("باقي للفجر", d.nextLabel);
        assertEquals(fajr - now, d.remainingMillis);
        // Progress runs from tonight's Isha to tomorrow's Fajr, in thousandths.
        assertEquals((now - isha) * 1000 / (fajr - isha), d.progress);
        assertFalse(d.morning);

        // The isha and fajr values above are kept. Before dawn, progress still counts from the
        // previous evening's Isha.
        now = at("2026-12-24T02:00:00Z"); // 04:00 next day: progress from yesterday's Isha
        d = WidgetData.compute(app);
        assertEquals(WidgetData.IDX_FAJR, d.nextIndex);
        assertEquals((now - isha) * 1000 / (fajr - isha), d.progress);

        now = at("2027-04-30T00:30:00Z"); // 03:30 on a day whose clock jumps from 00:00 to 01:00
        d = WidgetData.compute(app);
        // Built with java.time from the local date and time, so the expected instant follows the
        // wall clock on this shortened day.
        long fajrAt = LocalDate.of(2027, 4, 30).atTime(d.minutes[0] / 60, d.minutes[0] % 60)
                .atZone(ZoneId.of("Africa/Cairo")).toInstant().toEpochMilli();
        assertEquals(fajrAt - now, d.remainingMillis);
        // The prayer alarm falls 30 s after that same Fajr instant.
        MawaqitWidget.schedule(app);
        assertEquals(fajrAt + 30_000, prayerAlarm(app));
    }

    @Test
    public void scheduleTakesNextEnabledPrayerAcrossDays() {
        Prefs p = new Prefs(app);
        // Only Fajr is enabled. Today's Fajr has passed at 13:00, so the alarm goes to tomorrow's.
        for (int i : MawaqitWidget.PRAYERS) p.setEnabled(i, i == PrayerTimes.FAJR);
        long now = clock;
        MawaqitWidget.schedule(app);
        long fajr = MawaqitWidget.dayStart(now, 1) + MawaqitWidget.timesFor(0, now + DAY)[0] * 60_000L;
        assertEquals(fajr + 30_000, prayerAlarm(app));

        p.setEnabled(PrayerTimes.FAJR, false);
        MawaqitWidget.schedule(app); // none enabled: the set alarm stays
        assertEquals(fajr + 30_000, prayerAlarm(app));

        // Sunrise is never an alarm, though the widget counts down to it.
        for (int i : MawaqitWidget.PRAYERS) p.setEnabled(i, true);
        // At 06:00 the widget's next event is Sunrise, yet the alarm skips to Dhuhr. today() now
        // reads the new day from the moved clock.
        at("2026-12-24T04:00:00Z"); // 06:00 next day, after Fajr
        assertEquals(WidgetData.IDX_SUNRISE, WidgetData.compute(app).nextIndex);
        MawaqitWidget.schedule(app);
        assertEquals(today(WidgetData.IDX_DHUHR) + 30_000, prayerAlarm(app));
    }

    @Test
    public void arrangementAndScaleThresholds() {
        // No options, or a maximum height under 180, gives the grid; 180 and above gives the list.
        assertEquals(MawaqitWidget.ARRANGEMENT_GRID, MawaqitWidget.arrangementFor(null));
        assertEquals(MawaqitWidget.ARRANGEMENT_GRID, MawaqitWidget.arrangementFor(height(179)));
        assertEquals(MawaqitWidget.ARRANGEMENT_LIST, MawaqitWidget.arrangementFor(height(180)));
        // The expected values fit height divided by 120 for arrangement 0 and by 220 for
        // arrangement 1, clamped to 0.7–1.6. For example, 150 / 120 = 1.25.
        assertEquals(1f, MawaqitWidget.scaleFor(height(59), 0), 0);      // unknown below 60
        assertEquals(0.7f, MawaqitWidget.scaleFor(height(60), 0), 0);    // 0.5 clamped
        assertEquals(1.6f, MawaqitWidget.scaleFor(height(400), 1), 0);   // 1.8 clamped
        assertEquals(1.25f, MawaqitWidget.scaleFor(height(150), 0), 1e-6);
    }

    /**
     * Only the maximum height is set, which is the value these thresholds read.
     */
    static Bundle height(int h) {
        Bundle b = new Bundle();
        b.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
        return b;
    }

    @Test
    public void countdownAndClockFormats() {
        WidgetData d = WidgetData.compute(app);
        // 45 min 59 s shows as 45 minutes: seconds are dropped, and under an hour only minutes
        // show.
        d.remainingMillis = 45 * 60_000L + 59_000;
        assertEquals("باقي للعصر · 45 د", MawaqitWidget.countdownText(d));
        // From an hour up the format is h:mm, so 65 minutes reads 1:05.
        d.remainingMillis = 65 * 60_000L;
        assertEquals("باقي للعصر · 1:05", MawaqitWidget.countdownText(d));
        // A negative remainder shows as 0 minutes; with no next event only a dash shows.
        d.remainingMillis = -5_000;
        assertEquals("باقي للعصر · 0 د", MawaqitWidget.countdownText(d));
        d.hasNext = false;
        assertEquals("—", MawaqitWidget.countdownText(d));

        // A 12-hour clock where hour 0 and hour 12 both read 12. ص is used before minute 720 and م
        // from noon on.
        assertEquals("12:00 ص", MawaqitWidget.formatMinutes(0));
        assertEquals("1:05 ص", MawaqitWidget.formatMinutes(65));
        assertEquals("12:00 م", MawaqitWidget.formatMinutes(720));
        assertEquals("1:00 م", MawaqitWidget.formatMinutes(780));
    }

    @Test
    public void storedCityOutOfRangeFallsBackToFirst() {
        Prefs p = new Prefs(app);
        // 25 reads back as stored, while 26 and -1 read back as 0, so the valid range ends at 25.
        p.setCity(25);
        assertEquals(25, p.city());
        p.setCity(26);
        assertEquals(0, p.city());
        p.setCity(-1);
        assertEquals(0, p.city());
    }
}
