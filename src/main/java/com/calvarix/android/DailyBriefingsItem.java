package com.calvarix.android;

/**
 * One pro forecast in the briefings list: its server id, name and type ("daily" or another type).
 */
public class DailyBriefingsItem {
    private final int id;
    private final String name;
    private final String type;

    public DailyBriefingsItem(int id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
