package music.acsllc.musicplayer.utils;

import a.b.f_2;

import java.util.concurrent.TimeUnit;

/**
 * One lazily created shared instance drives the countdown; start and stop restart or end the same
 * ticker.
 */
public class CountdownTimer {
    private static CountdownTimer instance;

    private boolean countingDown;
    public boolean stopAfterTrack = false;
    private int durationSeconds = 0;

    private a.b.j.a_2<Boolean> runningSubject = a.b.j.a_2.a();
    // Emits the seconds left once per second while running and stops itself at -1.
    private f_2<Long> ticker = runningSubject.b(running -> {
                // The filter below reads this flag on every tick, so it must mirror the latest
                // running value.
                countingDown = running;
            })
            .f(running -> a.b.m.a(1L, TimeUnit.SECONDS)
            .a((a.b.e.j<Long>) tick -> countingDown)
            .e(tick -> durationSeconds - tick)
            .g().a(1L)
            .b(tick -> {
                if (tick == -1) stop();
            }))
            .a(a.b.a_2.LATEST)
            .g();

    private CountdownTimer() {

    }

    public static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    public f_2<Long> getTicker() {
        return ticker;
    }

    public void start(int durationSeconds, boolean stopAfterTrack) {
        this.durationSeconds = durationSeconds;
        this.stopAfterTrack = stopAfterTrack;
        // Both fields are set before true is emitted, so the first tick already uses the new
        // duration.
        runningSubject.a_(true);
    }

    public void stop() {
        // Cleared directly so that isRunning turns false immediately, before the subject delivers
        // false.
        countingDown = false;
        runningSubject.a_(false);
    }

    public boolean isRunning() {
        return countingDown;
    }
}
