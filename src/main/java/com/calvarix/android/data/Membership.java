/*
 * Holds one membership level. Each scalar setter replaces its value, but the two list fields start
 * empty and grow by one entry per setter call. Loading the same data twice therefore duplicates
 * entries. The getters return the lists themselves, not copies.
 */
package com.calvarix.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A membership level kit from member/getProducts. Stored with Gson in the pref
 * "membershipsArrayList". The bullet and feature-id setters append one entry per call.
 */
public class Membership {
    private String id;
    private String name;
    private String shortDescription;
    private String longDescription;
    private String priceMonth;
    private String priceMonthFormatted;
    private String bridgeKey;
    /**
     * Initialised here so that the first append finds a list rather than null.
     */
    private ArrayList<String> bullet_points = new ArrayList<String>();
    private ArrayList<Integer> featureIds = new ArrayList<Integer>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getPriceMonth() {
        return priceMonth;
    }

    public void setPriceMonth(String priceMonth) {
        this.priceMonth = priceMonth;
    }

    public String getPriceMonthFormatted() {
        return priceMonthFormatted;
    }

    public void setPriceMonthFormatted(String priceMonthFormatted) {
        this.priceMonthFormatted = priceMonthFormatted;
    }

    public String getBridgeKey() {
        return bridgeKey;
    }

    public void setBridgeKey(String bridgeKey) {
        this.bridgeKey = bridgeKey;
    }

    public List<String> getBullet_points() {
        // The caller gets the stored list, so adding to it changes this membership.
        return bullet_points;
    }

    /**
     * Appends one bullet point.
     */
    public void setBullet_points(String bulletPoint) {
        // Nothing removes duplicates: calling this twice with "A" leaves ["A", "A"].
        this.bullet_points.add(bulletPoint);
    }

    public List<Integer> getFeatureIds() {
        return featureIds;
    }

    /**
     * Appends one feature id.
     */
    public void setFeatureIds(int featureId) {
        // The int is boxed to Integer on add, and repeated ids are kept.
        this.featureIds.add(featureId);
    }
}
