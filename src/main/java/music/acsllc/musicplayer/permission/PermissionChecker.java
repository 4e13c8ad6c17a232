package music.acsllc.musicplayer.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests runtime permissions.
 */
public class PermissionChecker {

    public static final int REQUEST_CODE = 0x5045;

    private PermissionChecker() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls back at once when everything is already held. Otherwise the system dialog is shown and
     * its answer arrives in the activity's onRequestPermissionsResult under REQUEST_CODE.
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        if (hasPermissions(activity, permissions)) {
            if (callback != null) {
                callback.onPermissionsGranted();
            }
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
