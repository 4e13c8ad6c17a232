package music.acsllc.musicplayer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.MusicService2;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.AnalyticsUtils;

/**
 * Equalizer screen. It writes the settings the service's Equalizer reads (preferences file
 * "equalizer": "enabled", "preset" with -1 for the user's own bands, "band_&lt;i&gt;" in millibels) and
 * then asks the service through its binder to apply them. Presets and bands exist only while the
 * player has an audio session.
 */
public class EqualizerActivity extends BaseActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    private SharedPreferences prefs;
    private SwitchCompat enableSwitch;
    private Spinner presetSpinner;
    private LinearLayout bandsLayout;
    private TextView statusView;
    private View resetButton;
    private final List<SeekBar> bandBars = new ArrayList<>();
    private EffectInfo info;
    private boolean updating;

    /**
     * What the player's equalizer offers.
     */
    static final class EffectInfo {
        int presetCount;
        int bandCount;
        String[] presetNames;
        int[] centerFrequencies;
        short minLevel = -1500;
        short maxLevel = 1500;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_equalizer);
        prefs = getSharedPreferences("equalizer", Context.MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.nav_equalizer);
        }
        enableSwitch = findViewById(R.id.eq_switch);
        presetSpinner = findViewById(R.id.eq_preset);
        bandsLayout = findViewById(R.id.eq_bands);
        statusView = findViewById(R.id.eq_status);
        resetButton = findViewById(R.id.eq_reset);

        enableSwitch.setChecked(prefs.getBoolean("enabled", false));
        enableSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (updating) return;
            AnalyticsUtils.logEvent(this, "均衡器", checked ? "打开" : "关闭");
            callService(() -> {
                MusicService2 service = PlaybackController.musicService;
                if (checked) {
                    service.enableEqualizer();
                } else {
                    service.disableEqualizer();
                }
            }, null);
            setControlsEnabled(checked);
        });
        resetButton.setOnClickListener(v -> {
            AnalyticsUtils.logEvent(this, "均衡器", "重置");
            callService(() -> PlaybackController.musicService.resetEqualizer(), this::showSettings);
        });
        loadEffect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(this, "均衡器界面");
    }

    @Override
    public void onStart2() {
        super.onStart2();
        // The service is bound only now when the screen opened before it.
        loadEffect();
    }

    /**
     * Runs the binder call off the main thread, then whenThen on it. Without a bound service
     * nothing is called.
     */
    private void callService(Action call, Action whenThen) {
        if (PlaybackController.musicService == null) return;
        disposables.add(Completable.fromAction(call)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (whenThen != null) whenThen.run();
                }, ThrowableExtension::printStackTrace));
    }

    private void loadEffect() {
        if (statusView == null) return;
        if (PlaybackController.musicService == null) {
            showStatus(R.string.eq_not_ready);
            return;
        }
        disposables.add(Single.fromCallable(this::readEffect)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(effect -> {
                    info = effect;
                    if (effect.bandCount == 0) {
                        showStatus(PlaybackController.musicService != null
                                && PlaybackController.musicService.getAudioSessionId() > 0
                                ? R.string.eq_not_supported : R.string.eq_not_ready);
                        return;
                    }
                    statusView.setVisibility(View.GONE);
                    buildControls();
                }, ThrowableExtension::printStackTrace));
    }

    /**
     * Counts come from the service. Names, frequencies and the level range are read from an
     * equalizer of lowest priority on the player's session, which leaves the service's in control.
     */
    private EffectInfo readEffect() throws Exception {
        EffectInfo effect = new EffectInfo();
        MusicService2 service = PlaybackController.musicService;
        if (service == null) return effect;
        effect.presetCount = service.getPresetCount();
        effect.bandCount = service.getBandCount();
        effect.presetNames = new String[effect.presetCount];
        effect.centerFrequencies = new int[effect.bandCount];
        int sessionId = service.getAudioSessionId();
        android.media.audiofx.Equalizer probe = null;
        try {
            if (sessionId > 0 && effect.bandCount > 0) {
                probe = new android.media.audiofx.Equalizer(-1, sessionId);
                for (short i = 0; i < effect.presetCount && i < probe.getNumberOfPresets(); i++) {
                    effect.presetNames[i] = probe.getPresetName(i);
                }
                for (short i = 0; i < effect.bandCount && i < probe.getNumberOfBands(); i++) {
                    effect.centerFrequencies[i] = probe.getCenterFreq(i);
                }
                short[] range = probe.getBandLevelRange();
                effect.minLevel = range[0];
                effect.maxLevel = range[1];
            }
        } catch (RuntimeException e) {
            // Without the probe the counts still work, with plain labels.
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (probe != null) probe.release();
        }
        return effect;
    }

    private void showStatus(int message) {
        statusView.setText(message);
        statusView.setVisibility(View.VISIBLE);
        presetSpinner.setVisibility(View.GONE);
        bandsLayout.removeAllViews();
        bandBars.clear();
        resetButton.setVisibility(View.GONE);
    }

    private void buildControls() {
        List<String> presets = new ArrayList<>();
        presets.add(getString(R.string.equ_custom));
        for (int i = 0; i < info.presetCount; i++) {
            String name = info.presetNames[i];
            presets.add(name != null ? name : getString(R.string.eq_preset_n, i + 1));
        }
        ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, presets);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner.setAdapter(presetAdapter);
        presetSpinner.setVisibility(View.VISIBLE);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (updating || position - 1 == prefs.getInt("preset", -1)) return;
                prefs.edit().putInt("preset", position - 1).apply();
                if (position == 0) {
                    callService(() -> PlaybackController.musicService.applyEqualizerBands(), null);
                } else {
                    AnalyticsUtils.logEvent(EqualizerActivity.this, "均衡器", "预设");
                    // The service stores the levels of the preset, which the bars then show.
                    callService(() -> PlaybackController.musicService.applyEqualizerPreset(), EqualizerActivity.this::showSettings);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bandsLayout.removeAllViews();
        bandBars.clear();
        for (int i = 0; i < info.bandCount; i++) {
            View row = getLayoutInflater().inflate(R.layout.item_equalizer_band, bandsLayout, false);
            ((TextView) row.findViewById(R.id.textView_title)).setText(formatFrequency(info.centerFrequencies[i]));
            SeekBar bar = row.findViewById(R.id.eq_band_level);
            bar.setMax(info.maxLevel - info.minLevel);
            final int band = i;
            final TextView levelText = row.findViewById(R.id.textView_subtitle);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int level = progress + info.minLevel;
                    levelText.setText(formatLevel(level));
                    if (!fromUser || updating) return;
                    prefs.edit().putInt("band_" + band, level).putInt("preset", -1).apply();
                    updating = true;
                    presetSpinner.setSelection(0);
                    updating = false;
                    callService(() -> PlaybackController.musicService.applyEqualizerBands(), null);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bandBars.add(bar);
            bandsLayout.addView(row);
        }
        resetButton.setVisibility(View.VISIBLE);
        showSettings();
    }

    /**
     * Shows the stored switch, preset and band levels.
     */
    private void showSettings() {
        if (info == null) return;
        updating = true;
        boolean enabled = prefs.getBoolean("enabled", false);
        enableSwitch.setChecked(enabled);
        int preset = prefs.getInt("preset", -1);
        if (presetSpinner.getAdapter() != null && preset + 1 < presetSpinner.getAdapter().getCount()) {
            presetSpinner.setSelection(preset + 1);
        }
        for (int i = 0; i < bandBars.size(); i++) {
            bandBars.get(i).setProgress(prefs.getInt("band_" + i, 0) - info.minLevel);
        }
        updating = false;
        setControlsEnabled(enabled);
    }

    private void setControlsEnabled(boolean enabled) {
        presetSpinner.setEnabled(enabled);
        resetButton.setEnabled(enabled);
        for (SeekBar bar : bandBars) {
            bar.setEnabled(enabled);
        }
    }

    private static String formatFrequency(int milliHertz) {
        int hertz = milliHertz / 1000;
        if (hertz <= 0) return "";
        return hertz >= 1000 ? (hertz % 1000 == 0 ? hertz / 1000 + " kHz" : String.format("%.1f kHz", hertz / 1000f)) : hertz + " Hz";
    }

    private static String formatLevel(int milliBel) {
        return String.format("%+.1f dB", milliBel / 100f);
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
