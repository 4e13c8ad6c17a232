/*
 * Binds an artist's songs into rows showing title, album, quality badge and art. The row whose id
 * equals the relay's sessionId gets the highlight colour, and also a visualizer while the relay
 * reports playing. Tapping a row, or the menu's play item, queues the whole songIds array from
 * that row's index on BackgroundRunner. The other menu items act on that one song only. Colours
 * and the placeholder are resolved once in the constructor and shared by every bind and holder.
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

/**
 * Lists the songs of one artist. songIds holds the same songs' ids in the same order and is what
 * playback receives, so it is rebuilt whenever the list changes.
 */
public class ArtistSongsAdapter extends RecyclerView.Adapter<ArtistSongsAdapter.ItemHolder> {

    private Activity activity;
    private List<Song> songs;
    /**
     * Must match songs in length and order, since onClick and handleMenuItem index both with the
     * same adapter position.
     */
    private long[] songIds;
    /**
     * Passed with MediaGroup.Artist as the queue's group whenever playback of the artist list
     * starts.
     */
    private long artistId;

    private Drawable placeholder;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int highlightColor;
    private int accentColor;

    public ArtistSongsAdapter(Activity activity, List<Song> songs, long artistId) {
        this.activity = activity;
        this.songs = songs;
        // songs must be assigned first, because buildSongIds sizes its array from getItemCount,
        // which reads songs.
        this.songIds = buildSongIds();
        this.artistId = artistId;

        String themeKey = ThemeUtils.getThemeKey(activity);
        // One drawable serves every row as both placeholder and error image.
        placeholder = AppCompatResources.getDrawable(activity, ThemeHelper.getDefaultSongIconForTheme(activity, themeKey, false));
        primaryTextColor = e_2.n(activity, themeKey);
        secondaryTextColor = e_2.p(activity, themeKey);
        highlightColor = ThemeHelper.getWidgetColor(activity);
        accentColor = e_2.D(activity, themeKey);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_artist_song, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Song song = songs.get(position);

        holder.title.setText(song.title);
        holder.subtitle.setText(song.albumName);

        song.showQualityBadge(holder.bitrateIcon);

        // dontAnimate drops Glide's transition, so a recycled row swaps straight to the new art or
        // placeholder.
        Glide.with(activity)
                .load(song)
                .centerCrop()
                .placeholder(placeholder)
                .error(placeholder)
                .dontAnimate()
                .into(holder.albumArt);

        // Holders are reused, so both branches set the colour and the visualizer.
        if (PlayerBroadcastRelay.sessionId == song.songId) {
            holder.title.setTextColor(highlightColor);
            // A highlighted song that is paused keeps the highlight colour but hides the
            // visualizer.
            if (PlayerBroadcastRelay.playing) {
                holder.visualizer.setColor(highlightColor);
                holder.visualizer.setVisibility(View.VISIBLE);
            } else {
                holder.visualizer.setVisibility(View.GONE);
            }
        } else {
            holder.title.setTextColor(primaryTextColor);
            holder.visualizer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, which also makes buildSongIds return a zero-length array.
        return songs != null ? songs.size() : 0;
    }

    /**
     * Copies ids in list order. For example, songs with ids 7, 3, 9 give {7, 3, 9}, so a tap on
     * row 1 starts the queue at id 3.
     */
    private long[] buildSongIds() {
        long[] ids = new long[getItemCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).songId;
        }
        return ids;
    }

    /**
     * This does not notify observers; the caller refreshes the list.
     */
    public void setSongs(List<Song> songs) {
        // songIds is rebuilt from the new list right away, so click handlers never index a stale
        // array.
        this.songs = songs;
        this.songIds = buildSongIds();
    }

