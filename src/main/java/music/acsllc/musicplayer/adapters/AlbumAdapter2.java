/*
 * Shows a list of Genre objects as rows with the genre name, its song count and art from its first
 * song, plus an ad area in some rows and a popup menu on each row. The constructor resolves the
 * theme key, placeholder, colors and ad interval once, and every view holder reuses them. Rows,
 * clicks and menu actions all read the shared albums list by the holder's current adapter
 * position. Menu actions load the genre's tracks on the io scheduler, drop the files DataManager
 * excludes, and pass the ids or paths on the main thread to playback or playlist code. Fast-scroll
 * section letters come from getSectionName and getItems.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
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

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.tagger.TaggerDialog;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.IndexScrollable;
import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;

public class AlbumAdapter2 extends SectionedAdapter<AlbumAdapter2.AlbumViewHolder> implements IndexScrollable {

    /**
     * Shared by binding, row clicks, menu actions and the section index; it may be null, and
     * getItemCount then reports 0.
     */
    private List<Genre> albums;

    private Activity activity;
    private String themeKey;

    /**
     * Resolved once in the constructor and applied to every holder, so a theme change only shows
     * up when a new adapter is built.
     */
    private Drawable placeholderArt;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int accentColor;

    /**
     * Spacing between ad-eligible rows used in onBindViewHolder; it is read once, when the adapter
     * is constructed.
     */
    private final int adInterval;

    public AlbumAdapter2(final Activity activity, List<Genre> dataset) {
        this.albums = dataset;
        this.activity = activity;

        themeKey = ThemeUtils.getThemeKey(activity);

        // The same drawable serves as both the loading placeholder and the error image for the
        // art.
        placeholderArt = AppCompatResources.getDrawable(this.activity, ThemeHelper.getDefaultSongIconForTheme(this.activity, themeKey, false));

        primaryTextColor = e_2.n(this.activity, themeKey);
        secondaryTextColor = e_2.p(this.activity, themeKey);

        accentColor = e_2.D(this.activity, themeKey);
        adInterval = AdConfig.getAdInterval(activity);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_list, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        final Genre album = albums.get(position);

        holder.titleView.setText(album.genreName);
        // The second line shows the genre's song count, formatted with the Nsongs plural resource,
        // not an artist name.
        holder.artistView.setText(MusicUtils.getQuantityText(activity, R.plurals.Nsongs, album.genreSongCount));

        // Art comes from the genre's first song. dontAnimate turns off Glide's cross-fade, so a
        // recycled row swaps images without a transition.
        Glide.with(activity)
                .load(album.firstSong)
                .centerCrop()
                .placeholder(placeholderArt)
                .error(placeholderArt)
                .dontAnimate()
                .into(holder.albumArtView);

        // Rows at position 0 and every adInterval-th position after it are candidates, e.g. 0, 4,
        // 8 when adInterval is 4. They must also have sessionFlag equal to the value chosen by
        // playerTypeSwitchEnabled. Every other bind hides the ad, which clears any ad view a
        // recycled holder still carries.
        if (position % adInterval == 0 &&
                PlayerBroadcastRelay.sessionFlag == (PlayerBroadcastRelay.playerTypeSwitchEnabled ? 6 : 5)) {
            holder.showAd();
        } else {
            holder.hideAd();
        }

        if (MusicUtils.isAtLeastLollipop()) {
            // setTransitionName needs API 21. The name ends with the position so it matches the
            // Pair built in onClick for the shared-element transition.
            holder.albumArtView.setTransitionName("transition_genre_art" + position);
        }
    }

    @Override
    public int getItemCount() {
        return albums != null ? albums.size() : 0;
    }

    /**
     * Only swaps the reference and does not notify, so the caller has to refresh the RecyclerView
     * itself.
     */
    public void setAlbums(List<Genre> dataSet) {
        this.albums = dataSet;
    }

    @Override
    public String getSectionName(int position) {
        // A null or empty list gives an empty section name. Otherwise the section is the first
        // character of the genre name, e.g. "R" for "Rock".
        if (albums == null || albums.size() == 0) {
            return "";
        }
        return Character.toString(albums.get(position).genreName.charAt(0));
    }

    @Override
    protected List<? extends IndexItem> getItems() {
        // Hands SectionedAdapter.getSections the same list the rows are bound from.
        return albums;
    }

    public List<Genre> getAlbums() {
        return albums;
    }

    /**
     * Holds one row's views and wires the row click and the menu button. Theme colors are applied
     * once here, not on each bind.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView titleView;
        protected TextView artistView;
        protected ImageView albumArtView;
        protected View footerView;

        private final ImageView menuButton;
        private PopupMenu2 popupMenu;

        private LinearLayout adLayout;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.album_title);
            artistView = itemView.findViewById(R.id.album_artist);

            albumArtView = itemView.findViewById(R.id.album_art);

            footerView = itemView.findViewById(R.id.footer);

            adLayout = itemView.findViewById(R.id.ad_layout);

            itemView.setOnClickListener(this);

            menuButton = itemView.findViewById(R.id.popup_menu);
            menuButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

            titleView.setTextColor(primaryTextColor);
            artistView.setTextColor(secondaryTextColor);

            setupPopupMenu();
        }

        @Override
        public void onClick(View view) {
            final int pos = getAdapterPosition();
            // A negative position means the holder has no current adapter position, e.g. while it
            // is being removed, so the click is dropped.
            if (pos < 0) return;

            NavigationUtils.openGenreDetail(activity, albums.get(pos),
                    new Pair<View, String>(albumArtView, "transition_genre_art" + getAdapterPosition()));
        }

        private void setupPopupMenu() {
            menuButton.setOnClickListener(v -> {
                AnalyticsUtils.logEvent(activity, "Geners更多", "点击");
                int pos = getAdapterPosition();

                if (pos == -1) return;
                // A non-null popupMenu means this holder's menu is already open. onDismiss sets it
                // back to null, so taps while the menu is open are ignored.
                if (popupMenu != null) return;

                Genre genre = albums.get(pos);
                popupMenu = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);

                        // The song popup menu is reused for genres, and its edit-tag item is
                        // switched on so it opens the tagger for the whole genre.
                        menu.findItem(R.id.popup_edit_tag).setVisible(true);
                    }

                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        handleMenuItem(item);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                }).setTitle(genre.genreName).show();
            });
        }

        /**
         * 当Genre更多菜单弹出项目被点击时的处理
         *
         * @param item 所点击的 Item
         */
        private void handleMenuItem(MenuItem item) {
            // The position is read again when the menu item is clicked, so the action applies to
            // the genre in this row at that moment. It is dropped if the row is gone.
            int pos = getAdapterPosition();
            if (pos == -1) {
                return;
            }
            Genre genre = albums.get(pos);

            switch (item.getItemId()) {
                case R.id.popup_song_play_next:
                    AnalyticsUtils.logEvent(activity, "Geners更多", "PlayNext");
                    // Ids load off the main thread. On failure the stack trace is only printed, so
                    // nothing is enqueued.
                    loadSongIds(genre.genreId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> PlaybackController.enqueueNext(activity, songIds, -1L, MusicUtils.MediaGroup.NA),
                                    em -> em.printStackTrace());
                    break;
                case R.id.popup_song_play:
                    AnalyticsUtils.logEvent(activity, "Geners更多", "Play");
                    // The ids are delivered on the main thread, and playQueue is then submitted to
                    // BackgroundRunner, starting the queue at index 0.
                    loadSongIds(genre.genreId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> BackgroundRunner.submit(() ->
                                            PlaybackController.playQueue(activity, songIds, 0,
                                                    -1L, MusicUtils.MediaGroup.NA, false)),
                                    em -> em.printStackTrace());
                    break;
                case R.id.popup_song_addto_queue:
                    AnalyticsUtils.logEvent(activity, "Geners更多", "Add to queue");
                    // Calls addToQueue, not enqueueNext, so this option differs from
                    // play-next only in that call.
                    loadSongIds(genre.genreId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds ->
                                            PlaybackController.addToQueue(activity, songIds, -1L, MusicUtils.MediaGroup.NA),
                                    em -> em.printStackTrace());
                    break;
                case R.id.popup_song_addto_playlist:
                    AnalyticsUtils.logEvent(activity, "Geners更多", "Add to playlist");
                    // The add-to-playlist dialog takes paths, not ids. The cast requires the
                    // activity to be a FragmentActivity.
                    loadSongPaths(genre.genreId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(paths -> PlaylistBackup.showAddToPlaylist((FragmentActivity) activity, paths),
                                    em -> em.printStackTrace());
                    break;
                case R.id.popup_edit_tag:
                    AnalyticsUtils.logEvent(activity, "Geners更多", "Rename");
                    // The tagger dialog is given the Genre itself and is shown through the
                    // activity's support fragment manager.
                    TaggerDialog.newInstance(genre)
                            .showDialog(((FragmentActivity) activity).getSupportFragmentManager());
                    break;
            }
        }

        /**
         * load song ids of a genre
         *
         * @param genreId id of genre
         * @return observable of song ids
         */
        private Single<long[]> loadSongIds(final int genreId) {
            return Single.fromCallable(() -> {
                List<Song> songs = MusicLibraryStore.getInstance().getTracksByGenre(activity, genreId);
                songs = DataManager.getInstance().excludeFiles(activity, songs);
                long[] ids = new long[songs.size()];
                for (int i = 0; i < songs.size(); i++) {
                    ids[i] = songs.get(i).songId;
                }
                return ids;
            }).subscribeOn(Schedulers.io());
        }

        /**
         * load the paths of songs in a genre
         *
         * @param id id of the genre
         * @return observable of list of paths
         */
        private Single<List<String>> loadSongPaths(final int id) {
            // Loads tracks the same way as loadSongIds, but maps each remaining song to its path
            // and keeps the order.
            return Single.fromCallable(() -> {
                List<Song> songs = MusicLibraryStore.getInstance().getTracksByGenre(activity, id);
                return Stream.of(DataManager.getInstance().excludeFiles(activity, songs))
                        .map(song -> song.path)
                        .toList();
            }).subscribeOn(Schedulers.io());
        }

        /**
         * The layout is shown only when AdManager reports an ad ready; otherwise it falls back to
         * hideAd, so the row never shows an empty ad area.
         */
        public void showAd() {
            if (AdManager.getInstance().isAdReady()) {
                if (!adLayout.isShown()) {
                    adLayout.setVisibility(View.VISIBLE);
                }
                AdManager.getInstance().showAd(activity, adLayout);
            } else {
                hideAd();
            }
        }

        /**
         * Both hides the layout and removes its children, so a recycled holder does not keep a
         * previous ad view.
         */
        public void hideAd() {
            if (adLayout.getVisibility() != View.GONE) {
                adLayout.setVisibility(View.GONE);
            }
            if (adLayout.getChildCount() > 0) {
                adLayout.removeAllViews();
            }
        }
    }
}
