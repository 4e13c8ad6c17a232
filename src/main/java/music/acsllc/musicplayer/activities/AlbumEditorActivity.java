/*
 * Lets the user rename an album and replace its cover art, starting from an AlbumArt passed in the
 * launching intent. onCreate checks the extra, restores the edit flags, binds the views, themes
 * them and loads the artwork. A text watcher and the crop result both feed titleDirtyListener,
 * which shows the save menu item. Tapping the cover runs a pick-then-crop flow that writes a
 * square JPEG into a per-album file and previews it. Saving runs the store updates on a background
 * thread and reports the result on the main thread, and the subscription is kept in disposables so
 * onDestroy can cancel it.
 */
package music.acsllc.musicplayer.activities;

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
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.ATEActivity;
import com.afollestad.appthemeengine.e_2;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.glide.MediaSource;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.storage.BackupPaths;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class AlbumEditorActivity extends ATEActivity implements com.afollestad.appthemeengine.a.a_2 {

    @BindView(R.id.album_art_blurred)
    ImageView albumArtBackground;
    @BindView(R.id.album_art)
    ImageView albumArt;
    @BindView(R.id.album_title)
    TextView titleView;
    @BindView(R.id.new_album_name)
    EditText albumEditText;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private Unbinder unbinder;
    private MenuItem menuSave;
    /**
     * The album being edited, taken from the "album" extra. Its albumId and albumName are the
     * baseline that saveChanges compares against and migrates from.
     */
    private AlbumArt album;
    private String albumTitle;
    private Context context;
    /**
     * True between onResume and onPause. The save callbacks show toasts and finish only while it
     * is set.
     */
    private boolean resumed;
    /**
     * Set once a crop completes. It is written to the saved state, as tagChanged is, so a
     * recreated activity keeps the save item visible and previews the cropped file.
     */
    private boolean coverChanged;
    private boolean tagChanged;
    private boolean restoredState;
    /**
     * Absolute path of the crop destination file, which saveChanges passes to the store as the new
     * cover.
     */
    private String coverPath;
    /**
     * File URI the cropper writes to. It is reused for later crops and restored after recreation
     * so loadArtwork can show the pending cover.
     */
    private Uri captureUri;
    private ProgressDialog progressDialog;
    /**
     * Holds the save subscription. It is disposed in onDestroy so the callbacks cannot reach a
     * destroyed activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Only a true value has an effect, and only once the menu exists: it marks the tags as changed
     * and shows save. A false value never hides the item, so reverting the text leaves save
     * visible.
     */
    private OnTitleDirtyListener titleDirtyListener = dirty -> {
        if (menuSave != null && dirty) {
            tagChanged = true;
            menuSave.setVisible(true);
        }
    };

    /**
     * Packs the album as a Serializable extra under "album", the key that onCreate reads back.
     */
    public static Intent createIntent(Context context, AlbumArt album) {
        Intent intent = new Intent(context, AlbumEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("album", album);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Picks the dark or light app style from the "dark_theme" preference, and uses light when the
     * preference is unset.
     */
    @Override
    public int b() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkTheme = prefs.getBoolean("dark_theme", false);
        return darkTheme ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored language before the superclass attaches it, so
        // resources load in that language.
        super.attachBaseContext(LanguageUtils.applyLanguage(base, AppPreferences.getInstance(base).getLanguage()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there is no intent, no extras, or no AlbumArt under "album", the activity finishes at
        // once and nothing is bound.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        Serializable serializable = bundle.getSerializable("album");
        if (serializable != null && serializable instanceof AlbumArt) {
            // The flags and URIs are restored before loadArtwork runs, because it uses
            // coverChanged and captureUri to choose between the cropped file and the stored cover.
            if (savedInstanceState != null) {
                restoredState = true;
                coverChanged = savedInstanceState.getBoolean("CoverChanged", false);
                tagChanged = savedInstanceState.getBoolean("TagChanged", false);
                captureUri = savedInstanceState.getParcelable("CaptureUri");
                coverPath = savedInstanceState.getString("CoverPath");
            }

            album = (AlbumArt) serializable;
            setContentView(R.layout.album_tag_editor);
            if (ThemeHelper.isLightTheme(this)) {
                a(this);
            }
            // Binding must come after setContentView so the views exist. context is set before the
            // theme and Glide calls that use it.
            unbinder = ButterKnife.bind(this);
            context = this;

            applyThemeColors();
            setupToolbar();
            loadArtwork();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CaptureUri", captureUri);
        outState.putString("CoverPath", coverPath);
        outState.putBoolean("CoverChanged", coverChanged);
        outState.putBoolean("TagChanged", tagChanged);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing first means no pending save callback runs after the views are unbound.
        disposables.dispose();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public String a() {
        return ThemeUtils.getThemeKey(this);
    }

    private void loadArtwork() {
        // A crop made before recreation is shown from its file. Otherwise the album itself is
        // loaded as the image source.
        if (coverChanged && captureUri != null) {
            Glide.with(context).load(captureUri)
                    .listener(new RequestListener<Uri,
                            GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                         boolean isFirstResource) {
                            // On failure the background view gets the default drawable with the
                            // same two transformations. Returning true tells Glide the failure has
                            // been handled.
                            Glide.with(context).load(R.drawable.ic_music_default_big).transform(
                                    new BitmapTransformation[]{new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                                            new com.zjs.glidetransform.a_2(context, 1140850688)}).into(albumArtBackground);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(
                                GlideDrawable resource, Uri model,
                                Target<GlideDrawable> target,
                                boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide place the loaded image as usual.
                            return false;
                        }
                    })
                    .transform(new BitmapTransformation[]{new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                            new com.zjs.glidetransform.a_2(context, 1140850688)}).into(albumArtBackground);

            // The foreground view shows the image without transformations, and falls back to the
            // default drawable while loading and on error.
            Glide.with(context).load(captureUri).placeholder(R.drawable.ic_music_default_big)
                    .error(R.drawable.ic_music_default_big).into(albumArt);
        } else {
            Glide.with(context).load(album)
                    .listener(new RequestListener<MediaSource,
                            GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, MediaSource model, Target<GlideDrawable> target,
                                         boolean isFirstResource) {
                            Glide.with(context).load(R.drawable.ic_music_default_big).transform(
                                    new BitmapTransformation[]{new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                                            new com.zjs.glidetransform.a_2(context, 1140850688)}).into(albumArtBackground);
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(
                                GlideDrawable resource, MediaSource model,
                                Target<GlideDrawable> target,
                                boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .transform(new BitmapTransformation[]{new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                            new com.zjs.glidetransform.a_2(context, 1140850688)}).into(albumArtBackground);

            Glide.with(context).load(album).placeholder(R.drawable.ic_music_default_big)
                    .error(R.drawable.ic_music_default_big).into(albumArt);
        }

        setupTitleField();
    }

    private void setupTitleField() {
        // albumTitle keeps the name as first shown; saveChanges compares the edited text against
        // it.
        albumTitle = album.albumName;
        albumEditText.setText(albumTitle);
        albumEditText.setSelection(albumEditText.getText().length());
        // The watcher is attached after setText and reads the field in its constructor. So the
        // initial text does not trigger it and matches its baseline.
        albumEditText.addTextChangedListener(new AlbumTitleWatcher(albumEditText, titleDirtyListener));
    }

    private void applyThemeColors() {
        // In the dark theme, the title label takes the field color and the edit text is tinted
        // with the resolved control color.
        if (!ThemeHelper.isLightTheme(this)) {
            final int fieldColor = e_2.p(this, a());
            final int textColor = e_2.n(this, a());

            titleView.setTextColor(fieldColor);
            List<EditText> editTextList = new ArrayList<>();
            editTextList.add(albumEditText);

            final int controlColor = ThemeHelper.resolveColor(e_2.h(this, a()));

            ButterKnife.apply(editTextList, (editText, index) -> {
                com.afollestad.appthemeengine.c.b_2.a(editText, controlColor, false);
                editText.setTextColor(textColor);
            });
        } else {

            final int fieldColor = e_2.p(this, a());
            final int textColor = e_2.n(this, a());
            final int fieldOnFocusColor = e_2.j(this, a());

            List<EditText> editTextList = new ArrayList<>();
            editTextList.add(albumEditText);
            // In the light theme, the field background is filtered with the focus color while
            // focused and with the plain field color otherwise. The filter is also set once for
            // the current focus state.
            final View.OnFocusChangeListener listener = (v, hasFocus) -> v.getBackground().setColorFilter(hasFocus ? fieldOnFocusColor
                    : fieldColor, PorterDuff.Mode.SRC_IN);
            ButterKnife.apply(editTextList, (editText, index) -> {
                editText.setTextColor(textColor);
                editText.getBackground().setColorFilter(editText.hasFocus() ? fieldOnFocusColor
                        : fieldColor, PorterDuff.Mode.SRC_IN);
                editText.setOnFocusChangeListener(listener);
            });

        }
    }

    public void setupToolbar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.edit_tags));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu may be built after state has been restored, so save is shown here if either
        // flag came back true. titleDirtyListener ignores calls made before menuSave exists.
        final boolean retValue = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.song_edit_menu, menu);
        menuSave = menu.findItem(R.id.menu_save);
        if (menuSave != null) {
            menuSave.getIcon().setColorFilter(
                    this.getResources().getColor(R.color.alert_theme_yellow), PorterDuff.Mode.SRC_ATOP);
            if (tagChanged || coverChanged) {
                menuSave.setVisible(true);
            }
        }
        return retValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation goes through onBackPressed, so pending edits still bring up the discard
        // dialog.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_save) {
            AnalyticsUtils.logEvent(context, "歌曲信息修改", "Save");
            onSaveClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSaveClicked() {
        // A title that is empty after trimming blocks the save and shows a toast.
        String title = albumEditText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.title_is_null, Toast.LENGTH_SHORT).show();
            return;
        }
        saveChanges();
    }

    @Override
    public void onBackPressed() {
        // The save item's visibility stands for pending edits: when it is visible the user is
        // asked before leaving, and when it is hidden the screen closes directly.
        if (menuSave.isVisible()) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showDiscardDialog() {
        try {
            // OK finishes without saving, and Cancel only closes the dialog. If building or
            // showing the dialog throws, the error is printed and the screen stays open.
            new MaterialDialog.Builder(context)
                    .title(R.string.discard)
                    .content(R.string.tag_edit_discard_change)
                    .positiveText(R.string.button_ok).negativeText(R.string.dialog_cancel).onPositive((dialog, which) -> finish())
                    .onNegative((dialog, which) -> {
                        AnalyticsUtils.logEvent(context, "歌曲信息修改", "Discard");
                        dialog.dismiss();
                    }).show();
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    private void saveChanges() {
        showProgressDialog();

        // The store updates run on a new thread, and the result is handled on the main thread
        // after the progress dialog is hidden.
        Disposable disposable = Single
                .create((SingleOnSubscribe<Boolean>) emitter -> {
                    if (menuSave.isVisible()) {
                        String currentTitle = albumEditText.getText().toString().trim();
                        // The title counts as changed only when the trimmed text differs from
                        // albumTitle. The cover counts as changed only after a crop has set
                        // coverChanged and a destination path exists.
                        boolean titleChanged = albumTitle != null && currentTitle != null && !albumTitle.equals(currentTitle);
                        boolean artworkChanged = coverChanged && coverPath != null;

                        if (!titleChanged && !artworkChanged) {
                            emitter.onSuccess(true);
                        } else {
                            if (titleChanged || artworkChanged) {
                                // A rename gets or creates an album with the new name and moves
                                // the old album's tracks to it, so the cover is then stored under
                                // the new id. Example: album 12 is renamed, the store returns 40,
                                // the tracks move from 12 to 40, and the cover is set on 40.
                                long id = album.albumId;
                                if (titleChanged) {
                                    AnalyticsUtils.logEvent(context, "专辑信息修改", "修改信息项/Album");
                                    AlbumArt newAlbum = new AlbumArt(id, currentTitle, album.artistName, album.dateAdded,0,0) ;
                                    id = MusicLibraryStore.getInstance().getOrCreateAlbum(newAlbum) ;
                                    MusicLibraryStore.getInstance().updateTracksAlbum(album.albumId, id, currentTitle);
                                }
                                if (artworkChanged) {
                                    // The store takes an int id, so the long album id is narrowed
                                    // here.
                                    boolean result = MusicLibraryStore.getInstance().setModifiedAlbumArt((int) id, coverPath);
                                    if (result) {
                                        AnalyticsUtils.logEvent(context, "专辑信息修改", "修改封面/成功");
                                        // A successful cover change is published on shuffleSubject
                                        // for its subscribers.
                                        PlayerBroadcastRelay.shuffleSubject.onNext(true);
                                    } else {
                                        AnalyticsUtils.logEvent(context, "歌曲信息修改", "修改封面/失败");
                                    }
                                }
                            }
                            emitter.onSuccess(true);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    hideProgressDialog();
                    // The dialog is always hidden, but the toasts and finish happen only while the
                    // activity is resumed.
                    if (resumed) {
                        if (success) {
                            Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }, error -> {
                    // The error toast and finish also happen only while resumed. The stack trace
                    // is printed either way.
                    hideProgressDialog();
                    if (resumed) {
                        Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG)
                                .show();
                        finish();
                    }
                    ThrowableExtension.printStackTrace(error);
                });
        disposables.add(disposable);
    }

    private void showProgressDialog() {
        // The dialog is created once and reused. It cannot be cancelled, so the user waits until
        // the save reports.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.saving_tags));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @OnClick({R.id.album_art})
    public void chooseAlbumArtwork() {
        pickImage();
    }

    private void pickImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // ACTION_PICK is used only if some app handles it. If none does, or starting it
            // throws, the GET_CONTENT chooser is tried instead. Both use request code 902.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 902);
            } else {
                pickImageFallback();
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
            pickImageFallback();
        }
    }

    private void pickImageFallback() {
        try {
            Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getIntent.setType("image/*");
            getIntent.addCategory(Intent.CATEGORY_OPENABLE);
            Intent chooserIntent = Intent.createChooser(getIntent, null);
            startActivityForResult(chooserIntent, 902);
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (resultCode == Activity.RESULT_OK) {
            // A successful result that carries no intent is passed to the superclass unhandled.
            if (resultIntent == null) {
                super.onActivityResult(requestCode, resultCode, resultIntent);
                return;
            }
            // Code 902 is the picker result, and its image URI goes to the cropper.
            if (requestCode == 902) {
                Uri source = resultIntent.getData();
                if (source == null) {
                    return;
                }
                startCrop(source);
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // The crop was written to captureUri. If that is unset, UCrop's output URI is
                // used. In both cases the edit is marked dirty and the new cover is previewed.
                if (captureUri != null) {
                    titleDirtyListener.onDirtyChanged(true);
                    coverChanged = true;
                    loadCoverPreview(captureUri);
                } else {
                    captureUri = UCrop.getOutput(resultIntent);
                    titleDirtyListener.onDirtyChanged(true);
                    coverChanged = true;
                    loadCoverPreview(captureUri);
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // A crop failure shows the cropper's own message when it provides one, and a generic
            // failure toast otherwise.
            final Throwable cropError = UCrop.getError(resultIntent);
            if (cropError != null) {
                Log.e("SongTagEditorActivity", "handleCropError: ", cropError);
                Toast.makeText(this, cropError.getMessage(),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void startCrop(Uri source) {
        // The destination file is created only on the first crop. Later crops overwrite the same
        // URI.
        if (captureUri == null) {
            captureUri = createArtworkFile();
        }
        // The output is a square of at most 640 by 640 pixels, compressed as JPEG.
        UCrop uCrop = UCrop.of(source, captureUri).withAspectRatio(1, 1).withMaxResultSize(640, 640);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        options.setShowCropFrame(true);
        uCrop.withOptions(options).start(this);
    }

    private Uri createArtworkFile() {
        // The folder is named by the hash of "albumName_artistName", so each album and artist pair
        // gets its own folder. Files left there by earlier picks are deleted before the new one is
        // made.
        String albumTag = album.albumName + "_" + album.artistName;
        File root = new File(BackupPaths.getArtworkDir(this), albumTag.hashCode() + "/");
        if (!root.exists()) {
            root.mkdirs();
        } else if (root.isDirectory()) {
            String[] children = root.list();
            for (String child : children) {
                new File(root, child).delete();
            }
        }

        // The file name is the current time in milliseconds followed by ".artwork".
        File file = new File(root, System.currentTimeMillis() + ".artwork");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // Setting coverPath records the crop destination. saveChanges uses it only once a crop
        // has completed.
        coverPath = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    private void loadCoverPreview(Uri on) {
        // Memory and disk caching are skipped because later crops overwrite the same file URI, and
        // a cached image would still show the old cover.
        Glide.with(context).load(on).dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(albumArt);

        Glide.with(context).load(on).dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).transform(new BitmapTransformation[] {
                new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                new com.zjs.glidetransform.a_2(context, 1140850688)}).into(albumArtBackground);
    }

    /**
     * Called by the title watcher and by the crop result. A true value means there is something to
     * save.
     */
    interface OnTitleDirtyListener {
        void onDirtyChanged(boolean dirty);
    }

    /**
     * Compares each edit with the text the field held when the watcher was built.
     */
    private static class AlbumTitleWatcher implements TextWatcher {
        private String originalText;
        private OnTitleDirtyListener listener;

        public AlbumTitleWatcher(EditText titleView, OnTitleDirtyListener listener) {
            originalText = titleView.getText().toString();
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
            String currentText = s.toString().trim();
            Log.e("SongTagEditorActivity", "New text:" + currentText);
            // The text is dirty when, after trimming, it is non-empty and differs from the
            // original. Example: with original "Blue", "Blue " trims to "Blue" and is not dirty,
            // "Blues" is dirty, and a field of only spaces is not.
            boolean dirty = !TextUtils.isEmpty(currentText) && !currentText.equals(originalText);
            listener.onDirtyChanged(dirty);
        }
    }
}
