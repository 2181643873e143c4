/*
 * Tour step that asks for notification permission. Skip and Continue both log a screen view and an
 * event, then replace the tour's root container with the complete report step. Because that step
 * is added to the back stack, Back returns here. On API 33 or later, when notifications are not
 * yet allowed, Continue asks the activity to request the permission with code 1001 instead of
 * moving on.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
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

/**
 * Feature tour step for notifications. Skip always moves on to the complete report page. Continue
 * moves on when notifications are already allowed (always below API 33); otherwise it asks, and
 * the activity moves on once the user has answered.
 */
public class FeatureTourNotificationFragment extends Fragment {

    private Button next;
    private TextView skipBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.feature_tour_notification, container, false);

        next = view.findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click arriving after the fragment has left its activity,
                // because everything below needs that activity.
                if (getActivity() == null) return;
                AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Allow_Notifications_Continue", getContext());
                AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Allow_Notifications_Continue", "Feature_Tour_Allow_Notifications_Continue", null, null, getContext());
                // POST_NOTIFICATIONS is only a runtime permission from API 33 (TIRAMISU); below
                // that there is nothing to ask, so the tour goes straight on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // The request is made through the activity rather than the fragment, so its
                    // result with code 1001 goes to the activity's onRequestPermissionsResult and
                    // not to this fragment.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
                } else {
                    showCompleteReportPage();
                }
            }
        });

        skipBtn = view.findViewById(R.id.skip_button);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null || getContext() == null) return;
                AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Allow_Notifications_Skip", getContext());
                AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Allow_Notifications_Skip", "Feature_Tour_Allow_Notifications_Skip", null, null, getContext());
                showCompleteReportPage();
            }
        });

        return view;
    }

    /**
     * The first two animations play when moving forward and the last two when the step is popped.
     * Callers check getActivity for null before calling this.
     */
    private void showCompleteReportPage() {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.root, new FeatureTourCompleteReportFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this step with Back logs it again.
        if (getContext() == null) return;
        AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Allow_Notifications", getContext());
        AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Allow_Notifications", "Feature_Tour_Allow_Notifications", null, null, getContext());
    }
}
