package com.calvarix.android;

/**
 * One row of a two-label list: a title above a smaller detail line.
 */
public class RowItem {
    private String title;
    private String detail;

    public RowItem(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
