// Stands in for the maker's IFrame YouTube player view, which cannot play YouTube here. It plays a
// video id as a timed track on the main looper: a loaded video buffers for 500 ms, then plays,
// reporting each second, and ends at its duration. Positions and durations are in seconds. Nothing
// gives a video's length, so it is derived from the id: 120 + (id.hashCode() & 0x7fffffff) % 241
// seconds, i.e. 2 to 6 minutes, the same for the same id. An empty id reports
// PlayerError.INVALID_PARAMETER_IN_REQUEST.
package musicplayer.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import musicplayer.youtube.player.listener.PlayerListener;

public class IFrameYouTubePlayerView extends FrameLayout {
    public interface InitListener {
        void onInitSuccess(IFrameYouTubePlayerView player);
    }

    private static final long BUFFER_MS = 500L, TICK_MS = 1000L;

    private final List<PlayerListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView cover;
    private final ProgressBar loadingView;
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;
    private String videoId;
    private float position, duration;
    private boolean loading;

    private final Runnable tick = () -> {
        position = Math.min(duration, position + TICK_MS / 1000f);
        for (PlayerListener l : copy()) l.onCurrentSecond(position);
        if (position >= duration) setState(PlayerConstants.PlayerState.ENDED);
        else this.handler.postDelayed(this.tick, TICK_MS);
    };

    private final Runnable buffered = this::play;

    public IFrameYouTubePlayerView(Context context) {
        super(context);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingView = new ProgressBar(context);
        loadingView.setVisibility(View.GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private List<PlayerListener> copy() {
        return new ArrayList<>(listeners);
    }

    private void setState(PlayerConstants.PlayerState newState) {
        state = newState;
        for (PlayerListener l : copy()) l.onStateChange(newState);
    }

    /** Becomes ready on the main looper: the callback gets this player, then listeners get onReady. */
    public void initialize(InitListener initListener) {
        handler.post(() -> {
            initListener.onInitSuccess(this);
            for (PlayerListener l : copy()) l.onReady();
        });
    }

    public boolean addListener(PlayerListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    public boolean removeListener(PlayerListener listener) {
        return listeners.remove(listener);
    }

    private boolean cue(String id, float startSeconds) {
        handler.removeCallbacks(tick);
        handler.removeCallbacks(buffered);
        if (TextUtils.isEmpty(id)) {
            for (PlayerListener l : copy()) l.onError(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST);
            return false;
        }
        videoId = id;
        duration = 120 + (id.hashCode() & 0x7fffffff) % 241;
        position = Math.max(0f, Math.min(duration, startSeconds));
        for (PlayerListener l : copy()) {
            l.onVideoId(id);
            l.onVideoDuration(duration);
            l.onCurrentSecond(position);
        }
        return true;
    }

    /** Loads the video and plays it from startSeconds after buffering. */
    public void loadVideo(String id, float startSeconds) {
        if (cue(id, startSeconds)) {
            setState(PlayerConstants.PlayerState.BUFFERING);
            handler.postDelayed(buffered, BUFFER_MS);
        }
    }

    /** Loads the video at startSeconds without playing it. */
    public void cueVideo(String id, float startSeconds) {
        if (cue(id, startSeconds)) setState(PlayerConstants.PlayerState.VIDEO_CUED);
    }

    /** Plays the loaded video; an ended one starts again from 0. */
    public void play() {
        if (videoId == null) return;
        handler.removeCallbacks(buffered);
        handler.removeCallbacks(tick);
        if (state == PlayerConstants.PlayerState.ENDED) position = 0f;
        setState(PlayerConstants.PlayerState.PLAYING);
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        handler.removeCallbacks(buffered);
        handler.removeCallbacks(tick);
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.BUFFERING)
            setState(PlayerConstants.PlayerState.PAUSED);
    }

    public void seekTo(float seconds) {
        position = Math.max(0f, Math.min(duration, seconds));
        for (PlayerListener l : copy()) l.onCurrentSecond(position);
    }

    public boolean isPlaying() {
        return state == PlayerConstants.PlayerState.PLAYING;
    }

    public boolean isBuffering() {
        return state == PlayerConstants.PlayerState.BUFFERING;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Shows or hides the loading indicator over the player. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public float getCurrentPosition() {
        return position;
    }

    public float getDuration() {
        return duration;
    }

    public String getVideoId() {
        return videoId;
    }

    public ImageView getCoverImage() {
        return cover;
    }

    public void setCoverVisibility(int visibility) {
        cover.setVisibility(visibility);
    }

    /** Stops playback and drops every listener. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = PlayerConstants.PlayerState.UNKNOWN;
    }
}
