package music.acsllc.musicplayer.utils;

public class LongUtils {

    public static int compare(long x, long y) {
        return IntUtils.compare(x, y);
    }
}
