/*
 * Holds an artist biography parsed by Gson: summary, full content, year formed and published text.
 * Each is kept as a raw string under its matching JSON key.
 */
package music.acsllc.musicplayer.http.lastfmapi.models;

import com.google.gson.annotations.SerializedName;

public class ArtistBio {

    private static final String SUMMARY = "summary";
    private static final String CONTENT = "content";
    private static final String YEARFORMED = "yearformed";
    private static final String PUBLISHED = "published";

    @SerializedName(SUMMARY)
    public String mSummary;

    @SerializedName(CONTENT)
    public String mContent;

    @SerializedName(YEARFORMED)
    public String mYearFormed;

    @SerializedName(PUBLISHED)
    public String mPublished;

}
