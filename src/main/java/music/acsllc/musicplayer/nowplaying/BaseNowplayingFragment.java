/*
 * Drives a now-playing screen from the player's state. onCreateView inflates the style's layout
 * and binds its views. setupViews wires the controls and subscribes to the song, play-state and
 * position streams, delivering each of them on the main thread. Every subscription goes into the
 * single subscriptions composite, which onDestroyView clears together with the view binding, so
 * setupViews belongs after onCreateView and at most once per view. currentSongId links the song
 * stream to art loading, and trackingTouch links the seek bar's drag events to position updates.
 */
package music.acsllc.musicplayer.nowplaying;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.helpers.RepeatMode;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlaybackPositionTracker;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.PlayPauseButton;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Common part of the now-playing styles. A style gives its layout through getLayoutId, calls
 * setupViews once its view exists, and names the view that receives the album art through
 * setupArtView. The art bitmap of every new song also goes to applyBlurredArt, and refreshAdVisibility
 * runs on every song change. Views a layout lacks stay null and are skipped.
 */
public abstract class BaseNowplayingFragment extends Fragment {

    /**
     * These views are filled in by ButterKnife.bind in onCreateView and released by unbind in
     * onDestroyView.
     */
    ImageView albumart;
    TextView songtitle;
    TextView songalbum;
    TextView songartist;
    TextView songduration;
    TextView elapsedtime;
    MaterialIconView next;
    MaterialIconView previous;
    View shuffle;
    PlayPauseButton mPlayPause;
    View playPauseWrapper;
    FloatingActionButton playPauseFloating;
    SeekBar mProgress;
    Toolbar toolbar;

    protected String ateKey;
    protected int accentColor;
    /**
     * Holds the listeners' and streams' subscriptions for the current view. onDestroyView uses
     * clear, not dispose, so the same composite still accepts new subscriptions if the view is
     * created again.
     */
    protected CompositeDisposable subscriptions = new CompositeDisposable();

    private Unbinder unbinder;
    private View artView;
    /**
     * Id of the song whose art was last requested. -1 means none, so the first song after a new
     * view always loads art.
     */
    private long currentSongId = -1;
    /**
     * True while the user drags the thumb. updateProgress then leaves the bar alone, so playback
     * ticks don't pull the thumb away from the finger.
     */
    private boolean trackingTouch;
    /**
     * These start out already disposed, so the first remove before a replacement has nothing to
     * cancel.
     */
    private Disposable shuffleTimer = Disposables.disposed();
    private Disposable seekTask = Disposables.disposed();
    private Disposable shuffleTint = Disposables.disposed();

    abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme key is read first because both colour lookups take it.
        ateKey = ThemeUtils.getThemeKey(getActivity());
        accentColor = e_2.j(getActivity(), ateKey);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * Text colour of the style; the theme's primary text colour unless a style decides otherwise.
     */
    protected int getTextColor() {
        return e_2.n(getActivity(), ateKey);
    }

    public void setupViews() {
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }
        int textColor = getTextColor();
        // The array may hold nulls for text views the layout lacks; each one is checked before it
        // is tinted.
        for (TextView textView : new TextView[]{songtitle, songalbum, songartist, songduration, elapsedtime}) {
            if (textView != null) textView.setTextColor(textColor);
        }
        // A TextView runs a marquee only while it is selected or focused, so this lets a long
        // title scroll.
        if (songtitle != null) songtitle.setSelected(true);

        // One listener is shared by all three possible play/pause views, so they all toggle the
        // same way.
        View.OnClickListener playPauseListener = v -> togglePlayPause();
        if (mPlayPause != null) {
            mPlayPause.setColor(accentColor);
            mPlayPause.setOnClickListener(playPauseListener);
        }
        if (playPauseWrapper != null) playPauseWrapper.setOnClickListener(playPauseListener);
        if (playPauseFloating != null) {
            playPauseFloating.setBackgroundTintList(ColorStateList.valueOf(accentColor));
            playPauseFloating.setOnClickListener(playPauseListener);
        }
        // Each button logs an analytics event before it acts.
        if (next != null) next.setOnClickListener(v -> {
            AnalyticsUtils.logEvent(getActivity(), "全屏播放器点击情况", "下一曲");
            PlaybackController.playNext(getActivity());
        });
        if (previous != null) previous.setOnClickListener(v -> {
            AnalyticsUtils.logEvent(getActivity(), "全屏播放器点击情况", "上一曲");
            PlaybackController.playPrevious(getActivity(), false);
        });
        if (shuffle != null) shuffle.setOnClickListener(v -> {
            AnalyticsUtils.logEvent(getActivity(), "全屏播放器点击情况", "随机");
            Intent intent = new Intent(getActivity(), MusicService.class);
            intent.setAction("music.acsllc.musicplayer.shuffle");
            getActivity().startService(intent);
            // The previous timer is removed and disposed, so rapid taps tint only once, 300 ms
            // after the last tap. startService returns before the service has handled the intent,
            // and the delay gives the mode time to change before it is read back.
            subscriptions.remove(shuffleTimer);
            shuffleTimer = Completable.timer(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::tintShuffleButton, ThrowableExtension::printStackTrace);
            subscriptions.add(shuffleTimer);
        });
        if (mProgress != null) {
            mProgress.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            mProgress.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            bindSeekBar();
        }

