/*
 * Builds a dimmed, full-screen player screen around the shared YouTube player. onCreateView puts
 * the activity window into full screen with the screen kept on, binds the views, attaches the
 * shared player into a 16:9 container, dims the screen, enters immersive mode and registers a
 * listener that refreshes title and artist when the video id changes. One slider skips to the next
 * track; the other slider and the back key both leave the screen. The window, activity and saved
 * brightness are captured in onCreateView and read by later methods, and onDestroyView uses them
 * to restore the window. A blurred, darkened thumbnail of the current track fills the background,
 * with a bundled image as a fallback.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;
import com.obrobex.funnyad.effects.DisplayUtils;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.SafeFragment;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.youtube.activity.YoutubePlayerActivity;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;

import musicplayer.youtube.player.listener.PlayerListener;
import musicplayer.youtube.player.listener.PlayerListenerAdapter;
import musicplayer.youtube.slidetoact.SlideView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Full-screen, dimmed player screen. While its view exists it keeps the screen on and lowers
 * brightness. onDestroyView undoes both, and its full-screen flags.
 */
public class PowerSavingFragment extends SafeFragment {

    @BindView(R.id.player_container)
    FrameLayout playerContainer;
    @BindView(R.id.root_view)
    View rootView;
    @BindView(R.id.slide_to_next)
    SlideView slideView;
    @BindView(R.id.song_title)
    TextView songTitle;
    @BindView(R.id.song_artist)
    TextView songArtist;
    @BindView(R.id.slide_unlock)
    SlideView slideUnlock;
    @BindView(R.id.activity_title)
    TextView titleTextView;
    @BindView(R.id.background_image)
    ImageView backgroundView;

    private Unbinder unbinder;
    /**
     * Captured once in onCreateView; keepImmersiveMode compares it with 19, while
     * applyFullScreenFlags reads Build.VERSION.SDK_INT directly.
     */
    private int sdkInt;
    /**
     * The host activity's window; every flag and brightness change in this class goes through it,
     * so it is only usable after onCreateView has set it.
     */
    private Window window;
    private FragmentActivity activity;
    /**
     * Window brightness read in setupPlayer just before dimming and written back in onDestroyView.
     */
    private float originalBrightness;
    /**
     * Id of the track last shown by updateSongInfo; the player listener compares incoming ids
     * against it. It stays null while there is no current track.
     */
    private String currentVideoId;
    /**
     * Kept so onDestroyView can remove the same instance that setupPlayerListener added.
     */
    private PlayerListener playerListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These fields must be set before setupPlayer runs, because it reads window and activity.
        sdkInt = Build.VERSION.SDK_INT;
        activity = getActivity();
        window = activity.getWindow();
        // These flags are set on the activity window, so they outlast this fragment unless
        // cleared. onDestroyView clears both.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View view = inflater.inflate(R.layout.player_power_saving, container, false);
        // Binding must come before any use of the @BindView fields below.
        unbinder = ButterKnife.bind(this, view);
        // Forces the root to the full screen width in pixels, whatever the parent layout asks for.
        rootView.getLayoutParams().width = DisplayUtils.getScreenWidth(activity);
        com.afollestad.appthemeengine.a_2.a(activity, ThemeUtils.getThemeKey(activity), rootView);

