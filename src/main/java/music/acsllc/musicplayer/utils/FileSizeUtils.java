/*
 * Formats byte counts as short human-readable sizes.
 */
package music.acsllc.musicplayer.utils;

import java.util.Locale;

public class FileSizeUtils {

    /**
     * 1024-based units with one decimal above bytes, e.g. 512 → "512 B", 3_670_016 → "3.5 MB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
