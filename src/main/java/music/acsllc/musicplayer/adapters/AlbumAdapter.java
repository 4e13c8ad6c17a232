/*
 * Backs a grid of album cards. Each card shows the album name, the artist and album art loaded
 * through Glide with a themed placeholder, and the card at position 2 also carries an ad layout.
 * The theme key, colors, placeholder and card width are worked out once in the constructor and
 * applied to every view holder when it is created. Tapping a card opens the album detail with a
 * shared-element transition name built from the position, matching the name set during binding.
 * The overflow button opens a popup menu whose actions query DataManager for the album's songs on
 * the io scheduler, then switch to the main thread and pass song ids or paths on to playback or
 * playlist code.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.annimon.stream.function.ToLongFunction;
import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AlbumCardAd;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.IndexScrollable;
import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;

/**
 * SectionedAdapter's section names and index items are answered from the same albums list that is
 * bound, so both stay in step with what is shown.
 */
public class AlbumAdapter extends SectionedAdapter implements IndexScrollable {

    /**
     * Set once in the constructor and written into the art container of every holder, so changing
     * it later has no effect on existing holders.
     */
    private int itemWidth;
    private final int columnCount;
    private Activity activity;
    private List<AlbumArt> albums;
    private int titleColor, subtitleColor, accentColor;
    private String themeName;
    private Drawable placeholderArt;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only ever builds AlbumViewHolder; the view
        // type argument is not used.
        bindAlbumViewHolder((AlbumViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createAlbumViewHolder(viewGroup, i);
    }

    public AlbumAdapter(Activity activity, List<AlbumArt> list) {
        this.albums = list;
        this.activity = activity;
        themeName = ThemeUtils.getThemeKey(activity);
        // One drawable serves as both placeholder and error image for every Glide load in this
        // adapter.
        placeholderArt = AppCompatResources.getDrawable(this.activity, ThemeHelper.getAlbumIcon(this.activity));
        // These colors are derived from themeName, so they must come after it is set; each
        // AlbumViewHolder constructor applies them.
        titleColor = e_2.n(this.activity, themeName);
        subtitleColor = e_2.p(this.activity, themeName);
        accentColor = e_2.D(this.activity, themeName);
        columnCount = AdConfig.getColumnCount(activity);
        // Width of one of the two grid columns
        itemWidth = (com.obrobex.funnyad.effects.b_2.a(activity)
                - com.obrobex.funnyad.effects.b_2.a(activity, 15.0F)) / 2;
    }


    /**
     * Returns the field itself, not a copy, so changes to the returned list change what the
     * adapter binds.
     */
    public List<AlbumArt> getAlbums() {
        return albums;
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_album_grid, viewGroup, false);

        return new AlbumViewHolder(view);
    }

