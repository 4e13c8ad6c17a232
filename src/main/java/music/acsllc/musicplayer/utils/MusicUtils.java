/*
 * Static helpers for a music player: API-level checks, string and duration formatting, a
 * luminance-based contrast colour picker, song sharing and ringtone assignment through MediaStore,
 * playlist rename and delete dialogs, a song details dialog, and small system lookups. Work that
 * touches the media database or playlist provider runs off the main thread, either through RxJava
 * on the io scheduler or through BackgroundRunner. Results come back on the main thread for toasts
 * and view updates. The only shared mutable state is the static GC timestamp that throttles
 * requestGc. Dialog helpers build and show MaterialDialogs directly, so they need a Context that
 * can host a dialog.
 */
package music.acsllc.musicplayer.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obrobex.funnyad.effects.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.data.MediaQueryHelper;
import music.acsllc.musicplayer.fragments.ToastHelper;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.model.MediaQuery;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.AlbumCache;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.provider.PlaylistCache;
import music.acsllc.musicplayer.provider.PlaylistProvider;

@SuppressLint("InlinedApi")
@TargetApi(14) 
public class MusicUtils {

	private static final String TAG = "MPUtils";

    /**
     * API 23 is the level from which writing system settings needs a user grant, which is why
     * setAsRingtone checks it.
     */
    public static boolean isAtLeastM() {
        return android.os.Build.VERSION.SDK_INT >= 23;
    }

	/**
	 * Each of these checks compares SDK_INT against one fixed level: 21, 18, 17 and 14.
	 */
	public static boolean isAtLeastLollipop()
	{
		return android.os.Build.VERSION.SDK_INT >= 21;
	}
	
	public static boolean isAtLeastJellyBeanMr2() 
	{ 
		return android.os.Build.VERSION.SDK_INT >= 18; 
	} 
	
	public static boolean isAtLeastJellyBeanMr1() 
	{ 
		return android.os.Build.VERSION.SDK_INT >= 17; 
	} 
	

	public static boolean isAtLeastIceCreamSandwich()
	{
		return android.os.Build.VERSION.SDK_INT >= 14;
	}

	/**
	 * Joins two Strings with the correct separator.
	 * @param context A {@link android.content.Context} to retrieve the separator with.
	 * @param artist The first string, or null if none.
	 * @param album The second string, or null if none.
	 * @return The strings joined with an appropriate separator.
	 */
	public static final String joinTwoStrings(Context context, String artist, String album) {
		// The two values are passed to the format resource in the order artist, then album.
		return String.format(context.getResources().getString(R.string.combine_two_strings), artist, album);
	}
	
	public static final String getQuantityText(Context ctx, int res, int num) {
		// num is passed twice: once to pick the plural form and once as the format argument, so a
		// string such as "%d songs" prints the count.
		return ctx.getResources().getQuantityString(res, num, num);
	}

	public static final String formatDuration(Context context, long secondswiselback) {
		// Splits a total in seconds into whole hours, minutes within the hour and seconds within
		// the minute. For 3725 s: hrs=1, secs=3725%3600=125, mins=2, secs=5.
		long hrs = secondswiselback / 3600;
		long secs = secondswiselback % 3600;
		long mins = secs / 60;
		secs = secs % 60;
		// The short format is chosen only when hrs is 0. Five positional arguments are supplied:
		// hours, total minutes, minutes within the hour, total seconds and remaining seconds.
		// String.format ignores any argument the chosen format does not reference.
		return String.format(context.getResources().getString(
				hrs == 0 ? R.string.durationformatshort : R.string.durationformatlong), hrs, secondswiselback / 60, mins, secondswiselback, secs);
	}
	
	public static int pickContrastColor(int bgColor) {
		// Perceived brightness uses the 0.299/0.587/0.114 channel weights, scaled to the range
		// 0..1.
		double prov = (0.299*Color.red(bgColor)+ 0.587*Color.green(bgColor) + 0.114*Color.blue(bgColor))/255;
		
		// The test holds when brightness is at most 0.5, so dark backgrounds get white. Pure red
		// gives 0.299, so the result is WHITE; yellow (255,255,0) gives 0.886, so the result is
		// BLACK.
		if (1-prov >= 0.5) {
			return Color.WHITE;
		} else {
			return Color.BLACK;
		}
	}
	
	public static void setAsRingtone(final FragmentActivity context,final Song song) {
	    // Passes syncOperation as false, so none of the analytics events below are logged.
	    setAsRingtone(context, song, false);
    }

