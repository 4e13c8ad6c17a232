/*
 * Top-level screen listing song folders. If withHiddenToolbar was called, the toolbar is hidden.
 * Otherwise it becomes the action bar, with a menu icon and the folders title. A themed progress
 * bar shows until the folder list loads on the io scheduler, and it is hidden on success or
 * failure. A settings stream refreshes the first row on HOME_BANNER events when sessionFlag
 * matches the expected value. A page view is logged whenever the visibility hint turns true.
 */
package music.acsllc.musicplayer.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.afollestad.appthemeengine.e_2;

import java.util.Collections;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.adapters.DirectoryAdapter;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.utils.WrapLinearLayoutManager;

public class FoldersFragment extends BaseFragment {

    private boolean hideToolbar = false;
    private android.support.v7.widget.RecyclerView recyclerView;
    private ProgressBar progressBar;
    private DirectoryAdapter adapter;
    private CompositeDisposable disposables = new CompositeDisposable();

    public FoldersFragment() { }

    /**
     * Replaces any arguments with a one-entry bundle and returns this for chaining. Call it before
     * the fragment is added, while setArguments is still allowed.
     */
    public FoldersFragment withHiddenToolbar() {
        Bundle args = new Bundle(1);
        args.putBoolean("hideToolBar", true);
        setArguments(args);
        return this;
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing key keeps the current value, which starts as false.
            hideToolbar = args.getBoolean("hideToolBar", hideToolbar);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_folders, container, false);

        // The flag is read each time a view is built, before choosing how the toolbar is shown.
        FoldersFragment.this.readArguments();
        Toolbar toolbar;
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Shown case: the host must be an AppCompatActivity, and the toolbar becomes its action
        // bar with a menu icon as the up indicator.
        if (!this.hideToolbar) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setHomeAsUpIndicator((int) R.drawable.ic_menu);
            ab.setDisplayHomeAsUpEnabled((boolean) true);
            ab.setTitle((int) R.string.folders);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        com.afollestad.appthemeengine.c.b_2.a(progressBar, e_2.j(getActivity(), ThemeUtils.getThemeKey(getActivity())), false);
        recyclerView.setLayoutManager(new WrapLinearLayoutManager(getActivity()));
        // The adapter starts empty, and the progress bar stays visible until loadFolders delivers
        // a result or an error.
        adapter = new DirectoryAdapter(getActivity(), Collections.emptyList());
        recyclerView.setAdapter(adapter);
        loadFolders();

        disposables.add(PlayerBroadcastRelay.settingsSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(player -> {
                    int index = adapter.getItemCount();
                    switch (player) {
                        case HOME_BANNER:

                            // The target is 2, plus 1 when playerTypeSwitchEnabled is true. With
                            // the switch on, only sessionFlag 3 refreshes the first row; with it
                            // off, only 2 does. An empty list returns early, because there is no
                            // row 0.
                            if (PlayerBroadcastRelay.sessionFlag == (PlayerBroadcastRelay.playerTypeSwitchEnabled ? 1 : 0) + 2) {
                                if (index <= 0) return;
                                adapter.notifyItemChanged(0);
                            }
                            break;

                    }
                }, throwable -> ThrowableExtension.printStackTrace(throwable)));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear(), unlike dispose(), keeps the composite usable for the next onCreateView.
        disposables.clear();
        recyclerView.setAdapter(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs each time the hint becomes true; a false hint logs nothing.
        if (getUserVisibleHint()) {
            AnalyticsUtils.logPageView(getActivity(), "Folders页面");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void loadFolders() {
        Log.e("Directory", "Load directory");
        disposables.add(DataManager.getInstance()
                .getDirectories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(directories -> {

                    // The progress bar is hidden once loading ends, whether it succeeded or
                    // failed.
                    adapter.setDirectories(directories);
                    // The whole list is replaced, so every row is rebound.
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);

                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    progressBar.setVisibility(View.GONE);
                }));
    }
}
