package com.calvarix.android.interfaces;

import androidx.fragment.app.Fragment;

/**
 * Navigation calls that the host activity carries out for its screens.
 */
public interface IFragmentLoader {
    void addFragment(Fragment fragment);

    void replaceFragment(Fragment fragment);

    void replaceFragmentNoBackstack(Fragment fragment);

    void replaceFavouriteFragment(Fragment fragment);
}
