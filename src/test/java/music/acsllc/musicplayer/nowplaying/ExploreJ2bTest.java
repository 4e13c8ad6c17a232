package music.acsllc.musicplayer.nowplaying;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

@RunWith(RobolectricTestRunner.class)
public class ExploreJ2bTest {
    MusicService service;
    Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(new Intent()));
    }

    void deliver() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (MusicService.class.getName().equals(i.getComponent().getClassName())) service.onStartCommand(i, 0, 1);
        }
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        AppDriver.launch();
        AppDriver.scanLibrary();
        MainActivity main = AppDriver.launch();
        deliver();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Signal Fires"), 10000);
        System.out.println("TEXTS " + AppDriver.texts(main));
        System.out.println("CONNECTED " + PlaybackController.isConnected());
        AppDriver.viewWithText(main, "Signal Fires").performClick();
        ((android.view.View) AppDriver.viewWithText(main, "Signal Fires").getParent()).performClick();
        AppDriver.waitFor(() -> PlayerBroadcastRelay.playing, 10000);
        System.out.println("PLAYING " + PlayerBroadcastRelay.currentSong);
        NowPlayingActivity np = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
        AppDriver.idle();
        System.out.println("NP TEXTS " + AppDriver.texts(np));
    }
}
