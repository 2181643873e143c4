/*
 * A mutable bean for one profile. GetProfilesRequest sets each field from a "profiles" item, then
 * replaces the container list with one it builds.
 */
package com.braravio.library.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A profile (a named set of favourites) of the member, or one shared with the member
 * (isMyProfile false).
 */
public class Profile {
    private int profileID;
    private String name;
    /**
     * Comes from is_my_profile, which GetProfilesRequest treats as true when the key is absent.
     */
    private boolean myProfile;
    private ArrayList<Container> containers = new ArrayList<Container>();

    public int getProfileID() {
        return profileID;
    }

    public void setProfileID(int profileID) {
        this.profileID = profileID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMyProfile() {
        return myProfile;
    }

    public void setMyProfile(boolean myProfile) {
        this.myProfile = myProfile;
    }

    /**
     * Returns the live list, so changes made through it alter this profile. setContainers stores
     * the given list itself and accepts null, which this getter would then return.
     */
    public List<Container> getContainers() {
        return containers;
    }

    public void setContainers(ArrayList<Container> containers) {
        this.containers = containers;
    }
}
