/*
 * Shows an artist's albums as cards, each with the album name, a plural-aware song count and
 * Glide-loaded art with a themed placeholder. The colors and the placeholder are computed once in
 * the constructor, and each view holder applies the colors when it is created. Tapping a card
 * opens the album detail, using a shared-element transition name that matches the one set during
 * binding.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;

import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

/**
 * Extends the raw RecyclerView.Adapter, so onBindViewHolder must cast to ArtistAlbumViewHolder,
 * which is the only holder onCreateViewHolder makes.
 */
public class ArtistAlbumAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<AlbumArt> albums;
    private int titleColor, detailColor;
    private String themeName;

    /**
     * One drawable serves as both placeholder and error image for every album art load.
     */
    Drawable placeholderArt;

    public ArtistAlbumAdapter(Activity activity, List<AlbumArt> list) {
        this.albums = list;
        this.activity = activity;
        themeName = ThemeUtils.getThemeKey(activity);
        // The placeholder depends on themeName, so it has to be resolved after the theme key is
        // read.
        placeholderArt = AppCompatResources.getDrawable(this.activity, ThemeHelper.getDefaultSongIconForTheme(this.activity, themeName, false));
        titleColor = e_2.n(this.activity, themeName);
        detailColor = e_2.p(this.activity, themeName);
    }

    public ArtistAlbumViewHolder createArtistAlbumViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_artist_album, viewGroup, false);

        return new ArtistAlbumViewHolder(view);
    }

    public void bindArtistAlbumViewHolder(ArtistAlbumViewHolder viewHolder, int position) {
        AlbumArt AlbumArt = albums.get(position);
        viewHolder.titleView.setText(AlbumArt.albumName);
        // The plurals resource chooses its wording from trackCount, so a count of 1 and a count of
        // 12 can produce different forms.
        String details = MusicUtils.getQuantityText(activity, R.plurals.Nsongs, AlbumArt.trackCount);
        viewHolder.detailsView.setText(details);
        Glide.with(activity.getApplicationContext())
                .load(AlbumArt)
                .placeholder(placeholderArt)
                .error(placeholderArt)
                .centerCrop()
                .dontAnimate()
                .into(viewHolder.artView);

        if (MusicUtils.isAtLeastLollipop()) {
            // Only on Lollipop and above; onClick builds the same name, so for position 3 both use
            // "transition_album_art3".
            viewHolder.artView.setTransitionName("transition_album_art" + position);
        }
    }


    public class ArtistAlbumViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        protected CardView rootView;
        protected TextView titleView;
        protected TextView detailsView;
        protected ImageView artView;

        public ArtistAlbumViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            titleView = itemView.findViewById(R.id.album_title);
            detailsView = itemView.findViewById(R.id.album_details);
            artView = itemView.findViewById(R.id.album_art);

            titleView.setTextColor(titleColor);
            detailsView.setTextColor(detailColor);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the holder is no longer tied to an item, so the click is dropped
            // instead of indexing the list with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            NavigationUtils.openAlbumDetail(activity, albums.get(getAdapterPosition()),
                    new Pair<View, String>(artView, "transition_album_art" + getAdapterPosition()));

        }
    }


    @Override
    public int getItemCount() {
        // A null list reports zero items, so nothing is bound before data is set.
        return albums != null ? albums.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createArtistAlbumViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindArtistAlbumViewHolder((ArtistAlbumViewHolder) viewHolder, i);
    }

    /**
     * Replaces the albums list by reference, despite the method name, and calls no notify method,
     * so the caller must refresh the view.
     */
    public void setSongs(List<AlbumArt> dataset) {
        albums = dataset;
    }
}
