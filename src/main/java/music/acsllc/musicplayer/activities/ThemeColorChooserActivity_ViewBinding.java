/*
 * Connects the theme color chooser's previews, seek bars, color lists and layout sections to its
 * fields. It also sends subscribe, reward video and change background taps to the matching
 * methods. Views bound without a class are stored as plain View, while typed ones are checked by
 * findRequiredViewAsType, which fails when the view is missing or of another class. The three
 * clickable views are kept here so unbind can detach their listeners after clearing every field.
 */
package music.acsllc.musicplayer.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

public class ThemeColorChooserActivity_ViewBinding implements Unbinder {
    /**
     * Any required id that is absent from source throws during construction.
     */
    public ThemeColorChooserActivity_ViewBinding(final ThemeColorChooserActivity target, View source) {
        this.target = target;

        View view;
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_color_list, "field 'recyclerView'", RecyclerView.class);
        target.mPreviewHeader = Utils.findRequiredViewAsType(source, R.id.iv_preview_header, "field 'mPreviewHeader'", ImageView.class);
        target.mPreviewContent = Utils.findRequiredViewAsType(source, R.id.iv_preview_content, "field 'mPreviewContent'", ImageView.class);
        // No type is given for these layout containers, so only their presence is checked.
        target.mBottomLayout = Utils.findRequiredView(source, R.id.rl_bottom_area, "field 'mBottomLayout'");
        target.premiumIcon = Utils.findRequiredViewAsType(source, R.id.premium_icon, "field 'premiumIcon'", ImageView.class);
        // The subscribe button is both a field and a click target, so it is fetched once and used
        // for both.
        view = Utils.findRequiredView(source, R.id.button_subscribe, "field 'subscribeButton' and method 'onClickSubscribe'");
        target.subscribeButton = view;
        subscribeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSubscribe();
            }
        });
        target.purchaseLayout = Utils.findRequiredView(source, R.id.purchase_layout, "field 'purchaseLayout'");
        // Same pattern for the reward video button, which sends taps to onClickWatchRewardVideo.
        view = Utils.findRequiredView(source, R.id.watch_reward_video, "field 'rewardButton' and method 'onClickWatchRewardVideo'");
        target.rewardButton = view;
        rewardView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickWatchRewardVideo();
            }
        });
        target.themeTypeLayout = Utils.findRequiredView(source, R.id.theme_type_layout, "field 'themeTypeLayout'");
        target.backgroundSettingLayout = Utils.findRequiredView(source, R.id.background_setting_layout, "field 'backgroundSettingLayout'");
        // The blur and alpha seek bars use typed lookups, so a view of another class under these
        // ids fails here.
        target.blurSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_blur, "field 'blurSeekBar'", SeekBar.class);
        target.alphaSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_alpha, "field 'alphaSeekBar'", SeekBar.class);
        target.previewContainer = Utils.findRequiredView(source, R.id.preview_container, "field 'previewContainer'");
        target.primaryColorList = Utils.findRequiredViewAsType(source, R.id.primary_color_list, "field 'primaryColorList'", RecyclerView.class);
        // Bound only for its click, since no field keeps this view.
        view = Utils.findRequiredView(source, R.id.change_background, "method 'onChangeBackgroundClicked'");
        changeBackgroundView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onChangeBackgroundClicked();
            }
        });
    }

    @Override
    public void unbind() {
        ThemeColorChooserActivity target = this.target;
        // Guards against a second unbind after the first one nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.recyclerView = null;
        target.mPreviewHeader = null;
        target.mPreviewContent = null;
        target.mBottomLayout = null;
        target.premiumIcon = null;
        target.subscribeButton = null;
        target.purchaseLayout = null;
        target.rewardButton = null;
        target.themeTypeLayout = null;
        target.backgroundSettingLayout = null;
        target.blurSeekBar = null;
        target.alphaSeekBar = null;
        target.previewContainer = null;
        target.primaryColorList = null;
        // Listeners are removed last, through the views kept here, because the activity's fields
        // are already null.
        subscribeView.setOnClickListener(null);
        subscribeView = null;
        rewardView.setOnClickListener(null);
        rewardView = null;
        changeBackgroundView.setOnClickListener(null);
        changeBackgroundView = null;
    }

    /**
     * unbind sets this to null, which is how a repeated unbind is detected.
     */
    private ThemeColorChooserActivity target;
    private View subscribeView;
    private View rewardView;
    private View changeBackgroundView;
}
