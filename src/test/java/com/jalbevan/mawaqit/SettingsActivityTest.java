/*
 * Robolectric tests of the settings screen with one widget placed. setUp fixes the clock through
 * WidgetTest.at, places the widget and builds the activity, then opens Prefs over the activity.
 * Each test finds controls by their text with find and drives them. It then checks three things:
 * what was saved in Prefs, the widget as the shadow AppWidgetManager last drew it, and the prayer
 * alarm. The expected times come from the static clock that WidgetTest shares, so the helpers from
 * that class must run in this order.
 */
package com.jalbevan.mawaqit;

import static com.jalbevan.mawaqit.WidgetTest.at;
import static com.jalbevan.mawaqit.WidgetTest.prayerAlarm;
import static com.jalbevan.mawaqit.WidgetTest.text;
import static com.jalbevan.mawaqit.WidgetTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen's jobs, with one widget placed. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalbevan.mawaqit")
public class SettingsActivityTest {
    /**
     * Rebuilt by setUp before every test; id is the one widget that widgetText reads.
     */
    AppWidgetManager mgr;
    int id;
    SettingsActivity activity;
    Prefs prefs;

    @Before
    public void setUp() {
        // Set before the activity is built, so the first drawing of the screen and of the widget
        // both use this instant. From here Asr at 14:48 is 1 h 48 min 30 s away, which shows as
        // 1:48.
        at("2026-12-23T10:59:30Z"); // 12:59:30 in Minya
        mgr = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Placed before the activity exists, so the diagnostics already count one registered
        // widget.
        id = WidgetTest.place(mgr);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        prefs = new Prefs(activity);
    }

