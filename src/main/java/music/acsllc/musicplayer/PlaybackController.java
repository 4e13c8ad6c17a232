/*
 * Static front end for a bound music service: bind() starts the service when no proxy is known
 * yet, binds it through a ContextWrapper, and records each connection in a weak map. The first
 * connection that arrives fills the shared musicService field, and every control method reads that
 * field. Most methods null-check musicService, make one remote call and, on failure, drop or print
 * the RemoteException and return a fallback such as -1, 0, false, LOOP_NONE or an empty array.
 * playNext and playPrevious instead send action intents through startService. The enqueue variants
 * run their remote call on RxJava's single scheduler and report back on the main thread.
 */
package music.acsllc.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.WeakHashMap;

import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.helpers.RepeatMode;
import music.acsllc.musicplayer.utils.MusicUtils.MediaGroup;

public class PlaybackController {

    private static ContentValues[] cachedValues;

    /**
     * Shared by every caller. It is set by the first connection to arrive and cleared either when
     * that connection's service disconnects with no replacement or when unbind removes the last
     * binding.
     */
    public static MusicService2 musicService;

    /**
     * Maps each ContextWrapper made by bind to its connection. Weak keys let an entry go once its
     * wrapper is otherwise unreachable, and onServiceDisconnected scans the map for a replacement
     * proxy.
     */
    private static final WeakHashMap<Context, BoundServiceConnection> boundContexts = new WeakHashMap<>();

    /**
     * Returned by getQueue when unbound or on failure, so callers get a zero-length array instead
     * of null. One instance can be shared because a zero-length array has no elements to change.
     */
    private static final long[] emptyLongs = new long[0];

    /**
     * Wraps a caller's optional ServiceConnection, keeps the proxy for this one binding, and keeps
     * the shared musicService filled.
     */
    public static final class BoundServiceConnection implements ServiceConnection {

        private final ServiceConnection delegate;
        public MusicService2 service;
        private final Context context;

        public BoundServiceConnection(ServiceConnection delegate, Context context) {
            this.delegate = delegate;
            this.context = context;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // AIDL's asInterface turns the raw binder into the MusicService2 interface that the
            // static methods call.
            this.service = MusicService2.Stub.asInterface(service);
            // Only the first connection fills the shared field. Later ones keep their own proxy
            // but do not replace it.
            if (musicService == null) {
                musicService = this.service;
            }
            // The caller's callback runs after musicService is set, so it can use the static
            // methods at once.
            if (delegate != null) {
                delegate.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The delegate is told first, while musicService may still point at the lost service.
            if (delegate != null) {
                delegate.onServiceDisconnected(name);
            }
            // The shared proxy is replaced only when it came from this connection. The first other
            // entry with a live proxy wins; otherwise the field stays null. WeakHashMap iteration
            // order is unspecified, so which entry is picked is not fixed.
            if (musicService == service) {
                musicService = null;
                // Fall back to the service of another bound context, if any
                for (Context context : boundContexts.keySet()) {
                    BoundServiceConnection connection = boundContexts.get(context);
                    if (connection != this && connection.service != null) {
                        musicService = connection.service;
                        break;
                    }
                }
            }
            // Nulling this proxy stops another connection's fallback scan from picking this dead
            // one.
            service = null;
        }

    }

    /**
     * Token returned by bind and passed back to unbind. It holds the exact wrapper used as the map
     * key, so unbind can find the connection.
     */
    public static final class ServiceBinding {
        public ContextWrapper wrapper;

        public ServiceBinding(ContextWrapper wrapper) {
            this.wrapper = wrapper;
        }
    }

    /**
     * Returns null on any failure. This includes a context that is not an Activity (the cast
     * throws ClassCastException, which is caught) and a bindService call that returns false.
     */
    public static final ServiceBinding bind(Context context,
                                            ServiceConnection callback) {
        try {
            // For a child activity, getParent gives the hosting activity, so the binding is tied
            // to it. A top-level activity has no parent and is used itself.
            Activity realActivity = ((Activity) context).getParent();
            if (realActivity == null) {
                realActivity = (Activity) context;
            }
            ContextWrapper contextWrapper = new ContextWrapper(realActivity);
            // The start request goes out only while no proxy is known. bindService below uses
            // flags 0, without BIND_AUTO_CREATE, so the binding connects only once the service has
            // been started.
            if (!isConnected()) {
                // From Android O, background starts through startService are restricted, so
                // startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    contextWrapper.startForegroundService(new Intent(contextWrapper,
                            MusicService.class).setAction("Bind"));
                } else {
                    contextWrapper.startService(new Intent(contextWrapper,
                            MusicService.class).setAction("Bind"));
                }
            }

