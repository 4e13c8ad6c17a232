/*
 * Names the three banner kinds; AlbumCardAd emits ALBUM_BANNER after applying its card background.
 */
package music.acsllc.musicplayer.ads;

public enum BannerType {
    HOME_BANNER,
    ALBUM_BANNER,
    YOUTUBE_BANNER
}
