/*
 * Lets the user browse themes in a horizontal list, preview the chosen one on a header and a
 * content image, and for a custom background run a pick, crop, blur/alpha adjust and save flow.
 * The fields for theme key, list position, blur, mask alpha, custom colour and background path are
 * loaded from stored settings in onCreate, and a saved Bundle overrides all of them except the
 * path. They are written back only when save is tapped or a default is selected. Preview drawing
 * goes through two lazily built LayerDrawables that the preview, image-loading and seek-bar code
 * all update. List building and seek-bar streams live in one CompositeDisposable cleared in
 * onDestroy.
 */
package music.acsllc.musicplayer.activities;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.yalantis.ucrop.UCrop;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;
import com.zjs.glidetransform.RoundedCornersTransformation;
import com.zjs.glidetransform.SquareCropTransformation;
import com.zjs.palette.PaletteRequestListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.ads.AdManager;
import music.acsllc.musicplayer.ads.AdManager3;
import music.acsllc.musicplayer.ads.AlbumCardAd;
import music.acsllc.musicplayer.ads.ListenerRegistry;
import music.acsllc.musicplayer.adapters.PrimaryColorsAdapter;
import music.acsllc.musicplayer.adapters.ThemeColorListAdapter;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.storage.BackupPaths;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.DebugConfig;
import music.acsllc.musicplayer.utils.FormatUtils;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.utils.UriUtils;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;

/**
 * Receives the adapter's callbacks: onColorSelected for ordinary entries, onCustomClick to start
 * picking an image, and onDefaultSelected to fall back to the custom background.
 */
public class ThemeColorChooserActivity extends AppCompatActivity implements ThemeColorListAdapter.ThemeListener {

    @BindView(R.id.view_reward)
    View rewardButton;
    @BindView(R.id.theme_ad_subscribe)
    View subscribeButton;
    @BindView(R.id.mPreviewHeader)
    ImageView mPreviewHeader;
    @BindView(R.id.mPreviewContent)
    ImageView mPreviewContent;
    @BindView(R.id.premium_icon)
    ImageView premiumIcon;
    @BindView(R.id.img_purchase_layout)
    View purchaseLayout;
    @BindView(R.id.preview_container)
    View previewContainer;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    /**
     * Assigned in onCreate by ButterKnife.bind and released in onDestroy.
     */
    private Unbinder unbinder;
    @BindView(R.id.img_background_settings)
    View backgroundSettingLayout;
    @BindView(R.id.containerBottom)
    View mBottomLayout;
    @BindView(R.id.blur_bar)
    SeekBar blurSeekBar;
    @BindView(R.id.custom_color_list)
    RecyclerView primaryColorList;
    @BindView(R.id.alpha_bar)
    SeekBar alphaSeekBar;
    @BindView(R.id.img_theme_type_layout)
    View themeTypeLayout;

    /**
     * Created in the constructor so it exists before any subscription is added in onCreate or
     * later.
     */
    private CompositeDisposable disposables;
    /**
     * Path of the background image being previewed. It is not put in the Bundle, so after
     * recreation it comes from loadThemeSettings.
     */
    private String backgroundPath;
    /**
     * Blur radius for the background preview and the saved image, kept within 0..40 by the blur
     * seek bar's max.
     */
    private int blurRadius;
    /**
     * Alpha of the black mask layer over the background, 0..255 through the alpha seek bar.
     */
    private int coverAlpha;
    private int selectedCustomColor;
    /**
     * Key of the chosen list item: 0 is the custom background image, 1..7 are built-in
     * backgrounds, and other values are ARGB colours from theme_colors (see buildThemeItems).
     */
    private int selectedThemeColor;
    /**
     * Index into the adapter list. loadThemeList sets it to the entry matching selectedThemeColor,
     * and onColorSelected moves the previous index into oldPosition.
     */
    private int selectPosition = 0;
    private int oldPosition = 0;

    ActionBar actionBar;
    private MenuItem saveMenuItem;
    private MenuItem loaderMenuItem;
    ThemeColorListAdapter colorListAdapter;

    /**
     * Built on first use by getBackgroundLayers and getContentLayers, then shared by every preview
     * path, so changes to one layer show wherever the drawable is installed.
     */
    private LayerDrawable backgroundLayers, contentLayers;
    /**
     * Last crop output. createCropOutputUri keeps this file when it clears the background folder.
     */
    private Uri croppedUri;

    public ThemeColorChooserActivity() {
        disposables = new CompositeDisposable();
    }

