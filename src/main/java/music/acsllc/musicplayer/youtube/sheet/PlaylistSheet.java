/*
 * A bottom-sheet dialog that adds a set of YouTube songs to an existing playlist or starts a new
 * one. Builder collects a title and the songs, then build creates the sheet: the constructor reads
 * theme values and installs show and dismiss listeners, and buildMenu fills the menu. buildMenu
 * first adds a create-playlist row, then loads playlists on the io scheduler and adds one row per
 * playlist on the main thread. Once those rows are in, it re-measures the peek height. The show
 * listener sizes the sheet and pins it collapsed, and dismissing clears the pending load. Tapping
 * a playlist row stores the songs and adds their ids in the background; tapping the create row
 * opens a dialog with a copy of the songs.
 */
package music.acsllc.musicplayer.youtube.sheet;

import io.reactivex.Single;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.annimon.stream.function.Predicate;
import com.afollestad.appthemeengine.e_2;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.youtube.database.OnlineRepository;
import music.acsllc.musicplayer.youtube.dialog.CreatePlaylistDialog;
import music.acsllc.musicplayer.youtube.media.ThumbnailUrls;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class PlaylistSheet extends BottomSheetDialog {

    private FragmentActivity activity;
    private String title;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Songs to add. They are read only when a row is tapped, so they must be non-null by then.
     */
    private List<YoutubeSong> selectedSongs;

    private String themeName;
    /**
     * Theme-derived values are read once in the constructor and reused for every row built later.
     */
    private int dividerColor, titleColor, textColor, iconSize, themeIndex;
    private boolean darkTheme;

    @SuppressLint("InflateParams")
    private PlaylistSheet(FragmentActivity activity) {
        super(activity);
        this.activity = activity;
        themeName = ThemeUtils.getThemeKey(activity);
        titleColor = e_2.n(activity, themeName);
        textColor = e_2.p(activity, themeName);
        dividerColor = e_2.D(activity, themeName);
        iconSize = com.obrobex.funnyad.effects.b_2.a(activity, 24);
        themeIndex = e_2.h(activity, themeName);
        darkTheme = ThemeHelper.isLightTheme(activity);
        // Runs after the dialog is shown, when the sheet container exists, so its layout and
        // behavior can be adjusted.
        setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Removing the container's background leaves the menu card's color as the only
                // background drawn.
                bottomSheet.setBackground(null);
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
                // Gravity.TOP | Gravity.CENTER_HORIZONTAL
                layoutParams.gravity = 49;
                bottomSheet.setLayoutParams(layoutParams);
                // This first peek height fits whatever rows exist at show time; expandSheet
                // recomputes it after the playlists arrive.
                int height = measureSheetHeight(activity, bottomSheet);
                final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(height);
                behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(View view, float v) {

                    }

                    @Override
                    public void onStateChanged(View view, int i) {
                        // Any drag snaps straight back to collapsed, so the sheet stays at its
                        // peek height and cannot be dragged open or shut.
                        if (i == BottomSheetBehavior.STATE_DRAGGING) {
                            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });
            }
        });

        // Clearing disposes the playlist load so its callback cannot add rows to a dismissed
        // sheet. CompositeDisposable.clear also leaves the container usable.
        setOnDismissListener(dialogInterface -> disposables.clear());
    }

    /**
     * The only way to create a sheet: the constructor and build are private, and show is the
     * public entry that builds and displays it.
     */
    public static class Builder {

        private final FragmentActivity activity;
        private String title;
        private List<YoutubeSong> songs;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        private PlaylistSheet build() {
            PlaylistSheet sheet = new PlaylistSheet(activity);
            // Fields are set before buildMenu because it reads the title, and the click listeners
            // it creates read selectedSongs.
            sheet.title = title;
            sheet.selectedSongs = songs;
            sheet.buildMenu();

            return sheet;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSongs(List<YoutubeSong> songs) {
            this.songs = songs;
            return this;
        }

        public PlaylistSheet show() {
            PlaylistSheet sheet = build();
            sheet.show();

            return sheet;
        }
    }

    /**
     * Returns the sheet height: the menu's natural height capped at a fixed maximum, plus a fixed
     * extra amount. The capped height is also written to the scroll container, so long menus
     * scroll inside it instead of growing the sheet. The menu container's parent must be a
     * ScrollView with LinearLayout params, or the casts fail.
     */
    private int measureSheetHeight(Context context, FrameLayout bottomSheet) {
        final LinearLayout menuContainer = bottomSheet.findViewById(R.id.menu_container);
        final ScrollView cardContainer = (ScrollView) menuContainer.getParent();
        // UNSPECIFIED lets the container report its full content height regardless of the
        // available space.
        menuContainer.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int height = menuContainer.getMeasuredHeight();
        int maxHeight = com.obrobex.funnyad.effects.b_2.a(context, 300);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardContainer.getLayoutParams();
        // If the content measures 500 and the cap is 300, the container is set to 300 and the
        // method returns 300 plus the extra.
        if (height < maxHeight) {
            params.height = height;
        } else {
            params.height = maxHeight;
        }
        cardContainer.setLayoutParams(params);
        height = params.height;
        height += com.obrobex.funnyad.effects.b_2.a(context, 60);
        return height;
    }
    private void buildMenu() {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = View.inflate(context, R.layout.bottom_sheet_menu, null);
        setContentView(view);
        int bgColor;
        CardView menuCard = view.findViewById(R.id.menu_card);

        // Theme indexes 1 to 5 pick matching card colors; any other value, including 0, gets
        // white.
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

        if (title != null) {
            titleView.setText(title);
        }

        titleView.setTextColor(textColor);
        View divider = view.findViewById(R.id.divider);

        // The same indexes 1 to 5 take the dark divider color; every other value takes the light
        // one.
        switch (themeIndex){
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
        final LinearLayout menuContainer = (LinearLayout) view.findViewById(R.id.menu_container);
        // The create row is added before the load starts, so it stays above every playlist row.
        menuContainer.addView(createNewPlaylistItem(inflater, menuContainer));

        // The map step runs on the io scheduler and the rows are added on the main thread. The
        // subscription is held in disposables so dismissing cancels it. On error the stack trace
        // is printed and the menu keeps just the create row.
        disposables.add(PlaylistProvider.getPlaylists()
                .map((List<Playlist> playlists) -> {
                    // Playlists whose type is 0 are left out of the menu.
                    List<Playlist> newPlaylistList = com.annimon.stream.Stream.of(playlists)
                            .filter((Predicate<Playlist>) playlist -> playlist.type != 0)
                            .toList();
                    // Sorted in place before icons are assigned, which fixes the row order.
                    PlaylistProvider.sortPlaylists(newPlaylistList);

                    for (Playlist playlist : newPlaylistList) {
                        // Use the first song's thumbnail as the playlist icon
                        List<String> songs = (List<String>) PlaylistProvider.getSongIds(playlist).blockingFirst(Collections.emptyList());

                        if (songs.isEmpty()) {
                            // A playlist with no songs gets a marker string instead of a URL;
                            // otherwise its icon is the first song's default thumbnail URL.
                            playlist.iconPath = "Unknown";
                        } else {
                            playlist.iconPath = ThumbnailUrls.getDefaultThumbnailUrl(songs.get(0));
                        }
                    }

                    return newPlaylistList;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((final List<Playlist> newPlaylistList) -> {
                    // Skips adding rows when the dialog has no context.
                    if (getContext() == null) return;

                    for (int i = 0; i < newPlaylistList.size(); i++) {
                        menuContainer.addView(createSongItem(inflater, menuContainer, newPlaylistList.get(i)));
                    }

                    // The peek height measured at show time may have covered only the create row,
                    // so it is recomputed with all rows in place.
                    expandSheet();
                }, error -> ThrowableExtension.printStackTrace(error)));
    }

    /**
     * Changes only the peek height and leaves the state alone; because of the drag callback, the
     * sheet stays collapsed at the new height.
     */
    private void expandSheet(){
        FrameLayout bottomSheet = (FrameLayout) findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(measureSheetHeight(getContext(), bottomSheet));
    }

    /**
     * Builds one playlist row whose click adds every selected song to that playlist.
     */
    private View createSongItem(LayoutInflater inflater, ViewGroup container, Playlist playlist) {
        View menuItem = inflater.inflate(R.layout.bottom_sheet_playlist_item, container, false);

        ImageView icon = menuItem.findViewById(R.id.menu_item_icon);
        TextView title = menuItem.findViewById(R.id.menu_item_title);
        TextView subtitle = menuItem.findViewById(R.id.menu_item_subtitle);

        title.setTextColor(titleColor);
        subtitle.setTextColor(textColor);

        title.setText(playlist.playlistName);
        // Playlists named after either favourite title string get a fixed icon instead of a loaded
        // thumbnail, and the first of them also gets a different display title.
        if (playlist.playlistName.equals(activity.getString(R.string.my_favourite_title))) {
            title.setText(R.string.my_favourite);
            icon.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), darkTheme ? R.drawable.ic_my_favourite_blur : R.drawable.ic_my_favourite_white));
        } else if (activity.getString(R.string.my_favourite_online_title).equals(playlist.playlistName)) {
            title.setText(R.string.my_favourite_online_title);
            icon.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(activity, darkTheme ? R.drawable.favorite_online_blur : R.drawable.favorite_online_white));
        } else {
            Drawable defaultIcon = android.support.v7.content.res.AppCompatResources.getDrawable(activity, darkTheme ? R.drawable.ic_default_transparent_song_icon : R.drawable.ic_default_song_icon);

            // Glide loads the thumbnail as a bitmap cropped to an iconSize square. The default
            // icon shows while loading and if the load fails.
            Glide.with(activity.getApplicationContext())
                    .load(playlist.iconPath)
                    .asBitmap()
                    .placeholder(defaultIcon)
                    .error(defaultIcon)
                    .centerCrop()
                    .override(iconSize, iconSize)
                    .into(icon);
        }
        // Subtitle shows the playlist's song count as a plural string.
        subtitle.setText(MusicUtils.getQuantityText(getContext(), R.plurals.Nsongs, playlist.songCount));

        menuItem.setOnClickListener(v ->  {
            Single
                    .fromCallable(() -> {
                        OnlineRepository.getInstance().getSongDao().insertAll(selectedSongs);
                        List<String> songIds = new ArrayList<>();

                        for (YoutubeSong song : selectedSongs) {
                            songIds.add(song.getId());
                        }

                        return PlaylistProvider.addSongs(playlist.playlistId, songIds);
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(songsAdded -> {

                        MusicUtils.showTracksAddedToast(activity, songsAdded);
                        // The sheet is dismissed only after a successful add; on error it stays
                        // open and the stack trace is printed.
                        dismiss();
                    }, error -> ThrowableExtension.printStackTrace(error));
        });

        return menuItem;
    }

    /**
     * Builds the fixed first row, with no subtitle, that hands the selected songs to a
     * new-playlist dialog.
     */
    private View createNewPlaylistItem(LayoutInflater inflater, ViewGroup container) {
        View menuItem = inflater.inflate(R.layout.bottom_sheet_playlist_item, container, false);
        ImageView icon = menuItem.findViewById(R.id.menu_item_icon);
        TextView title = menuItem.findViewById(R.id.menu_item_title);
        TextView subtitle = menuItem.findViewById(R.id.menu_item_subtitle);

        subtitle.setVisibility(View.GONE);
        title.setText(getContext().getString(R.string.create_new_playlist));
        title.setTextColor(titleColor);

        icon.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), darkTheme ? R.drawable.ic_add_playlist_blur : R.drawable.ic_add_playlist_white));


        // The dialog receives a new ArrayList copy of the selected songs, so changes to that copy
        // do not touch this sheet's list.
        menuItem.setOnClickListener(v -> {
            if (selectedSongs instanceof ArrayList) {
                CreatePlaylistDialog.newInstance(new ArrayList<>(selectedSongs)).show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            } else {
                CreatePlaylistDialog.newInstance(new ArrayList<>(selectedSongs)).show(activity.getSupportFragmentManager(), "CREATE_PLAYLIST");
            }

            // Dismissing also clears disposables through the dismiss listener set in the
            // constructor.
            dismiss();
        });


        return menuItem;
    }
}
