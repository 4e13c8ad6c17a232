/*
 * Lists scanned music folders, each with a check mark, and keeps the checked folders as a list of
 * paths. setFolders loads a new list with every folder checked. selectAll and deselectPaths change
 * the selection in bulk, while a row click adds or removes one path and notifies the listener.
 * Because the selection is stored by path rather than by position, check states survive rebinding,
 * and they are read back through getSelectedPaths or getUnselectedPaths.
 */
package music.acsllc.musicplayer.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.e_2;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.folder.FolderItem;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class ScanFoldersAdapter extends RecyclerView.Adapter<ScanFoldersAdapter.FolderSelectionViewHolder> {

    private final List<FolderItem> folders = new ArrayList<>();
    /**
     * getSelectedPaths returns this list itself, so changes the caller makes to the returned list
     * change the selection here.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    private final int nameColor;
    private final int pathColor;
    private final int countColor;
    private OnFoldersChangedListener listener;
    private Drawable checkedIcon;
    private Drawable uncheckedIcon;

    public ScanFoldersAdapter(Drawable checkedIcon, Drawable uncheckedIcon, OnFoldersChangedListener listener) {
        this.listener = listener;
        this.checkedIcon = checkedIcon;
        this.uncheckedIcon = uncheckedIcon;
        Context appContext = AppContext.getInstance().getContext();
        String themeKey = ThemeUtils.getThemeKey(appContext);
        nameColor = e_2.n(appContext, themeKey);
        pathColor = e_2.p(appContext, themeKey);
        countColor = e_2.j(appContext, themeKey);
    }

    @Override
    public FolderSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FolderSelectionViewHolder holder, int position) {
        bindFolderViewHolder(holder, position);
    }

    public FolderSelectionViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder_selection, parent, false);
        return new FolderSelectionViewHolder(layout);
    }

    public void bindFolderViewHolder(FolderSelectionViewHolder holder, int position) {
        holder.bind(folders.get(position));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Walks the folders in order and keeps each path that is not in selectedPaths. Example: for
     * folders A, B and C with only B selected, the result is [A, C].
     */
    public List<String> getUnselectedPaths() {
        List<String> selected = new ArrayList<>();
        for (FolderItem folder : folders) {
            if (selectedPaths.contains(folder.path)) {
                continue;
            }
            selected.add(folder.path);
        }
        return selected;
    }

    /**
     * Passing true checks every folder and passing false clears the selection. Every row is
     * redrawn in both cases, and the listener is not called.
     */
    public void selectAll(boolean selected) {
        selectedPaths.clear();
        if (selected) {
            for (FolderItem folder : folders) {
                selectedPaths.add(folder.path);
            }
        }
        notifyItemRangeChanged(0, folders.size());
    }

    /**
     * The old selection is dropped together with the old folders, and every newly scanned folder
     * starts out checked.
     */
    public void setFolders(List<FolderItem> scannedFolders) {
        if (!folders.isEmpty()) {
            folders.clear();
            selectedPaths.clear();
        }
        folders.addAll(scannedFolders);
        // The index from mapIndexed is ignored; the result is simply each scanned folder's path,
        // in the same order.
        selectedPaths.addAll(Stream.of(scannedFolders).mapIndexed((i, folder) -> folder.path).toList());
        notifyDataSetChanged();
    }

    /**
     * removeAll drops every occurrence of each given path, and paths that are not selected are
     * ignored. All rows are redrawn, and the listener is not called.
     */
    public void deselectPaths(List<String> blackListedPaths) {
        selectedPaths.removeAll(blackListedPaths);
        notifyItemRangeChanged(0, folders.size());
    }

    public interface OnFoldersChangedListener {
        void onFoldersChanged();
    }

    class FolderSelectionViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_selection)
        ImageView checkImageView;
        @BindView(R.id.folder_name)
        TextView folderNameTextView;
        @BindView(R.id.folder_path)
        TextView folderPathTextView;
        @BindView(R.id.songs_count)
        TextView songsCount;

        public FolderSelectionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            folderNameTextView.setTextColor(nameColor);
            folderPathTextView.setTextColor(pathColor);
            songsCount.setTextColor(countColor);
        }

        public void bind(FolderItem folder) {
            folderNameTextView.setText(folder.name);
            folderPathTextView.setText(folder.path);
            songsCount.setText("" + folder.count);
            updateCheckState(folder);
        }

        /**
         * Sets the icon and installs a click handler for the opposite action: a checked row's
         * click removes its path, and an unchecked row's click adds it. The handler then calls
         * this method again to swap both the icon and the handler. Each bind replaces the handler,
         * so a recycled holder never keeps the previous folder's click action.
         */
        private void updateCheckState(FolderItem folder) {

            if (selectedPaths.contains(folder.path)) {
                checkImageView.setImageDrawable(checkedIcon);
                itemView.setOnClickListener(v -> {
                    // ArrayList.remove takes out only the first matching path.
                    selectedPaths.remove(folder.path);
                    updateCheckState(folder);
                    if (listener != null) {
                        listener.onFoldersChanged();
                    }
                });
            } else {
                checkImageView.setImageDrawable(uncheckedIcon);
                itemView.setOnClickListener(v -> {
                    selectedPaths.add(folder.path);
                    updateCheckState(folder);
                    if (listener != null) {
                        listener.onFoldersChanged();
                    }
                });
            }
        }
    }
}