    /**
     * Holders are recycled, so both ad branches reset the ad layout: at position 2 it is hidden
     * when no ad is available, and at any other position views left over from an earlier ad
     * binding are removed.
     */
    public void bindAlbumViewHolder(AlbumViewHolder viewHolder, int position) {
        AlbumArt AlbumArt = albums.get(position);
        viewHolder.titleView.setText(AlbumArt.albumName);
        viewHolder.artistView.setText(AlbumArt.artistName);
        Glide.with(activity.getApplicationContext())
                .load(AlbumArt)
                .placeholder(placeholderArt)
                .error(placeholderArt)
                .centerCrop()
                .dontAnimate()
                .into(viewHolder.artView);

        // The third item hosts the ad slot
        if (position == 2) {
            // The AlbumCardAd singleton decides whether an ad is ready and fills this holder's ad
            // layout.
            if (AlbumCardAd.getInstance().hasAd()) {
                AlbumCardAd.getInstance().showAd(activity, viewHolder.adLayout);
            } else {
                if (viewHolder.adLayout.getVisibility() != View.GONE) {
                    viewHolder.adLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // Without this, a recycled holder that once showed the ad at position 2 would keep
            // showing it on another album's card.
            if (viewHolder.adLayout.getChildCount() > 0) {
                viewHolder.adLayout.removeAllViews();
            }
        }

        if (MusicUtils.isAtLeastLollipop()) {
            // Position 5 gives "transition_album_art5"; onClick builds the same string, so the
            // detail screen can match the shared image.
            viewHolder.artView.setTransitionName("transition_album_art" + position);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the adapter can be created before data arrives.
        return albums != null ? albums.size() : 0;
    }

    /**
     * Only the reference is swapped and no notify method is called, so the caller has to notify
     * the adapter for the grid to redraw.
     */
    public void setAlbums(List<AlbumArt> dataset) {
        albums = dataset;
    }

    @Override
    public String getSectionName(int position) {
        // For a null or empty list the section name is ""; otherwise it is the album name's first
        // character, so "Abbey Road" gives "A".
        if (albums != null && albums.size() != 0) {
            return Character.toString(albums.get(position).albumName.charAt(0));
        }
        return "";
    }

    @Override
    protected List<? extends IndexItem> getItems() {
        return albums;
    }

    /**
     * Holds one album card and handles both the card tap and the overflow popup for it.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        protected TextView titleView;
        protected TextView artistView;
        protected ImageView artView;
        protected View footerView;
        private LinearLayout adLayout;

        private final ImageView popupButton;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.album_title);
            artistView = itemView.findViewById(R.id.album_artist);
            artView = itemView.findViewById(R.id.album_art);
            // The art's parent container gets the computed column width, so the card's size comes
            // from itemWidth rather than from the layout file.
            ViewGroup container = (ViewGroup) artView.getParent();
            ViewGroup.LayoutParams containerParams = container.getLayoutParams();
            containerParams.width = itemWidth;
            container.setLayoutParams(containerParams);
            adLayout = itemView.findViewById(R.id.ad_layout);
            footerView = itemView.findViewById(R.id.footer);
            itemView.setOnClickListener(this);

            // Colors are set once when the holder is created, not on each bind, because they do
            // not depend on the album.
            titleView.setTextColor(titleColor);
            artistView.setTextColor(subtitleColor);

            popupButton = itemView.findViewById(R.id.popup_menu);
            // SRC_ATOP tints only the icon's visible pixels with the accent color.
            popupButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

            setupPopupButton();
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 (NO_POSITION) while the holder is being removed or before a
            // data change is laid out; the check skips navigation then.
            final int itemPosition = getAdapterPosition();
            if (itemPosition < 0) return;
            NavigationUtils.openAlbumDetail(activity, albums.get(itemPosition),
                    new Pair<View, String>(artView, "transition_album_art" + itemPosition));
        }

        private void setupPopupButton() {
            popupButton.setOnClickListener((p) -> {
                // A non-null popupMenuHelper means a menu from this holder is already open, so a
                // second tap is ignored until onDismiss clears it.
                if (getAdapterPosition() == RecyclerView.NO_POSITION || popupMenuHelper != null) return;
                final int itemPosition = getAdapterPosition();
                final AlbumArt album = albums.get(itemPosition);
                AnalyticsUtils.logEvent(activity, "Album更多", "点击");

                popupMenuHelper = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);
                        // The edit-tags entry is made visible for albums; choosing it opens the
                        // album editor.
                        menu.findItem(R.id.edit_tags).setVisible(true);
                    }

                    @Override
                    public void onMenuItemClick(MenuItem menuItem) {
                        AlbumViewHolder.this.onPopupItemSelected(menuItem);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenuHelper = null;
                    }
                })
                        .setTitle(album.albumName)
                        .show();
            });
        }

        /**
         * Kept per holder, so each card tracks only its own open menu.
         */
        private PopupMenu2 popupMenuHelper;

        private void onPopupItemSelected(MenuItem item) {
            // The position is read again because the list may have changed while the menu was
            // open.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            final int itemPosition = getAdapterPosition();
            final AlbumArt album = albums.get(itemPosition);

            switch (item.getItemId()) {
                case R.id.popup_song_play:
                    AnalyticsUtils.logEvent(activity, "Album更多", "Play");

                    // The album's song ids are loaded on the io scheduler, then playQueue runs
                    // through BackgroundRunner starting at index 0; a failed query is only printed
                    // as a stack trace.
                    loadAlbumSongIds(album.albumId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(p -> BackgroundRunner.submit(() ->
                                    PlaybackController.playQueue(activity, p, 0, -1L,
                                            MusicUtils.MediaGroup.NA, false)), e -> ThrowableExtension.printStackTrace(e));
                    break;
                case R.id.popup_song_play_next:
                    AnalyticsUtils.logEvent(activity, "Album更多", "PlayNext");

                    loadAlbumSongIds(album.albumId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(p -> {
                                Log.e("AlbumAdapter", "Play next");
                                // Unlike the play action, enqueueNext is called directly on the
                                // main thread.
                                PlaybackController.enqueueNext(activity, p, -1L,
                                        MusicUtils.MediaGroup.NA);
                            }, e -> ThrowableExtension.printStackTrace(e));
                    break;
                case R.id.popup_song_addto_queue:
                    AnalyticsUtils.logEvent(activity, "Album更多", "Add to queue");

                    // This item adds the album to the end of the queue, in list order.
                    loadAlbumSongIds(album.albumId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(p -> PlaybackController.addToQueue(
                                    activity, p, -1L, MusicUtils.MediaGroup.NA), e -> ThrowableExtension.printStackTrace(e));
                    break;
                case R.id.edit_tags:
                    AnalyticsUtils.logEvent(activity, "Album更多", "Rename");
                    // No songs are loaded here; the editor gets the AlbumArt itself.
                    NavigationUtils.openAlbumEditor(activity, album);
                    break;
                case R.id.popup_song_addto_playlist:
                    AnalyticsUtils.logEvent(activity, "Album更多", "Add to playlist");

                    // The list emitted here holds song paths, and the cast requires the hosting
                    // activity to be a FragmentActivity.
                    loadAlbumSongTitles(album.albumId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(p -> PlaylistBackup.showAddToPlaylist((FragmentActivity) activity, p),
                                    e -> ThrowableExtension.printStackTrace(e));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Filters DataManager's songs by album and maps the first emission to an array of song ids, so
     * songs 11 and 12 give [11, 12]; first falls back to an empty array if nothing is emitted.
     */
    private Single<long[]> loadAlbumSongIds(long albumId) {
        return DataManager.getInstance().filterSongs((s -> s.albumId == albumId))
                .map(p -> Stream.of(p).mapToLong((ToLongFunction<Song>) s -> s.songId).toArray())
                .first(new long[0])
                .subscribeOn(Schedulers.io());
    }

    /**
     * Uses the same album filter but collects each song's path, falling back to an empty list when
     * nothing is emitted; the query runs on the io scheduler.
     */
    private Single<List<String>> loadAlbumSongTitles(long albumId) {
        return DataManager.getInstance().filterSongs((s) -> s.albumId == albumId)
                .map(p -> Stream.of(p).map((com.annimon.stream.function.Function<Song, String>) s -> s.path).toList())
                .first(Collections.emptyList())
                .subscribeOn(Schedulers.io());
    }

}
