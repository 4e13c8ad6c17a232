/*
 * Shows a list of songs in a RecyclerView: album art, a highlight for the playing song, an
 * overflow menu of song actions, optional ad slots and an optional header view that is moved into
 * the first row. The adapter keeps songs together with a parallel songIds array, and each method
 * here that replaces or edits the list rebuilds it. Row taps pass that array and the tapped
 * position to PlaybackController.playQueue. SongItemHolder binds one row and handles its taps and
 * menu, while PlaylistHeaderHolder wires up the header's count, title and buttons. Theme colours
 * and the placeholder drawable are read once in the constructor and are not refreshed by any
 * method here.
 */
package music.acsllc.musicplayer.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.SetNewPlaylistActivity;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.delete.DeleteResult;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.sheet.PlaylistSheet;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.IndexScrollable;
import music.acsllc.musicplayer.widgets.MusicVisualizer;
import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;

public class SongsListAdapter extends SectionedAdapter implements IndexScrollable {

    /**
     * Holds the same songs as the songs list, index for index, and is what playback receives.
     * setSongs, insertSong, removeSong and onSectionsUpdated rebuild it so it stays aligned with
     * the list.
     */
    public long[] songIds;
    private List<Song> songs;
    private FragmentActivity activity;
    private Playlist playlist;
    private View header;
    private PlaylistHeaderHolder headerHolder;
    private boolean trackEvents;
    private boolean isPlaylistMode;
    private boolean canRemove;
    private String themeKey;
    private Drawable placeholderArt;
    private int titleColor;
    private int accentColor;
    private int artistColor;
    private int tintColor;
    /**
     * Rows whose position is a multiple of this value get an ad slot; it is read once from
     * AdConfig.
     */
    private final int adInterval;

    private PopupMenu popupMenu = null;
    private int highlightPosition = -1;

    /**
     * Passes false as the last flag, so canRemove is false: rows never offer remove-from-playlist,
     * and the header never shows the add-songs button.
     */
    public SongsListAdapter(final FragmentActivity activity, final List<Song> songs, final View header, final boolean isPlaylistMode, boolean t) {
        this(activity,songs,header,isPlaylistMode, t, false);
    }

    public SongsListAdapter(final FragmentActivity activity, final List<Song> songs, final View header, final boolean isPlaylistMode, boolean t, boolean pe) {
        this.songs = songs;
        this.header = header;
        this.activity = activity;
        this.isPlaylistMode = isPlaylistMode;
        // songIds is built straight after songs is assigned because buildSongIds reads it. A null
        // songs list throws here.
        this.songIds = buildSongIds();
        this.themeKey = ThemeUtils.getThemeKey(activity);
        this.canRemove = pe;
        // The same drawable serves as both the placeholder and the error image in bindSong.
        this.placeholderArt = AppCompatResources.getDrawable(this.activity,  ThemeHelper.getDefaultSongIconForTheme(this.activity,themeKey, false));
        this.titleColor = e_2.n(this.activity,this.themeKey);
        this.accentColor = ThemeHelper.getControlColor(this.activity);
        this.artistColor = e_2.p(this.activity,this.themeKey);
        this.tintColor = e_2.D(this.activity,this.themeKey);
        this.adInterval = AdConfig.getAdInterval(activity);
        // Runs last because PlaylistHeaderHolder reads titleColor, artistColor, tintColor,
        // isPlaylistMode and canRemove, which must already be set.
        createHeader();
    }

    /**
     * The remove-from-playlist menu action and the header's add-songs button both read playlist,
     * so set it before either can be tapped.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    private void createHeader() {
        if (header == null) {
            return;
        }
        headerHolder = new PlaylistHeaderHolder(header);
    }

    /**
     * Call this after the list size changes so the header count matches getItemCount. It does
     * nothing when no header view was given.
     */
    public void refreshHeader() {
        if (headerHolder != null) {
            headerHolder.updateCount();
        }
    }

    public List<Song> getSongs() {
        return songs;
    }

    public void setTrackEvents(boolean trackEvents) {
        this.trackEvents = trackEvents;
    }

