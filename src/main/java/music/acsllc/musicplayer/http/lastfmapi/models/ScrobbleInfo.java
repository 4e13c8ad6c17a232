/*
 * Empty model with no fields, so parsing fills nothing in.
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

public class ScrobbleInfo {

}
