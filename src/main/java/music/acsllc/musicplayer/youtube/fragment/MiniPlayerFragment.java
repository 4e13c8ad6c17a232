/*
 * Shows the shared YouTube player view inside this fragment's container, together with the title,
 * artist, a blurred thumbnail background, and controls for play/pause, next/previous, seeking,
 * loop mode and favourite. onCreateView binds the views and fetches the player view from the
 * YoutubePlayerManager singleton. It then registers one PlayerListener whose callbacks refresh
 * play state, progress, duration and song info, and attaches, sizes and wires up the container.
 * Seek bar events flow through Rx streams held in stateHolder, and the seeking flag stops player
 * progress from moving the thumb while the user drags. onDestroyView undoes the listener and
 * subscription registrations before unbinding the views.
 */
package music.acsllc.musicplayer.youtube.fragment;

import io.reactivex.Flowable;
import io.reactivex.Single;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.ATEActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;
import com.github.ybq.android.spinkit.SpinKitView;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.SafeFragment;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.ActivityLifecycleTracker;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.PlayPauseButton;
import music.acsllc.musicplayer.widgets.PlayPauseDrawable;
import music.acsllc.musicplayer.youtube.activity.YoutubeQueueActivity;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import musicplayer.youtube.player.listener.PlayerListener;
import musicplayer.youtube.player.listener.PlayerListenerAdapter;
import musicplayer.youtube.player.PlayerConstants.PlayerState;

import net.steamcrafted.materialiconlib.MaterialIconView;
import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;

/**
 * Compact YouTube player screen with playback controls, seek bar, repeat mode and favourite toggle.
 */
