/*
 * Signs a user in: after the base Request returns the auth JSON, it logs a copy with the token
 * removed, then sends the handler one Message whose what code follows getStatusCode. On status 0
 * the message carries a Bundle of account fields, the session token and at most one pending server
 * message, chosen as the first whose id is not in the comma-separated list kept in the
 * deliveredMessages preferences; that id is then appended so it is not offered again. Status 5
 * becomes WRONG_CREDENTIALS and any other status is passed through as the what code.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthUserRequest extends Request {

    /**
     * Values for Message.what; status codes other than 0 and 5 are sent unchanged, so handlers see
     * them alongside these.
     */
    protected static final int SIGNED_IN           = 0;
    protected static final int WRONG_CREDENTIALS   = 1;

    private Handler mHandler;

    public AuthUserRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject authResponse = super.doInBackground(params);
        try {
            // Log a copy without the session token
            JSONObject loggedResponse = new JSONObject(authResponse.toString());
            loggedResponse.remove("wf_token");
            Log.d("CalvaRix", "AUTH USER RESPONSE :: " + loggedResponse.toString(4));
        } catch (JSONException e2){
            e2.printStackTrace();
        }
        // Built by hand and bound to mHandler; sendToTarget at the end delivers it whichever
        // branch of the switch ran.
        Message msg = new Message();
        msg.setTarget(mHandler);

        switch (getStatusCode()) {
            case 0:
                // Fields read with get* throw when absent and skip the remaining puts, yet the
                // message still goes out as SIGNED_IN with whatever was put so far; opt* fields
                // default instead, profile_id and member_id to 0 and member_level to "-1".
                Bundle metaData = new Bundle();

                try {
                    JSONObject user = authResponse.getJSONObject("wf_user");
                    metaData.putInt("profile_id", user.optInt("active_profile_id"));
                    metaData.putString("username", user.getString("wf_username"));
                    metaData.putInt("access_level", user.getInt("access_level"));
                    metaData.putString("email", user.getString("email"));
                    metaData.putString("member_level_name", user.getString("member_level_name"));
                    metaData.putString("member_level", String.valueOf(user.optInt("member_level",-1)));
                    metaData.putInt("member_id", user.optInt("member_id"));
                    metaData.putString("token", authResponse.getString("wf_token"));
                    Log.d("authUserRequest", "show_ads parameter set");
                    metaData.putString("show_ads", user.getString("show_ads"));
                    metaData.putString("show_ads_toggle",user.getString("show_ads_toggle"));
                    metaData.putString("default_ads_toggle_state",user.getString("default_ads_toggle_state"));
                    // The JSON key can_ads_toggle is stored under the bundle key can_toggle_ads.
                    metaData.putString("can_toggle_ads", user.getString("can_ads_toggle"));
                    // Failures in this block are caught locally so sign-in still succeeds without
                    // a message; because trial_message is read first, its absence also skips the
                    // message lookup.
                    try{
                        metaData.putString("trial_msg", user.getString("trial_message"));
                        //-------- Display message to user --------//
                        SharedPreferences preferences = context.getSharedPreferences("deliveredMessages", 0);
                        // Ids are kept as one comma-joined string; an empty store splits into a
                        // single empty entry, which matches no id, so every message counts as
                        // unseen.
                        String[] messagesSeen = preferences.getString("deliveredMessages","").split(",");
                        Log.d("CalvaRix-DeliveredMessages", preferences.getString("deliveredMessages", ""));
                        int seenMessage = 0;
                        JSONArray messages = user.getJSONArray("messages");
                        for(int i = 0; i<messages.length(); i++){
                            int tmp_message_id = messages.getJSONObject(i).getInt("id");
                            Log.d("CalvaRix-MessageIDs", "" + tmp_message_id);
                            //-------- Compare with data store of previously seen message ids --------//
                            List<String> messagesSeenArray = Arrays.asList(messagesSeen);
                            // Picks the first message whose id is absent from the store; for ids
                            // [4, 9] with "4" stored, index 1 is chosen and the break below stops
                            // the search there.
                            if(!messagesSeenArray.contains(Integer.toString(tmp_message_id))){
                                seenMessage = i;

                                JSONArray msg_actions = messages.getJSONObject(seenMessage).getJSONArray("actions");
                                // Three parallel arrays of equal length, one slot per action, so
                                // index j in each describes the same action; an action without url
                                // gets "" to keep them aligned.
                                String[] msg_action_labels = new String[msg_actions.length()];
                                String[] msg_action_types = new String[msg_actions.length()];
                                String[] msg_action_urls = new String[msg_actions.length()];

                                for(int j = 0; j < msg_actions.length(); j++){
                                    msg_action_labels[j] = msg_actions.getJSONObject(j).getString("label");
                                    msg_action_types[j] = msg_actions.getJSONObject(j).getString("type");
                                    try{
                                        msg_action_urls[j] = msg_actions.getJSONObject(j).getString("url");
                                    } catch (Exception e){
                                        msg_action_urls[j] = "";
                                    }
                                }
                                metaData.putStringArray("msg_action_labels", msg_action_labels);
                                metaData.putStringArray("msg_action_types", msg_action_types);
                                metaData.putStringArray("msg_action_urls", msg_action_urls);
                                metaData.putString("msg_exp_time", messages.getJSONObject(seenMessage).getString("expire_time"));
                                metaData.putString("msg_id", String.valueOf(messages.getJSONObject(seenMessage).getInt("id")));
                                metaData.putString("msg_msg", messages.getJSONObject(seenMessage).getString("message"));
                                metaData.putString("msg_title", messages.getJSONObject(seenMessage).getString("title"));

                                // Appends the chosen id to the store: "4" becomes "4,9", and an
                                // empty store becomes "9".
                                SharedPreferences.Editor preferencesEditor = preferences.edit();
                                String deliveredMessages = preferences.getString("deliveredMessages", "");
                                String deliveredMessagesEdit = "";
                                if(deliveredMessages.length() > 0){
                                    deliveredMessagesEdit = deliveredMessages + ","+ messages.getJSONObject(seenMessage).getInt("id");
                                } else {
                                    deliveredMessagesEdit = "" + messages.getJSONObject(seenMessage).getInt("id");
                                }
                                preferencesEditor.putString("deliveredMessages", deliveredMessagesEdit);
                                Log.d("CalvaRix-MessageIDs", deliveredMessagesEdit);
                                // commit writes synchronously, so the id is stored before the
                                // message is sent.
                                preferencesEditor.commit();
                                Log.d("CalvaRix-Messages", messages.getJSONObject(seenMessage).getString("message"));
                                // Stops after one message, so each sign-in delivers at most one
                                // new message; the rest stay unseen and are picked on later
                                // sign-ins.
                                break;
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                msg.what = SIGNED_IN;
                msg.setData(metaData);
                break;

            case 5:
                msg.what = WRONG_CREDENTIALS;
                break;

            default:
                // Passes the raw status code through as the what code.
                msg.what = getStatusCode();
                break;
        }

        msg.sendToTarget();

        // Returns the unmodified response, token included.
        return authResponse;
    }
}
