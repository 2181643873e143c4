/*
 * Handles push messaging broadcasts for registration results and incoming messages. A successful
 * registration id is saved in a private preferences file and passed to
 * RequestManager.registerDevice, while errors and unregistration are only logged. An incoming
 * message carrying station fields becomes a notification that opens SpotDetailActivity for that
 * station, with its sound chosen from the user's preferences.
 */
package com.calvarix.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.request.RequestManager;

public class C2DMReceiver extends BroadcastReceiver {

	private Context context;
	/**
	 * Name of the SharedPreferences file that holds the registration id under REGISTRATION_KEY.
	 */
	private static String KEY = "c2dmPref";
	private static String REGISTRATION_KEY = "registrationKey";

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationID = intent.getStringExtra("registration_id");

		// An error extra takes precedence over both unregistered and a registration id. Each known
		// error code is logged under its own name, and an unknown code logs only the failure line.
		if (intent.getStringExtra("error") != null) {
			Log.d("c2dm", "registration failed");

			String error = intent.getStringExtra("error");

			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				Log.d("c2dm", "SERVICE_NOT_AVAILABLE");
			}
			else if ("ACCOUNT_MISSING".equals(error)) {
				Log.d("c2dm", "ACCOUNT_MISSING");
			}
			else if ("AUTHENTICATION_FAILED".equals(error)) {
				Log.d("c2dm", "AUTHENTICATION_FAILED");
			}
			else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
				Log.d("c2dm", "TOO_MANY_REGISTRATIONS");
			}
			else if ("INVALID_SENDER".equals(error)) {
				Log.d("c2dm", "INVALID_SENDER");
			}
			else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
				Log.d("c2dm", "PHONE_REGISTRATION_ERROR");
			}
		}

		else if (intent.getStringExtra("unregistered") != null) {
			Log.d("c2dm", "unregistered");
		}
		else if (registrationID != null) {
			Log.d("c2dm", registrationID);

			SharedPreferences settings = context.getSharedPreferences(KEY, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(REGISTRATION_KEY, registrationID);
			// commit writes synchronously, so the id is stored before registerDevice is called.
			editor.commit();

			RequestManager.getInstance(context).registerDevice(registrationID);
		}
	}

	private void handleMessage(Context context, Intent intent) {
		Log.d("c2dm", "c2dm received! ");

		Bundle extras = intent.getExtras();

		// Intents without extras produce no notification.
		if (extras != null) {
			try {
				Log.d("FCM ", "EXTRAS "+ extras.toString());

				String message = extras.getString("message");
				String stationID = extras.getString("station_id");
				String stationName = extras.getString("station_name");

				//post a friendly notification
				Log.d("c2dm", "received message: "+message);
				Log.d("c2dm", "received message: "+stationID);
				Log.d("c2dm", "received message: "+stationName);

				NotificationManager notificationManager;
				long when = System.currentTimeMillis();

				Intent i = new Intent(context, SpotDetailActivity.class);
                // station_id must parse as an int. A missing or non-numeric value throws
                // NumberFormatException, which the catch below only logs, so no notification is
                // shown.
                i.putExtra("NOTIFICATION_SPOT_ID", Integer.parseInt(stationID));

				PendingIntent pendingIntent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					int immutable = PendingIntent.FLAG_IMMUTABLE;
					// The station id is the request code, so each station gets its own
					// PendingIntent instead of sharing one. Android 12 and later require an
					// explicit mutability flag, hence FLAG_IMMUTABLE. Older versions use
					// FLAG_UPDATE_CURRENT, which refreshes the extras of an existing intent for
					// the same station.
					pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(stationID), i, immutable);
				} else {
					pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(stationID), i, PendingIntent.FLAG_UPDATE_CURRENT);
				}

				Notification.Builder notificationBuilder = new Notification.Builder(context)
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.icon_notification)
						.setWhen(when)
						.setContentText(message)
						.setContentTitle(stationName);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String channelId = "com.android.calvarix.Notification";
					// From Android 8 a notification is only shown if its channel id names an
					// existing channel.
					notificationBuilder.setChannelId(channelId);
				}

				Notification notification = notificationBuilder.build();

				// Removes the notification once the user taps it.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// Sound is on unless push_sound_on is "0". When it is on, an empty push_sound_name
				// uses all system defaults (-1 sets every default flag). A stored sound URI is
				// used only when the media-audio or external-storage read permission is granted;
				// otherwise the defaults apply.
				String soundOn = PreferenceManager.getDefaultSharedPreferences(context).getString("push_sound_on", "1");
				if (!soundOn.equalsIgnoreCase("0")) {
					String soundName = PreferenceManager.getDefaultSharedPreferences(context).getString("push_sound_name", "");

					if (soundName.equalsIgnoreCase("")) {
						notification.defaults = -1;
					} else {
						if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED ||
								ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							Uri tone = Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString("push_sound_name", ""));
							Log.d("c2dm", "sound: " + tone.toString());
							notification.sound = tone;
						} else {
							int baseDefaults = notification.defaults;
							notification.defaults = baseDefaults = -1;
						}
					}
				}

				notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// With the fixed id 0, each new message replaces the notification still showing
				// rather than adding another.
				notificationManager.notify(0, notification);
			} catch (Exception ex) {
				Log.e("c2dm", "Exception: " + ex.getMessage());
			}
		}
	}
}
