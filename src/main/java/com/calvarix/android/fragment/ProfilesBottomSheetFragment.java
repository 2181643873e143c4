package com.calvarix.android.fragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.calvarix.android.ProfileBottomSheet;
import com.calvarix.android.interfaces.IFragmentLoader;

/**
 * The profile list opened from the favourites map. Choosing, adding or changing a profile shows
 * the favourites of the active profile on the map; a signed-out user who accepts the sign-in
 * prompt is taken to the settings screen. The sheet must be shown as a child of
 * UniversalMapFragment.
 */
public class ProfilesBottomSheetFragment extends ProfileBottomSheet {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sign-in prompt answers after the sheet has closed, so the host is kept from here.
        final FragmentActivity host = requireActivity();
        setListener(new IProfileDialogListener() {
            @Override
            public void onProfileChanged() {
                UniversalMapFragment map = (UniversalMapFragment) getParentFragment();
                if (map != null && map.isAdded()) {
                    map.setMode(UniversalMapFragment.getMode());
                }
            }

            @Override
            public void onSignIn() {
                if (host instanceof IFragmentLoader && !host.isFinishing()) {
                    ((IFragmentLoader) host).replaceFragment(new SettingsFragment());
                }
            }
        });
    }
}
