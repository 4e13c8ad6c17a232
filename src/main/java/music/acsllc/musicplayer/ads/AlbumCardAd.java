/*
 * Keeps one album-card native ad on display and a replacement loading behind it, through a lazily
 * created singleton. loadAd creates the first holder; when its callback delivers a view, that view
 * becomes currentView and gets a blurred cover background. loadPendingAd prepares a replacement at
 * most once per 30 seconds after the last load. showAd swaps the replacement in when more than 30
 * seconds have passed since the last show, then attaches currentView to the given container and
 * sizes it. destroy releases both holders and the singleton.
 */
package music.acsllc.musicplayer.ads;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.view.RxView;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.BitmapUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

public class AlbumCardAd {

    private static AlbumCardAd instance;

    /**
     * currentView and currentAd are what showAd displays. pendingView and pendingAd are the
     * replacement waiting for the 30-second show interval.
     */
    private View currentView;
    private View pendingView;
    private com.obrobex.baseadlib.a.a.c_2 currentAd;
    private com.obrobex.baseadlib.a.a.c_2 pendingAd;
    /**
     * Listener from adjustCoverHeight, kept so a later call or destroy can dispose the previous
     * one.
     */
    private Disposable timerSubscription;

    /**
     * Set by the first successful showAd and never reset on this instance, so the show clock
     * starts only once.
     */
    private boolean shown;

    /**
     * Static, and computed only when getInstance creates a new instance.
     */
    private static int bannerHeight;

    /**
     * Wall-clock milliseconds. Both lastShowTime and lastLoadTime start at 0.
     */
    private long lastShowTime;
    private long lastLoadTime;

    public synchronized static AlbumCardAd getInstance() {
        if (instance == null) {
            instance = new AlbumCardAd();
            Context context = AppContext.getInstance().getContext();
            // Computed from b_2.a calls on the application context. Every card then uses this
            // value until destroy forces it to be computed again.
            bannerHeight = (com.obrobex.funnyad.effects.b_2.a(context) - com.obrobex.funnyad.effects.b_2.a(context, 15.0F)) / 2
                    + com.obrobex.funnyad.effects.b_2.a(context, 70.0F);
        }
        return instance;
    }

    public synchronized void loadAd(final Activity activity) {
        // currentAd is assigned synchronously while its view arrives later through the callback. A
        // second loadAd in between therefore returns here.
        if (currentAd != null || activity == null) {
            return;
        }

        if (AdPolicy.getInstance().isAdBlocked(activity)) {
            return;
        }

        if (AppPreferences.getInstance(activity).isPremiumUser()) {
            return;
        }

        com.obrobex.baseadlib.a.d_2 adListener = new com.obrobex.baseadlib.a.d_2(new com.obrobex.baseadlib.a.b.d_2() {
            @Override
            public void a(Context context, View view) {
                if (view != null) {
                    // Storing the view makes hasAd true right away, before the blurred background
                    // is applied.
                    currentView = view;
                    blurCover(context, currentView);

                }
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.a.b_2 error) {
                // ignored
            }

            @Override
            public void c(Context context) {
                // ignored
            }
        });

        adListener.addAll(AdProvider.getHomeAlbumCardAds(activity));

        currentAd = new com.obrobex.baseadlib.a.a.c_2(activity, adListener);


        // Shared with loadPendingAd's 30-second gate, so no pending load can start within 30 s of
        // this one.
        lastLoadTime = System.currentTimeMillis();
    }


    public synchronized void loadPendingAd(final Activity activity) {
        if (activity == null || currentAd == null) {
            return;
        }

        if (AppPreferences.getInstance(activity).isPremiumUser()) {
            return;
        }

        // A replacement view that is already ready is kept; no further load starts until showAd
        // consumes it.
        if (pendingView != null) {
            return;
        }

        long current = System.currentTimeMillis();
        // Example: last load at t=100000 ms, so a call at t=120000 ms returns (20000 < 30000) and
        // one at t=131000 ms proceeds.
        if (current - lastLoadTime < 30 * 1000) {
            return;
        }

        com.obrobex.baseadlib.a.d_2 adListener = new com.obrobex.baseadlib.a.d_2(new com.obrobex.baseadlib.a.b.d_2() {
            @Override
            public void a(Context context, View view) {
                if (view != null) {
                    pendingView = view;
                    blurCover(context, pendingView);
                }
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.a.b_2 error) {
                // ignored
            }

            @Override
            public void c(Context context) {
                // ignored
            }
        });

        adListener.addAll(AdProvider.getHomeAlbumCardAds(activity));

        // A pending holder whose view never arrived gets a(activity) and is dropped before the new
        // one is built. If a view had arrived, the method would already have returned above.
        if (pendingAd != null) {
            pendingAd.a(activity);
            pendingAd = null;
        }
        pendingAd = new com.obrobex.baseadlib.a.a.c_2(activity, adListener);

        lastLoadTime = System.currentTimeMillis();
    }


