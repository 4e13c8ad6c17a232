/*
 * Connects an OnlineHomeFragment to its layout. The constructor finds the ad container, registers
 * debounced click listeners on eighteen views that forward to five fragment handlers, and fills
 * three view lists in the id order given. ButterKnife.bind in the fragment creates this object,
 * and the fragment's onDestroyView calls unbind, which nulls the fragment's fields and detaches
 * every listener. A single instance can be unbound only once.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class OnlineHomeFragment_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and unbind; unbind uses null to detect a repeated call.
   */
  private OnlineHomeFragment target;

  /**
   * None of the clickable views is stored on the fragment, so these eighteen fields are the only
   * way unbind can reach them to remove their listeners.
   */
  private View topTrackerLayoutView;

  private View latestTrackerLayoutView;

  private View allChartTitleView;

  private View chartBillboardView;

  private View chartUkView;

  private View chartSpotifyView;

  private View genrePopView;

  private View genreRbView;

  private View genreEdmView;

  private View genreCountryView;

  private View genreLatinView;

  private View genreRockView;

  private View genreElectronicView;

  private View genreAlternativeView;

  private View genreIndieView;

  private View genreChristianView;

  private View genreMetalView;

  private View genreRegionalMexicanView;

  public OnlineHomeFragment_ViewBinding(final OnlineHomeFragment target, View source) {
    this.target = target;

    // Holds each clickable view just long enough to store it in its field and attach its listener.
    View view;
    // ad_container is the only single view stored on the fragment; showAd sets its background and
    // hosts the banner in it.
    target.adContainer = Utils.findRequiredViewAsType(source, R.id.ad_container, "field 'adContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.top_tracker_layout, "method 'topTrackersClicked'");
    topTrackerLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The tapped view is forwarded; chartClicked and genreClicked switch on its id to choose a
        // playlist, so the ids registered here must match their cases.
        target.topTrackersClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.latest_tracker_layout, "method 'latestTrackersClicked'");
    latestTrackerLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.latestTrackersClicked(v);
      }
    });
    // The all-charts title calls allChartsClicked, which takes no argument, so this listener drops
    // the view.
    view = Utils.findRequiredView(source, R.id.all_chart_title, "method 'allChartsClicked'");
    allChartTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.allChartsClicked();
      }
    });
    // Three chart views share chartClicked, and the handler tells them apart only by id, so a new
    // chart view here also needs a case there.
    view = Utils.findRequiredView(source, R.id.chart_billboard, "method 'chartClicked'");
    chartBillboardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chartClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.chart_uk, "method 'chartClicked'");
    chartUkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chartClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.chart_spotify, "method 'chartClicked'");
    chartSpotifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.chartClicked(v);
      }
    });
    // The twelve genre views below all forward to genreClicked in the same way.
    view = Utils.findRequiredView(source, R.id.genre_pop, "method 'genreClicked'");
    genrePopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_rb, "method 'genreClicked'");
    genreRbView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_edm, "method 'genreClicked'");
    genreEdmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_country, "method 'genreClicked'");
    genreCountryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_latin, "method 'genreClicked'");
    genreLatinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_rock, "method 'genreClicked'");
    genreRockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_electronic, "method 'genreClicked'");
    genreElectronicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_alternative, "method 'genreClicked'");
    genreAlternativeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_indie, "method 'genreClicked'");
    genreIndieView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_christian, "method 'genreClicked'");
    genreChristianView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.genre_metal, "method 'genreClicked'");
    genreMetalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    // This is the last genre view; its handler case logs 'Regional Mexican' and opens playlist id
    // 16.
    view = Utils.findRequiredView(source, R.id.genre_regional_mexican, "method 'genreClicked'");
    genreRegionalMexicanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.genreClicked(v);
      }
    });
    // Each list keeps the id order written in the annotation, and every entry is required, so a
    // missing id fails binding instead of leaving a gap; these five must also be TextViews.
    target.primaryTextViews = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.top_chart_title, "field 'primaryTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.latest_tracker_tv, "field 'primaryTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.recommend_tv, "field 'primaryTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.top_tracker_tv, "field 'primaryTextViews'", TextView.class), Utils.findRequiredViewAsType(source, R.id.genre_title, "field 'primaryTextViews'", TextView.class));
    // Dividers are bound as plain Views, since the fragment only sets their background colour.
    target.dividers = Utils.listOf(Utils.findRequiredView(source, R.id.divider_1, "field 'dividers'"), Utils.findRequiredView(source, R.id.divider_2, "field 'dividers'"));
    // Even with one element this is still a List, so the fragment can colour it with the same
    // ButterKnife.apply call as the others.
    target.moreTextViews = Utils.listOf(Utils.findRequiredViewAsType(source, R.id.top_chart_more, "field 'moreTextViews'", TextView.class));
  }

  @Override
  public void unbind() {
    OnlineHomeFragment target = this.target;
    // Nulling target right after the check turns a second unbind into an IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only four fragment fields exist to clear, because the click views were never assigned to the
    // fragment.
    target.adContainer = null;
    target.primaryTextViews = null;
    target.dividers = null;
    target.moreTextViews = null;

    // Each listener is removed before its reference is dropped, so the layout's views stop
    // forwarding taps to the fragment captured by the listener.
    topTrackerLayoutView.setOnClickListener(null);
    topTrackerLayoutView = null;
    latestTrackerLayoutView.setOnClickListener(null);
    latestTrackerLayoutView = null;
    allChartTitleView.setOnClickListener(null);
    allChartTitleView = null;
    chartBillboardView.setOnClickListener(null);
    chartBillboardView = null;
    chartUkView.setOnClickListener(null);
    chartUkView = null;
    chartSpotifyView.setOnClickListener(null);
    chartSpotifyView = null;
    genrePopView.setOnClickListener(null);
    genrePopView = null;
    genreRbView.setOnClickListener(null);
    genreRbView = null;
    genreEdmView.setOnClickListener(null);
    genreEdmView = null;
    genreCountryView.setOnClickListener(null);
    genreCountryView = null;
    genreLatinView.setOnClickListener(null);
    genreLatinView = null;
    genreRockView.setOnClickListener(null);
    genreRockView = null;
    genreElectronicView.setOnClickListener(null);
    genreElectronicView = null;
    genreAlternativeView.setOnClickListener(null);
    genreAlternativeView = null;
    genreIndieView.setOnClickListener(null);
    genreIndieView = null;
    genreChristianView.setOnClickListener(null);
    genreChristianView = null;
    genreMetalView.setOnClickListener(null);
    genreMetalView = null;
    genreRegionalMexicanView.setOnClickListener(null);
    genreRegionalMexicanView = null;
  }
}
