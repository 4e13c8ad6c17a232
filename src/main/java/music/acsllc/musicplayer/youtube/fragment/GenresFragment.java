/*
 * Lists genre playlists in a three-column grid under a toolbar with an up arrow. onCreateView
 * makes the toolbar the action bar and builds a MultiTypeAdapter that renders each YoutubePlaylist
 * through GenreBinder. onViewCreated applies a theme chosen from the dark_theme preference, and
 * onActivityCreated starts the load, whose callback fills the adapter. The up arrow pops the
 * fragment back stack.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

import me.drakeet.multitype.MultiTypeAdapter;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.SafeFragment;
import music.acsllc.musicplayer.utils.WrapGridLayoutManager;
import music.acsllc.musicplayer.youtube.binders.GenreBinder;
import music.acsllc.musicplayer.youtube.database.AppDatabase;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;

public class GenresFragment extends SafeFragment {

    /**
     * Created in onCreateView and filled later by the load callback, so it must exist before
     * loadGenres runs.
     */
    MultiTypeAdapter adapter;

    Unbinder unbinder;

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.single_recyclerview, container, false);
        unbinder = ButterKnife.bind(this, root);

        // The host must be an AppCompatActivity; otherwise this cast throws ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.genre_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);

        adapter = new MultiTypeAdapter();
        // Only YoutubePlaylist is registered, so the adapter's items must all be of that type.
        adapter.register(YoutubePlaylist.class, new GenreBinder(activity));
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new WrapGridLayoutManager(activity, 3));

        return root;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The dark_theme preference, false when unset, chooses which key is passed.
        if (settings.getBoolean("dark_theme", false)){
            com.afollestad.appthemeengine.a_2.a(this, "dark_theme");
        } else {
            com.afollestad.appthemeengine.a_2.a(this, "light_theme");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Loading starts here, after onCreateView has set the adapter on the list.
        loadGenres();
    }

    private void loadGenres() {
        AppDatabase.getInstance().fetchGenres(new Callback<List<YoutubePlaylist>>() {
            @Override
            public void onResponse(Call<List<YoutubePlaylist>> call, Response<List<YoutubePlaylist>> response) {
                // Retrofit gives a null body for an unsuccessful response, in which case the list
                // is left as it was.
                List<YoutubePlaylist> genres = response.body();
                if (genres == null)
                    return;
                adapter.setItems(genres);
                // The whole item list is replaced and every row redrawn.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<YoutubePlaylist>> call, Throwable t) {
                // Failures are only logged; the grid stays as it was.
                Log.e("GenresFragment", "Failed to load genres", t);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Nulls the bound views; the load callback touches only the adapter, not them.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Pops the back stack, then still passes the item on to super, whose result is
            // returned.
            getActivity().getSupportFragmentManager().popBackStack();

        }

        return super.onOptionsItemSelected(item);
    }

}
