/*
 * Shows a themed bottom sheet with a create-playlist row and, once loaded off the main thread, one
 * row per local playlist. Builder.show builds the sheet, and buildMenu inflates the layout, adds
 * the create row and starts the playlist load; when the load returns, rows are appended and the
 * peek height is measured again. Tapping a row adds the selected paths to that playlist, or opens
 * the create dialog, and then closes the sheet. All background work goes into one
 * CompositeDisposable that is cleared on dismiss, and the on-show listener keeps the sheet at its
 * peek height.
 */
package music.acsllc.musicplayer.sheet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;
import com.annimon.stream.Stream;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.funnyad.effects.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.dialogs.CreatePlaylistDialog;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

/**
 * Bottom sheet that adds local song paths to a playlist: a "create new playlist" row above the
 * local playlists. The YouTube counterpart is youtube.sheet.PlaylistSheet. Instances come only
 * from Builder.show().
 */
public class PlaylistSheet extends BottomSheetDialog {

    /**
     * Used for strings, drawables, Glide and the fragment manager that shows the create dialog.
     */
    private FragmentActivity activity;
    private String title;
    /**
     * Holds the playlist load and every add-songs call started from a row tap.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by Builder.build and read only when a row is tapped.
     */
    private List<String> selectedPaths;

    private String themeName;
    /**
     * Read once from the theme key in the constructor; iconSize is the square size covers are
     * scaled to.
     */
    private int titleColor, textColor, iconSize, themeIndex;
    private boolean darkTheme;

    @SuppressLint("InflateParams")
    private PlaylistSheet(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
        themeName = ThemeUtils.getThemeKey(activity);
        titleColor = e_2.n(activity, themeName);
        textColor = e_2.p(activity, themeName);
        iconSize = DensityUtils.dp2px(activity, 24);
        themeIndex = e_2.h(activity, themeName);
        darkTheme = ThemeHelper.isLightTheme(activity);
        // On show, the sheet container drops its background so only the menu card draws, is pinned
        // top-centre in the coordinator, and gets a peek height measured from the menu as it is
        // then, usually only the create row.
        setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackground(null);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                bottomSheet.setLayoutParams(layoutParams);
                final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(measureSheetHeight(activity, bottomSheet));
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View view, float v) {

                    }