    /** The first view of the given type whose text starts with the given text. */
    static <T extends View> T find(View v, Class<T> type, String start) {
        // A view matches when it has the requested type and, if it is a TextView, its text starts
        // with start. Views that are not text, such as Spinner, match on type alone and ignore
        // start. An empty start matches any TextView of that type.
        if (type.isInstance(v) && (!(v instanceof TextView)
                || ((TextView) v).getText().toString().startsWith(start))) return type.cast(v);
        // Depth-first, children in index order, so the first match in layout order wins. Returns
        // null when nothing matches, and callers use the result without a null check.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, start);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * The decor view is the window's root, so find searches the whole screen, preview included.
     */
    View screen() { return activity.getWindow().getDecorView(); }

    /**
     * Reads the widget's latest rendered views, so each call sees the most recent update.
     */
    String widgetText(int view) { return text(shadowOf(mgr).getViewFor(id), view); }

    /** Today's times list: row i's label and time. */
    String timesRow(int i) {
        // Relies on this layout: the heading's parent is the card, the card's second child holds
        // the rows, and rows sit at every other index. So i=3 reads child 6. In each row, child 0
        // is the label and child 1 is the time.
        ViewGroup card = (ViewGroup) find(screen(), TextView.class, "مواقيت اليوم").getParent();
        ViewGroup row = (ViewGroup) ((ViewGroup) card.getChildAt(1)).getChildAt(2 * i);
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
    }

    @Test
    public void choosingCitySavesItAndRedrawsWidgetAndTimes() {
        // The Spinner matches on type alone, so this is the first spinner on screen. Index 2 is
        // the city number that prefs.city() reads back.
        find(screen(), Spinner.class, "").setSelection(2);
        // The Spinner's selection callback is posted to the main looper. Idling the looper
        // delivers it before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.city());
        assertEquals("القاهرة", widgetText(R.id.w_city));
        // Cairo's Dhuhr differs from Minya's, which shows the list was recomputed for the new
        // city.
        assertEquals("الظهر 11:54 ص", timesRow(WidgetData.IDX_DHUHR)); // Minya's is 11:56
    }

    @Test
    public void switchedOffPrayerIsSkippedByNextCountdownAndAlarm() {
        // A Switch is a TextView, so find matches it by its label. The click acts at once, with no
        // looper idle needed.
        TextView asr = find(screen(), android.widget.Switch.class, "العصر");
        asr.performClick();
        assertFalse(prefs.enabled(PrayerTimes.ASR));
        // With Asr off, the next prayer is Maghrib at 17:07. From 12:59:30 that is 4 h 7 min 30 s
        // away, shown as 4:07. The ● marker moves to Maghrib's cell.
        assertEquals("باقي للمغرب · 4:07", widgetText(R.id.w_countdown));
        assertEquals("● 5:07 م", widgetText(R.id.w_ct5));
        assertEquals(today(WidgetData.IDX_MAGHRIB) + 30_000, prayerAlarm(activity));
        // A second click turns Asr back on, and the countdown returns to it.
        asr.performClick();
        assertEquals("باقي للعصر · 1:48", widgetText(R.id.w_countdown));
    }

    @Test
    public void previewChipsShowGridThenList() {
        // The preview is inflated in the activity with the widget's own view ids, so a grid id
        // such as w_c0 can be looked up directly.
        assertNotNull(activity.findViewById(R.id.w_c0));
        // The 4×3 chip switches the preview to the list arrangement, whose Asr row carries the
        // next-prayer marker.
        find(screen(), TextView.class, "4×3").performClick();
        assertNull(activity.findViewById(R.id.w_c0));
        assertEquals("● 2:48 م", text(screen(), R.id.w_rt4));
        find(screen(), TextView.class, "4×4").performClick();
        assertNotNull(activity.findViewById(R.id.w_r0));
        // Returning to 4×2 brings the grid ids back and removes the list ids.
        find(screen(), TextView.class, "4×2").performClick();
        assertNotNull(activity.findViewById(R.id.w_c0));
        assertNull(activity.findViewById(R.id.w_r0));
    }

    @Test
    public void timesListShowsTodaysSevenTimes() {
        // Unlike the widget, the times list puts no ● marker on the next prayer.
        String[] times = {"5:14 ص", "6:45 ص", "7:00 ص", "11:56 ص", "2:48 م", "5:07 م", "6:28 م"};
        for (int i = 0; i < 7; i++) assertEquals(WidgetData.LABELS[i] + " " + times[i], timesRow(i));
    }

    @Test
    public void diagnosticsReportRenderAndSelfTestAndClearOnNewVersion() {
        // Found by its opening text; the checks below look for parts of the one diagnostics block.
        String diag = find(screen(), TextView.class, "أندرويد").getText().toString();
        assertTrue(diag.contains("API 35 · إصدار التطبيق 1.0"));
        assertTrue(diag.contains("ودجت مسجل عند النظام: 1"));
        assertTrue(diag.contains("طريقة الرسم: خريطة مقاسات"));
        // The same next event and remaining time as the widget, from the 12:59:30 clock.
        assertTrue(diag.contains("الجاي: العصر 2:48 م · باقي 1 س 48 د"));
        assertTrue(diag.contains("شبكة: سليم"));
        assertTrue(diag.contains("قائمة: سليم"));
        assertEquals(1, prefs.diagVersion());

        // Any other stored value is replaced with 1 when the provider next renders; here the
        // render is triggered by an options change with null options.
        prefs.setDiagVersion(99);
        new MawaqitWidget().onAppWidgetOptionsChanged(activity, mgr, id, null); // a later build
        assertEquals(1, prefs.diagVersion());
    }

    @Test
    public void refreshTapRedrawsAndReschedulesLongPressOnlyRedraws() {
        TextView refresh = find(screen(), TextView.class, "تحديث الودجت الآن");
        // Moves the clock after the activity is built, so the alarm read next is still the one set
        // for Asr at setup.
        at("2026-12-23T12:50:00Z"); // 14:50, Asr passed
        long asrAlarm = prayerAlarm(activity);
        prefs.setCity(2);
        // A long press redraws with the new city but leaves the alarm untouched.
        refresh.performLongClick();
        assertEquals("القاهرة", widgetText(R.id.w_city));
        assertEquals(asrAlarm, prayerAlarm(activity));
        prefs.setCity(3);
        // A plain tap also reschedules. Asr has passed at 14:50, so the alarm moves to Maghrib
        // plus 30 s.
        refresh.performClick();
        assertEquals("الجيزة", widgetText(R.id.w_city));
        assertEquals(today(WidgetData.IDX_MAGHRIB) + 30_000, prayerAlarm(activity));
    }
}
