/*
 * Binds the check icon, name, path and song count views of a folder selection row to the fields of
 * ScanFoldersAdapter.FolderSelectionViewHolder, and nulls them again on unbind. All lookups happen
 * in the constructor, and each one fails with an error that names the field if its id is absent or
 * the view is of another type.
 */
package music.acsllc.musicplayer.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class ScanFoldersAdapter$FolderSelectionViewHolder_ViewBinding implements Unbinder {
    private ScanFoldersAdapter.FolderSelectionViewHolder target;

    public ScanFoldersAdapter$FolderSelectionViewHolder_ViewBinding(ScanFoldersAdapter.FolderSelectionViewHolder target, View source) {
        this.target = target;

        target.checkImageView = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'checkImageView'", ImageView.class);
        target.folderNameTextView = Utils.findRequiredViewAsType(source, R.id.folder_name, "field 'folderNameTextView'", TextView.class);
        target.folderPathTextView = Utils.findRequiredViewAsType(source, R.id.folder_path, "field 'folderPathTextView'", TextView.class);
        target.songsCount = Utils.findRequiredViewAsType(source, R.id.songs_count, "field 'songsCount'", TextView.class);
    }

    @Override
    public void unbind() {
        ScanFoldersAdapter.FolderSelectionViewHolder target = this.target;
        // A second unbind throws because target is already cleared; the view fields are nulled
        // only after this check passes.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.checkImageView = null;
        target.folderNameTextView = null;
        target.folderPathTextView = null;
        target.songsCount = null;
    }
}
