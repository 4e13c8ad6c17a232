/*
 * Now-playing screen variant with a blurred album art backdrop, throttled queue and equalizer
 * buttons, and an ad card that flips in place of the album art. AdManager2's status stream drives
 * it: LOADED calls showAd and CLICKED calls hideAd. showAd attaches the ad, flips to it, shows the
 * close button after 600 ms and arms hideTimer to flip back. hideAd flips back and rewires the
 * close button to bring the ad back. adShowing, hideTimer and the close-button subscription are
 * shared between these paths. The blur runs on a new thread, and each new request cancels the
 * previous one.
 */
package music.acsllc.musicplayer.nowplaying;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import android.support.v7.content.res.AppCompatResources;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.view.RxView;

import butterknife.BindView;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdManager2;
import music.acsllc.musicplayer.activities.EqualizerActivity;
import music.acsllc.musicplayer.activities.QueueActivity;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.BitmapUtils;

public class NowPlaying7Fragment extends BaseNowplayingFragment {

    @BindView(R.id.album_art_blurred) ImageView mBlurredArt;
    @BindView(R.id.play_queue) ImageView mPlayQueueButton;
    @BindView(R.id.equalizer) ImageView mEqualizerButton;
    @BindView(R.id.ad_wrap) ViewGroup mAdLayout;
    @BindView(R.id.ad_close) ImageView closeButton;
    @BindView(R.id.album_art_wrap) ViewGroup mAlbumLayout;
    Disposable layoutSubscription;
    Disposable closeButtonSubscription;
    /**
     * Holds only the close-button timers. It is cleared on every flip and in onDestroyView, so a
     * stale timer cannot show or hide the button after the card has changed.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private Disposable blurSubscription = null;
    /**
     * Set only after attachAd succeeds and cleared by hideAd; while it is true, showAd returns at
     * once.
     */
    private boolean adShowing;
    /**
     * Pending automatic flip-back; hideAd disposes it so a manual hide is not followed by a second
     * one.
     */
    private Disposable hideTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        setupArtView(mBlurredArt);
        // throttleFirst drops taps within 500 ms of an accepted one, so a double tap opens one
        // activity.
        subscriptions.add(RxView.clicks(mPlayQueueButton).throttleFirst(500,
                TimeUnit.MILLISECONDS).subscribe((o) -> {
            // getActivity is needed below and is unusable once the fragment is detached.
            if (!isAdded())
                return;

            AnalyticsUtils.logEvent(getActivity(), "全屏播放器点击情况", "队列");
            getActivity().startActivity(new Intent(getActivity(), QueueActivity.class));
        },ThrowableExtension::printStackTrace));

        subscriptions.add(RxView.clicks(mEqualizerButton).throttleFirst(500,
                TimeUnit.MILLISECONDS).subscribe((o) -> {
            if (!isAdded())
                return;

            AnalyticsUtils.logEvent(getActivity(), "全屏播放器点击情况", "均衡器");
            getActivity().startActivity(new Intent(getActivity(), EqualizerActivity.class));
        }, ThrowableExtension::printStackTrace));

        // Statuses other than LOADED and CLICKED are ignored.
        subscriptions.add(AdManager2.getInstance().statusObservable.subscribeOn(AndroidSchedulers.mainThread()).
                subscribe(( status) -> {
                    switch (status) {
                        case LOADED:
                            showAd();
                            break;
                        case CLICKED:
                            hideAd(false);
                            break;
                    }
                },ThrowableExtension::printStackTrace));

