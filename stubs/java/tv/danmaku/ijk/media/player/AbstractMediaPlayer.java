// Stands in for ijkplayer's AbstractMediaPlayer: the one implementation of IMediaPlayer, handing
// every call on to the host's android.media.MediaPlayer. Listeners are told of this player.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    /**
     * Unlike ijkplayer, whose AbstractMediaPlayer only stores and notifies listeners and leaves
     * playback to each subclass, this base class plays everything through one platform
     * MediaPlayer, so every subclass behaves alike.
     */
    private final MediaPlayer player = new MediaPlayer();
    private String dataSource;
    /** Whether playback starts as soon as the player is prepared. */
    boolean startOnPrepared;

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
        dataSource = uri.toString();
    }

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
        dataSource = path;
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void reset() {
        player.reset();
        dataSource = null;
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        player.setWakeMode(context, mode);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        player.setAudioSessionId(sessionId);
    }

    @Override
    public void setNextMediaPlayer(IMediaPlayer next) {
        player.setNextMediaPlayer(next == null ? null : ((AbstractMediaPlayer) next).player);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : mp -> {
            if (startOnPrepared) start();
            listener.onPrepared(this);
        });
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }
}
