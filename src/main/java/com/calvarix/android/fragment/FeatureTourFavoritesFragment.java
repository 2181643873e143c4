/*
 * Drives the favorites page of the onboarding feature tour. Next replaces it in R.id.root with the
 * notifications tour page and records a back-stack entry, and back pops the stack. Skip ends
 * onboarding: it logs the skip, stores 13 under "currentSelectedMenuItem" when a location
 * permission is granted, finishes the activity and opens StartActivity with "from_onboarding" set.
 * onResume logs a view on every return.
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

public class FeatureTourFavoritesFragment extends Fragment {

    private Button next;
    private LinearLayout backBtn;
    private TextView skipBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.feature_tour_favorites, container, false);

        next = view.findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Custom animations cover both the forward and pop directions. The back-stack
                // entry lets the back button return to the favorites page.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.root, new FeatureTourNotificationsTourFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        backBtn = view.findViewById(R.id.back_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Popping the stack returns to the report page that pushed this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        skipBtn = view.findViewById(R.id.skip_button);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard stops the click from running once the fragment has been detached.
                if (getActivity() == null || getContext() == null)
                    return;
                AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Favorites_Skip", getContext());
                AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Favorites_Skip", "Feature_Tour_Favorites_Skip", null, null, getContext());
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                Intent intent = new Intent(getActivity(), StartActivity.class);
                intent.putExtra("from_onboarding", true);
                // Either location permission is enough. With neither, the stored menu selection
                // stays as it was.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // commit() writes synchronously, so StartActivity sees the stored value as
                    // soon as it starts.
                    prefs.edit().putInt("currentSelectedMenuItem", 13).commit();
                }
                // Finishing first removes the tour activity from the task, so backing out of
                // StartActivity does not reopen the tour.
                getActivity().finish();
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logging is skipped when the fragment has no context.
        if (getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Favorites", getContext());
            AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Favorites", "Feature_Tour_Favorites", null, null, getContext());
        }
    }


}
