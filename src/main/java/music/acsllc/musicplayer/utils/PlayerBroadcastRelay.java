package music.acsllc.musicplayer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.c_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.ads.BannerType;
import music.acsllc.musicplayer.delete.DeleteResult;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.task.BackgroundRunner;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

/**
 * Turns the app's playback broadcasts into static state fields and subjects that other classes
 * subscribe to.
 */
public class PlayerBroadcastRelay {
    /**
     * Stays at MIN_VALUE until a metachanged or playstatechanged broadcast that carries extras
     * arrives.
     */
    public static int sessionId = Integer.MIN_VALUE;
    public static int sessionFlag = 0;
    public static boolean playing;
    public static Song currentSong;
    public static boolean queueReloaded;
    public static List<String> queueNames;
    public static final Map<Long, Long> playbackPositions = new HashMap<>();
    public static String lastValue;

    public static int sleepRemaining;

    public static a.b.j.b_2<android.support.v4.g.j<Integer, Boolean>> playingStateSubject = a.b.j.b_2.a();
    public static a.b.j.b_2<Intent> intentSubject = a.b.j.b_2.a();
    public static a.b.j.a_2<Song> songSubject = a.b.j.a_2.a();
    public static a.b.j.b_2<Float> volumeSubject = a.b.j.b_2.a();
    public static a.b.j.b_2<android.support.v4.g.j<Boolean, Boolean>> pairSubject = a.b.j.b_2.a();
    public static a.b.j.b_2<BannerType> settingsSubject = a.b.j.b_2.a();
    public static a.b.j.b_2<DeleteResult> eventSubject = a.b.j.b_2.a();
    public static a.b.j.b_2<Boolean> shuffleSubject = a.b.j.b_2.a();
    public static a.b.j.b_2<Boolean> repeatSubject = a.b.j.b_2.a();
    public static a.b.j.b_2<Boolean> visibilitySubject = a.b.j.b_2.a();

    public static boolean playerTypeSwitchEnabled;

    private static boolean initialized;

