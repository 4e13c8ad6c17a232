/*
 * Shows the header view supplied by the host at row 0, and songs 0..n-1 at rows 1..n. A tap on a
 * song row toggles that song and a tap on the header toggles all of them, in both cases only while
 * selection is enabled. setSelected is the one place that changes both a song's flag and
 * selectedIds. toggleSong and toggleAll wrap it, refresh the affected rows and report the counts.
 * setData and setSelectionEnabled do not notify, so the host refreshes afterwards.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.SelectedSong;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.ThemeUtils;

/**
 * Songs with a check toggle per row, below a "select all" header at row 0. The selection is kept
 * both in each song's selected flag and in selectedIds, which the host reads and prunes. Every
 * change reports the previous and the new count to the listener.
 */
public class SongSelectionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int previousCount, int count);
    }

    /**
     * -1 keeps the header's view type apart from the songs' 0.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_SONG = 0;

    private Activity activity;
    private List<SelectedSong> songs;
    /**
     * setSelected checks contains before adding, so each id appears at most once and the list's
     * size is the count reported.
     */
    private final List<Long> selectedIds = new ArrayList<>();
    private View headerView;
    private ImageView headerSelection;
    private OnSelectionChangedListener listener;
    private boolean selectionEnabled;

    private Drawable checkedIcon;
    private Drawable uncheckedIcon;
    private Drawable placeholderIcon;
    private int titleColor;
    private int artistColor;

    public SongSelectionListAdapter(Activity activity, List<SelectedSong> songs, View headerView, OnSelectionChangedListener listener) {
        this.activity = activity;
        this.songs = songs;
        this.headerView = headerView;
        this.listener = listener;

        String themeKey = ThemeUtils.getThemeKey(activity);
        checkedIcon = ThemeHelper.getCheckedDrawable(activity);
        uncheckedIcon = ThemeHelper.getUncheckedDrawable(activity);
        // Only the unchecked icon is tinted; the checked icon is used as ThemeHelper returns it.
        uncheckedIcon.setColorFilter(e_2.D(activity, themeKey), PorterDuff.Mode.SRC_ATOP);
        placeholderIcon = AppCompatResources.getDrawable(activity, ThemeHelper.getDefaultSongIconForTheme(activity, themeKey, false));
        titleColor = e_2.n(activity, themeKey);
        artistColor = e_2.p(activity, themeKey);

        // Looked up once so each header bind can update the icon without searching the view again.
        headerSelection = headerView.findViewById(R.id.iv_selection);
        ((TextView) headerView.findViewById(R.id.song_title)).setTextColor(titleColor);
        // Header taps do nothing while selection is disabled.
        headerView.setOnClickListener(v -> {
            if (selectionEnabled) {
                toggleAll();
            }
        });
    }

    /**
     * The list itself; the host prunes ids of songs that are gone.
     */
    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * This does not notify observers; the caller refreshes the list.
     */
    public void setData(List<SelectedSong> songs) {
        this.songs = songs;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_SONG;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, present even when songs is null. Three songs give four
        // rows.
        return (songs != null ? songs.size() : 0) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header holder starts as an empty full-width frame; the real header view is moved
            // into it at bind time.
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderHolder(container);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_selection, parent, false);
        return new SongHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            // There is one header view; it moves into whichever holder binds row 0.
            ViewGroup container = (ViewGroup) holder.itemView;
            // A view can have only one parent, so it is detached from its previous frame before
            // addView, which would otherwise throw IllegalStateException.
            if (headerView.getParent() != container) {
                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }
                container.addView(headerView);
            }
            headerSelection.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
            headerSelection.setImageDrawable(isAllSelected() ? checkedIcon : uncheckedIcon);
            return;
        }

        SongHolder songHolder = (SongHolder) holder;
        // Song rows are offset by the header, so row 3 shows songs.get(2).
        SelectedSong song = songs.get(position - 1);
        songHolder.title.setText(song.title);
        songHolder.artist.setText(song.artistName);

        // Glide gets the application context, so these loads follow the application's lifecycle
        // rather than the activity's.
        Glide.with(activity.getApplicationContext())
                .load(song)
                .placeholder(placeholderIcon)
                .error(placeholderIcon)
                .centerCrop()
                .dontAnimate()
                .into(songHolder.albumArt);

        song.showQualityBadge(songHolder.bitRate);

        // Both icons are set on every bind, as holders are recycled.
        songHolder.selection.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
        songHolder.selection.setImageDrawable(song.selected ? checkedIcon : uncheckedIcon);
    }

    private boolean isAllSelected() {
        // Decided by count alone. With 5 songs, 5 or more ids count as all selected. A null or
        // empty list never does.
        return songs != null && !songs.isEmpty() && selectedIds.size() >= songs.size();
    }

    private void setSelected(SelectedSong song, boolean selected) {
        song.selected = selected;
        if (selected) {
            if (!selectedIds.contains(song.songId)) {
                selectedIds.add(song.songId);
            }
        } else {
            // selectedIds is a List<Long>, so this call removes the id by value, never by index.
            selectedIds.remove(song.songId);
        }
    }

    private void toggleSong(int songIndex) {
        // The count is captured before the change so the listener gets both values, for example 2
        // then 3.
        int previousCount = selectedIds.size();
        SelectedSong song = songs.get(songIndex);
        setSelected(song, !song.selected);

        // songIndex + 1 maps back to the row. Row 0 is also refreshed because the header's
        // all-selected icon may flip.
        notifyItemChanged(songIndex + 1);
        notifyItemChanged(0);
        if (listener != null) {
            listener.onSelectionChanged(previousCount, selectedIds.size());
        }
    }

    /**
     * Selects every song, or clears the selection when all are already selected.
     */
    private void toggleAll() {
        if (songs == null || songs.isEmpty()) {
            return;
        }
        int previousCount = selectedIds.size();
        // With 3 of 5 selected every song becomes selected. With 5 of 5 every song is cleared.
        boolean select = !isAllSelected();
        for (SelectedSong song : songs) {
            setSelected(song, select);
        }

        // Every row and the header may have changed, so the whole list is refreshed.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(previousCount, selectedIds.size());
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView artist;
        final ImageView albumArt;
        final ImageView bitRate;
        final ImageView selection;

        SongHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            artist = itemView.findViewById(R.id.song_artist);
            albumArt = itemView.findViewById(R.id.albumArt);
            bitRate = itemView.findViewById(R.id.iv_bitrate);
            selection = itemView.findViewById(R.id.iv_selection);

            title.setTextColor(titleColor);
            artist.setTextColor(artistColor);
            // Only song_layout takes the tap, not the whole row.
            itemView.findViewById(R.id.song_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Row 0 is always the header holder, so position - 1 here is never below 0.
            if (position == RecyclerView.NO_POSITION || !selectionEnabled) {
                return;
            }
            toggleSong(position - 1);
        }
    }
}
