/*
 * Builds analytics event parameter Bundles and sends them to Firebase Analytics through one shared
 * instance. Callers get the instance from getInstance, then pick a method for the kind of event,
 * passing an event name where the method takes one and a Context. Every method except
 * logScreenView fills the same common fields around its own event keys: the current user's member
 * level read from RequestManager, device maker and model, SDK level, a seconds timestamp and a
 * fixed platform tag. Each event is first written to the debug log by debugLog and then handed to
 * FirebaseAnalytics.logEvent, with the same Bundle in both calls.
 */
package com.calvarix.android;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvarix.android.request.RequestManager;

public class AnalyticsHelper {

    /**
     * Log tag for every line written by debugLog.
     */
    private static final String TAG = "AnalyticsHelper";

    private static AnalyticsHelper instance;

    static {
        // Created eagerly in the static initializer when the class is first loaded, so getInstance
        // never returns null and needs no locking or lazy check.
        instance = new AnalyticsHelper();
    }

    private AnalyticsHelper(){}
    //private constructor.

    private void debugLog(String name, Bundle params)
    {
        // Formats the event as one line with a " | key=value" segment per Bundle key, e.g. name
        // "sort" with Sort_Order="asc" gives "Event: sort | Sort_Order=asc".
        StringBuilder text = new StringBuilder("Event: " + name);

        // A null Bundle logs just the event name; an empty Bundle gives the same line because the
        // loop has no keys.
        if(params!=null)
        {
            for (String key : params.keySet())
            {
                // Keys appear in whatever order the Bundle's key set yields them, not necessarily
                // the order they were put; a null value prints as "null".
                text.append(" | ").append(key).append("=").append(params.get(key));
            }
        }

        // Written at debug level on every call, with no build-type check, before the caller sends
        // the event to analytics.
        Log.d(TAG, text.toString());
    }

    /**
     * Returns the instance made in the static block; the class holds no per-instance fields, so
     * all callers share identical behaviour.
     */
    public static AnalyticsHelper getInstance()
    {
        return instance;
    }

