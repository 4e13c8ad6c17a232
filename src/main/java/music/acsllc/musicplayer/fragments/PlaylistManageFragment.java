/*
 * Shows playlists from PlaylistProvider as a list the user can select and drag to reorder, leaving
 * out the two favourites playlists, and keeps the selected ids that drive the toolbar title and
 * the delete row. onCreateView builds the adapter and drag helper, then loadPlaylists reads and
 * decorates the playlists on an io thread and diffs them into the adapter on the main thread. Taps
 * are folded into selectedIds on a single background thread under a lock, then the main thread
 * refreshes the title and, when needed, the delete row. Every subscription goes into one
 * CompositeDisposable that onDestroyView clears.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.annimon.stream.Stream;
import com.annimon.stream.function.IndexedFunction;
import com.annimon.stream.function.Predicate;
import com.afollestad.appthemeengine.e_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.adapters.PlaylistSelectionListAdapter;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.pairing.GenericDiffCallback;
import music.acsllc.musicplayer.model.HighlightedItem;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.ReorderTouchHelper;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;

public class PlaylistManageFragment extends Fragment {
    private Unbinder unbinder;
    @BindView(R.id.playlist_recycler) RecyclerView recyclerView;
    @BindView(R.id.bottom_layout) View bottomLayout;
    @BindView(R.id.delete_icon) ImageView deleteImageView;
    @BindView(R.id.delete_title) TextView deleteTitleTextView;
    @BindView(R.id.delete_layout) View deleteView;
    @BindView(R.id.seporator_line) View separateLine;
    private PlaylistSelectionListAdapter adapter;
    /**
     * Ids of the highlighted playlists. The selection callback and loadPlaylists change it off the
     * main thread and both lock on this list, so it is final and is never replaced, only cleared
     * and refilled.
     */
    private final ArrayList<Long> selectedIds = new ArrayList<>();

    /**
     * clear rather than dispose is used in onDestroyView, which keeps this container usable if the
     * view is created again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist_manage, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        setupToolbar(rootView);
        Context context = rootView.getContext();
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(context));
        // Zero move and add durations make drag reorders and diff-dispatched inserts appear at
        // once, with no animation.
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setAddDuration(0);
        // The callback ignores the tapped position and rescans the whole list, comparing each
        // item's highlighted flag with selectedIds, so any number of changes is picked up in one
        // pass.
        adapter = new PlaylistSelectionListAdapter(getActivity(), Collections.emptyList(), position -> {
            if (!isAdded()) {
                return;
            }
            // A copy is taken on the main thread so the background pass does not iterate a list
            // that a reorder or reload could change meanwhile.
            List<HighlightedItem> shown = new ArrayList<>(adapter.getPlaylists());
            disposables.add(Single.fromCallable(() -> {
              synchronized (selectedIds) {
                // Newly selected means highlighted but not yet in selectedIds. Example: shown ids
                // 1, 2, 3 with highlighted true, true, false and selectedIds [2, 3] give selected
                // [1].
                List<Long> selected = Stream.of(shown).filter((Predicate<HighlightedItem>) item -> item.highlighted && Stream.of(selectedIds).noneMatch((Predicate<Long>) id -> id.equals(item.playlistId))).mapIndexed(
                        (IndexedFunction<HighlightedItem, Long>) (pos, item) -> item.playlistId).toList();
                // Newly deselected means not highlighted but still in selectedIds; the same
                // example gives [3], so selectedIds ends as [2, 1].
                List<Long> deselected = Stream.of(shown).filter((Predicate<HighlightedItem>) item -> !item.highlighted && Stream
                        .of(selectedIds).anyMatch((Predicate<Long>) id -> id.equals(item.playlistId))).mapIndexed((IndexedFunction<HighlightedItem, Long>) (pos, item) -> item.playlistId).toList();

                // The size before the change lets the result tell whether the selection was empty
                // before or is empty now.
                int oldSelectedCount = selectedIds.size();
                selectedIds.addAll(selected);
                selectedIds.removeAll(deselected);

                // The delete button only needs a refresh when the selection turns empty or non-empty.
                return selectedIds.size() == 0 || oldSelectedCount == 0;
              }
            }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(enable -> {
                // enable is true when the selection is empty now or was empty before; otherwise
                // only the count in the title changes.
                if (enable) {
                    updateDeleteButton();
                }
                setActionBarTitle(selectedIds.size());
            }, error -> ThrowableExtension.printStackTrace(error)));
        });
        recyclerView.setAdapter(adapter);

        ReorderTouchHelper helper = new ReorderTouchHelper();
        helper.setDragHandleId(R.id.reorder);
        // The list and the adapter are updated first so the row follows the drag, then the same
        // from/to move is stored through BackgroundRunner. Negative or equal positions are
        // ignored.
        helper.setOnItemMovedListener((from, to) -> {
            if (from < 0 || to < 0 || from == to) {
                return;
            }
            List<HighlightedItem> playlists = adapter.getPlaylists();
            // Remove then insert at the target index: moving 0 to 2 in [A, B, C, D] gives [B, C,
            // A, D].
            playlists.add(to, playlists.remove(from));
            adapter.notifyItemMoved(from, to);
            disposables.add(BackgroundRunner.submit(() -> PlaylistProvider.movePlaylist(from, to)));
        });
        // One helper object is registered as an item decoration, a touch listener and a scroll
        // listener.
        recyclerView.addItemDecoration(helper);
        recyclerView.addOnItemTouchListener(helper);
        recyclerView.addOnScrollListener(helper.getScrollListener());

        loadPlaylists();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the subscriptions here cancels pending loads and selection updates, so their
        // main-thread callbacks do not reach views that unbind has just nulled.
        unbinder.unbind();
        disposables.clear();
    }

    private void setActionBarTitle(int selectedCount) {
        String title = MusicUtils.getQuantityText(getActivity(), R.plurals.NPlaylist, selectedCount);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * Runs once from onCreateView. The first map runs on an io thread and may block; the second
     * runs on the main thread because it reads the adapter's current list to compute the diff.
     */
    private void loadPlaylists() {
        disposables.add(PlaylistProvider.getPlaylists()
                .map(dbPlaylists -> {
                    // The playlists are sorted in place before the items are built, so the adapter
                    // order follows sortPlaylists.
                    PlaylistProvider.sortPlaylists(dbPlaylists);
                    List<HighlightedItem> items = new ArrayList<>();
                    List<Long> newSelectedIds;
                    synchronized (selectedIds) {
                        // Keeps only the selected ids whose playlist still exists. Example:
                        // selection [4, 9] with playlists 4 and 7 leaves [4].
                        newSelectedIds = Stream.of(selectedIds).filter((Predicate<Long>) id -> Stream.of(dbPlaylists).anyMatch((Predicate<Playlist>) ledPlaylist -> id.equals(ledPlaylist.playlistId))).toList();
                        selectedIds.clear();
                        selectedIds.addAll(newSelectedIds);
                    }

                    // The two favourites playlists are recognised by their localised name strings
                    // and skipped.
                    String myFavourites = getString(R.string.my_favourite_title);
                    String onlineFavourites = getString(R.string.my_favourite_online_title);
                    for (Playlist playlist : dbPlaylists) {
                        Log.d("Playlist", playlist.toString());
                        if (myFavourites.equals(playlist.playlistName)) {
                            continue;
                        }
                        if (onlineFavourites.equals(playlist.playlistName)) {
                            continue;
                        }
                        HighlightedItem item = new HighlightedItem(playlist);
                        // For type 0 the song list gives the count and the first song as cover;
                        // other types take their first song id and turn it into a default
                        // thumbnail URL. blockingFirst with an empty default returns an empty list
                        // when the stream completes with no item, which leads to the "Unknown"
                        // branch.
                        if (playlist.type == 0) {
                            List<Song> songs = playlist.getSongs().blockingFirst(Collections.emptyList());
                            item.songCount = songs.size();
                            if (songs.isEmpty()) {
                                item.iconPath = "Unknown";
                            } else {
                                item.coverSong = songs.get(0);
                            }
                        } else {
                            List<String> thumbnailsUrl = PlaylistProvider.getSongIds(playlist).blockingFirst(Collections.emptyList());
                            if (thumbnailsUrl.isEmpty()) {
                                item.iconPath = "Unknown";
                            } else {
                                item.iconPath = ThumbnailUrls.getDefaultThumbnailUrl(thumbnailsUrl.get(0));
                            }
                        }
                        // Highlighting is restored from the pruned selection, so a reload keeps
                        // earlier choices.
                        item.highlighted = Stream.of(newSelectedIds).anyMatch((Predicate<Long>) id -> id.equals(playlist.playlistId));
                        items.add(item);
                    }
                    return items;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(newPlaylists -> {
                    Log.d("Playlist", "playlist size:" + newPlaylists.size());
                    // The diff compares the new list against the list the adapter holds at this
                    // moment.
                    return Pair.create(newPlaylists,
                            DiffUtil.calculateDiff(new GenericDiffCallback(newPlaylists, adapter.getPlaylists())));
                })
                .subscribe(results -> {
                    Log.d("Playlist", "playlist size:" + results.first.size());
                    // The new list is installed before the diff is dispatched so the adapter's
                    // counts agree with the notifications it receives.
                    adapter.setPlaylists(results.first);
                    DiffUtil.DiffResult diffResults = results.second;
                    diffResults.dispatchUpdatesTo(adapter);
                    // The delete row and title are refreshed because pruning may have shrunk the
                    // selection.
                    updateDeleteButton();
                    setActionBarTitle(selectedIds.size());
                }, error -> {
                    ThrowableExtension.printStackTrace(error);
                }));
    }

    private void setupToolbar(View rootView) {
        Context context = rootView.getContext();
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        String title = MusicUtils.getQuantityText(context, R.plurals.NPlaylist, 0);
        actionBar.setTitle(title);
        applyThemeColor();
        // The separator line is hidden on the light theme and shown otherwise.
        if (ThemeHelper.isLightTheme(context)) {
            separateLine.setVisibility(View.GONE);
        } else {
            separateLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With nothing selected the delete row turns grey and is disabled. Otherwise it is enabled,
     * its text takes primaryColor, and its icon takes primaryColor on a light theme or accentColor
     * on a dark one; if accentColor is -1 the icon keeps its previous filter.
     */
    private void updateDeleteButton() {
        // This is also reached from asynchronous callbacks, which may arrive after the fragment
        // has left its activity.
        if (!isAdded()) {
            return;
        }

        FragmentActivity activity = getActivity();
        String key = ThemeUtils.getThemeKey(activity);
        int primaryColor = e_2.n(activity, key);
        int accentColor = e_2.h(activity, key);
        if (selectedIds.isEmpty()) {
            deleteImageView.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
            deleteTitleTextView.setTextColor(Color.GRAY);
            deleteView.setEnabled(false);
        } else {
            if (ThemeHelper.isLightTheme(activity)) {
                deleteImageView.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
            } else {
                if (accentColor != -1) {
                    deleteImageView.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
                }
            }
            deleteTitleTextView.setTextColor(primaryColor);
            deleteView.setEnabled(true);
        }
    }

    /**
     * The value read for the theme key picks the bottom bar background through
     * getSpecificPaletteIdx; any value outside 1 to 7 yields -1, which as an ARGB int is opaque
     * white.
     */
    private void applyThemeColor() {
        FragmentActivity activity = getActivity();
        int color = -1;
        String key = ThemeUtils.getThemeKey(activity);
        int theme = e_2.h(getActivity(), key);
        color = getSpecificPaletteIdx(activity, theme);
        bottomLayout.setBackgroundColor(color);

    }

    /**
     * Maps 1 to 7 onto the seven bottom_player_theme_bg colours and returns -1 for anything else.
     */
    private int getSpecificPaletteIdx(FragmentActivity activity, int inValue) {
        int choice = -1;
        switch (inValue) {
            case 1:
                choice = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg1);
                break;
            case 2:
                choice = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg2);
                break;
            case 3:
                choice = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg3);
                break;
            case 4:
                choice = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg4);
                break;
            case 5:
                choice = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg5);
                break;
            case 6:
                choice = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg6);
                break;
            case 7:
                choice = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg7);
                break;
        }
        return choice;
    }

    @OnClick(R.id.delete_layout)
    public void onDeleteClicked() {
        if (!isAdded()) {
            return;
        }

        // The live selectedIds list is passed, not a copy.
        PlaylistBackup.confirmDelete(getContext(), "", selectedIds);
    }
}
