package com.calvarix.android.data;

import com.calvarix.android.request.UrlBuilder;

/**
 * An onsite report as it is sent to collection/onsiteReport: the report data as query
 * parameters. Free text goes in as typed: UrlBuilder quotes it when the URI is built.
 */
public class OnsiteReportPost {
    private OnsiteReportData data;

    public OnsiteReportPost(OnsiteReportData data) {
        this.data = data;
    }

    public OnsiteReportData getData() {
        return data;
    }

    public void addParameters(UrlBuilder url) {
        url.addParameter("lat", data.getLat())
                .addParameter("lon", data.getLon())
                .addParameter("avg", data.getWindSpeed())
                .addParameter("dir", data.getWindDir())
                .addParameter("report_type", "human")
                .addParameter("narrative", data.getNarrative() != null ? data.getNarrative() : "")
                .addParameter("notes", data.getNotes() != null ? data.getNotes() : "");
    }
}
