package music.acsllc.musicplayer.youtube.media;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import music.acsllc.musicplayer.utils.AppContext;

public class ThumbnailUrls {

    // thumbnail file name matching the screen density
    private static String getThumbnailQuality() {
        Context ctx = AppContext.getInstance().getContext();
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        String thumbQ;
        // Density 0.75 or less gives default.jpg, up to 1.0 mqdefault.jpg, up to 1.5
        // hqdefault.jpg, above that sddefault.jpg; a density of 2.0 gives sddefault.jpg.
        if (density > 0.75) {
            if (density <= 1.0f) {
                thumbQ = "mq";
            } else if (density <= 1.5) {
                thumbQ = "hq";
            } else {
                thumbQ = "sd";
            }
        } else {
            thumbQ = "";
        }
        return thumbQ + "default.jpg";
    }

    /**
     * Always the base file name, whatever the density.
     */
    public static String getDefaultThumbnailUrl(String id) {
        String pre = System.getProperty("musicplayer.online.thumbnails", "https://");
        return pre + "i.ytimg.com/vi/" + id + "/" + "default.jpg";
    }

    public static String getThumbnailUrl(String id) {
        String pre = System.getProperty("musicplayer.online.thumbnails", "https://");
        return pre + "i.ytimg.com/vi/" + id + "/" + getThumbnailQuality();
    }

    public static Uri getWatchUrl(String id) {
        return Uri.parse("https://m.youtube.com/watch?v=" + id);
    }
}
