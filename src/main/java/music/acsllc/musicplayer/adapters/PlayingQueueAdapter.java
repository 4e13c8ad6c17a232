/*
 * Shows the playback queue as rows of title, artist, quality badge and art. The row whose songId
 * equals PlayerBroadcastRelay.sessionId gets the accent color, plus a visualizer while the relay
 * reports playing. The songs list is shared by binding, row clicks, menu actions and the public
 * accessors. addSong, removeSong and setSongs change it without notifying the view, while the
 * remove-from-queue action notifies by itself. Clicks and menu actions read the holder's adapter
 * position at that moment and pass playback calls to BackgroundRunner.submit.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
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
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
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

public class PlayingQueueAdapter extends RecyclerView.Adapter<PlayingQueueAdapter.QueueViewHolder> {

    private List<Song> songs;

    private Activity activity;
    private String themeKey;

    private Drawable placeholderArt;


    public PlayingQueueAdapter(Activity activity, List<Song> dataset) {
        this.songs = dataset;
        this.activity = activity;

        themeKey = ThemeUtils.getThemeKey(activity);

        // This drawable serves as both the placeholder and the error image in onBindViewHolder.
        placeholderArt = AppCompatResources.getDrawable(this.activity, ThemeHelper.getDefaultSongIconForTheme(this.activity, themeKey, false));
    }

    @Override
    public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playing_queue, parent, false);
        return new QueueViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QueueViewHolder holder, int position) {

        final Song song = songs.get(position);

        holder.titleView.setText(song.title);
        holder.artistView.setText(song.artistName);
        // The title color and the hidden visualizer are reset on every bind, so a recycled holder
        // that last showed the current song drops its highlight.
        holder.titleView.setTextColor(e_2.n(activity, themeKey));

        holder.visualizer.setVisibility(View.GONE);
        // The current song always gets the accent title. The visualizer also needs the playing
        // flag, so a paused current song is colored but shows no visualizer.
        if (PlayerBroadcastRelay.sessionId == song.songId) {
            int color = ThemeHelper.getAccentColor(activity);
            holder.titleView.setTextColor(color);
            if (PlayerBroadcastRelay.playing) {
                holder.visualizer.setColor(color);
                holder.visualizer.setVisibility(View.VISIBLE);
            }
        }
        holder.artistView.setTextColor(e_2.p(activity, themeKey));

        // The song itself sets the quality badge on the bitrate view.
        song.showQualityBadge(holder.bitrateIcon);

        Glide.with(activity)
                .load(song)
                .placeholder(placeholderArt)
                .centerCrop()
                .error(placeholderArt)
                .dontAnimate()
                .into(holder.albumArtView);

    }

    @Override
    public int getItemCount() {
        return songs != null ? songs.size() : 0;
    }

    /**
     * Ids come in list order with length getItemCount, so a null list gives an empty array rather
     * than an exception.
     */
    public long[] getSongIds() {
        long[] ret = new long[getItemCount()];
        for (int i = 0; i < getItemCount(); i++) {
            ret[i] = songs.get(i).songId;
        }
        return ret;
    }

    public Song getSong(final int position) {
        return songs.get(position);
    }

    /**
     * Changes only the list; the caller has to notify the adapter of the insert or removal.
     */
    public void addSong(final int position, final Song song) {
        songs.add(position, song);
    }

    public void removeSong(final int position) {
        songs.remove(position);
    }

    public List<Song> getSongs() {
        return songs;
    }

    public void setSongs(List<Song> dataSet) {
        this.songs = dataSet;
    }

    /**
     * Holds one queue row. The popup button and reorder handle are tinted once, at construction,
     * with the same theme color.
     */
    public class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView titleView;
        protected TextView artistView;
        protected ImageView bitrateIcon;
        protected ImageView albumArtView;
        protected ImageView popupButton;
        protected ImageView reorderHandle;

        private MusicVisualizer visualizer;
        private PopupMenu2 popupMenu;

        public QueueViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.song_title);
            artistView = itemView.findViewById(R.id.song_artist);
            bitrateIcon = itemView.findViewById(R.id.iv_bitrate);

            albumArtView = itemView.findViewById(R.id.albumArt);
            popupButton = itemView.findViewById(R.id.popup_menu);
            reorderHandle = itemView.findViewById(R.id.reorder);

            popupButton.setColorFilter(e_2.D(activity, themeKey), PorterDuff.Mode.SRC_ATOP);
            reorderHandle.setColorFilter(e_2.D(activity, themeKey), PorterDuff.Mode.SRC_ATOP);

            visualizer = itemView.findViewById(R.id.visualizer);

            itemView.setOnClickListener(this);

            setupPopupMenu();
        }

        @Override
        public void onClick(View view) {
            // Tapping the row that is already playing opens the now-playing screen. Any other row
            // skips to it, with the position read when the row is tapped.
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // A match needs both the id and the playing flag. Tapping the current song while it is
            // paused therefore submits skipTo for its own position.
            if (songs.get(position).songId == PlayerBroadcastRelay.sessionId && PlayerBroadcastRelay.playing) {
                NavigationUtils.startNowPlaying(activity, false);
            } else {
                // position is captured when the row is tapped, so the task uses it even if the
                // list changes before the task runs.
                BackgroundRunner.submit(() -> PlaybackController.skipTo(position));
            }
        }

        private void setupPopupMenu() {
            popupButton.setOnClickListener(view -> {
                if (getAdapterPosition() == -1) return;
                // A non-null popupMenu means this holder's menu is open, and onDismiss clears it,
                // so repeated taps do not stack menus.
                if (popupMenu != null) return;

                final int position = getAdapterPosition();
                final Song song = songs.get(position);

                popupMenu = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_playing_queue, menu);
                        menu.findItem(R.id.edit_tags).setVisible(true);
                        menu.findItem(R.id.set_as_ringtone).setVisible(true);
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
                }).setTitle(song.title).show();
            });
        }

        /**
         * 当播放队列中 Item 被点击之后的处理
         *
         * @param item 所点击的 Item
         */
        private void handleMenuItem(MenuItem item) {
            // The position is read again when the item is clicked, so the action targets the song
            // in this row now, not when the menu opened.
            if (getAdapterPosition() == -1) return;

            final int position = getAdapterPosition();

            switch (item.getItemId()) {
                case R.id.popup_song_play:
                    // getSongIds is called inside the submitted task, so the id array reflects the
                    // list when the task runs. Playback starts at the tapped position.
                    BackgroundRunner.submit(() ->
                            PlaybackController.playQueue(activity, getSongIds(), position,
                                    -1L, MusicUtils.MediaGroup.NA, false));
                    break;
                case R.id.popup_song_remove_permanently:
                    // This adapter deletes nothing itself: it pushes a DeleteResult for this one
                    // song to eventSubject and leaves the row in place.
                    PlayerBroadcastRelay.eventSubject.onNext(new DeleteResult(activity, Collections.singletonList(songs.get(position))));
                    break;
                case R.id.popup_song_remove_from_queue:
                    // The id is copied before the removal, because afterwards songs.get(position)
                    // would return the next song. The row is removed and notified first, so the
                    // list updates at once; queueSongs is then submitted with the copied id.
                    final long[] id = new long[]{songs.get(position).songId};

                    songs.remove(position);
                    notifyItemRemoved(position);

                    BackgroundRunner.submit(() -> MusicUtils.queueSongs(activity, id));
                    break;
                case R.id.popup_song_addto_playlist:
                    // Passes the single song's path as a one-element list. The cast requires the
                    // activity to be a FragmentActivity.
                    PlaylistBackup.showAddToPlaylist((FragmentActivity) activity, Collections.singletonList(songs.get(position).path));
                    break;
                case R.id.edit_tags:
                    NavigationUtils.openSongTagEditor(activity, songs.get(position));
                    break;
                case R.id.song_info:
                    // showSongInfo returns an object that is shown straight away.
                    MusicUtils.showSongInfo(activity, songs.get(position)).show();
                    break;
                case R.id.set_as_ringtone:
                    MusicUtils.setAsRingtone((FragmentActivity) activity, songs.get(position));
                    break;
            }

        }
    }
}