        //size the album art and ad layouts to 80% of the parent's smaller side
        layoutSubscription = RxView.globalLayouts(mAlbumLayout).debounce(30, TimeUnit
                .MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // Example: a 1000x1500 parent gives 800x1200 after the factor, so minorSize is
                    // 800 and both cards become 800x800 squares that can replace each other in
                    // place.
                    RelativeLayout parent = (RelativeLayout) mAlbumLayout.getParent();
                    int width = parent.getMeasuredWidth();
                    int height = parent.getMeasuredHeight();
                    float factor = 0.8f;
                    width = (int) (width * factor);
                    height = (int) (height * factor);
                    int minorSize = Math.min(width, height);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAlbumLayout
                            .getLayoutParams();
                    params.width = minorSize;
                    params.height = minorSize;
                    mAlbumLayout.setLayoutParams(params);

                    params = (RelativeLayout.LayoutParams) mAdLayout.getLayoutParams();
                    params.width = minorSize;
                    params.height = minorSize;
                    mAdLayout.setLayoutParams(params);

                    // Sizing happens once. The 30 ms debounce lets a burst of layout passes settle
                    // first, and because the callback runs later, layoutSubscription is already
                    // assigned when it is disposed here.
                    layoutSubscription.dispose();
                },ThrowableExtension::printStackTrace);
        subscriptions.add(layoutSubscription);

        return rootView;
    }

    /**
     * Replaces any earlier close-button handler; CompositeDisposable.remove also disposes it, so
     * only one click handler is live. A tap flips back to the album art, asks for a fresh ad 600
     * ms later and stores the close time.
     */
    private void setupCloseButtonHideAd() {
        if (closeButtonSubscription != null) {
            subscriptions.remove(closeButtonSubscription);
        }

        closeButtonSubscription = RxView.clicks(closeButton).throttleFirst(500,
                TimeUnit.MILLISECONDS).subscribe(o -> {
            if (!isAdded())
                return;

            hideAd(false);
            //再次尝试loadAd
            subscriptions.add(Completable.timer(600, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers
                    .mainThread()).andThen(Completable.fromAction(() -> {
                AdManager2.getInstance().loadAd(getActivity());
            })).subscribe(() -> {
            },ThrowableExtension::printStackTrace));
            AppPreferences.getInstance(getActivity()).setAdClosedTime(System.currentTimeMillis());
        },ThrowableExtension::printStackTrace);
        subscriptions.add(closeButtonSubscription);
    }

    /**
     * Handler for the flip icon shown after an automatic hide: a tap reloads the ad and flips it
     * back in.
     */
    private void setupCloseButtonCloseAd() {
        if (closeButtonSubscription != null) {
            subscriptions.remove(closeButtonSubscription);
        }

        closeButtonSubscription = RxView.clicks(closeButton).throttleFirst(500,
                TimeUnit.MILLISECONDS).subscribe(o -> {
            if (!isAdded())
                return;

            AdManager2.getInstance().reloadAd();
            showAd();
        },ThrowableExtension::printStackTrace);
        subscriptions.add(closeButtonSubscription);
    }

    @Override
    protected void refreshAdVisibility() {
        super.refreshAdVisibility();

        // If the ad card is on screen, it is flipped away immediately and the retry waits 350 ms
        // longer: 2000 becomes 2350 ms.
        long showPlayingCardDelay = 2000;
        if (!mAlbumLayout.isShown() && AdManager2.getInstance().hasAd() && mAdLayout.isShown()) {
            hideAd(true);
            showPlayingCardDelay += 350;
        }

        subscriptions.add(Completable.timer(showPlayingCardDelay,
                TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromAction(() -> {
            // The manager may have lost its ad during the delay; in that case nothing is shown.
            if (!AdManager2.getInstance().hasAd())
                return;

            //尝试再次loadAd
            AdManager2.getInstance().reloadAd();

            showAd();
        })).subscribe(() -> {
        },ThrowableExtension::printStackTrace));

    }

    /**
     * hideRightAway true (automatic hide) swaps the close button to the flip icon and leaves it up
     * for 5600 ms (the 300 ms flip plus 5300). false (user close or ad click) removes the button
     * at once.
     */
    private void hideAd(boolean hideRightAway) {
        Log.d("NowPlaying7Fragment", "Hide ad");

        if (!isAdded())
            return;

        adShowing = false;

        if (hideTimer != null && !hideTimer.isDisposed()) {
            Log.d("NowPlaying7Fragment", "Cancel hide timer");
            hideTimer.dispose();
            hideTimer = null;
        }

        AdManager2.getInstance().onAdHidden();

        //flip
        crossfade(mAdLayout, mAlbumLayout, 300);

        // Drops pending close-button timers, such as the 600 ms one from showAd, so none of them
        // can re-show the button after this hide.
        disposables.clear();
        if (hideRightAway) {
            closeButton.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_ad_flip));
            setupCloseButtonCloseAd();
            disposables.add(Completable.timer(300 + 5300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread
                    ()).subscribe(
                    () -> closeButton.setVisibility(View.GONE)
                    ,ThrowableExtension::printStackTrace));
        } else {
            closeButton.setVisibility(View.GONE);
        }

        Log.d("NowPlaying7Fragment", "ad is hide");
    }

    private void showAd() {
        if (!isAdded())
            return;

        // Without this check, a LOADED status arriving while the card is up would attach and flip
        // again.
        if (adShowing)
            return;

        Log.d("NowPlaying7Fragment", "Show ad");

        boolean enable = AdConfig.get(getActivity()).isEnable();
        if (!enable)
            return;

        AdManager2 adManager = AdManager2.getInstance();
        long showTime = adManager.getShowTime();
        // showTime of zero or less means no more display time is allowed.
        if (!adManager.hasAd() || showTime <= 0) {
            Log.d("NowPlaying7Fragment", "don't have ad or show time is reached max");
            return;
        }

        if (adManager.attachAd(getActivity(), mAdLayout)) {
            adShowing = true;

            crossfade(mAlbumLayout, mAdLayout, 300);

            // Any earlier close-button timer is discarded; the new one fires after the 600 ms
            // needed for both 300 ms halves of the flip.
            disposables.clear();
            disposables.add(Completable.timer(600, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers
                            .mainThread()).subscribe(() -> {
                        closeButton.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable
                                .custome_ad_close));
                        setupCloseButtonHideAd();
                        closeButton.setVisibility(View.VISIBLE);
                    }
                    ,ThrowableExtension::printStackTrace));

            // Worked example: showTime 5000 logs 5600, and the timer below waits 6200 ms, so the
            // ad stays up for the full showTime after the flip and close-button delay.
            showTime += 600;

            Log.d("NowPlaying7Fragment", "Playing card is showed, hide after " + showTime + "ms");

            //显示时间过后翻回专辑封面
            hideTimer = Completable.timer(showTime + 600, TimeUnit
                    .MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromAction(() -> {
                // Cleared before hideAd runs, so hideAd does not dispose the timer that is
                // currently firing.
                hideTimer = null;
                hideAd(true);
            })).subscribe(() -> {
            },ThrowableExtension::printStackTrace);

            subscriptions.add(hideTimer);
        }

    }

    /**
     * 卡片切换动画
     */
    public void crossfade(final View fromView, final View toView, final long duration) {
        // 设置动画，当缩放为0时，隐藏fromView，设置缩放为1，显示toView做动画效果
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(fromView, "scaleX", 1f, 0f);
        // toView grows from zero width only after fromView has shrunk to zero, so a flip takes
        // about twice the given duration.
        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(toView, "scaleX", 0f, 1f);

        // An overshoot tension of 2 makes the incoming card spring slightly past full width before
        // it settles.
        animator2.setInterpolator(new OvershootInterpolator(2));

        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg) {
            }

            @Override
            public void onAnimationRepeat(Animator arg) {
            }

            @Override
            public void onAnimationEnd(Animator arg) {
                // 缩放为0时隐藏fromView，显示toView
                fromView.setVisibility(View.INVISIBLE);
                // Visibility of toView is switched right after start, while its scaleX is still 0,
                // so it does not flash at full size.
                animator2.setDuration(duration).start();
                toView.setVisibility(View.VISIBLE);

                //重置两个view的Y轴旋转
                fromView.setRotationY(0);
                // Resets rotation on both views so each flip starts from an unrotated card,
                // whatever rotation was set before.
                toView.setRotationY(0);
            }

            @Override
            public void onAnimationCancel(Animator arg) {

            }
        });
        animator1.setDuration(duration).start();
    }

    @Override
    public void onStart() {
        super.onStart();

        // 去掉内容根视图的背景
        ((ViewGroup) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0))
                .setBackground(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the close-button timers and any running blur so their callbacks do not touch views
        // after teardown.
        disposables.clear();
        cancelBlur();
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_playing7;
    }

    @Override
    public void resetBlur() {
        super.resetBlur();
    }

    @Override
    public void applyBlurredArt(Bitmap bitmap) {
        if (!isAdded()) {
            return;
        }

        // Cancels the earlier request so an older bitmap cannot overwrite the art from a newer
        // one.
        cancelBlur();

        blurSubscription = Single.fromCallable(() -> {
            return BitmapUtils.createBlurredBackground(bitmap, getActivity(), 2, 25, 0x44000000);
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe((drawable) -> {
            // The blur finishes later on another thread; by then the fragment may have been
            // detached.
            if (!isAdded()) {
                return;
            }

            mBlurredArt.setImageDrawable(drawable);
        },ThrowableExtension::printStackTrace);
    }

    /**
     * Nulling after dispose lets the next call skip disposal.
     */
    private void cancelBlur() {
        if (blurSubscription != null && !blurSubscription.isDisposed()) {
            blurSubscription.dispose();
            blurSubscription = null;
        }
    }
}