    public SongItemHolder createItemHolder(ViewGroup parent, int viewType) {
        final int resId = isPlaylistMode ? R.layout.item_song_playlist : R.layout.item_song;
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new SongItemHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    /**
     * Binds a row in three steps: song data, ad slot, then header placement. The header is a
     * single view, so it is attached only to the row at position 0; a recycled row bound at any
     * other position drops any header it still holds.
     */
    public void bindItemHolder(SongItemHolder holder, int position) {
        holder.bindSong(songs.get(position));

        if (holder.adWrapper != null) {
            // An ad slot is shown every adInterval rows
            if (position % adInterval == 0 && PlayerBroadcastRelay.sessionFlag == (PlayerBroadcastRelay.playerTypeSwitchEnabled ? 1 : 0)) {
                holder.showAd();
            } else {
                holder.hideAd();
            }
        }

        if (position == 0 && header != null) {
            // A view can have only one parent, and addView throws if the header is still attached
            // elsewhere, so it is detached from its previous row first.
            final ViewGroup parent = (ViewGroup) header.getParent();
            if (parent != null) {
                parent.removeView(header);
            }
            holder.headerLayout.addView(header);
        } else if (holder.headerLayout.getChildCount() > 0) {
            holder.headerLayout.removeAllViews();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder( (SongItemHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    /**
     * Copies each song's songId in list order; an empty list gives an empty array.
     */
    public long[] buildSongIds() {
        final long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).songId;
        }
        return ids;
    }

    /**
     * Returns the first character of the title, with all digits grouped under "#". For example, "7
     * Rings" gives "#" and "Hello" gives "H"; an empty or null list gives "".
     */
    @Override
    public String getSectionName(int position) {
        if (songs != null && songs.size() != 0) {
            final Character c = songs.get(position).title.charAt(0);
            if (Character.isDigit(c)) {
                return "#";
            } else {
                return Character.toString(c);
            }
        } else {
            return "";
        }
    }

    /**
     * Rebuilds songIds, but does not itself notify the RecyclerView of the change.
     */
    public void setSongs(List<Song> songs) {
        this.songs = songs;
        this.songIds = buildSongIds();
    }

    @Override
    protected List<? extends IndexItem> getItems() {
        return songs;
    }

    @Override
    protected void onSectionsUpdated() {
        // Rebuilds songIds when the base class reports updated sections, so the array stays
        // aligned with songs.
        songIds = buildSongIds();
    }

    public Song getSong(int position) {
        return songs.get(position);
    }

    /**
     * Changes the list that was passed in, which must therefore be mutable, and rebuilds songIds.
     * No change notification is sent.
     */
    public void insertSong(int position, Song song) {
        songs.add(position, song);
        songIds = buildSongIds();
    }

    public void removeSong(int position) {
        songs.remove(position);
        songIds = buildSongIds();
    }

    public void dismissPopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Holds and binds one song row. Tapping the row plays the list from that song, and the
     * overflow icon opens the song action menu.
     */
    public class SongItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.albumArt)
        protected ImageView albumArt;
        @BindView(R.id.song_title)
        protected TextView title;
        @BindView(R.id.song_artist)
        protected TextView artist;
        @BindView(R.id.popup_menu)
        protected ImageView popupMenu;
        @BindView(R.id.iv_bitrate)
        protected ImageView bitRate;
        @BindView(R.id.visualizer)
        protected MusicVisualizer visualizer;
        @BindView(R.id.ad_layout)
        protected LinearLayout adWrapper;
        @BindView(R.id.header_layout)
        protected LinearLayout headerLayout;
        @BindView(R.id.reorder)
        protected ImageView reorder;

        private PopupMenu2 songPopup;

        /**
         * Artist colour and icon tint do not depend on the song, so they are set once per holder;
         * the title colour does depend on it, so bindSong sets that. In playlist mode with removal
         * disabled, the reorder handle is replaced by the layout's blank view.
         */
        public SongItemHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            artist.setTextColor(artistColor);

            popupMenu.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            if (isPlaylistMode && reorder != null) {
                reorder.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                if (!canRemove) {
                    reorder.setVisibility(View.GONE);
                    view.findViewById(R.id.blank).setVisibility(View.VISIBLE);
                }

            }
            setupPopup(popupMenu);
            view.setOnClickListener(this);
        }

        public void bindSong(Song song) {

            title.setText(song.title);
            artist.setText(song.artistName);

            // Load the album cover async and set it
            Glide.with(activity.getApplicationContext()).load(song)
                    .placeholder(placeholderArt)
                    .error(placeholderArt)
                    .centerCrop().dontAnimate()
                    .into(albumArt);

            // Every branch sets both the title colour and the visualizer's visibility. Holders are
            // recycled, so a leftover highlight from another song is always overwritten. The
            // visualizer appears only when this song matches sessionId and playback is running.
            if (PlayerBroadcastRelay.sessionId == song.songId) {
                title.setTextColor(accentColor);
                if (PlayerBroadcastRelay.playing) {
                    visualizer.setColor(accentColor);
                    visualizer.setVisibility(View.VISIBLE);
                } else {
                    visualizer.setVisibility(View.GONE);
                }
            } else {
                title.setTextColor(titleColor);
                visualizer.setVisibility(View.GONE);
            }
            song.showQualityBadge(bitRate);
        }

        @Override
        public void onClick(View v) {
            // -1 is RecyclerView.NO_POSITION, which a holder reports while its row is being
            // removed or has not been laid out.
            if (getAdapterPosition() == -1) {
                return;
            }

            final int position = getAdapterPosition();
            // Ignores the tap if the position is past the end of songIds.
            if (position >= songIds.length) {
                return;
            }

            // Tapping the song that is already playing opens the now-playing screen. Any other tap
            // queues the whole list from the tapped position, on a background task.
            if (PlayerBroadcastRelay.sessionId == songIds[position] && PlayerBroadcastRelay.playing) {
                NavigationUtils.startNowPlaying(activity, false);
            } else {
                BackgroundRunner.submit(() -> PlaybackController.playQueue(activity, songIds, position, -1L, MusicUtils.MediaGroup.NA, false));
            }
        }

        /**
         * songPopup stays non-null while a menu is open, so repeated taps do not stack menus;
         * onDismiss clears it so the next tap can open a new one.
         */
        private void setupPopup(View view) {
            view.setOnClickListener(v -> {
                if (getAdapterPosition() == -1) {
                    return;
                }

                if (songPopup != null) {
                    return;
                }

                final int position = getAdapterPosition();
                final Song song = songs.get(position);

                songPopup = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);
                        if (isPlaylistMode && canRemove) {
                            menu.findItem(R.id.popup_song_remove_playlist).setVisible(true);
                        }

                        // Any player type other than 0 hides the play-next and add-to-queue
                        // actions.
                        if (AppPreferences.getInstance(activity).getPlayerType() != 0) {
                            menu.findItem(R.id.popup_song_play_next).setVisible(false);
                            menu.findItem(R.id.popup_song_addto_queue).setVisible(false);
                        }
                        menu.findItem(R.id.popup_song_share).setVisible(true);
                        menu.findItem(R.id.edit_tags).setVisible(true);
                        menu.findItem(R.id.set_as_ringtone).setVisible(true);
                        menu.findItem(R.id.popup_song_delete).setVisible(true);
                        menu.findItem(R.id.song_info).setVisible(true);
                    }

                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        handleMenuItem(item);
                    }

                    @Override
                    public void onDismiss() {
                        songPopup = null;
                    }
                }).setTitle(song.title).show();
            });
        }

        /**
         * Reads the position again when an item is clicked, because the row may have moved since
         * the menu opened. Positions that are unknown or past the end of songs are ignored.
         */
        private void handleMenuItem(MenuItem item) {
            if (getAdapterPosition() == -1) {
                return;
            }

            final int position = getAdapterPosition();
            if (position >= songs.size()) {
                return;
            }

            switch (item.getItemId()) {
                case R.id.popup_song_play_next:
                    // trackEvents alone decides whether each action is logged to analytics.
                    if (trackEvents) {
                        AnalyticsUtils.logEvent(activity,"\u6b4c\u66f2\u66f4\u591a", "PlayNext");
                    }
                    // This local songIds shadows the field for the rest of the switch block; it
                    // holds only the one selected id.
                    long[] songIds = new long[1];
                    songIds[0] = songs.get(position).songId;

                    PlaybackController.enqueueNext(activity,songIds,-1L, MusicUtils.MediaGroup.NA);
                    break;
                case R.id.popup_song_share:
                    if (trackEvents) {
                        AnalyticsUtils.logEvent(activity,"\u6b4c\u66f2\u66f4\u591a","Share");
                    }
                    MusicUtils.shareSong(activity,songs.get(position).path);
                    break;
                case R.id.edit_tags:
                    if (trackEvents) {
                        AnalyticsUtils.logEvent(activity,"\u6b4c\u66f2\u66f4\u591a","Edit tags");
                    }
                    NavigationUtils.openSongTagEditor(activity,songs.get(position));
                    break;
                case R.id.song_info:
                    MusicUtils.showSongInfo(activity,songs.get(position)).show();
                    break;
                case R.id.set_as_ringtone:
                    if (trackEvents) {
                        AnalyticsUtils.logEvent(activity, "\u6b4c\u66f2\u66f4\u591a","Set as ringtone");
                    }
                    MusicUtils.setAsRingtone(activity,songs.get(position));
                    break;
                case R.id.popup_song_addto_playlist:
                    if (trackEvents) {
                        AnalyticsUtils.logEvent(activity, "\u6b4c\u66f2\u66f4\u591a","Add to playlist");
                    }
                    final ArrayList<String> paths = new ArrayList<>();
                    paths.add(songs.get(position).path);
                    new PlaylistSheet.Builder(activity)
                            .setTitle(activity.getString(R.string.add_to_playlist))
                            .setItems(paths)
                            .show();
                    break;
                case R.id.popup_song_addto_queue:
                    if (trackEvents) {
                        AnalyticsUtils.logEvent(activity,"\u6b4c\u66f2\u66f4\u591a","Add to queue");
                    }
                    long[] ids = new long[1];
                    ids[0] = songs.get(position).songId;

                    // The add-to-queue item calls addToQueue, not enqueueNext.
                    PlaybackController.addToQueue(activity,ids,-1L,MusicUtils.MediaGroup.NA);
                    break;
                case R.id.popup_song_delete:
                    if (trackEvents) {
                        AnalyticsUtils.logEvent(activity,"\u6b4c\u66f2\u66f4\u591a","Delete from device");
                    }
                    // No file is deleted here. A DeleteResult for this one song is published on
                    // eventSubject for whatever subscribes to it.
                    PlayerBroadcastRelay.eventSubject.onNext(new DeleteResult(activity,Collections.singletonList(songs.get(position))));
                    break;
                case R.id.popup_song_play:
                    if (trackEvents) {
                        AnalyticsUtils.logEvent(activity, "\u6b4c\u66f2\u66f4\u591a","Play");
                    }
                    // SongsListAdapter.this is required because the local songIds declared in the
                    // play-next case is still in scope here. Playback starts from this position in
                    // the full list.
                    BackgroundRunner.submit(() -> PlaybackController.playQueue(activity, SongsListAdapter.this.songIds, position, -1L, MusicUtils.MediaGroup.NA, false));
                    break;
                case R.id.popup_song_remove_playlist:
                    final String path = songs.get(position).path;
                    // The path is read on the UI thread before the background task runs. playlist
                    // must have been set through setPlaylist, or the task fails when it reads
                    // playlistId.
                    BackgroundRunner.submit(() -> PlaylistProvider.removeFromPlaylist(path, playlist.playlistId));
                    break;
            }
        }

        /**
         * Fills the slot only when AdManager reports an ad as ready; otherwise it falls back to
         * hideAd, so the row never shows an empty slot.
         */
        public void showAd() {
            if (AdManager.getInstance().isAdReady()) {
                if (!adWrapper.isShown()) {
                    adWrapper.setVisibility(View.VISIBLE);
                }
                AdManager.getInstance().showAd(activity, adWrapper);
            } else {
                hideAd();
            }
        }

        /**
         * Removing the children keeps a recycled row from showing an ad loaded for an earlier
         * position.
         */
        public void hideAd() {
            if (adWrapper.getVisibility() != View.GONE) {
                adWrapper.setVisibility(View.GONE);
            }
            if (adWrapper.getChildCount() > 0) {
                adWrapper.removeAllViews();
            }
        }
    }

    /**
     * Wires up the header view: count and title colours, an optional add-songs button and an
     * optional manage icon. A tap on the header starts playback.
     */
    public class PlaylistHeaderHolder implements View.OnClickListener {
        protected TextView countView;
        protected TextView titleView;
        protected ImageView addSongsButton;

        public PlaylistHeaderHolder(View view) {
            countView = (TextView) view.findViewById(R.id.tv_count);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            countView.setTextColor(artistColor);
            titleView.setTextColor(titleColor);

            // The add-songs button exists only in playlist mode with removal allowed; otherwise
            // addSongsButton stays null.
            if (isPlaylistMode && canRemove) {
                addSongsButton = (ImageView) view.findViewById(R.id.iv_add_songs);
                addSongsButton.setVisibility(View.VISIBLE);
                addSongsButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);

                addSongsButton.setOnClickListener(this);
            }
            // The manage_songs icon is optional in the header layout; it is tinted only if
            // present.
            ImageView manageView = (ImageView) view.findViewById(R.id.manage_songs);
            if (manageView != null) {
                manageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            view.setOnClickListener(this);
        }

        /**
         * Shows getItemCount, which is 0 when songs is null.
         */
        public void updateCount() {
            countView.setText(Integer.toString(getItemCount()));
        }

        @Override
        public void onClick(View v) {
            // A tap anywhere other than the add-songs button plays the whole list through
            // playQueue, with position -1 and the last flag true. The add-songs button opens
            // SetNewPlaylistActivity for the current playlist.
            if (v.getId() != R.id.iv_add_songs) {
                BackgroundRunner.submit(() -> PlaybackController.playQueue(activity, songIds, -1, -1, MusicUtils.MediaGroup.NA, true));
                return;
            }
            SetNewPlaylistActivity.start(activity, playlist, true);
        }
    }
}
