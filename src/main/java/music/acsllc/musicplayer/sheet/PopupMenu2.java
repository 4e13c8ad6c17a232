/*
 * Builds and shows a themed menu in a bottom sheet. PopupMenuBuilder creates the dialog, stores
 * the title, calls populate and only then shows it, so the rows exist before the show listener
 * sizes the sheet. populate uses the theme values read in the constructor, lets the listener fill
 * a MenuBuilder, and adds one row per visible item through createItemView. When the sheet opens,
 * it is placed at the top center, its scroll box is capped and the peek height is set from that
 * box. A row click goes to the listener, and the dismissal that follows triggers onDismiss.
 */
package music.acsllc.musicplayer.sheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;
import com.obrobex.funnyad.effects.DensityUtils;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.ThemeUtils;

/**
 * A popup menu shown as a bottom sheet. The listener fills a menu resource, every visible item
 * becomes a row, and a tap on a row reports the item and closes the sheet.
 */
public class PopupMenu2 extends BottomSheetDialog {
  /**
   * Gets the calls to create the menu, report clicks and report dismissal; when null the menu
   * stays empty and a click only closes the sheet.
   */
  private PopupMenuListener listener;

  private String themeName;

  private int primaryTextColor;

  private int secondaryTextColor;

  private int iconColor;

  /**
   * Chooses the sheet background in populate: 0 takes a theme engine value, 1 to 7 a resource
   * color, and anything else white; 1 to 4 also select the dark divider.
   */
  private int themeIndex;

  /**
   * Set by the builder before populate; null keeps the layout's own title text.
   */
  private String title;

