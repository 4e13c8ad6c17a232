package music.acsllc.musicplayer.http.lastfmapi;

import java.util.Map;

import music.acsllc.musicplayer.http.lastfmapi.models.ArtistInfo;
import music.acsllc.musicplayer.http.lastfmapi.models.ScrobbleInfo;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The two Last.fm web service methods the app uses. Every request goes to the API root with the
 * method name as a parameter and format=json.
 */
interface LastFmService {

    @GET(".?method=artist.getinfo&format=json")
    Call<ArtistInfo> getArtistInfo(@Query("artist") String artist, @Query("api_key") String apiKey);

    /**
     * fields holds method, api_key, sk, artist, track, timestamp, api_sig and format.
     */
    @FormUrlEncoded
    @POST(".")
    Call<ScrobbleInfo> scrobble(@FieldMap Map<String, String> fields);
}
