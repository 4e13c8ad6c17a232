package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceUtils {
    /**
     * Set while MediaLibrarySync.removeMissingSongs deletes library rows whose files are gone.
     */
    public static final int REMOVING_MISSING_SONGS = 1;

    /**
     * Root of the primary (internal) shared storage.
     */
    public static String internalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final Set<Integer> activeFlags = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

    public static Set<Integer> getActiveFlags() {
        return activeFlags;
    }

    /**
     * Roots of the removable volumes (SD cards, USB drives), without the internal storage. Each
     * mounted volume has an app-specific files folder; its root is the part before "/Android/".
     */
    public static ArrayList<String> getStoragePaths() {
        ArrayList<String> paths = new ArrayList<>();
        Context context = AppContext.getInstance().getContext();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/");
            if (index <= 0) {
                continue;
            }
            String root = path.substring(0, index);
            if (!root.equals(internalStorage) && !paths.contains(root)) {
                paths.add(root);
            }
        }
        return paths;
    }

    /**
     * A tablet has a smallest screen width of 600 dp or more.
     */
    public static boolean isTablet() {
        Configuration config = Resources.getSystem().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }
}
