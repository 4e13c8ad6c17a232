/*
 * Shows one saved playlist's tracks under a collapsing header, with a blurred background and an
 * icon taken from the first track's thumbnail. The playlist arrives as a Parcelable argument.
 * onCreateView binds the views and sets up the toolbar, header, list and listeners, and
 * onViewCreated then loads the tracks on an io thread and fills the adapter on the main thread. A
 * subscription to YoutubePlayerManager.idSubject redraws the playing row, whose index is kept in
 * currentPosition. A drag reorders the adapter list at once and saves the move through
 * PlaylistProvider in the background; playlist id -4 gets no drag helper.
 */
package music.acsllc.musicplayer.youtube.fragment;

import io.reactivex.functions.Predicate;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Optional;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zjs.glidetransform.BlurTransformation;
import com.obrobex.funnyad.effects.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.PlaylistFragment;
import music.acsllc.musicplayer.fragments.ToolbarFragment;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.widgets.ReorderTouchHelper;
import music.acsllc.musicplayer.youtube.binders.PlaylistTrackerBinder;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.database.AppDatabase;
import music.acsllc.musicplayer.youtube.database.OnlineRepository;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.playback.PlaybackManager;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class YoutubePlaylistDetailsFragment extends ToolbarFragment {

    @BindView(R.id.app_bar)
    AppBarLayout appBarLayout;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.top_chart_background)
    ImageView headerBackground;

    @BindView(R.id.top_chart_icon)
    ImageView headerIcon;

    @BindView(R.id.chart_title)
    TextView playlistTitle;

    @BindView(R.id.chart_details)
    TextView playlistDetail;

    @BindView(R.id.header_layout)
    LinearLayout headerLayout;

    private MultiTypeAdapter adapter;
    private YoutubePlaylist playlist;
    private AppCompatActivity activity;
    /**
     * Adapter index of the row shown as playing, or -1; when the playing track changes, this row
     * is redrawn to drop its mark.
     */
    private int currentPosition = -1;

    /**
     * Read once from the app bar and then cached; titleShown records whether the collapsed title
     * is set, so titles change only when crossing the collapsed state.
     */
    int totalScrollRange = -1;
    boolean titleShown;

    private CompositeDisposable disposables = new CompositeDisposable();

    Unbinder unbinder;

    /**
     * Stores the playlist in the arguments bundle under the key that onCreate reads back;
     * arguments are restored when the fragment is recreated, unlike constructor parameters.
     */
    public static YoutubePlaylistDetailsFragment newInstance(YoutubePlaylist playlist) {

        YoutubePlaylistDetailsFragment youtubePlaylistDetailsFragment = new YoutubePlaylistDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("Extra_youtube_playlist", playlist);
        youtubePlaylistDetailsFragment.setArguments(bundle);
        return youtubePlaylistDetailsFragment;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached for the Glide, toolbar and layout-manager calls made while the views are built.
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateView, which needs it for the header title and the id checks.
        playlist = getArguments().getParcelable("Extra_youtube_playlist");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_youtube_playlist_detail, container, false);
        unbinder = ButterKnife.bind(this, v);
        collapsingToolbar = v.findViewById(R.id.collapsing_toolbar);
        // Order matters. The toolbar must be the support action bar before titles are set, and the
        // adapter must exist before the playing-track lookup reads its items. The app-bar listener
        // also uses the action bar set up here.
        setupToolbar();
        loadHeaderImages();
        setupRecyclerView();
        addShuffleHeader();
        subscribeCurrentVideo();
        setupAppBarListener();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is made transparent on each resume. The scrim color is reapplied only when
        // one has been set (not -1) and the fragment still has an activity.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        if(scrimColor!=-1&& getActivity()!=null)
        collapsingToolbar.setContentScrimColor(scrimColor);
    }

    private void setupAppBarListener() {
        // Handled in a runnable posted to the app bar. verticalOffset runs from 0 when expanded
        // down to minus the scroll range when collapsed, so a sum of zero means fully collapsed.
        // With a range of 420 px, an offset of -420 sets the title, and any other offset blanks it
        // again.
        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> appBarLayout.post(() -> {
            if (totalScrollRange == -1) {
                totalScrollRange = appBarLayout.getTotalScrollRange();
            }
            ActionBar actionBar = activity.getSupportActionBar();
            if (totalScrollRange + verticalOffset == 0 && !titleShown) {
                collapsingToolbar.setTitle(playlist.getTitle());
                titleShown = true;
            } else if (totalScrollRange + verticalOffset != 0 && titleShown) {
                actionBar.setTitle(" ");
                collapsingToolbar.setTitle(" ");
                titleShown = false;
            }
        }));
    }

    /**
     * Marks the playing row in two ways: a stream that follows each change of track id, and a
     * one-off lookup of the track that is already playing.
     */
    private void subscribeCurrentVideo() {
        disposables.add(
                YoutubePlayerManager.getInstance().idSubject
                        .toFlowable(BackpressureStrategy.LATEST)
                        .subscribeOn(Schedulers.computation())
                        .map(trackId -> {
                            // Runs on a computation thread and scans the adapter's items by id.
                            // When no items are set yet, -1 results and the filter drops the
                            // emission.
                            List<?> playlist = adapter.getItems();
                            if (playlist != null && playlist.size() > 0) {
                                for (int i = 0; i < playlist.size(); i++) {
                                    YoutubeSong x = (YoutubeSong) playlist.get(i);
                                    if (x.getId().equals(trackId))
                                        return i;
                                }
                            }
                            return -1;
                        })
                        .filter((Predicate<Integer>) index -> index != -1)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(newIndex -> {
                            Log.e("PlaylistDetail", "Current video changed" + String.valueOf(newIndex));
                            // The previous row is redrawn first so it loses its mark, then the new
                            // row is redrawn and remembered.
                            if (currentPosition != -1)
                                adapter.notifyItemChanged(currentPosition);
                            adapter.notifyItemChanged(newIndex);
                            currentPosition = newIndex;
                        }, error -> error.printStackTrace())
        );

        // One-off lookup of the track already playing, so the first change can refresh its row. A
        // result of -1 leaves currentPosition as it is; loadTracks repeats the lookup.
        Single.fromCallable(() -> {
            YoutubeSong playingTrack = YoutubePlayerManager.getInstance().getCurrentTrack();
            if (playingTrack == null)
                return -1;
            List<?> playlist = adapter.getItems();
            if (playlist != null && playlist.size() > 0) {
                for (int i = 0; i < playlist.size(); i++) {
                    YoutubeSong x = (YoutubeSong) playlist.get(i);
                    if (x.getId().equals(playingTrack.getId()))
                        return i;
                }
            }
            return -1;
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentPosition -> {
                    // The lambda parameter shadows the field; only an index that was found is
                    // written to this.currentPosition.
                    if (currentPosition != -1)
                        this.currentPosition = currentPosition;
                }, error -> error.printStackTrace());
    }

    /**
     * Uses WrapLinearLayoutManager. For ids other than -4, it attaches a drag helper whose moves
     * are applied to the adapter list at once and then saved.
     */
    private void setupRecyclerView() {
        adapter = new MultiTypeAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // Playlist id -4 gets no reorder helper. Its rows come from the history DAO rather than
        // PlaylistProvider.
        if (playlist.getId() != -4) {
            ReorderTouchHelper reorderTouchHelper = new ReorderTouchHelper();
            reorderTouchHelper.setDragHandleId(R.id.reorder);
            reorderTouchHelper.setOnItemMovedListener((from, to) -> {
                // Negative or equal positions return early, leaving the list, the adapter and the
                // database untouched.
                if (from < 0 || to < 0)
                    return;
                if (from == to)
                    return;
                Log.d("playlist", "onItemMoved " + from + " to " + to);
                //rearrange song ordering instantly in ui
                List playlist = adapter.getItems();
                // Removing and then inserting at to gives the final order. Moving from 1 to 3 in
                // [A,B,C,D,E] removes B to give [A,C,D,E], then inserts it to give [A,C,D,B,E],
                // which matches notifyItemMoved(1, 3).
                YoutubeSong item = (YoutubeSong) playlist.remove(from);
                playlist.add(to, item);
                adapter.notifyItemMoved(from, to);
                //persist ordering in db background thread
                disposables.add(Completable.fromAction(() -> {
                        // Runs on the io scheduler with the same from and to as the list edit, so
                        // the saved order follows the one on screen.
                        PlaylistProvider.moveSong(new Playlist(this.playlist.getId(), "", 0), from, to);
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                                    //refresh image if necessary
                                    if (from == 0 || to == 0) {
                                        // When the first row changes, the header art is rebuilt
                                        // from the new first track, and PlaylistFragment's update
                                        // broadcast is sent for this playlist id.
                                        loadHeaderImage((List) adapter.getItems());
                                        PlaylistFragment.sendUpdateBroadcast(context, this.playlist.getId());
                                    }
                                }, error -> error.printStackTrace()));
            });
            recyclerView.addItemDecoration(reorderTouchHelper);
            recyclerView.addOnItemTouchListener(reorderTouchHelper);
            recyclerView.addOnScrollListener(reorderTouchHelper.getScrollListener());
        }
    }


    private void loadHeaderImages() {
        AppDatabase.prepare(playlist.getId());
        // Until the tracks load, both header views show the default artwork: the background passed
        // through BlurTransformation with 8, and the icon sized to 80 dp square.
        Glide.with(activity)
                .load(Integer.valueOf(music.acsllc.musicplayer.youtube.R.drawable.ic_music_default_big))
                .centerCrop()
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new BlurTransformation(activity, 8)})
                .dontAnimate()
                .into(headerBackground);
        int size = DensityUtils.dpToPx(getActivity(), 80f);
        Glide.with(activity)
                .load(Integer.valueOf(music.acsllc.musicplayer.youtube.R.drawable.ic_music_default_big))
                .override(size,size)
                .dontAnimate()
                .into(headerIcon);

        playlistTitle.setText(playlist.getTitle());
    }

    private void setupToolbar() {
        activity.setSupportActionBar(toolbar);
        ActionBar ab = activity.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");
        // Lets this fragment receive onOptionsItemSelected for the Up arrow enabled above.
        setHasOptionsMenu(true);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tracks load only after the views and the adapter exist, because the result handler
        // writes into both.
        loadTracks();
    }

    private void addShuffleHeader() {
        // Inflated with a null parent, so headerLayout supplies the layout params when the header
        // is added below.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_shuffle_songs, null);

        ImageView manageSongsIcon = header.findViewById(R.id.manage_songs);
        manageSongsIcon.setVisibility(View.GONE);

        // The three ints read for this theme key are applied below as the title color, the count
        // color and the icon filter.
        String theme = ThemeUtils.getThemeKey(context);
        int primaryColor = com.afollestad.appthemeengine.e_2.n(context, theme);
        int secondaryColor = com.afollestad.appthemeengine.e_2.p(context, theme);
        int iconColor = com.afollestad.appthemeengine.e_2.D(context, theme);

        TextView tvcount = header.findViewById(R.id.tv_count);
        TextView tvtitle = header.findViewById(R.id.tv_title);

        tvcount.setTextColor(secondaryColor);
        tvtitle.setTextColor(primaryColor);

        if(manageSongsIcon!=null)
            manageSongsIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        // Clicks are ignored once the fragment is detached or while the list is empty. Otherwise
        // the action is handed to YoutubeNavigator.runIfNetworkAllowed. Inside it, overlay
        // permission is checked first, and without it the dialog is shown and nothing plays. With
        // permission, the player gets the adapter's whole list, shuffle is applied, and playback
        // resumes.
        header.setOnClickListener( v -> {
            if (!isAdded())
                return;
            if (adapter.getItems().size() == 0)
                return;
            Runnable action = ()-> {
                if (!PermissionUtils.canDrawOverlays(activity)) {
                    PermissionUtils.showOverlayPermissionDialog(activity);
                    return;
                }
                AnalyticsUtils.logEvent(getActivity(), "Online歌曲播放方式", "Shuffle All");
                YoutubePlayerManager.getInstance().setPlaylist((List) adapter.getItems());
                PlaybackManager.getInstance().shuffle();
                YoutubeNavigator.resumeIfAllowed(getActivity());
            };
            YoutubeNavigator.runIfNetworkAllowed(activity, action);
        });

        headerLayout.addView(header);
    }

    /**
     * Builds the track list on an io thread and publishes it on the main thread.
     */
    private void loadTracks() {
        Single.fromCallable(() -> {
            // Id -4 reads the history DAO with -1. Every other id reads PlaylistProvider and then
            // fills in details.
            if (playlist.getId() == -4) {
                return OnlineRepository.getInstance().getHistoryDao().getSongs(-1);
            } else {
                // blockingFirst waits for the provider's first emission and falls back to an empty
                // list if the stream completes without one.
                List<YoutubeSong> playlistTracks = PlaylistProvider.getPlaylistSongs(playlist.getId())
                        .blockingFirst(Collections.emptyList());
                List<String> youtubeSongIdList = new ArrayList<>();
                for (YoutubeSong youtubeSong : playlistTracks) {
                    youtubeSongIdList.add(youtubeSong.getId());
                }

                // Details for all ids are fetched in one call. A track with no stored details
                // keeps the artist, title and duration it already had.
                List<YoutubeSong> songDetails = OnlineRepository.getInstance().getSongDao().getSongsByIds(youtubeSongIdList);

                //assign missing details to restored live tracks
                //so things won't break when rendering
                return com.annimon.stream.Stream.of(playlistTracks)
                        .map((com.annimon.stream.function.Function<YoutubeSong, YoutubeSong>) t ->  {
                            // Copies in the first details row with the same id. With n tracks and
                            // m detail rows, this scans up to m rows per track.
                            Optional<YoutubeSong> details = com.annimon.stream.Stream.of(songDetails)
                                    .filter((com.annimon.stream.function.Predicate<YoutubeSong>) d -> d.getId().equals(t.getId()))
                                    .findFirst();
                            if (details != null  && details.isPresent()) {
                                YoutubeSong info = details.get();
                                t.setArtist(info.getArtist());
                                t.setTitle(info.getTitle());
                                t.setDuration(info.getDuration());
                            }
                            return t;
                                })
                        .toList();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tracks -> {
                            // A result that arrives after the fragment is detached is discarded.
                            if (!isAdded()) return;
                            playlistDetail.setText(MusicUtils.getQuantityText(getActivity(), R.plurals.Nsongs, tracks.size()));
                            // The binder gets the playlist and a flag that is false only for id
                            // -4, the same case that has no drag helper.
                            adapter.register(YoutubeSong.class, new PlaylistTrackerBinder(activity, playlist,
                                    playlist.getId() != -4));
                            adapter.setItems(tracks);
                            adapter.notifyDataSetChanged();

                            YoutubeSong playingTrack = YoutubePlayerManager.getInstance().getCurrentTrack();
                            // currentPosition is recomputed against the new list, because indices
                            // from any earlier list no longer apply.
                            currentPosition = -1;
                            if (playingTrack != null) {
                                for (int i = 0; i < tracks.size(); i++) {
                                    if (tracks.get(i).getId().equals(playingTrack.getId())) {
                                        currentPosition = i;
                                        break;
                                    }
                                }
                            }

                            // An empty playlist keeps the default header art, since
                            // loadHeaderImage reads the first track.
                            if (tracks.isEmpty())
                                return;

                            loadHeaderImage(tracks);
                        }
                        , error -> error.printStackTrace()
                );
    }

    /**
     * Loads the first track's thumbnail twice: blurred into the background, and plain into the
     * icon. When the icon image is ready, its bitmap goes to updateFromBitmap. Returning false
     * from both callbacks lets Glide still put the result or the error into the view as usual.
     */
    private void loadHeaderImage(List<YoutubeSong> tracks) {
        Glide.with(activity)
                .load(ThumbnailUrls.getThumbnailUrl(tracks.get(0).getId()))
                .centerCrop()
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new BlurTransformation(activity, 8)})
                .dontAnimate()
                .into(headerBackground);
        Glide.with(activity)
                .load(ThumbnailUrls.getThumbnailUrl(tracks.get(0).getId()))
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        Bitmap thumbnail = ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource.getCurrent()).getBitmap();
                        updateFromBitmap(thumbnail);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .dontAnimate()
                .into(headerIcon);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops the back stack, and the parent handler's result is still returned.
            getActivity().getSupportFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Clearing the disposables stops the playing-row stream and any pending reorder callbacks
        // once the views are unbound.
        unbinder.unbind();
        disposables.clear();
        super.onDestroyView();

    }

}
