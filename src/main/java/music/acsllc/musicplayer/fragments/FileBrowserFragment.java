/*
 * Lists the non-hidden subfolders and audio files of one directory in a pull-to-refresh list.
 * loadFiles scans the directory on a new thread, builds and sorts DirectoryItem entries, and posts
 * them as messages to FragmentHandler, which stores them in items and hands them to the adapter.
 * When the directory holds folders, a second pass posts a new list that adds subfolder and media
 * counts, so the adapter receives two lists per scan. The handler holds the fragment only weakly
 * and drops messages once the fragment is inactive. onDestroyView clears the scan subscriptions.
 */
package music.acsllc.musicplayer.fragments;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.appthemeengine.e_2;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.directory.DirectoryAdapter;
import music.acsllc.musicplayer.directory.DirectoryItem;
import music.acsllc.musicplayer.data.MetaDataReader;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AudioFileChecker;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class FileBrowserFragment extends SafeFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Handler() with no looper binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs on that thread and never on the scan thread.
     */
    private final FragmentHandler handler = new FragmentHandler(this);
    private boolean sendPageView;
    /**
     * True only between a fully wired onCreateView and onDestroyView; the handler calls
     * notifyDataSetChanged only while it is set.
     */
    private boolean viewCreated;
    /**
     * Made absolute in onCreate; when it is null or empty, onCreateView leaves the screen instead
     * of wiring the list.
     */
    private String path;
    private DirectoryAdapter adapter;
    /**
     * The last list the handler delivered; it stays null until the first message arrives, and
     * onCreate starts a scan only while it is null.
     */
    private List<DirectoryItem> items;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Every scan subscription is added here, and onDestroyView clears them, which disposes scans
     * still running.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public FileBrowserFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * <p>
     *
     * @param path The directory to browse
     * @return A new instance of fragment FileBrowserFragment.
     */
    public static FileBrowserFragment newInstance(String path, boolean sendPageView) {
        // The keys "path" and "sendPV" are the ones onCreate reads back.
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putBoolean("sendPV", sendPageView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.getThemeKey(AppContext.getInstance().getContext());
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.path = bundle.getString("path");
            this.sendPageView = bundle.getBoolean("sendPV");

            if (!TextUtils.isEmpty(this.path)) {
                // Normalised so that the comparison with the external storage root in onCreateView
                // and the paths built by the scan share one form.
                this.path = new File(this.path).getAbsolutePath();
            }
        }

        // The adapter exists before any view does, so a scan that finishes before onCreateView can
        // already store its list in it.
        this.adapter = new DirectoryAdapter(getActivity());

        if (items == null) {
            loadFiles();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (sendPageView) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);

        // With no directory there is nothing to list: the activity goes back, and the bare layout
        // is returned without a list, toolbar or menu, so viewCreated stays false.
        if (TextUtils.isEmpty(this.path)) {
            getActivity().onBackPressed();
            return v;
        } else {

            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.SwipeRefreshLayout);
            swipeRefresh.setEnabled(true);
            // A pull gesture calls onRefresh, which starts a full rescan.
            swipeRefresh.setOnRefreshListener(this);

            RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            mRecyclerView.setAdapter(adapter);

            Toolbar mToolbar = (Toolbar) v.findViewById(R.id.tb_toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            FragmentActivity context = getActivity();
            String themeName = ThemeUtils.getThemeKey(context);

            if (e_2.h(getActivity(), themeName) == -1) {
                // toHexString gives 8 hex digits for a colour with a nonzero top byte, and
                // substring(2) drops its first two: 0xFF3366CC gives "ff3366cc" and then "3366cc",
                // which fits the HTML font colour attribute.
                String titleColor = Integer.toHexString(e_2.p(context, themeName)).substring(2);
                actionBar.setSubtitle(Html.fromHtml("<font color='#" + titleColor + "'>" + path + "</font>"));
            } else {
                actionBar.setSubtitle(path);
            }

            // Only the external storage root gets the fixed "storage" title; any other folder is
            // titled with MusicUtils.getFileNameFromPath(path).
            if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                actionBar.setTitle(R.string.storage);
            } else {
                actionBar.setTitle(MusicUtils.getFileNameFromPath(path));
            }

            setHasOptionsMenu(true);
            // From here on, lists delivered by the handler also trigger notifyDataSetChanged.
            this.viewCreated = true;
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        com.afollestad.appthemeengine.a_2.b(getActivity(), ThemeUtils.getThemeKey(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Takes the ads and search entries out of the menu built for the activity, so this screen
        // does not show them.
        menu.removeItem(R.id.action_ads);
        menu.removeItem(R.id.action_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu events are ignored whenever isActive() returns false.
        if (!isActive()) {
            return false;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up is handled as a back press, and only while isStopped() is false.
                if (!isStopped()) {
                    getActivity().onBackPressed();
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (swipeRefresh != null) {
            // The refresh spinner is stopped on pause so that it is not still spinning when the
            // screen comes back.
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        // Disposing the scans here keeps them from posting further results for this view. Nulling
        // swipeRefresh makes the handler and the error callback skip the spinner.
        disposables.clear();
        this.viewCreated = false;
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setOnRefreshListener(null);
        }
        this.swipeRefresh = null;
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        loadFiles();
    }

    private void loadFiles() {
        // The scan runs on a thread from Schedulers.newThread(), and results reach the UI only
        // through handler messages; the completion callback does nothing.
        disposables.add(Completable.fromAction(() -> {
            if (path == null) {
                return;
            }
            // The filter keeps directories whose names do not start with "." and files whose names
            // AudioFileChecker accepts.
            File[] files = new File(path).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return !file.getName().startsWith(".");
                    } else {
                        return AudioFileChecker.isAudioFile(file.getName());
                    }
                }
            });

            // listFiles returns null when the path is not a readable directory; an empty list is
            // posted so that the adapter empties and the spinner stops.
            if (files == null) {
                handler.obtainMessage(0, new ArrayList<>(0)).sendToTarget();
                return;
            }

            // One reader is shared by every audio file in this scan.
            MetaDataReader reader = new MetaDataReader(AppContext.getInstance().getContext());

            List<DirectoryItem> items = new ArrayList<>(files.length);
            boolean folderCheck = false;
            for (File file : files) {
                // An entry deleted between the listing and this loop fails exists() and is left
                // out.
                if (file.exists()) {
                    DirectoryItem item = new DirectoryItem();
                    item.path = file.getAbsolutePath();
                    item.name = file.getName();
                    item.isFolder = file.isDirectory();

                    if (item.isFolder) {
                        folderCheck = true;
                    } else {
                        // Because the filter admitted only folders and audio files, this check
                        // holds for every file that reaches it, so each file gets hasMedia and its
                        // metadata.
                        if (AudioFileChecker.isAudioFile(item.name)) {
                            item.hasMedia = true;
                            item.meta = reader.readMetaData(item.path);
                        }
                    }

                    items.add(item);
                }
            }

            // sort: folders first, then by name ignoring case
            Collections.sort(items, new Comparator<DirectoryItem>() {

                @Override
                public int compare(DirectoryItem p1, DirectoryItem p2) {

                    if (p1.isFolder && !p2.isFolder) {
                        return -1;
                    }

                    if (!p1.isFolder && p2.isFolder) {
                        return 1;
                    }

                    String nameA = p1.name;
                    String nameB = p2.name;

                    if (p1.name != null) {
                        nameA = p1.name.toLowerCase(Locale.ENGLISH);
                    }

                    if (p2.name != null) {
                        nameB = p2.name.toLowerCase(Locale.ENGLISH);
                    }

                    if (nameA.equals(nameB)) {
                        return p1.name != null ? (p1.name.compareTo(p2.name)) : -1;
                    }

                    return nameA.compareTo(nameB);
                }
            });

            // The first post shows the sorted list right away, before any subfolder is opened for
            // counting.
            handler.obtainMessage(0, items).sendToTarget();

            // second pass: count sub folders and media files of each folder
            if (folderCheck) {
                // Counts are written to copy() results, in the same order as the sorted list, and
                // not to the items of the list already posted.
                List<DirectoryItem> folderItems = new ArrayList<>(items.size());
                for (DirectoryItem folderItem : items) {
                    DirectoryItem item = folderItem.copy();
                    folderItems.add(item);

                    if (item.isFolder) {
                        item.subFolderCount = 0;
                        item.mediaFileCount = 0;
                        // A folder counts as empty only when listFiles returns nothing. A folder
                        // that holds only ".nomedia" is not empty, but it ends with 0 subfolders
                        // and 0 media files, because hidden entries are skipped.
                        item.isEmpty = true;

                        File edir = new File(item.path);
                        File[] efiles = edir.listFiles();

                        if (efiles != null && efiles.length != 0) {
                            item.isEmpty = false;

                            for (File eitem : efiles) {
                                if (eitem.getName().startsWith(".")) {
                                    continue;
                                } else {
                                    if (eitem.exists()) {
                                        if (eitem.isDirectory()) {
                                            item.subFolderCount++;
                                        } else {
                                            if (AudioFileChecker.isAudioFile(eitem.getName())) {
                                                item.mediaFileCount++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The second post replaces the first list with one in the same order that carries
                // the counts.
                handler.obtainMessage(0, folderItems).sendToTarget();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
        }, e -> {
            // On a failed scan the spinner is stopped here, because no handler message will arrive
            // to stop it.
            e.printStackTrace();
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }));
    }

    private static final class FragmentHandler extends Handler {
        /**
         * A weak reference lets the fragment be collected while messages are still queued;
         * handleMessage then finds null and returns.
         */
        private WeakReference<FileBrowserFragment> fragmentRef;

        public FragmentHandler(FileBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (this.fragmentRef == null) {
                return;
            }

            FileBrowserFragment fragment = this.fragmentRef.get();

            // Messages that arrive after the fragment was collected, or while isActive() returns
            // false, are dropped unapplied.
            if (fragment == null || !fragment.isActive()) {
                return;
            }

            if (msg.obj != null) {

                fragment.items = (List<DirectoryItem>) msg.obj;

                fragment.adapter.setItems(fragment.items);

                // Before the view exists, the adapter only keeps the list; notifyDataSetChanged is
                // sent only while viewCreated is true.
                if (fragment.viewCreated) {
                    fragment.adapter.notifyDataSetChanged();
                }

                if (fragment.swipeRefresh != null) {
                    // Every delivered list ends a pull-to-refresh, whether it is the first post or
                    // the counted one.
                    if (fragment.swipeRefresh.isRefreshing()) {
                        fragment.swipeRefresh.setRefreshing(false);
                    }
                }
            }

            super.handleMessage(msg);
        }
    }
}
