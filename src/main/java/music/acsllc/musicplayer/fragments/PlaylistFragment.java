/*
 * Shows all playlists in a RecyclerView, with a header row for creating playlists and a menu for
 * settings, backup and restore. loadPlaylists is the single refresh path. It builds the full list
 * on the IO thread, diffs it against the adapter's current list on the main thread, and applies
 * the diff. A refresh runs when the view is created, on debounced local
 * "action_update_playlist_action" broadcasts, on player errors, after a restore that brings back
 * playlists, and on certain activity results. Every Rx subscription goes into one
 * CompositeDisposable, which onDestroyView clears along with unbinding the views and leaving the
 * player listeners.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.BackpressureStrategy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.util.DiffUtil;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.e_2;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cantrowitz.rxbroadcast.RxBroadcast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.BaseActivity;
import music.acsllc.musicplayer.adapters.PlaylistAdapter;
import music.acsllc.musicplayer.ads.BannerType;
import music.acsllc.musicplayer.dialogs.CreatePlaylistDialog;
import music.acsllc.musicplayer.pairing.GenericDiffCallback;
import music.acsllc.musicplayer.callback.PlaybackCallbacks;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.sheet.BottomSheetMenu;
import music.acsllc.musicplayer.storage.BackupPaths;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.database.OnlineRepository;

public class PlaylistFragment extends BaseFragment implements PlaybackCallbacks {
    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Built by setupHeader and handed to the adapter, so it must exist before setupAdapter runs.
     * loadPlaylists writes the playlist count into its tv_count view.
     */
    View headerView;

    private PlaylistAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Unbinder unbinder;
    private AsyncTask loadTask = null;

    private AppPreferences prefs;
    private boolean isBackupEnabled;
    /**
     * clear() rather than dispose() is used in onDestroyView, so this same container keeps
     * accepting subscriptions if the view is created again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public PlaylistFragment() {
    }

    /**
     * Any component can trigger a refresh with this local broadcast. The receivers here reload
     * every playlist whatever id is sent.
     */
    public static void sendUpdateBroadcast(Context context, long playlistId) {
        Intent intent = new Intent("action_update_playlist_action");
        intent.putExtra("playlist_id", playlistId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onError() {
        // A playback error from the player callbacks reloads the list.
        loadPlaylists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getInstance(getActivity());
        isBackupEnabled = prefs.isAutoPlaylistShown();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs a page view each time the fragment becomes visible to the user.
        if (getUserVisibleHint()) {
            AnalyticsUtils.logPageView(getActivity(), "Playlist页面");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        // Binding must come first, because setupHeader, setupAdapter and loadPlaylists use
        // recyclerView and progressBar. The Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, rootView);

        com.afollestad.appthemeengine.c.b_2.a(progressBar,
                e_2.j(getActivity(), ThemeUtils.getThemeKey(getActivity())), false);
        // Order matters. The header has to exist before the adapter takes it, and the adapter has
        // to exist before loadPlaylists diffs against adapter.getPlaylists().
        setupHeader();
        setupAdapter();
        loadPlaylists();

        ((BaseActivity) getActivity()).addPlayerListener(this);
        IntentFilter intentFilter = new IntentFilter("action_update_playlist_action");
        disposables.add(
                RxBroadcast.fromLocalBroadcast(getActivity(), intentFilter)
                        .toFlowable(BackpressureStrategy.LATEST)
                        .debounce(1_000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(intent -> {
                            switch (intent.getAction()) {
                                case "action_update_playlist_action":
                                    long playlistId = intent.getLongExtra("playlist_id", -1);
                                    if (playlistId >= 0) {
                                        loadPlaylists();
                                    } else
                                        loadPlaylists();
                                    break;
                            }
                        }, throwable -> {
                            Logger.error("Playlist", "PlayerPresenter: Error sending broadcast", throwable);
                        }));

        // When a HOME_BANNER event arrives and the relay's sessionFlag is one more than the switch
        // flag, row 0 is redrawn if the adapter has any rows. With the switch on, for example,
        // that flag is 1, so only a sessionFlag of 2 redraws.
        disposables.add(
                PlayerBroadcastRelay.settingsSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(bannerType -> {
                            if (bannerType == BannerType.HOME_BANNER) {
                                int sessionFlag = PlayerBroadcastRelay.playerTypeSwitchEnabled ? 1 : 0;
                                if (PlayerBroadcastRelay.sessionFlag == sessionFlag + 1) {
                                    int count = adapter.getItemCount();
                                    if (count > 0) {
                                        adapter.notifyItemChanged(0);
                                    }
                                }
                            }
                        }, throwable -> {
                            ThrowableExtension.printStackTrace(throwable);
                        })
        );
        return rootView;
    }

    /**
     * Themes the header's icons and text. The add icon opens the create dialog. The more icon
     * opens the backup menu and clears the new-feature badge on its first tap.
     */
    private void setupHeader() {
        final Context context = getActivity();
        headerView = LayoutInflater.from(context).inflate(R.layout.header_add_playlist, null);
        String themeName = ThemeUtils.getThemeKey(context);
        int mColor = e_2.D(context, themeName);
        int textColorPrimary = e_2.n(context, themeName);
        int textColorSecondary = e_2.p(context, themeName);
        ImageView icon = (ImageView) headerView.findViewById(R.id.iv_add_play_list);
        ImageView more = (ImageView) headerView.findViewById(R.id.playlist_more);
        TextView count = (TextView) headerView.findViewById(R.id.tv_count);
        TextView title = (TextView) headerView.findViewById(R.id.tv_title);

        count.setTextColor(textColorSecondary);
        title.setTextColor(textColorPrimary);
        icon.setColorFilter(mColor);
        icon.setOnClickListener(v -> {
            // isAdded() guards both click handlers, because a click can arrive after the fragment
            // has detached, when getActivity() and getString() would not be usable.
            if (!isAdded()) return;
            showCreatePlaylistDialog();
        });
        more.setColorFilter(mColor);
        more.setOnClickListener(v -> {
            if (!isAdded()) return;
            // The first tap clears the stored flag and hides the badge at once; later taps go
            // straight to the menu.
            if (AppPreferences.getInstance(context).isPlaylistBackupNew()) {
                AppPreferences.getInstance(context).setPlaylistBackupNew(false);
                ImageView newFeatureFlag = (ImageView) headerView.findViewById(R.id.new_feature_flag);
                newFeatureFlag.setVisibility(View.GONE);
            }
            showPlaylistMenu(v);
        });
        // The badge's starting state comes from the same stored flag, so it stays hidden for good
        // once the more menu has been opened.
        ImageView newFeatureFlag = (ImageView) headerView.findViewById(R.id.new_feature_flag);
        if (AppPreferences.getInstance(context).isPlaylistBackupNew()) {
            newFeatureFlag.setVisibility(View.VISIBLE);
        } else {
            newFeatureFlag.setVisibility(View.GONE);
        }
    }

    private void showPlaylistMenu(View parent) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), parent);
        popupMenu.inflate(R.menu.menu_playlist);
        popupMenu.setOnMenuItemClickListener(item -> {
            // Manage opens settings, backup asks for or starts a manual backup, and restore first
            // checks that a backup exists. The listener returns false for every item.
            switch (item.getItemId()) {
                case R.id.manage_playlist:
                    NavigationUtils.openSettings(getActivity());
                    break;
                case R.id.backup_playlist:
                    onManualBackup();
                    break;
                case R.id.restore_playlist:
                    checkAndRestore();
                    break;
            }
            return false;
        });
        popupMenu.show();
    }

    private void checkAndRestore() {
        disposables.add(
                Single.fromCallable(() -> {
                    FragmentActivity activity = getActivity();
                    AppPreferences preferences = AppPreferences.getInstance(activity);
                    long userBackup = preferences.getLastUserBackupPlaylist();
                    long autoBackup = preferences.getLastAutoBackupPlaylist();
                    // no backup time recorded yet: try importing the backup files first
                    if (userBackup == 0) {
                        File file = new File(BackupPaths.getUserBackupDir(activity));
                        PlaylistBackup.readInfo(activity, file, false);
                        userBackup = preferences.getLastUserBackupPlaylist();
                    }
                    if (autoBackup == 0) {
                        File file = new File(BackupPaths.getAutoBackupDir(activity));
                        PlaylistBackup.readInfo(activity, file, true);
                        autoBackup = preferences.getLastAutoBackupPlaylist();
                    }
                    // True if either kind of backup has a time. For example, a user time of 0 with
                    // a nonzero auto time still offers the restore sheet.
                    return userBackup != 0 || autoBackup != 0;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(hasBackup -> {
                            if (!hasBackup) {
                                showNoBackupMessage();
                            } else {
                                // The sheet lets the user choose which backup to restore, manual
                                // or automatic; dismissing it does nothing.
                                new BottomSheetMenu.Builder(getActivity(), new BottomSheetMenu.Listener() {
                                    @Override
                                    public void onManualBackup() {
                                        restorePlaylists(false);
                                    }

                                    @Override
                                    public void onAutoBackup() {
                                        restorePlaylists(true);
                                    }

                                    @Override
                                    public void onDismiss() {

                                    }
                                })
                                        .setTitle(getString(R.string.restore_sheet_title))
                                        .showMenu();
                            }
                        }, throwable -> {
                            ThrowableExtension.printStackTrace(throwable);
                        })
        );
    }

    private void showNoBackupMessage() {
        // Anchored to the activity's toast_position view. Any failure, such as a missing view or a
        // detached fragment, is only logged.
        try {
            Snackbar.make(getActivity().findViewById(R.id.toast_position), R.string.no_backup, Snackbar.LENGTH_SHORT).show();
        } catch (Throwable throwable) {
            ThrowableExtension.printStackTrace(throwable);
        }
    }

    private void onManualBackup() {
        AppPreferences preferences = AppPreferences.getInstance(getActivity());
        long lastBackupTime = preferences.getLastUserBackupPlaylist();
        // With no earlier manual backup, the backup starts at once. Otherwise a dialog shows the
        // last backup date in the device locale, such as a short month name, day and year, and the
        // backup starts only when the user confirms.
        if (lastBackupTime == 0) {
            AnalyticsUtils.logEvent(getActivity(), "BackupPlaylist", "手动备份/开始");
            performBackup();
        } else {
            Calendar rightNow = Calendar.getInstance();
            rightNow.setTimeInMillis(lastBackupTime);
            SimpleDateFormat dfm = new SimpleDateFormat("MMM d, yyyy", context.getResources().getConfiguration().locale);
            String lastBackupDate = dfm.format(rightNow.getTime());
            try {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.backup_title)
                        .content(getString(R.string.last_backup, lastBackupDate))
                        .positiveText(R.string.backup)
                        .negativeText(R.string.dialog_cancel)
                        .onPositive((dialog, which) -> {
                            AnalyticsUtils.logEvent(getActivity(), "BackupPlaylist", "手动备份/开始");
                            performBackup();
                        })
                        .show();
            } catch (Throwable e) {
                // A failure to build or show the dialog is only logged, and no backup runs.
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Restores either the manual or the automatic backup in the background. The list is reloaded
     * only when at least one playlist came back, but the success toast is shown even for zero. On
     * failure, a snackbar is shown, analytics are logged and the error is printed.
     */
    private void restorePlaylists(boolean isAutoBackup) {
        disposables.add(
                PlaylistBackup.restoreBackup(context, isAutoBackup)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(nums -> {
                            if (nums > 0) {
                                loadPlaylists();
                            }
                            ToastHelper.makeToast(context, getString(R.string.restore_playlist_success), Toast.LENGTH_SHORT).show2();
                            AnalyticsUtils.logEvent(getActivity(), "RestorePlaylist", (isAutoBackup ? "自动备份" : "手动备份") + "恢复成功");
                        }, throwable -> {
                            try {
                                Snackbar.make(getActivity().findViewById(R.id.toast_position), getString(R.string.restore_playlist_fail), Snackbar.LENGTH_LONG).show();
                            } catch (Throwable t) {
                                ThrowableExtension.printStackTrace(t);
                            }
                            AnalyticsUtils.logEvent(getActivity(), "RestorePlaylist", (isAutoBackup ? "自动备份" : "手动备份") + "恢复失败");
                            ThrowableExtension.printStackTrace(throwable);
                        })
        );
    }

    /**
     * Backs up the list the adapter currently holds, as last set by loadPlaylists. The success
     * path shows a toast and logs analytics.
     */
    private void performBackup() {
        disposables.add(
                PlaylistBackup.backupUserPlaylists(getActivity(), adapter.getPlaylists())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(nums -> {
                            ToastHelper.makeToast(context, getString(R.string.backup_playlist_success), Toast.LENGTH_SHORT).show2();
                            AnalyticsUtils.logEvent(getActivity(), "BackupPlaylist", "手动备份/备份成功");
                        }, throwable -> {
                            // If the fragment is no longer attached, none of the failure handling
                            // runs, including putting the earlier backup back.
                            if (!isAdded()) return;
                            AnalyticsUtils.logEvent(getActivity(), "BackupPlaylist", "手动备份/备份失败");
                            try {
                                ToastHelper.makeToast(context, getString(R.string.backup_playlist_fail), Toast.LENGTH_SHORT).show2();
                                //备份失败，恢复备份
                                String source = BackupPaths.getUserBackupDir(context);
                                String temp = BackupPaths.getUserOldDir(context);
                                File sourceFile = new File(source);
                                File tempFile = new File(temp);
                                if (sourceFile.exists()) {
                                    //删除备份不完整文件
                                    BackupPaths.deleteFile(sourceFile);
                                }
                                tempFile.renameTo(sourceFile);
                            } catch (Throwable t) {
                                ThrowableExtension.printStackTrace(t);
                            }
                            ThrowableExtension.printStackTrace(throwable);
                        })
        );
    }

    public void showCreatePlaylistDialog() {
        // Opens the create dialog with no songs, so a successful create leads to the new-playlist
        // screen rather than adding tracks.
        AnalyticsUtils.logEvent(getActivity(), "Playlist创建", "点击创建入口");
        CreatePlaylistDialog.newInstance()
                .show(getActivity().getSupportFragmentManager(),"CREATE_PLAYLIST");
    }

    private void setupAdapter() {
        setupLayoutManager();
        // Starts with an empty list; loadPlaylists fills it through the diff path.
        adapter = new PlaylistAdapter(getActivity(), new ArrayList<>(), headerView);
        recyclerView.setAdapter(adapter);
    }

    private void setupLayoutManager() {
        layoutManager = new WrapLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Picks the "dark_theme" or "light_theme" key from the default shared preference
        // "dark_theme", which is false when unset.
        if (prefs.getBoolean("dark_theme", false)) {
            com.afollestad.appthemeengine.a_2.a(this, "dark_theme");
        } else {
            com.afollestad.appthemeengine.a_2.a(this, "light_theme");
        }

        IntentFilter intentFilter = new IntentFilter("action_update_playlist_action");
        disposables.add(
                RxBroadcast.fromLocalBroadcast(getActivity(), intentFilter)
                        .toFlowable(BackpressureStrategy.LATEST)
                        .debounce(1_000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(intent -> {
                            switch (intent.getAction()) {
                                case "action_update_playlist_action":
                                    long playlistId = intent.getLongExtra("playlist_id", -1);
                                    if (playlistId >= 0) {
                                        loadPlaylists();
                                    } else
                                        loadPlaylists();
                                    break;
                            }
                        }, throwable -> {
                            Logger.error("Playlist", "PlayerPresenter: Error sending broadcast", throwable);
                        }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached and the subscriptions cleared before unbind(), because unbinding
        // sets recyclerView and progressBar to null. Clearing also stops pending loads, so their
        // callbacks cannot reach views that are already unbound.
        recyclerView.setAdapter(null);
        disposables.clear();
        unbinder.unbind();
        ((BaseActivity) getActivity()).removePlayerListener(this);

        MusicUtils.cancelTask(loadTask);
        loadTask = null;
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onComplete() {

    }

    public void loadPlaylists() {

        // The map step calls getString(), which needs an attached fragment, so a reload requested
        // while detached is simply skipped.
        if (!isAdded()) return;

        disposables.add(
                PlaylistProvider.getPlaylists().map(list -> {
                    // Only the provider's playlists are sorted. The built-in and favourite entries
                    // are placed afterwards, in front of them.
                    PlaylistProvider.sortPlaylists(list);
                    // Each add(0, ...) pushes the earlier entries down, so the list starts
                    // LastAdded, RecentlyPlayed, TopTracks, followed by the sorted playlists.
                    list.add(0, new Playlist(Playlist.PlaylistType.TopTracks.typeId, getString(R.string.playlist_top_tracks), 0));
                    list.add(0, new Playlist(Playlist.PlaylistType.RecentlyPlayed.typeId, getString(R.string.playlist_recently_played), 0));
                    list.add(0, new Playlist(Playlist.PlaylistType.LastAdded.typeId, getString(R.string.playlist_last_added), 0));
                    Playlist webFavoritePlaylist = null;
                    Playlist mineFavoritePlaylist = null;
                    String myFavoriteTitle = getString(R.string.my_favourite_title);
                    String myFavoritesOnline = getString(R.string.my_favourite_online_title);
                    // The two favourite playlists are found by their localised display names. The
                    // loop also fills in covers for the built-in entries just added.
                    for (Playlist playlist : list) {
                        if (myFavoriteTitle.equals(playlist.playlistName)) {
                            webFavoritePlaylist = playlist;
                        } else if (myFavoritesOnline.equals(playlist.playlistName)) {
                            mineFavoritePlaylist = playlist;
                        }
                        if (playlist.type == 0) {
                            // blockingFirst waits on the IO thread chosen by subscribeOn below and
                            // falls back to an empty list if nothing is emitted. For type 0, the
                            // song count is set and the first song becomes the cover.
                            List<Song> songs = (List<Song>) playlist.getSongs().blockingFirst(Collections.emptyList());
                            playlist.songCount = songs.size();
                            if (songs.isEmpty()) {
                                // "Unknown" is stored as the iconPath when the playlist has no
                                // songs to take a cover from.
                                playlist.iconPath = "Unknown";
                            } else {
                                playlist.coverSong = songs.get(0);
                            }
                        } else {
                            // For other types only song ids are fetched, and the first id gives
                            // the default thumbnail URL; songCount is not updated here.
                            List<String> songs = (List<String>) PlaylistProvider.getSongIds(playlist).blockingFirst(Collections.emptyList());
                            if (songs.isEmpty()) {
                                playlist.iconPath = "Unknown";
                            } else {
                                playlist.iconPath = ThumbnailUrls.getDefaultThumbnailUrl(songs.get(0));
                            }
                        }
                    }
                    // With the switch on, a history playlist built from the history DAO is put at
                    // the front, and the my_favourite_online_title playlist is moved ahead of it.
                    // With the switch off, that playlist is left out of the list.
                    if (PlayerBroadcastRelay.playerTypeSwitchEnabled) {
                        Playlist mineHistoryPlaylist = new Playlist(Playlist.PlaylistType.YouTubeHistory.typeId, getString(R.string.youtube_history), 0);
                        List<YoutubeSong> songs = OnlineRepository.getInstance().getHistoryDao().getSongs(-1);
                        mineHistoryPlaylist.songCount = songs.size();
                        mineHistoryPlaylist.type = 1;
                        if (songs.isEmpty()) {
                            mineHistoryPlaylist.iconPath = "Unknown";
                        } else {
                            String videoId = songs.get(0).getId();
                            mineHistoryPlaylist.iconPath = ThumbnailUrls.getDefaultThumbnailUrl(videoId);
                        }
                        list.add(0, mineHistoryPlaylist);
                        if (mineFavoritePlaylist != null) {
                            list.remove(mineFavoritePlaylist);
                            list.add(0, mineFavoritePlaylist);
                        }
                    } else {
                        if (mineFavoritePlaylist != null) {
                            list.remove(mineFavoritePlaylist);
                        }
                    }


                    // Done last, so the my_favourite_title playlist always ends up first. With the
                    // switch on and both favourites present, the order starts: my_favourite_title,
                    // my_favourite_online_title, history, LastAdded, RecentlyPlayed, TopTracks.
                    if (webFavoritePlaylist != null) {
                        list.remove(webFavoritePlaylist);
                        list.add(0, webFavoritePlaylist);
                    }
                    return list;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(list -> {
                            // The diff runs on the main thread against the list the adapter holds
                            // right now. This step comes after observeOn, so it cannot overlap
                            // with the adapter being changed.
                            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new GenericDiffCallback(list, adapter.getPlaylists()));
                            return Pair.create(list,result);
                        })
                        .subscribe(pair -> {
                            // The new data is set before the diff is dispatched, so the adapter
                            // already returns the new rows when it gets the change notifications.
                            adapter.replacePlaylists(pair.first);
                            pair.second.dispatchUpdatesTo(adapter);
                            TextView count = (TextView) headerView.findViewById(R.id.tv_count);
                            // The count includes the built-in and favourite entries, not just the
                            // user's playlists.
                            count.setText(String.valueOf(pair.first.size()));
                            // The progress bar is hidden only on success; an error leaves it
                            // showing.
                            progressBar.setVisibility(View.GONE);
                        },throwable -> {
                            ThrowableExtension.printStackTrace(throwable);
                        })
        );
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 111:
            case 120:
                // -1 is Activity.RESULT_OK, so the list reloads only when the started activity
                // reports success.
                if (resultCode == -1) {
                    loadPlaylists();
                }
                break;
        }
    }

}
