package music.acsllc.musicplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;

import music.acsllc.musicplayer.helpers.QueueItem;
import music.acsllc.musicplayer.model.Song;

/**
 * Binder interface of MusicService, written out by hand in the shape the aidl tool gives. The
 * service runs in the app's own process, so a bound client always gets the Stub itself back from
 * asInterface and calls it directly; no proxy is needed.
 */
public interface MusicService2 extends IInterface {

    void play(String path) throws RemoteException;

    void openQueue(long[] list, int position, long sourceId, int type) throws RemoteException;

    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void play() throws RemoteException;

    void previous(boolean shuffle) throws RemoteException;

    void next() throws RemoteException;

    void enqueue(long[] list, int action, long sourceId, int type) throws RemoteException;

    void moveQueueItem(int from, int to) throws RemoteException;

    void refreshAll() throws RemoteException;

    void playlistChanged() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    long[] getQueueIds() throws RemoteException;

    long getSongIdAt(int index) throws RemoteException;

    int getQueueSize() throws RemoteException;

    int getShuffleHistoryAt(int index) throws RemoteException;

    int getShuffleHistorySize() throws RemoteException;

    int[] getShuffleHistory() throws RemoteException;

    long getDuration() throws RemoteException;

    long getCurrentPosition() throws RemoteException;

    long seekTo(long position) throws RemoteException;

    void seekBy(long mills) throws RemoteException;

    long getCurrentTrackId() throws RemoteException;

    QueueItem getCurrentQueueItem() throws RemoteException;

    QueueItem getQueueItem(int index) throws RemoteException;

    long getNextSongId() throws RemoteException;

    long getUpcomingSongId() throws RemoteException;

    long getCurrentArtistId() throws RemoteException;

    long getCurrentAlbumId() throws RemoteException;

    String getCurrentArtist() throws RemoteException;

    String getCurrentTitle() throws RemoteException;

    String getCurrentAlbum() throws RemoteException;

    String getCurrentPath() throws RemoteException;

    Song getCurrentSong() throws RemoteException;

    int getPosition() throws RemoteException;

    void playAt(int index) throws RemoteException;

    int getShuffleMode() throws RemoteException;

    void setShuffleMode(int mode) throws RemoteException;

    int getRepeatMode() throws RemoteException;

    void setRepeatMode(int repeatMode) throws RemoteException;

    int removeRange(int first, int last) throws RemoteException;

    int removeSongById(long id) throws RemoteException;

    boolean removeSongAt(long id, int index) throws RemoteException;

    int getMountCount() throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    int getPresetCount() throws RemoteException;

    int getBandCount() throws RemoteException;

    boolean isStopped() throws RemoteException;

    void scheduleSeek(long time) throws RemoteException;

    long getRemainingSeekTime() throws RemoteException;

    void addClient(Messenger messenger) throws RemoteException;

    void removeClient(Messenger messenger) throws RemoteException;

    long getPlayedTime() throws RemoteException;

    void setMediaSessionActive(boolean mute) throws RemoteException;

    void refreshCurrentSong() throws RemoteException;

    void disableEqualizer() throws RemoteException;

    void enableEqualizer() throws RemoteException;

    void applyEqualizerPreset() throws RemoteException;

    void applyEqualizerBands() throws RemoteException;

    void resetEqualizer() throws RemoteException;

    void cycleLoopMode() throws RemoteException;

    void setLoopMode(int mode) throws RemoteException;

    int getLoopMode() throws RemoteException;

    void postForeground() throws RemoteException;

    int getVolumeLevel() throws RemoteException;

    int getMode() throws RemoteException;

    int getEqualizerPreset() throws RemoteException;

    int getCrossfadeDuration() throws RemoteException;

    int getFadeInDuration() throws RemoteException;

    int getFadeOutDuration() throws RemoteException;

    int getStatus() throws RemoteException;

    int getBufferSize() throws RemoteException;

    void setNormalize(boolean normalize) throws RemoteException;

    void setBandLevel(int band, int level) throws RemoteException;

    void setSleepMinutesUnused(boolean unused) throws RemoteException;

    int getBandLevel(int band) throws RemoteException;

    String getLyricLine(int index) throws RemoteException;

    void setCrossfade(int timeInSeconds) throws RemoteException;

    void setEqualizerPreset(int value) throws RemoteException;

    void setBufferSize(int size) throws RemoteException;

    void setSleepMinutes(int minutes) throws RemoteException;

    abstract class Stub extends Binder implements MusicService2 {
        private static final String DESCRIPTOR = "music.acsllc.musicplayer.MusicService2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub behind binder, or null for null or a binder of another process.
         */
        public static MusicService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MusicService2) {
                return (MusicService2) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
