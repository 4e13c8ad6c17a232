/*
 * Shows hidden directories, each held as an Album, as rows with a name, a song count and an action
 * button that reports the row's Album to a DirectoryClickListener. Text colors are read from the
 * theme once in the constructor and applied when each holder is created, while binding fills in
 * the per-row text. getItems and getSectionName supply the data for section indexing.
 */
package music.acsllc.musicplayer.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.e_2;

import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.Album;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.IndexScrollable;
import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;

public class HiddenDirectoryAdapter extends SectionedAdapter<RecyclerView.ViewHolder> implements
        IndexScrollable {

    private Activity activity;
    private List<Album> directories;

    private int nameColor;
    private int songCountColor;
    private String themeName;
    private DirectoryClickListener clickListener;

    public HiddenDirectoryAdapter(Activity activity, List<Album> directories,
            DirectoryClickListener clickListener) {
        this.directories = directories;
        this.activity = activity;

        themeName = ThemeUtils.getThemeKey(activity);
        nameColor = e_2.n(this.activity, themeName);
        songCountColor = e_2.p(this.activity, themeName);
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hidden_directory, parent, false);

        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Album album = directories.get(position);
        ItemHolder itemHolder = (ItemHolder) holder;
        itemHolder.name.setText(album.albumName);

        // The count goes through plural resources so the wording matches the number, e.g. one song
        // versus 12 songs.
        String songsText = MusicUtils.getQuantityText(activity, R.plurals.Nsongs, album.songCount);
        itemHolder.songCount.setText(songsText);

        // Transition names need API 21. Appending the position keeps each name unique per row,
        // e.g. "transition_directory_art2".
        if (MusicUtils.isAtLeastLollipop()) {
            itemHolder.directoryImage.setTransitionName("transition_directory_art" + position);
        }

        // The album is captured when the row binds, and the listener is replaced on each rebind,
        // so a recycled row reports its current album; a null listener makes the button do
        // nothing.
        itemHolder.actionView.setOnClickListener(view -> {
            if (clickListener == null) {
                return;
            }
            clickListener.onDirectoryClick(album);
        });
    }

    @Override
    public int getItemCount() {
        return directories != null ? directories.size() : 0;
    }

    @Override
    public String getSectionName(int position) {
        // A null or empty list yields an empty section name. Otherwise the section is the first
        // character of the album name, e.g. "Downloads" gives "D", so every name must be
        // non-empty.
        if (directories == null || directories.size() == 0) {
            return "";
        }

        return Character.toString(directories.get(position).albumName.charAt(0));
    }

    public void setDirectories(List<Album> directories) {
        // Only the list reference is replaced; no change notification is sent here.
        this.directories = directories;
    }

    @Override
    protected List<? extends IndexItem> getItems() {
        return directories;
    }

    public interface DirectoryClickListener {
        void onDirectoryClick(Album album);
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.directory_song_count)
        protected TextView songCount;
        @BindView(R.id.directory_name)
        protected TextView name;
        @BindView(R.id.directoryImage)
        protected ImageView directoryImage;
        @BindView(R.id.action_view)
        protected TextView actionView;

        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            name.setTextColor(nameColor);
            songCount.setTextColor(songCountColor);

            // The action text uses the control color from the row's context, not a color cached in
            // the adapter.
            actionView.setTextColor(ThemeHelper.getControlColor(itemView.getContext()));
        }

    }
}
