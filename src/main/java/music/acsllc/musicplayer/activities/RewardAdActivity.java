/*
 * Runs a reward video flow for one theme. onCreate starts a load together with a ten-second
 * timeout. The loaded callback, the failure callback and the timeout all act on the main thread,
 * and whichever comes first decides the outcome. A loaded ad goes into the ad container and starts
 * a fifteen-second countdown whose completion records the unlock. The adShown and rewarded flags
 * make each step run at most once and turn late callbacks into no-ops, and onDestroy cancels every
 * pending timer.
 */
package music.acsllc.musicplayer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdProvider;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

/**
 * Unlocks one premium theme for a watched reward video. The theme comes from
 * PlayerBroadcastRelay.sleepRemaining, set by the theme screen just before it starts this one.
 * The theme is unlocked only when a video was loaded and shown to the end of its countdown; when
 * no video loads in time, or loading fails, nothing is unlocked.
 */
public class RewardAdActivity extends AppCompatActivity {

    private static final long LOAD_TIMEOUT_SECONDS = 10;
    private static final int WATCH_SECONDS = 15;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private com.obrobex.baseadlib.a.a.c_2 rewardAd;
    private Disposable loadTimeout;
    private int skin;
    /**
     * Set once an ad view is placed; it blocks a second placement and any later no-ad handling.
     */
    private boolean adShown;
    private boolean rewarded;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.applyLanguage(newBase, AppPreferences.getInstance(newBase).getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_ad);
        // Read once here, so a later change of the shared field does not change which theme this
        // screen unlocks.
        skin = PlayerBroadcastRelay.sleepRemaining;
        findViewById(R.id.iv_close).setOnClickListener(v -> onBackPressed());
        AnalyticsUtils.logEvent(this, "皮肤主题", "激励视频/请求");
        loadRewardAd();
    }

    private void loadRewardAd() {
        com.obrobex.baseadlib.a.d_2 adListener = new com.obrobex.baseadlib.a.d_2(new com.obrobex.baseadlib.a.b.d_2() {
            @Override
            public void a(Context context, View view) {
                // Posting to the main thread keeps view changes and flag checks on one thread.
                runOnUiThread(() -> onAdLoaded(view));
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.a.b_2 error) {
                runOnUiThread(() -> onNoAd());
            }

            @Override
            public void c(Context context) {
                // A click keeps the countdown running.
            }
        });
        adListener.addAll(AdProvider.getRewardUnlockSkinAds(this));
        rewardAd = new com.obrobex.baseadlib.a.a.c_2(this, adListener);
        // If this fires first, onNoAd closes the screen; onAdLoaded disposes it when an ad arrives
        // first.
        loadTimeout = Completable.timer(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onNoAd, ThrowableExtension::printStackTrace);
        disposables.add(loadTimeout);
    }

    private void onAdLoaded(View adView) {
        if (isFinishing() || adShown || adView == null) return;
        adShown = true;
        if (loadTimeout != null) loadTimeout.dispose();
        findViewById(R.id.loading_view).setVisibility(View.GONE);
        ViewGroup container = findViewById(R.id.ad_container);
        // A view can have only one parent, and addView throws if the ad view is still attached
        // elsewhere.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
        AnalyticsUtils.logEvent(this, "皮肤主题", "激励视频/展示");
        TextView countView = findViewById(R.id.tv_count);
        countView.setVisibility(View.VISIBLE);
        countView.setText(getString(R.string.reward_countdown, WATCH_SECONDS));
        // interval ticks 0 to 14 over fifteen seconds: tick 0 shows 15 - 0 - 1 = 14, tick 14 shows
        // 0, and completion then calls onRewarded.
        disposables.add(Observable.interval(1, TimeUnit.SECONDS)
                .take(WATCH_SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> countView.setText(getString(R.string.reward_countdown, WATCH_SECONDS - tick.intValue() - 1)),
                        ThrowableExtension::printStackTrace,
                        this::onRewarded));
    }

    private void onRewarded() {
        if (rewarded || isFinishing()) return;
        rewarded = true;
        AppPreferences.getInstance(this).unlockSkinPremium(skin);
        AnalyticsUtils.logEvent(this, "皮肤主题", "激励视频/解锁");
        Toast.makeText(this, R.string.reward_unlocked, Toast.LENGTH_SHORT).show();
        findViewById(R.id.tv_count).setVisibility(View.GONE);
    }

    private void onNoAd() {
        // After an ad is shown, a late failure or timeout no longer closes the screen.
        if (isFinishing() || adShown) return;
        AnalyticsUtils.logEvent(this, "皮肤主题", "激励视频/无广告");
        Toast.makeText(this, R.string.reward_no_ad, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving mid-countdown still goes ahead; onDestroy then clears the countdown, so
        // onRewarded never runs.
        if (adShown && !rewarded) {
            Toast.makeText(this, R.string.reward_not_finished, Toast.LENGTH_SHORT).show();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disposes the timeout and the countdown so neither calls back into a destroyed activity.
        disposables.clear();
        if (rewardAd != null) {
            rewardAd.a(this);
            rewardAd = null;
        }
        super.onDestroy();
    }
}
