/*
 * Runs music playback as an Android service. It keeps a queue of song ids with a current index and
 * a next index. It opens the current song through PlayerWrapper, which can fall back from
 * Android's MediaPlayer to the IJK player, and it prepares the next song ahead of time so playback
 * can hand over when the current one completes. A player-thread ServiceHandler handles track ends,
 * handovers, audio focus and volume fades, while a database-thread WeakHandler debounces change
 * notices and most other work goes to BackgroundRunner. Clients reach it through ServiceStub, and
 * when idle it stops itself after five minutes.
 */
package music.acsllc.musicplayer;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.crashlytics.android.Crashlytics;
import com.yalantis.ucrop.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.activities.LockScreenActivity;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.helpers.MediaButtonIntentReceiver;
import music.acsllc.musicplayer.helpers.QueueItem;
import music.acsllc.musicplayer.helpers.RepeatMode;
import music.acsllc.musicplayer.helpers.WeakHandler;
import music.acsllc.musicplayer.http.lastfmapi.LastfmApi;
import music.acsllc.musicplayer.http.lastfmapi.models.LastfmUserSession;
import music.acsllc.musicplayer.http.lastfmapi.models.ScrobbleQuery;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.AlbumCache;
import music.acsllc.musicplayer.provider.PlaylistCache;
import music.acsllc.musicplayer.provider.ProviderUris;
import music.acsllc.musicplayer.provider.QueueStore;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.FormatUtils;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.Logger2;
import music.acsllc.musicplayer.utils.MainThreadGuard;
import music.acsllc.musicplayer.utils.MediaFileUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.utils.AppPreferences;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A background {@link Service} used to keep music playing between activities
 * and when the app moves into the background.
 */
@SuppressLint("NewApi")
public class MusicService extends Service implements WeakHandler.MessageListener {
    // Logger
    private static Logger log;

    static String unknownText = "<unknown>";

    /**
     * Service stub
     */
    private final IBinder binder = new ServiceStub(this);

    // All the columns we need for the music
    private static final String[] columns = {"_id", "artist", "album", "title",
            "_data", "album_id", "artist_id", "cover_url", "duration"
    };

    /**
     * setupMediaSession creates this only on Lollipop and later, and leaves it null if the
     * constructor throws IllegalArgumentException. For that reason every use checks for null, and
     * most also check the SDK level.
     */
    private MediaSessionCompat mediaSession;
    // Shuffler
    private static final ShuffleHelper shuffler = new ShuffleHelper();

    // Current shuffle history.
    private static LinkedList<Integer> shuffleHistory = new LinkedList<>();
    /**
     * Holds queue indexes whose file was missing on disk when openCurrentAndMaybeNext tried to
     * open them. In normal shuffle, getNextPosition gives these indexes weight Integer.MAX_VALUE,
     * so they are passed over while any other index scores lower. The list is static and so
     * survives between service instances; openQueue and openFile clear it.
     */
    private static LinkedList<Integer> failedIndexes = new LinkedList<>();

    /**
     * Explicit component for MediaButtonIntentReceiver. The media session's button callback
     * re-sends events to it, and playInternal registers it again with AudioManager each time
     * playback starts.
     */
    private ComponentName mediaButtonReceiver;

    /**
     * Media volume id from queryCardId. saveState stores it as "cardid" next to the queue, and
     * restoreQueue reloads the saved queue only when the stored id matches the current one.
     * Without storage permission it is 0.
     */
    private int cardId;

    /**
     * ServiceHandler on playerThread. Track end (1), next-player handover (2), wake-lock release
     * (3), media-server restart (4), audio focus (5) and volume fades (6 and 7) arrive here by
     * message number.
     */
    private ServiceHandler handler;
    /**
     * Runs on dbThread and passes messages to onBroadcastMessage: 100 prepares the next track, 102
     * sends a change notice, 104 updates the notification mode, 105 updates the media session, 110
     * polls the scheduled pause and 111 retries the restore.
     */
    private WeakHandler<MusicService> delayedHandler;
    /**
     * onCreate starts both threads before building handlers on their loopers. onDestroy quits them
     * after clearing the handlers.
     */
    private HandlerThread playerThread;
    private HandlerThread dbThread;

    /**
     * Persists the queue and shuffle history. saveState writes them, and restoreQueue and
     * restoreModes read them back.
     */
    private QueueStore queueStore;

    /**
     * notifyChange calls updateForSong on both caches with the current track id for each
     * metachanged notice, and swallows any failure.
     */
    private AlbumCache statsUpdater;
    private PlaylistCache widgetUpdater;
    private Handler mainHandler;

    /**
     * Messengers registered through addClient. Access is guarded by lock, and dispatchToClients
     * drops any Messenger whose send throws RemoteException.
     */
    private ArrayList<Messenger> clients;
    /**
     * Indicates whether a client is bound to the service.
     */
    private boolean bound = false;
    /**
     * Indicates whether music is playing.
     */
    private boolean playing = false;

    /**
     * Indicates whether playback has actually started.
     */
    private boolean wasPlaying = false;

    private NotificationManagerCompat notificationManager;

    /**
     * 耳机插入事件
     */
    private BroadcastReceiver headsetReceiver;
    /**
     * 音频输出变得嘈杂（例如耳机拔出）时的接收者
     */
    private BroadcastReceiver noisyReceiver;
    /**
     * RefreshObserver that posts to the player handler and watches both the internal and the
     * external audio tables. onDestroy unregisters it.
     */
    private ContentObserver mediaObserver;

    /**
     * In-process counterpart of the shutdown alarm. scheduleShutdown replaces it and
     * cancelShutdown disposes it, so at most one timer is live at a time.
     */
    private Disposable shutdownTimer;
    /**
     * Becomes true right after onCreate's own ensureForeground call, and each onStartCommand
     * clears it at its end. As a result the first start command skips the placeholder foreground
     * notification, and later commands post it again.
     */
    private boolean initialized;
    NotificationTarget imageTarget;
    /**
     * Built on a BackgroundRunner task in onCreate together with the player, so it can still be
     * null early on. playNext and onDestroy check it before use.
     */
    Equalizer equalizer;

    // 0: none, 1: foreground, 2: background
    private int notifyMode = 2;
    /**
     * Wall-clock time at which the current media notification was first built. A value of 0 means
     * no notification is shown or the user dismissed it. updateNotifyMode and the screen-off
     * receiver both treat 0 as a reason not to keep the notification.
     */
    long notificationTime = 0;
    // 因为挂载，SD卡的弹出而受影响的
    private boolean mediaMounted = true;
    /**
     * Whether playback was paused because audio focus was lost
     */
    private boolean pausedByFocus = false;

    // Whether or not the player was stopped manually
    private boolean stopped = false;

    // The current zero-offset index in the play queue
    private int position = -1;

    // The position to play after the current one
    private int nextPosition = -1;

    // Counter for getting stuck media state
    private int retries = 0;
    // Which mediamount point have we used?
    private int mountCount = 0;
    // 0: none, 1: normal, 2: auto
    private int shuffleMode = 0;
    // 0: none, 1: current, 2: all
    private int repeatMode = 0;

    // The current service start id
    private int lastStartId = -1;

    // The song currently loaded from the media database
    private Song currentSong;

    /**
     * 用于处理媒体焦点的 {@link AudioManager}
     */
    private AudioManager audioManager;

    /**
     * Created on a BackgroundRunner task in onCreate and null until that task runs. notifyChange,
     * getAudioSessionId and getCurrentSong check it for null before use.
     */
    private PlayerWrapper player;
    /**
     * The path last handed to player.open by openFile. stop clears it.
     */
    private String currentPath;
    /**
     * Partial wake lock. onCompletion holds it for up to 30 s when a track really ends, message 3
     * releases it, and onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock;
    private AlarmManager alarmManager;
    /**
     * A service PendingIntent carrying the shutdown action. When the alarm fires, onStartCommand
     * receives it and runs stopPlayback.
     */
    private PendingIntent shutdownIntent;
    /**
     * Set by scheduleShutdown. cancelShutdown touches the alarm and the timer only while this is
     * true, and the shutdown action in onStartCommand clears it.
     */
    private boolean shutdownScheduled;
    /**
     * The "Service" preferences file wrapped by SimpleCache. Keys are curpos, seekpos, repeatmode,
     * shufflemode, cardid and played_time.
     */
    private SharedPreferences prefs;
    /**
     * Start of the current playing interval, in seconds.
     */
    private long playStartTime;
    /**
     * Wall-clock milliseconds at which playback last stopped. isRecentlyActive treats the
     * following five minutes as still active.
     */
    private long idleSince;
    /**
     * Total whole seconds of playback, accumulated by updatePlayedTime and persisted as
     * played_time.
     */
    private long playedTime;
    /**
     * 定时暂停的时间
     */
    private long scheduledSeekTime = -1;
    /**
     * Track id for a pause at the end of that song, or -1 when the pause is due at the fixed
     * wall-clock time in scheduledSeekTime.
     */
    private long scheduledSeekSongId = -1;
    /**
     * Set when a restore found no song in the database and queued retry message 111. While it is
     * true no further retry is queued; the media-mounted receiver clears it.
     */
    private boolean mediaWaitPending;

    /**
     * The playback queue. position and nextPosition index into it, and in normal shuffle
     * shuffleHistory also holds indexes into it. Any removal or move must therefore shift those
     * values along with the entries.
     */
    private final ArrayList<QueueItem> queue = new ArrayList<QueueItem>(100);

    /**
     * Monitor for the clients list only. It is separate from the service's own monitor, so
     * dispatching to clients never waits on queue work.
     */
    private byte[] lock = new byte[0];

    /**
     * Ids of all music on external storage, loaded by loadSongIds for auto shuffle.
     * fillShuffleQueue picks random indexes into this array.
     */
    private long[] allSongIds = null;

    /**
     * The audio session the equalizer was last moved to. It is -1 until playNext first runs.
     */
    private int lastAudioSession = -1;

    /**
     * 给 AudioFocus 设置监听方法
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Forwards the focus change as message 5 with the change code in arg1, so ServiceHandler
        // handles focus on the player thread rather than on the caller's thread.
        @Override
        public void onAudioFocusChange(final int focusChange) {
            handler.obtainMessage(5, focusChange, 0)
                    .sendToTarget();
        }
    };

    /**
     * 媒体卸载接收者
     */
    private BroadcastReceiver mediaReceiver = null;

    /**
     * 当屏幕关闭时调用的接收者
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        // When the screen turns off while playing, opens LockScreenActivity as a new task. When it
        // turns off while not playing and either idle for over five minutes or without a
        // notification, it sends message 8192 to every client. When a secure keyguard is unlocked,
        // it broadcasts the app's user_present action.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (isPlaying()) {
                        final Intent lockIntent = new Intent(MusicService.this,
                                LockScreenActivity.class);
                        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MusicService.this.startActivity(lockIntent);
                    } else if (!isRecentlyActive() || notificationTime == 0) {
                        // Message 8192 is the same notice that stop(true) sends to clients when
                        // playback stops.
                        Message message = Message.obtain(null, 8192);
                        dispatchToClients(message);
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    Log.e("MusicPlaybackService", "User Present");
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    boolean locked = km.isKeyguardSecure();
                    if (locked) {
                        context.sendBroadcast(new Intent("music.acsllc.musicplayer.user_present"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Holds disposables for background tasks and timers started by the service. onDestroy clears
     * it first, which disposes all of them.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Receives the action broadcasts registered in registerCommandReceiver. handleCommand runs on
     * a BackgroundRunner task, so the receiver returns immediately.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            subscriptions.add(BackgroundRunner.submit(() -> handleCommand(intent)));
        }
    };

    /**
     * Direction used when openCurrentAndMaybeNext skips unplayable files. previous sets it to
     * false, next sets it to true, and openCurrentAndMaybeNext resets it to true after each open
     * attempt.
     */
    private boolean forward = true;
    private Runnable cancelNotificationTask = () -> notificationManager.cancel(1000);

    /**
     * Binding cancels any pending idle shutdown, so a bound client keeps the service alive.
     */
    @Override
    public IBinder onBind(Intent intent) {
        cancelShutdown();
        bound = true;
        return binder;
    }

