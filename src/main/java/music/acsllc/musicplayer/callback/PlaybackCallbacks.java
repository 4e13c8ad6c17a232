/*
 * Declares four no-argument, no-result callback methods that implementers supply for playback
 * events.
 */
package music.acsllc.musicplayer.callback;

public interface PlaybackCallbacks {
    void onStart2();
    void onStop2();
    void onError();
    void onComplete();
}
