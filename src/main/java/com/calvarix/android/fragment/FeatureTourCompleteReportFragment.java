/*
 * Drives one page of the onboarding feature tour. Next slides in the favorites page and records a
 * back-stack entry, and back pops the stack. Skip leaves the tour: it logs the skip, optionally
 * stores a menu selection, finishes the hosting activity and starts StartActivity with the
 * "from_onboarding" flag. onResume logs a screen view each time the page is shown.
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
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.activity.StartActivity;

public class FeatureTourCompleteReportFragment extends Fragment {

    private Button next;
    private LinearLayout backBtn;
    private TextView skipBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.feature_tour_complete_report, container, false);

        next = view.findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four animations are enter, exit, pop-enter and pop-exit, so going back plays
                // the slide in reverse. addToBackStack(null) is what lets the back button return
                // to this page.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.root, new FeatureTourFavoritesFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        backBtn = view.findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popping the back stack brings back the previous tour page with its reverse slide
                // animation.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        skipBtn = view.findViewById(R.id.skip_button);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The guard stops the click from running once the fragment has been detached from
                // its activity.
                if (getActivity() == null || getContext() == null)
                    return;
                AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Complete_Report_Skip", getContext());
                AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Complete_Report_Skip", "Feature_Tour_Complete_Report_Skip", null, null, getContext());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                Intent intent = new Intent(getActivity(), StartActivity.class);
                intent.putExtra("from_onboarding", true);

                // Either fine or coarse location permission is enough. Without either, the stored
                // menu selection is left unchanged.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // commit() writes the preference synchronously, so the value 13 is already
                    // stored when StartActivity starts.
                    prefs.edit().putInt("currentSelectedMenuItem", 13).commit();
                }


                // Finishing the tour activity removes it from the task, so leaving StartActivity
                // does not return to the tour.
                getActivity().finish();
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view and event are logged only while a context is available.
        if (getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Complete_Report", getContext());
            AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Complete_Report", "Feature_Tour_Complete_Report", null, null, getContext());
        }
    }




}
