/*
 * Shows the ad-free subscription and the one-time premium offers, loads their store prices, and
 * starts a purchase when a button is tapped. Two billing clients, one per product, are created
 * lazily, reused, and destroyed together with the activity. A completed purchase sets the matching
 * preference flag, releases ad resources tied to this activity, logs an analytics event chosen by
 * the "extra_from" source, and closes the screen. Price callbacks and the one-shot layout check
 * read the bound views, so binding must happen before they are issued.
 */
package music.acsllc.musicplayer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.commons.inappbilling.BillingClient;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.view.RxView;
import com.obrobex.funnyad.effects.ScreenUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.ads.AlbumCardAd;
import music.acsllc.musicplayer.ads.ListenerRegistry;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.ActivityThemer;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.Logger;

public class SubscriptionActivity extends AppCompatActivity {

    Unbinder unbinder;

    @BindView(R.id.btn_close)
    ImageView closeButton;

    @BindView(R.id.btn_subscribe)
    View subscribeButton;

    @BindView(R.id.content_layout)
    TableLayout contentLayout;

    @BindView(R.id.subscription_price)
    TextView subscriptionTextView;

    @BindView(R.id.btn_premium)
    TextView premiumTextView;

    /**
     * Entry source code from the "extra_from" extra, -1 when it is absent. Only 0, 1 and 2 select
     * an analytics label, so any other value logs no click or success event.
     */
    private int fromSource;
    /**
     * Held so the layout callback can stop itself after its first run, and so onDestroy can stop
     * it if it never ran.
     */
    private Disposable layoutDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        ActivityHelper.setupWindow(this);

        fromSource = getIntent().getIntExtra("extra_from", -1);
        // ButterKnife.bind fills the @BindView fields and the click handlers through
        // SubscriptionActivity_ViewBinding. It must come before the price queries and the layout
        // observer, because both read these fields.
        unbinder = ButterKnife.bind(this);

