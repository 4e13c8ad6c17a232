/*
 * Represents one stored path filter row with its id, path and filter type, built either from a
 * path and type or from a cursor row.
 */
package music.acsllc.musicplayer.model;

import android.database.Cursor;
import android.provider.MediaStore;

public class IncludeExcludeItem
{
	public long itemId;
	public String path;
	public int filterType;

	/**
	 * itemId stays 0 here, so this item is not equal to a stored row that has the same path and
	 * type but a real id.
	 */
	public IncludeExcludeItem(String path, int filterType)
	{
		this.path = path;
		this.filterType = filterType;
	}

	public IncludeExcludeItem(Cursor cursor)
	{
		this.itemId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
		this.path = cursor.getString(cursor.getColumnIndex("data"));
		this.filterType = cursor.getInt(cursor.getColumnIndex("type"));
	}

	@Override
	public String toString()
	{
		return "InclExclItem{" +
				"id=" + itemId +
				", path='" + path + '\'' +
				", type=" + filterType +
				'}';
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		IncludeExcludeItem item = (IncludeExcludeItem) o;

		if (itemId != item.itemId)
			return false;
		if (filterType != item.filterType)
			return false;
		// path must be non-null for equals and hashCode, which call its methods directly.
		return path.equals(item.path);

	}

	@Override
	public int hashCode()
	{
		int result = (int) (itemId ^ (itemId >>> 32));
		result = 31 * result + path.hashCode();
		result = 31 * result + filterType;
		return result;
	}
}
