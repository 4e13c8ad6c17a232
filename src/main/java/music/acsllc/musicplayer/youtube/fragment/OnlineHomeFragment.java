/*
 * Builds the online home screen. It inflates the layout, lets ButterKnife bind the views and click
 * handlers, colours headings and dividers for the current theme, and opens a YouTube playlist
 * screen for whichever chart, genre or track card is tapped. For non-premium users it also drives
 * a banner ad: onResume schedules ad initialisation and tries showAd at once, while a relay
 * subscription calls showAd again when a YOUTUBE_BANNER event arrives. All Rx work goes into one
 * CompositeDisposable, which is cleared together with the view bindings in onDestroyView.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.e_2;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdManager3;
import music.acsllc.musicplayer.fragments.SafeFragment;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;

/**
 * A simple {@link Fragment} subclass.
 */
public class OnlineHomeFragment extends SafeFragment {

  /**
   * Holds the banner subscription and every ad preload chain from loadAds; clear in onDestroyView
   * disposes them but leaves the container usable for the next view.
   */
  CompositeDisposable disposables = new CompositeDisposable();

  @BindView(R.id.ad_container)
  FrameLayout adContainer;
  @BindViews({R.id.top_chart_title, R.id.latest_tracker_tv, R.id.recommend_tv, R.id.top_tracker_tv, R.id.genre_title})
  List<TextView> primaryTextViews;
  @BindViews({R.id.top_chart_more})
  List<TextView> moreTextViews;
  @BindViews({R.id.divider_1, R.id.divider_2})
  List<View> dividers;

  /**
   * Returned by ButterKnife.bind and released in onDestroyView; it is reassigned each time the
   * view is created.
   */
  Unbinder unbinder;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Captured by the colouring lambdas and the premium check below; the cast assumes the host
    // activity is an AppCompatActivity.
    AppCompatActivity activity = (AppCompatActivity) getActivity();


    View view = inflater.inflate(R.layout.fragment_online_home, container, false);
    // Binding must come before the apply calls, because those calls iterate the view lists it
    // fills.
    unbinder = ButterKnife.bind(this, view);

    ButterKnife.apply(primaryTextViews, (textView, i) -> textView.setTextColor(ThemeHelper.getPrimaryTextColor(activity)));
    ButterKnife.apply(moreTextViews, (textView, i) -> textView.setTextColor(e_2.j(activity, ThemeUtils.getThemeKey(activity))));
    // Light themes give the dividers the divider_blur colour; any other theme gives them
    // divider_white.
    ButterKnife.apply(dividers, (v, index) -> {
      if (ThemeHelper.isLightTheme(activity)) {
        v.setBackgroundColor(ContextCompat.getColor(activity, R.color.divider_blur));
      } else
        v.setBackgroundColor(ContextCompat.getColor(activity, R.color.divider_white));
    });

    // Premium users never subscribe, so relay events cannot show a banner for them; the premium
    // state is read once per view creation.
    if (!AppPreferences.getInstance(activity).isPremiumUser()) {
      disposables.add(PlayerBroadcastRelay.settingsSubject
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(bannerType -> {
            // Only YOUTUBE_BANNER triggers showAd, and every other banner type is ignored here.
            // Emissions are moved to the main thread first because showAd touches adContainer.
            switch (bannerType) {
              case YOUTUBE_BANNER:
                showAd();
                break;
              default:
                break;
            }
          }, throwable -> {
            throwable.printStackTrace();
          }));
    }

