package music.acsllc.musicplayer.lastfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.AppDriver;
import host.DeviceHost;
import host.LastFmServer;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.fragments.ArtistsFragment;
import music.acsllc.musicplayer.http.ApiClient;
import music.acsllc.musicplayer.http.lastfmapi.LastFmClient;
import music.acsllc.musicplayer.http.lastfmapi.LastfmApi;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

/** Last.fm: artist images on the artist screen and scrobbles at track end, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LastFmTest {
    private Application app;
    private LastFmServer server;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        AppDriver.musicService();
        server = LastFmServer.shared();
        // A test is a new process: the Last.fm clients are built again, from the stand-in's settings.
        ReflectionHelpers.setStaticField(LastFmClient.class, "instance", null);
        ReflectionHelpers.setStaticField(LastfmApi.class, "instance", null);
    }

    @Test
    public void artistScreenShowsTheImageFromLastFm() throws Exception {
        ImageView art = openArtist("Orrin Quartet");
        // The reference colour is read from the server's own picture; near allows for what
        // decoding changes.
        int expected = BitmapFactory.decodeStream(Files.newInputStream(Paths.get("stubs/lastfm/orrin_quartet.png"))).getPixel(32, 32);
        AppDriver.waitForService(() -> near(shownColor(art), expected), 10000);
    }

    @Test
    public void artistLastFmDoesNotKnowKeepsThePlaceholder() throws Exception {
        // Renames Tessa Vale to Marsh Lantern both in the MediaStore and in the retriever's tags
        // below, so whichever source the app reads, the artist is unknown to the server.
        ContentValues tags = new ContentValues();
        tags.put(MediaStore.Audio.Media.ARTIST, "Marsh Lantern");
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tags,
                MediaStore.Audio.Media.ARTIST + " = ?", new String[]{"Tessa Vale"});
        for (String[] row : DeviceHost.rows("tags.tsv")) {
            if (row[2].equals("Tessa Vale")) {
                ShadowMediaMetadataRetriever.addMetadata(DeviceHost.deviceFile(row[0]).getCanonicalPath(),
                        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Marsh Lantern");
            }
        }
        ImageView art = openArtist("Marsh Lantern");
        // Waits until the shared HTTP client has no running calls, then lets one more second pass,
        // so a late image would already have replaced the placeholder.
        AppDriver.waitForService(() -> ApiClient.getInstance().client.dispatcher().runningCallsCount() == 0, 10000);
        AppDriver.waitForService(() -> true, 1000);
        // Drawables loaded from the same resource share one constant state, while a loaded image
        // would bring its own.
        assertSame(art.getContext().getDrawable(ThemeHelper.getArtistIcon(art.getContext())).getConstantState(),
                art.getDrawable().getConstantState());
    }

    @Test
    public void finishedTrackIsScrobbledOnlyWithASession() {
        MainActivity main = AppDriver.launchWithLibrary();
        // The server is shared across tests, so scrobbles sent earlier are counted and only new
        // ones are compared.
        int before = server.scrobbles().size();
        AppDriver.tap(AppDriver.viewWithText(main, "Signal Fires"));
        AppDriver.waitForService(PlaybackController::isPlaying, 10000);
        // No session is stored yet: running the clock 187 s on, until Small Rooms plays, must send
        // nothing.
        listenToTheEnd(187, "Small Rooms");
        assertEquals(before, server.scrobbles().size());

        // With a session key stored, Small Rooms played through its 175 s is the track expected at
        // the server.
        app.getSharedPreferences("lastfm", 0).edit().putString("session_key", "stub-session").apply();
        listenToTheEnd(175, "Tangent");
        AppDriver.waitForService(() -> server.scrobbles().size() > before, 10000);
        List<LastFmServer.Scrobble> scrobbles = server.scrobbles();
        // Exactly one new scrobble: the track that ended without a session is not sent afterwards.
        assertEquals(before + 1, scrobbles.size());
        LastFmServer.Scrobble scrobble = scrobbles.get(before);
        assertEquals("Orrin Quartet - Small Rooms", scrobble.artist + " - " + scrobble.track);
        // Stamped with the track's start: the time of the scrobble less the track's 175 s.
        assertTrue(Math.abs(scrobble.timestamp - (System.currentTimeMillis() / 1000 - 175)) < 30);
    }

    /** Lets the device clock run past the end of the playing track, ten seconds at a time, until the next one plays. */
    private void listenToTheEnd(int seconds, String nextTitle) {
        // Steps of 10 s while heard stays within seconds: for 187 that is heard 0 to 180, so 19
        // steps or 190 s; for 175 it is 18 steps or 180 s, in each case just past the end.
        for (int heard = 0; heard <= seconds; heard += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            AppDriver.musicService();
            AppDriver.idle();
        }
        // The next title must be the one playing; isPlaying alone would already hold before the
        // track ended.
        AppDriver.waitForService(() -> PlaybackController.isPlaying() && PlayerBroadcastRelay.currentSong != null
                && nextTitle.equals(PlayerBroadcastRelay.currentSong.title), 10000);
    }

    /** Artists tab, then the artist's row: the artist screen's image view. */
    private ImageView openArtist(String name) {
        MainActivity main = AppDriver.launchWithLibrary();
        AppDriver.tap(AppDriver.viewWithText(main, main.getString(R.string.artists)));
        // The tab's rows appear after its data loads, so the row is waited for before it is
        // tapped.
        AppDriver.waitForService(() -> find(artistsTab(main), name) != null, 10000);
        AppDriver.tap(find(artistsTab(main), name));
        AppDriver.waitForService(() -> main.findViewById(R.id.artist_art) != null, 10000);
        return main.findViewById(R.id.artist_art);
    }

    private static View artistsTab(MainActivity main) {
        // The tabs are child fragments of the fragment in fragment_container; the method returns
        // null while no ArtistsFragment is among them.
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment tab : tabs.getChildFragmentManager().getFragments()) {
            if (tab instanceof ArtistsFragment) return tab.getView();
        }
        return null;
    }

    private static View find(View view, String text) {
        // Subtrees that are not VISIBLE are skipped, so a title on a hidden page is not matched.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against the TextView's CharSequence, which need not be a String.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The colour in the middle of the image the view shows, or 0 while it shows no loaded image. */
    private static int shownColor(ImageView view) {
        Drawable drawable = view.getDrawable();
        // While a crossfade shows, layer 1 of the TransitionDrawable is the incoming image, the
        // one loaded.
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        // Only Glide's bitmap drawable and a plain BitmapDrawable give a bitmap; any other
        // drawable gives null and so 0.
        Bitmap bitmap = drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap()
                : drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Same colour, allowing for Glide's 16-bit decoding. */
    private static boolean near(int shown, int expected) {
        // Shifts 0, 8, 16 and 24 give blue, green, red and alpha, and each may differ by up to 8:
        // 0xFF336699 against 0xFF30689A differs by 1, 2, 3 and 0, so it is near.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((shown >> shift & 0xff) - (expected >> shift & 0xff)) > 8) return false;
        }
        return true;
    }
}
