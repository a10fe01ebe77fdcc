/*
 * Checks a fixed list of runtime permissions when constructed and reports the outcome through a
 * listener, asking the user only if something is missing. The hosting activity must pass its
 * permission result to onRequestPermissionsResult, which then reports granted or denied.
 */
package it.dalterex.inventorypal.utilities;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsHelper {
    public static final int PERMISSIONS_REQUEST_CODE = 1000;
    /**
     * Empty as declared, so the check finds nothing missing and the constructor reports granted at
     * once.
     */
    private final static String[] PERMISSIONS = new String[0];


    private final OnPermissionsResultListener mOnPermissionsResultListener;
    private final Activity mActivity;

    /**
     * The check runs inside the constructor, so the listener may be called before the constructor
     * returns and must be ready to handle that.
     */
    public PermissionsHelper(Activity activity, OnPermissionsResultListener onPermissionsResultListener) {
        mActivity = activity;
        mOnPermissionsResultListener = onPermissionsResultListener;
        forcePermissionsUntilGranted();
    }

    private void forcePermissionsUntilGranted() {
        if (checkStandardPermissions()) {
            mOnPermissionsResultListener.onPermissionsGranted();
        } else {
            requestStandardPermission();
        }
    }


    private boolean checkStandardPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestStandardPermission() {
        ActivityCompat.requestPermissions(mActivity, PERMISSIONS, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Results with another request code are ignored; one denied entry reports denied, and an empty
     * result array reports granted since the loop never runs.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            boolean granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                mOnPermissionsResultListener.onPermissionsGranted();
            } else {
                mOnPermissionsResultListener.onPermissionsDenied();
            }
        }
    }

    /**
     * Listener interface for results of permissions
     */
    public interface OnPermissionsResultListener {
        /** Called when all required permissions have now been granted. */
        void onPermissionsGranted();

        void onPermissionsDenied();
    }

}
