/*
 * Shows the location-permission step of the feature tour and then moves on to the notification
 * step. Continue requests fine location when it is not yet granted and otherwise advances, while
 * Skip always advances. Advancing replaces the root container with FeatureTourNotificationFragment
 * using slide animations and adds the change to the back stack, so going back returns to this
 * step. Each tap and each resume logs a screen view together with a matching screen event.
 */
package com.calvarix.android.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.fragment.FeatureTourNotificationFragment;

public class FeatureTourLocationFragment extends Fragment {

    private Button next;
    private TextView skipBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    
        View view = inflater.inflate(R.layout.feature_tour_location, container, false);

        next = view.findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment is detached, when getActivity returns
                // null, so the handler returns early.
                if (getActivity() == null) return;
                AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Allow_Location_Continue", getContext());
                AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Allow_Location_Continue", "Feature_Tour_Allow_Location_Continue", null, null, getContext());
                // When the permission is missing, this tap does not advance; the request uses code
                // 1000 and goes through the activity, so its result reaches the host activity's
                // onRequestPermissionsResult rather than this fragment.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
                } else {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.slide_in_right,
                                    R.anim.slide_out_left,
                                    R.anim.slide_in_left,
                                    R.anim.slide_out_right
                            )
                            .replace(R.id.root, new FeatureTourNotificationFragment())
                            .addToBackStack(null)
                            .commit();
                }
            }
        });
        skipBtn = (TextView) view.findViewById(R.id.skip_button);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;
                // Skip logs its own event names and advances whether or not the permission was
                // granted.
                if (getContext() == null) return;
                AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Allow_Location_Skip", getContext());
                AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Allow_Location_Skip", "Feature_Tour_Allow_Location_Skip", null, null, getContext());
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_in_right,
                                R.anim.slide_out_left,
                                R.anim.slide_in_left,
                                R.anim.slide_out_right
                        )
                        .replace(R.id.root, new FeatureTourNotificationFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logging runs on every resume, so returning here through back logs the screen again.
        if (getContext() == null) return;
        AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Allow_Location", getContext());
        AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Allow_Location", "Feature_Tour_Allow_Location", null, null, getContext());
    }
}
