/*
 * Describes a playlist and produces its songs. Negative ids mark the built-in lists in
 * PlaylistType, and any other id is a native playlist. getSongs picks the source from that id: the
 * playlist provider for native lists, a date filter over the library for recently added songs, and
 * play-count or history rows joined to the library songs for the top and recent lists. Each branch
 * returns an Observable of song lists sorted for that kind of list.
 */
package music.acsllc.musicplayer.model;

import io.reactivex.Observable;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.data.CursorMapper;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.provider.ProviderUris;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.IntUtils;

public class Playlist implements Serializable
{
	/**
	 * -1 from the no-argument constructor; negative values that match PlaylistType ids select a
	 * built-in list in getSongs.
	 */
	public final long playlistId;
	public String playlistName;
	public int songCount;
	public Song coverSong;
	public String iconPath;
	public int order;
	public int type;

	public Playlist()
	{
		playlistId = -1;
		playlistName = "";
		songCount = -1;
	}

	public Playlist(long playlistId, String playlistName, int songCount)
	{
		this.playlistId = playlistId;
		this.playlistName = playlistName;
		this.songCount = songCount;
	}

	/**
	 * Only _ID and NAME are required. _order and type are read when the cursor has them, and any
	 * failure there is ignored, leaving 0.
	 */
	public Playlist(Cursor cursor)
	{
		playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
		playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));
		try
		{
			int idx = cursor.getColumnIndex("_order");
			if (idx != -1)
				order = cursor.getInt(idx);
		}
		catch (Throwable ignored)
		{}

		try
		{
			int idx = cursor.getColumnIndex("type");
			if (idx != -1)
				type = cursor.getInt(idx);
		}
		catch (Throwable ignored)
		{}
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Playlist that = (Playlist) o;

		if (playlistId != that.playlistId)
			return false;
		if (type != that.type)
			return false;
		if (playlistName != null ? !playlistName.equals(that.playlistName) : that.playlistName != null)
			return false;
		if (iconPath != null ? !iconPath.equals(that.iconPath) : that.iconPath != null)
			return false;
		if (coverSong != null ? !coverSong.equals(that.coverSong) : that.coverSong != null)
			return false;
		if (that.order != order)
			return false;

		return songCount == that.songCount;

	}

	/**
	 * Hashes a subset of the fields that equals compares, so equal playlists still hash alike;
	 * type, order and songCount do not affect the hash.
	 */
	@Override
	public int hashCode()
	{
		int result = (int) (playlistId ^ (playlistId >>> 32));
		result = 31 * result + (int) (playlistId ^ (playlistId >>> 32));
		result = 31 * result + (playlistName != null ? playlistName.hashCode() : 0);
		result = 31 * result + (iconPath != null ? iconPath.hashCode() : 0);
		result = 31 * result + (coverSong != null ? coverSong.hashCode() : 0);
		return result;
	}

	public Observable<List<Song>> getSongs()
	{
		// Positive and unknown ids fall back to NativeList, so every user playlist takes the
		// provider branch.
		PlaylistType type = PlaylistType.fromId(playlistId);
		switch (type)
		{
			case NativeList:
				return PlaylistProvider.getPlaylistSongs(this)
																				.map(songs -> {
																					Collections.sort(songs, (me, other) -> IntUtils.compare(me.lastPlayed, other.lastPlayed));

																					return songs;
																				});

			case LastAdded:
				final long minCutoff = (System.currentTimeMillis() / 1000) - 2419200; // 4 weeks ago

				final long cutoff = AppPreferences.getInstance(AppContext.getInstance().getContext())
																				.getLastAddedCutoff();
				// The later of the two limits wins: a saved cutoff older than four weeks is raised
				// to four weeks ago, so the list never reaches further back.
				final long cutoffSecs = cutoff < minCutoff ? minCutoff : cutoff; // seconds since epoch

				// Keeps songs whose dateAdded is strictly after the cutoff, then sorts newest
				// first by subtracting the first song's dateAdded from the second's.
				return DataManager.getInstance()
													.filterSongs(item -> item.dateAdded > cutoffSecs)
													.map(songs -> {
														Collections.sort(songs, (o1, o2) -> o2.dateAdded - o1.dateAdded);
														return songs;
													});

			case TopTracks:
				// The play-count query is limited to 100 rows, so at most 100 song ids can match.
				final int topCount = 100;
				Uri topUri = ProviderUris.withLimit(ProviderUris.PlayCounts.CONTENT_URI, topCount);
				MediaQuery topQuery = new MediaQuery.Builder()
																																		.uri(topUri)
																																		.build();
				// Maps each row to a (songid, playcountscore) pair, then keeps the library songs
				// whose id appears among the pairs; the matching score is written into that song's
				// replayGain and used as the sort key.
				return CursorMapper.query(AppContext.getInstance()
																																								.getContext(), cursor -> Pair.create(cursor.getLong(cursor.getColumnIndexOrThrow("songid")), cursor.getFloat(cursor.getColumnIndexOrThrow("playcountscore"))), topQuery)
												.flatMapObservable(historySet -> DataManager.getInstance()
																													.filterSongs(song -> Stream.of(historySet)
																																																			.anyMatch((Predicate<Pair>) item -> {
																																																				boolean found = ((Long) item.first).equals(song.songId);
																																																				if (found)
																																																					song.replayGain = (Float) item.second;
																																																				return found;
																																																			})))
												.map(songs -> {
													// Comparing o2 against o1 puts the highest score
													// first.
													Collections.sort(songs, (o1, o2) -> Float.valueOf(o2.replayGain)
																																																																																															.compareTo(o1.replayGain));
													return songs;
												});

			case RecentlyPlayed:
				Uri uri = ProviderUris.withLimit(ProviderUris.History.CONTENT_URI, -1);
				MediaQuery query = new MediaQuery.Builder()
																																		.uri(uri)
																																		.build();

				// Same join as TopTracks, but each row pairs songid with timeplayed, and the
				// matched value goes into playCount, so the list is ordered by timeplayed, highest
				// first.
				return CursorMapper.query(AppContext.getInstance()
																																								.getContext(), cursor -> Pair.create(cursor.getLong(cursor.getColumnIndexOrThrow("songid")), cursor.getLong(cursor.getColumnIndexOrThrow("timeplayed"))), query)
												.flatMapObservable(historySet -> DataManager.getInstance()
																													.filterSongs(song -> Stream.of(historySet)
																																																			.anyMatch((Predicate<Pair>) item -> {
																																																				boolean found = ((Long) item.first).equals(song.songId);
																																																				if (found)
																																																					song.playCount = (Long) item.second;
																																																				return found;
																																																			})))
												.map(songs -> {
													Collections.sort(songs, (o1, o2) -> IntUtils.compare(o2.playCount, o1.playCount));
													return songs;
												});

			// Reached only by YouTubeHistory, since fromId maps unknown ids to NativeList; the
			// caller gets null instead of an Observable.
			default:
				return null;
		}
	}

	@Override
	public String toString()
	{
		return "Playlist{" +
				"id=" + playlistId +
				", name='" + playlistName + '\'' +
				", songCount=" + songCount +
				", icon='" + iconPath + '\'' +
				", order=" + order +
				'}';
	}

	/**
	 * Built-in playlist kinds, each with its negative id and a title string resource; NativeList's
	 * -999 serves only as the default for any other id.
	 */
	public enum PlaylistType
	{
		LastAdded(-1, R.string.playlist_last_added),
		RecentlyPlayed(-2, R.string.playlist_recently_played),
		TopTracks(-3, R.string.playlist_top_tracks),
		YouTubeHistory(-4, R.string.youtube_history),
		NativeList(-999, R.string.playlist),
		;

		public long typeId;
		public int titleRes;

		PlaylistType(long typeId, int title)
		{
			this.typeId = typeId;
			titleRes = title;
		}

		/**
		 * Linear scan over values(); an id with no match, such as any positive id, yields
		 * NativeList.
		 */
		public static PlaylistType fromId(long id)
		{
			for (PlaylistType playlistType : values())
				if (playlistType.typeId == id)
					return playlistType;

			return NativeList;
		}
	}
}
