package music.acsllc.musicplayer.http.lastfmapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import music.acsllc.musicplayer.http.ApiClient;
import music.acsllc.musicplayer.http.lastfmapi.callbacks.ArtistCallback;
import music.acsllc.musicplayer.http.lastfmapi.models.ArtistInfo;
import music.acsllc.musicplayer.http.lastfmapi.models.ArtistQuery;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Artist look-ups on the Last.fm web service. Results are delivered on the main thread.
 * <p>
 * Settings, each read first from the system property "music.acsllc.musicplayer.lastfm.&lt;name&gt;"
 * and then from the preferences file "lastfm": base_url (default the Last.fm API root), api_key
 * and api_secret (no default; Last.fm refuses requests without a valid key).
 */
public class LastFmClient {

    static final String DEFAULT_BASE_URL = "https://ws.audioscrobbler.com/2.0/";

    private static LastFmClient instance;

    private final LastFmService service;
    private final String apiKey;

    private LastFmClient(Context context) {
        service = createService(context);
        apiKey = getSetting(context, "api_key", "");
    }

    public static synchronized LastFmClient getInstance(Context context) {
        if (instance == null) {
            instance = new LastFmClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * onArtist gets the artist, or null when Last.fm knows no such artist; onError is called when
     * the request fails or the server answers with an error status.
     */
    public void getArtist(ArtistQuery query, final ArtistCallback callback) {
        service.getArtistInfo(query.mArtist, apiKey).enqueue(new Callback<ArtistInfo>() {
            @Override
            public void onResponse(Call<ArtistInfo> call, Response<ArtistInfo> response) {
                ArtistInfo info = response.body();
                if (response.isSuccessful() && info != null) {
                    callback.onArtist(info.mArtist);
                } else {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(Call<ArtistInfo> call, Throwable t) {
                t.printStackTrace();
                callback.onError();
            }
        });
    }

    static String getSetting(Context context, String name, String defaultValue) {
        String value = System.getProperty("music.acsllc.musicplayer.lastfm." + name);
        if (TextUtils.isEmpty(value)) {
            value = context.getSharedPreferences("lastfm", Context.MODE_PRIVATE)
                    .getString(name, defaultValue);
        }
        return value;
    }

    static LastFmService createService(Context context) {
        String baseUrl = getSetting(context, "base_url", DEFAULT_BASE_URL);
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(ApiClient.getInstance().client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(LastFmService.class);
    }
}
