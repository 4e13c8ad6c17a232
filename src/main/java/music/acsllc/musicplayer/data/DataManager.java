/*
 * Holds the app's library data as shared, cached streams. Each getter starts its upstream
 * subscription on the first call, or again after that subscription has been disposed, and pushes
 * results into a BehaviorRelay, so each caller gets the latest list at once and every later update
 * after it. Tracks from MusicLibraryStore are combined with the excluded folders from the main
 * database's incexc table and the short-file/short-song preference pair to give the playable
 * songs; the folder, album and artist views are derived from those. On an upstream error most
 * relays receive an empty list instead of an error, so their subscribers stay attached.
 */
package music.acsllc.musicplayer.data;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;
import android.util.Log;

import com.annimon.stream.Stream;
import com.annimon.stream.function.IndexedFunction;
import com.annimon.stream.function.Predicate;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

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

public class DataManager {
  /**
   * Latest playable songs: filtered, then passed through SectionUtils.sortBySection.
   */
  private BehaviorRelay<List<Song>> songsRelay = BehaviorRelay.create();
  /**
   * Each Disposable field marks whether its pipeline is live; a null or disposed value makes the
   * matching getter subscribe again.
   */
  private Disposable songsSubscription;
  /**
   * Every track MusicLibraryStore reports, before any filtering.
   */
  private BehaviorRelay<List<Song>> allSongsRelay = BehaviorRelay.create();
  private Disposable allSongsSubscription;

  /**
   * Rows of the incexc table whose type is 1.
   */
  private BehaviorRelay<List<IncludeExcludeItem>> excludedRelay = BehaviorRelay.create();
  private Disposable excludedSubscription;

  /**
   * Music folders found by MediaFileUtils.findMusicFolders.
   */
  private BehaviorRelay<List<FolderItem>> itemsRelay = BehaviorRelay.create();
  private Disposable itemsSubscription;

  private BehaviorRelay<List<Genre>> genresRelay = BehaviorRelay.create();
  private Disposable genresSubscription;

  private BehaviorRelay<List<AlbumArt>> albumsRelay = BehaviorRelay.create();

  private BehaviorRelay<List<Artist>> artistsRelay = BehaviorRelay.create();

  private BehaviorRelay<List<Album>> directoriesRelay = BehaviorRelay.create();
  private Disposable directoriesSubscription;

  /**
   * Folders of all songs that exactly match an excluded path, with their song counts.
   */
  private BehaviorRelay<List<Album>> hiddenDirectoriesRelay = BehaviorRelay.create();
  private Disposable hiddenDirectoriesSubscription;

  private BehaviorRelay<List<Album>> excludedDirectoriesRelay = BehaviorRelay.create();

  private BehaviorRelay<List<AlbumArt>> albumListRelay = BehaviorRelay.create();
  private Disposable albumListSubscription;

  /**
   * Latest pair from PlayerBroadcastRelay: ignore-short-file first, ignore-short-song second.
   */
  private BehaviorRelay<Pair<Boolean, Boolean>> ignorePairRelay = BehaviorRelay.create();
  private Disposable ignorePairSubscription;

  /**
   * Each database wrapper is built on the first call to its getter and then reused.
   */
  private BriteDatabase mainDatabase;
  private BriteDatabase legacyDatabase;
  private BriteDatabase cacheDatabase;

  private DataManager() {}

  /**
   * The JVM initialises InstanceHolder, and so builds the one instance, only on the first call
   * here.
   */
  public static DataManager getInstance() {
    return InstanceHolder.instance;
  }

