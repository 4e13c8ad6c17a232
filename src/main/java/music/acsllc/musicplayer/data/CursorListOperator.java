package music.acsllc.musicplayer.data;

import a.b.c.b_2;
import a.b.e.g;
import a.b.h.a_2;
import a.b.p;
import a.b.s;

import android.database.Cursor;

import com.squareup.a.e_2;

import java.util.ArrayList;
import java.util.List;

// Maps every row of each query result's cursor and emits the rows as one list
public final class CursorListOperator<T> implements p<List<T>, e_2.c_2> {
  private final g<Cursor, T> mapper;

  CursorListOperator(g<Cursor, T> mapper) {
    this.mapper = mapper;
  }

  @Override
  public s<? super e_2.c_2> a(s<? super List<T>> observer) {
    return new CursorListSubscriber<>(observer, mapper);
  }

  static final class CursorListSubscriber<T> extends a.b.g.a_2 {

    private final s<? super List<T>> downstream;
    private final g<Cursor, T> mapper;

    CursorListSubscriber(s<? super List<T>> downstream, g<Cursor, T> mapper) {
      this.downstream = downstream;
      this.mapper = mapper;
    }

    @Override
    protected void c() {
      downstream.a(this);
    }

    /**
     * Every non-null cursor is closed: at once if v_() is true, otherwise in the finally block
     * after mapping. An event with a null cursor produces no emission.
     */
    public void emitList(e_2.c_2 event) {
      try {
        Cursor cursor = event.a();
        if (cursor == null) {
          return;
        }
        if (v_()) {
          cursor.close();
          return;
        }
        // Presized to the row count. The list is built in full and emitted once per query result,
        // not row by row.
        List<T> items = new ArrayList<>(cursor.getCount());
        try {
          while (cursor.moveToNext()) {
            items.add(mapper.a(cursor));
          }
        } finally {
          cursor.close();
        }
        if (!v_()) {
          downstream.a_(items);
        }
      } catch (Throwable ex) {
        // Failures from the cursor or the mapper go to a(ex). That passes them downstream only
        // while v_() is false, and to a_2.a otherwise.
        b_2.b(ex);
        a(ex);
      }
    }


    @Override
    public void t_() {
      if (!v_()) {
        downstream.t_();
      }
    }

    @Override
    public void a(Throwable e) {
      if (v_()) {
        a_2.a(e);
      } else {
        downstream.a(e);
      }
    }

    @Override
    public void a_(Object o) {
      emitList((e_2.c_2) o);
    }
  }
}
