package com.braravio.library.data;

/**
 * A spot of a library spot set, e.g. a tide station near a point: its id, name and distance in
 * the user's distance unit.
 */
public class Spot {
    private int spotId;
    private String name;
    private double distance;

    public int getSpotId() {
        return spotId;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
