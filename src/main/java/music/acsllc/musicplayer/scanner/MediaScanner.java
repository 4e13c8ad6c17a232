package music.acsllc.musicplayer.scanner;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import music.acsllc.musicplayer.utils.AppContext;

/**
 * Hands files to the system media scanner one at a time through a MediaScannerConnection, so a
 * scan can report its progress and be cancelled. Listener calls arrive on the main thread.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    // The same limits DataManager uses for short files and short songs
    private static final long SHORT_FILE_BYTES = 50 * 1024;
    private static final long SHORT_SONG_MS = 60 * 1000;

    private final Context context;
    private final List<String> paths;
    private final boolean ignoreShortSong;
    private final boolean ignoreShortFile;
    private final ScanListener listener;
    private final List<String> scannedFiles = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaScannerConnection connection;
    private int scanned;
    private volatile boolean finished;

    private MediaScanner(Context context, List<String> paths, boolean ignoreShortSong, boolean ignoreShortFile,
                         ScanListener listener) {
        this.context = context;
        this.paths = paths;
        this.ignoreShortSong = ignoreShortSong;
        this.ignoreShortFile = ignoreShortFile;
        this.listener = listener;
    }

    /**
     * Scans the files and the paths MediaStore already holds, each path once. Scanning a path
     * MediaStore holds refreshes its entry, or drops it when the file is gone.
     */
    public static MediaScanner scan(List<String> files, List<String> mediaStoreFiles, boolean ignoreShortSong,
                                    boolean ignoreShortFile, ScanListener listener) {
        LinkedHashSet<String> paths = new LinkedHashSet<>(files);
        paths.addAll(mediaStoreFiles);
        MediaScanner scanner = new MediaScanner(AppContext.getInstance().getContext(), new ArrayList<>(paths),
                ignoreShortSong, ignoreShortFile, listener);
        scanner.start();
        return scanner;
    }

    private void start() {
        if (paths.isEmpty()) {
            finish();
            return;
        }
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanNext();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        synchronized (this) {
            if (finished) {
                return;
            }
            scanned++;
            // Only files that became media and are not ignored as short count as scanned
            if (uri != null && !isIgnored(path, uri)) {
                scannedFiles.add(path);
            }
            // Posted under the lock, so a cancel() either removes it or came first
            handler.post(() -> {
                if (listener != null) {
                    listener.onScanned(path);
                }
            });
        }
        scanNext();
    }

    private synchronized void scanNext() {
        if (finished) {
            return;
        }
        if (scanned >= paths.size()) {
            finish();
            return;
        }
        connection.scanFile(paths.get(scanned), null);
    }

    private synchronized void finish() {
        finished = true;
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onScanComplete();
            }
        });
    }

    private boolean isIgnored(String path, Uri uri) {
        if (ignoreShortFile && new File(path).length() < SHORT_FILE_BYTES) {
            return true;
        }
        if (ignoreShortSong) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Audio.Media.DURATION}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        long duration = cursor.getLong(0);
                        // An unknown duration (0 or less) never counts as short
                        return duration > 0 && duration < SHORT_SONG_MS;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    // Stops the scan; no further listener calls are made
    public synchronized void cancel() {
        // Calls the scan posted before it ended are dropped too
        handler.removeCallbacksAndMessages(null);
        if (finished) {
            return;
        }
        finished = true;
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    // Share of the files handed to the scanner so far, from 0 to 1
    public synchronized float getProgress() {
        return paths.isEmpty() ? 1f : (float) scanned / paths.size();
    }

    public synchronized List<String> getScannedFiles() {
        return new ArrayList<>(scannedFiles);
    }

    public interface ScanListener {
        void onScanned(String path);

        void onScanComplete();
    }
}
