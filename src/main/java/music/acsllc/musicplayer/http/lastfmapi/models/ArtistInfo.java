package music.acsllc.musicplayer.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArtistInfo {

    private static final String ARTIST = "artist";

    @SerializedName(ARTIST)
    public LastfmArtist mArtist;

    /**
     * Returns null when there is no artist or no artwork list, so findSize never gets a null or
     * empty list.
     */
    public String getImageUrl() {
        if (mArtist != null && mArtist.mArtwork != null && !mArtist.mArtwork.isEmpty()) {
            return getBestImageUrl(mArtist.mArtwork);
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
        String[] sizes = new String[] { "medium", "mega", "extralarge", "large", "", "small"};

        // The order here differs from AlbumInfo and starts with medium. With both medium and large
        // present, medium is returned.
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
