/*
 * Feeds a RecyclerView of playlists, drawing each row's title, cover, song count and type icon.
 * Row 0 hosts a shared header view and may host an ad, and each row gets a click that opens the
 * playlist plus a popup menu of actions. Colours, the placeholder and the favourite titles are
 * resolved once in the constructor and reused by every bind. Menu actions reread the playlist at
 * the holder's current adapter position, load songs on RxJava's io scheduler and hand the results
 * back on the Android main thread to playback, the queue or an add-to-playlist UI. Type 0 rows
 * work through song ids and paths, while other rows work through YoutubeSong records refreshed
 * from OnlineRepository.
 */
package music.acsllc.musicplayer.adapters;

import io.reactivex.functions.Function;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;
import com.afollestad.appthemeengine.e_2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.database.OnlineRepository;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.playback.PlaybackManager;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;
import music.acsllc.musicplayer.youtube.sheet.PlaylistSheet;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {
    int[] transparentColorIds = new int[]{R.color.pink_transparent, R.color.green_transparent, R.color.blue_transparent, R.color.red_transparent, R.color.purple_transparent};
    private FragmentActivity activity;
    private List<Playlist> playlists;
    private View headerView;
    /**
     * The two favourite titles are localized strings compared with playlistName to pick out the
     * favourite lists, which get a fixed label and icon instead of the stored name and cover.
     */
    private String themeName, favouriteTitle, favouriteOnlineTitle;
    private Drawable placeholderDrawable;
    /**
     * coverSize is used as both width and height in Glide's override, so covers are decoded to a
     * fixed square.
     */
    private int titleColor, artistColor, popupMenuColor, coverSize;
    /**
     * blurArt is true on a light theme and selects the blur variants of the favourite icons
     * instead of the white ones.
     */
    private boolean blurArt;

    public PlaylistAdapter(FragmentActivity activity, List<Playlist> playlists, View headerView) {
        this.playlists = playlists;
        this.activity = activity;
        this.headerView = headerView;
        Random random = new Random();
        random.nextInt(this.transparentColorIds.length);
        this.themeName = ThemeUtils.getThemeKey(activity);

        this.placeholderDrawable = AppCompatResources.getDrawable(activity, ThemeHelper.getSongIconRes(this.activity, this.themeName, false, false));
        this.popupMenuColor = e_2.D(this.activity, this.themeName);
        this.titleColor = e_2.n(this.activity, this.themeName);
        this.artistColor = e_2.p(this.activity, this.themeName);
        this.coverSize = com.obrobex.funnyad.effects.b_2.a(this.activity, 50.0F);
        this.blurArt = ThemeHelper.isLightTheme(this.activity);
        this.favouriteTitle = activity.getString(R.string.my_favourite_title);
        this.favouriteOnlineTitle = activity.getString(R.string.my_favourite_online_title);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Playlist playlist = this.playlists.get(position);

        // The favourite checks run before the generic branch, so a playlist whose name matches
        // either title never loads its own iconPath or cover song.
        if (this.favouriteTitle.equals(playlist.playlistName)) {
            holder.title.setText(this.activity.getString(R.string.my_favourite));
            holder.albumArt.setImageDrawable(AppCompatResources.getDrawable(this.activity,
                    this.blurArt ? R.drawable.ic_my_favourite_blur : R.drawable.ic_my_favourite_white));
        } else if (this.favouriteOnlineTitle.equals(playlist.playlistName)) {
            holder.title.setText(R.string.my_favourite_online_title);
            holder.albumArt.setImageDrawable(AppCompatResources.getDrawable(this.activity,
                    this.blurArt ? R.drawable.favorite_online_blur : R.drawable.favorite_online_white));
        } else {
            holder.title.setText(playlist.playlistName);

            // A stored iconPath wins over the cover song. Both loads decode as a bitmap at
            // coverSize by coverSize and fall back to the placeholder on error.
            if (playlist.iconPath != null) {
                Glide.with(this.activity.getApplicationContext())
                        .load(playlist.iconPath)
                        .asBitmap()
                        .placeholder(this.placeholderDrawable)
                        .error(this.placeholderDrawable)
                        .centerCrop()
                        .override(coverSize, coverSize)
                        .into(holder.albumArt);
            } else {
                Glide.with(this.activity.getApplicationContext())
                        .load(playlist.coverSong)
                        .asBitmap()
                        .placeholder(this.placeholderDrawable)
                        .error(this.placeholderDrawable)
                        .centerCrop()
                        .override(coverSize, coverSize)
                        .into(holder.albumArt);
            }
        }

        // The type icon is hidden for type 0. Type 1 shows a cloud icon tinted with the primary
        // colour. Type 2 shows the icon with whatever image it already holds.
        switch (playlist.type) {
            case 0:
                holder.playlistTypeIcon.setVisibility(View.GONE);
                break;
            case 1:
                holder.playlistTypeIcon.setVisibility(View.VISIBLE);
                holder.playlistTypeIcon.setImageResource(R.drawable.icon_cloud);

                com.afollestad.appthemeengine.c.b_2.a(holder.playlistTypeIcon.getDrawable(),
                        ThemeHelper.getPrimaryColor(this.activity));

                break;
            case 2:
                holder.playlistTypeIcon.setVisibility(View.VISIBLE);
                break;
        }

        // The plurals resource chooses the wording for songCount, so for example 1 and 5 can get
        // different forms.
        String trackText = MusicUtils.getQuantityText(this.activity, R.plurals.Nsongs, playlist.songCount);
        holder.artist.setText(trackText);
        holder.title.setTextColor(this.titleColor);
        holder.artist.setTextColor(this.artistColor);

        if (MusicUtils.isAtLeastLollipop()) {
            // The transition name carries the position so it matches the Pair built in the click
            // listener, which also appends the adapter position.
            holder.albumArt.setTransitionName("transition_playlist_art" + position);
        }

        // The ad may appear only on row 0, and only when sessionFlag equals 1 plus 1 if
        // playerTypeSwitchEnabled is set. Example: with the switch enabled the flag must be 2, and
        // without it the flag must be 1.
        if (position == 0 && PlayerBroadcastRelay.sessionFlag == (PlayerBroadcastRelay.playerTypeSwitchEnabled ? 1 : 0) + 1) {
            holder.showAd();
        } else {
            // Every other row calls hideAd, which also strips any ad views left in a recycled
            // holder.
            holder.hideAd();
        }


        if (position == 0) {
            // A View can have only one parent, so the shared header is detached from its previous
            // row before it is added to this row's headerLayout.
            ActivityHelper.removeFromParent(this.headerView);
            holder.headerLayout.addView(this.headerView);
            holder.headerLayout.setVisibility(View.VISIBLE);
        } else {
            // A recycled holder that once was row 0 may still hold the header, so it is removed
            // before the container is hidden.
            if (holder.headerLayout.getChildCount() > 0)
                holder.headerLayout.removeAllViews();
            holder.headerLayout.setVisibility(View.GONE);
        }

        // Now do our click behavior
        holder.bindPlaylist(playlist);
    }

    /**
     * Takes the first list emitted by getSongs, or an empty list if none is emitted, maps it to
     * the songs' ids in order, and subscribes on the io scheduler. Callers choose their own
     * observeOn. An empty playlist yields an empty array.
     */
    public Single<long[]> getTrackIds(Playlist playlist) {
        return playlist
                .getSongs()
                .first(Collections.emptyList())
                .map((Function<List<Song>, long[]>) songs -> Stream.of(songs)
                        .mapToLong((ToLongFunction<Song>) song -> song.songId)
                        .toArray())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows rather than throwing.
        return (this.playlists != null ? playlists.size() : 0);
    }

    /**
     * Copies into the existing list in place, so anyone holding the list from getPlaylists sees
     * the change. No notify call is made here, so the RecyclerView redraws only after the caller
     * sends one.
     */
    public void replacePlaylists(List<Playlist> newPlaylists) {
        this.playlists.clear();
        this.playlists.addAll(newPlaylists);
    }

    /**
     * Returns the adapter's own backing list, the same object replacePlaylists modifies.
     */
    public List<Playlist> getPlaylists() {
        return this.playlists;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.album_title)
        protected TextView title;
        @BindView(R.id.album_artist)
        protected TextView artist;
        @BindView(R.id.album_art)
        protected ImageView albumArt;
        @BindView(R.id.popup_menu)
        protected ImageView popupMenu;
        @BindView(R.id.ad_layout)
        protected LinearLayout adWrapper;
        @BindView(R.id.header_layout)
        protected LinearLayout headerLayout;
        @BindView(R.id.playlist_type_icon)
        protected ImageView playlistTypeIcon;

        private PopupMenu2 activePopupMenu;

        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // The popup button's tint is set once per holder from the adapter's popupMenuColor
            // with SRC_ATOP, so it survives rebinding.
            popupMenu.setColorFilter(popupMenuColor, PorterDuff.Mode.SRC_ATOP);
        }

        /**
         * Called on every bind, so the listeners are replaced each time and always capture the
         * playlist now shown in this row.
         */
        public void bindPlaylist(Playlist playlist) {
            itemView.setOnClickListener(view -> {
                // Type 0 opens the playlist detail with the cover as a shared element. Type 1
                // opens an online detail view. Clicks on rows of any other type do nothing.
                if (playlist.type == 0)
                    NavigationUtils.openPlaylistDetail(activity, playlist,
                            Pair.create(albumArt, "transition_playlist_art" + getAdapterPosition()));
                else if (playlist.type == 1) {
                    // The long playlistId is narrowed to int for YoutubePlaylist, and the current
                    // songCount is passed on as the tracker count.
                    YoutubePlaylist onPlaylist = new YoutubePlaylist((int) playlist.playlistId, playlist.playlistName);
                    onPlaylist.setTrackerCount(playlist.songCount);
                    YoutubeNavigator.showYoutubePlaylistDetails(activity, onPlaylist);
                }
            });

            bindPopupMenu(playlist);
        }

        private void bindPopupMenu(Playlist playlist) {
            popupMenu.setOnClickListener(view -> {
                AnalyticsUtils.logEvent(activity, "Playlist更多", "点击");
                // A new PopupMenu2 is built on each tap and kept in activePopupMenu until
                // onDismiss clears it.
                activePopupMenu = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);

                        // Native playlists after the first three can be deleted and renamed
                        int position = getAdapterPosition();

                        // Delete and rename become visible only for NativeList playlists at
                        // adapter position 3 or later, so the first three rows never offer them.
                        if (Playlist.PlaylistType.fromId(playlists.get(position).playlistId) == Playlist.PlaylistType.NativeList) {
                            if (position > 2) {
                                menu.findItem(R.id.popup_delete).setVisible(true);
                                menu.findItem(R.id.popup_rename).setVisible(true);
                            }
                        }

                        int playingMode = AppPreferences.getInstance(activity).getPlayerType();
                        // Play next and add to queue are hidden for every non-type-0 playlist, and
                        // for type 0 when the stored player type is not 0. They stay visible only
                        // for type 0 with player type 0.
                        if (playlist.type == 0 && playingMode != 0
                                || playlist.type != 0) {
                            menu.findItem(R.id.popup_song_play_next).setVisible(false);
                            menu.findItem(R.id.popup_song_addto_queue).setVisible(false);
                        }

                        // Add to playlist is hidden for the playlist with id -4.
                        if (playlist.playlistId == -4L) {
                            menu.findItem(R.id.popup_song_addto_playlist).setVisible(false);
                        }
                    }

                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        handleMenuAction(item);
                    }

                    @Override
                    public void onDismiss() {
                        activePopupMenu = null;
                    }
                }).setTitle(playlist.playlistName).show();
            });
        }

        private void handleMenuAction(MenuItem item) {
            // The playlist is looked up again by the current adapter position rather than taken
            // from the bind, so the action applies to whatever row the holder shows now.
            // NO_POSITION makes the whole action a no-op.
            int position = getAdapterPosition();

            if (position == RecyclerView.NO_POSITION)
                return;

            Playlist playlist = playlists.get(position);

            switch (item.getItemId()) {
                case R.id.popup_delete:
                    AnalyticsUtils.logEvent(activity, "Playlist更多", "Delete");
                    MusicUtils.confirmDeletePlaylist(activity, playlist);
                    break;
                case R.id.popup_rename:
                    AnalyticsUtils.logEvent(activity, "Playlist更多", "Rename");
                    MusicUtils.showRenamePlaylistDialog(activity, playlist);
                    break;
                case R.id.popup_song_addto_playlist:
                    AnalyticsUtils.logEvent(activity, "Playlist更多", "Add to playlist");
                    // Type 0 collects each song's path from the first getSongs emission, or an
                    // empty list, and opens the add-to-playlist dialog on the main thread. Errors
                    // are only printed.
                    if (playlist.type == 0) {
                        // Collect the song paths of a native playlist
                        playlist
                                .getSongs()
                                .first(Collections.emptyList())
                                .map((Function<List<Song>, List<String>>) songs -> {
                                    return Stream.of(songs)
                                            .map((com.annimon.stream.function.Function<Song, String>) song -> song.path)
                                            .toList();
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(paths -> {
                                    PlaylistBackup.showAddToPlaylist(activity, paths);
                                }, e -> ThrowableExtension.printStackTrace(e));
                    } else {
                        // Other types run on the io scheduler. The stored songs are read blocking
                        // from PlaylistProvider, their ids are collected, and the matching records
                        // are fetched from OnlineRepository's song DAO. Each stored song whose id
                        // matches a fetched record takes that record's artist, title and duration,
                        // while songs without a match keep their stored values. Example: stored A
                        // and B with only A fetched gives A refreshed and B unchanged.
                        Single.fromCallable(() -> {
                            List<YoutubeSong> songsFromDb = PlaylistProvider.getPlaylistSongs((int) playlist.playlistId)
                                    .blockingFirst(Collections.emptyList());
                            List<String> songIds = new ArrayList<>();

                            for (YoutubeSong song : songsFromDb)
                                songIds.add(song.getId());

                            List<YoutubeSong> songsFromTracker = OnlineRepository.getInstance()
                                    .getSongDao()
                                    .getSongsByIds(songIds);

                            return Stream.of(songsFromDb)
                                    .map((com.annimon.stream.function.Function<YoutubeSong, YoutubeSong>) song -> {
                                        // Each stored song scans the whole fetched list, so the
                                        // cost grows with the product of the two list sizes.
                                        Optional<YoutubeSong> result = Stream.of(songsFromTracker)
                                                .filter((com.annimon.stream.function.Predicate<YoutubeSong>) tracked -> tracked.getId().equals(song.getId()))
                                                .findFirst();

                                        if (result != null && result.isPresent()) {
                                            YoutubeSong s = result.get();

                                            song.setArtist(s.getArtist());
                                            song.setTitle(s.getTitle());
                                            song.setDuration(s.getDuration());
                                        }

                                        return song;
                                    })
                                    .toList();
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(songs -> {
                                    // The merged songs go to a PlaylistSheet on the main thread,
                                    // titled with the add-to-playlist string.
                                    new PlaylistSheet.Builder(activity)
                                            .setTitle(activity.getString(R.string.add_to_playlist))
                                            .setSongs(songs)
                                            .show();
                                }, e -> ThrowableExtension.printStackTrace(e));
                    }
                    break;
                case R.id.popup_song_addto_queue:
                    AnalyticsUtils.logEvent(activity, "Playlist更多", "Add to queue");
                    // The ids from getTrackIds are queued on the main thread with -1L and
                    // MediaGroup.NA. A failed load only prints the stack trace.
                    getTrackIds(playlist)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> {
                                PlaybackController.addToQueue(activity, songIds, -1L, MusicUtils.MediaGroup.NA);
                            }, e -> ThrowableExtension.printStackTrace(e));
                    break;
                case R.id.popup_song_play_next:
                    AnalyticsUtils.logEvent(activity, "Playlist更多", "PlayNext");
                    // Same flow as add to queue, but the ids are placed to play next instead of at
                    // the end.
                    getTrackIds(playlist)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> {
                                PlaybackController.enqueueNext(activity, songIds, -1L, MusicUtils.MediaGroup.NA);
                            }, e -> ThrowableExtension.printStackTrace(e));
                    break;
                case R.id.popup_song_play:
                    AnalyticsUtils.logEvent(activity, "Playlist更多", "Play");
                    if (playlist.type == 0) {
                        getTrackIds(playlist)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(songIds -> {
                                    // The ids are delivered on the main thread, but playQueue
                                    // itself is handed to BackgroundRunner, starting at index 0.
                                    BackgroundRunner.submit(() -> {
                                        PlaybackController.playQueue(activity, songIds, 0, -1L, MusicUtils.MediaGroup.NA, false);
                                    });
                                }, e -> ThrowableExtension.printStackTrace(e));
                    } else {
                        // Playing a non-type-0 playlist requires the overlay permission. Without
                        // it the permission dialog is shown and nothing is loaded or played.
                        if (!PermissionUtils.canDrawOverlays(activity)) {
                            PermissionUtils.showOverlayPermissionDialog(activity);
                            return;
                        }

                        Single
                                .fromCallable(() -> {
                                    // For id -4 the songs come straight from the history DAO with
                                    // getSongs(-1), skipping the provider read and the merge.
                                    if (playlist.playlistId == -4L) {
                                        return OnlineRepository.getInstance()
                                                .getHistoryDao()
                                                .getSongs(-1);
                                    }

                                    // The same merge as the add-to-playlist branch: stored songs
                                    // take the artist, title and duration of matching records from
                                    // the song DAO.
                                    List<YoutubeSong> songsFromDb = PlaylistProvider.getPlaylistSongs((int) playlist.playlistId)
                                            .blockingFirst(Collections.emptyList());
                                    List<String> songIds = new ArrayList<>();

                                    for (YoutubeSong song : songsFromDb)
                                        songIds.add(song.getId());

                                    List<YoutubeSong> songsFromTracker = OnlineRepository.getInstance()
                                            .getSongDao()
                                            .getSongsByIds(songIds);

                                    return Stream.of(songsFromDb)
                                            .map((com.annimon.stream.function.Function<YoutubeSong, YoutubeSong>) song -> {
                                                Optional<YoutubeSong> result = Stream.of(songsFromTracker)
                                                        .filter((com.annimon.stream.function.Predicate<YoutubeSong>) tracked -> tracked.getId().equals(song.getId()))
                                                        .findFirst();

                                                if (result != null && result.isPresent()) {
                                                    YoutubeSong s = result.get();

                                                    song.setArtist(s.getArtist());
                                                    song.setTitle(s.getTitle());
                                                    song.setDuration(s.getDuration());
                                                }

                                                return song;
                                            })
                                            .toList();
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(songs -> {
                                    // Nothing to play
                                    if (songs.size() == 0)
                                        return;

                                    // The event is logged only when there are songs to play, since
                                    // an empty result returns before this point.
                                    AnalyticsUtils.logEvent(activity, "Online歌曲播放方式", "Shuffle All");
                                    // setPlaylist is called before play, so play runs against the
                                    // list just loaded. resumeIfAllowed follows once playback has
                                    // been started.
                                    YoutubePlayerManager.getInstance().setPlaylist(songs);
                                    PlaybackManager.getInstance().play();
                                    YoutubeNavigator.resumeIfAllowed(activity);
                                }, e -> ThrowableExtension.printStackTrace(e));
                    }
                    break;
            }
        }

        public void showAd() {
            // The ad slot is shown and filled only when AdManager reports an ad ready. Otherwise
            // the slot is hidden and emptied as in hideAd.
            if (AdManager.getInstance().isAdReady()) {
                adWrapper.setVisibility(View.VISIBLE);
                AdManager.getInstance().showAd(activity, adWrapper);
            } else {
                hideAd();
            }
        }

        public void hideAd() {
            // Hiding alone would leave an old ad view inside a recycled holder, so any children
            // are also removed.
            adWrapper.setVisibility(View.GONE);

            if (adWrapper.getChildCount() > 0)
                adWrapper.removeAllViews();
        }
    }
}
