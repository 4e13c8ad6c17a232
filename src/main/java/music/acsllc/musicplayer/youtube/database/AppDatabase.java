package music.acsllc.musicplayer.youtube.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;

import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.youtube.R;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Entry point of the online part: the chart/genre/playlist API and the local database of YouTube
 * songs, history and settings.
 * <p>
 * The API has no built-in host. Its base URL is the system property {@link #PROPERTY_BASE_URL}, or
 * else the default-preferences string {@link #PREF_BASE_URL}; with neither set every call fails.
 */
public class AppDatabase {

    public static final String PROPERTY_BASE_URL = "musicplayer.online.api";
    public static final String PREF_BASE_URL = "online_api_base_url";
    private static final String DATABASE_NAME = "youtube.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Paths under the base URL. Every body is a JSON list of playlists
     * ({"id", "title", "trackerCount", "trackers": [{"id", "title", "artist", "duration"}]}).
     */
    interface OnlineApi {
        @GET("charts")
        Call<List<YoutubePlaylist>> getTopCharts();

        @GET("genres")
        Call<List<YoutubePlaylist>> getGenres();

        @GET("playlists")
        Call<List<YoutubePlaylist>> getPlaylists(@Query("ids") String ids);
    }

    private BriteDatabase database;
    private OnlineApi api;
    private String apiBaseUrl;

    private AppDatabase() {
    }

    public static AppDatabase getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void getTopCharts(Callback<List<YoutubePlaylist>> callback) {
        OnlineApi api = getApi();
        if (api == null) {
            callback.onFailure(null, new IOException("No online API base URL is set"));
            return;
        }
        api.getTopCharts().enqueue(callback);
    }

    public void fetchGenres(Callback<List<YoutubePlaylist>> callback) {
        OnlineApi api = getApi();
        if (api == null) {
            callback.onFailure(null, new IOException("No online API base URL is set"));
            return;
        }
        api.getGenres().enqueue(callback);
    }

    /**
     * The ids travel comma-separated, for example ids=1,6.
     */
    public void getPlaylistsByIds(int[] ids, Callback<List<YoutubePlaylist>> callback) {
        OnlineApi api = getApi();
        if (api == null) {
            callback.onFailure(null, new IOException("No online API base URL is set"));
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int id : ids) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(id);
        }
        api.getPlaylists(builder.toString()).enqueue(callback);
    }

    /**
     * Built again whenever the setting changes, so a new base URL takes effect on the next call.
     */
    private synchronized OnlineApi getApi() {
        String baseUrl = System.getProperty(PROPERTY_BASE_URL);
        if (TextUtils.isEmpty(baseUrl)) {
            Context context = AppContext.getInstance().getContext();
            baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, null);
        }
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        if (api == null || !baseUrl.equals(apiBaseUrl)) {
            // Callbacks touch views, so they always run on the main thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callbackExecutor(mainHandler::post)

                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(OnlineApi.class);
            apiBaseUrl = baseUrl;
        }
        return api;
    }

    /**
     * The local database of the online part: the videos table of VideoDatabase, the play history
     * and the settings.
     */
    public synchronized BriteDatabase getDatabase() {
        if (database == null) {
            database = new SqlBrite.Builder().build()
                    .wrapDatabaseHelper(new OpenHelper(AppContext.getInstance().getContext()), Schedulers.io());
        }
        return database;
    }

    /**
     * Opens the local database off the main thread before a playlist's tracks are read from it.
     */
    public static void prepare(int playlistId) {
        Completable.fromAction(() -> getInstance().getDatabase().getReadableDatabase())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Log.d("AppDatabase", "Database ready for playlist " + playlistId),
                        Throwable::printStackTrace);
    }

    /**
     * 1 Billboard, 2 UK, 3 Spotify, 4 iTunes, 5 YouTube, 6 top tracks, 7 latest tracks.
     */
    public static int getChartIcon(int id) {
        switch (id) {
            case 1:
                return R.drawable.billboard_bg;
            case 2:
                return R.drawable.uk_bg;
            case 3:
                return R.drawable.spotify_bg;
            case 4:
                return R.drawable.itunes_bg;
            case 5:
                return R.drawable.youtube_bg;
            case 6:
                return R.drawable.trackers_top_bg;
            case 7:
                return R.drawable.trackers_news_bg;
            default:
                return R.drawable.ic_music_default_big;
        }
    }

    public static String getChartName(int id) {
        switch (id) {
            case 1:
                return "Billboard";
            case 2:
                return "UK Charts";
            case 3:
                return "Spotify";
            case 4:
                return "iTunes";
            case 5:
                return "Youtube";
            case 6:
                return "Top Tracks";
            case 7:
                return "New Tracks";
            default:
                return String.valueOf(id);
        }
    }

    /**
     * 8 Pop, 9 Hip-hop, 10 Latin, 11 EDM, 12 Country, 13 Alternative, 14 Rock, 15 Indie,
     * 16 Regional Mexican, 17 Christian, 18 Electronic, 19 Metal.
     */
    public static int getGenreIconRes(int id) {
        switch (id) {
            case 8:
                return R.drawable.genre_pop;
            case 9:
                return R.drawable.genre_hip_hop;
            case 10:
                return R.drawable.genre_latin;
            case 11:
                return R.drawable.genre_edm;
            case 12:
                return R.drawable.genre_country;
            case 13:
                return R.drawable.genre_alternative;
            case 14:
                return R.drawable.genre_rock;
            case 15:
                return R.drawable.genre_indie;
            case 16:
                return R.drawable.genre_regional_mexican;
            case 17:
                return R.drawable.genre_christian;
            case 18:
                return R.drawable.genre_electronic;
            case 19:
                return R.drawable.genre_metal;
            default:
                return R.drawable.ic_music_default_big;
        }
    }

    /**
     * The header picture of a chart or genre playlist; other ids get the default music picture.
     */
    public static int getPlaylistBackground(int id) {
        if (id >= 1 && id <= 7) {
            return getChartIcon(id);
        }
        return getGenreIconRes(id);
    }

    private static final class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            VideoDatabase.getInstance().createTable(db);
            HistoryDao.createTable(db);
            SettingsDao.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            VideoDatabase.getInstance().onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            VideoDatabase.getInstance().onDowngrade(db, oldVersion, newVersion);
        }
    }

    private static final class InstanceHolder {
        private static final AppDatabase INSTANCE = new AppDatabase();
    }
}
