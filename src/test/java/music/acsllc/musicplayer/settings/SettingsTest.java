/*
 * Tests the Settings screen, which is opened from the main screen's drawer. The tests check the
 * feedback mail intent, the entries that start other screens, the lock-screen toggle, the list for
 * a paid user, and the now-playing style picker. The tap helper finds a preference row by its
 * title and clicks it, scrolling to the end of the list if the row is not bound yet.
 * AppPreferences keeps its store in a static field, so @After clears the default shared
 * preferences.
 */
package music.acsllc.musicplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.activities.ScanActivity;
import music.acsllc.musicplayer.activities.SettingsActivity;
import music.acsllc.musicplayer.activities.SubscriptionActivity;
import music.acsllc.musicplayer.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        // AppPreferences keeps its store in a static field: point it at this test's app.
        new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** AppPreferences keeps this test's store in a static field: later tests must not find a paid user or a theme in it. */
    @After
    public void forgetSettings() {
        // commit writes synchronously, so the store is empty before the next test starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void feedbackFromTheDrawersSettingsWritesAnEmailToSupportNamingTheVersion() {
        SettingsActivity settings = openSettings();
        tap(settings, "Send feedback");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The started intent is a chooser that carries the mail intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto address, getSchemeSpecificPart returns the address without the scheme.
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        // The subject is built from the app name, the version and "Feedback".
        assertEquals(settings.getString(R.string.app_name) + " 1.0 Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        RecyclerView list = list(settings.getWindow().getDecorView());
        // Scrolls to the last row so the row showing the version gets bound and its text can be
        // read.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppDriver.idle();
        assertTrue(AppDriver.texts(settings).contains("1.0"));
    }

    @Test
    public void entriesOpenTheirScreensAndTheLockToggleIsStored() {
        SettingsActivity settings = openSettings();
        tap(settings, "Lock screen player");
        // After one tap the stored lock-screen flag reads false.
        assertFalse(AppPreferences.getInstance(settings).isScreenLockPlay());
        tap(settings, settings.getString(R.string.scan_library));
        assertEquals(ScanActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(settings, "Remove ads");
        Intent subscription = shadowOf(settings).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
        // The subscription screen gets 0 in "extra_from". The default of -1 would show the extra
        // was missing.
        assertEquals(0, subscription.getIntExtra("extra_from", -1));
        tap(settings, settings.getString(R.string.ad_privacy_policy));
        // The privacy-policy dialog's message must contain the support mail address.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("support@mail.example"));
    }

    @Test
    public void aPaidUserIsNotOfferedToRemoveAds() {
        // Set before Settings opens, so the list is built for a paid user.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setVipUser(true);
        SettingsActivity settings = openSettings();
        assertFalse(AppDriver.texts(settings).contains("Remove ads"));
        assertTrue(AppDriver.texts(settings).contains("Rate the app"));
    }

    @Test
    public void theNowPlayingStyleActionStoresThePickedStyle() {
        MainActivity main = AppDriver.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_nowplaying, 0);
        NowPlayingActivity playing = Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(playing).clickMenuItem(R.id.action_nowplaying_style);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(playing).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        ViewPager pager = settings.findViewById(R.id.pager);
        // Moves the style pager to page index 3.
        pager.setCurrentItem(3);
        AppDriver.idle();
        Fragment selector = settings.getSupportFragmentManager().findFragmentById(R.id.container);
        // The pages are child fragments of the selector fragment, and neighbouring pages may also
        // be created. The pageNumber check clicks only page 3.
        for (Fragment page : selector.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("pageNumber") == 3) page.getView().findViewById(R.id.style_image).performClick();
        }
        AppDriver.waitFor(settings::isFinishing, 5000);
        // Picking the style finishes Settings and stores "timber3" under nowplaying_fragment_id in
        // the "fragment_id" preferences.
        assertEquals("timber3", settings.getSharedPreferences("fragment_id", 0).getString("nowplaying_fragment_id", null));
    }

    static SettingsActivity openSettings() {
        MainActivity main = AppDriver.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        return settings;
    }

    /** Taps the preference row showing this title. */
    static void tap(Activity activity, String title) {
        View view = AppDriver.viewWithText(activity, title);
        // A row not yet bound has no view. The helper scrolls once to the end of the list and
        // searches again.
        if (view == null) {
            RecyclerView list = list(activity.getWindow().getDecorView());
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            AppDriver.idle();
            view = AppDriver.viewWithText(activity, title);
        }
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        AppDriver.idle();
    }

    private static RecyclerView list(View view) {
        // Searches depth-first and returns the first RecyclerView found, or null when the tree has
        // none.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
