/*
 * Copies the device MediaStore audio catalogue into the app's MusicLibraryStore and prunes stored
 * tracks whose files are gone. syncLibrary queries songs, then saves albums carrying MediaStore
 * artwork, then artists, then the songs themselves, and finally genres with their song–genre
 * links. It stops when any save returns false, and with no songs it saves only the MediaStore
 * albums. Genre links are translated from MediaStore ids to the store's own ids by matching track
 * paths and genre names. removeMissingSongs works on its own: it checks each stored path on disk
 * and deletes the missing ones from the store and from playlists.
 */
package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.provider.PlaylistProvider;

public class MediaLibrarySync {

    /**
     * Syncs the MediaStore with the music library: queries the MediaStore and saves the
     * albums, artists, songs and genre maps to the local database.
     *
     * @param context Context
     */
    public static void syncLibrary(Context context) {
        // The list is whatever filterExistingTracks returns, not the raw MediaStore rows.
        List<Song> songs = querySongs(context);
        if (songs.isEmpty()) {
            // No songs: only save the MediaStore albums.
            saveAlbums(context);
            return;
        }

        // Stop at the first step that fails.
        if (!applyAlbumArt(context, songs)) {
            return;
        }
        // Order matters: this step writes placeholder artist names onto the Song objects, and
        // saveSongs runs after it, so the stored tracks carry those names.
        if (!saveSongAlbums(context, songs)) {
            return;
        }
        if (!saveSongs(songs)) {
            return;
        }

        // Runs only after the tracks are saved, so that findTrackId can look each song up by path.
        syncGenreMaps(context, songs);
    }

    /**
     * Saves the albums of the MediaStore as they are.
     * @param context Context
     */
    private static void saveAlbums(Context context) {
        List<AlbumArt> albums = queryAlbums(context);
        MusicLibraryStore.getInstance().saveAlbums(albums);
    }

    public static void removeMissingSongs(Context context) {
        DeviceUtils.getActiveFlags().add(DeviceUtils.REMOVING_MISSING_SONGS);
        // Keeps each stored path whose file does not exist on disk. With stored paths a.mp3 and
        // b.mp3, where only a.mp3 exists, the list is [b.mp3].
        List<String> songPaths = Stream.of(MusicLibraryStore.getInstance().getTrackPaths())
                .filter((com.annimon.stream.function.Predicate<String>) songPath -> !new File(songPath).exists())
                .toList();
        MusicLibraryStore.getInstance().deleteTracksByPath(songPaths);
        PlaylistProvider.removeByPaths(context, songPaths);
    }

    /**
     * Saves artists, not albums: it builds one Artist per distinct artistId from each song's
     * artist id and name. Songs with artist ids 7, 7 and 9 give two artists. Returns true without
     * touching the store when no artists result.
     */
    private static boolean saveSongAlbums(Context context, List<Song> songs) {
        List<Artist> artists = Stream.of(songs)
                .map((com.annimon.stream.function.Function<Song, Artist>) song ->  {
                    if (TextUtils.isEmpty(song.artistName)) {
                        // Changes the Song itself, so this placeholder is what saveSongs later
                        // stores for that track.
                        song.artistName = "<unknown>";
                    }
                    return new Artist(song.artistId, song.artistName, 1, 1);
                })
                .distinctBy((com.annimon.stream.function.Function<Artist, Long>) artist -> artist.artistId)
                .toList();
        if (artists.isEmpty()) {
            return true;
        }
        return MusicLibraryStore.getInstance().saveArtists(artists);
    }


    /**
     * The albums come from the songs through AudioFileChecker, not from MediaStore. MediaStore is
     * used only to copy its art value onto the album with the same albumId; albums without a match
     * keep modifiedArt unchanged. The store's save result is returned.
     */
    private static boolean applyAlbumArt(Context context, List<Song> songs) {
        List<AlbumArt> albums = queryAlbums(context);
        List<AlbumArt> localAlbums = AudioFileChecker.getAlbums(songs);
        Stream.of(localAlbums).forEach(localAlbum -> {
            // Linear search for each local album, taking the first MediaStore album with a
            // matching id.
            Optional<AlbumArt> mediaAlbum = Stream.of(albums)
                    .filter((com.annimon.stream.function.Predicate<AlbumArt>) matchAlbum -> matchAlbum.albumId==localAlbum.albumId)
                    .findFirst();
            if (mediaAlbum.isPresent()) {
                localAlbum.modifiedArt = mediaAlbum.get().modifiedArt;
            }
        });
        return MusicLibraryStore.getInstance().saveAlbums(localAlbums);
    }

