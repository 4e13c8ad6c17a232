/*
 * Carries an album title and an artist name, which Gson maps under the keys "album" and "artist".
 * The constructor stores both as given.
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class AlbumQuery {

    private static final String ARTIST_NAME = "artist";
    private static final String ALBUM_NAME = "album";

    @SerializedName(ALBUM_NAME)
    public String mALbum;

    @SerializedName(ARTIST_NAME)
    public String mArtist;

    public AlbumQuery(String album, String artist) {
        mALbum = album;
        mArtist = artist;
    }


}
