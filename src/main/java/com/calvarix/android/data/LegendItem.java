package com.calvarix.android.data;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * One entry of the map legend: a marker image and its label. Directional images (the wind arrows)
 * are drawn turned, as they stand on the map, so they read as arrows and not as plain shapes.
 */
public class LegendItem {
    @StringRes
    private final int label;
    @DrawableRes
    private final int icon;
    private final boolean showIcon;
    private final boolean directional;

    public LegendItem(@StringRes int label, @DrawableRes int icon, boolean showIcon, boolean directional) {
        this.label = label;
        this.icon = icon;
        this.showIcon = showIcon;
        this.directional = directional;
    }

    public int getLabel() {
        return label;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public boolean isDirectional() {
        return directional;
    }
}
