package music.acsllc.musicplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.folder.FolderItem;

@RunWith(RobolectricTestRunner.class)
public class AudioFilesTest {

    /** Audio is told by its extension, in any case; a name without one is not audio. */
    @Test
    public void audioFilesAreKnownByExtensionIgnoringCase() {
        assertTrue(AudioFileChecker.isAudioFile("/music/a.mp3"));
        assertTrue(AudioFileChecker.isAudioFile("B.FLAC"));
        assertFalse(AudioFileChecker.isAudioFile("notes.txt"));
        assertFalse(AudioFileChecker.isAudioFile("/music/mp3"));
    }

    /** Albums come in first-seen order with their track count and newest date; artists count distinct albums and songs. */
    @Test
    public void albumsAndArtistsAreGroupedFromSongs() {
        List<Song> songs = Arrays.asList(song(2, 7, 10), song(1, 7, 5), song(2, 7, 30), song(2, 8, 20));
        List<AlbumArt> albums = AudioFileChecker.getAlbums(songs);
        assertEquals(2, albums.size());
        assertEquals(2, albums.get(0).albumId);
        assertEquals(3, albums.get(0).trackCount);
        assertEquals(30, albums.get(0).dateAdded);
        assertEquals(1, albums.get(1).albumId);
        assertEquals(1, albums.get(1).trackCount);
        List<Artist> artists = AudioFileChecker.getArtists(songs);
        assertEquals(2, artists.size());
        assertEquals(7, artists.get(0).artistId);
        assertEquals(2, artists.get(0).albumCount);
        assertEquals(3, artists.get(0).songCount);
        assertEquals(1, artists.get(1).albumCount);
        assertEquals(1, artists.get(1).songCount);
    }

    /** Only folders directly holding audio count; hidden folders and folders with .nomedia are skipped. */
    @Test
    public void musicFoldersSkipHiddenAndNomediaAndCountDirectAudioOnly() throws IOException {
        AppContext.init(RuntimeEnvironment.getApplication());
        File root = Environment.getExternalStorageDirectory();
        DeviceUtils.internalStorage = root.getAbsolutePath();
        touch(root, "Music/a.mp3", "Music/b.FLAC", "Music/notes.txt", "Music/Sub/c.ogg",
                ".hidden/d.mp3", "Skip/.nomedia", "Skip/e.mp3");
        Map<String, Integer> found = new HashMap<>();
        for (FolderItem folder : MediaFileUtils.findMusicFolders()) {
            found.put(folder.path, folder.count);
        }
        Map<String, Integer> expected = new HashMap<>();
        expected.put(new File(root, "Music").getAbsolutePath(), 2);
        expected.put(new File(root, "Music/Sub").getAbsolutePath(), 1);
        assertEquals(expected, found);
    }

    /** A file is in the same folder only as a direct child; a trailing slash on the folder does not matter. */
    @Test
    public void sameFolderMeansDirectChildOnly() {
        assertTrue(MediaFileUtils.isSameFolder("/sd/Music/a.mp3", "/sd/Music"));
        assertTrue(MediaFileUtils.isSameFolder("/sd/Music/a.mp3", "/sd/Music/"));
        assertFalse(MediaFileUtils.isSameFolder("/sd/Music/Sub/a.mp3", "/sd/Music"));
        assertFalse(MediaFileUtils.isSameFolder("/sd/Musical/a.mp3", "/sd/Music"));
    }

    /** Values further apart than the int range still compare in the right order. */
    @Test
    public void compareDoesNotOverflow() {
        assertTrue(IntUtils.compare(Long.MIN_VALUE, 1) < 0);
        assertTrue(IntUtils.compare(1, Long.MIN_VALUE) > 0);
        assertTrue(IntUtils.compare(0, 1L << 32) < 0); // (int) (x - y) would give 0
    }

    private static Song song(long albumId, long artistId, int dateAdded) {
        Song song = new Song(albumId * 10 + dateAdded, albumId, artistId, "t", "artist" + artistId,
                "album" + albumId, 1000, 1, 0, "/sd/x.mp3");
        song.dateAdded = dateAdded;
        return song;
    }

    private static void touch(File root, String... paths) throws IOException {
        for (String path : paths) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
    }
}
