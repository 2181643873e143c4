package com.calvarix.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks for a Play Store review after a number of app starts. The count left is kept in the
 * preference "usage_count_until_review" (StartActivity seeds it); each check counts one start,
 * and when it reaches zero the review flow is requested and the count starts over.
 */
public class InAppReviewHelper {
    public static final String USAGE_COUNT_KEY = "usage_count_until_review";
    public static final int USAGE_COUNT_START = 12;

    private static InAppReviewHelper instance;

    public static synchronized InAppReviewHelper getInstance() {
        if (instance == null) {
            instance = new InAppReviewHelper();
        }
        return instance;
    }

    private InAppReviewHelper() {
    }

    public void checkForReview(final Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int count = prefs.getInt(USAGE_COUNT_KEY, USAGE_COUNT_START) - 1;
        if (count > 0) {
            prefs.edit().putInt(USAGE_COUNT_KEY, count).apply();
            return;
        }
        prefs.edit().putInt(USAGE_COUNT_KEY, USAGE_COUNT_START).apply();

        final ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.d("InAppReviewHelper", "Review flow not available", task.getException());
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ReviewInfo reviewInfo = task.getResult();
            manager.launchReviewFlow(activity, reviewInfo);
        });
    }
}
