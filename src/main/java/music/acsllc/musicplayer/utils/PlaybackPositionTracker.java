package music.acsllc.musicplayer.utils;

import a.b.f_2;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.PlaybackController;

public class PlaybackPositionTracker {
    private f_2<Long> positionObservable;

    private PlaybackPositionTracker() {
        // A tick passes only while the controller is connected and PlaybackState.playing is set.
        // Its value comes from getDuration(), and only values above zero pass.
        positionObservable = f_2.a(() -> a.b.m.a(500L, TimeUnit.MILLISECONDS)
                .a((a.b.e.j<Long>) tick -> PlaybackController.isConnected() && PlaybackState.playing)
                .e(tick -> PlaybackController.getDuration()
                )
                .a((a.b.e.j<Long>) tick -> tick > 0)
                .a(a.b.a_2.LATEST)).g();
    }

    public static PlaybackPositionTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public f_2<Long> getPositionObservable() {
        return positionObservable;
    }

    /**
     * The holder defers construction to the first getInstance call. Class initialization then
     * creates it exactly once.
     */
    private static final class InstanceHolder {
        private static final PlaybackPositionTracker INSTANCE = new PlaybackPositionTracker();
    }
}
