/*
 * Shows a sleep-timer dialog with preset durations, a stop-after-this-song option, a
 * custom-minutes prompt, an off option and a cancel option. onCreateDialog inflates the layout,
 * then findTimerViews and bindTimerOptions fill parallel arrays of ids, labels and views and route
 * every click to onClick. onClick turns the choice into a millisecond value and dispatches it by
 * the stored player type. Type 0 submits PlaybackController.removeFromQueue on BackgroundRunner,
 * and other types drive CountdownTimer in seconds. Background tasks are collected in disposables,
 * which onDestroyView clears.
 */
package music.acsllc.musicplayer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.disposables.CompositeDisposable;

import com.afollestad.appthemeengine.Config;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.CountdownTimer;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

import musicplayer.youtube.player.IFrameYouTubePlayerView;

/**
 * 睡眠定时对话框
 */
public class SleepTimerDialogFragment extends DialogFragment implements View.OnClickListener {
    View dialogView = null;
    AlertDialog dialog = null;

    /**
     * Parallel to timerLabelIds: index i in both arrays describes the same row, so the two must
     * keep the same length and order. Index length - 2 is tv_item5, which bindTimerOptions shows
     * only while something is playing.
     */
    private int[] timerButtonIds = {
            R.id.tv_off, R.id.tv_item1, R.id.tv_item2, R.id.tv_item3, R.id.tv_item4, R.id.tv_custom, R.id.tv_item5, R.id.tv_cancel,
    };
    private int[] timerLabelIds = {
            R.string.sleep_timer_off, R.string.timer_15min, R.string.timer_30min, R.string.timer_45min, R.string.timer_60min, R.string.equ_custom, R.string.timer_after_this, R.string.dialog_cancel,
    };
    /**
     * Sized from timerButtonIds and filled by findTimerViews before bindTimerOptions reads it.
     */
    private TextView[] timerViews = new TextView[timerButtonIds.length];

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_sleep_timer, null);

        dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();

        // findTimerViews must run first, because bindTimerOptions dereferences every entry of
        // timerViews.
        findTimerViews();
        bindTimerOptions();
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached to the dialog built in onCreateDialog. Cancelling the dialog logs its own
        // Cancel event, apart from the one logged by the tv_cancel button.
        dialog.setOnCancelListener(dialogInterface -> {
            AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "Cancel");
        });
    }

    /**
     * Holds the BackgroundRunner tasks submitted by onClick and by the custom-timer dialog.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onDestroyView() {
        // clear disposes the current tasks but, unlike dispose, keeps the container usable, so a
        // later submission from the custom dialog is still accepted.
        disposables.clear();
        super.onDestroyView();
    }

    protected void findTimerViews() {
        for (int id = 0; id < timerButtonIds.length; id++) {
            timerViews[id] = (TextView) dialogView.findViewById(timerButtonIds[id]);
        }
    }

    protected void bindTimerOptions() {
        for (int i = 0; i < timerButtonIds.length; i++) {
            timerViews[i].setText(timerLabelIds[i]);
            timerViews[i].setOnClickListener(this);
        }
        // The stop-after-this-song row (index length - 2, tv_item5) is made visible only while
        // playback is active. Player type 0 checks PlayerBroadcastRelay.playing and any other type
        // checks YoutubePlayerManager.isPlaying(). Otherwise the row keeps the visibility the
        // layout gives it.
        if (AppPreferences.getInstance(getActivity()).getPlayerType() == 0) {
            if (PlayerBroadcastRelay.playing) {
                timerViews[timerButtonIds.length - 2].setVisibility(View.VISIBLE);
            }
        } else {
            if (YoutubePlayerManager.getInstance().isPlaying()) {
                timerViews[timerButtonIds.length - 2].setVisibility(View.VISIBLE);
            }
        }

        dialogView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        if (!isAdded()) {
            return;
        }

        // Stays null for off and cancel, so those choices show no toast.
        String message = null;

        // 0 means off, -1 means stop when the current song ends, and a positive value is a
        // duration in milliseconds, e.g. 15 * 60 * 1000 = 900000.
        long timerMilliseconds = 0;

        switch (v.getId()) {
            case R.id.tv_off:
                timerMilliseconds = 0;
                AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "Off");
                break;

            case R.id.tv_item1:
                timerMilliseconds = 15 * 60 * 1000;
                message = getString(R.string.turn_off_after, 15);
                AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "15 minutes");
                break;

            case R.id.tv_item2:
                timerMilliseconds = 30 * 60 * 1000;
                message = getString(R.string.turn_off_after, 30);
                AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "30 minutes");
                break;

            case R.id.tv_item3:
                timerMilliseconds = 45 * 60 * 1000;
                message = getString(R.string.turn_off_after, 45);
                AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "45 minutes");
                break;

            case R.id.tv_item4:
                timerMilliseconds = 60 * 60 * 1000;
                message = getString(R.string.turn_off_after, 60);
                AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "60 minutes");
                break;

            // The dispatch below is skipped here; the minutes typed into the custom dialog are
            // handled later by its own button.
            case R.id.tv_custom:
                AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "Custom");
                setupCustomTimer(getActivity());
                // The custom dialog is built on the activity context, so it stays on screen after
                // this fragment's dialog is dismissed here.
                dismiss();
                return;

            case R.id.tv_item5:
                timerMilliseconds = -1;
                message = getString(R.string.turn_off_ends);
                AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "Stop when current song ends");
                break;

            case R.id.tv_cancel:
                AnalyticsUtils.logEvent(getActivity(), "睡眠定时", "Cancel");
                timerMilliseconds = 0;
                break;
        }

        // Player type 0 passes the raw value, including 0 and -1, to
        // PlaybackController.removeFromQueue on a background thread, then calls
        // CountdownTimer.start(3, false) for every choice.
        if (AppPreferences.getInstance(getActivity()).getPlayerType() == 0) {
            // Copied into an effectively final local because the switch reassigns
            // timerMilliseconds, so the lambda cannot capture it.
            long mill = timerMilliseconds;
            disposables.add(BackgroundRunner.submit(() -> {
                PlaybackController.removeFromQueue(mill);
            }));
            CountdownTimer.getInstance().start(3, false);
        } else {
            // Other player types handle the three cases through CountdownTimer, which here takes
            // seconds.
            if (timerMilliseconds == 0) {
                CountdownTimer.getInstance().stop();
            } else if (timerMilliseconds == -1) {
                IFrameYouTubePlayerView playerView = YoutubePlayerManager.getInstance().getPlayerView(getActivity());
                // Remaining time of the current video, clamped at 0. For example, duration 200 and
                // position 230 give -30, which becomes 0. Each value is cast to int before the
                // subtraction.
                int duration = ((int) playerView.getDuration()) - ((int) playerView.getCurrentPosition());
                duration = duration < 0 ? 0 : duration;
                CountdownTimer.getInstance().start(duration, true);
            } else {
                // Converts milliseconds to seconds, e.g. 1800000 for 30 minutes gives 1800.
                CountdownTimer.getInstance().start((int) (timerMilliseconds / 1000), false);
            }
        }

        if (!TextUtils.isEmpty(message)) {
            ToastHelper.makeToast(getActivity(), message, Toast.LENGTH_SHORT).show2();
        }

        dismiss();
    }

    /**
     * Prompts for a number of minutes. Empty input does nothing and leaves the dialog open. Text
     * that Integer.valueOf rejects is logged, and the dialog also stays open. This path follows
     * the active player mode, as onClick does.
     */
    public void setupCustomTimer(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.custom_sleep_time, null, false);
        final EditText input = (EditText) view.findViewById(R.id.input);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine();
        MDTintHelper.setTint(
                input,
                Config.j(context, ThemeUtils.getThemeKey(context)));
        MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                .title(R.string.equ_custom)
                .positiveText(R.string.set)
                .negativeText(R.string.dialog_cancel)
                .customView(view, false)
                .autoDismiss(false)
                .onPositive((dialog1, which) -> {
                    // Because of autoDismiss(false), the Set button never closes the dialog on its
                    // own; it closes only through dialog1.dismiss after a successful parse.
                    String existing = input.getText().toString();
                    if (!TextUtils.isEmpty(existing)) {
                        try {
                            Integer minutes = Integer.valueOf(existing.toString());
                            if (AppPreferences.getInstance(context).getPlayerType() == 0) {
                                disposables.add(BackgroundRunner.submit(() -> {
                                    // This is long arithmetic, so any int minute count converts
                                    // to milliseconds without overflow.
                                    PlaybackController.removeFromQueue(minutes * 60L * 1000);
                                }));
                            } else {
                                // Caps the seconds at Integer.MAX_VALUE before the int cast, e.g.
                                // 90 minutes gives 5400.
                                CountdownTimer.getInstance().start((int) Math.min(minutes * 60L, Integer.MAX_VALUE), false);
                            }
                            // Reached only after a successful parse, so the toast shows the parsed
                            // count; input "07" shows 7.
                            String message = context.getString(R.string.turn_off_after, minutes);
                            ToastHelper.makeToast(context, message, Toast.LENGTH_SHORT).show2();
                        } catch (NumberFormatException e) {
                            ThrowableExtension.printStackTrace(e);
                            return;
                        }
                        dialog1.dismiss();
                    }
                })
                .onNegative((dialog1, which) -> {
                    dialog1.dismiss();
                })
                .show();
        setupInputBehavior(materialDialog, input);
    }

    /**
     * Requests focus on the input when the dialog shows, forces the soft keyboard visible once the
     * field has focus, and hides the keyboard on dismiss using the input's window token. A null
     * input leaves the dialog without any of this.
     */
    private void setupInputBehavior(final MaterialDialog materialDialog, final EditText input) {
        if (input == null) {
            return;
        }
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                materialDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        materialDialog.setOnShowListener(dialog1 -> {
            input.requestFocus();
        });
        materialDialog.setOnDismissListener(dialog1 -> {
            InputMethodManager inputMethodManager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        });
    }
}
