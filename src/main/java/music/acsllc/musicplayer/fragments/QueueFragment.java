/*
 * Shows the current playback queue as a reorderable list, with a menu button for the repeat mode.
 * loadQueue reads the queued song ids from PlaybackController and keeps the DataManager songs
 * whose ids are in the queue. It orders those songs by queue position and diffs them against the
 * adapter's list off the main thread, then applies the result on the main thread. The first
 * completed load also scrolls to the song whose id equals PlayerBroadcastRelay.sessionId. Reloads
 * come from view creation while connected, the onStart2 and onError callbacks, and the
 * queue-changed broadcast. Every Rx subscription goes into subscriptions, which onDestroyView
 * clears together with the pending load and the player listener.
 */
package music.acsllc.musicplayer.fragments;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.function.IndexedPredicate;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.activities.BaseActivity;
import music.acsllc.musicplayer.adapters.PlayingQueueAdapter;
import music.acsllc.musicplayer.callback.PlaybackCallbacks;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.pairing.PlaylistDiffCallback;
import music.acsllc.musicplayer.helpers.RepeatMode;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.widgets.ReorderTouchHelper;

public class QueueFragment extends Fragment implements PlaybackCallbacks {

  /**
   * Holds every Rx subscription. clear() disposes them but leaves the container usable if the view
   * is created again.
   */
  private CompositeDisposable subscriptions = new CompositeDisposable();
  /**
   * Kept apart from subscriptions so that a new load can cancel only the previous load.
   */
  private Disposable loadSubscription;
  private PlayingQueueAdapter queueAdapter;
  private RecyclerView recyclerView;
  /**
   * pendingScroll and pendingPosition carry a deferred scroll into the next onScrolled. firstLoad
   * limits the automatic scroll to the first load that completes.
   */
  private boolean pendingScroll, firstLoad = true;
  /**
   * Looked up by RepeatMode.ordinal(), so the entries follow the order of the enum constants. MAX
   * is mapped to LOOP_ALL before the lookup.
   */
  private int[] repeatIcons = {
    R.drawable.ic_order_loop_all,
    R.drawable.ic_order_shuffle_all,
    R.drawable.ic_order_loop_none,
    R.drawable.ic_order_loop_one
  };
  private MenuItem shuffleMenuItem;
  private int pendingPosition;

