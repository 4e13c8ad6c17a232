package music.acsllc.musicplayer.data;

import android.content.Context;
import android.database.Cursor;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.model.MediaQuery;

/**
 * Runs a MediaQuery against the content resolver.
 */
public class MediaQueryHelper {

  private MediaQueryHelper() {}

  /**
   * The caller closes the returned cursor. Null when the provider returns none.
   */
  public static Cursor query(Context context, MediaQuery query) {
    return context.getContentResolver().query(
        query.uri, query.projection, query.selection, query.selectionArgs, query.sortOrder);
  }

  /**
   * Maps every row and closes the cursor; a null cursor gives an empty list.
   */
  public static <T> List<T> query(Context context, Function<Cursor, T> mapper, MediaQuery query) throws Exception {
    List<T> items = new ArrayList<>();
    Cursor cursor = query(context, query);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          items.add(mapper.apply(cursor));
        }
      } finally {
        cursor.close();
      }
    }
    return items;
  }
}
