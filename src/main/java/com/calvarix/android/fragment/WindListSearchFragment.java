/*
 * Takes a search term, or a tap on the location button, and opens a WindListFragment for it after
 * writing the chosen mode and term to the default preferences. Both paths hide the keyboard, store
 * the choice, then call showResults. Subclasses such as TabSearchFragment override showResults to
 * place the list elsewhere. The search field starts with the last stored term.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * The search tab: a place or station name, or the device's location, opens the wind list for it.
 * The choice is kept under "wind_list_mode" and "searchTerm", so the wind list tab reopens it.
 */
public class WindListSearchFragment extends BaseFragment implements ISearchable {
    /**
     * Null until onCreateView runs; onSearchRequested checks for this because it can be called
     * from outside.
     */
    private EditText searchField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_wind_list_search, container, false);

        View toolbarRoot = v.findViewById(R.id.toolbar_container);
        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(getActivity(), toolbarRoot);
        // The menu opens only when the host is a SlidingFragmentActivity; elsewhere the button
        // does nothing.
        toolbarHelper.setHamburgerClickListener(view -> {
            if (getActivity() instanceof SlidingFragmentActivity) {
                ((SlidingFragmentActivity) getActivity()).getSlidingMenu().toggle();
            }
        });

        searchField = v.findViewById(R.id.search_field);
        searchField.setText(PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("searchTerm", ""));
        searchField.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
            // Other editor actions return false, so the field handles them as usual.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearchRequested();
                return true;
            }
            return false;
        });
        v.findViewById(R.id.search_button).setOnClickListener(view -> onSearchRequested());
        v.findViewById(R.id.my_location_button).setOnClickListener(view -> searchMyLocation());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenView("Search", requireContext());
    }

    /**
     * Also run by StartActivity for the Search and Enter keys.
     */
    @Override
    public void onSearchRequested() {
        if (searchField == null) return;
        // Surrounding spaces are dropped, so "  Maui " is searched and stored as "Maui"; a field
        // of only spaces counts as empty.
        String term = searchField.getText().toString().trim();
        if (term.isEmpty()) {
            Toast.makeText(getContext(), R.string.EnterSearchTerm, Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        // The mode and term are saved before the list opens, and only for a non-empty term.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putInt("wind_list_mode", NearByFragment.MODE_SEARCH_TERM)
                .putString("searchTerm", term)
                .apply();
        AnalyticsHelper.getInstance().logSearchEvent(term, "Wind_List", requireContext());
        showResults(WindListFragment.newSearchTermInstance(term));
    }

    private void searchMyLocation() {
        hideKeyboard();
        // Only the mode changes; the last search term stays stored and still fills the field next
        // time.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putInt("wind_list_mode", NearByFragment.MODE_LOCATION)
                .apply();
        showResults(WindListFragment.newUseLocationInstance());
    }

    /**
     * Opens the result list in place of this screen.
     */
    protected void showResults(Fragment results) {
        replaceFragment(results);
    }

    private void hideKeyboard() {
        // The keyboard is hidden using the search field's window token, so searchField must be set
        // before this runs.
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }
}
