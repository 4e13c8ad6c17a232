/*
 * Tests choosing a language in Settings. Choosing one stores it in AppPreferences, restarts
 * Settings, and later screens start in that locale. The chosen language lives in statics, so
 * @After resets the stored value and the JVM default Locale. Without that reset, tests run later
 * in the same JVM would start in the chosen language.
 */
package music.acsllc.musicplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.SettingsActivity;
import music.acsllc.musicplayer.utils.AppPreferences;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * Captured when the test instance is created, before the test changes the default Locale.
     */
    private final Locale systemLocale = Locale.getDefault();

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** The chosen language is kept in statics (AppPreferences, Locale): later tests start without it. */
    @After
    public void systemLanguage() {
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setLanguage(-1);
        Locale.setDefault(systemLocale);
    }

    @Test
    public void aChosenLanguageIsStoredAndEveryScreenStartsInIt() {
        SettingsActivity settings = SettingsTest.openSettings();
        SettingsTest.tap(settings, "Language");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // Clicks the item at adapter position 1 of the dialog's list. The assertions below expect
        // this to store language 1 and the "es" locale.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppDriver.idle();
        // Choosing a language restarts Settings. Robolectric records that start, and the test
        // builds the new activity from it.
        Intent again = shadowOf(settings).getNextStartedActivity();
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
        AppDriver.idle();
        assertEquals(1, AppPreferences.getInstance(restarted).getLanguage());
        assertEquals("es", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A MainActivity launched afterwards must also use "es", so the choice applies to every
        // new screen, not only to Settings.
        MainActivity main = AppDriver.launch();
        assertEquals("es", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
