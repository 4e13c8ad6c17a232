/*
 * Checks that picking the first item in the rating dialog, opened from Settings' "Rate the app"
 * row, sets the hasRatedUs flag in AppPreferences.
 */
package music.acsllc.musicplayer.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.activities.SettingsActivity;
import music.acsllc.musicplayer.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        // Constructing AppPreferences points its static store at this test's application.
        new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void ratingFromSettingsIsRemembered() {
        SettingsActivity settings = SettingsTest.openSettings();
        SettingsTest.tap(settings, "Rate the app");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // clickOnItem works on the dialog's item list. Index 0 is the first item.
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(0);
        AppDriver.idle();
        assertTrue(AppPreferences.getInstance(settings).hasRatedUs());
    }
}
