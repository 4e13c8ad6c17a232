/*
 * Builds a centred vertical stack of progress bar, icon, message and retry button in code, lays it
 * over the container, and switches it against a content view supplied by the caller. The
 * constructor adds the stack and ends in the content state, so nothing covers the content until
 * setState picks another state. setState alone changes visibility; the colour setters and the
 * click listener only style or wire the child views and can be called in any order.
 */
package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import music.acsllc.musicplayer.R;

/**
 * Loading, empty and error states shown over a content view. The state views are built here and
 * added to container; the content view is shown only in STATE_CONTENT.
 */
public class TipLayout {
    /**
     * States are plain ints compared with ==; a value outside 0 to 3 hides the content and every
     * child of the stack, leaving only the empty padded tip view visible.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_CONTENT = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    private final View contentView;
    private final LinearLayout tipView;
    private final ProgressBar progressBar;
    private final ImageView iconView;
    private final TextView messageView;
    private final Button button;

    public TipLayout(View contentView, FrameLayout container) {
        this.contentView = contentView;
        Context context = container.getContext();
        // density turns dp into pixels: at density 2.0 the 24 dp padding becomes 48 px and the
        // icon 128 px square.
        float density = context.getResources().getDisplayMetrics().density;

        tipView = new LinearLayout(context);
        tipView.setOrientation(LinearLayout.VERTICAL);
        tipView.setGravity(Gravity.CENTER);
        int padding = Math.round(24 * density);
        tipView.setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context);
        tipView.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        iconView = new ImageView(context);
        int iconSize = Math.round(64 * density);
        tipView.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = Math.round(12 * density);
        tipView.addView(messageView, messageParams);

        button = new Button(context);
        // The retry label is fixed here; only the button's text colour, background tint and click
        // listener can be changed later, through the setters below.
        button.setText(R.string.tip_retry);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = Math.round(16 * density);
        tipView.addView(button, buttonParams);

        // In a FrameLayout the later child draws on top, so the stack covers children added
        // earlier; MATCH_PARENT makes it fill the container, and its own centre gravity places the
        // views in the middle.
        container.addView(tipView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Starting in STATE_CONTENT hides the stack at once, so a new TipLayout leaves the content
        // visible.
        setState(STATE_CONTENT);
    }

    /**
     * Loading shows only the progress bar; empty shows icon and text; error adds the retry button.
     */
    public void setState(int state) {
        contentView.setVisibility(state == STATE_CONTENT ? View.VISIBLE : View.GONE);
        tipView.setVisibility(state == STATE_CONTENT ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        iconView.setVisibility(state == STATE_EMPTY || state == STATE_ERROR ? View.VISIBLE : View.GONE);
        messageView.setVisibility(state == STATE_EMPTY || state == STATE_ERROR ? View.VISIBLE : View.GONE);
        button.setVisibility(state == STATE_ERROR ? View.VISIBLE : View.GONE);
        // Loading and content set no icon or text, so the last empty or error icon and message
        // stay on the hidden views until one of those states sets them again.
        if (state == STATE_EMPTY) {
            iconView.setImageResource(R.drawable.ic_music_default_big);
            messageView.setText(R.string.tip_empty);
        } else if (state == STATE_ERROR) {
            iconView.setImageResource(R.drawable.icon_cloud);
            messageView.setText(R.string.network_error);
        }
    }

    public void setTextColor(int color) {
        messageView.setTextColor(color);
    }

    public void setIconColor(int color) {
        // SRC_IN keeps the icon's alpha shape but replaces its colours, so a multicoloured
        // drawable becomes a flat silhouette in color.
        iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Colors the progress bar and the retry button's text.
     */
    public void setAccentColor(int color) {
        // Tints the spinner that shows only while loading.
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        button.setTextColor(color);
    }

    public void setButtonBackgroundColor(int color) {
        // Tints the button's existing background instead of replacing its drawable.
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color));
    }

    /**
     * The button is visible only in STATE_ERROR, so in practice the listener fires only from that
     * state.
     */
    public void setOnButtonClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
