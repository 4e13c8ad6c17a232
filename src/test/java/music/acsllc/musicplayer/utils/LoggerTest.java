/*
 * Checks Logger's buffering and file handling against logs/player.log in the app's files folder.
 * Lines stay in memory until a flush or a fatal entry, and only the newest 500 are kept. An
 * oversized file is trimmed to its tail before new lines are appended. setUp clears Logger's
 * static instance and deletes the file, so each test starts with no logger and no log.
 */
package music.acsllc.musicplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private Context context;
    private File file;

    @Before
    public void setUp() {
        // Without this reset, an instance from an earlier test, together with its buffer, would
        // carry over.
        ReflectionHelpers.setStaticField(Logger.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        file = new File(context.getFilesDir(), "logs/player.log");
        file.delete();
    }

    /** Lines wait in a buffer of the newest 500 until flush (or a fatal log) appends them; flush empties it. */
    @Test
    public void flushAppendsBufferedLinesOnceAndFatalFlushesAtOnce() throws IOException {
        Logger.flush(); // no instance yet: nothing to write
        assertFalse(file.exists());
        Logger logger = Logger.getInstance(context);
        // i runs from 0 to 500, which is 501 lines, one more than the buffer holds, so line0 is
        // the line dropped.
        for (int i = 0; i <= 500; i++) {
            logger.log("line" + i);
        }
        assertFalse(file.exists());
        Logger.flush();
        String text = read();
        assertTrue(text.contains(" D line500\n"));
        assertFalse(text.contains(" D line0\n"));
        Logger.flush(); // the buffer was emptied: nothing is written twice
        // The first and last positions of line500 coincide, so the second flush did not write it
        // again.
        assertEquals(text.indexOf(" D line500\n"), read().lastIndexOf(" D line500\n"));
        logger.log(new IllegalStateException("boom"), true);
        // Only the part after the earlier text is searched, so the fatal line must have been
        // appended at once, without a flush call.
        assertTrue(read().substring(text.length()).contains(" F java.lang.IllegalStateException: boom"));
    }

    /** A log file past 256 KB is cut back to its tail before new lines are appended. */
    @Test
    public void fileOver256KbKeepsOnlyItsTail() throws IOException {
        file.getParentFile().mkdirs();
        // The file gets 5 + 300 KB + 5 bytes, above the 256 KB limit, with HEAD only at the start
        // and TAIL only at the end.
        byte[] filler = new byte[300 * 1024];
        Arrays.fill(filler, (byte) 'x');
        FileOutputStream out = new FileOutputStream(file);
        out.write("HEAD\n".getBytes(StandardCharsets.US_ASCII));
        out.write(filler);
        out.write("TAIL\n".getBytes(StandardCharsets.US_ASCII));
        out.close();
        Logger.getInstance(context).log("after trim");
        Logger.flush();
        String text = read();
        // After the trim and one appended line the file is at most 256 KB, HEAD is gone, TAIL is
        // kept and the new line comes last.
        assertTrue(file.length() <= 256 * 1024);
        assertFalse(text.contains("HEAD"));
        assertTrue(text.contains("TAIL\n"));
        assertTrue(text.endsWith(" D after trim\n"));
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
