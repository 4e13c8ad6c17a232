/*
 * Shows a name input dialog. On submit, it checks the name, creates the playlist and attaches the
 * given songs on the io scheduler, then reports the outcome as a toast on the main thread. The
 * songs travel in the fragment arguments under "songs", so the dialog must be built through
 * newInstance. The background callable returns either the result of addSongs or one of two
 * negative codes, and the subscriber turns each case into a toast.
 */
package music.acsllc.musicplayer.youtube.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.youtube.database.OnlineRepository;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;

/**
 * Asks for a name, creates an online playlist (type 1) and adds the YouTube songs passed in to it.
 * The songs are stored in the song table first, so the playlist rows can show their details.
 */
public class CreatePlaylistDialog extends DialogFragment {

    /**
     * Returned by the create step when a playlist of that name already exists.
     */
    private static final int NAME_EXISTS = -2;

    public static CreatePlaylistDialog newInstance(ArrayList<YoutubeSong> songs) {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("songs", songs);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .positiveText(R.string.create)
                .negativeText(R.string.dialog_cancel)
                .input(getString(R.string.playlist_edit_hint), "", false, (dialog, input) -> {
                    // The activity and the songs are captured here on the main thread, so neither
                    // the background work nor the toasts call getActivity() later, when the
                    // fragment may no longer be attached.
                    String name = input.toString();
                    final Activity activity = getActivity();
                    final List<YoutubeSong> songs = getArguments().getParcelableArrayList("songs");
                    Single.fromCallable(() -> {
                        // Any id other than -1 means the name is taken, and nothing is created.
                        if (PlaylistProvider.findPlaylistId(name) != -1) {
                            return NAME_EXISTS;
                        }
                        // A -1 here means the playlist row was not created; it ends in the generic
                        // error toast.
                        long playlistId = PlaylistProvider.createPlaylist(name, 1);
                        if (playlistId == -1) {
                            return -1;
                        }
                        List<String> songIds = new ArrayList<>();
                        // With null songs, nothing is stored and an empty id list still goes to
                        // addSongs.
                        if (songs != null) {
                            OnlineRepository.getInstance().getSongDao().insertAll(songs);
                            for (YoutubeSong song : songs) {
                                songIds.add(song.getId());
                            }
                        }
                        return PlaylistProvider.addSongs(playlistId, songIds);
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(added -> {
                                // NAME_EXISTS shows the duplicate-name toast with the name filled
                                // in, -1 shows the generic error, and any other value is passed to
                                // the tracks-added toast.
                                if (added == NAME_EXISTS) {
                                    ToastHelper.makeCheckedToast(activity, activity.getString(R.string.playlist_already_exist, name), false, 0).show2();
                                } else if (added == -1) {
                                    ToastHelper.makeCheckedToast(activity, activity.getString(R.string.add_playlist_unknow_error), false, 0).show2();
                                } else {
                                    MusicUtils.showTracksAddedToast(activity, added);
                                }
                            }, throwable -> {
                                // An exception from any provider or DAO call lands here and gets
                                // the same generic error toast as the -1 code.
                                throwable.printStackTrace();
                                ToastHelper.makeCheckedToast(activity, activity.getString(R.string.add_playlist_unknow_error), false, 0).show2();
                            });
                }).build();
    }
}
