// Stands in for ijkplayer's IjkMediaPlayer (native, not served): the same host MediaPlayer behind
// IMediaPlayer. Like ijkplayer it starts on prepared unless the "start-on-prepared" player option
// is 0; the host player already decodes with MediaCodec, so the other options need nothing more.
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    public IjkMediaPlayer() {
        startOnPrepared = true;
    }

    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_PLAYER && "start-on-prepared".equals(name)) startOnPrepared = value != 0;
    }
}
