package music.acsllc.musicplayer.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import music.acsllc.musicplayer.model.folder.FolderItem;

public class MediaFileUtils {

    /**
     * Text after the last dot of the file name, without the dot; "" when there is none.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * True when the file lies directly in folder (not in a subfolder of it).
     */
    public static boolean isSameFolder(String filePath, String folder) {
        if (filePath == null || folder == null) {
            return false;
        }
        String parent = new File(filePath).getParent();
        return parent != null && trimSlash(parent).equals(trimSlash(folder));
    }

    private static String trimSlash(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Walks the internal storage and the removable volumes and returns every folder that directly
     * holds audio files, with their number. Hidden folders (name starting with a dot) and folders
     * holding a .nomedia file are skipped, like the media scanner does.
     */
    public static List<FolderItem> findMusicFolders() {
        List<FolderItem> folders = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        List<String> roots = new ArrayList<>();
        roots.add(DeviceUtils.internalStorage);
        roots.addAll(DeviceUtils.getStoragePaths());
        for (String root : roots) {
            scanFolder(new File(root), folders, visited);
        }
        return folders;
    }

    private static void scanFolder(File folder, List<FolderItem> folders, Set<String> visited) {
        try {
            // Symbolic links can lead back to a folder already seen.
            if (!visited.add(folder.getCanonicalPath())) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        int count = 0;
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scanFolder(file, folders, visited);
            } else if (AudioFileChecker.isAudioFile(file.getName())) {
                count++;
            }
        }
        if (count > 0) {
            folders.add(new FolderItem(folder.getAbsolutePath(), folder.getName(), count));
        }
    }
}
