/*
 * Assembles ordered lists of AdSource entries, one entry per ad network request, for each ad
 * placement: banner, card, interstitial and rewarded video. Each public getter fixes the ad unit
 * ids for one placement, wraps them in id holder objects and hands them to the private builder for
 * that ad format. The builder fills one AdParams bundle per network in a fixed order, then passes
 * the list and a config string to AdListFactory. The config string is the caller's key when it is
 * non-empty; otherwise it is the value AdSettings holds for the placement key. All methods are
 * static and keep no state between calls.
 */
package com.obrobex.config;

import android.content.Context;
import android.text.TextUtils;

import com.obrobex.baseadlib.data.AdParams;
import com.obrobex.baseadlib.data.AdSource;
import com.obrobex.baseadlib.util.AdSettings;
import com.obrobex.config.model.AdPlacement;
import com.obrobex.config.model.FanBannerId;
import com.obrobex.config.model.FanCardId;
import com.obrobex.config.model.FanInterstitialId;
import com.obrobex.config.model.FanRewardId;
import com.obrobex.config.model.InterstitialIds;
import com.obrobex.config.model.ProviderIds;
import com.obrobex.config.model.RewardIds;
import com.obrobex.config.model.SlotIds;
import com.obrobex.config.model.VkInterstitialId;
import com.obrobex.config.model.VkNativeId;
import com.obrobex.config.model.VkRewardId;

import java.util.ArrayList;

/**
 * @describe 自定义广告源
 */

public class AdConfig {
    /**
     * Picks the publisher id from the publisher type that AdSettings reports for this context. Any
     * type other than 0, 1 or 2 takes the default branch.
     */
    public static String getPublisherId(Context context) {

        switch (AdSettings.getPublisherType(context)) {
            case 0:
                return "pub-0000000000000000";
            case 1:
                return "pub-0000000000000000";
            case 2:
                return "pub-0000000000000000";
            default:
                return "pub-0000000000000000";
        }
    }

    /**
     * 主页BANNER广告
     * iconSize : 广告小图标的尺寸
     */
    public static ArrayList getHomeBannerAds(Context context, int layoutId, int rootLayoutId, String key, int adChoicesPosition, float iconSize) {
        // When the caller passes no key, buildBannerAds uses this placement key to read two things
        // from AdSettings: the banner config and the no-click area for the FAN entry.
        AdPlacement adPlacement = new AdPlacement("AD_HOME_BANNER");
        //构造 admob banner
        SlotIds admobIds = new SlotIds("ca-app-pub-0000000000000000/6812740306", "ca-app-pub-0000000000000000/8243106584", "ca-app-pub-0000000000000000/6030848548");
        //构造 admob 备用
        ProviderIds admobCommonIds = new ProviderIds("ca-app-pub-0000000000000000/3036185391", "ca-app-pub-0000000000000000/4953218942", "ca-app-pub-0000000000000000/3332660294");
        //构造 fan
        FanBannerId fanIds = new FanBannerId("ca-app-pub-0000000000000000/1751985318");
        //构造 vk
        VkNativeId vkIds = new VkNativeId("ca-app-pub-0000000000000000/4450656066");
        //构造 admob banner（r）
        SlotIds admobRewardIds = new SlotIds("ca-app-pub-0000000000000000/9999029047", "ca-app-pub-0000000000000000/6735158186", "ca-app-pub-0000000000000000/8393415285");
        // The five id holders become the builder's entries in this order: main admob banner, admob
        // common banner, FAN banner, VK banner and the admob "r" banner. The builder adds the zjad
        // entry itself, as the sixth and last.
        return buildBannerAds(context, layoutId, rootLayoutId, key, adChoicesPosition, adPlacement, iconSize, admobIds, admobCommonIds, fanIds, vkIds, admobRewardIds);
    }

