/*
 * Builds a sectioned result list from the typed query and three library streams. onCreate combines
 * the debounced, trimmed, lower-cased text with the latest songs, albums and artists. search
 * matches each combination on a computation thread. showResults then swaps the result, on the main
 * thread, into results, which the adapter reads, and into songResults, which a song click turns
 * into the play queue. Album and artist clicks navigate away and close the screen. Each row's view
 * type comes from whether its entry is a String title or a data item.
 */
package music.acsllc.musicplayer.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.NavigationUtils;

/**
 * Searches the library: songs by title, artist or album, albums by name or artist, artists by
 * name. A song plays in the queue of the found songs; an album or artist opens on the main screen.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Holds the search subscription so onDestroy can stop it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Section titles (String) followed by their Song, AlbumArt or Artist rows.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Songs of the current result in display order. A clicked song's index here is its queue
     * position, which differs from its adapter position because of the section titles.
     */
    private final List<Song> songResults = new ArrayList<>();
    private ResultAdapter adapter;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        emptyView = findViewById(R.id.empty_view);
        emptyView.setText(R.string.no_results);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ResultAdapter();
        recyclerView.setAdapter(adapter);

        EditText input = findViewById(R.id.search_input);
        DataManager data = DataManager.getInstance();
        // combineLatest emits only after each of the four sources has emitted once, then again
        // whenever any of them emits, so a library change reruns the last query. The debounce
        // waits for 250 ms without typing, so typing "ab" quickly searches only once, for "ab".
        disposables.add(Observable.combineLatest(
                RxTextView.textChanges(input).debounce(250, TimeUnit.MILLISECONDS)
                        .map(text -> text.toString().trim().toLowerCase(Locale.getDefault())),
                data.getSongs(), data.albums(), data.artists(),
                (query, songs, albums, artists) -> new Object[]{query, songs, albums, artists})
                // The text view is watched on the main thread; the matching runs off it.
                .observeOn(Schedulers.computation())
                .map(this::search)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResults, ThrowableExtension::printStackTrace));
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(this, "搜索界面");
    }

    /**
     * Null values never match. The value is lower-cased with the same locale as the query, so
     * "Love" matches the query "lo".
     */
    private static boolean matches(String value, String query) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    @SuppressWarnings("unchecked")
    private List<Object> search(Object[] input) {
        String query = (String) input[0];
        List<Song> songs = (List<Song>) input[1];
        List<AlbumArt> albums = (List<AlbumArt>) input[2];
        List<Artist> artists = (List<Artist>) input[3];
        List<Object> found = new ArrayList<>();
        // A blank query returns no rows, so the empty view is shown rather than the whole library.
        if (query.isEmpty()) {
            return found;
        }
        List<Object> songRows = new ArrayList<>();
        for (Song song : songs) {
            if (matches(song.title, query) || matches(song.artistName, query) || matches(song.albumName, query)) {
                songRows.add(song);
            }
        }
        List<Object> albumRows = new ArrayList<>();
        for (AlbumArt album : albums) {
            if (matches(album.albumName, query) || matches(album.artistName, query)) {
                albumRows.add(album);
            }
        }
        List<Object> artistRows = new ArrayList<>();
        for (Artist artist : artists) {
            if (matches(artist.artistName, query)) {
                artistRows.add(artist);
            }
        }
        // Sections always come in the order songs, albums, artists; two matching songs and one
        // artist give [songs title, s1, s2, artists title, a1].
        addSection(found, getString(R.string.songs), songRows);
        addSection(found, getString(R.string.albums), albumRows);
        addSection(found, getString(R.string.artists), artistRows);
        return found;
    }

    private static void addSection(List<Object> found, String title, List<Object> rows) {
        // A section with no matches adds no title either.
        if (!rows.isEmpty()) {
            found.add(title);
            found.addAll(rows);
        }
    }

    private void showResults(List<Object> found) {
        // Both lists are refilled on the main thread before notifyDataSetChanged, so the adapter
        // only reads them between complete updates.
        results.clear();
        results.addAll(found);
        songResults.clear();
        for (Object item : found) {
            if (item instanceof Song) songResults.add((Song) item);
        }
        emptyView.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void onResultClicked(Object item) {
        if (item instanceof Song) {
            AnalyticsUtils.logEvent(this, "搜索", "播放歌曲");
            // Only the found songs form the queue, in result order; with results [title, s1, s2],
            // clicking s2 plays the ids of s1 and s2 from position 1.
            final long[] ids = new long[songResults.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = songResults.get(i).songId;
            }
            final int position = songResults.indexOf(item);
            BackgroundRunner.submit(() -> PlaybackController.playQueue(this, ids, position, -1, MusicUtils.MediaGroup.NA, false));
        } else if (item instanceof AlbumArt) {
            AnalyticsUtils.logEvent(this, "搜索", "打开专辑");
            NavigationUtils.navigateToAlbum(this, (AlbumArt) item);
            finish();
        } else if (item instanceof Artist) {
            AnalyticsUtils.logEvent(this, "搜索", "打开艺术家");
            NavigationUtils.navigateToArtist(this, (Artist) item);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a section title and 1 a data row; onCreateViewHolder and onBindViewHolder
            // rely on this split when they cast the holder.
            return results.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                TextView header = new TextView(parent.getContext());
                // 16 dp converted to pixels for the current screen density, with half of it below
                // the title.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                        parent.getResources().getDisplayMetrics());
                header.setPadding(padding, padding, padding, padding / 2);
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // A title holder needs no fields, since its item view is the TextView itself.
                return new RecyclerView.ViewHolder(header) {
                };
            }
            return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pick_song, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = results.get(position);
            if (item instanceof String) {
                ((TextView) holder.itemView).setText((String) item);
                return;
            }
            ResultHolder row = (ResultHolder) holder;
            if (item instanceof Song) {
                Song song = (Song) item;
                row.title.setText(song.title);
                row.subtitle.setText(song.artistName);
                Glide.with(SearchActivity.this).load(song).placeholder(R.drawable.ic_default_song_icon)
                        .error(R.drawable.ic_default_song_icon).into(row.icon);
            } else if (item instanceof AlbumArt) {
                AlbumArt album = (AlbumArt) item;
                row.title.setText(album.albumName);
                row.subtitle.setText(album.artistName);
                Glide.with(SearchActivity.this).load(album).placeholder(R.drawable.ic_albums_icon)
                        .error(R.drawable.ic_albums_icon).into(row.icon);
            } else if (item instanceof Artist) {
                Artist artist = (Artist) item;
                row.title.setText(artist.artistName);
                row.subtitle.setText(MusicUtils.getQuantityText(SearchActivity.this, R.plurals.Nsongs, artist.songCount));
                // Cancels any image load still pending from a song or album bound earlier to this
                // recycled holder, so that load cannot overwrite the artist icon.
                Glide.clear(row.icon);
                row.icon.setImageResource(R.drawable.ic_artists_icon);
            }
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    private class ResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;

        ResultHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.textView_title);
            subtitle = itemView.findViewById(R.id.textView_subtitle);
            // The row layout is shared with the song picker, whose checkbox has no use here.
            itemView.findViewById(R.id.dialog_checkBox).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes back while the row is being removed or the adapter awaits a layout
            // pass after a data change; the click is then ignored.
            if (position != RecyclerView.NO_POSITION) {
                onResultClicked(results.get(position));
            }
        }
    }
}
