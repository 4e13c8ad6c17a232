package music.acsllc.musicplayer.config;

import android.content.Context;
import android.content.SharedPreferences;

import music.acsllc.musicplayer.utils.AppPreferences;

/**
 * App-side reader of the remote ad settings, kept in the "ad_config" preferences. A value the
 * remote side never wrote falls back to the default below. The placement configs are handed to
 * AdProvider; null means the library's built-in sources.
 */
public class AdConfig {

    private static final String PREFS_NAME = "ad_config";

    private static final int DEFAULT_AD_INTERVAL = 10;
    private static final int DEFAULT_COLUMN_COUNT = 2;
    // 30 minutes between two interstitials
    private static final long DEFAULT_INTERSTITIAL_INTERVAL = 30 * 60 * 1000L;

    private static AdConfig instance;

    private final SharedPreferences prefs;

    private AdConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AdConfig get(Context context) {
        if (instance == null) {
            instance = new AdConfig(context);
        }
        return instance;
    }

    /**
     * The remote on/off switch for all placements.
     */
    public boolean isEnable() {
        return prefs.getBoolean("ad_enable", true);
    }

    /**
     * Ads are requested only when the switch is on and the user has not paid.
     */
    public static boolean isAdEnabled(Context context) {
        return get(context).isEnable() && !AppPreferences.getInstance(context).isPremiumUser();
    }

    /**
     * Rows between two list ad slots. Callers take position % interval, so a stored value below 1
     * falls back to the default.
     */
    public static int getAdInterval(Context context) {
        int interval = get(context).prefs.getInt("ad_interval", DEFAULT_AD_INTERVAL);
        return interval > 0 ? interval : DEFAULT_AD_INTERVAL;
    }

    public static int getColumnCount(Context context) {
        return get(context).prefs.getInt("column_count", DEFAULT_COLUMN_COUNT);
    }

    public static InterstitialConfig getInterstitialConfig(Context context) {
        SharedPreferences prefs = get(context).prefs;
        return new InterstitialConfig(prefs.getBoolean("interstitial_enable", true) && isAdEnabled(context),
                prefs.getLong("interstitial_interval", DEFAULT_INTERSTITIAL_INTERVAL));
    }

    public static String getHomeBannerAdConfig(Context context) {
        return get(context).prefs.getString("home_banner", null);
    }

    public static String getHomeCardAdConfig(Context context) {
        return get(context).prefs.getString("home_card", null);
    }

    public static String getHomeAlbumCardAdConfig(Context context) {
        return get(context).prefs.getString("home_album_card", null);
    }

    public static String getPlayingCardAdConfig(Context context) {
        return get(context).prefs.getString("playing_card", null);
    }

    public static String getPlayingInterstitialAdConfig(Context context) {
        return get(context).prefs.getString("playing_interstitial", null);
    }

    public static String getRewardUnlockSkinAdConfig(Context context) {
        return get(context).prefs.getString("reward_unlock_skin", null);
    }

    public static String getYoutubeAdConfig(Context context) {
        return get(context).prefs.getString("youtube_banner", null);
    }
}
