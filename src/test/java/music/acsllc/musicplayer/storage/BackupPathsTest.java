/*
 * Checks BackupPaths against the app's external files folder. The first test sorts the folder
 * getters into those that create their folder and those that leave it to be renamed into place.
 * The second covers how moveFile treats an existing target and a missing destination folder, and
 * the third checks that deleteFile removes a whole tree. write and read are small UTF-8 helpers
 * for the test files.
 */
package music.acsllc.musicplayer.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupPathsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every path the getters return must lie under this folder.
     */
    private final File root = context.getExternalFilesDir(null);

    @Test
    public void workingArtworkAndBackgroundFoldersAreMadeButNotTheRotatingOnes() {
        // folders written into exist; those renamed into place only have their parent
        for (String dir : new String[]{BackupPaths.getUserWorkingDir(context), BackupPaths.getAutoWorkingDir(context),
                BackupPaths.getArtworkDir(context), BackupPaths.getBackgroundDir(context)}) {
            assertTrue(dir, dir.startsWith(root.getAbsolutePath()) && new File(dir).isDirectory());
        }
        for (String dir : new String[]{BackupPaths.getUserBackupDir(context), BackupPaths.getUserOldDir(context),
                BackupPaths.getAutoBackupDir(context), BackupPaths.getAutoTempDir(context)}) {
            assertTrue(dir, dir.startsWith(root.getAbsolutePath()) && new File(dir).getParentFile().isDirectory());
            // The folder must be absent, not merely empty, so a getter that created it would fail
            // here.
            assertFalse(dir, new File(dir).exists());
        }
    }

    @Test
    public void moveFileKeepsOrReplacesTheTargetAndMakesAMissingFolder() throws Exception {
        File folder = new File(root, "missing/folder");
        File first = write(new File(root, "a.txt"), "old");
        // The destination folder does not exist yet, so moveFile has to create missing/folder
        // before a.txt can land in it; the source must be gone afterwards.
        BackupPaths.moveFile(first, folder, false);
        File target = new File(folder, "a.txt");
        assertEquals("old", read(target));
        assertFalse(first.exists());

        // without overwrite neither file changes
        File second = write(new File(root, "a.txt"), "new");
        BackupPaths.moveFile(second, folder, false);
        assertEquals("old", read(target));
        assertEquals("new", read(second));

        // The same move with overwrite true replaces "old" with "new" and removes the source.
        BackupPaths.moveFile(second, folder, true);
        assertEquals("new", read(target));
        assertFalse(second.exists());
    }

    @Test
    public void deleteFileRemovesAFolderTree() throws Exception {
        File tree = new File(root, "tree");
        // Files at two depths make the tree non-empty below its top level, so only a delete that
        // recurses removes it all.
        write(new File(tree, "a/b/c.txt"), "x");
        write(new File(tree, "d.txt"), "y");
        BackupPaths.deleteFile(tree);
        assertFalse(tree.exists());
    }

    private static File write(File file, String text) throws Exception {
        // mkdirs creates every missing parent, which a file such as a/b/c.txt needs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