  /**
   * Private, so dialogs come only from PopupMenuBuilder.show, which runs populate before show. The
   * theme values are read once here and reused for every row.
   */
  private PopupMenu2(Context context, PopupMenuListener listener) {
    super(context);
    this.listener = listener;

    themeName = ThemeUtils.getThemeKey(context);
    primaryTextColor = e_2.n(context, themeName);
    secondaryTextColor = e_2.p(context, themeName);
    iconColor = e_2.D(context, themeName);
    themeIndex = e_2.h(context, themeName);

    setOnShowListener(
        dialogInterface -> {
          FrameLayout bottomSheet =
              ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
          // Without the support library's sheet frame, the layout steps are skipped and the
          // default sizing stays.
          if (bottomSheet == null) return;

          // Clearing the frame's background leaves the card's color as the visible background.
          bottomSheet.setBackground(null);
          CoordinatorLayout.LayoutParams params =
              (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
          params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
          bottomSheet.setLayoutParams(params);

          // Long menus scroll inside a box of at most 300dp; the peek height shows it whole.
          LinearLayout container = bottomSheet.findViewById(R.id.menu_container);
          ScrollView parentScroll = (ScrollView) container.getParent();
          // A spec of 0 is UNSPECIFIED with size 0, so the container reports the natural height of
          // all its rows, not the height the scroll view currently allows.
          container.measure(0, 0);
          // Example at density 3: rows totalling 1728px exceed the 900px cap, so the box is 900px
          // and the rest scrolls; rows totalling 432px keep 432px.
          int height = Math.min(container.getMeasuredHeight(), DensityUtils.dp2px(context, 300));
          LinearLayout.LayoutParams scrollParams =
              (LinearLayout.LayoutParams) parentScroll.getLayoutParams();
          scrollParams.height = height;
          parentScroll.setLayoutParams(scrollParams);

          BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
          // The peek adds 60dp, which is 180px at density 3, so in the 900px case the sheet peeks
          // at 1080px.
          behavior.setPeekHeight(height + DensityUtils.dp2px(context, 60));
        });

    // Runs on every dismissal, also after an item click, so callers can drop their reference.
    setOnDismissListener(
        dialog -> {
          if (this.listener != null) this.listener.onDismiss();
        });
  }

  private void populate() {
    Context context = getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    // Content is inflated here and not in the constructor, so populate has to run before show for
    // the show listener to find menu_container.
    View rootView = View.inflate(context, R.layout.bottom_sheet_menu, null);
    setContentView(rootView);

    CardView card = rootView.findViewById(R.id.menu_card);
    int bgColor;
    switch (themeIndex) {
      case 0:
        bgColor = e_2.e(context, themeName);
        break;
      case 1:
        bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg1);
        break;
      case 2:
        bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg2);
        break;
      case 3:
        bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg3);
        break;
      case 4:
        bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg4);
        break;
      case 5:
        bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg5);
        break;
      case 6:
        bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg6);
        break;
      case 7:
        bgColor = ContextCompat.getColor(context, R.color.bottom_sheet_theme_bg7);
        break;
      default:
        bgColor = Color.WHITE;
        break;
    }
    card.setCardBackgroundColor(bgColor);

    TextView titleView = rootView.findViewById(R.id.sheet_title);
    if (title != null) titleView.setText(title);
    titleView.setTextColor(secondaryTextColor);

    View divider = rootView.findViewById(R.id.divider);
    // Indices 1 to 4 count as dark backgrounds; 0, 5 to 7 and unknown values get the light
    // divider.
    boolean dark = themeIndex >= 1 && themeIndex <= 4;
    divider.setBackgroundColor(
        ContextCompat.getColor(
            context, dark ? R.color.bottom_sheet_divider_dark : R.color.bottom_sheet_divider_light));

    // The listener inflates its menu resource and shows or hides items before the rows are built.
    MenuBuilder menu = new MenuBuilder(context);
    MenuInflater menuInflater = new SupportMenuInflater(context);
    if (listener != null) listener.onCreateMenu(menuInflater, menu);

    LinearLayout container = rootView.findViewById(R.id.menu_container);
    // Hidden items are skipped, so the listener can drop entries for one call with
    // setVisible(false) and keep a single menu resource.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.isVisible()) container.addView(createItemView(inflater, container, item));
    }
  }

  private View createItemView(LayoutInflater inflater, LinearLayout parent, MenuItem item) {
    // With attachToRoot false, the row itself is returned with the container's layout params, and
    // the caller adds it.
    View itemView = inflater.inflate(R.layout.bottom_sheet_playlist_item, parent, false);

    ImageView icon = itemView.findViewById(R.id.menu_item_icon);
    TextView titleView = itemView.findViewById(R.id.menu_item_title);
    TextView subtitle = itemView.findViewById(R.id.menu_item_subtitle);

    // The shared row layout has a subtitle line that menu rows leave unused.
    subtitle.setVisibility(View.GONE);
    titleView.setText(item.getTitle());
    titleView.setTextColor(primaryTextColor);
    // An item without an icon has its image view set to GONE, so the icon takes no space.
    if (item.getIcon() != null) {
      icon.setImageDrawable(item.getIcon());
      icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
    } else {
      icon.setVisibility(View.GONE);
    }

    itemView.setOnClickListener(
        v -> {
          // The item is reported while the sheet is still showing; onDismiss follows.
          if (this.listener != null) listener.onMenuItemClick(item);
          dismiss();
        });
    return itemView;
  }

  public interface PopupMenuListener {
    void onCreateMenu(MenuInflater inflater, Menu menu);

    void onMenuItemClick(MenuItem item);

    void onDismiss();
  }

  /**
   * Collects the context, the listener and an optional title; each call to show creates a new
   * dialog.
   */
  public static class PopupMenuBuilder {
    private final Context context;
    private final PopupMenuListener listener;

    private String title;

    public PopupMenuBuilder(Context context, PopupMenuListener listener) {
      this.context = context;
      this.listener = listener;
    }

    public PopupMenuBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    /**
     * Builds the menu and shows it at once. Callers keep the returned menu as the open one until
     * onDismiss.
     */
    public PopupMenu2 show() {
      PopupMenu2 menu = new PopupMenu2(context, listener);
      // The title must be set before populate, which copies it into the title view.
      menu.title = title;
      // Rows are added before show so the show listener can find and measure menu_container.
      menu.populate();
      menu.show();
      return menu;
    }
  }
}
