// Stands in for the maker's YouTube player library listener: the player's events.
package musicplayer.youtube.player.listener;

import musicplayer.youtube.player.PlayerConstants;

public interface PlayerListener {
    void onReady();

    void onStateChange(PlayerConstants.PlayerState state);

    void onError(PlayerConstants.PlayerError error);

    void onCurrentSecond(float second);

    void onVideoDuration(float duration);

    void onVideoId(String videoId);
}
