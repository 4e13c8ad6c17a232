package music.acsllc.musicplayer.nowplaying;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.a.c_2;

import music.acsllc.musicplayer.R;

/**
 * Binds the fragment_playing7 views on top of the base bindings.
 */
public class NowPlaying7Fragment_ViewBinding extends BaseNowplayingFragment_ViewBinding {
    private NowPlaying7Fragment target;

    public NowPlaying7Fragment_ViewBinding(NowPlaying7Fragment target, View source) {
        super(target, source);
        this.target = target;

        target.mBlurredArt = c_2.b(source, R.id.album_art_blurred, "field 'mBlurredArt'", ImageView.class);
        target.mPlayQueueButton = c_2.a(source, R.id.play_queue, "field 'mPlayQueueButton'", ImageView.class);
        target.mEqualizerButton = c_2.b(source, R.id.equalizer, "field 'mEqualizerButton'", ImageView.class);
        target.mAdLayout = c_2.b(source, R.id.ad_wrap, "field 'mAdLayout'", ViewGroup.class);
        target.closeButton = c_2.b(source, R.id.ad_close, "field 'closeButton'", ImageView.class);
        target.mAlbumLayout = c_2.b(source, R.id.album_art_wrap, "field 'mAlbumLayout'", ViewGroup.class);
    }

    @Override
    public void a() {
        NowPlaying7Fragment target = this.target;
        // A second unbind throws, because target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Own fields are cleared before the base unbinds its fields.
        target.mBlurredArt = null;
        target.mPlayQueueButton = null;
        target.mEqualizerButton = null;
        target.mAdLayout = null;
        target.closeButton = null;
        target.mAlbumLayout = null;

        super.a();
    }
}
