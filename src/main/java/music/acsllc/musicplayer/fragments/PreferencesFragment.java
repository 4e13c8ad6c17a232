/*
 * Builds the settings screen from the preferences XML, hides the categories keyed last_fm_cat and
 * advanced, and attaches click and change listeners that open dialogs and activities and log
 * analytics events. Setup is spread over the lifecycle: onAttach stores the host context,
 * onCreatePreferences inflates and wires the tree and sets themeName, onViewCreated reads
 * themeName to pick the divider, and onResume refreshes the ad-removal entry and the lock-screen
 * checkbox from stored values. Choosing a language stores it, restarts the settings activity and
 * posts a message to MainActivity.
 */
package music.acsllc.musicplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.afollestad.appthemeengine.Config;
import com.afollestad.materialdialogs.MaterialDialog;
import com.rateus.lib.RateDialog;
import com.rateus.lib.listener.RateListener;
import com.obrobex.baseadlib.PrivacyPolicyHelper;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.ScanActivity;
import music.acsllc.musicplayer.activities.SettingsActivity;
import music.acsllc.musicplayer.activities.SubscriptionActivity;
import music.acsllc.musicplayer.feedback.FeedbackLauncher;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.DialogHelper;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Receives the language dialog built here; onPause calls dismissAll on it.
     */
    private DialogHelper dialogHelper;
    private final boolean adsFlag = false;

    private final boolean rateFlag = false;
    private final boolean timerFlag = false;

    /**
     * Host context captured in onAttach; applyLanguage casts it to Activity to finish the current
     * screen, so it must be the host activity.
     */
    private Context appContext;

    AppPreferences settings;
    PreferenceCategory lastFmCategory;
    /**
     * Theme key read in onCreatePreferences and used later by onViewCreated to choose the divider.
     */
    private String themeName;


    PreferenceCategory advancedCategory;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    public PreferencesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        themeName = ThemeUtils.getThemeKey(getActivity());
        // Every findPreference call below depends on a key defined in R.xml.preferences; a missing
        // key returns null and fails on the next method call.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        PreferenceScreen mPrefScreen = (PreferenceScreen) findPreference("preference_screen_root");

        settings = AppPreferences.getInstance(getActivity());

        lastFmCategory = (PreferenceCategory) findPreference("last_fm_cat");
        advancedCategory = (PreferenceCategory) findPreference("advanced");

        // Both categories are detached from the root screen right after inflation, so their
        // entries never appear here.
        mPrefScreen.removePreference(lastFmCategory);
        mPrefScreen.removePreference(advancedCategory);
        AppPreferences.getInstance(getActivity()).addPreferenceListener(this);

        Preference languagePref = findPreference("setting_language");
        languagePref.setOnPreferenceClickListener(pref -> {
            showLanguageDialog();
            return false;
        });
        // A negative stored index shows the default-language summary; otherwise the index goes
        // straight into LanguageUtils.languageNames, so it must be below that array's length. For
        // example, -1 shows setting_language_default and 0 shows the first name.
        int index = AppPreferences.getInstance(appContext).getLanguage();
        if (index >= 0) {
            languagePref.setSummary(LanguageUtils.languageNames[index]);
        } else {
            languagePref.setSummary(getString(R.string.setting_language_default));
        }

        Preference feedbackPref = findPreference("feedback");
        feedbackPref.setOnPreferenceClickListener(pref -> {
            FeedbackLauncher.launch(getActivity());
            return true;

        });

        Preference ratePref = findPreference("rateUs");
        ratePref.setOnPreferenceClickListener(pref -> {
            showRateDialog();
            return true;
        });

        // Returning true lets the checkbox keep the new value, while returning false when the
        // fragment is detached rejects the change. Only switching the option off is logged.
        findPreference("toggle_screen_lock_play").setOnPreferenceChangeListener((Preference preference, Object newValue) -> {
            if (!isAdded()) {
                return false;
            }
            if (!(boolean) newValue) {
                AnalyticsUtils.logEvent(getActivity(), "锁屏播放器", "设置中关闭锁屏");
            }
            return true;
        });


        findPreference("version").setSummary(MusicUtils.getVersionName(getActivity()));

        // Launches the scan activity
        findPreference("scan_library").setOnPreferenceClickListener(preference -> {
            // The isAdded guard stops a click on a detached fragment from reaching getActivity,
            // which would then be null.
            if (!isAdded()) {
                return false;
            }
            launchScanActivity();
            return false;
        });

        findPreference("privacy_policy").setOnPreferenceClickListener(preference -> {
            if (!isAdded()) {
                return false;
            }
            FragmentActivity activity = getActivity();
            int color = Config.h(activity, ThemeUtils.getThemeKey(activity));
            // White is replaced before the color reaches PrivacyPolicyHelper: Color.WHITE
            // (0xFFFFFFFF) becomes Color.BLACK, and any other color passes unchanged.
            color = color == Color.WHITE ? Color.BLACK : color;
            PrivacyPolicyHelper.show(activity, getString(R.string.ad_privacy_policy), color, "support@mail.example");
            return false;
        });

        // Turning Wi-Fi-only off logs an event and shows the close_wifi_only toast; turning it on
        // only logs. Both branches return true, so the new value is kept.
        findPreference("wifi_only").setOnPreferenceChangeListener((preference, newValue) -> {
            if (!isAdded()) {
                return false;
            }
            if (!(boolean) newValue) {
                AnalyticsUtils.logEvent(getActivity(), "WiFi-Only", "关闭");
                Toast.makeText(getActivity(), getString(R.string.close_wifi_only), Toast.LENGTH_LONG).show();
            } else {
                AnalyticsUtils.logEvent(getActivity(), "WiFi-Only", "启用");
            }
            return true;
        });

        // The wifi_only and youtube_music entries are visible only while
        // PlayerBroadcastRelay.playerTypeSwitchEnabled is true; the listener above stays attached
        // either way.
        findPreference("wifi_only").setVisible(PlayerBroadcastRelay.playerTypeSwitchEnabled);
        findPreference("youtube_music").setVisible(PlayerBroadcastRelay.playerTypeSwitchEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPreferences.getInstance(getActivity()).registerCacheListener(getPreferenceManager().getSharedPreferences());

        // Checked on every resume, so if isPremiumUser has become true while another screen was in
        // front, remove_ads is hidden when this one returns; otherwise its click listener is
        // attached again.
        if (AppPreferences.getInstance(getActivity()).isPremiumUser()) {
            findPreference("remove_ads").setVisible(false);
        } else {

            findPreference("remove_ads").setOnPreferenceClickListener(preference -> {
                if (!isAdded()) {
                    return false;
                }
                AnalyticsUtils.logEvent(getActivity(), "付费订阅", "入口/设置");
                openSubscription();
                return false;
            });
        }


        // Resyncs the checkbox with the stored lock-screen setting on each resume, overriding
        // whatever state the view held.
        boolean boln = AppPreferences.getInstance(getActivity()).isScreenLockPlay();
        CheckBoxPreference ckb = (CheckBoxPreference) findPreference("toggle_screen_lock_play");
        ckb.setChecked(boln);
    }

    private void launchScanActivity() {
        Intent scanning = new Intent(getActivity(), ScanActivity.class);
        getActivity().startActivity(scanning);
    }

    /**
     * Every outcome except onLater records that the user has rated; onLater clears the flag.
     */
    private void showRateDialog() {
        new RateDialog().show(getActivity(), new RateListener() {

            @Override
            public void onRateGood() {
                settings.setHasRatedUs(true);
            }

            @Override
            public void onRateBad() {
                settings.setHasRatedUs(true);
            }

            @Override
            public void onFeedback() {
                settings.setHasRatedUs(true);
            }

            @Override
            public void onLater() {
                settings.setHasRatedUs(false);
            }
        });
    }


    private void openSubscription() {
        Intent subscriptionIntent = new Intent(getContext(), SubscriptionActivity.class);
        subscriptionIntent.putExtra("extra_from", 0);
        startActivity(subscriptionIntent);
    }


    @Override
    public void onPause() {
        super.onPause();
        AppPreferences.getInstance(getActivity()).registerCacheListener(getPreferenceManager().getSharedPreferences());
        dialogHelper.dismissAll();
    }


    /**
     * Preselects the stored language index in a single-choice list, and picking an item calls
     * applyLanguage with that position. The built dialog is handed to dialogHelper, which onPause
     * dismisses with dismissAll.
     */
    private void showLanguageDialog() {
        int curIndex = AppPreferences.getInstance(getActivity()).getLanguage();
        Context dialogContext = getActivity();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(dialogContext);
        builder.items(LanguageUtils.languageNames).itemsCallbackSingleChoice(curIndex, (dialog, view, i, charSequence) -> {
            applyLanguage(i);
            return false;
        }).title(R.string.change_language_title);
        dialogHelper.addDialog(builder.build());
    }

    private void applyLanguage(int newLanguageIndex) {
        // The choice is stored and applied before the new SettingsActivity starts, so that screen
        // reads the updated setting. The current activity is finished only after startActivity, so
        // the new one takes its place.
        AppPreferences.getInstance(appContext).setLanguage(newLanguageIndex);
        LanguageUtils.applyLanguage(appContext, newLanguageIndex);

        Intent intent = new Intent(appContext, SettingsActivity.class);
        startActivity(intent);
        Activity activity = (Activity) appContext;
        activity.finish();

        Message msg = Message.obtain();
        msg.what = 8208;
        MainActivity.postMessage(msg, 0);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // themeName was set in onCreatePreferences, which the preference library calls from
        // onCreate, so it is ready here. The light divider is applied only for light-tinted
        // themes.
        if (ThemeHelper.isLightTint(getActivity(), themeName)) {
            // Sets the divider
            setDivider(ResourcesCompat
                    .getDrawable(getResources(), R.drawable.light_divider, null));
        }
    }
}
