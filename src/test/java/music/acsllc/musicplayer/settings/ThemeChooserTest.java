/*
 * Exercises the theme chooser reached from the main screen's navigation drawer. Each test picks
 * entries by key, relaunches MainActivity and reads the applied value back through theme(). The
 * cases cover a free theme, premium themes for unpaid, new and paid users, per-skin unlocks, and a
 * custom background that is picked, cropped, blurred and dimmed. openThemes and pick work on the
 * same RecyclerView: openThemes waits until its adapter is set, and pick scrolls to the entry so
 * that a view holder exists before the click.
 */
package music.acsllc.musicplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.appthemeengine.e_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.RewardAdActivity;
import music.acsllc.musicplayer.activities.ThemeColorChooserActivity;
import music.acsllc.musicplayer.adapters.ThemeColorListAdapter;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
public class ThemeChooserTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** AppPreferences keeps this test's store in a static field: later tests must not find a paid user or a theme in it. */
    @After
    public void forgetSettings() {
        // commit() writes synchronously, so the store is already empty when the next test's setup
        // runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void aChosenThemeAppliesToTheApp() {
        ThemeColorChooserActivity themes = openThemes();
        pick(themes, 2);
        // The key picked here must survive into a freshly launched MainActivity, which reads the
        // theme again.
        assertEquals(2, theme(AppDriver.launch()));
    }

    @Test
    public void aPremiumThemeIsRefusedForAnUnpaidUser() {
        ThemeColorChooserActivity themes = openThemes();
        // Key 3 is picked first, so after the refused pick of 5 the expected theme is still 3
        // rather than the default.
        pick(themes, 3);
        pick(themes, 5);
        assertEquals(View.VISIBLE, themes.findViewById(R.id.purchase_layout).getVisibility());
        themes.findViewById(R.id.watch_reward_video).performClick();
        RewardAdActivity reward = Robolectric.buildActivity(RewardAdActivity.class, shadowOf(themes).getNextStartedActivity()).setup().get();
        // The reward screen gets up to 15 s to finish on its own; it must grant nothing, so skin 5
        // stays locked and theme 3 stays applied.
        AppDriver.waitFor(reward::isFinishing, 15000);
        assertFalse(AppPreferences.getInstance(reward).isSkinPremium(5));
        assertEquals(3, theme(AppDriver.launch()));
    }

    @Test
    public void aNewUserWhoTapsALockedThemeKeepsThePrimaryTheme() {
        pick(openThemes(), 6);
        // A locked key leaves a new user on theme 0, the value this test expects for the primary
        // theme.
        assertEquals(0, theme(AppDriver.launch()));
    }

    @Test
    public void aPaidUserKeepsAPremiumTheme() {
        // The user is marked ad-free before the chooser opens, so key 6 is kept and no purchase
        // layout appears.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setNoAdUser(true);
        ThemeColorChooserActivity themes = openThemes();
        pick(themes, 6);
        assertEquals(View.GONE, themes.findViewById(R.id.purchase_layout).getVisibility());
        assertEquals(6, theme(AppDriver.launch()));
    }

    @Test
    public void aSkinUnlockedForTheUserIsKeptAndOtherUnlocksAreWithdrawnOnOpening() {
        pick(openThemes(), 5);
        // What a watched reward video grants (the ad stand-in never shows one).
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.unlockSkinPremium(5);
        assertEquals(5, theme(AppDriver.launch()));
        // Skin 7 is unlocked while another skin is in use; reopening the chooser must keep the
        // unlock of 5 and withdraw the one of 7.
        prefs.unlockSkinPremium(7);
        openThemes();
        assertTrue(prefs.isSkinPremium(5));
        assertFalse(prefs.isSkinPremium(7));
    }

    @Test
    public void aPickedAndCroppedImageBlurredAndDimmedBecomesTheBackground() throws Exception {
        ThemeColorChooserActivity themes = openThemes();
        // Key -2 is the entry that starts an image picker instead of applying a colour.
        pick(themes, -2);
        Intent picker = shadowOf(themes).getNextStartedActivityForResult().intent;
        File picture = new File(themes.getExternalFilesDir(null), "beach.png");
        Files.copy(new File("stubs/lastfm/copper_wren.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The picker's result is delivered by hand with a copied test image, because no gallery
        // answers the intent.
        shadowOf(themes).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(themes).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop output URI is taken from the crop request; the test writes the picture to that
        // path itself and returns the same URI as the crop result.
        Files.copy(picture.toPath(), new File(cropped.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(themes).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        AppDriver.idle();
        ((SeekBar) themes.findViewById(R.id.seekbar_blur)).setProgress(20);
        ((SeekBar) themes.findViewById(R.id.seekbar_alpha)).setProgress(120);
        AppDriver.idle();
        shadowOf(themes).clickMenuItem(R.id.menu_save);
        // The save runs in the background; the test polls up to 10 s for theme() on the chooser to
        // read 0 before relaunching.
        AppDriver.waitFor(() -> theme(themes) == 0, 10000);
        MainActivity main = AppDriver.launch();
        String key = ThemeUtils.getThemeKey(main);
        // The path, blur 20 and alpha 120 are read back under the relaunched app's theme key, so
        // they must have been stored, not just shown.
        assertEquals(cropped.getPath(), e_2.a(main, key));
        assertEquals(20, e_2.b(main, key));
        assertEquals(120, e_2.c(main, key));
    }

    /**
     * Returns e_2.h for the activity's current theme key; tests compare this value with the keys
     * they passed to pick.
     */
    static int theme(Activity activity) {
        return e_2.h(activity, ThemeUtils.getThemeKey(activity));
    }

    static ThemeColorChooserActivity openThemes() {
        MainActivity main = AppDriver.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_themes, 0);
        ThemeColorChooserActivity themes = Robolectric.buildActivity(ThemeColorChooserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = themes.findViewById(R.id.rv_color_list);
        // The adapter is set asynchronously; without this wait pick would read a null adapter.
        AppDriver.waitFor(() -> list.getAdapter() != null, 5000);
        return themes;
    }

    /** Taps the theme entry with this key. */
    static void pick(ThemeColorChooserActivity themes, int key) {
        RecyclerView list = themes.findViewById(R.id.rv_color_list);
        ThemeColorListAdapter adapter = (ThemeColorListAdapter) list.getAdapter();
        int position = 0;
        while (adapter.getColors().get(position).first != key) position++;
        // Scrolling and idling lay the row out; for a position that is not laid out,
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        AppDriver.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A second idle lets the click's effects land before the caller checks them.
        AppDriver.idle();
    }
}
