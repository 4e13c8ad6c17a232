package music.acsllc.musicplayer.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obrobex.baseadlib.a.d_2;

import music.acsllc.musicplayer.utils.AppPreferences;

/**
 * The interstitial. One ad is requested ahead; showInterstitial puts it up full screen and
 * requests the next. The caller keeps the interval between shows (MainFragment).
 */
public class ListenerRegistry {

    private static ListenerRegistry instance;

    private com.obrobex.baseadlib.a.a.a_2 loader;
    private View adView;
    private Dialog dialog;

    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    private synchronized void load(Activity activity) {
        if (loader != null) {
            return;
        }
        if (AdPolicy.getInstance().isAdBlocked(activity) || AppPreferences.getInstance(activity).isPremiumUser()) {
            return;
        }
        d_2 request = new d_2(new com.obrobex.baseadlib.a.b.a_2() {
            @Override
            public void a(Context context, View view) {
                if (view != null) {
                    adView = view;
                }
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.a.b_2 error) {
                // A failed request may be tried again on the next show.
                loader = null;
            }

            @Override
            public void c(Context context) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        request.addAll(AdProvider.getPlayingInterstitialAds(activity));
        loader = new com.obrobex.baseadlib.a.a.a_2(activity, request);
    }

    /**
     * Returns true only when an interstitial was put on screen. Without a loaded one, a request is
     * started for the next call.
     */
    public boolean showInterstitial(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing() || AppPreferences.getInstance(activity).isPremiumUser()) {
            return false;
        }
        if (adView == null) {
            load(activity);
            return false;
        }

        View view = adView;
        adView = null;
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();

        // A shown interstitial is used up; the next one is requested now.
        if (loader != null) {
            loader.a(activity);
            loader = null;
        }
        load(activity);
        return true;
    }

    public void release(Activity activity) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        adView = null;
        if (loader != null) {
            loader.a(activity);
            loader = null;
        }
        instance = null;
    }
}
