/*
 * Assigns the two EditText fields of a TaggerDialog from an inflated view and clears them on
 * unbind. findRequiredViewAsType looks up each id and casts the view to EditText. unbind works
 * once; a second call throws IllegalStateException because the target reference is already null.
 */
package music.acsllc.musicplayer.tagger;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class TaggerDialog_ViewBinding implements Unbinder {
	private TaggerDialog target;

	public TaggerDialog_ViewBinding(TaggerDialog target, View source) {
		this.target = target;

		// Both ids must exist in the layout as EditText views, or construction fails.
		target.artistEditText = Utils.findRequiredViewAsType(source, R.id.new_artist_name, "field 'artistEditText'", EditText.class);
		target.genreEditText = Utils.findRequiredViewAsType(source, R.id.new_genre_name, "field 'genreEditText'", EditText.class);
	}

	@Override
	public void unbind() {
		TaggerDialog target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.artistEditText = null;
		target.genreEditText = null;
	}
}
