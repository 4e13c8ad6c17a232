/*
 * Checks and requests two kinds of access: external storage read/write, through PermissionChecker,
 * and drawing over other apps, through the system settings screens. Below Android M both checks
 * report access as granted. Requests go out either as a runtime permission request with a
 * callback, or as a settings screen opened for a result with a request code.
 */
package music.acsllc.musicplayer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.permission.PermissionCallback;
import music.acsllc.musicplayer.permission.PermissionChecker;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PermissionUtils {

    public static boolean hasStoragePermissions(Context context) {
        // Runtime permissions began with API 23, so older versions short-circuit to true.
        // Otherwise PermissionChecker answers for the read and write pair.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionChecker.hasPermissions(context, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    public static void requestStoragePermissions(final Activity activity, PermissionCallback callback) {
        // Requests the same read and write pair that hasStoragePermissions checks. The result
        // reaches the callback through PermissionChecker.
        PermissionChecker.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
    }

    // Overlay permission check

    public static boolean canDrawOverlays(Context context) {
        // Settings.canDrawOverlays exists only from API 23. The version check also keeps older
        // devices from calling it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    // This method will start intent to check the overlay permission.
    public static boolean requestOverlayPermission(final Activity activity, final int requestCode) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package: URI narrows the overlay settings screen to this app. The user's choice
            // returns through onActivityResult with the given requestCode.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // Any failure to open the overlay screen falls back to this app's details page. The
            // method returns false only if that page has no activity either.
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e1) {
                ThrowableExtension.printStackTrace(e1);
                return false;
            }
        }

        // True means a settings screen was launched, not that the permission was granted.
        return true;
    }

    public static void showOverlayPermissionDialog(final Activity activity) {
        try {
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .customView(R.layout.dialog_permission, false)
                    .positiveText(R.string.allow)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog1, which) -> requestOverlayPermission(activity, 1)).build();
            TextView tips = (TextView) dialog.findViewById(R.id.tip_text);
            tips.setText(activity.getString(R.string.over_permission_tips, activity.getString(R.string.app_name)));
            dialog.show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog, such as a missing tip_text view,
            // is only printed, and no dialog appears.
            ThrowableExtension.printStackTrace(e);
        }
    }
}
