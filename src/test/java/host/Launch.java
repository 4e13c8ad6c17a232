package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import music.acsllc.musicplayer.activities.MainActivity;

/**
 * The start command (README): the device's part (sample songs in the MediaStore stand-in, storage
 * permission, the Last.fm stand-in server), then the app from its launcher; prints which activity
 * shows and its texts, and writes a PNG of the screen. Then, as a user, runs the scan the empty
 * Songs tab offers and shows the tab again.
 * Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        LastFmServer.shared();
        ChartServer.shared();
        MainActivity main = AppDriver.launch();
        show(main, "start");
        AppDriver.scanLibrary();
        MainActivity again = AppDriver.launch();
        AppDriver.waitFor(() -> AppDriver.texts(again).size() > 12, 10000);
        show(again, "songs");
    }

    private static void show(MainActivity activity, String name) throws Exception {
        System.out.println("Activity shown: " + activity.getClass().getName());
        System.out.println("Texts on screen: " + AppDriver.texts(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.out", "target"), "screen-" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
