/*
 * Keeps one shared countdown and publishes the seconds left as a shared stream. start stores the
 * duration and pushes true into the subject; each push restarts a one-second interval through
 * switchMap, so a new start counts from the new duration. stop pushes false, and the flag it
 * clears filters out further ticks.
 */
package music.acsllc.musicplayer.utils;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

public class CountdownTimer {
    private static CountdownTimer instance;

    private volatile boolean countingDown;
    public boolean stopAfterTrack = false;
    private int durationSeconds = 0;

    /**
     * A BehaviorSubject replays the latest running state, so a ticker subscribed after start still
     * begins counting.
     */
    private io.reactivex.subjects.BehaviorSubject<Boolean> runningSubject = io.reactivex.subjects.BehaviorSubject.create();
    // Emits the seconds left once per second while running and stops itself at -1.
    private Flowable<Long> ticker = runningSubject.doOnNext(running -> {
                countingDown = running;
            })
            .switchMap(running -> io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
            .filter((io.reactivex.functions.Predicate<Long>) tick -> countingDown)
            .map(tick -> durationSeconds - tick)
            .distinctUntilChanged().skip(1L)
            .doOnNext(tick -> {
                // With start(3) the mapped values are 3, 2, 1, 0, -1 a second apart; skip(1) drops
                // the 3, and -1 still reaches subscribers after stop runs.
                if (tick == -1) stop();
            }))
            .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
            .share();

    private CountdownTimer() {

    }

    public static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    public Flowable<Long> getTicker() {
        return ticker;
    }

    public void start(int durationSeconds, boolean stopAfterTrack) {
        this.durationSeconds = durationSeconds;
        this.stopAfterTrack = stopAfterTrack;
        runningSubject.onNext(true);
    }

    public void stop() {
        countingDown = false;
        runningSubject.onNext(false);
    }

    public boolean isRunning() {
        return countingDown;
    }
}
