/*
 * One image entry: its URL comes from the JSON key "#text" and its size label from "size", used to
 * match preferred sizes.
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class Artwork {

    private static final String SIZE = "size";
    private static final String URL = "#text";

    @SerializedName(URL)
    public String mUrl;

    @SerializedName(SIZE)
    public String mSize;

}
