/*
 * Holds only the album's image list, mapped from the JSON key "image".
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

import java.util.List;

public class LastfmAlbum {

    public List<Artwork> image;

}