                    @Override
                    public void onStateChanged(View view, int i) {
                        // Each drag is turned back into the collapsed state, so the sheet stays at
                        // its peek height; other state changes are left alone.
                        if (i == BottomSheetBehavior.STATE_DRAGGING) {
                            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });
            }
        });

        // clear() disposes the pending load and any unfinished add, but the container stays
        // usable; an add still running at dismiss delivers no toast.
        setOnDismissListener(dialogInterface -> disposables.clear());
    }

    public static class Builder {

        private final FragmentActivity activity;
        private String title;
        private List<String> items;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * The fields are set after the constructor but before buildMenu, because buildMenu reads
         * title for the header; selectedPaths is read later, at tap time.
         */
        private PlaylistSheet build() {
            PlaylistSheet sheet = new PlaylistSheet(activity);
            sheet.title = title;
            sheet.selectedPaths = items;
            sheet.buildMenu();

            return sheet;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The song paths to add.
         */
        public Builder setItems(List<String> items) {
            // The list is kept as given and read when a row is tapped; the create row copies it
            // with new ArrayList, so it must be non-null by then.
            this.items = items;
            return this;
        }

        /**
         * The only way to obtain a sheet, since build and the constructor are private.
         */
        public PlaylistSheet show() {
            PlaylistSheet sheet = build();
            sheet.show();

            return sheet;
        }
    }

    /**
     * Same sizing as the YouTube sheet: the menu scrolls inside at most 300dp, and the sheet
     * peeks 60dp more than that.
     */
    private int measureSheetHeight(Context context, FrameLayout bottomSheet) {
        final LinearLayout menuContainer = bottomSheet.findViewById(R.id.menu_container);
        final ScrollView cardContainer = (ScrollView) menuContainer.getParent();
        // Passing UNSPECIFIED as the spec lets the menu measure at its full natural height, not
        // limited by the scroll view around it.
        menuContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int maxHeight = DensityUtils.dp2px(context, 300);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardContainer.getLayoutParams();
        // Example: a menu measuring 500dp gives a 300dp card that scrolls and a 360dp peek; a
        // 180dp menu gives a 180dp card and a 240dp peek.
        params.height = Math.min(menuContainer.getMeasuredHeight(), maxHeight);
        cardContainer.setLayoutParams(params);
        return params.height + DensityUtils.dp2px(context, 60);
    }

    private void buildMenu() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = View.inflate(context, R.layout.bottom_sheet_menu, null);
        setContentView(view);
        int bgColor;
        CardView menuCard = view.findViewById(R.id.menu_card);

        // Theme indexes 1 to 5 pick one of five background colours; any other value, 0 included,
        // falls back to white.
        switch (themeIndex) {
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
            default:
                bgColor = Color.WHITE;
        }
        menuCard.setCardBackgroundColor(bgColor);

        final TextView titleView = view.findViewById(R.id.sheet_title);
        // With a null title the header keeps the layout's own text.
        if (title != null) {
            titleView.setText(title);
        }
        titleView.setTextColor(textColor);

        View divider = view.findViewById(R.id.divider);
        // The divider follows the same split: the dark colour for indexes 1 to 5, the light one
        // otherwise.
        switch (themeIndex) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_divider_dark));
                break;
            default:
                divider.setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_sheet_divider_light));
        }
        final LinearLayout menuContainer = view.findViewById(R.id.menu_container);
        // The create row goes in first, so it sits at the top and shows before the playlists load.
        menuContainer.addView(createNewPlaylistItem(inflater, menuContainer));

        // Only local playlists (type 0) take song paths. Each one's first song becomes its icon.
        disposables.add(PlaylistProvider.getPlaylists()
                .map((List<Playlist> playlists) -> {
                    // This map runs on the io thread because of subscribeOn, so the blockingFirst
                    // per playlist stays off the main thread; songs are fetched one playlist after
                    // another, and a stream that ends without items gives zero songs and no cover.
                    List<Playlist> localPlaylists = Stream.of(playlists)
                            .filter(playlist -> playlist.type == 0)
                            .toList();
                    // Sorting is done on the filtered list, so the rows appear in sorted order
                    // under the create row.
                    PlaylistProvider.sortPlaylists(localPlaylists);
                    for (Playlist playlist : localPlaylists) {
                        List<Song> songs = PlaylistProvider.getPlaylistSongs(playlist).blockingFirst(Collections.emptyList());
                        playlist.songCount = songs.size();
                        playlist.coverSong = songs.isEmpty() ? null : songs.get(0);
                    }
                    return localPlaylists;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((final List<Playlist> localPlaylists) -> {
                    if (getContext() == null) return;

                    for (Playlist playlist : localPlaylists) {
                        menuContainer.addView(createPlaylistItem(inflater, menuContainer, playlist));
                    }
                    // Measured again now that all rows are in; on error only the stack trace is
                    // printed and the sheet keeps just the create row.
                    expandSheet();
                }, error -> ThrowableExtension.printStackTrace(error)));
    }

    private void expandSheet() {
        FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) return;
        // Only the peek height is set here; measureSheetHeight has already resized the scrolling
        // card.
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(measureSheetHeight(getContext(), bottomSheet));
    }

    private View createPlaylistItem(LayoutInflater inflater, ViewGroup container, Playlist playlist) {
        View menuItem = inflater.inflate(R.layout.bottom_sheet_playlist_item, container, false);

        ImageView icon = menuItem.findViewById(R.id.menu_item_icon);
        TextView title = menuItem.findViewById(R.id.menu_item_title);
        TextView subtitle = menuItem.findViewById(R.id.menu_item_subtitle);

        title.setTextColor(titleColor);
        subtitle.setTextColor(textColor);

        title.setText(playlist.playlistName);
        // The favourites playlist is recognised by its stored name equalling the
        // my_favourite_title string, shown under the my_favourite label and given a fixed icon in
        // place of a cover.
        if (activity.getString(R.string.my_favourite_title).equals(playlist.playlistName)) {
            title.setText(R.string.my_favourite);
            icon.setImageDrawable(AppCompatResources.getDrawable(activity, darkTheme ? R.drawable.ic_my_favourite_blur : R.drawable.ic_my_favourite_white));
        } else {
            Drawable defaultIcon = AppCompatResources.getDrawable(activity, darkTheme ? R.drawable.ic_default_transparent_song_icon : R.drawable.ic_default_song_icon);
            if (playlist.coverSong == null) {
                icon.setImageDrawable(defaultIcon);
            } else {
                // The first song of the playlist is loaded as a centre-cropped bitmap of iconSize
                // by iconSize, with the default icon shown while loading and on failure; the
                // application context ties the request to the app rather than the activity.
                Glide.with(activity.getApplicationContext())
                        .load(playlist.coverSong)
                        .asBitmap()
                        .placeholder(defaultIcon)
                        .error(defaultIcon)
                        .centerCrop()
                        .override(iconSize, iconSize)
                        .into(icon);
            }
        }
        // songCount comes from the map step above, and the plural form is chosen by that count.
        subtitle.setText(MusicUtils.getQuantityText(getContext(), R.plurals.Nsongs, playlist.songCount));

        // The sheet closes only after the songs were added; on error it stays open.
        menuItem.setOnClickListener(v -> disposables.add(Single
                .fromCallable(() -> PlaylistProvider.addSongs(playlist.playlistId, selectedPaths))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songsAdded -> {
                    // songsAdded is the value addSongs returned, shown in the toast before the
                    // sheet closes.
                    MusicUtils.showTracksAddedToast(activity, songsAdded);
                    dismiss();
                }, error -> ThrowableExtension.printStackTrace(error))));

        return menuItem;
    }

    private View createNewPlaylistItem(LayoutInflater inflater, ViewGroup container) {
        View menuItem = inflater.inflate(R.layout.bottom_sheet_playlist_item, container, false);
        ImageView icon = menuItem.findViewById(R.id.menu_item_icon);
        TextView title = menuItem.findViewById(R.id.menu_item_title);
        TextView subtitle = menuItem.findViewById(R.id.menu_item_subtitle);

        subtitle.setVisibility(View.GONE);
        title.setText(getContext().getString(R.string.create_new_playlist));
        title.setTextColor(titleColor);

        icon.setImageDrawable(AppCompatResources.getDrawable(getContext(), darkTheme ? R.drawable.ic_add_playlist_blur : R.drawable.ic_add_playlist_white));

        // The dialog gets its own copy of the paths and creates the playlist with them.
        menuItem.setOnClickListener(v -> {
            // Shown through the activity's fragment manager under the tag CREATE_PLAYLIST, so the
            // dialog stays up after this sheet is dismissed on the next line.
            CreatePlaylistDialog.newInstanceForSongs(new ArrayList<>(selectedPaths)).show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            dismiss();
        });

        return menuItem;
    }
}
