/*
 * Holds the login session object, parsed from the JSON key "session".
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class UserLoginInfo {

    private static final String SESSION = "session";

    @SerializedName(SESSION)
    public LastfmUserSession mSession;

}
