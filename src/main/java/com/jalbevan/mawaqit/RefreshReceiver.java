/*
 * On any broadcast it redraws every widget, then schedules the next update, so each delivery keeps
 * the refresh chain going.
 */
package com.jalbevan.mawaqit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Refreshes all widgets and reschedules the next update. */
public class RefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MawaqitWidget.refreshAll(context);
        MawaqitWidget.schedule(context);
    }
}
