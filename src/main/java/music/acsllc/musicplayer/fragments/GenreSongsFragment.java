/*
 * Shows the library songs that belong to one genre, chosen by the genre id in the arguments, in an
 * ArtistDetailAdapter list. loadSongs combines DataManager's songs with the genre's tracks from
 * MusicLibraryStore and rebinds the whole list on each emission while keeping the scroll position.
 * While its view exists, the fragment is registered as a player listener on the hosting
 * BaseActivity and redraws all rows whenever the playing state changes. onDestroyView undoes both.
 */
package music.acsllc.musicplayer.fragments;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import com.annimon.stream.Stream;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.BaseActivity;
import music.acsllc.musicplayer.adapters.ArtistDetailAdapter;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.callback.PlaybackCallbacks;
import music.acsllc.musicplayer.data.DataManager;

public class GenreSongsFragment extends Fragment implements PlaybackCallbacks {

    /**
     * The value stays -1 until onCreate reads "genre_id"; it is passed to the adapter and to the
     * track query.
     */
    int genreId = -1;
    ArtistDetailAdapter adapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private int lastVisiblePosition;
    private AsyncTask task = null;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The static factory method
     *
     * @return An instance of this class
     */
    public static GenreSongsFragment newInstance(int genreId) {
        GenreSongsFragment fragment = new GenreSongsFragment();
        Bundle args = new Bundle();
        args.putInt("genre_id", genreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genreId = getArguments().getInt("genre_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist_music, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_songs);

        // setupList has to run before the playing-state subscription, because that callback uses
        // adapter.
        setupList();
        ((BaseActivity) getActivity()).addPlayerListener(this);
        disposables.add(PlayerBroadcastRelay
                .playingStateSubject
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isPlaying -> {
                    // distinctUntilChanged drops repeated states, so rows are redrawn only when
                    // the playing state flips; every row is redrawn so that each one shows the new
                    // state.
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }, e -> {
                    e.printStackTrace();
                }));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
        // Detaching the adapter and removing the listener stop the list and the activity from
        // reaching this fragment's destroyed view.
        recyclerView.setAdapter(null);
        ((BaseActivity) getActivity()).removePlayerListener(this);
    }

    private void setupList() {
        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new ArtistDetailAdapter(getActivity(), new ArrayList<>(), genreId);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        loadSongs();
    }

    /**
     * These PlaybackCallbacks take no action; row updates come from the playing-state subscription
     * instead.
     */
    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onComplete() {

    }

    private void loadSongs() {
        // The tracks observable feeds combineLatest, so a change to either the library songs or
        // the genre's tracks rebuilds the list.
        Observable<List<Song>> tracksObs = MusicLibraryStore.getInstance().observeTracksByGenre(genreId);
        // keep only the songs of the library that belong to this genre
        disposables.add(Observable.combineLatest(DataManager.getInstance()
                .getSongs(), tracksObs, (songs, tracks) -> Stream.of(songs).filter(song -> Stream.of(tracks).anyMatch(track -> track.songId == song.songId)).toList()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(songs -> {
            if (!isAdded()) {
                return;
            }
            adapter.setSongs(songs);
            // The first visible position is read before notifyDataSetChanged and scrolled back to
            // afterwards, so a refresh keeps the list's place.
            lastVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(lastVisiblePosition);
        },e->{
            e.printStackTrace();
        }));
    }
}
