/*
 * The start: plays the launcher under Robolectric. It opens SettingsActivity as the launcher icon
 * would, places one 4×2 widget so that MawaqitWidget.onUpdate runs, returns to the screen and
 * prints what the widget and the settings screen show. Not part of the default test run; the
 * README's start command runs it.
 */
package com.jalbevan.mawaqit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, launch).setup();
        Activity settings = screen.get();

        AppWidgetManager mgr = AppWidgetManager.getInstance(settings);
        int id = shadowOf(mgr).createWidget(MawaqitWidget.class, R.layout.widget);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        mgr.updateAppWidgetOptions(id, size);

        System.out.println("== widget " + id + " (4×2) ==");
        print(shadowOf(mgr).getViewFor(id));
        screen.pause().resume(); // back from the home screen
        System.out.println("== settings screen ==");
        print(settings.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
