/*
 * Lists the songs of one album in a RecyclerView, one row per song with title, duration, track
 * number, quality badge and a now-playing visualizer. The adapter keeps the song list and a
 * parallel array of song ids. The ids are rebuilt whenever the list or its sections change, and
 * row clicks and menu actions pass that array and a position to PlaybackController. A row tap
 * either opens the now-playing screen or starts the album queue on a background task. The overflow
 * button opens a popup whose choices go through handleMenuItem.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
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

import com.afollestad.appthemeengine.e_2;

import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.delete.DeleteResult;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.MusicVisualizer;
import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;

public class AlbumSongsAdapter extends SectionedAdapter {

    private Activity activity;
    private List<Song> songs;
    /**
     * Holds songs.get(i).songId at index i, so an adapter position can be passed straight to the
     * queue; it must be rebuilt whenever songs changes.
     */
    private long[] songIds;
    private long albumId;

    private String themeName;
    private int secondaryTextColor;
    private int normalTextColor;
    private int accentColor;
    private int iconColor;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is used as a direct index into songs, with no header offset applied.
        bindItemHolder((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public AlbumSongsAdapter(Activity activity, List<Song> songs, long albumId) {
        this.songs = songs;
        this.activity = activity;
        // buildSongIds reads the songs field, so the list has to be assigned first; a null list
        // fails here even though getItemCount would accept it.
        songIds = buildSongIds();
        this.albumId = albumId;

        themeName = ThemeUtils.getThemeKey(activity);
        normalTextColor = e_2.n(this.activity, themeName);
        secondaryTextColor = e_2.p(this.activity, themeName);
        accentColor = ThemeHelper.getWidgetColor(this.activity);
        iconColor = e_2.D(this.activity, themeName);
    }

    public ItemHolder createItemHolder(ViewGroup parent, int sectionedPosition) {
        View songView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album_song, parent, false);
        return new ItemHolder(songView);
    }

    public void bindItemHolder(ItemHolder itemHolder, int sectionedPosition) {
        Song song = songs.get(sectionedPosition);

        itemHolder.title.setText(song.title);
        // durationMs is cut to whole seconds before formatting, e.g. 185400 ms becomes 185.
        itemHolder.duration.setText(MusicUtils.formatDuration(activity, song.durationMs / 1000));

        int trackNumber = song.trackNumber;
        // A track number of 0 is shown as "-" instead of a digit.
        if (trackNumber == 0) {
            itemHolder.trackNumber.setText("-");
        } else {
            itemHolder.trackNumber.setText(String.valueOf(trackNumber));
        }

        song.showQualityBadge(itemHolder.bitRate);

        // A row counts as current when its song id equals the relay's sessionId. Its title then
        // takes the accent color, and the visualizer appears only while the relay reports
        // playback.
        if (PlayerBroadcastRelay.sessionId == song.songId) {
            itemHolder.title.setTextColor(accentColor);

            if (PlayerBroadcastRelay.playing) {
                itemHolder.visualizer.setColor(accentColor);
                itemHolder.visualizer.setVisibility(View.VISIBLE);
            } else {
                itemHolder.visualizer.setVisibility(View.GONE);
            }
        } else {
            // Views are recycled, so rows that are not current must have both the title color and
            // the visualizer reset.
            itemHolder.title.setTextColor(normalTextColor);
            itemHolder.visualizer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    public long[] buildSongIds() {
        long[] songIds = new long[songs.size()];

        for (int i = 0; i < songs.size(); i++) {
            songIds[i] = songs.get(i).songId;
        }

        return songIds;
    }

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
        // Keeps songIds aligned with songs after the section data is refreshed.
        songIds = buildSongIds();
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private PopupMenu2 popupMenu;

        @BindView(R.id.header_layout)
        protected LinearLayout headerLayout;
        @BindView(R.id.song_title)
        protected TextView title;
        @BindView(R.id.song_duration)
        protected TextView duration;
        @BindView(R.id.trackNumber)
        protected TextView trackNumber;
        @BindView(R.id.popup_menu)
        protected ImageView menu;
        @BindView(R.id.iv_bitrate)
        protected ImageView bitRate;
        @BindView(R.id.visualizer)
        protected MusicVisualizer visualizer;

        /**
         * Colors are applied once per holder because they do not vary by row; the click listener
         * goes on the inner song layout, not on the whole item view.
         */
        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            trackNumber.setTextColor(e_2.n(activity, themeName));

            menu.setColorFilter(e_2.D(activity, themeName), PorterDuff.Mode.SRC_ATOP);
            duration.setTextColor(secondaryTextColor);

            setupMenuClick();
            itemView.findViewById(R.id.song_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // -1 means the holder is no longer tied to an adapter position, e.g. because its row
            // was removed, so the click is dropped.
            if (getAdapterPosition() == -1) {
                return;
            }

            final int position = getAdapterPosition();

            // Tapping the song that is already playing opens the now-playing screen instead of
            // restarting it. Any other tap plays the whole album from this position, e.g. position
            // 3 starts at the fourth track and queues the rest of songIds.
            if (PlayerBroadcastRelay.sessionId == songIds[position] && PlayerBroadcastRelay.playing) {
                NavigationUtils.startNowPlaying(activity, false);
            } else {
                BackgroundRunner.submit(() ->
                        PlaybackController.playQueue(activity, songIds, position, albumId,
                                MusicUtils.MediaGroup.Album, false));
            }
        }

        private void setupMenuClick() {
            menu.setOnClickListener(view -> {
                // A popup already open for this holder blocks another one; onDismiss clears
                // popupMenu so the next tap works again.
                if (getAdapterPosition() == -1 || popupMenu != null) {
                    return;
                }

                final int position = getAdapterPosition();
                Song song = songs.get(position);
                popupMenu = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        // The parameter named menu here is the popup's Menu and hides the holder's
                        // menu ImageView field.
                        inflater.inflate(R.menu.popup_song, menu);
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
                        popupMenu = null;
                    }
                })
                        .setTitle(song.title)
                        .show();
            });
        }

        private void handleMenuItem(MenuItem menuItem) {
            if (getAdapterPosition() == -1) {
                return;
            }

            // The position is read again at selection time because the row may have moved while
            // the popup was open.
            final int position = getAdapterPosition();

            switch (menuItem.getItemId()) {
                // Play next and add to queue each pass a one-element id array with group id -1 and
                // no media group, so only this song is affected.
                case R.id.popup_song_play_next:
                    long[] ids = new long[] {songs.get(position).songId};
                    PlaybackController.enqueueNext(activity, ids, -1,
                            MusicUtils.MediaGroup.NA);
                    break;
                // Unlike a row tap, this starts the queue with group id -1 and MediaGroup.NA
                // instead of the album id and MediaGroup.Album. songIds here still means the
                // field, because the local variable of the same name below is only in scope from
                // its declaration onward.
                case R.id.popup_song_play:
                    BackgroundRunner.submit(() ->
                            PlaybackController.playQueue(activity, songIds, position, -1,
                                    MusicUtils.MediaGroup.NA, false));
                    break;
                case R.id.popup_song_addto_playlist:
                    PlaylistBackup.showAddToPlaylist((FragmentActivity) activity, Collections.singletonList(songs.get(position).path));
                    break;
                case R.id.popup_song_addto_queue:
                    long[] songIds = new long[] {songs.get(position).songId};
                    PlaybackController.addToQueue(activity, songIds, -1,
                            MusicUtils.MediaGroup.NA);
                    break;
                case R.id.set_as_ringtone:
                    MusicUtils.setAsRingtone((FragmentActivity) activity, (Song) songs.get(position));
                    break;
                case R.id.edit_tags:
                    NavigationUtils.openSongTagEditor(activity, (Song) songs.get(position));
                    break;
                case R.id.song_info:
                    MusicUtils.showSongInfo(activity, (Song) songs.get(position)).show();
                    break;
                case R.id.popup_song_share:
                    MusicUtils.shareSong(activity, songs.get(position).path);
                    break;
                case R.id.popup_song_delete:
                    // Deletion is published as a DeleteResult event on the relay. Nothing here
                    // removes the row, so the list changes only through setSongs.
                    PlayerBroadcastRelay.eventSubject.onNext(new DeleteResult(activity, Collections.singletonList(songs.get(position))));
                    break;
            }
        }
    }
}
