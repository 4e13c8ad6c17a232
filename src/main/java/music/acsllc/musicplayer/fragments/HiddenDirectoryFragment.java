/*
 * Shows the list of hidden directories and lets the user unhide one by tapping it. onCreateView
 * sets up the toolbar and an adapter that starts empty, then loadHiddenDirectories fetches the
 * list from DataManager on an io thread and fills the adapter on the main thread. The progress bar
 * stays visible until that first result arrives. A tap passes the item's albumArtistName to
 * MediaStoreProvider and sends an update broadcast. The load subscription lives in a
 * CompositeDisposable that onDestroyView clears.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.afollestad.appthemeengine.e_2;

import java.util.Collections;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.adapters.HiddenDirectoryAdapter;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.provider.MediaStoreProvider;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;

public class HiddenDirectoryFragment extends ToolbarFragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private HiddenDirectoryAdapter adapter;

    /**
     * clear() rather than dispose() keeps the container usable, so a recreated view can add a new
     * load to it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The shared fragment_folders layout must provide the toolbar, recyclerview and
        // progressBar ids used below.
        final View view = inflater.inflate(R.layout.fragment_folders, container, false);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // This assumes setSupportActionBar just produced a non-null action bar; there is no null
        // check here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.hidden_directory);
        setHasOptionsMenu(true);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Tints the progress bar with a color looked up for the current theme key.
        com.afollestad.appthemeengine.c.b_2.a(progressBar,
                e_2.j(getActivity(), ThemeUtils.getThemeKey(getActivity())),
                false);

        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
        // The adapter starts with an empty list so the RecyclerView can be attached at once;
        // loadHiddenDirectories replaces the list later.
        adapter = new HiddenDirectoryAdapter(getActivity(), Collections.emptyList(), item -> {
            // The callback can fire after the fragment is detached, when getActivity() would be
            // null.
            if (!isAdded()) return;
            MediaStoreProvider.getInstance().removeHiddenDirectory(getActivity(), item.albumArtistName);
            PlaylistFragment.sendUpdateBroadcast(context, -1L);
        });
        recyclerView.setAdapter(adapter);

        // The load starts only after the adapter exists, because its success callback writes into
        // the adapter.
        loadHiddenDirectories();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        com.afollestad.appthemeengine.a_2.b(getActivity(), ThemeUtils.getThemeKey(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.action_search);
    }

    @Override
    public void onDestroyView() {
        // Clearing before super stops a pending result from touching views that are being torn
        // down.
        disposables.clear();
        super.onDestroyView();
    }

    private void loadHiddenDirectories() {
        // Only the success path hides the bar, so after an error it stays visible.
        progressBar.setVisibility(View.VISIBLE);

        // The query runs on the io scheduler, and results come back on the main thread because
        // they update the adapter and views.
        disposables.add(DataManager.getInstance().getHiddenDirectories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(folders -> {
                    adapter.setDirectories(folders);
                    // The whole list is replaced, so a full refresh is used instead of item-level
                    // notifications.
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                }, error -> ThrowableExtension.printStackTrace(error)));
    }
}