    return view;

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The boolean defaults to false, so a preference that was never set selects the 'light_theme'
    // key.
    if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("dark_theme", false)) {
      com.afollestad.appthemeengine.a_2.a(this, "dark_theme");
    } else {
      com.afollestad.appthemeengine.a_2.a(this, "light_theme");
    }
  }

  @Override
  public void onDestroyView() {
    // Clearing the disposables before unbinding stops a late relay event from reaching showAd
    // after unbind has nulled adContainer.
    disposables.clear();
    unbinder.unbind();
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    AnalyticsUtils.logPageView(getActivity(), "Online Home");
  }

  @OnClick
  public void topTrackersClicked(View view) {
    // Top tracks and latest tracks share one analytics category string and differ only in label,
    // playlist id (6 here, 7 below) and title.
    AnalyticsUtils.logEvent(getActivity(), "推荐卡片点击数", "Top tracks");
    YoutubePlaylist youtubePlaylist = new YoutubePlaylist(6, getString(R.string.top_tracks), new ArrayList<>());
    YoutubeNavigator.showPlaylistDetails(getActivity(), youtubePlaylist);
  }

  @OnClick
  public void latestTrackersClicked(View view) {
    AnalyticsUtils.logEvent(getActivity(), "推荐卡片点击数", "New tracks");
    YoutubePlaylist youtubePlaylist = new YoutubePlaylist(7, getString(R.string.latest_tracks), new ArrayList<>());
    YoutubeNavigator.showPlaylistDetails(getActivity(), youtubePlaylist);
  }

  @OnClick
  public void allChartsClicked() {
    // Looks up an existing TopChartsFragment by its simple class name, the same tag used when
    // adding it, and creates one only if none is found.
    FragmentManager fm = getActivity().getSupportFragmentManager();
    Fragment fragment = fm.findFragmentByTag(TopChartsFragment.class.getSimpleName());
    if (fragment == null) {
      fragment = new TopChartsFragment();
    }

    // The transaction hides the parent fragment rather than replacing it and goes on the back
    // stack, so Back pops TopChartsFragment and shows the parent again; any exception thrown while
    // committing is only printed.
    try {
      fm.beginTransaction()
          .hide(getParentFragment()).add(R.id.fragment_container, fragment, TopChartsFragment.class.getSimpleName())
          .addToBackStack(TopChartsFragment.class.getSimpleName())
          .commit();

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @OnClick
  public void chartClicked(View v) {
    // the first constructor argument is the playlist category id
    YoutubePlaylist youtubePlaylist = null;
    // The tapped view's id picks the chart; for example, chart_uk logs 'UK Charts' and builds
    // playlist id 2 titled with R.string.uk_chart.
    switch (v.getId()) {
      case R.id.chart_billboard:
        AnalyticsUtils.logEvent(getActivity(), "排行榜点击数", "Billboard");
        youtubePlaylist = new YoutubePlaylist(1, getString(R.string.billboard), new ArrayList<>());
        break;
      case R.id.chart_uk:
        AnalyticsUtils.logEvent(getActivity(), "排行榜点击数", "UK Charts");
        youtubePlaylist = new YoutubePlaylist(2, getString(R.string.uk_chart), new ArrayList<>());
        break;
      case R.id.chart_spotify:
        AnalyticsUtils.logEvent(getActivity(), "排行榜点击数", "Spotify");
        youtubePlaylist = new YoutubePlaylist(3, getString(R.string.spotify), new ArrayList<>());
        break;
    }

    YoutubeNavigator.showPlaylistDetails(getActivity(), youtubePlaylist);
  }

  @OnClick
  public void genreClicked(View view) {
    // the first constructor argument is the playlist category id
    YoutubePlaylist youtubePlaylist = null;
    // Genre playlists use the two-argument constructor without a track list, and the ids do not
    // follow tap order: genre_latin maps to 10 while genre_edm maps to 11.
    switch (view.getId()) {
      case R.id.genre_pop:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Pop");
        youtubePlaylist = new YoutubePlaylist(8, getString(R.string.pop));
        break;
      case R.id.genre_rb:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Hip Pop");
        youtubePlaylist = new YoutubePlaylist(9, getString(R.string.hip_hop));
        break;
      case R.id.genre_edm:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "EDM");
        youtubePlaylist = new YoutubePlaylist(11, getString(R.string.edm));
        break;
      case R.id.genre_country:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Country");
        youtubePlaylist = new YoutubePlaylist(12, getString(R.string.country));
        break;
      case R.id.genre_latin:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Latin");
        youtubePlaylist = new YoutubePlaylist(10, getString(R.string.latin));
        break;
      case R.id.genre_rock:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Rock");
        youtubePlaylist = new YoutubePlaylist(14, getString(R.string.rock));
        break;
      case R.id.genre_electronic:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Electronic");
        youtubePlaylist = new YoutubePlaylist(18, getString(R.string.electronic));
        break;
      case R.id.genre_alternative:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Alternative");
        youtubePlaylist = new YoutubePlaylist(13, getString(R.string.alternative));
        break;
      case R.id.genre_indie:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Indie");
        youtubePlaylist = new YoutubePlaylist(15, getString(R.string.indie));
        break;
      case R.id.genre_christian:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Christian");
        youtubePlaylist = new YoutubePlaylist(17, getString(R.string.christian));
        break;
      case R.id.genre_metal:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Metal");
        youtubePlaylist = new YoutubePlaylist(19, getString(R.string.metal));
        break;
      case R.id.genre_regional_mexican:
        AnalyticsUtils.logEvent(getActivity(), "曲风点击数", "Regional Mexican");
        youtubePlaylist = new YoutubePlaylist(16, getString(R.string.regional_mexican));
        break;
    }

    YoutubeNavigator.showPlaylistDetails(getActivity(), youtubePlaylist);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so each return to the screen schedules another preload and makes
    // another showAd attempt.
    loadAds();
  }

  private void loadAds() {
    // Load ad if:
    // - the fragment is added to its activity
    // - the user is not a premium user
    if (!isAdded()) {
      return;
    }

    if (AppPreferences.getInstance(getActivity()).isPremiumUser()) {
      return;
    }

    //preload ad data
    disposables.add(Completable.timer(500, TimeUnit.MILLISECONDS)
        .observeOn(Schedulers.io())
        .concatWith(
            Completable.fromAction(() -> {
              // The initialiser runs after the 500 ms timer completes, and on an io thread:
              // observeOn(Schedulers.io()) above hands the timer's completion to that scheduler
              // before concatWith subscribes to this action.
              com.obrobex.admob.AdmobInitializer.init(getActivity());
            }))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(() -> {
          // Once initialisation finishes, preload and initialize run back on the main thread; an
          // error anywhere in the chain skips them and is only printed.
          AdManager3.getInstance().preload(getActivity());
          AdManager3.getInstance().initialize(getActivity());
        }, throwable -> {
          throwable.printStackTrace();
        }));

    // showAd does not wait for the chain above. It shows a banner now only if AdManager3 already
    // has one ready, for example from an earlier resume; otherwise the relay subscription can call
    // it later.
    showAd();
  }

  private void showAd() {
    // Returns early unless the fragment is attached, since getActivity is needed below.
    if (!isAdded()) {
      return;
    }

    if (AdManager3.getInstance().isAdReady()) {
      // The container background is set only when an ad is ready and follows the theme like the
      // dividers: ad_bg_blur for light themes, ad_bg_white otherwise.
      if (ThemeHelper.isLightTheme(getActivity())) {
        adContainer.setBackgroundResource(R.drawable.ad_bg_blur);
      } else
        adContainer.setBackgroundResource(R.drawable.ad_bg_white);
      AdManager3.getInstance().showBanner(getActivity(), adContainer);
    }
  }

}
