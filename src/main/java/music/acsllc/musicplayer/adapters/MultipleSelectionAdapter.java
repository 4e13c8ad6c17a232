/*
 * Shows a list of SelectedSong rows in which tapping a row flips that song's selected flag and
 * keeps a running count of selected songs. onBindViewHolder draws the title, the artist, the cover
 * art, the quality badge and a selected or unselected icon taken from the flag. ItemHolder's click
 * handler flips the flag, asks for that row to be rebound, and reports the new count to an
 * optional listener.
 */
package music.acsllc.musicplayer.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.SongsMultipleSelectFragment;
import music.acsllc.musicplayer.model.SelectedSong;

public class MultipleSelectionAdapter extends RecyclerView.Adapter<MultipleSelectionAdapter.ItemHolder> {

    /**
     * selectedCount only moves up or down by one per tap and is never recounted from songs, so it
     * equals the real number of selected songs only if it starts at that number.
     */
    private int titleColor, selectedCount;
    private FragmentActivity activity;

    private SongsMultipleSelectFragment.SelectionCountListener selectionListener;

    private Drawable selectedDrawable, unselectedDrawable, placeholderDrawable;

    private List<SelectedSong> songs;

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_selection, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        SelectedSong song = this.songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artistName);

        // The song object itself is the Glide model. The placeholder shows both while loading and
        // on failure, and dontAnimate stops the rebind after a toggle from fading the art in
        // again.
        Glide.with(this.activity.getApplicationContext())
                .load(song)
                .placeholder(this.placeholderDrawable)
                .error(this.placeholderDrawable)
                .centerCrop()
                .dontAnimate()
                .into(holder.albumArt);

        song.showQualityBadge(holder.bitRate);

        if (song.selected)
            holder.selection.setImageDrawable(this.selectedDrawable);
        else
            holder.selection.setImageDrawable(this.unselectedDrawable);
    }

    @Override
    public int getItemCount() {
        return this.songs.size();
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.song_title)
        protected TextView title;
        @BindView(R.id.song_artist)
        protected TextView artist;
        @BindView(R.id.albumArt)
        protected ImageView albumArt;
        @BindView(R.id.iv_bitrate)
        protected ImageView bitRate;
        @BindView(R.id.iv_selection)
        protected ImageView selection;
        @BindView(R.id.song_layout)
        protected View songLayout;

        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // titleColor is read from the enclosing adapter when each holder is created, so a
            // later change reaches only holders created after it.
            title.setTextColor(titleColor);

            songLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is being removed or the data changed before the next
            // layout, so the tap is ignored.
            int position = getAdapterPosition();

            // Sanity
            if (position == RecyclerView.NO_POSITION)
                return;

            // Toggle selection
            position = getAdapterPosition();
            SelectedSong selectedSong = songs.get(position);
            // The flag lives on the shared SelectedSong rather than on the view, so the choice
            // survives recycling, and the rebind from notifyItemChanged swaps the icon. Example:
            // tapping two unselected rows reports 1 and then 2, and tapping the first one again
            // reports 1.
            selectedSong.selected = !selectedSong.selected;

            // Now notify the change
            notifyItemChanged(getAdapterPosition());

            // Track count
            if (selectedSong.selected)
                selectedCount++;
            else
                selectedCount--;

            // Notify of our count change
            if (selectionListener != null)
                selectionListener.onCountChanged(selectedCount);
        }
    }
}