    @SuppressLint("CheckResult")
    public static void init() {
        // Only the first call registers the receivers. The flag is set after all three
        // subscriptions exist.
        if (!initialized) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("music.acsllc.musicplayer.playstatechanged");
        filter.addAction("music.acsllc.musicplayer.metachanged");
        filter.addAction("music.acsllc.musicplayer.refresh");
        filter.addAction("music.acsllc.musicplayer.playlistchanged");
        filter.addAction("music.acsllc.musicplayer.trackerror");
        filter.addAction("music.acsllc.musicplayer.queuechanged");
        filter.addAction("music.acsllc.musicplayer.queuereloaded");

        Context context = AppContext.getInstance().getContext();
        // LATEST keeps only the newest broadcast when the subscriber falls behind.
        com.cantrowitz.rxbroadcast.f.a(AppContext.getInstance().getContext(), filter)
                .a(a.b.a_2.LATEST)
                .a(a.b.a.b.a_2.a())
                .a(intent -> {
                    String action = intent.getAction();
                    Bundle extras = intent.getExtras();

                    // Both actions carry "id", "playing" and "song". Each state update runs as a
                    // separate task on a_2.c().
                    if ("music.acsllc.musicplayer.metachanged".equals(action) || "music.acsllc.musicplayer.playstatechanged".equals(action)) {
                        if (extras != null) {
                            a.b.b_2.a(() -> {
                                // "id" is read as a long and narrowed to int.
                                sessionId = (int) extras.getLong("id");
                               playing = extras.getBoolean("playing");
                               a.b.j.b_2<android.support.v4.g.j<Integer, Boolean>> subject = PlayerBroadcastRelay.playingStateSubject;
                                android.support.v4.g.j pair = android.support.v4.g.j.a(sessionId, playing);
                                subject.a_(pair);
                            })
                                    .b(a.b.i.a_2.c())
                                    .a(() -> {

                                    }, throwable -> com.google.a.a.a.a.a.a_2.a(throwable));

                            a.b.b_2.a(() -> {
                                Song song = extras.getParcelable("song");
                                // Without a "song" extra, currentSong and songSubject keep their
                                // previous value.
                                if (song == null) return;
                                currentSong = song;
                                songSubject.a_(song);
                            }).b(a.b.i.a_2.c()).a(() -> {

                            }, com.google.a.a.a.a.a.a_2::a);
                        }
                    }  else {
                        if ("music.acsllc.musicplayer.queuereloaded".equals(action)) {
                            queueReloaded = true;
                            // The notification is refreshed only for player type 0.
                            if (AppPreferences.getInstance(context).getPlayerType() == 0) {
                                BackgroundRunner.runInBackground(PlaybackController::refreshNotification);
                            }
                        }
                    }
                    // Every received intent is forwarded, including ones with no extras. This runs
                    // before the background updates above finish, so subscribers may still see the
                    // old sessionId or currentSong.
                    intentSubject.a_(intent);
                }, throwable -> {
                    Logger.log("Session", "PlayerPresenter: Error sending broadcast", throwable);
                });

        com.cantrowitz.rxbroadcast.f.b(context, new IntentFilter("music.acsllc.musicplayer.player_type_change"))
                .a(a.b.a.b.a_2.a())
                .a(intent -> {
                    // Switch requests are ignored until playerTypeSwitchEnabled is set.
                    if (!playerTypeSwitchEnabled) {
                        return;
                    }
                    if (AppPreferences.getInstance(context).getPlayerType() == 0) {
                        if (YoutubePlayerManager.getInstance().getPlayerView(context).isPlaying()) {
                            YoutubePlayerManager.getInstance().getPlayerView(context).pause();
                        }
                        YoutubeNavigator.pausePlayback(context);
                        YoutubePlayerManager.getInstance().release();

                        if (CountdownTimer.getInstance().isRunning()) {
                            CountdownTimer.getInstance().getTicker()
                                    .b(-1L)
                                    .a(a.b.i.a_2.d())
                                    .a(time -> {
                                        // The ticker value is scaled by 1000 before use, and the
                                        // countdown then restarts with 3 seconds.
                                        PlaybackController.removeFromQueue(time * 1000);
                                        CountdownTimer.getInstance().start(3, false);
                                    }, com.google.a.a.a.a.a.a_2::a);
                        }
                    } else {
                        a.b.u.b(() -> {
                            long time = PlaybackController.getTrackId();
                            Intent stopIntent = new Intent("music.acsllc.musicplayer.stop");
                            // Restricting the broadcast to this package keeps the stop request
                            // inside the app.
                            stopIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(stopIntent);
                            return time;
                        }).b(a.b.i.a_2.b())
                                .a(time -> {
                                    // The value is divided by 1000, so 2500 becomes 2; the
                                    // countdown starts only for values above 0.
                                    int intTime = (int) (time / 1000);
                                    if (intTime > 0) {
                                        CountdownTimer.getInstance().start(intTime, false);
                                    }
                                }, com.google.a.a.a.a.a.a_2::a);
                    }
                }, throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                });

        com.cantrowitz.rxbroadcast.f.a(context, new IntentFilter("music.acsllc.musicplayer.player_type_change"))
                .a(a.b.i.a_2.c())
                .a(intent -> {
                    // The type is reset before the rebroadcast, so when this subscriber sees the
                    // intent again it reads type 0 and does not resend.
                    if (AppPreferences.getInstance(context).getPlayerType() != 0) {
                        AppPreferences.getInstance(context).setPlayerType(0);
                        c_2.a(context).a(new Intent("music.acsllc.musicplayer.player_type_change"));
                    }
                }, (a.b.e.f<Throwable>) com.google.a.a.a.a.a.a_2::a);

            initialized = true;
        }
    }
}