            BoundServiceConnection binder = new BoundServiceConnection(callback,
                    contextWrapper.getApplicationContext());

            // When bindService returns false, the connection is not recorded and control falls
            // through to return null.
            if (contextWrapper.bindService(new Intent().setClass(contextWrapper,
                    MusicService.class), binder, 0)) {

                boundContexts.put(contextWrapper, binder);
                return new ServiceBinding(contextWrapper);
            }

        } catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Ignores a null binding and one whose wrapper is no longer in the map, so a second unbind of
     * the same binding does nothing.
     */
    public static void unbind(ServiceBinding binding)
    {
        if(binding == null ) return;

        ContextWrapper contextWrapper = binding.wrapper;

        BoundServiceConnection binder = boundContexts.remove(contextWrapper);
        if(binder == null) return;

        contextWrapper.unbindService(binder);
        // The field is cleared only when no bindings remain, since others may share the proxy. A
        // normal unbind does not trigger onServiceDisconnected, so the field has to be cleared
        // here.
        if(boundContexts.isEmpty())
        {
            musicService=null;
        }
    }

    /**
     * True once any connection has delivered a proxy. It does not check whether the remote process
     * is still alive.
     */
    public static final boolean isConnected() {
        return musicService != null;
    }

    /**
     * Forwards to next. It does nothing while unbound and drops remote failures.
     */
    public static void play() {
        try {
            if(musicService !=null) {
                musicService.next();
            }
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Goes through startService with the next action instead of the bound proxy, so it needs no
     * binding.
     */
    public static  void playNext(Context context) {
        Intent next = new Intent(context, MusicService.class);
        next.setAction("music.acsllc.musicplayer.next");
        context.startService(next);
    }

    /**
     * Pauses when playing and otherwise calls stop, which plays. Every exception is swallowed.
     */
    public static void togglePlayPause() {
        try {
            if(musicService != null) {
                if(musicService.isPlaying()) {
                    musicService.pause();
                } else {
                    musicService.stop();
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * toUiIsFrontMost selects the ".previous.force" action instead of ".previous". What each
     * action does is decided by the service.
     */
    public static void playPrevious(Context context, boolean toUiIsFrontMost) {
        Intent prev = new Intent(context, MusicService.class);
        if(toUiIsFrontMost) {
            prev.setAction("music.acsllc.musicplayer.previous.force");
        } else {
            prev.setAction("music.acsllc.musicplayer.previous");
        }
        context.startService(prev);

    }

    /**
     * Maps the service's loop mode to RepeatMode by ordinal, so 0 gives the first constant. A
     * value outside values() throws ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public static RepeatMode getRepeatMode() {
        try {
            if(musicService !=null) {
                int mode = musicService.getLoopMode();
                return RepeatMode.values()[mode];
            }
        } catch (RemoteException e) {
            // ignored
        }
        return RepeatMode.LOOP_NONE;
    }

    /**
     * Calls cycleLoopMode on the service. It does nothing while unbound and ignores a remote
     * failure.
     */
    public static void clearPlayback() {
        if(musicService != null)
        {
            try {
               musicService.cycleLoopMode();
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    /**
     * @return True if the music is playing, false if it is paused or stopped.
     */
    public static final boolean isPlaying() {
        // False also covers being unbound and a failed remote call.
        if (musicService != null) {
            try {
                return musicService.isPlaying();
            } catch (RemoteException ignored) {

            }
        }
        return false;
    }

    /**
     * Returns getNextSongId from the service, or -1 when unbound or when the call fails.
     */
    public static final long getPosition() {
        if (musicService != null) {
            try {
                return  musicService.getNextSongId();
            } catch (RemoteException ignored) {
            }
        }
        return -1;
    }

    /**
     * Sends value through play(String), then calls play() with no argument, in that order. A
     * failure in the first call skips the second.
     */
    public static final void setPlaylistName(String value) {
        if(musicService != null) {
            try {
                musicService.play(value);
                musicService.play();
            } catch (RemoteException e) {
                // ignored
            }
        }
    }


    /**
     * Returns the service's getPlayedTime result, or -1 when unbound or the call fails.
     */
    public static long getTrackId() {
        if (musicService != null) {
            try {
                return musicService.getPlayedTime();
            } catch (final RemoteException ignored) {
            }
        }
        return -1;
    }

    /**
     * Returns getRemainingSeekTime, or 0 when unbound or on failure. Failures are printed, not
     * dropped silently.
     */
    public static long getTrackDuration() {
        if(musicService != null){
            try {
                return musicService.getRemainingSeekTime();
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return 0;
    }

    /**
     * Calls refreshCurrentSong on the service and prints any remote failure.
     */
    public static void toggleRepeat() {
        if(musicService != null) {
            try {
                musicService.refreshCurrentSong();
            } catch (RemoteException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Makes a relative seek of +10000 through seekBy. It catches any Exception, not only
     * RemoteException.
     */
    public static void fastForward() {
        if (musicService == null) return;
        try {
            musicService.seekBy(10000);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Same as fastForward, but with -10000.
     */
    public static void rewind() {
       if(musicService == null) return;
       try {
           musicService.seekBy(-10000);
       } catch (Exception e) {
           ThrowableExtension.printStackTrace(e);
       }
    }

    /**
     * Calls scheduleSeek with 0. removeFromQueue calls the same method with a song id instead.
     */
    public static void cancelSleepTimer() {
        if(musicService == null) return;
        try {
            musicService.scheduleSeek(0);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Forwards to the service; failures are printed. disableEqualizer follows the same pattern.
     */
    public static void enableEqualizer() {
        if(musicService == null) return;
        try {
            musicService.enableEqualizer();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public static void disableEqualizer() {
        if(musicService == null) return;
        try {
            musicService.disableEqualizer();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Calls postForeground on the service.
     */
    public static void refreshNotification() {
        if(musicService == null) return;
        try{
            musicService.postForeground();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Sends true as 1 and false as 0.
     */
    public static void setShuffle(boolean value) {
        if(musicService == null) return;
        try {
            musicService.setShuffleMode(value ? 1 : 0);
        }catch (RemoteException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns the service's getPosition result, or 0 when unbound or on failure. So 0 alone cannot
     * tell an error from the first item.
     */
    public static final int getQueuePosition() {
        try {
            if (musicService != null) {
                return musicService.getPosition();
            }
        } catch (RemoteException ignored) {

        }
        return 0;
    }

    /**
     * Hands the index to playAt without checking it, so any int reaches the service.
     */
    public static void skipTo(int position) {
        if(musicService != null) {
            try {
                musicService.playAt(position);
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    /**
     * Calls refreshAll on the service.
     */
    public static void pause() {
        try {
            if(musicService != null) {
                musicService.refreshAll();
            }
        } catch (RemoteException e) {
            //ignored
        }
    }

    /**
     * Returns removeSongById(id) from the service, or 0 when unbound or on failure.
     */
    public static final int indexOfTrack(long id) {
        try {
            if (musicService != null) {
                return musicService.removeSongById(id);
            }
        } catch (final RemoteException ignored) {

        }
        return 0;
    }

    /**
     * Passes both ints straight to the service's moveQueueItem.
     */
    public static void moveQueueItem(int position, int count) {
        try {
            if(musicService != null) {
                musicService.moveQueueItem(position, count);
            }
        } catch (RemoteException e) {
            //ignored
        }
    }

    /**
     * Opens the queue at position, but does not call stop() afterwards and skips playQueue's
     * same-queue check. A null or empty track array is ignored.
     */
    public static void playQueueAt(Context context, long[] tracks, int position, long sourceId,
                                 MediaGroup sourceType) {
        if (tracks == null || tracks.length == 0) {
            return;
        } else if (musicService != null) {
            try {
                musicService.openQueue(tracks, position, sourceId, sourceType.id);
            } catch (final RemoteException ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    /**
     * With shuffle, the loop mode is set to SHUFFLE_ALL first and openQueue receives -1 instead of
     * position.
     */
    public static void playQueue(Context context, long[] tracks, int position, long sourceId,
                                   MediaGroup sourceType, boolean shuffle) {
        if (tracks == null || tracks.length == 0) {
            return;
        } else if (musicService != null) {
            try {
                if(shuffle) {
                    musicService.setLoopMode(RepeatMode.SHUFFLE_ALL.ordinal());
                }
                long currentId = musicService.getCurrentTrackId();
                int cachedPosition = getQueuePosition();
                // Example: with tracks {5,7,9} and position 1, a service at index 1 playing id 7
                // with queue {5,7,9} takes this path, so only stop() runs. Position -1 fails the
                // first test, which also keeps tracks[-1] from being read.
                if (position != -1 && cachedPosition == position && currentId == tracks[position] && Arrays.equals(tracks, getQueue())) {
                    // The same queue is already loaded at this position, so just start playback
                    musicService.stop();
                    return;
                }
                // A negative position such as -1 becomes index 0 when not shuffling. Shuffling
                // passes -1 regardless.
                if(position < 0) {
                   position = 0;
                }
                // Otherwise, start playback at the new position
                musicService.openQueue(tracks, shuffle ? -1 : position, sourceId, sourceType.id);
                // Both paths end with stop(), the same call togglePlayPause makes when the service
                // is not playing.
                musicService.stop();
            } catch (final RemoteException ignored) {
            } catch (IllegalStateException illegal) {
               ThrowableExtension.printStackTrace(illegal);
            }
        }
    }

    /**
     * Calls enqueue with mode 2 on RxJava's single shared thread. enqueueNext, enqueueLast and
     * addToQueue therefore run one at a time in submission order. On success, a plural toast with
     * the track count is shown.
     */
    public static void enqueueNext(Context context, long[] tracks, long sourceId,
                                 MediaGroup sourceType) {
        // The field is checked on the calling thread but read again inside the lambda later. If it
        // has been cleared by then, the NullPointerException reaches the error handler.
        if (musicService == null) {
            return;
        }
        Completable.fromAction(() -> { // Run the service call in the background
            musicService.enqueue(tracks, 2, sourceId, sourceType.id);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())  // Back to ui for callbacks
                .subscribe(() -> ToastHelper.makeToast(context, getQuantityText(context,
                        R.plurals.NNNtrackstoqueue, tracks.length), Toast.LENGTH_SHORT).show2(),
                        e -> ThrowableExtension.printStackTrace(e));
    }

    /**
     * Same flow as enqueueNext, with enqueue mode 4 and no toast.
     */
    public static void enqueueLast(Context context, long[] tracks, long sourceId,
                                 MediaGroup sourceType) {
        if (musicService == null) {
            return;
        }
        Completable.fromAction(() -> {  // Run the service call in the background
            musicService.enqueue(tracks, 4, sourceId, sourceType.id);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {}, // Ok, don't care
                        e -> ThrowableExtension.printStackTrace(e));
    }

    /**
     * Shuffles and plays the given tracks
     */
    public static void shuffleAll(long[] tracks) {
        // A null array throws NullPointerException here, and an empty one is ignored. The queue
        // opens with position -1, sourceId -1 and MediaGroup.NA after SHUFFLE_ALL is set.
        if (tracks.length == 0) {
            return;
        } else if (musicService != null) {
            try {
                musicService.setLoopMode(RepeatMode.SHUFFLE_ALL.ordinal());
                musicService.openQueue(tracks, -1, -1, MediaGroup.NA.id);
                musicService.stop();
            } catch (final RemoteException ignored) {
            }
        }
    }

    /**
     * @return The array of all the tracks in the queue
     */
    public static final long[] getQueue() {
        // playQueue compares this result with the new tracks using Arrays.equals.
        try {
            if (musicService != null) {
                return musicService.getQueueIds();
            }
        } catch (final RemoteException ignored) {
        }
        return emptyLongs;
    }

    /**
     * Calls seekTo on the service with timeToSeek.
     */
    public static void setSleepTimer(long timeToSeek) {
        if(musicService != null) {
            try {
                musicService.seekTo(timeToSeek);
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    /**
     * Returns getCurrentPosition, or 0 when unbound or on a RemoteException or
     * IllegalStateException.
     */
    public static final long getDuration() {
        if (musicService != null) {
            try {
                return musicService.getCurrentPosition();
            } catch (RemoteException | IllegalStateException ignored) {

            }
        }
        return 0;
    }

    /**
     * Passes the range 0 to Integer.MAX_VALUE to removeRange.
     */
    public static void removeAllTracks() {
        if(musicService != null) {
            try {
                musicService.removeRange(0, Integer.MAX_VALUE);
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    /**
     * Same flow as enqueueNext, with enqueue mode 3 and the same plural toast on success.
     */
    public static void addToQueue(Context context, long[] tracks, long sourceId,
                                  MediaGroup sourceType) {
        if (musicService == null) {
            return;
        }
        Completable.fromAction(() -> { // Run the service call in the background
            musicService.enqueue(tracks, 3, sourceId, sourceType.id);
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())  // Back to ui for callbacks
                .subscribe(() -> ToastHelper.makeToast(context, getQuantityText(context,
                        R.plurals.NNNtrackstoqueue, tracks.length), Toast.LENGTH_SHORT).show2(),
                        e -> ThrowableExtension.printStackTrace(e));
    }

    /**
     * Passes deleteSongId to the service's scheduleSeek.
     */
    public static void removeFromQueue(long deleteSongId) {
        if(musicService == null) return;
        try {
            musicService.scheduleSeek(deleteSongId);
        } catch (RemoteException e) {
            // ignore
        }
    }

    /**
     * quantity is passed twice: once to choose the plural form and once as the format argument. So
     * 1 and 3 can select different forms, each showing its own count.
     */
    public static final String getQuantityText(Context context, int stringRes, int quantity) {
        return context.getResources().getQuantityString(stringRes, quantity, quantity);
    }


}
