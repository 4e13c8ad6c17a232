/*
 * Shows a checkable list of songs and offers add-to-playlist and delete actions on the checked
 * ones. The list is either the whole library or the songs matching the Serializable source given
 * to newInstance. onCreate reads the source, and onCreateView binds the views, sets up the toolbar
 * and adapter, then calls loadSongs, which re-sorts the songs and re-marks the selection on every
 * emission of the song stream. The adapter's selected ids are the shared state: the load pipeline
 * prunes them, the selection callback recolors the buttons and retitles the bar, and both click
 * handlers read them. All subscriptions sit in compositeDisposable, which is cleared when the view
 * is destroyed.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.Single;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.e_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.adapters.SongSelectionListAdapter;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.delete.DeleteResult;
import music.acsllc.musicplayer.model.Album;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.SelectedSong;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.MediaFileUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.PlaylistBackup;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.indexScroller.SectionUtils;

/**
 * A fragment representing a list of Items.
 */
public class SongsMultipleSelectFragment extends Fragment {

    /**
     * Optional filter for the list: an AlbumArt, Artist or Album, or null for every song; it is
     * read from the arguments in onCreate.
     */
    private Serializable source;
    private Unbinder unbinder;
    /**
     * Holds the load and click subscriptions so onDestroyView can cancel them together; clear,
     * unlike dispose, leaves the container usable if the view is created again.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    @BindView(R.id.list)
    RecyclerView recyclerView;
    private SongSelectionListAdapter adapter;
    private SelectionCountListener countListener;
    @BindView(R.id.bottom_layout)
    View bottomLayout;
    @BindView(R.id.add_to_playlist_icon)
    ImageView addToPlaylistImageView;
    @BindView(R.id.delete_icon)
    ImageView deleteImageView;
    @BindView(R.id.add_to_playlist_title)
    TextView addToPlaylistTitleTextView;
    @BindView(R.id.delete_title)
    TextView deleteTitleTextView;
    @BindView(R.id.add_to_playlist_layout)
    View addToPlaylistView;
    @BindView(R.id.delete_layout)
    View deleteView;
    @BindView(R.id.seporator_line)
    View separateLine;

    /**
     * A null source is not put in the bundle, so onCreate leaves source null and loadSongs falls
     * back to the full library.
     */
    public static SongsMultipleSelectFragment newInstance(Serializable source) {
        SongsMultipleSelectFragment fragment = new SongsMultipleSelectFragment();
        Bundle args = new Bundle();
        if (source != null) {
            args.putSerializable("Arg_source", source);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SongsMultipleSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            source = getArguments().getSerializable("Arg_source");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        unbinder = ButterKnife.bind(this, view);

        setupToolbar(view);

        // Set the adapter
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        View headerView = LayoutInflater.from(context)
                .inflate(R.layout.header_select_all, null, false);
        // The adapter starts empty and loadSongs fills it. The callback gets the count before and
        // after a change, and the button colors only need redoing when the selection crosses zero.
        // For example 0→1 or 3→0 recolor the buttons, while 2→3 only updates the title. The
        // isAdded check drops callbacks that arrive after the fragment has left its activity.
        adapter = new SongSelectionListAdapter(getActivity(), Collections.emptyList(), headerView, (previousCount, count) -> {
            if (!isAdded())
                return;

            if (count == 0 || previousCount == 0)
                updateActionButtons();
            updateSelectionTitle(count);
        });
        adapter.setSelectionEnabled(true);
        recyclerView.setAdapter(adapter);
        // Runs after the adapter exists because the load pipeline reads the adapter's selected
        // ids.
        loadSongs();
        return view;
    }

    /**
     * Relies on setupToolbar having installed the support action bar on an AppCompatActivity host.
     */
    private void updateSelectionTitle(int count) {
        String title = MusicUtils.getQuantityText(getActivity(),
                R.plurals.NNNtracks_selected, count);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(title);
    }

    /**
     * Makes the layout's toolbar the activity's action bar, so the host must be an
     * AppCompatActivity; the title starts at the zero-count plural until updateSelectionTitle
     * changes it.
     */
    private void setupToolbar(View rootView) {
        Context context = rootView.getContext();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(MusicUtils.getQuantityText(context,
                R.plurals.NNNtracks_selected, 0));

        // Needs bottomLayout already bound, which is why onCreateView calls setupToolbar only
        // after ButterKnife.bind.
        updateBottomLayoutColor();
        if (ThemeHelper.isLightTheme(context)) {
            separateLine.setVisibility(View.GONE);
        } else {
            separateLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only from the adapter's selection callback, so the buttons keep their layout styling
     * until the first selection change.
     */
    private void updateActionButtons() {
        if (!isAdded())
            return;
        FragmentActivity activity = getActivity();
        String activityTheme = ThemeUtils.getThemeKey(activity);
        int themeColor = e_2.n(activity, activityTheme);
        int style = e_2.h(activity, activityTheme);
        // With nothing selected both actions turn gray and are disabled, so they ignore clicks and
        // the handlers never see an empty selection from a tap.
        if (adapter.getSelectedIds().isEmpty()) {
            deleteImageView.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
            addToPlaylistImageView.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
            addToPlaylistTitleTextView.setTextColor(Color.GRAY);
            deleteTitleTextView.setTextColor(Color.GRAY);
            addToPlaylistView.setEnabled(false);
            deleteView.setEnabled(false);
        } else {
            // On a light theme the icons take themeColor. On a dark theme they take the e_2.h
            // value unless it is -1, and in that case they keep whatever filter they already had.
            // The titles take themeColor in both cases.
            if (ThemeHelper.isLightTheme(activity)) {
                addToPlaylistImageView.setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN));
                deleteImageView.setColorFilter(new PorterDuffColorFilter(themeColor, PorterDuff.Mode.SRC_IN));
            } else {
                if (style != -1) {
                    addToPlaylistImageView.setColorFilter(new PorterDuffColorFilter(style, PorterDuff.Mode.SRC_IN));
                    deleteImageView.setColorFilter(new PorterDuffColorFilter(style, PorterDuff.Mode.SRC_IN));
                }
            }
            addToPlaylistTitleTextView.setTextColor(themeColor);
            deleteTitleTextView.setTextColor(themeColor);
            addToPlaylistView.setEnabled(true);
            deleteView.setEnabled(true);
        }
    }

    private void updateBottomLayoutColor() {
        // Set color
        FragmentActivity activity = getActivity();
        String activityTheme = ThemeUtils.getThemeKey(activity);
        int style = e_2.h(getActivity(), activityTheme);
        int intColor;
        // A value of 0 takes the background from e_2.e, and 1 to 7 pick the matching
        // bottom_player_theme_bg color resource. Any other value falls back to white; for example
        // 3 gives bottom_player_theme_bg3 and 9 gives white.
        if (style == 0) {
            bottomLayout.setBackgroundColor(e_2.e(activity, activityTheme));
        } else {
            switch (style) {
                case 1:
                    intColor = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg1);
                    break;
                case 2:
                    intColor = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg2);
                    break;
                case 3:
                    intColor = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg3);
                    break;
                case 4:
                    intColor = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg4);
                    break;
                case 5:
                    intColor = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg5);
                    break;
                case 6:
                    intColor = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg6);
                    break;
                case 7:
                    intColor = ContextCompat.getColor(activity, R.color.bottom_player_theme_bg7);
                    break;
                default:
                    intColor = Color.WHITE;
            }
            bottomLayout.setBackgroundColor(intColor);
        }
    }

    private void loadSongs() {
        Observable<List<Song>> songsObservable;
        if (source == null) {
            songsObservable = DataManager.getInstance().getSongs();
        } else {
            // AlbumArt and Artist sources match songs by id, while an Album matches songs for
            // which isSameFolder holds between the song's path and the album's albumArtistName. A
            // source of any other type matches every song.
            Predicate<Song> predicate = p -> {
                if (source instanceof AlbumArt) {
                    return p.albumId == ((AlbumArt) source).albumId;
                } else if (source instanceof Artist) {
                    return p.artistId == ((Artist) source).artistId;
                } else if (source instanceof Album) {
                    return MediaFileUtils.isSameFolder(p.path, ((Album) source).albumArtistName);
                }
                return true;
            };
            songsObservable = DataManager.getInstance().filterSongs(predicate);
        }
        // The map runs on every emission of the stream, so a refreshed library keeps the user's
        // current checks.
        compositeDisposable.add(songsObservable.map(songs -> {
                    List<SelectedSong> selectedSongs = new ArrayList<>();
                    List<Long> selectedIds = adapter.getSelectedIds();
                    // Remove gone songs
                    List<Long> existSongs = Stream.of(selectedIds)
                            .filter((Predicate<Long>) id -> Stream.of(songs).anyMatch((Predicate<Song>) song -> id.equals(song.songId)))
                            .toList();
                    // Prunes the selected ids in place so songs missing from the new list drop out
                    // of the selection. For example, selected {5, 9} with only 5 still present
                    // leaves {5}.
                    selectedIds.clear();
                    selectedIds.addAll(existSongs);

                    // Each song is wrapped and marked selected if its id is still in the pruned
                    // list; the check scans the selection once per song.
                    for (Song p : songs) {
                        SelectedSong selectedSong = new SelectedSong(p);
                        selectedSong.selected = Stream.of(selectedIds)
                                .anyMatch((Predicate<Long>) id -> id.equals(p.songId));
                        selectedSongs.add(selectedSong);
                    }

                    // Sorting happens on the background scheduler, so the adapter receives a list
                    // already ordered by section.
                    SectionUtils.sortBySection(selectedSongs);
                    return selectedSongs;
                }
        )
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songs -> {
                    // Runs on the main thread and replaces the whole list before redrawing it;
                    // errors from the pipeline are only printed.
                    adapter.setData(songs);
                    adapter.notifyDataSetChanged();
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        countListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound views; clearing the disposables next stops any pending load or click
        // result from being delivered.
        unbinder.unbind();
        compositeDisposable.clear();
    }

    /**
     * Takes the first library emission on a new thread with blockingFirst, or an empty list if
     * none comes, and keeps the songs whose ids are selected. Their paths, in library order rather
     * than selection order, go to PlaylistBackup.showAddToPlaylist. isAdded is checked again on
     * the main thread because the fragment may have left while the lookup ran.
     */
    @OnClick(R.id.add_to_playlist_layout)
    public void onAddToPlaylistClicked() {
        if (!isAdded())
            return;
        compositeDisposable.add(Single.fromCallable(() -> {
            List<Song> allSongs = DataManager.getInstance().getSongs()
                    .blockingFirst(Collections.emptyList());

            List<String> selectedPaths = Stream.of(allSongs)
                    .filter((Predicate<Song>) p -> Stream.of(adapter.getSelectedIds())
                            .anyMatch((Predicate<Long>) id -> id.equals(p.songId))
                    )
                    .map((com.annimon.stream.function.Function<Song, String>) song -> song.path)
                    .toList();
            return selectedPaths;
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paths -> {
                    if (!isAdded())
                        return;
                    PlaylistBackup.showAddToPlaylist(getActivity(), paths);
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));
    }

    /**
     * Does the same selection lookup as onAddToPlaylistClicked, but passes the Song objects to
     * PlayerBroadcastRelay.eventSubject inside a DeleteResult; this fragment deletes nothing
     * itself.
     */
    @OnClick(R.id.delete_layout)
    public void onDeleteClicked() {
        if (!isAdded())
            return;
        compositeDisposable.add(Single.fromCallable(() -> {
            List<Song> allSongs = DataManager.getInstance().getSongs()
                    .blockingFirst(Collections.emptyList());

            List<Song> selectedSongs = Stream.of(allSongs)
                    .filter((Predicate<Song>) p -> Stream.of(adapter.getSelectedIds())
                            .anyMatch((Predicate<Long>) id -> id.equals(p.songId))
                    )
                    .toList();
            return selectedSongs;
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songs -> {
                    if (!isAdded())
                        return;
                    PlayerBroadcastRelay.eventSubject.onNext(new DeleteResult(getActivity(), songs));
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));
    }

    public interface SelectionCountListener {
        void onCountChanged(int count);
    }
}