    @SuppressLint("NewApi")
    public static void setAsRingtone(final FragmentActivity context, final Song song, final boolean syncOperation)
	{
        // On API 23+ without the write-settings grant, nothing is changed. The dialog only offers
        // to open the grant screen and the method returns, so the user has to trigger the action
        // again after granting.
        if (isAtLeastM() && !Settings.System.canWrite(context)) {
            if (syncOperation) {
                AnalyticsUtils.logEvent(context, "\u624b\u673a\u94c3\u58f0\u8bbe\u7f6e/\u6743\u9650\u7533\u8bf7", "\u663e\u793a\u63d0\u793a\u6846");
            }
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_title_set_ringtone)
                    .content(R.string.dialog_message_set_ringtone)
                    .positiveText(R.string.button_ok)
                    .onPositive((dialog, which) -> {
                                if (syncOperation) {
                                    AnalyticsUtils.logEvent(context, "\u624b\u673a\u94c3\u58f0\u8bbe\u7f6e", "\u6743\u9650\u7533\u8bf7/\u53bb\u8bbe\u7f6e");
                                }
                                try {
                                    // Opens the per-app write-settings screen. If it cannot be
                                    // started, the general settings action is tried with the same
                                    // package data; a second failure is only printed.
                                    Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    i.setData(Uri.parse("package:" + context.getPackageName()));
                                    context.startActivity(i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        Intent i = new Intent("android.settings.SETTINGS");
                                        i.setData(Uri.parse("package:" + context.getPackageName()));
                                        context.startActivity(i);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }
                    )
                    .negativeText(R.string.dialog_cancel)
                    .onNegative((dialog, which) -> {
                                if (syncOperation) {
                                    AnalyticsUtils.logEvent(context, "\u624b\u673a\u94c3\u58f0\u8bbe\u7f6e", "\u6743\u9650\u7533\u8bf7/\u62d2\u7edd");
                                }
                            }
                    )
                    .show();
            return;
        }

        // The lookup and both updates run on the io scheduler. The resulting message is shown as a
        // toast on the main thread, and any error escaping the callable goes to Logger instead.
        io.reactivex.Observable.fromCallable(() -> {
                    boolean success = false;

                    // Look up the song by its file path
                    MediaQuery query = new MediaQuery.Builder().uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                            .projection(new String[] {
                                    BaseColumns._ID,
                                    AudioColumns.DATA,
                                    AudioColumns.TITLE
                            })
                            .selection(AudioColumns.DATA + "= ?")
                            .selectionArgs(new String[] { song.path })
                            .build();

                    ContentResolver resolver = context.getContentResolver();
                    Uri uri = null;
                    Cursor cursor = MediaQueryHelper.query(context, query);
                    if (cursor != null) {
                        try {
                            // Only the first row whose DATA equals the song path is used. Its
                            // content URI is built from the row id, and both IS_RINGTONE and
                            // IS_ALARM are set on it.
                            if (cursor.moveToNext()) {
                                int id = cursor.getInt(cursor
                                        .getColumnIndexOrThrow(BaseColumns._ID));
                                uri = ContentUris.withAppendedId(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                                try {
                                    ContentValues values = new ContentValues(2);
                                    values.put(AudioColumns.IS_RINGTONE, "1");
                                    values.put(AudioColumns.IS_ALARM, "1");
                                    if (uri != null) {
                                        resolver.update(uri, values, null, null);
                                    }
                                } catch (UnsupportedOperationException ignored) {
                                    Log.e(TAG, "couldn't set ringtone flag for song " + song.songId);
                                    // UnsupportedOperationException from the update ends the whole
                                    // callable with false. Any other exception in this block is
                                    // swallowed, and the second query still runs.
                                    return false;
                                }
                            }

                        } catch (Exception ex) {
                            // Other failures only leave the ringtone flags unset
                        } finally {
                            cursor.close();
                        }
                    }

                    // The path is queried again, and the ringtone is set only when exactly one row
                    // matches and the first pass produced a URI. With two rows sharing the path,
                    // the flags are already written but success stays false.
                    cursor = MediaQueryHelper.query(context, query);
                    if (cursor != null) {
                        try {
                            if (cursor.getCount() == 1) {
                                cursor.moveToFirst();
                                if (uri != null) {
                                    try {
                                        RingtoneManager.setActualDefaultRingtoneUri(context,
                                                RingtoneManager.TYPE_RINGTONE, uri);
                                        success = true;
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    return success;
                })
                .map(success -> {
                    if (syncOperation) {
                        AnalyticsUtils.logEvent(context, "\u624b\u673a\u94c3\u58f0\u8bbe\u7f6e", "\u8bbe\u7f6e\u7ed3\u679c/" + (success ? "\u6210\u529f" : "\u5931\u8d25"));
                    }
                    // The analytics event and the toast both depend on the same boolean, so the
                    // logged result and the user message always agree.
                    return context.getString(success ? R.string.ringtone_set : R.string.ringtone_set_failed);
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show(), throwable -> Logger.error("Util", "Error setting ringtone", throwable));
	}

	public static void refreshCache(Context context)
	{
		AlbumCache.getInstance().refresh(context);
	}


    public static void refreshAuxCache(Context context) {
		PlaylistCache.getInstance().refresh(context);
	}

	public static void saveLastUpdateTime(Context context) {
		// The cutoff is stored in seconds, not milliseconds, since the current time is divided by
		// 1000.
		AppPreferences.getInstance(context).setLastAddedCutoff(System.currentTimeMillis() / 1000);
	}


    public static void queueSongs(Context context, long[] toQueue) {
		// Ids are passed to PlaybackController one by one in array order; an empty array does
		// nothing.
		for (int i = 0; i < toQueue.length; i++) {
			PlaybackController.indexOfTrack(toQueue[i]);
		}
	}


    @SuppressLint("NewApi")
    public static void shareSong(Context context, String songPath) {
			try {
				File savedFile = new File(songPath);

				final Intent intent = new Intent(Intent.ACTION_SEND);
				Uri newUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

					newUri = ShareProvider.getShareUri(context, savedFile);
					intent.setType("audio/*");

					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}else{
					newUri = Uri.fromFile(savedFile);
					intent.setType("audio/*");
				}
				intent.putExtra(Intent.EXTRA_STREAM, newUri);
				Intent localIntent = Intent.createChooser(intent, context.getString(R.string.share));
				context.startActivity(localIntent);
			} catch (Exception e) {
				// Any failure, including one from an unresolvable chooser, is only printed and
				// nothing is shared.
				e.printStackTrace();
			}
		}

    public static void showTracksAddedToast(Context context, int numTracks) {
		// numTracks selects the plural form and is also the value printed.
		ToastHelper.makeToast(context, context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, numTracks, numTracks), Toast.LENGTH_SHORT).show2();
	}

	public static void cancelTask(AsyncTask task) {
		// A null task or one already finished is left alone. cancel(false) marks the task
		// cancelled without interrupting a running doInBackground.
		if (task == null) {
			return;
		}
		if (task.getStatus() == AsyncTask.Status.FINISHED) {
			return;
		}
		task.cancel(false);
	}

	public static void requestGc() {
		// Skips the request if a GC thread finished less than 1000 ms ago. lastGcTime starts at 0,
		// so the first call always starts a thread. Because the time is recorded after System.gc
		// returns, calls made while a GC thread is still running also start new threads.
		if (System.currentTimeMillis() < GcThread.lastGcTime
				+ 1000L) {
			return;
		}
		(new GcThread()).start();
	}


    public static int getStatusBarHeight(Context context) {
		// The fallback height is 24 dp on M and later and 25 dp before, converted to pixels. The
		// platform's status_bar_height dimension replaces it whenever the identifier lookup
		// returns a non-zero id.
		float dp = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? 24.0F : 25.0F;
		int defaultHeight = DensityUtils.dpToPx(context, dp);
		int result = defaultHeight;
		int resourceId = context.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}

		return result;
	}

	public static String getProcessName(Context context, int pid) {
	    final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
	    // Returns an empty string both when no process list is available and when no entry has the
	    // given pid.
	    if (procInfos == null || procInfos.isEmpty()) {
	        return "";
	    }
	    for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
	        if (procInfo.pid == pid) {
	            return procInfo.processName;
	        }
	    }
	    return "";
	}

	public static String bundleToString(Bundle bundle) {
		// Produces a debug string such as "[a->1, b->x, ]", keeping the trailing separator. A null
		// bundle gives "null" and an empty one gives "[]".
		if (bundle == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (String key : bundle.keySet()) {
			sb.append(key);
			sb.append("->");
			sb.append(bundle.get(key));
			sb.append(", ");
		}
		sb.append(']');
		return sb.toString();
	}

	public static int getVersionCode(Context context) {
		// Stays 0 if the package lookup throws.
		int versionCode = 0;

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception ignored) {
		}
		return versionCode;
	}

    public static String getVersionName(Context context) {
		// Stays empty if the package lookup throws.
		String versionName = "";

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception ignored) {
		}
		return versionName;
	}

    public static String getFileNameFromPath(String path) {
		return getFileNameOrDefault(path, "");
	}

    public static String getFileNameOrDefault(String url, String def) {
		if (url == null) {
			return def;
		}

		String result = null;
		int lastSlashColon = Math.max(url.lastIndexOf('/'), url.lastIndexOf(':'));

		if (lastSlashColon >= 0) {
			int queryIndex = url.lastIndexOf('?');
			// The pre-increment runs whenever the condition is evaluated, so both branches start
			// just past the separator. A '?' that comes before that separator is ignored: "a?b/c"
			// gives "c".
			if (queryIndex > ++lastSlashColon) {
				result = url.substring(lastSlashColon, queryIndex);
			} else {
				result = url.substring(lastSlashColon);
			}
		}
		// A string with no '/' or ':' (result still null), or one ending in a separator, returns
		// def. So a bare "song.mp3" yields def.
		if (TextUtils.isEmpty(result)) {
			return def;
		}

		return result;
	}


    public static void showRenamePlaylistDialog(final Context context, final Playlist playlist) {
        // The input field starts with the playlist's current name.
        new MaterialDialog.Builder(context)
                .title(R.string.rename)
                .positiveText(R.string.rename)
                .negativeText(R.string.dialog_cancel)
                .onNegative((dialog, which) -> {
                    AnalyticsUtils.logEvent(context, "Rename", "Playlist/Cancel");
                    dialog.dismiss();
                })
                .input(context.getString(R.string.playlist_edit_hint), playlist.playlistName, new MaterialDialog.InputCallback() {
					@Override
					public void onInput(MaterialDialog dialog, CharSequence input) {
						final String newName = input.toString().trim();

						// Input that is empty after trimming is ignored and no rename is
						// attempted.
						if (TextUtils.isEmpty(newName)) {
							return;
						}

						// Check if the name had been used, ignore case
						PlaylistProvider.getPlaylists()
								.first(Collections.emptyList())
								.map(list -> {
									List<String> titleList = new ArrayList<>();
									for (Playlist pl : list) {
										titleList.add(pl.playlistName.toLowerCase());
									}
									return titleList;
								})
								.subscribeOn(io.reactivex.schedulers.Schedulers.io())
								.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
								.subscribe(titles -> {
									// The current playlist is in the list too, so renaming "rock"
									// to "Rock" is refused as an existing name.
									if (titles.contains(newName.toLowerCase())) {
										ToastHelper.makeToast(context, context.getString(
												R.string.playlist_already_exist, newName), Toast.LENGTH_LONG).show2();
									} else {
										renamePlaylist(context, newName, playlist);
									}

								}, throwable -> {
									// A failure while loading names is reported as a rename
									// failure.
									throwable.printStackTrace();

									Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show();
								});
					}
				})
                .build().show();
	}

    private static void renamePlaylist(final Context context, final String newName, final Playlist playlist) {
        AnalyticsUtils.logEvent(context, "Rename", "Playlist/Save");
        // PlaylistProvider.rename returns a count, and any value above 0 counts as success. The
        // call runs on io, and the outcome is logged and toasted on the main thread.
        io.reactivex.Single.fromCallable(() -> PlaylistProvider.rename(playlist, newName))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    AnalyticsUtils.logEvent(context, "Rename", "Playlist\u7ed3\u679c/" + (count > 0 ? "Success" : "Failed"));
                    Toast.makeText(context, count > 0 ? R.string.rename_success : R.string.rename_failed, Toast.LENGTH_SHORT).show();
                }, throwable -> {
                    throwable.printStackTrace();
                    AnalyticsUtils.logEvent(context, "Rename", "Playlist\u7ed3\u679c/Failed");
                    Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show();
                });
    }


    public static MaterialDialog showSongInfo(Context context, Song song) {
		// The dialog is built but not shown, so the caller has to call show() on the result.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View detailsView = inflater.inflate(R.layout.dialog_song_info, null);

		View titleItem = detailsView.findViewById(R.id.title);
		((TextView) titleItem.findViewById(R.id.key)).setText(R.string.song_title);
		((TextView) titleItem.findViewById(R.id.value)).setText(song.title);

		View albumItem = detailsView.findViewById(R.id.album);
		((TextView) albumItem.findViewById(R.id.key)).setText(R.string.album_title);
		((TextView) albumItem.findViewById(R.id.value)).setText(song.albumName);

		View artistItem = detailsView.findViewById(R.id.artist);
		((TextView) artistItem.findViewById(R.id.key)).setText(R.string.artist_title);
		((TextView) artistItem.findViewById(R.id.value)).setText(song.artistName);

		View genreItem = detailsView.findViewById(R.id.genre);
		((TextView) genreItem.findViewById(R.id.key)).setText(R.string.genre_title);
		final TextView genreView = (TextView) genreItem.findViewById(R.id.value);
		// The genre row is filled in later on the main thread. If the lookup fails, it keeps
		// whatever text the inflated layout had.
		loadGenre(context, song)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(genre -> genreView.setText(genre.genreName), throwable -> Logger.error(TAG, "Error getting genre", throwable));

		View durationItem = detailsView.findViewById(R.id.duration);
		((TextView) durationItem.findViewById(R.id.key)).setText(R.string.sort_order_entry_duration);
		((TextView) durationItem.findViewById(R.id.value)).setText(FormatUtils.formatDuration(context, song.durationMs / 1000));

		View sizeItem = detailsView.findViewById(R.id.file_size);
		((TextView) sizeItem.findViewById(R.id.key)).setText(R.string.song_info_file_size);
		((TextView) sizeItem.findViewById(R.id.value)).setText(getFileSize(song));

		View pathItem = detailsView.findViewById(R.id.path);
		((TextView) pathItem.findViewById(R.id.key)).setText(R.string.song_info_path);
		((TextView) pathItem.findViewById(R.id.value)).setText(TextUtils.isEmpty(song.path) ? "" : song.path);

		return new MaterialDialog.Builder(context)
				.title(context.getString(R.string.details))
				.customView(detailsView, false)
				.positiveText(R.string.edit).onPositive((dialog, which) -> NavigationUtils.openSongTagEditor(context, song))
				.negativeText(R.string.dialog_cancel)
				.build();
	}

    private static io.reactivex.Single<Genre> loadGenre(Context context, Song song) {
        // The song id is narrowed to int, so ids outside int range reach the store as a different
        // value.
        return io.reactivex.Single.fromCallable(() -> MusicLibraryStore.getInstance().getGenreForTrack((int) song.songId));
    }

	private static String getFileSize(Song song) {
		// File.length returns 0 for a file that does not exist, so a missing file shows a zero
		// size rather than an empty value.
		if (!TextUtils.isEmpty(song.path)) {
			return FileSizeUtils.formatFileSize(new File(song.path).length());
		} else {
			return "";
		}
	}

	/**
	 * Pairs each media group with a fixed integer id, which fromId maps back to the constant.
	 */
	public enum MediaGroup {
		NA(0),
		Artist(1),
		Album(2),
		Playlist(3),
		Genre(4);

		public final int id;

		MediaGroup(int id) {
			this.id = id;
		}

		public static MediaGroup fromId(int id) {
			// Scans the constants linearly: fromId(3) returns Playlist, while an id with no match,
			// such as 5, throws IllegalArgumentException.
			for (MediaGroup grp : MediaGroup.values()) {
				if (grp.id == id) {
					return grp;
				}
			}

			throw new IllegalArgumentException("Unrecognized id: " + id);
		}

	}
	
	 public static void confirmDeletePlaylist(final Activity activity, final Playlist playlist)
	 {
		 try
		 {
			// The delete runs on BackgroundRunner only after the positive button is pressed. An
			// exception while building or showing the dialog is printed and nothing is deleted.
			new MaterialDialog.Builder(activity)
			 .title(R.string.delete_playlist_title)
			 .content(activity.getString(R.string.delete_playlist_message, playlist.playlistName))
			 .positiveText(R.string.delete)
			 .negativeText(R.string.dialog_cancel)
			 .onPositive((dialog, which) -> BackgroundRunner.submit(() -> PlaylistProvider.deletePlaylist(playlist)))
			 .onNegative((dialog, which) -> dialog.dismiss())
			 .show();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	 
	/**
	 * Runs one System.gc call and then records the finish time that requestGc compares against.
	 */
	static class GcThread extends Thread {
		@Override
		public void run() {
			System.gc();
			lastGcTime = System.currentTimeMillis();
		}

		/**
		 * Shared by every GcThread and read by requestGc; it stays 0 until the first thread
		 * completes.
		 */
		static long lastGcTime;
	}
}
