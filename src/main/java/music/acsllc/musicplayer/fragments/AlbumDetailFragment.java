/*
 * Shows one album: a collapsing header with the album's artwork, title, artist, song count and
 * year, a shuffle header row, and the album's songs in a RecyclerView. The album and the
 * transition settings arrive in the arguments bundle built by newInstance and are read in onCreate
 * and onCreateView. onViewCreated tints the fab, starts the artwork load, binds the toolbar and
 * header, and builds the list, whose songs arrive later from DataManager on the main thread.
 * Artwork colours come back through updateFromBitmap and onScrimColorChanged to tint the fab, and
 * every Rx subscription goes into one CompositeDisposable that onDestroyView clears.
 */
package music.acsllc.musicplayer.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.annimon.stream.Stream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.adapters.AlbumSongsAdapter;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.FabUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

/** Displays an album artist and songs
 * */
public class AlbumDetailFragment extends ToolbarFragment {

    // view references
    ImageView albumArt;
    ImageView artistArt;
    TextView albumTitle;
    TextView albumDetails;
    Toolbar toolbar;
    FloatingActionButton fab;
    RecyclerView recyclerView;
    AppBarLayout appBar;

    // recyclerview
    private LinearLayoutManager layoutManager;
    /**
     * Adapter position saved just before a reload, so the list can scroll back to it after
     * notifyDataSetChanged.
     */
    private int firstVisiblePosition;
    AlbumSongsAdapter songsAdapter;

    // args
    AlbumArt album;

    // sort order
    private AppPreferences sortPrefs;

    /**
     * Activity captured in onCreate and used here only to get the shared AppPreferences.
     */
    private Context context2;

