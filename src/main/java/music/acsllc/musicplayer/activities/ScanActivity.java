/*
 * Runs the library-scan screen. On creation it checks storage permission, themes the views, and
 * loads the known folders minus excluded ones in the background as the default scan list. Tapping
 * scan collects audio files from each distinct folder, plus the MediaStore's audio paths, on an IO
 * thread. It hands both lists to MediaScanner and shows per-file progress through its listener. On
 * completion it syncs the library, counts how many scanned paths appear in the track store, shows
 * that count, saves the checkbox choices and reconciles queued folder paths with the
 * include/exclude store.
 */
package music.acsllc.musicplayer.activities;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.annimon.stream.function.IndexedFunction;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.afollestad.appthemeengine.e_2;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import ezy.ui.view.RoundButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.data.MediaQueryHelper;
import music.acsllc.musicplayer.fragments.PlaylistFragment;
import music.acsllc.musicplayer.model.IncludeExcludeItem;
import music.acsllc.musicplayer.model.MediaQuery;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.model.folder.FolderItem;
import music.acsllc.musicplayer.provider.MediaStoreProvider;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.scanner.MediaScanner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.AudioFileChecker;
import music.acsllc.musicplayer.utils.Logger;
import music.acsllc.musicplayer.utils.MediaLibrarySync;
import music.acsllc.musicplayer.utils.PermissionUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class ScanActivity extends BaseThemedActivity implements com.afollestad.appthemeengine.a.a_2 {

   /**
    * Holds every subscription started here, so onDestroy or the exit dialog can stop background
    * work before it reaches views that are being unbound.
    */
   private CompositeDisposable disposables = new CompositeDisposable();
   /**
    * Null until files are collected and a scan starts; onBackPressed treats null as nothing to
    * interrupt.
    */
   private MediaScanner scanner;
   /**
    * Folders to scan. The folder picker's result fills it; otherwise the default lookup fills it,
    * but only if the list is still empty when that lookup returns.
    */
   private List<String> scanFolders = new ArrayList<>();
   /**
    * Stays true until the default folder lookup in findNewSongPaths ends, with or without error;
    * while it is true and no folder is chosen, startScan only shows a waiting state.
    */
   private boolean initialScan = true;

   @BindView(R.id.scan_background)
   ImageView scanBackground;
   @BindView(R.id.scan_radar)
   ImageView scanRadarView;
   @BindView(R.id.scan_complete_imageview)
   ImageView scanComplete;
   @BindView(R.id.scan_button)
   RoundButton scanButton;
   @BindView(R.id.textView)
   TextView folderTextView;
   @BindView(R.id.ignore_short_song_checkbox)
   CheckBox ignoreShortSongCheckbox;
   @BindView(R.id.ignore_short_file_checkbox)
   CheckBox ignoreShortFileCheckbox;
   @BindView(R.id.scan_progress)
   TextView progressTextView;
   @BindView(R.id.scan_progress_textview)
   TextView processingFileTextView;

   private Animation scanAnimation;
   private Unbinder unbinder;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Nothing here can run without storage permission, so the screen closes and MainActivity
      // opens instead; returning early skips binding, which leaves unbinder null.
      if (!PermissionUtils.hasStoragePermissions(this)) {
         finish();
         Intent restartIntent = new Intent(this, MainActivity.class);
         startActivity(restartIntent);
         return;
      }
      setContentView(R.layout.activity_scan);
      if (ThemeHelper.isLightTheme(this)) {
         a(this);
      }
      unbinder = ButterKnife.bind(this);
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(R.string.scan_library);
      folderTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
      String themeKey = ThemeUtils.getThemeKey(this);
      int accentColor = e_2.j(this, themeKey);
      folderTextView.setTextColor(accentColor);
      int textColorPrimary = e_2.n(this, themeKey);
      ignoreShortFileCheckbox.setTextColor(textColorPrimary);
      ignoreShortSongCheckbox.setTextColor(textColorPrimary);
      processingFileTextView.setTextColor(textColorPrimary);
      com.afollestad.appthemeengine.c.b_2.a(ignoreShortFileCheckbox,
              accentColor,
              false);
      com.afollestad.appthemeengine.c.b_2.a(ignoreShortSongCheckbox,
              accentColor,
              false);
      ignoreShortSongCheckbox.setChecked(AppPreferences.getInstance(this)
              .isIgnoreShortSong());
      ignoreShortFileCheckbox.setChecked(AppPreferences.getInstance(this)
              .isIgnoreShortFile());
      scanButton.getBackground()
              .setColorFilter(e_2.j(this, themeKey),
                      PorterDuff.Mode.SRC_IN);
      progressTextView.setTextColor(accentColor);
      // Starts the default folder lookup at once, so its result can arrive before the user taps
      // scan or while the screen waits in scanning mode.
      findNewSongPaths();
   }

   @Override
   protected void onStart() {
      super.onStart();
      if (ThemeHelper.isLightTheme(this)) {
         ActivityHelper.applyTheme(this);
      }
      AnalyticsUtils.logPageView(this, "Scan Music页面");
   }

   @Override
   protected void onDestroy() {
      // Disposing first keeps pending callbacks from reaching the views that are unbound below.
      disposables.dispose();
      DataManager.getInstance().cancelItems();
      // Clearing the shared queueNames makes persistScanState's background step return early if it
      // has not read the list yet.
      PlayerBroadcastRelay.queueNames = null;
      if (scanner != null) {
         scanner.cancel();
      }
      if (unbinder != null) {
         unbinder.unbind();
         unbinder = null;
      }
      super.onDestroy();
   }

   @Override
   public int b() {
      // Chooses the dark or light style from the dark_theme preference, falling back to light when
      // the key is unset.
      boolean darkTheme = PreferenceManager.getDefaultSharedPreferences(this)
              .getBoolean("dark_theme", false);
      return darkTheme ? R.style.AppThemeDark : R.style.AppThemeLight;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed() {
      // Leaving mid-scan needs confirmation; before a scan starts or after it finishes, back
      // behaves normally.
      if (scanner == null || scanner.isFinished()) {
         super.onBackPressed();
      } else {
         confirmExit();
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // The radar animation is null until a scan starts; it is cancelled on pause and restarted
      // here.
      if (scanAnimation != null) {
         scanAnimation.start();
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      if (scanAnimation != null) {
         scanAnimation.cancel();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 1000 matches the request code used in showFolders. A successful pick replaces the folder
      // list rather than merging with it, and a non-empty list makes the default lookup leave it
      // untouched.
      if (requestCode == 1000) {
         if (resultCode == RESULT_OK) {
            ArrayList<String> extraList = data.getStringArrayListExtra
                    ("ScanFolders");
            scanFolders.clear();
            scanFolders.addAll(extraList);
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @OnClick(R.id.textView)
   public void showFolders(View view) {
      startActivityForResult(
              new Intent(this, ScanFoldersActivity.class),
              1000);
   }

   @OnClick(R.id.scan_button)
   public void onScanClicked(View view) {
      AnalyticsUtils.logEvent(this, "扫描", "点击扫描按钮");
      startScan(scanFolders);
   }

   private void findNewSongPaths() {
      // Pairs the known folder items with the exclude list and keeps only non-excluded paths,
      // compared as exact strings. For example, folders A, B, C with B excluded give [A, C].
      disposables.add(Observable.zip(DataManager.getInstance().items(),
              DataManager.getInstance().getExcludes(),
              (folderItems, itemsToExclude) -> {
                 List<String> excludeFolders = Stream.of(itemsToExclude)
                         .mapIndexed((IndexedFunction<IncludeExcludeItem, String>) (index, item) -> item.path)
                         .toList();
                 List<String> newFolders = new ArrayList<>();
                 for (FolderItem folderItem : folderItems) {
                    if (!excludeFolders.contains(folderItem.path)) {
                       newFolders.add(folderItem.path);
                    }
                 }
                 return newFolders;
              })
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(folderPaths -> {
                 if (scanFolders.size() > 0) {
                    return;//如果用户已经选择了扫描目录，则不使用已经查询到的新目录
                 }
                 scanFolders.addAll(folderPaths);
                 initialScan = false;
                 // If the user tapped scan while the lookup was pending, the processing view is
                 // already visible, so the scan starts here with the default list.
                 if (processingFileTextView.isShown()) {
                    scanFolders(scanFolders);
                 }
              }, e -> {
                 ThrowableExtension.printStackTrace(e);
                 // Without a default list the scan uses whatever folders are known.
                 initialScan = false;
                 if (processingFileTextView.isShown()) {
                    scanFolders(scanFolders);
                 }
              }));
   }

   private void confirmExit() {
      new MaterialDialog.Builder(this)
              .title(R.string.exit_scan)
              .positiveText(R.string.exit)
              .negativeText(R.string.dialog_cancel)
              .onPositive((dialog, which) -> {
                 // confirmExit is only reached while scanner is non-null. The scan is cancelled
                 // and every subscription disposed before finish, so no callback runs against a
                 // closing screen.
                 scanner.cancel();
                 disposables.dispose();
                 finish();
              })
              .show();
   }

   private void startRadarAnimation() {
      // Kept in a field so onPause, onResume and onScanFinished can control the same animation.
      scanAnimation = AnimationUtils.loadAnimation(this, R.anim.scan_rotate);
      scanRadarView.startAnimation(scanAnimation);
   }

   private void startScan(List<String> scanFolders) {
      startRadarAnimation();
      scanButton.setText(getString(R.string.scanning));
      scanButton.setEnabled(false);
      folderTextView.setVisibility(View.GONE);
      ignoreShortSongCheckbox.setVisibility(View.GONE);
      ignoreShortFileCheckbox.setVisibility(View.GONE);
      progressTextView.setVisibility(View.VISIBLE);
      processingFileTextView.setVisibility(View.VISIBLE);
      // With no folder list and the default lookup still pending, the UI enters scanning mode and
      // waits; findNewSongPaths starts the real scan once its result arrives.
      if (initialScan && this.scanFolders.isEmpty()) {
         processingFileTextView.setText(getString(R.string.scanning));
         return;
      }
      scanFolders(scanFolders);
   }

   private void scanFolders(List<String> scanFolders) {
      //Collect the audio files of the distinct folders and the MediaStore paths, then send both to the media scanner
      disposables.add(collectAudioFiles(Stream.of(scanFolders).distinct().toList())
              .subscribe(files -> {
                         onFilesCollected(files);
                      },
                      e -> {
                         ThrowableExtension.printStackTrace(e);
                         // A failed collection still leaves the screen in the done state, showing
                         // a count of 0.
                         onScanFinished(0);
                      }));
   }

   private void onFilesCollected(Pair<List<String>, List<String>> files) {
      // The scanner is stored so back handling, progress display and the completion callback can
      // reach it. The checkbox states at this moment decide what gets filtered.
      scanner = MediaScanner.scan(files.first,
              files.second,
              ignoreShortSongCheckbox.isChecked(),
              ignoreShortFileCheckbox.isChecked(),
              new MediaScanner.ScanListener() {
                 @Override
                 public void onScanned(String processingFile) {
                    showProgress(processingFile);
                 }

                 @Override
                 public void onScanComplete() {
                    // Verification works on the scanner's own list of the files it scanned.
                    verifyScanResult(scanner.getScannedFiles());
                 }
              });
   }

   private void verifyScanResult(List<String> scanFiles) {
      Log.e("ScanActivity", "Double check scan result");
      // Runs on a new thread: it syncs the library, then counts the scanned paths that exactly
      // match a track-store path. For example, 100 scanned with 98 found returns 98. Each scanned
      // path is compared with every stored path, so the cost grows with the product of both sizes.
      disposables.add(Single.fromCallable(() -> {
         MediaLibrarySync.syncLibrary(this);
         List<String> dbPaths = MusicLibraryStore.getInstance().getTrackPaths();
         final long[] nonExPaths = {0};
         //循环扫描的歌曲检查数据库是否都存在
         nonExPaths[0] = Stream.of(scanFiles)
                 .filter((Predicate<String>) scanFile -> Stream.of(dbPaths)
                         .anyMatch((Predicate<String>) dbPath -> dbPath.equals(scanFile)))
                 .count();
         String msg = "Scan check:" + scanFiles.size() + "DB size:" + dbPaths.size() + " result:" + nonExPaths[0];
         Logger.getInstance(ScanActivity.this).log(msg);
         // Only analytics depend on this check; the returned count is shown whatever the
         // difference, e.g. 100 versus 98 differ by 2 and count as accurate.
         if (Math.abs(nonExPaths[0] - scanFiles.size()) < 3) {
            //相差不大认为是已经成功扫描了
            AnalyticsUtils.logEvent(ScanActivity.this, "扫描", "扫描准确");
         }
         return nonExPaths[0];
      }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
              .subscribe(integer -> {
                 onScanFinished(integer);
              }, e -> {
                 // On failure, the number of scanned files is shown instead of the matched count.
                 onScanFinished(scanFiles.size());//default count
                 ThrowableExtension.printStackTrace(e);
              }));
   }

   private void showProgress(String processingFile) {
      if (progressTextView == null) {
         return;//views are unbound after onDestroy
      }
      // The progress is read as a fraction and shown as a truncated whole percent; for example,
      // 0.456 becomes 45%.
      progressTextView.setText((int) (scanner.getProgress() * 100) + "%");
      processingFileTextView.setText(processingFile);
   }

   private void onScanFinished(long audiosCount) {
      // Returns when the views have been unbound, since a background result can land after
      // onDestroy.
      if (progressTextView == null) {
         return;
      }
      progressTextView.setVisibility(View.GONE);
      // startScan always sets scanAnimation before any path can reach this method, so it is
      // non-null here.
      scanAnimation.cancel();
      scanRadarView.clearAnimation();
      scanBackground.setVisibility(View.INVISIBLE);
      scanRadarView.setVisibility(View.GONE);
      scanComplete.setVisibility(View.VISIBLE);
      showResultCount(audiosCount);
      persistScanState();
      scanButton.setText(getString(R.string.done));
      scanButton.setEnabled(true);
      // From here on, the same button closes the screen instead of starting another scan.
      scanButton.setOnClickListener(view -> finish());
      AnalyticsUtils.logEvent(this, "扫描", "扫描完成");
   }

   private Single<Pair<List<String>, List<String>>> collectAudioFiles(List<String> scanFolders) {
      // Excluded files are include/exclude items whose path is not a directory. Each folder is
      // listed one level deep only, skipping subdirectories, dot-prefixed names, excluded files
      // and names AudioFileChecker rejects.
      return Single.fromCallable(() -> {
         List<String> scanFiles = new ArrayList<>();

         List<String> excludedFiles = Stream.of(MediaStoreProvider.getInstance().getIncludeExcludeItems(this))
                 .filter((Predicate<IncludeExcludeItem>) item -> !new File(item.path).isDirectory())
                 .mapIndexed((IndexedFunction<IncludeExcludeItem, String>) (index, item) -> item.path)
                 .toList();

         for (String folder : scanFolders) {
            File[] files = new File(folder).listFiles(file -> {
               return !file.isDirectory() &&
                       !file.getName().startsWith(".") &&
                       !Stream.of(excludedFiles).anyMatch((Predicate<String>) path -> file.getAbsolutePath().equals(path)) &&
                       AudioFileChecker.isAudioFile(file.getName());
            });
            // listFiles returns null for a missing or unreadable folder, which is then skipped.
            if (files != null) {
               for (File file : files) {
                  scanFiles.add(file.getAbsolutePath());
               }
            }
         }

         // Separately queries the DATA path of every external audio entry in the MediaStore; this
         // second list goes to the scanner unfiltered.
         MediaQuery query = new MediaQuery.Builder()
                 .uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
                 .projection(new String[]{MediaStore.Audio.Media.DATA})
                 .build();
         List<String> mediaFiles = MediaQueryHelper.query(this,
                 cursor -> cursor.getString(0),
                 query);

         return Pair.create(scanFiles, mediaFiles);
      }).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread());
   }

   private void showResultCount(Long audiosCount) {
      // The first occurrence of the count in the formatted text is enlarged twofold and tinted;
      // for example, count 12 in "Found 12 songs" styles just those two digits.
      String count = audiosCount + "";
      String template = getString(R.string.scan_result, count);
      int replaceLength = count.length();
      int replaceStart = template.indexOf(count);
      SpannableString spannableString = new SpannableString(template);
      spannableString.setSpan(new RelativeSizeSpan(2.0f),
              replaceStart,
              replaceStart + replaceLength,
              0);
      int accentColor = e_2.j(this,
              ThemeUtils.getThemeKey(this));
      spannableString.setSpan(new ForegroundColorSpan(accentColor),
              replaceStart,
              replaceStart + replaceLength,
              0);
      processingFileTextView.setText(spannableString);
      PlaylistFragment.sendUpdateBroadcast(this, -1L);
   }

   private void persistScanState() {
      AppPreferences preferences = AppPreferences.getInstance(this);
      // A preference is written only when its checkbox differs from the stored value. The pair
      // (ignore short file, ignore short song) is published to pairSubject either way.
      if (ignoreShortFileCheckbox.isChecked() != preferences.isIgnoreShortFile()) {
         preferences.setIgnoreShortFile(ignoreShortFileCheckbox.isChecked());
      }
      if (ignoreShortSongCheckbox.isChecked() != preferences.isIgnoreShortSong()) {
         preferences.setIgnoreShortSong(ignoreShortSongCheckbox.isChecked());
      }
      PlayerBroadcastRelay.pairSubject.onNext(Pair.create(ignoreShortFileCheckbox.isChecked(), ignoreShortSongCheckbox.isChecked()));
      //Save queue list if queue does not exist in include/exclude db
      Completable.fromAction(() -> {
         // In the background, queued paths not yet stored are added, and stored directories
         // missing from the queue are removed. For example, queue [A, B] with stored directories
         // [B, C] adds A and removes C. The step returns early without a context or a queue, and
         // queueNames is cleared afterwards.
         Context context = AppContext.getInstance().getContext();
         if (context == null) {
            return;
         }
         List<String> queueNames = PlayerBroadcastRelay.queueNames;
         if (queueNames == null) {
            return;
         }
         List<IncludeExcludeItem> includeExcludeItems = MediaStoreProvider.getInstance().getIncludeExcludeItems(context);
         List<String> mediaStorePaths = Stream.of(includeExcludeItems)
                 .mapIndexed((IndexedFunction<IncludeExcludeItem, String>) (index, item) -> item.path)
                 .toList();
         List<String> scanRemainQueue = Stream.of(queueNames)
                 .filter((Predicate<String>) queue -> !mediaStorePaths.contains(queue))
                 .toList();
         //去除不在队列中的目录
         List<IncludeExcludeItem> shouldRemove = Stream.of(includeExcludeItems)
                 .filter((Predicate<IncludeExcludeItem>) item -> new File(item.path).isDirectory() && !queueNames.contains(item.path))
                 .toList();
         if (scanRemainQueue.size() > 0 || shouldRemove.size() > 0) {
            MediaStoreProvider.getInstance().updateItems(context, scanRemainQueue, shouldRemove);
         }
         PlayerBroadcastRelay.queueNames = null;
      }).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(() -> {
              }, e -> ThrowableExtension.printStackTrace(e));
   }


}
