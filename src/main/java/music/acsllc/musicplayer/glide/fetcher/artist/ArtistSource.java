/*
 * Model for artist images: a name for fetcher ids and a Retrofit call returning artist info.
 */
package music.acsllc.musicplayer.glide.fetcher.artist;

import music.acsllc.musicplayer.http.lastfmapi.models.ArtistInfo;

public interface ArtistSource {
    String getArtistName();
    retrofit2.Call<? extends ArtistInfo> getArtistInfo();
}
