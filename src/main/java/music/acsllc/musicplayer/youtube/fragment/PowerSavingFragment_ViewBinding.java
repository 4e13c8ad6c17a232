/*
 * Assigns each of a PowerSavingFragment's view fields from the inflated layout by id, and sends
 * clicks on the develop_with_youtube view to onDevelopWithYoutubeClicked. Each lookup throws if
 * the id is missing or the view has the wrong type, naming the field or method in the message.
 * unbind nulls every field and drops the click listener, and it may run only once.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

import musicplayer.youtube.slidetoact.SlideView;

public class PowerSavingFragment_ViewBinding implements Unbinder {
    private PowerSavingFragment target;
    /**
     * Kept so unbind can remove the click listener set on it.
     */
    private View developView;

    public PowerSavingFragment_ViewBinding(PowerSavingFragment target, View source) {
        this.target = target;

        target.rootView = Utils.findRequiredView(source, R.id.root_view, "field 'rootView'");
        target.slideView = Utils.findRequiredViewAsType(source, R.id.slide_to_next, "field 'slideView'", SlideView.class);
        target.playerContainer = Utils.findRequiredViewAsType(source, R.id.player_container, "field 'playerContainer'", FrameLayout.class);
        target.songTitle = Utils.findRequiredViewAsType(source, R.id.song_title, "field 'songTitle'", TextView.class);
        target.songArtist = Utils.findRequiredViewAsType(source, R.id.song_artist, "field 'songArtist'", TextView.class);
        target.slideUnlock = Utils.findRequiredViewAsType(source, R.id.slide_unlock, "field 'slideUnlock'", SlideView.class);
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.activity_title, "field 'titleTextView'", TextView.class);
        target.backgroundView = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'backgroundView'", ImageView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.develop_with_youtube, "method 'onDevelopWithYoutubeClicked'");
        developView = view;
        // The debouncing listener ignores repeat clicks in quick succession, so a double tap opens
        // only one dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDevelopWithYoutubeClicked();
            }
        });
    }

    @Override
    public void unbind() {
        PowerSavingFragment target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so any repeated call fails the check above.
        this.target = null;

        target.rootView = null;
        target.slideView = null;
        target.playerContainer = null;
        target.songTitle = null;
        target.songArtist = null;
        target.slideUnlock = null;
        target.titleTextView = null;
        target.backgroundView = null;

        developView.setOnClickListener(null);
        developView = null;
    }
}
