/*
 * Shows a short themed message banner by adding an inflated view to the current activity's layout
 * and removing it 2000 ms later. For a non-Activity context it shows a system Toast instead.
 * Callers build one through makeToast or makeCheckedToast, which set the arguments and then
 * inflate, and then call show2. The helper is itself the Runnable posted to remove the view. The
 * context is held weakly, so a waiting helper does not keep it alive.
 */
package music.acsllc.musicplayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.appthemeengine.e_2;

import java.lang.ref.WeakReference;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class ToastHelper implements Runnable {
  WeakReference<Context> contextRef;
  View view;
  String message;
  int duration;
  boolean showChecker;
  AlertDialog dialog;
  TextView messageView;
  ImageView checkerView;
  /**
   * Never read by the code shown here.
   */
  int[] location = new int[2];

  public ToastHelper() {
    view = null;
    dialog = null;
    messageView = null;
    checkerView = null;
  }

  /**
   * Must run before inflate2, which reads message and showChecker.
   */
  private void setArgs(String message, int duration, boolean checked) {
    this.message = message;
    this.duration = duration;
    showChecker = checked;
  }

  public void inflate2(Context context) {
    // The weak reference means showView silently does nothing once the context has been reclaimed.
    this.contextRef = new WeakReference(context);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent; showView supplies layout params when it attaches the view.
    this.view = inflater.inflate(R.layout.fragment_toast, null);
    this.messageView = (TextView) view.findViewById(R.id.tv_prompt);
    this.checkerView = (ImageView) view.findViewById(R.id.iv_checker);
    int color = (e_2.B(context, ThemeUtils.getThemeKey(context)));
    view.setBackgroundColor(color);
    // The checker is visible by default and hidden only when checked is false; makeToast always
    // passes true.
    if (!showChecker) {
      checkerView.setVisibility(View.GONE);
    }
    messageView.setText(message);
  }

  /**
   * Looks for a host in this order: the toast_position view inside the fragment in
   * fragment_container, then toast_position anywhere in the window.
   */
  private void showView(View view) {
    Context context = this.contextRef.get();
    if (context != null) {
      if (context instanceof Activity) {
        Window window = ((Activity) context).getWindow();
        View viewgroup = null;

        if(context instanceof FragmentActivity){
          Fragment f = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
          if(f != null && f.getView() != null) {
            viewgroup = f.getView().findViewById(R.id.toast_position);
          }
        }

        if(viewgroup == null) viewgroup = window.findViewById(R.id.toast_position);

        int topMargin = 0;

        // No usable container: attach to the window's root view, below the status bar
        if (viewgroup == null || (!(viewgroup instanceof RelativeLayout) && !(viewgroup instanceof FrameLayout))) {
          viewgroup = window.findViewById(android.R.id.content).getRootView();
          topMargin = MusicUtils.getStatusBarHeight(context);
        }

        ViewGroup.LayoutParams params;
        // A FrameLayout host pins the banner to the top. A RelativeLayout host gets plain params,
        // so the banner sits wherever that layout places an unpositioned child.
        if(viewgroup instanceof FrameLayout) {
          params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          ((FrameLayout.LayoutParams)params).gravity = Gravity.TOP;
          if(topMargin != 0)
            ((FrameLayout.LayoutParams)params).topMargin = topMargin;
        }else{
          params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ((ViewGroup) viewgroup).addView(view,params);

        // In this path the removal delay is fixed at 2000 ms; duration only affects the system
        // Toast below.
        viewgroup.postDelayed(this, 2000);

      } else {
        Toast toast = Toast.makeText(context, this.message, this.duration);
        toast.show();
      }
    }
  }

  /**
   * Does nothing if inflate2 has not run first.
   */
  public void show2() {
      showView(this.view);
  }

  public static ToastHelper makeToast(Context context, String message, int duration) {
    ToastHelper toast = new ToastHelper();
    toast.setArgs(message, duration, true);
    toast.inflate2(context);
    return toast;
  }

  public static ToastHelper makeCheckedToast(Context context, String message, boolean checked, int duration) {
    ToastHelper toast = new ToastHelper();
    toast.setArgs(message, duration, checked);
    toast.inflate2(context);
    return toast;
  }

  @Override
  public void run() {
    // Removes the banner only if it is still attached, so a repeated or late run has no effect.
    ViewParent parent = view.getParent();
    if(parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(view);
    }
  }
}
