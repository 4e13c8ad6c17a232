/*
 * Shows one playlist as a collapsing header with blurred cover art over a list of its songs, with
 * a shuffle-play header row and, for native lists, drag reordering and an add-songs button.
 * onCreate reads the playlist from the arguments, onCreateView binds the views, and onViewCreated
 * builds the header, toolbar and list; setupSongsList starts loadSongs. loadSongs fetches the
 * songs, updateSongs applies them to the adapter, and loadArt then loads the first song's art.
 * Every Rx subscription goes into one CompositeDisposable, which onDestroyView clears so that no
 * callback reaches views that no longer exist.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.Completable;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.util.DiffUtil;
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

import com.afollestad.appthemeengine.e_2;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.SetNewPlaylistActivity;
import music.acsllc.musicplayer.adapters.SongsListAdapter;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Playlist.PlaylistType;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.pairing.PlaylistDiffCallback;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.BitmapUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.widgets.ReorderTouchHelper;

/**
 * Fragment for one playlist; it must be created through newInstance, because onCreateView reads
 * the transition flag from the arguments without a null check.
 */
public class PlaylistDetailFragment extends ToolbarFragment {
    private static final String EXTRA_PLAYLIST = "Extra_Playlist";
    private static final String Extra_Transition = "transition";
    private static final String Extra_TransitionName = "transition_name";

    Playlist playlist;
    ImageView albumArt;
    ImageView smallAlbumArt;
    Toolbar toolbar;
    AppBarLayout appBar;

    private RecyclerView recyclerView;
    private SongsListAdapter songsAdapter;
    private CompositeDisposable subscriptions = new CompositeDisposable();

    private AsyncTask loadSongsTask = null;
    private AsyncTask artTask = null;
    private AsyncTask moveTask = null;
    private AsyncTask clearTask = null;
    private AsyncTask deleteTask = null;
    private AsyncTask blurTask = null;

    public PlaylistDetailFragment() {
    }

    /**
     * Packs the playlist and transition flag into the arguments. The transition name is stored
     * only when the flag is true, and onCreateView reads it only in that case, so a name passed
     * with false is dropped.
     */
    public static PlaylistDetailFragment newInstance(
            Playlist playlist, boolean transition, String transitionName) {

        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PLAYLIST, playlist);
        args.putBoolean(Extra_Transition, transition);

