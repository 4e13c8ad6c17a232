/*
 * Manages one process-wide banner slot, made of a current ad view with its loader and a preloaded
 * pending view with its loader. load starts the first loader once, and skips premium users and
 * blocked ads. loadPending starts a second loader at most once per 30 seconds. Each loader's
 * callback stores the view it delivers and posts the banner type on settingsSubject. showInto
 * places the current view in a container and promotes the pending view once the current one has
 * been shown for over 30 seconds. destroy releases both loaders and resets the singleton.
 */
package music.acsllc.musicplayer.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.baseadlib.a.d_2;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

public class YoutubeBannerAdManager {

    /**
     * Created on first use by getInstance and set to null by destroy, so the next getInstance call
     * builds a fresh manager.
     */
    private static YoutubeBannerAdManager instance;
    private View currentView;
    /**
     * Time the last loader was started. loadPending waits 30 seconds from this time.
     */
    private long loadTime;
    /**
     * Time the current view was first shown. It starts at 0, so the first showInto call that finds
     * a pending view swaps it in.
     */
    private long showTime;
    private boolean showing;
    private com.obrobex.baseadlib.a.a.a_2 currentLoader;
    private com.obrobex.baseadlib.a.a.a_2 pendingLoader;
    private View pendingView;

    public static synchronized YoutubeBannerAdManager getInstance() {
        if (instance == null) {
            instance = new YoutubeBannerAdManager();
        }
        return instance;
    }

    public synchronized void load(Activity activity) {
        if (currentLoader == null && activity != null) {
            // Loading continues only when the ad is not blocked and the user is not premium;
            // otherwise the method returns with nothing loaded. No new current loader is made
            // while currentLoader is set.
            if (!AdPolicy.getInstance().isAdBlocked(activity)
                    && !AppPreferences.getInstance(activity).isPremiumUser()) {
            } else {
                return;
            }
            d_2 providerList = new d_2(new com.obrobex.baseadlib.a.b.a_2() {
                @Override
                public void c(Context context) {

                }

                @Override
                public void a(Context context, com.obrobex.baseadlib.a.b_2 ad) {

                }

                @Override
                public void a(Context context, View view) {
                    // Only a non-null view is kept. It becomes the current banner, and subscribers
                    // are notified.
                    if (view != null) {
                        currentView = view;
                        PlayerBroadcastRelay.settingsSubject.onNext(BannerType.YOUTUBE_BANNER);
                    }
                }
            });
            providerList.addAll(AdProvider.getYoutubeAds(activity));
            currentLoader = new com.obrobex.baseadlib.a.a.a_2(activity, providerList);
            loadTime = System.currentTimeMillis();
        }
    }

    public synchronized void loadPending(Activity activity) {
        // Requires a current loader. It returns early for premium users, while a pending view is
        // already waiting, or within 30 seconds of the last load. Example: after a load at 0 s, a
        // call at 20 s returns and a call at 35 s proceeds.
        if (activity != null && currentLoader != null) {
            if (AppPreferences.getInstance(activity).isPremiumUser()) {
                return;
            }
            if (pendingView != null) {
                return;
            }
            if (System.currentTimeMillis() - loadTime < 30000) {
                return;
            }
            // An earlier pending loader that has not yet delivered a view is given a(activity) and
            // dropped before the new one replaces it.
            if (pendingLoader != null) {
                pendingLoader.a(activity);
                pendingLoader = null;
            }
            d_2 providerList = new d_2(new com.obrobex.baseadlib.a.b.a_2() {
                @Override
                public void c(Context context) {
                }

                @Override
                public void a(Context context, com.obrobex.baseadlib.a.b_2 ad) {
                }

                @Override
                public void a(Context context, View view) {
                    if (view != null) {
                        pendingView = view;
                        PlayerBroadcastRelay.settingsSubject.onNext(BannerType.YOUTUBE_BANNER);
                    }
                }
            });
            providerList.addAll(AdProvider.getYoutubeAds(activity));
            pendingLoader = new com.obrobex.baseadlib.a.a.a_2(activity, providerList);
            loadTime = System.currentTimeMillis();
        }
    }

    public boolean showInto(Activity activity, ViewGroup container) {
        try {
            if (currentView != null) {
                // A view can have only one parent, so the banner is taken out of its old container
                // before being added to the new one. removeAllViews clears every child of that old
                // container.
                ViewGroup parent = (ViewGroup) currentView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            }

            // Swap in the preloaded banner once the current one has been shown for 30 seconds
            if (System.currentTimeMillis() - showTime > 30000 && pendingView != null) {
                // Example: the current banner was shown at 10 s and a pending one is ready. A call
                // at 45 s swaps them (35 s is over 30 s) and resets showTime to 45 s, so the next
                // swap waits until after 75 s. The old loader is given a(activity) before the
                // pending loader takes its place.
                if (currentLoader != null) {
                    currentLoader.a(activity);
                    currentLoader = null;
                }
                currentLoader = pendingLoader;
                pendingLoader = null;

                currentView = pendingView;
                pendingView = null;
                showTime = System.currentTimeMillis();
            }

            if (currentView != null) {
                // showTime is set only on the first display, so repeated calls while a banner is
                // showing do not restart the 30-second wait.
                if (!showing) {
                    showTime = System.currentTimeMillis();
                }
                showing = true;
                container.removeAllViews();
                ImageView adIg = (ImageView) currentView.findViewById(R.id.ad_sign);
                // The ad_sign icon inside the banner is tinted with the theme's control color.
                com.afollestad.appthemeengine.c.b_2.a(adIg, ThemeHelper.getControlColor(currentView.getContext()));
                container.addView(currentView);
                if (!container.isShown()) {
                    container.setVisibility(View.VISIBLE);
                }
                // Returns true when a banner is now in the container, and false when none is
                // loaded or an exception was caught.
                return true;
            }

        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }

        return false;
    }

    public boolean hasView() {
        return currentView != null;
    }

    /**
     * Detaches both views and drops them, but leaves the loaders in place.
     */
    public void clearViews() {
        if (currentView != null) {
            ViewGroup parent = (ViewGroup) currentView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            currentView = null;
        }
        if (pendingView != null) {
            ViewGroup parent = (ViewGroup) pendingView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            pendingView = null;
        }
    }

    /**
     * Because instance becomes null, the next getInstance call builds a new manager. This one
     * keeps no views or loaders.
     */
    public void destroy(Activity activity) {
        clearViews();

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

}
