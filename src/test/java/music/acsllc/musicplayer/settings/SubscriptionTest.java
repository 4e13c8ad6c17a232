/*
 * Opens the subscription screen the way a user reaches it, from settings through the "Remove ads"
 * entry. Tapping either purchase button with no billing store must change nothing. The detail link
 * must start a web screen that loads the locally served policy page. openSubscription builds each
 * next activity by hand from the intent the previous one recorded, idling between steps, and
 * relies on SettingsTest.openSettings and on the device that device() installs.
 */
package music.acsllc.musicplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppDriver;
import host.DeviceHost;
import host.PolicyPageServer;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.SettingsActivity;
import music.acsllc.musicplayer.activities.SubscriptionActivity;
import music.acsllc.musicplayer.activities.WebActivity;
import music.acsllc.musicplayer.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    @Before
    public void device() throws Exception {
        // The device is installed before any activity is built, and an AppPreferences instance is
        // made before any screen opens; the constructed object is discarded, so only its
        // construction matters.
        DeviceHost.install(RuntimeEnvironment.getApplication());
        new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void buyingWithoutAStoreKeepsThePlaceholderPricesAndTheAds() {
        SubscriptionActivity subscription = openSubscription();
        // Both prices are formatted through the screen's own string resources, so the check
        // depends only on the price text and not on the surrounding wording.
        assertTrue(AppDriver.texts(subscription).contains(subscription.getString(R.string.subscription_price, "USD $0.99")));
        assertTrue(AppDriver.texts(subscription).contains(subscription.getString(R.string.one_time_purchase, "USD $6.99")));
        AppDriver.tap(subscription.findViewById(R.id.btn_subscribe));
        AppDriver.tap(subscription.findViewById(R.id.btn_premium));
        // With no store, both taps must leave the screen open and the user unpaid, so a fresh
        // settings screen still offers "Remove ads".
        assertFalse(subscription.isFinishing());
        assertFalse(AppPreferences.getInstance(subscription).isPremiumUser());
        SettingsActivity settings = SettingsTest.openSettings();
        assertTrue(AppDriver.texts(settings).contains("Remove ads"));
    }

    @Test
    public void thePolicyLinkShowsTheLocalPolicyPage() throws Exception {
        String page = PolicyPageServer.shared().url();
        SubscriptionActivity subscription = openSubscription();
        AppDriver.tap(subscription.findViewById(R.id.subscription_detail));
        // Robolectric starts no activity by itself: the intent the tap recorded is taken from the
        // shadow, and the WebActivity is built and set up from it.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(subscription).getNextStartedActivity()).setup().get();
        // Idling lets the web view's load run before its last loaded URL is read.
        AppDriver.idle();
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    static SubscriptionActivity openSubscription() {
        SettingsActivity settings = SettingsTest.openSettings();
        SettingsTest.tap(settings, "Remove ads");
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        return subscription;
    }
}
