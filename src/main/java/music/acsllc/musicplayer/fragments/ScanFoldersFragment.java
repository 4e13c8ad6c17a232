/*
 * Lets the user choose which music folders to scan and hands the choice back to the hosting
 * activity. setupViews themes the views and wires the OK button and adapter, then loadFolders
 * fetches the folders and the paths to leave unchecked. Those paths come from
 * PlayerBroadcastRelay.queueNames when it was set earlier in the process, otherwise from
 * DataManager's stored excludes. On OK, finishWithResult saves the unchecked paths into that
 * static field and finishes the activity with the checked ones.
 */
package music.acsllc.musicplayer.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.function.IndexedFunction;
import com.jakewharton.rxbinding2.view.RxView;
import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.e_2;

import ezy.ui.view.RoundButton;

import java.util.List;
import java.util.concurrent.TimeUnit;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.adapters.ScanFoldersAdapter;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.IncludeExcludeItem;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class ScanFoldersFragment extends Fragment {
    private Unbinder unbinder;
    @BindView(R.id.folder_recycler_view) RecyclerView folderRecyclerView;
    @BindView(R.id.button_ok) RoundButton okButton;
    @BindView(R.id.song_title) TextView selectAllTitle;
    @BindView(R.id.iv_selection) ImageView selectAllImageView;
    @BindView(R.id.select_all) View selectAllView;
    @BindView(R.id.waiting_progress) ProgressBar waitingProgress;
    private ScanFoldersAdapter adapter;
    /**
     * True when every row is checked. It is recomputed after each row change and after loading,
     * and flipped by the select-all row.
     */
    private boolean allSelected;
    private Drawable selectedIcon;
    private Drawable unselectedIcon;

    private Activity activity;
    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity and the two icons are captured on attach, before onCreateView uses them.
        activity = getActivity();
        selectedIcon = ThemeHelper.getCheckedDrawable(activity);
        unselectedIcon = ThemeHelper.getUncheckedDrawable(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout
                .fragment_scan_folder_selection, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        setupViews(rootView);

        return rootView;
    }

    private void setupViews(View rootView) {
        ProgressBar progressBar = waitingProgress;
        com.afollestad.appthemeengine.c.b_2.a(progressBar, e_2.j(activity, ThemeUtils.getThemeKey(activity)), false);
        rootView.findViewById(R.id.song_type_layout).setVisibility(View.GONE);

        String key = ThemeUtils.getThemeKey(activity);
        int primaryColor = e_2.n(activity, key);
        selectAllTitle.setTextColor(primaryColor);
        // The select-all row stays invisible until showFolders, which also gives it its click
        // listener once the folders and exclusions have arrived.
        selectAllView.setVisibility(View.INVISIBLE);

        okButton.getBackground().setColorFilter(e_2.j(activity, key), PorterDuff.Mode.SRC_IN);
        // throttleFirst lets only the first click in each second through, so a double tap does not
        // finish the activity twice.
        disposables.add(RxView.clicks(okButton)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(click -> {
                    finishWithResult();
                }, error -> ThrowableExtension.printStackTrace(error))
        );
        // Orientation 1 is LinearLayoutManager.VERTICAL; false keeps the normal item order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                1, false);
        folderRecyclerView.setLayoutManager(layoutManager);
        adapter = new ScanFoldersAdapter(selectedIcon, unselectedIcon, () -> {
            // With no rows, 0 equals 0 and the list also counts as all selected.
            if (adapter.getSelectedPaths().size() == adapter.getItemCount()) {
                allSelected = true;
            } else {
                allSelected = false;
            }
            updateSelectAllIcon();

        });
        folderRecyclerView.setAdapter(adapter);

        loadFolders();
    }

    private void updateSelectAllIcon() {
        if (allSelected) {
            selectAllImageView.setImageDrawable(selectedIcon);
        } else {
            selectAllImageView.setImageDrawable(unselectedIcon);
        }
    }

    private void loadFolders() {
        Log.e("ScanFoldersFragment", "Load folders");
        disposables.add(DataManager.getInstance()
                .items()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(folders -> {
                    // The folders are set first so that the paths deselected afterwards refer to
                    // rows already in the adapter.
                    adapter.setFolders(folders);
                    // Prefer the exclusions chosen earlier in this session over the stored ones.
                    if (PlayerBroadcastRelay.queueNames != null) {
                        showFolders(PlayerBroadcastRelay.queueNames);
                    } else {
                        disposables.add(DataManager.getInstance()
                                .getExcludes()
                                .map(ex -> Stream.of(ex).mapIndexed((IndexedFunction<IncludeExcludeItem, String>) (pos, e) -> e.path).toList())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(excludePaths -> {
                                    showFolders(excludePaths);
                                }, error -> ThrowableExtension.printStackTrace(error))
                        );
                    }
                }, error -> ThrowableExtension.printStackTrace(error))
        );
    }

    private void showFolders(List<String> excludePaths) {
        // The adapter keeps its default selection and only the given paths are unchecked.
        adapter.deselectPaths(excludePaths);
        if (adapter.getSelectedPaths().size() == adapter.getItemCount()) {
            allSelected = true;
        } else {
            allSelected = false;
        }
        updateSelectAllIcon();
        // Setting the listener again on a later call replaces the earlier one rather than adding a
        // second.
        selectAllView.setOnClickListener(v -> {
            allSelected = !allSelected;
            adapter.selectAll(allSelected);
            updateSelectAllIcon();
        });
        selectAllView.setVisibility(View.VISIBLE);
        waitingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending loads are cancelled before the views are released, so no callback reaches a
        // nulled view.
        disposables.clear();
        unbinder.unbind();
    }

    public void finishWithResult() {
        if (!isAdded()) {
            return;
        }

        // Stored in a static field so the same choice is restored if the screen is opened again in
        // this process.
        PlayerBroadcastRelay.queueNames = adapter.getUnselectedPaths();

        Intent resultIntent = new Intent();
        // The checked paths go back under the key "ScanFolders" with RESULT_OK.
        resultIntent.putStringArrayListExtra("ScanFolders", adapter.getSelectedPaths());
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }
}
