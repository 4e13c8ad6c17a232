/*
 * Lists the genres that have at least one song in the library, each carrying its first song and
 * song count, sorted by section and shown through AlbumAdapter2. loadGenres combines DataManager's
 * latest genre and song lists, filters and counts them, and computes a DiffUtil diff against the
 * list from the previous run. The list and the diff are then applied on the main thread. An empty
 * result shows a layout whose scan button opens ScanActivity. A second subscription refreshes the
 * first row on a settings broadcast, and onDestroyView clears both subscriptions.
 */
package music.acsllc.musicplayer.fragments;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.Single;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.e_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mehdi.sakout.fancybuttons.FancyButton;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.ScanActivity;
import music.acsllc.musicplayer.adapters.AlbumAdapter2;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.ads.BannerType;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.pairing.SongDiffCallback;
import music.acsllc.musicplayer.widgets.indexScroller.SectionUtils;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class GenreListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private AlbumAdapter2 adapter;
    private View emptyLayout;
    private ProgressBar progressBar;
    private AppPreferences settings;
    private CompositeDisposable disposables = new CompositeDisposable();

    public GenreListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = view.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyLayout = view.findViewById(R.id.no_data_layout);
        com.afollestad.appthemeengine.c.b_2.a(progressBar, e_2.j(getActivity(), ThemeUtils.getThemeKey(getActivity())), false);

        // The adapter starts empty, and the first emission of loadGenres fills it.
        adapter = new AlbumAdapter2(getActivity(), new ArrayList<>());
        recyclerView.setAdapter(adapter);
        setupLayoutManager();
        loadGenres();
        // For example, with playerTypeSwitchEnabled true the required sessionFlag is 5 + 1 = 6,
        // and with it false it is 5. Only HOME_BANNER broadcasts that match it redraw row 0, and
        // not while the adapter has no rows.
        disposables.add(PlayerBroadcastRelay.settingsSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(bannertype -> {
            if (bannertype == BannerType.HOME_BANNER) {
                if (PlayerBroadcastRelay.sessionFlag == (5 + (PlayerBroadcastRelay.playerTypeSwitchEnabled ? 1 : 0))) {
                    if (adapter.getItemCount() <= 0) {
                        return;
                    }
                    adapter.notifyItemChanged(0);
                }
            }
        }, e -> {
            e.printStackTrace();
        }));
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page view is logged each time the fragment becomes visible to the user.
        if (getUserVisibleHint()) {
            AnalyticsUtils.logPageView(getActivity(), "Genres页面");
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing both subscriptions stops later genre, song or settings emissions from touching
        // the views of the destroyed layout.
        disposables.clear();
        super.onDestroyView();
    }

    private void setupLayoutManager() {
        WrapLinearLayoutManager layoutManager = new WrapLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The AtomicReference serves as a mutable holder that the lambdas below can capture, because
     * they can capture only effectively final locals.
     */
    private void loadGenres() {
        Context context = getActivity();
        // The list the previous diff moved to, which is what the adapter shows once it is applied.
        AtomicReference<List<Genre>> shown = new AtomicReference<>(new ArrayList<>());

        // keep only genres that have songs, with their first song and song count
        disposables.add(Observable.combineLatest(DataManager.getInstance().getGenres(),
                DataManager.getInstance().getSongs(), (List<Genre> genres, List<Song> songs) -> {
                    // This runs again whenever either source emits. A genre is kept only when some
                    // library song shares a songId with one of its tracks, and the matches keep
                    // library order. Tracks {3, 7} with songs [7, 3, 9] give items [7, 3], so
                    // firstSong is song 7 and genreSongCount is 2. The Genre objects from the
                    // source list are modified in place.
                    List<Genre> results = new ArrayList<>();
                    for (Genre genre : genres) {
                        List<Song> tracks = MusicLibraryStore.getInstance().getTracksByGenre(context,
                                genre.genreId);
                        List<Song> items = Stream.of(songs).filter(song -> {
                            return Stream.of(tracks).anyMatch(track -> {
                                return track.songId == song.songId;
                            });
                        }).toList();
                        if (items.size() > 0) {
                            genre.firstSong = items.get(0);
                            genre.genreSongCount = items.size();
                            results.add(genre);
                        }
                    }
                    return results;
                }).flatMapSingle(results -> {
            // Sorting happens before the diff so that the diff's positions match the order the
            // adapter will display.
            SectionUtils.sortBySection(results);
            // getAndSet returns the list of the previous run and stores this one for the next, so
            // every diff is taken against the prior emission; the first run compares with an empty
            // list.
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new SongDiffCallback(results,
                    shown.getAndSet(results)));
            return Single.fromCallable(() -> {
                return Pair.create(results, diff);
            });
        }).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(results -> {
            // A result that arrives after the fragment was detached is dropped before it can touch
            // the adapter or the views.
            if(!isAdded()){
                return;
            }
            // The adapter is given the new list before the diff is dispatched, so that its item
            // count already matches when the change notifications arrive.
            adapter.setAlbums(results.first);
            results.second.dispatchUpdatesTo(adapter);
            progressBar.setVisibility(View.GONE);
            // The empty-state layout is shown or hidden after every emission, so it disappears
            // once genres with songs appear.
            if (results.first.isEmpty()) {
                showEmptyState();
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }, e -> {
            e.printStackTrace();
        }));
    }

    private void showEmptyState() {
        emptyLayout.setVisibility(View.VISIBLE);

        final FancyButton scanButton = (FancyButton) emptyLayout.findViewById(R.id.scan_button);

        // scan_button is looked up a second time to set the listener; this is the same view as
        // scanButton.
        emptyLayout.findViewById(R.id.scan_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openScanner();
                    }
                });

        TextView textView = (TextView) emptyLayout.findViewById(R.id.tip_text);
        FragmentActivity activity = getActivity();
        // The tip text and the scan button take their colours from ThemeHelper for the current
        // activity.
        textView.setTextColor(ThemeHelper.getDarkColor(activity));
        scanButton.setTextColor(ThemeHelper.getControlColor(activity));
        scanButton.setBorderColor(ThemeHelper.getControlColor(activity));
    }

    private void openScanner() {
        Intent intent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_sort_by, menu);
        inflater.inflate(R.menu.menu_show_as, menu);
    }
}
