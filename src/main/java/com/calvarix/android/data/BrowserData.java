package com.calvarix.android.data;

import android.graphics.drawable.Drawable;

/**
 * A row of the browser chooser: an app name and its icon, which may be null.
 */
public class BrowserData {
    private String name;
    private Drawable icon;

    public BrowserData(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
