/*
 * Gathers the app's screen navigation in static helpers of two kinds. The detail openers and the
 * two browser openers build a support-library fragment transaction on the hosting
 * AppCompatActivity. Each one hides whatever sits in R.id.fragment_container, adds the new
 * fragment there and pushes the transaction onto the back stack, so Back removes the new fragment
 * and shows the hidden one again. The other methods build Intents for separate activities and
 * either start them at once or return them to the caller; several set flag value 0x10000 when
 * AppPreferences reports system animations as disabled. Two string-keyed helpers map a now-playing
 * style id to its fragment and to an index.
 */
package music.acsllc.musicplayer.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.AlbumEditorActivity;
import music.acsllc.musicplayer.activities.EqualizerActivity;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.activities.PlaylistManageActivity;
import music.acsllc.musicplayer.activities.QueueActivity;
import music.acsllc.musicplayer.activities.ScanActivity;
import music.acsllc.musicplayer.activities.SearchActivity;
import music.acsllc.musicplayer.activities.SettingsActivity;
import music.acsllc.musicplayer.activities.SongTagEditorActivity;
import music.acsllc.musicplayer.activities.SongsMultipleSelectActivity;
import music.acsllc.musicplayer.activities.ThemeColorChooserActivity;
import music.acsllc.musicplayer.fragments.AlbumDetailFragment;
import music.acsllc.musicplayer.fragments.ArtistDetailFragment;
import music.acsllc.musicplayer.fragments.DirectoryDetailFragment;
import music.acsllc.musicplayer.fragments.FolderBrowserFragment;
import music.acsllc.musicplayer.fragments.GenreDetailFragment;
import music.acsllc.musicplayer.fragments.HiddenDirectoryFragment;
import music.acsllc.musicplayer.fragments.PlaylistDetailFragment;
import music.acsllc.musicplayer.model.Album;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.nowplaying.NowPlaying1Fragment;
import music.acsllc.musicplayer.nowplaying.NowPlaying2Fragment;
import music.acsllc.musicplayer.nowplaying.NowPlaying3Fragment;
import music.acsllc.musicplayer.nowplaying.NowPlaying4Fragment;
import music.acsllc.musicplayer.nowplaying.NowPlaying5Fragment;
import music.acsllc.musicplayer.nowplaying.NowPlaying6Fragment;
import music.acsllc.musicplayer.nowplaying.NowPlaying7Fragment;

@SuppressWarnings("unused")
public class NavigationUtils {

