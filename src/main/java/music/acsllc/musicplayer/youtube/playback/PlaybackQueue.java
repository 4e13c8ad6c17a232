/*
 * Holds the online play queue: the ordered song list, the current index, a loop mode and the IDs
 * already played in the current shuffle round. Each track change (video end, next, previous,
 * removal) moves position according to the loop mode and then calls loadWhenReady. loadWhenReady
 * runs the change listener once YoutubePlayerManager reports its cover hidden, and otherwise
 * retries every 400 ms on the main thread. A position of -1 means there is no current track, and
 * navigation methods return early in that case. markPlayed builds the shuffle history and saves
 * listening history on an io thread.
 */
package music.acsllc.musicplayer.youtube.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.annimon.stream.OptionalInt;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.youtube.database.OnlineRepository;
import music.acsllc.musicplayer.youtube.database.SettingsDao;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

class PlaybackQueue {

    /**
     * Shared instance, created lazily by getInstance on the first call that passes a non-null
     * context.
     */
    private static PlaybackQueue instance;

    private Context context;
    private List<YoutubeSong> tracks = new ArrayList<>();
    /**
     * -1 means no current track; getCurrentTrack also resets it to -1 when it points past the end
     * of the list.
     */
    private int position = -1;
    // 0: loop all, 1: shuffle, 2: in order, 3: repeat current
    private int loopMode = 2;
    /**
     * Run by loadWhenReady once the player is ready; YoutubePlayerManager.getQueue installs one
     * that loads the current track's video.
     */
    private Runnable changeListener;
    /**
     * Main-looper handler, so the delayed retries in loadWhenReady run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * IDs played in the current shuffle round; shuffle picks only songs whose ID is absent here.
     * Cleared when every track has played, when a different queue is set, and when leaving shuffle
     * mode.
     */
    private List<String> playedIds = new ArrayList<>();
    private SettingsDao settings;
    /**
     * Fed by the player's onCurrentSecond callback and passed back to loadVideo and cueVideo by
     * the manager.
     */
    private float playbackRate;

    private PlaybackQueue() {
        settings = OnlineRepository.getInstance().getSettingsDao();
    }

