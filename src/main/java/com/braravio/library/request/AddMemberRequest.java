/*
 * Registers a new member through the /wxengine/rest/member/addMember endpoint on a background
 * thread and reports the outcome to a Handler. doInBackground takes the API key, token, email and
 * password from its arguments and builds the URL. It parses the JSON reply into status fields, a
 * possibly renewed token and a new User, and stores that User through WFHelper. onPostExecute then
 * runs on the UI thread, stores the token and posts the status code and message. The token,
 * statusCode and statusMessage fields carry results from the background step to the UI step.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.WFHelper;
import com.braravio.library.data.User;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String arguments are the call parameters. The String result is the token, which
 * onPostExecute ignores in favour of the token field.
 */
public class AddMemberRequest extends AsyncTask<String, Void, String> {
	private static final String TAG_STATUS = "status";

	private static final String TAG_STATUS_CODE = "status_code";
	private static final String TAG_STATUS_MESSAGE = "status_message";

	private static final String TAG_TOKEN = "wf_token";

	private static final String TAG_USER = "wf_user";
	private static final String TAG_ACCESS_LEVEL = "access_level";
	private static final String TAG_ACTIVE_PROFILE_ID = "active_profile_id";
	private static final String TAG_CAN_ADS_TOGGLE = "can_ads_toggle";
	private static final String TAG_DEFAULT_ADS_TOGGLE_STATE = "default_ads_toggle_state";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_IS_APPLE_PURCHASE = "is_apple_purchase";
	private static final String TAG_IS_COMP = "is_comp";
	private static final String TAG_IS_OFFLINE = "is_offline";
	private static final String TAG_MEMBER_ID = "member_id";
	private static final String TAG_MEMBER_LEVEL = "member_level";
	private static final String TAG_MEMBER_LEVEL_NAME = "member_level_name";
	private static final String TAG_NON_TRIAL_MEMBER_LEVEL = "non_trial_member_level";
	private static final String TAG_NON_TRIAL_MEMBER_LEVEL_NAME = "non_trial_member_level_name";
	private static final String TAG_SHOW_ADS = "show_ads";
	private static final String TAG_SHOW_ADS_TOGGLE = "show_ads_toggle";
	private static final String TAG_WF_USERNAME = "wf_username";
	private static final String TAG_IS_AMBASSADOR = "is_ambassador";
	private static final String TAG_AMBASSADOR_LINK = "ambassador_link";
	private static final String TAG_MESSAGES = "messages";
    private static final String TAG_MESSAGE_TITLE = "title";
    private static final String TAG_MESSAGE_MESSAGE = "message";
    private static final String TAG_MESSAGE_ACTIONS = "actions";
    private static final String TAG_MESSAGE_ID = "id";
    private static final String TAG_MESSAGE_EXPIRE_TIME = "expire_time";
    private static final String TAG_MESSAGE_ACTIONS_LABEL = "label";
    private static final String TAG_MESSAGE_ACTIONS_TYPE = "type";

	protected Context context;
	private User user;
	private String token = "";
	/**
	 * If parsing fails before the status object is read, the handler receives 0 and an empty
	 * message.
	 */
	private int statusCode = 0;
	private String statusMessage = "";

	private String apiKey = "";
	private Handler handler;

