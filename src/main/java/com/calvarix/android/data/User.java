package com.calvarix.android.data;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.request.RequestManager;

/**
 * The signed-in (or guest) user as the app keeps it. RequestManager.saveUser writes it with Gson
 * into wfPrefs "currentUser" and getUser reads it back by field name, so the field names are the
 * stored keys (accessLevel, username, email, memberLevelName, memberLevel, memberId,
 * activeProfileId, canAdsToggle, showAds) and must not be renamed.
 */
public class User {

    private String token;
    private int accessLevel;
    private String username;
    private String email;
    private String memberLevelName;
    private String memberLevel;
    private String memberId;
    private int activeProfileId;
    private int zip;
    // Read back as "true" when a stored user lacks it (RequestManager.getUser), so a new user starts so too.
    private String canAdsToggle = "true";
    private String showAds;
    private String showAdsToggle;
    private String defaultAdsToggleState;
    private String primaryActivity;
    private boolean isAmbassador;
    private String ambassadorLink;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMemberLevelName() {
        return memberLevelName;
    }

    public void setMemberLevelName(String memberLevelName) {
        this.memberLevelName = memberLevelName;
    }

    public String getMemberLevel() {
        return memberLevel;
    }

    public void setMemberLevel(String memberLevel) {
        this.memberLevel = memberLevel;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public int getActiveProfileId() {
        return activeProfileId;
    }

    public void setActiveProfileId(int activeProfileId) {
        this.activeProfileId = activeProfileId;
    }

    public int getZip() {
        return zip;
    }

    public void setZip(int zip) {
        this.zip = zip;
    }

    /**
     * "true" or "false".
     */
    public String getCanToggleAds() {
        return canAdsToggle;
    }

    public void setCanToggleAds(String canToggleAds) {
        this.canAdsToggle = canToggleAds;
    }

    public String getShowAds() {
        return showAds;
    }

    public void setShowAds(String showAds) {
        this.showAds = showAds;
    }

    public String getShowAdsToggle() {
        return showAdsToggle;
    }

    public void setShowAdsToggle(String showAdsToggle) {
        this.showAdsToggle = showAdsToggle;
    }

    public String getDefaultAdsToggleState() {
        return defaultAdsToggleState;
    }

    public void setDefaultAdsToggleState(String defaultAdsToggleState) {
        this.defaultAdsToggleState = defaultAdsToggleState;
    }

    /**
     * The primary activity is a setting of this device (pref "primary_activity"); it is read from
     * there unless one was set on this object.
     */
    public String getPrimaryActivity() {
        if (primaryActivity == null && CalvaRixApplication.getInstance() != null) {
            return PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance())
                    .getString("primary_activity", null);
        }
        return primaryActivity;
    }

    public void setPrimaryActivity(String primaryActivity) {
        this.primaryActivity = primaryActivity;
    }

    public boolean isAmbassador() {
        return isAmbassador;
    }

    public void setAmbassador(boolean isAmbassador) {
        this.isAmbassador = isAmbassador;
    }

    public String getAmbassadorLink() {
        return ambassadorLink;
    }

    public void setAmbassadorLink(String ambassadorLink) {
        this.ambassadorLink = ambassadorLink;
    }

    /**
     * Makes profileId the active profile and stores the user, so every later request carries it
     * as profile_id.
     */
    public void changeProfileTo(Context context, int profileId) {
        setActiveProfileId(profileId);
        RequestManager.getInstance(context).saveUser(this);
    }

    /**
     * Columns of the users table; it holds one row, the current user.
     */
    public static final class Users implements BaseColumns {
        private Users() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + CalvaRixProvider.getAuthority() + "/users");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.calvarix.android.data.user";

        public static final String USERNAME = "username";
        public static final String ACCESS_LEVEL = "access_level";
        public static final String EMAIL = "email";
        public static final String MEMBER_LEVEL_NAME = "member_level_name";
        public static final String MEMBER_LEVEL = "member_level";
        public static final String MEMBER_ID = "member_id";
        public static final String ZIP = "zip";
        public static final String TOKEN = "token";
        public static final String PROFILE_ID = "profile_id";
        public static final String SHOW_ADS = "show_ads";
        public static final String SHOW_ADS_TOGGLE = "show_ads_toggle";
        public static final String DEFAULT_ADS_TOGGLE_STATE = "default_ads_toggle_state";
        public static final String CAN_TOGGLE_ADS = "can_toggle_ads";
    }
}
