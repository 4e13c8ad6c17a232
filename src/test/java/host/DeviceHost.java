package host;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device a test runs on: the sample audio of stubs/media in its external storage and in its
 * MediaStore (MediaStoreStandIn), playable by MediaPlayer, with storage permission granted.
 * Robolectric resets providers, players and permissions after each test: install again in each.
 */
public final class DeviceHost {

    /** Overrides where the samples are read from; by default stubs/media under the working directory. */
    public static final String MEDIA_DIR_PROPERTY = "host.media.dir";

    private DeviceHost() {
    }

    /**
     * Copies the samples into external storage (same folders), fills the MediaStore from
     * tags.tsv and playlists.tsv, and makes each sample playable by its path, its file:// URI and
     * its MediaStore URI. Returns the provider serving authority "media".
     */
    public static MediaStoreStandIn install(Context context) throws IOException {
        Application app = (Application) context.getApplicationContext();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreStandIn provider = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        Map<String, Long> ids = new HashMap<>();
        for (String[] row : rows("tags.tsv")) {
            // path, title, artist, album, genre, track, year, duration_ms
            File file = deviceFile(row[0]);
            file.getParentFile().mkdirs();
            Files.copy(new File(mediaDir(), row[0]).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String path = file.getCanonicalPath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
            values.put(MediaStore.Audio.Media.TITLE, row[1]);
            values.put(MediaStore.Audio.Media.ARTIST, row[2]);
            values.put(MediaStore.Audio.Media.ALBUM, row[3]);
            values.put(MediaStore.Audio.Media.GENRE, row[4]);
            values.put(MediaStore.Audio.Media.TRACK, Integer.parseInt(row[5]));
            values.put(MediaStore.Audio.Media.YEAR, Integer.parseInt(row[6]));
            values.put(MediaStore.Audio.Media.DURATION, Integer.parseInt(row[7]));
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            ids.put(row[0], ContentUris.parseId(uri));

            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(row[7]), 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + path), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), info);
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
                    MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, MediaMetadataRetriever.METADATA_KEY_YEAR,
                    MediaMetadataRetriever.METADATA_KEY_DURATION};
            for (int i = 0; i < keys.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(path, keys[i], row[i + 1]);
            }
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        }
        Map<String, Uri> playlists = new HashMap<>();
        for (String[] row : rows("playlists.tsv")) {
            // playlist, play_order, path
            Uri playlist = playlists.get(row[0]);
            if (playlist == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME, row[0]);
                playlist = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                playlists.put(row[0], playlist);
            }
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids.get(row[2]));
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.parseInt(row[1]));
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", ContentUris.parseId(playlist)), member);
        }
        return provider;
    }

    /** Where a sample (path relative to stubs/media, as in tags.tsv) lies on the device. */
    public static File deviceFile(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath);
    }

    public static File mediaDir() {
        return new File(System.getProperty(MEDIA_DIR_PROPERTY, "stubs/media")).getAbsoluteFile();
    }

    /** The rows of a tab-separated file of stubs/media, without its header line. */
    public static List<String[]> rows(String name) throws IOException {
        List<String> lines = Files.readAllLines(new File(mediaDir(), name).toPath(), StandardCharsets.UTF_8);
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) rows.add(line.split("\t"));
        }
        return rows;
    }
}