	/**
	 * The handler must be non-null, because onPostExecute posts to it unconditionally. The context
	 * is reused for URL building and for storing the token and user.
	 */
	public AddMemberRequest(final Context context, final Handler h) {
		this.context = context;
		handler = h;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(final String results) {
		// Manage Storing of Token
		WFHelper.getInstance().setToken(context, token);
		// Send the status code and message to the handler
		Message msg = new Message();
		// The server status code becomes the message's what value, so the handler can branch on
		// it. obj carries the status text, not the token.
		msg.what = statusCode;
		msg.obj = statusMessage;
		handler.sendMessage(msg);
	}

	@Override
	protected String doInBackground(final String... args) {
		// Get Params
		apiKey = args[0];
		// Seeding the field with the caller's token keeps a token for onPostExecute to store and
		// return when the reply has no wf_token or parsing fails.
		token = args[1];

		// Build Parameters in an included hashMap
		final HashMap<String, String> hashMap = new HashMap<String, String>();
		// Email is read from index 3 and password from index 4. execute therefore needs at least
		// five arguments, or this line throws.
		hashMap.put("email", args[3]);
		hashMap.put("password", args[4]);

		// Create URL
		final String url = UrlBuilderLib.getInstance().getUrl(context,
				"/wxengine/rest/member/addMember", apiKey, token, hashMap);
		Log.d("AddMemberRequest", "/wxengine/rest/member/addMember");

		try {
			final JSONObject json = RequestUtilities.getJSONfromURL(url);

			// Build Status Data from JSON
			statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
			statusMessage = json.getJSONObject(TAG_STATUS).getString(
					TAG_STATUS_MESSAGE);

			// Build Token Data from JSON; keep the previous token if none is returned
			try {
				token = json.getString(TAG_TOKEN);
			} catch (final Exception e) {
			}

			// getJSONObject throws if wf_user is missing. That skips the whole user block and the
			// session update, but the status already read is kept.
			final JSONObject userParser = json.getJSONObject(TAG_USER);
			user = new User();
			// The opt getters never throw. A missing key gives 0 or an empty string, and
			// Boolean.parseBoolean turns anything but "true" (any case) into false, so a missing
			// flag is stored as false.
			user.setAccessLevel(userParser.optInt(TAG_ACCESS_LEVEL));
			user.setActiveProfileId(userParser
					.optString(TAG_ACTIVE_PROFILE_ID));
			user.setCanAdsToggle(Boolean.parseBoolean(userParser
					.optString(TAG_CAN_ADS_TOGGLE)));
			user.setDefaultAdsToggleState(userParser
					.optInt(TAG_DEFAULT_ADS_TOGGLE_STATE));
			user.setEmail(userParser.optString(TAG_EMAIL));
			user.setApplePurchase(Boolean.parseBoolean(userParser
					.optString(TAG_IS_APPLE_PURCHASE)));
			user.setComp(Boolean.parseBoolean(userParser.optString(TAG_IS_COMP)));
			user.setOffline(Boolean.parseBoolean(userParser
					.optString(TAG_IS_OFFLINE)));
			// optInt falls back to 0 before the conversion to text, so a missing or non-numeric
			// member_id becomes "0".
			user.setMemberId(String.valueOf(userParser.optInt(TAG_MEMBER_ID)));
			user.setMemberLevel(userParser.optInt(TAG_MEMBER_LEVEL));
			user.setMemberLevelName(userParser.optString(TAG_MEMBER_LEVEL_NAME));
			user.setNonTrialMemberLevel(userParser
					.optInt(TAG_NON_TRIAL_MEMBER_LEVEL));
			user.setNonTrialMemberLevelName(userParser
					.optString(TAG_NON_TRIAL_MEMBER_LEVEL_NAME));
			user.setShowAds(Boolean.parseBoolean(userParser
					.optString(TAG_SHOW_ADS)));
			user.setShowAdsToggle(Boolean.parseBoolean(userParser
					.optString(TAG_SHOW_ADS_TOGGLE)));
			user.setUsername(userParser.optString(TAG_WF_USERNAME));
			// Unlike the other flags, is_ambassador is read with optBoolean. It accepts a JSON
			// boolean as well as the strings "true" and "false".
			user.setAmbassador(userParser.optBoolean(TAG_IS_AMBASSADOR, false));
			user.setAmbassadorLink(userParser.optString(TAG_AMBASSADOR_LINK, ""));

			// Session Data
			WFHelper.getInstance().setUser(context, user);

			// The user is stored before this block. A missing messages array, or a message lacking
			// any logged key, only ends the logging early. The messages are logged and never
			// passed to the handler.
			try {
				final JSONArray messages = userParser
						.getJSONArray(TAG_MESSAGES);

				for (int i = 0; i < messages.length(); i++) {
					final JSONObject msg = messages.getJSONObject(i);
					Log.d("Messages:" + i, msg.getString(TAG_MESSAGE_TITLE));
					Log.d("Messages:" + i, msg.getString(TAG_MESSAGE_MESSAGE));
					Log.d("Messages:" + i, msg.getString(TAG_MESSAGE_ID));
					Log.d("Messages:" + i, msg.getString(TAG_MESSAGE_EXPIRE_TIME));

					final JSONArray actions = msg.getJSONArray(TAG_MESSAGE_ACTIONS);
					for (int j = 0; j < actions.length(); j++) {
						final JSONObject action = actions.getJSONObject(j);
						Log.d("Messages:" + i, action.getString(TAG_MESSAGE_ACTIONS_LABEL));
						Log.d("Messages:" + i, action.getString(TAG_MESSAGE_ACTIONS_TYPE));
					}
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}

			Log.d("AddMemberRequest", "token received");
		} catch (final JSONException e) {
			Log.e("AddMemberRequest", "Error parsing data " + e.toString());
		}

		return token;
	}
}
