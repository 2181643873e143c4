/*
 * Shows the first page of the onboarding feature tour. Its single button replaces this page in
 * R.id.root with FeatureTourLocationFragment, using slide animations, and adds a back-stack entry
 * so back returns here. Each time the page resumes, it logs that the tour was started from
 * onboarding.
 */
package com.calvarix.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.activity.FeatureTourLocationFragment;

public class FeatureTourIntroFragment extends Fragment {

    private Button next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.feature_tour_intro, container, false);
        next = view.findViewById(R.id.next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The four animations cover enter, exit, pop-enter and pop-exit, so going back
               // slides this page in from the left.
               getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.root, new FeatureTourLocationFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logging needs a context, so it is skipped while the fragment is detached.
        if (getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Feature_Tour_Started_From_Onboarding", getContext());
            AnalyticsHelper.getInstance().logScreenEvent("Feature_Tour_Started_From_Onboarding", "Feature_Tour_Started_From_Onboarding", null, null, getContext());
        }
    }


}
