/*
 * Binds PlaylistFragment's recyclerView and progressBar fields to views found in the given root
 * view. Each lookup fails at bind time if its view is missing or has the wrong type. unbind() sets
 * both fields back to null and can be called only once.
 */
package music.acsllc.musicplayer.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class PlaylistFragment_ViewBinding implements Unbinder {
    private PlaylistFragment target;

    public PlaylistFragment_ViewBinding(PlaylistFragment target, View source) {
        this.target = target;

        // The quoted field name appears in the exception message when the lookup fails.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        PlaylistFragment target = this.target;
        // A second unbind() throws, because target was set to null by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.progressBar = null;
    }
}
