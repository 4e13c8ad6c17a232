package music.acsllc.musicplayer.data;

import a.b.e.g;
import a.b.i.a_2;
import a.b.m;
import a.b.u;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.g.j;
import android.util.Log;

import com.c.b.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import music.acsllc.musicplayer.model.Album;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.model.IncludeExcludeItem;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.folder.FolderItem;
import music.acsllc.musicplayer.provider.DatabaseProvider;
import music.acsllc.musicplayer.provider.MediaStoreProvider;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.AudioFileChecker;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.MediaFileUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.widgets.indexScroller.SectionUtils;

/**
 * Process-wide cache of library streams. Each stream pairs a relay with the subscription that
 * feeds it. The subscription is created lazily and recreated whenever it is null or v_() returns
 * true, so many callers share one upstream query.
 */
public class DataManager {
  private b_2<List<Song>> songsRelay = b_2.a();
  private a.b.b.b_2 songsSubscription;
  private b_2<List<Song>> allSongsRelay = b_2.a();
  private a.b.b.b_2 allSongsSubscription;

  private b_2<List<IncludeExcludeItem>> excludedRelay = b_2.a();
  private a.b.b.b_2 excludedSubscription;

  private b_2<List<FolderItem>> itemsRelay = b_2.a();
  private a.b.b.b_2 itemsSubscription;

  private b_2<List<Genre>> genresRelay = b_2.a();
  private a.b.b.b_2 genresSubscription;

  private b_2<List<AlbumArt>> albumsRelay = b_2.a();

  private b_2<List<Artist>> artistsRelay = b_2.a();

  private b_2<List<Album>> directoriesRelay = b_2.a();
  private a.b.b.b_2 directoriesSubscription;

  private b_2<List<Album>> hiddenDirectoriesRelay = b_2.a();
  private a.b.b.b_2 hiddenDirectoriesSubscription;

  private b_2<List<Album>> excludedDirectoriesRelay = b_2.a();

  private b_2<List<AlbumArt>> albumListRelay = b_2.a();
  private a.b.b.b_2 albumListSubscription;

  private b_2<j<Boolean, Boolean>> ignorePairRelay = b_2.a();
  private a.b.b.b_2 ignorePairSubscription;

  private com.squareup.a.b_2 mainDatabase;
  private com.squareup.a.b_2 legacyDatabase;
  private com.squareup.a.b_2 cacheDatabase;

  private DataManager() {}

  public static DataManager getInstance() {
    return InstanceHolder.instance;
  }

  // Observe all songs in the library
  public m<List<Song>> getAllSongs() {
    if (allSongsSubscription == null || allSongsSubscription.v_()) {
      Log.e("DataManager", "Query all songs");
      Logger.init(AppContext.getInstance().getContext());
      Logger.flush();
      allSongsSubscription =
          MusicLibraryStore.getInstance()
              .observeTracks()
              .g()
              .a(
                  allSongsRelay,
                  throwable -> {
                    Logger.logError("DataManager", "getAllSongsRelay threw error", throwable);
                    // On failure the relay gets an empty list, so subscribers see an empty library
                    // rather than waiting forever.
                    allSongsRelay.a(Collections.emptyList());
                  });
    }
    // Every emission is copied into a new ArrayList. Callers can change what they receive without
    // touching the list held by the relay.
    return allSongsRelay.b(a_2.c()).e((g<Collection, ArrayList>) ArrayList::new);
  }

