/*
 * Shows the player's current queue as a list whose rows can be dragged to reorder, and keeps the
 * now-playing row's indicator current. onCreateView sets up the toolbar, the list and the drag
 * helper, then fills the adapter from YoutubePlayerManager's playlist. It then subscribes to
 * idSubject: each emitted track id is matched to a row index on a computation thread, and the old
 * and new rows are refreshed on the main thread. A drag moves the track in the manager first and
 * then notifies the adapter. onDestroyView clears the subscriptions and detaches the adapter.
 */
package music.acsllc.musicplayer.youtube.fragment;

import io.reactivex.functions.Predicate;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.youtube.binders.QueueTrackerBinder;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;
import music.acsllc.musicplayer.widgets.ReorderTouchHelper;
import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class QueueFragment extends Fragment {

    /**
     * Holds the target index when scrollToQueuePosition had to jump to a row below the screen;
     * scrollPending says a second pass is still owed, and scrollListener runs it on the next
     * scroll event.
     */
    private int pendingScrollPosition;
    private boolean scrollPending;

    /**
     * Brings the row at index to the top of the list. Above the visible range, scrollToPosition is
     * enough. Inside the range the row's view already exists, so the list scrolls by that view's
     * top: with rows 10 to 18 shown and index 13, child 3's top offset (say 240 px) is scrolled.
     * Below the range, scrollToPosition only brings the row into view, so the request is saved and
     * redone once that scroll lands.
     */
    private void scrollToQueuePosition(int index) {
        int firstVisible = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
        int lastVisible = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
        if (index < firstVisible) {
            recyclerView.scrollToPosition(index);
        } else if (index <= lastVisible) {
            int item = index - firstVisible;
            // Keeps the getChildAt lookup within 0 to childCount - 1.
            if (item >= 0 && item < recyclerView.getChildCount()) {
                int offset = recyclerView.getChildAt(item).getTop();
                recyclerView.scrollBy(0, offset);
            }
        } else {
            recyclerView.scrollToPosition(index);
            scrollPending = true;
            pendingScrollPosition = index;
        }
    }

    private RecyclerView recyclerView;
    private MultiTypeAdapter adapter;
    private AsyncTask asyncTask = null;
    private CompositeDisposable disposables = new CompositeDisposable();
    private boolean firstLoad = true;
    /**
     * Row index of the track last marked as playing, or -1 when unknown; used to redraw the old
     * row when playback moves on.
     */
    private int lastPlayingIndex = -1;

    /**
     * Runs the deferred second pass of scrollToQueuePosition. The flag is cleared before the call
     * so the scroll that call causes does not repeat it; the call sets it again only if the row is
     * still below the screen.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (scrollPending) {
                scrollPending = false;
                scrollToQueuePosition(pendingScrollPosition);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            super.onScrollStateChanged(recyclerView, scrollState);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_queue, container, false);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.playing_queue);
        recyclerView = v.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, the moves and row refreshes below are applied without animation.
        recyclerView.setItemAnimator(null);

        adapter = new MultiTypeAdapter();
        recyclerView.setAdapter(adapter);

        ReorderTouchHelper reorderTouchHelper = new ReorderTouchHelper();
        reorderTouchHelper.setDragHandleId(R.id.reorder);
        // The track is moved in the player's queue first, and the same from/to pair is then
        // reported to the adapter.
        reorderTouchHelper.setOnItemMovedListener((from, to) -> {
            Log.d("queue", "onItemMoved " + from + " to " + to);
            YoutubePlayerManager.getInstance().moveTrack(from, to);
            adapter.notifyItemMoved(from, to);
        });

        recyclerView.addItemDecoration(reorderTouchHelper);
        recyclerView.addOnItemTouchListener(reorderTouchHelper);
        recyclerView.addOnScrollListener(reorderTouchHelper.getScrollListener());
        recyclerView.addOnScrollListener(scrollListener);


        // Runs before the subscription below so that the id lookup has adapter items to search.
        loadQueue();

        // The new row is refreshed, and so is the previously playing row so its indicator is cleared.
        disposables.add(
                YoutubePlayerManager.getInstance().idSubject
                        .toFlowable(BackpressureStrategy.LATEST)
                        .subscribeOn(Schedulers.computation())
                        .map(trackId -> {
                            // Linear search by id. In a 50-track queue where the new id is the
                            // 7th, this returns 6. No match gives -1, which the filter drops, so a
                            // track outside the queue changes no row.
                            List<?> playlist = adapter.getItems();
                            if (playlist != null && playlist.size() > 0) {
                                for (int i = 0; i < playlist.size(); i++) {
                                    YoutubeSong x = (YoutubeSong) playlist.get(i);
                                    if (x.getId().equals(trackId))
                                        return i;
                                }
                            }
                            return -1;
                        })
                        .filter((Predicate<Integer>) index -> index != -1)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(newIndex -> {
                            // The old row is redrawn only when it differs from the new one and is
                            // still below getItemCount; after the queue shrinks, an index past the
                            // end is skipped.
                            if (lastPlayingIndex != -1 && lastPlayingIndex != newIndex
                                    && lastPlayingIndex < adapter.getItemCount())
                                adapter.notifyItemChanged(lastPlayingIndex);
                            lastPlayingIndex = newIndex;
                            adapter.notifyItemChanged(newIndex);
                        }, error -> error.printStackTrace())
        );
        return v;
    }


    /**
     * Registers the row binder and loads the manager's playlist into the adapter. lastPlayingIndex
     * starts from indexOf on the current track, which compares with YoutubeSong equality and gives
     * -1 when the track is not in the list.
     */
    private void loadQueue() {
        List<YoutubeSong> playlist = YoutubePlayerManager.getInstance().getPlaylist();
        adapter.register(YoutubeSong.class, new QueueTrackerBinder(((AppCompatActivity) getActivity())));
        adapter.setItems(playlist);
        adapter.notifyDataSetChanged();
        lastPlayingIndex = playlist.indexOf(YoutubePlayerManager.getInstance().getCurrentTrack());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up removes this fragment directly rather than popping the back stack. A failed commit,
        // such as one after state is saved, is logged, and the press still counts as handled.
        if (item.getItemId() == android.R.id.home) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(this)
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The dark_theme preference, false by default, chooses which of the two keys is passed
        // with this fragment to the theme call.
        boolean dark = preferences.getBoolean("dark_theme", false);
        if (dark)
            com.afollestad.appthemeengine.a_2.a(this, "dark_theme");
        else
            com.afollestad.appthemeengine.a_2.a(this, "light_theme");
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops the ads and search items from the shared menu while the queue is shown.
        menu.removeItem(R.id.action_ads);
        menu.removeItem(R.id.action_search);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing the idSubject subscription stops further notify calls from reaching the
        // adapter; the adapter is then detached from the RecyclerView.
        disposables.clear();

        recyclerView.setAdapter(null);
    }
}
