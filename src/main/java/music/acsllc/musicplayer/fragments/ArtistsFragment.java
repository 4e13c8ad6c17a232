/*
 * Lists all artists from DataManager in a RecyclerView, with an empty state that offers a media
 * scan. onCreateView builds the list with an empty adapter, applies section mode and subscribes to
 * the artist stream. Each emitted list is sorted, diffed against what the adapter currently holds
 * and dispatched, so later emissions arrive as item changes rather than a full reload. A second
 * subscription refreshes the first row on a home banner event, and both subscriptions share one
 * CompositeDisposable that onDestroyView clears.
 */
package music.acsllc.musicplayer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collections;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import mehdi.sakout.fancybuttons.FancyButton;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.BannerType;
import music.acsllc.musicplayer.activities.ScanActivity;
import music.acsllc.musicplayer.adapters.ArtistsAdapter;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.pairing.ArtistDiffCallback;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.indexScroller.SectionUtils;

/** Lists artists in a list using ArtistsAdapter
 * */
public class ArtistsFragment extends BaseFragment {

    private ArtistsAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;
    private AppPreferences preferences;

    // for managing subscriptions / observables
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyView = rootView.findViewById(R.id.no_data_layout);

        com.afollestad.appthemeengine.c.b_2.a(progressBar,
                Config.j(getActivity(), ThemeUtils.getThemeKey(getActivity())),
                false);

        // setup recyclerview
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity(), 1, false));
        // Starting with an empty list means the first diff reports every artist as an insertion.
        adapter = new ArtistsAdapter(getActivity(), new ArrayList<>());
        recyclerView.setAdapter(adapter);
        // Section mode is set before any data arrives and set again after every load.
        updateSortOrder();
        loadArtists();


        // Only HOME_BANNER events act: when sessionFlag equals 4, or 5 while
        // playerTypeSwitchEnabled is set, a non-empty list rebinds row 0 and scrolls by one pixel
        // to force a relayout. Any other event or flag value ends with no effect.
        disposables.add(PlayerBroadcastRelay.settingsSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(banner -> {
                    if (banner == BannerType.HOME_BANNER) {
                        if (PlayerBroadcastRelay.sessionFlag == (!PlayerBroadcastRelay.playerTypeSwitchEnabled ? 4 : 5)) {
                            if (adapter.getItemCount() > 0) {
                                adapter.notifyItemChanged(0);
                                // triggers a relayout of the recyclerview
                                recyclerView.scrollBy(0, 1);
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }, ThrowableExtension::printStackTrace));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Clearing before super drops pending load and banner callbacks before the views go, and
        // clear leaves the container usable if the view is created again.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logged each time the fragment becomes visible to the user, not only on the first time.
        if (getUserVisibleHint()) {
            AnalyticsUtils.logPageView(getActivity(), "Artists页面");
        }
    }

    private void updateSortOrder() {
        String sortOrder = preferences.getArtistSortOrder();
        // Sections show only for MediaStore's default artist order in list mode; any other order,
        // or the grid layout, turns them off.
        if(sortOrder.equals(MediaStore.Audio.Artists.DEFAULT_SORT_ORDER)&&!preferences.isArtistGrid()){
            adapter.setSectionsEnabled(true);
        }else{
            adapter.setSectionsEnabled(false);
        }

    }

    private void loadArtists() {
        // flatMapSingle handles every emission of artists(), so each library change yields a new
        // sorted list and a new diff; Collections.sort reorders the emitted list in place.
        disposables.add(DataManager.getInstance().artists()
                .flatMapSingle(artists -> {
                    // String.compareTo is case-sensitive, so "Zed" sorts before "abba".
                    // SectionUtils then regroups the list by section. The diff is calculated
                    // on the main thread, against the adapter's current list.
                    Collections.sort(artists, (artist0, artist1)
                            -> artist0.artistName.compareTo(artist1.artistName));
                    SectionUtils.sortBySection(artists);
                    return Single.fromCallable(() -> artists);
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            if(!isAdded()) return;

                            // The diff is taken while the adapter still returns its old list, then
                            // setArtists swaps in the new one and the recorded changes are
                            // dispatched; from an empty adapter, 4 artists dispatch as 4
                            // insertions.
                            DiffUtil.DiffResult result =
                                    DiffUtil.calculateDiff(
                                            new ArtistDiffCallback(data, adapter.getArtists()));
                            adapter.setArtists(data);
                            updateSortOrder();
                            result.dispatchUpdatesTo(adapter);
                            // The progress bar is hidden after the first result, whether it is
                            // empty or not.
                            progressBar.setVisibility(View.GONE);

                            if (data.isEmpty()) {
                                showEmptyState();
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                        },
                        ThrowableExtension::printStackTrace));
    }
    private void showEmptyState() {
        // update theme colours if there is no data
        emptyView.setVisibility(View.VISIBLE);
        FancyButton button = (FancyButton) emptyView.findViewById(R.id.scan_button);
        // The button opens ScanActivity, and the tip text and button take theme colours so the
        // empty state matches the current theme.
        emptyView.findViewById(R.id.scan_button).setOnClickListener(view -> openScanner());
        TextView textView = (TextView) emptyView.findViewById(R.id.tip_text);
        FragmentActivity activity = getActivity();
        textView.setTextColor(ThemeHelper.getDarkColor(activity));
        button.setTextColor(ThemeHelper.getControlColor(activity));
        button.setBorderColor(ThemeHelper.getControlColor(activity));
    }

    private void openScanner() {
        Intent intent = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This list adds no options menu items.
        setHasOptionsMenu(false);
    }
}
