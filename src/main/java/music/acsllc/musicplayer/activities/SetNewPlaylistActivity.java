/*
 * Lets the user tick library songs and appends the newly ticked ones to a playlist, matching songs
 * to playlist entries by file path. start passes the playlist and whether it already exists.
 * loadSongs takes one snapshot of the library together with the playlist's current paths, fills
 * inPlaylist and pre-ticks those paths in selected. Rows already in the playlist cannot be
 * toggled. saveSelection writes only selected paths not in inPlaylist, on an I/O thread, before
 * closing, and the saving flag keeps a second tap from starting another write.
 */
package music.acsllc.musicplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;

/**
 * Picks songs of the library to add to a playlist. For an existing playlist its songs are shown
 * ticked and stay in it; only the newly ticked ones are added.
 */
public class SetNewPlaylistActivity extends BaseActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Paths already in the playlist; fixed after the first load and never removed by a click.
     */
    private final Set<String> inPlaylist = new HashSet<>();
    /**
     * Ticked paths, including every path in inPlaylist; a click toggles only the others.
     */
    private final Set<String> selected = new HashSet<>();
    private final List<Song> songs = new ArrayList<>();
    private Playlist playlist;
    private SongAdapter adapter;
    private TextView emptyView;
    private boolean saving;

    /**
     * With existing false no entries are read, so every library song starts unticked.
     */
    public static void start(Activity activity, Playlist playlist, boolean existing) {
        Intent intent = new Intent(activity, SetNewPlaylistActivity.class);
        intent.putExtra("playlist", playlist);
        intent.putExtra("existing", existing);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        playlist = (Playlist) getIntent().getSerializableExtra("playlist");
        // Without a playlist there is nothing to add to, so the screen closes before any layout is
        // set.
        if (playlist == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_song_picker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(playlist.playlistName);
        }
        emptyView = findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_songs_found);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SongAdapter();
        recyclerView.setAdapter(adapter);
        loadSongs(getIntent().getBooleanExtra("existing", false));
    }

    private void loadSongs(boolean existing) {
        Observable<List<String>> entries = existing
                ? PlaylistProvider.getSongIds(playlist)
                : Observable.just(Collections.<String>emptyList());
        // The combiner records the playlist paths as a side effect. firstOrError keeps only the
        // first combined emission, so later library updates neither reload the list nor reset the
        // ticks. If either source completes before emitting, the error is only printed.
        disposables.add(Observable.combineLatest(DataManager.getInstance().getSongs(), entries,
                (library, paths) -> {
                    inPlaylist.clear();
                    inPlaylist.addAll(paths);
                    return library;
                })
                .firstOrError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(library -> {
                    songs.clear();
                    songs.addAll(library);
                    // Pre-ticks existing entries; a path with no matching library song stays in
                    // selected, but no row shows it and saveSelection never writes it.
                    selected.addAll(inPlaylist);
                    emptyView.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
                    adapter.notifyDataSetChanged();
                }, ThrowableExtension::printStackTrace));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.song_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            saveSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveSelection() {
        // A second Done tap while a write is running is ignored.
        if (saving) return;
        // The list order is kept, so the songs are appended as the library lists them.
        final List<String> paths = new ArrayList<>();
        for (Song song : songs) {
            if (selected.contains(song.path) && !inPlaylist.contains(song.path)) {
                paths.add(song.path);
            }
        }
        // With nothing new to add, the screen closes without touching the playlist.
        if (paths.isEmpty()) {
            finish();
            return;
        }
        saving = true;
        final long playlistId = playlist.playlistId;
        disposables.add(Single.fromCallable(() -> PlaylistProvider.addSongs(playlistId, paths))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(added -> {
                    AnalyticsUtils.logEvent(this, "Playlist创建", "添加歌曲");
                    // The result of addSongs is passed unchanged to the toast helper.
                    MusicUtils.showTracksAddedToast(this, added);
                    finish();
                }, error -> {
                    // Clearing the flag after a failure lets the user tap Done again to retry.
                    saving = false;
                    ThrowableExtension.printStackTrace(error);
                }));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private class SongAdapter extends RecyclerView.Adapter<SongHolder> {

        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_song, parent, false));
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int position) {
            Song song = songs.get(position);
            holder.title.setText(song.title);
            holder.subtitle.setText(song.artistName);
            holder.checkBox.setChecked(selected.contains(song.path));
            // Songs already in the playlist cannot be taken out here.
            holder.itemView.setEnabled(!inPlaylist.contains(song.path));
            Glide.with(SetNewPlaylistActivity.this).load(song)
                    .placeholder(R.drawable.ic_default_song_icon)
                    .error(R.drawable.ic_default_song_icon)
                    .into(holder.icon);
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }
    }

    private class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final CheckBox checkBox;

        SongHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.textView_title);
            subtitle = itemView.findViewById(R.id.textView_subtitle);
            checkBox = itemView.findViewById(R.id.dialog_checkBox);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            String path = songs.get(position).path;
            // A second guard beside the disabled row: entries already in the playlist stay ticked
            // even if a click gets through.
            if (inPlaylist.contains(path)) return;
            // remove returns false when the path was not ticked, and the path is then added, so
            // one click toggles it.
            if (!selected.remove(path)) {
                selected.add(path);
            }
            // Rebinds only this row so its checkbox shows the new state.
            adapter.notifyItemChanged(position);
        }
    }
}
