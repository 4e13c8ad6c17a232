/*
 * Shows one artist's songs in a vertical list. newInstance puts the artist id into the arguments,
 * and onCreate reads it back. onCreateView builds the list, then filters the full song set on that
 * id on the io scheduler. A playing-state subscription redraws every row when the state changes.
 * Both subscriptions share one CompositeDisposable, which is cleared when the view goes away.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.adapters.ArtistSongsAdapter;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

public class ArtistSongsFragment extends Fragment {

    /**
     * Stays -1 when the fragment has no arguments; loadSongs then keeps only songs whose artistId
     * equals -1.
     */
    long artistId = -1;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    ArtistSongsAdapter adapter;
    private int firstVisiblePosition;
    private CompositeDisposable disposables = new CompositeDisposable();

    public ArtistSongsFragment() {
    }

    public static ArtistSongsFragment newInstance(long artistId) {
        ArtistSongsFragment fragment = new ArtistSongsFragment();
        Bundle args = new Bundle();
        args.putLong("artist_id", artistId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            artistId = getArguments().getLong("artist_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_artist_music, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_songs);
        setupRecycler();
        // distinctUntilChanged drops repeated equal states, so each real change rebinds every row
        // once, on the main thread because the adapter is touched.
        disposables.add(PlayerBroadcastRelay.playingStateSubject
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(playstate -> {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                }));
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() disposes both subscriptions but leaves the composite usable, so a later
        // onCreateView can add new ones to it; detaching the adapter drops the list's hold on it.
        disposables.clear();
        recyclerView.setAdapter(null);
    }

    private void setupRecycler() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ArtistSongsAdapter(getActivity(), new ArrayList<>(), artistId);
        recyclerView.setAdapter(adapter);
        loadSongs();
    }

    private void loadSongs() {
        disposables.add(DataManager.getInstance()
                .filterSongs(song -> song.artistId == artistId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(songs -> {
                    // The result can arrive after the fragment has left its activity; the list is
                    // then left alone.
                    if (!isAdded()) return;
                    adapter.setSongs(songs);

                    // The first visible row is read before the refresh and scrolled back to
                    // afterwards, so replacing the data does not move the list.
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(firstVisiblePosition);
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                }));
    }

}
