/*
 * Shows playlists as tappable rows in a RecyclerView, each with a title, song count, cover image,
 * check icon and type badge, and lets the user toggle which playlists are picked. The constructor
 * resolves the drawables and colors once from the activity's theme key, and every row shares them.
 * A click flips the item's highlighted flag inside the caller's own list, swaps that row's icon,
 * recounts all flags and passes the count to the listener. Because the caller's list is mutated in
 * place, selections can be read back from getPlaylists.
 */
package music.acsllc.musicplayer.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;

import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.HighlightedItem;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class PlaylistSelectionListAdapter extends RecyclerView.Adapter<PlaylistSelectionListAdapter.ItemHolder> {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }

    /**
     * This is the same list object the caller passed in or set, not a copy, so highlighted flags
     * changed by clicks show up in the caller's list too.
     */
    private List<HighlightedItem> playlists;
    private FragmentActivity activity;
    private Drawable checkedIcon;
    private Drawable uncheckedIcon;
    private Drawable placeholderIcon;
    private int titleColor;
    private int countColor;
    private int iconColor;
    private String themeKey;
    /**
     * onClick calls this listener without a null check, so it must be non-null whenever rows can
     * be clicked.
     */
    private OnSelectionChangedListener listener;
    /**
     * Recounted from the items' highlighted flags after every row click.
     */
    private int selectedCount = 0;

    public PlaylistSelectionListAdapter(FragmentActivity activity, List<HighlightedItem> playlists, OnSelectionChangedListener listener) {
        this.playlists = playlists;
        this.activity = activity;
        themeKey = ThemeUtils.getThemeKey(activity);
        this.listener = listener;
        uncheckedIcon = ThemeHelper.getUncheckedDrawable(activity);
        // Only the unchecked drawable is tinted here; the checked drawable is used exactly as
        // ThemeHelper returns it.
        uncheckedIcon.setColorFilter(e_2.D(activity, themeKey), PorterDuff.Mode.SRC_ATOP);
        checkedIcon = ThemeHelper.getCheckedDrawable(activity);
        // the result is not used
        AppCompatResources.getDrawable(activity, R.drawable.ic_playlist_add_checked);
        // The same placeholder is shown while a cover loads and when the load fails.
        placeholderIcon = AppCompatResources.getDrawable(activity, ThemeHelper.getDefaultSongIconForTheme(activity, themeKey, false));
        titleColor = e_2.n(activity, themeKey);
        countColor = e_2.p(activity, themeKey);
        iconColor = e_2.D(activity, themeKey);
    }

    public List<HighlightedItem> getPlaylists() {
        return playlists;
    }

    /**
     * This only swaps the reference and does not call a notify method, so the caller must refresh
     * the RecyclerView itself.
     */
    public void setPlaylists(List<HighlightedItem> playlists) {
        this.playlists = playlists;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemHolder holderList, int position) {
        bindItemHolder(holderList, position);
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_selection, parent, false);
        return new ItemHolder(layout, viewType);
    }

    public void bindItemHolder(final ItemHolder holder, int position) {
        HighlightedItem playlist = playlists.get(position);
        // A playlist whose stored name equals the localized my_favourite_title string is shown
        // with the my_favourite string instead; every other name is shown as stored.
        if (this.activity.getString(R.string.my_favourite_title).equals(playlist.playlistName)) {
            holder.playlistTitleTextView.setText(R.string.my_favourite);
        } else {
            holder.playlistTitleTextView.setText(playlist.playlistName);
        }
        holder.songCountTextView.setText(MusicUtils.getQuantityText(this.activity, R.plurals.Nsongs, playlist.songCount));
        // Loads iconPath when it is non-null and falls back to coverSong otherwise. dontAnimate
        // stops a transition from playing each time a recycled row is rebound.
        Glide.with(this.activity.getApplicationContext())
                .load(playlist.iconPath != null ? playlist.iconPath : playlist.coverSong)
                .placeholder(placeholderIcon)
                .error(placeholderIcon)
                .centerCrop()
                .dontAnimate()
                .into(holder.playlistIconImageView);

        // Both branches set the icon because holders are recycled; without this, a row would keep
        // the check state of the playlist it showed before.
        if (playlist.highlighted) {
            holder.selection.setImageDrawable(checkedIcon);
        } else {
            holder.selection.setImageDrawable(uncheckedIcon);
        }
        // Type 0 hides the badge, type 1 shows it with the cloud icon, and type 2 only makes it
        // visible. Any other type leaves the badge as the recycled holder had it.
        switch (playlist.type) {
            case 0:
                holder.playlistTypeIcon.setVisibility(View.GONE);
                break;
            case 1:
                holder.playlistTypeIcon.setVisibility(View.VISIBLE);
                holder.playlistTypeIcon.setImageResource(R.drawable.icon_cloud);
                break;
            case 2:
                holder.playlistTypeIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows instead of failing.
        return playlists != null ? playlists.size() : 0;
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @BindView(R.id.playlist_title)
        protected TextView playlistTitleTextView;
        @BindView(R.id.song_count)
        protected TextView songCountTextView;
        @BindView(R.id.playlist_icon)
        protected ImageView playlistIconImageView;
        @BindView(R.id.iv_selection)
        protected ImageView selection;
        @BindView(R.id.reorder)
        protected ImageView reorder;
        @BindView(R.id.playlist_type_icon)
        protected ImageView playlistTypeIcon;

        /**
         * Text colors and the reorder tint do not depend on the row, so they are applied once per
         * holder here rather than on every bind.
         */
        public ItemHolder(View layout, int position) {
            super(layout);
            ButterKnife.bind(this, layout);
            playlistTitleTextView.setTextColor(titleColor);
            songCountTextView.setTextColor(countColor);
            reorder.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // A click that arrives while the holder has no adapter position, for example during a
            // removal, is ignored because playlists.get would not have a valid index.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            int position = getAdapterPosition();
            HighlightedItem playlist = playlists.get(position);
            playlist.highlighted = !playlist.highlighted;

            if (playlist.highlighted) {
                selection.setImageDrawable(checkedIcon);
            } else {
                selection.setImageDrawable(uncheckedIcon);
            }
            // Example: with three items where the first and third are highlighted, the loop yields
            // 2 no matter which row was clicked, since it recounts the whole list rather than
            // adjusting by one.
            selectedCount = 0;
            for (HighlightedItem item : playlists) {
                if (item.highlighted) {
                    selectedCount++;
                }
            }
            listener.onSelectionChanged(selectedCount);
        }
    }
}
