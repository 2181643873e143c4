/*
 * Logs a user in through /wxengine/rest/session/authUser on a background thread. doInBackground
 * takes the API key, current token, username and password and sends them as wf_user and wf_pass.
 * It turns the JSON reply into a status code, a new token and a User, which it stores through
 * WFHelper. onPostExecute then either starts GetTokenRequest with the same context, handler and
 * API key, or stores the token and posts the status code and token to the Handler. The apiKey,
 * token and statusCode fields are the state shared by the two steps.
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

public class AuthUserRequest extends AsyncTask<String, Void, String> {
	private static final String TAG_STATUS = "status";
	private static final String TAG_STATUS_CODE = "status_code";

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
	private String apiKey = "";
	private String username = "";
	private String password = "";
	/**
	 * Stays 0 if the reply cannot be parsed, so neither the token request nor a nonzero status is
	 * triggered in that case.
	 */
	private int statusCode = 0;
	private Handler handler;

	/**
	 * The handler is either posted to directly or handed on to GetTokenRequest, depending on the
	 * status code. It must be non-null for the direct branch.
	 */
	public AuthUserRequest(final Context context, final Handler h) {
		this.context = context;
		handler = h;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(final String results) {
		// Status code 2: request a fresh token instead
		if (statusCode == 2) {
			// On this branch this task neither stores the token nor sends a message. The apiKey is
			// the one read in doInBackground.
			final GetTokenRequest getTokenRequest = new GetTokenRequest(
					context, handler);
			getTokenRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					apiKey);
		} else {
			// Manage Storing of Token
			WFHelper.getInstance().setToken(context, token);

			// Return the Results
			final Message msg = new Message();
			// obj is the token here, whereas AddMemberRequest puts its status message in obj. A
			// handler serving both tasks receives different content in the same field.
			msg.what = statusCode;
			msg.obj = token;
			handler.sendMessage(msg);
		}

	}

	@Override
	protected String doInBackground(final String... args) {
		// Get Params
		apiKey = args[0];
		// The caller's token is kept if the request fails before a new one is read. That value is
		// what onPostExecute stores and posts.
		token = args[1];
		username = args[2];
		// Indexes 0 to 3 are read, so execute needs at least four arguments.
		password = args[3];

		// Build Parameters in an included hashMap
		final HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("wf_user", username);
		hashMap.put("wf_pass", password);

		// Create URL
		final String url = UrlBuilderLib.getInstance().getUrl(context,
				"/wxengine/rest/session/authUser", apiKey, token, hashMap);
		Log.d("CheckTokenRequest lib ", "/wxengine/rest/session/authUser");

		try {
			final JSONObject json = RequestUtilities.getJSONfromURL(url);

			// Build Status Data from JSON
			statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);

			// Build Token Data from JSON
			token = json.getString(TAG_TOKEN);

			// The token read just above has no inner catch. A reply without wf_token throws
			// straight to the outer catch, so no User is built or stored, although statusCode is
			// already set.
			final JSONObject userParser = json.getJSONObject(TAG_USER);
			user = new User();
			// A missing key gives 0 or an empty string here. String flags become true only for
			// "true" in any case, so a missing flag is stored as false.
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
			user.setComp(Boolean
					.parseBoolean(userParser.optString(TAG_IS_COMP)));
			user.setOffline(Boolean.parseBoolean(userParser
					.optString(TAG_IS_OFFLINE)));
			// optInt falls back to 0, so a missing or non-numeric member_id is stored as "0".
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
			// optBoolean accepts a JSON boolean or the strings "true" and "false", and the default
			// applies when the key is missing.
			user.setAmbassador(userParser.optBoolean(TAG_IS_AMBASSADOR, false));
			user.setAmbassadorLink(userParser.optString(TAG_AMBASSADOR_LINK,
					""));

			// Session Data
			WFHelper.getInstance().setUser(context, user);

			// The user is already stored before this block. A missing messages array or message
			// key only stops the logging, and the messages reach only the log.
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

			Log.d("CheckTokenRequest", "token received");

		} catch (final JSONException e) {
			// Parse errors are only logged. onPostExecute still runs with whatever statusCode and
			// token were set, so a status of 2 read before the failure still starts the token
			// request.
			Log.e("CheckTokenRequest", "Error parsing data " + e.toString());
		}

		return token;
	}
}
