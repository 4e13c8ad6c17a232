package music.acsllc.musicplayer.utils;

public class IntUtils {

    /**
     * Ascending order for values that may exceed the int range; never overflows like a - b would.
     */
    public static int compare(long x, long y) {
        return x < y ? -1 : (x == y ? 0 : 1);
    }
}
