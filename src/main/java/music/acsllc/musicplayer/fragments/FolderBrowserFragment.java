/*
 * Shows a pull-to-refresh list of storage roots and passes the tapped root's path to
 * MainActivity.openFolder. loadFolders builds the list on a plain background thread and posts it
 * as Message.obj to uiHandler. The handler replaces the shared folders field, refreshes the
 * adapter only while the view exists, and stops the refresh spinner. onCreate must run before
 * onCreateView, because it creates the handler, text colors and adapter that the view uses.
 * onDestroyView clears isViewVisible and refreshLayout so that late results never reach a
 * destroyed view.
 */
package music.acsllc.musicplayer.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.e_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.DeviceUtils;
import music.acsllc.musicplayer.utils.MusicUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class FolderBrowserFragment extends SafeFragment implements SwipeRefreshLayout.OnRefreshListener {

  /**
   * Bound to the looper of the thread that runs onCreate, so the loader thread's result is applied
   * on that thread.
   */
  private Handler uiHandler;
  /**
   * Null until the first load delivers a result. After that it is replaced as a whole list and
   * never edited in place.
   */
  private List<FolderItem> folders;
  private SwipeRefreshLayout refreshLayout;
  private ActionBar actionBar;
  private FolderAdapter folderAdapter;
  private int primaryTextColor;
  private int secondaryTextColor;

  /**
   * True from onCreateView until onDestroyView. The handler notifies the adapter only while it is
   * set.
   */
  private boolean isViewVisible;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    uiHandler = new Handler(Looper.myLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // Results that arrive after the fragment is no longer active are dropped.
        if (!isActive()) {
          return;
        }
        super.handleMessage(msg);
        // Only a message that carries a list changes anything.
        if (msg.obj != null) {
          // noinspection unchecked
          folders = (List<FolderItem>) msg.obj;

          if (isViewVisible) {
            folderAdapter.notifyDataSetChanged();
          }

          if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
          }
        }
      }
    };
    //noinspection ConstantConditions
    String key = ThemeUtils.getThemeKey(AppContext.getInstance().getContext());
    // Both colors are applied in each FolderViewHolder constructor, so they have to be read before
    // the adapter creates any holder.
    primaryTextColor = e_2.n(AppContext.getInstance().getContext(), key);
    secondaryTextColor = e_2.p(AppContext.getInstance().getContext(), key);

    folderAdapter = new FolderAdapter();

    // On a new instance folders is still null, so a load starts at once. Its result may arrive
    // before or after the view is created.
    if (folders == null) {
      loadFolders();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_list_refresh, container, false);
    refreshLayout = view.findViewById(R.id.SwipeRefreshLayout);
    refreshLayout.setEnabled(true);
    refreshLayout.setOnRefreshListener(this);

    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    //noinspection ConstantConditions
    recyclerView.setLayoutManager(
        new LinearLayoutManager(AppContext.getInstance().getContext(),
            LinearLayoutManager.VERTICAL, false));
    // Until the first result arrives, getItemCount reports 0 rows.
    recyclerView.setAdapter(folderAdapter);

    Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

    actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    //noinspection ConstantConditions
    actionBar.setSubtitle((CharSequence) null);
    actionBar.setTitle(R.string.directories);

    setHasOptionsMenu(true);

    isViewVisible = true;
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
    menu.removeItem(R.id.action_ads);
    menu.removeItem(R.id.action_search);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (!isActive()) {
      return false;
    }

    // The Up button behaves like Back, but is ignored once the fragment is stopped. The superclass
    // result is returned in both cases.
    if (item.getItemId() == android.R.id.home) {
      if (!isStopped()) {
        //noinspection ConstantConditions
        getActivity().onBackPressed();
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only the spinner is stopped here. A running load still finishes, and the handler applies its
    // list if the fragment is still active.
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
      refreshLayout.destroyDrawingCache();
      refreshLayout.clearAnimation();
    }
  }

  @Override
  public void onDestroyView() {
    isViewVisible = false;
    // Nulled so that the handler's spinner check skips a layout that is no longer attached.
    refreshLayout = null;
    super.onDestroyView();
  }

  @Override
  public void onRefresh() {
    // Each pull starts a new thread. If pulls overlap, each one posts a list, and the list that
    // arrives last wins.
    loadFolders();
  }

  private void loadFolders() {
    // The label is read on the calling thread before the worker starts, because getString needs
    // the fragment to be attached.
    final String internalName = getString(R.string.internal_sd);

    new Thread(new Runnable() {
      @Override
      public void run() {
        ArrayList<String> paths = DeviceUtils.getStoragePaths();
        // The capacity covers one internal entry plus every candidate path.
        ArrayList<FolderItem> result = new ArrayList<>(paths.size() + 1);
        // The internal storage entry always comes first and is added without an existence check.
        result.add(new FolderItem(DeviceUtils.internalStorage, internalName, false));

        for (String path : paths) {
          // Null or missing paths are skipped. The label falls back to the full path when
          // MusicUtils.getFileNameOrDefault yields nothing better.
          if (path != null && new File(path).exists()) {
            result.add(new FolderItem(path, MusicUtils.getFileNameOrDefault(path, path), true));
          }
        }

        // The handler ignores the what value 0 and reads only obj.
        uiHandler.obtainMessage(0, result).sendToTarget();
      }
    }).start();
  }

  private class FolderViewHolder extends RecyclerView.ViewHolder {
    final TextView nameView;
    final TextView countView;
    final ImageView iconView;

    FolderViewHolder(View itemView) {
      super(itemView);

      nameView = itemView.findViewById(R.id.name);
      countView = itemView.findViewById(R.id.count);
      iconView = itemView.findViewById(R.id.icon);

      nameView.setTextColor(primaryTextColor);
      countView.setTextColor(secondaryTextColor);
    }
  }

  /**
   * isSd only selects the row icon: the SD icon when true, the plain folder icon otherwise.
   */
  private class FolderItem {
    private String path;
    private String name;
    private boolean isSd;

    private FolderItem(String path, String name, boolean isSd) {
      this.path = path;
      this.name = name;
      this.isSd = isSd;
    }
  }

  private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
      implements View.OnClickListener {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_folder_explorer, parent, false);
      return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      final FolderItem item = folders.get(position);

      FolderViewHolder vh = (FolderViewHolder) holder;
      vh.nameView.setText(item.name);
      // The count view is hidden on every row.
      vh.countView.setVisibility(View.GONE);
      vh.iconView.setImageResource(item.isSd ? R.drawable.ic_folder_sd : R.drawable.ic_folder);

      // The tag carries the item to the single click listener that is shared by all rows.
      vh.itemView.setTag(item);
      vh.itemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
      return folders != null ? folders.size() : 0;
    }

    @Override
    public void onClick(View v) {
      if (!isActive()) {
        return;
      }

      // Views without a FolderItem tag are ignored, so openFolder only ever receives a path from
      // the list.
      if (v.getTag() instanceof FolderItem) {
        FolderItem item = (FolderItem) v.getTag();
        ((MainActivity) getActivity()).openFolder(item.path);
      }
    }
  }
}
