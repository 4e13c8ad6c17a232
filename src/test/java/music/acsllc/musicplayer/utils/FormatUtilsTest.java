/*
 * Checks FormatUtils.formatDuration on seconds: 125 gives 2:05, 3725 reaches an hour and gives
 * 1:02:05, and 59 gives 0:59 with a zero minute.
 */
package music.acsllc.musicplayer.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {
    @Test
    public void durationsUseShortPatternBelowAnHourAndLongFromAnHour() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("2:05", FormatUtils.formatDuration(context, 125));
        assertEquals("1:02:05", FormatUtils.formatDuration(context, 3725));
        // the shared builder is cleared between calls
        assertEquals("0:59", FormatUtils.formatDuration(context, 59));
    }
}
