/*
 * Sends signed track.scrobble requests for the signed-in Last.fm user. scrobble reads the stored
 * session, gathers the request fields in a sorted map, has sign hash them with the secret, and
 * posts them through the service that LastFmClient.createService builds, so replies arrive on the
 * main thread. The key and secret are read once, when the single instance is created.
 */
package music.acsllc.musicplayer.http.lastfmapi;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import music.acsllc.musicplayer.http.lastfmapi.models.LastfmUserSession;
import music.acsllc.musicplayer.http.lastfmapi.models.ScrobbleInfo;
import music.acsllc.musicplayer.http.lastfmapi.models.ScrobbleQuery;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Authenticated Last.fm calls, made for the signed-in user (see LastfmUserSession). Settings as in
 * LastFmClient.
 */
public class LastfmApi {

    private static LastfmApi instance;

    private final Context context;
    private final LastFmService service;
    private final String apiKey;
    private final String apiSecret;

    private LastfmApi(Context context) {
        this.context = context;
        service = LastFmClient.createService(context);
        apiKey = LastFmClient.getSetting(context, "api_key", "");
        apiSecret = LastFmClient.getSetting(context, "api_secret", "");
    }

    /**
     * Keeps the application context rather than the caller's, because the instance lives as long
     * as the process.
     */
    public static synchronized LastfmApi get(Context context) {
        if (instance == null) {
            instance = new LastfmApi(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sends one track.scrobble in the background. Nothing is sent without a stored session, and a
     * failure is only logged.
     */
    public void scrobble(ScrobbleQuery query) {
        // The session is read on every call, so signing in or out takes effect at the next
        // scrobble without rebuilding this object.
        LastfmUserSession session = LastfmUserSession.getSession(context);
        if (session == null) {
            return;
        }
        // A TreeMap keeps the keys in name order, and sign depends on that order: api_key, artist,
        // method, sk, timestamp, track.
        Map<String, String> params = new TreeMap<>();
        params.put("method", "track.scrobble");
        params.put("api_key", apiKey);
        params.put("sk", session.mToken);
        params.put("artist", query.mArtist);
        params.put("track", query.mTrack);
        params.put("timestamp", String.valueOf(query.mTimestamp));
        // api_sig is computed before it and format are added, so neither of them is part of the
        // signed text.
        params.put("api_sig", sign(params));
        params.put("format", "json");
        service.scrobble(params).enqueue(new Callback<ScrobbleInfo>() {
            @Override
            public void onResponse(Call<ScrobbleInfo> call, Response<ScrobbleInfo> response) {
                Log.d("Scrobble", "Last.fm answered " + response.code());
            }

            @Override
            public void onFailure(Call<ScrobbleInfo> call, Throwable t) {
                Log.w("Scrobble", "Scrobble failed: " + t);
            }
        });
    }

    /**
     * Last.fm request signature: the md5 of every parameter name and value, sorted by name, followed
     * by the shared secret.
     */
    private String sign(Map<String, String> sortedParams) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            builder.append(entry.getKey()).append(entry.getValue());
        }
        builder.append(apiSecret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(builder.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so %02x always gives two lowercase
                // hex digits. A byte of -1 becomes ff, and the 16-byte digest becomes 32
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen; the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
