/*
 * Deletes song files after a confirmation dialog, removes the deleted tracks from the library
 * store, playlists and caches, and reports back through a DeleteListener. The work runs on the io
 * scheduler and reports on the main thread as a pair of status and count: 1 means done, 2 means a
 * file needs storage access, and 0 means failure. When access is needed, AccessHelper asks for it,
 * and a grant reruns the whole pass. The activity result must reach onActivityResult for that to
 * complete.
 */
package music.acsllc.musicplayer.delete;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.AlbumCache;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.provider.PlaylistCache;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.AudioFileChecker;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

public class SongDeleter {

    private Activity activity;
    private List<Song> songs;
    private AccessHelper accessHelper;
    private DeleteListener callback;
    private String pendingPath;
    /**
     * Cleared once access is granted, so the rerun reports status 0 rather than asking again for a
     * file that still cannot be deleted.
     */
    private boolean canRequestAccess = true;
    /**
     * Paths removed so far; the list persists across reruns, so songs already deleted are skipped
     * and still counted.
     */
    private List<String> deletedPaths = new ArrayList<>();

    public SongDeleter(Activity activity, List<Song> songs, DeleteListener deleteListener) {
        this.activity = activity;
        this.songs = songs;
        this.callback = deleteListener;
        accessHelper = new AccessHelper(new AccessHelper.Callback() {
            @Override
            public void onGranted() {
                canRequestAccess = false;
                deleteInBackground();
            }

            @Override
            public void onDenied() {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onCancelled() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public void confirmDelete(Context context, String desc) {
        try {
            // Only the positive button starts deletion; cancel just closes the dialog and calls no
            // listener method.
            new MaterialDialog.Builder(context).title(R.string.delete_song).content(context.getString(R.string
                    .delete_song_message, desc)).positiveText(R.string
                    .delete).negativeText(R.string.dialog_cancel).onPositive((dialog, which)
                    -> deleteInBackground()).onNegative((dialog, which) -> dialog.dismiss()).show();
        } catch (Exception iexcpt) {
            // A failure here is only logged, and no listener method runs.
            ThrowableExtension.printStackTrace(iexcpt);
        }
    }

    private void deleteInBackground() {
        Single.fromCallable(() -> {
            // Stays 1 unless an undeletable file cannot trigger an access request; a file that
            // canIgnore accepts leaves it unchanged.
            int status = 1;
            // skip songs whose files were already deleted
            for (Song song :
                    Stream.of(songs).filterNot((Predicate<Song>) song ->
                            Stream.of(deletedPaths).anyMatch(path -> song.path.equals
                                    (path))).toList()) {
                File file = new File(song.path);
                // Toggles play/pause when the track being deleted is the current one and is
                // playing.
                if (PlayerBroadcastRelay.currentSong != null && song.songId == PlayerBroadcastRelay.currentSong.songId && PlayerBroadcastRelay
                        .playing) {
                    PlaybackController.togglePlayPause();
                }
                if (deleteFile(file)) {
                    deletedPaths.add(song.path);
                    AudioFileChecker.notifyDeleted(activity, song.path);
                    PlaybackController.indexOfTrack(song.songId);
                    AlbumCache.getInstance()
                            .remove(activity, song.songId);
                    PlaylistCache.getInstance().remove(activity, song.songId);
                } else if (!AudioFileChecker.canIgnore(song.path)) {
                    // the file could not be deleted
                    if (canRequestAccess) {
                        // Files deleted before the blocked one are flushed to the store and
                        // playlists now, because the pass stops here. Example: with songs A, B and
                        // C where B fails, A is recorded, the pass returns (2, 0) and B's access
                        // path is saved; after a grant, the rerun skips A through deletedPaths and
                        // then tries B and C.
                        if (deletedPaths.size() > 0) {
                            MusicLibraryStore.getInstance().deleteTracksByPath(deletedPaths);
                            PlaylistProvider.removeByPaths(activity, deletedPaths);
                        }
                        pendingPath = AccessHelper.getAccessPath(file);
                        return Pair.create(2, 0);
                    }
                    // can not request access
                    status = 0;
                }
            }
            if (deletedPaths.size() > 0) {
                MusicLibraryStore.getInstance().deleteTracksByPath(deletedPaths);
                PlaylistProvider.removeByPaths(activity, deletedPaths);
            }
            // The count covers every path deleted across all passes; status 0 still leads to
            // onFailure even if some files were removed.
            return Pair.create(status, deletedPaths.size());
        }).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(result -> {
                    if (result.first == 1) {
                        if (callback != null) {
                            callback.onDeleted(result.second);
                        }
                    } else if (result.first == 2) {
                        accessHelper.requestAccess(activity, pendingPath);
                    } else if (callback != null) {
                        callback.onFailure();
                    }
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    if (callback != null) {
                        callback.onFailure();
                    }
                });
    }

    /**
     * Returns true for a file that does not exist. If a plain delete fails on Lollipop or later,
     * it retries through the DocumentFile found under the saved tree URI. The result is false
     * without a tree URI, without a matching document, or when that delete throws.
     */
    public boolean deleteFile(File file) {
        boolean deleted = true;
        if (file.exists()) {
            deleted = file.delete();
        }
        if (!deleted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (AccessHelper.getTreeUri() == null) {
                    return false;
                }
                android.support.v4.provider.DocumentFile df = accessHelper.findDocumentFile(Uri.parse(AccessHelper.getTreeUri()), file);
                if (df != null) {
                    try {
                        deleted = df.delete();
                    } catch (Throwable ign) {
                    }
                } else {
                    deleted = false;
                }
            } else {
                deleted = false;
            }
        }
        return deleted;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns what AccessHelper reports for the request; its callbacks then resume or fail the
        // deletion.
        return accessHelper.onActivityResult(requestCode, resultCode, data);
    }

    public interface DeleteListener {

        void onDeleted(int deletedCount);

        void onFailure();
    }
}
