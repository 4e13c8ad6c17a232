/*
 * Formats track lengths through string resources, turns ints into upper-case hex and compares
 * strings treating two nulls as equal. The duration path shares one static StringBuilder and
 * Formatter, so formatDuration resets the builder before each use and calls must not overlap
 * across threads.
 */
package music.acsllc.musicplayer.utils;

import android.content.Context;

import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

import music.acsllc.musicplayer.R;

public class FormatUtils {
    private static StringBuilder sharedBuilder = new StringBuilder();
    private static Formatter formatter = new Formatter(sharedBuilder, Locale.getDefault());
    private static Pattern articlePattern = Pattern.compile("^(?i)\\s*(?:the |an |a )|(?:, the|, an|, a)\\s*$|[\\[\\]()!?.,']");

    public static String formatDuration(Context context, long secondsTotal) {
        // The Formatter appends to sharedBuilder, so without this reset each result would also
        // contain every earlier one.
        sharedBuilder.setLength(0);
        // Example: 3725 seconds uses the long pattern with arguments 1, 62, 2, 3725 and 5;
        // anything under 3600 uses the short one.
        return secondsTotal < 3600 ? formatShortDuration(context, secondsTotal) : formatLongDuration(context, secondsTotal);
    }

    private static String formatLongDuration(Context context, long secondsTotal) {
        String durationFormatLong = context.getString(R.string.durationformatlong);
        return formatWithPattern(durationFormatLong, secondsTotal);
    }

    private static String formatShortDuration(Context context, long secondsTotal) {
        String durationFormatShort = context.getString(R.string.durationformatshort);
        return formatWithPattern(durationFormatShort, secondsTotal);
    }

    // Arguments: hours, total minutes, minutes of the hour, total seconds, seconds of the minute.
    private static String formatWithPattern(String format, long secondsTotal) {
        long hours = secondsTotal / 3600;
        long minutes = secondsTotal / 60;
        Object[] arrobject = new Object[]{hours, minutes, minutes % 60, secondsTotal, secondsTotal % 60};
        return FormatUtils.formatter.format(format, arrobject).toString();
    }

    public static String toHex(int skin) {
        return Integer.toHexString(skin).toUpperCase();
    }

    public static boolean equalsNullSafe(String currentId, String lastId) {
        if (currentId == null && lastId == null) {
            return true;
        }
        if (currentId == null) {
            return false;
        }
        // equals returns false for a null lastId, so exactly one null compares unequal.
        return currentId.equals(lastId);
    }
}