        if (transition) {
            args.putString(Extra_TransitionName, transitionName);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            playlist = (Playlist) getArguments().getSerializable(EXTRA_PLAYLIST);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist_detail, container, false);
        albumArt = rootView.findViewById(R.id.playlist_art);
        smallAlbumArt = rootView.findViewById(R.id.playlist_small_art);
        collapsingToolbar = rootView.findViewById(R.id.collapsing_toolbar);
        appBar = rootView.findViewById(R.id.app_bar);
        recyclerView = rootView.findViewById(R.id.recycler_view_songs);

        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);

        if (getArguments().getBoolean(Extra_Transition)) {
            albumArt.setTransitionName(getArguments().getString(Extra_TransitionName));
        }
        toolbar = rootView.findViewById(R.id.toolbar);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        subscriptions.add(Completable.fromAction(() -> {
            switch (PlaylistType.fromId(playlist.playlistId)) {
                case LastAdded:
                    AnalyticsUtils.logPageView(getActivity(),"Last added" + "详情页面");
                    break;
                case RecentlyPlayed:
                    AnalyticsUtils.logPageView(getActivity(),"Recently played" + "详情页面");
                    break;
                case TopTracks:
                    AnalyticsUtils.logPageView(getActivity(),"Top trackers" + "详情页面");
                    break;
                case NativeList:
                    if (PlaylistProvider.getFavouriteId(getActivity()) == playlist.playlistId)
                        AnalyticsUtils.logPageView(getActivity(),"My favourite" + "详情页面");
                    else
                        AnalyticsUtils.logPageView(getActivity(),"Other playlist" + "详情页面");
                    break;
                default:
                    break;
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> {
        }, e -> ThrowableExtension.printStackTrace(e)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //unsubscribe RxJava queue
        subscriptions.clear();
        recyclerView.setAdapter(null);
        //cancel AsyncTask
        MusicUtils.cancelTask(loadSongsTask);
        MusicUtils.cancelTask(artTask);
        MusicUtils.cancelTask(moveTask);
        MusicUtils.cancelTask(clearTask);
        MusicUtils.cancelTask(deleteTask);
        MusicUtils.cancelTask(blurTask);

        loadSongsTask = null;
        artTask = null;
        moveTask = null;
        clearTask = null;
        deleteTask = null;
        blurTask = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addShuffleHeader();
        //Setup toolbar and actionBar
        setupToolbar();
        setupSongsList();
        //Playing state subscription
        subscriptions.add(
                PlayerBroadcastRelay.playingStateSubject.distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(value -> {
                            // Rebinds every row so that each can redraw its playing indicator.
                            songsAdapter.notifyItemRangeChanged(0, songsAdapter.getItemCount());
                        }, e -> ThrowableExtension.printStackTrace(e))
        );
    }

    /**
     * Builds the shuffle row and adds it to header_layout. Tapping it plays the adapter's current
     * song ids as a new queue. Native lists also get a visible add-songs button that opens
     * SetNewPlaylistActivity for this playlist.
     */
    private void addShuffleHeader() {
        final Activity activity = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null parent because the view is added to header_layout by hand below.
        final View view = inflater.inflate(
                R.layout.header_shuffle_songs, null);
        ((ImageView) (view.findViewById(R.id.shuffle_image_view)))
                .setColorFilter(ThemeHelper.getWidgetColor(getActivity()), PorterDuff.Mode.SRC_IN);

        final String themeKey = ThemeUtils.getThemeKey(activity);
        final int textColor = e_2.n(activity,themeKey);
        final int subTextColor= e_2.p(activity,themeKey);
        final int buttonColor = e_2.D(activity,themeKey);

        TextView tv_count = view.findViewById(R.id.tv_count);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_count.setTextColor(subTextColor);
        tv_title.setTextColor(textColor);

        if (PlaylistType.fromId(playlist.playlistId) == PlaylistType.NativeList) {
            final ImageView iv_add_songs = view.findViewById(R.id.iv_add_songs);
            iv_add_songs.setVisibility(View.VISIBLE);
            iv_add_songs.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
            iv_add_songs.setOnClickListener(v -> {
                // The click may arrive after the fragment has detached, when there is no activity
                // to start from.
                if (!isAdded()) {
                    return;
                }
                SetNewPlaylistActivity.start(activity, playlist, true);
            });
        }


        view.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            // The play call runs through BackgroundRunner, and its disposable joins the shared
            // set, so leaving the view cancels it if it has not yet run.
            subscriptions.add(BackgroundRunner.submit(() ->{
                PlaybackController.playQueue(getActivity(),songsAdapter.buildSongIds(),-1,-1L, MusicUtils.MediaGroup.NA,true);
            }));
        });
        final LinearLayout headerLayout = getView().findViewById(R.id.header_layout);
        headerLayout.addView(view);
    }

    /**
     * Applies a song list and its diff. The new list is set before the diff is dispatched, so the
     * adapter's count already matches what the diff reports. Returns early if the fragment has
     * detached or the adapter is missing.
     */
    private void updateSongs(Pair<List<Song>, DiffUtil.DiffResult> songsAndDiff) {
        if (!isAdded()) {
            return;
        }

        if (songsAndDiff == null || songsAdapter == null) {
            return;
        }

        songsAdapter.setSongs(songsAndDiff.first);
        songsAndDiff.second.dispatchUpdatesTo(songsAdapter);

        // When there are songs, the art is reloaded from the new first song, and row 0 is rebound
        // because it may now be a different song.
        if (songsAdapter.getItemCount() > 0) {
            loadArt();
            songsAdapter.notifyItemChanged(0);
        }

        switch (PlaylistType.fromId(playlist.playlistId)) {
            // A recently played list shows its newest entry first, so it scrolls to the top on
            // every reload.
            case RecentlyPlayed:
                recyclerView.scrollToPosition(0);
            case LastAdded:
                break;
            case TopTracks:
                break;
            case NativeList:
                break;
        }
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Creates an empty adapter and fills it by calling loadSongs. Only native lists get the drag
     * helper, and its drag handle is the row view with id reorder.
     */
    private void setupSongsList() {
        final boolean isNativeList = PlaylistType.fromId(playlist.playlistId) == PlaylistType.NativeList;
        songsAdapter = new SongsListAdapter(getActivity(), new ArrayList<>(), null, true, false, isNativeList);
        songsAdapter.setPlaylist(playlist);
        songsAdapter.setTrackEvents(false);
        recyclerView.setAdapter(songsAdapter);

        if (isNativeList) {
            final ReorderTouchHelper ithelper = new ReorderTouchHelper();
            ithelper.setDragHandleId(R.id.reorder);
            ithelper.setOnItemMovedListener((fromPos, toPos) -> {
                // Negative positions, such as -1 from a row that is no longer bound, and drops
                // onto the same row are ignored.
                if (fromPos < 0 || toPos < 0) {
                    return;
                }

                if (fromPos == toPos) {
                    return;
                }

                Log.d("playlist", "onItemMoved " + fromPos + " to " + toPos);
                // The adapter is changed at once so the drag shows straight away. The stored
                // playlist, and the play queue when it holds this list in this order, are then
                // moved in the background using the same two indices.
                final Song song = songsAdapter.getSong(fromPos);
                // The ids are captured before the adapter changes, so they can be compared with
                // the play queue in its old order. Example: dragging row 2 to row 0 removes the
                // song at 2, inserts it at 0 and notifies a move from 2 to 0. If the queue held
                // the same ids, it also moves item 2 to 0.
                final long[] listedIds = songsAdapter.buildSongIds();
                songsAdapter.removeSong(fromPos);
                songsAdapter.insertSong(toPos, song);
                songsAdapter.notifyItemMoved(fromPos, toPos);
                subscriptions.add(BackgroundRunner.submit(() -> {
                    PlaylistProvider.moveSong(playlist, fromPos, toPos);
                    if (Arrays.equals(listedIds, PlaybackController.getQueue())) {
                        PlaybackController.moveQueueItem(fromPos, toPos);
                    }
                    // A move that touches position 0 changes which song is first, and the first
                    // song supplies the art, so an update broadcast is sent for this playlist.
                    if (fromPos == 0 || toPos == 0) {
                        PlaylistFragment.sendUpdateBroadcast(context, playlist.playlistId);
                    }
                }));
            });

            recyclerView.addItemDecoration(ithelper);
            recyclerView.addOnItemTouchListener(ithelper);
            recyclerView.addOnScrollListener(ithelper.getScrollListener());
        }
        loadSongs();
        // The stored favourites name is swapped for the display string my_favourite in the title;
        // any other list shows its own name.
        if (playlist.playlistName.equals(getString(R.string.my_favourite_title))) {
            collapsingToolbar.setTitle(getString(R.string.my_favourite));
        } else {
            collapsingToolbar.setTitle(playlist.playlistName);
        }
        // The default art stays visible until loadArt gets a bitmap, and it stays if loading
        // fails.
        showDefaultArt();
    }

    private void showDefaultArt() {
        if (!isAdded()) return;
        albumArt.setImageResource(R.drawable.ic_music_default_big);
        smallAlbumArt.setImageDrawable(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_playlist_detail, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            switch (PlaylistType.fromId(playlist.playlistId)) {
                case NativeList:
                    if (playlist.playlistName.equals(getString(R.string.my_favourite_title))) {
                        menu.findItem(R.id.action_delete_playlist).setVisible(false);
                        menu.findItem(R.id.action_clear_auto_playlist).setVisible(true);
                        menu.findItem(R.id.action_clear_auto_playlist)
                                .setTitle(getString(R.string.clear_playlist, getString(R.string.my_favourite)));
                    } else {
                        menu.findItem(R.id.action_delete_playlist).setVisible(true);
                        menu.findItem(R.id.action_clear_auto_playlist).setVisible(false);
                    }

                    break;
                default:
                    menu.findItem(R.id.action_delete_playlist).setVisible(false);
                    menu.findItem(R.id.action_clear_auto_playlist)
                            .setTitle(getString(R.string.clear_playlist, playlist.playlistName));

                    break;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Choosing delete on the favourites list skips the confirmation and calls
            // clearPlaylist at once. Any other list asks first.
            case R.id.action_delete_playlist:
                if (!getString(R.string.my_favourite_title).equals(playlist.playlistName)) {
                    confirmDeletePlaylist();
                }
                else
                    clearPlaylist();
                return true;
            case R.id.action_clear_auto_playlist:
                clearAutoPlaylist();
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        if (scrimColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(scrimColor);
            ThemeUtils.getThemeKey(getActivity());
        }

    }

    /**
     * Deletes the stored playlist on the io scheduler and pops the back stack only after that
     * completes. On an error the stack trace is printed and the fragment stays open.
     */
    private void clearPlaylist() {
        subscriptions.add(Completable.fromAction(() -> {
            PlaylistProvider.deletePlaylist(playlist);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> getFragmentManager().popBackStack(), e -> ThrowableExtension.printStackTrace(e))
        );
    }



    private void confirmDeletePlaylist() {
        try {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.delete_playlist_title)
                    .content(getString(R.string.delete_playlist_message, playlist.playlistName))
                    .positiveText(R.string.delete)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, action) -> clearPlaylist())
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .show();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Each automatic type calls its own MusicUtils reset, and a native list is emptied only if it
     * is the favourites list. The broadcast and back-stack pop run at once, without waiting for
     * that work.
     */
    private void clearAutoPlaylist() {
        switch (PlaylistType.fromId(playlist.playlistId)) {
            case LastAdded:
                MusicUtils.saveLastUpdateTime(getActivity());
                break;
            case RecentlyPlayed:
                MusicUtils.refreshAuxCache(getActivity());
                break;
            case TopTracks:
                MusicUtils.refreshCache(getActivity());
                break;
            case NativeList:
                if (getString(R.string.my_favourite_title).equals(playlist.playlistName)) {
                    final Activity activity = getActivity();
                    // This disposable is not added to the shared set, so the clearing still runs
                    // after the view is destroyed.
                    BackgroundRunner.submit(() -> {
                        PlaylistProvider.clearFavourites(activity);
                    });
                }
                break;
            default:
                break;
        }
        PlaylistFragment.sendUpdateBroadcast(getActivity(), playlist.playlistId);
        getFragmentManager().popBackStack();
    }

    /**
     * The parameter shadows the albumArt field, so the result is written through this.albumArt.
     * The blur runs on a new thread and the drawable is set on the main thread.
     */
    private void applyBlurredArt(final Bitmap albumArt) {
        subscriptions.add(
                Single.fromCallable(() -> BitmapUtils.createBlurredBackground(albumArt,getActivity(),4,20))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( blurredArt -> {
                            this.albumArt.setImageDrawable(blurredArt);
                        },e -> ThrowableExtension.printStackTrace(e))
        );
    }

    /**
     * The songs are fetched on the io scheduler. The map comes after observeOn, so the diff
     * between the fetched songs and the adapter's current list is worked out on the main thread.
     * On the first load the adapter is empty, so the diff is all inserts.
     */
    private void loadSongs() {
        subscriptions.add(playlist.getSongs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map( songs -> Pair.create(songs,
                        DiffUtil.calculateDiff(new PlaylistDiffCallback(songs, songsAdapter.getSongs()))))
                .subscribe( songsAndDiff -> {
                            updateSongs(songsAndDiff);
                        },
                        e -> ThrowableExtension.printStackTrace(e)));
    }

    /**
     * Art comes from the first song in the adapter, and an empty list restores the default art. On
     * success, one bitmap feeds the blurred background, the small art and updateFromBitmap.
     */
    private void loadArt() {
        if (songsAdapter.getSongs().isEmpty()) {
            showDefaultArt();
            return;
        }

        Glide.with(getActivity().getApplicationContext())
                .load(songsAdapter.getSongs().get(0))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Glide may deliver the bitmap after the fragment has detached, and then
                        // there is no activity to blur with.
                        if (getActivity() != null) {
                            applyBlurredArt(bitmap);
                            smallAlbumArt.setImageBitmap(bitmap);
                            updateFromBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                    }
                });
    }
}
