/*
 * Shows a bottom sheet listing up to two playlist backup rows, manual and automatic, each shown
 * only when its stored last-backup time is non-zero. Tapping a row calls the matching Listener
 * method and closes the sheet. Builder creates the dialog, sets the title and then populates the
 * views, in that order because populate reads the title field; showMenu then shows it. Theme
 * colours are read in the constructor, and the size and drag behaviour are set in the show
 * listener once the sheet's views exist.
 */
package music.acsllc.musicplayer.sheet;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;
import com.obrobex.funnyad.effects.b_2;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

// A menu-like bottom sheet dialog listing the playlist backups
public class BottomSheetMenu extends BottomSheetDialog {
  private int accentColor;

  private int primaryTextColor;

  private int secondaryTextColor;

  private Listener listener;

  /**
   * Theme key that each colour lookup in the constructor is made with.
   */
  private String themeName;

  private int cornerRadius;

  private boolean darkTheme;

  /**
   * Picks the card background and divider colours in populate.
   */
  private int themeIndex;

  private String title;

  /**
   * The listener may be null; every call to it is guarded.
   */
  public BottomSheetMenu(Context context, Listener listener) {
    super(context);
    this.listener = listener;

    themeName = ThemeUtils.getThemeKey(context);
    primaryTextColor = e_2.n(context, themeName);
    secondaryTextColor = e_2.p(context, themeName);
    accentColor = e_2.D(context, themeName);
    cornerRadius = b_2.a(context, 24.0F);
    themeIndex = e_2.h(context, themeName);

    darkTheme = ThemeHelper.isLightTheme(context);

    // Runs once the dialog is showing, when the support library's design_bottom_sheet container
    // and the inflated content can be found.
    setOnShowListener(
        dialogInterface -> {
          FrameLayout bottomSheet =
              (FrameLayout)
                  ((BottomSheetDialog) dialogInterface)
                      .findViewById(R.id.design_bottom_sheet);

          if (bottomSheet != null) {
            // Clears the container's own background; the card colour set in populate is what
            // remains.
            bottomSheet.setBackground(null);

            // Change gravity for when the BottomSheet is open
            CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            bottomSheet.setLayoutParams(params);

            LinearLayout containerLayout =
                bottomSheet.findViewById(R.id.menu_container);
            ScrollView parentScroll = (ScrollView) containerLayout.getParent();

            // Get the size when the menu was expanded
            containerLayout.measure(0, 0);
            // measure(0, 0) passes UNSPECIFIED specs, so this is the container's full height with
            // no limit.
            int fullHeight = containerLayout.getMeasuredHeight();
            int threeHundredDpInPixels = b_2.a(context, 300.0F);

            // The scroll view is capped at the threeHundredDpInPixels value, and the peek adds the
            // value of b_2.a(context, 60.0F) on top. For example, with a cap of 900 px and an
            // extra 180 px, a list measuring 600 px gives scroll 600 and peek 780; one measuring
            // 1,200 px gives scroll 900 and peek 1,080.
            int peekHeight;
            LinearLayout.LayoutParams scrollParams =
                (LinearLayout.LayoutParams) parentScroll.getLayoutParams();
            // Set a height limit, make it scrollable if necessary
            if (fullHeight < threeHundredDpInPixels) {
              peekHeight = fullHeight + b_2.a(context, 60.0F);
              scrollParams.height = fullHeight;
            } else {
              peekHeight = threeHundredDpInPixels + b_2.a(context, 60.0F);
              scrollParams.height = threeHundredDpInPixels;
            }
            parentScroll.setLayoutParams(scrollParams);

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(peekHeight);
            // Lock the dragging
            behavior.setBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {
                  @Override
                  public void onSlide(View bottomSheet, float slideOffset) {}

                  @Override
                  public void onStateChanged(View bottomSheet, int newState) {
                    // Block drag to close
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                      // Snapping back to STATE_COLLAPSED as soon as a drag begins holds the sheet
                      // at its peek height.
                      behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                  }
                });
          }
        });

