package com.velrotor.amaptrack.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for fine and coarse location. Shared by every module: each forwards every permission
 * result here, and only the result of this class's own request reaches the waiting listener, once.
 */
public class PermissionUtil {

    /**
     * Only a result carrying this code is taken as the answer to this class's request; requests
     * made elsewhere with other codes pass through untouched.
     */
    private static final int REQUEST_CODE = 2101;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * One instance for the process, so the listener stored by one module is found whichever module
     * forwards the result.
     */
    private static final PermissionUtil instance = new PermissionUtil();

    /**
     * At most one listener waits: a second request before the answer replaces the first, which
     * then never hears.
     */
    private OnPermissionListener mListener;

    private PermissionUtil() {
    }

    public static PermissionUtil getInstance() {
        return instance;
    }

    /**
     * Below API 23 the permissions are granted at install, so the listener hears true at once, as
     * it does when both are granted already.
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isGranted(activity)) {
            listener.onCompleted(true, "granted");
            return;
        }
        mListener = listener;
        activity.requestPermissions(PERMISSIONS, REQUEST_CODE);
    }

    private boolean isGranted(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty result, as from a cancelled request, counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mListener == null) {
            return;
        }
        // Cleared before the call, so the same result forwarded again by the next module finds no
        // listener and is dropped.
        OnPermissionListener listener = mListener;
        mListener = null;
        StringBuilder denied = new StringBuilder();
        // For example, results {GRANTED, DENIED} for fine and coarse give "denied:
        // android.permission.ACCESS_COARSE_LOCATION".
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.append(denied.length() > 0 ? ", " : "").append(permissions[i]);
            }
        }
        if (grantResults.length > 0 && denied.length() == 0) {
            listener.onCompleted(true, "granted");
        } else {
            listener.onCompleted(false, "denied: " + (denied.length() > 0 ? denied : "no answer"));
        }
    }

    public interface OnPermissionListener {
        void onCompleted(boolean result, String msg);
    }
}