        PlayerBroadcastRelay.init();
        // Every stream is observed on the main thread because each handler touches views.
        subscriptions.add(PlayerBroadcastRelay.songSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateSong, ThrowableExtension::printStackTrace));
        subscriptions.add(PlayerBroadcastRelay.playingStateSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> updatePlayPauseState(), ThrowableExtension::printStackTrace));
        subscriptions.add(PlaybackPositionTracker.getInstance().getPositionObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateProgress, ThrowableExtension::printStackTrace));
        if (!PlayerBroadcastRelay.playing) {
            // Nothing ticks while paused, so the position is read once.
            subscriptions.add(Single.fromCallable(PlaybackController::getDuration)
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateProgress, ThrowableExtension::printStackTrace));
        }
        // Sets the buttons from the current playing flag right away rather than waiting for the
        // next state emission.
        updatePlayPauseState();
    }

    public void setupArtView(View view) {
        artView = view;
        // If a song is already known, its art loads now. Otherwise the first updateSong loads it.
        if (PlayerBroadcastRelay.currentSong != null) {
            loadArt(PlayerBroadcastRelay.currentSong);
        }
    }

    private void bindSeekBar() {
        // share lets both subscribers below use one listener on the seek bar. LATEST keeps only
        // the newest event when handling falls behind.
        Flowable<SeekBarChangeEvent> events = RxSeekBar.changeEvents(mProgress)
                .toFlowable(BackpressureStrategy.LATEST)
                .ofType(SeekBarChangeEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .share();
        subscriptions.add(events.subscribe(event -> {
            if (event instanceof SeekBarStartChangeEvent) {
                trackingTouch = true;
            } else if (event instanceof SeekBarStopChangeEvent) {
                trackingTouch = false;
            }
        }, ThrowableExtension::printStackTrace));
        // Only changes made by the user pass, and only after 15 ms without a further change, so a
        // drag triggers one call when it pauses rather than one per pixel.
        subscriptions.add(events.ofType(SeekBarProgressChangeEvent.class)
                .filter(SeekBarProgressChangeEvent::fromUser)
                .debounce(15, TimeUnit.MILLISECONDS)
                .subscribe(event -> {
                            // Disposes a call that is still pending before starting the next, so
                            // only the latest drag value reaches the elapsed-time text.
                            subscriptions.remove(seekTask);
                            seekTask = Completable.fromAction(() -> PlaybackController.setSleepTimer(event.progress()))
                                    .subscribeOn(Schedulers.single())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(() -> showElapsed(event.progress()), ThrowableExtension::printStackTrace);
                            subscriptions.add(seekTask);
                        },
                        ThrowableExtension::printStackTrace));
    }

    private void togglePlayPause() {
        // The label comes from the state before toggling.
        AnalyticsUtils.logEvent(getActivity(), "全屏播放器点击情况", PlayerBroadcastRelay.playing ? "暂停" : "播放");
        if (mPlayPause != null) {
            // The button flips at once, before the toggle handed to BackgroundRunner has taken
            // effect. When the new state arrives, updatePlayPauseState sees the button already
            // matches and does not animate again.
            mPlayPause.setPlayed(!PlayerBroadcastRelay.playing);
            mPlayPause.startAnimation();
        }
        BackgroundRunner.submit(PlaybackController::togglePlayPause);
    }

    private void updateSong(Song song) {
        // The relay can emit after the fragment is detached, when getActivity is null and views
        // should not change.
        if (!isAdded()) return;
        if (songtitle != null) songtitle.setText(song.title);
        if (songartist != null) songartist.setText(song.artistName);
        if (songalbum != null) songalbum.setText(song.albumName);
        // Duration is passed in whole seconds: 215000 ms becomes 215.
        if (songduration != null) songduration.setText(MusicUtils.formatDuration(getActivity(), song.durationMs / 1000));
        // The maximum stays in milliseconds so that positions can be set on the bar without
        // conversion.
        if (mProgress != null) mProgress.setMax(song.durationMs);
        updatePlayPauseState();
        // Text is refreshed on every emission, but art, ad and shuffle tint change only for a new
        // id. A second emission for the same song, such as after a pause, updates only the text.
        if (song.songId != currentSongId) {
            loadArt(song);
            refreshAdVisibility();
            tintShuffleButton();
        }
    }

    private void loadArt(Song song) {
        // The id is stored before the early return, so a layout with no art view doesn't retry on
        // every emission of the same song.
        currentSongId = song.songId;
        if (artView == null && albumart == null) return;
        // Glide.with(this) ties the load to this fragment's lifecycle. The isAdded checks below
        // cover results that arrive after the fragment is detached.
        Glide.with(this).load(song).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                if (!isAdded()) return;
                // albumart takes precedence, and artView is filled only when albumart is absent.
                // applyBlurredArt gets the bitmap in either case.
                if (albumart != null) {
                    albumart.setImageBitmap(resource);
                } else if (artView instanceof ImageView) {
                    ((ImageView) artView).setImageBitmap(resource);
                }
                applyBlurredArt(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (isAdded()) resetBlur();
            }
        });
    }

    private void updateProgress(long position) {
        if (mProgress != null && !trackingTouch) {
            // The position is in milliseconds and the bar's maximum is the song length in
            // milliseconds, so the int cast fits any song under about 24 days.
            mProgress.setProgress((int) position);
        }
        showElapsed(position);
    }

    private void showElapsed(long position) {
        if (elapsedtime != null && isAdded()) {
            elapsedtime.setText(MusicUtils.formatDuration(getActivity(), position / 1000));
        }
    }

    private void updatePlayPauseState() {
        boolean playing = PlayerBroadcastRelay.playing;
        // Animates only on a real change, so states already shown by togglePlayPause or repeated
        // emissions don't replay the animation.
        if (mPlayPause != null && mPlayPause.isPlayed() != playing) {
            mPlayPause.setPlayed(playing);
            mPlayPause.startAnimation();
        }
        if (playPauseFloating != null) {
            playPauseFloating.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }

    /**
     * The shuffle view is drawn in the accent colour while the queue is shuffled.
     */
    public void tintShuffleButton() {
        if (shuffle == null) return;
        // Disposes a lookup that is still running, so only the latest result tints the view.
        subscriptions.remove(shuffleTint);
        // The mode is read on an io thread and applied on the main thread. Only an ImageView
        // shuffle view is tinted; any other kind is left as it is.
        shuffleTint = Single.fromCallable(PlaybackController::getRepeatMode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mode -> {
                    if (shuffle instanceof ImageView && isAdded()) {
                        ((ImageView) shuffle).setColorFilter(mode == RepeatMode.SHUFFLE_ALL ? accentColor : getTextColor(),
                                PorterDuff.Mode.SRC_ATOP);
                    }
                }, ThrowableExtension::printStackTrace);
        subscriptions.add(shuffleTint);
    }

    /**
     * Called on every song change; styles that show an ad card decide here whether it shows.
     */
    protected void refreshAdVisibility() {
    }

    /**
     * Gets the art bitmap of each new song; styles with a blurred background draw it here.
     */
    public void applyBlurredArt(Bitmap bitmap) {
    }

    /**
     * The song has no art: the default picture takes its place.
     */
    public void resetBlur() {
        if (albumart != null) {
            albumart.setImageResource(R.drawable.ic_music_default_big);
        }
        // Clears a separate art ImageView, but not when artView is the same view as albumart,
        // which already shows the default picture.
        if (artView instanceof ImageView && artView != albumart) {
            ((ImageView) artView).setImageDrawable(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the mode on each start, since it may have changed while the fragment was
        // stopped.
        tintShuffleButton();
    }

    @Override
    public void onDestroyView() {
        // Clears before unbinding, so no stream callback runs against views that are being
        // released.
        subscriptions.clear();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        artView = null;
        // Reset so that the next view loads art for the current song again instead of treating it
        // as already shown.
        currentSongId = -1;
        super.onDestroyView();
    }
}
