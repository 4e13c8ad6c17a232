/*
 * Renders the tracks of one playlist as RecyclerView rows and starts playback from them.
 * onCreateViewHolder inflates item_youtube_track_detail into a TrackerViewHolder, and
 * onBindViewHolder fills the optional rank, title, artist and thumbnail, then attaches click
 * listeners for that track. One MusicVisualizer, made in the constructor, is shared by the whole
 * binder and moved into whichever bound row shows the track YoutubePlayerManager reports as
 * playing. Tapping a row plays the chart's tracker list from that track and opens the player; the
 * action button opens a menu whose share and add-to-playlist items are handled.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.obrobex.funnyad.effects.DensityUtils;

import java.text.NumberFormat;
import java.util.Collections;

import me.drakeet.multitype.ItemViewBinder;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.widgets.MusicVisualizer;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;
import music.acsllc.musicplayer.youtube.sheet.PlaylistSheet;

public class TrackerBinder extends ItemViewBinder {

    private AppCompatActivity activity;
    /**
     * Shown while a thumbnail loads and when loading fails.
     */
    private Drawable placeholder;
    private boolean showOrder;
    /**
     * Supplies the list that playback starts from and the id that reportPlaybackSource reports.
     */
    private YoutubePlaylist chart;
    /**
     * The visualizer's width and height, 18dp converted to pixels once.
     */
    private int visualizerSize;
    /**
     * A single view shared by all rows; a view can have only one parent, so it is detached before
     * it is added to another row.
     */
    private MusicVisualizer visualizer;
    /**
     * Stays true until the first playback from this binder, so the per-chart event is logged at
     * most once per binder instance.
     */
    private boolean statsPending = true;

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createViewHolder(inflater, parent);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindTracker((TrackerViewHolder) holder, (YoutubeSong) item);
    }

    public TrackerBinder(AppCompatActivity activity, YoutubePlaylist chart, boolean showOrder) {
        this.activity = activity;
        this.chart = chart;
        this.showOrder = showOrder;
        placeholder = AppCompatResources.getDrawable(activity,
                music.acsllc.musicplayer.youtube.R.drawable.icon_youtube_placeholder);
        visualizer = new MusicVisualizer(activity);
        visualizer.setId(R.id.music_visualizer);
        visualizer.setColor(ThemeHelper.getControlColor(activity));
        visualizerSize = DensityUtils.dpToPx(activity, 18f);
    }

    protected TrackerViewHolder createViewHolder(
            LayoutInflater inflater, ViewGroup parent) {
        final View root = inflater.inflate(R.layout.item_youtube_track_detail, parent, false);
        return new TrackerViewHolder(root);
    }

    /**
     * Runs on every bind, including when a recycled holder gets a new track, so each branch sets
     * its views fully rather than relying on their previous state.
     */
    protected void bindTracker(TrackerViewHolder holder, YoutubeSong tracker) {
        if (!showOrder) {
            holder.trackOrder.setVisibility(View.GONE);
        } else {
            holder.trackOrder.setVisibility(View.VISIBLE);
            final int position = getPosition(holder);
            // Pads the 1-based rank to at least two digits: position 0 shows "01" and position 11
            // shows "12"; the default locale's grouping applies for large ranks.
            final NumberFormat format = NumberFormat.getIntegerInstance();
            format.setMinimumIntegerDigits(2);
            holder.trackOrder.setText(format.format(position + 1));
            // Set top three track color to red
            if (position < 3) {
                holder.trackOrder.setTextColor(Color.RED);
            } else {
                // The else branch resets the color, since a recycled holder that was red at rank 2
                // would otherwise stay red at rank 15.
                holder.trackOrder.setTextColor(ThemeHelper.getAccentColor(activity));
            }
        }

        holder.trackTitle.setText(tracker.getTitle());
        holder.trackerArtist.setText(tracker.getArtist());
        // The preview is the default thumbnail for the track id, center-cropped, with the
        // placeholder used while loading and on error.
        Glide.with(AppContext.getInstance().getContext())
                .load(ThumbnailUrls.getDefaultThumbnailUrl(tracker.getId()))
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.trackerPreview);


        // Listeners are attached again on each bind so their lambdas capture the track now shown
        // in this row.
        holder.bindListeners(tracker);

        /* Visualize any currently playing tracker */
        YoutubeSong current = YoutubePlayerManager.getInstance().getCurrentTrack();
        // The visualizer is shown only when this row's id equals the current track's id and
        // playback is active; a paused current track shows none.
        if (current != null && tracker.getId().equals(current.getId())
                && YoutubePlayerManager.getInstance().isPlaying()) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    visualizerSize, visualizerSize, Gravity.CENTER);
            // Ensure visualizer has been removed from any other parent
            ActivityHelper.removeFromParent(visualizer);
            holder.visualizerContainer.addView(visualizer, params);
        } else if (visualizer.getParent() == holder.visualizerContainer) {
            // Ensure visualizer has been removed from the view when not playing/viewing the
            // current track
            ActivityHelper.removeFromParent(visualizer);
        }
    }

    /**
     * Logs the click-to-play event on every call. On the first call it also logs one event named
     * after the chart id, 1 to 19 mapping to a chart, recommendation or genre label; any other id
     * logs no second event but still clears statsPending.
     */
    private void reportPlaybackSource() {
        AnalyticsUtils.logEvent(activity, "Online歌曲播放方式", "点击歌曲");
        if (statsPending) {
            switch (chart.getId()) {
                case 1:
                    AnalyticsUtils.logEvent(activity, "排行榜播放情况", "Billboard");
                    break;
                case 2:
                    AnalyticsUtils.logEvent(activity, "排行榜播放情况", "UK Charts");
                    break;
                case 3:
                    AnalyticsUtils.logEvent(activity, "排行榜播放情况", "Spotify");
                    break;
                case 4:
                    AnalyticsUtils.logEvent(activity, "排行榜播放情况", "iTunes");
                    break;
                case 5:
                    AnalyticsUtils.logEvent(activity, "排行榜播放情况", "Youtube");
                    break;
                case 6:
                    AnalyticsUtils.logEvent(activity, "推荐播放情况", "Top Tracks");
                    break;
                case 7:
                    AnalyticsUtils.logEvent(activity, "推荐播放情况", "New Tracks");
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
            statsPending = false;
        }

    }

    /**
     * One row of the track list; its views are filled by ButterKnife in the constructor, and
     * listeners for the bound track are set in bindListeners.
     */
    class TrackerViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tracker_order)
        TextView trackOrder;

        @BindView(R.id.tracker_preview)
        ImageView trackerPreview;

        @BindView(R.id.tracker_title)
        TextView trackTitle;
        @BindView(R.id.tracker_artist)
        TextView trackerArtist;
        @BindView(R.id.action_view)
        ImageView actionView;
        @BindView(R.id.visualizer_container)
        FrameLayout visualizerContainer;

        private PopupMenu2 menuHelper;

        public TrackerViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // The layout's reorder handle is hidden in every row of this list.
            View handle = itemView.findViewById(R.id.reorder);
            handle.setVisibility(View.GONE);

            final int analogousColor = ThemeHelper.getAccentColor(itemView.getContext());

            trackOrder.setTextColor(analogousColor);
            trackTitle.setTextColor(analogousColor);
            trackerArtist.setTextColor(
                    ThemeHelper.getDarkColor(itemView.getContext()));

            // SRC_ATOP paints the primary color over the icon's opaque pixels, keeping its shape.
            actionView.setColorFilter(ThemeHelper.getPrimaryColor(
                    itemView.getContext()), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        private void bindListeners(YoutubeSong tracker) {
            // The play action is passed to YoutubeNavigator.runIfNetworkAllowed rather than run
            // directly in the click handler.
            itemView.setOnClickListener(v -> YoutubeNavigator.runIfNetworkAllowed(activity, () -> {
                // Without the overlay permission, only the permission dialog is shown and nothing
                // starts playing.
                if (!PermissionUtils.canDrawOverlays(activity)) {
                    PermissionUtils.showOverlayPermissionDialog(activity);
                    return;
                }
                YoutubeSong current = YoutubePlayerManager.getInstance().getCurrentTrack();
                // Tapping the track that is already playing only reopens the player, without
                // restarting it or logging analytics.
                if (current != null && tracker.getId().equals(current.getId())
                        && YoutubePlayerManager.getInstance().isPlaying()) {
                    YoutubeNavigator.openPlayer(activity);
                } else {
                    // Plays the whole chart list from this track: with trackers [A, B, C], tapping
                    // B starts at index 1. indexOf uses equals and returns the first match, and -1
                    // when the tracker is not in the list; that value is passed on unchanged.
                    YoutubePlayerManager.getInstance().play(chart.getTrackers(),
                            chart.getTrackers().indexOf(tracker));
                    YoutubeNavigator.openPlayer(activity);
                    // Reported after playback starts, so only new playback counts toward the
                    // per-chart statistics.
                    reportPlaybackSource();
                }

            }));
            // Each tap builds a new popup menu titled with the track name; menuHelper keeps it
            // until onDismiss clears the reference.
            actionView.setOnClickListener(v -> {
                final Context context = AppContext.getInstance().getContext();
                AnalyticsUtils.logEvent(context, "Youtube tracker更多", "点击");
                menuHelper = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.menu_youtube_tracker_action, menu);
                    }

                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        // Only the share and add-to-playlist ids are handled; any other menu item
                        // is ignored.
                        switch (item.getItemId()) {
                            case R.id.menu_share:
                                AnalyticsUtils.logEvent(context, "分享Youtube视频", "");
                                YoutubeNavigator.shareVideo(activity, tracker);
                                break;
                            case R.id.menu_addto_playlist:
                                AnalyticsUtils.logEvent(context, "Youtube更多", "Add to playlist");
                                // Opens the playlist picker with a one-element list holding just
                                // this track.
                                new PlaylistSheet.Builder(activity)
                                        .setTitle(activity.getString(R.string.add_to_playlist))
                                        .setSongs(Collections.singletonList(tracker))
                                        .show();
                                break;
                        }
                    }

                    @Override
                    public void onDismiss() {
                        menuHelper = null;
                    }
                }).setTitle(tracker.getTitle()).show();
            });
        }
    }
}
