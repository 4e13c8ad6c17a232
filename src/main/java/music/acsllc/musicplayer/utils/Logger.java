/*
 * Keeps a process-wide session log through one Logger created by init or getInstance. The static
 * entry points (flush, error, breadcrumb) read that instance under the class lock and only reach
 * the buffer once it exists; the buffer has its own lock, taken only around adding or draining
 * lines. writeBuffer drains the buffer first and does the file work outside the lock, so logging
 * from other threads is not held up by disk writes.
 */
package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Session log: every line goes to logcat and to an in-memory buffer of the newest 500 lines.
 * flush appends the buffer to files/logs/player.log (cut back to its last 128 KB when it grows past
 * 256 KB) and empties the buffer.
 */
public class Logger {
    private static final String TAG = "Logger";
    private static final int MAX_LINES = 500;
    private static final long MAX_FILE_SIZE = 256 * 1024;

    private static Logger instance;

    private final Context context;
    private final List<String> lines = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private Logger(Context context) {
        // Holding the application context keeps the singleton from tying a screen's context to the
        // process lifetime.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The first caller's context is used; contexts passed later are ignored.
     */
    public static synchronized Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger(context);
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * Does nothing before init; the buffer is only written once a context is known.
     */
    public static void flush() {
        Logger logger;
        synchronized (Logger.class) {
            // Only the reference is read under the lock; the file write happens outside it.
            logger = instance;
        }
        if (logger != null) {
            logger.writeBuffer();
        }
    }

    public void log(String message) {
        Log.d(TAG, message);
        append("D", message);
    }

    /**
     * A fatal throwable also flushes the buffer, so the lines that led to it are kept.
     */
    public void log(Throwable throwable, boolean fatal) {
        Log.e(TAG, fatal ? "fatal" : "error", throwable);
        append(fatal ? "F" : "E", stackTrace(throwable));
        if (fatal) {
            writeBuffer();
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        Logger logger;
        synchronized (Logger.class) {
            logger = instance;
        }
        if (logger != null) {
            // Kept in the buffer as "tag: message" with the stack trace on the following lines;
            // before init it reaches only logcat.
            logger.append("E", tag + ": " + message + "\n" + stackTrace(throwable));
        }
    }

    /**
     * Breadcrumbs from Logger2: kept in the buffer once init has run, otherwise only in logcat.
     */
    static void breadcrumb(String message) {
        Logger logger;
        synchronized (Logger.class) {
            logger = instance;
        }
        if (logger != null) {
            logger.log(message);
        } else {
            Log.d(TAG, message);
        }
    }

    private void append(String level, String message) {
        String line = timeFormat.format(new Date()) + " " + level + " " + message;
        synchronized (lines) {
            lines.add(line);
            // At most 500 lines: adding the 501st drops the oldest.
            if (lines.size() > MAX_LINES) {
                lines.remove(0);
            }
        }
    }

    private void writeBuffer() {
        List<String> pending;
        synchronized (lines) {
            if (lines.isEmpty()) {
                return;
            }
            // Copies and clears under the lock, so lines logged during the file write wait for the
            // next flush instead of being lost or written twice.
            pending = new ArrayList<>(lines);
            lines.clear();
        }
        File dir = new File(context.getFilesDir(), "logs");
        if (!dir.exists() && !dir.mkdirs()) {
            // If the folder cannot be made, the drained lines stay only in logcat.
            return;
        }
        File file = new File(dir, "player.log");
        try {
            // Checked before appending, so this batch can push the file past 256 KB; the trim then
            // happens on the next flush.
            if (file.length() > MAX_FILE_SIZE) {
                trim(file);
            }
            // Appends; an IOException loses only this batch, which is reported to logcat.
            FileWriter writer = new FileWriter(file, true);
            try {
                for (String line : pending) {
                    writer.write(line);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write log file", e);
        }
    }

    private static void trim(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        byte[] tail;
        try {
            // Keeps the last 128 KB (131072 bytes); as trim runs only past 256 KB, the seek offset
            // is always positive.
            tail = new byte[(int) (MAX_FILE_SIZE / 2)];
            in.seek(file.length() - tail.length);
            in.readFully(tail);
        } finally {
            in.close();
        }
        // Opening without append truncates the file before the tail is written back.
        FileOutputStream out = new FileOutputStream(file, false);
        try {
            out.write(tail);
        } finally {
            out.close();
        }
    }

    private static String stackTrace(Throwable throwable) {
        // A null throwable adds an empty trace rather than failing.
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
