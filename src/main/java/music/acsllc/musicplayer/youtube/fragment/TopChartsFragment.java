/*
 * Shows the top-chart playlists in a RecyclerView under a toolbar that becomes the action bar with
 * an up button. onCreateView binds the views, builds a TipLayout over the list whose button
 * retries the load, and registers a TopChartBinder for YoutubePlaylist items. onActivityCreated
 * starts the fetch through AppDatabase's callback: a list body fills the adapter, while a null
 * body or a failure switches the TipLayout to its error state. onViewCreated picks the theme from
 * the dark_theme preference.
 */
package music.acsllc.musicplayer.youtube.fragment;

import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;
import music.acsllc.musicplayer.utils.TipLayout;
import music.acsllc.musicplayer.youtube.database.AppDatabase;
import music.acsllc.musicplayer.youtube.binders.TopChartBinder;
import music.acsllc.musicplayer.youtube.model.YoutubePlaylist;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class TopChartsFragment extends SafeFragment {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Returned by ButterKnife.bind and released in onDestroyView.
     */
    Unbinder unbinder;

    private TipLayout tipLayout;
    /**
     * Its items are replaced as a whole on each successful load.
     */
    MultiTypeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_recyclerview, container, false);
        unbinder = ButterKnife.bind(this, view);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        // getSupportActionBar is not null here because setSupportActionBar was just called with
        // the toolbar.
        actionBar.setTitle(R.string.top_charts);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);
        tipLayout = new TipLayout(recyclerView, (FrameLayout) view.findViewById(R.id.content_container));
        tipLayout.setTextColor(ThemeHelper.getControlColor(activity));
        tipLayout.setIconColor(ThemeHelper.getControlColor(activity));
        tipLayout.setAccentColor(ThemeHelper.getAccentColor(activity));
        // The retry button runs the whole load again, starting from the loading state.
        tipLayout.setOnButtonClickListener(v -> loadTopCharts());

        adapter = new MultiTypeAdapter();
        adapter.register(YoutubePlaylist.class, new TopChartBinder(activity));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(activity, 1, false));

        ShapeDrawable shapeDrawable = new ShapeDrawable();
        if (ThemeHelper.isLightTheme(activity)) {
            shapeDrawable.getPaint().setColor(ContextCompat.getColor(activity, R.color.divider_blur));
        } else {
            shapeDrawable.getPaint().setColor(ContextCompat.getColor(activity, R.color.divider_white));
        }
        // DividerItemDecoration uses the drawable's intrinsic height as the line thickness, so
        // each divider is 1 pixel, colored to suit the theme.
        shapeDrawable.setIntrinsicHeight(1);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(shapeDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag defaults to false, so the light theme applies unless dark_theme is set.
        boolean dark_theme = sharedPreferences.getBoolean("dark_theme", false);
        if (dark_theme)
            com.afollestad.appthemeengine.a_2.a(this, "dark_theme");
        else
            com.afollestad.appthemeengine.a_2.a(this, "light_theme");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so tipLayout and adapter already exist when the request starts.
        loadTopCharts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // removeItem does nothing if the menu has no action_ads item.
        menu.removeItem(R.id.action_ads);
    }

    private void loadTopCharts() {
        // Show the loading state until the request returns
        tipLayout.setState(0);
        AppDatabase.getInstance().getTopCharts(new Callback<List<YoutubePlaylist>>() {
            @Override
            public void onResponse(Call<List<YoutubePlaylist>> call, Response<List<YoutubePlaylist>> result) {
                // Retrofit gives a null body for non-2xx responses, so HTTP errors take the same
                // error path as a network failure.
                List<YoutubePlaylist> playlists = result.body();
                if (playlists == null) {
                    showError();
                    return;
                }
                tipLayout.setState(1);

                // The whole list is replaced and redrawn.
                adapter.setItems(playlists);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<YoutubePlaylist>> call, Throwable t) {
                ThrowableExtension.printStackTrace(t);
                showError();
            }
        });
    }

    private void showError() {
        // The callback can arrive after the fragment is detached; the error state is then skipped.
        if (!isAdded()) {
            return;
        }
        tipLayout.setState(3);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops this fragment; the superclass handler still runs, and its result is
            // returned.
            getActivity().getSupportFragmentManager().popBackStack();

        }
        return super.onOptionsItemSelected(item);
    }
}
