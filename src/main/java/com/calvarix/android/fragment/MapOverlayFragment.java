/*
 * Lets the user pick a map overlay, none, nautical charts or sea surface temperatures, stored
 * under the "map_overlay" preference. initializeAdapter remembers the value saved before this
 * screen opened and binds a SettingsAdapter to that key, and fillAdapter adds the three choices.
 * onSettingClicked then reads the newly selected value back from the preference. Nautical and SST
 * are gated by whether the user's member level appears in SettingsFragment.chartsArrayList or
 * sstArrayList; if it does not, a dialog offers sign-up and the earlier value is written back,
 * otherwise the choice is stored and the screen closes through onBackPressed.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.request.RequestManager;

public class MapOverlayFragment extends SettingFragment {

    /**
     * Overlay value from before this screen opened, captured in initializeAdapter and written back
     * whenever a locked overlay is not granted.
     */
    private String currentSetting;
    /**
     * Kept from onAttach so the dialog buttons can start activities and go back through it.
     */
    private Activity activity;
    /**
     * Held so onDestroy can dismiss a membership dialog that is still showing.
     */
    private AlertDialog mMembershipDialog;

    public MapOverlayFragment() {

        super(R.string.MapOverlays);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    protected void initializeAdapter() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        currentSetting = sharedPreferences.getString("map_overlay", "none");
        // Bound to the same key with default "none", matching the default read just above.
        adapter = new SettingsAdapter(getActivity(), "map_overlay", "none", this);

    }

    @Override
    protected void fillAdapter() {
        // Change notifications are paused while the three items are added and sent once at the
        // end.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.map_overlay_none), "none"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.NauticalCharts), "nautical"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.SeaSurfaceTemperatures), "sst"));
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onSettingClicked() {
        if (getActivity() != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The match ignores case, so the stored value "nautical" from the adapter item is
            // caught by this check.
            if (sharedPreferences.getString("map_overlay", "").equalsIgnoreCase("Nautical")) {
                Log.d("CalvaRix", "changed to nautical charts");
                // Nautical charts are granted only when the user's member level is an element of
                // SettingsFragment.chartsArrayList.
                if(!SettingsFragment.chartsArrayList.contains(RequestManager.getInstance(getActivity()).getUser().getMemberLevel())) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The dialog cannot be cancelled, so the user must press Yes or No; both
                    // restore currentSetting with a synchronous commit and leave the screen, and
                    // Yes also opens SignUpActivity first.
                    builder.setMessage(R.string.LearnMore)
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            activity.startActivity(new Intent(activity, SignUpActivity.class));
                                            // Written through the application instance, which
                                            // stays available even if the fragment is no longer
                                            // attached.
                                            PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("map_overlay", currentSetting).commit();
                                            activity.onBackPressed();

                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                            PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("map_overlay", currentSetting).commit();
                                            activity.onBackPressed();

                                        }

                                    });
                    mMembershipDialog = builder.create();
                    mMembershipDialog.show();
                } else {
                    // The allowed choice is stored in lowercase before the screen closes.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_overlay", "nautical").commit();
                    getActivity().onBackPressed();
                }
            } else if (sharedPreferences.getString("map_overlay", "").equalsIgnoreCase("SST")) {
                Log.d("CalvaRix", "changed to sst tiles");
                // Logs the member level and whether sstArrayList contains it, the same test that
                // gates the overlay below.
                Log.d("CalvaRix", "SST Availability (Level: " + RequestManager.getInstance(getActivity()).getUser().getMemberLevel() + "): " + SettingsFragment.sstArrayList.contains(RequestManager.getInstance(getActivity()).getUser().getMemberLevel()));

                // Same flow as the nautical branch, with SST gated by
                // SettingsFragment.sstArrayList instead.
                if (!SettingsFragment.sstArrayList.contains(RequestManager.getInstance(getActivity()).getUser().getMemberLevel())) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.LearnMore)
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            activity.startActivity(new Intent(activity, SignUpActivity.class));
                                            PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("map_overlay", currentSetting).commit();
                                            getActivity().onBackPressed();

                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                            PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("map_overlay", currentSetting).commit();
                                            activity.onBackPressed();

                                        }

                                    });
                    mMembershipDialog = builder.create();
                    mMembershipDialog.show();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_overlay", "sst").commit();
                    getActivity().onBackPressed();
                }
            } else {
                // Any other value, including "none" or the empty string read for a missing key, is
                // stored as "none".
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_overlay", "none").commit();
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing membership dialog from outliving the fragment.
        if (mMembershipDialog != null) {
            mMembershipDialog.dismiss();
        }
    }
}
