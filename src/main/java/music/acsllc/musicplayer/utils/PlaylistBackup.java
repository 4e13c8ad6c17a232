/*
 * Backs up app playlists to M3U-style files and restores them into the app's playlist store, and
 * also imports MediaStore playlists, edits the favourites playlist and opens playlist dialogs. A
 * backup is built in a working folder, with one file per playlist and an "info" JSON summary, and
 * that folder is then renamed over the backup folder. Before that, the previous backup is moved to
 * a temp or old folder, so auto backups can merge from it and a failed auto backup can put it
 * back. File names are the playlist name in Base64 with "/" swapped for "-", and decodeFileName
 * reverses this on restore. Local playlists use the ".m3up" suffix and all other types use
 * ".m3uyp".
 */
package music.acsllc.musicplayer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.data.CursorMapper;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.model.MediaQuery;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.sheet.PlaylistSheet;
import music.acsllc.musicplayer.storage.BackupPaths;
import music.acsllc.musicplayer.youtube.database.OnlineRepository;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;

public class PlaylistBackup {
    /**
     * Writes one playlist into the user working folder for backupUserPlaylists, replacing any
     * earlier file of the same name.
     */
    public static void writePlaylist(Context context, Playlist playlist) throws IOException {
        // Type 0 marks a local-file playlist; any other type is written as a YouTube playlist with
        // song ids in place of paths.
        boolean local = playlist.type == 0;
        String suffix = local ? ".m3up" : ".m3uyp";
        // Base64 output can contain "/", which would act as a path separator in the file name. The
        // alphabet never contains "-", so decodeFileName can undo the swap. Example: name "???"
        // encodes to "Pz8/", giving the file "Pz8-.m3up".
        String playlistName = Base64.encodeToString(playlist.playlistName.getBytes("UTF-8"), 0).replace("/", "-");
        File userPlaylistFolder = new File(BackupPaths.getUserWorkingDir(context));
        File playlistFile = new File(userPlaylistFolder, playlistName + suffix);
        if (!playlistFile.exists()){
            playlistFile.createNewFile();
        }
        if (local){
            // An empty emission yields an empty list, so the file then holds only the header line.
            List<Song> songs = playlist.getSongs().blockingFirst(Collections.emptyList());
            writeSongs(songs, playlistFile);
        }else {
            // The playlist links supply only the ids; the full records, with title and artist, are
            // then loaded from the song DAO by those ids.
            List<YoutubeSong> songs = PlaylistProvider.getPlaylistSongs((int) playlist.playlistId).blockingFirst(Collections.emptyList());
            List<String> ids = new ArrayList<>();
            for (YoutubeSong song : songs) {
                ids.add(song.getId());
            }
            List<YoutubeSong> youtubeSongs = OnlineRepository.getInstance().getSongDao().getSongsByIds(ids);
            writeYoutubeSongs(youtubeSongs, playlistFile);
        }
    }

