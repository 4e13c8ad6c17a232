package music.acsllc.musicplayer.utils;

/**
 * Static breadcrumbs (screens, activity starts, service steps); each one is handed on to Logger.
 */
public class Logger2 {

    public static void log(String message) {
        Logger.breadcrumb(message);
    }

    public static void log(Throwable throwable) {
        Logger.error("Logger2", "breadcrumb", throwable);
    }

    public static void logScreen(String screen) {
        Logger.breadcrumb("Screen: " + screen);
    }

    public static void logStart(String name) {
        Logger.breadcrumb("Start: " + name);
    }
}
