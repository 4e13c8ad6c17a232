package music.acsllc.musicplayer.playlists;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import host.AppDriver;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.SetNewPlaylistActivity;
import music.acsllc.musicplayer.utils.AppContext;

/** The playlist screens as a user meets them: the tab, its rows and popups, dialogs and sheets. */
final class PlaylistScreens {
    private PlaylistScreens() {
    }

    /**
     * A test is a new process: besides what AppDriver.musicService() starts over, AppContext (set
     * once per process) must hold this test's application, or the databases stay those of the
     * first test. Call after DeviceHost.install.
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
        AppContext.init(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
    }

    /** Scans the device, starts the app and opens the Playlists tab. */
    static MainActivity openTab() {
        AppDriver.scanLibrary();
        MainActivity main = AppDriver.launch();
        AppDriver.tap(AppDriver.viewWithText(main, "Playlists"));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Last added"), 10000);
        return main;
    }

    /** Header "+", a name, then the song picker: ticks these songs and taps Done. */
    static void create(MainActivity main, String name, String... songs) {
        typeName(main, name);
        SetNewPlaylistActivity picker = Robolectric.buildActivity(SetNewPlaylistActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.waitFor(() -> AppDriver.texts(picker).contains("Tangent"), 10000);
        for (String song : songs) AppDriver.tap(AppDriver.viewWithText(picker, song));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        AppDriver.waitFor(picker::isFinishing, 10000);
        AppDriver.waitFor(() -> count(main, name) == songs.length, 10000);
    }

    /** Header "+" and a name typed into the create dialog. */
    static void typeName(MainActivity main, String name) {
        main.findViewById(R.id.iv_add_play_list).performClick();
        AppDriver.idle();
        confirmName(name);
    }

    /** Types the name into the input dialog on top and confirms it. */
    static void confirmName(String name) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.idle();
    }

    /** The song count a playlist row shows, -1 when there is no such row. */
    static int count(Activity activity, String playlist) {
        View row = row(activity, playlist);
        if (row == null) return -1;
        return Integer.parseInt(((TextView) row.findViewById(R.id.album_artist)).getText().toString().split(" ")[0]);
    }

    /** The list row (of any list on screen) that shows this text. */
    static View row(Activity activity, String text) {
        View view = AppDriver.viewWithText(activity, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** The row's "more" button, then this item of its popup sheet. */
    static void popup(Activity activity, String rowText, String item) {
        AppDriver.tap(row(activity, rowText).findViewById(R.id.popup_menu));
        tapInDialog(item);
    }

    /** Taps the text in the dialog or sheet on top. */
    static void tapInDialog(String text) {
        AppDriver.tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /** Confirms the dialog on top with its positive button. */
    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.idle();
    }

    /** The tab header's "more" menu item (back up, restore, manage). */
    static void headerMenu(MainActivity main, int itemId) {
        main.findViewById(R.id.playlist_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        AppDriver.idle();
    }

    /** Opens the playlist's detail screen from the tab and returns its song titles. */
    static List<String> open(MainActivity main, String playlist, int songs) {
        AppDriver.tap(row(main, playlist));
        AppDriver.waitFor(() -> titles(main).size() == songs, 10000);
        return titles(main);
    }

    static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.recycler_view_songs);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    /** Drags row "from" by its handle onto row "to", as a finger does. */
    static void drag(RecyclerView list, int from, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.reorder);
        View target = list.getChildAt(to);
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        list.offsetDescendantRectToMyCoords(handle, rect);
        float y = (target.getTop() + target.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, rect.centerX(), (rect.centerY() + y) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, rect.centerX(), y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, rect.centerX(), y, 0));
        AppDriver.idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
