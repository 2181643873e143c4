/*
 * Sets up process-wide services when the app process starts: a one-time purge of several stored
 * files, the shared image loader and its caching rules, the alerts notification channel, Adjust
 * attribution with per-activity resume and pause reporting, the Kochava tracker, and a
 * process-level observer that rechecks the login token whenever the app returns to the foreground.
 * onCreate also publishes the static instance and the typeface cache, so getInstance and
 * getTypeface only work after it has run. A stable device identifier is kept in the "wfPrefs"
 * preferences and is generated on first read.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.kochava.tracker.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LimitedAgeMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class CalvaRixApplication extends MultiDexApplication implements LifecycleObserver {

	/**
	 * Set in onCreate; null until the Application has been created.
	 */
	private static CalvaRixApplication instance;
	/**
	 * Typefaces keyed by asset path, so that each font file is loaded from assets once per
	 * process; the map is created in onCreate.
	 */
	private static HashMap<String, Typeface> typefaces;
	public static final String CHANNEL_ID = "com.android.calvarix.Notification";
	/**
	 * Graph image options are the default options plus a preloader drawable shown while an image
	 * loads.
	 */
	private DisplayImageOptions graphImageOptions;

	public DisplayImageOptions getGraphImageOptions() {
		return graphImageOptions;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Any failure here is swallowed so that start-up continues; if it throws before the flag
		// is applied, the purge runs again on the next launch.
		try {
			// The "fixed" flag in this preference file makes the deletions below run once per
			// install; once it is written, later launches skip them.
			SharedPreferences prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);

			if (!prefs.contains("fixed")) {
				File fileZoomTablesData = new File(this.getFilesDir(), "ZoomTables.data");
				File fileSavedClientParamsData = new File(this.getFilesDir(), "SavedClientParameters.data.cs");

				File fileParamsData = new File(this.getFilesDir(), "DATA_ServerControlledParametersManager.data." + this.getBaseContext().getPackageName());
				File fileParamsDataV1 = new File(this.getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + this.getBaseContext().getPackageName());

				// File.delete returns false rather than throwing when a file is absent, so a fresh
				// install passes through here without effect.
				fileZoomTablesData.delete();
				fileSavedClientParamsData.delete();
				fileParamsData.delete();
				fileParamsDataV1.delete();

				prefs.edit().putBoolean("fixed", true).apply();
			}
		} catch (Exception e) {
		}

		typefaces = new HashMap<>();
		instance = this;

		File cacheDir = getCacheDir();

		// Base options cache in memory and on disk, honour EXIF orientation, and clear the target
		// view before each load so a recycled view does not briefly show an old image.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.resetViewBeforeLoading(true)
			.build();
		graphImageOptions = new DisplayImageOptions
			.Builder()
			.cloneFrom(displayOptions)
			.showImageOnLoading(R.drawable.ic_graph_preloader)
			.build();

		// 2 * 1024 * 1024 = 2,097,152 bytes of bitmaps; it is wrapped below so entries also expire
		// after 60 seconds.
		LruMemoryCache lruMemoryCache = new LruMemoryCache(2 * 1024 * 1024);
		// Thread priority NORM_PRIORITY - 2 is 3, below normal, so the five loader threads yield
		// to the UI thread; both the memory and disk caches drop entries older than 60 seconds.
		ImageLoaderConfiguration imageLoaderConfiguration =
			new ImageLoaderConfiguration.Builder(this)
				.memoryCacheExtraOptions(320, 480) // maxwidth, max height
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LimitedAgeMemoryCache(lruMemoryCache, 60L))
				.discCache(new LimitedAgeDiskCache(cacheDir, 60L))
				.imageDownloader(new BaseImageDownloader(this, 5*1000, 30*1000)) // connectTimeout (5 s), readTimeout (30 s)
				.defaultDisplayImageOptions(displayOptions)
				.build();
		// The ImageLoader singleton may only be initialised once, so a second onCreate in an
		// already configured loader leaves the first configuration in place.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(imageLoaderConfiguration);
		}
		createNotificationChannel();
		AdjustConfig config = new AdjustConfig(this,"YOUR_ADJUST_APP_TOKEN",AdjustConfig.ENVIRONMENT_PRODUCTION);
		config.setLogLevel(LogLevel.ERROR);
		Adjust.onCreate(config);
		// Adjust needs explicit resume and pause calls for each activity; the callbacks class
		// below supplies them.
		registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

		// Start Kochava SDK
		Tracker.getInstance().startWithAppGuid(getApplicationContext(), getResources().getString(R.string.kochavaId));
		// ProcessLifecycleOwner reports lifecycle events for the app as a whole, so onResume here
		// runs when the app comes back to the foreground rather than on every activity change.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onResume(@NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onResume(owner);
				// The listener's callbacks are all empty, so only checkToken's own side effects
				// matter here.
				if (RequestManager.getInstance(instance)!=null)
				RequestManager.getInstance(instance).checkToken(new IAuthentificationListener() {

					@Override
					public void loadPreferencesData() {
					}

					@Override
					public void loginSuccess() {
					}

					@Override
					public void loginFailed() {
					}

					@Override
					public void logoutSuccess() {
					}
				});
			}

			@Override
			public void onPause(@NonNull LifecycleOwner owner) {
				DefaultLifecycleObserver.super.onPause(owner);
			}
		});
	}

	public static CalvaRixApplication getInstance() {
		return instance;
	}

	/**
	 * Returns the cached typeface for the asset path or loads and caches it; must be called after
	 * onCreate has created the map.
	 */
	public static Typeface getTypeface(Context context, String asset) {
		if (typefaces.containsKey(asset)) {
			return typefaces.get(asset);
		} else {
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), asset);
			typefaces.put(asset, typeface);
			return typeface;
		}
	}

	private void createNotificationChannel() {
		// Notification channels exist only from Android 8.0 (API 26); on older versions this does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.Alerts),
				NotificationManager.IMPORTANCE_DEFAULT);

			NotificationManager notificationManager =
				getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	private static void generateUuid(Context context) {
		// The stored value is an uppercase random UUID followed by ":Android".
		String uuid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + ":Android";
		context.getSharedPreferences("wfPrefs", MODE_PRIVATE).edit().putString("uuid", uuid).apply();
	}

	/**
	 * apply in generateUuid updates the in-memory preferences at once, so the getString right
	 * after it already sees the new value.
	 */
	public static String getUuid(Context context) {
		String preferenceName = "wfPrefs";
		SharedPreferences sp = context.getSharedPreferences(preferenceName, MODE_PRIVATE);
		if (!sp.contains("uuid")) {
			generateUuid(context);
		}

		return sp.getString("uuid", "");
	}

	/**
	 * Forwards activity resume and pause to Adjust for session tracking; every other lifecycle
	 * event is ignored.
	 */
	private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}

		@Override
		public void onActivityStopped(Activity activity) { }

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) { }

		@Override
		public void onActivityStarted(Activity activity) { }

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

		@Override
		public void onActivityDestroyed(Activity activity) { }
	}
}
