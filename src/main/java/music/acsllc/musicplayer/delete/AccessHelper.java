package music.acsllc.musicplayer.delete;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;

import java.io.File;

import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;

/**
 * Write access to files on removable storage through the Storage Access Framework. The user picks
 * the root of the storage volume once; its tree URI is kept in AppPreferences.
 */
public class AccessHelper {

    private static final int REQUEST_CODE = 0x4143;

    private final Callback callback;

    private String requestedPath;

    public AccessHelper(Callback callback) {
        this.callback = callback;
    }

    // The stored tree URI, or null before access was granted
    public static String getTreeUri() {
        return AppPreferences.getInstance(AppContext.getInstance().getContext()).getDocumentTreeUri();
    }

    /**
     * The root folder of the storage volume that holds the file, or its parent folder when no
     * volume of this app contains it.
     */
    public static String getAccessPath(File file) {
        String path = file.getAbsolutePath();
        for (File dir : ContextCompat.getExternalFilesDirs(AppContext.getInstance().getContext(), null)) {
            if (dir == null) {
                continue;
            }
            String root = dir.getAbsolutePath();
            int appDir = root.indexOf("/Android/data/");
            if (appDir > 0) {
                root = root.substring(0, appDir);
            }
            if (path.startsWith(root + "/")) {
                return root;
            }
        }
        return file.getParent();
    }

    // Asks the user to pick the folder of path in the system folder picker
    public void requestAccess(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        requestedPath = path;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            callback.onDenied();
        }
    }

    /**
     * Returns false for results of other requests. A picked folder that is not the root of a
     * storage volume counts as denied.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            callback.onCancelled();
            return true;
        }
        Uri treeUri = data.getData();
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        if (!treeId.endsWith(":") || (requestedPath != null && !isVolumeOf(treeId, requestedPath))) {
            callback.onDenied();
            return true;
        }
        Context context = AppContext.getInstance().getContext();
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        AppPreferences.getInstance(context).setDocumentTreeUri(treeUri.toString());
        callback.onGranted();
        return true;
    }

    /**
     * Walks down the tree to the file, one path segment below the volume root at a time. Null when
     * a segment is missing.
     */
    public DocumentFile findDocumentFile(Uri treeUri, File file) {
        DocumentFile document = DocumentFile.fromTreeUri(AppContext.getInstance().getContext(), treeUri);
        String relative = file.getAbsolutePath().substring(getAccessPath(file).length());
        for (String segment : relative.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (document == null) {
                return null;
            }
            document = document.findFile(segment);
        }
        return document;
    }

    // Whether the volume root with this tree document id holds path
    private static boolean isVolumeOf(String treeId, String path) {
        String volume = treeId.substring(0, treeId.length() - 1);
        if ("primary".equals(volume)) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            return (path + "/").startsWith(root + "/");
        }
        return (path + "/").contains("/" + volume + "/");
    }

    public interface Callback {
        void onGranted();

        void onDenied();

        void onCancelled();
    }
}
