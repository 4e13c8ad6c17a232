/*
 * Empty model with no fields, so Gson maps nothing into it.
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

public class AlbumTracks {

}
