/*
 * Checks a session token with the server and passes the signed-in user's details to a Handler. The
 * base Request does the GET and records the status code. doInBackground then builds one Message
 * for the handler. On failure it carries the status code; on success it carries a Bundle of user
 * fields plus at most one pending message picked from the response. Picking that message reads and
 * writes two SharedPreferences stores, a comma-separated list of delivered message ids and
 * per-message last-shown time and dismissal length, so the outcome depends on values already
 * stored there.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class CheckTokenRequest extends Request {
	/**
	 * VALID is 0, the same as STATUS_SUCCESS, so a handler sees 0 for success and any other what
	 * value as a failing status code from Request; -1 means no status was read at all.
	 */
	protected static final int VALID = 0;
	protected static final int INVALID = 1;
	private Handler mHandler;
	public CheckTokenRequest(Context context,Handler hndlr) {
		super(context);
		mHandler=hndlr;
	}	
	
	@Override
	public JSONObject doInBackground(UrlBuilder... paramArrays) {
		// The base call never returns null because it falls back to an empty object, so
		// ret.toString() below can always be called; statusCode is set only if a status was
		// parsed.
		JSONObject ret=super.doInBackground(paramArrays);		
		JSONObject wfuser;
		Bundle data=new Bundle();
		

		
		try {
			// log a copy without the session token
			JSONObject logged=new JSONObject(ret.toString());
			logged.remove("wf_token");
			Log.d("TOKEN CalvaRix","CHECK TOKEN RESPONSE :: "+logged.toString(4));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The message is built here and sent once at the end, whether or not the status was
		// successful.
		Message msg=new Message();
		msg.setTarget(mHandler);
		if(!(getStatusCode()==STATUS_SUCCESS)) {
			msg.what=getStatusCode();			
		} else {
			try {
				
				// The getString and getInt calls below throw if a key is missing. The outer catch
				// then skips every later key, yet the message still goes out as VALID with the
				// keys put so far. The optInt and optString calls give 0, "" or -1 instead of
				// throwing.
				wfuser=ret.getJSONObject("wf_user");
				data.putInt("profile_id", wfuser.optInt("active_profile_id"));
				data.putString("username", wfuser.getString("wf_username"));
				data.putInt("access_level", wfuser.getInt("access_level"));
				data.putString("email",wfuser.optString("email"));
				data.putString("member_level_name", wfuser.getString("member_level_name"));
				data.putString("member_level", String.valueOf(wfuser.optInt("member_level",-1)));
				data.putString("member_id", String.valueOf(wfuser.optInt("member_id",-1)));
				data.putString("token", ret.getString("wf_token"));
				Log.d("authUserRequest","show_ads parameter set");
				data.putString("show_ads", wfuser.getString("show_ads"));
				data.putString("show_ads_toggle", wfuser.getString("show_ads_toggle"));
				data.putString("default_ads_toggle_state", wfuser.getString("default_ads_toggle_state"));
				data.putString("can_toggle_ads", wfuser.getString("can_ads_toggle"));
				// trial_message is optional: when it is absent, trial_msg is not put and the
				// remaining steps still run.
				try{
					data.putString("trial_msg", wfuser.getString("trial_message"));
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				// Failures from here on stay inside this block, so a malformed messages array
				// never loses the user fields above.
				try{
				String[] array = null;
				SharedPreferences spref;
				spref = context.getSharedPreferences("deliveredMessages",Context.MODE_PRIVATE);
			    String data_msg_id = spref.getString("deliveredMessages","");
			    array = data_msg_id.split(",");
			    Log.d("CalvaRix-DeliveredMessages",spref.getString("deliveredMessages",""));
			    
				JSONArray messages=wfuser.getJSONArray("messages");
				// Walks the messages in order and stops at the first one that is not inside its
				// dismissal window; the handler reads that message under the msg_ keys.
				for(int i=0;i<messages.length();i++)
				{
					int id=messages.getJSONObject(i).getInt("id");
					Log.d("CalvaRix-MessageIDs",""+id);
					JSONArray actions=messages.getJSONObject(i).getJSONArray("actions");
					// The three arrays are parallel by index: entry j of labels, types and urls
					// describes the same action.
					String[] actionLabels=new String[actions.length()];
					String[] actionTypes=new String[actions.length()];
					String[] actionURLs=new String[actions.length()];
					for(int j=0;j<actions.length();j++){
						actionLabels[j]=actions.getJSONObject(j).getString("label");
						actionTypes[j]=actions.getJSONObject(j).getString("type");
						// url is optional for each action; a missing one becomes an empty string
						// so the three arrays keep equal length.
						try {
							actionURLs[j]=actions.getJSONObject(j).getString("url");
							Log.d("CalvaRix",actions.getJSONObject(j).getString("url"));
						} catch (Exception e) {
							e.printStackTrace();
							actionURLs[j]="";
						}
					}
					// These keys are overwritten on each pass, so after the loop they hold the
					// last message visited.
					data.putStringArray("msg_action_labels", actionLabels);
					data.putStringArray("msg_action_types", actionTypes);
					data.putStringArray("msg_action_urls", actionURLs);
					data.putString("msg_exp_time",messages.getJSONObject(i).getString("expire_time"));
					data.putString("msg_id",String.valueOf(messages.getJSONObject(i).getInt("id")));
					data.putString("msg_msg", messages.getJSONObject(i).getString("message"));
					data.putString("msg_title", messages.getJSONObject(i).getString("title"));
					
					// -1 means no dismissal length, used when the field is absent or JSON null.
					long dismissalLength = -1;
					try {
						if(messages.getJSONObject(i).has("dismissal_length") && !messages.getJSONObject(i).isNull("dismissal_length")) {
							dismissalLength = messages.getJSONObject(i).getLong("dismissal_length");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					data.putLong("msg_dismissal_length", dismissalLength);
					
					String msgId = String.valueOf(id);
					SharedPreferences promoPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					// Both values default to 0, which skips the window check entirely. Example: a
					// message last shown 3,600,000 ms ago with a stored length of 86,400,000 ms
					// gives elapsed < length, so it is skipped.
					long promoLastShown = promoPrefs.getLong("promoLastShownTime_" + msgId, 0);
					long promoDismissalLength = promoPrefs.getLong("promoDismissalLength_" + msgId, 0);
					
					if(promoLastShown > 0 && promoDismissalLength > 0) {
						long timeSinceLastShown = System.currentTimeMillis() - promoLastShown;
						
						if(timeSinceLastShown < promoDismissalLength) {
							// Its keys are already in the bundle; without a message text no
							// promo is shown for it.
							data.remove("msg_msg");
							continue;
						} else {
							// The window is over, so this id is dropped from the delivered list;
							// for example "3,7,9" with id 7 becomes "3,9".
							String[] delivered = spref.getString("deliveredMessages", "").split(",");
							StringBuilder newDelivered = new StringBuilder();
							for (String d : delivered) {
								if (!d.trim().equals(msgId)) {
									if (newDelivered.length() > 0) newDelivered.append(",");
									newDelivered.append(d.trim());
								}
							}
							spref.edit().putString("deliveredMessages", newDelivered.toString()).commit();
						}
					}
					
					String msg_ids = "";
				    SharedPreferences.Editor editor = spref.edit();
				    // Re-read after the possible commit above so the removal is seen. The id is
				    // appended only if it is absent: "3,9" plus 7 gives "3,9,7", and an empty list
				    // gives "7".
				    String existingIds = spref.getString("deliveredMessages", "");
				    if (Arrays.asList(existingIds.split(",")).contains(msgId)) {
				    	msg_ids = existingIds;
				    } else if (existingIds.length() > 0) {
				    	msg_ids = existingIds+","+messages.getJSONObject(i).getInt("id");
				    } else {
				    	msg_ids = ""+messages.getJSONObject(i).getInt("id");
				    }
					Log.d("CalvaRix-MessageIDs",msg_ids);
				    editor.putString("deliveredMessages",msg_ids);
				    editor.commit();
					Log.d("CalvaRix-Messages",messages.getJSONObject(i).getString("message"));
					// Only one message is recorded and delivered per check.
					break;
				}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			msg.what=VALID;
			msg.setData(data);
		}
		msg.sendToTarget();
		
		return ret;
	}

}
