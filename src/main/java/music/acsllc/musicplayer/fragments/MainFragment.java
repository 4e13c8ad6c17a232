/*
 * Builds the main tabbed screen: a toolbar, a ViewPager of library pages, and an optional online
 * page at index 0 controlled by the youtube_music preference. It also keeps the playback queue in
 * step with the song library. Whenever the song list or the playing state changes, reloadQueue
 * replaces the queue unless the current session song is still in the list. State is shared through
 * static fields on PlayerBroadcastRelay: sessionId, the page index in sessionFlag, and the online
 * flag in playerTypeSwitchEnabled. For four seconds after the view is created the flag is polled,
 * and the online tab is inserted or removed to match it. Every subscription, including the ad and
 * interstitial work started in onResume, goes into one CompositeDisposable that onDestroyView
 * clears.
 */
package music.acsllc.musicplayer.fragments;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.function.ToLongFunction;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.e_2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.ads.BannerType;
import music.acsllc.musicplayer.ads.ListenerRegistry;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.config.InterstitialConfig;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.indexScroller.IndexFastScrollRecyclerView;
import music.acsllc.musicplayer.youtube.fragment.OnlineHomeFragment;

/**
 * The fragment registers itself as a page listener in setupPagerAdapter, but its callbacks do
 * nothing; it also handles clicks on the fab id.
 */
