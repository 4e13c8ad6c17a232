package music.acsllc.musicplayer.data;

import android.content.Context;
import android.database.Cursor;

import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.util.List;

import music.acsllc.musicplayer.model.MediaQuery;

/**
 * Turns cursors into lists: live SqlBrite queries through CursorListOperator, and one-shot
 * content resolver queries through MediaQueryHelper.
 */
public class CursorMapper {

  private CursorMapper() {}

  // Each query result is mapped row by row and emitted as one list
  public static <T> Observable<List<T>> mapToList(Observable<SqlBrite.Query> query, Function<Cursor, T> mapper) {
    return query.lift(new CursorListOperator<>(mapper));
  }

  // The query runs when the Single is subscribed, on the subscriber's scheduler
  public static <T> Single<List<T>> query(Context context, Function<Cursor, T> mapper, MediaQuery query) {
    return Single.fromCallable(() -> MediaQueryHelper.query(context, mapper, query));
  }
}
