/*
 * Holds one album's id, title, artist and song count, and titles it by album name for the section
 * index. Equality and hashing use id, name and artist only.
 */
package music.acsllc.musicplayer.model;

import java.io.Serializable;

public class Album extends BaseItem implements Serializable
{
	public final long albumId;
	public final String albumName;
	/**
	 * Left out of equals and hashCode, so updating it does not change the hash of an album already
	 * stored in a set.
	 */
	public int songCount;
	public final String albumArtistName;

	/**
	 * Sentinel album: id and song count -1, empty name and artist.
	 */
	public Album()
	{
		albumId = -1;
		albumName = "";
		songCount = -1;
		albumArtistName = "";
	}

	public Album(long albumId, String albumName, String albumArtistName, int songCount)
	{
		this.albumId = albumId;
		this.albumName = albumName;
		this.songCount = songCount;
		// A null artist becomes an empty string, so equals and hashCode never see a null artist
		// from this constructor.
		this.albumArtistName = albumArtistName != null ? albumArtistName : "";
	}

	@Override
	public String getTitle()
	{
		return albumName;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Album album = (Album) o;

		if (albumId != album.albumId)
			return false;
		if (albumName != null ? !albumName.equals(album.albumName) : album.albumName != null)
			return false;
		return albumArtistName != null ? albumArtistName.equals(album.albumArtistName) : album.albumArtistName == null;

	}

	@Override
	public int hashCode()
	{
		int result = (int) (albumId ^ (albumId >>> 32));
		result = 31 * result + (albumName != null ? albumName.hashCode() : 0);
		result = 31 * result + (albumArtistName != null ? albumArtistName.hashCode() : 0);
		return result;
	}
}
