/*
 * Describes a media-store genre with its id, name, song count and an optional first song;
 * fromCursor builds one from a genres query row. Equality and hashing cover all four.
 */
package music.acsllc.musicplayer.model;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Serializable;

public class Genre extends BaseItem implements Serializable
{
	public int genreId = -1;
	public String genreName = "";
	public Song firstSong;
	public int genreSongCount;

	public Genre(){}

	public Genre(int genreId, String genreName, int genreSongCount)
	{
		this.genreId = genreId;
		this.genreName = genreName;
		this.genreSongCount = genreSongCount;
	}

	@Override
	public String getTitle()
	{
		return genreName;
	}

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;

    if (o == null || getClass() != o.getClass())
      return false;

    Genre genre = (Genre) o;

    boolean equals = genreId == genre.genreId && genreSongCount == genre.genreSongCount;
    if (!equals)
      return false;

    // A null genreName makes two distinct instances unequal, even when both names are null.
    equals = genreName != null && genreName.equals(genre.genreName);
    if (!equals)
      return false;

    // Two genres without a first song are equal here; otherwise the check goes to Song.equals, so
    // only this side's firstSong has to be non-null.
    if (genre.firstSong == null && firstSong == null)
      return true;

    return firstSong != null && firstSong.equals(genre.firstSong);
  }

  @Override
  public int hashCode()
  {
    int result = (int) (genreId ^ (genreId >>> 32));
    result = 31 * result + (genreName != null ? genreName.hashCode() : 0);
    result = 31 * result + genreSongCount;
    result = 31 * result + (firstSong != null ? firstSong.hashCode() : 0);
    return result;
  }

  /**
   * Reads only the _ID and NAME columns, and getColumnIndexOrThrow throws if either is missing;
   * genreSongCount stays 0 and firstSong null.
   */
  public static Genre fromCursor(Cursor cursor)
  {
     Genre genre = new Genre();
    genre.genreId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
		genre.genreName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.GenresColumns.NAME));
    return genre;
  }
}
