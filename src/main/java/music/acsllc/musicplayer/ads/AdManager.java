package music.acsllc.musicplayer.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.baseadlib.a.d_2;

import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

/**
 * The home banner shown in the list rows every adInterval rows. Like YoutubeBannerAdManager it
 * holds one banner on screen and one preloaded replacement, each with the loader that made it.
 * A loaded banner publishes HOME_BANNER so the visible list rebinds its ad row.
 */
public class AdManager {

    private static AdManager instance;

    private boolean bannerEnabled;
    private View currentView;
    private View pendingView;
    private com.obrobex.baseadlib.a.a.a_2 currentLoader;
    private com.obrobex.baseadlib.a.a.a_2 pendingLoader;
    private long loadTime;
    private long showTime;
    private boolean showing;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Banners are on unless ads are blocked or the user has paid.
     */
    public void initAds(Activity activity) {
        bannerEnabled = activity != null && !AdPolicy.getInstance().isAdBlocked(activity)
                && !AppPreferences.getInstance(activity).isPremiumUser();
    }

    public boolean isBannerEnabled() {
        return bannerEnabled;
    }

    /**
     * Requests the first banner, or, once one is held, a replacement at most every 30 seconds.
     */
    public synchronized void loadAds(Activity activity) {
        if (!bannerEnabled || activity == null) {
            return;
        }
        if (currentLoader != null && (pendingView != null || System.currentTimeMillis() - loadTime < 30000)) {
            return;
        }
        final boolean first = currentView == null;
        d_2 providerList = new d_2(new com.obrobex.baseadlib.a.b.a_2() {
            @Override
            public void a(Context context, View view) {
                if (view != null) {
                    if (first) {
                        currentView = view;
                    } else {
                        pendingView = view;
                    }
                    PlayerBroadcastRelay.settingsSubject.onNext(BannerType.HOME_BANNER);
                }
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.a.b_2 error) {
            }

            @Override
            public void c(Context context) {
            }
        });
        providerList.addAll(AdProvider.getHomeBannerAds(activity));
        if (first) {
            if (currentLoader != null) {
                currentLoader.a(activity);
            }
            currentLoader = new com.obrobex.baseadlib.a.a.a_2(activity, providerList);
        } else {
            if (pendingLoader != null) {
                pendingLoader.a(activity);
            }
            pendingLoader = new com.obrobex.baseadlib.a.a.a_2(activity, providerList);
        }
        loadTime = System.currentTimeMillis();
    }

    public boolean isAdReady() {
        return currentView != null;
    }

    /**
     * Moves the banner into container, first swapping in the replacement once the banner has been
     * shown for 30 seconds.
     */
    public void showAd(Activity activity, ViewGroup container) {
        try {
            detach(currentView);

            if (System.currentTimeMillis() - showTime > 30000 && pendingView != null) {
                if (currentLoader != null) {
                    currentLoader.a(activity);
                }
                currentLoader = pendingLoader;
                pendingLoader = null;
                currentView = pendingView;
                pendingView = null;
                showTime = System.currentTimeMillis();
            }

            if (currentView != null) {
                if (!showing) {
                    showTime = System.currentTimeMillis();
                }
                showing = true;
                container.removeAllViews();
                container.addView(currentView);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The lists are gone: the banner leaves its row but is kept for the next list.
     */
    public void releaseAds(Activity activity) {
        detach(currentView);
        showing = false;
    }

    public void destroy(Activity activity) {
        detach(currentView);
        detach(pendingView);
        currentView = null;
        pendingView = null;

        if (currentLoader != null) {
            currentLoader.a(activity);
            currentLoader = null;
        }
        if (pendingLoader != null) {
            pendingLoader.a(activity);
            pendingLoader = null;
        }

        instance = null;
    }

    private void detach(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
