/*
 * Last tour page. Done logs a screen view and an event. If FeatureTourActivity reports that the
 * tour was opened from settings, Done only finishes the activity. Otherwise it finishes the tour
 * and opens StartActivity with "from_onboarding" set. Before that, it stores menu item 13 when
 * either location permission is granted. Back pops the last back-stack transaction.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.activity.FeatureTourActivity;
import com.calvarix.android.activity.StartActivity;

/**
 * Last tour page, about alerts and notifications. Done ends the tour: from the settings screen it
 * only closes; otherwise it opens StartActivity like the other pages' Skip. Back pops to the
 * previous page.
 */
public class FeatureTourNotificationsTourFragment extends Fragment {

    private Button next;
    private LinearLayout backBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.feature_tour_notifications_tour, container, false);

        next = view.findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null || getContext() == null)
                    return;
                AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Notifications_Done", getContext());
                AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Notifications_Done", "Feature_Tour_Notifications_Done", null, null, getContext());
                // Any host other than FeatureTourActivity is treated as not coming from settings,
                // so it follows the onboarding path.
                boolean fromSettings = getActivity() instanceof FeatureTourActivity
                        && ((FeatureTourActivity) getActivity()).isFromSettings();
                if (fromSettings) {
                    getActivity().finish();
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                Intent intent = new Intent(getActivity(), StartActivity.class);
                intent.putExtra("from_onboarding", true);
                // As on the other pages, the wind list (menu item 13) opens first when location
                // is allowed.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // commit writes the preference synchronously, so it is stored before
                    // StartActivity is started below.
                    prefs.edit().putInt("currentSelectedMenuItem", 13).commit();
                }
                // Finishing the tour here keeps it from staying under StartActivity once that
                // opens.
                getActivity().finish();
                startActivity(intent);
            }
        });

        backBtn = view.findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to whichever page the last back-stack transaction replaced; this handler
                // does not check getActivity for null.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs on every resume, including when the user comes back to this page.
        if (getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Notifications", getContext());
            AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Notifications", "Feature_Tour_Notifications", null, null, getContext());
        }
    }
}
