package com.calvarix.android;

/**
 * One row of the map mode sheet. The item id is the map mode it selects (20 opens the map
 * customization instead); graphic and icon are drawable ids and may be null.
 */
public class MapTypeItem {
    private Integer graphic;
    private Integer icon;
    private String title;
    private int itemId;

    public Integer getGraphic() {
        return graphic;
    }

    public void setGraphic(Integer graphic) {
        this.graphic = graphic;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
