package music.acsllc.musicplayer.utils;

public class DebugConfig {
    /**
     * Verbose logging in the media-button handling; off in this build.
     */
    public static final boolean DEBUG = false;

    /**
     * Switched on at run time by the hidden tap sequence on the theme screen.
     */
    public static boolean isDebug = false;
}
