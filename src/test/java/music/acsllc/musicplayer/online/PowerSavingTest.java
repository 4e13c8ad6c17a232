/*
 * Checks the power-saving paths of online playback. In the first test, the screen going off pauses
 * Gentle Tides and unlocking resumes it. A tip dialog then leads to the PowerSavingFragment inside
 * MainActivity, whose slider skips to the next track. In the second test, the float player
 * service's foreground notification shows the current track and follows a next broadcast. Both
 * tests open the UK chart and play Gentle Tides through the Online helpers. The private helpers
 * read titles from the fragment and the notification, find the service's start intent and fake a
 * slide gesture.
 */
package music.acsllc.musicplayer.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppDriver;
import host.ChartServer;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.service.FloatPlayerService;

@RunWith(RobolectricTestRunner.class)
public class PowerSavingTest {
    ChartServer server;

    @Before
    public void device() throws Exception {
        server = Online.device();
    }

    @After
    public void end() {
        Online.end();
    }

    @Test
    public void afterUnlockTheTipOpensThePowerSavingPlayerWhereASlidePlaysTheNextTrack() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Gentle Tides");
        Online.play(main, "Gentle Tides");
        Online.clockUntil(() -> "Gentle Tides".equals(Online.playing()), 5);

        // Screen off is expected to pause the online player and user-present to resume it; the tip
        // dialog is looked for only once playback is back.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Online.clockUntil(() -> Online.playing() == null, 5);
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Online.clockUntil(() -> "Gentle Tides".equals(Online.playing()), 5);
        Online.tap(Online.dialogView("Try now"));
        // Try now starts MainActivity again; deliver passes that intent to the running activity
        // before the PowerSavingFragment is looked up by tag.
        Online.deliver(main);
        View slider = main.getSupportFragmentManager().findFragmentByTag("PowerSavingFragment").getView().findViewById(R.id.slide_to_next);
        assertTrue(slider.isShown());
        assertEquals("Gentle Tides", title(main));

        // Electric Windows follows Gentle Tides in the UK chart, so a full slide must move
        // playback and the shown title to it.
        slide(slider);
        Online.clockUntil(() -> "Electric Windows".equals(Online.playing()), 5);
        assertEquals("Electric Windows", title(main));

        main.onBackPressed();
        AppDriver.idle();
        // Masking with FLAG_FULLSCREEN gives 0 only when that bit is clear, so back must have
        // dropped the full-screen window flag.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void theFloatPlayerNotificationFollowsTheTrackAndItsNextButton() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Gentle Tides");
        Online.play(main, "Gentle Tides");
        Online.clockUntil(() -> "Gentle Tides".equals(Online.playing()), 5);

        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("power_saving_mode", 1).commit();
        YoutubeNavigator.startFloatPlayer(main);
        // Robolectric records startService without running the service, so the service is built by
        // hand from the last intent the app sent for it and given a start command.
        Intent start = startedService(FloatPlayerService.class);
        FloatPlayerService service = Robolectric.buildService(FloatPlayerService.class, start).create().startCommand(0, 1).get();
        AppDriver.idle();
        assertEquals("Gentle Tides", notificationTitle(service));

        // The next action is sent with the app's package set, so it reaches only this app's
        // receivers; the notification is then polled until it shows the new title.
        main.sendBroadcast(new Intent("music.acsllc.musicplayer.youtube.next").setPackage(main.getPackageName()));
        Online.clockUntil(() -> "Electric Windows".equals(Online.playing()), 5);
        AppDriver.waitFor(() -> "Electric Windows".equals(notificationTitle(service)), 5000);
        // Called directly because the service was created by the test, outside the app's own
        // lifecycle.
        service.onDestroy();
    }

    /** The title the power-saving player shows. */
    private static String title(MainActivity main) {
        // Expects the PowerSavingFragment to be attached with a view; otherwise this throws
        // NullPointerException.
        View screen = main.getSupportFragmentManager().findFragmentByTag("PowerSavingFragment").getView();
        return ((TextView) screen.findViewById(R.id.song_title)).getText().toString();
    }

    /** The last intent the app started this service with. */
    private static Intent startedService(Class<?> service) {
        // Each match overwrites found, so the latest start of the service wins; null if the app
        // never started it.
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) found = i;
        }
        return found;
    }

    /** The title the service's foreground notification shows. */
    private static String notificationTitle(FloatPlayerService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification's RemoteViews are inflated against the service to read the text a user
        // would see.
        View v = n.contentView.apply(service, null);
        return ((TextView) v.findViewById(R.id.tv_text1)).getText().toString();
    }

    /** A finger drags the slider's thumb from its start to its end. */
    private static void slide(View slider) {
        long t = SystemClock.uptimeMillis();
        // Every event uses the vertical middle, and x goes from 1 to the full width so the thumb
        // travels the whole track. For example, a slider 600 wide and 80 high gets DOWN at (1,
        // 40), then MOVE at 50 ms and UP at 100 ms, both at (600, 40).
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        AppDriver.idle();
    }
}
