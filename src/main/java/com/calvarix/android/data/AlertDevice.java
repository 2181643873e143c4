package com.calvarix.android.data;

/**
 * The device this app is registered as for alerts; its id is what alerts name in alert_devices.
 */
public class AlertDevice {
    private int id;

    public AlertDevice(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