    public boolean showAd(Activity activity, ViewGroup view) {
        try {
            if (currentView != null) {
                // Detaching lets currentView be added to a new container, since a view with a
                // parent cannot be added again. removeAllViews empties the whole old parent, not
                // only the ad.
                ViewGroup viewGroup = (ViewGroup) currentView.getParent();
                if (viewGroup != null) {
                    viewGroup.removeAllViews();
                }
            }

            long current = System.currentTimeMillis();
            // Because lastShowTime starts at 0, the first call after a pending view exists swaps
            // at once. After that, with a show at t=0, a call at t=20 s keeps the current card and
            // one at t=40 s swaps.
            if (current - lastShowTime > 30 * 1000 && pendingView != null) {
                if (currentAd != null) {
                    // The outgoing holder gets a(activity) before the pending pair is promoted.
                    currentAd.a(activity);
                    currentAd = null;
                }
                currentAd = pendingAd;
                pendingAd = null;

                currentView = pendingView;
                pendingView = null;

                lastShowTime = System.currentTimeMillis();
            }

            if (currentView != null) {
                // Only the first showing starts the show clock; later redisplays of the same view
                // leave it alone.
                if (!shown) {
                    lastShowTime = System.currentTimeMillis();
                }
                shown = true;
                view.removeAllViews();

                ImageView adMark = currentView.findViewById(R.id.ad_mark);
                com.afollestad.appthemeengine.c.b_2.a(adMark, ThemeHelper.getControlColor(currentView.getContext()));
                view.addView(currentView);

                if (!view.isShown()) {
                    view.setVisibility(View.VISIBLE);
                }

                // Setting any listener makes the container clickable, so taps on it are consumed
                // there.
                view.setOnClickListener(v -> {
                    // ignored
                });
                // Sizing waits for layout passes, so it starts only after the view is attached.
                adjustCoverHeight();
                return true;
            }
        } catch (Exception e) {
            // Any failure, for example a null container, is printed and reported as false.
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    public boolean hasAd() {
        return currentView != null;
    }

    public Disposable blurCover(Context context, View currentView) {
        if (currentView == null) {
            return null;
        }

        ImageView imageView = currentView.findViewById(R.id.ad_cover_imageview);
        // The blur runs on a new thread; the drawable is applied and ALBUM_BANNER is emitted on
        // the main thread. Success and error both emit ALBUM_BANNER, so listeners hear about the
        // card either way.
        return Single.fromCallable(() ->
                BitmapUtils.createBlurredRoundedBackground(extractBitmap(imageView), context, 2, 25, 0x44000000))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drawable -> {
                    if (currentView == null) {
                        return;
                    }
                    // currentView here is the parameter, not the field, so the view that was
                    // blurred gets the background even if the fields have moved on.
                    currentView.findViewById(R.id.ad_native_layout).setBackground(drawable);
                    PlayerBroadcastRelay.settingsSubject.onNext(BannerType.ALBUM_BANNER);
                }, e -> {
                    ThrowableExtension.printStackTrace(e);
                    PlayerBroadcastRelay.settingsSubject.onNext(BannerType.ALBUM_BANNER);
                });
    }

    private Bitmap extractBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // Any other drawable yields null, which is passed on to createBlurredRoundedBackground. If
        // the card has no ad_cover_imageview, getDrawable throws inside the callable and the error
        // branch runs.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        return null;
    }

    // Sets the card height and caps the cover height, then stops listening
    private void adjustCoverHeight() {
        View coverLayout = currentView.findViewById(R.id.ad_cover_layout);
        // Disposing the previous listener keeps a single sizing listener per card.
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }
        // debounce emits after 30 ms without a new layout event, on RxJava's computation
        // scheduler. That is why the chain switches back to the main thread before touching views.
        timerSubscription = RxView.globalLayouts(coverLayout).debounce(30L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(measureEvent -> {
                    ViewGroup parentView = (ViewGroup) coverLayout.getParent();
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    layoutParams.height = bannerHeight;
                    parentView.setLayoutParams(layoutParams);


                    // The cover's limit is bannerHeight minus a b_2.a value. The cover is only
                    // shrunk when taller than that, never grown.
                    int maxHeight = bannerHeight - com.obrobex.funnyad.effects.b_2.a(coverLayout.getContext(), 130.0F);
                    if (coverLayout.getHeight() > maxHeight) {
                        // This cast requires the cover's parent to be a RelativeLayout. Otherwise
                        // the ClassCastException goes to the error handler below.
                        RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) coverLayout.getLayoutParams();
                        coverParams.height = maxHeight;
                        coverLayout.setLayoutParams(coverParams);
                    }

                    // Disposing after the first handled event makes the sizing run once per
                    // showAd.
                    timerSubscription.dispose();

                }, e -> {
                    ThrowableExtension.printStackTrace(e);
                    timerSubscription.dispose();
                });
    }

    /**
     * Detaches and forgets both views but keeps currentAd and pendingAd. loadAd therefore still
     * returns early while currentAd is set.
     */
    public void clearViews() {
        if (currentView != null) {
            ViewGroup viewGroup = (ViewGroup) currentView.getParent();
            if (viewGroup != null) {
                viewGroup.removeAllViews();
            }
            currentView = null;
        }

        if (pendingView != null) {
            ViewGroup viewGroup = (ViewGroup) pendingView.getParent();
            if (viewGroup != null) {
                viewGroup.removeAllViews();
            }
            pendingView = null;
        }
    }

    /**
     * Order: stop the sizing listener, detach the views, pass the activity to a(...) on both
     * holders, then drop the singleton so getInstance builds a fresh one and recomputes
     * bannerHeight.
     */
    public void destroy(Activity activity) {
        Log.e("Ads", "Album Card ad destroyed");

        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }

        clearViews();

        if (currentAd != null) {
            currentAd.a(activity);
            currentAd = null;
        }

        if (pendingAd != null) {
            pendingAd.a(activity);
            pendingAd = null;
        }

        instance = null;
    }

}
