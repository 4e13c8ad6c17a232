/*
 * Checks three device-facing helpers. LanguageUtils.applyLanguage is tried with out-of-range and
 * known language indexes. ConnectionStatus is checked against the active network set on the
 * shadowed ConnectivityManager, and DeviceUtils.getStoragePaths against a context that reports
 * chosen external files folders. Tests that touch process-wide state (the default locale,
 * AppContext's static instance, DeviceUtils.internalStorage) save it first and restore it in
 * finally, so later tests see the old values. network() builds the NetworkInfo values the
 * connectivity test swaps in.
 */
package music.acsllc.musicplayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

    /** An unknown language index keeps the context; a known one switches the locale of the returned and given contexts. */
    @Test
    public void applyLanguageSwitchesLocaleOnlyForKnownIndex() {
        Context context = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        try {
            // languageNames.length is one past the last valid index and -1 is one below the first;
            // both must hand back the same context object unchanged.
            assertSame(context, LanguageUtils.applyLanguage(context, LanguageUtils.languageNames.length));
            assertSame(context, LanguageUtils.applyLanguage(context, -1));
            // Index 3 is expected to give French; both the returned context and the one passed in
            // must report "fr", so the switch also reaches the given context's resources.
            Context french = LanguageUtils.applyLanguage(context, 3);
            assertEquals("fr", french.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals("fr", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            // The default locale is put back even when an assert fails, because it is shared by
            // every test in the process.
            Locale.setDefault(before);
        }
    }

    /** Connecting counts as available but not connected; wifi needs a connected TYPE_WIFI network. */
    @Test
    public void connectionStateFollowsActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // While wifi is only connecting, the network counts as available but neither connected nor
        // wifi-connected.
        shadowOf(manager).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTING, ConnectivityManager.TYPE_WIFI));
        assertTrue(ConnectionStatus.isNetworkAvailable(context));
        assertFalse(ConnectionStatus.isConnected(context));
        assertFalse(ConnectionStatus.isWifiConnected(context));
        // A connected mobile network is connected but not wifi.
        shadowOf(manager).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE));
        assertTrue(ConnectionStatus.isConnected(context));
        assertFalse(ConnectionStatus.isWifiConnected(context));
        shadowOf(manager).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI));
        assertTrue(ConnectionStatus.isWifiConnected(context));
        // With no active network at all, nothing is available.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(ConnectionStatus.isNetworkAvailable(context));
    }

    /** Storage paths are the roots of the removable volumes, without the internal storage. */
    @Test
    public void storagePathsListRemovableRootsOnly() {
        // AppContext's private static instance is read by reflection so the original can be
        // restored in finally.
        Object savedContext = ReflectionHelpers.getStaticField(AppContext.class, "instance");
        String savedInternal = DeviceUtils.internalStorage;
        try {
            DeviceUtils.internalStorage = "/storage/emulated/0";
            // The list holds the internal folder, a null entry and a removable volume's folder;
            // only the removable root, the part before /Android/data, may be returned.
            final File[] dirs = {new File("/storage/emulated/0/Android/data/p/files"), null,
                    new File("/storage/1A2B-3C4D/Android/data/p/files")};
            ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
            // Only getExternalFilesDirs is overridden; every other call reaches the real
            // application.
            AppContext.init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
                @Override
                public File[] getExternalFilesDirs(String type) {
                    return dirs;
                }
            });
            assertEquals(Collections.singletonList("/storage/1A2B-3C4D"), DeviceUtils.getStoragePaths());
        } finally {
            ReflectionHelpers.setStaticField(AppContext.class, "instance", savedContext);
            DeviceUtils.internalStorage = savedInternal;
        }
    }

    private static NetworkInfo network(NetworkInfo.State state, int type) {
        // Only CONNECTED maps to the CONNECTED detailed state; every other state becomes
        // CONNECTING, which covers the two states the test uses.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.CONNECTING;
        // The arguments are detailed state, network type, subtype 0, available true and the coarse
        // state.
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }
}
