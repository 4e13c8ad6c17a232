/*
 * Detail screen for one folder, passed in as an Album. It makes the view's toolbar the activity's
 * action bar, titled with the folder's albumName. It places a DirectorySongsFragment for the same
 * folder in its container. When the view is destroyed it removes that child again. Turning on the
 * options menu lets ToolbarFragment strip its ad item.
 */
package music.acsllc.musicplayer.fragments;

import io.reactivex.disposables.CompositeDisposable;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.Album;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class DirectoryDetailFragment extends ToolbarFragment {

    Album directory;
    Toolbar toolbar;

    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The transition name is stored only when transitionSupported is true. The directory must be
     * non-null, because setupToolbar reads its albumName.
     */
    public static DirectoryDetailFragment newInstance(Album directory, boolean transitionSupported, String transitionName) {

        DirectoryDetailFragment fragment = new DirectoryDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable("directory", directory);
        args.putBoolean("transition", transitionSupported);

        if (transitionSupported) {
            args.putString("transition_name", transitionName);
        }

        fragment.setArguments(args);

        return fragment;
    }

    public DirectoryDetailFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            directory = (Album) getArguments().getSerializable("directory");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directory_detail, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.tb_toolbar);
        setupToolbar();

        // replace, not add, so each newly built view holds a single songs fragment, created from
        // the same directory.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, DirectorySongsFragment.newInstance(directory))
                .commit();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        com.afollestad.appthemeengine.a_2.a(this, ThemeUtils.getThemeKey(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs a page view with a fixed label each time the fragment starts.
        AnalyticsUtils.logPageView(getActivity(), "Folder详情页面");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (disposables != null) {
            disposables.clear();
        }
        // The child songs fragment is removed along with the view. commitAllowingStateLoss is used
        // because this can run after state has been saved, when commit() would throw.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turning the options menu on makes ToolbarFragment.onCreateOptionsMenu run, which removes
        // the action_ads item.
        setHasOptionsMenu(true);
    }

    /**
     * The host must be an AppCompatActivity. This view's toolbar becomes its action bar, so the
     * title and up arrow set below show there.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(directory.albumName);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }
}
