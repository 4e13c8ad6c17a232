/*
 * Lets the user edit a song's title, album, artist, genre and cover image, then writes the changes
 * to MusicLibraryStore on a background thread. onCreate reads the Song from the intent, restores
 * the edit flags, binds and themes the views, and calls loadAlbumArt, which ends by filling the
 * fields through populateFields. Each field gets a TagTextWatcher that reports edits to
 * changeListener, and the visible save menu item then acts as the unsaved-changes flag that
 * onBackPressed and saveTags read. A new cover goes pickImage, then onActivityResult, then
 * startCrop into a file from createArtworkFile, and back to onActivityResult. Saving goes
 * attemptSave, then saveTags, then updateNowPlaying. Every RxJava subscription is added to one
 * CompositeDisposable, which onDestroy disposes.
 */
package music.acsllc.musicplayer.activities;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.ATEActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.glide.MediaSource;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.storage.BackupPaths;
import music.acsllc.musicplayer.tasks.BackgroundRunner;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class SongTagEditorActivity extends ATEActivity implements com.afollestad.appthemeengine.a.a_2 {

  /**
   * Reports whether a field's trimmed text is non-empty and differs from the text the field held
   * when this watcher was built.
   */
  private static class TagTextWatcher implements TextWatcher {
    private String originalText;
    private ChangeListener listener;

    public TagTextWatcher(EditText editText, ChangeListener listener) {
      // The baseline is read at construction, so the field must already hold its stored value;
      // populateFields and setGenre call setText before they attach the watcher, and so the
      // initial fill never counts as an edit.
      originalText = editText.getText().toString();
      Log.e("SongTagEditorActivity", "Origin text:" + originalText);
      this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      String newText = s.toString().trim();
      Log.e("SongTagEditorActivity", "New text:" + newText);
      // Example: with an original of "Song A", typing "Song A " trims to "Song A" and gives false,
      // "Song B" gives true, and clearing the field gives false because empty text never counts as
      // a change.
      boolean changed = (!TextUtils.isEmpty(newText) && !newText.equals(originalText));
      // False results reach the listener too, but changeListener ignores them, so an edit that is
      // later undone still leaves the save item visible.
      listener.onChanged(changed);
    }
  }

  @BindView(R.id.toolbar)
  Toolbar toolbar;
  @BindView(R.id.album_art)
  ImageView albumArt;
  @BindView(R.id.album_art_background)
  ImageView albumArtBackground;
  @BindView(R.id.title_edit_text)
  EditText titleEditText;
  @BindView(R.id.album_edit_text)
  EditText albumEditText;
  @BindView(R.id.artist_edit_text)
  EditText artistEditText;
  @BindView(R.id.genre_edit_text)
  EditText genreEditText;
  /**
   * The four label views; applyThemeColors recolors them only in the dark theme.
   */
  @BindViews({R.id.title, R.id.artist, R.id.album, R.id.genre})
  List<TextView> titleViews;
  /**
   * onCreate puts exactly one entry here, the song's path.
   */
  List<String> titles = new ArrayList<>();

  private Song song;
  /**
   * title, album and artist are copied from the song in populateFields, and genre from the genre
   * lookup; saveTags compares the edited text with these values. coverPath is the file made by
   * createArtworkFile, and it survives recreation through the saved instance state.
   */
  private String title, album, artist, genre, coverPath;
  /**
   * The file URI that UCrop writes into; startCrop creates it only once, so every later crop
   * overwrites the same file.
   */
  private Uri coverUri;
  /**
   * Genre loaded for this track; when the lookup fails it gets id -1, and saveTags reads id -1 as
   * "song has no genre yet".
   */
  private Genre genreInfo;

  private Unbinder unbinder;
  private ProgressDialog progressDialog;
  private CompositeDisposable disposables = new CompositeDisposable();

  private boolean tagChanged, coverChanged;  // set once tags or the cover were edited
  /**
   * True after recreation; setGenre then leaves the genre field alone, so the text the framework
   * restored into it is kept.
   */
  private boolean restoredFromState;
  /**
   * saveTags shows its result toast and finishes only while this is true.
   */
  private boolean isResumed;
  /**
   * Only ever raises the flags, and does nothing before onCreateOptionsMenu has set saveMenuItem.
   * onActivityResult also calls it for a new cover, so tagChanged becomes true in that case as
   * well.
   */
  private ChangeListener changeListener = changed -> {
    if (this.saveMenuItem != null) {
      if (changed) {
        tagChanged = true;
        this.saveMenuItem.setVisible(true);
      }
    }
  };

  private MenuItem saveMenuItem;
  private Context context;

  /**
   * Stores the song as a Serializable under "song", the key onCreate reads back.
   */
  public static Intent createIntent(Context context, Song song) {
    Intent intent = new Intent(context, SongTagEditorActivity.class);
    Bundle bundle = new Bundle();
    bundle.putSerializable("song", song);
    intent.putExtras(bundle);
    return intent;
  }

  @Override
  public int b() {
    // Reads "dark_theme" from the default shared preferences; when the key is absent the light
    // style is used.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    boolean darkTheme = preferences.getBoolean("dark_theme", false);
    return darkTheme ? R.style.AppThemeDark : R.style.AppThemeLight;
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // The base context is wrapped with the app's chosen language before super gets it, so every
    // resource the activity loads resolves in that language.
    super
        .attachBaseContext(LanguageUtils.applyLanguage(newBase, AppPreferences.getInstance(newBase).getLanguage()));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // Each early return finishes the activity before any layout is inflated, so none of the later
    // view code runs without a valid Song.
    if (intent == null) {
      finish();
      return;
    }
    Bundle args = intent.getExtras();
    if (args == null) {
      finish();
      return;
    }
    Serializable serializable = args.getSerializable("song");
    if (serializable == null || !(serializable instanceof Song)) {
      finish();
      return;
    }
    // The flags must be restored before loadAlbumArt, which reads coverChanged and coverUri to
    // decide whether to show a crop made before recreation instead of the song's stored art.
    if (savedInstanceState != null) {
      restoredFromState = true;
      coverChanged = savedInstanceState.getBoolean("CoverChanged", false);
      tagChanged = savedInstanceState.getBoolean("TagChanged", false);
      coverUri = savedInstanceState.getParcelable("CaptureUri");
      coverPath = savedInstanceState.getString("CoverPath");
    }
    song = (Song) serializable;
    titles.add(song.path);
    if (titles.isEmpty()) {
      finish();
      return;
    }
    // Order matters: the layout is inflated, then views are bound, then context is set, and only
    // then do theming, the toolbar and the Glide loads use them.
    setContentView(R.layout.song_tag_editor);
    if (ThemeHelper.isLightTheme(this)) {
      a(this);
    }
    unbinder = ButterKnife.bind(this);
    context = this;
    applyThemeColors();
    setupToolbar();
    loadAlbumArt();
  }

  @Override
  protected void onResume() {
    super.onResume();
    isResumed = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    isResumed = false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("CaptureUri", coverUri);
    outState.putString("CoverPath", coverPath);
    outState.putBoolean("CoverChanged", coverChanged);
    outState.putBoolean("TagChanged", tagChanged);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Disposing stops pending genre, cache-clearing and save results from reaching their callbacks
    // after the views are unbound on the next line.
    disposables.dispose();
    unbinder.unbind();
  }

  @Override
  public String a() {
    return ThemeUtils.getThemeKey(this);
  }

  /**
   * Loads each image view twice: the background with the two BitmapTransformations and the
   * foreground without them. The source is the pending crop when there is one, otherwise the song
   * itself. populateFields runs at the end.
   */
  private void loadAlbumArt() {
    // A song with an empty path leaves every field blank, with no watchers attached and no genre
    // lookup.
    if (TextUtils.isEmpty(song.path)) {
      return;
    }
    // This case arises after recreation, when the crop result is restored but not yet saved.
    if (coverChanged && coverUri != null) {    //if cover has changed
      Glide.with(context)
          .load(coverUri)
          .listener(new RequestListener<Uri, GlideDrawable>() {
            @Override
            public boolean onException(
                Exception e,
                Uri model,
                Target<GlideDrawable> target,
                boolean isFirstResource) {
              Glide.with(context)
                  .load(R.drawable.ic_music_default_big)
                  .transform(new BitmapTransformation[]{
                      new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                      new com.zjs.glidetransform.a_2(context, 0x44000000)
                  })
                  .into(albumArtBackground);
              // Returning true marks the failure as handled, so Glide does not apply its own error
              // handling to the background target; the default drawable is loaded there instead.
              return true;
            }

            @Override
            public boolean onResourceReady(
                GlideDrawable resource,
                Uri model,
                Target<GlideDrawable> target,
                boolean isFromMemoryCache,
                boolean isFirstResource) {
              // Returning false lets Glide put the loaded image into the view as usual.
              return false;
            }
          })
          .transform(new BitmapTransformation[]{
              new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
              new com.zjs.glidetransform.a_2(context, 0x44000000)
          })
          .into(albumArtBackground);
      Glide.with(context)
          .load(coverUri)
          .placeholder(R.drawable.ic_music_default_big)
          .error(R.drawable.ic_music_default_big)
          .into(albumArt);
    } else {
      Glide.with(context)
          .load(song)
          .listener(new RequestListener<MediaSource, GlideDrawable>() {
            @Override
            public boolean onException(
                Exception e,
                MediaSource model,
                Target<GlideDrawable> target,
                boolean isFirstResource) {
              Glide.with(context)
                  .load(R.drawable.ic_music_default_big)
                  .transform(new BitmapTransformation[]{
                      new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                      new com.zjs.glidetransform.a_2(context, 0x44000000)
                  })
                  .into(albumArtBackground);
              return true;
            }

            @Override
            public boolean onResourceReady(
                GlideDrawable resource,
                MediaSource model,
                Target<GlideDrawable> target,
                boolean isFromMemoryCache,
                boolean isFirstResource) {
              return false;
            }
          })
          .transform(new BitmapTransformation[]{
              new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
              new com.zjs.glidetransform.a_2(context, 0x44000000)
          })
          .into(albumArtBackground);
      Glide.with(context)
          .load(song)
          .placeholder(R.drawable.ic_music_default_big)
          .error(R.drawable.ic_music_default_big)
          .into(albumArt);
    }
    populateFields();
  }

  /**
   * Takes the stored values from the song, then sets each field's text, moves the cursor to the
   * end, and attaches its watcher; genre follows asynchronously.
   */
  private void populateFields() {
    title = song.title;
    album = song.albumName;
    artist = song.artistName;

    titleEditText.setText(title);
    titleEditText.setSelection(titleEditText.getText().length());
    titleEditText.addTextChangedListener(new TagTextWatcher(titleEditText, changeListener));
    albumEditText.setText(album);
    albumEditText.setSelection(albumEditText.getText().length());
    albumEditText.addTextChangedListener(new TagTextWatcher(albumEditText, changeListener));
    artistEditText.setText(artist);
    artistEditText.setSelection(artistEditText.getText().length());
    artistEditText.addTextChangedListener(new TagTextWatcher(artistEditText, changeListener));
    // The genre query runs on a new thread and its result arrives on the main thread. The genre
    // watcher is attached only when the result arrives; on failure it is never attached and genre
    // stays null, so saveTags never counts a genre change.
    Disposable dis = createGenreObservable()
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(genre -> {
          genreInfo = genre;
          setGenre(genre.genreName);
        }, t -> {
          //Failed
          genreInfo = new Genre(-1, "", 0);
          t.printStackTrace();
        });
    disposables.add(dis);
  }

  private void setGenre(String genre) {
    this.genre = genre;
    if (!restoredFromState) {
      // On a fresh start the database value is shown; either way, this.genre keeps the database
      // value for the comparison in saveTags.
      genreEditText.setText(genre);
    }
    genreEditText.setSelection(genreEditText.getText().length());
    // Each call adds one more watcher; populateFields starts at most one lookup, so there is one
    // genre watcher.
    genreEditText.addTextChangedListener(new TagTextWatcher(genreEditText, changeListener));
  }

  private Single<Genre> createGenreObservable() {
    // fromCallable runs the query only when subscribed; in RxJava 2 a null result is delivered as
    // an error, which takes the failure branch in populateFields. The song id is cast to int.
    return Single.fromCallable(() -> MusicLibraryStore.getInstance()
        .getGenreForTrack((int) song.songId));
  }

  private void applyThemeColors() {
    // In the dark theme the labels and edit texts are recolored once. In the light theme each edit
    // text's background is tinted by focus state, and that tint follows later focus changes.
    if (!ThemeHelper.isLightTheme(this)) {
      int textColor = com.afollestad.appthemeengine.e_2
          .p(this, a());
      int widgetColor = com.afollestad.appthemeengine.e_2
          .n(this, a());
      ButterKnife.apply(titleViews, (view, index) -> view.setTextColor(textColor));
      List<TextView> editTexts = new ArrayList<>();
      editTexts.add(titleEditText);
      editTexts.add(albumEditText);
      editTexts.add(artistEditText);
      editTexts.add(genreEditText);
      int accentColor = ThemeHelper.resolveColor(
          com.afollestad.appthemeengine.e_2.h(this, a()));
      ButterKnife.apply(editTexts, (view, index) -> {
        com.afollestad.appthemeengine.c.b_2.a(view, accentColor, false);
        view.setTextColor(widgetColor);
      });
    } else {
      int textColor = com.afollestad.appthemeengine.e_2.p(this, a());
      int widgetColor = com.afollestad.appthemeengine.e_2.n(this, a());
      int focusAccentColor = com.afollestad.appthemeengine.e_2.j(this, a());
      List<TextView> editTexts = new ArrayList<>();
      editTexts.add(titleEditText);
      editTexts.add(albumEditText);
      editTexts.add(artistEditText);
      editTexts.add(genreEditText);
      // One shared listener moves the background tint between the focus color and the text color
      // whenever a field gains or loses focus.
      View.OnFocusChangeListener onFocusChangeListener = (view, focused) -> {
        int color = (focused ? focusAccentColor : textColor);
        view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
      };
      ButterKnife.apply(editTexts, (view, index) -> {
        view.setTextColor(widgetColor);
        // The starting tint is set from the current focus state, because the listener only fires
        // on later focus changes.
        int color = (view.hasFocus() ? focusAccentColor : textColor);
        view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        view.setOnFocusChangeListener(onFocusChangeListener);
      });
    }
  }

  public void setupToolbar() {
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    // getSupportActionBar returns the toolbar installed on the line above.
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(getString(R.string.edit_tags));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean retVal = super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.song_edit_menu, menu);

    // If edits already happened before the menu existed, such as across recreation, the flags
    // shown here reveal the save item, which changeListener could not do while saveMenuItem was
    // null.
    saveMenuItem = menu.findItem(R.id.menu_save);
    if (saveMenuItem != null) {
      Drawable drawable = saveMenuItem.getIcon();
      int color = getResources()
          .getColor(R.color.alert_theme_yellow);
      // The tint is applied to the icon drawable obtained from the item.
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      if (tagChanged || coverChanged) {
        saveMenuItem.setVisible(true);
      }
    }

    return retVal;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        // The Up button goes through onBackPressed so the discard prompt covers it too.
        onBackPressed();
        break;
      }
      case R.id.menu_save: {
        AnalyticsUtils
            .logEvent(context, "歌曲信息修改", "Save");
        attemptSave();
        break;
      }
      default:
    }
    return super.onOptionsItemSelected(item);
  }

  private void attemptSave() {
    // A title that is blank after trimming stops the save before the progress dialog or any cache
    // clearing.
    if (TextUtils.isEmpty(titleEditText.getText().toString().trim())) {
      Toast.makeText(this, R.string.title_is_null, Toast.LENGTH_SHORT).show();
      return;
    }
    if (coverPath != null) {  //Delete previous covers from glide
      // Glide's disk cache is cleared on the io thread, and saveTags runs on the main thread only
      // after that succeeds; if it fails, the error is printed and nothing is saved.
      Disposable disposable = Completable.fromAction(() -> {
            Glide.get((Context) this).clearDiskCache();
            MainActivity.sendMessage(Message.obtain(null, 8209), 0);
          })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(() -> saveTags(), throwable -> throwable.printStackTrace());
      disposables.add(disposable);
    } else {
      saveTags();
    }
  }

  @Override
  public void onBackPressed() {
    // A visible save item means unsaved edits, so leaving asks for confirmation first.
    if (saveMenuItem.isVisible()) {
      showDiscardDialog();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * OK finishes the activity without saving, and Cancel only closes the dialog. Errors from
   * building or showing the dialog are printed, and the back press then has no further effect.
   */
  private void showDiscardDialog() {
    try {
      new MaterialDialog.Builder(context)
          .title(R.string.discard)
          .content(R.string.tag_edit_discard_change)
          .positiveText(R.string.button_ok)
          .negativeText(R.string.dialog_cancel)
          .onPositive((dialog, which) -> finish())
          .onNegative((dialog, which) -> {
            AnalyticsUtils
                .logEvent(context, "歌曲信息修改", "Discard");
            dialog.dismiss();
          })
          .show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void saveTags() {
    showProgress();
    // Runs on a new thread and emits true when the song row update succeeds or when nothing
    // changed, and false only when updateTrack fails. The main-thread subscriber turns that result
    // into a toast.
    Disposable dis = Single.create((SingleOnSubscribe<Boolean>) emitter -> {
          if (saveMenuItem.isVisible()) {
            String newTitle = titleEditText.getText().toString().trim();
            String newAlbum = albumEditText.getText().toString().trim();
            String newArtist = artistEditText.getText().toString().trim();
            String newGenre = genreEditText.getText().toString().trim();
            // A field counts as changed only when its stored value is non-null and differs; with
            // album null, for example, any album text is ignored.
            boolean titleChanged = (title != null && newTitle != null && !title.equals(newTitle));
            boolean albumChanged = (album != null && newAlbum != null && !album.equals(newAlbum));
            boolean artistChanged = (artist != null && newArtist != null && !artist.equals(newArtist));
            boolean genreChanged = (genre != null && newGenre != null && !genre.equals(newGenre));
            // This local shadows the field. A cover counts as changed only when a crop result
            // arrived (the field) in the file that createArtworkFile set as coverPath.
            boolean coverChanged = (this.coverChanged && coverPath != null);
            if (!(titleChanged || albumChanged || artistChanged || genreChanged || coverChanged)) {
              // With nothing changed, the result is still reported as success, so the activity
              // shows the success toast and closes.
              emitter.onSuccess(true);
            } else {
              if (titleChanged || albumChanged || artistChanged || coverChanged) {  //update song
                // Artist is handled before album because the album id is looked up with
                // song.artistName, which is by then the new artist. Example: changing both artist
                // and album to "X" and "Y" asks for album "Y" under artist "X".
                if (artistChanged) {
                  AnalyticsUtils.logEvent(context, "歌曲信息修改", "修改信息项/Artist");
                  long artistId = MusicLibraryStore.getInstance().getOrCreateArtistId(newArtist);
                  song.artistName = newArtist;
                  song.artistId = artistId;
                }
                if (albumChanged) {
                  AnalyticsUtils.logEvent(context, "歌曲信息修改", "修改信息项/Album");
                  long albumId = MusicLibraryStore.getInstance().getOrCreateAlbumId(newAlbum, song.artistName);
                  song.albumName = newAlbum;
                  song.albumId = albumId;
                }
                if (titleChanged) {
                  AnalyticsUtils.logEvent(context, "歌曲信息修改", "修改信息项/Title");
                  song.title = newTitle;
                }
                String oldCoverUrl = song.coverUrl;
                if (coverChanged) {
                  song.coverUrl = coverPath;
                }
                //Save songs information
                if (!MusicLibraryStore.getInstance().updateTrack(song)) {
                  emitter.onSuccess(false);
                  return;
                }
                // The song's previous cover file is deleted once the new one is saved.
                if (coverChanged && !TextUtils.isEmpty(oldCoverUrl)) {
                  File originFile = new File(oldCoverUrl);
                  if (originFile.exists()) {
                    originFile.delete();
                  }
                }
              }
              // Genre mapping is written apart from the song row; its failures are only logged and
              // the save still reports success.
              if (genreChanged) {
                AnalyticsUtils.logEvent(context, "歌曲信息修改", "修改信息项/Genre");
                int newGenreId = MusicLibraryStore.getInstance().getOrCreateGenreId(newGenre);
                if (newGenreId != -1) { //Valid genre id
                  if (genreInfo.genreId == -1) {  //Song had no genre yet
                    List<Pair<Integer, Integer>> audioGenrePairs = new ArrayList<>();
                    audioGenrePairs.add(Pair.create((int) song.songId, newGenreId));
                    if (!MusicLibraryStore.getInstance().insertGenreMappings(audioGenrePairs)) {
                      Log.e("SongTagEditorActivity", "insert  genre and audio map failed");
                    }
                  } else {                      //Update genre
                    // If the new genre id equals the current one, no mapping is written.
                    if (newGenreId != genreInfo.genreId) {
                      Pair<Integer, Integer> newGenreAudioPair =
                          Pair.create((int) song.songId, newGenreId);
                      Pair<Integer, Integer> oldGenreAudioPair =
                          Pair.create((int) song.songId, genreInfo.genreId);
                      if (!MusicLibraryStore.getInstance()
                          .updateGenreMapping(newGenreAudioPair, oldGenreAudioPair)) {
                        Log.e("SongTagEditorActivity", "update  genre and audio map failed");
                      }
                    }
                  }
                } else {
                  Log.e("SongTagEditorActivity", "Update genre failed");
                }
              }
              if (coverChanged) {
                // For a cover change, the current time is recorded under this song's id and true
                // is pushed on repeatSubject.
                PlayerBroadcastRelay.playbackPositions.put(song.songId, System.currentTimeMillis());
                PlayerBroadcastRelay.repeatSubject.onNext(true);
              }
              emitter.onSuccess(true);
            }
          }
        }
    ).subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((Boolean b) -> {
          // Results that arrive while paused hide the progress dialog, but show nothing and do
          // not finish.
          hideProgress();
          if (isResumed) {
            if (b) {
              // The now-playing state is refreshed only when the edited song's id equals
              // PlayerBroadcastRelay.sessionId.
              if (song.songId == PlayerBroadcastRelay.sessionId) {
                updateNowPlaying();
              }
              Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
              finish();
            } else {
              Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG).show();
            }
          }
        }, throwable -> {
          // Unlike a false result, which keeps the activity open, an error also finishes the
          // activity.
          hideProgress();
          if (isResumed) {
            Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG).show();
            finish();
          }
          throwable.printStackTrace();
        });
    disposables.add(dis);
  }

  /**
   * Toggles repeat through PlaybackController on the background runner, then replaces the relay's
   * current song with the edited copy and emits it on songSubject.
   */
  private void updateNowPlaying() {
    Disposable disposable = BackgroundRunner.submit(() -> {
      PlaybackController.toggleRepeat();
    });
    disposables.add(disposable);
    PlayerBroadcastRelay.currentSong = song;
    PlayerBroadcastRelay.songSubject.onNext(PlayerBroadcastRelay.currentSong);
  }

  private void showProgress() {
    // One dialog is built lazily and reused for later saves; it cannot be cancelled, so it stays
    // up until the result callback dismisses it.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getResources().getString(R.string.saving_tags));
      progressDialog.setIndeterminate(true);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setCancelable(false);
    }
    progressDialog.show();
  }

  private void hideProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @OnClick({R.id.album_art})
  public void chooseAlbumArtwork() {
    pickImage();
  }

  /**
   * Tries ACTION_PICK with request code 902; if no activity handles it, or the launch throws, the
   * GET_CONTENT chooser is used instead, and both flows return under the same code.
   */
  private void pickImage() {
    try {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setType("image/*");
      if (intent.resolveActivity(getPackageManager()) != null) {
        startActivityForResult(intent, 902);
      } else {
        pickImageFallback();
      }
    } catch (Exception pick) {
      pick.printStackTrace();
      pickImageFallback();
    }
  }

  private void pickImageFallback() {
    try {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      startActivityForResult(Intent.createChooser(intent, null),
          902);
    } catch (Exception pickFallback) {
      // If the fallback fails too, the error is only printed and no picker appears.
      pickFallback.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // RESULT_OK with no data goes to super and is not handled here.
    if (resultCode == Activity.RESULT_OK) {
      if (data == null) {
        super.onActivityResult(requestCode, resultCode, data);
        return;
      }

      switch (requestCode) {
        case 902: // If cover chosen from gallery
          Uri pickedImage = data.getData();
          if (pickedImage == null) {
            return;
          }
          // A null picked URI makes this return early, before startCrop; otherwise the picked
          // image goes straight to cropping.
          startCrop(pickedImage);
          break;
        case UCrop.REQUEST_CROP: //If cover is cropped, show it
          // coverUri is normally set already by startCrop, and UCrop's output URI is read only
          // when it is null. Both paths mark the cover changed, reveal the save item and show the
          // crop.
          if (coverUri != null) {
            changeListener.onChanged(true);
            coverChanged = true;
            showArtwork(coverUri);
          } else {
            coverUri = UCrop.getOutput(data);
            changeListener.onChanged(true);
            coverChanged = true;
            showArtwork(coverUri);
          }
          break;
        default:
          break;
      }
    } else if (resultCode == UCrop.RESULT_ERROR) {
      // The crop's own error message is shown when there is one, otherwise a generic failure
      // message.
      final Throwable cropError = UCrop.getError(data);
      if (null != cropError) {
        Log.e("SongTagEditorActivity", "handleCropError: ", cropError);
        Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void startCrop(Uri uri) {
    // The destination file is created only once per activity, so later crops reuse the same URI
    // and file.
    if (coverUri == null) {
      coverUri = createArtworkFile();
    }
    // The crop is square, at most 640 by 640, saved as JPEG into coverUri, and returns through
    // onActivityResult with UCrop.REQUEST_CROP.
    UCrop.Options options = new UCrop.Options();
    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
    options.setHideBottomControls(true);
    options.setShowCropFrame(true);
    UCrop.of(uri, coverUri)
        .withAspectRatio(1, 1)
        .withMaxResultSize(640, 640)
        .withOptions(options)
        .start(this);
  }

  private Uri createArtworkFile() {
    // The folder name is the hashCode of the stored title, album and artist joined with
    // underscores, such as "A_B_C" for title "A", album "B" and artist "C"; a null value joins in
    // as "null". The edited text is not used.
    String dir = title + "_" + album + "_" + artist;
    File downloadFolder = new File(BackupPaths.getArtworkDir(this),
        (dir.hashCode()) + "/"); //Part of the artwork path
    if (!downloadFolder.exists()) {
      downloadFolder.mkdirs();
    } else {
      if (downloadFolder.isDirectory()) {
        // Old files in this folder are removed, so the folder keeps one artwork file per
        // title/album/artist combination. The song's current cover stays until saveTags.
        for (String child : downloadFolder.list()) {
          File artworkFile = new File(downloadFolder, child);
          if (!artworkFile.getAbsolutePath().equals(song.coverUrl)) {
            artworkFile.delete();
          }
        }
      }
    }
    // A timestamp name keeps each new file distinct inside the folder. The file is created empty
    // so the URI points at a real file; a failed createNewFile is only printed.
    File artworkFile = new File(downloadFolder, System.currentTimeMillis() + ".artwork");
    if (!artworkFile.exists()) {
      try {
        artworkFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Setting coverPath, with a crop result, is what later makes saveTags treat the cover as
    // changed.
    coverPath = artworkFile.getAbsolutePath();
    return Uri.fromFile(artworkFile);
  }

  /**
   * coverUri is reused for every crop, so a cached load under that URI could return an earlier
   * image; skipping both Glide caches forces the file to be read again.
   */
  private void showArtwork(Uri artworkUri) {
    Glide.with(context)
        .load(artworkUri)
        .dontAnimate()
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .into(albumArt);
    Glide.with(context)
        .load(artworkUri)
        .dontAnimate()
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .transform(new BitmapTransformation[]{
            new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
            new com.zjs.glidetransform.a_2(context, 0x44000000)
        }).into(albumArtBackground);
  }

  /**
   * Single-method callback that lets the static TagTextWatcher report edits to the activity
   * through the changeListener lambda.
   */
  interface ChangeListener {
    void onChanged(boolean changed);
  }
}