        getSubsBilling().querySkuDetails("subs", Collections.singletonList("music.acsllc.musicplayer.no_ads"), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // After unbind in onDestroy this field is null, so a late reply is dropped instead
                // of touching a destroyed view.
                if (subscriptionTextView == null) {
                    return;
                }
                Log.d("IAB", "SkuDetail responseCode:" + responseCode);
                // Any nonzero code means the query failed, and the default price text is kept.
                if (responseCode != 0) {
                    return;
                }
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    // Only the first result is used, since a single product id was requested.
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    Log.d("IAB", skuDetails.toString());
                    String priceCode = skuDetails.b();
                    String price = skuDetails.a();
                    // The values from b() and a() are joined with a space and put into the
                    // formatted price string.
                    subscriptionTextView.setText(getString(R.string.subscription_price, priceCode + " " + price));
                }
            }
        });

        // Same flow as the subscription query, but for the one-time product, and it fills the
        // premium button text.
        getPremiumBilling().querySkuDetails("inapp", Collections.singletonList("music.acsllc.musicplayer.premium"), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (premiumTextView == null) {
                    return;
                }
                Log.d("IAB", "SkuDetail responseCode:" + responseCode);
                if (responseCode != 0) {
                    return;
                }
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    Log.d("IAB", skuDetails.toString());
                    String priceCode = skuDetails.b();
                    String price = skuDetails.a();
                    premiumTextView.setText(getString(R.string.one_time_purchase, priceCode + " " + price));
                }
            }
        });

        // Waits until layout passes have been quiet for 30 ms, then checks on the main thread how
        // much room the content leaves.
        layoutDisposable = RxView.globalLayouts(contentLayout)
                .debounce(30L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(obj -> {
                    // Move the content up when it leaves less than 160dp above it
                    int heightDiff = ScreenUtils.getScreenHeight(SubscriptionActivity.this) - contentLayout.getHeight();
                    // Example at 2x density, where 160dp is 320px: a 1920px screen with 1500px of
                    // content gives heightDiff 420. Since 210 < 320, the top margin becomes 100.
                    // With 1200px of content, 360 ≥ 320 and nothing changes.
                    if (heightDiff / 2 < ScreenUtils.dpToPx(SubscriptionActivity.this, 160.0f)) {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
                        params.topMargin = heightDiff - ScreenUtils.dpToPx(SubscriptionActivity.this, 160.0f);
                        // -1 unsets the bottom constraint, so the top margin alone places the
                        // layout.
                        params.bottomToBottom = -1;
                        contentLayout.setLayoutParams(params);
                    }
                    // Disposing here makes the adjustment run only once. The delay from debounce
                    // and observeOn means this runs after layoutDisposable has been assigned.
                    layoutDisposable.dispose();
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                });

        // These set fixed default price text, so a query result shows only if its callback runs
        // after these lines.
        subscriptionTextView.setText(getString(R.string.subscription_price, "USD $0.99"));
        premiumTextView.setText(getString(R.string.one_time_purchase, "USD $6.99"));

        ActivityThemer.applyTint(closeButton);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language chosen in app preferences before attaching, so
        // resources resolve in that language.
        Context newContext = LanguageUtils.applyLanguage(newBase,
                AppPreferences.getInstance(newBase).getLanguage());

        super.attachBaseContext(newContext);
    }

    @OnClick
    public void onCloseClick() {
        finishActivity();
    }

    @OnClick
    public void onSubscribeClicked() {
        // Source codes 0, 1 and 2 each pick one of three event labels, and the event is logged
        // before the purchase starts.
        if (fromSource == 0) {
            AnalyticsUtils.logEvent(this, "付费订阅", "点击试用/设置页进入");
        } else if (fromSource == 1) {
            AnalyticsUtils.logEvent(this, "付费订阅", "点击试用/皮肤页进入");
        } else if (fromSource == 2) {
            AnalyticsUtils.logEvent(this, "付费订阅", "点击试用/Drawer菜单");
        }
        // The purchase goes through the lazily created subscription client, the same one used for
        // the price query.
        getSubsBilling().purchase();
    }

    @OnClick
    public void onPremiumClicked() {
        // Same source mapping as the subscribe tap, but it then starts the one-time premium
        // purchase.
        if (fromSource == 0) {
            AnalyticsUtils.logEvent(this, "付费订阅", "点击试用/设置页进入");
        } else if (fromSource == 1) {
            AnalyticsUtils.logEvent(this, "付费订阅", "点击试用/皮肤页进入");
        } else if (fromSource == 2) {
            AnalyticsUtils.logEvent(this, "付费订阅", "点击试用/Drawer菜单");
        }
        getPremiumBilling().purchase();
    }

    @OnClick
    public void onSubscriptionDetailClicked() {
        Intent intent = new Intent(this, WebActivity.class);
        // The policy address comes from a system property and falls back to a built-in default.
        intent.putExtra("Extra_URL", System.getProperty("music.acsllc.musicplayer.subscription_policy_url", "https://policy.example/subscription_policy.html"));
        startActivity(intent);
    }

    private void finishActivity() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-checks existing purchases for both products, creating either client if
        // needed.
        getSubsBilling().queryPurchases();
        getPremiumBilling().queryPurchases();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
        // Disposing again is harmless if the layout callback already disposed it.
        layoutDisposable.dispose();

        // Each client is destroyed only if it was created.
        if (subsBilling != null) {
            subsBilling.destroy();
        }
        if (premiumBilling != null) {
            premiumBilling.destroy();
        }
    }

    private BillingClient subsBilling;
    private BillingClient premiumBilling;

    /**
     * Lazily creates and caches the client for the ad-free product, so queries, purchases and
     * purchase checks share one instance.
     */
    private BillingClient getSubsBilling() {
        if (subsBilling == null) {
            // The listener is an anonymous class, so the activity is captured here for the calls
            // that need a Context.
            final Activity activity = this;
            subsBilling = new BillingClient(this,
                    "music.acsllc.musicplayer.no_ads",
                    "subs",
                    new BillingClient.BillingListener() {
                        @Override
                        public void onPurchased() {
                            Log.e("iab", "subscription purchased succeed");
                            Logger.getInstance(activity).log("subscription purchased succeed");
                            // Skips marking when the no-ad flag is already set, so re-checks on
                            // later resumes don't repeat the release of ad resources.
                            if (!AppPreferences.getInstance(activity).isNoAdUser()) {
                                markSubscribed();
                            }
                        }

                        @Override
                        public void onNotPurchased() {
                            Log.e("iab", "subscription not purchased");
                            Logger.getInstance(activity).log("remove ads not purchased");
                        }

                        @Override
                        public void onPurchaseCompleted() {
                            // Logs the success label for the entry source, then marks the user and
                            // closes the screen. This path marks without checking the flag.
                            if (fromSource == 0) {
                                AnalyticsUtils.logEvent(activity, "付费订阅", "订阅成功/设置页进入");
                            } else if (fromSource == 1) {
                                AnalyticsUtils.logEvent(activity, "付费订阅", "订阅成功/皮肤页进入");
                            } else if (fromSource == 2) {
                                AnalyticsUtils.logEvent(activity, "付费订阅", "订阅成功/Drawer菜单");
                            }
                            Log.e("iab", "Purchase success");
                            Logger.getInstance(activity).log("Purchase success");
                            markSubscribed();
                            finishActivity();
                        }
                    });
        }
        return subsBilling;
    }

    /**
     * Same pattern as the subscription client, but for the one-time premium product and its own
     * flag.
     */
    private BillingClient getPremiumBilling() {
        if (premiumBilling == null) {
            final Activity activity = this;
            premiumBilling = new BillingClient(this,
                    "music.acsllc.musicplayer.premium",
                    "inapp",
                    new BillingClient.BillingListener() {
                        @Override
                        public void onPurchased() {
                            Log.e("iab", "premium purchased succeed");
                            Logger.getInstance(activity).log("premium purchased succeed");
                            // This checks the premium flag rather than the no-ad flag.
                            if (!AppPreferences.getInstance(activity).isVipUser()) {
                                markPremiumPurchased();
                            }
                        }

                        @Override
                        public void onNotPurchased() {
                            Log.e("iab", "premium not purchased");
                            Logger.getInstance(activity).log("premium not purchased");
                        }

                        @Override
                        public void onPurchaseCompleted() {
                            if (fromSource == 0) {
                                AnalyticsUtils.logEvent(activity, "Premium付费", "付费成功/设置页进入");
                            } else if (fromSource == 1) {
                                AnalyticsUtils.logEvent(activity, "Premium付费", "付费成功/皮肤页进入");
                            } else if (fromSource == 2) {
                                AnalyticsUtils.logEvent(activity, "Premium付费", "付费成功/Drawer菜单");
                            }
                            Log.e("iab", "Purchase success");
                            Logger.getInstance(activity).log("Purchase success");
                            markPremiumPurchased();
                            finishActivity();
                        }
                    });
        }
        return premiumBilling;
    }

    /**
     * Sets the no-ad flag before releasing the ad resources tied to this activity.
     */
    private void markSubscribed() {
        AppPreferences.getInstance(this).setNoAdUser(true);
        unregisterListeners();
    }

    private void markPremiumPurchased() {
        AppPreferences.getInstance(this).setVipUser(true);
        unregisterListeners();
    }

    /**
     * Releases this activity's entries in the listener registry and in both ad singletons. It runs
     * after either purchase is marked.
     */
    private void unregisterListeners() {
        ListenerRegistry.getInstance().release(this);
        AdManager.getInstance().destroy(this);
        AlbumCardAd.getInstance().destroy(this);
    }

}
