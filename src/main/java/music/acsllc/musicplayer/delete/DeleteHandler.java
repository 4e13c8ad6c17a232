/*
 * Listens on a shared event stream for delete requests, runs each request that belongs to this
 * activity through a SongDeleter, and shows a toast with the outcome. The deleter stays in a field
 * from the confirmation dialog through any storage-access round trip. While a deletion is pending,
 * the activity must forward its results to onActivityResult.
 */
package music.acsllc.musicplayer.delete;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

public class DeleteHandler {

    /**
     * Non-null from when a request arrives until the listener reports success or failure;
     * onActivityResult depends on it being set.
     */
    private SongDeleter task;

    public DeleteHandler(final Activity activity, CompositeDisposable disposables) {

        // The subscription joins the caller's disposables, so disposing them stops delete handling
        // for this activity.
        disposables.add(
                PlayerBroadcastRelay.eventSubject.observeOn((AndroidSchedulers.mainThread()))
                        .subscribe(deleteResult -> {
                            // The stream is static and shared, so events raised for another
                            // activity are ignored by comparing identity.
                            if (deleteResult.getActivity() != activity) {
                                return;
                            }
                            List<Song> songs = deleteResult.getSongs();
                            if (songs == null || songs.isEmpty()) {
                                return;
                            }
                            task = new SongDeleter(activity, songs, new SongDeleter.DeleteListener() {
                                @Override
                                public void onDeleted(int deletedCount) {
                                    String message = MusicUtils.getQuantityText(activity, R.plurals
                                            .NNNtracksdeleted, deletedCount);
                                    ToastHelper.makeToast(activity, message, Toast
                                            .LENGTH_SHORT).show2();
                                    task = null;
                                }

                                @Override
                                public void onFailure() {
                                    ToastHelper.makeToast(activity, activity.getString(R.string
                                            .delete_failed), Toast.LENGTH_SHORT).show2();
                                    task = null;
                                }
                            });
                            // A single song is named by its title; for three songs, say, the
                            // plural text for three is used instead.
                            String desc =
                                    songs.size() > 1 ? MusicUtils.getQuantityText(activity, R
                                            .plurals.Nsongs, songs.size()) : songs.get(0).title;
                            task.confirmDelete(activity, desc);
                        }, throwable -> {
                            // An error ends this subscription, so this handler gets no further
                            // requests after it.
                            ThrowableExtension.printStackTrace(throwable);
                            ToastHelper.makeToast(activity, activity.getString(R.string
                                    .delete_failed), Toast.LENGTH_SHORT).show2();
                        }));
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no deletion is pending, so the activity handles the result itself.
        if (task != null) {
            return task.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }
}
