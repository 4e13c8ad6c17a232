package music.acsllc.musicplayer.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AlbumInfo {

    private static final String ALBUM = "album";

    @SerializedName(ALBUM)
    public LastfmAlbum mAlbum;

    /**
     * Returns null when there is no album or no image list, so findSize never gets a null or empty
     * list.
     */
    public String getImageUrl() {
        if (mAlbum != null && mAlbum.image != null && !mAlbum.image.isEmpty()) {
            return getBestImageUrl(mAlbum.image);
        }
        return null;
    }

    /**
     * Picks the url of the first artwork found in the preferred size order
     *
     * @param artwork Artwork list to search
     * @return Url of the image, or null if no size matches
     */
    public static String getBestImageUrl(List<Artwork> artwork) {
        // Iterate through preferred sizes
        String[] sizes = new String[] { "large", "medium", "mega", "extralarge", "", "small"};

        // Sizes are tried in this order and the first hit wins. With only small and extralarge
        // present, extralarge is returned, because large, medium and mega are absent.
        for (String size : sizes) {
            Artwork theArt = findSize(artwork, size);
            if (theArt != null) return theArt.mUrl;
        }
        return null;
    }

    /**
     * Returns the first exact size match, so a duplicate size resolves to the earlier entry.
     */
    private static Artwork findSize(List<Artwork> artwork, String size) {
        int length = artwork.size();
        for (int i = 0; i < length; i++) {

            Artwork art = artwork.get(i);
            if (art.mSize.equals(size)) return art;
        }
        return null;
    }

}