    /**
     * Writes the header and two lines per song: "#EXTINF:title - artist", then the song id. Any
     * existing content of the file is overwritten.
     */
    private static void writeYoutubeSongs(List<YoutubeSong> youtubeSongs, File playlistFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(playlistFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        StringBuilder builder = new StringBuilder();
        builder.append("#EXTM3U8").append("\n");

        // 循环对大量数据进行分页写入
        for (int i = 0; i < youtubeSongs.size();) {
            // 每次分页100对列表进行循环
            for (int j = i; j < youtubeSongs.size() && j < i + 100; j++) {
                // Songs are added to the builder in pages of 100 and each page is written out, so
                // the builder never holds more than 100 entries. Example: 250 songs give pages
                // 0–99, 100–199 and 200–249.
                YoutubeSong song = youtubeSongs.get(j);
                builder.append("#EXTINF:")
                        .append(song.getTitle()).append(" - ")
                        .append(song.getArtist()).append("\n")
                        .append(song.getId()).append("\n");
            }
            bos.write(builder.toString().getBytes("UTF-8"));
            // Clearing the builder after each write keeps a page from being written twice.
            builder.delete(0, builder.length());
            i += 100;
        }

        // The buffered stream is flushed and closed before the file stream, so buffered bytes
        // reach the file.
        bos.flush();
        bos.close();
        fos.close();
    }

    /**
     * Parses a file written by writeYoutubeSongs into YoutubeSong objects, holding title, artist
     * and the id line.
     */
    public static List<YoutubeSong> readYoutubeSongs(File playlistFile) throws Exception {
        FileReader fileReader = new FileReader(playlistFile);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line;
        List<YoutubeSong> songs = new ArrayList<>();
        try {
            while ((line = bufferedReader.readLine()) != null){
                // Header lines are skipped.
                if (line.startsWith("#EXTM3U8") || line.startsWith("#EXTM3U") || line.startsWith("#EXTM3UP")){

                }else {
                    String title = null;
                    String artist = null;
                    if (line.startsWith("#EXTINF:")){
                        // The text after "#EXTINF:" is split on " - ": "Song - Band" gives title
                        // "Song" and artist "Band", and "A - B - C" gives title "A" and artist
                        // "B". With no separator, the artist stays null.
                        String[] result = line.replace("#EXTINF:", "")
                                .split(" - ");
                        if (result.length > 0){
                            title = result[0];
                            if (result.length > 1){
                                artist = result[1];
                            }
                        }
                        // After an EXTINF line, the next line is taken as the id; at end of file
                        // this is null. A line without an EXTINF line before it is used as the id
                        // itself, with null title and artist.
                        line = bufferedReader.readLine();
                    }
                    String path = line;

                    YoutubeSong song = new YoutubeSong(title, artist, path);
                    songs.add(song);
                }
            }
            return songs;
        }finally {
            // The readers are closed on both success and exception.
            bufferedReader.close();
            fileReader.close();
        }
    }

    /**
     * Same paged format as writeYoutubeSongs, but the second line of each entry is the song's file
     * path.
     */
    private static void writeSongs(List<Song> songs, File playlistFile) throws IOException {
        FileOutputStream fos = new FileOutputStream(playlistFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        StringBuilder builder = new StringBuilder();
        builder.append("#EXTM3U8").append("\n");

        // 循环对大量数据进行分页写入
        for (int i = 0; i < songs.size();) {
            // 每次分页100对列表进行循环
            for (int j = i; j < songs.size() && j < i + 100; j++) {
                Song song = songs.get(j);
                builder.append("#EXTINF:")
                        .append(song.title).append(" - ")
                        .append(song.artistName).append("\n")
                        .append(song.path).append("\n");
            }
            bos.write(builder.toString().getBytes("UTF-8"));
            builder.delete(0, builder.length());
            i += 100;
        }

        bos.flush();
        bos.close();
        fos.close();
    }

    /**
     * Reads a file in the writeSongs format, following the same line rules as readYoutubeSongs.
     * Only title, artist and path are filled; every other constructor value is -1 or null.
     */
    public static List<Song> readSongs(File songFile) throws Exception {
        FileReader fileReader = new FileReader(songFile);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line;
        List<Song> songs = new ArrayList<>();
        try {
            while ((line = bufferedReader.readLine()) != null){
                if (line.startsWith("#EXTM3U8") || line.startsWith("#EXTM3U") || line.startsWith("#EXTM3UP")){

                }else {
                    String title = null;
                    String artist = null;
                    if (line.startsWith("#EXTINF:")){
                        String[] result = line.replace("#EXTINF:", "")
                                .split(" - ");
                        if (result.length > 0){
                            title = result[0];
                            if (result.length > 1){
                                artist = result[1];
                            }
                        }
                        line = bufferedReader.readLine();
                    }
                    String path = line;

                    Song song = new Song(-1, -1,  -1, title,
                            artist,
                            null, -1, -1,
                            -1, path);
                    songs.add(song);
                }
            }
            return songs;
        }finally {
            bufferedReader.close();
            fileReader.close();
        }
    }

    /**
     * Runs at most once per 43,200,000 ms (twelve hours) since the last recorded auto backup. The
     * work runs on the io scheduler, and success or failure is logged on the main thread.
     */
    public static void autoBackup(Context context) {

        long lastBackup = AppPreferences.getInstance(context).getLastAutoBackupPlaylist();
        // Math.abs also lets a stored time later than the clock block the backup while it is
        // within that window.
        if (Math.abs(System.currentTimeMillis() - lastBackup) < 43200000L){
            return;
        }
        AnalyticsUtils.logEvent(context, "BackupPlaylist", "自动备份/开始备份");
        io.reactivex.Completable.fromAction(() -> {
            // Blocks on the first playlist emission, which is safe here because this runs off the
            // main thread.
            List<Playlist> playlists = PlaylistProvider.getPlaylists().blockingFirst();
            File tempBackupFile = new File(BackupPaths.getAutoBackupDir(context));
            File tempBackupTemp = new File(BackupPaths.getAutoTempDir(context));
            // The last backup is moved to the temp folder so savePlaylist and mergeTempBackups can
            // read it, and so the error handler can restore it.
            if (tempBackupTemp.exists()){
                BackupPaths.deleteFile(tempBackupTemp);
            }
            tempBackupFile.renameTo(tempBackupTemp);
            for (Playlist playlist : playlists) {
                // Playlists with ids -1 to -4 are never written to the backup.
                if (playlist.playlistId != -1 && playlist.playlistId != -2 && playlist.playlistId != -3 && playlist.playlistId != -4) {
                    savePlaylist(context, playlist);
                }
            }
            // Must run after every savePlaylist call, so that only temp files with no fresh
            // counterpart are carried over.
            mergeTempBackups(context);


            int playlistCount = 0;
            int songCount = 0;
            File localPlaylistFolder = new File(BackupPaths.getAutoWorkingDir(context));
            // Only local ".m3up" files are counted. songCount is the number of distinct paths
            // across them, so a song in two playlists counts once.
            File[] playlistFiles = localPlaylistFolder.listFiles(pathname -> pathname.getName().endsWith(".m3up"));
            if (playlistFiles != null){
                playlistCount += playlistFiles.length;
                Set<String> paths = new HashSet<>();
                for (File playlistFile : playlistFiles) {
                    paths.addAll(Stream.of(readSongs(playlistFile))
                            .map((Function<Song, String>) song -> song.path)
                            .toList());
                }
                songCount += paths.size();
            }


            // The info file is written into the working folder before that folder is renamed, so
            // the summary becomes part of the new backup folder.
            writeInfo(playlistCount, songCount, localPlaylistFolder);
            //rename working to backup
            localPlaylistFolder.renameTo(tempBackupFile);


            // The time and counts are stored only after the new backup is in place, so a failed
            // run leaves the twelve-hour check open for the next call.
            AppPreferences preferences = AppPreferences.getInstance(context);
            preferences.setLastAutoBackupPlaylist(System.currentTimeMillis());
            preferences.setLastAutoBackupSongCount(songCount);
            preferences.setLastAutoBackupPlaylistCount(playlistCount);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    AnalyticsUtils.logEvent(context, "BackupPlaylist", "自动备份/备份成功");

                }, e -> {
                    AnalyticsUtils.logEvent(context, "BackupPlaylist", "自动备份/备份失败");
                    // On failure, any partial backup folder is deleted and the previous backup is
                    // renamed back from the temp folder.
                    File tempFile = new File(BackupPaths.getAutoBackupDir(context));
                    File backupFile = new File(BackupPaths.getAutoTempDir(context));
                    if (tempFile.exists()){
                        BackupPaths.deleteFile(tempFile);
                    }
                    backupFile.renameTo(tempFile);
                    ThrowableExtension.printStackTrace(e);
                });
    }

    /**
     * Moves each local playlist file from the previous backup into the working folder unless a
     * file of that name was just written. A local playlist removed from the app therefore stays in
     * the auto backup.
     */
    private static void mergeTempBackups(Context context) throws Exception{
        File tempBackupStore = new File(BackupPaths.getAutoTempDir(context));
        File tempLocalStore = new File(BackupPaths.getAutoWorkingDir(context));
        File[] backupPlaylistFiles = tempBackupStore.listFiles(pathname -> pathname.getName().endsWith(".m3up"));
        File[] workingLocalPlaylistFiles = tempLocalStore.listFiles(pathname -> pathname.getName().endsWith(".m3up"));
        // Both listFiles results may be null when a folder is missing. With no previous files
        // nothing is moved, and with no working files every previous file is moved.
        if (backupPlaylistFiles != null && backupPlaylistFiles.length != 0){
            List<File> newFiles = new ArrayList<>();
            if (workingLocalPlaylistFiles != null && workingLocalPlaylistFiles.length != 0){
                newFiles.addAll(Stream.of(backupPlaylistFiles)
                        .filterNot(file -> Stream.of(workingLocalPlaylistFiles).anyMatch(file2 -> file2.getName().equals(file.getName())))
                        .toList());
            }else {
                newFiles.addAll(Stream.of(backupPlaylistFiles).toList());
            }
            for (File file : newFiles) {
                BackupPaths.moveFile(file, tempLocalStore, false);
            }
        }
    }

    /**
     * Writes one playlist into the auto working folder, merged against its file in the previous
     * backup (the temp folder), and returns how many songs were written.
     */
    private static int savePlaylist(Context context, Playlist playlist) throws Exception {
        boolean local = playlist.type == 0;
        String suffix = local ? ".m3up" : ".m3uyp";
        String playlistName = Base64.encodeToString(playlist.playlistName.getBytes("UTF-8"), 0).replace("/", "-");
        File playlistTempFolder = new File(BackupPaths.getAutoTempDir(context));
        File playlistTempFile = new File(playlistTempFolder, playlistName + suffix);
        File macroFolder = new File(BackupPaths.getAutoWorkingDir(context));
        File macroFile = new File(macroFolder, playlistName + suffix);
        if (!macroFile.exists()){
            macroFile.createNewFile();
        }

        if (local){
            // For local songs, paths identify a song; for YouTube songs, ids do.
            List<Song> songs = playlist.getSongs().blockingFirst(Collections.emptyList());
            if (playlistTempFile.exists()){
                List<Song> oldSongs = readSongs(playlistTempFile);
                Stream<Song> unsavedSongs = Stream.of(songs)
                        .filterNot(newSong -> Stream.of(oldSongs)
                                .anyMatch(oldSong -> newSong.path.equals(oldSong.path)));
                // If the current list has any song missing from the old file, the current list is
                // written; otherwise the old list is kept, which preserves songs removed since
                // then. Example: old {a,b,c} and current {a,b} writes {a,b,c}; current {a,d}
                // writes {a,d}.
                if (unsavedSongs.count() > 0){
                    //song lost
                }else {
                    songs = oldSongs;
                }

            }
            writeSongs(songs, macroFile);
            return songs.size();
        }else {
            // Unlike writePlaylist, this writes the playlist-link records directly, without
            // reloading them from the song DAO.
            List<YoutubeSong> songs = PlaylistProvider.getPlaylistSongs((int) playlist.playlistId).blockingFirst();
            if (playlistTempFile.exists()){
                List<YoutubeSong> oldSongs = readYoutubeSongs(playlistTempFile);
                Stream<YoutubeSong> unsavedSongs = Stream.of(songs)
                        .filterNot(newSong -> Stream.of(oldSongs)
                                .anyMatch(oldSong -> newSong.getId().equals(oldSong.getId())));
                if (unsavedSongs.count() > 0){
                    //song lost
                }else {
                    songs = oldSongs;
                }

            }
            writeYoutubeSongs(songs, macroFile);
            return songs.size();
        }
    }

    /**
     * Opens the add-to-playlist sheet for the given song paths.
     */
    public static void showAddToPlaylist(FragmentActivity activity, List<String> songPaths) {
        new PlaylistSheet.Builder(activity)
                .setTitle(activity.getString(R.string.add_to_playlist))
                .setItems(songPaths)
                .show();

    }

    /**
     * Stores the backup time and counts as a JSON object in a file named "info" inside the given
     * folder.
     */
    public static void writeInfo(int playlistCount, int songCount, File file) throws Exception {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
        jsonObject.addProperty("time", System.currentTimeMillis());
        jsonObject.addProperty("songs_count", songCount);
        jsonObject.addProperty("playlist_count", playlistCount);
        String json = gson.toJson(jsonObject);
        File infoFile = new File(file, "info");
        if (!infoFile.exists()) {
            infoFile.createNewFile();
        }
        DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(infoFile));
        // writeUTF writes a two-byte length and then modified UTF-8, so readInfo must read it back
        // with readUTF.
        outputStream.writeUTF(json);
        outputStream.flush();
        outputStream.close();
    }
    /**
     * Restores the stored backup counts into preferences; a folder without an info file is left
     * unchanged.
     */
    public static void readInfo(Context context, File file, boolean auto) throws Exception {
        File infoFile = new File(file, "info");
        if (!infoFile.exists()){
            return;
        }
        DataInputStream inputStream = new DataInputStream(new FileInputStream(infoFile));
        String json;
        try {
            json = inputStream.readUTF();
        } finally {
            inputStream.close();
        }
        com.google.gson.Gson gson = new com.google.gson.Gson();
        com.google.gson.JsonObject jsonObject = gson.fromJson(json, com.google.gson.JsonObject.class);
        long time = jsonObject.get("time").getAsLong();
        int songCount = jsonObject.get("songs_count").getAsInt();
        int playlistCount = jsonObject.get("playlist_count").getAsInt();

        //重置时间
        AppPreferences preferences = AppPreferences.getInstance(context);
        // For an auto backup, the last-backup time is set to now rather than to the stored time,
        // which restarts the twelve-hour wait in autoBackup. A user backup keeps its stored time.
        if (auto) {
            preferences.setLastAutoBackupPlaylist(System.currentTimeMillis());
            preferences.setLastAutoBackupSongCount(songCount);
            preferences.setLastAutoBackupPlaylistCount(playlistCount);
        }else {
            preferences.setLastUserBackupPlaylist(time);
            preferences.setLastUserBackupSongCount(songCount);
            preferences.setLastUserBackupPlaylistCount(playlistCount);
        }
    }

    /**
     * Asks for confirmation and, if confirmed, deletes the given song ids through
     * PlaylistProvider. Errors while building or showing the dialog are only printed.
     */
    public static void confirmDelete(Context context, String name, List<Long> songIds) {
        try {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                    .title(R.string.delete_playlist_title)
                    .content(context.getString(R.string.delete_playlist_message, name))
                    .positiveText(R.string.delete)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((f, which) -> PlaylistProvider.deleteSongs(songIds))
                    .onNegative((d, which) -> d.dismiss())
                    .show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Copies MediaStore playlists added since the last sync into the app database under names the
     * app does not have yet. The subscriptions are added to the caller's composite so the caller
     * can dispose of them.
     */
    public static void importPlaylists(Context context, io.reactivex.disposables.CompositeDisposable composite) {
        // The sync time is stored in seconds (see the time variable below), matching the
        // MediaStore DATE_ADDED column it is compared with.
        long lastSync = AppPreferences.getInstance(context).getPlaylistSyncTime();
        String favourite = context.getString(R.string.my_favourite_title);
        // An empty MediaStore result stops the chain here, so app playlists are never queried.
        composite.add(queryPlaylists(context, lastSync)
                .filter((io.reactivex.functions.Predicate<List<Playlist>>) list -> !list.isEmpty())
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .subscribe(backupPlaylists -> composite.add(allPlaylists()
                        .map((io.reactivex.functions.Function<List<Playlist>, List<Playlist>>) systemPlaylist -> Stream.of(systemPlaylist)
                                .filter((com.annimon.stream.function.Predicate<Playlist>) playlist -> {
                                    // On the first sync the app's favourites playlist is left out
                                    // of the comparison, so a MediaStore playlist with the
                                    // favourites name is merged into it.
                                    if (lastSync == 0 && favourite.equals(playlist.playlistName)) {
                                        return false;
                                    }
                                    return playlist.type == 0;
                                })
                                .toList()
                        )
                        .map((io.reactivex.functions.Function<List<Playlist>, Boolean>) systemPlaylist -> {
                            // Only MediaStore playlists whose name matches no local-type app
                            // playlist are imported.
                            List<Playlist> needSyncPlaylists = Stream.of(backupPlaylists)
                                    .filter((com.annimon.stream.function.Predicate<Playlist>) playlist -> Stream.of(systemPlaylist).noneMatch(playlist1 -> playlist.playlistName.equals(playlist1.playlistName)))
                                    .toList();
                            if (needSyncPlaylists.isEmpty()) {
                                return false;
                            }
                            // New playlists get order values above the current maximum, and never
                            // below 11. Example: a maximum of 4 is raised to 10, so the first
                            // import gets 11 and the next 12.
                            Optional<Playlist> opt = Stream.of(systemPlaylist).max((playlist, t1) -> playlist.order - t1.order);
                            int order = 0;
                            if (opt.isPresent()) {
                                order = opt.get().order;
                            }
                            if (order < 10) {
                                order = 10;
                            }
                            // All inserts share one transaction, so a failure part way leaves none
                            // of them committed.
                            com.squareup.sqlbrite2.BriteDatabase db = DataManager.getInstance().getLegacyDatabase();
                            com.squareup.sqlbrite2.BriteDatabase.Transaction transaction = db.newTransaction();
                            try {
                                long time = System.currentTimeMillis() / 1000;
                                for (Playlist playlist : needSyncPlaylists) {
                                    long playlistId = -1;
                                    // The favourites name maps to the existing favourites id
                                    // instead of creating a new row.
                                    if (favourite.equals(playlist.playlistName)) {
                                        playlistId = PlaylistProvider.getFavouriteId(context);
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put("name", playlist.playlistName);
                                        values.put("_order", ++order);
                                        values.put("add_time", time);
                                        playlistId = db.insert("playlist", values);
                                    }
                                    // A failed insert returns -1; that playlist is skipped and the
                                    // loop continues.
                                    if (playlistId == -1) {
                                        continue;
                                    }
                                    //插入歌曲
                                    List<Song> songs = queryMembers(playlist);
                                    if (!songs.isEmpty()) {
                                        for (Song song : songs) {
                                            ContentValues values = new ContentValues();
                                            values.put("_data", song.path);
                                            values.put("playlist_id", playlistId);
                                            // queryMembers stores the MediaStore play order in
                                            // lastPlayed, and it is reused here as the row order.
                                            values.put("_order", song.lastPlayed);
                                            db.insert("playlist_music", values);
                                        }
                                    }
                                }
                                // The sync time is saved only after the transaction is marked
                                // successful.
                                transaction.markSuccessful();
                                AppPreferences.getInstance(context).setPlaylistSyncTime(time);
                            } finally {
                                transaction.end();
                            }
                            return true;
                        })
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                        }, e -> ThrowableExtension.printStackTrace(e))
                ), e -> ThrowableExtension.printStackTrace(e)));
    }

    /**
     * Loads a MediaStore playlist's member paths, sorted by play order.
     */
    private static List<Song> queryMembers(Playlist playlist) {
        List<Song> songs = new ArrayList<>();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.playlistId);
        String[] projection = new String[] {
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER
        };
        Cursor cursor = AppContext.getInstance().getContext().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                long order = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                Song song = new Song(-1, -1, -1, "", "", "", 0, 0, 0, path);
                // lastPlayed is used only to carry the play order for the sort below and for the
                // import.
                song.lastPlayed = order;
                songs.add(song);
            }
            cursor.close();
        }
        Collections.sort(songs, (song1, song2) -> IntUtils.compare(song1.lastPlayed, song2.lastPlayed));
        return songs;
    }

    /**
     * Queries MediaStore playlists with DATE_ADDED greater than lastSync, sorted by name, and maps
     * each row with the Playlist cursor constructor.
     */
    private static io.reactivex.Single<List<Playlist>> queryPlaylists(Context context, long lastSync) {
        String[] projection = new String[] {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
        };
        String selection = MediaStore.Audio.Playlists.DATE_ADDED + " > ?";
        String[] args = new String[] { lastSync + "" };
        MediaQuery query = new MediaQuery.Builder().uri(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI).projection(projection).selection(selection).selectionArgs(args).sortOrder(MediaStore.Audio.Playlists.NAME).build();
        return CursorMapper.query(context, Playlist::new, query);
    }

    /**
     * Emits the first playlist list from PlaylistProvider, or an empty list if none arrives,
     * subscribing on the io scheduler.
     */
    private static io.reactivex.Single<List<Playlist>> allPlaylists() {
        return PlaylistProvider.getPlaylists()
                .first(Collections.emptyList())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Removes the path from the favourites playlist off the main thread and shows a toast on the
     * main thread.
     */
    public static void removeFromFavourite(Context context, String path) {
        io.reactivex.Single.fromCallable(() -> PlaylistProvider.removeFromPlaylist(path, PlaylistProvider.getFavouriteId(context)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(integer -> {
                    ToastHelper.makeToast(context, context.getString(R.string.removed_from_favourite), Toast.LENGTH_SHORT).show2();
                }, e -> ThrowableExtension.printStackTrace(e));
    }

    /**
     * Adds the path to the favourites playlist off the main thread and shows a toast on the main
     * thread.
     */
    public static void addToFavourite(Context context, String path) {
        io.reactivex.Single.fromCallable(() -> PlaylistProvider.addSongs(PlaylistProvider.getFavouriteId(context), Collections.singletonList(path)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(integer -> {
                    ToastHelper.makeToast(context, context.getString(R.string.added_to_favourite), Toast.LENGTH_SHORT).show2();
                }, e -> ThrowableExtension.printStackTrace(e));
    }

    /**
     * Reads the auto or user backup folder and merges its playlists into the app. The result is
     * the number of local playlists plus the number of YouTube playlists restored.
     */
    public static io.reactivex.Single<Integer> restoreBackup(Context context, boolean auto) {
        return io.reactivex.Single.fromCallable(() -> {
            int playlistCount = 0;
            File backupFile = new File(auto ? BackupPaths.getAutoBackupDir(context) : BackupPaths.getUserBackupDir(context));
            //本地
            int localBackup = restoreLocalPlaylists(backupFile);
            //在线
            int youtubeBackup = restoreYoutubePlaylists(backupFile);
            Log.d("Playlist", "restore backup: local music=" + localBackup + " youtube=" + youtubeBackup + " " + System.currentTimeMillis());
            return playlistCount + localBackup + youtubeBackup;
        });
    }

    /**
     * Each ".m3up" file is matched to an app playlist by its decoded name, and a type-0 playlist
     * is created when none is found. Its paths are then added through PlaylistProvider.
     */
    private static int restoreLocalPlaylists(File file) {
        int playlistCount = 0;
        File[] playlistFiles = file.listFiles(pathname -> pathname.getName().endsWith(".m3up"));
        for (File playlistFile : playlistFiles) {
            try {
                String name = decodeFileName(playlistFile);
                long playlistId = PlaylistProvider.findPlaylistId(name);
                if (playlistId == -1) {
                    //创建新歌单
                    playlistId = PlaylistProvider.createPlaylist(name, 0);
                }
                if (playlistId != -1) {
                    //已找到或成功创建歌单
                    List<Song> songs = readSongs(playlistFile);
                    Stream<Song> songJ = Stream.of(songs);
                    PlaylistProvider.addSongs(playlistId, songJ.map((Function<Song, String>) song -> song.path).toList());
                    playlistCount++;
                }
            } catch (Exception e) {
                // An error is printed and only that file is skipped, so the remaining files are
                // still restored and the count leaves out the failed one.
                ThrowableExtension.printStackTrace(e);
            }
        }
        return playlistCount;
    }

    /**
     * Same as restoreLocalPlaylists for ".m3uyp" files, creating type-1 playlists.
     */
    private static int restoreYoutubePlaylists(File file) {
        int playlistCount = 0;
        File[] playlistFiles = file.listFiles(file1 -> file1.getName().endsWith(".m3uyp"));
        for (File playlistFile : playlistFiles) {
            try {
                String name = decodeFileName(playlistFile);
                long playlistId = PlaylistProvider.findPlaylistId(name);
                if (playlistId == -1) {
                    //创建新歌单
                    playlistId = PlaylistProvider.createPlaylist(name, 1);
                }
                if (playlistId != -1) {
                    //已找到或成功创建歌单
                    List<YoutubeSong> songs = readYoutubeSongs(playlistFile);
                    //先把歌曲插入到数据库中
                    OnlineRepository.getInstance().getSongDao().insertAll(songs);
                    // The song records are inserted into the DAO before their ids are linked to
                    // the playlist.
                    Stream<YoutubeSong> songJ = Stream.of(songs);
                    PlaylistProvider.addSongs(playlistId, songJ.map((Function<YoutubeSong, String>) YoutubeSong::getId).toList());
                    playlistCount++;
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return playlistCount;
    }

    /**
     * Reverses the file naming used in writePlaylist and savePlaylist: "Pz8-.m3up" becomes "Pz8/",
     * which decodes to "???".
     */
    private static String decodeFileName(File file) throws UnsupportedEncodingException {
        if (file == null){
            return null;
        }
        String name = file.getName();
        if (name == null){
            return null;
        }
        // Only the text before the last dot is decoded. A name with no dot is returned as it is,
        // without decoding.
        int position = name.lastIndexOf(".");
        if (position == -1){
            return name;
        }
        String nameString = name.substring(0, position);
        nameString = nameString.replace("-", "/");
        byte[] nameByte = Base64.decode(nameString, 0);
        nameString = new String(nameByte, "UTF-8");
        return nameString;
    }

    /**
     * Builds a new user backup of the given playlists and emits the number of playlist files
     * written. Any existing backup is first moved to the old folder.
     */
    public static io.reactivex.Single<Integer> backupUserPlaylists(Context context, List<Playlist> playlists) {
        return io.reactivex.Single.fromCallable(() -> {
            int playlistCount = 0;
            int songCount = 0;
            File tempBackupFile = new File(BackupPaths.getUserBackupDir(context));
            File tempBackupTemp = new File(BackupPaths.getUserOldDir(context));
            // The old-folder copy is replaced only when a current backup exists to take its place.
            if (tempBackupFile.exists()){
                if (tempBackupTemp.exists()){
                    BackupPaths.deleteFile(tempBackupTemp);
                }
                tempBackupFile.renameTo(tempBackupTemp);
            }
            // As in autoBackup, ids -1 to -4 are not written.
            for (Playlist playlist : playlists) {
                if (playlist.playlistId != -1 && playlist.playlistId != -2 && playlist.playlistId != -3 && playlist.playlistId != -4) {
                    writePlaylist(context, playlist);
                }
            }

            // Counts are taken from the files on disk in the working folder, not from the
            // playlists passed in.
            File macroFolder = new File(BackupPaths.getUserWorkingDir(context));
            File[] localPlaylistFiles = macroFolder.listFiles(pathname -> pathname.getName().endsWith(".m3up"));

            if (localPlaylistFiles != null){
                playlistCount += localPlaylistFiles.length;
                Set<String> paths = new HashSet<>();
                for (File localPlaylistFile : localPlaylistFiles) {
                    paths.addAll(Stream.of(readSongs(localPlaylistFile))
                            .map((Function<Song, String>) song -> song.path)
                            .toList());
                }
                songCount += paths.size();
            }
            // YouTube files are parsed with readSongs, which puts each id line in the path field,
            // so this counts distinct ids.
            File[] youtubePlaylistFiles = macroFolder.listFiles(pathname -> pathname.getName().endsWith(".m3uyp"));
            if (youtubePlaylistFiles != null){
                playlistCount += youtubePlaylistFiles.length;
                Set<String> paths = new HashSet<>();
                for (File playlistFile : youtubePlaylistFiles) {
                    paths.addAll(Stream.of(readSongs(playlistFile))
                            .map((Function<Song, String>) song -> song.path)
                            .toList());
                }
                songCount += paths.size();
            }
            //write info
            writeInfo(playlistCount, songCount, macroFolder);
            //rename working to bakcup
            macroFolder.renameTo(tempBackupFile);


            //write backup time
            AppPreferences preferences = AppPreferences.getInstance(context);
            // The backup time and counts are stored in preferences after the working folder has
            // been renamed to the backup folder.
            preferences.setLastUserBackupPlaylist(System.currentTimeMillis());
            preferences.setLastUserBackupSongCount(songCount);
            preferences.setLastUserBackupPlaylistCount(playlistCount);
            Log.d("Playlist", "user backup: playlist=" + playlistCount +
                    " songCount" + songCount + " " + System.currentTimeMillis());
            return playlistCount;
        });
    }
}
