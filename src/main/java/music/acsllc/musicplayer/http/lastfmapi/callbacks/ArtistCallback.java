/*
 * Reports either a loaded artist or an error, with no error details.
 */
package music.acsllc.musicplayer.http.lastfmapi.callbacks;

import music.acsllc.musicplayer.http.lastfmapi.models.LastfmArtist;

public interface ArtistCallback {

    void onArtist(LastfmArtist artist);
    void onError();

}