public class MainFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = "MainFragment";

    ViewPager viewPager;
    TabLayout tabLayout;
    AppPreferences settings;
    AppBarLayout appBarLayout;
    /**
     * onResume adds new subscriptions on every resume, and all of them are released together in
     * onDestroyView.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPreferences.getInstance(getActivity());
        // IndexFastScrollRecyclerView.indexBarMargin is static, so the value computed here from
        // 2.0F applies to every instance of that view.
        IndexFastScrollRecyclerView.indexBarMargin = com.obrobex.funnyad.effects.b_2.a(AppContext.getInstance().getContext(), 2.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main, container, false);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.app_name);
        }

        // This must run before tabLayout.setupWithViewPager, because it is what assigns viewPager.
        setupViewPager(view);

        this.appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        this.tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        this.tabLayout.setupWithViewPager(viewPager);

        // distinctUntilChanged lets only real changes of playing state through. The two guards
        // skip the work when there is no music service or when sessionId still holds
        // Integer.MIN_VALUE.
        disposables.add(PlayerBroadcastRelay.playingStateSubject
                .distinctUntilChanged()
                .observeOn(Schedulers.single())
                .subscribe(playingState -> {
                    if (PlaybackController.musicService == null) return;
                    if (PlayerBroadcastRelay.sessionId == Integer.MIN_VALUE) return;

                    // blockingFirst waits for the first song list, or returns an empty list if the
                    // stream completes without one. BackgroundRunner runs that wait so the single
                    // scheduler thread is not blocked.
                    BackgroundRunner.submit(() -> reloadQueue((List) DataManager.getInstance().getSongs().blockingFirst(Collections.emptyList())));
                }, error -> ThrowableExtension.printStackTrace(error)));

        observeQueue();

        checkOnlineMusic();
        return view;
    }

    private void checkOnlineMusic() {
        // The interval ticks at 1, 2, 3 and 4 seconds and each tick re-reads the preference. The
        // first tick always passes distinctUntilChanged, so setupPagerAdapter runs at about 1 s
        // and then only when the flag flips. For example, the ticks true, true, false, false call
        // it twice.
        disposables.add(Flowable.interval(1L, TimeUnit.SECONDS).take(4L)
                .map(tick -> {
                    loadOnlineFlag();
                    return PlayerBroadcastRelay.playerTypeSwitchEnabled;
                })
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(hasOnline -> {
                    Log.e(TAG, "HasOnlineMusic:" + PlayerBroadcastRelay.playerTypeSwitchEnabled);
                    setupPagerAdapter(viewPager);
                }, error -> {
                    ThrowableExtension.printStackTrace(error);
                }));
    }

    private void loadOnlineFlag() {
        // The default is true, so the online tab is shown when the preference was never written.
        PlayerBroadcastRelay.playerTypeSwitchEnabled = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).getBoolean("youtube_music", true);
    }

    private void observeQueue() {
        // Each distinct song list is handled on the single scheduler under the same guards as the
        // playing-state subscription.
        disposables.add(DataManager.getInstance().getSongs()
                .observeOn(Schedulers.single())
                .distinctUntilChanged()
                .subscribe(queue -> {
                    if (PlaybackController.musicService == null) return;
                    if (PlayerBroadcastRelay.sessionId == Integer.MIN_VALUE) return;

                    reloadQueue(queue);
                }, error -> ThrowableExtension.printStackTrace(error)));
    }

    /**
     * If sessionId is positive and some song has that id, the method returns and leaves the queue
     * alone. Otherwise it plays all song ids in list order from index 0. For example, session 42
     * with ids [7, 42] returns early, while session 42 with ids [7, 9] plays [7, 9]. The two
     * playQueueAt branches differ only in their log line.
     */
    private void reloadQueue(List<Song> songs) {
        // Callers run on background threads, and the fragment may have been detached in the
        // meantime.
        if (!isAdded()) return;

        long songId = PlayerBroadcastRelay.sessionId;
        FragmentActivity activity = getActivity();
        if (songId > 0) {
            if (Stream.of(songs).anyMatch((com.annimon.stream.function.Predicate<Song>) song -> song.songId == songId)) {
                Log.d(TAG, "current audio exist");
                return;
            }

            Log.d(TAG, "current audio is hide, Reload queue");
            PlaybackController.playQueueAt(activity,
                    Stream.of(songs).mapToLong((ToLongFunction<Song>) song -> song.songId).toArray(),
                    0, -1L, MusicUtils.MediaGroup.NA);
            return;
        }

        Log.d(TAG, "Reload queue");
        PlaybackController.playQueueAt(activity,
                Stream.of(songs).mapToLong((ToLongFunction<Song>) song -> song.songId).toArray(),
                0, -1L, MusicUtils.MediaGroup.NA);
    }

    private void setupViewPager(View view) {
        this.viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Without a pager in the layout, no adapter or listener is set up.
        if (viewPager == null) return;

        // The flag is read from the youtube_music setting before the first adapter is built;
        // checkOnlineMusic reads it again for four seconds and inserts or removes the online tab.
        loadOnlineFlag();
        setupPagerAdapter(viewPager);
        // One page is kept alive on each side of the current page.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Records the selected index in sessionFlag, which setupPagerAdapter uses to stay on
            // the same tab when the online tab is inserted or removed. When banners are enabled,
            // each new page emits HOME_BANNER.
            @Override
            public void onPageSelected(int position) {
                // An equal index returns early, so re-selecting the stored page does not emit the
                // banner again.
                if (PlayerBroadcastRelay.sessionFlag == position) return;

                PlayerBroadcastRelay.sessionFlag = position;
                if (AdManager.getInstance().isBannerEnabled()) {
                    PlayerBroadcastRelay.settingsSubject.onNext(BannerType.HOME_BANNER);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The theme key is chosen from the dark_theme preference, which defaults to light.
        boolean isDarkTheme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dark_theme", false);
        if (isDarkTheme) {
            com.afollestad.appthemeengine.a_2.a(this, "dark_theme");
        } else {
            com.afollestad.appthemeengine.a_2.a(this, "light_theme");
        }

        if (settings.isStartPageLastOpened()) {
            final int startPage = settings.getStartPageIndex();
            // sessionFlag is set before setCurrentItem, so if the pager reports this selection,
            // the anonymous listener sees an equal index and returns without emitting a banner.
            PlayerBroadcastRelay.sessionFlag = startPage;
            viewPager.setCurrentItem(startPage);
            onPageSelected(startPage);
        }

        applyThemeToTabs();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and removing this listener stops the pager from referring to this
        // fragment after its view is gone; the ads are then released.
        super.onDestroyView();
        disposables.clear();
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager.removeOnPageChangeListener(this);
        }
        AdManager.getInstance().releaseAds(getActivity());
    }

    private void applyThemeToTabs() {
        final int primary = e_2.h(getActivity(), ThemeUtils.getThemeKey(getActivity()));
        final int foreground = ThemeHelper.getForegroundColor(primary);
        this.tabLayout.setBackgroundColor(primary);
        // When the foreground equals the primary color, -1 (opaque white, 0xFFFFFFFF) is used for
        // the selected text and the indicator, and c_2.a(-1, 0.5f) gives the unselected text
        // color.
        if (primary == foreground) {
            this.tabLayout.setTabTextColors(com.afollestad.appthemeengine.c.c_2.a(-1, 0.5f), -1);
            this.tabLayout.setSelectedTabIndicatorColor(-1);
        } else {
            if (primary == ThemeHelper.defaultPrimaryColor) {
                this.tabLayout.setTabTextColors(ThemeHelper.defaultTabTextColor, foreground);
            } else {
                // Only non-default primary colors get zero app bar elevation.
                appBarLayout.setTargetElevation(0);
                this.tabLayout.setTabTextColors(ThemeHelper.tabTextColor, foreground);
            }
            this.tabLayout.setSelectedTabIndicatorColor(foreground);
        }

        // On Lollipop and later, a null outline provider stops the app bar from casting a shadow.
        if (ThemeHelper.isFlatToolbar(getActivity()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setOutlineProvider(null);
        }
    }

    /**
     * The first call builds the pages in fixed order: online if enabled, then songs, playlist,
     * folders, albums, artists and genres, for 7 or 6 pages. Later calls only insert or remove the
     * online page at index 0, and shift the current item by one so the same tab stays open. For
     * example, folders is at sessionFlag 2 without the online tab and moves to 3 after the insert.
     */
    private void setupPagerAdapter(ViewPager viewPager) {
        MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
        if (adapter == null) {
            adapter = new MainPagerAdapter(getChildFragmentManager());
            if (PlayerBroadcastRelay.playerTypeSwitchEnabled) {
                adapter.addFragment(new OnlineHomeFragment(), getString(R.string.online));
            }
            adapter.addFragment(new SongsFragment(), getString(R.string.songs));
            adapter.addFragment(new PlaylistFragment(), getString(R.string.playlist));
            adapter.addFragment(new FoldersFragment().withHiddenToolbar(), getString(R.string.folders));
            adapter.addFragment(new AlbumFragment(), getString(R.string.albums));
            adapter.addFragment(new ArtistsFragment(), getString(R.string.artists));
            adapter.addFragment(new GenreListFragment(), getString(R.string.genres));
            viewPager.setAdapter(adapter);
            // The pager now references this fragment as a listener; onDestroyView removes it.
            viewPager.addOnPageChangeListener(this);
        } else {
            if (PlayerBroadcastRelay.playerTypeSwitchEnabled) {
                if (adapter.getItem(0) instanceof OnlineHomeFragment) {
                    // Mean ONLINE is existed, return
                    return;
                }

                adapter.insertFragment(0, new OnlineHomeFragment(), getString(R.string.online));
                // The adapter is set again so the pager re-reads the page count and rebuilds its
                // pages after the list changed.
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(PlayerBroadcastRelay.sessionFlag + 1);
            } else {
                if (!(adapter.getItem(0) instanceof OnlineHomeFragment)) {
                    // Mean ONLINE is not existed, return
                    return;
                }

                adapter.removeFragment(0);
                viewPager.setAdapter(adapter);
                // When the removed online page was the one showing (sessionFlag 0), the current
                // item is left as the pager sets it.
                if (PlayerBroadcastRelay.sessionFlag > 0) {
                    viewPager.setCurrentItem(PlayerBroadcastRelay.sessionFlag - 1);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (settings.isStartPageLastOpened()) {
            // The current index is saved only when the open-last-page option is on, and
            // onViewCreated restores it.
            settings.setStartPageIndex(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AdConfig.isAdEnabled(getContext())) {
            // After a 500 ms delay, a_2.a runs on a new thread, then the ads are initialised and
            // loaded on the main thread.
            disposables.add(Completable.timer(500L, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.newThread())
                    .andThen(Completable.fromAction(() -> {
                        com.obrobex.admob.a_2.a(getActivity());
                    }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        AdManager.getInstance().initAds(getActivity());
                        AdManager.getInstance().loadAds(getActivity());
                    }, error -> ThrowableExtension.printStackTrace(error)));
        }

        maybeShowInterstitial();
    }

    private void maybeShowInterstitial() {
        final Activity activity = getActivity();
        // The check runs off the main thread. An interstitial is due when ads are enabled and the
        // time since the last show exceeds the interval. For example, last shown at 1,000,000, now
        // 1,060,000 and interval 30,000 gives 60,000 > 30,000, so one is shown. Math.abs also
        // covers a clock set backwards.
        disposables.add(Single.fromCallable(() -> {
            final InterstitialConfig adConfig = AdConfig.getInterstitialConfig(activity);
            return adConfig.isEnable()
                    && (Math.abs(System.currentTimeMillis() - AppPreferences
                    .getInstance(activity).getInterstitialShowTime()) > adConfig.getInterval());
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The fragment may have been hidden while the check ran, so nothing is shown
                    // then.
                    if (!result || !isVisible()) return;
                    if (ListenerRegistry.getInstance().showInterstitial((Context) activity)) {
                        if ("online".equals("adTest")) {
                            Log.e("ad_log", "set last interstital show time:" + Calendar.getInstance().getTime().toString());
                        }

                        // The time is stored only when showInterstitial returns true, so a failed
                        // attempt is retried on the next resume.
                        AppPreferences.getInstance(activity).setInterstitialShowTime(System.currentTimeMillis());
                    }
                }, error -> ThrowableExtension.printStackTrace(error)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof MainPagerAdapter) {
            MainPagerAdapter mPagerAdapter = (MainPagerAdapter) adapter;
            // Results are forwarded only to child pages that are currently visible; getItem
            // returns the stored instances.
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                Fragment f = mPagerAdapter.getItem(i);
                if (f.isVisible()) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            if (!isAdded()) return;
            // Takes the first song list, or an empty one, maps it to ids on the io thread, and
            // calls shuffleAll on the single scheduler.
            disposables.add(DataManager.getInstance().getSongs()
                    .first(Collections.emptyList())
                    .map((Function<List<Song>, long[]>) songList -> Stream.of(songList).mapToLong((ToLongFunction<Song>) song -> song.songId).toArray())
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.single())
                    .subscribe(ids -> PlaybackController.shuffleAll(ids), error -> ThrowableExtension.printStackTrace(error)));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Empty; selection tracking and banner emission are done by the anonymous listener registered
     * in setupViewPager.
     */
    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Keeps fragments and titles as two parallel lists, and every mutator changes both at the same
     * index. insertFragment and removeFragment shift later entries by one, and getItem returns
     * stored instances rather than creating new ones.
     */
    static class MainPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        public void insertFragment(int place, Fragment fragment, String title) {
            fragments.add(place, fragment);
            titles.add(place, title);
        }

        public void removeFragment(int place) {
            fragments.remove(place);
            titles.remove(place);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
