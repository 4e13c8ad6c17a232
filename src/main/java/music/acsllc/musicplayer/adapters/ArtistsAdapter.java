/*
 * Binds the artist list into rows showing name, song count and art. A banner slot shows only on
 * the artists tab and only for rows whose position is a multiple of adInterval. Tapping a row
 * opens the artist detail with a shared-element transition. The popup menu filters DataManager's
 * songs by artist on an io thread, then hands ids or paths to playback or playlist code on the
 * main thread. Binding, the section index and the click handlers all read the single artists list,
 * so the caller must notify after setArtists.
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

import com.afollestad.appthemeengine.e_2;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToLongFunction;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.IndexScrollable;
import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;

/**
 * One row per Artist with its song count and art, and the home banner every adInterval rows. The
 * same list feeds the index scroller.
 */
public class ArtistsAdapter extends SectionedAdapter<ArtistsAdapter.ArtistViewHolder> implements IndexScrollable {

    private List<Artist> artists;

    private Activity activity;

    private Drawable placeholderArt;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int accentColor;

    /**
     * Read once from AdConfig and used as the divisor in onBindViewHolder, so it must be above
     * zero. With 10, rows 0, 10, 20 qualify for the slot.
     */
    private final int adInterval;

    public ArtistsAdapter(Activity activity, List<Artist> dataset) {
        this.artists = dataset;
        this.activity = activity;

        String themeKey = ThemeUtils.getThemeKey(activity);
        placeholderArt = AppCompatResources.getDrawable(activity, ThemeHelper.getArtistIcon(activity));
        primaryTextColor = e_2.n(activity, themeKey);
        secondaryTextColor = e_2.p(activity, themeKey);
        accentColor = e_2.D(activity, themeKey);
        adInterval = AdConfig.getAdInterval(activity);
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_list, parent, false);
        return new ArtistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, int position) {
        final Artist artist = artists.get(position);

        holder.titleView.setText(artist.artistName);
        // The plural resource picks its wording from songCount, for example one form for 1 and
        // another for 12.
        holder.detailsView.setText(MusicUtils.getQuantityText(activity, R.plurals.Nsongs, artist.songCount));

        Glide.with(activity)
                .load(artist)
                .centerCrop()
                .placeholder(placeholderArt)
                .error(placeholderArt)
                .dontAnimate()
                .into(holder.artView);

        // The artists tab is page 4, or 5 with the online tab in front.
        if (position % adInterval == 0 &&
                PlayerBroadcastRelay.sessionFlag == (PlayerBroadcastRelay.playerTypeSwitchEnabled ? 5 : 4)) {
            // Row 0 always meets the modulus test. Every row that fails either test calls hideAd,
            // so a recycled holder loses a banner it showed before.
            holder.showAd();
        } else {
            holder.hideAd();
        }

        if (MusicUtils.isAtLeastLollipop()) {
            // The name carries the position and must equal the string built in onClick for the
            // same row, or the shared-element transition finds no match.
            holder.artView.setTransitionName("transition_artist_art" + position);
        }
    }

    @Override
    public int getItemCount() {
        return artists != null ? artists.size() : 0;
    }

    /**
     * This does not notify observers; the caller dispatches the diff.
     */
    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    @Override
    public String getSectionName(int position) {
        // An empty list or an empty name gives an empty section. Otherwise the section is the
        // name's first character, so "Zed" gives "Z".
        if (artists == null || artists.size() == 0 || artists.get(position).artistName.isEmpty()) {
            return "";
        }
        return Character.toString(artists.get(position).artistName.charAt(0));
    }

    @Override
    protected List<? extends IndexItem> getItems() {
        // The index scroller gets this same list object, so it follows setArtists without a copy.
        return artists;
    }

    /**
     * Filters DataManager's songs by artistId. first takes the first list emitted, or an empty
     * list if the source completes without one. subscribeOn runs this work on the io scheduler.
     */
    private Single<List<Song>> loadSongs(long artistId) {
        return DataManager.getInstance().filterSongs(song -> song.artistId == artistId)
                .first(Collections.emptyList())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Maps each song to its id in list order. An artist with no songs yields an empty array rather
     * than an error.
     */
    private Single<long[]> loadSongIds(long artistId) {
        return loadSongs(artistId)
                .map(songs -> Stream.of(songs).mapToLong((ToLongFunction<Song>) song -> song.songId).toArray());
    }

    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView titleView;
        protected TextView detailsView;
        protected ImageView artView;
        private final ImageView menuButton;
        private final LinearLayout adLayout;

        private PopupMenu2 popupMenu;

        public ArtistViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.album_title);
            detailsView = itemView.findViewById(R.id.album_artist);
            artView = itemView.findViewById(R.id.album_art);
            menuButton = itemView.findViewById(R.id.popup_menu);
            adLayout = itemView.findViewById(R.id.ad_layout);

            titleView.setTextColor(primaryTextColor);
            detailsView.setTextColor(secondaryTextColor);
            menuButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

            itemView.setOnClickListener(this);
            setupPopupMenu();
        }

        @Override
        public void onClick(View view) {
            final int pos = getAdapterPosition();
            // A negative position is NO_POSITION, so there is no row to open.
            if (pos < 0) return;

            // The art view and its per-position name form the shared element for the detail
            // screen's transition.
            NavigationUtils.openArtistDetail(activity, artists.get(pos),
                    new Pair<View, String>(artView, "transition_artist_art" + pos));
        }

        private void setupPopupMenu() {
            menuButton.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                // One menu per row at a time; onDismiss clears it.
                if (pos == -1 || popupMenu != null) return;

                Artist artist = artists.get(pos);
                popupMenu = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        // The full song menu is inflated, but only the four items handled in
                        // handleMenuItem do anything; any other item falls through the switch.
                        inflater.inflate(R.menu.popup_song, menu);
                    }

                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        handleMenuItem(item);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                }).setTitle(artist.artistName).show();
            });
        }

        private void handleMenuItem(MenuItem item) {
            // Read again, as the list may have changed while the menu was open.
            int pos = getAdapterPosition();
            if (pos == -1) {
                return;
            }
            Artist artist = artists.get(pos);

            switch (item.getItemId()) {
                case R.id.popup_song_play:
                    AnalyticsUtils.logEvent(activity, "Artist更多", "Play");
                    // Ids load on io and arrive on the main thread, then playQueue runs on
                    // BackgroundRunner from index 0 with the artist group. A load error is only
                    // printed.
                    loadSongIds(artist.artistId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> BackgroundRunner.submit(() ->
                                            PlaybackController.playQueue(activity, songIds, 0, artist.artistId,
                                                    MusicUtils.MediaGroup.Artist, false)),
                                    ThrowableExtension::printStackTrace);
                    break;
                case R.id.popup_song_play_next:
                    AnalyticsUtils.logEvent(activity, "Artist更多", "PlayNext");
                    // The artist's ids are enqueued with -1L and MediaGroup.NA, like a single
                    // song's play-next.
                    loadSongIds(artist.artistId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> PlaybackController.enqueueNext(activity, songIds, -1L, MusicUtils.MediaGroup.NA),
                                    ThrowableExtension::printStackTrace);
                    break;
                case R.id.popup_song_addto_queue:
                    AnalyticsUtils.logEvent(activity, "Artist更多", "Add to queue");
                    loadSongIds(artist.artistId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(songIds -> PlaybackController.addToQueue(activity, songIds, -1L, MusicUtils.MediaGroup.NA),
                                    ThrowableExtension::printStackTrace);
                    break;
                case R.id.popup_song_addto_playlist:
                    AnalyticsUtils.logEvent(activity, "Artist更多", "Add to playlist");
                    // The path mapping sits before observeOn, so it runs on the io thread. Only
                    // the playlist dialog runs on the main thread.
                    loadSongs(artist.artistId)
                            .map(songs -> Stream.of(songs).map(song -> song.path).toList())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(paths -> PlaylistBackup.showAddToPlaylist((FragmentActivity) activity, paths),
                                    ThrowableExtension::printStackTrace);
                    break;
            }
        }

        /**
         * The slot is shown only while AdManager holds a banner; otherwise it is hidden and
         * emptied so a recycled row keeps no earlier ad.
         */
        public void showAd() {
            if (AdManager.getInstance().isAdReady()) {
                if (!adLayout.isShown()) {
                    adLayout.setVisibility(View.VISIBLE);
                }
                // This is called again on each bind of a qualifying row, so AdManager receives the
                // same slot every time the row is shown.
                AdManager.getInstance().showAd(activity, adLayout);
            } else {
                hideAd();
            }
        }

        public void hideAd() {
            if (adLayout.getVisibility() != View.GONE) {
                adLayout.setVisibility(View.GONE);
            }
            // Emptying the slot keeps a banner from an earlier row out of a holder that now shows
            // a row without one.
            if (adLayout.getChildCount() > 0) {
                adLayout.removeAllViews();
            }
        }
    }
}
