/*
 * Turns a stream of SqlBrite queries into a stream of lists. For each downstream observer, apply
 * creates a subscriber that runs every incoming query, maps each cursor row with the given
 * function, closes the cursor and emits the finished list. Emission, errors and completion are
 * each checked against the subscriber's own disposed state before they reach downstream.
 */
package music.acsllc.musicplayer.data;

import io.reactivex.ObservableOperator;
import io.reactivex.Observer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.plugins.RxJavaPlugins;

import android.database.Cursor;

import com.squareup.sqlbrite2.SqlBrite;

import java.util.ArrayList;
import java.util.List;

// Maps every row of each query result's cursor and emits the rows as one list
public final class CursorListOperator<T> implements ObservableOperator<List<T>, SqlBrite.Query> {
  private final Function<Cursor, T> mapper;

  CursorListOperator(Function<Cursor, T> mapper) {
    this.mapper = mapper;
  }

  @Override
  public Observer<? super SqlBrite.Query> apply(Observer<? super List<T>> observer) {
    return new CursorListSubscriber<>(observer, mapper);
  }

  static final class CursorListSubscriber<T> extends DisposableObserver {

    private final Observer<? super List<T>> downstream;
    private final Function<Cursor, T> mapper;

    CursorListSubscriber(Observer<? super List<T>> downstream, Function<Cursor, T> mapper) {
      this.downstream = downstream;
      this.mapper = mapper;
    }

    /**
     * DisposableObserver calls this once the upstream is set; passing itself downstream lets a
     * downstream dispose cancel the upstream.
     */
    @Override
    protected void onStart() {
      downstream.onSubscribe(this);
    }

    public void emitList(SqlBrite.Query event) {
      try {
        Cursor cursor = event.run();
        // A null cursor ends this query quietly, with no list emitted.
        if (cursor == null) {
          return;
        }
        if (isDisposed()) {
          cursor.close();
          return;
        }
        List<T> items = new ArrayList<>(cursor.getCount());
        try {
          while (cursor.moveToNext()) {
            items.add(mapper.apply(cursor));
          }
        } finally {
          // Closing in finally releases the cursor even when the mapper throws partway through the
          // rows.
          cursor.close();
        }
        if (!isDisposed()) {
          downstream.onNext(items);
        }
      } catch (Throwable ex) {
        // Fatal JVM errors are rethrown here; every other failure becomes an onError signal.
        Exceptions.throwIfFatal(ex);
        onError(ex);
      }
    }


    @Override
    public void onComplete() {
      if (!isDisposed()) {
        downstream.onComplete();
      }
    }

    @Override
    public void onError(Throwable e) {
      // Once disposed, no observer is attached downstream, so the error goes to the global RxJava
      // error handler instead.
      if (isDisposed()) {
        RxJavaPlugins.onError(e);
      } else {
        downstream.onError(e);
      }
    }

    @Override
    public void onNext(Object o) {
      emitList((SqlBrite.Query) o);
    }
  }
}
