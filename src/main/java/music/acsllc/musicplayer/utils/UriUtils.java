package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.net.Uri;

import com.yalantis.ucrop.util.FileUtils;

public class UriUtils {

    /**
     * File path behind a file, media or document URI; null when the URI has no file behind it.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return FileUtils.getPath(context, uri);
    }
}