    // for managing subscriptions / observables
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * @param album an album
     * @return a new instance of AlbumDetailFragment with the album included
     */
    public static AlbumDetailFragment newInstance(
            AlbumArt album, boolean animate, String transitionName) {
        // The transition name is stored only when animate is true, and onCreateView reads it only
        // under the same "transition" flag.
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle args1 = new Bundle();
        args1.putSerializable("album", album);
        args1.putBoolean("transition", animate);
        if (animate) args1.putString("transition_name",transitionName);
        fragment.setArguments(args1);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The binding steps later read album's fields, so a fragment created without
            // newInstance arguments has no album to show.
            album = (AlbumArt) getArguments().getSerializable("album");
        }
        context2 = getActivity();
        sortPrefs = AppPreferences.getInstance(context2);
    }

    @Override
    @TargetApi(21)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_detail, container,false);

        albumArt = (ImageView) rootView.findViewById(R.id.album_art);
        artistArt = (ImageView) rootView.findViewById(R.id.artist_art);
        albumTitle = (TextView) rootView.findViewById(R.id.album_title);
        albumDetails = (TextView) rootView.findViewById(R.id.album_details);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        // Gives the artwork view the shared-element name the caller passed, so an animated
        // transition can match it to the view it started from.
        if (getArguments().getBoolean("transition")) {
            albumArt.setTransitionName(getArguments().getString("transition_name"));
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        appBar = (AppBarLayout) rootView.findViewById(R.id.app_bar);

        // Kept in a field because loadSongs reads its first visible position on every reload.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(getActivity(), "Album详情页面");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pending playback, playing-state and song-load callbacks so none of them touch
        // views after teardown; the fab listener and adapter are dropped for the same reason.
        disposables.clear();
        fab.setOnClickListener(null);
        recyclerView.setAdapter(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews must run before the playing-state subscription below, because that subscriber
        // calls songsAdapter, which setupList creates.
        applyTint();
        loadAlbumArt();
        setupViews();
        fab.setOnClickListener(view1 -> {
            // Ignores a tap that arrives after the fragment has left its activity, when
            // getActivity() would return null.
            if (!isAdded()) return;

            // start playback in the background, then open the now playing screen
            disposables.add(Completable.fromAction(() -> {
                        AlbumSongsAdapter adapter = (AlbumSongsAdapter) recyclerView.getAdapter();
                        PlaybackController.playQueue(getActivity(), adapter.buildSongIds(), 0,
                                album.albumId, MusicUtils.MediaGroup.Album, true);
                    })
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> NavigationUtils.startNowPlaying(getActivity(), false),
                            ThrowableExtension::printStackTrace));
        });
        // distinctUntilChanged drops repeats of the same state, so rows are rebound only when the
        // playing state changes, and then every row from 0 to getItemCount() is rebound.
        disposables.add(PlayerBroadcastRelay.playingStateSubject.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o->{
                    songsAdapter.notifyItemRangeChanged(0, songsAdapter.getItemCount());
                }, ThrowableExtension::printStackTrace));
    }

    private void applyTint() {
        // The fab starts with the theme's widget colour; artwork-derived colours replace it later
        // through onScrimColorChanged.
        int color = ThemeHelper.getWidgetColor(getActivity());
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Makes this fragment's toolbar the activity's action bar with an up arrow, which requires the
     * host to be an AppCompatActivity.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // load album artwork
    private void loadAlbumArt() {
        if (!isAdded()) return;

        // The same themed album icon serves as the placeholder while loading and as the error
        // image.
        Drawable placeholder = AppCompatResources.getDrawable(getActivity(),
                ThemeHelper.getAlbumIcon(getActivity()));
        // Glide is given the application context, so the request is not tied to the activity's
        // lifecycle and its callbacks can run after this fragment is detached.
        Glide.with(getActivity().getApplicationContext())
                .load(album)
                .asBitmap()
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // isAdded stops a late callback from touching views or calling
                        // getActivity() once the fragment is detached.
                        if (!isAdded()) return;

                        albumArt.setImageBitmap(resource);

                        //update ui based on bitmap
                        updateFromBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        if (!isAdded()) return;

                        super.onLoadFailed(e, errorDrawable);
                        // -1 means there is no artwork colour, so the fab falls back to the theme
                        // colour before the album icon is shown.
                        onScrimColorChanged(-1);
                        albumArt.setImageResource(ThemeHelper.getAlbumIcon(getActivity()));
                    }
                });
    }

    @Override
    protected void onScrimColorChanged(int scrimColor) {
        // Builds a shuffle icon in a colour that contrasts with the fab's new tint. A real scrim
        // colour tints the fab directly; -1 takes the theme-colour branch, and because -1 is also
        // the int value of opaque white, a white scrim takes that branch too. The null check
        // covers calls after detach.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        MaterialDrawableBuilder drawable = MaterialDrawableBuilder.with(activity)
                .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE).b(30);
        if (scrimColor != -1) {
            drawable.d(MusicUtils.pickContrastColor(scrimColor));
            FabUtils.tint(fab, scrimColor);
            fab.setImageDrawable(drawable.a());
        } else {
            FabUtils.tint(fab, Config.j(activity, ThemeUtils.getThemeKey(activity)));
            drawable.d(MusicUtils.pickContrastColor(Config.j(activity, ThemeUtils.getThemeKey(activity))));
            fab.setImageDrawable(drawable.a());
        }
    }

    // bind views
    private void bindHeader() {
        // The collapsing toolbar title and the header text both show the album name.
        collapsingToolbar.setTitle(album.albumName);
        String numSongs = MusicUtils.getQuantityText(
                getActivity(), R.plurals.Nsongs, album.trackCount);
        // A year of 0 adds nothing, so the details read artist, dash, song count; a year of 2004
        // appends " - 2004".
        String year = album.year != 0 ? " - " + String.valueOf(album.year) : "";
        albumTitle.setText(album.albumName);
        albumDetails.setText(album.artistName + " - " + numSongs + year);
    }

    private void setupList() {
        addHeader();
        // The adapter starts empty so it can be attached at once; loadSongs fills it
        // asynchronously, and applySortOrder sets section mode from the stored order before any
        // data arrives.
        songsAdapter = new AlbumSongsAdapter(getActivity(), Collections.emptyList(), album.albumId);
        loadSongs();
        applySortOrder();
        recyclerView.setAdapter(songsAdapter);
    }

    private void addHeader() {
        FragmentActivity activity = getActivity();
        // Inflated without a parent because it is added to header_layout at the end of this
        // method; getView() is non-null here because the call chain starts in onViewCreated.
        View headerView = LayoutInflater.from(activity)
                .inflate(R.layout.header_shuffle_songs, null);
        ((ImageView) headerView.findViewById(R.id.shuffle_image_view))
                .setColorFilter(ThemeHelper.getWidgetColor(getActivity()), PorterDuff.Mode.SRC_IN);

        // handle multi-select
        ImageView manageSongs = (ImageView) headerView.findViewById(R.id.manage_songs);
        manageSongs.setVisibility(View.VISIBLE);
        // Multi-select opens for the whole album, which is passed on as a Serializable.
        manageSongs.setOnClickListener(v -> NavigationUtils.openSongsMultiSelect((Activity) getActivity(), (Serializable) album));

        // adapter data - theme color
        String theme = ThemeUtils.getThemeKey(activity);
        // The count and title colours come from the current theme key.
        int textColor = Config.n(activity, theme);
        int subTextColor = Config.p(activity, theme);
        int control = Config.D(activity, theme);
        TextView count = (TextView) headerView.findViewById(R.id.tv_count);
        TextView title = (TextView) headerView.findViewById(R.id.tv_title);
        count.setTextColor(subTextColor);
        title.setTextColor(textColor);
        // Looks up the manage_songs id again, so the control colour filter is applied to that same
        // icon.
        ImageView shuffle = (ImageView) headerView.findViewById(R.id.manage_songs);
        if (shuffle != null) {
            shuffle.setColorFilter(control, PorterDuff.Mode.SRC_ATOP);
        }

        headerView.setOnClickListener(view -> {
            if (!isAdded()) return;

            // Tapping the header plays the adapter's current song ids through BackgroundRunner,
            // passing -1, -1L and MediaGroup.NA rather than the album details the fab uses; the
            // returned disposable is tracked so it is cleared with the view.
            disposables.add(BackgroundRunner.submit(() -> PlaybackController.playQueue(getActivity(),
                    songsAdapter.buildSongIds(), -1, -1L, MusicUtils.MediaGroup.NA, true)));
        });

        ((LinearLayout) getView().findViewById(R.id.header_layout)).addView(headerView);
    }

    private void setupViews() {
        // All three steps run from onViewCreated; bindHeader and setupList both read album fields.
        setupToolbar();
        bindHeader();
        setupList();
    }

    private void loadSongs() {
        // Songs are matched by albumId and sorted by the stored order: title A to Z, Z to A, or
        // else by ascending trackNumber (3, 1, 2 becomes 1, 2, 3), as all share the album's year.
        disposables.add(DataManager.getInstance().filterSongs(
                song -> song.albumId == album.albumId)
                .map(songs -> Stream.of(songs)
                            .sorted(songOrder(sortPrefs.getAlbumSongSortOrder()))
                            .toList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songs -> {
                            // Results can arrive after the view is gone, and this check drops them
                            // then.
                            if (!isAdded()) return;

                            songsAdapter.setSongs(songs);
                    // The first visible position is read before notifyDataSetChanged and restored
                    // after, so re-sorting keeps the scroll place: if row 5 was at the top, row 5
                    // is scrolled back into view, now holding whichever song sorts fifth.
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    songsAdapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(firstVisiblePosition);
                },
                    ThrowableExtension::printStackTrace));

    }


    /**
     * Any order not starting with "title_key" falls back to ascending trackNumber, and that
     * includes the stored "year DESC". "title_key DESC" reverses the case-insensitive title
     * comparison, so "beta" and "Alpha" sort as Alpha, beta for A to Z and as beta, Alpha for Z to
     * A.
     */
    private static Comparator<Song> songOrder(String sortOrder) {
        if (!sortOrder.startsWith("title_key")) {
            return (lhs, rhs) -> lhs.trackNumber - rhs.trackNumber;
        }
        Comparator<Song> byTitle = (lhs, rhs) -> lhs.title.compareToIgnoreCase(rhs.title);
        return sortOrder.endsWith("DESC") ? Collections.reverseOrder(byTitle) : byTitle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu add the album sort menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_sort_by, menu);
    }

    private void applySortOrder() {
        String sortOrder = sortPrefs.getAlbumSongSortOrder();
        // Sections are enabled only for the exact "title_key" A to Z order; "title_key DESC" and
        // "year DESC" both turn them off.
        if(sortOrder.equals("title_key")){
            songsAdapter.setSectionsEnabled(true);
        }else{
            songsAdapter.setSectionsEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each choice saves the order, reloads the songs and updates the section display.
            case R.id.menu_sort_by_az:
                sortPrefs.setAlbumSongSortOrder("title_key");
                loadSongs();
                applySortOrder();
                return true;
            case R.id.menu_sort_by_za:
                sortPrefs.setAlbumSongSortOrder("title_key DESC");
                loadSongs();
                applySortOrder();
                return true;
            case R.id.menu_sort_by_year:
                sortPrefs.setAlbumSongSortOrder("year DESC");
                loadSongs();
                applySortOrder();
                return true;
        }
        // Items this fragment does not handle are passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the toolbar transparent so the collapsing header shows behind it; once artwork has
        // set a scrim colour, it is applied again to the scrim and the fab.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        if(scrimColor!=-1 && getActivity()!=null){
            collapsingToolbar.setContentScrimColor(scrimColor);
            FabUtils.tint(fab,scrimColor);
            ThemeUtils.getThemeKey(getActivity());
        }
    }
}
