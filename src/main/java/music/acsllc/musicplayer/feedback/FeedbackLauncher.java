package music.acsllc.musicplayer.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import music.acsllc.musicplayer.R;

/**
 * Opens the user's mail app with a message to the support address. The subject names the app and
 * its version; the body starts with the device and system, which helps to read a report.
 */
public class FeedbackLauncher {

    static final String SUPPORT_ADDRESS = "support@mail.example";

    public static void launch(FragmentActivity activity) {
        String version = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", SUPPORT_ADDRESS, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + version + " Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n----\n" + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n");
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, SUPPORT_ADDRESS, Toast.LENGTH_LONG).show();
        }
    }
}
