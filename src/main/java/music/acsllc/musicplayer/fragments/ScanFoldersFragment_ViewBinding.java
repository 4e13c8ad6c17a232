/*
 * Fills the six view fields of ScanFoldersFragment from its layout and nulls them again on unbind.
 * No listeners are attached here; the fragment wires its own clicks. A second unbind throws
 * IllegalStateException.
 */
package music.acsllc.musicplayer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ezy.ui.view.RoundButton;

import music.acsllc.musicplayer.R;

public class ScanFoldersFragment_ViewBinding implements Unbinder {
    private ScanFoldersFragment target;

    public ScanFoldersFragment_ViewBinding(ScanFoldersFragment target, View source) {
        this.target = target;

        // Each lookup fails at bind time when its id is missing, naming the field in the message.
        target.folderRecyclerView = Utils.findRequiredViewAsType(source, R.id.folder_recycler_view, "field 'folderRecyclerView'", RecyclerView.class);
        target.okButton = Utils.findRequiredViewAsType(source, R.id.button_ok, "field 'okButton'", RoundButton.class);
        target.selectAllImageView = Utils.findRequiredViewAsType(source, R.id.iv_selection, "field 'selectAllImageView'", ImageView.class);
        target.selectAllTitle = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'selectAllTitle'", TextView.class);
        target.selectAllView = Utils.findRequiredView(source, R.id.select_all, "field 'selectAllView'");
        target.waitingProgress = Utils.findRequiredViewAsType(source, R.id.waiting_progress, "field 'waitingProgress'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        ScanFoldersFragment target = this.target;
        // A null target means the bindings were already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.folderRecyclerView = null;
        target.okButton = null;
        target.selectAllImageView = null;
        target.selectAllTitle = null;
        target.selectAllView = null;
        target.waitingProgress = null;
    }
}