public class MiniPlayerFragment extends SafeFragment {

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.default_album_art) ImageView backgroundView;
    @BindView(R.id.songTitle) TextView songtitle;
    @BindView(R.id.songArtist) TextView songartist;
    @BindView(R.id.elapsedTime) TextView elapsedtime;
    @BindView(R.id.songDuration) TextView songduration;
    @BindView(R.id.progress) SeekBar mProgress;
    @BindView(R.id.play_pause) PlayPauseButton mPlayPause;
    @BindView(R.id.playPauseFloating) FloatingActionButton playPauseFloating;
    @BindView(R.id.shuffleButton) ImageView shuffle;
    @BindView(R.id.next) MaterialIconView next;
    @BindView(R.id.previous) MaterialIconView previous;
    @BindView(R.id.favourite) ImageView favourite;
    @BindView(R.id.one_full_mode) ImageView fullscreenMode;

    @BindView(R.id.player_container)
    FrameLayout player_container;

    /**
     * Player view owned by YoutubePlayerManager, so it outlives this fragment; listeners added to
     * it must be removed in onDestroyView.
     */
    IFrameYouTubePlayerView playerView;
    /**
     * Drawable shown in the floating play/pause button; setupControls sets its first state without
     * animation, and setPlaying then toggles it with animation.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();

    private PlayerListener playerListener;
    /**
     * True between the seek bar's start- and stop-touch events; updateProgress checks it so player
     * progress callbacks do not fight the user's drag.
     */
    private boolean seeking;
    private Activity activity;
    String themeName;
    int accentColor;
    Unbinder unbinder;
    private int sdkVersion;
    /**
     * Holds the one-shot global-layout subscription from resizePlayerContainer; it is nulled once
     * the resize has run, so it never tracks playback progress.
     */
    private Disposable progressSubscription;
    /**
     * Collects the seek bar subscriptions; clear() in onDestroyView disposes them and leaves the
     * container reusable if the view is recreated.
     */
    private CompositeDisposable stateHolder = new CompositeDisposable();
    private Window window;
    private ActivityLifecycleTracker.LifecycleListener settingsListener;

    @BindView(R.id.loading)
    SpinKitView loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity and window are cached before super.onCreate; onCreateView uses window
        // directly, so this must run first.
        sdkVersion = Build.VERSION.SDK_INT;
        activity = getActivity();
        window = activity.getWindow();
        super.onCreate(savedInstanceState);
        themeName = ThemeUtils.getThemeKey(getActivity());
        // Theme values are read once per fragment instance; accentColor tints the floating button
        // and seek bar in setupControls.
        accentColor = ThemeHelper.getAccentColor(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Refreshes the cached activity whenever the fragment is attached to a host.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mini_youtube, container, false);

        // Clears the fullscreen window flag in case another screen set it; the fullscreen player
        // is a separate fragment.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Binding must come before anything below that touches player_container or the control
        // views.
        unbinder = ButterKnife.bind(this, rootView);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The listener is added before the view is attached and set up, so state changes that
        // happen during setup still reach this fragment.
        playerView = YoutubePlayerManager.getInstance().getPlayerView(getActivity());
        playerView.addListener(getPlayerListener());

        attachPlayerContainer();

        // Sizing is deferred to the first layout pass, because the parent's measured size is still
        // zero at this point.
        resizePlayerContainer();
        setupPlayer();

        registerSettingsListener();

        return rootView;
    }

    private void attachPlayerContainer(){
        YoutubePlayerManager.getInstance().attachPlayer(player_container);
    }

    private void ensurePlayerAttached(){
        // Guards against calls after the fragment is detached or the views are unbound.
        if(!isAdded() || player_container == null){
            return;
        }
        // Re-attaches only when the container is empty, so an already attached player is not added
        // a second time.
        if(player_container.getChildCount() < 1){
            YoutubePlayerManager.getInstance().attachPlayer(player_container);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        AnalyticsUtils.logPageView(getActivity(), "Online播放界面");
    }

    @Override
    public void onResume(){
        super.onResume();

        // Re-attach the player view if the container lost it.
        ensurePlayerAttached();
        // Called with the host activity on every resume.
        ATEActivity.a(activity);
    }

    private void resizePlayerContainer(){
        // The null check keeps a second call from stacking another layout subscription while one
        // is pending.
        if(progressSubscription == null){
            // Debounce collapses a burst of layout passes into one event. observeOn returns to the
            // main thread because debounce emits on its own scheduler, and layout params must be
            // changed on the UI thread.
            progressSubscription = com.jakewharton.rxbinding2.view.RxView.globalLayouts(player_container)
                    .debounce(30, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(event -> {
                        RelativeLayout parent = (RelativeLayout) player_container.getParent();
                        // Width starts at 85% of the parent, and the height is fitted to 16:9.
                        // Example: for a 1080x1920 parent, w=918 and 918/1920≈0.48, which is below
                        // 16/9, so h=918*9/16=516 after integer division.
                        int w = (int) (parent.getMeasuredWidth()*0.85f);
                        int h = parent.getMeasuredHeight();

                        final RelativeLayout.LayoutParams playerContainerLayoutParams = (RelativeLayout.LayoutParams) player_container.getLayoutParams();

                        // Keep the player at 16:9; when the parent is wider than that, pin it to the bottom.
                        if(w*1.0f/h > 16.0/9.0){
                            // Wide case example: for a 1920x800 parent, w=1632 and 1632/800=2.04,
                            // which is above 16/9, so w becomes 800*16/9=1422. The parent gets a
                            // 60dp top margin, and the container is bottom-aligned and
                            // horizontally centred instead of centred.
                            w = h*16/9;
                            FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) parent.getLayoutParams();
                            parentParams.topMargin = com.obrobex.funnyad.effects.DensityUtils.dpToPx(context, 60);
                            playerContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                            playerContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            playerContainerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                        }else{
                            h = w*9/16;
                        }

                        playerContainerLayoutParams.width = w;
                        playerContainerLayoutParams.height = h;

                        player_container.setLayoutParams(playerContainerLayoutParams);

                        // Disposes itself after the first resize, because setLayoutParams triggers
                        // another layout pass and would otherwise resize in a loop.
                        progressSubscription.dispose();
                        progressSubscription = null;
                    }, throwable -> throwable.printStackTrace());
        }
    }

    /**
     * Order matters: controls and the drawable must exist before updatePlayState and
     * updateProgress read the player into them.
     */
    private void setupPlayer() {
        setupToolbar();
        setupControls();
        updateSongInfo();
        updatePlayState();
        updateProgress((int) playerView.getCurrentPosition());
        setupShuffleButton();
        setupSeekBar();


        // While nothing is playing, the duration stays at the stored song duration that
        // updateSongInfo already applied.
        if(playerView.isPlaying()){
            updateDuration((int) playerView.getDuration());
        }
    }

    /**
     * Only reached from updateSongInfo after its null check, so song is non-null here.
     */
    private void loadBackgroundArt(){
        YoutubeSong song  = YoutubePlayerManager.getInstance().getCurrentTrack();
        // Loads the current video's thumbnail, centre-cropped, blurred and colour-filtered, into
        // the background image.
        Glide.with(context).load(ThumbnailUrls.getThumbnailUrl(song.getId())).centerCrop().listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                // The request can fail after the fragment has left its activity, so the fallback
                // load is skipped then.
                if(!isAdded()){
                    return false;
                }

                // On failure it falls back to the bundled default art, with the same colour filter
                // and different blur arguments.
                Glide.with(context).load(music.acsllc.musicplayer.youtube.R.drawable.ic_music_default_big).centerCrop()
                        .transform(new BitmapTransformation[]{
                                new BlurTransformation(context, 8, 4),
                                new ColorFilterTransformation(context, 0x77000000)})
                        .dontAnimate().into(backgroundView);

                // Returning false in both callbacks lets Glide go on with its normal handling of
                // the result.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }
        }).transform(new BitmapTransformation[]{
                new BlurTransformation(getActivity(), 8, 1),
                new ColorFilterTransformation(context, 0x77000000)})
                .dontAnimate().into(backgroundView);
    }

    @OnClick(R.id.one_develop_with_youtube)
    public void onDevelopWithYoutubeClicked(){

        // Button clicks can arrive while the fragment is detaching, so this and the other click
        // handlers check isAdded before using the activity.
        if (!isAdded()) {
            return;
        }

        AnalyticsUtils.logEvent(
                activity,
                "在线音乐播放界面点击情况", "在Youtube观看点击量"
        );
        // Asks for confirmation first; only the positive button leaves the app to watch the video.
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .content(R.string.watch_video_on_youtube)
                .positiveText(R.string.button_ok)
                .negativeText(R.string.dialog_cancel)
                .onPositive((dialog, which) -> {
                    openYoutubeVideo();
                })
                .show();
    }

    private void openYoutubeVideo(){
        if (!isAdded()) {
            return;
        }
        YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        // With no current track there is no video id to build the watch URL from.
        if(null == song){
            return;
        }

        AnalyticsUtils.logEvent(
                activity,
                "在线音乐播放界面点击情况", "在youtube观看跳转量"
        );

        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setData(ThumbnailUrls.getWatchUrl(song.getId()));
        // startActivity throws when no installed app handles the URL; the exception is caught and
        // printed, so the tap does nothing.
        try {
            getActivity().startActivity(browse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.one_song_queue)
    public void onQueueClicked(){
        if (!isAdded()) {
            return;
        }

        AnalyticsUtils.logEvent(
                activity,
                "在线音乐播放界面点击情况", "队列按钮点击量"
        );
        Intent intent = new Intent(getActivity(), YoutubeQueueActivity.class);
        getActivity().startActivity(intent);
    }

    private void setupShuffleButton() {

        // The mode is cycled before the icon and toast are refreshed, so both reflect the new
        // mode.
        shuffle.setOnClickListener(view -> {
            AnalyticsUtils.logEvent(
                    activity,
                    "在线音乐播放界面点击情况", "模式切换"
            );
            YoutubePlayerManager.getInstance().cycleLoopMode();
            updateRepeatIcon();

            showRepeatModeToast();
        });
        // Sets the icon once at setup so it matches the manager's current mode before any tap.
        updateRepeatIcon();
    }

    private void showRepeatModeToast(){

        // Defaults apply to every mode not listed in the switch, such as 2.
        int modeName = R.string.repeat_order;
        String label = "顺序";

        // Reads the mode back from the manager after cycleLoopMode, rather than tracking it
        // locally.
        int repeat = YoutubePlayerManager.getInstance().getLoopMode();

        // 0: loop all, 1: shuffle, 3: repeat one, anything else: in order
        switch(repeat){
            case 0:
                modeName = R.string.repeat_loop;
                label = "循环";
                break;
            case 1:
                modeName = R.string.repeat_shuffle;
                label = "随机";
                break;
            case 3:
                modeName = R.string.repeat_repeat;
                label = "单曲循环";
                break;
            default:
                break;
        }
        // A toast failure is caught so the analytics event below is still logged.
        try {
            ToastHelper.makeCheckedToast(getActivity(), getString(modeName), false, 0).show2();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        AnalyticsUtils.logEvent(
                getActivity(),
                "Youtube全屏播放器点击情况", label
        );
    }

    @OnClick(R.id.one_full_mode)
    public void onFullscreenMode(){
        if (!isAdded()) {
            return;
        }

        AnalyticsUtils.logEvent(
                activity,
                "在线音乐播放界面点击情况", "全屏点击量"
        );
        FragmentManager fm = getActivity().getSupportFragmentManager();

        String tag = FullScreenPlayerFragment.class.getSimpleName();
        // Opens the fullscreen player only when none is registered under its tag, so repeated taps
        // do not stack duplicates.
        Fragment existed = fm.findFragmentByTag(tag);
        if(null == existed){
            FullScreenPlayerFragment fragment = new FullScreenPlayerFragment();
            try {
                // Replaces the main container and adds the change to the back stack, so Back
                // returns here; commitAllowingStateLoss lets the commit go through even after
                // state has been saved.
                fm.beginTransaction().replace(R.id.container, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateSongInfo(){
        YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        // With no current track the previous title, artist and art stay on screen.
        if(song == null){
            return;
        }

        songtitle.setText(song.getTitle());
        songartist.setText(song.getArtist());

        loadBackgroundArt();
        // Uses the duration stored with the song; setupPlayer and onVideoDuration overwrite it
        // with the player's value.
        updateDuration(song.getDuration());
        updateFavouriteIcon();
    }

    private void setupControls() {
        if (mPlayPause != null && getActivity() != null){
            mPlayPause.setColor(0xFFFFFFFF);
        }

        if(playPauseFloating != null){
            playPauseDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
            playPauseFloating.setImageDrawable(playPauseDrawable);
            if(playerView.isPlaying()){
                // The false argument sets the initial icon without animation; later changes go
                // through setPlaying with animation.
                playPauseDrawable.showPause(false);
            }else{
                playPauseDrawable.showPlay(false);
            }
        }


        if(playPauseFloating !=null){
            playPauseFloating.setBackgroundTintList(ColorStateList.valueOf(accentColor));
        }

        if(mProgress !=null){
            mProgress.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            mProgress.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }

        if(playPauseFloating != null){
            playPauseFloating.setOnClickListener(view -> {
                        if (!isAdded()) {
                            return;
                        }
                        AnalyticsUtils.logEvent(
                                activity,
                                "在线音乐播放界面点击情况", "暂停/播放"
                        );
                        // Only asks the manager to toggle; the button's icon changes later when
                        // the player reports its new state through onStateChange.
                        YoutubePlayerManager.getInstance().togglePlayPause();
                    }
            );
        }

        next.setOnClickListener(view -> {
        AnalyticsUtils.logEvent(
                activity,
                "在线音乐播放界面点击情况", "下一曲"
        );
            YoutubePlayerManager.getInstance().playNext();
        });
        previous.setOnClickListener(view -> {
        AnalyticsUtils.logEvent(
                activity,
                "在线音乐播放界面点击情况", "上一曲"
        );
            YoutubePlayerManager.getInstance().playPrevious();
        });

    }

    private void setupToolbar() {
        // Assumes the host is an AppCompatActivity; the title is cleared so the toolbar shows only
        // the up arrow.
        if(null != toolbar)
        {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }
    }

    private void setupSeekBar() {
        if(mProgress != null){
            // share() lets both subscriptions below use a single change listener on the seek bar;
            // LATEST keeps only the newest event when the consumer falls behind.
            Flowable<SeekBarChangeEvent> observable = RxSeekBar.changeEvents(mProgress)
                    .toFlowable(BackpressureStrategy.LATEST)
                    .ofType(SeekBarChangeEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .share();

            stateHolder.add(observable.subscribe(
                    (Consumer<SeekBarChangeEvent>) event -> {
                        // This stream only flips the seeking flag on touch start and stop;
                        // progress events are ignored here.
                        if(event instanceof SeekBarStopChangeEvent){
                            seeking = false;
                        }else if(event instanceof SeekBarStartChangeEvent){
                            seeking = true;
                        }
                    },
                    (Consumer<Throwable>) throwable -> Logger.error(getClass().getSimpleName(), "Error in seek change event", throwable)
            ));

            // Only user-made changes are forwarded, and the 15ms debounce sends a seek once
            // movement pauses rather than one per pixel dragged. Programmatic setProgress calls
            // from updateProgress are filtered out by fromUser.
            stateHolder.add(observable.ofType(SeekBarProgressChangeEvent.class)
                    .filter((Predicate<SeekBarProgressChangeEvent>) SeekBarProgressChangeEvent::fromUser)
                    .debounce(15L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        event -> seekTo((float) event.progress()),
                        throwable -> Logger.error(getClass().getSimpleName(), "Error receiving seekbar progress", throwable)
            ));
        }
    }

    /**
     * Receives seek bar progress, whose values come from onCurrentSecond via updateProgress, so
     * the position is in the same units the player reports.
     */
    private void seekTo(float pos) {
        if(!isAdded())
            return;
        playerView.seekTo(pos);
        // Updates the elapsed label at once instead of waiting for the next onCurrentSecond
        // callback.
        updateElapsedTime((int) pos);
    }

    private void updatePlayState() {
        Log.d("YoutubePlayer", "Youtube player:" + playerView.isPlaying());
        if (!isAdded()) {
            return;
        }
        // The drawable reflects isPlaying, while buffering swaps the floating button for the
        // loading spinner.
        setPlaying(playerView.isPlaying());

        if(playerView.isBuffering()){
            playPauseFloating.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        else {
            playPauseFloating.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

    }

    /**
     * Animated transition between the play and pause icons of the floating button's drawable.
     */
    public void setPlaying(boolean playing) {
        if (playing) {
            playPauseDrawable.showPause(true);
        } else {
            playPauseDrawable.showPlay(true);
        }
    }

    private void updateRepeatIcon() {
        int n = YoutubePlayerManager.getInstance().getLoopMode();

        // Any mode outside the cases below shows the no-loop icon.
        int icon = R.drawable.ic_order_loop_none;
        switch (n) {
            case 0:
                icon = R.drawable.ic_order_loop_all;
                break;
            case 1:
                icon = R.drawable.ic_order_shuffle_all;
                break;
            case 3:
                icon = R.drawable.ic_order_loop_one;
                break;
            default:
                break;
        }
        shuffle.setImageResource(icon);
        com.afollestad.appthemeengine.c.b_2.a(shuffle, Color.WHITE);
    }

    private void updateFavouriteIcon(){
        final YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        if(!isAdded() || favourite == null || song == null) return;

        // The favourite lookup runs on an io thread; the icon is updated on the main thread.
        Single.fromCallable(()-> PlaylistProvider.isFavourite(getActivity(), song.getId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                aBoolean -> {
                    // Re-checked because the result arrives asynchronously, possibly after the
                    // view is gone.
                    if(!isAdded()){
                        return;
                    }
                    if(aBoolean){
                        favourite.setImageResource(R.drawable.ic_song_favourite_added);
                        favourite.setColorFilter(ThemeHelper.getControlColor(getActivity()));
                    }else{
                        favourite.setImageResource(R.drawable.ic_song_favourite_add);
                        favourite.setColorFilter(0xFFFFFFFF);
                    }
                },
                throwable -> throwable.printStackTrace());
    }

    @OnClick(R.id.favourite)
    public void onFavouriteClicked() {
        if (!isAdded()) {
            return;
        }
        final YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        if(song == null){
            return;
        }

        // Toggles the favourite on an io thread and emits the new state. A successful remove
        // yields false, and an add of more than zero songs yields true. If the write fails it
        // emits the original state, so the icon does not change: for a favourited song whose
        // removal fails, the result is true and the icon stays filled.
        Single.fromCallable(()->{
                    boolean result = PlaylistProvider.isFavourite(getActivity(), song.getId());
                    if(result){
                        AnalyticsUtils.logEvent(
                                getActivity(),
                                "在线音乐播放界面点击情况", "收藏/加入"
                        );
                        if(PlaylistProvider.removeFromPlaylist(song.getId(),
                                PlaylistProvider.getFavouritesPlaylist(getActivity()))){
                            return false;
                        }
                    }else{
                        AnalyticsUtils.logEvent(
                                getActivity(),
                                "在线音乐播放界面点击情况", "收藏/取消"
                        );
                        if(PlaylistProvider.addSongs(
                                PlaylistProvider.getFavouritesPlaylist(getActivity()),
                                Collections.singletonList(song.getId())
                        )> 0) {
                            return true;
                        }
                    }
                    return result;
                }
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                aBoolean -> {
            // The async result may arrive after the fragment has left; the icon then uses the same
            // two styles as updateFavouriteIcon.
            if(!isAdded()){
                return;
            }
            if(aBoolean){
                favourite.setImageResource(R.drawable.ic_song_favourite_added);
                favourite.setColorFilter(ThemeHelper.getControlColor(getActivity()));
            }else{
                favourite.setImageResource(R.drawable.ic_song_favourite_add);
                favourite.setColorFilter(0xFFFFFFFF);
            }
        },
        throwable -> throwable.printStackTrace());
    }

    private void updateProgress(int pos){
        // The thumb is not moved while the user is dragging, but the elapsed label below is still
        // refreshed.
        if(mProgress!=null && !seeking) {
            mProgress.setProgress(pos);
        }

        updateElapsedTime(pos);
    }

    private void updateElapsedTime(int pos){
        if(elapsedtime != null)
            elapsedtime.setText(MusicUtils.formatDuration(getActivity(), pos));
    }

    @Override
    public void onDestroyView() {
        // The player view is shared and outlives this view, so the listener must be removed or its
        // callbacks would touch unbound views.
        playerView.removeListener(playerListener);

        ActivityLifecycleTracker.getInstance().removeListener(settingsListener);

        // Subscriptions are disposed before unbind, so no pending event writes to a view after
        // ButterKnife has released it.
        stateHolder.clear();
        if(progressSubscription != null){
            progressSubscription.dispose();
            progressSubscription = null;
        }
        unbinder.unbind();
        super.onDestroyView();
    }

    public static MiniPlayerFragment newInstance() {
        MiniPlayerFragment frag = new MiniPlayerFragment();
        return frag;
    }

    public PlayerListener getPlayerListener(){
        // Created lazily and cached, so the instance added in onCreateView is the same one removed
        // in onDestroyView.
        if(playerListener == null){
            playerListener = new PlayerListenerAdapter(){
                @Override
                public void onStateChange(PlayerState playerState) {
                    updatePlayState();
                }

                @Override
                public void onCurrentSecond(float secondTime) {
                    updateProgress((int) secondTime);
                }

                @Override
                public void onVideoDuration(float durationSec) {
                    // Ignores the callback argument and reads the duration from the player view
                    // instead.
                    updateDuration((int) playerView.getDuration());
                }

                @Override
                public void onVideoId(String videoId) {
                    // A new video id means the track changed, so title, artist, art, stored
                    // duration and favourite icon are all refreshed.
                    updateSongInfo();
                }
            };
        }
        return  playerListener;
    }

    /**
     * Also sets the seek bar maximum, so progress values from onCurrentSecond map onto the bar's
     * full range.
     */
    private void updateDuration(int pos) {
        if(songduration != null)
            songduration.setText(MusicUtils.formatDuration(getActivity(), pos));
        if(mProgress != null)
            mProgress.setMax(pos);
    }

    private void registerSettingsListener(){
        // Only onForeground acts; the other callbacks are empty.
        settingsListener = new ActivityLifecycleTracker.LifecycleListener() {
            @Override
            public void onPlayerForeground() {

            }

            @Override
            public void onForeground() {
                if(!isAdded()){
                    return;
                }
                // Re-attaches without the child-count check that ensurePlayerAttached does.
                attachPlayerContainer();
            }

            @Override
            public void onBackground() {

            }

            @Override
            public void onPlayerBackground() {


            }
        };
        ActivityLifecycleTracker.getInstance().addListener(settingsListener);
    }
}
