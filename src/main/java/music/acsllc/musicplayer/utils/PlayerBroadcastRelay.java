/*
 * Listens for player broadcasts and republishes them as static fields and Rx subjects for the rest
 * of the app. init sets up three subscriptions: system broadcasts for play state, metadata,
 * refresh, playlist, track error and queue changes update sessionId, playing and currentSong and
 * are forwarded on intentSubject; a local player_type_change broadcast, acted on only while
 * playerTypeSwitchEnabled is set, hands playback from one player type to the other; and a system
 * player_type_change broadcast resets a nonzero stored player type to 0 and re-sends the change
 * locally, feeding the second subscription.
 */
package music.acsllc.musicplayer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.ads.BannerType;
import music.acsllc.musicplayer.delete.DeleteResult;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

public class PlayerBroadcastRelay {
    /**
     * Holds Integer.MIN_VALUE until the first metachanged or playstatechanged broadcast with
     * extras is handled.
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

    public static PublishSubject<Pair<Integer, Boolean>> playingStateSubject = PublishSubject.create();
    public static PublishSubject<Intent> intentSubject = PublishSubject.create();
    /**
     * A BehaviorSubject replays the last song to new subscribers, whereas the PublishSubjects here
     * deliver only events sent after subscription.
     */
    public static BehaviorSubject<Song> songSubject = BehaviorSubject.create();
    public static PublishSubject<Float> volumeSubject = PublishSubject.create();
    public static PublishSubject<Pair<Boolean, Boolean>> pairSubject = PublishSubject.create();
    public static PublishSubject<BannerType> settingsSubject = PublishSubject.create();
    public static PublishSubject<DeleteResult> eventSubject = PublishSubject.create();
    public static PublishSubject<Boolean> shuffleSubject = PublishSubject.create();
    public static PublishSubject<Boolean> repeatSubject = PublishSubject.create();
    public static PublishSubject<Boolean> visibilitySubject = PublishSubject.create();

    public static boolean playerTypeSwitchEnabled;

    private static boolean initialized;

    @SuppressLint("CheckResult")
    public static void init() {
        // initialized is set only after all three subscriptions are made, so later calls do
        // nothing.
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
        // LATEST keeps only the newest intent when the main thread falls behind, and the handler
        // below runs on the main thread.
        RxBroadcast.fromBroadcast(AppContext.getInstance().getContext(), filter)
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                    String action = intent.getAction();
                    Bundle extras = intent.getExtras();

                    if ("music.acsllc.musicplayer.metachanged".equals(action) || "music.acsllc.musicplayer.playstatechanged".equals(action)) {
                        if (extras != null) {
                            // Both state updates go to Schedulers.single(), whose one worker
                            // thread runs them in the order submitted, so playingStateSubject
                            // fires before songSubject for the same broadcast.
                            Completable.fromAction(() -> {
                                // The long id is narrowed to int, keeping its low 32 bits; for
                                // example 4294967297 becomes 1.
                                sessionId = (int) extras.getLong("id");
                               playing = extras.getBoolean("playing");
                               PublishSubject<Pair<Integer, Boolean>> subject = PlayerBroadcastRelay.playingStateSubject;
                                Pair pair = Pair.create(sessionId, playing);
                                subject.onNext(pair);
                            })
                                    .subscribeOn(Schedulers.single())
                                    .subscribe(() -> {

                                    }, throwable -> ThrowableExtension.printStackTrace(throwable));

                            Completable.fromAction(() -> {
                                Song song = extras.getParcelable("song");
                                // A broadcast without a song leaves currentSong and songSubject
                                // unchanged.
                                if (song == null) return;
                                currentSong = song;
                                songSubject.onNext(song);
                            }).subscribeOn(Schedulers.single()).subscribe(() -> {

                            }, ThrowableExtension::printStackTrace);
                        }
                    }  else {
                        if ("music.acsllc.musicplayer.queuereloaded".equals(action)) {
                            queueReloaded = true;
                            if (AppPreferences.getInstance(context).getPlayerType() == 0) {
                                BackgroundRunner.submit(PlaybackController::refreshNotification);
                            }
                        }
                    }
                    // Every matched intent is forwarded here; the state updates above run
                    // asynchronously, so an intentSubject subscriber may see metachanged or
                    // playstatechanged before sessionId or currentSong change.
                    intentSubject.onNext(intent);
                }, throwable -> {
                    // An error ends this subscription, and since initialized is already set, init
                    // will not subscribe again.
                    Logger.error("Session", "PlayerPresenter: Error sending broadcast", throwable);
                });

        RxBroadcast.fromLocalBroadcast(context, new IntentFilter("music.acsllc.musicplayer.player_type_change"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                    if (!playerTypeSwitchEnabled) {
                        return;
                    }
                    // With type 0 the YouTube player is paused and released, then, if a countdown
                    // is running, its next tick is awaited.
                    if (AppPreferences.getInstance(context).getPlayerType() == 0) {
                        if (YoutubePlayerManager.getInstance().getPlayerView(context).isPlaying()) {
                            YoutubePlayerManager.getInstance().getPlayerView(context).pause();
                        }
                        YoutubeNavigator.pausePlayback(context);
                        YoutubePlayerManager.getInstance().release();

                        if (CountdownTimer.getInstance().isRunning()) {
                            CountdownTimer.getInstance().getTicker()
                                    .first(-1L)
                                    .observeOn(Schedulers.single())
                                    .subscribe(time -> {
                                        // The next tick's seconds left are multiplied by 1000, so
                                        // 42 becomes 42000, and a fresh 3-second countdown starts.
                                        PlaybackController.removeFromQueue(time * 1000);
                                        CountdownTimer.getInstance().start(3, false);
                                    }, ThrowableExtension::printStackTrace);
                        }
                    } else {
                        Single.fromCallable(() -> {
                            // The duration is read before the stop broadcast goes out; setPackage
                            // keeps that broadcast inside this app.
                            long time = PlaybackController.getTrackDuration();
                            Intent stopIntent = new Intent("music.acsllc.musicplayer.stop");
                            stopIntent.setPackage(context.getPackageName());
                            context.sendBroadcast(stopIntent);
                            return time;
                        }).subscribeOn(Schedulers.io())
                                .subscribe(time -> {
                                    // Division by 1000 truncates, so 185400 gives 185; any value
                                    // under 1000 gives 0 and no countdown starts.
                                    int intTime = (int) (time / 1000);
                                    if (intTime > 0) {
                                        CountdownTimer.getInstance().start(intTime, false);
                                    }
                                }, ThrowableExtension::printStackTrace);
                    }
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                });

        RxBroadcast.fromBroadcast(context, new IntentFilter("music.acsllc.musicplayer.player_type_change"))
                .observeOn(Schedulers.newThread())
                .subscribe(intent -> {
                    // Only a nonzero stored type is reset; the local re-broadcast then reaches the
                    // second subscription, which reads the stored type again to choose its branch.
                    if (AppPreferences.getInstance(context).getPlayerType() != 0) {
                        AppPreferences.getInstance(context).setPlayerType(0);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("music.acsllc.musicplayer.player_type_change"));
                    }
                }, (Consumer<Throwable>) ThrowableExtension::printStackTrace);

            initialized = true;
        }
    }
}
