package music.acsllc.musicplayer.utils;

import android.app.Activity;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Song;

public class AudioFileChecker {
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp3", "m4a", "aac", "flac", "wav", "ogg", "oga", "opus", "wma", "ape", "ac3", "mp2",
            "amr", "awb", "mid", "midi", "mka", "aif", "aiff", "3gp", "m4b", "dsf", "dff"));

    public static boolean isAudioFile(String fileName) {
        return AUDIO_EXTENSIONS.contains(MediaFileUtils.getFileExtension(fileName).toLowerCase(Locale.US));
    }

    /**
     * A file that failed to delete needs no further handling when it is already gone.
     */
    public static boolean canIgnore(String path) {
        return !new File(path).exists();
    }

    /**
     * Removes the deleted file's row from the MediaStore, so other apps stop listing it.
     */
    public static void notifyDeleted(Activity activity, String path) {
        try {
            activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
        } catch (SecurityException e) {
            // The file itself is gone; the media scanner drops the stale row on its next run.
            Log.w("AudioFileChecker", "Could not remove " + path + " from the MediaStore", e);
        }
    }

    /**
     * One album per album id, in the order the songs first name it, with its track count and the
     * newest date added among its songs.
     */
    public static List<AlbumArt> getAlbums(List<Song> songs) {
        Map<Long, List<Song>> groups = new LinkedHashMap<>();
        for (Song song : songs) {
            List<Song> group = groups.get(song.albumId);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(song.albumId, group);
            }
            group.add(song);
        }
        List<AlbumArt> albums = new ArrayList<>(groups.size());
        for (List<Song> group : groups.values()) {
            Song first = group.get(0);
            long dateAdded = 0;
            for (Song song : group) {
                dateAdded = Math.max(dateAdded, song.dateAdded);
            }
            albums.add(new AlbumArt(first.albumId, first.albumName, first.artistName, dateAdded, group.size(), 0));
        }
        return albums;
    }

    /**
     * One artist per artist id, in the order the songs first name it, with the number of its
     * albums and songs.
     */
    public static List<Artist> getArtists(List<Song> songs) {
        Map<Long, List<Song>> groups = new LinkedHashMap<>();
        for (Song song : songs) {
            List<Song> group = groups.get(song.artistId);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(song.artistId, group);
            }
            group.add(song);
        }
        List<Artist> artists = new ArrayList<>(groups.size());
        for (List<Song> group : groups.values()) {
            Set<Long> albumIds = new HashSet<>();
            for (Song song : group) {
                albumIds.add(song.albumId);
            }
            Song first = group.get(0);
            artists.add(new Artist(first.artistId, first.artistName, albumIds.size(), group.size()));
        }
        return artists;
    }
}
