/*
 * Lists the songs whose path lies in the same folder as the directory's albumArtistName value.
 * Above the list is a header with a tinted shuffle icon and a manage button that opens
 * multi-select for this folder. Loading filters all songs, then computes a DiffUtil diff against
 * the adapter's current list. It swaps the list in and sends only the changed-row notifications.
 * Playing-state changes redraw every item. All subscriptions are cleared when the view is
 * destroyed.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.adapters.SongsListAdapter;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.Album;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.pairing.PlaylistDiffCallback;
import music.acsllc.musicplayer.utils.MediaFileUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

public class DirectorySongsFragment extends Fragment {

    Album directory;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    SongsListAdapter adapter;

    private CompositeDisposable disposables = new CompositeDisposable();

    public static DirectorySongsFragment newInstance(Album directory) {
        DirectorySongsFragment fragment = new DirectorySongsFragment();
        Bundle args = new Bundle();
        args.putSerializable("directory", directory);
        fragment.setArguments(args);
        return fragment;
    }

    public DirectorySongsFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            directory = (Album) getArguments().getSerializable("directory");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_artist_music, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_songs);
        setupRecycler();

        // Each distinct playing state redraws every item the adapter reports, on the main thread.
        disposables.add(PlayerBroadcastRelay.playingStateSubject
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(playState -> {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
        recyclerView.setAdapter(null);
    }

    private void setupRecycler() {

        View header;

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The header is built once per view and handed to the adapter below; refreshHeader is
        // called again after each load.
        header = LayoutInflater.from(getActivity()).inflate(R.layout.header_shuffle_songs, null);
        ImageView shuffleAllButton = (ImageView) header.findViewById(R.id.shuffle_image_view);
        shuffleAllButton.setColorFilter(ThemeHelper.getWidgetColor(getActivity()), PorterDuff.Mode.SRC_IN);
        ImageView manageImageView = (ImageView) header.findViewById(R.id.manage_songs);
        manageImageView.setVisibility(View.VISIBLE);
        // A click can arrive after the fragment is detached, when getActivity() would be null, so
        // it is ignored then.
        manageImageView.setOnClickListener(view -> {
            if (!isAdded()) return;
            NavigationUtils.openSongsMultiSelect(getActivity(), directory);
        });

        adapter = new SongsListAdapter(getActivity(), new ArrayList<Song>(), header, false, false, false);
        recyclerView.setAdapter(adapter);

        loadSongs();
    }

    private void loadSongs() {

        // A song is kept when isSameFolder matches its path with the directory's albumArtistName
        // value.
        disposables.add(DataManager.getInstance()
                .filterSongs(song -> MediaFileUtils.isSameFolder(song.path, directory.albumArtistName))
                .observeOn(AndroidSchedulers.mainThread())
                .map(songs ->
                        Pair.create(songs, DiffUtil.calculateDiff(new PlaylistDiffCallback(songs, adapter.getSongs())))
                )
                .subscribeOn(Schedulers.single())
                .subscribe(result -> {
                    if (!isAdded() || result == null) return;
                    // setSongs runs before dispatchUpdatesTo, so the adapter already reports the
                    // new size when the insert, remove and change notifications arrive.
                    adapter.setSongs(result.first);
                    adapter.refreshHeader();

                    result.second.dispatchUpdatesTo(adapter);

                }, throwable -> ThrowableExtension.printStackTrace(throwable)));

    }
}