  private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      // The flag is cleared before the call, so the deferred alignment runs once. The target is
      // already laid out by then, so smoothScrollTo takes its in-view branch.
      if (pendingScroll) {
        pendingScroll = false;
        smoothScrollTo(pendingPosition);
      }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
    }
  };

  @Override public View onCreateView(LayoutInflater inflater, final ViewGroup container,
    Bundle savedInstanceState) {
    View inflate = inflater.inflate(R.layout.fragment_queue, container, false);
    Toolbar toolbar = (Toolbar) inflate.findViewById(R.id.toolbar);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setTitle(R.string.playing_queue);
    recyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Without an item animator, moves and updates are applied immediately.
    recyclerView.setItemAnimator(null);

    queueAdapter = new PlayingQueueAdapter(getActivity(), new ArrayList<>());
    recyclerView.setAdapter(queueAdapter);

    ReorderTouchHelper reorderHelper = new ReorderTouchHelper();
    reorderHelper.setDragHandleId(R.id.reorder);
    // The adapter is updated first for immediate feedback, and PlaybackController then makes the
    // same move in the background. For example, dragging row 2 to row 0 removes the song at 2 and
    // inserts it at 0.
    reorderHelper.setOnItemMovedListener((fromPosition, toPosition) -> {
      Log.d("queue", "onItemMoved " + fromPosition + " to " + toPosition);
      Song song = queueAdapter.getSong(fromPosition);
      queueAdapter.removeSong(fromPosition);
      queueAdapter.addSong(toPosition, song);
      queueAdapter.notifyItemMoved(fromPosition, toPosition);
      subscriptions.add(BackgroundRunner.submit(() -> {
        PlaybackController.moveQueueItem(fromPosition, toPosition);
      }));
    });

    recyclerView.addItemDecoration(reorderHelper);
    recyclerView.addOnItemTouchListener(reorderHelper);
    recyclerView.addOnScrollListener(reorderHelper.getScrollListener());

    recyclerView.addOnScrollListener(scrollListener);

    // onError only calls loadQueue. When the controller is not connected, the load waits for the
    // onStart2 callback.
    if (PlaybackController.isConnected()) {
      onError();
    }
    ((BaseActivity) getActivity()).addPlayerListener(this);

    // Every row is rebound each time a distinct playing-state value is emitted.
    subscriptions.add(PlayerBroadcastRelay.playingStateSubject.distinctUntilChanged()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        playingStateEvent -> {
          queueAdapter.notifyItemRangeChanged(0, queueAdapter.getItemCount());
        },
        throwable -> ThrowableExtension.printStackTrace(throwable)
      ));

    subscriptions.add(PlayerBroadcastRelay.intentSubject.observeOn(AndroidSchedulers.mainThread())
      .subscribe(event -> {
        // Of all relayed intents, only the queue-changed action triggers a reload.
        if (event.getAction().equals("music.acsllc.musicplayer.queuechanged")) {
          onError();
        }
      }, throwable -> Logger.error("Queue", "PlayerPresenter: Error sending broadcast",
        throwable)));

    // A visibility event, such as the one emitted after the shuffle action succeeds, refreshes the
    // icon with a toast and re-enables the menu item.
    subscriptions.add(PlayerBroadcastRelay.visibilitySubject.observeOn(AndroidSchedulers.mainThread())
      .subscribe(event -> {
        updateRepeatIcon(true);
        if (shuffleMenuItem != null) {
          shuffleMenuItem.setEnabled(true);
        }
      }, throwable -> ThrowableExtension.printStackTrace(throwable)));

    return inflate;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        try {
          // Home removes this fragment directly with a transaction. A failed commit is only
          // logged, and the item is still reported as handled.
          getActivity().getSupportFragmentManager().beginTransaction().remove(QueueFragment.this).commit();
        } catch (Exception e) {
          ThrowableExtension.printStackTrace(e);
        }
        return true;

      case R.id.menu_shuffle:
        if (!isAdded()) {
          return false;
        }
        // The item stays disabled until clearPlayback finishes. On success, the visibilitySubject
        // subscriber re-enables it; on failure, the error handler does.
        item.setEnabled(false);
        subscriptions.add(Completable.fromAction(PlaybackController::clearPlayback)
          .subscribeOn(Schedulers.single())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
            () -> PlayerBroadcastRelay.visibilitySubject.onNext(true),
            throwable -> {
              ThrowableExtension.printStackTrace(throwable);
              item.setEnabled(true);
            }
          ));
        return false;
    }
    return false;
  }

  public void updateRepeatIcon(boolean showToast) {
    // Needs the menu item from onCreateOptionsMenu. Before that menu exists, the call does
    // nothing.
    if (!isAdded() || shuffleMenuItem == null) {
      return;
    }

    // The read runs on the same Schedulers.single thread as clearPlayback, so it is queued behind
    // any clear that is already pending.
    Disposable disposable = Single
      .fromCallable(PlaybackController::getRepeatMode)
      .subscribeOn(Schedulers.single())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        repeatMode -> {
          if (!isAdded()) {
            return;
          }

          // MAX has no icon of its own
          if (repeatMode == RepeatMode.MAX) {
            repeatMode = RepeatMode.LOOP_ALL;
          }

          Drawable originalIcon = AppCompatResources.getDrawable(getActivity(),
            repeatIcons[repeatMode.ordinal()]);
          // The icon is drawn at 20% of its size. A ScaleDrawable draws nothing at level 0, so a
          // nonzero level is set.
          Drawable scaledIcon = new ScaleDrawable(originalIcon, 0, .2f, .2f);
          scaledIcon.setLevel(100);
          shuffleMenuItem.setIcon(scaledIcon);

          int themeColor = getActivity().getTitleColor();
          // A theme index of -1 tints the icon black. Any other index uses the activity's title
          // color.
          int color = ThemeHelper.getThemeIndex(getActivity()) == -1
            ? Color.BLACK
            : themeColor;
          shuffleMenuItem.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

          if (showToast) {
            int messageRes;
            String analyticsValue;
            // Each mode selects a toast message and an analytics label. LOOP_NONE, and any other
            // value, falls to the default case.
            switch (repeatMode) {
              case LOOP_ALL:
                messageRes = R.string.repeat_loop;
                analyticsValue = "循环";
                break;
              case LOOP_ONE:
                messageRes = R.string.repeat_repeat;
                analyticsValue = "单曲循环";
                break;
              case SHUFFLE_ALL:
                messageRes = R.string.repeat_shuffle;
                analyticsValue = "随机";
                break;
              default:
                messageRes = R.string.repeat_order;
                analyticsValue =  "顺序";
                break;
            }
            // A failing toast is only logged, so the analytics event below is still sent.
            try {
              ToastHelper.makeCheckedToast(getActivity(), getString(messageRes),
                false, 0).show2();
            } catch (Throwable error) {
              ThrowableExtension.printStackTrace(error);
            }
            AnalyticsUtils.logEvent(getActivity(), "播放器队列循环模式", analyticsValue);
          }
        },
        throwable -> ThrowableExtension.printStackTrace(throwable)
      );
    subscriptions.add(disposable);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  /**
   * The queue is reloaded whenever the playback callback reports a start.
   */
  @Override public void onStart2() {
    onError();
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_play_mode, menu);
    menu.removeItem(R.id.action_ads);
    menu.removeItem(R.id.action_search);
    shuffleMenuItem = menu.findItem(R.id.menu_shuffle);
    updateRepeatIcon(false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    // The dark_theme preference, false by default, chooses which theme key is passed on.
    if (preferences.getBoolean("dark_theme", false)) {
      com.afollestad.appthemeengine.a_2.a(this, "dark_theme");
    } else {
      com.afollestad.appthemeengine.a_2.a(this, "light_theme");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    AnalyticsUtils.logPageView(getActivity(), "播放队列界面");
  }

  @Override public void onStop2() {
  }

  @Override public void onComplete() {
  }

  /**
   * Reloads the queue.
   */
  @Override public void onError() {
    loadQueue();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // The pending load is cancelled and all subscriptions are disposed, so no callback touches the
    // adapter after it is detached.
    cancelLoad();
    subscriptions.clear();
    recyclerView.setAdapter(null);
    ((BaseActivity) getActivity()).removePlayerListener(this);
  }

  /**
   * Compares the target with the layout positions of the first and last attached rows. For
   * example, with rows 10–20 attached, target 14 gives diff 4, and the list scrolls by child 4's
   * top, bringing row 14 to the top. Target 5 jumps there directly. Target 30 jumps first, and the
   * alignment is finished in the next onScrolled.
   */
  private void smoothScrollTo(int position) {
    Log.e("QueueFragment", "Smooth scroll to position" + position);
    int first = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
    int last = recyclerView.getChildLayoutPosition(
      recyclerView.getChildAt(recyclerView.getChildCount() - 1));

    if (position < first) {
      // scroll up
      recyclerView.scrollToPosition(position);
    } else if (position <= last) {
      // scroll down
      int diff = position - first;
      if (diff >= 0 && diff < recyclerView.getChildCount()) {
        View view = recyclerView.getChildAt(diff);
        int offset = view.getTop();
        recyclerView.scrollBy(0, offset);
      }
    } else {
      // scroll down
      // instead of scrolling in this rendering pass, we defer to the next one
      recyclerView.scrollToPosition(position);
      pendingScroll = true;
      pendingPosition = position;
    }
  }

  private void loadQueue() {
    cancelLoad();

    // A copy taken before loading. It is the base for the diff and the check for whether the
    // adapter changed while the load ran.
    final List<Song> oldSongs = new ArrayList<>(queueAdapter.getSongs());
    loadSubscription = Single
      .fromCallable(() -> {
        final List<Long> playingQueue = new ArrayList<>();
        // The ids are copied into a list for anyMatch and indexOf. Each song check scans this
        // list.
        long[] queue = PlaybackController.getQueue();
        for (long id : queue) {
          playingQueue.add(id);
        }
        // blockingFirst waits on the worker thread for the first emission. The sort follows queue
        // order, so ids [7, 3, 9] yield songs 7, 3, 9.
        return DataManager.getInstance()
          .filterSongs(song -> Stream.of(playingQueue)
            .anyMatch((com.annimon.stream.function.Predicate<Long>) id -> id == song.songId))
          .map(songList -> Stream.of(songList)
            .sortBy((com.annimon.stream.function.Function<Song, Integer>) song -> playingQueue.indexOf(song.songId)).toList())
          .map(songList -> Pair.create(songList,
            android.support.v7.util.DiffUtil.calculateDiff(new PlaylistDiffCallback(songList,
              oldSongs))))
          .blockingFirst();
      })
      .subscribeOn(Schedulers.newThread())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(result -> {
        if (!isAdded() || result == null) {
          return;
        }
        // The diff is computed against the snapshot, so it is dispatched only if the adapter still
        // holds that snapshot. Otherwise a full refresh is done.
        boolean unchanged = oldSongs.equals(queueAdapter.getSongs());
        queueAdapter.setSongs(result.first);
        if (unchanged) {
          result.second.dispatchUpdatesTo(queueAdapter);
        } else {
          queueAdapter.notifyDataSetChanged();
        }
        if (firstLoad) {
          firstLoad = false;
          subscriptions.add(Single
            .fromCallable(() -> Stream.of(result.first)
              .findIndexed((IndexedPredicate<Song>) (index, arg) -> arg.songId == PlayerBroadcastRelay.sessionId))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(indexed -> {
              if (indexed.isPresent()) {
                smoothScrollTo(indexed.get().getFirst());
              }
            }, throwable -> ThrowableExtension.printStackTrace(throwable))
          );
        }
      }, throwable -> ThrowableExtension.printStackTrace(throwable));
  }

  private void cancelLoad() {
    // Disposing an already-finished load is skipped, and the field is left as it was.
    if (loadSubscription != null && !loadSubscription.isDisposed()) {
      loadSubscription.dispose();
      loadSubscription = null;
    }
  }
}
