package music.acsllc.musicplayer.http.lastfmapi.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A Last.fm user session, as the "session" object of auth.getMobileSession gives it. The signed-in
 * session is kept in the preferences file "lastfm" under "username" and "session_key".
 */
public class LastfmUserSession {

    private static final String USERNAME = "name";
    private static final String TOKEN = "key";

    @SerializedName(USERNAME)
    public String mUsername;

    @SerializedName(TOKEN)
    public String mToken;

    /**
     * Returns the stored session, or null when no user is signed in.
     */
    public static LastfmUserSession getSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lastfm", Context.MODE_PRIVATE);
        String token = prefs.getString("session_key", null);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        LastfmUserSession session = new LastfmUserSession();
        session.mUsername = prefs.getString("username", null);
        session.mToken = token;
        return session;
    }

}