        // After a skip the slider is reset so it can be used again for the following track.
        slideView.setOnFinishListener(() -> {
            AnalyticsUtils.logEvent(activity, "Youtube省电模式", "切歌操作次数");
            YoutubePlayerManager.getInstance().playNext();
            slideView.reset();
        });
        slideUnlock.setOnFinishListener(this::navigateBack);
        // Order matters: setupPlayer fills title and artist and records currentVideoId before the
        // listener starts comparing ids against it.
        setupPlayer();
        setupPlayerListener();
        loadBackgroundArt();
        view.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            // Returning true consumes the back key, so the default back handling does not also
            // run.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                navigateBack();
                return true;
            }
            return false;
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(getActivity(), "省电模式界面");
    }

    /**
     * If a fragment tagged with MiniPlayerFragment's simple name exists, this screen is popped off
     * the back stack. Otherwise the player activity is started with CLEAR_TOP and SINGLE_TOP,
     * which reuses an existing instance instead of stacking a new one.
     */
    public void navigateBack() {
        String tag = MiniPlayerFragment.class.getSimpleName();
        if (activity.getSupportFragmentManager().findFragmentByTag(tag) != null) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            Intent intent = new Intent(activity, YoutubePlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the shared player back whenever the container was emptied while this screen was
        // paused.
        updatePlayerContainer();
    }

    private void updatePlayerContainer() {
        // Returns early once the view is unbound, when playerContainer is null.
        if (!isAdded() || playerContainer == null) {
            return;
        }
        // Attaches only if the container is empty, so the player is never added to it twice.
        if (playerContainer.getChildCount() < 1) {
            YoutubePlayerManager.getInstance().attachPlayer(playerContainer);
        }
    }

    @OnClick(R.id.develop_with_youtube)
    public void onDevelopWithYoutubeClicked() {
        // Skipped when detached, because the dialog needs a live activity.
        if (!isAdded()) {
            return;
        }
        // Only the positive button opens the video outside the app.
        new MaterialDialog.Builder(activity)
                .content(R.string.watch_video_on_youtube)
                .positiveText(R.string.button_ok)
                .negativeText(R.string.dialog_cancel)
                .onPositive((dialog, which) -> openInYoutubeApp())
                .show();
    }

    /**
     * Loads the current track's default thumbnail into backgroundView, center-cropped, blurred and
     * darkened. If there is no current track, the view is left unchanged.
     */
    private void loadBackgroundArt() {
        if (!isAdded()) {
            return;
        }
        final YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (song == null) {
            return;
        }
        // Glide is given the application context rather than the fragment, so the request is not
        // tied to this fragment's lifecycle; the isAdded checks in the listener cover that.
        final Context context = AppContext.getInstance().getContext();
        Glide
                .with(context)
                .load(ThumbnailUrls.getDefaultThumbnailUrl(song.getId()))
                .centerCrop()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning true tells Glide the failure is handled, so Glide shows no
                        // error drawable of its own; the bundled default image is loaded instead.
                        if (!isAdded()) {
                            return true;
                        }
                        loadDefaultBackground(context);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String s, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (!isAdded()) {
                            return true;
                        }
                        // Once the art is ready, the root's own background is cleared so the image
                        // shows through; returning false lets Glide put the image into the target.
                        if (rootView != null) {
                            rootView.setBackground(null);
                        }
                        return false;
                    }
                })
                .transform(new BitmapTransformation[]{new BlurTransformation(context, 8, 1), new ColorFilterTransformation(context, 0x77000000)})
                .dontAnimate()
                .into(backgroundView);
    }

    /**
     * Fallback for a failed thumbnail load: shows the bundled default artwork with the same
     * darkening filter. Both listener callbacks return false, so Glide handles a failure here
     * itself.
     */
    private void loadDefaultBackground(Context context) {
        Glide
                .with(context)
                .load(Integer.valueOf(music.acsllc.musicplayer.youtube.R.drawable.ic_music_default_big))
                .listener(new RequestListener<Integer, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (rootView != null) {
                            rootView.setBackground(null);
                        }
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .centerCrop()
                .transform(new BitmapTransformation[]{new BlurTransformation(context, 8, 4), new ColorFilterTransformation(context, 0x77000000)})
                .dontAnimate()
                .into(backgroundView);
    }

    /**
     * Opens the current track's watch URL with ACTION_VIEW and lets the system choose the app.
     * With no current track nothing happens; if no activity can handle the intent, startActivity
     * throws and the exception is only logged.
     */
    private void openInYoutubeApp() {
        YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        if (song == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(ThumbnailUrls.getWatchUrl(song.getId()));
        try {
            startActivity(intent);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void setupPlayer() {
        YoutubePlayerManager.getInstance().attachPlayer(playerContainer);
        // Sizes the container after attaching the player; see sizePlayerContainer for the 16:9
        // numbers.
        sizePlayerContainer(playerContainer);

        updateSongInfo();

        // Read before dimming so onDestroyView can restore it; a window with no override holds
        // BRIGHTNESS_OVERRIDE_NONE (-1) here, and restoring that hands brightness back to the
        // system.
        originalBrightness = window.getAttributes().screenBrightness;
        // Dim the screen to 10/255 while power saving
        setScreenBrightness(activity, 0.039215688f);

        applyFullScreenFlags();
        // The visibility flags keepImmersiveMode sets include all three that applyFullScreenFlags
        // set, so calling it second only adds bar hiding.
        keepImmersiveMode();
    }

    private void setupPlayerListener() {
        // Only onVideoId is overridden; other player events are ignored.
        playerListener = new PlayerListenerAdapter() {
            @Override
            public void onVideoId(String videoId) {

                // TextUtils.equals treats two nulls as equal, so the labels refresh only when the
                // id actually changes, for example after playNext.
                if (!TextUtils.equals(currentVideoId, videoId)) {
                    updateSongInfo();
                }
            }
        };
        // The player view comes from the shared manager and outlives this view, so the listener
        // must be removed in onDestroyView.
        YoutubePlayerManager.getInstance().getPlayerView(activity).addListener(playerListener);
    }

    /**
     * Brightness is a 0 to 1 fraction stored on the window attributes; a negative value means no
     * override.
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
        layout.screenBrightness = brightness;
        // The edited params take effect only once they are set back on the window.
        activity.getWindow().setAttributes(layout);
    }

    private void updateSongInfo() {
        YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
        // With no current track, the labels and currentVideoId keep their previous values.
        if (song == null) {
            return;
        }
        currentVideoId = song.getId();
        songTitle.setText(song.getTitle());
        songArtist.setText(song.getArtist());
    }

    /**
     * Example: on a screen 1080 pixels wide, width is (int)(1080 * 0.8) = 864 and height is 864 *
     * 9 / 16 = 486; integer division rounds the height down.
     */
    private void sizePlayerContainer(FrameLayout container) {
        int width = (int) (DisplayUtils.getScreenWidth(activity) * 0.8f);
        int height = (width * 9) / 16;

        ViewGroup.LayoutParams lp = container.getLayoutParams();
        lp.width = width;
        lp.height = height;
        // Setting the params again makes the container request a layout at the new size.
        container.setLayoutParams(lp);
    }

    private void applyFullScreenFlags() {
        // On API 21 and up, the translucent bar flags are cleared, the window draws the bar
        // backgrounds itself in transparent colors, and content is laid out behind both bars. On
        // API 19 and 20 only the status bar turns translucent; below that nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void keepImmersiveMode() {
        // Sticky immersive mode hides both bars; a swipe shows them only for a moment.
        if (sdkInt >= 19) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            final View decorView = window.getDecorView();
            // Hide the system bars again whenever they come back
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The flags are reapplied only when the fullscreen bit has been cleared, so
                    // the listener's own change does not trigger it again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the listener, keep-screen-on, brightness and full-screen flags set up in
        // onCreateView, so the screen under this one shows its bars again.
        YoutubePlayerManager.getInstance().getPlayerView(activity).removeListener(playerListener);
        // Removed before the flags are cleared; otherwise this listener would hide the bars again
        // as soon as they reappear.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Only the hiding bits are cleared; layout flags such as LAYOUT_STABLE stay set.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setScreenBrightness(activity, originalBrightness);

        // After this the @BindView fields are null, so no view access may follow.
        unbinder.unbind();

        super.onDestroyView();
    }
}
