/*
 * Holds an artist's id, name, album count and song count, and implements ArtistSource by handing
 * back its name. Equality and hashing cover all four values.
 */
package music.acsllc.musicplayer.model;

import retrofit2.Call;

import java.io.Serializable;

import music.acsllc.musicplayer.glide.fetcher.artist.ArtistSource;
import music.acsllc.musicplayer.http.lastfmapi.models.ArtistInfo;

public class Artist extends BaseItem implements Serializable, ArtistSource
{
	/**
	 * Not final, like both counts, and all of them feed hashCode: changing one while the artist is
	 * a HashSet element or HashMap key makes it unfindable there.
	 */
	public long artistId;
	public final String artistName;
	public int songCount;
	public int albumCount;

	/**
	 * Sentinel artist with -1 id and counts and an empty name.
	 */
	public Artist()
	{
		artistId = -1;
		artistName = "";
		songCount = -1;
		albumCount = -1;
	}

	/**
	 * Takes albumCount before songCount, the reverse of the field order.
	 */
	public Artist(long artistId, String artistName, int albumCount, int songCount)
	{
		this.artistId = artistId;
		this.artistName = artistName;
		this.songCount = songCount;
		this.albumCount = albumCount;
	}

	@Override
	public String getTitle()
	{
		return artistName;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Artist artist = (Artist) o;

		if (artistId != artist.artistId)
			return false;
		if (albumCount != artist.albumCount)
			return false;
		if (songCount != artist.songCount)
			return false;
		return artistName != null ? artistName.equals(artist.artistName) : artist.artistName == null;

	}

	@Override
	public int hashCode()
	{
		int result = (int) (artistId ^ (artistId >>> 32));
		result = 31 * result + (artistName != null ? artistName.hashCode() : 0);
		result = 31 * result + albumCount;
		result = 31 * result + songCount;
		return result;
	}

	@Override
	public String getArtistName()
	{
		return artistName;
	}

	@Override
	public Call<? extends ArtistInfo> getArtistInfo()
	{
		return null;
	}
}
