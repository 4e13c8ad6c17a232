/*
 * Works like GuideAllowDialog but with the fragment_guide_enable layout and a different analytics
 * label. Its button dismisses the dialog and posts message 8196 to MainActivity. Cancelling posts
 * 8208, so both dialogs report a cancel to MainActivity in the same way.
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

public class GuideEnableDialog extends AlertDialog implements View.OnClickListener {

    View guideView;

    public GuideEnableDialog(Context context) {
        super(context);
        guideView = LayoutInflater.from(context).inflate(R.layout.fragment_guide_enable, null);
        guideView.findViewById(R.id.tv_button).setOnClickListener(this);
        this.setView(guideView);
        // Fires only on cancel, such as back or a touch outside the dialog. dismiss() in onClick
        // does not trigger it, so a button tap posts only 8196.
        this.setOnCancelListener(dialog -> MainActivity.sendMessage(Message.obtain(null, 8208), 0));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_button) {
            AnalyticsUtils.logEvent(getContext(), "Storage权限", "记住拒绝,再次弹出权限提示");
            this.dismiss();
            // Posted with no delay, after the dialog has been dismissed.
            MainActivity.sendMessage(Message.obtain(null, 8196), 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Set in onStart, once the window exists, so the dialog spans the full width. The null
            // background lets the layout draw its own.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(null);
        }
    }
}