  // Observe all songs in the library
  public Observable<List<Song>> getAllSongs() {
    // A subscriber made by subscribe(...) counts as disposed after onError, so a failed pipeline
    // is started again on the next call.
    if (allSongsSubscription == null || allSongsSubscription.isDisposed()) {
      Log.e("DataManager", "Query all songs");
      Logger.init(AppContext.getInstance().getContext());
      Logger.flush();
      // A list equal to the previous one is dropped, so the combinations built on this relay do
      // not recompute for it.
      allSongsSubscription =
          MusicLibraryStore.getInstance()
              .observeTracks()
              .distinctUntilChanged()
              .subscribe(
                  allSongsRelay,
                  throwable -> {
                    Logger.error("DataManager", "getAllSongsRelay threw error", throwable);
                    // An empty list instead of an error keeps getSongs and getHiddenDirectories
                    // emitting, just with no songs.
                    allSongsRelay.accept(Collections.emptyList());
                  });
    }
    // ArrayList::new gives each subscriber its own copy, so a caller can change its list without
    // touching the cached one.
    return allSongsRelay.subscribeOn(Schedulers.newThread()).map(ArrayList::new);
  }

  /**
   * Mirrors the broadcast pair into ignorePairRelay; getSongs uses it as one of its combineLatest
   * sources.
   */
  private Observable<Pair<Boolean, Boolean>> listenIgnorePair() {
    if (ignorePairSubscription == null || ignorePairSubscription.isDisposed()) {
      Log.d("DataManager", "Listen ignore pair");
      ignorePairSubscription =
          PlayerBroadcastRelay.pairSubject
              .distinctUntilChanged()
              .subscribe(
                  ignorePairRelay,
                  throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    Logger.error("DataManager", "getAllSongsRelay threw error", throwable);
                  });
      AppPreferences appPreferences =
          AppPreferences.getInstance(AppContext.getInstance().getContext());
      // Pushes the current preference values right after subscribing, so the relay holds at least
      // one pair; combineLatest in getSongs emits nothing until each of its sources has emitted
      // once.
      PlayerBroadcastRelay.pairSubject.onNext(
          Pair.create(
              appPreferences.isIgnoreShortFile(), appPreferences.isIgnoreShortSong()));
    }
    return ignorePairRelay.subscribeOn(Schedulers.io());
  }

  // Get playable songs
  public Observable<List<Song>> getSongs() {
    if (songsSubscription == null || songsSubscription.isDisposed()) {
      Log.e("DataManager", "Get songs Relay");
      songsSubscription =
          Observable.combineLatest(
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
                    // The flags are read from preferences on each run, not from the ignorePair
                    // argument; a new pair only causes the run.
                    AppPreferences appPreferences =
                        AppPreferences.getInstance(AppContext.getInstance().getContext());
                        boolean ignoreShortSong =
                            appPreferences.isIgnoreShortSong();
                        boolean ignoreShortFile =
                            appPreferences.isIgnoreShortFile();
                    // Lets the anyMatch over excludes be skipped when the list is empty.
                    boolean isExcludes = !excludes.isEmpty();
                    // If neither flag is set and nothing is excluded, only the file-exists and
                    // hidden-file checks reject songs.
                      return Stream.of(allSongs)
                          .filter(
                              (Predicate<Song>)
                                  song -> {
                                StringBuilder debugString =
                                    new StringBuilder("filter song")
                                        .append(song.title)
                                        .append(": ")
                                        .append(song.path);
                                // With ignoreShortFile on, files under 50 KiB (51,200 bytes) are
                                // rejected: 40,000 bytes fails, 60,000 passes.
                                if (ignoreShortFile && song.sizeBytes < 50 * 1024) {
                                  Log.d(
                                      "DataManager",
                                      debugString.append(" result:false, reason, short file").toString());
                                  return false;
                                } else if (ignoreShortSong
                                    && song.durationMs < 60 * 1000
                                    && song.durationMs > 0) {
                                  // Rejected only for durations from 1 to 59,999 ms; a duration of
                                  // 0 or below passes the short-song check.
                                  Log.d(
                                      "DataManager",
                                      debugString.append(" result:false, reason, short song").toString());
                                  return false;
                                } else if (!(new File(song.path).exists())
                                    || new File(song.path).getName().startsWith(".")) {
                                  // A missing file, or a name beginning with a dot such as
                                  // /music/.a.mp3, is rejected; this runs after the cheaper size
                                  // and duration checks.
                                  Log.d(
                                      "DataManager",
                                      debugString
                                          .append(" result:false, reason, file not exist or is hidden file")
                                          .toString());
                                  return false;
                                }
                                // Exclusion is tested last; MediaFileUtils.isSameFolder decides
                                // whether the song's path matches each excluded path.
                                if (isExcludes
                                    && Stream.of(excludes)
                                        .anyMatch(
                                            (Predicate<IncludeExcludeItem>)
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
                          .toList();
                  })
              .map(
                  songs -> {
                    SectionUtils.sortBySection(songs);
                    return songs;
                  })
              .subscribeOn(Schedulers.io())
              .subscribe(
                  songsRelay,
                  throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    Logger.error("DataManager", "getSongsRelay threw error", throwable);
                    // On error the playable list becomes empty, and directories, albums and
                    // artists follow from it.
                    songsRelay.accept(Collections.emptyList());
                  });
    }
    // Callers get a copy of the cached list, as in getAllSongs.
    return songsRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
  }

  // Get directory like albums
  public Observable<List<Album>> getDirectories() {
    if (directoriesSubscription == null || directoriesSubscription.isDisposed()) {
      Log.e("DataManager", "Get directories Relay");
      // Groups the playable songs by parent folder and makes one Album per group: the folder's
      // last path segment, then the full folder path, then the group size. For example,
      // /m/rock/a.mp3 and /m/rock/b.mp3 give one Album named rock with count 2.
      directoriesSubscription =
          getSongs()
              .map(
                  songs -> {
                    List<Album> directories =
                        Stream.of(
                                Stream.of(songs)
                                    .groupBy((com.annimon.stream.function.Function<Song, String>) song -> new File(song.path).getParent())
                                    .toList())
                            .filter(
                                (Predicate<Map.Entry<String, List<Song>>>)
                                    diskMap -> diskMap.getValue().size() > 0)
                            .map(
                                (com.annimon.stream.function.Function<Map.Entry<String, List<Song>>, Album>)
                                    diskMap -> {
                                      String foldername = diskMap.getKey().toString();
                                      File thisdir = new File(foldername);
                                      String thisname = thisdir.getName();
                                      return new Album(
                                          0, thisname, foldername, diskMap.getValue().size());
                                    })
                            .toList();
                    // Folder albums go through the same sortBySection step as songs.
                    SectionUtils.sortBySection(directories);

                    return directories;
                  })
              .subscribeOn(Schedulers.io())
              .subscribe(
                  directoriesRelay,
                  throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    Logger.error("DataManager", "getSongsRelay threw error", throwable);
                    // An error leaves the folder list empty rather than ending the relay.
                    directoriesRelay.accept(Collections.emptyList());
                  });
    }
    return directoriesRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
  }

  // Get hidden directories, i.e. folders that are in the exclude list
  public Observable<List<Album>> getHiddenDirectories() {
    if (hiddenDirectoriesSubscription == null || hiddenDirectoriesSubscription.isDisposed()) {
      Log.e("DataManager", "Get hidden directories Relay");
      hiddenDirectoriesSubscription =
          Observable.combineLatest(
                  getAllSongs(),
                  getExcludes(),
                  (allSongs, excludes) -> {
                    // Groups all songs, not getSongs' output, because getSongs has already removed
                    // songs in excluded folders and those folders would never appear.
                    List<Map.Entry<String, List<Song>>> diskMapList =
                        Stream.of(allSongs)
                            .groupBy((com.annimon.stream.function.Function<Song, String>) song -> new File(song.path).getParent())
                            .toList();
                    // Map to Album
                    List<Album> directories =
                        Stream.of(diskMapList)
                            .filter(
                                (Predicate<Map.Entry<String, List<Song>>>)
                                    diskMap -> diskMap.getValue().size() > 0)
                            .map(
                                (com.annimon.stream.function.Function<Map.Entry<String, List<Song>>, Album>)
                                    diskMap -> {
                                      String foldername = diskMap.getKey().toString();
                                      File thisdir = new File(foldername);
                                      String thisname = thisdir.getName();
                                      return new Album(
                                          0, thisname, foldername, diskMap.getValue().size());
                                    })
                            .toList();
                    // Keep only the excluded directories and refresh their song counts
                    List<Album> hiddenDirectories =
                        Stream.of(directories)
                            .filter(
                                (Predicate<Album>)
                                    directory ->
                                        Stream.of(excludes)
                                            .anyMatch(
                                                (Predicate<IncludeExcludeItem>)
                                                    excludedItem ->
                                                        excludedItem.path.equals(directory.albumArtistName)))
                            .filter(
                                (Predicate<Album>)
                                    directory -> {
                                      // Both this filter and the one above need the folder path
                                      // and the excluded path to be identical strings, so /m/rock
                                      // and /m/rock/ do not match. Here the group's size is copied
                                      // into songCount.
                                      List<Map.Entry<String, List<Song>>> list =
                                          Stream.of(diskMapList)
                                              .filter(
                                                  (Predicate<Map.Entry<String, List<Song>>>)
                                                      diskMap ->
                                                          diskMap.getKey().equals(directory.albumArtistName))
                                              .toList();
                                      if (list.size() == 0) return false;
                                      // Changes the Album that will be emitted.
                                      directory.songCount = list.get(0).getValue().size();
                                      Log.e(
                                          "DataManager",
                                          "Directory:" + directory.albumName + "  " + directory.songCount);
                                      return true;
                                    })
                            .toList();
                    SectionUtils.sortBySection(hiddenDirectories);

                    return hiddenDirectories;
                  })
              .subscribeOn(Schedulers.io())
              .subscribe(
                  hiddenDirectoriesRelay,
                  throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    Logger.error("DataManager", "getSongsRelay threw error", throwable);
                    hiddenDirectoriesRelay.accept(Collections.emptyList());
                  });
    }
    return hiddenDirectoriesRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
  }

  // Get albums but with album art
  public Observable<List<AlbumArt>> albums() {
    // Albums are recomputed by AudioFileChecker on every songs emission; no relay caches them.
    return getSongs()
        .flatMap(songs -> Observable.just(AudioFileChecker.getAlbums(songs)))
        .subscribeOn(Schedulers.io());
  }

  /**
   * Recomputed from the playable songs on each emission, like albums.
   */
  public Observable<List<Artist>> artists() {
    return getSongs()
        .flatMap(songs -> Observable.just(AudioFileChecker.getArtists(songs)))
        .subscribeOn(Schedulers.io());
  }

  // Excluded music folders stored in the incexc table
  public Observable<List<IncludeExcludeItem>> getExcludes() {
    // createQuery runs the select again whenever this BriteDatabase reports a change to the incexc
    // table, so the relay follows edits to the exclude list.
    if (excludedSubscription == null || excludedSubscription.isDisposed()) {
      excludedSubscription =
          DataManager.getInstance()
              .getMainDatabase()
              .createQuery(
                  "incexc", "SELECT * FROM incexc WHERE type = ?", "1")
              .mapToList((Function<Cursor, IncludeExcludeItem>) IncludeExcludeItem::new)
              .distinctUntilChanged()
              .subscribeOn(Schedulers.io())
              .subscribe(
                  excludedRelay,
                  throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    Logger.error("DataManager", "getExcludeRelay threw error", throwable);
                    excludedRelay.accept(Collections.emptyList());
                  });
    }
    return excludedRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
  }

  public Observable<List<FolderItem>> items() {
    if (itemsSubscription == null || itemsSubscription.isDisposed()) {
      // Scans once on a new thread. A Single's subscriber counts as disposed after delivering its
      // value, so a call made after a scan has finished starts a new scan. Meanwhile the relay
      // keeps serving the last result.
      itemsSubscription =
          Single.fromCallable(() -> MediaFileUtils.findMusicFolders())
              .subscribeOn(Schedulers.newThread())
              .subscribe(
                  itemsRelay,
                  throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    // A failed scan publishes an empty folder list.
                    itemsRelay.accept(Collections.emptyList());
                  });
    }
    return itemsRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
  }

  /**
   * Filters a copy of each playable-songs emission; the cached list is untouched.
   */
  public Observable<List<Song>> filterSongs(Predicate<Song> predicate) {
    return getSongs().map(songs -> Stream.of(songs).filter(predicate).toList());
  }

  /**
   * Runs at once on the caller's thread and reads the excluded paths from MediaStoreProvider, not
   * the incexc relay. It keeps the songs that isSameFolder matches against none of those paths;
   * with no excluded items every song is kept.
   */
  public List<Song> excludeFiles(Context context, List<Song> songs) {
    List<String> excludes =
        Stream.of(MediaStoreProvider.getInstance().getExcludedItems(context))
            .mapIndexed((IndexedFunction<IncludeExcludeItem, String>) (index, excludedItem) -> excludedItem.path)
            .toList();
    return Stream.of(songs)
        .filterNot(
            (Predicate<Song>)
                song ->
                    Stream.of(excludes)
                        .anyMatch(
                            (Predicate<String>)
                                exclude -> MediaFileUtils.isSameFolder(song.path, exclude)))
        .toList();
  }

  public Observable<List<Genre>> getGenres() {
    if (genresSubscription == null || genresSubscription.isDisposed()) {
      // Same lazy relay pattern as getAllSongs, fed by observeGenres, without the
      // distinctUntilChanged step.
      genresSubscription =
          MusicLibraryStore.getInstance()
              .observeGenres()
              .subscribe(
                  genresRelay,
                  throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    Logger.error("DataManager", "getGenresRelay threw error", throwable);
                    genresRelay.accept(Collections.emptyList());
                  });
    }
    return genresRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
  }

  public Observable<List<AlbumArt>> albumList() {
    if (albumListSubscription == null || albumListSubscription.isDisposed()) {
      // Same lazy relay pattern, fed by observeAlbumsWithArt.
      albumListSubscription =
          MusicLibraryStore.getInstance()
              .observeAlbumsWithArt()
              .subscribe(
                  albumListRelay,
                  throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    Logger.error("DataManager", "getGenresRelay threw error", throwable);
                    albumListRelay.accept(Collections.emptyList());
                  });
    }
    return albumListRelay.subscribeOn(Schedulers.io()).map(ArrayList::new);
  }

  /**
   * Disposing stops a running scan from reaching the relay; clearing the field makes the next
   * items() call scan again, while the relay keeps its last list.
   */
  public void cancelItems() {
    if (itemsSubscription != null) {
      itemsSubscription.dispose();
      itemsSubscription = null;
    }
  }

  /**
   * True when no scan has started or the last one has ended, been cancelled or failed.
   */
  public boolean isItemsDisposed() {
    return itemsSubscription == null || itemsSubscription.isDisposed();
  }

  /**
   * Wraps the helper from DatabaseProvider.create; query results from this wrapper are delivered
   * on the io scheduler.
   */
  public BriteDatabase getMainDatabase() {
    if (mainDatabase == null) {
      mainDatabase =
          new SqlBrite.Builder()
              .build()
              .wrapDatabaseHelper(
                  DatabaseProvider.create(AppContext.getInstance().getContext()),
                  Schedulers.io());
    }
    return mainDatabase;
  }

  /**
   * Wraps a PlaylistProvider helper, with results on the io scheduler.
   */
  public BriteDatabase getLegacyDatabase() {
    if (legacyDatabase == null) {
      legacyDatabase =
          new SqlBrite.Builder()
              .build()
              .wrapDatabaseHelper(
                  new PlaylistProvider(AppContext.getInstance().getContext()),
                  Schedulers.io());
    }
    return legacyDatabase;
  }

  /**
   * Wraps a helper made with the DatabaseProvider constructor, not DatabaseProvider.create as the
   * main database uses.
   */
  public BriteDatabase getCacheDatabase() {
    if (cacheDatabase == null) {
      cacheDatabase =
          new SqlBrite.Builder()
              .build()
              .wrapDatabaseHelper(
                  new DatabaseProvider(AppContext.getInstance().getContext()),
                  Schedulers.io());
    }
    return cacheDatabase;
  }

  private static final class InstanceHolder {
    private static final DataManager instance = new DataManager();
  }
}
