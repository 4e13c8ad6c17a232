/*
 * Lists all songs in a RecyclerView under a header that plays the whole list and opens
 * multi-select. loadSongs subscribes to DataManager's song stream and diffs each emission against
 * the previous one off the main thread. It then applies the list and the diff to the adapter on
 * the main thread, switching between the header and an empty state with a scan button. While the
 * view exists, a local broadcast closes the adapter's popup and two PlayerBroadcastRelay streams
 * refresh rows. onDestroyView disposes the subscriptions, detaches the adapter and unregisters the
 * receiver.
 */
package music.acsllc.musicplayer.fragments;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.afollestad.appthemeengine.util.TintHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mehdi.sakout.fancybuttons.FancyButton;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.ScanActivity;
import music.acsllc.musicplayer.adapters.SongsListAdapter;
import music.acsllc.musicplayer.ads.BannerType;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.pairing.PlaylistDiffCallback;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;

/**
 * 所有歌曲 界面
 */

public class SongsFragment extends BaseFragment {
    private AppPreferences settings;
    private RecyclerView songsList;
    private LinearLayoutManager layoutManager;

    private LinearLayout headerLayout;
    private ProgressBar progressBar;
    private View emptyView;
    private SongsListAdapter adapter = null;
    /**
     * Registered in onViewCreated and unregistered in onDestroyView. On the on_stop_action
     * broadcast it closes any popup the adapter has open.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("on_stop_action".equals(intent.getAction())) {
                if(adapter!=null) adapter.dismissPopup();
            }
        }
    };

    // Empty constructor
    public SongsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        songsList = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        TintHelper.setTint(progressBar, Config.j(getActivity(), ThemeUtils.getThemeKey(getActivity())), false);
        layoutManager = new WrapLinearLayoutManager(getActivity());
        songsList.setLayoutManager(layoutManager);
        emptyView = rootView.findViewById(R.id.no_data_layout);
        headerLayout = (LinearLayout) rootView.findViewById(R.id.header_layout);
        return rootView;
    }

    /**
     * Holds the relay subscriptions and the header's play tasks; cleared in onDestroyView.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addHeader();
        // Starts with an empty list that loadSongs replaces on the first emission; that empty list
        // is also the baseline for the first diff.
        adapter = new SongsListAdapter(getActivity(), Collections.emptyList(), null, false, false);
        adapter.setTrackEvents(true);
        // Must run after the adapter exists, because applySortHeader calls into it.
        applySortHeader();
        songsList.setAdapter(adapter);
        songsList.setItemAnimator(null);
        loadSongs();
        IntentFilter filter=new IntentFilter("on_stop_action");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stopReceiver,filter);

        // distinctUntilChanged drops repeated equal states, so each real change redraws every row
        // once through notifyItemRangeChanged over the whole item count.
        disposables.add(PlayerBroadcastRelay.playingStateSubject.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe(state -> {
            Log.d("SongFragment",state.first+" "+state.second);
            adapter.notifyItemRangeChanged(0,adapter.getItemCount());
        }, er -> {
            ThrowableExtension.printStackTrace(er);
        }));
        disposables.add(PlayerBroadcastRelay.settingsSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(bannerType -> {
            // Redraws only position 0, and only for HOME_BANNER when sessionFlag matches 1 if
            // playerTypeSwitchEnabled is true and 0 otherwise. For example, with the switch
            // enabled, sessionFlag 1 refreshes the row and sessionFlag 0 does not.
            if(bannerType==BannerType.HOME_BANNER&&PlayerBroadcastRelay.sessionFlag==(PlayerBroadcastRelay.playerTypeSwitchEnabled?1:0)){
                adapter.notifyItemChanged(0);
            }
        }, er -> {
            ThrowableExtension.printStackTrace(er);
        }));
    }


    private void addHeader() {
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_shuffle_songs, null);
        ImageView shuffleAll = (ImageView) header.findViewById(R.id.shuffle_image_view);
        shuffleAll.setColorFilter(ThemeHelper.getWidgetColor(getActivity()), PorterDuff.Mode.SRC_IN);
        ImageView manageSongs = (ImageView) header.findViewById(R.id.manage_songs);
        manageSongs.setVisibility(View.VISIBLE);
        manageSongs.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }

            NavigationUtils.openSongsMultiSelect((Activity) getActivity(), null);
        });



        String theme = ThemeUtils.getThemeKey(context);
        int textColor = Config.n(context, theme);
        int textColorSecondary = Config.p(context, theme);
        int tintColor = Config.D(context, theme);

        TextView tvcount=(TextView)header.findViewById(R.id.tv_count);
        TextView tvtitle=(TextView)header.findViewById(R.id.tv_title);
        tvcount.setTextColor(textColorSecondary);
        tvtitle.setTextColor(textColor);
        if(manageSongs!=null){
            manageSongs.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }

        // A tap anywhere on the header takes the song ids the adapter holds at that moment and
        // passes them to PlaybackController.playQueue on a background task.
        header.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            disposables.add(BackgroundRunner.submit(() -> {
                PlaybackController.playQueue(getActivity(), adapter.buildSongIds(), -1, -1L, MusicUtils.MediaGroup.NA, true);
            }));
        });
        headerLayout.addView(header);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
        // loadSongs assigned songsSubscription during onViewCreated, so it is non-null here.
        songsSubscription.dispose();
        songsList.setAdapter(null);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(stopReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs a page view each time the fragment becomes visible to the user.
        if (getUserVisibleHint()) {
            AnalyticsUtils.logPageView(getActivity(), "Songs页面");
        }
    }

    private void applySortHeader() {
        // Section headers are enabled only for the sort key title_key; any other stored order
        // shows a flat list.
        if (settings.getSongSortOrder().equals("title_key")) {
            adapter.setSectionsEnabled(true);
        } else {
            adapter.setSectionsEnabled(false);
        }
    }


    private Disposable songsSubscription;

    private void loadSongs() {
        // Disposes an earlier subscription that is still active, so repeated calls never leave two
        // streams updating the adapter.
        if (songsSubscription != null && !songsSubscription.isDisposed()) {
            songsSubscription.dispose();
        }
        // previous holds the last list seen; getAndSet below returns it and stores the new one, so
        // each emission is diffed against the one before it. With emissions A then B, A is diffed
        // against the adapter's initial empty list and B against A.
        final AtomicReference<List<Song>> previous = new AtomicReference<>(adapter.getSongs());
        songsSubscription =
                DataManager.getInstance().getSongs().flatMapSingle(songList -> {
                    Log.e("Songs", "update songs");
                    // Compares the freshly loaded songs with the previously loaded list on the
                    // background scheduler.
                    final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PlaylistDiffCallback(songList, previous.getAndSet(songList)));
                    // The diff is already computed; fromCallable only wraps the pair so that
                    // flatMapSingle can emit it.
                    return Single.fromCallable(() -> Pair.create(songList, diffResult));
                }).subscribeOn(Schedulers.single()).observeOn(
                        AndroidSchedulers.mainThread()
                ).subscribe(pair -> {
                    if (!isAdded()) {
                        return;
                    }
                    // The new list is set before dispatchUpdatesTo, so the adapter's counts
                    // already match the new data when the insert, remove and move notifications
                    // arrive.
                    adapter.setSongs(pair.first);
                    adapter.refreshHeader();
                    pair.second.dispatchUpdatesTo(adapter);
                    progressBar.setVisibility(View.GONE);
                    // An empty list replaces the header with the empty state; a non-empty one
                    // hides the empty view and shows the header if it is not already shown.
                    if (pair.first.isEmpty()) {
                        showEmptyState();
                    } else {
                        emptyView.setVisibility(View.GONE);
                        if (!headerLayout.isShown()) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, er -> {
                    // On error the spinner is hidden and the empty state is shown, so a failed
                    // load looks like an empty library with the scan button.
                    ThrowableExtension.printStackTrace(er);
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        showEmptyState();
                    }
                });
    }

    /**
     * Wires the scan button to open ScanActivity, colors the hint and the button from the theme,
     * and hides the shuffle header.
     */
    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        FancyButton fancyButton = (FancyButton) emptyView.findViewById(R.id.scan_button);
        emptyView.findViewById(R.id.scan_button).setOnClickListener(v -> openScanner());
        TextView hints = (TextView) emptyView.findViewById(R.id.tip_text);
        FragmentActivity activity = getActivity();
        hints.setTextColor(ThemeHelper.getDarkColor(activity));
        fancyButton.setTextColor(ThemeHelper.getControlColor(activity));
        fancyButton.setBorderColor(ThemeHelper.getControlColor(activity));
        headerLayout.setVisibility(View.GONE);
    }

    private void openScanner() {
        Intent scanning = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(scanning);
    }
}
