/*
 * Shows the now-playing controls in white over a full-screen view that carries a blurred copy of
 * the album art. applyBlurredArt does the blur on the computation scheduler and sets the result on
 * the main thread. At most one blur is tracked, in blurSubscription, and it is cancelled when a
 * new bitmap arrives and when the view is destroyed. blurredArt is found by id rather than bound,
 * and it is cleared in onDestroyView.
 */
package music.acsllc.musicplayer.nowplaying;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.BitmapUtils;

/**
 * Layout 3: the controls in white over a blurred copy of the album art that fills the screen.
 */
public class NowPlaying3Fragment extends BaseNowplayingFragment {

    /**
     * Looked up in onCreateView; null before that and after onDestroyView.
     */
    private ImageView blurredArt;
    /**
     * The blur still in progress, or null when there is none.
     */
    private Disposable blurSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setupViews();

        blurredArt = rootView.findViewById(R.id.album_art_blurred);
        // Unlike the other styles, the blurred background view is passed to setupArtView here, not
        // albumart.
        setupArtView(blurredArt);

        return rootView;
    }

    @Override
    protected int getTextColor() {
        // White text, so it shows against the blurred art.
        return Color.WHITE;
    }

    @Override
    public void applyBlurredArt(Bitmap bitmap) {
        cancelBlur();
        // A newer bitmap cancels the blur of an older one, so the newest art always wins.
        blurSubscription = Single.fromCallable(() -> BitmapUtils.createBlurredBackground(bitmap, getActivity(), 2, 25, 0x66000000))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drawable -> {
                    // By the time the blur finishes the fragment may have been detached or its
                    // view destroyed; in either case the result is dropped.
                    if (isAdded() && blurredArt != null) {
                        blurredArt.setImageDrawable(drawable);
                    }
                }, ThrowableExtension::printStackTrace);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a blur that is still running so it does not finish for a view that is gone.
        cancelBlur();
        blurredArt = null;
    }

    private void cancelBlur() {
        if (blurSubscription != null && !blurSubscription.isDisposed()) {
            blurSubscription.dispose();
        }
        // Reset even when the subscription was already disposed, so the next cancelBlur has
        // nothing to do.
        blurSubscription = null;
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_playing3;
    }
}