    private static List<AlbumArt> queryAlbums(Context context) {
        // Query the Media Stores Albums
        List<AlbumArt> albums = new ArrayList<>();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST_ID,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART

        };
        // A null cursor yields an empty list.
        Cursor cursor = context.getContentResolver().query(uri, projection, null,
                null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
                    int albumColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
                    int artistIdColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST_ID);
                    int artistColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
                    int contentUriColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);

                    AlbumArt album = new AlbumArt(cursor.getInt(idColumn),
                            cursor.getString(albumColumn),
                            cursor.getString(artistColumn),
                            cursor.getInt(artistIdColumn), 0, 0);
                    // The ALBUM_ART string is kept as modifiedArt; applyAlbumArt copies this value
                    // onto the song-derived albums.
                    album.modifiedArt = cursor.getString(contentUriColumn);
                    albums.add(album);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return albums;
    }

    /**
     * A pair here is (MediaStore member id, MediaStore genre id). The first value is compared with
     * Song.songId.
     */
    private static void syncGenreMaps(Context context, List<Song> songs) {
        // Query the Media Stores Genre
        List<Genre> mediaGenres = queryGenres(context);
        // With no MediaStore genres, no genres are saved and no mappings are inserted.
        if (mediaGenres.isEmpty()) {
            return;
        }
        MusicLibraryStore store = MusicLibraryStore.getInstance();
        List<Pair<Integer,Integer>> allMediaMaps = queryGenreMembers(context, mediaGenres);
        // Keeps only the pairs whose member id equals the songId of a song in this sync. For
        // example, songs 101 and 103 keep (101,5) and (103,6) out of (101,5), (102,5), (103,6).
        List<Pair<Integer,Integer>> matchMaps = Stream.of(allMediaMaps)
                .filter((com.annimon.stream.function.Predicate<Pair<Integer, Integer>>) map -> Stream.of(songs)
                        .anyMatch((com.annimon.stream.function.Predicate<Song>) song ->  map.first == song.songId))
                .toList();
        // Only genres with at least one member among these songs are saved; a genre whose members
        // all lie outside the list is skipped.
        List<Genre> matchGenres = Stream.of(mediaGenres)
                .filter((com.annimon.stream.function.Predicate<Genre>) genre -> Stream.of(matchMaps)
                        .anyMatch((com.annimon.stream.function.Predicate<Pair<Integer, Integer>>) map -> map.second == genre.genreId))
                .toList();
        store.saveGenres(matchGenres);
        logPairs(allMediaMaps, "Map in MediaStore");
        List<Song> matchSongs = Stream.of(songs)
                .filter((com.annimon.stream.function.Predicate<Song>) song -> Stream.of(matchMaps)
                        .anyMatch((com.annimon.stream.function.Predicate<Pair<Integer, Integer>>) map -> map.first == song.songId))
                .toList();
        List<Pair<Integer,Integer>> songMaps = new ArrayList<>();
        for (Song song: matchSongs) {
            // Translates the MediaStore song id into the store's track id by path, and -1 means
            // the path is not in the store. In the example, 101 maps to 12 while 103 gives -1 and
            // is dropped.
            int newId  = store.findTrackId(song.path);
            if (newId == -1) {
                // Song is not in the library
                continue;
            }
            songMaps.add(Pair.create((int) song.songId, newId));
        }
        logPairs(songMaps, "Song id map");
        List<Genre> finalGenres = Stream.of(matchGenres)
                .filter((com.annimon.stream.function.Predicate<Genre>) genre -> Stream.of(allMediaMaps)
                        .anyMatch((com.annimon.stream.function.Predicate<Pair<Integer, Integer>>) map -> map.second == genre.genreId))
                .toList();
        List<Pair<Integer,Integer>> genreMaps = new ArrayList<>();
        for (Genre genre: finalGenres) {
            // Genres are matched to the store by name, so two MediaStore genres with the same name
            // both map to the id findGenreId returns for that name.
            int newId = store.findGenreId(genre.genreName);
            if (newId == -1) {
                // Genre is not in the library
                continue;
            }
            genreMaps.add(Pair.create(genre.genreId, newId));
        }
        logPairs(genreMaps, "Genre id map");
        // Rewrites every MediaStore pair into store ids and drops any pair that lacks a song or
        // genre translation. With genre maps (5,3) and (6,4) and song map (101,12), (101,5)
        // becomes (12,3). (102,5) has no song map and (103,6) lost its song at findTrackId, so
        // only (12,3) is inserted.
        List<Pair<Integer,Integer>> utdMaps = Stream.of(allMediaMaps)
                .map((Pair<Integer, Integer> map) -> {
                    Optional<Pair<Integer,Integer>> newSongIdO = Stream.of(songMaps)
                            .filter((com.annimon.stream.function.Predicate<Pair<Integer, Integer>>) songMap -> map.first.equals(songMap.first))
                            .findFirst();
                    Optional<Pair<Integer,Integer>> newGenreIdO = Stream.of(genreMaps)
                            .filter((com.annimon.stream.function.Predicate<Pair<Integer, Integer>>) genreMap -> map.second.equals(genreMap.first))
                            .findFirst();
                    if (!newSongIdO.isPresent() || !newGenreIdO.isPresent()) {
                        // A null marks a pair that cannot be translated; the filter below removes
                        // it before toList.
                        return null;
                    }
                    return Pair.create(newSongIdO.get().second, newGenreIdO.get().second);
                })
                .filter((com.annimon.stream.function.Predicate<Pair<Integer, Integer>>) utdMap -> utdMap != null)
                .toList();
        MusicLibraryStore.getInstance().insertGenreMappings(utdMaps);
    }

    /**
     * Its boolean decides whether syncLibrary goes on to sync genres.
     */
    public static boolean saveSongs(List<Song> songs) {
        return MusicLibraryStore.getInstance().saveTracks(songs);

    }

    /**
     * Runs one members query per genre on the external volume and pairs each member row's _ID with
     * that genre's id, so a song in two genres yields two pairs. Exceptions are not caught here;
     * the finally block only closes the cursor.
     */
    private static List<Pair<Integer, Integer>> queryGenreMembers(Context context, List<Genre> genres) {
        List<Pair<Integer, Integer>> map = new ArrayList<>();
        for (Genre genre : genres) {
            Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre.genreId);
            String[] projection = {
                    MediaStore.Audio.Genres.Members._ID,
            };
            Cursor cursor = context.getContentResolver().query(uri, projection, null,
                    null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int idColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members._ID);

                        Pair<Integer, Integer> genreMap = Pair.create(cursor.getInt(idColumn),
                                genre.genreId);
                        map.add(genreMap);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return map;
    }

    private static List<Genre> queryGenres(Context context) {
        // Query the Media Stores Genre
        List<Genre> genres = new ArrayList<>();
        // A null cursor gives an empty list, which makes syncGenreMaps return early.
        Uri uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
        };
        Cursor cursor = context.getContentResolver().query(uri, projection, null,
                null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int idColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                    int nameColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);

                    Genre genre = new Genre(cursor.getInt(idColumn), cursor.getString(nameColumn),
                            0);
                    genres.add(genre);
                }
            } finally {
                cursor.close();
            }
        }
        return genres;
    }

    private static List<Song> querySongs(Context context) {
        List<Song> songs = new ArrayList<>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Builds one Song per MediaStore audio row from the columns in Song.getProjection; a null
        // cursor leaves the list empty before filtering.
        Cursor mediaCursor = context.getContentResolver().query(
                uri,
                Song.getProjection(),
                null,
                null,
                null
        );
        if (mediaCursor != null) {
            try {
                while (mediaCursor.moveToNext()) {
                    Song song = new Song(mediaCursor);
                    songs.add(song);
                }
            } finally {
                mediaCursor.close();
            }
        }
        return MusicLibraryStore.getInstance().filterExistingTracks(songs);
    }

    // Does nothing; kept as a hook for debugging the id maps.
    private static void logPairs(List<Pair<Integer,Integer>> pairs, String identifier) {
    }

}
