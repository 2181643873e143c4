/*
 * Lets the user choose whether to see fewer ads, storing the choice under the "show_ads" key with
 * a default of "1". SettingFragment drives it: initializeAdapter builds the adapter, fillAdapter
 * gives it two options, and the adapter calls onSettingClicked after a pick. That callback reads
 * the user's ad flags from RequestManager, and when the user may not toggle ads it shows an
 * upgrade dialog that puts the key back to "1".
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.request.RequestManager;

public class AdsFragment extends SettingFragment {
	/**
	 * Kept so onDestroyView can dismiss the upgrade dialog; it stays null until showUpgradeDialog
	 * first runs.
	 */
	private AlertDialog		mDialog;

	public AdsFragment()
	{
		super(R.string.ShowFewerAds);
	}

	@Override
	protected void initializeAdapter()
	{
		adapter = new SettingsAdapter(getActivity(), "show_ads", "1", this);
	}

	@Override
	protected void fillAdapter()
	{
		adapter.setNotifyOnChange(false);
		// The labels answer "show fewer ads", so No stores "1" and Yes stores "0"; notifications
		// are paused so the list refreshes once after both adds.
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.No), "1"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.Yes), "0"));
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSettingClicked()
	{
		Log.d("CalvaRix","AD SETTING CHANGED");
		try {
			Log.d("Ads", RequestManager.getInstance(getActivity()).getUser().getShowAdsToggle());
			Log.d("Ads", RequestManager.getInstance(getActivity()).getUser().getDefaultAdsToggleState());
			Log.d("Ads", RequestManager.getInstance(getActivity()).getUser().getCanToggleAds());
		} catch (Exception e) {
			e.printStackTrace();
		}
		//If the user can toggle the ad settings, they backpress as expected. Otherwise we show
		//the upgrade ads dialog. The dialog handles the resetting of the settings.
		try {
			// Only an explicit "false", in any letter case, blocks the change; any other value
			// goes back. A null user or flag throws, and the catch shows the dialog too.
			if(!RequestManager.getInstance(getActivity()).getUser().getCanToggleAds().equalsIgnoreCase("false"))
				getActivity().onBackPressed();
			else
				showUpgradeDialog();
		} catch (Exception e) {
			showUpgradeDialog();
		}
	}
	
	
    private void showUpgradeDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.ReducedAdsMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.UpgradeMembership, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            getActivity().startActivity(new Intent(getActivity(), SignUpActivity.class));
                            getActivity().onBackPressed();
                        }
                    })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            getActivity().onBackPressed();
                        }
                    });
        mDialog = builder.create();
        mDialog.show();

		// This runs right after show(), not in a button handler, so "show_ads" is reset to "1"
		// whichever button is tapped; commit writes synchronously.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		final SharedPreferences.Editor e = prefs.edit();
		e.putString("show_ads", "1");
		e.commit();
	}
	
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the fragment's view.
        if (mDialog != null)
            mDialog.dismiss();
    }
}
