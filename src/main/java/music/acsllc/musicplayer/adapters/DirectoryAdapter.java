/*
 * Shows music folders, held as Album objects, in a RecyclerView, followed by three fixed button
 * rows at positions size, size+1 and size+2. Tapping a folder opens its detail screen. The
 * folder's popup menu loads the full song list on an io thread, filters it to the folder path
 * taken from albumArtistName, and hands ids or paths to playback or playlist code on the main
 * thread. Ignoring a folder saves an exclude entry in the background and then removes the row.
 * Folder rows carry an ad slot, filled at every adInterval-th position when the relay's session
 * flag matches.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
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

import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.ToLongFunction;
import com.afollestad.appthemeengine.e_2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Collections;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.fragments.PlaylistFragment;
import music.acsllc.musicplayer.model.Album;
import music.acsllc.musicplayer.model.IncludeExcludeItem;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MediaFileUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;
import music.acsllc.musicplayer.widgets.IndexScrollable;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.provider.MediaStoreProvider;
import music.acsllc.musicplayer.tasks.BackgroundRunner;

public class DirectoryAdapter extends SectionedAdapter<RecyclerView.ViewHolder> implements IndexScrollable {

   /**
    * Positions below its size are folder rows. setDirectories replaces it, and the ignore action
    * removes entries from it in place.
    */
   private List<Album> directories;
   private Activity activity;
   private String themeKey;
   private int primaryTextColor;
   private int secondaryTextColor;
   private int accentColor;
   /**
    * Read once in the constructor and used as a modulus in onBindViewHolder, so it must be
    * non-zero.
    */
   private final int adInterval;

   public DirectoryAdapter(Activity activity, List<Album> directories) {
      this.directories = directories;
      this.activity = activity;

      themeKey = ThemeUtils.getThemeKey(activity);
      primaryTextColor = e_2.n(this.activity, themeKey);
      secondaryTextColor = e_2.p(this.activity, themeKey);
      accentColor = e_2.D(this.activity, themeKey);
      adInterval = AdConfig.getAdInterval(activity);
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // View type 0 inflates a folder row and 1 a button row. getItemViewType returns only these
      // two, so the null branch is never taken.
      switch (viewType) {
         case 0:
            return new DirectoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory, parent, false));

         case 1:
            return new BottomButtonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bottom_button, parent, false));

         default:
            return null;
      }
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

      if (holder instanceof BottomButtonHolder) {
         BottomButtonHolder holder1 = (BottomButtonHolder) holder;
         // Button rows are told apart by their offset from the folder count. With 10 folders,
         // position 10 shows the hidden-directory label, 11 the directories label, and 12 the
         // scan-library label.
         if (position == directories.size()) {
            holder1.label.setText(R.string.hidden_directory);
            holder1.icon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_icon_hidden_folders));
            // Only the first button row shows its separator.
            holder1.separator.setVisibility(View.VISIBLE);
         } else if (position == directories.size() + 1) {
            holder1.label.setText(R.string.directories);
            holder1.icon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_directory_search));
            holder1.separator.setVisibility(View.GONE);
         } else {
            holder1.label.setText(R.string.scan_library);
            holder1.separator.setVisibility(View.GONE);
            holder1.icon.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_scan));
         }
      } else {
         Album directory = directories.get(position);

         DirectoryViewHolder holder1 = (DirectoryViewHolder) holder;

         holder1.directoryName.setText(directory.albumName);

         String songCount = MusicUtils.getQuantityText(activity, R.plurals.Nsongs, directory.songCount);

         holder1.songCount.setText(songCount);

         if (MusicUtils.isAtLeastLollipop()) {
            // The transition name includes the position, so it matches the shared-element name
            // built in onClick for the same row. Transition names exist from Lollipop on.
            holder1.artwork.setTransitionName("transition_directory_art" + position);
         }

         // An ad is shown when the position is a multiple of adInterval (with an interval of 5:
         // positions 0, 5, 10) and sessionFlag equals 3 if playerTypeSwitchEnabled is true, or 2
         // otherwise. Every bind calls either updateAd or hideAd, so a recycled row never keeps an
         // old ad state.
         if (position % adInterval == 0
                 && PlayerBroadcastRelay.sessionFlag == ((PlayerBroadcastRelay.playerTypeSwitchEnabled) ? 2 : 1) + 1) {
            holder1.updateAd();
         } else {
            holder1.hideAd();
         }


      }
   }

   @Override
   public int getItemViewType(int position) {
      // With a null list every position is a button row.
      if (directories != null && position < directories.size()) {
         return 0;
      } else {
         return 1;
      }
   }

   @Override
   public int getItemCount() {
      int count = 0;
      if (directories != null) {
         count = directories.size();
      }
      // The three button rows are always added, so a null or empty folder list still shows the
      // three buttons.
      count += 3;

      return count;
   }

   @Override
   public String getSectionName(int position) {
      // Returns the first character of the folder name at that position, or an empty string when
      // the list is null or empty.
      if (directories != null && directories.size() != 0) {
         return Character.toString(directories.get(position).albumName.charAt(0));
      } else {
         return "";
      }
   }

   /**
    * Does not notify the adapter; refreshing the views is left to the caller.
    */
   public void setDirectories(List<Album> directories) {
      this.directories = directories;
   }

   @Override
   protected List<? extends IndexItem> getItems() {
      return directories;
   }

   /**
    * Reads the current song list and keeps only the songs whose path is in folderPath.
    * It yields their ids in list order because the playback calls take a long[].
    */
   private Single<long[]> getFolderSongIds(final String folderPath) {
      // blockingFirst waits for DataManager's first song list, with an empty list as the default,
      // and Schedulers.io keeps that wait off the main thread. A folder with no matching songs
      // yields an empty array.
      return Single.fromCallable(() -> com.annimon.stream.Stream.of((List<Song>) DataManager.getInstance()
              .getSongs()
              .blockingFirst(Collections.emptyList()))
              .filter((Predicate<Song>) song -> MediaFileUtils.isSameFolder(song.path, folderPath))
              .mapToLong((ToLongFunction<Song>) song -> song.songId)
              .toArray())
              .subscribeOn(Schedulers.io());
   }

   /**
    * Same pipeline as getFolderSongIds but collects paths, because the add-to-playlist dialog
    * takes paths rather than ids.
    */
   private Single<List<String>> getFolderSongPaths(final String folderPath) {
      return Single.fromCallable(() -> com.annimon.stream.Stream.of((List<Song>) DataManager.getInstance()
              .getSongs()
              .blockingFirst(Collections.emptyList()))
              .filter((Predicate<Song>) song -> MediaFileUtils.isSameFolder(song.path, folderPath))
              .map((com.annimon.stream.function.Function<Song, String>) song -> song.path)
              .toList())
              .subscribeOn(Schedulers.io());
   }

   /**
    * The action depends on the position when tapped: size opens settings, size+1 opens the theme
    * chooser, and any other position opens the scan screen.
    */
   private class BottomButtonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      final View directoryButton;
      final TextView label;
      final ImageView icon;
      final View separator;

      BottomButtonHolder(View itemView) {
         super(itemView);

         // This local lookup only sets the text color; the same view is found again below for the
         // label field.
         TextView label = (TextView) itemView.findViewById(R.id.name);
         label.setTextColor(e_2.n(activity, themeKey));

         separator =  itemView.findViewById(R.id.seperate_line);
         icon = (ImageView) itemView.findViewById(R.id.icon);
         this.label = (TextView) itemView.findViewById(R.id.name);

         // The separator uses the dark color on light themes and the light color otherwise.
         separator.setBackgroundColor(itemView.getContext().getResources().getColor(ThemeHelper.isLightTheme(itemView.getContext()) ? R.color.seperate_dark : R.color.seperate_light));

         directoryButton = itemView.findViewById(R.id.directory_btn);
         // The listener sits on the directory_btn child, not on the whole item view.
         directoryButton.setOnClickListener(this); 
      }

      @Override
      public void onClick(View v) {
         int position = getAdapterPosition();
         if (position == DirectoryAdapter.this.directories.size()) {
            NavigationUtils.openSettingsFragment(activity);
         } else if (position == DirectoryAdapter.this.directories.size() + 1) {
            NavigationUtils.openThemeChooserFragment(activity);
         } else {
            NavigationUtils.openScanScreen(activity);
         }
      }
   }

   public class DirectoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      protected TextView directoryName;
      protected TextView songCount;
      protected ImageView artwork;
      private final ImageView popupButton;
      private LinearLayout adContainer;
      /**
       * Non-null while this row's popup is open, which blocks a second popup until onDismiss
       * clears it.
       */
      private PopupMenu2 popupMenuHelper;
      protected View footer;

      public DirectoryViewHolder(View itemView) {
         super(itemView);
         this.directoryName = (TextView) itemView.findViewById(R.id.directory_name);
         this.songCount = (TextView) itemView.findViewById(R.id.directory_song_count);
         this.artwork = (ImageView) itemView.findViewById(R.id.directoryImage);
         this.adContainer = (LinearLayout) itemView.findViewById(R.id.ad_layout);
         this.footer = itemView.findViewById(R.id.footer);
         // set click listener on whole view
         itemView.setOnClickListener(this);

         directoryName.setTextColor(primaryTextColor);
         songCount.setTextColor(secondaryTextColor);

         this.popupButton = (ImageView) this.itemView.findViewById(R.id.popup_menu);
         this.popupButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

         setupPopupMenu();
      }

      @Override
      public void onClick(View v) {

         if (getAdapterPosition() == -1) {
            return;
         }

         // Opens the folder at the tapped position, passing the artwork as a shared element under
         // the name set at bind time.
         NavigationUtils.openFolderDetail(
                 activity,
                 directories.get(getAdapterPosition()),
                 new Pair<View, String>(
                         artwork,
                         "transition_directory_art" + getAdapterPosition())
         );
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

            final Album directory = directories.get(position);
            popupMenuHelper = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
               @Override
               public void onCreateMenu(MenuInflater inflater, Menu menu) {
                  inflater.inflate(R.menu.popup_song, menu);
                  // Reuses the song popup menu and additionally makes the ignore item visible.
                  menu.findItem(R.id.popup_ignore).setVisible(true);
               }

               @Override
               public void onMenuItemClick(MenuItem item) {
                  handlePopupItem(item);
               }

               @Override
               public void onDismiss() {
                  popupMenuHelper = null;
               }
            })
                    .setTitle(directory.albumName)
                    .show();
         });
      }

      private void handlePopupItem(MenuItem item) {
         // Read when the menu item is chosen. The ignore branch captures this value for
         // notifyItemRemoved.
         int position = getAdapterPosition();
         if (position == -1) {
            return;
         }

         final Album directory = directories.get(position);
         switch (item.getItemId()) {
            case R.id.popup_ignore:
               AnalyticsUtils.logEvent(activity, "Folder\u66f4\u591a", "Ignore");
               Completable.fromAction(() -> {
                  // The exclude entry is keyed by the folder path in albumArtistName, with type 1.
                  IncludeExcludeItem ignoreItem = new IncludeExcludeItem(directory.albumArtistName, 1);
                  MediaStoreProvider.getInstance().saveItem(activity, ignoreItem);
               })
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(() -> {
                                  // Runs on the main thread only after the save succeeds. It sends
                                  // an update broadcast, removes the same Album object from the
                                  // list, and notifies removal at the captured position. A failure
                                  // is only printed, and the row stays.
                                  PlaylistFragment.sendUpdateBroadcast(activity, -1L);
                                  directories.remove(directory);
                                  notifyItemRemoved(position);
                               },
                               error -> ThrowableExtension.printStackTrace(error)
                       );
               break;

            case R.id.popup_song_play_next:
               AnalyticsUtils.logEvent(activity, "Folder\u66f4\u591a", "PlayNext");
               // Loads the folder's ids off the main thread, then inserts them after the current
               // track on the main thread.
               getFolderSongIds(directory.albumArtistName)
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe((ids) -> PlaybackController.enqueueNext(activity,
                                       ids, -1, MusicUtils.MediaGroup.NA),
                               error -> ThrowableExtension.printStackTrace(error)
                       );
               break;

            case R.id.popup_song_addto_queue:
               AnalyticsUtils.logEvent(activity, "Folder\u66f4\u591a", "Add to queue");
               getFolderSongIds(directory.albumArtistName)
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe((ids) -> PlaybackController.addToQueue(activity,
                                       ids, -1, MusicUtils.MediaGroup.NA),
                               error -> ThrowableExtension.printStackTrace(error)
                       );
               break;

            case R.id.popup_song_play:
               AnalyticsUtils.logEvent(activity, "Folder\u66f4\u591a", "Play");
               // Plays the folder's songs from index 0. The playQueue call itself is handed to
               // BackgroundRunner after the ids arrive on the main thread.
               getFolderSongIds(directory.albumArtistName)
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(songIds -> BackgroundRunner.submit(() ->
                               PlaybackController.playQueue(activity, songIds, 0, -1, MusicUtils.MediaGroup.NA, false)),
                               error -> ThrowableExtension.printStackTrace(error)
                       );
               break;

            case R.id.popup_song_addto_playlist:
               AnalyticsUtils.logEvent(activity, "Folder\u66f4\u591a", "Add to playlist");
               // Loads the folder's song paths, then opens the add-to-playlist dialog on the main
               // thread.
               getFolderSongPaths(directory.albumArtistName)
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe((songs) -> PlaylistBackup.showAddToPlaylist(
                                       (FragmentActivity) activity, songs),
                               error -> ThrowableExtension.printStackTrace(error)
                       );
               break;
         }

      }

      /**
       * When AdManager reports an ad ready, the container is made visible before showAd fills it.
       * Otherwise the slot is cleared through hideAd.
       */
      public void updateAd() {
         if (AdManager.getInstance().isAdReady()) {
            if (!adContainer.isShown()) {
               adContainer.setVisibility(View.VISIBLE);
            }
            AdManager.getInstance().showAd(activity, adContainer);
         } else {
            hideAd();
         }
      }

      /**
       * Collapses the container and drops any previous ad views, so a recycled row does not keep
       * an earlier ad. The checks skip calls when nothing would change.
       */
      public void hideAd() {
         if (adContainer.getVisibility() != View.GONE) {
            adContainer.setVisibility(View.GONE);
         }
         if (adContainer.getChildCount() > 0) {
            adContainer.removeAllViews();
         }
      }

   }

}