    /***
     * Open up the Album details fragment
     *
     * @param activity the {@link Context} to use
     * @param album    the {@link AlbumArt} to open
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openAlbumDetail(final Activity activity, final AlbumArt album,
                                       Pair<View, String> sharedViews) {
        Logger2.logScreen("专辑详情界面");
        Fragment newFragment;
        // The cast throws ClassCastException for any Activity that is not an AppCompatActivity. It
        // sits outside the try block below, so that exception reaches the caller instead of being
        // printed.
        final FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The shared-element path needs three things: the version check passing, a non-null
        // view/name pair, and the animations preference being on. If any one fails, the method
        // falls back to plain fade animations, and sharedViews is never read.
        if (MusicUtils.isAtLeastLollipop() && sharedViews != null
                && AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            // The image_transform transition is inflated here and then set as the new fragment's
            // shared-element enter transition, so it runs as the fragment arrives.
            Transition changeTransform = TransitionInflater.from(activity).
                    inflateTransition(R.transition.image_transform);
            // Maps the source view to the transition name. The same name is also passed as the
            // third argument of newInstance, with true as the second; the fade branch passes false
            // and null instead.
            transaction.addSharedElement(sharedViews.first, sharedViews.second);
            newFragment = AlbumDetailFragment.newInstance(album, true,
                    sharedViews.second);
            newFragment.setSharedElementEnterTransition(changeTransform);
        } else {
            // The four animations are enter and exit for this transaction, then popEnter and
            // popExit for when Back reverses it, so the fade plays in both directions.
            transaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            newFragment = AlbumDetailFragment.newInstance(album, false,
                    null);
        }

        // Looks up the fragment currently shown in the container so it can be hidden rather than
        // removed. Hiding keeps that fragment attached, and popping this back-stack entry reverses
        // the hide and removes the added fragment. On an empty container nothing is hidden and the
        // new fragment is simply added.
        Fragment mContent = fragmentManager.findFragmentById(R.id.fragment_container);
        try {
            if (mContent != null) {
                transaction.hide(mContent);
            }
            // The tag and the back-stack name are both the simple class name, so the fragment can
            // be found with findFragmentByTag and its entry popped by name. Opening two albums in
            // a row pushes two entries with the same name.
            transaction.add(R.id.fragment_container, newFragment, AlbumDetailFragment.class.getSimpleName());
            transaction.addToBackStack(AlbumDetailFragment.class.getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /***
     * Open up the Genre details fragment
     *
     * @param activity the {@link Context} to use
     * @param genre    the {@link Genre} to open
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openGenreDetail(final Activity activity, final Genre genre,
                                       Pair<View, String> sharedViews) {
        Logger2.logScreen("流派界面");
        Fragment newFragment;
        final FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (MusicUtils.isAtLeastLollipop() && sharedViews != null
                && AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            Transition changeTransform = TransitionInflater.from(activity).
                    inflateTransition(R.transition.image_transform);
            transaction.addSharedElement(sharedViews.first, sharedViews.second);
            newFragment = GenreDetailFragment.newInstance(genre, true,
                    sharedViews.second);
            newFragment.setSharedElementEnterTransition(changeTransform);
        } else {
            transaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            newFragment = GenreDetailFragment.newInstance(genre, false,
                    null);
        }

        Fragment mContent = fragmentManager.findFragmentById(R.id.fragment_container);
        try {
            if (mContent != null) {
                transaction.hide(mContent);
            }
            // Unlike the other detail openers, this one adds with no tag and an unnamed back-stack
            // entry. A genre fragment therefore cannot be looked up by tag or popped by name; only
            // a plain popBackStack removes it.
            transaction.add(R.id.fragment_container, newFragment);
            transaction.addToBackStack(null).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /***
     * Open up the Artist details fragment
     *
     * @param activity the {@link Context} to use
     * @param artist   the {@link Artist} to open
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openArtistDetail(final Activity activity, final Artist artist,
                                        Pair<View, String> sharedViews) {
        Logger2.logScreen("艺术家详情界面");
        Fragment newFragment;
        final FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (MusicUtils.isAtLeastLollipop() && sharedViews != null
                && AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            Transition changeTransform = TransitionInflater.from(activity).
                    inflateTransition(R.transition.image_transform);
            transaction.addSharedElement(sharedViews.first, sharedViews.second);
            // The artist opener follows the same three-way check as the album opener: it uses the
            // shared-element transition name only when every condition holds, and otherwise it
            // uses the fades.
            newFragment = ArtistDetailFragment.newInstance(artist, true,
                    sharedViews.second);
            newFragment.setSharedElementEnterTransition(changeTransform);
        } else {
            transaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            newFragment = ArtistDetailFragment.newInstance(artist, false,
                    null);
        }

        Fragment mContent = fragmentManager.findFragmentById(R.id.fragment_container);
        try {
            if (mContent != null) {
                transaction.hide(mContent);
            }
            // Tagged and named after ArtistDetailFragment, so a back-stack pop by that name
            // unwinds to the most recent artist entry.
            transaction.add(R.id.fragment_container, newFragment, ArtistDetailFragment.class.getSimpleName());
            transaction.addToBackStack(ArtistDetailFragment.class.getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /***
     * Open up the Folder details fragment
     *
     * @param activity the {@link Context} to use
     * @param item     the Folder (album) to open
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openFolderDetail(final Activity activity, final Album item,
                                        Pair<View, String> sharedViews) {
        Logger2.logScreen("文件夹详情界面");
        Fragment newFragment;
        final FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (MusicUtils.isAtLeastLollipop() && sharedViews != null
                && AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            Transition changeTransform = TransitionInflater.from(activity).
                    inflateTransition(R.transition.image_transform);
            transaction.addSharedElement(sharedViews.first, sharedViews.second);
            // The Album argument is handed to DirectoryDetailFragment, not to an album fragment.
            // The tag and back-stack name below come from DirectoryDetailFragment too.
            newFragment = DirectoryDetailFragment.newInstance(item, true,
                    sharedViews.second);
            newFragment.setSharedElementEnterTransition(changeTransform);
        } else {
            transaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out,
                    R.anim.activity_fade_in, R.anim.activity_fade_out);
            newFragment = DirectoryDetailFragment.newInstance(item, false,
                    null);
        }

        Fragment mContent = fragmentManager.findFragmentById(R.id.fragment_container);
        try {
            if (mContent != null) {
                transaction.hide(mContent);
            }
            transaction.add(R.id.fragment_container, newFragment, DirectoryDetailFragment.class.getSimpleName());
            transaction.addToBackStack(DirectoryDetailFragment.class.getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /***
     * Open up the Playlist details fragment
     *
     * @param activity the {@link Context} to use
     * @param playlist the {@link Playlist} to open
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openPlaylistDetail(final Activity activity, final Playlist playlist,
                                          Pair<View, String> sharedViews) {
        Logger2.logScreen("播放列表详情界面");
        Fragment newFragment;
        final FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (MusicUtils.isAtLeastLollipop() && sharedViews != null
                && AppPreferences.getInstance(activity).isAnimationsEnabled()) {
            Transition changeTransform = TransitionInflater.from(activity).
                    inflateTransition(R.transition.image_transform);
            transaction.addSharedElement(sharedViews.first, sharedViews.second);
            // Same choice as the other openers: true plus the transition name when shared elements
            // apply, and false plus null in the fade branch.
            newFragment = PlaylistDetailFragment.newInstance(playlist, true, sharedViews.second);
            newFragment.setSharedElementEnterTransition(changeTransform);
        } else {
            transaction.setCustomAnimations(R.anim.activity_fade_in, R.anim.activity_fade_out, R.anim.activity_fade_in, R.anim.activity_fade_out);
            newFragment = PlaylistDetailFragment.newInstance(playlist, false, null);
        }

        Fragment mContent = fragmentManager.findFragmentById(R.id.fragment_container);

        try {
            if (mContent != null) {
                transaction.hide(mContent);
            }
            // Tagged and pushed under PlaylistDetailFragment's simple name, matching the album,
            // artist and folder openers.
            transaction.add(R.id.fragment_container, newFragment, PlaylistDetailFragment.class.getSimpleName());
            transaction.addToBackStack(PlaylistDetailFragment.class.getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * Routes through MainActivity rather than opening a fragment directly. MainActivity must
     * recognise the action "navigate_artist" and read the artist from the extra "Extra_Artist".
     */
    public static void navigateToArtist(final Context context, final Artist artist) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("navigate_artist");
        Bundle extras = new Bundle();
        // The artist travels as a Serializable in its own Bundle, so Artist must be serializable
        // for the intent to be delivered.
        extras.putSerializable("Extra_Artist", artist);
        intent.putExtras(extras);
        // CLEAR_TOP with SINGLE_TOP means that if MainActivity is already in the task, the
        // activities above it are closed and the existing instance gets this intent in onNewIntent
        // instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);

    }

    // Simple navigation to Albums fragment
    public static void navigateToAlbum(final Context context, final AlbumArt album) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("navigate_album");
        // The receiver must read the album under the key "album", a different naming style from
        // the artist route's "Extra_Artist".
        intent.putExtra("album", album);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @SuppressWarnings("unused")
    public static void startNowPlaying(final Activity activity, boolean animate) {
        Intent intent = new Intent(activity, NowPlayingActivity.class);
        // setFlags replaces every flag on the intent with the single value 0x10000. It is applied
        // only when the preference reports system animations as disabled.
        if (!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            intent.setFlags(0x10000);
        }
        activity.startActivity(intent);
        // overridePendingTransition must follow startActivity directly to affect this launch. It
        // runs whatever the preference says, so the bottom-in animation is requested in both
        // cases.
        activity.overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_half_fade);
    }

    /**
     * The intent is built but not started; the caller decides when to launch it. It reuses the
     * MainActivity route with the action "navigate_nowplaying" and the same clear-top, single-top
     * flags as navigateToArtist.
     */
    public static Intent createNowPlayingIntent(final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("navigate_nowplaying");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    // Simple navigation Queue activity
    public static Intent createQueueIntent(final Context context) {
        // A bare explicit intent with no action, extras or flags.
        final Intent intent = new Intent(context, QueueActivity.class);
        return intent;
    }

    public static void openSettings(final Activity activity) {
        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
        if (!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            // Set before setAction, which does not touch flags, so 0x10000 stays the only flag on
            // the intent.
            settingsIntent.setFlags(0x10000);
        }
        // The action tells SettingsActivity which entry route was used. createSettingsStyleIntent
        // sends the same activity a different action.
        settingsIntent.setAction("navigate_settings");
        activity.startActivity(settingsIntent);
    }

    public static void openThemeChooser(final Activity activity) {
        // Same pattern as openSettings, pointed at ThemeColorChooserActivity with the action
        // "navigate_themes".
        Intent intent = new Intent(activity, ThemeColorChooserActivity.class);
        if (!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            intent.setFlags(0x10000);
        }
        intent.setAction("navigate_themes");
        activity.startActivity(intent);
    }

    public static void openSearch(final Activity activity) {
        // Same pattern, pointed at SearchActivity with the action "navigate_search".
        Intent intent = new Intent(activity, SearchActivity.class);
        if (!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            intent.setFlags(0x10000);
        }
        intent.setAction("navigate_search");
        activity.startActivity(intent);
    }

    public static void openEqualizer(final Activity activity) {
        // Same pattern, pointed at EqualizerActivity with the action "navigate_equalizer".
        Intent intent = new Intent(activity, EqualizerActivity.class);
        if (!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            intent.setFlags(0x10000);
        }
        intent.setAction("navigate_equalizer");
        activity.startActivity(intent);
    }

    /**
     * Returns the intent rather than starting it. SettingsActivity receives the action
     * "settings_style_selector" and finds the requested selector in "style_selector_what". A null
     * what is stored as a null extra.
     */
    public static Intent createSettingsStyleIntent(final Activity activity, final String what) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        if (!AppPreferences.getInstance(activity).isSystemAnimationsEnabled()) {
            intent.setFlags(0x10000);
        }
        intent.setAction("settings_style_selector");
        intent.putExtra("style_selector_what", what);
        return intent;
    }

    public static Fragment createNowPlayingFragment(String id) {
        // A switch on a String calls hashCode on it, so a null id throws NullPointerException. For
        // example, "timber3" gives a new NowPlaying3Fragment.
        switch (id) {
            case "timber1":
                return new NowPlaying1Fragment();
            case "timber2":
                return new NowPlaying2Fragment();
            case "timber3":
                return new NowPlaying3Fragment();
            case "timber4":
                return new NowPlaying4Fragment();
            case "timber5":
                return new NowPlaying5Fragment();
            case "timber6":
                return new NowPlaying6Fragment();
            case "timber7":
                return new NowPlaying7Fragment();
            default:
                // Any unrecognised id falls back to NowPlaying7Fragment. nowPlayingStyleIndex
                // gives index 0 for such ids, the same index it gives "timber7".
                return new NowPlaying7Fragment(); // Default to style 7
        }
    }

    public static int nowPlayingStyleIndex(String id) {
        // The index does not equal the style number for every id: "timber7" gives 0, and unknown
        // ids also give 0, as they fall back to style 7. A null id throws NullPointerException.
        switch (id) {
            case "timber1":
                return 1;
            case "timber2":
                return 2;
            case "timber3":
                return 3;
            case "timber4":
                return 4;
            case "timber5":
                return 5;
            case "timber6":
                return 6;
            case "timber7":
                return 0;
            default:
                return 0;
        }
    }

    /***
     * Open up the Folder browser fragment
     *
     * @param activity the {@link Context} to use
     */
    public static void openThemeChooserFragment(final Activity activity) {
        final FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds a FolderBrowserFragment on top of the current content using the same hide, add and
        // back-stack steps as the detail openers, but with no transition or custom animation.
        FolderBrowserFragment newFragment = new FolderBrowserFragment();
        Fragment mContent = fragmentManager.findFragmentById(R.id.fragment_container);
        try {
            if (mContent != null) {
                transaction.hide(mContent);
            }
            // The tag and back-stack name come from the instance's runtime class, so they match
            // FolderBrowserFragment's simple name.
            transaction.add(R.id.fragment_container, newFragment, newFragment.getClass().getSimpleName());
            transaction.addToBackStack(newFragment.getClass().getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public static void openSongTagEditor(final Context context, final Song item) {
        Logger2.logScreen("歌曲Tag编辑界面");
        // SongTagEditorActivity.createIntent builds the intent from the song. This method only
        // starts it from the given context.
        context.startActivity(SongTagEditorActivity.createIntent(context, item));
    }

    public static void openScanScreen(final Activity activity) {
        Logger2.logScreen("Scan Music界面");
        activity.startActivity(new Intent(activity, ScanActivity.class));
    }

    // Song multi-select activity
    public static void openSongsMultiSelect(final Activity activity, Serializable data) {
        // The data is stored under the extra key "ArgSource", so SongsMultipleSelectActivity must
        // read it under that key. Any Serializable is accepted here.
        Intent launchMultiSelect = new Intent(activity, SongsMultipleSelectActivity.class);
        launchMultiSelect.putExtra("ArgSource", data);
        activity.startActivity(launchMultiSelect);
    }

    /***
     * Open up the hidden directory fragment
     *
     * @param activity the {@link Context} to use
     */
    public static void openSettingsFragment(final Activity activity) {
        final FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds a HiddenDirectoryFragment with the same hide, add and back-stack steps, tagged with
        // its simple class name.
        HiddenDirectoryFragment newFragment = new HiddenDirectoryFragment();
        Fragment mContent = fragmentManager.findFragmentById(R.id.fragment_container);
        try {
            if (mContent != null) {
                transaction.hide(mContent);
            }
            transaction.add(R.id.fragment_container, newFragment, newFragment.getClass().getSimpleName());
            transaction.addToBackStack(newFragment.getClass().getSimpleName()).commit();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    // Simple navigation to the playlist manager
    public static void openPlaylistManager(final FragmentActivity activity) {
        // A FragmentActivity is accepted here because only startActivity is needed, with no
        // fragment transaction.
        final Intent intent = new Intent(activity, PlaylistManageActivity.class);
        activity.startActivity(intent);
    }

    public static void openAlbumEditor(final Context context, final AlbumArt album) {
        Logger2.logScreen("专辑编辑界面");
        // AlbumEditorActivity.createIntent builds the intent from the album art. This method only
        // starts it.
        context.startActivity(AlbumEditorActivity.createIntent(context, album));
    }


}