    /**
     * Sends the library's standard screen-view event with screenName used as both screen name and
     * screen class. Unlike every other method here it adds no member level, device, OS, timestamp
     * or platform keys.
     */
    public void logScreenView(String screenName, Context context)
    {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", screenName);

        debugLog(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // The FirebaseAnalytics instance is fetched per event from the caller's Context rather
        // than stored in this class.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * The searchType argument, not a fixed constant, becomes the event name, so each search type
     * is reported as a separate event.
     */
    public void logSearchEvent(String searchTerm, String searchType, Context context)
    {
        Bundle bundle = new Bundle();

        // Member_Level falls back to the empty string when there is no user or the user has no
        // level name, so the key is always present. The user is fetched from RequestManager again
        // for each check and for the read. The same block opens every method below.
        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else{
            bundle.putString("Member_Level", "");
        }

        // Search_Term is left out entirely when the term is null, instead of being stored as a
        // null value.
        if(searchTerm!=null)
        {
            bundle.putString("Search_Term", searchTerm);
        }

        // Maker and model are joined by a single space into one text value.
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        // The SDK level is stored as an int, not as text like the other fields.
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        // Integer division truncates milliseconds to whole seconds, e.g. 12,999 ms becomes 12.
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        // The Bundle is logged first and then sent unchanged, so the debug line shows exactly the
        // keys the event carries.
        debugLog(searchType, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(searchType, bundle);
    }

    /**
     * Reports an event tied to a screen and, optionally, a spot. Takes both the event name and the
     * screen name, unlike logScreenView, which uses a fixed event name.
     */
    public void logScreenEvent(String screenName, String eventName, String spotName, Integer spotId, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        if(spotName!=null)
        {
            // Spot name and id are joined with a space by String.format, e.g. "Pier" and 42 give
            // "Pier 42"; a null spotId prints as "null". Nothing is added when spotName is null,
            // whatever spotId is.
            bundle.putString("Spot_Name", String.format("%s %s", spotName, spotId));
        }

        // Put without a null check, so a null screenName is stored as a null value under the key.
        bundle.putString("screen_name", screenName);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Same shape as logSearchEvent, with the raw spot name under Spot_Name, skipped when null.
     * Unlike logScreenEvent, no id is appended to the name.
     */
    public void logSpotEvent(String eventName, String spotName, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        if(spotName!=null)
        {
            bundle.putString("Spot_Name", spotName);
        }

        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * The region name goes under Regional_Product and is omitted when null.
     */
    public void logMapEvent(String eventName, String regionName, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        if(regionName!=null)
        {
            bundle.putString("Regional_Product", regionName);
        }

        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * productIdentifier is stored under Starting_Tier with no null check, so a null argument
     * leaves the key present with a null value.
     */
    public void logMembershipEvent(String eventName, String productIdentifier, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Starting_Tier", productIdentifier);

        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * tier goes under Period and freeTrial under Is_Free_Trial, both as text exactly as given,
     * with no null check.
     */
    public void logSignUpEvent(String eventName, String tier, String freeTrial, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Period", tier);
        bundle.putString("Is_Free_Trial", freeTrial);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Carries only the common fields, so the event name alone tells these events apart.
     */
    public void logReviewPromptEvent(String eventName, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * campaignName is stored under Brand with no null check.
     */
    public void logAmbassadorEvent(String eventName, String campaignName, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Brand", campaignName);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * sortType is stored under Sort_Order as given, so the debug line and the event show the
     * caller's text unchanged.
     */
    public void logSortEvent(String eventName, String sortType, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Sort_Order", sortType);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * spotType goes under Type unconditionally, with no spot name, unlike logFavoriteSpotEvent.
     */
    public void logFavoriteEvent(String eventName, String spotType, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Type", spotType);

        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Combines the Type key of logFavoriteEvent with the optional Spot_Name of logSpotEvent. Type
     * is kept even when null, while Spot_Name is dropped when null.
     */
    public void logFavoriteSpotEvent(String eventName, String spotType, String spotName, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Type", spotType);

        if(spotName!=null)
        {
            bundle.putString("Spot_Name", spotName);
        }

        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * initiator goes under Initiator without a null check; logForecastEvent uses the same key
     * name.
     */
    public void logMapActionEvent(String eventName, String initiator, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Initiator", initiator);

        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * unitType is stored under the generic Value key.
     */
    public void logUnitChangeEvent(String eventName, String unitType, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Value", unitType);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Adds four event keys, Model_Name, Model_Id, Initiator and Forecast_Map_Location, none of
     * them null-checked. The model id is text here under Model_Id, whereas logRecentForecastEvent
     * uses Forecast_Id.
     */
    public void logForecastEvent(String eventName, String modelName, String modelId, String initiator, String location, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Model_Name", modelName);
        bundle.putString("Model_Id", modelId);
        bundle.putString("Initiator", initiator);
        bundle.putString("Forecast_Map_Location", location);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * location goes under Click_Location as given.
     */
    public void logUpgradeEvent(String eventName, String location, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Click_Location", location);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * The period argument is stored as text under Promo_Shown_Count.
     */
    public void logPromoEvent(String eventName, String period, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        bundle.putString("Promo_Shown_Count", period);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * modelId becomes Forecast_Id and is left out when null, unlike the unchecked Model_Id in
     * logForecastEvent.
     */
    public void logRecentForecastEvent(String eventName, String modelId, Context context)
    {
        Bundle bundle = new Bundle();

        if((RequestManager.getInstance(context).getUser() != null) && (RequestManager.getInstance(context).getUser().getMemberLevelName() != null)) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        }else {
            bundle.putString("Member_Level", "");
        }

        if(modelId!=null)
        {
            bundle.putString("Forecast_Id", modelId);
        }

        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");

        debugLog(eventName, bundle);

        // Get the Analytics instance
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

}
