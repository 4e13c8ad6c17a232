/*
 * Feeds a RecyclerView for one artist. Position 0 holds a horizontal strip of the artist's albums,
 * position 1 a shuffle header with the song count, and each later position one song, offset by
 * two. The songs list is the shared state. The constructor and setSongs derive songIds and the
 * album groups from it, and onSectionsUpdated rebuilds songIds, so index i in songIds matches
 * index i in songs. The view holder's click and menu handlers subtract getSectionOffset from the
 * adapter position to index both arrays, and they pass playback starts to BackgroundRunner.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.delete.DeleteResult;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.MusicVisualizer;
import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.tasks.BackgroundRunner;

public class ArtistDetailAdapter extends SectionedAdapter {

   /**
    * Backs every song row at adapter position minus two. When setSongs replaces it, songIds and
    * albums are rebuilt from the new list.
    */
   private List<Song> songs;
   private List<AlbumArt> albums;
   private Activity activity;
   private long artistId;
   /**
    * Ids in the same order as songs. The whole array goes to playQueue, so a tap on song index i
    * starts the queue at i.
    */
   private long[] songIds;
   // cached color info
   private int primaryTextColor, secondaryTextColor;
   private int accentColor;
   private int highlightColor;
   private Drawable placeholder;
   /**
    * Read once in the constructor and passed to each color lookup below, so the cached colors
    * reflect the theme at construction time.
    */
   private String themeKey;

   /**
    * Collapses songs into one AlbumArt per distinct albumId. The first song of an album creates
    * the entry, and each later song with the same id increments its trackCount. For example, album
    * ids 7, 7, 9 give two entries, and the id-7 entry is incremented once. Result order follows
    * HashMap iteration, not song order, and an empty list gives an empty list.
    */
   public static List<AlbumArt> groupAlbums(List<Song> songs) {
      HashMap<Long, AlbumArt> albumMap = new HashMap<>();

      for (Song song : songs) {
         AlbumArt album = albumMap.get(song.albumId);
         if (album != null) {
            album.trackCount++;
         } else {
            album = new AlbumArt(song.albumId, song.albumName, "", -1, 1, -1);
            // Keyed by album.albumId, which was just set from song.albumId, so later songs of the
            // same album find this entry.
            albumMap.put(album.albumId, album);
         }
      }

      return new ArrayList<>(albumMap.values());
   }

   /**
    * Rebuilds songIds and albums from the new list. It does not notify the adapter, so refreshing
    * the views is left to the caller.
    */
   public void setSongs(List<Song> songs) {
      this.songs = songs;
      this.songIds = buildSongIds();
      this.albums = groupAlbums(songs);
   }

   /**
    * songIds is built before the colors and albums. Colors and the placeholder are cached here so
    * that binding a row does no theme lookups.
    */
   public ArtistDetailAdapter(Activity activity, List<Song> songs, long artistId) {
      this.songs = songs;
      this.activity = activity;
      this.artistId = artistId;
      this.songIds = buildSongIds();

      // cache colors
      themeKey = ThemeUtils.getThemeKey(activity);
      // The same drawable serves as Glide's placeholder while loading and as its error image.
      placeholder = AppCompatResources.getDrawable(activity, ThemeHelper.getDefaultSongIconForTheme(activity, themeKey, false));
      primaryTextColor = e_2.n(activity, themeKey);
      secondaryTextColor = e_2.p(activity, themeKey);
      highlightColor = ThemeHelper.getWidgetColor(activity);
      accentColor = e_2.D(activity, themeKey);

      albums = groupAlbums(songs);
   }

   /**
    * Maps the view type to a layout: -2 gives the album strip, -1 the shuffle header, and any
    * other value a song row.
    */
   public ArtistDetailViewHolder createHolder(ViewGroup parent, int viewType) {
      int layoutId;
      switch (viewType) {
         case -2: // album list
            layoutId = R.layout.artist_detail_albums_header;
            break;

         case -1: // shuffle header
            layoutId = R.layout.header_shuffle_songs;
            break;

         case 0: // normal song
         default:
            layoutId = R.layout.item_artist_song;
            break;
      }

      View view = LayoutInflater.from(parent.getContext())
              .inflate(layoutId, parent, false);
      return new ArtistDetailViewHolder(view, viewType);
   }

   public void bindHolder(ArtistDetailViewHolder holder, int position) {
      // Switching on position minus two maps the header rows to negative cases. Position 0 gives
      // -2 (album strip), position 1 gives -1 (count header), and position 5 gives 3, which reads
      // songs.get(3).
      switch (position - 2) {
         case -1:
            String text = String.valueOf(songs.size());
            holder.countText.setText(text);
            break;

         case -2:
            // Each bind of the strip installs a new layout manager, a new SpacingDecoration and a
            // new ArtistAlbumAdapter over the current albums. releaseHolder adds the opposite
            // decoration when the row is recycled.
            setupAlbumList(holder.albumList);
            break;

         default:
            Song song = songs.get(position - 2);

            holder.title.setText(song.title);
            holder.subtitle.setText(song.albumName);

            song.showQualityBadge(holder.bitrateIcon);

            Glide.with(activity)
              .load(song)
              .centerCrop()
              .placeholder(placeholder)
              .error(placeholder)
              .dontAnimate()
              .into(holder.albumArt);

            // A row is highlighted when its songId equals the relay's sessionId. The visualizer
            // appears only if the relay also reports playing. Every branch sets both the title
            // color and the visualizer visibility, because a reused holder may still show the
            // previous song's state.
            if (PlayerBroadcastRelay.sessionId == song.songId) {
               holder.title.setTextColor(highlightColor);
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

            break;
      }
   }

   public void releaseHolder(ArtistDetailViewHolder holder) {
      // Only the album strip row has recycle work; song and header rows fall through.
      if (holder.getItemViewType() == -2) {
         addSpacing(holder.albumList);
      }
   }

   @Override
   public void onViewRecycled(RecyclerView.ViewHolder holder) {
      releaseHolder((ArtistDetailViewHolder) holder);
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindHolder((ArtistDetailViewHolder) holder, position);
   }

   @Override
   public int getItemCount() {
      // The two header rows are counted only when there is at least one song, so a null or empty
      // list shows no rows at all. Zero songs give 0 rows; three songs give 5.
      int count = 0;
      if (songs != null) {
         count = songs.size();
      }
      if (count != 0) {
         count = count + 2;
      }

      return count;
   }

   @Override
   protected int getSectionOffset() {
      if (getItemCount() > 0) {
         return 2;
      } else {
         return 0;
      }
   }

   private void setupAlbumList(RecyclerView albumList) {
      // setup all the recyclerview stuff
      albumList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
      // The strip's adapter wraps the albums list computed by groupAlbums. Nested scrolling is off
      // so the horizontal strip does not join the outer list's nested scroll.
      albumList.setHasFixedSize(true);
      int spacing = activity.getResources().getDimensionPixelSize(R.dimen.spacing_card);
      albumList.addItemDecoration(new SpacingDecoration(spacing));
      albumList.setNestedScrollingEnabled(false);
      albumList.setAdapter(new ArtistAlbumAdapter(activity, albums));
   }

   /**
    * Adds a negative left offset that cancels the spacing added when the
    * album list was set up.
    */
   private void addSpacing(RecyclerView view) {
      int spacing = -activity.getResources().getDimensionPixelSize(R.dimen.spacing_card);
      view.addItemDecoration(new SpacingDecoration(spacing));
   }

   @Override
   protected void onSectionsUpdated() {
      // Keeps songIds matching songs after the sections change, since playback takes positions
      // into this array.
      this.songIds = buildSongIds();
   }

   /**
    * Copies each song's id in list order. It calls songs.size() directly, so songs must be
    * non-null.
    */
   public long[] buildSongIds() {
      long[] ret = new long[songs.size()];
      for (int i = 0; i < songs.size(); i++) {
         ret[i] = songs.get(i).songId;
      }
      return ret;
   }

   @Override
   protected List<? extends IndexItem> getItems() {
      return songs;
   }

   @Override
   public int getItemViewType(int position) {
      // Row types depend only on position, not on song count. getItemCount returning 0 for an
      // empty list keeps positions 0 and 1 from appearing without songs.
      switch (position) {
         case 0: // space for albums
            return -2;

         case 1: // shuffle header
            return -1;

         default:
            return 0;
      }
   }

   /**
    * Looks up only the views its view type needs. Fields belonging to other types stay null for
    * this holder.
    */
   public class ArtistDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      protected TextView title;
      protected TextView subtitle;
      protected ImageView bitrateIcon;
      protected ImageView albumArt;
      protected ImageView popupButton;
      private MusicVisualizer visualizer;
      /**
       * Kept because onClick chooses its action by this type rather than by position.
       */
      int viewType;

      /**
       * Non-null while a popup is open, which blocks a second popup until onDismiss clears it.
       */
      private PopupMenu2 popupMenuHelper;

      // used by the header rows
      protected TextView countText;
      protected RecyclerView albumList;

      public ArtistDetailViewHolder(View itemView, int viewType) {
         super(itemView);

         this.viewType = viewType;
         switch (viewType) {
            case -2: // album list
               albumList = (RecyclerView) itemView.findViewById(R.id.recycler_view_album);
               break;

            case -1: // shuffle header
               countText = (TextView) itemView.findViewById(R.id.tv_count);
               title = (TextView) itemView.findViewById(R.id.tv_title);

               countText.setTextColor(secondaryTextColor);
               title.setTextColor(primaryTextColor);

               ImageView shuffleImage = (ImageView) itemView.findViewById(R.id.shuffle_image_view);
               // SRC_IN replaces the icon's colors with the widget color while keeping its shape.
               shuffleImage.setColorFilter(ThemeHelper.getWidgetColor(activity), PorterDuff.Mode.SRC_IN);
               break;

            case 0: // normal song
            default:
               title = (TextView) itemView.findViewById(R.id.song_title);
               subtitle = (TextView) itemView.findViewById(R.id.song_album);
               bitrateIcon = (ImageView) itemView.findViewById(R.id.iv_bitrate);
               albumArt = (ImageView) itemView.findViewById(R.id.albumArt);
               popupButton = (ImageView) itemView.findViewById(R.id.popup_menu);
               popupButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

               subtitle.setTextColor(secondaryTextColor);
               visualizer = (MusicVisualizer) itemView.findViewById(R.id.visualizer);

               // Only song rows get the popup, since popupButton is looked up only for that type.
               setupPopupMenu();
               break;
         }

         // set click listener on whole view
         itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
         // -1 is RecyclerView.NO_POSITION, returned when the holder no longer maps to an item, for
         // example mid-removal.
         if (getAdapterPosition() == -1) {
            return;
         }

         // Adapter position 4 becomes song index 2. For header rows the result is negative, but
         // only the song branch reads it.
         int position = getAdapterPosition() - getSectionOffset();
         switch (viewType) {
            case -2: // this IS the album list, do nothing
               break;

            case -1: // shuffle songs
               // Shuffle hands over all of songIds, with -1 as the start index and true as the
               // last argument. A song tap passes its own index and false instead.
               BackgroundRunner.submit(() -> PlaybackController.playQueue(
                       activity, songIds, -1, artistId, MusicUtils.MediaGroup.Genre, true));
               break;

            case 0: // play queue
            default:
               // Tapping the song whose id matches the relay's sessionId while it plays opens the
               // now-playing screen instead of restarting the queue.
               if (PlayerBroadcastRelay.sessionId == songIds[position] &&
                       PlayerBroadcastRelay.playing) {
                  NavigationUtils.startNowPlaying(activity, false);
               } else {
                  BackgroundRunner.submit(() -> PlaybackController.playQueue(
                          activity, songIds, position,
                          artistId, MusicUtils.MediaGroup.Genre, false));
               }
               break;
         }
      }

      private void setupPopupMenu() {

         popupButton.setOnClickListener(view -> {
            int position = getAdapterPosition();
            if (position == -1) {
               return;
            }
            if (popupMenuHelper != null) {
               return;
            }

            // Shifted by the two header rows before indexing songs. The song is read when the
            // button is pressed and captured for the popup title.
            position -= getSectionOffset();

            final Song song = songs.get(position);
            popupMenuHelper = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
               @Override
               public void onCreateMenu(MenuInflater inflater, Menu menu) {
                  inflater.inflate(R.menu.popup_song, menu);
                  menu.findItem(R.id.popup_song_share).setVisible(true);
                  menu.findItem(R.id.popup_song_delete).setVisible(true);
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
                  popupMenuHelper = null;
               }
            })
                    .setTitle(song.title)
                    .show();
         });
      }

      /**
       * The position is read again when a menu item is chosen, not reused from when the popup
       * opened.
       */
      private void handleMenuItem(MenuItem item) {
         if (getAdapterPosition() == -1) {
            return;
         }
         int position = getAdapterPosition() - getSectionOffset();
         switch (item.getItemId()) {
            case R.id.popup_song_play_next:
               // A single id is wrapped in an array because the queue calls take long[].
               long[] ids_next = new long[1];
               ids_next[0] = songs.get(position).songId;
               PlaybackController.enqueueNext(activity, ids_next, -1, MusicUtils.MediaGroup.NA);
               break;

            case R.id.popup_song_addto_queue:
               long[] ids_enqueue = new long[1];
               ids_enqueue[0] = songs.get(position).songId;
               PlaybackController.addToQueue(activity, ids_enqueue, -1, MusicUtils.MediaGroup.NA);
               break;

            case R.id.popup_song_play:
               // Starts the whole artist list at this song's index, passing -1L and MediaGroup.NA
               // where a row tap passes artistId and Genre.
               BackgroundRunner.submit(() -> PlaybackController.playQueue(activity, songIds, position, -1L, MusicUtils.MediaGroup.NA, false));
               break;

            case R.id.popup_song_addto_playlist:
               PlaylistBackup.showAddToPlaylist((FragmentActivity) activity, Collections.singletonList(songs.get(position).path));
               break;

            case R.id.popup_song_delete:
               // Deletion is published as a DeleteResult on the relay's event subject rather than
               // performed here.
               PlayerBroadcastRelay.eventSubject.onNext(new DeleteResult(activity, Collections.singletonList(songs.get(position))));
               break;

            case R.id.popup_song_share:
               MusicUtils.shareSong(activity, songs.get(position).path);
               break;

            case R.id.edit_tags:
               NavigationUtils.openSongTagEditor(activity, songs.get(position));
               break;

            case R.id.set_as_ringtone:
               MusicUtils.setAsRingtone((FragmentActivity) activity, songs.get(position));
               break;

            case R.id.song_info:
               MusicUtils.showSongInfo(activity, songs.get(position)).show();
               break;
         }
      }

   }

   /**
    * Sets only the left inset of each item to spacing pixels and leaves the other sides as passed
    * in. A negative value offsets a positive one added earlier.
    */
   public class SpacingDecoration extends RecyclerView.ItemDecoration {
      private int spacing;

      public SpacingDecoration(int spacing) {
         this.spacing = spacing;
      }

      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
         outRect.left = spacing;
      }
   }
}
