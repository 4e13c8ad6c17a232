package music.acsllc.musicplayer.management;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.DeviceUtils;

/** What the library-management tests do on screen: a new device, row popups, picking and cropping a cover. */
final class LibraryScreens {
    private LibraryScreens() {
    }

    /**
     * The samples on a fresh device, the app as in a new process (AppDriver.musicService()); the
     * folder walk's root, which DeviceUtils keeps from the first test, starts over here too.
     */
    static void newDevice() throws IOException {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        DeviceUtils.internalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        AppDriver.musicService();
    }

    /** The list row showing this text. */
    static View row(Activity activity, String text) {
        View view = AppDriver.viewWithText(activity, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Opens the row's popup (its menu button) and taps the item of that title. */
    static void popupItem(Activity activity, String rowText, String item) {
        row(activity, rowText).findViewById(R.id.popup_menu).performClick();
        AppDriver.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AppDriver.tap(find(sheet.getWindow().getDecorView(), item));
    }

    /** Taps the cover, picks an image, and answers the crop screen as a user's crop does: a 640x640 JPEG in its output. */
    static void cropNewCover(Activity editor) throws IOException {
        editor.findViewById(R.id.album_art).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        File picked = new File(editor.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 1200, 900);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        writeJpeg(new File(output.getPath()), 640, 640);
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        AppDriver.idle();
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