    setOnDismissListener(
        dialog -> {
          // Fires on every dismissal, including those from tapping a row.
          if (this.listener != null) this.listener.onDismiss();
        });
  }

  /**
   * Must run once, before the dialog is shown; Builder.build calls it after copying the title.
   */
  private void populate() {
    Context context = getContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    View rootView = View.inflate(context, R.layout.bottom_sheet_menu, null);
    setContentView(rootView);

    CardView card = rootView.findViewById(R.id.menu_card);
    int bgColor;
    // Index 0 takes the background from the theme lookup, 1 to 7 use fixed colour resources, and
    // any other value gives white.
    if (themeIndex == 0) {
      bgColor = e_2.e(context, themeName);
    } else {
      switch (themeIndex) {
        default:
          bgColor = Color.WHITE;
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
      }
    }
    card.setCardBackgroundColor(bgColor);

    TextView titleTextView = rootView.findViewById(R.id.sheet_title);
    if (title != null) titleTextView.setText(title);
    titleTextView.setTextColor(secondaryTextColor);

    View divider = rootView.findViewById(R.id.divider);
    // Indexes 1 to 4 get the dark divider colour; every other index, 0 included, gets the light
    // one.
    switch (themeIndex) {
      default:
        divider.setBackgroundColor(
            ContextCompat.getColor(context, R.color.bottom_sheet_divider_light));
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        divider.setBackgroundColor(
            ContextCompat.getColor(context, R.color.bottom_sheet_divider_dark));
        break;
    }

    LinearLayout menuContainer = rootView.findViewById(R.id.menu_container);
    // Manual backup comes first; either row may be left out, so the list can be empty.
    addManualBackupItem(context, inflater, menuContainer);
    addAutoBackupItem(context, inflater, menuContainer);
  }

  private void addManualBackupItem(Context context, LayoutInflater inflater, LinearLayout parent) {
    AppPreferences appPreferences = AppPreferences.getInstance(context);
    long lastPlaylistRestore =
            appPreferences.getLastUserBackupPlaylist();
    // A stored time of 0 adds no manual row.
    if (lastPlaylistRestore == 0) return;

    View itemView = inflater.inflate(R.layout.menu_playlist_restore_item, parent, false);

    TextView nameTextView = itemView.findViewById(R.id.item_title);
    nameTextView.setText(R.string.manual_backups);
    nameTextView.setTextColor(primaryTextColor);

    TextView dateTextView = itemView.findViewById(R.id.item_date);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(lastPlaylistRestore);
    // Formats the stored millisecond time as abbreviated month, day and year in the
    // configuration's locale.
    SimpleDateFormat dateFormat =
        new SimpleDateFormat("MMM d, yyyy", context.getResources().getConfiguration().locale);
    dateTextView.setText(dateFormat.format(calendar.getTime()));
    dateTextView.setTextColor(secondaryTextColor);

    TextView detailTextView = itemView.findViewById(R.id.item_detail);
    int songCounts =
        appPreferences.getLastUserBackupSongCount();
    // Detail text joins the plural phrases for playlist count and song count with a comma.
    detailTextView.setText(
        MusicUtils.getQuantityText(
                context,
            R.plurals.NPlaylist,
            appPreferences.getLastUserBackupPlaylistCount())
            + ", "
            + MusicUtils.getQuantityText(
            context, R.plurals.Nsongs, songCounts));
    detailTextView.setTextColor(secondaryTextColor);

    itemView.setOnClickListener(
        v -> {
          if (this.listener != null) listener.onManualBackup();
          // Dismiss runs after the listener, so onDismiss follows onManualBackup.
          dismiss();
        });

    parent.addView(itemView);
  }

  /**
   * Mirrors addManualBackupItem but reads the auto-backup preferences and calls onAutoBackup.
   */
  private void addAutoBackupItem(Context context, LayoutInflater inflater, LinearLayout parent) {
    AppPreferences appPreferences = AppPreferences.getInstance(context);
    long lastPlaylistRestore =
            appPreferences.getLastAutoBackupPlaylist();
    if (lastPlaylistRestore == 0) return;

    View itemView = inflater.inflate(R.layout.menu_playlist_restore_item, parent, false);

    TextView nameTextView = itemView.findViewById(R.id.item_title);
    nameTextView.setText(R.string.auto_backups);
    nameTextView.setTextColor(primaryTextColor);

    TextView dateTextView = itemView.findViewById(R.id.item_date);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(lastPlaylistRestore);
    SimpleDateFormat dateFormat =
        new SimpleDateFormat("MMM d, yyyy", context.getResources().getConfiguration().locale);
    dateTextView.setText(dateFormat.format(calendar.getTime()));
    dateTextView.setTextColor(secondaryTextColor);

    TextView detailTextView = itemView.findViewById(R.id.item_detail);
    int songCounts =
        appPreferences.getLastAutoBackupSongCount();
    detailTextView.setText(
        MusicUtils.getQuantityText(
                context,
            R.plurals.NPlaylist, appPreferences
                .getLastAutoBackupPlaylistCount())
            + ", "
            + MusicUtils.getQuantityText(
            context, R.plurals.Nsongs, songCounts));
    detailTextView.setTextColor(secondaryTextColor);

    itemView.setOnClickListener(
        v -> {
          if (this.listener != null) listener.onAutoBackup();
          dismiss();
        });

    parent.addView(itemView);
  }

  /**
   * Implemented by the caller to receive row taps and dismissal.
   */
  public interface Listener {
    void onManualBackup();

    void onAutoBackup();

    void onDismiss();
  }

  public static class Builder {
    private final Context context;
    private final Listener listener;

    private String title;

    public Builder(Context context, Listener listener) {
      this.context = context;
      this.listener = listener;
    }

    /**
     * Title must be set before populate, which reads it while building the views.
     */
    private BottomSheetMenu build() {
      BottomSheetMenu menu = new BottomSheetMenu(context, listener);
      menu.title = title;
      menu.populate();
      return menu;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    /**
     * The only public way to get a menu: it builds, populates and shows it in one call.
     */
    public BottomSheetMenu showMenu() {
      BottomSheetMenu menu = this.build();
      menu.show();
      return menu;
    }
  }
}
