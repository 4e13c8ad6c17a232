/*
 * Shows a folder listing in a RecyclerView, one row per DirectoryItem: folders are described by
 * their sub-folder and media-file counts, and media files offer a per-song popup menu. Callers
 * hand in the list through setItems, and onCreateViewHolder and onBindViewHolder forward to
 * inflateViewHolder and bindItem. Row taps reach the adapter's own onClick, which reads the item
 * from the row's tag and asks MainActivity to open it. The popup and its actions find the Song by
 * file path. If the media store has no record of the file, they scan it once and retry.
 */
package music.acsllc.musicplayer.directory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;

import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.delete.DeleteResult;
import music.acsllc.musicplayer.media.SongQuery;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.scanner.MediaScanner;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class DirectoryAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Host activity, used for strings and for the menu actions. onClick casts it to MainActivity,
     * so it must be one.
     */
    private FragmentActivity activity;
    /**
     * Rows in display order, held by reference and never copied. It is null until setItems is
     * called, and getItemCount reports that as zero rows.
     */
    private List<DirectoryItem> items;

    /**
     * Theme key of the host activity, used only to choose the song icon for media rows.
     */
    private String themeName;
    /**
     * Row colors are read once in the constructor and applied only when a holder is created, so
     * later theme changes do not reach existing rows.
     */
    private int primaryTextColor;
    private int secondaryTextColor;
    private int iconTint;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DirectoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    /**
     * Holds one row's views. As an inner class it reads the adapter's colors and items, and it
     * keeps the song popup opened from this row.
     */
    public class DirectoryViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView countView;
        final ImageView iconView;
        /**
         * Popup currently shown from this row; it is cleared on dismiss.
         */
        private PopupMenu2 popupMenu;
        final ImageView menuButton;

        DirectoryViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.directory_name);
            countView = (TextView) itemView.findViewById(R.id.directory_song_count);
            iconView = (ImageView) itemView.findViewById(R.id.directoryImage);
            menuButton = (ImageView) itemView.findViewById(R.id.popup_menu);

            // Coloring here rather than in bindItem works because the colors are the same for
            // every row.
            menuButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP);
            nameView.setTextColor(primaryTextColor);
            countView.setTextColor(secondaryTextColor);

            // The first attempt is allowed to scan the file if the media store has no matching
            // song.
            menuButton.setOnClickListener(v -> {
                openPopupMenu(true);
            });

        }
        /**
         * Builds and shows the song popup for the row's file; folders and non-media files get no
         * menu. If the path has no Song, or its songId is -1, and scanOnNotFound is true, the file
         * is scanned. When the scan completes, this method runs again with false, so a file the
         * scanner still cannot add ends the chain after one retry instead of looping.
         */
        private void openPopupMenu(boolean scanOnNotFound) {

            // The holder may be detached or waiting for a layout pass, and items.get would then
            // receive -1.
            if(getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            int position = getAdapterPosition();
            Context context = menuButton.getContext();

            // The position is read at click time, so it matches the current list rather than the
            // list at bind time.
            DirectoryItem directoryItem = items.get(position);
            if (!directoryItem.hasMedia) {
                return;
            }
            final Song song = SongQuery.findByPath(context, directoryItem.path);
            if (song == null || song.songId == -1) {
                // Not in the media store yet: scan the file once and retry
                if (scanOnNotFound) {
                    MediaScanner.scan(Collections.singletonList(directoryItem.path), Collections.emptyList(), false, false, new MediaScanner.ScanListener() {
                        @Override
                        public void onScanned(String path) {
                        }

                        @Override
                        public void onScanComplete() {
                            openPopupMenu(false);
                        }
                    });
                }
                return;
            }
            else {

                // The popup is titled with the song's title. Every item click goes to
                // handleMenuItem with a fresh one-scan retry allowance.
                popupMenu = new PopupMenu2.PopupMenuBuilder(context, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.popup_song, menu);

                        // These five items are forced visible, whatever the menu resource
                        // declares.
                        menu.findItem(R.id.popup_song_share).setVisible(true);
                        menu.findItem(R.id.edit_tags).setVisible(true);
                        menu.findItem(R.id.set_as_ringtone).setVisible(true);
                        menu.findItem(R.id.popup_song_delete).setVisible(true);
                        menu.findItem(R.id.song_info).setVisible(true);
                    }

                    @Override
                    public void onMenuItemClick(MenuItem menuItem) {
                        DirectoryViewHolder.this.handleMenuItem(menuItem, true);
                    }

                    @Override
                    public void onDismiss() {
                        popupMenu = null;
                    }
                }).setTitle(song.title).show();
            }
        }

        /**
         * Runs the chosen popup action for the row's song. The song is looked up again by path
         * rather than reused from the popup, with the same one-time scan-and-retry (scanOnNotFound
         * false on the retry). Each action except song info logs an analytics event under one
         * shared category before it acts.
         */
        private void handleMenuItem(MenuItem item, boolean scanOnNotFound) {
            if(getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            int position = getAdapterPosition();
            Activity activity = DirectoryAdapter.this.activity;

            DirectoryItem directoryItem = items.get(position);
            final Song song;
            if (!directoryItem.hasMedia) {
                return;
            }
            song = SongQuery.findByPath(activity, directoryItem.path);
            if (song == null || song.songId == -1) {
                // Not in the media store yet: scan the file once and retry
                if (scanOnNotFound) {
                    MediaScanner.scan(Collections.singletonList(directoryItem.path), Collections.emptyList(), false, false, new MediaScanner.ScanListener() {
                        @Override
                        public void onScanned(String path) {
                        }

                        @Override
                        public void onScanComplete() {
                            handleMenuItem(item, false);
                        }
                    });
                }
                return;
            }
            else {

                // Item ids not listed here do nothing.
                switch (item.getItemId()) {
                    case R.id.edit_tags:
                        AnalyticsUtils.logEvent(activity, "文件浏览歌曲更多", "Edit tags");
                        NavigationUtils.openSongTagEditor((Context) activity, song);
                        break;
                    case R.id.popup_song_addto_playlist:
                        AnalyticsUtils.logEvent(activity, "文件浏览歌曲更多", "Add to playlist");
                        PlaylistBackup.showAddToPlaylist(DirectoryAdapter.this.activity, Collections.singletonList(song.path));
                        break;
                    case R.id.popup_song_addto_queue:
                        AnalyticsUtils.logEvent(activity, "文件浏览歌曲更多", "Add to queue");
                        PlaybackController.addToQueue(activity, new long[]{song.songId}, -1, MusicUtils.MediaGroup.NA);
                        break;
                    // Deletion is not done here. A DeleteResult is published on the shared event
                    // subject for its subscribers to carry out.
                    case R.id.popup_song_delete:
                        AnalyticsUtils.logEvent(activity, "文件浏览歌曲更多", "Delete from device");
                        PlayerBroadcastRelay.eventSubject.onNext(new DeleteResult(activity, Collections.singletonList(song)));
                        break;
                    case R.id.popup_song_play:
                        AnalyticsUtils.logEvent(activity, "文件浏览歌曲更多", "Play");
                        // Starting playback is handed to BackgroundRunner rather than run on the
                        // calling thread.
                        BackgroundRunner.submit(() -> {
                            PlaybackController.playQueue(activity, new long[]{song.songId}, 0, -1, MusicUtils.MediaGroup.NA, false);
                        });
                        break;
                    case R.id.popup_song_play_next:
                        AnalyticsUtils.logEvent(activity, "文件浏览歌曲更多", "PlayNext");
                        PlaybackController.enqueueNext(activity, new long[]{song.songId}, -1, MusicUtils.MediaGroup.NA);
                        break;
                    case R.id.popup_song_share:
                        AnalyticsUtils.logEvent(activity, "文件浏览歌曲更多", "Share");
                        MusicUtils.shareSong(activity, song.path);
                        break;
                    case R.id.set_as_ringtone:
                        AnalyticsUtils.logEvent(activity, "文件浏览歌曲更多", "Set as ringtone");
                        MusicUtils.setAsRingtone(DirectoryAdapter.this.activity, song);
                        break;
                    case R.id.song_info:
                        Dialog dlg = MusicUtils.showSongInfo(activity, song);
                        dlg.show();
                        break;
                }

            }
        }
    }

    /**
     * Reads all theme values once. themeName comes from the passed activity, while the three
     * colors come from the theme key of the application context.
     */
    public DirectoryAdapter(FragmentActivity a) {
        activity = a;

        themeName = ThemeUtils.getThemeKey(a);

        String themeSettings = ThemeUtils.getThemeKey(AppContext.getInstance().getContext());
        primaryTextColor = e_2.n(AppContext.getInstance().getContext(), themeSettings);
        secondaryTextColor = e_2.p(AppContext.getInstance().getContext(), themeSettings);
        iconTint = e_2.D(AppContext.getInstance().getContext(), themeSettings);
    }

    // Replaces the items shown; callers are responsible for notifying changes
    public void setItems(List<DirectoryItem> list) {
        items = list;
    }

    public DirectoryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, because RecyclerView adds item
        // views itself.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory, parent, false);
        return new DirectoryViewHolder(rowView);
    }

    /**
     * Fills a row from items at position. Both branches set the visibility of the count and the
     * menu button, because a recycled holder keeps whatever state the previous item left.
     */
    public void bindItem(DirectoryViewHolder holder, int position) {

        DirectoryItem item = items.get(position);
        holder.nameView.setText(item.name);

        if (item.isFolder) {
            holder.menuButton.setVisibility(View.GONE);
            holder.countView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(R.drawable.ic_folder_open);
            holder.countView.setText("");
            // isEmpty takes priority over the counts. An empty folder always shows the
            // directory_empty string, whatever its counts hold.
            if (item.isEmpty) {
                holder.countView.setText(R.string.directory_empty);
            }
            else {
                StringBuilder stringBuilder = new StringBuilder();
                // Counts of -1, the DirectoryItem default, are skipped just like zero. For
                // example, 2 sub-folders and 1 media file give the plural sub-folder string, then
                // ", ", then the singular media-file string.
                if (item.subFolderCount > 0) {
                    stringBuilder.append(activity.getString(item.subFolderCount == 1 ? R.string.count_sub_folder : R.string.count_sub_folders, item.subFolderCount));
                }
                if (item.mediaFileCount > 0) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(activity.getString(item.mediaFileCount == 1 ? R.string.count_media_file : R.string.count_media_files, item.mediaFileCount));
                }
                // Reached only when no text was added and mediaFileCount is 0 (subFolderCount 0 or
                // -1), and shows the singular string with 0. If mediaFileCount is -1, the text
                // stays empty.
                if (stringBuilder.length() == 0 && item.mediaFileCount == 0) {
                    stringBuilder.append(activity.getString(R.string.count_media_file, 0));
                }
                holder.countView.setText(stringBuilder);
            }
        }
        else {
            holder.countView.setVisibility(View.GONE);
            // Media files get the theme's song icon and a menu button; other files get a generic
            // icon and no menu, matching openPopupMenu's early return for them.
            holder.iconView.setImageResource(item.hasMedia ?
                    ThemeHelper.getDefaultSongIconForTheme(activity, themeName, false) :
                    R.drawable.ic_unknow);
            if(item.hasMedia) {
                holder.menuButton.setVisibility(View.VISIBLE);
            } else {
                holder.menuButton.setVisibility(View.GONE);
            }
        }

        // The tag carries the item to onClick, so no position lookup is needed there. The adapter
        // itself is the one listener for all rows.
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(this);

    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View v) {
        // Rows whose tag is not a DirectoryItem are ignored. Folders and files alike are passed to
        // openDirectory.
        if (v.getTag() instanceof DirectoryItem) {
            DirectoryItem item = (DirectoryItem) v.getTag();
            ((MainActivity) activity).openDirectory(item);
        }
    }

}
