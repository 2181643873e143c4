/*
 * Response body for getGovAlerts; Gson fills the list from the JSON key alerts, leaving it null if
 * absent.
 */
package com.calvarix.android.networking;

import java.util.List;

public class NWSAlerts {
    List<NWSAlert> alerts;

    public List<NWSAlert> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<NWSAlert> alerts) {
        this.alerts = alerts;
    }
}