    /**
     * Each holder wires its click listeners once and reads the adapter position only when a click
     * arrives, so a reused holder acts on whatever row it currently shows.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView title;
        protected TextView subtitle;
        protected ImageView bitrateIcon;
        protected ImageView albumArt;
        protected ImageView popupButton;
        protected MusicVisualizer visualizer;

        private PopupMenu2 popupMenu;

        public ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            subtitle = itemView.findViewById(R.id.song_album);
            bitrateIcon = itemView.findViewById(R.id.iv_bitrate);
            albumArt = itemView.findViewById(R.id.albumArt);
            popupButton = itemView.findViewById(R.id.popup_menu);
            visualizer = itemView.findViewById(R.id.visualizer);

            // These colours do not depend on the row, so they are set once per holder rather than
            // on every bind.
            popupButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            subtitle.setTextColor(secondaryTextColor);

            setupPopupMenu();
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // -1 is RecyclerView.NO_POSITION, for example while the row is being removed.
            // Returning here avoids indexing songIds with it.
            if (getAdapterPosition() == -1) {
                return;
            }
            final int position = getAdapterPosition();

            // The song already playing opens the now-playing screen; any other plays the artist's
            // songs from this one.
            if (PlayerBroadcastRelay.sessionId == songIds[position] && PlayerBroadcastRelay.playing) {
                NavigationUtils.startNowPlaying(activity, false);
            } else {
                // The whole array goes with the tapped index. Tapping the third row of five passes
                // position 2, so playback starts there, with the other four songs still in the
                // queue.
                BackgroundRunner.submit(() ->
                        PlaybackController.playQueue(activity, songIds, position, artistId,
                                MusicUtils.MediaGroup.Artist, false));
            }
        }

        private void setupPopupMenu() {
            popupButton.setOnClickListener(view -> {
                // One menu per row at a time; onDismiss clears it.
                if (getAdapterPosition() == -1 || popupMenu != null) {
                    return;
                }
                Song song = songs.get(getAdapterPosition());
                // The menu returned by show() is kept until onDismiss clears it, and the null
                // check above relies on that.
                popupMenu = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);
                        // Share, tag editing, ringtone, delete and info are set visible explicitly
                        // for rows in this list.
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
                }).setTitle(song.title).show();
            });
        }

        private void handleMenuItem(MenuItem item) {
            // Read again, as the list may have changed while the menu was open.
            if (getAdapterPosition() == -1) {
                return;
            }
            // position is captured as a final local so the background lambda uses the row chosen
            // now, not a later position.
            final int position = getAdapterPosition();
            Song song = songs.get(position);

            switch (item.getItemId()) {
                case R.id.popup_song_play:
                    BackgroundRunner.submit(() ->
                            PlaybackController.playQueue(activity, songIds, position, artistId,
                                    MusicUtils.MediaGroup.Artist, false));
                    break;
                case R.id.popup_song_play_next:
                    // Play-next and add-to-queue pass only this song with -1 and MediaGroup.NA, so
                    // the queue gets no artist grouping.
                    PlaybackController.enqueueNext(activity, new long[]{song.songId}, -1,
                            MusicUtils.MediaGroup.NA);
                    break;
                case R.id.popup_song_addto_queue:
                    PlaybackController.addToQueue(activity, new long[]{song.songId}, -1,
                            MusicUtils.MediaGroup.NA);
                    break;
                case R.id.popup_song_addto_playlist:
                    // The activity must be a FragmentActivity for this cast and the ringtone cast
                    // below; any other Activity throws ClassCastException here.
                    PlaylistBackup.showAddToPlaylist((FragmentActivity) activity, Collections.singletonList(song.path));
                    break;
                case R.id.set_as_ringtone:
                    MusicUtils.setAsRingtone((FragmentActivity) activity, song);
                    break;
                case R.id.edit_tags:
                    NavigationUtils.openSongTagEditor(activity, song);
                    break;
                case R.id.song_info:
                    // showSongInfo returns something that still needs show() to appear.
                    MusicUtils.showSongInfo(activity, song).show();
                    break;
                case R.id.popup_song_share:
                    MusicUtils.shareSong(activity, song.path);
                    break;
                case R.id.popup_song_delete:
                    // Deletion is posted as an event; the list is reloaded by its observer.
                    PlayerBroadcastRelay.eventSubject.onNext(new DeleteResult(activity, Collections.singletonList(song)));
                    break;
            }
        }
    }
}
