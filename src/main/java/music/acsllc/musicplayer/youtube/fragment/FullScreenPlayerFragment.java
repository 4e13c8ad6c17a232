/*
 * Shows the YouTube player full screen in landscape, with a control overlay that hides itself.
 * onCreateView makes the window fullscreen and immersive, forces landscape, and has
 * YoutubePlayerManager attach the player into playerContainer. It then registers one cached
 * PlayerListener and wires the controls; from then on, the listener updates the play state,
 * progress, duration and track text. Buttons and the seek bar send commands back through the
 * manager, and the seeking flag stops player ticks from moving the seek bar during a drag.
 * onDestroyView undoes the window changes, removes the listener and disposes subscriptions before
 * the views are unbound.
 */
package music.acsllc.musicplayer.youtube.fragment;

import io.reactivex.Flowable;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.SafeFragment;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.widgets.PlayPauseDrawable;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.listener.PlayerListenerAdapter;
import musicplayer.youtube.player.listener.PlayerListener;
import musicplayer.youtube.player.PlayerConstants.PlayerState;
import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class FullScreenPlayerFragment extends SafeFragment {

    private Unbinder unbinder;

    @BindView(R.id.player_control_prev)
    ImageView previousButton;

    @BindView(R.id.player_control_next)
    ImageView nextButton;

    @BindView(R.id.play_button)
    FloatingActionButton playPauseButton;

    @BindView(R.id.tracker_progree_seekbar)
    SeekBar progressSeekBar;

    @BindView(R.id.tracker_title)
    TextView trackerTitle;
    @BindView(R.id.tracker_artist)
    TextView trackerArtist;
    @BindView(R.id.tracker_elapse)
    TextView trackerElapse;

    @BindView(R.id.tracker_duration)
    TextView trackerDuration;
    @BindView(R.id.control_layer)
    View controlLayer;
    @BindView(R.id.player_container)
    FrameLayout playerContainer;

    @BindView(R.id.root_view)
    View rootView;

    @BindView(R.id.loading_view)
    SpinKitView loadingView;

    /**
     * Created once in the constructor and set as the button's image on each view creation, so it
     * outlives each view; setPlayPauseIcon only flips its state.
     */
    PlayPauseDrawable playPauseIcon;

    /**
     * Holds both seek bar subscriptions; onDestroyView clears it, which disposes them but leaves
     * it usable for the next onCreateView, since the constructor builds it only once.
     */
    private CompositeDisposable disposables;

    private IFrameYouTubePlayerView playerView;

    private PlayerListener playerListener;

    /**
     * True from the user's first touch on the seek bar until release; while true, updateProgress
     * leaves the thumb alone so player ticks don't fight the drag.
     */
    private boolean seeking;

    /**
     * Bound to the main looper so hideControlsTask runs on the UI thread.
     */
    private Handler handler;

    /**
     * Last video id seen by onVideoId; it starts null, so the first id reported always refreshes
     * the track text.
     */
    private String currentVideoId;

    private int sdkVersion;

    /**
     * Cached in onCreateView and used again in onDestroyView to undo the fullscreen, immersive and
     * orientation changes.
     */
    private Window window;
    private FragmentActivity activity;

    public FullScreenPlayerFragment() {
        playPauseIcon = new PlayPauseDrawable();
        disposables = new CompositeDisposable();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These must be set before setupStatusBar and setupImmersiveMode, which read window and
        // sdkVersion.
        sdkVersion = Build.VERSION.SDK_INT;
        activity = getActivity();
        window = activity.getWindow();

        View root = inflater.inflate(R.layout.player_fullscreen, container, false);
        unbinder = ButterKnife.bind(this, root);
        // FLAG_FULLSCREEN hides the status bar; landscape then holds for the whole activity until
        // onDestroyView sets it back to unspecified.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // setupImmersiveMode runs second and replaces the decor flags set by setupStatusBar with a
        // set that holds the same layout flags plus the hiding ones.
        setupStatusBar();
        setupImmersiveMode();

        unbinder = ButterKnife.bind(this, root);

        addPlayerToContainer();

        // The player view is obtained from the manager, not built here, and must be set before
        // initViews reads its position, duration and loading state.
        playerView = YoutubePlayerManager.getInstance().getPlayerView(activity);
        // getPlayerListener returns the cached instance, so the listener removed in onDestroyView
        // is the same one added here.
        playerView.addListener(getPlayerListener());

        initViews();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has already attached the player, so on the first resume the container has a
        // child and nothing happens; attaching happens only when the container is empty.
        attachPlayerIfNeeded();
    }

    private void attachPlayerIfNeeded() {
        if (playerContainer.getChildCount() < 1) {
            YoutubePlayerManager.getInstance().attachPlayer(playerContainer);
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the listener first keeps later player callbacks from touching views that unbind
        // is about to null.
        playerView.removeListener(playerListener);
        // The visibility listener is dropped before the flags are cleared; otherwise clearing them
        // would fire it and hide the bars again.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
        // The screen under this one is shown again with its bars, in any orientation.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Only the three hiding flags are masked out; other decor flags, such as the layout ones,
        // stay as they are.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // clear rather than dispose, so the same CompositeDisposable accepts new subscriptions if
        // the view is created again.
        disposables.clear();
        unbinder.unbind();
        super.onDestroyView();
    }

    private void initViews() {
        // Controls are wired and then synced with the player's current state, so the screen is
        // right before the first listener callback arrives.
        setupControls();
        updateTrackInfo();
        updatePlayState();
        updateProgress((int) playerView.getCurrentPosition());
        setupSeekBar();
        updateDurationText();
        // Reset because the field lives on the fragment while this layout is new and visible; left
        // false, scheduleHideControls would return early and the overlay would never hide.
        controlsVisible = true;
        scheduleHideControls(3000);

        // Returning true consumes every touch, so the root also gets the matching ACTION_UP. A tap
        // while visible posts the hide with no delay; a tap while hidden shows the overlay at
        // once, and its ACTION_UP then posts a 3000 ms hide.
        rootView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (controlsVisible) {
                        scheduleHideControls(0);
                    } else {
                        showControls();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    scheduleHideControls(3000);
                    break;
            }
            return true;
        });

    }

    @OnClick(R.id.back_button)
    public void onBack() {
        activity.getSupportFragmentManager().popBackStack();
    }

    private void updateTrackInfo() {
        // With no current track, the earlier title and artist stay.
        YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (song == null)
            return;

        trackerTitle.setText(song.getTitle());
        trackerArtist.setText(song.getArtist());
    }

    private void setupControls() {

        int accent = ThemeHelper.getControlColor(activity);

        if (playPauseButton != null) {
            // MULTIPLY with white leaves the icon's colors unchanged; the initial state comes from
            // PlayerBroadcastRelay.playing, and updatePlayState in initViews sets it again from
            // the player view.
            playPauseIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            playPauseButton.setImageDrawable(playPauseIcon);
            if (PlayerBroadcastRelay.playing)
                playPauseIcon.showPause(false);
            else
                playPauseIcon.showPlay(false);
        }

        if (playPauseButton != null)
            playPauseButton.setBackgroundTintList(ColorStateList.valueOf(accent));

        if (progressSeekBar != null) {
            progressSeekBar.getProgressDrawable().setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
            progressSeekBar.getThumb().setColorFilter(accent, PorterDuff.Mode.SRC_ATOP);
        }

        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(v -> {
                // Logs an analytics event whose label depends on whether playback was running at
                // the click, then toggles; the icon isn't changed here but when onStateChange
                // calls updatePlayState.
                AnalyticsUtils.logEvent(activity, "全屏播放器点击情况", PlayerBroadcastRelay.playing ? "暂停" : "播放");
                YoutubePlayerManager.getInstance().togglePlayPause();
            });
        }

        nextButton.setOnClickListener(v -> YoutubePlayerManager.getInstance().playNext());

        previousButton.setOnClickListener(v -> YoutubePlayerManager.getInstance().playPrevious());

    }

    private void setupSeekBar() {
        if (progressSeekBar != null) {
            // share() lets both subscriptions below use one listener on the seek bar; LATEST keeps
            // only the newest event if the consumer falls behind.
            Flowable<SeekBarChangeEvent> seekBarChangeEvents = RxSeekBar.changeEvents(progressSeekBar)
                    .toFlowable(BackpressureStrategy.LATEST)
                    .ofType(SeekBarChangeEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .share();

            // Only drag start and stop matter here, to set seeking; progress events pass through
            // without effect.
            disposables.add(seekBarChangeEvents.subscribe((io.reactivex.functions.Consumer<SeekBarChangeEvent>) seekBarChangeEvent -> {
                        if (seekBarChangeEvent instanceof SeekBarStartChangeEvent) {
                            seeking = true;
                        } else if (seekBarChangeEvent instanceof SeekBarStopChangeEvent) {
                            seeking = false;
                        }
                    },
                    (io.reactivex.functions.Consumer<Throwable>) error -> Logger.error(getClass().getSimpleName(),
                            "Error in seek change event", error)
            ));

            // Max is the player's duration truncated to int, so progress and max share the
            // player's units; for example, a duration of 205.6 gives max 205.
            progressSeekBar.setMax((int) playerView.getDuration());

            // Only user-made changes seek: setProgress calls from updateProgress report fromUser
            // false and are filtered out, so player ticks never cause a seek. debounce sends a
            // seek only after 15 ms without further movement, so a fast drag seeks once, to its
            // last position.
            disposables.add(seekBarChangeEvents.ofType(SeekBarProgressChangeEvent.class)
                    .filter((io.reactivex.functions.Predicate<SeekBarProgressChangeEvent>) SeekBarProgressChangeEvent::fromUser)
                    .debounce(15, TimeUnit.MILLISECONDS)
                    .subscribe(progressChangeEvent -> seekTo(progressChangeEvent.progress()),
                            error -> Logger.error(getClass().getSimpleName(),
                                    "Error receiving seekbar progress", error))
            );
        }
    }

    private void seekTo(float progress) {
        // The seek bar value is passed as is, so it is read as a position in the player's units.
        YoutubePlayerManager.getInstance().getPlayerView(activity).seekTo(progress);
    }

    private void updatePlayState() {
        // While the player is loading, the spinner takes the play button's place.
        if (playerView.isLoading()) {
            playPauseButton.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            playPauseButton.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        // The icon follows the player view's own isPlaying, not the relay flag used in
        // setupControls.
        setPlayPauseIcon(playerView.isPlaying());
    }

    public void setPlayPauseIcon(boolean playing) {
        if(playing)
            playPauseIcon.showPause(false);
        else
            playPauseIcon.showPlay(false);
    }

    private void updateProgress(int progress) {
        // During a drag the thumb stays under the finger, but the elapsed text still shows the
        // playing position.
        if (progressSeekBar != null && !seeking)
            progressSeekBar.setProgress(progress);
        if (trackerElapse != null) {
            trackerElapse.setText(MusicUtils.formatDuration(activity, progress));
        }
    }

    private void addPlayerToContainer() {
        // Unlike attachPlayerIfNeeded, this attaches without checking whether the container
        // already has a child.
        YoutubePlayerManager.getInstance().attachPlayer(playerContainer);
    }

    public PlayerListener getPlayerListener() {
        // Built once and cached so that add and remove get the same object; only the four
        // callbacks below are overridden.
        if (playerListener == null) {
            playerListener = new PlayerListenerAdapter() {

                @Override
                public void onStateChange(PlayerState playbackState) {

                    updatePlayState();
                }

                @Override
                public void onCurrentSecond(float second) {
                    // Fractional seconds are truncated, so 12.7 becomes 12 and the seek bar and
                    // elapsed text move in whole steps.
                    updateProgress((int) second);
                }

                @Override
                public void onVideoDuration(float duration) {
                    // Each reported duration replaces the range read in setupSeekBar, and the text
                    // is redrawn to match.
                    if (progressSeekBar != null)
                        progressSeekBar.setMax((int) duration);
                    updateDurationText();
                }

                @Override
                public void onVideoId(String videoId) {
                    // Only a change of id refreshes the title and artist; repeated reports of the
                    // same id do nothing.
                    if (!videoId.equals(currentVideoId)) {
                        currentVideoId = videoId;
                        updateTrackInfo();
                    }
                }
            };
        }
        return playerListener;
    }

    private void updateDurationText() {
        if (trackerDuration != null) {
            // Duration is truncated to int before formatting, the same as the seek bar max.
            trackerDuration.setText(MusicUtils.formatDuration(activity, (int) playerView.getDuration()));
        }
    }

    private void setupStatusBar() {
        // Make the system bars transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the translucent flags are cleared so the bar colors set below
            // take effect, and the layout flags let content draw behind the bars.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat, only translucency is available, so the status bar is made translucent
            // instead.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void setupImmersiveMode() {
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            // IMMERSIVE_STICKY lets a swipe bring the bars back for a moment before they hide
            // again.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            final View decorView = getActivity().getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(
                    (View.OnSystemUiVisibilityChangeListener) visibility -> {
                        // Re-enter immersive mode once the system bars come back.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        }
                    });
        }
    }

    /**
     * Tracks controlLayer's visibility; only hideControlsTask, showControls and initViews set it.
     */
    private boolean controlsVisible = true;

    private Runnable hideControlsTask = () -> {
        // Does nothing once the views are unbound, so a hide still pending after onDestroyView
        // changes nothing.
        if (controlLayer != null) {
            controlLayer.setVisibility(View.GONE);
            controlsVisible = false;
        }
    };

    private void scheduleHideControls(int delayMillis) {
        if (!controlsVisible)
            return;
        // Each call replaces any pending hide, so only the newest delay counts; calls while hidden
        // return above.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, delayMillis);
    }

    private void showControls() {
        if (controlsVisible)
            return;
        // A pending hide is cancelled so it can't undo this show.
        handler.removeCallbacks(hideControlsTask);
        controlLayer.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }
}
