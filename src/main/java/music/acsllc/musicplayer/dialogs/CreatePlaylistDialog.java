/*
 * Lets the user name and create a playlist in a material input dialog, and rejects names that
 * match an existing playlist regardless of case. onCreate loads the lower-cased names of existing
 * playlists into existingNames in the background, and the input callback checks typed names
 * against that list. A name submitted before the load delivers is checked against whatever the
 * list holds at that moment. The factory methods store optional song paths under the "songs"
 * argument. After the playlist is created, those paths are added to it, or, when there are none,
 * the new-playlist screen opens instead.
 */
package music.acsllc.musicplayer.dialogs;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.SetNewPlaylistActivity;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;

public class CreatePlaylistDialog extends DialogFragment {

    /**
     * Lower-cased names of existing playlists, replaced on the main thread when onCreate's query
     * delivers. It stays empty until then, so early input is never seen as a duplicate.
     */
    private List<String> existingNames = new ArrayList<>();

    public CreatePlaylistDialog() {
    }

    /**
     * Goes through newInstanceForSong with null, which turns into an empty path list rather than a
     * null argument.
     */
    public static CreatePlaylistDialog newInstance() {
        return newInstanceForSong(null);
    }

    /**
     * A null song yields an empty list; otherwise the list holds just that song's path.
     */
    public static CreatePlaylistDialog newInstanceForSong(Song song) {
        ArrayList<String> paths = new ArrayList<>();
        if (song != null) {
            paths = new ArrayList<>();
            paths.add(song.path);
        }
        return newInstanceForSongs(paths);
    }

    /**
     * Keeping the paths in the fragment arguments lets them survive recreation of the fragment;
     * onInput reads them back only after the playlist exists. A null list is stored as given, and
     * onInput treats it the same as an empty one.
     */
    public static CreatePlaylistDialog newInstanceForSongs(ArrayList<String> paths) {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("songs", paths);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes only the first emission of the playlist stream, with an empty list if the stream
        // completes without one. Each name is lower-cased so the check in onInput ignores case:
        // "Road Trip" and "road trip" collide.
        PlaylistProvider.getPlaylists().first(Collections.emptyList())
                .map((Function<List<Playlist>, List>) list -> {
                    List<String> names = new ArrayList<>();
                    for (Playlist playlist : list) {
                        names.add(playlist.playlistName.toLowerCase());
                    }
                    return names;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(names -> {
                    // Clears before adding so the list holds only the names from this delivery.
                    existingNames.clear();
                    existingNames.addAll(names);
                }, throwable -> {
                    // If the query fails, existingNames stays empty and no name is rejected as a
                    // duplicate.
                    ThrowableExtension.printStackTrace(throwable);
                });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The input has an empty prefill and does not allow empty input. Positive submits through
        // onInput; negative just closes.
        return new MaterialDialog.Builder(getActivity())
                .positiveText(R.string.create)
                .negativeText(R.string.dialog_cancel)
                .input(getString(R.string.playlist_edit_hint),
                        "", false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                String name = input.toString();
                                // Only case is normalised; the name is not trimmed, so "Rock " and
                                // "Rock" count as different names.
                                if (existingNames.contains(name.toLowerCase())) {
                                    ToastHelper
                                            .makeCheckedToast(getActivity(), getString(R.string.playlist_already_exist, name), false, 0)
                                            .show2();
                                } else {
                                    // The activity is captured now because every later callback
                                    // runs after the dialog has closed, when getActivity() on this
                                    // fragment can no longer be relied on.
                                    final Activity activity = getActivity();
                                    // Creation runs on the IO scheduler and its id comes back on
                                    // the main thread. An id of -1 and a thrown exception both end
                                    // in the same error toast.
                                    Single.fromCallable(() -> PlaylistProvider.createPlaylist(name, 0))
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(playlistId -> {
                                                if (playlistId != -1) {
                                                    // The arguments are read only after creation
                                                    // succeeds. Both null and an empty list mean there
                                                    // are no songs to add.
                                                    final List<String> songs = getArguments().getStringArrayList("songs");

                                                    if (songs == null || songs.size() == 0) {
                                                        // With no songs, the user is taken to
                                                        // SetNewPlaylistActivity with a Playlist built from
                                                        // the new id and typed name so songs can be picked
                                                        // there.
                                                        AnalyticsUtils.logEvent(activity, "Playlist创建", "完成创建");
                                                        SetNewPlaylistActivity.start(activity, new Playlist(playlistId, name, 0), false);
                                                    } else {
                                                        // Songs are added in a second background step once
                                                        // the id is known, and the toast reports how many
                                                        // tracks were added.
                                                        Single.fromCallable(() -> PlaylistProvider.addSongs(playlistId, songs))
                                                                .subscribeOn(Schedulers.io())
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .subscribe(added -> {
                                                                    MusicUtils.showTracksAddedToast(activity, added);
                                                                }, throwable -> {
                                                                    ThrowableExtension.printStackTrace(throwable);
                                                                });
                                                    }
                                                } else {
                                                    ToastHelper
                                                            .makeCheckedToast(activity, activity.getString(R.string.add_playlist_unknow_error),
                                                                    false, 0)
                                                            .show2();
                                                }
                                            }, throwable -> {
                                                // Any exception during creation is logged and shown
                                                // with the same unknown-error toast used for a -1
                                                // id.
                                                ThrowableExtension.printStackTrace(throwable);
                                                ToastHelper
                                                        .makeCheckedToast(activity, activity.getString(R.string.add_playlist_unknow_error),
                                                                false, 0)
                                                        .show2();
                                            });
                                }
                            }
                        }
                ).build();
    }
}
