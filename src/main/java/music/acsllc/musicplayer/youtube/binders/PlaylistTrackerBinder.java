/*
 * Renders the songs of one saved YouTube playlist as rows in a MultiType list and wires up each
 * row's actions. bindTrack fills in the text and thumbnail, rebinds the click listeners, and moves
 * the single shared visualizer into the row of the song that is playing. A row tap plays the whole
 * list from that song once network use is allowed. The overflow menu adds the song to a playlist,
 * removes it from this playlist and from the list, or shares it.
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

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.sheet.PopupMenu2;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.widgets.MusicVisualizer;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;
import music.acsllc.musicplayer.youtube.sheet.PlaylistSheet;

public class PlaylistTrackerBinder extends ItemViewBinder<YoutubeSong, RecyclerView.ViewHolder> {
    /**
     * Serves as the Context for menus and sheets and as the host passed to the navigator.
     */
    private AppCompatActivity activity;
    /**
     * Read in each TrackerViewHolder constructor to decide whether that row shows and tints its
     * reorder handle.
     */
    private boolean reorderable;
    /**
     * Shown while a thumbnail loads and also when loading fails.
     */
    private Drawable placeholder;
    /**
     * One visualizer view serves the whole binder, and a view can have only one parent, so at most
     * one row shows it at a time.
     */
    private MusicVisualizer visualizer;
    private int visualizerSize;
    /**
     * Supplies the playlist id used when a song is removed through the row menu.
     */
    private YoutubePlaylist playlist;
    
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createViewHolder(inflater, parent);
    }
    
    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, YoutubeSong item) {
        bindTrack((TrackerViewHolder) holder, item);
    }
    
    public PlaylistTrackerBinder(AppCompatActivity activity, YoutubePlaylist playlist, boolean reorderable) {
        this.activity = activity;
        this.reorderable = reorderable;
        this.placeholder = android.support.v7.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_default_song_icon);
        this.playlist = playlist;
        this.visualizer=new MusicVisualizer(activity);
        this.visualizer.setId(R.id.music_visualizer);
        this.visualizer.setColor(ThemeHelper.getControlColor(activity));
        // Pixel size used for both the width and the height of the visualizer when it is placed in
        // a row.
        this.visualizerSize=com.obrobex.funnyad.effects.DisplayUtils.dpToPx(activity,18.0F);
    }
    
    protected TrackerViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view=inflater.inflate(R.layout.item_youtube_track_detail, parent, false);
        return new TrackerViewHolder(view);
    }
    
    protected void bindTrack(TrackerViewHolder holder, YoutubeSong track) {
        holder.trackTitle.setText(track.getTitle());
        holder.trackerArtist.setText(track.getArtist());

        // Glide gets the application context, so the request is not tied to the activity's
        // lifecycle; dontAnimate skips the crossfade when a recycled row swaps images.
        Glide.with(AppContext.getInstance().getContext())
                .load(ThumbnailUrls.getDefaultThumbnailUrl(track.getId()))
                .placeholder(placeholder)
                .error(placeholder)
                .centerCrop()
                .dontAnimate()
                .into(holder.trackerPreview);

        // Listeners are rebound on every bind so that a recycled holder captures the song it now
        // shows, not the one bound before.
        holder.bindListeners(track);
        YoutubeSong currentSong=YoutubePlayerManager.getInstance().getCurrentTrack();
        // The visualizer appears only when the row's id matches the manager's current track and
        // playback is running; a paused current song gets none.
        if(currentSong!=null && track.getId().equals(currentSong.getId()) && YoutubePlayerManager.getInstance().isPlaying()){
            FrameLayout.LayoutParams vLP = new FrameLayout.LayoutParams(visualizerSize, visualizerSize, Gravity.CENTER);
            // Detaching first is required because the visualizer may still sit in another row's
            // container, and addView throws for a child that already has a parent.
            ActivityHelper.removeFromParent(visualizer);
            holder.visualizerContainer.addView(visualizer,vLP);
        }else{
            // Removes the visualizer only if this very container holds it, so binding a
            // non-playing row does not take it from the playing row.
            if(visualizer.getParent()==holder.visualizerContainer){
                ActivityHelper.removeFromParent(visualizer);
            }
        }
    }
    
    class TrackerViewHolder extends RecyclerView.ViewHolder {
        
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
        
        private PopupMenu2 actionMenu;
        
        public TrackerViewHolder(View itemView) {
            super(itemView);
            // The track order number is hidden for every row in this list.
            itemView.findViewById(R.id.tracker_order).setVisibility(View.GONE);
            ImageView reorderView=(ImageView)itemView.findViewById(R.id.reorder);
            if(reorderable){
                reorderView.setVisibility(View.VISIBLE);
                com.afollestad.appthemeengine.c.b_2.a(reorderView.getDrawable(), ThemeHelper.getPrimaryColor(itemView.getContext()));
            }else{
                reorderView.setVisibility(View.GONE);
            }
            // Field binding must precede the color setup below, which dereferences the bound
            // views; the reorder handling above uses findViewById instead.
            ButterKnife.bind(this, itemView);
            Context ctx = itemView.getContext();
            trackTitle.setTextColor(ThemeHelper.getAccentColor(ctx));
            trackerArtist.setTextColor(ThemeHelper.getDarkColor(ctx));
            actionView.setColorFilter(ThemeHelper.getPrimaryColor(ctx), PorterDuff.Mode.SRC_ATOP);
        }
        
        private void bindListeners(YoutubeSong song) {
            itemView.setOnClickListener(v -> {
                Runnable onAllow = () -> {
                    // The adapter's whole item list becomes the play queue, starting at the tapped
                    // song's index as found at click time.
                    YoutubePlayerManager.getInstance().play((List) getAdapter().getItems(), getAdapter().getItems().indexOf(song));
                    YoutubeNavigator.openPlayer(activity);
                };
                // Playback and opening the player both sit inside onAllow, so neither happens
                // unless the navigator invokes it.
                YoutubeNavigator.runIfNetworkAllowed(activity, onAllow);
            });
            actionView.setOnClickListener(v -> {
                Context context = AppContext.getInstance().getContext();
                AnalyticsUtils.logEvent(context,"Youtube tracker更多","点击");
                actionMenu = new PopupMenu2.PopupMenuBuilder(activity, new PopupMenu2.PopupMenuListener() {
                    @Override
                    public void onCreateMenu(MenuInflater inflater, Menu menu) {
                        inflater.inflate(R.menu.menu_youtube_tracker_action, menu);
                        // Makes the remove-from-playlist entry visible, since these rows belong to
                        // a saved playlist.
                        menu.findItem(R.id.menu_remove_from_playlist).setVisible(true);
                    }
                    
                    @Override
                    public void onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_addto_playlist:
                                AnalyticsUtils.logEvent(context,"Youtube Playlist更多","Add to playlist");
                                new PlaylistSheet.Builder(activity)
                                        .setTitle(activity.getString(R.string.add_to_playlist))
                                        .setSongs(Collections.singletonList(song))
                                        .show();
                                break;
                            case R.id.menu_remove_from_playlist:
                                AnalyticsUtils.logEvent(context,"Youtube Playlist更多","Remove from playlist");
                                // The stored playlist is changed first, then the in-memory list,
                                // and notifyItemRemoved lets the row leave with its removal
                                // animation.
                                PlaylistProvider.removeFromPlaylist(song.getId(), playlist.getId());
                                // The index is looked up at click time because earlier removals
                                // shift positions; e.g. after the song at index 1 is removed, a
                                // song that sat at index 3 is now at index 2.
                                int position = getAdapter().getItems().indexOf(song);
                                getAdapter().getItems().remove(position);
                                getAdapter().notifyItemRemoved(position);
                                break;
                            case R.id.menu_share:
                                AnalyticsUtils.logEvent(context,"Youtube Playlist更多","Share Youtube video");
                                YoutubeNavigator.shareVideo(activity, song);
                                break;
                        }
                    }
                    
                    @Override
                    public void onDismiss() {
                        actionMenu = null;
                    }
                }).setTitle(song.getTitle()).show();
            });
        }
        
    }
    
}
