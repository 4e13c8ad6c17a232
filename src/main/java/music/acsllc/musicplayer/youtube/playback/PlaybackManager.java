package music.acsllc.musicplayer.youtube.playback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;

/**
 * Plays, pauses and shuffles the online player, and tells its listeners (the power-saving
 * notification service) when the player became ready, the play state or the song changed, or the
 * notification was dismissed.
 * <p>
 * Changes are read from YoutubePlayerManager.idSubject, which fires on every player state change.
 * They are delivered on the thread that fired them, so a listener sees the player before a release
 * has finished.
 */
public class PlaybackManager {

    public interface PlaybackListener {
        void onPlaybackReady();

        void onPlayStateChanged(boolean isPlaying);

        void onSongChanged();

        void onPlaybackEnded();
    }

    private final List<PlaybackListener> listeners = new CopyOnWriteArrayList<>();
    private Disposable stateSubscription;
    private String lastSongId;
    private boolean lastPlaying;
    private boolean lastReady;

    private PlaybackManager() {
    }

    public static PlaybackManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The first listener starts watching the player; adding the same listener twice has no effect.
     */
    public void addListener(PlaybackListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (stateSubscription == null) {
            YoutubePlayerManager manager = YoutubePlayerManager.getInstance();
            lastSongId = manager.getCurrentTrack() == null ? null : manager.getCurrentTrack().getId();
            lastPlaying = manager.isPlaying();
            lastReady = manager.isCoverHidden();
            stateSubscription = manager.idSubject.subscribe(this::onPlayerChanged, Throwable::printStackTrace);
        }
    }

    /**
     * The last listener to go stops watching the player.
     */
    public void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && stateSubscription != null) {
            stateSubscription.dispose();
            stateSubscription = null;
        }
    }

    private void onPlayerChanged(String songId) {
        YoutubePlayerManager manager = YoutubePlayerManager.getInstance();
        boolean ready = manager.isCoverHidden();
        if (ready && !lastReady) {
            for (PlaybackListener listener : listeners) {
                listener.onPlaybackReady();
            }
        }
        lastReady = ready;
        if (songId != null && !songId.equals(lastSongId)) {
            lastSongId = songId;
            for (PlaybackListener listener : listeners) {
                listener.onSongChanged();
            }
        }
        boolean playing = manager.isPlaying();
        if (playing != lastPlaying) {
            lastPlaying = playing;
            for (PlaybackListener listener : listeners) {
                listener.onPlayStateChanged(playing);
            }
        }
    }

    public void play() {
        setPlaying(true);
    }

    /**
     * Resuming keeps the network rules of YoutubePlayerManager.resume().
     */
    public void setPlaying(boolean playing) {
        if (playing) {
            YoutubePlayerManager.getInstance().resume();
        } else {
            YoutubePlayerManager.getInstance().pause();
        }
    }

    /**
     * Puts the queue into shuffle mode (loop mode 1) and plays.
     */
    public void shuffle() {
        PlaybackQueue queue = YoutubePlayerManager.getInstance().getQueue();
        while (queue.getLoopMode() != 1) {
            queue.cycleLoopMode();
        }
        play();
    }

    /**
     * The notification was swiped away or closed: playback stops if asked, and every listener is
     * told that playback ended.
     */
    public void dismissNotification(boolean stopPlayback) {
        if (stopPlayback) {
            setPlaying(false);
        }
        for (PlaybackListener listener : listeners) {
            listener.onPlaybackEnded();
        }
    }

    private static final class InstanceHolder {
        private static final PlaybackManager INSTANCE = new PlaybackManager();
    }
}
