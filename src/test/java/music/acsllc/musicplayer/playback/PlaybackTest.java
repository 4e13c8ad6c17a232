/*
 * Exercises local playback end to end. Screens are launched and songs tapped; the tests then read
 * the queue, queue position, repeat mode and playing state through PlaybackController, the mini
 * player's title view and PlayerBroadcastRelay. Other cases push events in from outside: audio
 * focus changes through the AudioManager shadow, the noisy broadcast, and a deleted file made to
 * fail through ShadowMediaPlayer. The static helpers playFromSongsTab, miniPlayerTitle, pathOf,
 * titleOf and tap are also called by the other tests in this package, so changing them changes
 * those tests too. Most checks poll through AppDriver.waitForService with a millisecond timeout
 * rather than asserting at once.
 */
package music.acsllc.musicplayer.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.QueueActivity;
import music.acsllc.musicplayer.activities.StartUpActivity;
import music.acsllc.musicplayer.helpers.RepeatMode;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

/** Job 7: local playback through PlaybackController and MusicService, driven from the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        // The returned service is discarded; only the call is needed before each test.
        AppDriver.musicService();
    }

    @Test
    public void scanFillsTheLibraryDatabaseFromTheMediaStore() throws Exception {
        launch();
        AppDriver.scanLibrary();
        List<String> expected = new ArrayList<>();
        // Expected paths come from the first column of each tags.tsv row, mapped to device files.
        // Both sides are canonicalised, so the same file reached through different path spellings
        // compares equal.
        for (String[] row : DeviceHost.rows("tags.tsv")) expected.add(DeviceHost.deviceFile(row[0]).getCanonicalPath());
        List<String> paths = new ArrayList<>();
        for (String path : MusicLibraryStore.getInstance().getTrackPaths()) paths.add(new File(path).getCanonicalPath());
        // Compared as sorted sets, so order and repeated paths do not affect the result.
        assertEquals(new java.util.TreeSet<>(expected), new java.util.TreeSet<>(paths));
    }

    @Test
    public void tappingASongPlaysTheListFromThatSong() {
        MainActivity main = playFromSongsTab("Signal Fires");
        long[] queue = PlaybackController.getQueue();
        // Tapping one song queues the whole list of eight songs.
        assertEquals(8, queue.length);
        // The entry right after the current position is the next song in the list, so the queue
        // runs onward from the tapped song.
        assertEquals("Small Rooms", titleOf(queue[PlaybackController.getQueuePosition() + 1]));
        assertEquals("Signal Fires", miniPlayerTitle(main));
        // getDuration grows while a song plays, so it is read here as elapsed time. It must pass
        // this reading by more than a second to show that playback is moving.
        long before = PlaybackController.getDuration();
        AppDriver.waitForService(() -> PlaybackController.getDuration() > before + 1000, 10000);
    }

    @Test
    public void miniPlayerPausesAndResumes() {
        MainActivity main = playFromSongsTab("Signal Fires");
        tap(main.findViewById(R.id.play_pause));
        // Both the controller and the relay's playing flag must agree before the pause counts as
        // seen.
        AppDriver.waitForService(() -> !PlaybackController.isPlaying() && !PlayerBroadcastRelay.playing, 10000);
        long paused = PlaybackController.getDuration();
        // An always-true wait lets time pass; while paused, the reading must not move during it.
        AppDriver.waitForService(() -> true, 1000);
        assertEquals(paused, PlaybackController.getDuration());
        tap(main.findViewById(R.id.play_pause));
        AppDriver.waitForService(() -> PlaybackController.isPlaying() && PlayerBroadcastRelay.playing, 10000);
        // After resuming, elapsed time must pass the paused reading by more than half a second.
        AppDriver.waitForService(() -> PlaybackController.getDuration() > paused + 500, 10000);
    }

    @Test
    public void miniPlayerSkipsToNextAndPrevious() {
        MainActivity main = playFromSongsTab("Signal Fires");
        tap(main.findViewById(R.id.next));
        AppDriver.waitForService(() -> "Small Rooms".equals(miniPlayerTitle(main)) && PlaybackController.isPlaying(), 10000);
        tap(main.findViewById(R.id.previous));
        AppDriver.waitForService(() -> "Signal Fires".equals(miniPlayerTitle(main)) && PlaybackController.isPlaying(), 10000);
    }

    @Test
    public void miniPlayerSeekBarSeeks() {
        MainActivity main = playFromSongsTab("Signal Fires");
        SeekBar seekBar = main.findViewById(R.id.song_progress);
        // Max is the song's length in milliseconds, 187000 for Signal Fires. Waiting for it
        // ensures the bar is bound to this song before the key press.
        AppDriver.waitForService(() -> seekBar.getMax() == 187000, 10000);
        // AbsSeekBar steps by its key increment, which defaults to max/20: 187000/20 = 9350 ms, so
        // the progress becomes 9350, above the 5000 asserted next.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        long target = seekBar.getProgress();
        assertTrue(target > 5000);
        // Seeking is shown by the position landing in [target, target + 5000): at or past the seek
        // point, but not far beyond it.
        AppDriver.waitForService(() -> PlaybackController.getDuration() >= target, 10000);
        assertTrue(PlaybackController.getDuration() < target + 5000);
    }

    @Test
    public void shuffleAllPlaysTheWholeLibraryShuffled() {
        MainActivity main = AppDriver.launchWithLibrary();
        tap(AppDriver.viewWithText(main, "Shuffle all"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // Shuffle all is reported as the SHUFFLE_ALL repeat mode, not as a separate flag.
        assertEquals(RepeatMode.SHUFFLE_ALL, PlaybackController.getRepeatMode());
        assertEquals(8, PlaybackController.getQueue().length);
    }

    @Test
    public void queueScreenMenuCyclesTheRepeatMode() {
        MainActivity main = playFromSongsTab("Signal Fires");
        tap(main.findViewById(R.id.iv_open_play_queue));
        // Robolectric does not start activities by itself, so the queue screen is built from the
        // intent the tap started.
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.waitForService(() -> true, 500);
        // Each menu_shuffle click steps the mode, LOOP_NONE to LOOP_ONE to LOOP_ALL. Each step is
        // awaited before the next click, so a lost click fails rather than being skipped.
        assertEquals(RepeatMode.LOOP_NONE, PlaybackController.getRepeatMode());
        shadowOf(queue).clickMenuItem(R.id.menu_shuffle);
        AppDriver.waitForService(() -> PlaybackController.getRepeatMode() == RepeatMode.LOOP_ONE, 10000);
        shadowOf(queue).clickMenuItem(R.id.menu_shuffle);
        AppDriver.waitForService(() -> PlaybackController.getRepeatMode() == RepeatMode.LOOP_ALL, 10000);
    }

    @Test
    public void playsAreRecordedInMostPlayedAndRecentlyPlayed() {
        MainActivity main = playFromSongsTab("Signal Fires");
        tap(main.findViewById(R.id.next));
        AppDriver.waitForService(() -> "Small Rooms".equals(miniPlayerTitle(main)), 10000);
        // A fresh main screen, so the playlists are read as a new launch loads them.
        MainActivity again = launch();
        tap(AppDriver.viewWithText(again, "Playlists"));
        AppDriver.waitForService(() -> AppDriver.viewWithText(again, again.getString(R.string.playlist_recently_played)) != null, 10000);
        tap(AppDriver.viewWithText(again, again.getString(R.string.playlist_recently_played)));
        AppDriver.waitForService(() -> AppDriver.texts(again).contains("Small Rooms"), 10000);
        List<String> texts = AppDriver.texts(again);
        // Recently played lists the later play first: Small Rooms was played after Signal Fires.
        assertTrue(texts.indexOf("Small Rooms") < texts.indexOf("Signal Fires"));
        // A song never played must not appear.
        assertFalse(texts.contains("Tangent"));
    }

    /** A song already queued is moved by "play next", never queued twice; the current song stays. */
    @Test
    public void playNextMovesAQueuedSongInsteadOfAddingItAgain() {
        MainActivity main = playFromSongsTab("Signal Fires");
        // A mutable copy that the test edits the way the service is expected to edit its own
        // queue, then compares against it.
        List<Long> queue = asList(PlaybackController.getQueue());
        int current = PlaybackController.getQueuePosition();
        // The last song moves, so removing it does not shift the current index, and it goes in at
        // current + 1. With current 2 in eight songs, index 7 moves to index 3.
        Long later = queue.get(queue.size() - 1);
        PlaybackController.enqueueNext(main, new long[]{later}, -1, MusicUtils.MediaGroup.NA);
        queue.remove(later);
        queue.add(current + 1, later);
        AppDriver.waitForService(() -> asList(PlaybackController.getQueue()).equals(queue), 10000);

        // One from before the current song: the current song's position moves back with it.
        Long earlier = queue.get(0);
        PlaybackController.enqueueNext(main, new long[]{earlier}, -1, MusicUtils.MediaGroup.NA);
        // Removing index 0 shifts the current song down to current − 1, so inserting at current
        // puts the moved song right after it. With current 2, the song at 0 goes to 2 and the
        // current song sits at 1. This needs current above 0; otherwise index 0 would be the
        // current song itself.
        queue.remove(earlier);
        queue.add(current, earlier);
        AppDriver.waitForService(() -> asList(PlaybackController.getQueue()).equals(queue), 10000);
        // The controller's position must follow the current song's shift, not stay at the old
        // index.
        assertEquals(current - 1, PlaybackController.getQueuePosition());
        assertEquals("Signal Fires", miniPlayerTitle(main));
    }

    /** Another app's sound pauses playback, a short interruption resumes after it, and unplugged headphones pause it. */
    @Test
    public void audioFocusLossAndUnpluggedHeadphonesPausePlayback() {
        MainActivity main = playFromSongsTab("Signal Fires");
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The listener the player registered with its last focus request; calling it directly
        // delivers focus changes as the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss must pause, and the gain that follows must resume without any user
        // action.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppDriver.waitForService(() -> !PlaybackController.isPlaying(), 10000);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppDriver.waitForService(PlaybackController::isPlaying, 10000);

        // The noisy broadcast is what headphones being unplugged sends; it must pause without
        // focus changing.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppDriver.waitForService(() -> !PlaybackController.isPlaying(), 10000);
    }

    /** Without audio focus (a call) nothing starts, and the player does not claim to play. */
    @Test
    public void aDeniedAudioFocusLeavesThePlayerStopped() {
        MainActivity main = AppDriver.launchWithLibrary();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The next focus request is answered with FAILED, so the request made by the tap is
        // refused.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tap(AppDriver.viewWithText(main, "Signal Fires"));
        // Waits only until the focus request has been made; the idle that follows runs whatever
        // comes after the refusal, before the check.
        AppDriver.waitForService(() -> shadowOf(audio).getLastAudioFocusRequest() != null, 10000);
        AppDriver.idle();
        assertFalse(PlaybackController.isPlaying());
    }

    /** In repeat-current, a song whose file is gone is passed over for the next one. */
    @Test
    public void repeatCurrentPassesOverASongWhoseFileIsGone() {
        MainActivity main = playFromSongsTab("Signal Fires");
        long[] queue = PlaybackController.getQueue();
        int position = PlaybackController.getQueuePosition();
        // The song after the current one is the one made unplayable; the one after that is where
        // playback should land.
        String gone = pathOf(queue[position + 1]);
        String after = titleOf(queue[position + 2]);
        assertTrue(new File(gone).delete());
        // ShadowMediaPlayer does not read files, so this makes setting the deleted path as a data
        // source throw IOException, as a missing file would on a device.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("no such file"));
        tap(main.findViewById(R.id.iv_open_play_queue));
        QueueActivity queueScreen = Robolectric.buildActivity(QueueActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.waitForService(() -> true, 500);
        // One click from the default LOOP_NONE gives LOOP_ONE, awaited on the next line.
        shadowOf(queueScreen).clickMenuItem(R.id.menu_shuffle);
        AppDriver.waitForService(() -> PlaybackController.getRepeatMode() == RepeatMode.LOOP_ONE, 10000);
        // Next moves to position + 1, whose file fails, so the player must pass over it to
        // position + 2 and be playing there.
        tap(main.findViewById(R.id.next));
        AppDriver.waitForService(() -> after.equals(miniPlayerTitle(main)) && PlaybackController.isPlaying(), 10000);
    }

    /**
     * Boxes the ids so that List.equals, remove(Object) and add(int, Object) can be used on the
     * expected queue.
     */
    private static List<Long> asList(long[] ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) list.add(id);
        return list;
    }

    /**
     * Each MainActivity controller made by launch, so the lifecycle of those screens can be driven
     * later.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** AppDriver.launch, keeping the screens so that the user can leave them. */
    MainActivity launch() {
        // StartUpActivity is created first and MainActivity is built from the intent it started,
        // so the launch follows the app's own entry path.
        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        screens.add(main);
        AppDriver.idle();
        return main.get();
    }

    /**
     * Launches with the library, taps the row holding this title, and waits up to 10 s for
     * playback with that title shown in the mini player.
     */
    static MainActivity playFromSongsTab(String title) {
        MainActivity main = AppDriver.launchWithLibrary();
        tap(AppDriver.viewWithText(main, title));
        AppDriver.waitForService(() -> PlaybackController.isPlaying() && title.equals(miniPlayerTitle(main)), 10000);
        return main;
    }

    static String miniPlayerTitle(MainActivity main) {
        // The mini player's title view, whose text changes to the song now playing.
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    static String pathOf(long songId) {
        // Takes the first emission of the song list and scans it linearly for a matching id.
        for (music.acsllc.musicplayer.model.Song song : music.acsllc.musicplayer.data.DataManager.getInstance().getSongs().blockingFirst()) {
            if (song.songId == songId) return song.path;
        }
        // Null when no song in the library has this id.
        return null;
    }

    static String titleOf(long songId) {
        for (music.acsllc.musicplayer.model.Song song : music.acsllc.musicplayer.data.DataManager.getInstance().getSongs().blockingFirst()) {
            if (song.songId == songId) return song.title;
        }
        return null;
    }

    /**
     * Climbs the parents until a view has a click listener or is clickable, so text inside a list
     * row clicks the row itself. The caller must pass a view with such an ancestor.
     */
    static void tap(View view) {
        while (!view.hasOnClickListeners() && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
