/*
 * Keeps one instance each of the song, history and settings DAOs in a single shared object, so
 * every caller works through the same DAO objects.
 */
package music.acsllc.musicplayer.youtube.database;

/**
 * Hands out the DAOs of the local online database (see AppDatabase.getDatabase()).
 */
public class OnlineRepository {

    private final SongDao songDao = new SongDao();
    private final HistoryDao historyDao = new HistoryDao();
    private final SettingsDao settingsDao = new SettingsDao();

    private OnlineRepository() {
    }

    public static OnlineRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public SongDao getSongDao() {
        return songDao;
    }

    public HistoryDao getHistoryDao() {
        return historyDao;
    }

    public SettingsDao getSettingsDao() {
        return settingsDao;
    }

    /**
     * The holder class is loaded on the first getInstance() call, so the instance is built then,
     * and the class loader makes that thread-safe.
     */
    private static final class InstanceHolder {
        private static final OnlineRepository INSTANCE = new OnlineRepository();
    }
}
