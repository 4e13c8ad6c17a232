/*
 * Shows music controls above the keyguard. onCreate finishes at once unless the lock-screen
 * preference is on and storage permission is granted. Otherwise it opens a drawer as wide as the
 * screen, and closing that drawer finishes the activity. Streams from PlayerBroadcastRelay and
 * PlaybackPositionTracker update the title, duration, progress bar, play/pause icon and album art,
 * and all of their subscriptions go into one CompositeDisposable that onDestroy clears. A
 * WeakHandler sends delayed messages back to this activity to refresh the clock and to replay the
 * slide prompt.
 */
package music.acsllc.musicplayer.activities;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.ATEActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.helpers.WeakHandler;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.BitmapUtils;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.utils.PlaybackPositionTracker;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.widgets.HighLightTextView;

/**
 * A lockscreen activity to display the album art and control the music playback.
 * The content sits in an open drawer; closing the drawer (slide to unlock) finishes the activity.
 *
 * @see WindowManager.LayoutParams#FLAG_SHOW_WHEN_LOCKED
 */
public class LockScreenActivity extends BaseNoThemeActivity implements
        DrawerLayout.DrawerListener, View.OnClickListener, WeakHandler.MessageListener,
        HighLightTextView.SlideListener {
    /** screen width, used as the drawer width */
    int screenWidth;

    /** constants */
    static final int MESSAGE_TIME_CHANGED = 101;
    /**
     * Message code that restarts the slide-prompt highlight; onBroadcastMessage handles it next to
     * MESSAGE_TIME_CHANGED.
     */
    static final int SHOW_SLIDE_PROMPT = 103;
    /**
     * Pause in milliseconds between the end of one slide-prompt animation and the start of the
     * next.
     */
    static final long ANIM_DELAY = 800;
    /** handler for async update ui */
    WeakHandler<LockScreenActivity> handler2;

    /** date/time */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
    /**
     * The time always uses the 24-hour HH:mm pattern; both formats take the default locale when
     * the activity is constructed.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());


    DrawerLayout drawerLayout;
    View drawerView;
    TextView timeText, dateText;
    ImageView albumArtView;
    TextView songTitleText;
    TextView songPositionText, songDurationText;
    ImageView prevButton, playPauseButton, nextButton;
    SeekBar progressBar;
    HighLightTextView slidePromptView;
    ImageView popupMenuButton;

    /**
     * Holds the stream subscriptions made in this activity; clear() in onDestroy disposes all of
     * them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * True from the seek bar's start-touch event to its stop-touch event; while true,
     * updateProgress leaves the bar alone but still updates the position text.
     */
    private boolean isSeeking;
    /**
     * Id of the song whose art was last requested; loadSongArt compares against it so art is not
     * reloaded for the same song.
     */
    private long lastSongId;
    private boolean userPaused;
    private BroadcastReceiver userPresentReceiver;
    /**
     * Kept apart from the composite so updateAlbumArtSize can dispose the previous layout
     * subscription before it starts a new one, and so the subscriber can dispose itself.
     */
    Disposable albumArtSubscription;
    ImageView backgroundView;

    /** keeps the drawer from intercepting touches while the seek bar is dragged */
    private View.OnTouchListener seekBarTouchListener = new View.OnTouchListener() {
        // On ACTION_DOWN the parent is asked not to intercept, so a horizontal drag moves the
        // thumb instead of sliding the drawer; ACTION_UP allows interception again.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
            // Returning true consumes the event, so the seek bar would never see it; passing it on
            // here is what lets the bar move.
            view.onTouchEvent(event);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preference check runs before any window or view setup, so a disabled lock screen
        // finishes without inflating the layout.
        super.onCreate(savedInstanceState);
        // check if lockscreen is enabled
        if (!AppPreferences.getInstance(this).isScreenLockPlay()) {
            finish();
            return;
        }
        // Without storage permission the activity also finishes before any views or subscriptions
        // are created.
        if (!PermissionUtils.hasStoragePermissions((Context) this)) {
            finish();
            return;
        }

        //show on top of the keyguard screen
        getWindow().addFlags(4718592);

        // lay out into the display cutout on Android P and later
        enableCutoutMode();

        ATEActivity.b(this);

        // This drawable stays as the window background until applyBlurredBackground makes the
        // window transparent and shows the blurred art in backgroundView.
        getWindow().setBackgroundDrawableResource(R.drawable.lock_screen_bg);
        setContentView(R.layout.activity_lock_screen_drawer);
        // Must be created before setupViews, because setupViews calls updateClock, which posts
        // through handler2 via sendDelayedMessage.
        handler2 = new WeakHandler<>(this);
        // Read before setupViews, which sets the drawer width to this value.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        bindViews();
        setupViews();

        // finish when the user unlocks the device
        registerUserPresentReceiver();

        // observe the player time changes. (Progress Bar)
        disposables.add(PlaybackPositionTracker.getInstance().getPositionObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateProgress, e -> {
                    Logger.error("LockScreenActivity", "PlayerPresenter: Error refreshing time text", e);
                }));

        // when nothing is playing, show the current position once
        if (!PlayerBroadcastRelay.playing) {
            // run on a background thread.
            disposables.add(Single.fromCallable(PlaybackController::getDuration)
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateProgress, e -> {
                        ThrowableExtension.printStackTrace(e);
                    }));
        }

        if (progressBar != null) {
            // share() lets both subscribers below use one listener on the seek bar. LATEST keeps
            // only the newest event if the main thread falls behind.
            Flowable<SeekBarChangeEvent> seekChanges = RxSeekBar.changeEvents(progressBar)
                    .toFlowable(BackpressureStrategy.LATEST)
                    .ofType(SeekBarChangeEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .share();

            // This subscriber only flips isSeeking, which pauses and resumes progress updates from
            // the position stream.
            disposables.add(seekChanges.subscribe(event -> {
                        // just pause or unpause the time progress listener stream.
                        if (event instanceof SeekBarStartChangeEvent) {
                            // pause
                            isSeeking = true;
                        }
                        else if (event instanceof SeekBarStopChangeEvent) {
                            isSeeking = false;
                        }
                    },
                    e -> Logger.error(getClass().getSimpleName(), "Error in seek change event", e))
            );

            // Only progress changes made by the user pass the filter. The 15 ms debounce emits
            // only the last value in a quick burst of drag events. Each value that comes through
            // runs on the single scheduler, and its position is then shown on the main thread.
            disposables.add(seekChanges.ofType(SeekBarProgressChangeEvent.class)
                    .filter((Predicate<SeekBarProgressChangeEvent>) SeekBarProgressChangeEvent::fromUser)
                    .debounce(15, TimeUnit.MILLISECONDS)
                    .subscribe(progress -> disposables.add(Completable.fromAction(() -> {
                                PlaybackController.setSleepTimer(progress.progress());
                            })
                            .subscribeOn(Schedulers.single())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> showSongPosition(progress.progress()),
                                    e -> ThrowableExtension.printStackTrace(e))),
                            e -> Logger.error(getClass().getSimpleName(), "Error receiving seekbar progress", e)));
        }

        // observe song playing state
        disposables.add(PlayerBroadcastRelay.playingStateSubject.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> updatePlayPauseIcon(),
                        ThrowableExtension::printStackTrace));

        // observe player change events
        subscribePlayerEvents();

        // Observer to the song changes and update UI.
        observeSongChanges();

        // First sizing pass, made before any song has arrived; loadSongArt runs it again for each
        // new song.
        updateAlbumArtSize();
    }

    /**
     * Enable the cutout mode if the screen has one.
     */
    private void enableCutoutMode() {
        try {
            // layoutInDisplayCutoutMode exists only from API 28, so older devices skip this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // SHORT_EDGES lets the window draw into the cutout area along the short screen
                // edges, and the translucent status flag lets content draw under the status bar.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            // Failures are only printed, so onCreate continues with the default layout.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * A confirmation dialog: the positive button runs disableLockScreen, and cancel just closes
     * the dialog.
     */
    private void showMoreMenu() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.title(R.string.lock_screen_disable_confirm)
                .content(R.string.enable_lock_screen_tip)
                .negativeText(R.string.dialog_cancel)
                .positiveText(R.string.lock_screen_turn_off)
                .onPositive((dialog, which) -> disableLockScreen());
        dialogBuilder.show();
    }

    private void disableLockScreen() {
        AnalyticsUtils.logEvent(this,"锁屏播放器", "关闭锁屏");
        // With the preference off, every later onCreate finishes right away, which stops this
        // screen from appearing.
        AppPreferences.getInstance(this).disableScreenLockPlay();
        finish();
    }

    private void subscribePlayerEvents() {
        // The relay is initialised before its intentSubject is subscribed to.
        PlayerBroadcastRelay.init();

        disposables.add(PlayerBroadcastRelay.intentSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                    final String action = intent.getAction();
                    // Each known player action goes to its own handler method, and actions that
                    // match none of these strings are ignored.
                    if (action.equals("music.acsllc.musicplayer.metachanged")) {
                        onStop2();
                    } else if (action.equals("music.acsllc.musicplayer.playstatechanged")) {
                        onStop2();
                    } else  if (action.equals("music.acsllc.musicplayer.refresh")) {
                        onError();
                    } else if (action.equals("music.acsllc.musicplayer.playlistchanged")) {
                        onComplete();
                    }
                        },
                        e -> Logger.error("LockScreenActivity", "PlayerPresenter: Error sending broadcast", e)));
    }

    /**
     * After a one second delay, starts MusicService with the UI-recreated action
     * if no current song is known yet.
     */
    private void startMusicService() {
        // Waits one second and then, on the single scheduler, starts MusicService only if the
        // relay still has no current song. From Android O on, a service started in this way must
        // go through startForegroundService.
        disposables.add(Completable.timer(1, TimeUnit.SECONDS)
                .observeOn(Schedulers.single())
                .subscribe(() -> {
                    if (PlayerBroadcastRelay.currentSong == null) {
                        final Intent intent = new Intent(this, MusicService.class);
                        intent.setAction("music.acsllc.musicplayer.ui_recreated");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent);
                        }
                        else {
                            startService(intent);
                        }
                    }
                }, ThrowableExtension::printStackTrace));
    }

    private void showSongPosition(int position) {
        //calculate song position
        long elapsedTime = (position / 1000);
        songPositionText.setText(MusicUtils.formatDuration(this, elapsedTime));
    }

    private void registerUserPresentReceiver() {
        // The null check stops a second registration; the receiver finishes the activity when this
        // custom action is broadcast.
        if (userPresentReceiver == null) {
            userPresentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            registerReceiver(userPresentReceiver,
                    new IntentFilter("music.acsllc.musicplayer.user_present"));
        }
    }

    private void unregisterUserPresentReceiver() {
        // Setting the field back to null makes a repeated call do nothing instead of unregistering
        // twice.
        if (userPresentReceiver != null) {
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(this, "锁屏播放页面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes every stream added in this activity, including the album-art layout
        // subscription and any pending blur or service-start work.
        disposables.clear();
        if (progressBar != null) {
            // The listener is detached from the bar before the field is dropped, so the bar no
            // longer refers to it.
            progressBar.setOnTouchListener(null);
        }
        seekBarTouchListener = null;
        unregisterUserPresentReceiver();
    }

    /**
     * Must run after setContentView, because each lookup searches the inflated layout.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.drawer);
        timeText = findViewById(R.id.tv_time);
        dateText = findViewById(R.id.tv_date);
        albumArtView = findViewById(R.id.iv_album_art);
        songTitleText = findViewById(R.id.tv_song_title);
        prevButton = findViewById(R.id.iv_btn_pre);
        playPauseButton = findViewById(R.id.iv_btn_play_pause);
        nextButton = findViewById(R.id.iv_btn_next);
        songPositionText = findViewById(R.id.tv_song_position);
        songDurationText = findViewById(R.id.tv_song_duration);
        progressBar = findViewById(R.id.sb_song_progress);
        slidePromptView = findViewById(R.id.htv_slide_prompt);
        popupMenuButton = findViewById(R.id.iv_popup_menu);
        backgroundView = findViewById(R.id.iv_bg);
    }

    private void setupViews() {
        // The drawer starts open, and closing it is the unlock gesture handled in onDrawerClosed.
        drawerLayout.openDrawer(Gravity.END);
        drawerLayout.addDrawerListener(this);
        // A drawer as wide as the screen covers the whole window while it is open.
        drawerView.getLayoutParams().width = screenWidth;
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        popupMenuButton.setOnClickListener(this);
        progressBar.setOnTouchListener(seekBarTouchListener);
        progressBar.setThumb(VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_progress, null));
        songTitleText.setText("");
        slidePromptView.setCompoundDrawablesWithIntrinsicBounds(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_slide, null), null, null, null);
        // Starts the prompt animation; onSlideFinished schedules the next run, which repeats it in
        // a loop.
        showSlidePrompt();
        // Shows the current date and time and starts the 500 ms refresh cycle.
        updateClock();
    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerClosed(View drawerView) {
        AnalyticsUtils.logEvent(this,"锁屏播放器", "Slide to unlock");
        // The highlight is stopped before finishing so the prompt animation does not keep running
        // while the activity closes.
        slidePromptView.stopHighlight();
        finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        super.onServiceConnected(name, iBinder);
        // Runs the delayed check after the base class has handled the connection.
        startMusicService();
    }

    @Override
    public void onStop2() {
        super.onStop2();
    }

    @Override
    public void onBroadcastMessage(Message msg) {
        super.onBroadcastMessage(msg);
        // Dispatches the delayed messages sent through sendDelayedMessage; the base method sees
        // every message first.
        switch (msg.what) {
            case MESSAGE_TIME_CHANGED:
                updateClock();
                break;
            case SHOW_SLIDE_PROMPT:
                showSlidePrompt();
                break;
            case 8192:
                finish();
                break;
        }
    }

    @Override
    public void onSlideFinished() {
        // Schedules the next prompt run ANIM_DELAY (800 ms) after this one ends.
        sendDelayedMessage(SHOW_SLIDE_PROMPT, ANIM_DELAY);
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    private void sendDelayedMessage(int msgWhat, long delay) {
        // Skips posting when the same code is already pending, so calls from setupViews and from
        // the handler never run two clock or prompt loops at once.
        if (!handler2.hasMessages(msgWhat)) {
            handler2.sendEmptyMessageDelayed(msgWhat, delay);
        }
    }

    private void updateClock() {
        // refresh the clock every half second
        Date date = new Date();
        dateText.setText(dateFormat.format(date));
        timeText.setText(timeFormat.format(date));
        // Reschedules itself every 500 ms, so a change of minute shows within half a second.
        sendDelayedMessage(MESSAGE_TIME_CHANGED, 500);
    }

    /**
     * progress is in milliseconds, and the bar's max is also set in milliseconds in
     * observeSongChanges, so the two match.
     */
    private void updateProgress(long progress) {
        if (progressBar != null) {
            if (!isSeeking) {
                progressBar.setProgress((int) progress);
            }
            // e.g. 125000 ms becomes 125 seconds for the position label.
            long elapsedTime = (progress / 1000);
            songPositionText.setText(MusicUtils.formatDuration(this, elapsedTime));
        }

    }

    private void showSlidePrompt() {
        slidePromptView.startHighlight(HighLightTextView.Direction.RIGHT, this);
    }

    /**
     * Update the play/pause icon
     */
    private void updatePlayPauseIcon() {
        // Reads the relay's shared playing flag rather than the event value, so the icon matches
        // the current state whenever this is called.
        if (PlayerBroadcastRelay.playing) {
            playPauseButton.setImageResource(R.drawable.ic_lock_pause);
        }
        else {
            playPauseButton.setImageResource(R.drawable.ic_lock_play);
        }
    }

    private void observeSongChanges() {
        // distinctUntilChanged drops consecutive equal songs, so the views are not rebuilt when
        // the same song is sent again.
        disposables.add(PlayerBroadcastRelay.songSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(song -> {
                    loadSongArt(song);
                    updatePlayPauseIcon();

                    // update song info
                    StringBuilder songTitle = new StringBuilder(song.title)
                            .append(" - ")
                            .append((song.artistName != null
                                    && !TextUtils.isEmpty(song.artistName)) ?
                                    song.artistName : "<unknown>");

                    songTitleText.setText(songTitle.toString());

                    // update song duration info
                    final long duration = song.durationMs;
                    // The duration label is in whole seconds, while the bar's max stays in
                    // milliseconds.
                    songDurationText.setText(MusicUtils.formatDuration(this, duration / 1000));
                    progressBar.setMax((int) duration);
                },
                        ThrowableExtension::printStackTrace));
    }

    private void loadSongArt(Song song) {
        // The same song id returns early, so neither the art nor the blurred background is loaded
        // again.
        if (song.songId == lastSongId) {
            return;
        }
        lastSongId = song.songId;

        // Uses the application context, so this request is not bound to the activity lifecycle,
        // unlike the blur request below.
        Glide.with(getApplicationContext())
                .load(song)
                .error(R.drawable.ic_music_default_big)
                .into(albumArtView);

        // keep the album art square
        updateAlbumArtSize();

        // Asks for a small 128x128 centre-cropped bitmap, which keeps the blur input small.
        Glide.with(this)
                .load(song)
                .asBitmap()
                .centerCrop()
                .override(128,128)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource,
                                  GlideAnimation<? super Bitmap> transition) {
                        applyBlurredBackground(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // When the art fails to load, the default artwork is loaded as a bitmap
                        // and blurred instead, so a background is still shown.
                        super.onLoadFailed(e, errorDrawable);
                        // Load default background on exception
                        Glide.with(getApplicationContext())
                                .load(Integer.valueOf(R.drawable.ic_music_default_big))
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource,
                                                  GlideAnimation<? super Bitmap> transition) {
                                        applyBlurredBackground(resource);
                                    }
                                });
                    }
                });
    }

    private void applyBlurredBackground(Bitmap resource) {
        // The blur runs on the io scheduler, and its result is applied on the main thread.
        disposables.add(Single.fromCallable(() -> BitmapUtils.createBlurredRoundedBackground(resource, this, 2,
                25, 0x44000000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The window background is cleared so that backgroundView, now showing the
                    // blurred art, is what appears behind the content.
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    backgroundView.setImageDrawable(result);
                },ThrowableExtension::printStackTrace));
    }

    /**
     * Keep the album art square by sizing it to the smaller side of its parent.
     */
    private void updateAlbumArtSize() {
        // Disposes the previous layout subscription so that two of them never resize the view at
        // the same time.
        if (albumArtSubscription != null) {
            albumArtSubscription.dispose();
        }
        // The 30 ms debounce turns a burst of layout passes into one resize.
        albumArtSubscription = RxView.globalLayouts(albumArtView)
                .debounce(30, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createTime -> {
                    FrameLayout parent = (FrameLayout) albumArtView.getParent();
                    int parentWidth = parent.getMeasuredWidth();
                    int parentHeight = parent.getMeasuredHeight();

                    // A square parent needs no change, so the subscription disposes itself.
                    if (parentWidth == parentHeight) {
                        // parent is already square: stop listening
                        albumArtSubscription.dispose();
                        return;
                    }

                    // e.g. a 1080x1400 parent gives a 1080x1080 art view.
                    int min = Math.min(parentWidth, parentHeight);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) albumArtView.getLayoutParams();

                    params.width = min;
                    params.height = min;

                    albumArtView.setLayoutParams(params);
                }, ThrowableExtension::printStackTrace);
        // Also added to the composite so onDestroy disposes it if it is still active.
        disposables.add(albumArtSubscription);
    }

    @Override
    public void onClick(View v) {
        // Next runs on the calling thread, while play/pause and previous are handed to
        // BackgroundRunner.
        switch (v.getId()) {
            case R.id.iv_btn_next:
                AnalyticsUtils.logEvent(this, "锁屏播放器", "下一曲");
                PlaybackController.playNext(this);
                break;
            case R.id.iv_btn_play_pause:
                // user pause event
                if (PlayerBroadcastRelay.playing) {
                    AnalyticsUtils.logEvent(this, "锁屏播放器", "暂停");
                } else {
                    AnalyticsUtils.logEvent(this, "锁屏播放器", "播放");
                }
                userPaused = true;
                BackgroundRunner.submit(PlaybackController::togglePlayPause);
                break;
            case R.id.iv_btn_pre:
                AnalyticsUtils.logEvent(this, "锁屏播放器", "上一曲");
                BackgroundRunner.submit(()-> PlaybackController.playPrevious(this, true));
                break;
            case R.id.iv_popup_menu:
                AnalyticsUtils.logEvent(this, "锁屏播放器", "更多");
                showMoreMenu();
                break;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

}
