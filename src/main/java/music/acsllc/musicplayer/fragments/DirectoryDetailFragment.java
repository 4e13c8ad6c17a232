package music.acsllc.musicplayer.fragments;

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
import music.acsllc.musicplayer.model.Directory;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

/**
 * Shows one directory's songs in a child fragment beneath its own toolbar.
 */
public class DirectoryDetailFragment extends ToolbarFragment {

    Directory directory;
    Toolbar toolbar;

    a.b.b.a_2 disposables = new a.b.b.a_2();

    public static DirectoryDetailFragment newInstance(Directory directory, boolean transitionSupported, String transitionName) {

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
            // setupToolbar and the child fragment both read directory, so it has to come through
            // newInstance.
            directory = (Directory) getArguments().getSerializable("directory");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_directory_detail, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.tb_toolbar);
        setupToolbar();

        // A new DirectorySongsFragment is built from the same directory for R.id.container on
        // every onCreateView.
        getChildFragmentManager()
                .a()
                .b(R.id.container, DirectorySongsFragment.newInstance(directory))
                .c();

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
        AnalyticsUtils.logPageView(getActivity(), "Folder详情页面");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (disposables != null) {
            disposables.c();
        }
        // Runs after super.onDestroyView(); when R.id.container holds no child, no transaction is
        // started.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment != null) {
            fragmentManager
                    .a()
                    .a(fragment)
                    .d();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set once the activity exists, so the host calls onCreateOptionsMenu, which in
        // ToolbarFragment removes action_ads.
        setHasOptionsMenu(true);
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.a(directory.albumName);
            ab.c(true);
            ab.b(true);
        }
    }
}
