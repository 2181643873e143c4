package com.braravio.library.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiles from profile/getProfiles; the list is an ArrayList and never null.
 */
public class Profiles {
    private ArrayList<Profile> profiles = new ArrayList<Profile>();

    public List<Profile> getProfiles() {
        return profiles;
    }

    public void addProfile(Profile profile) {
        profiles.add(profile);
    }
}
