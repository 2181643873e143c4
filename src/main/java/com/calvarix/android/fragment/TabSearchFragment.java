package com.calvarix.android.fragment;

import androidx.fragment.app.Fragment;

import com.calvarix.android.R;

/**
 * The search tab of TabHostActivity, which keeps each tab's screen: the result list opens below the
 * search field inside this tab instead of replacing it.
 */
public class TabSearchFragment extends WindListSearchFragment {

    @Override
    protected void showResults(Fragment results) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.search_results_container, results)
                .commit();
    }
}
