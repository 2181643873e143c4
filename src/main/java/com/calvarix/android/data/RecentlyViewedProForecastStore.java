/*
 * Keeps the list as one Gson JSON string under a single key of a private preferences file. Each
 * add reads and parses that string, edits the list and writes it back whole. A missing or
 * unparsable value reads as an empty list, so a corrupt value is overwritten by the next add.
 */
package com.calvarix.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The pro forecasts the user opened last, newest first, kept in preferences. A forecast opened
 * again moves to the front instead of being listed twice.
 */
public class RecentlyViewedProForecastStore {
    private static final String PREFS = "recentProForecasts";
    private static final String KEY = "recentlyViewed";
    /**
     * Cap on stored entries: with 3, adding a fourth distinct id drops the oldest.
     */
    private static final int MAX_RECENT = 3;

    private RecentlyViewedProForecastStore() {
    }

    /**
     * Never null; empty without a context or stored list.
     */
    public static List<ProForecast> getRecentForecasts(Context context) {
        if (context == null) {
            return new ArrayList<ProForecast>();
        }
        String json = prefs(context).getString(KEY, null);
        if (json == null) {
            return new ArrayList<ProForecast>();
        }
        try {
            List<ProForecast> list = new Gson().fromJson(json, new TypeToken<ArrayList<ProForecast>>() {
            }.getType());
            return list != null ? list : new ArrayList<ProForecast>();
        } catch (JsonParseException e) {
            return new ArrayList<ProForecast>();
        }
    }

    public static void addForecast(Context context, ProForecast forecast) {
        if (context == null || forecast == null) {
            return;
        }
        List<ProForecast> list = getRecentForecasts(context);
        // Walks backwards so that removing index i does not shift entries not yet checked. Every
        // entry with the same id goes; an entry with a null id never matches.
        for (int i = list.size() - 1; i >= 0; i--) {
            String id = list.get(i).forecastId;
            if (id != null && id.equals(forecast.forecastId)) {
                list.remove(i);
            }
        }
        list.add(0, forecast);
        // Trims from the oldest end: [A,B,C] plus a new D becomes [D,A,B,C], then [D,A,B].
        while (list.size() > MAX_RECENT) {
            list.remove(list.size() - 1);
        }
        // apply() writes to disk in the background, and later reads through these preferences see
        // the new list at once.
        prefs(context).edit().putString(KEY, new Gson().toJson(list)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
