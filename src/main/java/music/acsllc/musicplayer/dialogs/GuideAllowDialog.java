/*
 * Shows the fragment_guide_allow layout as a full-width alert dialog with the window background
 * removed. Its button logs an analytics event, dismisses the dialog and posts message 8194 to
 * MainActivity. Cancelling the dialog posts 8208 instead, so each way out sends MainActivity a
 * message.
 */
package music.acsllc.musicplayer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.utils.AnalyticsUtils;

public class GuideAllowDialog extends AlertDialog implements View.OnClickListener{

    View guideView;

    public GuideAllowDialog(Context context) {
        super(context);
        guideView = LayoutInflater.from(context).inflate(R.layout.fragment_guide_allow, null);
        guideView.findViewById(R.id.tv_button).setOnClickListener(this);
        this.setView(guideView);
        // Fires on cancel, such as back or a touch outside the dialog. The dismiss() in onClick
        // does not trigger it, so a button tap posts only 8194.
        this.setOnCancelListener(dialog -> MainActivity.sendMessage(Message.obtain(null, 8208), 0));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_button) {
            AnalyticsUtils.logEvent(getContext(), "Storage权限", "上次拒绝,再次弹出权限提示");
            this.dismiss();
            // Posted with no delay, after the dialog has been dismissed.
            MainActivity.sendMessage(Message.obtain(null, 8194), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Applied in onStart, once the dialog's window exists, to stretch the dialog across
            // the screen. The null background leaves only the inflated layout visible.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(null);
        }
    }
}
