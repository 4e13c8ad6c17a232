/*
 * Renders the YouTube play queue as reorderable rows in a MultiType list. onCreateViewHolder and
 * onBindViewHolder forward to createViewHolder and bindTrack. bindTrack fills in the title, artist
 * and thumbnail, rebinds the click listeners, and places the one shared visualizer in the row of
 * the track that is playing. Tapping a row restarts playback over the adapter's list from that
 * song when network use is allowed. The overflow menu adds the song to a playlist, removes it from
 * the player's queue, or shares it.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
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

import java.util.Collections;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.widgets.MusicVisualizer;
import music.acsllc.musicplayer.youtube.R;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;
import music.acsllc.musicplayer.youtube.sheet.PlaylistSheet;

public class QueueTrackerBinder extends ItemViewBinder<YoutubeSong, RecyclerView.ViewHolder> {
    private AppCompatActivity activity;
    private Drawable placeholder;
    /**
     * A single visualizer is shared across rows, and a view has at most one parent, so it lives in
     * only one row at once.
     */
    private MusicVisualizer visualizer;
    /**
     * Pixel edge length used for the visualizer's square layout params.
     */
    private int visualizerSize;
    
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createViewHolder(inflater, parent);
    }
    
    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, YoutubeSong item) {
        bindTrack((TrackerViewHolder) holder, item);
    }
    
    public QueueTrackerBinder(AppCompatActivity activity) {
        this.activity = activity;
        // This placeholder comes from the youtube module's R, while the layouts, ids, menus and
        // strings below go through the fully qualified app R.
        this.placeholder = android.support.v7.content.res.AppCompatResources.getDrawable(activity, R.drawable.icon_youtube_placeholder);
        this.visualizer = new MusicVisualizer(activity);
        this.visualizer.setId(music.acsllc.musicplayer.R.id.music_visualizer);
        this.visualizer.setColor(ThemeHelper.getControlColor(activity));
        this.visualizerSize = com.obrobex.funnyad.effects.DisplayUtils.dpToPx(activity, 18.0F);
    }
    
    protected TrackerViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(music.acsllc.musicplayer.R.layout.item_youtube_track_detail, parent, false);
        return new TrackerViewHolder(view);
    }
    
    protected void bindTrack(TrackerViewHolder holder, YoutubeSong track) {
        holder.trackTitle.setText(track.getTitle());
        holder.trackerArtist.setText(track.getArtist());

        // Loading through the application context keeps the Glide request outside the activity
        // lifecycle, and the same drawable covers both loading and failure.
        Glide.with(AppContext.getInstance().getContext())
                .load(ThumbnailUrls.getDefaultThumbnailUrl(track.getId()))
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.trackerPreview);

        // Rebinding on every bind makes the listeners capture the song that a recycled holder now
        // shows.
        holder.bindListeners(track);
        YoutubeSong currentSong = YoutubePlayerManager.getInstance().getCurrentTrack();
        // A current track that is paused or stopped fails the isPlaying check, so in that case no
        // row shows the visualizer.
        if (currentSong != null && track.getId().equals(currentSong.getId()) && YoutubePlayerManager.getInstance().isPlaying()) {
            FrameLayout.LayoutParams vLP = new FrameLayout.LayoutParams(visualizerSize, visualizerSize, Gravity.CENTER);
            // The visualizer must leave any previous row before addView, which rejects a child
            // that already has a parent.
            ActivityHelper.removeFromParent(visualizer);
            holder.visualizerContainer.addView(visualizer, vLP);
        } else {
            // The parent check keeps a non-playing row from pulling the visualizer out of the
            // playing row.
            if (visualizer.getParent() == holder.visualizerContainer) {
                ActivityHelper.removeFromParent(visualizer);
            }
        }
    }
    
    /**
     * An inner class rather than a static one, so the listeners can use the binder's activity.
     */
    class TrackerViewHolder extends RecyclerView.ViewHolder {
        
        @BindView(music.acsllc.musicplayer.R.id.tracker_preview)
        ImageView trackerPreview;
        
        @BindView(music.acsllc.musicplayer.R.id.tracker_title)
        TextView trackTitle;
        
        @BindView(music.acsllc.musicplayer.R.id.tracker_artist)
        TextView trackerArtist;
        
        @BindView(music.acsllc.musicplayer.R.id.action_view)
        ImageView actionView;
        
        @BindView(music.acsllc.musicplayer.R.id.visualizer_container)
        FrameLayout visualizerContainer;
        
        
        private PopupMenu2 actionMenu;
        
        public TrackerViewHolder(View itemView) {
            super(itemView);
            // The fields must be bound before the color calls below, which dereference them.
            ButterKnife.bind(this, itemView);
            // Every queue row hides the order number and shows the reorder handle, with no flag
            // deciding it.
            itemView.findViewById(music.acsllc.musicplayer.R.id.tracker_order).setVisibility(View.GONE);
            itemView.findViewById(music.acsllc.musicplayer.R.id.reorder).setVisibility(View.VISIBLE);
            trackTitle.setTextColor(ThemeHelper.getAccentColor(itemView.getContext()));
            trackerArtist.setTextColor(ThemeHelper.getDarkColor(itemView.getContext()));
            actionView.setColorFilter(ThemeHelper.getPrimaryColor(itemView.getContext()), PorterDuff.Mode.SRC_ATOP);
            ImageView reorderView = (ImageView) itemView.findViewById(music.acsllc.musicplayer.R.id.reorder);
            reorderView.setVisibility(View.VISIBLE);
            com.afollestad.appthemeengine.c.b_2.a(reorderView.getDrawable(), ThemeHelper.getPrimaryColor(itemView.getContext()));
            
        }
        
        private void bindListeners(YoutubeSong song) {
            itemView.setOnClickListener(v -> {
                Runnable onAllow = () -> {
                    // The play queue is rebuilt from the adapter's items, starting at the tapped
                    // song's index as found at click time; this path does not open the player
                    // screen.
                    YoutubePlayerManager.getInstance().play((List) getAdapter().getItems(), getAdapter().getItems().indexOf(song));
                };
                // Nothing plays unless the navigator runs onAllow.
                YoutubeNavigator.runIfNetworkAllowed(activity, onAllow);
            });
            actionView.setOnClickListener(v -> {
                Context context = AppContext.getInstance().getContext();
                AnalyticsUtils.logEvent(context, "Youtube tracker更多", "点击");
                actionMenu = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(music.acsllc.musicplayer.R.menu.menu_youtube_tracker_action, menu);
                        // Forces the remove-from-queue entry to be visible for queue rows.
                        menu.findItem(music.acsllc.musicplayer.R.id.menu_remove_from_queue).setVisible(true);
                    }
                    
                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case music.acsllc.musicplayer.R.id.menu_addto_playlist:
                                AnalyticsUtils.logEvent(context, "Youtube更多", "Add to playlist");
                                new PlaylistSheet.Builder(activity)
                                        .setTitle(activity.getString(music.acsllc.musicplayer.R.string.add_to_playlist))
                                        .setSongs(Collections.singletonList(song))
                                        .show();
                                break;
                            case music.acsllc.musicplayer.R.id.menu_remove_from_queue:
                                AnalyticsUtils.logEvent(context, "Youtube更多", "Remove from queue");
                                // The row's index is read before the player's removeTrack call;
                                // this branch edits no adapter list directly and only notifies the
                                // adapter.
                                int position = getAdapter().getItems().indexOf(song);
                                YoutubePlayerManager.getInstance().removeTrack(song);
                                getAdapter().notifyItemRemoved(position);
                                break;
                            case music.acsllc.musicplayer.R.id.menu_share:
                                AnalyticsUtils.logEvent(context, "Youtube更多", "分享Youtube视频");
                                YoutubeNavigator.shareVideo(activity, song);
                                break;
                        }
                    }
                    
                    @Override
                    public void onDismiss() {
                        // Drops the menu reference once the popup closes.
                        actionMenu = null;
                    }
                }).setTitle(song.getTitle()).show();
            });
        }
        
    }
    
}
