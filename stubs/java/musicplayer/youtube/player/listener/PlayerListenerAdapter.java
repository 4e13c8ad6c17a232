// Stands in for the maker's YouTube player library adapter: a PlayerListener that ignores every event.
package musicplayer.youtube.player.listener;

import musicplayer.youtube.player.PlayerConstants;

public abstract class PlayerListenerAdapter implements PlayerListener {
    @Override
    public void onReady() {
    }

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
    }

    @Override
    public void onError(PlayerConstants.PlayerError error) {
    }

    @Override
    public void onCurrentSecond(float second) {
    }

    @Override
    public void onVideoDuration(float duration) {
    }

    @Override
    public void onVideoId(String videoId) {
    }
}
