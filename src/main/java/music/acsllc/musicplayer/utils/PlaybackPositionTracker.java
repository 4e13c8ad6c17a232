package music.acsllc.musicplayer.utils;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.PlaybackController;

public class PlaybackPositionTracker {
    private Flowable<Long> positionObservable;

    private PlaybackPositionTracker() {
        // A tick passes only while the controller is connected and PlayerBroadcastRelay.playing is set.
        // Its value comes from getDuration(), and only values above zero pass.
        positionObservable = Flowable.defer(() -> io.reactivex.Observable.interval(500L, TimeUnit.MILLISECONDS)
                .filter((io.reactivex.functions.Predicate<Long>) tick -> PlaybackController.isConnected() && PlayerBroadcastRelay.playing)
                .map(tick -> PlaybackController.getDuration()
                )
                .filter((io.reactivex.functions.Predicate<Long>) tick -> tick > 0)
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)).share();
    }

    public static PlaybackPositionTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Flowable<Long> getPositionObservable() {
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
