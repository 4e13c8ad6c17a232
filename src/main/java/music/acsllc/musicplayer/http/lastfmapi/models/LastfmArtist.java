package music.acsllc.musicplayer.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "artist" object of artist.getinfo. Only the image list is mapped.
 */
public class LastfmArtist {

    private static final String IMAGE = "image";

    @SerializedName(IMAGE)
    public List<Artwork> mArtwork;

}
