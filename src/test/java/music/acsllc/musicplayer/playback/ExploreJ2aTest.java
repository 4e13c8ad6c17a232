package music.acsllc.musicplayer.playback;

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

import java.util.Arrays;
import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

@RunWith(RobolectricTestRunner.class)
public class ExploreJ2aTest {
    MusicService service;
    Application app;
    int delivered;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(new Intent()));
    }

    boolean deliver() {
        List<Intent> all = shadowOf(app).getAllStartedServices();
        while (delivered < all.size()) {
            Intent i = all.get(delivered++);
            if (MusicService.class.getName().equals(i.getComponent().getClassName())) {
                System.out.println("DELIVER " + i.getAction());
                service.onStartCommand(i, 0, delivered);
            }
        }
        return true;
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
        ((android.view.View) AppDriver.viewWithText(main, "Signal Fires").getParent()).performClick();
        AppDriver.waitFor(() -> deliver() && PlaybackController.isPlaying(), 10000);
        System.out.println("PLAYING " + PlayerBroadcastRelay.currentSong + " queue " + Arrays.toString(PlaybackController.getQueue()) + " pos " + PlaybackController.getQueuePosition());
        AppDriver.waitFor(() -> deliver() && PlayerBroadcastRelay.currentSong != null, 10000);
        System.out.println("RELAY " + PlayerBroadcastRelay.currentSong.title + " " + PlayerBroadcastRelay.playing);
        PlaybackController.playNext(main);
        AppDriver.waitFor(() -> deliver() && PlaybackController.getQueuePosition() == 1, 10000);
        System.out.println("AFTER NEXT pos " + PlaybackController.getQueuePosition() + " relay " + PlayerBroadcastRelay.currentSong.title);
    }
}
