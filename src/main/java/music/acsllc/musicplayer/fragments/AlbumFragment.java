/*
 * Shows the album library in a two-column grid that updates itself whenever DataManager emits a
 * new album list. onCreateView builds the RecyclerView, layout manager, adapter and spacing, then
 * starts loadAlbums, registers as a player listener and subscribes to two relay subjects. Every Rx
 * subscription goes into one CompositeDisposable, which onDestroyView clears along with the
 * adapter and the listener. Each emission is sorted and diffed against the previous one off the
 * main thread, then applied on the main thread, switching between the grid and the empty state.
 * When the page becomes visible, a one-second timer starts ad loading for the card at position 2.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.Completable;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mehdi.sakout.fancybuttons.FancyButton;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.BaseActivity;
import music.acsllc.musicplayer.activities.ScanActivity;
import music.acsllc.musicplayer.adapters.AlbumAdapter;
import music.acsllc.musicplayer.ads.AlbumCardAd;
import music.acsllc.musicplayer.ads.BannerType;
import music.acsllc.musicplayer.callback.PlaybackCallbacks;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.pairing.AlbumDiffCallback;
import music.acsllc.musicplayer.utils.WrapGridLayoutManager;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.indexScroller.SectionUtils;

public class AlbumFragment extends BaseFragment implements PlaybackCallbacks {

    private RecyclerView recyclerView;
    //the grid layout manager that lays out the albums in the recyclerView
    private GridLayoutManager layoutManager;
    private AlbumAdapter albumAdapter;
    private View emptyView;
    private ProgressBar progressBar;
    private AppPreferences prefs;
    /**
     * Created once per view in setupDecoration and kept so the same instance stays attached to the
     * RecyclerView.
     */
    private RecyclerView.ItemDecoration decoration = null;
    /**
     * Holds every subscription this fragment starts. It is created with the fragment, so
     * setUserVisibleHint can add to it even before onCreateView. clear(), unlike dispose(), leaves
     * it usable for the next onCreateView.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so it is set before any album emission reaches updateSortMode.
        prefs = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        emptyView = (View)view.findViewById(R.id.no_data_layout);

        com.afollestad.appthemeengine.c.b_2.a(progressBar, e_2.j(getActivity(), ThemeUtils.getThemeKey(getActivity())), false);

        setupLayoutManager();

        // The adapter starts empty and loadAlbums' previous list also starts empty, so the first
        // emission reaches the adapter as pure insertions.
        albumAdapter = new AlbumAdapter(getActivity(), new ArrayList<AlbumArt>());
        recyclerView.setAdapter(albumAdapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        setupDecoration();
        // Must come after the adapter and progress bar are set, because the subscriber writes to
        // both.
        loadAlbums();

        ((BaseActivity) getActivity()).addPlayerListener(this);

        // Only an ALBUM_BANNER event matters here: it rebinds position 2, where the ad card sits.
        subscriptions.add(PlayerBroadcastRelay.settingsSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(banner -> {
                    if (banner != BannerType.ALBUM_BANNER) return;
                    // Needs at least four items before touching position 2; with three albums, for
                    // example, the event is ignored.
                    if (albumAdapter.getItemCount() < 4) return;
                    albumAdapter.notifyItemChanged(2);
                }, error -> {
                    ThrowableExtension.printStackTrace(error);
                }));

        // Any emission rebinds every item; the emitted ids are not read, and an empty list is
        // skipped.
        subscriptions.add(PlayerBroadcastRelay.shuffleSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ids -> {
                    if (albumAdapter.getItemCount() > 0)
                        albumAdapter.notifyDataSetChanged();
                }, error -> {
                    ThrowableExtension.printStackTrace(error);
                }));

        return view;
    }

    /**
     * Reached both when an emission is empty and when loading fails. It shows the placeholder,
     * wires the scan button to openScanner and colours the tip and button from the current theme.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        FancyButton scanButton = (FancyButton) emptyView.findViewById(R.id.scan_button);
        emptyView.findViewById(R.id.scan_button).setOnClickListener(v -> openScanner());
        TextView tipText = (TextView) emptyView.findViewById(R.id.tip_text);

        FragmentActivity context = getActivity();
        tipText.setTextColor(ThemeHelper.getDarkColor(context));
        scanButton.setTextColor(ThemeHelper.getControlColor(context));
        scanButton.setBorderColor(ThemeHelper.getControlColor(context));
    }

    private void openScanner() {
        Intent scanIntent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(scanIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("AlbumFragment", "onStart isVisible:"+getUserVisibleHint());
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The album page contributes no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and setUserVisibleHint add this same chain, so each visible resume and
        // each visibility change schedules its own run.
        if (getUserVisibleHint()) {
            subscriptions.add(Completable.timer(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.newThread())
                    .andThen(Completable.fromAction(() -> {
                        com.obrobex.admob.a_2.a(getActivity());
                    }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        AlbumCardAd.getInstance().loadPendingAd(getActivity());
                        AlbumCardAd.getInstance().loadAd(getActivity());
                    }, error -> {
                        ThrowableExtension.printStackTrace(error);
                    }));
        }
        Log.d("AlbumFragment", "onResume isVisible:"+getUserVisibleHint());
    }

    @Override
    public void onError() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter and clearing subscriptions stops late emissions and relay events
        // from touching views that are being destroyed. Removing the listener undoes
        // addPlayerListener from onCreateView.
        recyclerView.setAdapter(null);
        subscriptions.clear();
        ((BaseActivity) getActivity()).removePlayerListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Checks the stored hint rather than the parameter, so it follows whatever super recorded.
        if (getUserVisibleHint()) {
            subscriptions.add(Completable.timer(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.newThread())
                    .andThen(Completable.fromAction(() -> {
                        com.obrobex.admob.a_2.a(getActivity());
                    }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        AlbumCardAd.getInstance().loadPendingAd(getActivity());
                        AlbumCardAd.getInstance().loadAd(getActivity());
                    }, error -> {
                        ThrowableExtension.printStackTrace(error);
                    }));
            // Page-view analytics is logged only on visibility changes, not in onResume.
            AnalyticsUtils.logPageView(getActivity(), "Albums页面");
            Log.d("AlbumFragment", "UserVisibleHint");
        }
    }

    private void setupLayoutManager() {
        // Two vertical columns. The span lookup lets the ad card take a full row: items 0 and 1
        // share a row, the ad at 2 fills the next, and items 3 and 4 follow.
        layoutManager = new WrapGridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The ad card at position 2 spans both columns
                if (position == 2 && AlbumCardAd.getInstance().hasAd())
                    return 2;
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Every card gets the same inset on all four sides, so two neighbouring cards sit twice the
     * spacing apart while cards at the edge are inset once.
     */
    private void setupDecoration() {
        int spacing = getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_card_album_grid);
        decoration = new SpacingDecoration(spacing);
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Section headers appear only in list mode sorted by "album_key"; any other sort order, or
     * grid mode, disables them. Runs after each setAlbums.
     */
    private void updateSortMode() {
        if (prefs.getAlbumSortOrder().equals("album_key") &&
                !prefs.isAlbumGrid()) {
            albumAdapter.setSectionsEnabled(true);
        } else {
            albumAdapter.setSectionsEnabled(false);
        }
    }

    private void loadAlbums() {
        // Albums are sorted by name and then grouped by section before diffing. The new list must
        // arrive in its final order. A null albumName would throw during the sort.
        // Each diff is taken against the list from the previous emission, in emission order.
        final AtomicReference<List<AlbumArt>> previousAlbums =
                new AtomicReference<List<AlbumArt>>(new ArrayList<AlbumArt>());
        // Subscription happens on RxJava's single-thread scheduler, and results are delivered on
        // the main thread. getAndSet stores the new list as the base for the next diff before this
        // one is applied.
        subscriptions.add(DataManager.getInstance().albums()
                .flatMapSingle(albums -> {
                    // Sort player albums
                    Collections.sort(albums, (album1, album2)
                            -> album1.albumName.compareTo(album2.albumName));
                    // Prepare for fastscroller section
                    SectionUtils.sortBySection(albums);
                    // Calculate diff
                    final DiffUtil.DiffResult result =
                            DiffUtil.calculateDiff(new AlbumDiffCallback(albums, previousAlbums.getAndSet(albums)));
                    // Carries the sorted list and its diff together, so the adapter gets data and
                    // changes from the same emission.
                    return Single.fromCallable(() -> Pair.create(albums, result));
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    // A result can arrive after the fragment is detached; in that case it is
                    // dropped.
                    if (!isAdded()) return;
                    // Update adapter data and enable/disable sections
                    albumAdapter.setAlbums(pair.first);
                    // setAlbums and updateSortMode must run before dispatchUpdatesTo, so the
                    // rebound items see the new data and section setting.
                    updateSortMode();
                    // Dispatch modifications to adapter
                    pair.second.dispatchUpdatesTo(albumAdapter);
                    // The progress bar is hidden after the first result, whether or not it is
                    // empty.
                    progressBar.setVisibility(View.GONE);
                    // Check to see if the fragment is loaded with data
                    if (pair.first.isEmpty()) {
                        showEmptyState();
                    }else {
                        emptyView.setVisibility(View.GONE);
                    }
                }, error -> {
                    ThrowableExtension.printStackTrace(error);
                    // The stack trace is printed first; the views are touched only while the
                    // fragment is still added.
                    if (!isAdded()) return;
                    progressBar.setVisibility(View.GONE);
                    showEmptyState();
                }));
    }

    /**
     * Applies one fixed inset, taken from the spacing dimension, to every item view regardless of
     * its position.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.top = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
        }
    }
}