    @Override
    protected void onDestroy() {
        // Dropping the subscriptions here stops a late list load or seek-bar event from reaching
        // views after unbinding.
        unbinder.unbind();
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Locks the premium themes 4..7 except the currently selected one.
     */
    private void releaseUnselectedThemes() {
        // Upper bound is exclusive, so themes 4 through 7 are checked. For example, with
        // selectedThemeColor 5, themes 4, 6 and 7 are locked and 5 is left as it is.
        for (int i = 4; i < 8; i++) {
            if (selectedThemeColor != i) {
                AppPreferences.getInstance(this).lockSkinPremium(i);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fields are written before super so they sit in the same Bundle that onCreate later
        // receives.
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Keys must match those read in restoreState. backgroundPath is not stored.
     */
    private void saveState(Bundle outState) {
        outState.putInt("blur", blurRadius);
        outState.putInt("coverAlpha", coverAlpha);
        outState.putInt("selectedCustomPrimaryColor", selectedCustomColor);
        outState.putInt("selectedThemeColor", selectedThemeColor);
        outState.putInt("selectPosition", selectPosition);
        outState.putInt("oldPosition", oldPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates. Fields are restored in onCreate through restoreState, before the views
        // are set up.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each missing key falls back to 0, which previewTheme treats as the custom background.
     */
    private void restoreState(Bundle savedInstanceState) {
        blurRadius = savedInstanceState.getInt("blur", 0);
        coverAlpha = savedInstanceState.getInt("coverAlpha", 0);
        selectedCustomColor = savedInstanceState.getInt("selectedCustomPrimaryColor", 0);
        selectedThemeColor = savedInstanceState.getInt("selectedThemeColor", 0);
        selectPosition = savedInstanceState.getInt("selectPosition", 0);
        oldPosition = savedInstanceState.getInt("oldPosition", 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language before the activity uses any resources.
        super.attachBaseContext(LanguageUtils.applyLanguage(newBase, AppPreferences.getInstance(newBase).getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_color_chooser);
        // Views must be bound before setupWindow and setupViews touch them.
        unbinder = ButterKnife.bind(this);
        // Stored settings are loaded first so that a non-null Bundle can then override them.
        loadThemeSettings();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // setupWindow installs the layer drawables that previewTheme modifies, so it must run
        // first. The list loads asynchronously, so the first preview uses the field value rather
        // than the adapter.
        setupWindow();
        setupViews();
        previewTheme(selectedThemeColor);
        releaseUnselectedThemes();
    }

    /**
     * 窗口初始化,背景
     */
    private void setupWindow() {
        // The window background is removed. The preview container and content view then get the
        // lazily built layer drawables.
        getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        previewContainer.setBackground(getBackgroundLayers());
        mPreviewContent.setBackground(getContentLayers());
    }

    private void loadThemeSettings() {
        // All five values are read with the same current theme key.
        String currentThemeName = ThemeUtils.getThemeKey(this);
        selectedThemeColor = e_2.h(this, currentThemeName);
        selectedCustomColor = e_2.d(this, currentThemeName);
        blurRadius = e_2.b(this, currentThemeName);
        coverAlpha = e_2.c(this, currentThemeName);
        backgroundPath = e_2.a(this, currentThemeName);
    }

    @OnClick(R.id.theme_ad_subscribe)
    public void onClickSubscribe() {
        // Logs the entry point, then opens SubscriptionActivity with extra_from set to 1.
        AnalyticsUtils.logEvent(this, "付费订阅", "入口/皮肤主题");
        Intent intent = new Intent(this, SubscriptionActivity.class);
        intent.putExtra("extra_from", 1);
        startActivity(intent);
    }

    @OnClick(R.id.view_reward)
    public void onClickWatchRewardVideo() {
        // Reads the key of the entry at selectPosition and puts it in a static field before
        // RewardAdActivity starts in a new task. The adapter must already be loaded.
        int cost = colorListAdapter.getColors().get(selectPosition).first;
        PlayerBroadcastRelay.sleepRemaining = cost;
        Intent intent = new Intent(this, RewardAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(this, "皮肤主题选择页面");
    }

    /**
     * State for checkDebugTapSequence. A lastClickTime of 0 means no sequence is running.
     */
    long lastClickTime = 0L;
    int clickCount = 0;

    /**
     * Sets up the action bar, starts the asynchronous list load and tints both seek bars' track
     * and thumb with the accent colour.
     */
    private void setupViews() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.theme);
        }
        // With no item animator, adapter refreshes redraw items without change animations.
        recyclerView.setItemAnimator(null);
        loadThemeList();

        if ("online".equals("adTest")) {
            mPreviewHeader.setOnClickListener(view -> openAdTestScreen());
        }
        int accentColor = getResources().getColor(R.color.alert_theme_yellow);
        blurSeekBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        blurSeekBar.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        alphaSeekBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        alphaSeekBar.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Builds the items on the io scheduler, because buildThemeItems blocks on a Glide load, then
     * creates a new layout manager and adapter on the main thread. Calling it again, as the save
     * flow does when the path changes, replaces the whole list. Errors are only printed and leave
     * the old list in place.
     */
    private void loadThemeList() {
        disposables.add(
                Single.fromCallable(() -> {
                    List<Pair<Integer, Drawable>> items = buildThemeItems();
                    for (int i = 0; i < items.size(); i++) {
                        // The loop has no break, so the last matching entry wins. If nothing
                        // matches, selectPosition keeps its previous value. This field is written
                        // on the io thread.
                        if (selectedThemeColor == items.get(i).first) {
                            selectPosition = i;
                        }
                    }
                    return items;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(listItems -> {
                            recyclerView.setLayoutManager(new WrapLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                            colorListAdapter = new ThemeColorListAdapter(this, listItems, this, selectPosition);
                            recyclerView.setAdapter(colorListAdapter);
                        }, error -> ThrowableExtension.printStackTrace(error)));
    }

    /**
     * Builds the list in this order: key -2 for the picker entry, then key 0 for the saved
     * background thumbnail if a path exists, then keys 1..7 for the built-in backgrounds, then one
     * entry per colour. For example, with no saved background, built-in theme n is at position n.
     * With a saved background it moves to position n+1.
     */
    private List<Pair<Integer, Drawable>> buildThemeItems() {
        List<Pair<Integer, Drawable>> items = new ArrayList<>();
        TypedArray colorTypedArray = getResources().obtainTypedArray(R.array.theme_colors);
        Drawable customBgColor = AppCompatResources.getDrawable(this, R.drawable.icon_custom_background);
        items.add(Pair.create(-2, customBgColor));

        // add custom background image
        String current = e_2.a(this, ThemeUtils.getThemeKey(this));
        if (!TextUtils.isEmpty(current)) {
            // The thumbnail is 48dp square with a corner radius of a quarter of that. For example,
            // at 3x density that is 144 px with a 36 px radius.
            int size = com.obrobex.funnyad.effects.DisplayUtils.dpToPx(this, 48);
            try {
                // Glide's get() blocks until the bitmap is ready, which is why this method runs
                // only inside loadThemeList's io-thread callable.
                items.add(
                        Pair.create(0, Glide.with(this)
                                .load(current)
                                .transform(new BitmapTransformation[]{
                                        new SquareCropTransformation(this, size),
                                        new RoundedCornersTransformation(this, size / 4, 0)
                                })
                                .into(size, size)
                                .get()));
            } catch (Throwable error) {
                // If loading fails, a placeholder icon still fills the key 0 slot, so the
                // positions after it are the same as on success.
                Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.icon_custom_background);
                items.add(Pair.create(0, drawable));
                ThrowableExtension.printStackTrace(error);
            }
        }

        // add built-in theme background and colors
        items.add(Pair.create(1, AppCompatResources.getDrawable(this, R.drawable.theme_bg_0_preview)));
        items.add(Pair.create(2, AppCompatResources.getDrawable(this, R.drawable.theme_bg_1_preview)));
        items.add(Pair.create(3, AppCompatResources.getDrawable(this, R.drawable.theme_bg_2_preview)));
        items.add(Pair.create(4, AppCompatResources.getDrawable(this, R.drawable.theme_bg_3_preview)));
        items.add(Pair.create(5, AppCompatResources.getDrawable(this, R.drawable.theme_bg_4_preview)));
        items.add(Pair.create(6, AppCompatResources.getDrawable(this, R.drawable.theme_bg_5_preview)));
        items.add(Pair.create(7, AppCompatResources.getDrawable(this, R.drawable.theme_bg_6_preview)));


        Drawable sampleDrawable = AppCompatResources.getDrawable(this, R.drawable.round_theme_color);
        // Starts at index 7, skipping the first seven entries of theme_colors. Each remaining
        // colour becomes both the entry's key and its swatch colour.
        for (int i = 7; i < colorTypedArray.length(); i++) {
            int iColor = colorTypedArray.getColor(i, 0);
            // Gives each colour its own drawable from the template's constant state. Mode SRC then
            // fills the swatch with that colour.
            Drawable drawable = sampleDrawable.mutate().getConstantState().newDrawable(getResources());
            drawable.setColorFilter(iColor, PorterDuff.Mode.SRC);
            items.add(Pair.create(iColor, drawable));
        }
        // The TypedArray is released after the last read.
        colorTypedArray.recycle();
        return items;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks again on every resume, since the subscription and reward screens this activity
        // opens can unlock the theme. The panel is only brought back when the background settings
        // panel is hidden.
        if (ThemeHelper.isDarkThemeIndex(selectedThemeColor)) {
            if (AppPreferences.getInstance(this).isPremiumUser() ||
                    AppPreferences.getInstance(this).isSkinPremium(selectedThemeColor)) {
                purchaseLayout.setVisibility(View.GONE);
            } else if (backgroundSettingLayout.getVisibility() != View.VISIBLE) {
                purchaseLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Goes on only if debug is already on or the tap sequence just completed. The first success
     * sets the debug flag, so later taps open the screen directly. The activity is started by
     * class name and a failure is only printed.
     */
    private void openAdTestScreen() {
        if (!DebugConfig.isDebug && !checkDebugTapSequence()) {
            return;
        }

        if (!DebugConfig.isDebug) {
            DebugConfig.isDebug = true;
            Toast.makeText(this, "DEBUG ON", Toast.LENGTH_SHORT).show();
        }

        try {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), getPackageName() + ".adtest.DebugAdActivity");
            startActivity(intent);
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    /**
     * Checks if the user tapped 10 times in a row, each tap within 700 ms of the previous one
     *
     * @return true once the tenth quick tap is reached, otherwise false
     */
    private boolean checkDebugTapSequence() {
        // The first tap only records its time. Each later tap less than 700 ms after the previous
        // one adds 1, so from a count of 0 the tenth increment (the eleventh tap) returns true and
        // resets the count.
        final long SEQUENCE_TIMEOUT = 700L;
        final int REQUIRED_CLICK_COUNTS = 10;

        final long when = SystemClock.elapsedRealtime();

        if (lastClickTime == 0) {
            lastClickTime = when;
        } else if (when - lastClickTime < SEQUENCE_TIMEOUT) {
            lastClickTime = when;
            clickCount++;
            if (clickCount < REQUIRED_CLICK_COUNTS) {
                return false;
            }
            clickCount = 0;
            return true;
        } else {
            // A slow tap ends timing but leaves clickCount as it is. The next tap then starts
            // timing again.
            lastClickTime = 0;
        }

        return false;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only delegates to super.
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Inflates on each prepare and refreshes saveMenuItem and loaderMenuItem, which the save,
        // home and back handling read. Both stay null until the menu has been prepared once.
        getMenuInflater().inflate(R.menu.song_edit_menu, menu);
        saveMenuItem = menu.findItem(R.id.menu_save);
        loaderMenuItem = menu.findItem(R.id.menu_loader);
        try {
            saveMenuItem.getIcon().setColorFilter(getResources().getColor(R.color.alert_theme_yellow), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        Drawable loaderIcon = null;
        try {
            loaderIcon = loaderMenuItem.getIcon();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // The loader icon is tinted, set back on the item and, cast to Animatable, started. This
        // relies on the menu resource giving it an animated drawable.
        if (loaderIcon != null) {
            try {
                Drawable d = loaderIcon.mutate();
                d.setColorFilter(getResources().getColor(R.color.alert_theme_yellow), PorterDuff.Mode.SRC_ATOP);
                loaderMenuItem.setIcon(d);
            } catch (IllegalStateException ise) {
                ThrowableExtension.printStackTrace(ise);
            }
            ((Animatable) loaderMenuItem.getIcon()).start();
        }
        // Shows save while the background settings panel is on screen. Otherwise the item keeps
        // the visibility it has in the menu resource.
        if (backgroundSettingLayout != null && backgroundSettingLayout.isShown()) {
            saveMenuItem.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // A visible loader means a save is running, so home is ignored until the palette
            // callback hides it.
            if (loaderMenuItem.isVisible()) {
                return true;
            }
            // When the settings panel is open, canLeaveScreen only closes it and returns false, so
            // a second press is needed to finish.
            if (canLeaveScreen()) {
                finish();
            }
            return true;
        } else if (id == R.id.menu_save) {
            // Save hides the save item and shows the loader. It then runs the same blur and mask
            // as the preview through Glide, keeping the result in the disk cache. The target
            // ignores the image; the work happens in the palette callback.
            if (backgroundSettingLayout.isShown()) {
                saveMenuItem.setVisible(false);
                loaderMenuItem.setVisible(true);
                final String currentThemeName = ThemeUtils.getThemeKey(this);
                // The path is copied into a static field, and that value is used as both the load
                // source and the palette key.
                PlayerBroadcastRelay.lastValue = backgroundPath;
                Glide.with(this).load(PlayerBroadcastRelay.lastValue)
                        .transform(new BitmapTransformation[]{
                                new BlurTransformation(this, blurRadius, Math.max(1, blurRadius / 4)),
                                new ColorFilterTransformation(this, Color.argb(coverAlpha, 0, 0, 0))
                        })
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .listener(PaletteRequestListener.forUrl(PlayerBroadcastRelay.lastValue)
                                .withCallback(palette -> {
                                    // Each getter returns the shared default when its swatch is
                                    // missing, so matching the default means trying the next one:
                                    // light vibrant, then vibrant, muted and dark vibrant. If all
                                    // are missing, the default is kept.
                                    int colorPrimary = palette.getLightVibrantColor(-14669251);
                                    if (colorPrimary == -14669251) {
                                        colorPrimary = palette.getVibrantColor(-14669251);
                                    }

                                    if (colorPrimary == -14669251) {
                                        colorPrimary = palette.getMutedColor(-14669251);
                                    }

                                    if (colorPrimary == -14669251) {
                                        colorPrimary = palette.getDarkVibrantColor(-14669251);
                                    }
                                    loaderMenuItem.setVisible(false);
                                    // The stored path and key are read before applyCustomTheme
                                    // overwrites them, so the comparison below can find out what
                                    // changed.
                                    String prevPath = e_2.a(this, currentThemeName);
                                    int prevId = e_2.h(this, currentThemeName);
                                    ThemeHelper.applyCustomTheme(this, selectedCustomColor, backgroundPath, coverAlpha, blurRadius, colorPrimary);
                                    com.afollestad.appthemeengine.a_2.d((Context) this, currentThemeName);

                                    resetBackgroundSettingsView();

                                    // A new path changes the key 0 thumbnail, so the whole list is
                                    // rebuilt. Otherwise the adapter is only refreshed if the
                                    // stored theme key changed.
                                    if (!prevPath.equals(backgroundPath)) {
                                        loadThemeList();
                                    } else {
                                        if (prevId != e_2.h(this, currentThemeName)) {
                                            colorListAdapter.refresh();
                                        }
                                    }

                                })
                        )

                        .into(new SimpleTarget() {
                            @Override
                            public void onResourceReady(Object resource, GlideAnimation glideAnimation) {

                            }
                        });
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same guard as home: back does nothing while a save is in progress.
        if (loaderMenuItem.isVisible()) {
            return;
        }
        if (canLeaveScreen()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true, after logging the stored theme key, only when the settings panel is hidden.
     * When it is shown, the preview is reverted to the stored values, the panel is closed and
     * false is returned. With stored key 0, path, blur and alpha are restored one by one. Any
     * other key is previewed again and the list refreshed.
     */
    private boolean canLeaveScreen() {
        if (backgroundSettingLayout.isShown()) {
            final String currentThemeName = ThemeUtils.getThemeKey(this);
            int prevSelectedThemeColor = e_2.h(this, currentThemeName);
            if (prevSelectedThemeColor == 0) {
                String oldPath = e_2.a(this, currentThemeName);
                int oldBlur = e_2.b(this, currentThemeName);
                // The image is reloaded only when the path or blur actually differs from the
                // stored one.
                if (!oldPath.equals(backgroundPath) || blurRadius != oldBlur) {
                    backgroundPath = e_2.a(this, currentThemeName);
                    blurRadius = oldBlur;
                    loadBackgroundImage();
                }

                int prevAlpha = e_2.c(this, currentThemeName);
                if (coverAlpha != prevAlpha) {
                    coverAlpha = prevAlpha;
                    // Alpha is changed on the existing mask layer, so no reload is needed.
                    getBackgroundLayers()
                            .findDrawableByLayerId(R.id.preview_layer_alpha)
                            .setAlpha(coverAlpha);
                    getBackgroundLayers().invalidateSelf();
                }
            } else {
                previewTheme(prevSelectedThemeColor);
                colorListAdapter.refresh();
            }
            resetBackgroundSettingsView();
        } else {
            AnalyticsUtils.logEvent(this, "皮肤主题", "类型#" + FormatUtils.toHex(e_2.h(this, ThemeUtils.getThemeKey(this))));
            return true;
        }
        return false;
    }

    /**
     * Undoes showBackgroundSettings: hides the panel, shows the theme type list, restores the back
     * arrow and title, hides save and sets the preview bottom margin back to 41dp from 0.
     */
    private void resetBackgroundSettingsView() {
        backgroundSettingLayout.setVisibility(View.GONE);
        themeTypeLayout.setVisibility(View.VISIBLE);
        Drawable homeDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_24);
        actionBar.setHomeAsUpIndicator(homeDrawable);
        actionBar.setTitle(R.string.theme);
        saveMenuItem.setVisible(false);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        lp.bottomMargin = com.obrobex.funnyad.effects.DisplayUtils.dpToPx(this, 41);
        previewContainer.setLayoutParams(lp);
    }

    private void setPreviewBackgroundResource(int res) {
        // Clears any header tint left by a colour preview before a background resource is shown.
        mPreviewHeader.setColorFilter(null);
        previewContainer.setBackgroundResource(res);
    }

    private void applyThemeAtPosition(int position) {
        // Turns a list position into its key, so the adapter must be loaded.
        previewTheme(colorListAdapter.getColors().get(position).first);
    }

    /**
     * Picks the header image, fills the preview for the key and updates the premium UI. Opaque
     * ARGB colours are negative ints, so any colour except the current control colour gets the
     * white-variant header, while keys 0..7 get the other one.
     */
    private void previewTheme(int color) {
        int oldControlColor = ThemeHelper.getControlColor(this);
        if (color != oldControlColor && (color < 0 || color > 7)) {
            mPreviewHeader.setImageResource(R.drawable.preview_header_for_white);
        } else {
            mPreviewHeader.setImageResource(R.drawable.preview_header_others);
        }
        switch (color) {
            case 0:
                // custom background
                previewCustomBackground();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                setPreviewBackgroundResource(ThemeHelper.getThemeBackgroundRes(color));
                // Built-in backgrounds use the bitmap content layer with its cover tinted by the
                // current control colour, not the custom colour.
                getContentLayers().setDrawableByLayerId(R.id.preview_layer_content, getResources().getDrawable(R.drawable.preview_content_bmp));
                getContentLayers().findDrawableByLayerId(R.id.preview_layer_cover).setColorFilter(oldControlColor, PorterDuff.Mode.SRC_IN);
                getContentLayers().invalidateSelf();
                break;
            default:
                // A plain colour removes the container background, uses the white content image
                // and tints the header with DST_ATOP using the chosen colour.
                previewContainer.setBackground(null);
                getContentLayers().setDrawableByLayerId(R.id.preview_layer_content, getResources().getDrawable(R.drawable.preview_content_white));
                getContentLayers().findDrawableByLayerId(R.id.preview_layer_cover).setColorFilter(oldControlColor, PorterDuff.Mode.SRC_IN);
                mPreviewHeader.setColorFilter(color, PorterDuff.Mode.DST_ATOP);

                getContentLayers().invalidateSelf();
                break;
        }
        // Runs for every preview, so the premium icon and panel always follow the previewed key.
        updatePremiumState(color);
    }

    /**
     * Keys outside ThemeHelper's dark set hide the icon and the panel. For a dark key the icon
     * shows. The panel is hidden for premium users or an unlocked skin. An already visible panel
     * is left as is so its entry animation does not replay, and otherwise it is animated in.
     */
    private void updatePremiumState(int color) {
        if (ThemeHelper.isDarkThemeIndex(color)) {
            premiumIcon.setVisibility(View.VISIBLE);
            if (AppPreferences.getInstance(this).isPremiumUser()) {
                purchaseLayout.setVisibility(View.GONE);
            } else if (AppPreferences.getInstance(this).isSkinPremium(color)) {
                purchaseLayout.setVisibility(View.GONE);
            } else if (purchaseLayout.getVisibility() == View.VISIBLE) {
                return;
            } else {
                showPurchasePanel();
            }
        } else {
            purchaseLayout.setVisibility(View.GONE);
            premiumIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the background layers back on the container, since a colour preview removes them. It
     * replaces both content layers with fresh drawables, tints the cover with selectedCustomColor,
     * clears the header tint and starts an asynchronous image load into the bottom layer.
     */
    private void previewCustomBackground() {
        LayerDrawable layers = getBackgroundLayers();
        LayerDrawable playerDrawable = getContentLayers();
        previewContainer.setBackground(layers);
        playerDrawable.setDrawableByLayerId(R.id.preview_layer_content, getResources().getDrawable(R.drawable.preview_content_bmp));
        playerDrawable.setDrawableByLayerId(R.id.preview_layer_cover, getResources().getDrawable(R.drawable.preview_content_cover));
        playerDrawable.findDrawableByLayerId(R.id.preview_layer_cover).setColorFilter(selectedCustomColor, PorterDuff.Mode.SRC_IN);
        playerDrawable.invalidateSelf();

        mPreviewHeader.setColorFilter(null);

        loadBackgroundImage();
    }

    private void showPurchasePanel() {
        AnimatorSet as = new AnimatorSet();
        // Runs scaleX from 0 to 1 together with translationY from 40dp to 0 over 250 ms, easing
        // out.
        float startPosition = com.obrobex.funnyad.effects.DisplayUtils.dpToPx(this, 40);
        as.play(ObjectAnimator.ofFloat(purchaseLayout, "scaleX", 0, 1))
                .with(ObjectAnimator.ofFloat(purchaseLayout, "translationY", startPosition, 0));
        as.setInterpolator(new LinearOutSlowInInterpolator());
        as.setDuration(250);
        as.start();
        purchaseLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onColorSelected(int position) {

        // preview theme
        applyThemeAtPosition(position);

        // The preview runs before the fields change, and the list position is read from the
        // adapter. The key at the new position then becomes selectedThemeColor.
        oldPosition = selectPosition;
        selectPosition = position;
        // The theme in force before the tap; a new user's primary theme (0) has no list entry.
        int oldThemeIndex = selectedThemeColor;
        selectedThemeColor = colorListAdapter.getColors().get(selectPosition).first;
        AppPreferences prefs = AppPreferences.getInstance(this);
        // The previous key is recorded as the last non-premium theme only when it is not a dark
        // key or its skin is unlocked.
        if (!ThemeHelper.isDarkThemeIndex(oldThemeIndex) || prefs.isSkinPremium(oldThemeIndex)) {
            prefs.setLastNotPremiumTheme(oldThemeIndex);
        }
        int themeIndex = colorListAdapter.getColors().get(selectPosition).first;
        // The ad instances are destroyed when the new key is not a dark key or the user is
        // premium.
        if (!ThemeHelper.isDarkThemeIndex(themeIndex) || prefs.isPremiumUser()) {
            AdManager.getInstance().destroy(this);
            AlbumCardAd.getInstance().destroy(this);
            AdManager3.getInstance().destroy(this);
        }
    }

    @Override
    public void onCustomClick() {
        // Starts the image pick, crop and settings flow.
        pickImage();
    }

    @Override
    public void onDefaultSelected() {
        // Switches to the custom background and applies it at once through ThemeHelper, without
        // waiting for save.
        selectedThemeColor = 0;
        selectPosition = 2;
        previewCustomBackground();
        ThemeHelper.applyCustomTheme(this, selectedCustomColor,
                backgroundPath, coverAlpha, blurRadius, e_2.e(this, ThemeUtils.getThemeKey(this)));
        updatePremiumState(0);
    }

    /**
     * Tries ACTION_PICK first. If nothing resolves or launching throws, it falls back to a
     * GET_CONTENT chooser. Both use request code 902, so onActivityResult handles them the same
     * way.
     */
    private void pickImage() {
        try {
            Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
            pickPhotoIntent.setType("image/*");
            if (pickPhotoIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(pickPhotoIntent, 902);
            } else {
                launchContentChooser();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            launchContentChooser();
        }
    }

    private void launchContentChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, null), 902);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK, a picked image goes to cropping. A crop result is stored and its path
        // becomes the new background, followed by the preview and settings panel. Cancelled
        // results are ignored. A crop error shows its message, or a generic toast when there is
        // none.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            switch (requestCode) {
                case 902:
                    final Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        startCrop(selectedUri);
                    }
                    break;
                case UCrop.REQUEST_CROP:
                    // Kept so the next createCropOutputUri call does not delete this file.
                    croppedUri = UCrop.getOutput(data);
                    backgroundPath = UriUtils.getPath(this, croppedUri);
                    onCropFinished();
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Throwable error = UCrop.getError(data);
            if (error != null) {
                Log.e("ThemeActivity", "handleCropError: ", error);
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startCrop(Uri uri) {
        // Under low memory, Glide's memory cache and the ad objects are released before the crop
        // screen opens.
        if (com.obrobex.baseadlib.utils.MemoryMonitor.getInstance().isLowMemory(this)) {
            Glide.get(this).clearMemory();
            AlbumCardAd.getInstance().destroy(this);
            AdManager.getInstance().destroy(this);
            ListenerRegistry.getInstance().release(this);
        }
        int width = com.obrobex.funnyad.effects.DisplayUtils.getScreenWidth(this);
        int height = com.obrobex.funnyad.effects.DisplayUtils.getScreenHeight(this);
        // Aspect ratio follows the screen, for example 1080x1920 gives 9:16. Output is capped at
        // 800x1440 and written as JPEG with the bottom controls hidden.
        UCrop uCrop = UCrop.of(uri, createCropOutputUri())
                .withAspectRatio(width, height)
                .withMaxResultSize(800, 1440);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        options.setShowCropFrame(true);
        uCrop.withOptions(options);
        uCrop.start(this);
    }

    /**
     * Creates the folder if it is missing. Otherwise it deletes every file except the stored
     * background and the last crop output. It returns a new file named from the current millis
     * with an .artwork suffix. If the file cannot be created the error is printed and the Uri is
     * still returned.
     */
    private Uri createCropOutputUri() {
        File folder = new File(BackupPaths.getBackgroundDir(this));
        if (!folder.exists()) {
            folder.mkdirs();
        } else if (folder.isDirectory()) {
            File[] children = folder.listFiles();
            if (children != null) {
                final String currentThemeName = ThemeUtils.getThemeKey(this);
                String prevPath = e_2.a(this, currentThemeName);
                // keep the saved background and the last cropped image, delete the rest
                for (File child : children) {
                    if (!prevPath.equals(child.getAbsolutePath()) &&
                            (croppedUri == null || !child.getAbsolutePath().equals(croppedUri.getPath()))) {
                        child.delete();
                    }
                }
            }
        }
        File outputFile = new File(folder, System.currentTimeMillis() + ".artwork");
        if (!outputFile.exists()) {
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return Uri.fromFile(outputFile);
    }

    /**
     * Layer 0 is a transparent placeholder that loadBackgroundImage replaces with the blurred
     * image. Layer 1 is a black mask. coverAlpha is copied in only when the drawable is first
     * built; later changes go through setAlpha on the layer found by id.
     */
    private LayerDrawable getBackgroundLayers() {
        if (backgroundLayers == null) {
            ColorDrawable transparentDrawable = new ColorDrawable(Color.argb(0, 0, 0, 0));
            ColorDrawable maskDrawable = new ColorDrawable(Color.argb(255, 0, 0, 0));
            maskDrawable.setAlpha(coverAlpha);
            Drawable[] layers = new Drawable[]{
                    transparentDrawable, maskDrawable};
            backgroundLayers = new LayerDrawable(layers);
            backgroundLayers.setId(0, R.id.preview_layer_background);
            backgroundLayers.setId(1, R.id.preview_layer_alpha);
        }
        return backgroundLayers;
    }

    /**
     * Layer 0 is the content image and layer 1 the tinted cover. Both are looked up by id, because
     * the preview methods swap drawables in and out.
     */
    private LayerDrawable getContentLayers() {
        if (contentLayers == null) {
            Drawable[] titleLayers = new Drawable[]{
                    getResources().getDrawable(R.drawable.preview_content_bmp),
                    getResources().getDrawable(R.drawable.preview_content_cover)
            };
            contentLayers = new LayerDrawable(titleLayers);
            contentLayers.setId(0, R.id.preview_layer_content);
            contentLayers.setId(1, R.id.preview_layer_cover);
        }
        return contentLayers;
    }

    private void loadBackgroundImage() {
        // The request uses the application context rather than this activity. Each call starts a
        // new load, and every result that arrives replaces the bottom layer.
        Glide.with(this.getApplicationContext())
                .load(backgroundPath)
                .transform(new BitmapTransformation[]{new BlurTransformation(this, blurRadius, Math.max(1, blurRadius / 4))})
                .into(new SimpleTarget<GlideDrawable>() {


                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        getBackgroundLayers().setDrawableByLayerId(R.id.preview_layer_background, resource);
                        getBackgroundLayers().invalidateSelf();
                    }
                });
    }

    private void onCropFinished() {
        // Preview first, then the settings panel, then the premium UI for key 0.
        previewCustomBackground();
        showBackgroundSettings();
        updatePremiumState(0);
    }

    /**
     * Switches the screen into background-editing mode: close icon, no title, type list hidden and
     * zero bottom margin. Each call adds new seek-bar subscriptions to disposables.
     */
    public void showBackgroundSettings() {
        actionBar.setTitle("");
        Drawable stopDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_close_24);
        actionBar.setHomeAsUpIndicator(stopDrawable);

        backgroundSettingLayout.setVisibility(View.VISIBLE);
        themeTypeLayout.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        lp.bottomMargin = 0;
        previewContainer.setLayoutParams(lp);

        // This max is what keeps blurRadius within 0..40.
        int maxBlur = 40;
        blurSeekBar.setMax(maxBlur);

        ThemeUtils.getThemeKey(this);
        // Progress is set from the current fields so the bars start where the preview already is.
        blurSeekBar.setProgress(blurRadius);
        alphaSeekBar.setProgress(coverAlpha);
        disposables.add(
                RxSeekBar.changeEvents(blurSeekBar)
                        .toFlowable(BackpressureStrategy.LATEST)
                        .distinctUntilChanged()
                        .ofType(SeekBarChangeEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(blurRadiusChanged -> {
                            // Reads the bar's progress instead of the event, then reloads the
                            // blurred image.
                            blurRadius = blurSeekBar.getProgress();
                            loadBackgroundImage();
                        })
        );

        alphaSeekBar.setMax(255);
        disposables.add(
                RxSeekBar.changeEvents(alphaSeekBar)
                        .toFlowable(BackpressureStrategy.LATEST)
                        .distinctUntilChanged()
                        .ofType(SeekBarChangeEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(alphaChanged -> {
                            // Alpha is applied to the mask layer directly, with no image reload.
                            coverAlpha = alphaSeekBar.getProgress();
                            getBackgroundLayers()
                                    .findDrawableByLayerId(R.id.preview_layer_alpha)
                                    .setAlpha(coverAlpha);
                            getBackgroundLayers().invalidateSelf();
                        })
        );
        // Null until the menu has been prepared once.
        if (saveMenuItem != null) {
            saveMenuItem.setVisible(true);
        }

        // The colour adapter is built only once. Its callback tints the cover layer live and sets
        // selectedCustomColor, which is stored only on save.
        if (primaryColorList.getAdapter() == null) {
            LinearLayoutManager primaryLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            primaryColorList.setLayoutManager(primaryLayoutManager);
            PrimaryColorsAdapter adapter = new PrimaryColorsAdapter(ThemeHelper.getPlaylistColors(),
                    color -> {
                        selectedCustomColor = color;
                        getContentLayers().findDrawableByLayerId(R.id.preview_layer_cover).setColorFilter(selectedCustomColor, PorterDuff.Mode.SRC_IN);
                        getContentLayers().invalidateSelf();
                    });

            primaryColorList.setAdapter(adapter);
        }
    }

    @OnClick(R.id.btn_background_settings_picker)
    public void onChangeBackgroundClicked() {
        pickImage();
    }


}
