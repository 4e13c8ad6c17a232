/*
 * Renders chart playlists as RecyclerView rows in a MultiType list. onCreateViewHolder inflates
 * item_top_chart into a TopChartViewHolder, and onBindViewHolder casts each item to
 * YoutubePlaylist and shows its icon and first three tracks. Tapping a row logs an analytics event
 * with the chart name and opens the details screen of that playlist, using the activity given to
 * the constructor.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.drakeet.multitype.ItemViewBinder;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.youtube.database.AppDatabase;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;

public class TopChartBinder extends ItemViewBinder {

    private AppCompatActivity activity;

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return inflateViewHolder(inflater, parent);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {

        bindItem((TopChartViewHolder) holder, (YoutubePlaylist) item);
    }

    public TopChartBinder(AppCompatActivity activity) {
        this.activity = activity;
    }

    protected TopChartViewHolder inflateViewHolder(
            LayoutInflater inflater, ViewGroup parent) {
        final View root = inflater.inflate(R.layout.item_top_chart, parent, false);
        return new TopChartViewHolder(root);
    }

    protected void bindItem(TopChartViewHolder holder, YoutubePlaylist item) {
        holder.icon.setImageResource(AppDatabase.getChartIcon(item.getId()));

        // The playlist must hold at least three trackers; with fewer, get(1) or get(2) throws
        // IndexOutOfBoundsException.
        holder.top1.setText(formatTrack(1, item.getTrackers().get(0)));
        holder.top2.setText(formatTrack(2, item.getTrackers().get(1)));
        holder.top3.setText(formatTrack(3, item.getTrackers().get(2)));

        holder.itemView.setOnClickListener(v -> {
            // Only the id and title are passed on, so the details screen does not receive this
            // item's tracker list.
            final YoutubePlaylist chartPlaylist = new YoutubePlaylist(item.getId(), item.getTitle());
            AnalyticsUtils.logEvent(activity, "排行榜点击数", AppDatabase.getChartName(item.getId()));
            YoutubeNavigator.showPlaylistDetails(activity, chartPlaylist);
        });
    }

    /**
     * Gives lines such as "2. Title - Artist" for i = 2; a null title or artist is printed as the
     * text null.
     */
    private String formatTrack(int i, YoutubeSong tracker) {
        return i + ". " + tracker.getTitle() + " - " + tracker.getArtist();
    }

    class TopChartViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.chart_icon)
        ImageView icon;
        @BindView(R.id.chart_song_top1)
        TextView top1;
        @BindView(R.id.chart_song_top2)
        TextView top2;
        @BindView(R.id.chart_song_top3)
        TextView top3;

        /**
         * Colors are set once when the holder is created, so rebinding the holder to another
         * playlist never changes them.
         */
        public TopChartViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            final int analogousColor = ThemeHelper.getAccentColor(itemView.getContext());

            ImageView view = itemView.findViewById(R.id.action_view);

            com.afollestad.appthemeengine.c.b_2.a(view, ThemeHelper.getDarkColor(itemView.getContext()));
            top1.setTextColor(analogousColor);
            top2.setTextColor(analogousColor);
            top3.setTextColor(analogousColor);
        }
    }
}
