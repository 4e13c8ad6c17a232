package music.acsllc.musicplayer.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folders the app keeps on its own external storage (getExternalFilesDir): playlist backups,
 * edited artwork and custom theme backgrounds. A backup rotates through three folders: files are
 * written to the working folder, which is then renamed to the backup folder, while the previous
 * backup is kept as the old (user) or temp (auto) folder.
 */
public class BackupPaths {

    private BackupPaths() {
    }

    private static String path(Context context, String name, boolean create) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            // No external storage mounted
            root = context.getFilesDir();
        }
        File dir = new File(root, name);
        // The parent always exists, so the folders can be renamed into place
        File parent = dir.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getUserBackupDir(Context context) {
        return path(context, "playlist/user/backup", false);
    }

    public static String getUserWorkingDir(Context context) {
        return path(context, "playlist/user/working", true);
    }

    public static String getUserOldDir(Context context) {
        return path(context, "playlist/user/old", false);
    }

    public static String getAutoBackupDir(Context context) {
        return path(context, "playlist/auto/backup", false);
    }

    public static String getAutoWorkingDir(Context context) {
        return path(context, "playlist/auto/working", true);
    }

    public static String getAutoTempDir(Context context) {
        return path(context, "playlist/auto/temp", false);
    }

    public static String getArtworkDir(Context context) {
        return path(context, "artwork", true);
    }

    public static String getBackgroundDir(Context context) {
        return path(context, "background", true);
    }

    // Deletes a file, or a folder with everything in it
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Moves the file into the folder. An existing file of the same name is replaced only when
     * overwrite is true. Falls back to copy and delete when the file cannot be renamed.
     */
    public static void moveFile(File file, File folder, boolean overwrite) throws IOException {
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File target = new File(folder, file.getName());
        if (target.exists()) {
            if (!overwrite) {
                return;
            }
            deleteFile(target);
        }
        if (file.renameTo(target)) {
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        file.delete();
    }
}
