/*
 * Drives the widget redraws. onUpdate and the ACTION_REFRESH broadcast both pass widget ids to
 * WidgetUpdateService through updateWidgets, and isReminderServiceAlarmSet keeps one repeating
 * alarm that sends that broadcast back to this provider. The alarm is found again by rebuilding
 * the same PendingIntent with FLAG_NO_CREATE, so getRefreshIntent must stay the only place that
 * builds it. onDeleted drops the spot key of each removed widget, and onDisabled cancels the alarm
 * when the last widget goes.
 */
package com.calvarix.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * The home-screen widget showing the latest reading of one spot. The spot of each widget is kept
 * in the preferences file PREFERENCES under "calvarix_widget" + widget id; WidgetUpdateService
 * redraws the widgets, on each system update and on a repeating alarm whose period is the
 * "widget_update_interval" preference in minutes (0 = never).
 */
public class CalvaRixWidgetProvider extends AppWidgetProvider {
    public static final String PREFERENCES = "calvarix_widget";
    public static final String WIDGET_KEY_PREFIX = "calvarix_widget";
    public static final String ACTION_REFRESH = "com.calvarix.android.action.WIDGET_REFRESH";
    private static final String DEFAULT_INTERVAL_MINUTES = "60";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetIds);
        // Runs after the update is queued, so a newly placed widget also starts the refresh alarm;
        // the returned flag is not needed here.
        isReminderServiceAlarmSet(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm's broadcast carries no widget ids, so all current widgets of this provider are
        // looked up and redrawn; other actions go to the base class, which dispatches onUpdate,
        // onDeleted and onDisabled.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            updateWidgets(context, getWidgetIds(context));
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            // Same key as the per-widget spot entry; for example, widget 42 clears
            // "calvarix_widget42".
            editor.remove(WIDGET_KEY_PREFIX + appWidgetId);
        }
        editor.apply();
    }

    @Override
    public void onDisabled(Context context) {
        PendingIntent pendingIntent = getRefreshIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private static void updateWidgets(Context context, int[] appWidgetIds) {
        // With no ids there is nothing to redraw, so no work is queued.
        if (appWidgetIds == null || appWidgetIds.length == 0) return;
        Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.putExtra(WidgetUpdateService.EXTRA_WIDGET_IDS, appWidgetIds);
        WidgetUpdateService.enqueueWork(context, intent);
    }

    private static int[] getWidgetIds(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        return manager.getAppWidgetIds(new ComponentName(context, CalvaRixWidgetProvider.class));
    }

    private static PendingIntent getRefreshIntent(Context context, int flags) {
        Intent intent = new Intent(context, CalvaRixWidgetProvider.class);
        intent.setAction(ACTION_REFRESH);
        // Request code 0, the explicit component and the action must match between creating and
        // looking up, or a FLAG_NO_CREATE lookup will not find the alarm.
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Makes sure the refresh alarm runs while widgets exist and an interval is chosen, and returns
     * whether it is set. Without widgets, or with the interval "never", an alarm is cancelled.
     */
    public static boolean isReminderServiceAlarmSet(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int minutes;
        try {
            minutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("widget_update_interval", DEFAULT_INTERVAL_MINUTES));
        } catch (NumberFormatException e) {
            // An unparsable stored value falls back to 60 minutes instead of failing.
            minutes = Integer.parseInt(DEFAULT_INTERVAL_MINUTES);
        }
        int[] ids = getWidgetIds(context);
        PendingIntent existing = getRefreshIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (ids == null || ids.length == 0 || minutes <= 0) {
            if (existing != null) {
                alarmManager.cancel(existing);
                existing.cancel();
            }
            return false;
        }
        // An alarm that is already set is kept as it is, so a changed interval takes effect only
        // after that alarm has been cancelled.
        if (existing != null) {
            return true;
        }
        // Long arithmetic avoids int overflow; 60 minutes gives 3,600,000 ms, used both as the
        // first delay and as the period.
        long interval = minutes * 60L * 1000L;
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, interval,
                getRefreshIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
        return true;
    }
}
