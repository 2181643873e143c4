/*
 * Refreshes home-screen widgets in the background: onHandleWork reads the spot saved for each
 * widget id passed in the intent, redraws each widget at once, then requests all saved spots in
 * one network call. The listener then rebuilds every widget from the same spot ids and pushes the
 * views to the AppWidgetManager before stopping the service. The widget ids, the parallel spot id
 * array and the manager are written to fields by onHandleWork and read later by the listener, so
 * they must be set before the request is sent.
 */
package com.calvarix.android;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.calvarix.android.data.Spot;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.Date;
import java.util.List;

public class WidgetUpdateService extends JobIntentService {

    public static final String EXTRA_WIDGET_IDS = "widget_ids";
    private static final int SERVICE_JOB_ID = 1;

    private AppWidgetManager manager;
    private int[] appWidgetIds;
    private int[] spotIds;

    /**
     * Widgets and spots are matched by position: the i-th widget id is rebuilt with spotIds[i].
     * Both callbacks do the same rebuild, so widgets are redrawn whether loading succeeded or
     * failed.
     */
    private SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            WidgetBuilder builder = new WidgetBuilder(getBaseContext());
            int index = 0;
            for (int appWidgetId : appWidgetIds) {
                if (index < spotIds.length) {
                    RemoteViews remoteViews = builder.buildWidget(appWidgetId, spotIds[index]);
                    index++;

                    if (remoteViews != null) {
                        stopShowingProgress(remoteViews);

                        Date currentTime = new Date(System.currentTimeMillis());
                        int hours = currentTime.getHours();
                        hours = hours > 12 ? hours - 12 : hours;
                        String time = String.format("%d:%02d", hours, currentTime.getMinutes());

                        manager.updateAppWidget(appWidgetId, remoteViews);
                    }
                }
            }
            stopSelf();
        }

        @Override
        public void onSpotLoadFailed() {
            WidgetBuilder builder = new WidgetBuilder(getBaseContext());
            int index = 0;
            for (int appWidgetId : appWidgetIds) {
                if (index >= spotIds.length) {
                    break;
                }
                RemoteViews remoteViews = builder.buildWidget(appWidgetId, spotIds[index]);
                index++;
                if (remoteViews != null) {
                    stopShowingProgress(remoteViews);
                    manager.updateAppWidget(appWidgetId, remoteViews);
                }
            }
            stopSelf();
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] latlng) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // All work uses one job id, so enqueued intents are handled one after another by this
        // service.
        enqueueWork(context, WidgetUpdateService.class, SERVICE_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SharedPreferences preferences = getSharedPreferences(CalvaRixWidgetProvider.PREFERENCES, MODE_PRIVATE);
        // The caller must supply the widget id array; spotIds is sized to match it.
        appWidgetIds = intent.getIntArrayExtra(EXTRA_WIDGET_IDS);
        spotIds = new int[appWidgetIds.length];
        manager = AppWidgetManager.getInstance(getBaseContext());

        WidgetBuilder builder = new WidgetBuilder(getBaseContext());
        for (int i = 0; i < spotIds.length; i++) {
            try {
                int appWidgetId = appWidgetIds[i];
                // The key is "calvarix_widget" plus the widget id. A value of 0 means no spot is
                // saved for that widget.
                int savedSpot = preferences.getInt("calvarix_widget" + appWidgetId, 0);
                final RemoteViews remoteViews = builder.buildWidget(appWidgetId, savedSpot);
                if (remoteViews != null) {
                    showProgress(remoteViews, appWidgetId);
                }
                // If an exception occurs above, spotIds[i] keeps its default 0 and that widget is
                // left out of the request.
                spotIds[i] = savedSpot;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        // Zero ids are skipped and each id is followed by a comma: spot ids {12, 0, 7} give
        // "12,7,". The request is still sent when every id is 0, with an empty list.
        if (spotIds.length > 0) {
            String ids = "";
            for (int id : spotIds) {
                if (id != 0) {
                    ids += id + ",";
                }
            }

            UrlBuilder urlBuilder = new UrlBuilder(getBaseContext(), "/wxengine/rest/spot/getSpotSetByList");
            urlBuilder.addParameter("spot_list", ids);
            Log.d("Widget", "WIDGET Updating Spots: " + ids);
            // executeOnExecutor with the thread pool lets this request run alongside other
            // AsyncTasks instead of queuing behind them on the serial executor.
            SpotSetRequest ssr = new SpotSetRequest(getBaseContext(), SpotSetRequest.BOTH, onSpotSetRequestListener);
            ssr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);
        }
    }

    /**
     * Pushes the views just built to the widget before the network request is made.
     */
    private void showProgress(RemoteViews remoteViews, int appWidgetId) {
        manager.updateAppWidget(appWidgetId, remoteViews);
    }

    private void stopShowingProgress(RemoteViews remoteViews) {
    }
}
