package music.acsllc.musicplayer.dialogs;

import a.b.e.g;
import a.b.u;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.h;

import com.afollestad.materialdialogs.f;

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

/**
 * Dialog that asks for a playlist name, creates the playlist, and then either opens it or adds the
 * song paths passed in through the "songs" argument.
 */
public class CreatePlaylistDialog extends h {

    /**
     * Holds the lower-cased names of the existing playlists, filled by the load in onCreate. Until
     * that load delivers, the list is empty and every typed name passes the duplicate check.
     */
    private List<String> existingNames = new ArrayList<>();

    public CreatePlaylistDialog() {
    }

    public static CreatePlaylistDialog newInstance() {
        return newInstanceForSong(null);
    }

    /**
     * A null song gives an empty path list, so on create the new playlist is opened instead of
     * tracks being added.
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
     * The paths travel as fragment arguments so they outlive the dialog instance. A null list is
     * read back as null, which is handled like an empty one.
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
        PlaylistProvider.getAllPlaylists().d(Collections.emptyList())
                .a((g<List<Playlist>, List>) list -> {
                    // Names are lower-cased so the duplicate check ignores case: an existing
                    // "Rock" blocks "rock".
                    List<String> names = new ArrayList<>();
                    for (Playlist playlist : list) {
                        names.add(playlist.playlistName.toLowerCase());
                    }
                    return names;
                })
                .b(a.b.i.a_2.b())
                .a(a.b.a.b.a_2.a())
                .a(names -> {
                    // The list is replaced rather than appended to, so a repeated load leaves no
                    // stale names.
                    existingNames.clear();
                    existingNames.addAll(names);
                }, throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                });
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        return new f.a_2(getActivity())
                .c(R.string.create)
                .d(R.string.dialog_cancel)
                .a(getString(R.string.playlist_edit_hint),
                        "", false, new f.d_2() {
                            @Override
                            public void a(f dialog, CharSequence input) {
                                String name = input.toString();
                                // A duplicate only shows a toast; no playlist is created.
                                if (existingNames.contains(name.toLowerCase())) {
                                    ToastHelper
                                            .makeCheckedToast(getActivity(), getString(R.string.playlist_already_exist, name), false, 0)
                                            .show();
                                } else {
                                    // The activity is captured now because the callbacks below may
                                    // run after the dialog has been dismissed and detached, when
                                    // getActivity() can return null.
                                    final Activity activity = getActivity();
                                    u.b(() -> PlaylistProvider.createPlaylist(name, 0))
                                            .b(a.b.i.a_2.b())
                                            .a(a.b.a.b.a_2.a())
                                            .a(playlistId -> {
                                                // A playlist id of -1 is treated as a failed
                                                // creation and shows the same error toast as a
                                                // thrown error.
                                                if (playlistId != -1) {
                                                    final List<String> songs = getArguments().getStringArrayList("songs");

                                                    // With no songs, the new empty playlist is opened
                                                    // for filling. Otherwise the songs are added and
                                                    // only a count toast is shown.
                                                    if (songs == null || songs.size() == 0) {
                                                        AnalyticsUtils.logEvent(activity, "Playlist创建", "完成创建");
                                                        SetNewPlaylistActivity.start(activity, new Playlist(playlistId, name, 0), false);
                                                    } else {
                                                        u.b(() -> PlaylistProvider.addToPlaylist(playlistId, songs))
                                                                .a(a.b.i.a_2.b())
                                                                .a(a.b.a.b.a_2.a())
                                                                .a(added -> {
                                                                    // added is the number passed to the tracks-added
                                                                    // toast.
                                                                    MusicUtils.showTracksAddedToast(activity, added);
                                                                }, throwable -> {
                                                                    com.google.a.a.a.a.a.a_2.a(throwable);
                                                                });
                                                    }
                                                } else {
                                                    ToastHelper
                                                            .makeCheckedToast(activity, getString(R.string.add_playlist_unknow_error),
                                                                    false, 0)
                                                            .show();
                                                }
                                            }, throwable -> {
                                                // An error during creation is logged and shown like
                                                // the -1 case.
                                                com.google.a.a.a.a.a.a_2.a(throwable);
                                                ToastHelper
                                                        .makeCheckedToast(activity, getString(R.string.add_playlist_unknow_error),
                                                                false, 0)
                                                        .show();
                                            });
                                }
                            }
                        }
                ).b();
    }
}
