/*
 * Builds the ad list for each placement through the com.obrobex.config.AdConfig helpers. Each
 * getter starts from a local config of "adTest". Because that never equals "online", the app's own
 * AdConfig is not read and null goes to the helper. Layout ids are chosen per placement, two of
 * them by ThemeHelper.isLightTheme. The numeric arguments are passed through unchanged.
 */
package music.acsllc.musicplayer.ads;

import android.content.Context;

import com.obrobex.baseadlib.a.c_2;

import java.util.ArrayList;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.model.ThemeHelper;

public class AdProvider {

    public static ArrayList<c_2> getPlayingInterstitialAds(Context context) {
        String config = "adTest";
        if ("online".equals(config)) {
            config = AdConfig.getPlayingInterstitialAdConfig(context);
        } else {
            config = null;
        }

        // The helper's result is copied into a new ArrayList, so each call hands the caller its
        // own list.
        return new ArrayList<>(com.obrobex.config.AdConfig.getPlayingInterstitialAds(context, config));
    }

    public static ArrayList<c_2> getHomeCardAds(Context context) {
        String config = "adTest";
        if ("online".equals(config)) {
            config = AdConfig.getHomeCardAdConfig(context);
        } else {
            config = null;
        }

        return new ArrayList<>(com.obrobex.config.AdConfig.getHomeCardAds(context, config, 1, 0.0F));
    }

    public static ArrayList<c_2> getPlayingCardAds(Context context) {
        int layout = R.layout.ad_native_card1;
        String config = "adTest";
        if ("online".equals(config)) {
            config = AdConfig.getPlayingCardAdConfig(context);
        } else {
            config = null;
        }

        return new ArrayList<>(com.obrobex.config.AdConfig.getPlayingCardAds(context, layout, config, 2, 45.0F));
    }

    /**
     * Both theme branches use the same id for layout and rootLayout.
     */
    public static ArrayList<c_2> getHomeBannerAds(Context context) {
        int layout;
        int rootLayout;
        if (ThemeHelper.isLightTheme(context)) {
            layout = R.layout.native_banner_ad_style_a;
            rootLayout = R.layout.native_banner_ad_style_a;
        } else {
            layout = R.layout.native_banner_ad_style_b;
            rootLayout = R.layout.native_banner_ad_style_b;
        }

        String config = "adTest";
        if ("online".equals(config)) {
            config = AdConfig.getHomeBannerAdConfig(context);
        } else {
            config = null;
        }

        // Unlike the other getters, this one returns the helper's list directly instead of copying
        // it.
        return com.obrobex.config.AdConfig.getHomeBannerAds(context, layout, rootLayout, config, 2, 0.0F);
    }

    public static ArrayList<c_2> getHomeAlbumCardAds(Context context) {
        int layout = R.layout.ad_native_card_album;
        String config = "adTest";
        if ("online".equals(config)) {
            config = AdConfig.getHomeAlbumCardAdConfig(context);
        } else {
            config = null;
        }

        return new ArrayList<>(com.obrobex.config.AdConfig.getHomeAlbumCardAds(context, layout, config, 0, 26.0F));
    }

    public static ArrayList<c_2> getRewardUnlockSkinAds(Context context) {
        String config = "adTest";
        if ("online".equals(config)) {
            config = AdConfig.getRewardUnlockSkinAdConfig(context);
        } else {
            config = null;
        }

        return new ArrayList<>(com.obrobex.config.AdConfig.getRewardUnlockSkinAds(context, config));
    }

    /**
     * Only the inner layout follows the theme; the root layout is fixed.
     */
    public static ArrayList<c_2> getYoutubeAds(Context context) {
        int layout;
        if (ThemeHelper.isLightTheme(context)) {
            layout = R.layout.native_banner_youtube_blur;
        } else {
            layout = R.layout.native_banner_youtube_normal;
        }

        int rootLayout = R.layout.ad_native_banner_root_youtube;
        String config = "adTest";
        if ("online".equals(config)) {
            config = AdConfig.getYoutubeAdConfig(context);
        } else {
            config = null;
        }

        return new ArrayList<>(com.obrobex.config.AdConfig.getYoutubeAds(context, layout, rootLayout, config, 2, -1.0F));
    }
}