    /**
     * Queues a full save first. It then keeps the service alive while playing or while paused by
     * focus loss. If a queue or a pending track-end message remains, it arms the five-minute
     * shutdown; otherwise it stops the service at once. Returning true makes the system call
     * onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        BackgroundRunner.submit(() -> saveState(true));
        if (playing || pausedByFocus) {
            return true;
        }
        if (queue.size() > 0 || handler.hasMessages(1)) {
            scheduleShutdown();
            return true;
        }
        stopServiceNow();
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        cancelShutdown();
        bound = true;
    }

    /**
     * Order matters here: the handler threads and handlers come first, because ensureForeground,
     * RefreshObserver and the player use them. The player, the equalizer and the receiver
     * registrations are each built on a BackgroundRunner task, so they may not exist yet when
     * onCreate returns.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.log("Music service onCreate");

        mainHandler = new Handler(Looper.getMainLooper());
        // Initialize the handler threads
        playerThread = new HandlerThread(
                "MusicPlayerHandler",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // getLooper returns null on a thread that was never started, so each thread is started
        // before its handler is built.
        playerThread.start();
        dbThread = new HandlerThread(
                "MusicPlayerDbPlayHandler",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        dbThread.start();
        // Initialize the service state variables
        handler = new ServiceHandler(this, playerThread.getLooper());
        delayedHandler = new WeakHandler<>(this, dbThread.getLooper());

        // Called while initialized is still false, so on API 26 and later this call does post the
        // placeholder foreground notification.
        ensureForeground();

        initialized = true;

        log = Logger.getInstance(this);
        log.log("Music service on create");
        notificationManager = NotificationManagerCompat.from(this);
        queueStore = QueueStore.getInstance();
        statsUpdater = AlbumCache.getInstance();
        widgetUpdater = PlaylistCache.getInstance();
        clients = new ArrayList<>(4);

        // Media session
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupMediaSession();
        }

        SharedPreferences prefs = getSharedPreferences("Service", 0);
        this.prefs = new com.obrobex.simplecache.SimpleCache(prefs);
        playedTime = this.prefs.getLong("played_time", 0);
        // -1 means no play interval is open. updatePlayedTime opens one when playback starts.
        playStartTime = -1;

        // Until this task runs, player and equalizer stay null. playInternal and similar methods
        // dereference player and depend on it having been built.
        subscriptions.add(BackgroundRunner.submit(() -> {
            player = new PlayerWrapper(this);
            player.setHandler(handler);
            equalizer = new Equalizer(MusicService.this);
        }));
        //Initialize all receivers
        subscriptions.add(BackgroundRunner.submit(() -> {
            // registerMediaButton also assigns audioManager, which playInternal, stopPlayback and
            // onDestroy use afterwards.
            registerMediaButton();
            registerMediaReceiver();
            registerCommandReceiver();
            registerScreenReceiver();
            registerHeadsetReceiver();
            registerNoisyReceiver();
            registerMediaObserver();
        }));
        // Initialize the wake lock
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is not reference counted, so a single release undoes any number of acquires.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                this.getClass().getName());
        wakeLock.setReferenceCounted(false);

        // Arms the five-minute idle shutdown from the start. Binding or starting playback cancels
        // it.
        setupShutdownAlarm();

        // Restores the saved queue in the background only when storage permission is granted.
        restoreIfEnabled();
    }

    /**
     * Pauses on a headset-plug broadcast whose state extra is 0, which means unplugged, but only
     * when the headphone-pause preference is on and music is playing. Broadcasts without a state
     * extra are ignored. A second registration is skipped while a receiver already exists.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0) {
                            if (AppPreferences.getInstance(context).isHeadphonePause()) {
                                if (isPlaying()) {
                                    BackgroundRunner.submit(() -> pausePlaybackNow());
                                }
                            }
                        }
                    }
                }
            };
            registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        }
    }

    /**
     * Nulling the field after unregistering allows registerHeadsetReceiver to register a fresh
     * receiver later.
     */
    private void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Applies the same preference-and-playing check as the headset receiver, but for the
     * becoming-noisy broadcast. The platform sends that broadcast when audio output is about to
     * move to the speaker.
     */
    private void registerNoisyReceiver() {
        if (noisyReceiver == null) {
            noisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        if (AppPreferences.getInstance(context).isHeadphonePause()) {
                            if (isPlaying()) {
                                BackgroundRunner.submit(() -> pausePlaybackNow());
                            }
                        }
                    }
                }
            };
            registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        }
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
    }

    /**
     * handleCommand also recognizes each of these actions. The generic musicservicecommand action
     * carries the real command in its "command" extra instead.
     */
    private void registerCommandReceiver() {
        final IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("music.acsllc.musicplayer.musicservicecommand");
        commandFilter.addAction("music.acsllc.musicplayer.togglepause");
        commandFilter.addAction("music.acsllc.musicplayer.pause");
        commandFilter.addAction("music.acsllc.musicplayer.stop");
        commandFilter.addAction("music.acsllc.musicplayer.next");
        commandFilter.addAction("music.acsllc.musicplayer.previous");
        commandFilter.addAction("music.acsllc.musicplayer.previous.force");
        commandFilter.addAction("music.acsllc.musicplayer.repeat");
        commandFilter.addAction("music.acsllc.musicplayer.shuffle");
        registerReceiver(commandReceiver, commandFilter);
    }

    /**
     * Uses the older AudioManager registration alongside the media session. It also initializes
     * audioManager for later focus requests.
     */
    private void registerMediaButton() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Construct the explicit component name of your MediaButtonReceiver
        mediaButtonReceiver = new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
    }

    /**
     * Screen-off and user-present broadcasts both go to screenReceiver, which tells them apart by
     * action.
     */
    private void registerScreenReceiver() {
        final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenFilter);
    }

    /**
     * 设置定时器，如果检测到无音乐播放。关闭后台服务
     */
    private void setupShutdownAlarm() {
        final Intent shutdownIntent = new Intent(this, MusicService.class);
        shutdownIntent.setAction("music.acsllc.musicplayer.shutdown");
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With the same intent, request code 0 and flags 0, every call returns the same
        // PendingIntent. That lets alarmManager.set replace the existing alarm and
        // alarmManager.cancel find it.
        this.shutdownIntent = PendingIntent.getService(this, 0, shutdownIntent, 0);
        scheduleShutdown();
    }

    /**
     * RefreshObserver posts to the player handler and debounces bursts of media-store changes into
     * a single refreshAll.
     */
    private void registerMediaObserver() {
        mediaObserver = new RefreshObserver(handler);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true, mediaObserver);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    private void updateCardId() {
        cardId = queryCardId();
    }

    /**
     * Each transport callback hands its action to a BackgroundRunner task. Pause and stop also
     * clear pausedByFocus, so a later focus gain does not restart playback. Button events are
     * copied and re-sent as an explicit broadcast to MediaButtonIntentReceiver, so the same
     * handling serves both registration paths.
     */
    private void setupMediaSession() {
        try {
            mediaSession = new MediaSessionCompat(this, "Music Player");
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    BackgroundRunner.submit(() -> {
                        pausePlaybackNow();
                        pausedByFocus = false;
                    });
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    Intent intent = new Intent(mediaButtonEvent);
                    // Explicitly assign the component
                    intent.setComponent(mediaButtonReceiver);
                    sendBroadcast(intent);
                    return true;
                }

                @Override
                public void onPlay() {
                    BackgroundRunner.submit(() -> play());
                }

                @Override
                public void onSeekTo(long pos) {
                    BackgroundRunner.submit(() -> seekTo(pos));
                }

                @Override
                public void onSkipToNext() {
                    // next(true) forces a move even in repeat-one mode and past the end of the
                    // queue.
                    BackgroundRunner.submit(() -> next(true));
                }

                @Override
                public void onSkipToPrevious() {
                    BackgroundRunner.submit(() -> previous(false));
                }

                @Override
                public void onStop() {
                    // Stop means pause, rewind to 0 and then stopPlayback. stopPlayback ends the
                    // session and may stop the service if no client is bound.
                    BackgroundRunner.submit(() -> {
                        pausePlaybackNow();
                        pausedByFocus = false;
                        seekTo(0);
                        stopPlayback();
                    });
                }
            });
            // Handles media buttons and transport controls
            mediaSession.setFlags(3);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Remembers startId for stopSelf. A shutdown action only stops playback and returns. Any other
     * intent may post the placeholder foreground notification, is passed to handleCommand when
     * storage permission is granted, and re-arms the idle shutdown. START_NOT_STICKY means the
     * system does not recreate a killed service without a new intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        if (intent == null) {
            ensureForeground();
        } else {
            final String action = intent.getAction();
            final String from = intent.getStringExtra("Sender");
            if (action == null) {
                ensureForeground();
            } else {
                // Delivered by the shutdown alarm. stopPlayback acts only when nothing is playing,
                // nothing was paused by focus loss, and no track-end message is pending.
                if ("music.acsllc.musicplayer.shutdown".equals(action)) {
                    shutdownScheduled = false;
                    subscriptions.add(BackgroundRunner.submit(() -> stopPlayback()));
                    return Service.START_NOT_STICKY;
                }
                // Refresh, UI-recreated, media-button and Bind intents, plus any intent with a
                // Sender other than Notification, call ensureForeground. A notification button tap
                // falls through without calling it.
                if ("music.acsllc.musicplayer.refresh".equals(action)) {
                    ensureForeground();
                } else if ("music.acsllc.musicplayer.ui_recreated".equals(action)) {
                    ensureForeground();
                } else if (intent.getBooleanExtra("frommediabutton", false)) {
                    ensureForeground();
                } else if ("Bind".equals(action)) {
                    ensureForeground();
                } else if (!TextUtils.isEmpty(from) && !"Notification".equals(from)) {
                    ensureForeground();
                }
            }

            // Try to handle the intent
            if (PermissionUtils.hasStoragePermissions(this)) {
                subscriptions.add(BackgroundRunner.submit(() -> handleCommand(intent)));
            }
        }
        initialized = false;
        // Every start command re-arms the five-minute idle timer. A successful play cancels it
        // again.
        subscriptions.add(BackgroundRunner.submit(() -> scheduleShutdown()));
        if (intent != null && intent.getBooleanExtra("frommediabutton", false)) {
            MediaButtonIntentReceiver.handleIntent(intent);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * ServiceHandler calls this when a track ends or hands over. Nothing is sent without a stored
     * Last.fm session.
     */
    void scrobble() {
        LastfmUserSession session = LastfmUserSession.getSession(this);
        if (session != null) {
            Log.d("Scrobble", "to LastFM");
            // The timestamp, in seconds, is now minus the full track duration. Example: a 180000
            // ms track is stamped 180 s before now. The song's own duration is used: at a
            // handover the player already holds the next track.
            LastfmApi.get(this)
                    .scrobble(new ScrobbleQuery(
                            getCurrentArtist(),
                            getCurrentTitle(),
                            (System.currentTimeMillis() - currentSong.durationMs) / 1000));
        }
    }

    /**
     * Teardown order: dispose tasks, drop foreground, close the equalizer session and stop the
     * player, save played time, cancel the alarm, clear all three handlers and quit both threads.
     * Then release focus and the session, unregister the observer and receivers, and drop clients.
     * The body is wrapped in a catch so that one failure does not skip the wake-lock release and
     * the super call.
     */
    @Override
    public void onDestroy() {
        log.log("Destroying service");
        try {
            subscriptions.clear();
            stopForeground(true);
            if (imageTarget != null) {
                Glide.clear(imageTarget);
            }

            if (player != null) {
                if (equalizer != null) {
                    // The audio session id has to be read before player.stop releases the
                    // underlying player.
                    equalizer.closeSession(getAudioSessionId());
                }
                player.stop();
            }

            // The flags close any open play interval and write played_time to preferences.
            updatePlayedTime(playing, false, true);

            alarmManager.cancel(shutdownIntent);
            // Remove any callbacks from the handlers
            handler.removeCallbacksAndMessages(null);
            delayedHandler.removeCallbacksAndMessages(null);
            mainHandler.removeCallbacksAndMessages(null);

            // quitSafely lets messages that are already due run before the looper ends. Older
            // releases only have quit, which drops them.
            if (MusicUtils.isAtLeastJellyBeanMr2()) {
                playerThread.quitSafely();
                dbThread.quitSafely();
            } else {
                playerThread.quit();
                dbThread.quit();
            }

            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.release();
            }

            if (mediaObserver != null) {
                getContentResolver().unregisterContentObserver(mediaObserver);
            }

            closeCursor();

            // unregisterReceiver throws for a receiver that was never registered. That happens if
            // onCreate's registration task had not run, so the failure is caught here instead of
            // aborting teardown.
            try {
                unregisterReceiver(commandReceiver);
                unregisterReceiver(screenReceiver);
                unregisterHeadsetReceiver();
                unregisterNoisyReceiver();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (mediaReceiver != null) {
                unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }
            // Remove any stored bindings to the service
            synchronized (lock) {
                clients.clear();
            }
            if (equalizer != null) {
                equalizer.release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Logger2.log(e);
        }

        wakeLock.release();
        super.onDestroy();
    }

    /**
     * Does nothing while playing, while paused by focus loss, or while a track-end message is
     * pending. Otherwise it removes the notification, gives up focus and deactivates the session.
     * If no client is bound, it saves the full state on the single scheduler and then stops the
     * service on the main thread; the service stops even when saving fails.
     */
    private void stopPlayback() {
        if (!isPlaying() && !pausedByFocus && !handler.hasMessages(1)) {
            log.log("Nothing is playing anymore, releasing notification");
            clearNotification();
            audioManager.abandonAudioFocus(focusListener);
            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setActive(false);
            }
            if (!bound) {
                // Save the state in background, then stop the service on the main thread.
                Disposable disposable = Completable.fromAction(() -> {
                    saveState(true);
                }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> stopServiceNow(), error -> {
                    error.printStackTrace();
                    stopServiceNow();
                });
                subscriptions.add(disposable);
            }
        }
    }

    /**
     * On API 26 and later, a minimal foreground notification is posted just before stopping, and
     * clearNotification then removes it. stopSelf(lastStartId) stops the service only if no newer
     * start command has arrived since.
     */
    private void stopServiceNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(MusicService.this, "music_player_music");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("Sender", "Notification");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle((CharSequence) getString(R.string.app_name))
                    .setContentText("")
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(0);
            startForeground(10010, builder.build());
        }
        clearNotification();
        stopSelf(lastStartId);
    }

    /**
     * 处理传入的意图
     *
     * @param intent The {@link Intent} to use.
     */
    private void handleCommand(Intent intent) {
        // A command can arrive either as the generic action with a "command" extra or as a
        // specific action, and both forms lead to the same branch. The Sender extra only chooses
        // which analytics event is logged.
        final String action = intent.getAction();
        final String command = "music.acsllc.musicplayer.musicservicecommand".equals(action) ? intent
                .getStringExtra("command") : null;
        final String from = intent.getStringExtra("Sender");
        log.log("handleCommandIntent: action = " + action + ", "
                + "command = " + command
                + ", sender =" + from);
        Logger2.log("handleCommandIntent: action = " + action + ", "
                + "command = " + command
                + ", sender =" + from);
        if ("next".equals(command) || "music.acsllc.musicplayer.next".equals(action)) {
            if ("Notification".equals(from)) {
                AnalyticsUtils.logEvent(MusicService.this, "通知栏播放器", "下一曲");
            } else if ("SmallWidget".equals(from)) {
                AnalyticsUtils.logEvent(MusicService.this, "小插件播放器", "下一曲");
            } else if ("StandardWidget".equals(from)) {
                AnalyticsUtils.logEvent(MusicService.this, "标准小插件播放器", "下一曲");
            }
            next(true);
        } else if ("previous".equals(command)
                || "music.acsllc.musicplayer.previous".equals(action)
                || "music.acsllc.musicplayer.previous.force".equals(action)) {
            if ("Notification".equals(from)) {
                AnalyticsUtils.logEvent(MusicService.this, "通知栏播放器", "上一曲");
            } else if ("SmallWidget".equals(from)) {
                AnalyticsUtils.logEvent(MusicService.this, "小插件播放器", "上一曲");
            } else if ("StandardWidget".equals(from)) {
                AnalyticsUtils.logEvent(MusicService.this, "标准小插件播放器", "上一曲");
            }

            previous("music.acsllc.musicplayer.previous.force".equals(action));
        } else if ("togglepause".equals(command)
                || "music.acsllc.musicplayer.togglepause".equals(action)) {
            // Toggling reads isPlaying at call time. Pausing from here clears pausedByFocus, so a
            // later focus gain does not undo the user's pause.
            if (isPlaying()) {
                if ("Notification".equals(from)) {
                    AnalyticsUtils.logEvent(MusicService.this, "通知栏播放器", "暂停");
                } else if ("SmallWidget".equals(from)) {
                    AnalyticsUtils.logEvent(MusicService.this, "小插件播放器", "暂停");
                } else if ("StandardWidget".equals(from)) {
                    AnalyticsUtils.logEvent(MusicService.this, "标准小插件播放器", "暂停");
                }
                pausePlaybackNow();
                pausedByFocus = false;
            } else {
                if ("Notification".equals(from)) {
                    AnalyticsUtils.logEvent(MusicService.this, "通知栏播放器", "播放");
                } else if ("SmallWidget".equals(from)) {
                    AnalyticsUtils.logEvent(MusicService.this, "小插件播放器", "播放");
                } else if ("StandardWidget".equals(from)) {
                    AnalyticsUtils.logEvent(MusicService.this, "标准小插件播放器", "播放");
                }
                play();
            }
        } else if ("pause".equals(command)
                || "music.acsllc.musicplayer.pause".equals(action)) {
            pausePlaybackNow();
            pausedByFocus = false;
        } else if ("play".equals(command)) {
            play();
        } else if ("stop".equals(command)
                || "music.acsllc.musicplayer.stop".equals(action)) {
            pausePlaybackNow();
            pausedByFocus = false;
            seekTo(0);
            stopPlayback();
        } else if ("music.acsllc.musicplayer.repeat".equals(action)) {
            toggleRepeat();
        } else if ("music.acsllc.musicplayer.shuffle".equals(action)) {
            toggleShuffle();
        } else if ("music.acsllc.musicplayer.delete_notification".equals(action)) {
            // Swiping the notification away only resets notificationTime. Playback continues, and
            // updateNotifyMode can drop foreground once playback stops.
            notificationTime = 0;
        } else if ("music.acsllc.musicplayer.close_notification".equals(action)) {
            if ("Notification".equals(from)) {
                AnalyticsUtils.logEvent(MusicService.this, "通知栏播放器", "关闭");
            }
            // Closing from the notification pauses first. stopPlayback then sees nothing playing,
            // removes the notification, and stops the service if no client is bound.
            notificationTime = 0;
            pausePlaybackNow();
            stopPlayback();
        } else if ("music.acsllc.musicplayer.refresh".equals(action)) {
            refreshAll();
        } else if ("music.acsllc.musicplayer.ui_recreated".equals(action)) {
            // A recreated UI is sent the queue-reloaded and metadata notices again, so it can
            // redraw from current state.
            postNotifyChange("music.acsllc.musicplayer.queuereloaded");
            postNotifyChange("music.acsllc.musicplayer.metachanged");
        }
    }

    /**
     * On API 26 and later, posts an app-name notification as foreground under id 10010, the same
     * id the media notification uses. scheduleNotifyUpdate then replaces it about 200 ms later
     * with the real player notification or removes it.
     */
    private void ensureForeground() {
        if (initialized) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(MusicService.this, "music_player_music");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("Sender", "Notification");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle((CharSequence) getString(R.string.app_name))
                    .setContentText("")
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(0);
            startForeground(10010, builder.build());
            Log.e("MusicPlaybackService", "startForeground:Legacy notification");
            scheduleNotifyUpdate();
        }
    }

    /**
     * Runs on the database thread, where buildNotification's blocking cover load does not hold up
     * the binder caller. It is skipped while no song is loaded.
     */
    private void postForeground() {
        delayedHandler.post(() -> {
            if (getCurrentSong() != null) {
                startForeground(10010, buildNotification(10010));
            }
        });
    }

    /**
     * Coalesces requests. While a message 104 is pending, no new one is queued, so a burst of
     * calls within 200 ms leads to a single updateNotifyMode.
     */
    private void scheduleNotifyUpdate() {
        if (!delayedHandler.hasMessages(104)) {
            Message msg = Message.obtain(delayedHandler, 104);
            delayedHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Chooses mode 1 (foreground) while playing, or when playback stopped within the last five
     * minutes and a notification is still shown; otherwise mode 0. Example: paused three minutes
     * ago with notificationTime set, the mode stays 1. Leaving mode 1 drops foreground, and mode 0
     * also cancels the notification and resets notificationTime.
     */
    private void updateNotifyMode() {
        MainThreadGuard.assertNotOnMainThread();
        int mode;
        if (isPlaying() || isRecentlyActive() && notificationTime != 0) {
            mode = 1;
        } else {
            mode = 0;
        }
        Log.e("MusicPlaybackService", "Notify mode:" + mode + " old:" + notifyMode);
        // Drops the foreground state only on the transition away from mode 1, before the
        // notification is reposted or cancelled below.
        if (notifyMode != mode && notifyMode == 1) {
            if (MusicUtils.isAtLeastLollipop()) {
                stopForeground(mode != 1);
            } else {
                stopForeground(mode == 0 || mode == 2);
            }
        }
        if (mode == 0) {
            notificationManager.cancel(10010);
            notificationTime = 0;
            stopForeground(true);
        }
        try {
            if (mode != 0) {
                // buildNotification can wait up to 30 s for the cover, which is one reason this
                // method asserts it is off the main thread.
                Notification notification = buildNotification(10010);
                if (mode == 1) {
                    startForeground(10010, notification);
                } else if (mode == 2) {
                    notificationManager.notify(10010, notification);
                }
            }
            notifyMode = mode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopForeground(true) removes the foreground notification. Setting notifyMode to 0 means the
     * next updateNotifyMode treats the service as not foreground and will not call stopForeground
     * again.
     */
    private void clearNotification() {
        stopForeground(true);
        notificationManager.cancel(hashCode());
        notificationTime = 0;
        notifyMode = 0;
    }

    /**
     * 获取 sd card id
     */
    private int queryCardId() {
        // Returns 0 without storage permission, so a queue saved under a real id is not reloaded
        // in that state.
        if (!PermissionUtils.hasStoragePermissions(this)) {
            return 0;
        }
        return queryFsId();
    }

    /**
     * Reads the first column of the first row from the media provider's external fs_id URI. An
     * empty result, a null cursor or any exception gives 0.
     */
    private int queryFsId() {
        int id = 0;
        ContentResolver resolver = getContentResolver();
        try {
            Cursor cursor = resolver.query(
                    Uri.parse("content://media/external/fs_id"), null, null,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Called from the eject broadcast. It stops the current track and tells clients to reload the
     * queue and metadata; the path argument itself is not read.
     */
    public void onPathChanged(final String path) {
        stop(true);
        postNotifyChange("music.acsllc.musicplayer.queuechanged");
        postNotifyChange("music.acsllc.musicplayer.metachanged");
    }

    /**
     * 注册媒体卸载/挂载接收者
     */
    public void registerMediaReceiver() {
        // On eject, queues saveState(true) and marks media unmounted, after which saveState
        // returns at once until the next mount. On mount, it refreshes the card id, clears the
        // restore-wait flag, restores the saved state and marks media mounted. The "file" data
        // scheme is required for these storage broadcasts to match the filter.
        if (mediaReceiver == null) {
            mediaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        BackgroundRunner.submit(() -> saveState(true));
                        mediaMounted = false;
                        onPathChanged(intent.getData().getPath());
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        // Clients can read this counter through getMountCount to notice that
                        // storage was remounted.
                        mountCount++;
                        cardId = queryCardId();
                        mediaWaitPending = false;
                        restoreIfEnabled();
                        mediaMounted = true;
                    }
                }
            };
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addDataScheme("file");
            registerReceiver(mediaReceiver, filter);
        }
    }

    /**
     * Schedule a shutdown in five minutes
     */
    private void scheduleShutdown() {
        // Sets two five-minute triggers: a wake-up alarm that delivers the shutdown intent to
        // onStartCommand, and an Rx timer inside this process. Calling it again pushes both
        // forward, because the alarm for the same PendingIntent is replaced and the old timer is
        // disposed. When the timer fires, it runs stopPlayback on a background task and then
        // cancels the alarm through cancelShutdown.
        log.log("Scheduling shutdown in 300000 ms");
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 300000L, shutdownIntent);
        if (shutdownTimer != null && !shutdownTimer.isDisposed()) {
            shutdownTimer.dispose();
        }
        shutdownTimer = Completable.timer(300000L, TimeUnit.MILLISECONDS, Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    subscriptions.add(BackgroundRunner.submit(() -> {
                        log.log("Close service due to idle about 5 minutes");
                        stopPlayback();
                    }));
                    cancelShutdown();
                }, error -> error.printStackTrace());
        shutdownScheduled = true;
    }

    /**
     * Guarded by shutdownScheduled, so repeated calls do nothing. The null check covers calls made
     * before setupShutdownAlarm has created the alarm manager.
     */
    private void cancelShutdown() {
        log.log("Cancelling delayed shutdown, scheduled = "
                + shutdownScheduled);
        if (shutdownScheduled) {
            if (alarmManager != null) {
                alarmManager.cancel(shutdownIntent);
            }
            if (shutdownTimer != null) {
                shutdownTimer.dispose();
                shutdownTimer = null;
            }
            shutdownScheduled = false;
        }
    }

    /**
     * stop the player, reset and notify change.
     *
     * @param notify true if need notify the ui.
     */
    private synchronized void stop(final boolean notify) {
        // Resets a prepared player so it can take a new data source, and forgets the current path;
        // the current song and the queue are kept. With notify, it marks playback stopped, which
        // arms the idle shutdown and records idleSince, and sends message 8192 to every client.
        TimingLogger logger = new TimingLogger("TEST", "stop " + notify);
        if (player.isPrepared()) {
            player.reset();
        }
        logger.addSplit("player stop");
        currentPath = null;
        closeCursor();
        logger.addSplit("closeCursor");
        if (notify) {
            setPlaying(false, false);
            Message message = Message.obtain(null, 8192);
            dispatchToClients(message);
        }
        logger.addSplit("end");
        logger.dumpToLog();
    }

    /**
     * 从播放列表中移除一系列曲目
     *
     * @param first The first track to be removed
     * @param last  The last track to be removed
     * @return The number of tracks deleted
     */
    private int removeFromQueue(final int first, final int last) {
        // Clamps the range to the queue, removes the entries, shifts position and later
        // shuffleHistory entries down by the number removed, and drops history entries inside the
        // range. Example: queue of 6, position 4, removing 1..2 gives num 2, position 2, and a
        // history entry of 5 becomes 3. If the current song was removed, the player reopens at the
        // new position and resumes if it was playing.
        synchronized (this) {
            if (last < first) {
                return 0;
            }
            boolean gotonext = false;
            int f = first;
            int l = last;
            if (first < 0) {
                f = 0;
            } else if (last >= queue.size()) {
                l = queue.size() - 1;
            }

            if (f <= position && position <= l) {
                gotonext = true;
                position = f;
            } else if (position > l) {
                position -= (l - f + 1);
            }

            int num = l - f + 1;

            // Removing every entry clears the queue and the history and resets both indexes to -1,
            // with no per-item shifting.
            if (f == 0 && l == queue.size() - 1) {
                position = -1;
                nextPosition = -1;
                queue.clear();
                shuffleHistory.clear();
            } else {
                // Remove list
                for (int i = 0; i < num; i++)
                    queue.remove(f);
                ListIterator<Integer> positionIterator = shuffleHistory.listIterator();
                while (positionIterator.hasNext()) {
                    int pos = positionIterator.next();
                    if (pos >= f && pos <= l) {
                        positionIterator.remove();
                    } else if (pos > l) {
                        positionIterator.set(pos - num);
                    }
                }

            }
            if (gotonext) {
                if (queue.size() == 0) {
                    // all of the playlist has been removed so stop playback
                    stop(true);
                    position = -1;
                    closeCursor();
                } else {
                    // In shuffle mode, getNextPosition(true) picks a fresh index rather than
                    // keeping the song that slid into the removed slot.
                    if (shuffleMode != 0) {
                        position = getNextPosition(true);
                    } else if (position >= queue.size()) {
                        // the end of the playlist has been reached
                        position = 0;
                    }
                    final boolean wasPlaying = isPlaying();
                    stop(false);
                    openCurrentTrack();
                    if (wasPlaying) {
                        play();
                    }
                }
                postNotifyChange("music.acsllc.musicplayer.metachanged");
            }
            return num;
        }
    }

    /**
     * 添加一个list的媒体到播放队列
     *
     * @param queue    The list of media to append.
     * @param position Where to insert; negative replaces the queue, Integer.MAX_VALUE appends.
     */
    private void addToQueue(final long[] queue, final int position,
                            final long sourceId, MusicUtils.MediaGroup sourceType) {
        // A negative position replaces the queue, Integer.MAX_VALUE appends, and any other value
        // inserts at that index, capped at the queue size. An item for which indexOf finds an
        // equal entry is moved rather than duplicated, and actualPosition and position shift when
        // the old entry lay before them. When appending, a match before the current song is moved
        // to the tail; a match at or after it is kept and the new item is dropped.
        boolean insertAtTail = (position == Integer.MAX_VALUE);
        int actualPosition = position < 0 ? 0 : position;
        if (position < 0) {
            this.queue.clear();
            actualPosition = 0;
        }
        this.queue.ensureCapacity(this.queue.size() + queue.length);
        if (actualPosition > this.queue.size()) {
            actualPosition = this.queue.size();
        }

        ArrayList<QueueItem> toAdd = new ArrayList<>(queue.length);
        for (int i = 0, len = queue.length; i < len; i++) {
            QueueItem item = new QueueItem(queue[i], sourceId, sourceType, i);
            int p = this.queue.indexOf(item);
            if (p >= 0) {
                if (!insertAtTail) {
                    this.queue.remove(p);
                    if (p < actualPosition) {
                        actualPosition--;
                        if (p < this.position) {
                            this.position--;
                        }
                    }
                    toAdd.add(item);
                } else if (p < this.position) {
                    //Add to tail, only remove it if it's in history.
                    this.position--;
                    this.queue.remove(p);
                    actualPosition--;
                    toAdd.add(item);
                }
            } else {
                toAdd.add(item);
            }
        }
        this.queue.addAll(actualPosition, toAdd);
        // An empty queue after insertion only results from replacing with an empty list. In that
        // case clients get a metachanged notice so they show no song.
        if (this.queue.size() == 0) {
            closeCursor();
            postNotifyChange("music.acsllc.musicplayer.metachanged");
        }
    }

    /**
     * Refresh current song
     */
    private void refreshCurrentSong() {
        // Reloads currentSong from the song provider by its own id, which picks up edited tags or
        // a new cover.
        long id = getCurrentTrackId();
        refreshSongById(id);
    }

    private void refreshSongById(long songId) {
        // songId is a long concatenated directly into the selection, so no quoting or arguments
        // are needed.
        queryByWhere("_id=" + songId, null);
    }

    /**
     * @param uri     The source URI
     * @param where   the selection string
     * @param selArgs the where arguments
     */
    private void updateCursor(Uri uri, String where, String[] selArgs) {
        // Replaces currentSong with the first row matching the query, or with null when nothing
        // matches. If the query throws, currentSong keeps its old value. A song without a
        // cover_url then gets one from the album provider's album_art column when available.
        TimingLogger logger = new TimingLogger("TEST", "updateCursor");
        synchronized (this) {
            closeCursor();
            Cursor cursor = null;
            try {
                try {
                    cursor = queryFirst(uri, columns, where, selArgs);
                    readSongFromCursor(cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                logger.addSplit("updateCursor");
                if (currentSong != null && TextUtils.isEmpty(currentSong.coverUrl)) {
                    loadAlbumArt();
                }
                logger.addSplit("fetch album cover");
                logger.dumpToLog();
            } catch (Throwable e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Looks up album_art for the current song's album id and sets it as coverUrl only when
     * non-empty. It needs currentSong to be non-null, which updateCursor checks before calling.
     */
    private void loadAlbumArt() {
        String[] projection = {"album_art"};
        String selection = "_id=?";
        String[] selectionArgs = {"" + currentSong.albumId};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ProviderUris.AlbumUris.CONTENT_URI, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("album_art"));
                if (!TextUtils.isEmpty(url)) {
                    currentSong.coverUrl = url;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void queryByWhere(String where, String[] args) {
        Uri uri = ProviderUris.SongUris.CONTENT_URI;
        updateCursor(uri, where, args);
    }

    /**
     * The content URI already identifies the row, so no selection is passed.
     */
    private void queryUri(Uri uri) {
        updateCursor(uri, null, null);
    }

    /**
     * Reads the current song from the cursor
     *
     * @param cursor The Cursor contain the database.
     */
    private void readSongFromCursor(final Cursor cursor) {
        // The cursor must already be positioned on a row, as queryFirst leaves it. getColumnIndex
        // returns -1 for a missing column, while cover_url and duration use getColumnIndexOrThrow
        // and throw instead.
        if (cursor == null) {
            currentSong = null;
            return;
        }
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long album_id = cursor.getLong(cursor.getColumnIndex("album_id"));
        long artist_id = cursor.getLong(cursor.getColumnIndex("artist_id"));
        String album_name = cursor.getString(cursor.getColumnIndex("album"));
        String artist_name = cursor.getString(cursor.getColumnIndex("artist"));
        String name = cursor.getString(cursor.getColumnIndex("title"));
        String data = cursor.getString(cursor.getColumnIndex("_data"));
        String coverUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover_url"));
        int duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
        currentSong = new Song(id, album_id, artist_id, name,
                artist_name, album_name, duration, 0, 0, data);
        currentSong.coverUrl = coverUrl;
    }

    /**
     * Returns the cursor positioned on its first row, or closes it and returns null when it is
     * empty. The caller must close any cursor returned.
     */
    private Cursor queryFirst(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            return cursor;
        }
        cursor.close();
        return null;
    }

    private synchronized void closeCursor() {
    }

    /**
     * Opens a file and prepares it for playback.
     */
    private void openCurrentTrack() {
        openCurrentAndMaybeNext(true);
    }

    /**
     * Opens the current song from the queue
     *
     * @param play True if the next track should be queued after opening
     */
    private void openCurrentAndMaybeNext(final boolean play) {
        // Opens the song at position. If opening fails and the queue has more than one song, it
        // steps in the direction set by forward and tries again. retries counts attempts across
        // calls and resets only on success or on reaching 30; files missing on disk give their
        // attempt back and are recorded in failedIndexes. A final failure arms the idle shutdown
        // and marks playback stopped. A success with play schedules preparation of the next track.
        TimingLogger logger = new TimingLogger("TEST", "handleOpenCurrentAndMaybeNext " + play);
        synchronized (this) {
            closeCursor();

            // There is nothing to open when the queue is empty or position is out of range; the
            // player is left untouched.
            if (queue.size() == 0 || position < 0 || position >= queue.size()) {
                logger.dumpToLog();
                return;
            }

            // Remembered so that a metachanged notice goes out only when this call takes the
            // player from unprepared to prepared.
            boolean wasUnprepared = !player.isPrepared();
            stop(false);
            logger.addSplit("stop");

            final QueueItem queueItem = queue.get(position);
            refreshSongById(queueItem.songId);
            logger.addSplit("updateCursor");

            boolean fail;
            while (true) {
                if (currentSong != null && openFile(currentSong.path)) {
                    fail = false;
                    break;
                }

                closeCursor();

                if (retries++ < 30 && queue.size() > 1) {
                    if (currentSong != null && !new File(currentSong.path)
                            .exists()) {
                        retries--;
                        if (!failedIndexes.contains(position)) {
                            failedIndexes.add(position);
                        }
                    }
                    Log.d("MusicPlaybackService", "Open file error, try next:" +
                            (forward ? "forward" : "backward"));
                    final int pos;
                    if (forward) {
                        // Force is passed only in repeat-one mode, so that mode does not return
                        // the same failing index again. Other modes get their normal next pick.
                        pos = getNextPosition(repeatMode == 1);
                    } else {
                        // getPreviousPosition(true) also pops the shuffle history while stepping
                        // backward.
                        pos = getPreviousPosition(true);
                    }
                    if (pos >= 0) {
                        position = pos;
                        stop(false);
                        position = pos;

                        final QueueItem item = queue.get(position);
                        refreshSongById(item.songId);
                        continue;
                    }
                } else {
                    // Resetting retries here gives a later open a fresh budget of 30 attempts.
                    retries = 0;
                    log.log("try to open file times out of max, the player will stop");
                    AnalyticsUtils.logEvent(this, "播放暂停", "尝试超过10次");
                    Log.w("MusicPlaybackService", "Failed to open file for playback");
                }
                fail = true;
                break;
            }
            forward = true;
            logger.addSplit("openFile");
            if (fail) {
                scheduleShutdown();
                if (playing) {
                    playing = false;
                    postNotifyChange("music.acsllc.musicplayer.playstatechanged");
                }
            } else if (play) {
                queueNextTrack();
            }

            if (wasUnprepared && player.isPrepared()) {
                postNotifyChange("music.acsllc.musicplayer.metachanged");
            }
        }
        logger.addSplit("end");
        logger.dumpToLog();
    }

    /**
     * Broadcasts the trackerror action with the track name. It is used both when a file fails to
     * prepare and when the media server dies during playback.
     */
    private void sendTrackError(String track) {
        Intent i = new Intent("music.acsllc.musicplayer.trackerror");
        i.putExtra("trackname", track);
        sendBroadcast(i);
    }

    /**
     * @param force True to move on even in repeat-current mode or at the end of the queue
     * @return The next position to play, or -1 if there is none
     */
    private int getNextPosition(boolean force) {
        // Returns -1 when nothing should follow. Repeat-one without force returns the current
        // index, or 0 when there is none. Normal shuffle weights each index by how often it
        // appears in shuffleHistory, adds 2 for the current index, gives failed indexes
        // Integer.MAX_VALUE, and picks among the lowest-weighted indexes. Auto shuffle tops up the
        // queue and returns the index after the current one. Otherwise it steps forward, wrapping
        // to 0 at the end only in repeat-all or when forced.
        if (queue == null || queue.isEmpty()) {
            return -1;
        }
        if (!force && repeatMode == 1) {
            if (position < 0) {
                return 0;
            }
            return position;
        } else if (shuffleMode == 1) {
            /* 捕获最近播放的历史 */
            final int size = queue.size();
            int[] weights = new int[size];
            int idx;
            for (int i = 0; i < size; i++) {
                weights[i] = 0;
            }
            final int len = shuffleHistory.size();
            for (int i = 0; i < len; i++) {
                idx = shuffleHistory.get(i);
                if (idx < 0 || idx >= size) {
                    continue;
                }
                weights[idx]++;
            }
            if (position >= 0 && position < size) {
                weights[position] += 2;//Avoid repeated.
            }
            final int flen = failedIndexes.size();
            for (int i = 0; i < flen; i++) {
                idx = failedIndexes.get(i);
                if (idx < 0 || idx >= size) {
                    continue;
                }
                weights[idx] = Integer.MAX_VALUE;
            }
            // Finds the lowest weight and how many indexes share it. Example: weights [1,0,2,0]
            // give min 0 and range 2; a random skip of 1 passes index 1 and returns index 3.
            int min = Integer.MAX_VALUE;
            int range = 0;
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] < min) {
                    min = weights[i];
                    range = 1;
                } else if (weights[i] == min) {
                    range++;
                }
            }
            // Every song was played already: stop unless repeating all or forced.
            if (min > 0 && range == size && repeatMode != 2 && !force) {
                return -1;
            }

            int skip = shuffler.nextRandom(range);
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] == min) {
                    if (skip == 0) {
                        return i;
                    }
                    skip--;
                }
            }

            return -1;
        } else if (shuffleMode == 2) {
            // fillShuffleQueue leaves six songs after the current one, so position + 1 is in range
            // as long as any music ids were loaded.
            fillShuffleQueue();
            return position + 1;
        } else {
            // At the last index without force, both checks return -1 unless repeat-all is on.
            // Example: a queue of 4 at position 3 gives 0 in repeat-all and -1 otherwise.
            if (position >= queue.size() - 1) {
                if (repeatMode == 0 && !force) {
                    return -1;
                }
                if (repeatMode != 2 && !force) {
                    return -1;
                }
                return 0;
            } else {
                return position + 1;
            }
        }
    }

    /**
     * Computes the non-forced next index and passes it to setNextPosition, which prepares the next
     * player later.
     */
    private void queueNextTrack() {
        MusicService self = MusicService.this;
        int position = getNextPosition(false);
        self.setNextPosition(position);
    }

    /**
     * Records nextPosition and queues message 100 unless one is already pending; a pending message
     * keeps its original delay. The delay is 5 s, or 0 when the current track has under 5 s left.
     * Example: a duration of 200000 ms at position 197000 leaves 3000 ms, so the next track is
     * prepared at once.
     */
    private synchronized void setNextPosition(int position) {
        nextPosition = position;
        if (!delayedHandler.hasMessages(100)) {
            Message message = Message.obtain(delayedHandler, 100);
            long delay = 5000;
            if (player.isPrepared() && 5000 > player.getDuration() - player
                    .getPosition()) {
                delay = 0;
            }
            delayedHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Runs from message 100 on a background task. It resolves the next song's file path from its
     * media-store content URI through FileUtils.getPath and hands it to the player to pre-prepare.
     * A nextPosition that is negative or out of range clears the prepared next player instead.
     */
    private void setNextTrack() {
        synchronized (this) {
            log.log("setNextTrack: next play position = " + nextPosition);
            if (nextPosition >= 0 && queue != null && nextPosition < queue.size()) {
                final long id = queue.get(nextPosition).songId;
                String path = FileUtils.getPath(this, Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id));
                player.setNext(path);
            } else {
                player.setNext(null);
            }
        }
    }

    /**
     * Loads the ids of all music on the device, used for auto shuffle
     *
     * @return Boolean.TRUE if successful
     */
    private boolean loadSongIds() {
        // Loads the ids of all external rows with is_music=1 into allSongIds and returns true. It
        // returns false and leaves allSongIds unchanged when there are no rows or the query throws
        // a RuntimeException.
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                    "is_music=1", null, null);
            if (cursor != null && cursor.getCount() != 0) {
                int num_tracks = cursor.getCount();
                long[] playlist = new long[num_tracks];
                for (int i = 0; i < num_tracks; i++) {
                    cursor.moveToNext();
                    playlist[i] = cursor.getLong(0);
                }
                this.allSongIds = playlist;
                return true;
            }
        } catch (final RuntimeException ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // No songs found
        return false;
    }

    /**
     * Fills the queue with random songs for auto shuffle mode
     */
    private void fillShuffleQueue() {
        // Once position exceeds 10, trims the queue head to eight earlier songs. It then adds
        // random songs until six follow the current one. In this mode shuffleHistory holds indexes
        // into allSongIds, and a draw found among the newest idx history entries is redrawn with
        // idx halved, so a draw succeeds once idx reaches 0. Example: a queue of 12 at position 11
        // shrinks to 9 at position 8, and 7 - (9 - 8) = 6 songs are added.
        int start;
        boolean hasRemoving = false;
        // Keep only a short played history in the queue
        if (position > 10) {
            removeRange(0, position - 9);
            hasRemoving = true;
        }
        start = 7 - (queue.size() - (position < 0 ? -1 : position));
        for (int i = 0; i < start; i++) {
            int idx = shuffleHistory.size();
            while (true) {
                int r = shuffler.nextRandom(allSongIds.length);
                if (wasRecentlyPlayed(r, idx)) {
                    idx /= 2;
                } else {
                    shuffleHistory.add(r);
                    // History is capped at 1000 entries by dropping the oldest one.
                    if (shuffleHistory.size() > 1000) {
                        shuffleHistory.remove(0);
                    }
                    queue.add(new QueueItem(allSongIds[r], -1, MusicUtils.MediaGroup.NA, -1));
                    // Set for additions as well as removals, so any change to the queue sends one
                    // queuechanged notice.
                    hasRemoving = true;
                    break;
                }
            }
        }
        if (hasRemoving) {
            postNotifyChange("music.acsllc.musicplayer.queuechanged");
        }
    }

    /**
     * @param songId   The index to look for
     * @param queueLen How many of the latest history entries to check
     * @return True if the index is among the latest history entries
     */
    private boolean wasRecentlyPlayed(final int songId, int queueLen) {
        // Checks the newest queueLen entries of shuffleHistory, capped at the history size; a
        // queueLen of 0 checks nothing. Example: history [4,9,2] with queueLen 2 compares against
        // 2 and 9 only.
        if (queueLen == 0) {
            return false;
        }
        int len = shuffleHistory.size();
        if (len < queueLen) {
            queueLen = len;
        }
        len -= 1;
        for (int i = 0; i < queueLen; i++) {
            if (shuffleHistory.get(len - i) == songId) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param what The broadcast
     */
    private void postNotifyChange(final String what) {
        //Put changes business into delayed handler for save work load.
        if (!delayedHandler.hasMessages(102, what)) {
            // A notice with the same string already pending is not queued again, so bursts within
            // 200 ms send one notice. hasMessages compares obj by identity, and every caller here
            // passes a string literal, which Java interns.
            Message message = Message.obtain(delayedHandler, 102, what);
            delayedHandler.sendMessageDelayed(message, 200);
        }
    }

    /**
     * 通知所有注册的界面播放状态有变化
     *
     * @param what The broadcast
     */
    private void notifyChange(final String what) {
        // Runs on the database thread through message 102. Every notice refreshes the media
        // session, and positionchanged stops there. Other notices broadcast the song details under
        // the app's action and under a com.android.music copy, update the widget and stats caches
        // on metachanged, and save state. On queuechanged the full queue is saved and, while
        // playing, the next track is prepared again. playstatechanged also refreshes the
        // notification.
        MainThreadGuard.assertNotOnMainThread();
        synchronized (this) {
            // Nothing is reported until onCreate's background task has built the player.
            if (player == null) return;
            TimingLogger logger = new TimingLogger("TEST", "threadNotifyChange " + what);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                updateMediaSessionDelayed(what);
            }
            logger.addSplit("updateMediaSession");
            if (what.equals("music.acsllc.musicplayer.positionchanged")) {
                logger.addSplit("POSITION_CHANGED");
                logger.dumpToLog();

                return;
            }

            final Intent intent = new Intent(what);
            // The broadcast is limited to this package. intent2 is copied from intent, so the
            // com.android.music variant carries the same restriction, while only intent1 carries
            // the parcelable song.
            intent.setPackage(getPackageName());
            intent.putExtra("id", getCurrentTrackId());
            intent.putExtra("artist", getCurrentArtist());
            intent.putExtra("album", getCurrentAlbum());
            intent.putExtra("albumid", getCurrentAlbumId());
            intent.putExtra("track", getCurrentTitle());
            intent.putExtra("playing", isPlaying());
            intent.putExtra("path", getCurrentPath());
            final Intent intent1 = new Intent(intent);
            Bundle extra = new Bundle();
            extra.putParcelable("song", getCurrentSong());
            intent1.putExtras(extra);
            logger.addSplit("makeStickyBroadcast 1");
            sendBroadcast(intent1);
            logger.addSplit("sendStickyBroadcast 1");
            final Intent intent2 = new Intent(intent);
            intent2.setAction(what.replace("music.acsllc.musicplayer",
                    "com.android.music"));
            logger.addSplit("makeStickyBroadcast 2");

            sendBroadcast(intent2);
            logger.addSplit("sendStickyBroadcast 2");

            if (what.equals("music.acsllc.musicplayer.metachanged")) {
                try {
                    widgetUpdater.updateForSong(this, getCurrentTrackId());
                    statsUpdater.updateForSong(this, getCurrentTrackId());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (what.equals("music.acsllc.musicplayer.queuechanged")) {
                BackgroundRunner.submit(() -> {
                    saveState(true);
                    if (isPlaying()) {
                        // In shuffle mode the next index already chosen is kept and prepared
                        // again, because calling getNextPosition afresh would draw a different
                        // random song.
                        if (nextPosition >= 0 && nextPosition < queue.size() && getShuffleMode() != 0) {
                            setNextPosition(nextPosition);
                        } else {
                            queueNextTrack();
                        }
                    }
                });
            } else {
                BackgroundRunner.submit(() -> saveState(false));
            }
            logger.addSplit(what);
            if (what.equals("music.acsllc.musicplayer.playstatechanged")) {
                scheduleNotifyUpdate();

            }
            logger.addSplit("updateNotification");
            logger.dumpToLog();
        }
    }

    /**
     * Unlike postNotifyChange, a newer request replaces the pending one, so only the last notice
     * within each 200 ms reaches updateMediaSession.
     */
    private void updateMediaSessionDelayed(String what) {
        if (delayedHandler.hasMessages(105)) {
            delayedHandler.removeMessages(105);
        }
        Message message = Message.obtain(delayedHandler, 105, what);
        delayedHandler.sendMessageDelayed(message, 200);
    }

    private void updateMediaSession(String what) {
        // Does nothing without a session or a song. Play-state and position notices only set the
        // playback state. Metadata and queue notices also load a 150 dp cover through Glide,
        // blocking and ignoring failures, then set title, artist, album, duration, queue number
        // and count, genre and art. Other notices change nothing.
        MainThreadGuard.assertNotOnMainThread();
        if (mediaSession == null) return;
        if (currentSong == null) return;
        Bitmap icon = null;
        if (what.equals("music.acsllc.musicplayer.playstatechanged")
                || what.equals("music.acsllc.musicplayer.positionchanged")) {
            // Set media session play state
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                synchronized (this) {
                    int state;
                    state = PlaybackStateCompat.STATE_PAUSED;
                    if (playing) {
                        state = PlaybackStateCompat.STATE_PLAYING;
                    }
                    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(state, getCurrentPosition(), 1.0f)
                            .setActions(PlaybackStateCompat.ACTION_PLAY
                                    | PlaybackStateCompat.ACTION_PAUSE
                                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                            .build());
                }
            }
        } else if (what.equals("music.acsllc.musicplayer.metachanged")
                || what.equals("music.acsllc.musicplayer.queuechanged")) {

            try {
                int radius = com.obrobex.funnyad.effects.Dimens.dpToPx(this, 150.0F);
                icon = (Bitmap) Glide.with(getApplicationContext()).load(currentSong.coverUrl).asBitmap()
                        .into(radius, radius).get();
            } catch (Exception ignored) {
            }
            if (icon != null) {
                Bitmap.Config config = icon.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }
                // Bitmap.copy gives the session its own bitmap, separate from the one Glide
                // returned.
                icon = icon.copy(config, false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                synchronized (this) {
                    int state;
                    // Set the info for the views that show in the remote UI
                    state = PlaybackStateCompat.STATE_PAUSED;
                    if (playing) {
                        state = PlaybackStateCompat.STATE_PLAYING;
                    }
                    String title = getCurrentTitle();
                    String artist = getCurrentArtist();
                    mediaSession.setMetadata(
                            new MediaMetadataCompat.Builder()
                                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getCurrentAlbum())
                                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, getPosition() + 1)
                                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getQueueSize())
                                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, getCurrentGenre())
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon)
                                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                                            currentSong.coverUrl != null ? currentSong.coverUrl : "")
                                    .build());
                    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(state, getCurrentPosition(), 1.0f)
                            .setActions(PlaybackStateCompat.ACTION_PLAY
                                    | PlaybackStateCompat.ACTION_PAUSE
                                    | PlaybackStateCompat.ACTION_PLAY_PAUSE
                                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                            .build());
                }
            }
        }
    }

    /**
     * From Lollipop on, RemoteViews can load vector drawables directly. Older releases get the
     * vector rasterized into a bitmap at its intrinsic size.
     */
    private void setIconResource(Context context, RemoteViews contentView, int iconId, int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView.setImageViewResource(iconId, resourceId);
        } else {
            Drawable drawable = VectorDrawableCompat.create(context.getResources(),
                    resourceId, null);
            Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            contentView.setImageViewBitmap(iconId, bmp);
        }
    }

    /**
     * Creates the low-importance channel once, with lights, vibration and badge off. If the
     * channel already exists, this returns early and leaves its settings unchanged.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "music_player_music";
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel != null) {
            return;
        }
        String description = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        channel = new NotificationChannel(channelId, description, importance);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Create a notification.
     *
     * @param reason The reason to build a notification.
     * @return A new media notification.
     */
    private Notification buildNotification(int reason) {
        // Builds the custom player notification. Tapping it opens the now-playing screen, and its
        // four buttons send togglepause, next, previous.force and close_notification back to this
        // service. The cover is loaded as a 70 dp center-cropped bitmap, waiting up to 30 s, and
        // the default icon stays when loading fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        Intent intent = NavigationUtils.createNowPlayingIntent(this);
        intent.putExtra("Sender", "Notification");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        contentView.setOnClickPendingIntent(R.id.iv_play_pause,
                buildActionIntent("music.acsllc.musicplayer.togglepause"));
        contentView.setOnClickPendingIntent(R.id.iv_next, buildActionIntent("music.acsllc.musicplayer.next"));
        contentView.setOnClickPendingIntent(R.id.iv_close,
                buildActionIntent("music.acsllc.musicplayer.close_notification"));
        contentView.setOnClickPendingIntent(R.id.iv_pre,
                buildActionIntent("music.acsllc.musicplayer.previous.force"));
        contentView.setTextViewText(R.id.tv_text1, getCurrentTitle());
        contentView.setTextViewText(R.id.tv_text2, getCurrentArtist());
        if (isPlaying()) {
            setIconResource(this, contentView, R.id.iv_play_pause, R.drawable.icon_pause_vector);
        } else {
            setIconResource(this, contentView, R.id.iv_play_pause, R.drawable.icon_play_vector);
        }
        setIconResource(this, contentView, R.id.iv_pre, R.drawable.icon_pre_vector);
        setIconResource(this, contentView, R.id.iv_next, R.drawable.icon_next_vector);
        setIconResource(this, contentView, R.id.iv_close, R.drawable.icon_close_vector);
        setIconResource(this, contentView, R.id.iv_icon, R.drawable.ic_default_transparent_song_icon);
        int size = com.obrobex.funnyad.effects.Dimens.dpToPx(this, 70.0F);
        Bitmap bitmap = null;
        try {
            bitmap = (Bitmap) Glide.with(this)
                    .load(currentSong.coverUrl)
                    .asBitmap()
                    .override(size, size)
                    .centerCrop()
                    .into(size, size)
                    .get(30, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        if (bitmap != null) {
            contentView.setImageViewBitmap(R.id.iv_icon, bitmap);
        }

        // The first build time is kept, so repeated rebuilds share one timestamp until the
        // notification is dismissed or cleared.
        if (notificationTime == 0) {
            notificationTime = System.currentTimeMillis();
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "music_player_music");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContent(contentView)
                .setContentIntent(pendingIntent)
                .setWhen(notificationTime)
                .setVisibility(1)
                .setBadgeIconType(0)
                .setDeleteIntent(buildActionIntent("music.acsllc.musicplayer.delete_notification"))
                .setPriority(0);

        if (MusicUtils.isAtLeastJellyBeanMr1()) {
            builder.setShowWhen(false);
        }
        return builder.build();
    }

    /**
     * Every button uses request code 0, but each has a different action, so each gets its own
     * PendingIntent. The Sender extra lets handleCommand attribute the tap to the notification.
     */
    private final PendingIntent buildActionIntent(final String action) {
        final ComponentName serviceName = new ComponentName(this, MusicService.class);
        Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        intent.putExtra("Sender", "Notification");
        return PendingIntent.getService(this, 0, intent, 0);
    }

    /**
     * Returns at once while media is unmounted. With saveQueue, the queue and, in shuffle modes, a
     * copy of shuffleHistory are written on the IO scheduler, and the card id is stored. Position,
     * repeat and shuffle modes are always written, and the seek position only while a track is
     * prepared. It must not run on the main thread.
     */
    private void saveState(boolean saveQueue) {
        MainThreadGuard.assertNotOnMainThread();
        if (!mediaMounted) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (saveQueue) {
            Completable.fromAction(() -> {
                LinkedList<Integer> copyHistory = new LinkedList<>(shuffleHistory);
                queueStore.saveQueue(this, queue, shuffleMode == 0 ? null :
                        copyHistory);
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> { }, error -> error.printStackTrace());
            editor.putInt("cardid", cardId);
        }
        editor.putInt("curpos", position);
        if (player.isPrepared()) {
            editor.putLong("seekpos", player.getPosition());
        }
        editor.putInt("repeatmode", repeatMode);
        editor.putInt("shufflemode", shuffleMode);
        int curPos = position;
        String songName = getCurrentTitle();
        long seekPos = player.getPosition();
        int repeat = repeatMode;
        int shuffle = shuffleMode;
        log.log("Saved current pos is:" + curPos + " song name:" + songName + " seekPosition:" + seekPos + " RepeatMode:" + repeat + " ShuffleMode:" + shuffle);
        editor.apply();
    }

    private void restoreIfEnabled() {
        if (!PermissionUtils.hasStoragePermissions(this)) {
            return;
        }
        restoreInBackground();
    }

    private void restoreInBackground() {
        // Runs on the single scheduler: reload the queue, restore the saved position, which opens
        // and seeks the track, then restore the modes. Clients get the queue-reloaded notices when
        // the action completes, even if an earlier step returned early.
        Disposable disposable = Completable.fromAction(() -> {
            restoreQueue();
            if (queue.size() < 0) {
                return;
            }
            if (!restoreSavedPosition()) return;
            restoreModes();
        }).subscribeOn(Schedulers.single())
                .subscribe(() -> notifyQueueRestored(), error -> {
                    error.printStackTrace();
                    Crashlytics.logException(error);
                });
        subscriptions.add(disposable);
    }

    private boolean restoreSavedPosition() {
        // Returns false and clears the queue when the saved index is outside it or the player
        // cannot prepare the song. If the song is not yet in the database, it queues one retry of
        // the whole restore after 3 s and returns false. The saved seek position is applied only
        // if it lies inside the track.
        int curPos = prefs.getInt("curpos", 0);
        log.log("Saved pos:" + curPos);
        if (curPos >= 0 && curPos < queue.size()) {
            position = curPos;
        } else {
            log.log("Playlist is cleared due to position:" + curPos);
            queue.clear();
            return false;
        }
        synchronized (this) {
            QueueItem item = queue.get(position);
            refreshSongById(item.songId);
        }
        if (currentSong == null && !mediaWaitPending) {
            mediaWaitPending = true;
            // The media database may not be ready yet, retry later
            delayedHandler.sendEmptyMessageDelayed(111, 3000);
            return false;
        }
        synchronized (this) {
            closeCursor();
            // Don't try other tracks while restoring
            retries = 30;
            // With retries at 30, a failed open gives up immediately and resets retries to 0; a
            // successful open also resets it.
            openCurrentAndMaybeNext(true);
            if (!player.isPrepared()) {
                log.log("Playlist is cleared due to player not initialized:");
                queue.clear();
                return false;
            }
        }
        long seekPos = prefs.getLong("seekpos", 0);
        // Example: a saved 250000 ms with a 200000 ms track falls back to 0.
        seekPos = seekPos >= 0 && seekPos < getDuration() ? seekPos : 0;
        seekTo(seekPos);
        log.log("Play pos after reload is:" + position + " song name:" + getCurrentTitle() + " song id:" + getCurrentTrackId());
        return true;
    }

    private void restoreModes() {
        // Saved values other than 1 or 2 become 0. Shuffle history is rebuilt from queueStore for
        // the current queue size, and auto shuffle falls back to none when loadSongIds finds no
        // music.
        int repeat = prefs.getInt("repeatmode", 0);
        repeatMode = repeat == 2 || repeat == 1 ? repeat : 0;
        int shuffle = prefs.getInt("shufflemode", 0);
        shuffle = shuffle == 2 || shuffle == 1 ? shuffle : 0;
        if (shuffle != 0) {
            shuffleHistory = queueStore.createShuffleHistory(MusicService.this, queue.size());
        }
        shuffleMode = shuffle == 2 && !loadSongIds() ? 0 : shuffle;
    }

    private void notifyQueueRestored() {
        postNotifyChange("music.acsllc.musicplayer.queuereloaded");
        postNotifyChange("music.acsllc.musicplayer.queuechanged");
        postNotifyChange("music.acsllc.musicplayer.metachanged");
    }

    /**
     * Restores the playback queue
     */
    private void restoreQueue() {
        // The saved queue loads only when the saved card id equals the current one. With no saved
        // id, id keeps its initial value of cardId and the queue loads; the default ~cardId is
        // never used because contains is checked first.
        updateCardId();
        int id = cardId;
        log.log("card id is:" + id);
        if (prefs.contains("cardid")) {
            id = prefs.getInt("cardid", ~cardId);
            log.log("saved card id is:" + id);
        }
        if (id == cardId) {
            queue.clear();
            queue.addAll(queueStore.loadQueue(MusicService.this));
        }
        log.log("Playlist size is :" + queue.size());
    }

    /**
     * Opens the specified file and readies it for playback.
     *
     * @param path The full path of the file to be opened.
     */
    public boolean openFile(final String path) {
        // Returns false for a null path. When the path is not the current song's, the song is
        // looked up: audio and file content URIs by id, downloads through their media-provider URI
        // or by title only, anything else by _data. A successful lookup replaces the queue with
        // that one song. The player then opens the path; on failure it broadcasts a track error,
        // logs it and stops.
        synchronized (this) {
            log.log("openFile: path = " + path);
            if (path == null) {
                return false;
            }
            // if the current song doesn't match the path, look it up in the database
            if (currentSong == null || !FormatUtils.equalsNullSafe(path, currentSong.path)) {

                log.log("openFile: cursor is null");
                boolean hasUpdated;
                Uri uri = Uri.parse(path);
                long id = -1;
                try {
                    // A non-numeric last segment leaves id at -1, so neither id-based branch below
                    // matches.
                    id = Long.valueOf(uri.getLastPathSegment());
                } catch (NumberFormatException ex) {
                }
                if (id != -1 && path.startsWith(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                    log.log("Open file with uri");
                    queryUri(uri);
                    hasUpdated = true;
                } else if (id != -1 && path
                        .startsWith(MediaStore.Files.getContentUri("external").toString())) {
                    log.log("Open file with id");
                    refreshSongById(id);
                    hasUpdated = true;
                } else if (path.startsWith("content://downloads/")) {
                    String mediaUri = queryStringColumn(this, uri, "mediaprovider_uri");
                    log.log("downloaded file uri");
                    if (!TextUtils.isEmpty(mediaUri)) {
                        // Recurses on the provider URI. On success the metadata notice is posted
                        // here, because this call returns without reaching the shared code below.
                        if (openFile(mediaUri)) {
                            postNotifyChange("music.acsllc.musicplayer.metachanged");
                            return true;
                        }
                        return false;
                    }
                    log.log("update cursor for downloaded file");
                    //For downloaded file only set the title.
                    String title = queryStringColumn(this, uri, MediaStore.MediaColumns.TITLE);
                    // A bare Song with only a title. hasUpdated stays false, so the queue is left
                    // as it was.
                    currentSong = new Song();
                    currentSong.title = title;
                    hasUpdated = false;
                } else {
                    log.log("update cursor with file path");
                    queryByWhere("_data=?", new String[]{path});
                    hasUpdated = true;
                }
                try {
                    if (currentSong != null && hasUpdated) {
                        queue.clear();
                        queue.add(new QueueItem(getCurrentSongId(), -1, MusicUtils.MediaGroup.NA, -1));
                        postNotifyChange("music.acsllc.musicplayer.queuechanged");
                        position = 0;
                        shuffleHistory.clear();
                        failedIndexes.clear();
                    }
                } catch (final UnsupportedOperationException ignored) {
                }
            }

            // A pending next-track preparation is dropped. openCurrentAndMaybeNext queues a new
            // one after a successful open when asked to.
            if (delayedHandler.hasMessages(100)) {
                delayedHandler.removeMessages(100);
            }
            currentPath = path;
            AnalyticsUtils.logEventFull(this, "PlaySuccessPercent", "Local/Start", true);
            player.open(currentPath);
            // Make sure the file was successfully opened
            if (player.isPrepared()) {
                log.log("prepared success:" + path);
                // A successful prepare resets the failure counter used by openCurrentAndMaybeNext.
                retries = 0;
                return true;
            } else {
                log.log("play failed:" + path);
                String trackName = getCurrentTitle();
                if (TextUtils.isEmpty(trackName)) {
                    trackName = path;
                }
                sendTrackError(trackName);
                reportPlayError();
                stop(true);
                return false;
            }
        }
    }

    private void reportPlayError() {
        // Logs the failed file's extension as the analytics value. A name without a dot makes
        // substring throw, and the catch absorbs it so nothing is logged.
        if (currentSong == null) {
            return;
        }
        try {
            AnalyticsUtils.logActionEvent(this, "Local播放出错", "Prepare失败");
            String currentPath = currentSong.path;
            if (TextUtils.isEmpty(currentPath)) {
                AnalyticsUtils.logEvent(this, "Play_ErrorV2", "Unknown");
            } else {
                File file = new File("file://" + currentPath);
                String fileName = file.getName();
                if (!TextUtils.isEmpty(fileName)) {
                    String suffix = fileName.substring(fileName.lastIndexOf("."));
                    AnalyticsUtils.logEvent(this, "Play_ErrorV2", suffix);
                } else {
                    AnalyticsUtils.logEvent(this, "Play_ErrorV2", "Unknown");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the column from the first row, or null when the query returns no row. Query
     * exceptions propagate to the caller.
     */
    private String queryStringColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        String[] projection = new String[]{
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns 0 until onCreate's background task has created the player.
     */
    public int getAudioSessionId() {
        if (player == null) {
            return 0;
        }
        return player.getAudioSessionId();
    }

    public int getMountCount() {
        return mountCount;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    /**
     * Sets the shuffle mode
     *
     * @param shuffleMode The shuffle mode to use
     */
    public void setShuffleMode(final int shuffleMode) {
        // Ignores a repeat of the current mode unless the queue is empty. Auto shuffle (2)
        // replaces the queue with random music and starts playing it, or falls back to mode 0 when
        // no music ids load. Every other path prepares the next track again, then saves and
        // announces the mode.
        synchronized (this) {
            if (this.shuffleMode == shuffleMode && queue.size() > 0) {
                return;
            }
            this.shuffleMode = shuffleMode;
            if (this.shuffleMode == 2) {
                if (loadSongIds()) {
                    log.log("play list cleared due to make auto shuffle mode");
                    queue.clear();
                    fillShuffleQueue();
                    position = 0;

                    openCurrentTrack();
                    play();
                    postNotifyChange("music.acsllc.musicplayer.metachanged");
                    return;
                } else {
                    this.shuffleMode = 0;
                }
            } else {
                queueNextTrack();
            }

            saveState(false);
            postNotifyChange("music.acsllc.musicplayer.shufflemodechanged");
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * 设置重复模式
     *
     * @param repeatMode The repeat mode to use
     */
    public void setRepeatMode(final int repeatMode) {
        // The next track is prepared again because repeat mode changes what getNextPosition
        // returns.
        synchronized (this) {
            this.repeatMode = repeatMode;
            queueNextTrack();
            saveState(false);
            postNotifyChange("music.acsllc.musicplayer.repeatmodechanged");
        }
    }

    public RepeatMode getLoopMode() {
        // Maps the two modes to one RepeatMode and also adjusts them. Auto shuffle is turned into
        // normal shuffle by falling through, and any shuffle forces repeat-all, which matches what
        // setLoopMode(SHUFFLE_ALL) sets.
        int shuffleMode = getShuffleMode();
        int repeatMode = getRepeatMode();
        switch (shuffleMode) {
            case 2:
                setShuffleMode(1);
                // continue with normal shuffle
            case 1:
                if (repeatMode != 2) {
                    setRepeatMode(2);
                }
                return RepeatMode.SHUFFLE_ALL;
            default:
                switch (repeatMode) {
                    case 2:
                        return RepeatMode.LOOP_ALL;
                    case 1:
                        return RepeatMode.LOOP_ONE;
                    case 0:
                    default:
                        return RepeatMode.LOOP_NONE;
                }
        }
    }

    public void setLoopMode(RepeatMode loop) {
        // Repeat is set first, so a later setShuffleMode, when it does not return early, saves
        // both values together.
        int repeat = 0;
        int shuffle = 0;
        switch (loop) {
            case LOOP_ALL:
                repeat = 2;
                break;
            case LOOP_ONE:
                repeat = 1;
                break;
            case LOOP_NONE:
                break;
            case SHUFFLE_ALL:
                repeat = 2;
                shuffle = 1;
                break;
        }
        setRepeatMode(repeat);
        setShuffleMode(shuffle);
    }

    public void cycleLoopMode() {
        // Moves to the next RepeatMode in declaration order and wraps to the first constant at or
        // past MAX.
        int loop = getLoopMode().ordinal() + 1;
        if (loop >= RepeatMode.MAX.ordinal()) {
            loop = 0;
        }
        setLoopMode(RepeatMode.values()[loop]);
    }

    /**
     * Removes all occurrences of a song from the play queue.
     *
     * @param id The id to be removed
     * @return The number of tracks deleted
     */
    public int removeSongById(final long id) {
        // Steps i back after each removal, so the element that shifted into slot i is checked too.
        // Example: ids [7,7,3] with id 7 removes index 0 twice and leaves [3].
        int numremoved = 0;
        synchronized (this) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).songId == id) {
                    numremoved += removeFromQueue(i, i);
                    i--;
                }
            }
        }
        if (numremoved > 0) {
            postNotifyChange("music.acsllc.musicplayer.queuechanged");
        }
        return numremoved;
    }

    /**
     * Removes the song at the given position if it has the given id.
     *
     * @param id       The id to be removed
     * @param position Where to delete
     * @return Whether deleted at the specified position
     */
    public boolean removeSongAt(final long id, final int position) {
        // Removes only when the slot still holds the expected id, so a stale index from a client
        // cannot remove a different song.
        synchronized (this) {
            if (position < 0 || position >= queue.size()
                    || queue.get(position).songId != id) {
                return false;
            }
            int res = removeRange(position, position);
            return res > 0;
        }
    }

    /**
     * 删除在播放队列中指定范围的歌曲
     *
     * @param first The first song to be removed
     * @param last  The last song to be removed
     * @return The number of tracks deleted
     */
    public int removeRange(final int first, final int last) {
        // This public form adds the queuechanged notice that removeFromQueue leaves to its
        // callers.
        final int numremoved = removeFromQueue(first, last);
        if (numremoved > 0) {
            postNotifyChange("music.acsllc.musicplayer.queuechanged");
        }
        return numremoved;
    }

    /**
     * Returns the position in the queue
     *
     * @return the current position in the queue
     */
    public int getPosition() {
        synchronized (this) {
            return position;
        }
    }

    public void playAt(final int position) {
        // Opens and plays the given index, then tops up the queue in auto shuffle. An out-of-range
        // index makes openCurrentAndMaybeNext return without opening anything.
        synchronized (this) {
            stop(false);
            this.position = position;
            openCurrentTrack();
            play();
            postNotifyChange("music.acsllc.musicplayer.metachanged");
            if (shuffleMode == 2) {
                fillShuffleQueue();
            }
        }
    }

    public int getShuffleHistorySize() {
        synchronized (this) {
            return shuffleHistory.size();
        }
    }

    public int getShuffleHistoryAt(final int pos) {
        synchronized (this) {
            if (pos < 0 || pos >= shuffleHistory.size()) {
                return -1;
            }
            return shuffleHistory.get(pos);
        }
    }

    public int[] getShuffleHistory() {
        synchronized (this) {
            // Builds a new array, so the caller cannot change the service's history.
            final int[] ret = new int[shuffleHistory.size()];
            for (int i = 0; i < shuffleHistory.size(); i++) {
                ret[i] = shuffleHistory.get(i);
            }
            return ret;
        }
    }

    /**
     * Returns the current song id
     *
     * @return The current song id
     */
    public long getCurrentSongId() {
        if (currentSong == null) {
            return -1;
        }
        return currentSong.songId;
    }

    public String getCurrentPath() {
        synchronized (this) {
            if (currentSong == null) {
                return null;
            }
            return currentSong.path;
        }
    }

    /**
     * Returns the album name
     *
     * @return The current song album Name *
     */
    public String getCurrentAlbum() {
        synchronized (this) {
            if (currentSong == null) {
                return null;
            }
            return currentSong.albumName;
        }
    }

    /**
     * Returns the track name
     *
     * @return The current song title *
     */
    public String getCurrentTitle() {
        synchronized (this) {
            if (currentSong == null) {
                return null;
            }
            return currentSong.title;
        }
    }

    /**
     * Returns the track genre
     *
     * @return The current song genre
     */
    public String getCurrentGenre() {
        // Looks up the genre for the queue entry at position through the genres-for-audio URI. It
        // returns null without a song or a valid position, or when no genre row exists. The id is
        // cast to int because that MediaStore method takes an int.
        Cursor cursor = null;
        synchronized (this) {
            if (currentSong == null || position < 0 || position >= queue.size()) {
                return null;
            }
            String[] mCursorCols = new String[]{
                    MediaStore.Audio.Genres.NAME
            };
            try {
                Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external",
                        (int) queue.get(position).songId
                );
                cursor = getContentResolver().query(uri, mCursorCols, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio
                            .Genres.NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    public String getCurrentArtist() {
        synchronized (this) {
            if (currentSong == null) {
                return null;
            }
            return currentSong.artistName;
        }
    }

    /**
     * Returns the album ID
     *
     * @return The current song album ID
     */
    public long getCurrentAlbumId() {
        synchronized (this) {
            if (currentSong == null) {
                return -1;
            }
            return currentSong.albumId;
        }
    }

    /**
     * Returns the artist ID
     *
     * @return The current song artist ID
     */
    public long getCurrentArtistId() {
        synchronized (this) {
            if (currentSong == null) {
                return -1;
            }
            return currentSong.artistId;
        }
    }

    public Song getCurrentSong() {
        // Refreshes durationMs from the prepared player before returning it, so this caller and
        // later readers of durationMs see the player's duration.
        if (currentSong != null && player != null && player.isPrepared()) {
            currentSong.durationMs = (int) player.getDuration();
        }
        return currentSong;
    }

    /**
     * Returns the current track ID
     *
     * @return The current track ID
     */
    public long getCurrentTrackId() {
        if (currentSong == null) {
            return -1;
        }
        return currentSong.songId;
    }

    /**
     * Returns the current queue item
     *
     * @return The current queue item
     */
    public QueueItem getCurrentQueueItem() {
        return getQueueItem(position);
    }

    public synchronized QueueItem getQueueItem(int position) {
        // Returns null when the index is out of range or no track is prepared.
        if (position < 0 || position >= queue.size() || !player.isPrepared()) {
            return null;
        }
        return queue.get(position);
    }

    public long getNextSongId() {
        synchronized (this) {
            // Returns the id at nextPosition, or -1 when it is unset, out of range, or no track is
            // prepared.
            if (nextPosition >= 0 && nextPosition < queue.size() && player.isPrepared()) {
                return queue.get(nextPosition).songId;
            }
            return -1;
        }
    }

    public long getUpcomingSongId() {
        synchronized (this) {
            if (player.isPrepared()) {
                int pos = getPreviousPosition(false);
                if (pos >= 0 && pos < queue.size()) {
                    return queue.get(pos).songId;
                }
            }
            return -1;
        }
    }

    /**
     * Seeks to the position specified.
     *
     * @param position The position to seek to
     * @return The current position.
     */
    public long seekTo(final long position) {
        // Clamps to the range 0..duration before seeking and returns -1 when nothing is prepared.
        // Example: seekTo(-500) seeks to 0.
        synchronized (this) {
            if (player.isPrepared()) {
                long newPosition = position;
                if (newPosition < 0) {
                    newPosition = 0;
                } else if (newPosition > player.getDuration()) {
                    newPosition = player.getDuration();
                }
                newPosition = player.seekTo(newPosition);
                postNotifyChange("music.acsllc.musicplayer.positionchanged");
                return newPosition;
            }
            return -1;
        }
    }

    public void seekBy(final long amount) {
        // Carries overshoot across track boundaries. Past the end it goes to the next track and
        // seeks the remainder; before the start it goes back and seeks that far before the
        // previous track's end. Example: position 10000 with an amount of -15000 gives -5000, so
        // the previous track starts 5000 ms before its end.
        synchronized (this) {
            if (player.isPrepared()) {
                final long newPosition = getCurrentPosition() + amount;
                final long duration = getDuration();
                if (newPosition < 0) {
                    // move to previous/last track
                    previous(true);
                    seekTo(getDuration() + newPosition);
                } else if (newPosition >= duration) {// move to next track
                    next(true);
                    seekTo(newPosition - duration);
                } else {
                    seekTo(newPosition);
                }
            }
        }
    }

    /**
     * Returns the current playback position in milliseconds
     *
     * @return The current music position
     */
    public long getCurrentPosition() {
        // Returns 0 while nothing is prepared, as getDuration below does.
        if (player.isPrepared()) {
            return player.getPosition();
        }
        return 0;
    }

    /**
     * Returns the current playback duration
     *
     * @return The current music Duration
     */
    public long getDuration() {
        if (player.isPrepared()) {
            return player.getDuration();
        }
        return 0;
    }

    public long[] getQueueIds() {
        synchronized (this) {
            final int len = queue.size();
            final long[] list = new long[len];
            for (int i = 0; i < len; i++) {
                list[i] = queue.get(i).songId;
            }
            return list;
        }
    }

    public long getSongIdAt(final int position) {
        synchronized (this) {
            if (position < 0 || position >= queue.size()) {
                return -1;
            }
            return queue.get(position).songId;
        }
    }

    /**
     * Gets the playback queue size
     *
     * @return The number of tracks in the queue.
     */
    public int getQueueSize() {
        synchronized (this) {
            return queue.size();
        }
    }

    /**
     * Indicates if the media is currently playing.
     *
     * @return True if playing, false otherwise
     */
    public boolean isPlaying() {
        return playing;
    }

    public long getPlayedTime() {
        // Folds the running interval into playedTime and, while playing, opens a new interval from
        // now. Played time is not saved here.
        updatePlayedTime(playing, playing, false);
        return playedTime;
    }

    /**
     * Works in whole seconds. lastAndCurrent adds now minus playStartTime when an interval is open
     * and restarts it at now; current decides whether an interval stays open, with -1 meaning
     * closed. Example: started at 1000 s and called at 1090 s while playing, it adds 90 and
     * restarts at 1090.
     */
    private synchronized void updatePlayedTime(boolean lastAndCurrent, boolean current, boolean save) {
        long startTime = System.currentTimeMillis() / 1000;
        if (lastAndCurrent) {
            if (playStartTime > 0 && startTime > playStartTime) {
                playedTime += (startTime - playStartTime);
            }
            playStartTime = startTime;
        }
        if (!current) {
            playStartTime = -1;
        } else if (playStartTime < 0) {
            playStartTime = startTime;
        }
        if (save) {
            prefs.edit().putLong("played_time", playedTime).apply();
        }
    }

    /**
     * Returns early when the flag is unchanged and wasPlaying matches it. Stopping resets
     * wasPlaying, closes the play interval, saves played time, arms the idle shutdown and records
     * idleSince. notify posts playstatechanged.
     */
    private void setPlaying(boolean playing, boolean notify) {
        if (!playing) {
            wasPlaying = false;
        }
        if (this.playing == playing && wasPlaying == this.playing) {
            return;
        }
        updatePlayedTime(this.playing, playing, !playing);
        this.playing = playing;
        if (!this.playing) {
            log.log("Schedule shut down 5 minutes later because no song to play");
            scheduleShutdown();
            idleSince = System.currentTimeMillis();
        }
        if (notify) {
            postNotifyChange("music.acsllc.musicplayer.playstatechanged");
        }
    }

    /**
     * True while playing, or within 300000 ms (five minutes) of the last stop.
     */
    private boolean isRecentlyActive() {
        return isPlaying() || System.currentTimeMillis() - idleSince < 300000L;
    }

    public void openQueue(final long[] lastAndCurrent, final int lastAndCurrentId,
                          final long sourceId, MusicUtils.MediaGroup sourceType) {
        TimingLogger logger = new TimingLogger("TEST", "open " + lastAndCurrentId + " " +
                " " + System.currentTimeMillis());
        synchronized (this) {
            if (shuffleMode == 2) {
                shuffleMode = 1;
            }
            final long oldId = getCurrentTrackId();
            final int n = lastAndCurrent.length;
            boolean newList = true;
            // Example: a current queue [5,8,2] and new ids [5,8,2] count as the same list, so the
            // existing items and their source info are kept.
            if (queue.size() == n) {
                // Both lists are the same size, so check each item
                newList = false;
                for (int i = 0; i < n; i++) {
                    if (lastAndCurrent[i] != queue.get(i).songId) {
                        newList = true;
                        break;
                    }
                }
            }
            logger.addSplit("check newlist " + newList);
            if (newList) {
                addToQueue(lastAndCurrent, -1, sourceId, sourceType);
                postNotifyChange("music.acsllc.musicplayer.queuechanged");
            }
            logger.addSplit("process newlist");
            if (lastAndCurrentId >= 0) {
                position = lastAndCurrentId;
            } else {
                position = shuffler.nextRandom(queue.size());
            }
            shuffleHistory.clear();
            failedIndexes.clear();
            logger.addSplit("misc");

            openCurrentTrack();

            logger.addSplit("openCurrentAndNext");

            if (oldId != getCurrentTrackId()) {
                postNotifyChange("music.acsllc.musicplayer.metachanged");
            }
            if (isRecentlyActive()) {
                playing = false;
                scheduleNotifyUpdate();
            }
            logger.addSplit("notify change " + (oldId != getCurrentTrackId()));
        }
        logger.dumpToLog();
    }

    /**
     * Stops the player and notifies the clients
     */
    public void pausePlayback() {
        // Stops rather than pauses: the player is reset, so the track must be opened again before
        // it can play.
        stop(true);
    }

    /**
     * Runs play on a BackgroundRunner task, so binder calls and focus regain return without
     * waiting for focus requests or player start.
     */
    private void playOnThread() {
        Log.d("MusicPlaybackService", "Play execute on:" + Thread.currentThread().getName());
        BackgroundRunner.submit(this::play);
    }

    /**
     * Resumes or starts playback.
     */
    public void play() {
        playInternal(true);
    }

    public void playInternal(boolean notify) {

        // Requires audio focus; without it nothing starts. With focus, it marks playing,
        // re-registers the media button receiver, activates the session and prepares the next
        // track again: a fresh pick when notify is true, otherwise the existing nextPosition. An
        // end-of-song pause is re-timed. A prepared track near its end first skips ahead; then the
        // equalizer moves, playback starts quietly and fades up, and the idle shutdown is
        // cancelled. An empty queue switches to auto shuffle.
        com.obrobex.firebase_analytics.FirebaseEvents.log(this, "总播放数", null, null);
        com.obrobex.firebase_analytics.FirebaseEvents.log(this, "本地歌曲播放数", null, null);
        AnalyticsUtils.logEventFull(this, "PlaySuccessPercent", "Local/Success", true);

        final Intent intent = new Intent("music.acsllc.musicplayer.player_type_change");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        TimingLogger logger = new TimingLogger("TEST", "handlePlay " + notify);
        if (audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager
                .AUDIOFOCUS_REQUEST_GRANTED) {
            logger.dumpToLog();
            return;
        }
        // wasPlaying stays false until the player starts below, so the later setPlaying(true,
        // true) is not skipped and does post playstatechanged.
        setPlaying(true, false);
        logger.addSplit("request audio focus");
        logger.addSplit("sendBroadcast");
        // Make sure the media button says the music is still playing
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        synchronized (this) {
            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setActive(true);
            }
            logger.addSplit("mediaSession");
            if (notify) {
                queueNextTrack();
            } else {
                setNextPosition(nextPosition);
            }
            logger.addSplit("setNextTrack");
            if (scheduledSeekSongId >= 0) {
                long currentId = getCurrentTrackId();
                if (currentId == scheduledSeekSongId && player.isPrepared()) {
                    // Example: 60000 ms left on the marked song sets the pause time to 60 s from
                    // now.
                    scheduledSeekTime = System.currentTimeMillis() + player.getDuration() - player.getPosition();
                } else {
                    scheduledSeekSongId = -1;
                    scheduledSeekTime = -1;
                }
            }
            if (player.isPrepared()) {
                // if we are at the end of the song, go to the next song first
                final long duration = player.getDuration();
                if (repeatMode != 1
                        && duration > 2000
                        && player.getPosition() >= duration - 2000) {
                    next(true);
                }
                playNext();
                logger.addSplit("gotoNext");
                // fade in the volume from a low level
                player.setVolume(0.2F);
                player.start();
                logger.addSplit("start");
                // Cancels any pending fade-down and starts the fade-up on the player thread.
                handler.removeMessages(6);
                handler.sendEmptyMessage(7);
                setPlaying(true, true);
                wasPlaying = true;
                logger.addSplit("reInitializeEffects");
                logger.addSplit("misc");
                cancelShutdown();
                logger.addSplit("cancelShutdown");
                scheduleNotifyUpdate();
                logger.addSplit("updateNotification");
                postNotifyChange("music.acsllc.musicplayer.metachanged");
                logger.addSplit("notifyChange");
            } else if (queue.size() <= 0) {
                // Nothing queued: switch to auto shuffle so something plays
                setPlaying(false, false);
                setShuffleMode(2);
            } else {
                // A non-empty queue with no prepared track just stays stopped.
                setPlaying(false, false);
            }
            logger.addSplit("end");
            logger.dumpToLog();
        }
    }

    protected void playNext() {
        // When the audio session changed, announces the old session (if any) and session 0 through
        // Equalizer.broadcastSession, then moves the equalizer to the new session. An unchanged
        // session is left alone. PlayerWrapper also calls this after a handover.
        int newSessionId = getAudioSessionId();
        Log.d("MusicPlaybackService", "play song:" + newSessionId + " last:" + lastAudioSession);
        if (newSessionId != lastAudioSession) {
            Log.d("MusicPlaybackService", "Start equalizer");
            if (lastAudioSession != -1) {
                Equalizer.broadcastSession(this, lastAudioSession);
            }
            Equalizer.broadcastSession(this, 0);
            if (equalizer != null)
                equalizer.onTrackChanged(newSessionId);
            lastAudioSession = newSessionId;
        }
    }

    /**
     * Temporarily pauses playback.
     */
    public void pause() {
        Log.d("MusicPlaybackService", "Pause execute on:" + Thread.currentThread().getName());
        BackgroundRunner.submit(() -> pausePlaybackNow());
    }

    public void pausePlaybackNow() {
        // Cancels any fade-up. If playing, it broadcasts the platform's close-audio-effect-session
        // intent for the current session, pauses the player and marks playback stopped with a
        // playstatechanged notice. When not playing, it only refreshes the notification.
        synchronized (this) {
            handler.removeMessages(7);
            if (playing) {
                Intent intent = new Intent(
                        AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
                intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                sendBroadcast(intent);
                player.pause();
                postNotifyChange("music.acsllc.musicplayer.metachanged");
                setPlaying(false, true);
            } else {
                scheduleNotifyUpdate();
            }
        }
    }

    /**
     * Moves to the next track and plays it.
     *
     * @param force True to force the player onto the track next to play, false
     *              otherwise.
     */
    public void next(final boolean force) {
        // An empty queue only arms the idle shutdown. When getNextPosition returns -1, playback is
        // marked stopped without moving. Otherwise it records the old index through
        // moveToPosition, then opens and plays the new one.
        synchronized (this) {
            forward = true;
            if (queue.size() <= 0) {
                scheduleShutdown();
                return;
            }
            final int pos = getNextPosition(force);
            if (pos < 0) {
                setPlaying(false, true);
                return;
            }

            stop(false);
            moveToPosition(pos);

            openCurrentTrack();

            play();
            postNotifyChange("music.acsllc.musicplayer.metachanged");
        }
    }

    public void moveToPosition(final int newPosition) {
        // In shuffle modes, the outgoing index is pushed onto shuffleHistory, capped at 1000
        // entries. getPreviousPosition pops it later to go back.
        synchronized (this) {
            if (shuffleMode != 0) {
                shuffleHistory.add(position);
                if (shuffleHistory.size() > 1000) {
                    shuffleHistory.remove(0);
                }
            }
            position = newPosition;
        }
    }

    /**
     * Moves to the previous track and plays it.
     */
    public void previous(final boolean force) {
        // Goes back one step, or pops the shuffle history, and plays. With nothing to return to it
        // does nothing. Opening with openCurrentAndMaybeNext(false) leaves next-track preparation
        // to playInternal's queueNextTrack.
        synchronized (this) {
            forward = false;
            final int pos = getPreviousPosition(true);
            if (pos < 0) {
                return;
            }

            position = pos;
            stop(false);
            playNextInternal();
            play();
            postNotifyChange("music.acsllc.musicplayer.metachanged");
        }
    }

    /**
     * @param force True to remove the position from the shuffle history
     * @return The previous position to play, or -1 if there is none
     */
    public int getPreviousPosition(final boolean force) {
        // In normal shuffle, returns the last history entry, popping it when force is true, or -1
        // for an empty history. Otherwise it steps back one and wraps from 0, or from -1, to the
        // last index, so -1 comes back only for an empty queue.
        synchronized (this) {
            if (shuffleMode == 1) {
                final int size = shuffleHistory.size();
                if (size == 0) {
                    return -1;
                }
                final Integer pos = shuffleHistory.get(size - 1);
                if (force) {
                    shuffleHistory.remove(size - 1);
                }
                return pos;
            }
            if (position > 0) {
                return position - 1;
            }
            return queue.size() - 1;
        }
    }

    private void playNextInternal() {
        openCurrentAndMaybeNext(false);
    }

    /**
     * Moves an item in the queue from one position to another.
     *
     * @param from The position the item is currently at.
     * @param to   The position the item is being moved to.
     */
    public void moveQueueItem(final int from, final int to) {
        // Clamps both indexes to the last slot, moves the item and keeps position on the same
        // song. Example: with position 3, moving 1 to 4 slides the song at 3 down to 2, so
        // position becomes 2.
        synchronized (this) {
            int f = from;
            int t = to;
            if (f >= queue.size()) {
                f = queue.size() - 1;
            }
            if (t >= queue.size()) {
                t = queue.size() - 1;
            }

            if (f == t) {
                return;
            }

            final QueueItem item = queue.remove(f);

            if (f < t) {
                queue.add(t, item);
                if (position == f) {
                    position = t;
                } else if (position >= f && position <= t) {
                    position--;
                }
            } else if (t < f) {
                queue.add(t, item);
                if (position == f) {
                    position = t;
                } else if (position >= t && position <= f) {
                    position++;
                }
            }
            postNotifyChange("music.acsllc.musicplayer.queuechanged");
        }
    }

    /**
     * @param list       The songs to add
     * @param action     2 or 4 insert after the current song, 4 also plays it
     * @param sourceId   The id of the source
     * @param sourceType The type of the source
     */
    public void enqueue(final long[] list, final int action, final long sourceId,
                        MusicUtils.MediaGroup sourceType) {
        // Actions 2 and 4 insert after the current song and make the first inserted song the next
        // one. Other actions, or having no song after the current one, append instead. Action 4
        // then advances to the following index and plays it, and with no current song the queue
        // starts at 0.
        synchronized (this) {
            if ((action != 2 && action != 4) || position + 1 >= queue.size()) {
                addToQueue(list, Integer.MAX_VALUE, sourceId, sourceType);
                postNotifyChange("music.acsllc.musicplayer.queuechanged");
            } else {
                addToQueue(list, position + 1, sourceId, sourceType);
                nextPosition = position + 1;
                postNotifyChange("music.acsllc.musicplayer.queuechanged");
            }
            if (action == 4) {
                position++;
                openCurrentTrack();
                play();
            } else if (position < 0) {
                position = 0;
                openCurrentTrack();
                play();
            }
        }
    }

    private void toggleRepeat() {
        // Cycles from off to repeat-one, which also turns shuffle off, then back to off.
        // Repeat-all is never chosen by this toggle.
        if (repeatMode == 0) {
            setRepeatMode(1);
            if (shuffleMode != 0) {
                setShuffleMode(0);
            }
        } else {
            setRepeatMode(0);
        }
    }

    private void toggleShuffle() {
        // Off turns on normal shuffle; normal or auto shuffle turns it off.
        if (shuffleMode == 0) {
            setShuffleMode(1);
        } else if (shuffleMode == 1
                || shuffleMode == 2) {
            setShuffleMode(0);
        }
    }

    public void refreshAll() {
        // Only posts the notice. notifyChange later broadcasts it with the current song details.
        postNotifyChange("music.acsllc.musicplayer.refresh");
    }

    public void playlistChanged() {
        postNotifyChange("music.acsllc.musicplayer.playlistchanged");
    }

    @Override
    public void onBroadcastMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                // Preparation runs on a BackgroundRunner task, since each prepare2 attempt can
                // wait up to 1.5 s.
                subscriptions.add(BackgroundRunner.submit(() -> setNextTrack()));
                break;
            }
            case 102:
                notifyChange((String) msg.obj);
                break;
            case 104:
                updateNotifyMode();
                break;
            case 105:
                updateMediaSession((String) msg.obj);
                break;
            case 110:
                // Scheduled pause
                if (scheduledSeekTime > 0) {
                    // Pauses once no time remains; for an end-of-song pause, a changed or
                    // unprepared track also counts as none left. A fixed-time pause more than 1 s
                    // away waits until 500 ms before the deadline; otherwise it polls every 500
                    // ms. Example: 10000 ms left waits 9500 ms, then polls.
                    long remaining = getRemainingSeekTime();
                    if (remaining <= 0) {
                        pausePlaybackNow();
                        scheduledSeekTime = -1;
                        scheduledSeekSongId = -1;
                    } else if (scheduledSeekSongId < 0 && remaining > 1000) {
                        delayedHandler.sendEmptyMessageDelayed(110, remaining - 500);
                    } else {
                        delayedHandler.sendEmptyMessageDelayed(110, 500);
                    }
                }
                break;
            case 111:
                // This is the retry that restoreSavedPosition queues when the song was not yet in
                // the media database.
                restoreIfEnabled();
                break;
            default:
                break;
        }
    }

    /**
     * 安排在将来的某个时刻暂停播放
     *
     * @param time Delay in milliseconds; negative pauses at the end of the current song
     */
    public void scheduleSeek(long time) {
        // A positive time pauses that many milliseconds from now. A negative time while playing
        // pauses at the end of the current song. Anything else, including 0, a negative time while
        // stopped, or being at the very end, cancels. Message 110 starts polling in every case.
        boolean set = true;
        if (time > 0) {
            scheduledSeekTime = System.currentTimeMillis() + time;
            scheduledSeekSongId = -1;
        } else if (time < 0 && isPlaying()) {
            long seek = getDuration() - getCurrentPosition();
            if (seek > 0) {
                scheduledSeekTime = System.currentTimeMillis() + seek;
                scheduledSeekSongId = getCurrentTrackId();
            } else {
                set = false;
            }
        } else {
            set = false;
        }
        if (!set) {
            scheduledSeekTime = -1;
            scheduledSeekSongId = -1;
        }
        delayedHandler.sendEmptyMessage(110);
    }

    /**
     * For an end-of-song pause, returns the time left in the track, or -1 if the track changed or
     * is not prepared. Otherwise it returns milliseconds until the fixed deadline, which goes
     * negative once the deadline has passed.
     */
    public synchronized long getRemainingSeekTime() {
        if (scheduledSeekSongId >= 0 && scheduledSeekTime > 0) {
            //Handle scheduled pause for current playing song.
            if (!player.isPrepared() || getCurrentTrackId() != scheduledSeekSongId) {
                return -1;
            } else {
                return player.getDuration() - player.getPosition();
            }
        }
        return scheduledSeekTime - System.currentTimeMillis();
    }

    public void addClient(Messenger messenger) {
        synchronized (lock) {
            // A Messenger that is already registered is not added twice.
            if (!clients.contains(messenger)) {
                clients.add(messenger);
            }
        }

    }

    public void removeClient(Messenger messenger) {
        synchronized (lock) {
            clients.remove(messenger);
        }
    }

    public void setMediaSessionActive(boolean active) {
        if (mediaSession != null) {
            mediaSession.setActive(active);
        }
    }

    /**
     * Each client gets its own copy through Message.obtain, and a client whose send throws
     * RemoteException is removed. The original message is recycled at the end, so callers must not
     * reuse it.
     */
    private void dispatchToClients(Message message) {
        synchronized (lock) {
            Iterator<Messenger> iterator = clients.iterator();
            while (iterator.hasNext()) {
                Message msg = Message.obtain(message);
                try {
                    iterator.next().send(msg);
                } catch (RemoteException e) {
                    iterator.remove();
                    msg.recycle();
                }
            }
        }
        message.recycle();
    }

    private void enableEqualizer() {
        equalizer.enable();
    }

    private void disableEqualizer() {
        equalizer.disable();
    }

    private void applyEqualizerPreset() {
        equalizer.applyPreset();
    }

    private void applyEqualizerBands() {
        equalizer.applyBands();
    }

    private void resetEqualizer() {
        equalizer.reset();
    }

    /**
     * Debounces media-store changes: each change removes the pending run and posts a new one 500
     * ms later. A burst of changes therefore ends in one refreshAll.
     */
    private class RefreshObserver extends ContentObserver implements Runnable {
        private Handler handler;

        public RefreshObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500);
        }

        @Override
        public void run() {
            Log.e("ELEVEN", "calling refresh!");
            refreshAll();
        }
    }

    /**
     * Binder entry points that hold the service weakly. Calls such as openQueue, enqueue, playAt,
     * removeRange and the mode setters run on binderScheduler and block the caller on a
     * CountDownLatch, which is also counted down on error. Transport calls go to BackgroundRunner
     * without waiting, and getters call the service directly.
     */
    private static final class ServiceStub extends MusicService2.Stub {

        /**
         * Result slots written by the Single callbacks just before countDown. The latch's
         * countDown and await pair makes the write visible to the waiting thread.
         */
        int lastResult = 0;
        int loopMode = 0;

        /**
         * One thread of the service's own for the latch calls. The service runs in the clients'
         * process, so a client that calls in from Schedulers.single() would wait on itself if
         * the work went there too.
         */
        private static final Scheduler binderScheduler = Schedulers.from(
                Executors.newSingleThreadExecutor(runnable -> {
                    // A daemon thread, so it does not keep the process alive on its own.
                    Thread thread = new Thread(runnable, "MusicServiceBinder");
                    thread.setDaemon(true);
                    return thread;
                }));

        private final WeakReference<MusicService> serviceRef;

        private ServiceStub(final MusicService service) {
            serviceRef = new WeakReference<MusicService>(service);
        }

        /**
         * Blocks until openFile has run. It opens the file but does not start playback.
         */
        @Override
        public void play(String path) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Completable.fromAction(() -> {
                serviceRef.get().openFile(path);
            }).subscribeOn(binderScheduler)
                    .subscribe(() -> countDownLatch.countDown(), error -> {
                        countDownLatch.countDown();
                        error.printStackTrace();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void openQueue(final long[] list, final int position, final long sourceId,
                              final int type) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Completable.fromAction(() -> {
                serviceRef.get().openQueue(list, position, sourceId, MusicUtils.MediaGroup.fromId
                        (type));
            }).subscribeOn(binderScheduler)
                    .subscribe(() -> countDownLatch.countDown(), error -> {
                        countDownLatch.countDown();
                        error.printStackTrace();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void stop() throws RemoteException {
            serviceRef.get().playOnThread();
        }

        @Override
        public void pause() throws RemoteException {
            serviceRef.get().pause();
        }

        @Override
        public void play() throws RemoteException {
            serviceRef.get().playOnThread();
        }

        @Override
        public void previous(boolean shuffle) throws RemoteException {
            BackgroundRunner.submit(() -> serviceRef.get().previous(shuffle));
        }

        @Override
        public void next() throws RemoteException {
            BackgroundRunner.submit(() -> serviceRef.get().next(true));
        }

        @Override
        public void enqueue(final long[] list, final int action, final long sourceId,
                            final int type) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Completable.fromAction(() -> {
                serviceRef.get().enqueue(list, action, sourceId, MusicUtils.MediaGroup.fromId(type));
            }).subscribeOn(binderScheduler)
                    .subscribe(() -> countDownLatch.countDown(), error -> {
                        countDownLatch.countDown();
                        error.printStackTrace();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void moveQueueItem(final int from, final int to) throws RemoteException {
            serviceRef.get().moveQueueItem(from, to);
        }

        @Override
        public void refreshAll() throws RemoteException {
            serviceRef.get().refreshAll();
        }

        @Override
        public void playlistChanged() throws RemoteException {
            serviceRef.get().playlistChanged();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return serviceRef.get().isPlaying();
        }

        @Override
        public long[] getQueueIds() throws RemoteException {
            return serviceRef.get().getQueueIds();
        }

        @Override
        public long getSongIdAt(final int index) throws RemoteException {
            return serviceRef.get().getSongIdAt(index);
        }

        @Override
        public int getQueueSize() throws RemoteException {
            return serviceRef.get().getQueueSize();
        }

        @Override
        public int getShuffleHistoryAt(final int index) throws RemoteException {
            return serviceRef.get().getShuffleHistoryAt(index);
        }

        @Override
        public int getShuffleHistorySize() throws RemoteException {
            return serviceRef.get().getShuffleHistorySize();
        }

        @Override
        public int[] getShuffleHistory() throws RemoteException {
            return serviceRef.get().getShuffleHistory();
        }

        @Override
        public long getDuration() throws RemoteException {
            return serviceRef.get().getDuration();
        }

        @Override
        public long getCurrentPosition() throws RemoteException {
            return serviceRef.get().getCurrentPosition();
        }

        @Override
        public long seekTo(final long position) throws RemoteException {
            return serviceRef.get().seekTo(position);
        }

        @Override
        public void seekBy(long mills) throws RemoteException {
            // Runs in the background because seekBy may change track, which opens a file.
            BackgroundRunner.submit(() -> serviceRef.get().seekBy(mills));
        }

        @Override
        public long getCurrentTrackId() throws RemoteException {
            return serviceRef.get().getCurrentTrackId();
        }

        @Override
        public QueueItem getCurrentQueueItem() throws RemoteException {
            return serviceRef.get().getCurrentQueueItem();
        }

        @Override
        public QueueItem getQueueItem(int index) throws RemoteException {
            return serviceRef.get().getQueueItem(index);
        }

        @Override
        public long getNextSongId() throws RemoteException {
            return serviceRef.get().getNextSongId();
        }

        @Override
        public long getUpcomingSongId() throws RemoteException {
            return serviceRef.get().getUpcomingSongId();
        }

        @Override
        public long getCurrentArtistId() throws RemoteException {
            return serviceRef.get().getCurrentArtistId();
        }

        @Override
        public long getCurrentAlbumId() throws RemoteException {
            return serviceRef.get().getCurrentAlbumId();
        }

        @Override
        public String getCurrentArtist() throws RemoteException {
            return serviceRef.get().getCurrentArtist();
        }

        @Override
        public String getCurrentTitle() throws RemoteException {
            return serviceRef.get().getCurrentTitle();
        }

        @Override
        public String getCurrentAlbum() throws RemoteException {
            return serviceRef.get().getCurrentAlbum();
        }

        @Override
        public String getCurrentPath() throws RemoteException {
            return serviceRef.get().getCurrentPath();
        }

        @Override
        public Song getCurrentSong() throws RemoteException {
            return serviceRef.get().getCurrentSong();
        }

        @Override
        public int getPosition() throws RemoteException {
            return serviceRef.get().getPosition();
        }

        @Override
        public void playAt(final int index) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Completable.fromAction(() -> {
                serviceRef.get().playAt(index);
            }).subscribeOn(binderScheduler)
                    .subscribe(() -> countDownLatch.countDown(), error -> {
                        countDownLatch.countDown();
                        error.printStackTrace();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getShuffleMode() throws RemoteException {
            return serviceRef.get().getShuffleMode();
        }

        @Override
        public void setShuffleMode(int mode) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Completable.fromAction(() -> {
                serviceRef.get().setShuffleMode(mode);
            }).subscribeOn(binderScheduler)
                    .subscribe(() -> countDownLatch.countDown(), error -> {
                        countDownLatch.countDown();
                        error.printStackTrace();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            return serviceRef.get().getRepeatMode();
        }

        @Override
        public void setRepeatMode(int repeatMode) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Completable.fromAction(() -> {
                serviceRef.get().setRepeatMode(repeatMode);
            }).subscribeOn(binderScheduler)
                    .subscribe(() -> countDownLatch.countDown(), error -> {
                        countDownLatch.countDown();
                        error.printStackTrace();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int removeRange(final int first, final int last) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            lastResult = 0;
            Single.fromCallable(() -> serviceRef.get().removeRange(first, last))
                    .subscribeOn(binderScheduler)
                    .subscribe(res -> {
                        lastResult = res;
                        countDownLatch.countDown();
                    }, error -> {
                        error.printStackTrace();
                        countDownLatch.countDown();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return lastResult;
        }

        @Override
        public int removeSongById(final long id) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            lastResult = 0;
            Single.fromCallable(() -> serviceRef.get().removeSongById(id))
                    .subscribeOn(binderScheduler)
                    .subscribe(count -> {
                        lastResult = count;
                        countDownLatch.countDown();
                    }, error -> {
                        error.printStackTrace();
                        countDownLatch.countDown();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return lastResult;
        }

        @Override
        public boolean removeSongAt(final long id, final int index) throws RemoteException {
            return serviceRef.get().removeSongAt(id, index);
        }

        @Override
        public int getMountCount() throws RemoteException {
            return serviceRef.get().getMountCount();
        }

        @Override
        public int getAudioSessionId() throws RemoteException {
            return serviceRef.get().getAudioSessionId();
        }

        @Override
        public int getPresetCount() throws RemoteException {
            return AudioEffects.getPresetCount();
        }

        @Override
        public int getBandCount() throws RemoteException {
            return AudioEffects.getBandCount();
        }

        @Override
        public boolean isStopped() throws RemoteException {
            return serviceRef.get().stopped;
        }

        @Override
        public void scheduleSeek(long time) throws RemoteException {
            serviceRef.get().scheduleSeek(time);
        }

        @Override
        public long getRemainingSeekTime() throws RemoteException {
            return serviceRef.get().getRemainingSeekTime();
        }

        @Override
        public void addClient(Messenger messenger) throws RemoteException {
            serviceRef.get().addClient(messenger);
        }

        @Override
        public void removeClient(Messenger messenger) throws RemoteException {
            serviceRef.get().removeClient(messenger);
        }

        @Override
        public long getPlayedTime() throws RemoteException {
            return serviceRef.get().getPlayedTime();
        }

        @Override
        public void setMediaSessionActive(boolean mute) throws RemoteException {
            serviceRef.get().setMediaSessionActive(mute);
        }

        @Override
        public void refreshCurrentSong() throws RemoteException {
            serviceRef.get().refreshCurrentSong();
        }

        @Override
        public void disableEqualizer() throws RemoteException {
            serviceRef.get().disableEqualizer();
        }

        @Override
        public void enableEqualizer() throws RemoteException {
            serviceRef.get().enableEqualizer();
        }

        @Override
        public void applyEqualizerPreset() throws RemoteException {
            serviceRef.get().applyEqualizerPreset();
        }

        @Override
        public void applyEqualizerBands() throws RemoteException {
            serviceRef.get().applyEqualizerBands();
        }

        @Override
        public void resetEqualizer() throws RemoteException {
            serviceRef.get().resetEqualizer();
        }

        @Override
        public void cycleLoopMode() throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Completable.fromAction(() -> {
                serviceRef.get().cycleLoopMode();
            }).subscribeOn(binderScheduler)
                    .subscribe(() -> countDownLatch.countDown(), error -> {
                        error.printStackTrace();
                        countDownLatch.countDown();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void setLoopMode(int mode) throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            Completable.fromAction(() -> {
                // The int is a RepeatMode ordinal. An out-of-range value makes values()[mode]
                // throw, which reaches the error callback and still releases the latch.
                serviceRef.get().setLoopMode(RepeatMode.values()[mode]);
            }).subscribeOn(binderScheduler)
                    .subscribe(() -> countDownLatch.countDown(), error -> {
                        error.printStackTrace();
                        countDownLatch.countDown();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getLoopMode() throws RemoteException {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // LOOP_NONE's ordinal is returned if getLoopMode fails.
            loopMode = RepeatMode.LOOP_NONE.ordinal();
            Single.fromCallable(() -> serviceRef.get().getLoopMode())
                    .subscribeOn(binderScheduler)
                    .subscribe(mode -> {
                        loopMode = mode.ordinal();
                        countDownLatch.countDown();
                    }, error -> {
                        error.printStackTrace();
                        countDownLatch.countDown();
                    });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return loopMode;
        }

        @Override
        public void postForeground() throws RemoteException {
            serviceRef.get().postForeground();
        }

        @Override
        public int getVolumeLevel() throws RemoteException {
            return 0;
        }

        @Override
        public int getMode() throws RemoteException {
            return 0;
        }

        @Override
        public int getEqualizerPreset() throws RemoteException {
            return 0;
        }

        @Override
        public int getCrossfadeDuration() throws RemoteException {
            return 0;
        }

        @Override
        public int getFadeInDuration() throws RemoteException {
            return 0;
        }

        @Override
        public int getFadeOutDuration() throws RemoteException {
            return 0;
        }

        @Override
        public int getStatus() throws RemoteException {
            return 0;
        }

        @Override
        public int getBufferSize() throws RemoteException {
            return -1;
        }

        @Override
        public void setNormalize(boolean normalize) throws RemoteException {
        }

        @Override
        public void setBandLevel(int band, int level) throws RemoteException {
        }

        @Override
        public void setSleepMinutesUnused(boolean unused) throws RemoteException {
        }

        @Override
        public int getBandLevel(int band) throws RemoteException {
            return 0;
        }

        @Override
        public String getLyricLine(int index) throws RemoteException {
            return "";
        }

        @Override
        public void setCrossfade(int timeInSeconds) throws RemoteException {
        }

        @Override
        public void setEqualizerPreset(int value) throws RemoteException {
        }

        @Override
        public void setBufferSize(int size) throws RemoteException {
        }

        @Override
        public void setSleepMinutes(int minutes) throws RemoteException {
        }
    }

    /**
     * Manages the current player and an optional next one. open uses Android's MediaPlayer and
     * retries with IjkMediaPlayer when it cannot prepare. A prepared next player is chained with
     * setNextMediaPlayer, and onCompletion swaps it in. Results go back to ServiceHandler by
     * message: 1 for track end, 2 for handover, 3 for wake-lock release and 4 for media-server
     * restart.
     */
    private static final class PlayerWrapper implements
            IMediaPlayer.OnCompletionListener,
            IMediaPlayer.OnErrorListener {
        private final WeakReference<MusicService> serviceRef;
        // Player stuff
        private IMediaPlayer player;
        private IMediaPlayer nextPlayer;
        private Handler handler;
        private String nextPath;
        private String currentPath;
        /**
         * prepared describes the current player. isPreparedFlag is the result of one prepare2
         * call, set from its prepared or error listener.
         */
        private boolean prepared = false;
        private boolean isPreparedFlag = false;
        /**
         * True while a prepare is running; during that time IJK players report 0 for duration and
         * position. It is volatile because getters run on other threads.
         */
        private volatile boolean seeking = false;
        /**
         * True once nextPlayer is prepared and chained. playNextPlayer retries every second until
         * it is.
         */
        private boolean nextReady = false;

        /**
         * Paths that hit a playback error on MediaPlayer. open passes true for them, so the IJK
         * player that onError installed is kept rather than swapped back. The list is cleared at
         * each completion.
         */
        private List<String> incompatiblePaths = new ArrayList<>();

        public PlayerWrapper(MusicService service) {
            this.serviceRef = new WeakReference<>(service);
            this.player = createPlayer(false, service);
        }

        /**
         * Either kind holds a partial wake lock while playing, through setWakeMode.
         */
        private IMediaPlayer createPlayer(boolean useIjkPlayer, MusicService service) {
            IMediaPlayer track;
            if (useIjkPlayer) {
                track = new IjkMediaPlayer();
            } else {
                track = new AndroidMediaPlayer();
            }
            track.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
            return track;
        }

        private boolean isIncompatible(String path) {
            return incompatiblePaths.contains(path);
        }

        /**
         * Set player data source and prepared
         *
         * @param path The path to play
         */
        public void open(String path) {
            openWithFallback(path, isIncompatible(path));
        }

        /**
         * With useIjkPlayer false, an IJK player left from an earlier song is first replaced with
         * MediaPlayer. If a MediaPlayer then fails to prepare, it is swapped for IJK and the open
         * runs once more with true, which ends the recursion. With true, the current player is
         * used whatever its type. A successful prepare clears any chained next player.
         */
        public void openWithFallback(String path, boolean useIjkPlayer) {
            try {
                seeking = true;
                currentPath = path;
                if (!useIjkPlayer && player instanceof IjkMediaPlayer) {
                    player.release();
                    player = createPlayer(false, serviceRef.get());
                }
                prepared = prepare2(player, path);
                seeking = false;
                if (prepared) {
                    setNext(null);
                } else if (!useIjkPlayer && player instanceof AndroidMediaPlayer) {
                    // Retry with the IJK player
                    player.release();
                    player = createPlayer(true, serviceRef.get());
                    openWithFallback(currentPath, true);
                }
            } catch (IllegalStateException e) {
                log.log(e, true);
                e.printStackTrace();
            }
        }

        /**
         * Resets the player, sets the source (content URIs through the service context) and waits
         * up to 1.5 s for the prepared or error listener. The result is whatever isPreparedFlag
         * holds at that point, so a slower prepare counts as a failure. MediaPlayer refuses ape,
         * ac3, wma and mp2 without trying, which leads callers to retry with IJK. Afterwards this
         * wrapper becomes the completion and error listener.
         */
        private boolean prepare2(IMediaPlayer player, final String path) {
            try {
                // 如果播放器已经有一些数据源，请先重置它
                player.reset();
                if (player instanceof IjkMediaPlayer) {
                    IjkMediaPlayer ijkMediaPlayer = (IjkMediaPlayer) player;
                    // start-on-prepared set to 0 keeps IJK from starting on its own; playback
                    // begins only through start().
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0L);
                    ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                            "mediacodec", 1L);
                    log.log("prepare(IJK):" + path);
                } else {
                    log.log("prepare(MediaPlayer):" + path);
                    String ext = MediaFileUtils.getFileExtension(path);
                    if ("ape".equalsIgnoreCase(ext) || "ac3".equalsIgnoreCase(ext) || "wma".equalsIgnoreCase(ext) || "mp2".equalsIgnoreCase(ext)) {
                        //不支持的文件类型直接返回
                        return false;
                    }
                }
                isPreparedFlag = false;
                final CountDownLatch latch = new CountDownLatch(1);
                player.setOnPreparedListener(mp -> {
                    log.log("music prepared:" + path);
                    isPreparedFlag = true;
                    latch.countDown();
                });
                if (path.startsWith("content://")) {
                    player.setDataSource(serviceRef.get(), Uri.parse(path));
                } else {
                    player.setDataSource(path);
                }
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setOnErrorListener((mp, what, extra) -> {
                    if (serviceRef != null) {
                        AnalyticsUtils.logEvent(serviceRef.get(), "Prepare失败", what + "/" + extra);
                    }
                    log.log("music prepare failed:" + path + ",reason:" + what + "/" + extra);
                    isPreparedFlag = false;
                    latch.countDown();
                    return true;
                });
                player.prepareAsync();
                if (!latch.await(1500, TimeUnit.MILLISECONDS) && serviceRef != null) {
                    log.log("music prepare failed:" + path + ",reason:" + "Prepare超过1500ms");
                    AnalyticsUtils.logEvent(serviceRef.get(), "Prepare失败", "Prepare超过1500ms");
                }
            } catch (final IOException e) {
                logPrepareError(e, path);
                return false;
            } catch (final IllegalArgumentException e) {
                logPrepareError(e, path);
                return false;
            } catch (Throwable ex) {
                logPrepareError(ex, path);
                return false;
            }
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            return isPreparedFlag;
        }

        /**
         * The logged reason is the exception's simple class name, followed by its message when it
         * has one.
         */
        private void logPrepareError(Throwable ex, String path) {
            ex.printStackTrace();
            if (serviceRef != null) {
                log.log("music prepare failed:" + path + ",reason:" + new StringBuilder(ex.getClass().getSimpleName()).append(TextUtils.isEmpty(ex.getMessage()) ? "" : " " + ex.getMessage()).toString());
                AnalyticsUtils.logEvent(serviceRef.get(), "Prepare失败", new StringBuilder(ex.getClass().getSimpleName()).append(TextUtils.isEmpty(ex.getMessage()) ? "" : " " + ex.getMessage()).toString());
            }
        }

        /**
         * Set the MediaPlayer to start when this MediaPlayer finishes playback.
         *
         * @param path The path of the file, or the http/rtsp URL of the stream
         *             you want to play
         */
        public void setNext(final String path) {
            setNextWithFallback(path, false);
        }

        /**
         * First unchains and releases any previous next player, and a null path stops there. The
         * new player shares the current audio session id, so the handover keeps one session. If it
         * fails to prepare, it is replaced by the other player type and tried once more. Only a
         * player that prepared is chained and marked ready.
         */
        public void setNextWithFallback(final String path, boolean useIjkPlayer) {
            // 首先删除之前的next player（如果有）
            nextPath = null;
            if (player == null) {
                return;
            }
            try {
                player.setNextMediaPlayer(null);
            } catch (IllegalArgumentException e) {
                Log.i("MusicPlaybackService", "Next media player is current one, continuing");
            } catch (IllegalStateException e) {
                // A current player that is not initialized cannot take a next player, so nothing
                // is prepared.
                Log.d("MusicPlaybackService", "Media player not initialized!");
                return;
            }
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
            boolean nextPrepared = false;
            nextReady = false;
            if (path == null) {
                return;
            }
            nextPlayer = createPlayer(useIjkPlayer, serviceRef.get());
            nextPlayer.setAudioSessionId(getAudioSessionId());
            try {
                if (prepare2(nextPlayer, path)) {
                    nextPath = path;
                    player.setNextMediaPlayer(nextPlayer);
                    nextReady = true;
                } else {
                    // Retry with the other player type
                    if (nextPlayer instanceof AndroidMediaPlayer) {
                        nextPlayer.release();
                        nextPlayer = createPlayer(true, serviceRef.get());
                        nextPlayer.setAudioSessionId(getAudioSessionId());
                        nextPrepared = prepare2(nextPlayer, path);
                    } else if (nextPlayer instanceof IjkMediaPlayer) {
                        nextPlayer.release();
                        nextPlayer = createPlayer(false, serviceRef.get());
                        nextPlayer.setAudioSessionId(getAudioSessionId());
                        nextPrepared = prepare2(nextPlayer, path);
                    }
                    if (!nextPrepared) {
                        if (nextPlayer != null) {
                            nextPlayer.release();
                            nextPlayer = null;
                        }
                    } else {
                        nextPath = path;
                        player.setNextMediaPlayer(nextPlayer);
                        nextReady = true;
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public boolean isPrepared() {
            return prepared;
        }

        public void start() {
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Keeps the player object for reuse with a new source; only stop releases it.
         */
        public void reset() {
            if (player != null) {
                player.reset();
            }
            prepared = false;
        }

        /**
         * Stops and releases the player.
         */
        public void stop() {
            // Releases both players and clears the prepared and ready flags. onDestroy calls it.
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
            nextReady = false;
            prepared = false;
        }

        /**
         * Pauses playback. Call start() to resume.
         */
        public void pause() {
            if (player == null) {
                return;
            }
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Gets the duration of the file.
         *
         * @return The duration in milliseconds
         */
        public long getDuration() {
            // Returns 0 with no player, while an IJK prepare is in progress, or on any exception.
            if (player == null) {
                return 0L;
            }
            try {
                if (player instanceof IjkMediaPlayer && seeking) {
                    return 0L;
                }
                return player.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }

        /**
         * Gets the current playback position.
         *
         * @return The current position in milliseconds
         */
        public long getPosition() {
            if (player == null) {
                return 0L;
            }
            try {
                if (player instanceof IjkMediaPlayer && seeking) {
                    return 0L;
                }
                return player.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }

        /**
         * Seeks to the given position.
         *
         * @param whereto The offset in milliseconds from the start to seek to
         * @return The offset in milliseconds from the start to seek to
         */
        public long seekTo(long whereto) {
            // Returns the requested offset rather than reading the player's position back.
            if (player == null) {
                return whereto;
            }
            try {
                player.seekTo((int) whereto);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return whereto;
        }

        /**
         * Sets the volume on this player.
         *
         * @param vol Left and right volume
         */
        public void setVolume(float vol) {
            Log.e("MusicPlaybackService", "change volume:" + vol);
            if (player == null) {
                return;
            }
            try {
                player.setVolume(vol, vol);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        public int getAudioSessionId() {
            if (player == null) {
                return 0;
            }
            try {
                return player.getAudioSessionId();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * A MediaPlayer error marks the path incompatible and, in the background, replaces the
         * player with IJK, reopens the current track and resumes if it was playing. IJK errors are
         * logged, and only code 100 is handled further. That path releases the player, builds a
         * fresh MediaPlayer in the background, and sends message 4 two seconds later with the
         * track's id and title.
         */
        @Override
        public boolean onError(IMediaPlayer mp, final int what, final int extra) {
            final boolean isIjk = mp instanceof IjkMediaPlayer;
            log.log("Music Server Error what: " + what + " extra:" + "(" +
                    (isIjk ? "IJK" : "MP") + ")");
            final MusicService service = serviceRef.get();
            if (service == null) {
                return false;
            }
            //It means play error the first time, try another player.
            if (!isIjk) {
                service.subscriptions.add(BackgroundRunner.submit(() -> {
                    log.log("play error with MediaPlayer, try with IJKPlayer");
                    incompatiblePaths.add(player.getDataSource());
                    prepared = false;
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                    player = createPlayer(true, service);
                    service.openCurrentTrack();
                    if (service.isPlaying()) {
                        service.play();
                    }
                }));
                return true;
            }
            AnalyticsUtils.logActionEvent(service, "Local播放出错", "播放异常");
            AnalyticsUtils.logEventFull(service, "播放出错", (isIjk ? "IJK" : "MP") + what + "/" + extra, true);
            // 100: media server died
            if (what != 100) {
                return false;
            }
            final TrackRef trackRef = new TrackRef(
                    service.getCurrentTrackId(),
                    service.getCurrentTitle());
            prepared = false;
            if (player != null) {
                player.release();
                player = null;
            }
            service.subscriptions.add(BackgroundRunner.submit(() -> {
                player = createPlayer(false, service);
                final Message msg = handler.obtainMessage(4, trackRef);
                handler.sendMessageDelayed(msg, 2000);
            }));
            return true;
        }

        /**
         * When the finished player is current and a next one exists, the next player takes over in
         * the background. f is false only when both are MediaPlayers, whose chaining should
         * already have started the next one, so a stopped next player is logged as a failed
         * handover. Otherwise the track really ended: message 1 advances and message 3 releases
         * the 30 s wake lock.
         */
        @Override
        public void onCompletion(IMediaPlayer mp) {
            log.log("Play complete");
            incompatiblePaths.clear();
            if (mp == player && nextPlayer != null) {
                log.log("Play next song");
                BackgroundRunner.submit(() -> {
                    boolean f = !(player instanceof AndroidMediaPlayer) || !(nextPlayer instanceof AndroidMediaPlayer);
                    if (player != null) {
                        player.release();
                        player = null;
                    }
                    playNextPlayer(f);
                });
            } else {
                log.log("track end");
                // Keep the device awake until the track end is handled
                serviceRef.get().wakeLock.acquire(30000);
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(3);
            }
        }

        /**
         * Waits in 1 s steps until nextReady is true. It then makes nextPlayer current, moves the
         * equalizer to its session through playNext, starts it if needed and clears the
         * next-player state. Message 2 is sent whether or not a next player existed, so the
         * service advances its queue position.
         */
        private void playNextPlayer(final boolean mediaHandOver) {
            try {
                if (nextPlayer != null) {
                    if (!nextReady) {
                        log.log("Next player is not ready, try again 1 seconds later");
                        Completable.timer(1L, TimeUnit.SECONDS)
                                .observeOn(Schedulers.single())
                                .subscribe(() -> playNextPlayer(mediaHandOver), error -> error.printStackTrace());
                        return;
                    }
                    player = nextPlayer;
                    if (!mediaHandOver && !player.isPlaying()) {
                        AnalyticsUtils.logEvent(serviceRef.get(), "播放暂停", "MediaPlayer续播出错");
                        log.log("Media player failed to play next song");
                    }
                    if (serviceRef.get() != null) {
                        serviceRef.get().playNext();
                    }
                    try {
                        if (!player.isPlaying()) {
                            player.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger2.log(e);
                    }
                    nextPath = null;
                    nextPlayer = null;
                    nextReady = false;
                }
                handler.sendEmptyMessage(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A snapshot of the id and title taken at the time of the error, read by message 4 two seconds
     * later.
     */
    private static final class TrackRef {

        public long songId;
        public String title;

        public TrackRef(long songId, String title) {
            this.songId = songId;
            this.title = title;
        }
    }

    /**
     * Source of random indexes, static and shared by every service instance. Each result is
     * recorded in history and recentSet. When history reaches 1000 entries, the 500 oldest are
     * removed from it and their values from recentSet.
     */
    private static final class ShuffleHelper {

        private final LinkedList<Integer> history;
        private final TreeSet<Integer> recentSet;
        private final Random random;
        private int lastValue;

        public ShuffleHelper() {
            history = new LinkedList<Integer>();
            recentSet = new TreeSet<Integer>();
            random = new Random();
        }

        /**
         * Returns a value from 0 to interval - 1. interval must be positive, because
         * Random.nextInt throws otherwise.
         */
        public int nextRandom(final int interval) {
            // Avoid returning the previous result; skip when the range is smaller than two.
            int next;
            do {
                next = random.nextInt(interval);
            } while (next == lastValue && interval > 1 && !recentSet.contains(next));
            lastValue = next;
            history.add(lastValue);
            recentSet.add(lastValue);
            trimHistory();
            return next;
        }

        private void trimHistory() {
            if (history.isEmpty() || history.size() < 1000) {
                return;
            }

            final int toremove = Math.max(1, 500);
            for (int i = 0; i < toremove; i++) {
                recentSet.remove(history.removeFirst());
            }
        }
    }

    /**
     * Runs on playerThread. Every message except 4 is ignored unless the player exists and is
     * prepared. Message 5 carries the focus change in arg1, and messages 6 and 7 repeat every 10
     * ms to fade the volume.
     */
    private static final class ServiceHandler extends Handler {

        /**
         * The current fade level, shared by the fade-down and fade-up steps.
         */
        private float volume = 1.0f;

        private final WeakReference<MusicService> serviceRef;

        /**
         * @param service The service to use.
         * @param looper  The thread to run on.
         */
        public ServiceHandler(final MusicService service, final Looper looper) {
            super(looper);
            serviceRef = new WeakReference<MusicService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MusicService service = serviceRef.get();
            if (service == null) return;
            if (service.player != null && (service.player.isPrepared() || msg.what == 4)) {
                switch (msg.what) {
                    case 1:
                        // Track ended: repeat the current song or go to the next one
                        serviceRef.get().scrobble();
                        BackgroundRunner.submit(() -> {
                            if (service.repeatMode == 1) {
                                service.seekTo(0);
                                service.play();
                            } else {
                                // next(false) respects repeat mode and the end of the queue, so
                                // playback may just stop here.
                                service.next(false);
                            }
                        });
                        break;
                    case 2:
                        // The next player took over
                        BackgroundRunner.submit(() -> {
                            // With repeat-one and an end-of-song pause pending, playback stops at
                            // the handover and the pause is cleared.
                            if (service.scheduledSeekSongId > 0 && service.repeatMode == 1) {
                                service.pausePlayback();
                                service.scheduledSeekSongId = -1;
                                service.scheduledSeekTime = -1;
                            }
                            serviceRef.get().scrobble();
                            // moveToPosition pushes the old index onto the shuffle history. Then
                            // the following track is queued, and the current song is reloaded from
                            // the database for its new index.
                            service.moveToPosition(service.nextPosition);
                            service.queueNextTrack();
                            if (service.position >= 0 && service.position < service.queue.size()) {
                                service.refreshSongById(service.queue.get(service.position).songId);
                            }
                            service.postNotifyChange("music.acsllc.musicplayer.metachanged");
                            service.scheduleNotifyUpdate();
                        });
                        break;
                    case 3:
                        service.wakeLock.release();
                        break;
                    case 4:
                        // Media server died
                        BackgroundRunner.submit(() -> {
                            // While playing, the failing song is reported and removed, and removal
                            // reopens the queue at that slot. Otherwise the current track is
                            // simply reopened.
                            if (service.isPlaying()) {
                                TrackRef trackRef = (TrackRef) msg.obj;
                                service.sendTrackError(trackRef.title);
                                service.removeSongById(trackRef.songId);
                            } else {
                                service.openCurrentTrack();
                            }
                        });
                        break;
                    case 5:
                        switch (msg.arg1) {
                            // A duckable loss fades down to 0.2 instead of pausing.
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                removeMessages(7);
                                sendEmptyMessage(6);
                                return;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS:
                                if (msg.arg1 == AudioManager.AUDIOFOCUS_LOSS) {
                                    AnalyticsUtils.logEvent(service, "AudioFocus丢失", "");
                                }
                                //如果暂时失去焦点，记录下来以便恢复播放
                                if (service.isPlaying()) {
                                    // While playing, this records whether the loss is transient.
                                    // Only then does a later focus gain resume playback.
                                    service.pausedByFocus = msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                                }
                                service.pause();
                                return;

                            case AudioManager.AUDIOFOCUS_GAIN:
                                // Gain focus from AudioFocus lost: resume playback if needed
                                if (!service.isPlaying() && service.pausedByFocus) {
                                    service.pausedByFocus = false;
                                    // The fade level restarts at 0, so the fade-up after resuming
                                    // starts from silence.
                                    volume = 0;
                                    service.player.setVolume(volume);
                                    service.playOnThread();
                                } else {
                                    // Regaining focus after ducking, or while playing, cancels the
                                    // fade-down and fades back up.
                                    removeMessages(6);
                                    sendEmptyMessage(7);
                                }
                                break;

                            default:
                                return;
                        }
                        break;
                    case 6:
                        // Fade the volume down
                        volume -= 0.05f;
                        if (volume > 0.2f) {
                            sendEmptyMessageDelayed(6, 10);
                        } else {
                            volume = 0.2f;
                        }
                        service.player.setVolume(volume);
                        break;
                    case 7:
                        // Fade the volume up
                        volume += 0.01f;
                        if (volume < 1.0f) {
                            sendEmptyMessageDelayed(7, 10);
                        } else {
                            volume = 1.0f;
                        }
                        service.player.setVolume(volume);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
