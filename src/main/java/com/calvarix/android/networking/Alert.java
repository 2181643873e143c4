/*
 * Holds one advisory as Gson reads it from JSON, with a getter and setter for every field and no
 * checks or conversions. Fields without @SerializedName match JSON keys by their own names (event,
 * color, issuer, priority, geom), while the annotated ones read snake_case keys such as
 * start_epoch.
 */
package com.calvarix.android.networking;

import com.google.gson.annotations.SerializedName;

class Alert {
    String event;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getAlertDescription() {
        return alertDescription;
    }

    public void setAlertDescription(String alertDescription) {
        this.alertDescription = alertDescription;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public Integer getEffectiveEpoch() {
        return effectiveEpoch;
    }

    public void setEffectiveEpoch(Integer effectiveEpoch) {
        this.effectiveEpoch = effectiveEpoch;
    }

    public Integer getStartEpoch() {
        return startEpoch;
    }

    public void setStartEpoch(Integer startEpoch) {
        this.startEpoch = startEpoch;
    }

    public Integer getEndsEpoch() {
        return endsEpoch;
    }

    public void setEndsEpoch(Integer endsEpoch) {
        this.endsEpoch = endsEpoch;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * The epoch fields are Integer rather than int, so a key missing from the JSON leaves them
     * null and callers must check before unboxing.
     */
    @SerializedName("start_epoch") Integer startEpoch;
    @SerializedName("ends_epoch")Integer endsEpoch;
    @SerializedName("effective_epoch")Integer effectiveEpoch;
    String color;
    /**
     * The JSON key description lands in alertDescription and id lands in nwsAlertId, so renaming
     * these fields does not change the keys read.
     */
    @SerializedName("description")String alertDescription;
    String issuer;
    Integer priority;
    @SerializedName("id")String nwsAlertId;

    public AlertGeom getGeom() {
        return geom;
    }

    public void setGeom(AlertGeom geom) {
        this.geom = geom;
    }

    /**
     * Gson builds this nested object from the geom key and leaves it null when the key is absent.
     */
    AlertGeom geom;

    public String getNwsAlertId() {
        return nwsAlertId;
    }

    public void setNwsAlertId(String nwsAlertId) {
        this.nwsAlertId = nwsAlertId;
    }
}
