// Stands in for ijkplayer's AndroidMediaPlayer: the host's MediaPlayer behind IMediaPlayer.
package tv.danmaku.ijk.media.player;

public class AndroidMediaPlayer extends AbstractMediaPlayer {
}