    /**
     * 主页卡片广告
     * iconSize : 广告小图标的尺寸
     */
    public static ArrayList<AdSource> getHomeCardAds(Context context, String key, int adChoicesPosition, float iconSize) {
        // This placement always passes 0 as layoutId, so buildCardAds leaves layout_id out of
        // every bundle it builds here.
        AdPlacement adPlacement = new AdPlacement("AD_HOME_CARD");
        SlotIds admobIds = new SlotIds("ca-app-pub-0000000000000000/6513357404", "ca-app-pub-0000000000000000/4805879280", "ca-app-pub-0000000000000000/1005879859");
        FanCardId fanIds = new FanCardId("ca-app-pub-0000000000000000/1261030727");
        VkNativeId vkIds = new VkNativeId("ca-app-pub-0000000000000000/1796572560");
        SlotIds admobRewardIds = new SlotIds("ca-app-pub-0000000000000000/1069459033", "ca-app-pub-0000000000000000/8306140595", "ca-app-pub-0000000000000000/3440471507");
        return buildCardAds(context, 0, key, adChoicesPosition, adPlacement, iconSize, admobIds, fanIds, vkIds, admobRewardIds);
    }

    /**
     * Card ads for the playing screen. Unlike the home card, the caller's layoutId reaches each
     * bundle, provided it is not 0.
     */
    public static ArrayList<AdSource> getPlayingCardAds(Context context, int layoutId, String key, int adChoicesPosition, float iconSize) {
        AdPlacement adPlacement = new AdPlacement("AD_PLAYING_CARD");
        SlotIds admobIds = new SlotIds("ca-app-pub-0000000000000000/1560413620", "ca-app-pub-0000000000000000/4108994845", "ca-app-pub-0000000000000000/3141088606");
        // Whether the FAN card entry is added depends on this id being non-empty, because
        // buildCardAds skips FAN when it is null or "".
        FanCardId fanIds = new FanCardId("ca-app-pub-0000000000000000/6621168614");
        VkNativeId vkIds = new VkNativeId("ca-app-pub-0000000000000000/2946002708");
        SlotIds admobRewardIds = new SlotIds("ca-app-pub-0000000000000000/5443339386", "ca-app-pub-0000000000000000/4067512681", "ca-app-pub-0000000000000000/4262598585");
        return buildCardAds(context, layoutId, key, adChoicesPosition, adPlacement, iconSize, admobIds, fanIds, vkIds, admobRewardIds);
    }

    /**
     * 合集列表卡片广告
     * iconSize : 广告小图标的尺寸
     */
    public static ArrayList<AdSource> getHomeAlbumCardAds(Context context, int layoutId, String key, int adChoicesPosition, float iconSize) {
        // Uses the same card pipeline as the playing card. Its own placement key lets the stored
        // card config and no-click area differ from the other card placements.
        AdPlacement adPlacement = new AdPlacement("AD_HOME_ALBUM_CARD");
        SlotIds admobIds = new SlotIds("ca-app-pub-0000000000000000/2785865388", "ca-app-pub-0000000000000000/7814830781", "ca-app-pub-0000000000000000/6996573130");
        FanCardId fanIds = new FanCardId("ca-app-pub-0000000000000000/1780260698");
        VkNativeId vkIds = new VkNativeId("ca-app-pub-0000000000000000/9335796016");
        SlotIds admobRewardIds = new SlotIds("ca-app-pub-0000000000000000/7846620377", "ca-app-pub-0000000000000000/9956217892", "ca-app-pub-0000000000000000/4023280651");
        return buildCardAds(context, layoutId, key, adChoicesPosition, adPlacement, iconSize, admobIds, fanIds, vkIds, admobRewardIds);
    }


    /**
     * 播放界面插页广告
     */
    public static ArrayList<AdSource> getPlayingInterstitialAds(Context context, String key) {
        // buildInterstitialAds compares against this exact string to decide whether to add an
        // extra adx_id to the main admob bundle, so renaming it drops that entry.
        AdPlacement adPlacement = new AdPlacement("AD_PLAYING_I");
        InterstitialIds admobIds = new InterstitialIds("ca-app-pub-0000000000000000/2817176047",
                "ca-app-pub-0000000000000000/2562859324",
                "ca-app-pub-0000000000000000/4015186570");

        FanInterstitialId fanIds = new FanInterstitialId("ca-app-pub-0000000000000000/9055760260");
        VkInterstitialId vkIds = new VkInterstitialId("ca-app-pub-0000000000000000/7623614316");


        // This second admob set becomes the "r" interstitial entry, which is added after the FAN
        // and VK entries.
        InterstitialIds admobRewardIds = new InterstitialIds("ca-app-pub-0000000000000000/6429596922",
                "ca-app-pub-0000000000000000/3684369302",
                "ca-app-pub-0000000000000000/5136696556");

        return buildInterstitialAds(context, key, adPlacement, admobIds, fanIds, vkIds, admobRewardIds);
    }

