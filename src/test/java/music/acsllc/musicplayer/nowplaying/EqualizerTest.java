/*
 * A Robolectric test for the equalizer screen opened from now playing. It plays Signal Fires,
 * opens EqualizerActivity and checks what each control does to the Equalizer that AudioEffects
 * holds in a static field. Switching on must enable that effect. Reset must store band_4 in the
 * "equalizer" preferences and set band 4 to level 0. Switching off must disable the effect while
 * the screen still shows the custom preset label.
 */
package music.acsllc.musicplayer.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.audiofx.Equalizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.AudioEffects;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.EqualizerActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
    }

    @Test
    public void equalizerScreenSwitchesTheEffectOnThePlayingSessionAndResets() {
        NowPlayingActivity np = NowPlayingTest.openNowPlaying("Signal Fires");
        AppDriver.tap(np.findViewById(R.id.equalizer));
        EqualizerActivity eq = NowPlayingTest.next(np, EqualizerActivity.class);
        // The screen is ready once the custom preset label is shown.
        AppDriver.waitForService(() -> AppDriver.texts(eq).contains(eq.getString(R.string.equ_custom)), 10000);

        AppDriver.tap(eq.findViewById(R.id.eq_switch));
        // The effect may not exist until the switch turns it on, so both null and enabled are
        // checked.
        AppDriver.waitForService(() -> playerEqualizer() != null && playerEqualizer().getEnabled(), 10000);

        AppDriver.tap(eq.findViewById(R.id.eq_reset));
        // The band_4 key in the "equalizer" preferences marks the reset as written; band 4's level
        // is checked only after that.
        AppDriver.waitForService(() -> eq.getSharedPreferences("equalizer", Context.MODE_PRIVATE).contains("band_4"), 10000);
        assertEquals(0, playerEqualizer().getBandLevel((short) 4));

        AppDriver.tap(eq.findViewById(R.id.eq_switch));
        AppDriver.waitForService(() -> !playerEqualizer().getEnabled(), 10000);
        assertTrue(AppDriver.texts(eq).contains(eq.getString(R.string.equ_custom)));
    }

    /** The effect the service attached to the player's audio session. */
    private static Equalizer playerEqualizer() {
        // The effect is read by reflection from AudioEffects' static field "effect".
        return ReflectionHelpers.getStaticField(AudioEffects.class, "effect");
    }
}
