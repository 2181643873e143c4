// Stand-in for RetrievedDeviceIdListener of the Kochava tracker SDK, which no registry serves.
package com.kochava.tracker.deviceid;

public interface RetrievedDeviceIdListener {
    void onRetrievedDeviceId(String deviceId);
}
