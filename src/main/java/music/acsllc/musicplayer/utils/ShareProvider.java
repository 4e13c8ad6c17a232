package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * content:// URIs for sharing files (file:// URIs are refused from Android N on). The manifest
 * declares the FileProvider under AUTHORITY with the paths in res/xml/share_provider_paths.xml.
 */
public class ShareProvider {
    public static final String AUTHORITY = "music.acsllc.musicplayer.fileprovider";

    public static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
