/*
 * Shows one playlist as a screen with a collapsing header, a shuffle-all row and a list of songs.
 * The playlist comes from the arguments that newInstance stores and onCreate reads. onCreateView
 * binds the views, loads the header images and builds the adapter before anything that reads the
 * adapter runs. It then subscribes to the player's current-song stream, and onViewCreated starts
 * loadTracks, which fetches the playlist by id from AppDatabase and moves stateLayout through
 * loading, content, empty or error. playingPosition is shared by the stream handler, the one-off
 * lookup and loadTracks. It holds either an index into the adapter items or -1.
 */
package music.acsllc.musicplayer.youtube.fragment;

import io.reactivex.functions.Predicate;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zjs.glidetransform.BlurTransformation;

import retrofit2.Response;

import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.ToolbarFragment;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.utils.TipLayout;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.youtube.binders.TrackerBinder;
import music.acsllc.musicplayer.youtube.database.AppDatabase;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.playback.PlaybackManager;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class PlaylistDetailsFragment extends ToolbarFragment {


    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.app_bar)
    AppBarLayout appBarLayout;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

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

    @BindView(R.id.content)
    View contentView;

    Unbinder unbinder;
    private MultiTypeAdapter adapter;
    private AppCompatActivity activity;
    private TipLayout stateLayout;
    private YoutubePlaylist playlist;
    /**
     * Height the app bar can scroll, read once from the layout; -1 means it has not been measured
     * yet.
     */
    int scrollRange = -1;
    /**
     * True while the title is shown in the collapsed bar; stops the title being set again on every
     * offset event.
     */
    boolean collapsed;
    /**
     * Holds the song-stream subscription so onDestroyView can end it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Adapter index of the row drawn as playing, or -1 when no row of this list is known to be
     * playing.
     */
    private int playingPosition = -1;

    /**
     * The key used here must match the one onCreate reads, so creating the fragment any other way
     * leaves no arguments to read.
     */
    public static PlaylistDetailsFragment newInstance(YoutubePlaylist playlist){
        PlaylistDetailsFragment fragment = new PlaylistDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("Extra_youtube_playlist", playlist);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (AppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null when no bundle was set, which makes this line throw.
        playlist = getArguments().getParcelable("Extra_youtube_playlist");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_youtube_playlist, container, false);
        unbinder = ButterKnife.bind(this, v);

        collapsingToolbar = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);

        // Built before the retry listener is set and before loadTracks runs, since both use
        // stateLayout.
        stateLayout = new TipLayout(contentView, (FrameLayout) v.findViewById(R.id.toast_position));
        stateLayout.setIconColor(ThemeHelper.getControlColor(activity));
        stateLayout.setButtonBackgroundColor(ThemeHelper.getControlColor(activity));
        stateLayout.setTextColor(ThemeHelper.getAccentColor(activity));
        // The state layout's button retries the whole fetch.
        stateLayout.setOnButtonClickListener(v1 -> loadTracks());

        setupToolbar();
        // Needs playlist, which onCreate has already set.
        loadHeaderImages();
        setupRecyclerView();
        // Must come after setupRecyclerView because the shuffle row's click handler reads the
        // adapter.
        addShuffleHeader();
        setHasOptionsMenu(true);

        setupAppBarListener();
        // Must also follow setupRecyclerView; both lookups read adapter items.
        observePlayingTrack();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(getActivity(), "Online视频列表界面");
    }


    private void observePlayingTrack() {
        // Song ids are matched to rows on a computation thread, and only the row redraws run on
        // the main thread.
        disposables.add(YoutubePlayerManager.getInstance().idSubject
                .toFlowable(BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.computation())
                .map(songId -> {
                    // Before loadTracks fills the adapter the list is empty, so the map gives -1
                    // and the filter drops it. Each item is cast to YoutubeSong, the only type the
                    // adapter registers.
                    List<?> data = adapter.getItems();
                    if(data != null && data.size() > 0){
                        for (int i = 0; i < data.size(); i++) {
                            if (((YoutubeSong) data.get(i)).getId().equals(songId)) return i;
                        }
                    }
                    return -1;
                })
                .filter((Predicate<Integer>) position -> position != -1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> {
                    // Redraws the old row first so it loses its highlight. For example, with
                    // playingPosition 2 and a new song at index 5, rows 2 and 5 are redrawn and
                    // playingPosition becomes 5.
                    if (playingPosition != -1) {
                        adapter.notifyItemChanged(playingPosition);
                    }
                    adapter.notifyItemChanged(position);
                    playingPosition = position;
                }, e -> {
                    ThrowableExtension.printStackTrace(e);
                }));

        // One-off lookup that sets playingPosition from the song already playing. The first change
        // event can then clear that row. With no current song, or an empty list, it gives -1,
        // which leaves playingPosition as it is; loadTracks repeats the lookup.
        Single.fromCallable(() -> {YoutubeSong song = YoutubePlayerManager.getInstance().getCurrentTrack();
            if (song == null) {
                return -1;
            }

            List<?> data = adapter.getItems();
            if (data != null && data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                    if (((YoutubeSong) data.get(i)).getId().equals(song.getId()))
                        return i;
                }
            }
            return -1;
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(position -> {
                    if (position != -1)
                        playingPosition = position;
                }, e -> ThrowableExtension.printStackTrace(e));
    }

    private void setupAppBarListener() {
        appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> {
            // Posting delays the work until the current layout pass ends, so getTotalScrollRange
            // returns a measured value.
            appBarLayout1.post(() -> {
                if (scrollRange == -1) scrollRange = appBarLayout1.getTotalScrollRange();
                ActionBar actionBar = activity.getSupportActionBar();
                // Fully collapsed when the offset cancels the range. For example, a range of 400
                // and an offset of -400 give 0. The title is set only on the change into that
                // state.
                if (scrollRange + verticalOffset == 0 && !collapsed) {
                    collapsingToolbar.setTitle(playlist.getTitle());
                    collapsed = true;
                } else if (scrollRange + verticalOffset != 0 && collapsed) {
                    // On leaving the collapsed state, both titles are set to a single space.
                    actionBar.setTitle(" ");
                    collapsingToolbar.setTitle(" ");
                    collapsed = false;
                }
            });
        });
    }

    private void setupRecyclerView() {
        adapter = new MultiTypeAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    }

    private void loadHeaderImages(){
        // defaultRes feeds the small icon. The switch below replaces only the background resource.
        int defaultRes = AppDatabase.getPlaylistBackground(playlist.getId());
        int resource = defaultRes;


        // Ids 1 through 7 get a fixed background drawable. Any other id keeps the database
        // resource for the background as well.
        switch (playlist.getId()) {
            case 1:
                resource = music.acsllc.musicplayer.youtube.R.drawable.billboard_bg;
                break;
            case 2:
                resource = music.acsllc.musicplayer.youtube.R.drawable.uk_bg;
                break;
            case 3:
                resource = music.acsllc.musicplayer.youtube.R.drawable.spotify_bg;
                break;
            case 4:
                resource = music.acsllc.musicplayer.youtube.R.drawable.itunes_bg;
                break;
            case 5:
                resource = music.acsllc.musicplayer.youtube.R.drawable.youtube_bg;
                break;
            case 6:
                resource = music.acsllc.musicplayer.youtube.R.drawable.trackers_top_bg;
                break;
            case 7:
                resource = music.acsllc.musicplayer.youtube.R.drawable.trackers_news_bg;
                break;
        }

        Glide.with(activity)
                .load(Integer.valueOf(defaultRes))
                .listener(new RequestListener<Integer, GlideDrawable>() {

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The drawable is cast to GlideBitmapDrawable to get its bitmap; a
                        // drawable of another class would make this throw. Returning false lets
                        // Glide still place the image in headerIcon.
                        updateFromBitmap(((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource.getCurrent()).getBitmap());
                        return false;
                    }

                    @Override
                    public boolean onException(Exception exception, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false leaves error handling to Glide's default behaviour.
                        return false;
                    }

                })
                .dontAnimate()
                .into(headerIcon);

        // The background is centre-cropped first, then blurred with BlurTransformation built with
        // radius argument 8.
        Glide.with(activity)
                .load(Integer.valueOf(resource))
                .centerCrop().transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] {new BlurTransformation(activity, 8)}).dontAnimate()
                .into(headerBackground);

        playlistTitle.setText(playlist.getTitle());

    }

    private void setupToolbar() {
        activity.setSupportActionBar(toolbar);
        final ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A transparent toolbar lets the header image show behind it.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        // -1 is treated as "no scrim colour chosen", and the colour is applied only while the
        // fragment still has an activity.
        if (scrimColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(scrimColor);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadTracks();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu.removeItem does nothing when the menu has no item with this id.
        menu.removeItem(R.id.action_ads);
    }

    private void addShuffleHeader() {
        // The row is inflated with no parent and only attached to headerLayout at the end of this
        // method.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.header_shuffle_songs, null);
        ImageView manager = (ImageView) v.findViewById(R.id.manage_songs);
        manager.setVisibility(View.GONE);
        final String themeName = ThemeUtils.getThemeKey(context);
        // The three values from the theme key are applied to the title text, the count text and
        // the icon filter below.
        int primarytextColor = com.afollestad.appthemeengine.e_2.n(context, themeName);
        int secondarytextColor = com.afollestad.appthemeengine.e_2.p(context, themeName);
        int colorIcons = com.afollestad.appthemeengine.e_2.D(context, themeName);
        TextView count = (TextView) v.findViewById(R.id.tv_count);
        TextView title = (TextView) v.findViewById(R.id.tv_title);
        title.setTextColor(primarytextColor);
        count.setTextColor(secondarytextColor);

        if (manager != null)
            manager.setColorFilter(colorIcons, PorterDuff.Mode.SRC_ATOP);
        v.setOnClickListener(v1 -> {
            if (!isAdded()) return;
            // Shuffle does nothing once the fragment is detached or before any songs are loaded.
            if (adapter.getItems().size() == 0) return;
            Runnable runnable = () -> {
                // Playback needs the draw-over-other-apps permission. Without it, the dialog is
                // shown and nothing plays.
                if (!PermissionUtils.canDrawOverlays(activity)) {
                    PermissionUtils.showOverlayPermissionDialog(activity);
                    return;
                }
                AnalyticsUtils.logEvent(getActivity(), "Online歌曲播放方式", "Shuffle All");
                // The player's list is replaced with this screen's songs before shuffle is called,
                // so the shuffle works on them.
                YoutubePlayerManager.getInstance().setPlaylist((List) adapter.getItems());
                PlaybackManager.getInstance().shuffle();
                YoutubeNavigator.resumeIfAllowed(getActivity());
                logPlaybackStats();
            };

            // The runnable is not run directly; it is passed with the activity to
            // YoutubeNavigator.runIfNetworkAllowed.
            YoutubeNavigator.runIfNetworkAllowed(activity, runnable);

        });
        headerLayout.addView(v);
    }

    /**
     * Logs one analytics event per playlist id. Ids 1 to 5, 6 and 7, and 8 to 19 each share an
     * event name, and any other id logs nothing.
     */
    private void logPlaybackStats(){
        switch (playlist.getId()) {
            case 1:
                AnalyticsUtils.logEvent(activity, "排行榜播放情况", "Billboard");
                break;

            case 4:
                AnalyticsUtils.logEvent(activity, "排行榜播放情况", "iTunes");
                break;

            case 3:
                AnalyticsUtils.logEvent(activity, "排行榜播放情况", "Spotify");
                break;

            case 2:
                AnalyticsUtils.logEvent(activity, "排行榜播放情况", "UK Charts");
                break;
            case 5:
                AnalyticsUtils.logEvent(activity, "排行榜播放情况", "Youtube");
                break;
            case 7:
                AnalyticsUtils.logEvent(activity, "推荐播放情况", "New Tracks");
                break;
            case 6:
                AnalyticsUtils.logEvent(activity, "推荐播放情况", "Top Tracks");
                break;
            case 8:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Pop");
                break;
            case 9:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Hip Pop");
                break;
            case 10:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Latin");
                break;
            case 11:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "EDM");
                break;
            case 12:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Country");
                break;
            case 13:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Alternative");
                break;

            case 14:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Rock");
                break;
            case 15:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Indie");
                break;
            case 16:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Regional Mexican");
                break;
            case 17:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Christian");
                break;
            case 18:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Electronic");
                break;
            case 19:
                AnalyticsUtils.logEvent(activity, "曲风播放情况", "Metal");
                break;
        }
    }

    private void loadTracks(){
        // The retry button can fire after detach, so the fetch is skipped when the fragment is no
        // longer added.
        if(!isAdded()) return;
        // loading state
        stateLayout.setState(0);
        AppDatabase d = AppDatabase.getInstance();

        d.getPlaylistsByIds(new int[] {playlist.getId()}, new retrofit2.Callback<List<YoutubePlaylist>>() {

            @Override
            public void onResponse(retrofit2.Call<List<YoutubePlaylist>> call, Response<List<YoutubePlaylist>> response) {
                // The response can arrive after the user has left, so views are not touched once
                // detached.
                if(!isAdded()) return;
                List<YoutubePlaylist> playlists = response.body();

                // A missing body counts as an error, while an empty list counts as the empty state
                // below.
                if(playlists == null){
                    showError();
                    return;
                }

                if(playlists.size() > 0){
                    // content state
                    stateLayout.setState(1);
                    // This local shadows the field. Only the first returned playlist supplies the
                    // count, the binder and the tracks, while the header keeps using the field.
                    YoutubePlaylist playlist = playlists.get(0);
                    playlistDetail.setText(MusicUtils.getQuantityText(getActivity(), R.plurals.Nsongs, playlist.getTrackerCount()));
                    // True exactly for ids 1 through 7.
                    boolean hasOption = playlist.getId() == 1 || playlist.getId() == 7
                            || playlist.getId() == 6 || playlist.getId() == 2
                            || playlist.getId() == 3 || playlist.getId() == 4
                            || playlist.getId() == 5;
                    // Registered before setItems so every YoutubeSong row has a binder when the
                    // list redraws.
                    adapter.register(YoutubeSong.class, new TrackerBinder(activity, playlist, hasOption));
                    adapter.setItems(playlist.getTrackers());
                    adapter.notifyDataSetChanged();
                    // No single-row redraw is needed here, because notifyDataSetChanged above
                    // already redraws every row.
                    YoutubeSong current = YoutubePlayerManager.getInstance().getCurrentTrack();
                    if (current != null) {
                        List<?> data = adapter.getItems();
                        for (int i = 0; i < data.size(); i++) {
                            if (((YoutubeSong) data.get(i)).getId().equals(current.getId())) {
                                playingPosition = i;
                                break;
                            }
                        }
                    }
                }else
                    // empty state
                    stateLayout.setState(2);

            }

            @Override
            public void onFailure(retrofit2.Call<List<YoutubePlaylist>> call, Throwable t) {
                // showError has its own isAdded check, so a failure after detach only prints the
                // stack trace.
                showError();
                ThrowableExtension.printStackTrace(t);
            }
        });

    }

    private void showError(){
        if(!isAdded()) return;
        // error state
        stateLayout.setState(3);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Pops this fragment off the back stack, then still returns whatever the superclass
            // decides.
            getActivity().getSupportFragmentManager().popBackStack();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // clear ends the subscriptions but keeps the composite usable, so a recreated view can add
        // to it again.
        disposables.clear();
        // Nulls the bound view fields; nothing may use them after this.
        unbinder.unbind();
        super.onDestroyView();
    }
}