  private m<j<Boolean, Boolean>> listenIgnorePair() {
    if (ignorePairSubscription == null || ignorePairSubscription.v_()) {
      Log.d("DataManager", "Listen ignore pair");
      ignorePairSubscription =
          PlayerBroadcastRelay.pairSubject
              .g()
              .a(
                  ignorePairRelay,
                  throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                    Logger.logError("DataManager", "getAllSongsRelay threw error", throwable);
                  });
      AppPreferences appPreferences =
          AppPreferences.getInstance(AppContext.getInstance().getContext());
      // Seeds the subject with the current preference pair, ordered (ignore short file, ignore
      // short song). getSongs combines this stream with two others and can only produce a result
      // once each source has emitted.
      PlayerBroadcastRelay.pairSubject.a_(
          j.a(
              appPreferences.isIgnoreShortFile(), appPreferences.isIgnoreShortSong()));
    }
    return ignorePairRelay.b(a_2.b());
  }

  // Get playable songs
  public m<List<Song>> getSongs() {
    if (songsSubscription == null || songsSubscription.v_()) {
      Log.e("DataManager", "Get songs Relay");
      songsSubscription =
          m.a(
                  getAllSongs(),
                  getExcludes(),
                  listenIgnorePair(),
                  (allSongs, excludes, ignorePair) -> {
                    Log.e(
                        "DataManager",
                        "Get songs Relay:combine latest  songs:"
                            + allSongs.size()
                            + " exclude"
                            + excludes.size());
                    AppPreferences appPreferences =
                        AppPreferences.getInstance(AppContext.getInstance().getContext());
                        // The flags are re-read from preferences instead of taken from ignorePair.
                        // The pair only triggers a new combination.
                        boolean ignoreShortSong =
                            appPreferences.isIgnoreShortSong();
                        boolean ignoreShortFile =
                            appPreferences.isIgnoreShortFile();
                    boolean isExcludes = !excludes.isEmpty();
                    // If neither flag is set and nothing is excluded, allSongs is passed through
                    // unfiltered. In that case the file-exists and hidden-file checks below are
                    // skipped as well.
                    if (ignoreShortFile || ignoreShortSong || isExcludes) {
                      return com.a.a.j.a(allSongs)
                          .a(
                              (com.a.a.a.j<Song>)
                                  song -> {
                                // Checks run in this order: short file, short song, missing or
                                // dot-prefixed file, excluded folder. Each rejection logs its
                                // reason. The existence check touches the disk once per song on
                                // every recombination.
                                StringBuilder debugString =
                                    new StringBuilder("filter song")
                                        .append(song.title)
                                        .append(": ")
                                        .append(song.path);
                                // A file is short below 50 * 1024 = 51200 bytes; a song is short
                                // below 60 * 1000 = 60000 ms. A duration of 0 or less never counts
                                // as short, so songs with an unknown length are kept.
                                if (ignoreShortFile && song.sizeBytes < 50 * 1024) {
                                  Log.d(
                                      "DataManager",
                                      debugString.append(" result:false, reason, short file").toString());
                                  return false;
                                } else if (ignoreShortSong
                                    && song.durationMs < 60 * 1000
                                    && song.durationMs > 0) {
                                  Log.d(
                                      "DataManager",
                                      debugString.append(" result:false, reason, short song").toString());
                                  return false;
                                } else if (!(new File(song.path).exists())
                                    || new File(song.path).getName().startsWith(".")) {
                                  Log.d(
                                      "DataManager",
                                      debugString
                                          .append(" result:false, reason, file not exist or is hidden file")
                                          .toString());
                                  return false;
                                }
                                // Folder matching goes through MediaFileUtils.isSameFolder, unlike
                                // getHiddenDirectories, which compares paths for exact equality.
                                if (isExcludes
                                    && com.a.a.j.a(excludes)
                                        .c(
                                            (com.a.a.a.j<IncludeExcludeItem>)
                                                excludedItem ->
                                                    MediaFileUtils.isSameFolder(song.path, excludedItem.path)))
                                 {
                                      Log.d(
                                              "DataManager",
                                              debugString.append(" result:false, reason, excluded file").toString());
                                      return false;
                                  }
                                  Log.d("DataManager", debugString.append(" result:pass").toString());
                                  return true;
                              })
                          .c();
                    }
                    return allSongs;
                  })
              .e(
                  songs -> {
                    // Sorts in place before the list reaches the relay, so every subscriber
                    // receives the section order.
                    SectionUtils.sortBySection(songs);
                    return songs;
                  })
              .b(a_2.b())
              .a(
                  songsRelay,
                  throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                    Logger.logError("DataManager", "getSongsRelay threw error", throwable);
                    songsRelay.a(Collections.emptyList());
                  });
    }
    return songsRelay.b(a_2.b()).e((g<Collection, ArrayList>) ArrayList::new);
  }

  // Get directory like albums
  public m<List<Album>> getDirectories() {
    if (directoriesSubscription == null || directoriesSubscription.v_()) {
      Log.e("DataManager", "Get directories Relay");
      directoriesSubscription =
          getSongs()
              .e(
                  songs -> {
                    // Songs are grouped by parent folder. For example, /m/a/x.mp3 and /m/a/y.mp3
                    // become one Album built from (0, "a", "/m/a", 2). The full folder path is the
                    // third argument, and getHiddenDirectories reads it back through
                    // albumArtistName.
                    List<Album> directories =
                        com.a.a.j.a(
                                com.a.a.j.a(songs)
                                    .d((com.a.a.a.e_2<Song, String>) song -> new File(song.path).getParent())
                                    .c())
                            .a(
                                (com.a.a.a.j<Map.Entry<String, List<Song>>>)
                                    diskMap -> diskMap.getValue().size() > 0)
                            .a(
                                (com.a.a.a.e_2<Map.Entry<String, List<Song>>, Album>)
                                    diskMap -> {
                                      String foldername = diskMap.getKey().toString();
                                      File thisdir = new File(foldername);
                                      String thisname = thisdir.getName();
                                      return new Album(
                                          0, thisname, foldername, diskMap.getValue().size());
                                    })
                            .c();
                    SectionUtils.sortBySection(directories);

                    return directories;
                  })
              .b(a_2.b())
              .a(
                  directoriesRelay,
                  throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                    Logger.logError("DataManager", "getSongsRelay threw error", throwable);
                    directoriesRelay.a(Collections.emptyList());
                  });
    }
    return directoriesRelay.b(a_2.b()).e((g<Collection, ArrayList>) ArrayList::new);
  }

  // Get hidden directories, i.e. folders that are in the exclude list
  public m<List<Album>> getHiddenDirectories() {
    // Built from getAllSongs rather than getSongs, because getSongs has already removed the
    // excluded folders this method needs to list.
    if (hiddenDirectoriesSubscription == null || hiddenDirectoriesSubscription.v_()) {
      Log.e("DataManager", "Get hidden directories Relay");
      hiddenDirectoriesSubscription =
          m.a(
                  getAllSongs(),
                  getExcludes(),
                  (allSongs, excludes) -> {
                    // The grouping is kept so that the song counts can be looked up again below.
                    List<Map.Entry<String, List<Song>>> diskMapList =
                        com.a.a.j.a(allSongs)
                            .d((com.a.a.a.e_2<Song, String>) song -> new File(song.path).getParent())
                            .c();
                    // Map to Album
                    List<Album> directories =
                        com.a.a.j.a(diskMapList)
                            .a(
                                (com.a.a.a.j<Map.Entry<String, List<Song>>>)
                                    diskMap -> diskMap.getValue().size() > 0)
                            .a(
                                (com.a.a.a.e_2<Map.Entry<String, List<Song>>, Album>)
                                    diskMap -> {
                                      String foldername = diskMap.getKey().toString();
                                      File thisdir = new File(foldername);
                                      String thisname = thisdir.getName();
                                      return new Album(
                                          0, thisname, foldername, diskMap.getValue().size());
                                    })
                            .c();
                    // Keep only the excluded directories and refresh their song counts
                    List<Album> hiddenDirectories =
                        com.a.a.j.a(directories)
                            .a(
                                (com.a.a.a.j<Album>)
                                    directory ->
                                        com.a.a.j.a(excludes)
                                            .c(
                                                (com.a.a.a.j<IncludeExcludeItem>)
                                                    excludedItem ->
                                                        excludedItem.path.equals(directory.albumArtistName)))
                            .a(
                                (com.a.a.a.j<Album>)
                                    directory -> {
                                      // A directory whose path has no group is dropped. Otherwise
                                      // its songCount is overwritten with that group's size, which
                                      // mutates the Album created above.
                                      List<Map.Entry<String, List<Song>>> list =
                                          com.a.a.j.a(diskMapList)
                                              .a(
                                                  (com.a.a.a.j<Map.Entry<String, List<Song>>>)
                                                      diskMap ->
                                                          diskMap.getKey().equals(directory.albumArtistName))
                                              .c();
                                      if (list.size() == 0) return false;
                                      directory.songCount = list.get(0).getValue().size();
                                      Log.e(
                                          "DataManager",
                                          "Directory:" + directory.albumName + "  " + directory.songCount);
                                      return true;
                                    })
                            .c();
                    SectionUtils.sortBySection(hiddenDirectories);

                    return hiddenDirectories;
                  })
              .b(a_2.b())
              .a(
                  hiddenDirectoriesRelay,
                  throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                    Logger.logError("DataManager", "getSongsRelay threw error", throwable);
                    hiddenDirectoriesRelay.a(Collections.emptyList());
                  });
    }
    return hiddenDirectoriesRelay.b(a_2.b()).e((g<Collection, ArrayList>) ArrayList::new);
  }

  // Get albums but with album art
  public m<List<AlbumArt>> albums() {
    // albums() and artists() are not cached. Each call builds a new chain on top of the shared
    // getSongs stream.
    return getSongs()
        .c(songs -> m.b(AudioFileChecker.getAlbums(songs)))
        .b(a_2.b());
  }

  public m<List<Artist>> artists() {
    return getSongs()
        .c(songs -> m.b(AudioFileChecker.getArtists(songs)))
        .b(a_2.b());
  }

  // Excluded music folders stored in the incexc table
  public m<List<IncludeExcludeItem>> getExcludes() {
    if (excludedSubscription == null || excludedSubscription.v_()) {
      // Only incexc rows with type "1" count as exclusions. Each row is mapped through
      // IncludeExcludeItem's Cursor constructor.
      excludedSubscription =
          DataManager.getInstance()
              .getMainDatabase()
              .a(
                  "incexc", "SELECT * FROM incexc WHERE type = ?", "1")
              .a((g<Cursor, IncludeExcludeItem>) IncludeExcludeItem::new)
              .g()
              .b(a_2.b())
              .a(
                  excludedRelay,
                  throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                    Logger.logError("DataManager", "getExcludeRelay threw error", throwable);
                    excludedRelay.a(Collections.emptyList());
                  });
    }
    return excludedRelay.b(a_2.b()).e((g<Collection, ArrayList>) ArrayList::new);
  }

  public m<List<FolderItem>> items() {
    if (itemsSubscription == null || itemsSubscription.v_()) {
      // The folder scan runs once per subscription. cancelItems() disposes it and sets it to null,
      // so the next items() call starts a fresh scan.
      itemsSubscription =
          u.b(() -> MediaFileUtils.findMusicFolders())
              .b(a_2.c())
              .a(
                  itemsRelay,
                  throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                    itemsRelay.a(Collections.emptyList());
                  });
    }
    return itemsRelay.b(a_2.b()).e((g<Collection, ArrayList>) ArrayList::new);
  }

  public m<List<Song>> filterSongs(com.a.a.a.j<Song> predicate) {
    return getSongs().e(songs -> com.a.a.j.a(songs).a(predicate).c());
  }

  /**
   * Synchronous, unlike the streams above. It reads exclusions from MediaStoreProvider instead of
   * the incexc query used by getExcludes.
   */
  public List<Song> excludeFiles(Context context, List<Song> songs) {
    List<String> excludes =
        com.a.a.j.a(MediaStoreProvider.getInstance().getExcludedItems(context))
            .a((com.a.a.a.f<IncludeExcludeItem, String>) (index, excludedItem) -> excludedItem.path)
            .c();
    return com.a.a.j.a(songs)
        .b(
            (com.a.a.a.j<Song>)
                song ->
                    com.a.a.j.a(excludes)
                        .c(
                            (com.a.a.a.j<String>)
                                exclude -> MediaFileUtils.isSameFolder(song.path, exclude)))
        .c();
  }

  public m<List<Genre>> getGenres() {
    if (genresSubscription == null || genresSubscription.v_()) {
      genresSubscription =
          MusicLibraryStore.getInstance()
              .observeGenres()
              .a(
                  genresRelay,
                  throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                    Logger.logError("DataManager", "getGenresRelay threw error", throwable);
                    genresRelay.a(Collections.emptyList());
                  });
    }
    return genresRelay.b(a_2.b()).e((g<Collection, ArrayList>) ArrayList::new);
  }

  public m<List<AlbumArt>> albumList() {
    if (albumListSubscription == null || albumListSubscription.v_()) {
      albumListSubscription =
          MusicLibraryStore.getInstance()
              .observeAlbumsWithArt()
              .a(
                  albumListRelay,
                  throwable -> {
                    com.google.a.a.a.a.a.a_2.a(throwable);
                    Logger.logError("DataManager", "getGenresRelay threw error", throwable);
                    albumListRelay.a(Collections.emptyList());
                  });
    }
    return albumListRelay.b(a_2.b()).e((g<Collection, ArrayList>) ArrayList::new);
  }

  public void cancelItems() {
    if (itemsSubscription != null) {
      itemsSubscription.a();
      itemsSubscription = null;
    }
  }

  public boolean isItemsDisposed() {
    return itemsSubscription == null || itemsSubscription.v_();
  }

  /**
   * Created on the first call and reused afterwards. getCacheDatabase wraps new
   * DatabaseProvider(...), while this one uses DatabaseProvider.create(...).
   */
  public com.squareup.a.b_2 getMainDatabase() {
    if (mainDatabase == null) {
      mainDatabase =
          new com.squareup.a.e_2.a_2()
              .a()
              .a(
                  DatabaseProvider.create(AppContext.getInstance().getContext()),
                  a_2.b());
    }
    return mainDatabase;
  }

  public com.squareup.a.b_2 getLegacyDatabase() {
    if (legacyDatabase == null) {
      legacyDatabase =
          new com.squareup.a.e_2.a_2()
              .a()
              .a(
                  new PlaylistProvider(AppContext.getInstance().getContext()),
                  a_2.b());
    }
    return legacyDatabase;
  }

  public com.squareup.a.b_2 getCacheDatabase() {
    if (cacheDatabase == null) {
      cacheDatabase =
          new com.squareup.a.e_2.a_2()
              .a()
              .a(
                  new DatabaseProvider(AppContext.getInstance().getContext()),
                  a_2.b());
    }
    return cacheDatabase;
  }

  /**
   * The holder class is initialised on the first getInstance() call, and JVM class initialisation
   * guarantees a single instance without explicit locking.
   */
  private static final class InstanceHolder {
    private static final DataManager instance = new DataManager();
  }
}
