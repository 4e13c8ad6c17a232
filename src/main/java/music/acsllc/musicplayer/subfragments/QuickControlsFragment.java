/*
 * Runs the mini-player. onCreateView binds the views, sends clicks to PlaybackController and
 * navigation, and subscribes to seek bar events and PlayerBroadcastRelay streams, all held in one
 * CompositeDisposable. Song events fill in the titles, the bar maximums and the artwork.
 * Playing-state events and the position tracker update the buttons and the bars, and one more
 * relay stream cross-fades the collapsed bar with the quick controls. Theme colors are applied in
 * onStart, and onDestroyView clears the subscriptions before the views are unbound.
 */
package music.acsllc.musicplayer.subfragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlaybackPositionTracker;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * The mini-player of local playback in the main screen's sliding panel. It has the layout and the
 * views of youtube.fragment.BottomPlayerFragment, the player of online playback, and drives the
 * music service through PlaybackController instead of the YouTube player. topContainer is the bar
 * shown while the panel is collapsed; quickControlFrame takes over as the panel slides up.
 */
public class QuickControlsFragment extends Fragment {

    /**
     * The collapsed bar; observePlayback sets its alpha from the relay value.
     */
    View topContainer;
    View quickControlFrame;
    ProgressBar mProgress;
    SeekBar mSeekBar;
    PlayPauseButton mPlayPauseExpanded;
    ImageView mPlayPause;
    TextView mTitle;
    TextView mTitleExpanded;
    TextView mArtist;
    TextView mArtistExpanded;
    ImageView mAlbumArt;
    ImageView mBlurredArt;
    ImageView mPlayQueue;
    View playPauseWrapperExpanded;
    MaterialIconView previous;
    MaterialIconView next;

