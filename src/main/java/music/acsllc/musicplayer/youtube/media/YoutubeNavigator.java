/*
 * Static helpers that move the user between screens and playback modes. They push playlist detail
 * fragments onto the hosting activity's container, gate network work on the Wi-Fi-only preference,
 * launch MainActivity with player actions, share a video link, and start or stop the floating
 * player service under power-saving mode. The one piece of shared state is the static dialog
 * field, which holds the prompt being shown. Each dialog builder first calls dismissDialog, and
 * each dismiss listener clears the field only if it still points at its own dialog, so an older
 * dialog's dismissal cannot drop a newer one.
 */
package music.acsllc.musicplayer.youtube.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.ConnectionStatus;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.Logger2;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.fragment.PlaylistDetailsFragment;
import music.acsllc.musicplayer.youtube.fragment.YoutubePlaylistDetailsFragment;
import music.acsllc.musicplayer.youtube.playback.PlaybackManager;
import music.acsllc.musicplayer.youtube.service.FloatPlayerService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class YoutubeNavigator {

    /**
     * The context must be an AppCompatActivity; the cast sits outside the try, so any other
     * context throws ClassCastException. The current fragment is hidden rather than removed, so it
     * keeps its state and reappears when the back-stack entry is popped. A new fragment is added
     * on every call.
     */
    public static void showPlaylistDetails(Context context, YoutubePlaylist playlist) {
        Logger2.log("Chart详情界面");
        String tag = PlaylistDetailsFragment.class.getSimpleName();
        AppCompatActivity activity = (AppCompatActivity) context;
        FragmentTransaction transaction = activity
                .getSupportFragmentManager()
                .beginTransaction();
        PlaylistDetailsFragment fragment = PlaylistDetailsFragment.newInstance(playlist);
        Fragment f = activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        try {
            if (f != null) {
                transaction.hide(f);
            }
            transaction.add(R.id.fragment_container, fragment, tag);
            // commitAllowingStateLoss avoids an IllegalStateException after the activity has saved
            // its state, but such a commit can be lost if the activity is recreated.
            transaction.addToBackStack(tag).commitAllowingStateLoss();

        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * The dialog currently shown by runIfNetworkAllowed or showPowerSavingTip, or null when none
     * is.
     */
    private static MaterialDialog dialog;
    /**
     * Runs the task at once when online and either on Wi-Fi or not restricted to it. With no
     * network it only shows a toast and drops the task. On mobile data with Wi-Fi-only set it asks
     * first: continuing turns Wi-Fi-only off in the preferences and then runs the task, and
     * cancelling drops it.
     */
    public static void runIfNetworkAllowed(AppCompatActivity activity, Runnable run) {
        if (!ConnectionStatus.isNetworkAvailable(activity)) {
            ToastHelper.makeToast(activity, activity.getString(R.string.network_error),
                    Toast.LENGTH_LONG).show2();
        } else if (!ConnectionStatus.isWifiConnected(activity) && AppPreferences.getInstance(activity).isWifiOnly()) {
            dismissDialog();
            dialog = new MaterialDialog.Builder(activity)
                    .title(R.string.use_mobile_data_title)
                    .content(R.string.use_mobile_data)
                    .positiveText(R.string._continue)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, which) -> {
                        AppPreferences.getInstance(activity).disableWifiOnly();
                        run.run();
                    }).build();
            dialog.setOnDismissListener(dialog -> {
                if (YoutubeNavigator.dialog == dialog) {
                    YoutubeNavigator.dialog = null;
                }
            });
            dialog.show();
            // Applied after show; from then on back presses and outside taps cannot dismiss, so
            // the user must pick a button.
            dialog.setCancelable(false);
        } else {
            run.run();
        }
    }

    /**
     * Only a showing dialog is dismissed and forgotten; an exception from dismiss is printed and
     * ignored.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
            dialog = null;
        }
    }


    /**
     * NEW_TASK lets this start from non-activity contexts. CLEAR_TOP with SINGLE_TOP brings an
     * existing MainActivity to the front and delivers the intent to its onNewIntent instead of
     * creating another instance.
     */
    public static void openPlayer(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("music.acsllc.musicplayer.youtube_player");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Same intent as openPlayer, returned without starting it.
     */
    public static Intent createPlayerIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("music.acsllc.musicplayer.youtube_player");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static void openPowerSavingPlayer(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("music.acsllc.musicplayer.youtube_power_saving_player");
        context.startActivity(intent);
    }

    /**
     * The body fills share_text with the song title, its watch URL, and the app name followed by
     * its store page link. If the chooser cannot start, the error is printed and an analytics
     * event is logged instead of a crash.
     */
    public static void shareVideo(Context context, YoutubeSong track) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody = context.getString(R.string.share_text, track.getTitle(),
                "https://www.youtube.com/watch?v=" + track.getId(), context.getString(music.acsllc.musicplayer.youtube.R.string.app_name) + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.share_youtube_tracker_title,
                context.getString(music.acsllc.musicplayer.youtube.R.string.app_name)));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
            AnalyticsUtils.logEvent(context, "分享Youtube失败", "");
        }
    }

    /**
     * Unlike showPlaylistDetails, this reuses a fragment already held under its class-name tag,
     * showing it if it is added; such a reused fragment does not receive the playlist argument.
     * When the container's current fragment is already of this type, it returns with the begun
     * transaction uncommitted.
     */
    public static void showYoutubePlaylistDetails(Context context, YoutubePlaylist playlist) {
        Logger2.log("Chart详情界面");
        String tag = YoutubePlaylistDetailsFragment.class.getSimpleName();
        AppCompatActivity activity = (AppCompatActivity) context;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = YoutubePlaylistDetailsFragment
                    .newInstance(playlist);
        }

        Fragment f = activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        try {
            if (f instanceof YoutubePlaylistDetailsFragment) {
                return;
            }

            if (f != null) {
                transaction.hide(f);
            }
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.fragment_container, fragment, tag);
            }
            transaction.addToBackStack(tag).commitAllowingStateLoss();

        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Starts the floating player only when power-saving mode is non-zero, the app may draw
     * overlays, and the Wi-Fi-only setting allows the current connection; otherwise it returns
     * silently.
     */
    public static void startFloatPlayer(Context context) {
        if (AppPreferences.getInstance(context).getPowerSavingMode() == 0) {
            return;
        }
        if (!PermissionUtils.canDrawOverlays(context)) {
            return;
        }
        if (!ConnectionStatus.isWifiConnected(context) && AppPreferences.getInstance(context).isWifiOnly()) {
            return;
        }

        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.setAction("music.acsllc.musicplayer.power_saving_start");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a service started from the background must be started this way, and it
            // has to call startForeground soon after or the system stops it.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Same three checks as startFloatPlayer, then resumes through the shared PlaybackManager.
     */
    public static void resumeIfAllowed(Context context) {
        if (AppPreferences.getInstance(context).getPowerSavingMode() == 0) {
            return;
        }
        if (!PermissionUtils.canDrawOverlays(context)) {
            return;
        }
        if (!ConnectionStatus.isWifiConnected(context) && AppPreferences.getInstance(context).isWifiOnly()) {
            return;
        }
        PlaybackManager.getInstance().play();
    }

    /**
     * Marks the shared PlaybackManager as not playing; unlike resumeIfAllowed, no preference or
     * permission checks apply.
     */
    public static void pausePlayback(Context context) {
        PlaybackManager.getInstance().setPlaying(false);
    }

    /**
     * Checks only power-saving mode, so the stop request goes out even without overlay permission
     * or Wi-Fi. From API 26 even this stop action uses startForegroundService; below that, a
     * failed start is printed and swallowed.
     */
    public static void stopFloatPlayer(Context context) {
        if (AppPreferences.getInstance(context).getPowerSavingMode() == 0) {
            return;
        }

        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.setAction("music.acsllc.musicplayer.power_saving_stop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            try {
                context.startService(intent);
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    /**
     * The dialog is built from the application context, wrapped with the saved language and a
     * light theme, not from the activity, so its window gets an overlay type from
     * getDialogWindowType before show. The activity is only used to save the preference on close.
     * Either button saves the hide-tip preference when the checkbox is ticked and then dismisses;
     * the try button also opens the power-saving player first.
     */
    public static void showPowerSavingTip(Activity activity) {
        Context ctx = AppContext.getInstance().getContext();
        dismissDialog();
        dialog = new MaterialDialog.Builder(new ContextThemeWrapper(LanguageUtils.applyLanguage(ctx,
                AppPreferences.getInstance(ctx)
                .getLanguage()), R.style.AppThemeNormalLight))
                .customView(R.layout.power_saving_tip, true).build();
        dialog.getWindow().setType(getDialogWindowType());
        TextView tryBtn = (TextView) dialog.getCustomView().findViewById(R.id.dialog_button);

        ImageView closeView = (ImageView) dialog.findViewById(R.id.dialog_close);
        CheckBox cb = (CheckBox) dialog.findViewById(R.id.dialog_checkBox);
        closeView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        tryBtn.setBackgroundColor(music.acsllc.musicplayer.model.ThemeHelper.getControlColor(ctx));
        tryBtn.setTextColor(ThemeHelper.getAccentColor(ctx));

        tryBtn.setOnClickListener(v -> {
            YoutubeNavigator.openPowerSavingPlayer(v.getContext());
            if (cb.isChecked()) {
                AppPreferences.getInstance(v.getContext()).setPowerSavingTipHidden(true);
            }
            YoutubeNavigator.dismissDialog();
            AnalyticsUtils.logEvent(ctx, "省电引导弹窗", "Try now点击量");
        });

        closeView.setOnClickListener(v -> {
            if (cb.isChecked()) {
                AppPreferences.getInstance(activity).setPowerSavingTipHidden(true);
            }
            YoutubeNavigator.dismissDialog();
            AnalyticsUtils.logEvent(ctx, "省电引导弹窗", "关闭点击量");
        });
        dialog.setOnDismissListener(dialog -> {
            if (YoutubeNavigator.dialog == dialog) {
                YoutubeNavigator.dialog = null;
            }
        });
        dialog.setCancelable(false);
        // A failure to show is printed and ignored, and the display is still logged below.
        try {
            dialog.show();
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
        AnalyticsUtils.logEvent(ctx, "省电引导弹窗", "展示量");
    }

    /**
     * Picks an overlay window type by API level: TYPE_PHONE below 19; TYPE_TOAST from 19 to 23, or
     * TYPE_PHONE when the lowercased model name contains the checked text; TYPE_SYSTEM_ALERT for
     * 24 and 25; TYPE_APPLICATION_OVERLAY from 26, the only overlay type apps may use there. An
     * exception while reading the model falls back to TYPE_TOAST.
     */
    private static int getDialogWindowType() {
        int type;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // vivo devices keep TYPE_PHONE, others use TYPE_TOAST
                try {
                    String model = Build.MODEL;
                    if (!TextUtils.isEmpty(model) && model.toLowerCase().contains("vivo")) {
                        type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        type = WindowManager.LayoutParams.TYPE_TOAST;
                    }
                } catch (Exception ex) {
                    ThrowableExtension.printStackTrace(ex);
                    type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else {
                type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        }
        return type;
    }
}
