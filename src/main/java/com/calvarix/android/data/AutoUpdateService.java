/*
 * Runs a repeating timer on the main looper that signals a client Messenger. onStartCommand keeps
 * any Messenger the intent carries, cancels the pending tick and schedules a new one. Each tick
 * sends a message and then schedules the next tick, reading the preference again, so a changed
 * interval applies from the next tick. A failed send stops the service, and onDestroy cancels the
 * pending tick and drops the Messenger.
 */
package com.calvarix.android.data;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * While started, tells the screen that started it to refresh its data every "auto_refresh"
 * minutes (default 15; 0 or less means never) by sending an empty message to the Messenger it
 * passed in EXTRA_MESSENGER.
 */
public class AutoUpdateService extends Service {
    public static final String EXTRA_MESSENGER = "com.calvarix.android.autoupdateservice.EXTRA_MESSENGER";

    private final Handler timer = new Handler(Looper.getMainLooper());
    private Messenger messenger;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (messenger != null) {
                try {
                    // The message is empty because the receiver only needs to know the interval
                    // has passed.
                    messenger.send(Message.obtain());
                } catch (RemoteException e) {
                    Log.d("AutoUpdateService", "Receiver gone, stopping");
                    // Returning without schedule() ends the tick loop.
                    stopSelf();
                    return;
                }
            }
            schedule();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a Messenger keeps the previous one, so it only restarts the timer.
        if (intent != null && intent.getParcelableExtra(EXTRA_MESSENGER) != null) {
            messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
        }
        // Removing the tick first keeps at most one pending tick; repeated starts would otherwise
        // stack timers.
        timer.removeCallbacks(tick);
        schedule();
        return START_NOT_STICKY;
    }

    private void schedule() {
        int minutes;
        try {
            // The preference is stored as text, so "30" gives 30 × 60 × 1000 = 1,800,000 ms.
            minutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("auto_refresh", "15"));
        } catch (NumberFormatException e) {
            minutes = 15;
        }
        if (minutes > 0) {
            // Long arithmetic keeps large minute values from overflowing int.
            timer.postDelayed(tick, minutes * 60L * 1000L);
        }
    }

    @Override
    public void onDestroy() {
        timer.removeCallbacks(tick);
        messenger = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
