/*
 * Runs two queries against the installed MediaStore. One goes through CursorMapper as a single;
 * the other goes through MediaQueryHelper to a URI with no provider behind it.
 */
package music.acsllc.musicplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import host.DeviceHost;
import music.acsllc.musicplayer.model.MediaQuery;

@RunWith(RobolectricTestRunner.class)
public class MediaQueryTest {

    /**
     * Every part of a built MediaQuery reaches the content resolver (selection with its arguments,
     * sort order, projection), each row is mapped, and a URI no provider serves gives no rows.
     */
    @Test
    public void aBuiltQueryIsRunWholeAndMappedRowByRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceHost.install(context);
        MediaQuery byArtist = new MediaQuery.Builder()
                .uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                .projection(new String[]{MediaStore.Audio.Media.TITLE})
                .selection(MediaStore.Audio.Media.ARTIST + " = ?")
                .selectionArgs(new String[]{"Orrin Quartet"})
                .sortOrder(MediaStore.Audio.Media.TITLE + " DESC")
                .build();
        // blockingGet waits on the calling thread. The mapper reads column 0, the only column in
        // the projection, so the list holds titles.
        List<String> titles = CursorMapper.query(context, cursor -> cursor.getString(0), byArtist).blockingGet();
        // The three Orrin Quartet songs in descending title order. A dropped selection or its
        // arguments would add other artists, and a dropped sort order could change the order.
        assertEquals(Arrays.asList("Tangent", "Small Rooms", "Blue Hour Walk"), titles);

        MediaQuery nowhere = new MediaQuery.Builder().uri(Uri.parse("content://no.such.provider/items")).build();
        // ContentResolver returns no cursor for an authority that no provider serves, and the
        // helper must turn that into an empty list.
        assertTrue(MediaQueryHelper.query(context, cursor -> cursor.getString(0), nowhere).isEmpty());
    }
}
