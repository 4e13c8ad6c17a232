package music.acsllc.musicplayer.ads;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The online home banner. It is the YOUTUBE_BANNER that YoutubeBannerAdManager loads and holds, so
 * each call hands on to that manager.
 */
public class AdManager3 {

    private static AdManager3 instance;

    public static synchronized AdManager3 getInstance() {
        if (instance == null) {
            instance = new AdManager3();
        }
        return instance;
    }

    /**
     * Requests the first banner.
     */
    public void preload(Activity activity) {
        YoutubeBannerAdManager.getInstance().load(activity);
    }

    /**
     * Requests a replacement once the first banner is 30 seconds old.
     */
    public void initialize(Activity activity) {
        YoutubeBannerAdManager.getInstance().loadPending(activity);
    }

    public boolean isAdReady() {
        return YoutubeBannerAdManager.getInstance().hasView();
    }

    public void showBanner(Activity activity, FrameLayout container) {
        YoutubeBannerAdManager.getInstance().showInto(activity, container);
    }

    public void destroy(Activity activity) {
        YoutubeBannerAdManager.getInstance().destroy(activity);
    }
}