    private Unbinder unbinder;
    /**
     * Holds every subscription of the current view. It is cleared, not disposed, so a recreated
     * view can add to it again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * While the user drags the seek bar, playback progress leaves its thumb alone.
     */
    private boolean trackingTouch;
    /**
     * Id of the song whose artwork is loaded; starting at -1 makes the first song load its art.
     */
    private long currentSongId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback_controls, container, false);
        unbinder = ButterKnife.bind(this, view);
        View playerContainer = view.findViewById(R.id.player_container);
        if (playerContainer != null) {
            // Only the online player puts a video there.
            playerContainer.setVisibility(View.GONE);
        }
        // The panel starts collapsed: only the bar shows until it slides.
        quickControlFrame.setAlpha(0f);
        quickControlFrame.setVisibility(View.GONE);

        // Each control logs an analytics event before it acts; both play buttons share one toggle.
        mPlayPause.setOnClickListener(v -> togglePlayPause());
        playPauseWrapperExpanded.setOnClickListener(v -> togglePlayPause());
        next.setOnClickListener(v -> {
            AnalyticsUtils.logEvent(getActivity(), "主界面小播放器", "下一曲");
            PlaybackController.playNext(getActivity());
        });
        previous.setOnClickListener(v -> {
            AnalyticsUtils.logEvent(getActivity(), "主界面小播放器", "上一曲");
            PlaybackController.playPrevious(getActivity(), false);
        });
        mPlayQueue.setOnClickListener(v -> {
            AnalyticsUtils.logEvent(getActivity(), "主界面小播放器", "队列");
            startActivity(NavigationUtils.createQueueIntent(getActivity()));
        });
        // A tap on the collapsed bar opens the now-playing screen.
        topContainer.setOnClickListener(v -> NavigationUtils.startNowPlaying(getActivity(), true));

        // Both calls run on each view creation, so their subscriptions last as long as this view.
        bindSeekBar();
        observePlayback();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Colors are applied on every start, so a theme changed elsewhere shows when the screen
        // returns.
        applyThemeColors();
    }

    private void togglePlayPause() {
        // The label reflects the state before the toggle.
        AnalyticsUtils.logEvent(getActivity(), "主界面小播放器", PlayerBroadcastRelay.playing ? "暂停" : "播放");
        // The expanded button flips at once from the cached state. Example: while paused, a tap
        // sets it played; when the playing event arrives, updatePlayPauseIcon finds isPlayed()
        // already equal to playing and does not animate a second time.
        mPlayPauseExpanded.setPlayed(!PlayerBroadcastRelay.playing);
        mPlayPauseExpanded.startAnimation();
        // The toggle runs off the main thread.
        BackgroundRunner.submit(PlaybackController::togglePlayPause);
    }

    private void bindSeekBar() {
        // share gives both subscribers one upstream, so the seek bar gets a single change
        // listener; LATEST keeps only the newest event when the main thread lags.
        Flowable<SeekBarChangeEvent> events = RxSeekBar.changeEvents(mSeekBar)
                .toFlowable(BackpressureStrategy.LATEST)
                .ofType(SeekBarChangeEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .share();
        disposables.add(events.subscribe(event -> {
            // Start and stop events bracket a drag, and updateProgress checks the flag to decide
            // whether to move the thumb.
            if (event instanceof SeekBarStartChangeEvent) {
                trackingTouch = true;
            } else if (event instanceof SeekBarStopChangeEvent) {
                trackingTouch = false;
            }
        }, ThrowableExtension::printStackTrace));
        // Only moves made by the user count, and debounce passes the last value once 15ms go by
        // without change, so a drag makes one call when it pauses, not one per step.
        disposables.add(events.ofType(SeekBarProgressChangeEvent.class)
                .filter(SeekBarProgressChangeEvent::fromUser)
                .debounce(15, TimeUnit.MILLISECONDS)
                .subscribe(event -> disposables.add(Completable.fromAction(() -> PlaybackController.setSleepTimer(event.progress()))
                                .subscribeOn(Schedulers.single())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(() -> {
                                    // Runs on the main thread after the controller call completes
                                    // on the single scheduler; the null check covers views that
                                    // are gone by then.
                                    if (mProgress != null) mProgress.setProgress(event.progress());
                                }, ThrowableExtension::printStackTrace)),
                        ThrowableExtension::printStackTrace));
    }

    private void observePlayback() {
        // init runs before the subscriptions below, which read its subjects.
        PlayerBroadcastRelay.init();
        disposables.add(PlayerBroadcastRelay.songSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSong, ThrowableExtension::printStackTrace));
        disposables.add(PlayerBroadcastRelay.playingStateSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> updatePlayPauseIcon(), ThrowableExtension::printStackTrace));
        disposables.add(PlaybackPositionTracker.getInstance().getPositionObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> updateProgress(position.intValue()), ThrowableExtension::printStackTrace));
        // The panel fades the collapsed bar out and the quick controls in as it slides up.
        disposables.add(PlayerBroadcastRelay.volumeSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(alpha -> {
                    // Skips values that arrive while the views are not bound.
                    if (topContainer == null) return;
                    topContainer.setAlpha(alpha);
                    quickControlFrame.setAlpha(1f - alpha);
                    // The thresholds allow for float error: at 1 the controls are GONE, and at 0
                    // the bar is INVISIBLE but keeps its space. At 0.4 the bar shows at 0.4 and
                    // the controls at 0.6.
                    quickControlFrame.setVisibility(alpha > 0.9999f ? View.GONE : View.VISIBLE);
                    topContainer.setVisibility(alpha < 0.0001f ? View.INVISIBLE : View.VISIBLE);
                }, ThrowableExtension::printStackTrace));
        if (PlayerBroadcastRelay.currentSong == null) {
            // Nothing has been published yet: a recreated UI asks the service for the current song.
            Context context = getActivity();
            // The check repeats after one second because a song may arrive in the meantime; the
            // context is taken now, while the fragment is attached.
            disposables.add(Completable.timer(1, TimeUnit.SECONDS)
                    .subscribe(() -> {
                        if (PlayerBroadcastRelay.currentSong == null && context != null) {
                            Intent intent = new Intent(context, MusicService.class);
                            intent.setAction("music.acsllc.musicplayer.ui_recreated");
                            context.startService(intent);
                        }
                    }, ThrowableExtension::printStackTrace));
        }
        // Sets the buttons from the cached state before any event arrives.
        updatePlayPauseIcon();
    }

    private void showSong(Song song) {
        // Drops events that arrive when the fragment is not added or the views are not bound.
        if (!isAdded() || mTitle == null) return;
        mTitle.setText(song.title);
        mTitleExpanded.setText(song.title);
        mArtist.setText(song.artistName);
        mArtistExpanded.setText(song.artistName);
        // Both bars use the duration as their maximum, so one position value lands at the same
        // point on each.
        mProgress.setMax(song.durationMs);
        mSeekBar.setMax(song.durationMs);
        // Titles and bars refresh on every event but artwork only when the song id changes, so
        // repeated events for the same song do not reload the images.
        if (song.songId != currentSongId) {
            currentSongId = song.songId;
            Context context = getActivity();
            Glide.with(this).load(song)
                    .placeholder(R.drawable.ic_music_default_big)
                    .error(R.drawable.ic_music_default_big)
                    .into(mAlbumArt);
            // A second load of the same song draws the blurred, color-filtered copy behind the
            // expanded controls.
            Glide.with(this).load(song)
                    .error(R.drawable.ic_music_default_big)
                    .bitmapTransform(new BlurTransformation(context, 8, 1),
                            new ColorFilterTransformation(context, 0x77000000))
                    .into(mBlurredArt);
        }
        updatePlayPauseIcon();
    }

    private void updateProgress(int position) {
        if (mProgress == null) return;
        mProgress.setProgress(position);
        // While the user drags, only the thin bar follows playback, so the thumb stays under the
        // finger.
        if (!trackingTouch) {
            mSeekBar.setProgress(position);
        }
    }

    private void updatePlayPauseIcon() {
        if (mPlayPause == null) return;
        boolean playing = PlayerBroadcastRelay.playing;
        mPlayPause.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        // The button animates only when its state really changes.
        if (mPlayPauseExpanded.isPlayed() != playing) {
            mPlayPauseExpanded.setPlayed(playing);
            mPlayPauseExpanded.startAnimation();
        }
    }

    private void applyThemeColors() {
        Context context = getActivity();
        // Skips the update when the fragment is detached or the views are not bound.
        if (context == null || mTitle == null) return;
        String themeKey = ThemeUtils.getThemeKey(context);
        int controlColor = ThemeHelper.getControlColor(context);
        mTitle.setTextColor(e_2.n(context, themeKey));
        mArtist.setTextColor(e_2.p(context, themeKey));
        mPlayPause.setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);
        mPlayQueue.setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);
        mProgress.getProgressDrawable().setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getProgressDrawable().setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getThumb().setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);
        // The expanded title and artist stay white whatever the theme.
        mTitleExpanded.setTextColor(Color.WHITE);
        mArtistExpanded.setTextColor(Color.WHITE);
        mPlayPauseExpanded.setColor(controlColor);
    }

    @Override
    public void onDestroyView() {
        // Subscriptions end before unbinding, so no queued event reaches a view that has been
        // released.
        disposables.clear();
        unbinder.unbind();
        super.onDestroyView();
    }
}
