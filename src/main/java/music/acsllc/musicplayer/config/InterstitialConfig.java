package music.acsllc.musicplayer.config;

/**
 * Whether the interstitial may show, and the least time in milliseconds between two shows.
 */
public class InterstitialConfig {

    private final boolean enable;
    private final long interval;

    public InterstitialConfig(boolean enable, long interval) {
        this.enable = enable;
        this.interval = interval;
    }

    public boolean isEnable() {
        return enable;
    }

    public long getInterval() {
        return interval;
    }
}
