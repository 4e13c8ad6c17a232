package music.acsllc.musicplayer.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import music.acsllc.musicplayer.utils.AppPreferences;

/**
 * The now-playing flip card. Like AlbumCardAd it holds a shown card (currentView, currentAd) and a
 * preloaded replacement (pendingView, pendingAd). statusObservable tells the now-playing screen
 * when a card has loaded and when the user has clicked it.
 */
public class AdManager2 {

    public enum Status {
        LOADED,
        CLICKED
    }

    /**
     * One display lasts 5 s; a card is shown for 30 s in all before a new one is needed.
     */
    private static final long SHOW_TIME = 5000;
    private static final long MAX_SHOW_TIME = 30000;

    private static AdManager2 instance;

    private final PublishSubject<Status> statusSubject = PublishSubject.create();
    public final Observable<Status> statusObservable = statusSubject.hide();

    private View currentView;
    private View pendingView;
    private com.obrobex.baseadlib.a.a.c_2 currentAd;
    private com.obrobex.baseadlib.a.a.c_2 pendingAd;
    private WeakReference<Activity> activityRef;

    private long shownTime;
    private long lastLoadTime;

    public static synchronized AdManager2 getInstance() {
        if (instance == null) {
            instance = new AdManager2();
        }
        return instance;
    }

    /**
     * Requests the first card. Later calls return early while one is held.
     */
    public synchronized void loadAd(Activity activity) {
        if (activity == null) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        if (currentAd != null) {
            return;
        }
        if (AdPolicy.getInstance().isAdBlocked(activity) || AppPreferences.getInstance(activity).isPremiumUser()) {
            return;
        }
        currentAd = new com.obrobex.baseadlib.a.a.c_2(activity, buildRequest(activity, false));
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Preloads a replacement, at most every 30 s and only while none is waiting.
     */
    public synchronized void reloadAd() {
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null || currentAd == null || pendingView != null) {
            return;
        }
        if (AppPreferences.getInstance(activity).isPremiumUser()) {
            return;
        }
        if (System.currentTimeMillis() - lastLoadTime < 30000) {
            return;
        }
        if (pendingAd != null) {
            pendingAd.a(activity);
        }
        pendingAd = new com.obrobex.baseadlib.a.a.c_2(activity, buildRequest(activity, true));
        lastLoadTime = System.currentTimeMillis();
    }

    private com.obrobex.baseadlib.a.d_2 buildRequest(Activity activity, final boolean pending) {
        com.obrobex.baseadlib.a.d_2 request = new com.obrobex.baseadlib.a.d_2(new com.obrobex.baseadlib.a.b.d_2() {
            @Override
            public void a(Context context, View view) {
                if (view == null) {
                    return;
                }
                if (pending) {
                    pendingView = view;
                } else {
                    currentView = view;
                    statusSubject.onNext(Status.LOADED);
                }
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.a.b_2 error) {
                // a failed first card is dropped so that loadAd can request it again
                if (!pending && currentView == null) {
                    currentAd = null;
                }
            }

            @Override
            public void c(Context context) {
                statusSubject.onNext(Status.CLICKED);
            }
        });
        request.addAll(AdProvider.getPlayingCardAds(activity));
        return request;
    }

    public boolean hasAd() {
        return currentView != null;
    }

    /**
     * How long the next display may last; 0 once the card has used up its time and no
     * replacement has arrived.
     */
    public long getShowTime() {
        if (MAX_SHOW_TIME - shownTime <= 0 && pendingView != null) {
            return SHOW_TIME;
        }
        return Math.min(SHOW_TIME, MAX_SHOW_TIME - shownTime);
    }

    /**
     * Puts the card into container, first swapping in the replacement if the current card has
     * used up its time. Returns false when no card is available or when anything throws.
     */
    public boolean attachAd(Activity activity, ViewGroup container) {
        try {
            if (shownTime >= MAX_SHOW_TIME && pendingView != null) {
                detach(currentView);
                if (currentAd != null) {
                    currentAd.a(activity);
                }
                currentAd = pendingAd;
                pendingAd = null;
                currentView = pendingView;
                pendingView = null;
                shownTime = 0;
            }
            if (currentView == null) {
                return false;
            }
            long showTime = getShowTime();
            if (showTime <= 0) {
                return false;
            }
            detach(currentView);
            container.removeAllViews();
            container.addView(currentView);
            shownTime += showTime;
            return true;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    /**
     * The card has flipped back; a replacement is requested for the next display.
     */
    public void onAdHidden() {
        reloadAd();
    }

    private void detach(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
