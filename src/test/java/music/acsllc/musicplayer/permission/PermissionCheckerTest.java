/*
 * Checks PermissionChecker against an application where READ_EXTERNAL_STORAGE is granted and
 * CAMERA denied. hasPermissions must be false if any requested permission is missing, in either
 * order. requestPermissions must call back at once, with no system request, when all are held.
 * Otherwise it must pass the whole array to the system under REQUEST_CODE without calling back.
 */
package music.acsllc.musicplayer.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Activity activity;

    @Before
    public void readHeldCameraNot() {
        // One held and one missing permission, set on the application before the activity is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void hasPermissionsIsFalseWhenAnyOneIsMissing() {
        assertTrue(PermissionChecker.hasPermissions(activity, new String[]{READ}));
        assertFalse(PermissionChecker.hasPermissions(activity, new String[]{READ, CAMERA}));
        assertFalse(PermissionChecker.hasPermissions(activity, new String[]{CAMERA, READ}));
    }

    @Test
    public void requestCallsBackAtOnceWhenAllAreHeldElseAsksTheSystem() {
        // A one-element array is a counter the lambda can change.
        int[] called = {0};
        PermissionChecker.requestPermissions(activity, new String[]{READ}, () -> called[0]++);
        assertEquals(1, called[0]);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Only CAMERA is missing, yet the system request must carry both permissions in the given
        // order, and the callback count stays at 1.
        String[] both = {READ, CAMERA};
        PermissionChecker.requestPermissions(activity, both, () -> called[0]++);
        assertEquals(1, called[0]);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionChecker.REQUEST_CODE, request.requestCode);
        assertArrayEquals(both, request.requestedPermissions);
    }
}
