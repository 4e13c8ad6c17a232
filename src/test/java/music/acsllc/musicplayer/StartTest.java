/*
 * Checks the app's first run on a device whose MediaStore holds the sample songs. The launcher
 * shows the Songs tab with its scan offer, and after a scan a new launch lists the device's songs.
 */
package music.acsllc.musicplayer;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherShowsTheTabsAndAScanListsTheDeviceSongs() {
        MainActivity first = AppDriver.launch();
        assertTrue(AppDriver.texts(first).contains("Songs"));
        assertTrue(AppDriver.texts(first).contains(first.getString(R.string.scan_library)));

        AppDriver.scanLibrary();
        MainActivity main = AppDriver.launch();
        // The list may fill after launch returns, so the test waits up to ten seconds for one
        // title and only then checks another.
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Signal Fires"), 10000);
        assertTrue(AppDriver.texts(main).contains("Copper Wren"));
    }
}
