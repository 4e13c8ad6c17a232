/*
 * Shows the collapsed bottom player for the current YouTube track: title, artist, a blurred
 * thumbnail, two play/pause buttons, a progress bar and a seek bar. onCreateView binds the views
 * and puts every Rx subscription into one CompositeDisposable. It then attaches the shared player
 * view from YoutubePlayerManager to playerContainer and registers a cached listener on that view.
 * Player callbacks and PlaybackPositionTracker feed the bars, and alpha values from
 * PlayerBroadcastRelay.volumeSubject cross-fade topContainer against the quick-controls frame.
 * Clicks are forwarded to YoutubePlayerManager, or push and pop a queue fragment on the activity's
 * back stack, and onDestroyView undoes the setup before the views are unbound.
 */
package music.acsllc.musicplayer.youtube.fragment;

import io.reactivex.Flowable;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.request.target.Target;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;

import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.GestureHandler;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.PlaybackPositionTracker;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.PlayPauseButton;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.PlayerConstants;
import musicplayer.youtube.player.listener.PlayerListener;
import musicplayer.youtube.player.listener.PlayerListenerAdapter;

import net.steamcrafted.materialiconlib.MaterialIconView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public class BottomPlayerFragment extends Fragment {

    @BindView(R.id.topContainer)
    View topContainer;

    @BindView(R.id.quick_controls_frame)
    View quickControlFrame;

    @BindView(R.id.song_progress_normal)
    ProgressBar mProgress;

    @BindView(R.id.song_progress)
    SeekBar mSeekBar;

    @BindView(R.id.playpause)
    PlayPauseButton mPlayPauseExpanded;

    @BindView(R.id.play_pause)
    ImageView mPlayPause;

    @BindView(R.id.title)
    TextView mTitle;

    @BindView(R.id.song_title)
    TextView mTitleExpanded;

    @BindView(R.id.artist)
    TextView mArtist;

    @BindView(R.id.song_artist)
    TextView mArtistExpanded;

    @BindView(R.id.album_art_nowplayingcard)
    ImageView mAlbumArt;

    @BindView(R.id.blurredAlbumart)
    ImageView mBlurredArt;

    @BindView(R.id.iv_open_play_queue)
    ImageView mPlayQueue;

    @BindView(R.id.playpausewrapper)
    View playPauseWrapperExpanded;

    @BindView(R.id.previous)
    MaterialIconView previous;

    @BindView(R.id.next)
    MaterialIconView next;

    @BindView(R.id.player_container)
    FrameLayout playerContainer;

    /**
     * Created only when gestures are enabled in AppPreferences and null otherwise, which is why
     * unbindSeekBarEvents checks it before detaching.
     */
    GestureHandler fullScreenHelper;

    /**
     * Created in the constructor, not in onCreateView, so one instance serves every view this
     * fragment creates; onDestroyView calls clear(), which leaves it able to take new
     * subscriptions when the view is recreated.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Obtained from the YoutubePlayerManager singleton in onCreateView; updatePlayPauseIcon and
     * playPauseClicked read it, so neither may run before that assignment.
     */
    private IFrameYouTubePlayerView youTubePlayerView;

    private Unbinder unbinder;

    /**
     * True between the seek bar's start-touch and stop-touch events; while it is set, position
     * updates move only mProgress, so the seek bar thumb stays where the user is dragging it.
     */
    private boolean mTrackingTouch;
    /**
     * Holds the pending one-shot layout subscription that sizes playerContainer; a non-null value
     * keeps resizePlayerContainer from subscribing a second time.
     */
    private Disposable progressDisposable;
    /**
     * Starts null, so the first id reported to onVideoId always counts as a change and refreshes
     * the track info.
     */
    private String currentVideoId;
    /**
     * Cached by getPlayerListener so that onDestroyView can remove the same instance it added.
     */
    private PlayerListener playerListener;
    private View rootView;

    public BottomPlayerFragment() {

        compositeDisposable = new CompositeDisposable();
    }

    /**
     * Returns early while the fragment is not added, because callbacks from the shared player and
     * from the position stream can still arrive after that. Example: with mTrackingTouch true and
     * progressTo 42, mProgress shows 42 while mSeekBar keeps the user's drag position.
     */
    private void updateSeekProgress(int progressTo){
        if (!isAdded()) return;

        mProgress.setProgress(progressTo);

        if (! mTrackingTouch){
            mSeekBar.setProgress(progressTo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_playback_controls, container, false);

        // Binding has to come before every step below, because each of them reads @BindView
        // fields.
        unbinder = ButterKnife.bind(this, view);
        rootView = view;
        // Only an initial color; applyThemeColors later replaces it with the theme's control
        // color.
        mPlayPauseExpanded.setColor(Color.WHITE);
        // bind event

        bindSeekBarEvents();

        // A single tap anywhere on root_view logs an analytics event and then opens the
        // full-screen player, as long as the fragment is still added.
        if (AppPreferences.getInstance(getActivity()).isGesturesEnabled()) {
            fullScreenHelper = new GestureHandler() {
                @Override
                public void onSingleTap() {
                    if (!isAdded()) {
                        return;
                    }

                    AnalyticsUtils.logEvent(
                            getActivity(),
                            "\u4e3b\u754c\u9762\u5c0f\u64ad\u653e\u5668",
                            "\u8fdb\u5165\u5168\u5c4f\u64ad\u653e\u5668"
                    );
                    YoutubeNavigator.openPlayer(getActivity());
                }
            };
            fullScreenHelper.attach(view.findViewById(R.id.root_view));
        }

        // This subscription and the one below go into compositeDisposable and last until
        // onDestroyView clears it.
        observePlaybackTime();

        bindTopAlphaChanges();

        // ui changes
        refreshTrackInfo();

        // attach it to container
        attachPlayerContainer();
        // The view belongs to the manager singleton, so this fragment only adds its listener here
        // and removes that same instance in onDestroyView, leaving the view itself alone.
        youTubePlayerView = YoutubePlayerManager.getInstance().getPlayerView(getActivity());
        youTubePlayerView.addListener(getPlayerListener());

        // Runs after the listener is registered, so the icons match the player's current state
        // even before any state change arrives.
        updatePlayPauseIcon();
        return view;
    }

    /**
     * Turns each alpha from the relay into a cross-fade: topContainer takes the alpha and
     * quickControlFrame takes 1 - alpha. BackpressureStrategy.LATEST and distinctUntilChanged drop
     * stale and repeated values before they reach the main thread.
     */
    private void bindTopAlphaChanges() {
        compositeDisposable.add(
                PlayerBroadcastRelay.volumeSubject
                        .toFlowable(BackpressureStrategy.LATEST)
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(alpha -> {

                            // When the incoming alpha is lower than topContainer's current alpha,
                            // the quick controls are about to fade in, so they must be made
                            // visible first. Example: current 0.8 and new 0.5 makes the frame
                            // VISIBLE at alpha 0.5.
                            if (topContainer.getAlpha() > alpha && !quickControlFrame.isShown()){
                                quickControlFrame.setVisibility(View.VISIBLE);
                            }

                            topContainer.setAlpha(alpha);

                            // setting up the alpha now

                            float old = quickControlFrame.getAlpha();

                            // Example: an alpha of 0.25 gives the quick controls 0.75, and an
                            // alpha of 1 gives them 0.
                            float quickAlpha = 1f - alpha;

                            quickControlFrame.setAlpha(quickAlpha);

                            // Sets the frame to GONE, so it stops taking touches, only once it has
                            // faded to near zero on a falling alpha; comparing with old avoids
                            // toggling when the alpha was already zero.
                            if (quickControlFrame.getAlpha() < 0.0001 && old > quickControlFrame.getAlpha()){
                                if (quickControlFrame.isShown()){
                                    quickControlFrame.setVisibility(View.GONE);
                                }
                            }

                        }, e-> ThrowableExtension.printStackTrace(e))
        );
    }

    /**
     * Acts as a toggle. If the top back-stack entry is named QueueFragment, it is popped;
     * otherwise a new QueueFragment is added over the fragment_container content under that same
     * name, which is what lets the next click find it.
     */
    @OnClick(R.id.iv_open_play_queue)
    public void openQueue(){
        AnalyticsUtils.logEvent(
                getActivity(),
                "\u4e3b\u754c\u9762\u5c0f\u64ad\u653e\u5668",
                "\u961f\u5217"
        );
        FragmentManager sfm = getActivity().getSupportFragmentManager();

        int count = sfm.getBackStackEntryCount();

        if (count > 0) {
            int position = count - 1;
            FragmentManager.BackStackEntry entry = sfm.getBackStackEntryAt(position);

            // Only the topmost entry is checked, so a queue entry lying under other entries is not
            // found here.
            if ("QueueFragment".equals(entry.getName())) {
                try{
                    // popBackStack throws once the manager's state is saved; the error is printed
                    // and the click has no effect.
                    sfm.popBackStack();
                }catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                }

                return;
            }
        }

        QueueFragment queueFragment = new QueueFragment();

        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();

        // The current fragment is hidden rather than replaced, which keeps its state; popping the
        // queue entry reverses the transaction and shows it again.
        Fragment x = sfm.findFragmentById(R.id.fragment_container);
        try{
            if (x != null){
                ft.hide(x);
            }

            // commitAllowingStateLoss lets the transaction go through even after the activity has
            // saved its state.
            ft.add(R.id.fragment_container, queueFragment)
                    .addToBackStack("QueueFragment")
                    .commitAllowingStateLoss();

        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }

    }



    /**
     * The expanded button flips its own icon from its own isPlayed flag before playback is
     * toggled. When the player then reports its new state, updatePlayPauseIcon leaves this button
     * alone if the button already matches.
     */
    @OnClick(R.id.playpause)
    public void playPauseInExpandedClicked(){
        if (mPlayPauseExpanded.isPlayed()) {
            AnalyticsUtils.logEvent(
                    getActivity(),
                    "\u4e3b\u754c\u9762\u5c0f\u64ad\u653e\u5668",
                    "\u6682\u505c"
            );
            mPlayPauseExpanded.setPlayed(false);
            mPlayPauseExpanded.startAnimation();
        } else {
            AnalyticsUtils.logEvent(
                    getActivity(),
                    "\u4e3b\u754c\u9762\u5c0f\u64ad\u653e\u5668",
                    "\u64ad\u653e"
            );
            mPlayPauseExpanded.setPlayed(true);
            mPlayPauseExpanded.startAnimation();
        }

        // toggle playback
        YoutubePlayerManager.getInstance().togglePlayPause();
    }

    @OnClick(R.id.play_pause)
    public void playPauseClicked() {

        // The state is read before playback is toggled; onStateChange calls updatePlayPauseIcon
        // once the player reports the state that results.
        boolean isPlaying = youTubePlayerView.isPlaying();

        if (isPlaying) {
            AnalyticsUtils.logEvent(
                    getActivity(),
                    "\u4e3b\u754c\u9762\u5c0f\u64ad\u653e\u5668",
                    "\u6682\u505c"
            );

            try {
                // Below Lollipop the drawable is loaded through AppCompatResources, which can
                // inflate resources, such as vectors, that the older platform loader cannot. A
                // failure is printed and the icon is left unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mPlayPause.setImageDrawable(
                            android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_pause)
                    );
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_pause);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else {
            AnalyticsUtils.logEvent(
                    getActivity(),
                    "\u4e3b\u754c\u9762\u5c0f\u64ad\u653e\u5668",
                    "\u64ad\u653e"
            );
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mPlayPause.setImageDrawable(
                            android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_play)
                    );
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_play);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // toggle playback
        YoutubePlayerManager.getInstance().togglePlayPause();
    }

    /**
     * Only logs and delegates; the title and icons are updated when the player's listener
     * callbacks report the new video and state.
     */
    @OnClick(R.id.next)
    public void nextClicked(){
        AnalyticsUtils.logEvent(
                getActivity(),
                "Youtube\u4e3b\u754c\u9762\u5c0f\u64ad\u653e\u5668",
                "\u4e0b\u4e00\u66f2"
        );
        YoutubePlayerManager.getInstance().playNext();
    }

    @OnClick(R.id.previous)
    public void previousClicked(){
        AnalyticsUtils.logEvent(
                getActivity(),
                "Youtube\u4e3b\u754c\u9762\u5c0f\u64ad\u653e\u5668",
                "\u4e0a\u4e00\u66f2"
        );
        YoutubePlayerManager.getInstance().playPrevious();
    }

    /**
     * Builds the adapter on the first call and returns the cached instance after that; it
     * overrides only the callbacks this fragment needs and sends each one to the matching view
     * update.
     */
    public PlayerListener getPlayerListener() {

        if (playerListener == null) {
            playerListener = new PlayerListenerAdapter() {
                @Override
                public void onReady() {
                    super.onReady();

                    // Only cues when the shared view has no video loaded. This avoids restarting a
                    // track that is already set. A new process has an online player type but no queue.
                    if (TextUtils.isEmpty(youTubePlayerView.getVideoId()) && YoutubePlayerManager.getInstance().getCurrentTrack() != null) {
                        YoutubePlayerManager.getInstance().cueCurrent();
                    }
                }

                @Override
                public void onStateChange(PlayerConstants.PlayerState playerState) {
                    updatePlayPauseIcon();
                }

                @Override
                public void onCurrentSecond(float second) {
                    // The cast drops the fractional part, so the bars move in whole steps (12.9
                    // becomes 12), matching the integer maximum set in onVideoDuration.
                    updateSeekProgress((int)second);
                }

                @Override
                public void onVideoDuration(float maximum) {
                    setProgressMaximum((int)maximum);
                }

                @Override
                public void onVideoId(String videoId) {

                    // Refreshes only when the id differs from the last one seen, so repeated
                    // reports for the same video do not reload the thumbnail.
                    if (!videoId.equals(currentVideoId)){
                        currentVideoId = videoId;

                        // refresh info like title and thumbnail

                        refreshTrackInfo();
                    }
                }

            };
        }

        return playerListener;
    }

    /**
     * Does nothing when there is no current track or the fragment is not added; otherwise it
     * copies the title and artist into both the collapsed and expanded text views and starts
     * loading the thumbnail.
     */
    private void refreshTrackInfo(){
        YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (song == null) return;

        if (!isAdded()) return;

        // update views
        mTitle.setText(song.getTitle());
        mTitleExpanded.setText(song.getTitle());

        mArtist.setText(song.getArtist());
        mArtistExpanded.setText(song.getArtist());

        loadAlbumArt(song);
    }

    /**
     * Moves the shared player into this container and then schedules a 16:9 resize; it runs from
     * onCreateView and again from every onResume, so the player is re-attached each time the
     * fragment resumes.
     */
    private void attachPlayerContainer() {
        YoutubePlayerManager.getInstance().attachPlayer(playerContainer);
        resizePlayerContainer();
    }

    /**
     * Waits for a global layout of playerContainer, debounced by 30 ms so that a burst of layouts
     * yields one event, then sets the width from the measured height at 16:9. Example: height 90
     * gives width 90 * 16 / 9 = 160, and because integer division rounds down, height 100 gives
     * 177.
     */
    private void resizePlayerContainer(){
        if (progressDisposable == null) {
            progressDisposable = com.jakewharton.rxbinding2.view.RxView.globalLayouts(playerContainer)
                    .debounce(30L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(event -> {
                        //Do resize
                        int height = playerContainer.getMeasuredHeight();

                        Log.d("BottomFragment", "bottom player height:" + height);

                        int width = height * 16 / 9;

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
                        layoutParams.width = width;
                        layoutParams.height = height;
                        playerContainer.setLayoutParams(layoutParams);

                        // Disposing after the first resize makes the subscription one-shot, so the
                        // layout pass caused by setLayoutParams does not start another resize;
                        // nulling the field lets a later call subscribe again.
                        if (progressDisposable != null) {
                            progressDisposable.dispose();
                            progressDisposable = null;
                        }
                    }, e -> ThrowableExtension.printStackTrace(e));
        }
    }

    /**
     * Each value is received on the io scheduler and handed to the main thread, then cast to int
     * before it updates the bars.
     */
    private void observePlaybackTime() {
        compositeDisposable.add(PlaybackPositionTracker.getInstance().getPositionObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(positionInMilli -> updateSeekProgress(positionInMilli.intValue()),
                        e -> Logger.error("QueueFragment", "PlayerPresenter: Error refreshing time text", e))
        );
    }

    /**
     * Splits one shared stream of seek bar events between two subscribers. One keeps
     * mTrackingTouch in step with touch start and stop; the other handles progress changes made by
     * the user. share() lets both use the single listener that RxSeekBar installs on the seek bar.
     */
    private void bindSeekBarEvents(){

        if (mSeekBar != null) {

            Flowable<SeekBarChangeEvent> obs = com.jakewharton.rxbinding2.widget.RxSeekBar.changeEvents(mSeekBar).toFlowable(BackpressureStrategy.LATEST)
                    .ofType(SeekBarChangeEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .share();

            compositeDisposable.add(
                    obs
                            .subscribe((io.reactivex.functions.Consumer<SeekBarChangeEvent>) event -> {
                                if (event instanceof com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent){
                                    mTrackingTouch = true;
                                }else if (event instanceof SeekBarStopChangeEvent){
                                    mTrackingTouch = false;
                                }
                            }, (io.reactivex.functions.Consumer<Throwable>) e-> {
                                Logger.error(getClass().getSimpleName(), "Error in seek change event", e);
                            })
            );

            // also start handling progress
            compositeDisposable.add(
                    obs.ofType(SeekBarProgressChangeEvent.class)
                            .filter((io.reactivex.functions.Predicate<SeekBarProgressChangeEvent>) seekBarChangeEvent -> seekBarChangeEvent.fromUser())
                            .debounce(15L, TimeUnit.MILLISECONDS)
                            .subscribe(seekBarChangeEvent -> {
                                // Only user-made changes pass the fromUser filter, and the 15 ms
                                // debounce keeps only the last value of a fast drag. Each value
                                // that gets through is handed to PlaybackController on
                                // Schedulers.single(); after that completes, mProgress is set to
                                // the same value on the main thread.
                                compositeDisposable.add(
                                        Completable.fromAction(() -> PlaybackController.setSleepTimer(seekBarChangeEvent.progress()))
                                                .subscribeOn(Schedulers.single())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(() -> {
                                                    updateProgressInBackground(seekBarChangeEvent.progress());
                                                }, e-> ThrowableExtension.printStackTrace(e))
                                );
                            }, e-> {
                                Logger.error(getClass().getSimpleName(), "Error receiving seekbar progress", e);
                            })
            );
        }
    }

    /**
     * An empty Completable is scheduled on the single scheduler and completes; mProgress is then
     * set on the main thread. This queues the update behind work already submitted to that
     * scheduler.
     */
    private void updateProgressInBackground(int progress) {
        if (!isAdded()) return;

        compositeDisposable.add(
                Completable.complete()
                        .subscribeOn(Schedulers.single())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            mProgress.setProgress(progress);
                        }, e-> ThrowableExtension.printStackTrace(e))
        );
    }

    /**
     * The views are bound by this point, so the theme can be applied; onStart applies it again
     * each time the fragment becomes visible.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyThemeColors();
    }

    /**
     * Removes the seek bar listener that RxSeekBar installed, and detaches and drops the gesture
     * handler.
     */
    private void unbindSeekBarEvents(){
        mSeekBar.setOnSeekBarChangeListener(null);
        // the gesture handler only exists when gestures are enabled
        if (fullScreenHelper != null) {
            fullScreenHelper.detach();
            fullScreenHelper = null;
        }
    }

    /**
     * Order matters here: subscriptions, the pending resize and the player listener are released
     * while the view fields are still bound, and unbinder.unbind() runs last because
     * unbindSeekBarEvents still uses mSeekBar.
     */
    @Override
    public void onDestroyView() {
        compositeDisposable.clear();
        if (progressDisposable != null){
            progressDisposable.dispose();
            progressDisposable = null;
        }

        if (playerListener != null){
            // remove listener
            youTubePlayerView.removeListener(playerListener);
            playerListener = null;
        }

        unbindSeekBarEvents();
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * Both bars get the same maximum, so the same progress value fills the same fraction of each.
     */
    private void setProgressMaximum(int max){
        mProgress.setMax(max);
        mSeekBar.setMax(max);
    }

    /**
     * Loads the track's default thumbnail into mBlurredArt, blurred and darkened with a 0x77000000
     * color filter. If that load fails, the listener loads the bundled default artwork into the
     * same view with the same filter. Both listener methods return false, so Glide still runs its
     * normal handling.
     */
    private void loadAlbumArt(YoutubeSong song) {
        if (mAlbumArt == null) {
            return;
        }

        final Context context = getActivity();

        com.bumptech.glide.Glide
                .with(context)
                .load(ThumbnailUrls.getDefaultThumbnailUrl(song.getId()))
                .centerCrop()
                .listener(
                        new com.bumptech.glide.request.RequestListener<String, GlideDrawable>(){
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // The fallback load is skipped once the fragment is no longer
                                // added.
                                if (!isAdded()) return false;

                                com.bumptech.glide.Glide.with(context)
                                        .load(music.acsllc.musicplayer.youtube.R.drawable.ic_music_default_big)
                                        .centerCrop()
                                        .transform(
                                                new BlurTransformation(context, 8, 4),
                                                new ColorFilterTransformation(context, 0x77000000)
                                        )
                                        .dontAnimate()
                                        .into(mBlurredArt);

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource,
                                             String model,
                                             Target<GlideDrawable> target,
                                             boolean isFromMemoryCache,
                                             boolean isFirstResource){
                                return false;
                            }
                        }
                )
                .transform(
                        new BlurTransformation(getActivity(), 8, 1),
                        new ColorFilterTransformation(context, 0x77000000)
                )
                .dontAnimate()
                .into(mBlurredArt);
    }

    @Override
    public void onStart() {
        super.onStart();
        applyThemeColors();
    }

    /**
     * Refreshes the play icons, then sets the background, text and control colors from the current
     * theme key.
     */
    private void applyThemeColors(){
        updatePlayPauseIcon();

        FragmentActivity context = getActivity();

        String prefValue = ThemeUtils.getThemeKey(getActivity());

        int theme = e_2.h(getActivity(), prefValue);

        int controlColor= ThemeHelper.getControlColor(context);

        // Theme values other than 1 to 5 leave this at -1, which as an ARGB int is 0xFFFFFFFF, so
        // topContainer becomes opaque white.
        int color = -1;

        switch (theme) {

            case 1:
                color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg1);
                break;
            case 2:
                color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg2);
                break;
            case 3:
                color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg3);
                break;
            case 4:
                color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg4);
                break;
            case 5:
                color = ContextCompat.getColor(context, R.color.bottom_player_theme_bg5);
                break;
        }

        topContainer.setBackgroundColor(color);


        mTitle.setTextColor(e_2.n(getActivity(), prefValue));
        mArtist.setTextColor(e_2.p(getActivity(), prefValue));

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mPlayQueue.setImageDrawable(
                        android.support.v7.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_queue_red)
                );

            } else {
                mPlayQueue.setImageResource(R.drawable.ic_queue_red);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // The control color is applied to the collapsed play button, the queue icon, the progress
        // bar, the seek bar's track and thumb, and the expanded button.
        com.afollestad.appthemeengine.c.b_2.a(mPlayPause, controlColor);
        com.afollestad.appthemeengine.c.b_2.a(mPlayQueue, controlColor);
        com.afollestad.appthemeengine.c.b_2.a(mProgress, controlColor, false);
        // SRC_ATOP tints only the pixels the drawable actually draws, so its shape and
        // transparency are kept.
        mProgress.getProgressDrawable().setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getProgressDrawable().setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getProgressDrawable().setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getThumb().setColorFilter(controlColor, PorterDuff.Mode.SRC_ATOP);

        mPlayPauseExpanded.setColor(controlColor);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // PlayerBroadcastRelay.playing is a static flag read directly here. When it is false, a
        // value from PlaybackController is read on Schedulers.single() and shown in the bars on
        // the main thread.
        if (!PlayerBroadcastRelay.playing){
            // refresh progress time when resumed and not playing
            compositeDisposable.add(Single.fromCallable(
                        ()-> PlaybackController.getDuration())
                        .subscribeOn(Schedulers.single())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dur->
 updateSeekProgress(dur.intValue()),
                                e-> ThrowableExtension.printStackTrace(e))
                    );
        }

        // reattach the player to this container
        attachPlayerContainer();

    }

    /**
     * Brings both buttons in line with the player's state. The collapsed ImageView always gets its
     * icon set, while the expanded PlayPauseButton is changed and animated only when its isPlayed
     * flag disagrees, so repeated state callbacks do not replay the animation.
     */
    public void updatePlayPauseIcon() {
        boolean isPlaying = youTubePlayerView.isPlaying();

        if (isPlaying) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    mPlayPause.setImageDrawable(
                            android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_pause)
                    );
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_pause);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            if (!mPlayPauseExpanded.isPlayed()){
                mPlayPauseExpanded.setPlayed(true);
                mPlayPauseExpanded.startAnimation();
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mPlayPause.setImageDrawable(
                            android.support.v7.content.res.AppCompatResources.getDrawable(getActivity(), R.drawable.ic_play)
                    );
                } else {
                    mPlayPause.setImageResource(R.drawable.ic_play);
                }
            } catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }

            if (mPlayPauseExpanded.isPlayed()){
                mPlayPauseExpanded.setPlayed(false);
                mPlayPauseExpanded.startAnimation();
            }
        }
    }
}