    /**
     * 解锁皮肤
     */
    public static ArrayList<AdSource> getRewardUnlockSkinAds(Context context, String key) {
        // When no key is given, the rewarded config is read through AdSettings.getRewardConfig
        // under this placement key.
        AdPlacement adPlacement = new AdPlacement("R_V_UNLOCK_SKIN");
        RewardIds admobIds = new RewardIds("ca-app-pub-0000000000000000/8465440197", "ca-app-pub-0000000000000000/3213113518", "ca-app-pub-0000000000000000/9865866368");

        FanRewardId fanIds = new FanRewardId("ca-app-pub-0000000000000000/5715281052");
        VkRewardId vkIds = new VkRewardId("ca-app-pub-0000000000000000/9249640883");


        RewardIds admobRewardIds = new RewardIds("ca-app-pub-0000000000000000/2594293690", "ca-app-pub-0000000000000000/9058069191", "ca-app-pub-0000000000000000/7770953979");

        return buildRewardAds(context, key, adPlacement, admobIds, fanIds, vkIds, admobRewardIds);
    }


    /**
     * Builds its list inline, without an AdPlacement or a shared builder. Unlike buildBannerAds,
     * it writes layout_id and root_layout_id into each bundle even when they are 0.
     */
    public static ArrayList<AdSource> getYoutubeAds(Context context, int layoutId,int rootLayoutId, String key, int adChoicesPosition, float iconSize) {

        int layout_id=layoutId;
        int root_layout_id=rootLayoutId;
        ArrayList<AdSource> configs = new ArrayList<>();

        AdParams admobBanner = new AdParams("ca-app-pub-0000000000000000/7224159063");
        // ad_choices_position goes only into the two admob bundles; the FAN, VK and zjad bundles
        // never receive it.
        admobBanner.getBundle().putInt("ad_choices_position", adChoicesPosition); //admob 广告标识位置
        admobBanner.getBundle().putInt("layout_id", layout_id);   //布局id
        admobBanner.getBundle().putInt("root_layout_id", root_layout_id);   //根布局id
        admobBanner.getBundle().putString("hk_id", "ca-app-pub-0000000000000000/3284914054");
        admobBanner.getBundle().putString("sg_id", "ca-app-pub-0000000000000000/8433777889");
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.banner, "h", admobBanner));

        AdParams facebookBanner = new AdParams("ca-app-pub-0000000000000000/9814308165");
        facebookBanner.getBundle().putInt("layout_id", layout_id);   //布局id
        facebookBanner.getBundle().putInt("root_layout_id", root_layout_id);   //根布局id
        // -1 means "no icon size". For example, 24f is stored under icon_size, while -1f leaves
        // the key out of the FAN bundle.
        if (iconSize != -1) {
            facebookBanner.getBundle().putFloat("icon_size", iconSize);   //icon 图标尺寸
        }
        configs.add(new AdSource(com.obrobex.fan.FanTypes.banner, "h", facebookBanner));

        AdParams vkBanner = new AdParams("ca-app-pub-0000000000000000/1971832386");
        vkBanner.getBundle().putInt("layout_id", layout_id);   //布局id
        vkBanner.getBundle().putInt("root_layout_id", root_layout_id);   //根布局id
        configs.add(new AdSource(com.obrobex.vk.VkTypes.banner, "n", vkBanner));

        // Second admob banner entry, tagged "r" and carrying its own hk_id and sg_id. It sits
        // fourth in the list, after VK.
        AdParams rewardAdmob = new AdParams("ca-app-pub-0000000000000000/9172144480");
        rewardAdmob.getBundle().putInt("ad_choices_position", adChoicesPosition); //admob 广告标识位置
        rewardAdmob.getBundle().putInt("layout_id", layout_id);   //布局id
        rewardAdmob.getBundle().putInt("root_layout_id", root_layout_id);   //根布局id
        rewardAdmob.getBundle().putString("hk_id", "ca-app-pub-0000000000000000/1935818149");
        rewardAdmob.getBundle().putString("sg_id", "ca-app-pub-0000000000000000/2977437078");
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.banner, "r", rewardAdmob));

        AdParams zjadRequest = new AdParams("");
        zjadRequest.getBundle().putInt("layout_id", layout_id);   //布局id
        zjadRequest.getBundle().putInt("root_layout_id", root_layout_id);   //根布局id
        configs.add(new AdSource(com.obrobex.zjad.ZjadTypes.banner, "n", zjadRequest));


        // TextUtils.isEmpty is true for both null and "". In either case the card config stored
        // under the fixed "AD_YOUTUBE_BANNER" name is used; otherwise the key itself is passed to
        // AdListFactory.buildCardList.
        if (TextUtils.isEmpty(key)) {
            return AdListFactory.buildCardList(AdSettings.getCardConfig(context, "AD_YOUTUBE_BANNER"), configs);
        } else {
            return AdListFactory.buildCardList(key, configs);
        }


    }


    /**
     * Adds six entries in a fixed order: admob banner, admob common banner, FAN banner, VK banner,
     * admob "r" banner and zjad banner. layout_id is written only for nonzero ids, and
     * rootLayoutId affects only the FAN entry.
     */
    private static ArrayList buildBannerAds(Context context, int layoutId, int rootLayoutId, String key, int adChoicesPosition, AdPlacement adPlacement, float iconSize, SlotIds bannerMap, ProviderIds commonMap, FanBannerId fanBannerId, VkNativeId vkNativeId, SlotIds bannerRewardMap) {
        int layout_id = layoutId;
        int root_layout_id = rootLayoutId;
        ArrayList<AdSource> configs = new ArrayList<>();

        AdParams admobBanner = new AdParams(bannerMap.getId());
        // 0 stands for "no layout", so the key is left out of the bundle rather than stored as 0.
        // The same check guards the VK, reward admob and zjad bundles below.
        if (layout_id != 0) {
            admobBanner.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        admobBanner.getBundle().putInt("ad_choices_position", adChoicesPosition); //admob 广告标识位置
        admobBanner.getBundle().putString("hk_id", bannerMap.getHkId());
        admobBanner.getBundle().putString("sg_id", bannerMap.getSgId());
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.banner, "h", admobBanner));


        // The common banner bundle gets only its id plus hk_id and sg_id. It has no layout, icon
        // or ad-choices values, whatever the caller passed.
        AdParams admobBannerDefault = new AdParams(commonMap.getId());
        admobBannerDefault.getBundle().putString("hk_id", commonMap.getHkId());
        admobBannerDefault.getBundle().putString("sg_id", commonMap.getSgId());
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.commonBanner, "h", admobBannerDefault));


        AdParams facebookBanner = new AdParams(fanBannerId.getId());
        // FAN prefers the root layout id. With layoutId 5 and rootLayoutId 7 it stores 7 under
        // layout_id; with rootLayoutId 0 it stores 5; with both at 0 it stores nothing.
        if (root_layout_id != 0) {
            facebookBanner.getBundle().putInt("layout_id", root_layout_id);   //布局id
        } else if (layout_id != 0) {
            facebookBanner.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        // Same -1 rule as the YouTube list: only a real size reaches the FAN bundle.
        if (iconSize != -1) {
            facebookBanner.getBundle().putFloat("icon_size", iconSize);   //icon 图标尺寸
        }
        // The no-click area is looked up per placement key, so each placement that reaches this
        // builder can carry its own value in the FAN bundle.
        facebookBanner.getBundle().putString("no_click_area", AdSettings.getNoClickArea(context, adPlacement.getKey()));   //设置不可点击区域
        configs.add(new AdSource(com.obrobex.fan.FanTypes.banner, "h", facebookBanner));

        AdParams vkBanner = new AdParams(vkNativeId.getId());
        if (layout_id != 0) {
            vkBanner.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        configs.add(new AdSource(com.obrobex.vk.VkTypes.banner, "n", vkBanner));

        // The reward admob bundle mirrors the main admob bundle, with the same layout and
        // ad-choices values but its own three ids.
        AdParams rewardAdmob = new AdParams(bannerRewardMap.getId());
        if (layout_id != 0) {
            rewardAdmob.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        rewardAdmob.getBundle().putInt("ad_choices_position", adChoicesPosition); //admob 广告标识位置
        rewardAdmob.getBundle().putString("hk_id", bannerRewardMap.getHkId());
        rewardAdmob.getBundle().putString("sg_id", bannerRewardMap.getSgId());
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.banner, "r", rewardAdmob));

        AdParams zjadRequest = new AdParams("");
        if (layout_id != 0) {
            zjadRequest.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        configs.add(new AdSource(com.obrobex.zjad.ZjadTypes.banner, "n", zjadRequest));


        // An empty or null key falls back to the banner config AdSettings holds for the placement;
        // a non-empty key overrides it entirely.
        if (TextUtils.isEmpty(key)) {
            return AdListFactory.buildBannerList(AdSettings.getBannerConfig(context, adPlacement.getKey()), configs);
        } else {
            return AdListFactory.buildBannerList(key, configs);
        }
    }


    /**
     * Same shape as the banner builder, but with no common admob entry and no root layout id. The
     * FAN entry is optional, so the list holds four or five entries.
     */
    private static ArrayList<AdSource> buildCardAds(Context context, int layoutId, String key, int adChoicesPosition, AdPlacement adPlacement, float iconSize, SlotIds bannerMap, FanCardId fanBannerId, VkNativeId vkNativeId, SlotIds bannerRewardMap) {
        int layout_id = layoutId;
        ArrayList<AdSource> configs = new ArrayList<>();

        AdParams admobBanner = new AdParams(bannerMap.getId());
        if (layout_id != 0) {
            admobBanner.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        admobBanner.getBundle().putInt("ad_choices_position", adChoicesPosition); //admob 广告标识位置
        admobBanner.getBundle().putString("hk_id", bannerMap.getHkId());
        admobBanner.getBundle().putString("sg_id", bannerMap.getSgId());
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.card, "h", admobBanner));

        //fan
        if (!TextUtils.isEmpty(fanBannerId.getId())) {
            AdParams facebookBanner = new AdParams(fanBannerId.getId());
            // Here FAN takes layoutId directly, because this builder has no root layout id to
            // prefer.
            if (layout_id != 0) {
                facebookBanner.getBundle().putInt("layout_id", layout_id);   //布局id
            }
            if (iconSize != -1) {
                facebookBanner.getBundle().putFloat("icon_size", iconSize);   //icon 图标尺寸
            }
            facebookBanner.getBundle().putString("no_click_area", AdSettings.getNoClickArea(context, adPlacement.getKey()));   //设置不可点击区域
            configs.add(new AdSource(com.obrobex.fan.FanTypes.card, "h", facebookBanner));
        }

        AdParams vkBanner = new AdParams(vkNativeId.getId());
        if (layout_id != 0) {
            vkBanner.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        // The VK card entry is always added, even when the FAN entry above was skipped.
        configs.add(new AdSource(com.obrobex.vk.VkTypes.card, "n", vkBanner));


        AdParams rewardAdmob = new AdParams(bannerRewardMap.getId());
        if (layout_id != 0) {
            rewardAdmob.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        rewardAdmob.getBundle().putInt("ad_choices_position", adChoicesPosition); //admob 广告标识位置
        rewardAdmob.getBundle().putString("hk_id", bannerRewardMap.getHkId());
        rewardAdmob.getBundle().putString("sg_id", bannerRewardMap.getSgId());
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.card, "r", rewardAdmob));


        AdParams zjadRequest = new AdParams("");
        if (layout_id != 0) {
            zjadRequest.getBundle().putInt("layout_id", layout_id);   //布局id
        }
        configs.add(new AdSource(com.obrobex.zjad.ZjadTypes.card, "n", zjadRequest));


        // The card config is chosen the same way as in the banner builder, but read through
        // AdSettings.getCardConfig and handed to buildCardList.
        if (TextUtils.isEmpty(key)) {
            return AdListFactory.buildCardList(AdSettings.getCardConfig(context, adPlacement.getKey()), configs);
        } else {
            return AdListFactory.buildCardList(key, configs);
        }
    }


    /**
     * Builds four interstitial entries in this order: admob "h", FAN "h", VK "n" and admob "r".
     * None of them carries layout, icon or ad-choices values.
     */
    private static ArrayList<AdSource> buildInterstitialAds(Context context, String key, AdPlacement adPlacement, InterstitialIds bannerMap, FanInterstitialId fanBannerId, VkInterstitialId vkNativeId, InterstitialIds bannerRewardMap) {
        ArrayList<AdSource> configs = new ArrayList<>();
        AdParams admobBanner = new AdParams(bannerMap.getId());
        admobBanner.getBundle().putString("hk_id", bannerMap.getHkId());
        admobBanner.getBundle().putString("sg_id", bannerMap.getSgId());

        // The comparison calls equals on the placement's key. Of the shown callers, only
        // getPlayingInterstitialAds passes "AD_PLAYING_I", so only its main admob bundle gains
        // adx_id.
        if (adPlacement.getKey().equals("AD_PLAYING_I")) {
            admobBanner.getBundle().putString("adx_id", "ca-app-pub-0000000000000000/6042584112");
        }
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.interstitial, "h", admobBanner));

        // The FAN and VK interstitial bundles hold only their ad unit id.
        AdParams facebookInterstitial = new AdParams(fanBannerId.getId());
        configs.add(new AdSource(com.obrobex.fan.FanTypes.interstitial, "h", facebookInterstitial));

        AdParams vkInterstitial = new AdParams(vkNativeId.getId());
        configs.add(new AdSource(com.obrobex.vk.VkTypes.interstitial, "n", vkInterstitial));

        AdParams rewardAdmob = new AdParams(bannerRewardMap.getId());
        rewardAdmob.getBundle().putString("hk_id", bannerRewardMap.getHkId());
        rewardAdmob.getBundle().putString("sg_id", bannerRewardMap.getSgId());
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.interstitial, "r", rewardAdmob));

        // With no key, the interstitial config is fetched from AdSettings for the placement and
        // passed to buildInterstitialList together with the four entries.
        if (TextUtils.isEmpty(key)) {
            return AdListFactory.buildInterstitialList(AdSettings.getInterstitialConfig(context, adPlacement.getKey()), configs);
        } else {
            return AdListFactory.buildInterstitialList(key, configs);
        }
    }


    /**
     * Same four-entry order as the interstitial builder, but using rewardVideo types and with no
     * adx_id case.
     */
    private static ArrayList<AdSource> buildRewardAds(Context context, String key, AdPlacement adPlacement, RewardIds bannerMap, FanRewardId fanBannerId, VkRewardId vkNativeId, RewardIds bannerRewardMap) {
        ArrayList<AdSource> configs = new ArrayList<>();
        AdParams admobBanner = new AdParams(bannerMap.getId());
        admobBanner.getBundle().putString("hk_id", bannerMap.getHkId());
        admobBanner.getBundle().putString("sg_id", bannerMap.getSgId());
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.rewardVideo, "h", admobBanner));

        AdParams facebookInterstitial = new AdParams(fanBannerId.getId());
        configs.add(new AdSource(com.obrobex.fan.FanTypes.rewardVideo, "h", facebookInterstitial));

        AdParams vkInterstitial = new AdParams(vkNativeId.getId());
        configs.add(new AdSource(com.obrobex.vk.VkTypes.rewardVideo, "n", vkInterstitial));

        // The reward admob bundle repeats the hk_id and sg_id pattern of the first admob entry,
        // using the second id set.
        AdParams rewardAdmob = new AdParams(bannerRewardMap.getId());
        rewardAdmob.getBundle().putString("hk_id", bannerRewardMap.getHkId());
        rewardAdmob.getBundle().putString("sg_id", bannerRewardMap.getSgId());
        configs.add(new AdSource(com.obrobex.admob.AdmobTypes.rewardVideo, "r", rewardAdmob));

        // The rewarded config is chosen the same way as the other formats:
        // AdSettings.getRewardConfig for the placement when the key is null or "", otherwise the
        // key itself.
        if (TextUtils.isEmpty(key)) {
            return AdListFactory.buildRewardList(AdSettings.getRewardConfig(context, adPlacement.getKey()), configs);
        } else {
            return AdListFactory.buildRewardList(key, configs);
        }
    }

}
