/*
 * Binds the views NowPlaying7Fragment needs from a source view into its fields, on top of the base
 * binding, and clears them again on unbind. Every view except the play-queue button must exist
 * with the stated type. unbind may run only once.
 */
package music.acsllc.musicplayer.nowplaying;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class NowPlaying7Fragment_ViewBinding extends BaseNowplayingFragment_ViewBinding {
    private NowPlaying7Fragment target;

    public NowPlaying7Fragment_ViewBinding(NowPlaying7Fragment target, View source) {
        super(target, source);
        this.target = target;

        target.mBlurredArt = Utils.findRequiredViewAsType(source, R.id.album_art_blurred, "field 'mBlurredArt'", ImageView.class);
        // Optional lookup: this field stays null if the layout has no play_queue view, while the
        // required lookups throw instead.
        target.mPlayQueueButton = Utils.findOptionalViewAsType(source, R.id.play_queue, "field 'mPlayQueueButton'", ImageView.class);
        target.mEqualizerButton = Utils.findRequiredViewAsType(source, R.id.equalizer, "field 'mEqualizerButton'", ImageView.class);
        target.mAdLayout = Utils.findRequiredViewAsType(source, R.id.ad_wrap, "field 'mAdLayout'", ViewGroup.class);
        target.closeButton = Utils.findRequiredViewAsType(source, R.id.ad_close, "field 'closeButton'", ImageView.class);
        target.mAlbumLayout = Utils.findRequiredViewAsType(source, R.id.album_art_wrap, "field 'mAlbumLayout'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        NowPlaying7Fragment target = this.target;
        // A second unbind throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBlurredArt = null;
        target.mPlayQueueButton = null;
        target.mEqualizerButton = null;
        target.mAdLayout = null;
        target.closeButton = null;
        target.mAlbumLayout = null;

        // Subclass fields are cleared first, then the base binding clears its own.
        super.unbind();
    }
}
