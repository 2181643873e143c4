package com.calvarix.android.interfaces;

/**
 * The answer to one runtime permission request.
 */
public interface PermissionResultListener {
    void onPermissionAllowed();

    void onPermissionDenied();
}
