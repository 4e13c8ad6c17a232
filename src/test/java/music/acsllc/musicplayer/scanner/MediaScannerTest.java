/*
 * Tests MediaScanner.scan on sample files that DeviceHost installs. Each test records the
 * listener's calls into a shared list and asserts their exact order. The tests cover these cases:
 * a path that appears in both input lists, empty input, a MediaStore path whose file is gone, the
 * short-file filter, and cancelling at two different times. Completion and cancel results show up
 * only after the main looper runs, so the tests call idle or idleMainLooper before asserting.
 */
package music.acsllc.musicplayer.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.android.internal.os.BackgroundThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.utils.AppContext;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    /**
     * Holds one entry per listener call, in order: a path for each onScanned and "done" for each
     * onScanComplete. It is synchronized because the test thread polls it while the scanner's
     * callbacks add to it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Canonical paths of three Rock sample files, set in device() before each test.
     */
    private String rust, fires, low;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        // the app context of this test, as App.onCreate sets it in a new process
        ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
        AppContext.init(RuntimeEnvironment.getApplication());
        rust = path("Music/Rock/01 Rust Belt Morning.wav");
        fires = path("Music/Rock/02 Signal Fires.wav");
        low = path("Music/Rock/03 Low Ceiling.wav");
    }

    @Test
    public void eachPathIsScannedOnceThenTheScanCompletesOnce() {
        // a path in both lists is handed over once
        MediaScanner scanner = scan(Arrays.asList(rust, fires), Arrays.asList(fires, rust), false, null);
        AppDriver.waitFor(() -> calls.contains("done"), 10000);
        AppDriver.idle();
        // Paths come out in the order of the files list, and the duplicates from the mediaStore
        // list are skipped. "done" comes last and appears exactly once.
        assertEquals(Arrays.asList(rust, fires, "done"), calls);
        assertEquals(Arrays.asList(rust, fires), scanner.getScannedFiles());

        // nothing to scan: finished at once, completes once
        calls.clear();
        MediaScanner empty = scan(Collections.emptyList(), Collections.emptyList(), false, null);
        // With no work the scanner is finished as soon as scan returns. "done" appears only after
        // the main looper runs.
        assertTrue(empty.isFinished());
        AppDriver.idle();
        assertEquals(Collections.singletonList("done"), calls);
    }

    @Test
    public void aMediaStorePathWhoseFileIsGoneIsDropped() {
        // Deletes the file so that its MediaStore row points at nothing.
        assertTrue(new File(rust).delete());
        MediaScanner scanner = scan(Collections.emptyList(), Collections.singletonList(rust), false, null);
        AppDriver.waitFor(() -> calls.contains("done"), 10000);
        // The row for the deleted file is removed, while the row for fires is left alone because
        // fires was not in the mediaStore list.
        assertEquals(0, mediaStoreRows(rust));
        assertEquals(1, mediaStoreRows(fires));
        // A file that no longer exists is not counted as scanned.
        assertTrue(scanner.getScannedFiles().isEmpty());
    }

    @Test
    public void ignoreShortFileLeavesFilesUnder50KbOut() throws Exception {
        File big = DeviceHost.deviceFile("Music/Rock/04 Long Take.wav");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 60 * 1024 = 61440 bytes, which is over the 50 KB limit. Low Ceiling's 48 KB is under
            // it.
            file.setLength(60 * 1024);
        }
        // Low Ceiling is 48 KB
        MediaScanner scanner = scan(Arrays.asList(low, big.getCanonicalPath()), Collections.emptyList(), true, null);
        AppDriver.waitFor(() -> calls.contains("done"), 10000);
        // With ignoreShortFile set to true, only the 60 KB file is scanned.
        assertEquals(Collections.singletonList(big.getCanonicalPath()), scanner.getScannedFiles());
    }

    @Test
    public void cancelStopsFurtherListenerCalls() throws Exception {
        // cancelled from the first onScanned: the files still in hand are not reported
        MediaScanner[] midway = new MediaScanner[1];
        // The one-element array lets the lambda reach the scanner, whose reference is only known
        // after scan returns.
        midway[0] = scan(Arrays.asList(rust, fires, low), Collections.emptyList(), false, () -> midway[0].cancel());
        AppDriver.waitFor(() -> !calls.isEmpty(), 10000);
        CountDownLatch drained = new CountDownLatch(1);
        // Queues a task on BackgroundThread's executor and waits for it to run. Work queued
        // earlier on that thread has drained by then, so no late callback can follow.
        BackgroundThread.getExecutor().execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        AppDriver.idle();
        // Only rust was reported. The cancel from its callback stopped fires and low from being
        // reported.
        assertEquals(Collections.singletonList(rust), calls);
        assertTrue(midway[0].isFinished());

        // cancelled after the scan ended but before its calls reached the main thread
        calls.clear();
        MediaScanner ended = scan(Arrays.asList(rust, fires), Collections.emptyList(), false, null);
        long end = System.currentTimeMillis() + 10000;
        while (!ended.isFinished() && System.currentTimeMillis() < end) Thread.sleep(10);
        ended.cancel();
        // Runs the queued main-thread work only after cancel, so the empty list below shows that
        // cancel suppresses calls already posted.
        ShadowLooper.idleMainLooper();
        assertTrue(ended.isFinished());
        assertEquals(Collections.emptyList(), calls);
    }

    /** Scans, recording each listener call (the path, or "done"); onFirst runs at the first onScanned. */
    private MediaScanner scan(List<String> files, List<String> mediaStore, boolean ignoreShortFile, Runnable onFirst) {
        return MediaScanner.scan(files, mediaStore, false, ignoreShortFile, new MediaScanner.ScanListener() {
            @Override
            public void onScanned(String path) {
                calls.add(path);
                // The size check makes onFirst run for the first path only.
                if (onFirst != null && calls.size() == 1) onFirst.run();
            }

            @Override
            public void onScanComplete() {
                calls.add("done");
            }
        });
    }

    private static int mediaStoreRows(String path) {
        // Counts rows in the external MediaStore files table whose _data column equals the path.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), null, "_data = ?", new String[]{path}, null)) {
            return cursor.getCount();
        }
    }

    private static String path(String relative) throws Exception {
        // Canonical form lets these paths compare equal with the lists that getScannedFiles
        // returns, as the assertions need.
        return DeviceHost.deviceFile(relative).getCanonicalPath();
    }
}
