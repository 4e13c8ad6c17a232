/*
 * Holds one tag's name, read from the JSON key "name".
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class ArtistTag {

    private static final String NAME = "name";
    @SerializedName(NAME)
    public String mName;

}
