package com.calvarix.android.fragment;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.calvarix.android.interfaces.PermissionResultListener;

/**
 * Base for screens that ask for runtime permissions: requestPermission() asks for one permission
 * and tells the listener the answer. A permission already granted is answered at once.
 */
public class PermissionRequestFragment extends BaseFragment {

    private PermissionResultListener pendingListener;

    // Registered while the fragment is created, as the result API requires.
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                PermissionResultListener listener = pendingListener;
                pendingListener = null;
                if (listener == null) return;
                if (granted) {
                    listener.onPermissionAllowed();
                } else {
                    listener.onPermissionDenied();
                }
            });

    /**
     * Only one request is pending at a time; a new request replaces the listener of an older one.
     */
    public void requestPermission(PermissionResultListener listener, String permission) {
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionAllowed();
            return;
        }
        pendingListener = listener;
        permissionLauncher.launch(permission);
    }
}
