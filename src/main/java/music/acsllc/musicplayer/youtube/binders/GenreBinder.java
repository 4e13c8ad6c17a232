/*
 * Renders YouTube genre playlists as grid cells in a MultiType list. The library calls
 * onCreateViewHolder and onBindViewHolder, which forward to createViewHolder and bindGenre. Each
 * cell shows an icon looked up by the genre's id and the genre's title. A tap opens playlist
 * details for that genre through the context passed to the constructor.
 */
package music.acsllc.musicplayer.youtube.binders;

import android.content.Context;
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
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import music.acsllc.musicplayer.youtube.database.AppDatabase;
import music.acsllc.musicplayer.youtube.media.YoutubeNavigator;

public class GenreBinder extends ItemViewBinder<YoutubePlaylist, RecyclerView.ViewHolder> {

    private Context context;
    
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createViewHolder(inflater, parent);
    }
    
    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, YoutubePlaylist item) {
        // The cast holds because onCreateViewHolder only returns GenreViewHolder instances built
        // by createViewHolder.
        bindGenre((GenreViewHolder) holder, item);
    }
    
    public GenreBinder(Context context) {
        this.context = context;
    }
    
    protected GenreViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Passing false for attachToRoot lets the RecyclerView attach the cell itself, while
        // parent still supplies the layout params.
        View view = inflater.inflate(R.layout.item_genre_grid, parent, false);
        return new GenreViewHolder(view);
    }
    
    protected void bindGenre(GenreViewHolder holder, YoutubePlaylist genre) {
        holder.icon.setImageResource(AppDatabase.getGenreIconRes(genre.getId()));
        holder.title.setText(genre.getTitle());
        holder.itemView.setOnClickListener(v->{
            // The click builds a fresh playlist from only the genre's id and title instead of
            // passing the bound item itself.
            YoutubePlaylist playlist = new YoutubePlaylist(genre.getId(), genre.getTitle());
            YoutubeNavigator.showPlaylistDetails(context, playlist);
        });
    }
    
    static class GenreViewHolder extends RecyclerView.ViewHolder {
        
        @BindView(R.id.genre_icon)
        ImageView icon;
        
        @BindView(R.id.genre_title)
        TextView title;
        
        public GenreViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
    
}
