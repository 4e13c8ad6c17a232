package music.acsllc.musicplayer.permission;

/**
 * Told once all requested permissions are held.
 */
public interface PermissionCallback {
    void onPermissionsGranted();
}
