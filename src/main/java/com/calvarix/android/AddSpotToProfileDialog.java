/*
 * Shows the signed-in user's own profiles in a single-choice picker, or a sign-in prompt when no
 * user is signed in. When signed in, show puts up a progress dialog and calls requestProfiles,
 * which asks the library request manager for the profiles using the API key and the user's token.
 * Its Handler stores the whole response list in mProfiles, collects the names of the user's own
 * profiles, and passes them to setupProfilePickerDialog before closing the progress dialog.
 * mProfiles is shared state, so setupProfilePickerDialog only works after the handler has set it.
 * Picking a row or Cancel only closes the picker.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.RequestManager;

import java.util.List;

public class AddSpotToProfileDialog {
	
	/**
	 * Every profile in the last response, the user's own and others'; setupProfilePickerDialog
	 * reads it again to find the preselected row.
	 */
	private List<Profile> mProfiles;
	/**
	 * Created in show before requestProfiles runs; requestProfiles dismisses it on both the
	 * offline and the response path, so it relies on show having set it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Held in a field so the item and Cancel listeners, built before the dialog exists, can reach
	 * it; it is assigned before show() is called.
	 */
	private AlertDialog mProfilePicker;
	
	public void show(final Context context) {
		// Not signed in: only the prompt is shown, and no profiles are loaded.
		if(!RequestManager.getInstance(context).isSignedIn()) {
    		final Dialog dialog = new Dialog(context);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
	        dialog.setContentView(R.layout.membership_required_dialog);
	        dialog.setCancelable(true);
	        if (dialog.getWindow() != null){
	            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	        }
	        dialog.findViewById(R.id.membership_sign_in_button).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                dialog.dismiss();
	                StartActivity.openSettings(context);
	            }
	        });
	        dialog.findViewById(R.id.membership_cancel_button).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                dialog.dismiss();

	            }
	        });
	        dialog.show();
    	} else {
			// The two trailing true arguments make the progress dialog indeterminate and
			// cancelable.
			mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.LoadingProfiles), true, true);
			requestProfiles(context);
    	}
	}

	private void requestProfiles(final Context context) {
    	if (Util.isNetworkConnected(context)) {
    		// The no-argument Handler binds to the calling thread's Looper, so the response is
    		// handled on that thread; msg.obj is cast to Profiles.
    		com.braravio.library.request.RequestManager.getInstance().getProfiles(context, WFConfig.apiKey, 
    				RequestManager.getInstance(context).getUser().getToken(), 
    				new Handler(){
    					@Override
    					public void handleMessage(Message msg) {
    						super.handleMessage(msg);
    						
    						Profiles profiles = (Profiles) msg.obj;
    						
    						mProfiles = profiles.getProfiles();
    						
    						// The first pass counts own profiles to size the array exactly, and
    						// the second fills it in list order; for example, [own A, other B, own
    						// C] gives a count of 2 and names [A, C].
    						int profilesArrayCount = 0;
    						
    						for(int i = 0; i < mProfiles.size(); i++) {
    							Log.d("CalvaRix", "ProfileIsMyProfile: " + mProfiles.get(i).isMyProfile());
    							if(mProfiles.get(i).isMyProfile())
    								profilesArrayCount++;
    						}
    						
    						CharSequence profileNames[] = new CharSequence[profilesArrayCount];
    						
    						int tempCount = 0;
    						
    						for(int i = 0; i < mProfiles.size(); i++) {
    							Log.d("CalvaRix", "ProfileIsMyProfile: " + mProfiles.get(i).isMyProfile());
    							if(mProfiles.get(i).isMyProfile()) {
    								profileNames[tempCount] = mProfiles.get(i).getName();
    								tempCount++;
    							}
    						}

    						setupProfilePickerDialog(context, profileNames);
    						
    						mProgressDialog.dismiss();
    					}
    			
    		});
    	} else {
        	// Offline path: the user sees a toast and no picker.
        	Toast.makeText(context, R.string.NoInternet, Toast.LENGTH_SHORT).show();
        	mProgressDialog.dismiss();
    	}
    }
	
	private void setupProfilePickerDialog(Context context, CharSequence[] profileNames){
		// dialog that lets the user pick one of their profiles, preselecting the active one
		int selection = 0;
		int count = 0;
		for(Profile profile : mProfiles){
			// Counting runs over the own profiles only, the rows of the picker; if none matches the
			// active ID, row 0 stays preselected.
			if(!profile.isMyProfile()) continue;
			// Example: own profiles [A with ID 5, C with ID 9] and active ID 9 give a selection of
			// 1.
			if(profile.getProfileID() == RequestManager.getInstance(context).getUser().getActiveProfileId()){
				selection = count;
			}
			count++;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.Profiles);
		// A tap only closes the picker; the tapped index is not kept.
		builder.setSingleChoiceItems(profileNames, selection, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	mProfilePicker.dismiss();
		    }
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	mProfilePicker.dismiss();
		    }
		});
		
		mProfilePicker = builder.create();
		mProfilePicker.show();
	}
}
