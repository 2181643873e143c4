package com.braravio.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.braravio.library.data.User;

/**
 * The library's session store. The token and the user live in the app's "wfPrefs" file, under
 * "token" and "currentUser", the same entries the app's RequestManager reads, so the app and the
 * library share one session.
 */
public class WFHelper {
    private static final String PREFS = "wfPrefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "currentUser";

    private static final WFHelper instance = new WFHelper();

    private WFHelper() {
    }

    public static WFHelper getInstance() {
        return instance;
    }

    /**
     * "" when no token is stored.
     */
    public String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    public void setToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token != null ? token : "").commit();
    }

    /**
     * Null when no user is stored or the stored one cannot be read.
     */
    public User getUser(Context context) {
        String json = prefs(context).getString(KEY_USER, null);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, User.class);
        } catch (JsonParseException | NumberFormatException e) {
            return null;
        }
    }

    public void setUser(Context context, User user) {
        prefs(context).edit().putString(KEY_USER, new Gson().toJson(user)).commit();
    }

    /**
     * The meaning of a wxengine status code, for logs.
     */
    public String getErrorCodeMessage(int code) {
        switch (code) {
            case 0:
                return "Success";
            case 1:
                return "Invalid API key";
            case 2:
                return "Invalid token";
            case 3:
                return "No username given";
            case 4:
                return "No password given";
            case 5:
                return "Invalid username or password";
            case 6:
                return "No stations found";
            case 7:
                return "No observations found";
            case 8:
                return "Invalid IP address";
            case 9:
                return "Invalid parameter";
            case 10:
                return "Data integrity error";
            case 11:
                return "Invalid password length";
            case 12:
                return "No ads available";
            case 27:
                return "Trial unavailable";
            case 98:
                return "Weather engine not available";
            case 99:
                return "Unknown error";
            default:
                return "Unknown status code " + code;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