    /**
     * With a null context before any instance exists, this returns null. Each non-null context
     * replaces the stored one, which setQueue uses for its local broadcast.
     */
    public static synchronized PlaybackQueue getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new PlaybackQueue();
        }
        if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    public void onVideoEnded(boolean isByUser) {
        if (position == -1 || tracks.size() == 0) {
            return;
        }
        switch (loopMode) {
            case 1:
                Log.d("YTPC", "Video end with loop mode[Shuffle all]");
                // Once every track's ID has been played, the round restarts with any random index,
                // which can repeat the song that just ended.
                if (playedIds.size() >= tracks.size()) {
                    playedIds.clear();
                    Log.d("YTPC", "All played, shuffle again");
                    position = new Random().nextInt(tracks.size());
                } else {
                    // Candidates are tracks whose ID is not in playedIds; shuffling and taking the
                    // first is a uniform pick. Example: tracks A,B,C with played [A] leaves B and
                    // C, and indexOf maps the pick back to its index.
                    List<YoutubeSong> notPlayedSongs = Stream.of(tracks).filter(track -> Stream.of(playedIds).noneMatch(id -> id.equals(track.getId()))).toList();
                    Collections.shuffle(notPlayedSongs);
                    position = tracks.indexOf(notPlayedSongs.get(0));
                }
                break;
            case 3:
                // keep the current position and play it again
                break;
            case 2:
                Log.d("YTPC", "Video end with loop mode[Order]");
                // In-order mode stops at the last track: position stays and nothing is loaded.
                if (position < tracks.size() - 1) {
                    position += 1;
                } else {
                    Log.d("YTPC", "playlist queue end");
                    return;
                }
                break;
            case 0:
                Log.d("YTPC", "Video end with loop mode[Loop all]");
                // Wraps around: with 3 tracks, position 2 becomes 3 and then 0.
                position += 1;
                if (position >= tracks.size()) {
                    position = 0;
                }
                break;
        }
        Log.d("YTPC", "Video end, next position is:" + position);
        loadWhenReady();
    }


    /**
     * In the sequential modes it steps back and wraps to the last track. In shuffle it steps back
     * through the played history, falling back to a random pick.
     */
    public void playPrevious() {
        if (position == -1 || tracks.size() == 0) {
            return;
        }
        clearPending();
        switch (loopMode) {
            case 3:
            case 2:
            case 0:
                if (position <= 0) {
                    position = tracks.size() - 1;
                } else {
                    position -= 1;
                }
                break;
            case 1:
                if (playedIds.size() > 0) {
                    String matched = null;
                    YoutubeSong song = getCurrentTrack();
                    // Takes the ID played just before the current one. Example: played [X,Y,Z]
                    // with Z current gives Y. If the current track is first in the history or
                    // absent, a random track is picked instead.
                    if (playedIds.contains(song.getId())) {
                        int oldIdx = playedIds.indexOf(song.getId());
                        if (oldIdx > 0) {
                            matched = playedIds.get(oldIdx - 1);
                        }
                    }
                    if (matched != null) {
                        String id = matched;
                        // Maps that ID back to its first index in tracks. If the song has left the
                        // queue, position falls to 0.
                        OptionalInt oldIdx = com.annimon.stream.IntStream.range(0, tracks.size()).filter(i -> tracks.get(i).getId().equals(id)).findFirst();
                        if (oldIdx.isPresent()) {
                            position = oldIdx.getAsInt();
                            break;
                        }
                        position = 0;
                    } else {
                        pickRandomTrack();
                        break;
                    }
                } else {
                    pickRandomTrack();
                }
                break;
        }
        Log.d("YTPC", "Play previous, next position is:" + position);
        loadWhenReady();
    }

    private void clearPending() {

    }

    /**
     * Uses the same selection as the end of a shuffled track, but a fresh round (empty history)
     * picks any index directly. Callers return before this on an empty list, because nextInt(0)
     * would throw.
     */
    private void pickRandomTrack() {
        if (playedIds.size() >= tracks.size()) {
            playedIds.clear();
            Log.d("YTPC", "All played, shuffle again");
        }
        if (playedIds.size() == 0) {
            position = new Random().nextInt(tracks.size());
        } else {
            List<YoutubeSong> notPlayedSongs = Stream.of(tracks).filter(track -> Stream.of(playedIds).noneMatch(id -> id.equals(track.getId()))).toList();
            Collections.shuffle(notPlayedSongs);
            position = tracks.indexOf(notPlayedSongs.get(0));
        }
    }

    /**
     * Unlike onVideoEnded, both in-order and repeat-current modes advance here and wrap to index
     * 0, so a manual next never repeats the current song.
     */
    public void playNext() {
        if (position == -1 || tracks.size() == 0) {
            return;
        }
        clearPending();
        switch (loopMode) {
            case 3:
            case 2:
            case 0:
                if (position < tracks.size() - 1) {
                    position += 1;
                } else {
                    position = 0;
                }
                break;
            case 1:
                pickRandomTrack();
                break;
        }
        Log.d("YTPC", "Play next, next position is:" + position);
        loadWhenReady();
    }

    public void onEnded() {
        onVideoEnded(false);
    }

    /**
     * Has a side effect: an out-of-range position, for example after the list shrank, is reset to
     * -1 before null is returned.
     */
    public YoutubeSong getCurrentTrack() {
        if (position == -1 || position >= tracks.size()) {
            position = -1;
            return null;
        }
        return tracks.get(position);
    }


    /**
     * Switches the stored player type from 0 to 1 and broadcasts the change. A list with different
     * contents (List.equals compares element by element) replaces the queue, resets the history
     * and loads. An equal list reloads only when load is set or the index differs. pos is not
     * range-checked.
     */
    public void setQueue(List<YoutubeSong> newQueue, int pos, boolean load) {
        // Switch the player type to the online player
        AppPreferences pref = AppPreferences.getInstance(AppContext.getInstance().getContext());
        if (pref.getPlayerType() == 0) {
            pref.setPlayerType(1);
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("music.acsllc.musicplayer.player_type_change"));
        }
        if (!tracks.equals(newQueue)) {
            tracks.clear();
            // Copies the elements into the queue's own list, so later changes to the caller's list
            // are not seen here.
            tracks.addAll(newQueue);
            playedIds.clear();
            position = pos;
            loadWhenReady();
        } else {
            if (load || position != pos) {
                position = pos;
                loadWhenReady();
            }
        }
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public int getPosition() {
        return position;
    }

    public int getLoopMode() {
        return loopMode;
    }

    /**
     * Cycles 0→1→2→3→0 and returns the new mode. Leaving shuffle clears the played history, so the
     * next shuffle starts a fresh round.
     */
    public int cycleLoopMode() {
        switch (loopMode) {
            case 0:
                loopMode = 1;
                break;
            case 1:
                playedIds.clear();
                loopMode = 2;
                break;
            case 2:
                loopMode = 3;
                break;
            case 3:
                loopMode = 0;
                break;
        }
        return loopMode;
    }

    /**
     * Cancels any pending retry first. If the player is ready, it runs the listener on the
     * caller's thread and returns true. Otherwise it schedules a retry in 400 ms and returns
     * false.
     */
    public boolean loadWhenReady() {
        handler.removeCallbacksAndMessages(null);
        if (YoutubePlayerManager.getInstance().isCoverHidden()) {
            if (changeListener != null) {
                changeListener.run();
            }
            return true;
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loadWhenReady()) {
                        handler.postDelayed(this, 400);
                    }
                }
            }, 400);
            return false;
        }
    }

    /**
     * Keeps position on the same song after a move. Example: A B C D with position 2 (C), move 0→3
     * gives B C D A, and C's index drops to 1. With position 1 (B), move 3→1 gives A D B C, and
     * B's index rises to 2.
     */
    public void moveTrack(int fromPos, int toPos) {
        YoutubeSong track = tracks.get(fromPos);
        tracks.remove(fromPos);
        tracks.add(toPos, track);
        if (position == fromPos) {
            position = toPos;
        } else if (position <= toPos && position > fromPos) {
            position -= 1;
        } else if (position >= toPos && position < fromPos){
            position += 1;
        }
    }

    /**
     * Only the first sighting of an ID in a round counts. The history write uses the track that is
     * current now, captured before the work moves to the io thread; errors are printed and
     * dropped.
     */
    public void markPlayed(String id) {
        if (!playedIds.contains(id)) {
            playedIds.add(id);
            YoutubeSong current = getCurrentTrack();
            Completable.fromAction(() -> recordHistory(current)).subscribeOn(Schedulers.io()).subscribe(() -> {

            }, e -> {
                e.printStackTrace();
            });
        }
    }

    /**
     * Saves the track that was current when markPlayed ran. The history entry is added only if
     * the song save succeeds.
     */
    private void recordHistory(YoutubeSong track) {
        OnlineRepository repo = OnlineRepository.getInstance();
        if (!repo.getSongDao().save(track)) {
            return;
        }
        repo.getHistoryDao().add(track);
    }

    public List<YoutubeSong> getTracks() {
        return tracks;
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    public void setPlaybackRate(float playbackRate) {
        if (this.playbackRate != playbackRate) {
            this.playbackRate = playbackRate;
        }
    }

    /**
     * Forces shuffle mode and starts at a random index with load forced. An empty list makes
     * nextInt throw.
     */
    public void playShuffled(List<YoutubeSong> songList) {
        loopMode = 1;
        position = -1;
        setQueue(songList, new Random().nextInt(songList.size()), true);
    }

    /**
     * Removing a song before the current one shifts position down. Removing the current song picks
     * a successor and loads it.
     */
    public void removeTrack(YoutubeSong track) {
        int pos = tracks.indexOf(track);
        tracks.remove(track);
        if (pos < position) {
            position -= 1;
        } else if (pos == position) {
            if (position > 0) {
                position -= 1;
            }
            if (tracks.size() == 0) {
                return;
            }
            clearPending();
            switch (loopMode) {
                case 3:
                case 2:
                case 0:
                    // Stepping back one and then forward one lands on the song that followed the
                    // removed one. Example: A B C with B current, removing B gives A C, position 0
                    // then 1 (C). Removing the first or last song wraps to 0.
                    if (pos == 0 || position >= tracks.size() - 1) {
                        position = 0;
                    } else {
                        position += 1;
                    }
                    break;
                case 1:
                    pickRandomTrack();
                    break;
            }
            Log.d("YTPC", "Play next, next position is:" + position);
            loadWhenReady();
        }
    }
}
