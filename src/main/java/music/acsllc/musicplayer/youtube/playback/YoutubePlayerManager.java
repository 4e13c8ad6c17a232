/*
 * Singleton that owns the single embedded YouTube web player view and links it to PlaybackQueue,
 * the media session, screen and connectivity broadcasts, and the sleep timer. initPlayer creates
 * the view lazily, defers its initialization until the network is connected, and registers
 * receivers. The player's onReady sets coverHidden, the flag PlaybackQueue.loadWhenReady waits on
 * before the queue's change listener calls loadVideo. Player state callbacks advance the queue on
 * ENDED, mark tracks played, add listening time to settings, and publish the current ID through
 * idSubject, which drives debounced media session updates. release tears all of this down so a
 * later getPlayerView builds a fresh player.
 */
package music.acsllc.musicplayer.youtube.playback;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.obrobex.firebase_analytics.FirebaseAnalyticsUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.utils.ActivityLifecycleTracker;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.ConnectionStatus;
import music.acsllc.musicplayer.utils.CountdownTimer;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.youtube.database.OnlineRepository;
import music.acsllc.musicplayer.youtube.database.SettingsDao;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.media.MediaButtonHelper;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.PlayerConstants;
import musicplayer.youtube.player.listener.PlayerListenerAdapter;
import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Constructor is private, this class should only be used as an singleton,
 * if you're going to change the player state,
 * you should do it globally, if you're going to display the player, your should use
 * {@link #getPlayerView(Context)}
 */
public class YoutubePlayerManager {

    /**
     * Null until initPlayer and again after release; most public methods check it first.
     */
    private IFrameYouTubePlayerView player;
    private PlaybackQueue queue;
    /**
     * Set by the sleep timer at 3 remaining with stop-after-track on. The change listener consumes
     * it to skip exactly one track load.
     */
    private boolean sleepTimerStop;
    /**
     * True once the player has reported onReady; the queue loads tracks only while this is true.
     * It is reset in release.
     */
    private boolean coverHidden;
    /**
     * Set only when a screen-off actually paused a playing video, so an unlock resumes just those
     * cases.
     */
    private boolean resumeOnUnlock;

    /**
     * Glide request for the thumbnail shown over the player until it is ready; onReady clears it.
     */
    private Target<GlideDrawable> coverRequest;
    private MediaButtonHelper mediaSession;
    /**
     * False after screen-off; onVideoId uses it to pause videos that start while the screen is
     * off.
     */
    private boolean screenOn = true;
    /**
     * Deferred listener registration and initialize call. It stays non-null until it runs, so the
     * connectivity receiver can run it once the network returns.
     */
    private Runnable pendingPlayerInit;
    /**
     * Play request made before the player was ready. onReady runs it, and it clears itself.
     */
    private Runnable pendingPlay;
    /**
     * Wall-clock ms when the current playing stretch began, or -1 when no stretch is being timed.
     */
    private long playStartTime = -1;
    /**
     * Keeps play-success analytics to once per loaded track; the change listener resets it.
     */
    private boolean playSuccessLogged;
    /**
     * Holds the sleep-timer subscription, cleared in release.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(action)
                    || Intent.ACTION_SCREEN_ON.equals(action)) {
                // A screen-on while still locked is ignored; the later ACTION_USER_PRESENT after
                // unlocking performs the resume.
                if (isKeyguardLocked()) {
                    return;
                }
                screenOn = true;
                if (resumeOnUnlock) {
                    resume();
                    resumeOnUnlock = false;
                    Activity curActivity = ActivityLifecycleTracker.getInstance().getResumedActivity();
                    if (!AppPreferences.getInstance(context).isPowerSavingTipHidden()) {
                        YoutubeNavigator.showPowerSavingTip(curActivity);
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
                pauseOnScreenOff();
            }
        }
    };

    /**
     * Current track ID, emitted on state changes and in release; registerReceivers debounces it
     * into media session updates.
     */
    public PublishSubject<String> idSubject = PublishSubject.create();

    /**
     * Media button and audio-noisy callbacks. All are ignored while the keyguard is locked, and
     * noisy audio pauses only when the headphone-pause preference is set.
     */
    private MediaButtonHelper.MediaButtonListener playerListener = new MediaButtonHelper.MediaButtonListener() {

        @Override
        public void onBecomingNoisy() {
            if (isKeyguardLocked()) {
                return;
            }
            if (player == null) {
                return;
            }
            if (AppPreferences.getInstance(AppContext.getInstance().getContext()).isHeadphonePause()) {
                if (player.isPlaying()) {
                    player.pause();
                }
            }
        }

        @Override
        public void onPlayPause() {
            if (isKeyguardLocked()) {
                return;
            }
            togglePlayPause();
        }

        @Override
        public void onPause() {
            if (isKeyguardLocked()) {
                return;
            }
            pause();
        }

        @Override
        public void onPlay() {
            if (isKeyguardLocked()) {
                return;
            }
            resume();
        }

        @Override
        public void onNext() {
            if (isKeyguardLocked()) {
                return;
            }
            playNext();
        }

        @Override
        public void onPrevious() {
            if (isKeyguardLocked()) {
                return;
            }
            playPrevious();
        }
    };

    private boolean isKeyguardLocked() {
        KeyguardManager kgMgr = (KeyguardManager) AppContext.getInstance().getContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (kgMgr.inKeyguardRestrictedInputMode()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on an io thread from the debounced idSubject. The track number is the 1-based queue
     * position, and the reported speed is fixed at 1.0.
     */
    private void updateMediaSession() {
        MediaSessionCompat mediaSession = this.mediaSession.getMediaSession();
        if (mediaSession == null || player == null) {
            return;
        }
        YoutubeSong song = getQueue().getCurrentTrack();
        MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.getDuration())
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, getQueue().getPosition() + 1)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getQueue().getTracks().size())
                .build();
        mediaSession.setMetadata(mediaMetadata);
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, (long) player.getCurrentPosition(), 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .build();

        mediaSession.setPlaybackState(playbackState);
        Log.d("YoutubePlayerManager", "Update media session");
    }

    /**
     * Blocked when offline, or when not on Wi-Fi while the Wi-Fi-only preference is set; for
     * example, mobile data with Wi-Fi-only on returns true.
     */
    private boolean isNetworkBlocked(Context context) {
        return !ConnectionStatus.isConnected(context) || (!ConnectionStatus.isWifiConnected(context) && AppPreferences.getInstance(context).isWifiOnly());
    }
    /**
     * Pausing is always allowed, but playing needs network. With no video loaded yet, it loads the
     * queue's current track instead of resuming.
     */
    public void togglePlayPause() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            if (isNetworkBlocked(AppContext.getInstance().getContext())) {
                return;
            }
            if (TextUtils.isEmpty(player.getVideoId())) {
                if (queue == null || queue.getCurrentTrack() == null) {
                    return;
                }
                player.loadVideo(queue.getCurrentTrack().getId(), queue.getPlaybackRate());
            } else {
                player.play();
            }
        }
    }

    public List<YoutubeSong> getPlaylist() {
        return queue.getTracks();
    }

    /**
     * Requires an initialized player, a queue and a current track.
     */
    public void cueCurrent() {
        Log.d("YoutubePlayerManager", "Cue video:" + queue.getCurrentTrack().getId());
        player.cueVideo(queue.getCurrentTrack().getId(), queue.getPlaybackRate());
    }

    /**
     * Starts the list in shuffle mode. If the player isn't ready, it creates it and leaves
     * pendingPlay to reload once onReady fires.
     */
    public void setPlaylist(List<YoutubeSong> newTrackList) {
        if (!coverHidden) {
            pendingPlay = () -> {
                if (getQueue().getCurrentTrack() != null) {
                    getQueue().loadWhenReady();
                }
                pendingPlay = null;
            };
            initPlayer(AppContext.getInstance().getContext());
        }
        getQueue().playShuffled(newTrackList);
    }

    public void moveTrack(int fromPos, int toPos) {
        getQueue().moveTrack(fromPos, toPos);
    }

    public void removeTrack(YoutubeSong track) {
        getQueue().removeTrack(track);
    }

    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        return player.isPlaying();
    }

    /**
     * Holder class: the instance is built on the first getInstance call, and JVM class
     * initialization makes that thread-safe.
     */
    private static final class SingletonHolder {
        private static final YoutubePlayerManager instance = new YoutubePlayerManager();
    }

    public static YoutubePlayerManager getInstance() {
        return SingletonHolder.instance;
    }

    private YoutubePlayerManager() {
    }

    /**
     * At 3 remaining with stop-after-track set, sleepTimerStop makes the change listener skip the
     * next track change. At 0 playback pauses. release clears this subscription with the player.
     */
    private void initPlayer(Context context) {
        // Returning here means the timer subscription, receivers and listeners are set up once per
        // player lifetime.
        if (player != null) {
            return;
        }
        disposables.add(CountdownTimer.getInstance().getTicker().subscribe(sleepTime -> {
            Log.d("YoutubePlayerManager", "Sleep time:" + sleepTime);
            if (sleepTime == 3 && CountdownTimer.getInstance().stopAfterTrack) {
                sleepTimerStop = true;
            }
            if (sleepTime == 0) {
                pause();
            }
        }, e -> {
            Logger.error("YoutubePlayerManager", "Error consuming SleepTimer observable", e);
        }));
        // Built with the application context so the view can move between hosts; this view does
        // not consume touch events itself.
        player = new IFrameYouTubePlayerView(context.getApplicationContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        pendingPlayerInit = () -> {
            player.addListener(new PlayerListenerAdapter() {
                @Override
                public void onReady() {
                    // Marks the player ready, clears the thumbnail only if its load finished,
                    // hides the cover and runs any pendingPlay.
                    coverHidden = true;
                    Log.e("YoutubePlayerManager", "Hide Cover image");
                    if (coverRequest != null && coverRequest.getRequest() != null && coverRequest.getRequest().isComplete()) {
                        Glide.clear(coverRequest);
                    }
                    player.getCoverImage().setImageDrawable(null);
                    player.setCoverVisibility(View.GONE);
                    if (pendingPlay != null) {
                        pendingPlay.run();
                    }
                }

                @Override
                public void onError(PlayerConstants.PlayerError error) {
                    super.onError(error);
                    AnalyticsUtils.logActionEvent(context, "Online播放错误", error.name());
                }

                @Override
                public void onStateChange(PlayerConstants.PlayerState state) {
                    switch (state) {
                        case BUFFERING:
                            player.setLoading(true);
                            break;
                        case PLAYING:
                            // Analytics fire on the first PLAYING after each load. Without overlay
                            // permission, playback is paused as soon as it starts.
                            if (!playSuccessLogged) {
                                FirebaseAnalyticsUtils.logEvent(context, "总播放数", null, null);
                                FirebaseAnalyticsUtils.logEvent(context, "Online播放数", null, null);
                                AnalyticsUtils.logEventFull(context, "PlaySuccessPercent", "Online/Success", true);
                                playSuccessLogged = true;
                            }
                            player.setLoading(false);

                            if (!PermissionUtils.canDrawOverlays(AppContext.getInstance().getContext())) {
                                pause();
                            }
                            break;
                        case ENDED:
                            queue.onEnded();
                            break;
                        default:
                            break;
                    }
                    // BUFFERING and PLAYING start timing only if no stretch is open; ENDED and
                    // PAUSED close it. Both branches publish the ID for the media session.
                    switch (state) {
                        case BUFFERING:
                        case PLAYING:
                            YoutubeSong currentTrack = getCurrentTrack();
                            if (currentTrack != null) {
                                idSubject.onNext(currentTrack.getId());
                            }
                            if (playStartTime == -1) {
                                playStartTime = System.currentTimeMillis();
                            }
                            break;
                        case ENDED:
                        case PAUSED:
                            currentTrack = getCurrentTrack();
                            if (currentTrack != null) {
                                idSubject.onNext(currentTrack.getId());
                            }
                            recordPlayTime();
                            break;
                    }
                }

                @Override
                public void onCurrentSecond(float rate) {
                    // The value from this callback is stored as the queue's playback rate.
                    queue.setPlaybackRate(rate);
                }

                // A track that starts while the screen is off, such as an auto-advance, is paused
                // immediately.
                @Override
                public void onVideoId(String videoId) {
                    if (!screenOn) {
                        player.pause();
                    }
                    queue.markPlayed(videoId);
                }
            });
            player.setLoading(true);
            // The callback is empty; readiness arrives through the onReady listener added above.
            player.initialize(youtubePlayer -> {
            });
            player.setKeepScreenOn(true);
            // Clearing it makes initialization one-shot, so later connectivity broadcasts don't
            // repeat it.
            pendingPlayerInit = null;
        };
        // When offline, initialization waits for connectivityReceiver to see the network.
        if (ConnectionStatus.isConnected(context)) {
            pendingPlayerInit.run();
        }
        registerReceivers();
    }

    /**
     * Adds whole seconds, with integer division truncating (2500 ms adds 2), then saves and stops
     * timing.
     */
    private void recordPlayTime() {
        if (playStartTime != -1) {
            long ms = System.currentTimeMillis() - playStartTime;
            totalPlayedTime += (ms / 1000);
            saveTotalPlayedTime();
            playStartTime = -1;
        }
    }

    /**
     * Saves the total as a string on an io thread; errors are printed and dropped.
     */
    private void saveTotalPlayedTime() {
        Completable.fromAction(() -> {
            settings.save(android.support.v4.util.Pair.create("TotalPlayedTime", totalPlayedTime + ""));
        }).subscribeOn(Schedulers.io()).subscribe(() -> {
        }, e -> {
            e.printStackTrace();
        });
    }

    private final SettingsDao settings;
    private long totalPlayedTime;

    {
        // Loads the stored total when the singleton is built, so later saves keep adding to it.
        settings = OnlineRepository.getInstance().getSettingsDao();
        totalPlayedTime = settings.getLong("TotalPlayedTime", 0L);
    }

    /**
     * Called once per initPlayer. The one-second debounce collapses a burst of state changes into
     * one media session update for the last ID.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        Context context = AppContext.getInstance().getContext();
        context.registerReceiver(screenReceiver, filter);
        mediaSession = MediaButtonHelper.getInstance(playerListener);
        mediaSession.register(context);
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        idSubject.observeOn(Schedulers.io())
                .debounce(1L, TimeUnit.SECONDS)
                .subscribe(cnt -> {
                    updateMediaSession();
                }, e -> {
                    e.printStackTrace();
                });
    }

    /**
     * Pauses when the network becomes blocked. Otherwise it only runs pending initialization and
     * does not resume playback.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkBlocked(context)) {
                Log.d("Tracker", "No wifi connected , pause youtube play");
                YoutubePlayerManager.this.pause();
            } else {
                if (pendingPlayerInit != null) {
                    pendingPlayerInit.run();
                }
            }
        }
    };

    /**
     * Does nothing with no loaded video, with a blocked network, or when already playing.
     */
    public void resume() {
        if (player == null) {
            return;
        }
        if (TextUtils.isEmpty(player.getVideoId())) {
            return;
        }
        if (isNetworkBlocked(AppContext.getInstance().getContext())) {
            return;
        }
        if (!player.isPlaying()) {
            player.play();
        }
    }

    public void pause() {
        if (player == null) {
            return;
        }
        if (TextUtils.isEmpty(player.getVideoId())) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Same checks as pause, but it records resumeOnUnlock only when it actually paused.
     */
    public void pauseOnScreenOff() {
        if (player == null) {
            return;
        }
        if (TextUtils.isEmpty(player.getVideoId())) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            resumeOnUnlock = true;
        }
    }

    /**
     * The media button helper is unregistered separately in release.
     */
    private void unregisterReceivers() {
        Context context = AppContext.getInstance().getContext();
        context.unregisterReceiver(screenReceiver);
        context.unregisterReceiver(connectivityReceiver);
    }

    /**
     * Returns the shared player view, creating it if needed.
     * To change the player state, use {@link #pause()}, {@link #resume()}
     * or {@link #release()} rather than the view itself.
     *
     * @param context The host Activity or service context
     * @return The player view
     */
    public IFrameYouTubePlayerView getPlayerView(Context context) {
        // initPlayer returns at once when a player exists, so this always returns the same view
        // until release.
        initPlayer(context);
        return player;
    }

    /**
     * Reinstalls the change listener on every call, so it comes back after release sets it to
     * null. The listener needs a non-null player and current track. It skips one load for the
     * sleep timer, otherwise resets the success flag and loads the video.
     */
    public PlaybackQueue getQueue() {
        if (queue == null) {
            queue = PlaybackQueue.getInstance(AppContext.getInstance().getContext());
        }
        queue.setChangeListener(() -> {
            if (sleepTimerStop) {
                sleepTimerStop = false;
                return;
            }
            String videoId = queue.getCurrentTrack().getId();
            Log.e("YoutubePlayerManager", "Current video changed" + videoId);
            playSuccessLogged = false;
            AnalyticsUtils.logEventFull(AppContext.getInstance().getContext(), "PlaySuccessPercent", "Online/Start", true);
            player.loadVideo(videoId, 0f);
        });
        return queue;
    }

    /**
     * getPlayerView runs before setQueue and creates the player if needed. load is forced only
     * when the player isn't currently playing.
     */
    public void play(List<YoutubeSong> songList, int songIndex) {
        Context context = AppContext.getInstance().getContext();
        AppPreferences pref = AppPreferences.getInstance(context);
        if (pref.getPlayerType() == 0) {
            pref.setPlayerType(1);
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("music.acsllc.musicplayer.player_type_change"));
        }
        if (!coverHidden) {
            pendingPlay = () -> {
                if (getQueue().getCurrentTrack() != null) {
                    getQueue().loadWhenReady();
                }
                pendingPlay = null;
            };
        }
        getQueue().setQueue(songList, songIndex, !getPlayerView(context).isPlaying());
    }

    public void playPrevious() {
        getQueue().playPrevious();
    }

    public void playNext() {
        getQueue().playNext();
    }

    public YoutubeSong getCurrentTrack() {
        return getQueue().getCurrentTrack();
    }

    public void cycleLoopMode() {
        getQueue().cycleLoopMode();
    }

    public int getLoopMode() {
        return getQueue().getLoopMode();
    }

    public boolean isCoverHidden() {
        return coverHidden;
    }

    /**
     * Moves the view from any old parent into this container at index 0. While not ready, it shows
     * the current track's thumbnail as a cover.
     */
    public boolean attachPlayer(FrameLayout container) {
        if (player == null) {
            return false;
        }
        player.isPlaying();
        if (player.getParent() != null) {
            ((ViewGroup) player.getParent()).removeView(player);
        }
        FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        matchParent.gravity = Gravity.CENTER;
        container.addView(player, 0);
        if (!coverHidden && getCurrentTrack() != null) {
            Log.d("YoutubePlayerManager", "Show cover image");
            player.setCoverVisibility(View.VISIBLE);
            // load cover pic
            coverRequest = Glide.with(player.getContext()).load(ThumbnailUrls.getThumbnailUrl(getCurrentTrack().getId())).into(player.getCoverImage());
        }
        return true;
    }

    /**
     * Play time is recorded even without a player. The listener is detached so the queue stops
     * loading, and the final ID triggers a last media session update. The view is destroyed and
     * the flags are reset so the next initPlayer starts clean.
     */
    public void release() {
        recordPlayTime();
        if (player == null) {
            return;
        }
        disposables.clear();
        MediaButtonHelper.unregister(AppContext.getInstance().getContext(), playerListener);
        if (queue != null) {
            queue.setChangeListener(null);
            if (queue.getCurrentTrack() != null) {
                idSubject.onNext(queue.getCurrentTrack().getId());

            }
        }
        player.setKeepScreenOn(false);
        player.destroy();
        player = null;
        unregisterReceivers();
        coverHidden = false;
        sleepTimerStop = false;
        resumeOnUnlock = false;
    }
}
