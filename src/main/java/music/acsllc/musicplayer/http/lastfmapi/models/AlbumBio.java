/*
 * Empty model with no fields, so nothing from JSON is mapped into it.
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

public class AlbumBio {

}
