package music.acsllc.musicplayer.activities;

import a.b.u;
import a.b.x;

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
import com.b.a.d.d.a.d_2;
import com.b.a.g_2;
import com.b.a.h.b.k;
import com.b.a.h.f;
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

/**
 * Screen for renaming an album and replacing its cover. Changes stay local until Save. The save
 * item's visibility doubles as the "unsaved changes" flag read by onBackPressed and saveChanges.
 */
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
    private AlbumArt album;
    private String albumTitle;
    private Context context;
    private boolean resumed;
    private boolean coverChanged;
    private boolean tagChanged;
    private boolean restoredState;
    private String coverPath;
    private Uri captureUri;
    private ProgressDialog progressDialog;
    private a.b.b.a_2 disposables = new a.b.b.a_2();
    /**
     * Only ever sets the dirty state. Reverting the text does not hide the save item again.
     */
    private OnTitleDirtyListener titleDirtyListener = dirty -> {
        if (menuSave != null && dirty) {
            tagChanged = true;
            menuSave.setVisible(true);
        }
    };

    /**
     * The album travels as a Serializable extra under "album". onCreate finishes the activity if
     * that extra is missing or not an AlbumArt.
     */
    public static Intent createIntent(Context context, AlbumArt album) {
        Intent intent = new Intent(context, AlbumEditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("album", album);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Light theme unless the "dark_theme" preference is true.
     */
    @Override
    public int b() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkTheme = prefs.getBoolean("dark_theme", false);
        return darkTheme ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Resources resolve in the language stored in AppPreferences.
        super.attachBaseContext(LanguageUtils.applyLanguage(base, AppPreferences.getInstance(base).getLanguage()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
            // After recreation, the pending cover and dirty flags are restored before loadArtwork
            // reads them. This way a cropped but unsaved cover is shown instead of the stored one.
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
            // Views must be bound before applyThemeColors and loadArtwork touch them.
            unbinder = ButterKnife.a(this);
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
        // resumed gates the save result UI. A result arriving while paused shows no toast and does
        // not finish.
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
        disposables.a();
        if (unbinder != null) {
            unbinder.a();
        }
    }

    @Override
    public String a() {
        return ThemeUtils.getAteKey(this);
    }

    /**
     * Shows the cropped capture when one exists, otherwise the album's stored art. Each source is
     * loaded twice: into the background view with two transformations, and plainly into albumArt.
     */
    private void loadArtwork() {
        if (coverChanged && captureUri != null) {
            g_2.b(context).a(captureUri)
                    .a(new f<Uri,
                            com.b.a.d.d.b.b_2>() {
                        @Override
                        public boolean a(Exception e, Uri model, k<com.b.a.d.d.b.b_2> target,
                                         boolean isFirstResource) {
                            // On failure the background still gets the default drawable with the
                            // same transformations, so it never stays empty.
                            g_2.b(context).a(R.drawable.ic_music_default_big).a(
                                    new d_2[]{new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                                            new com.zjs.glidetransform.a_2(context, 1140850688)}).a(albumArtBackground);
                            return true;
                        }

                        @Override
                        public boolean a(
                                com.b.a.d.d.b.b_2 resource, Uri model,
                                k<com.b.a.d.d.b.b_2> target,
                                boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false leaves display of the loaded image to the normal
                            // request.
                            return false;
                        }
                    })
                    .a(new d_2[]{new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                            new com.zjs.glidetransform.a_2(context, 1140850688)}).a(albumArtBackground);

            g_2.b(context).a(captureUri).a(R.drawable.ic_music_default_big)
                    .b(R.drawable.ic_music_default_big).a(albumArt);
        } else {
            g_2.b(context).a(album)
                    .a(new f<MediaSource,
                            com.b.a.d.d.b.b_2>() {
                        @Override
                        public boolean a(Exception e, MediaSource model, k<com.b.a.d.d.b.b_2> target,
                                         boolean isFirstResource) {
                            g_2.b(context).a(R.drawable.ic_music_default_big).a(
                                    new d_2[]{new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                                            new com.zjs.glidetransform.a_2(context, 1140850688)}).a(albumArtBackground);
                            return true;
                        }

                        @Override
                        public boolean a(
                                com.b.a.d.d.b.b_2 resource, MediaSource model,
                                k<com.b.a.d.d.b.b_2> target,
                                boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .a(new d_2[]{new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                            new com.zjs.glidetransform.a_2(context, 1140850688)}).a(albumArtBackground);

            g_2.b(context).a(album).a(R.drawable.ic_music_default_big)
                    .b(R.drawable.ic_music_default_big).a(albumArt);
        }

        setupTitleField();
    }

    private void setupTitleField() {
        albumTitle = album.albumName;
        albumEditText.setText(albumTitle);
        albumEditText.setSelection(albumEditText.getText().length());
        // The watcher is added after setText and takes the field's text at that moment as the
        // original, so the initial text never counts as an edit.
        albumEditText.addTextChangedListener(new AlbumTitleWatcher(albumEditText, titleDirtyListener));
    }

    private void applyThemeColors() {
        // Dark theme uses a fixed field tint. Light theme switches the background tint with focus.
        if (!ThemeHelper.isLightTheme(this)) {
            final int fieldColor = e_2.p(this, a());
            final int textColor = e_2.n(this, a());

            titleView.setTextColor(fieldColor);
            List<EditText> editTextList = new ArrayList<>();
            editTextList.add(albumEditText);

            final int controlColor = ThemeHelper.resolveColor(e_2.h(this, a()));

            ButterKnife.a(editTextList, (editText, index) -> {
                com.afollestad.appthemeengine.c.b_2.a(editText, controlColor, false);
                editText.setTextColor(textColor);
            });
        } else {

            final int fieldColor = e_2.p(this, a());
            final int textColor = e_2.n(this, a());
            final int fieldOnFocusColor = e_2.j(this, a());

            List<EditText> editTextList = new ArrayList<>();
            editTextList.add(albumEditText);
            final View.OnFocusChangeListener listener = (v, hasFocus) -> v.getBackground().setColorFilter(hasFocus ? fieldOnFocusColor
                    : fieldColor, PorterDuff.Mode.SRC_IN);
            ButterKnife.a(editTextList, (editText, index) -> {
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
        actionBar.b(true);
        actionBar.a(getString(R.string.edit_tags));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built after state restore, so restored flags bring back the save item after
        // recreation.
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
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_save) {
            AnalyticsUtils.logEvent(context, "歌曲信息修改", "Save");
            onSaveClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A blank or whitespace-only title is rejected before any save work starts.
     */
    private void onSaveClicked() {
        String title = albumEditText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.title_is_null, Toast.LENGTH_SHORT).show();
            return;
        }
        saveChanges();
    }

    @Override
    public void onBackPressed() {
        // A visible save item means unsaved edits, so confirm before leaving.
        if (menuSave.isVisible()) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showDiscardDialog() {
        try {
            new com.afollestad.materialdialogs.f.a_2(context)
                    .a(R.string.discard)
                    .b(R.string.tag_edit_discard_change)
                    .c(R.string.button_ok).d(R.string.dialog_cancel).a((dialog, which) -> finish())
                    .b((dialog, which) -> {
                        AnalyticsUtils.logEvent(context, "歌曲信息修改", "Discard");
                        dialog.dismiss();
                    }).c();
        } catch (Exception error) {
            com.google.a.a.a.a.a.a_2.a(error);
        }
    }

    /**
     * The emitter only emits while the save item is visible. Its result drives the toast and
     * whether the screen closes.
     */
    private void saveChanges() {
        showProgressDialog();

        a.b.b.b_2 disposable = u
                .a((x<Boolean>) emitter -> {
                    if (menuSave.isVisible()) {
                        String currentTitle = albumEditText.getText().toString().trim();
                        // Compared on trimmed text, so added spaces alone don't count as a rename.
                        boolean titleChanged = albumTitle != null && currentTitle != null && !albumTitle.equals(currentTitle);
                        // coverPath is set only by createArtworkFile, that is, once a crop
                        // destination exists.
                        boolean artworkChanged = coverPath != null;

                        if (!titleChanged && !artworkChanged) {
                            emitter.a(true);
                        } else {
                            if (titleChanged || artworkChanged) {
                                // A rename inserts a new album row and moves the tracks to the id
                                // it returns. The cover is then stored under that new id. For
                                // example, album 12 renamed to id 40 gets its cover saved for 40,
                                // so this order must hold.
                                long id = album.albumId;
                                if (titleChanged) {
                                    AnalyticsUtils.logEvent(context, "专辑信息修改", "修改信息项/Album");
                                    AlbumArt newAlbum = new AlbumArt(id, currentTitle, album.artistName, album.dateAdded,0,0) ;
                                    id = MusicLibraryStore.getInstance().insertAlbum(newAlbum) ;
                                    MusicLibraryStore.getInstance().updateTracksAlbum(album.albumId, id, currentTitle);
                                }
                                if (artworkChanged) {
                                    // id is narrowed to int for updateAlbumCover.
                                    boolean result = MusicLibraryStore.getInstance().updateAlbumCover((int) id, coverPath);
                                    if (result) {
                                        AnalyticsUtils.logEvent(context, "专辑信息修改", "修改封面/成功");
                                        PlayerBroadcastRelay.shuffleSubject.a_(true);
                                    } else {
                                        AnalyticsUtils.logEvent(context, "歌曲信息修改", "修改封面/失败");
                                    }
                                }
                            }
                            emitter.a(true);
                        }
                    }
                })
                .b(a.b.i.a_2.c())
                .a(a.b.a.b.a_2.a())
                .a(success -> {
                    if (resumed) {
                        if (success) {
                            hideProgressDialog();
                            Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            hideProgressDialog();
                            Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }, error -> {
                    // The error path also finishes, unlike a false result, which keeps the screen
                    // open.
                    if (resumed) {
                        hideProgressDialog();
                        Toast.makeText(context, R.string.tag_edit_error, Toast.LENGTH_LONG)
                                .show();
                        finish();
                    }
                    com.google.a.a.a.a.a.a_2.a(error);
                });
        disposables.a(disposable);
    }

    private void showProgressDialog() {
        // Created once and reused. It is not cancelable, so the user cannot dismiss it while a
        // save runs.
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

    /**
     * Tries ACTION_PICK first and falls back to a GET_CONTENT chooser when nothing handles it or
     * starting fails. Both use request code 902, which onActivityResult matches.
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
        } catch (Exception error) {
            com.google.a.a.a.a.a.a_2.a(error);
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
            com.google.a.a.a.a.a.a_2.a(error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (resultCode == Activity.RESULT_OK) {
            // A null result intent is passed to super unhandled.
            if (resultIntent == null) {
                super.onActivityResult(requestCode, resultCode, resultIntent);
                return;
            }
            if (requestCode == 902) {
                Uri source = resultIntent.getData();
                if (source == null) {
                    return;
                }
                startCrop(source);
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // When captureUri was already set, the crop wrote into that file, so it is reused
                // as is. Otherwise UCrop's output is taken.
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
        // The crop destination is created once per screen and reused by later crops.
        if (captureUri == null) {
            captureUri = createArtworkFile();
        }
        // Square crop capped at 640×640, saved as JPEG.
        UCrop uCrop = UCrop.of(source, captureUri).withAspectRatio(1, 1).withMaxResultSize(640, 640);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        options.setShowCropFrame(true);
        uCrop.withOptions(options).start(this);
    }

    private Uri createArtworkFile() {
        // The directory is named after the hash of "name_artist". For example, album "A" by "B"
        // uses "A_B".hashCode(). Existing files in it are deleted, so only the newest artwork file
        // remains there.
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

        // File name is the current time in milliseconds.
        File file = new File(root, System.currentTimeMillis() + ".artwork");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                com.google.a.a.a.a.a.a_2.a(e);
            }
        }
        // Setting coverPath marks the cover as changed for saveChanges, even before the crop
        // completes.
        coverPath = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    private void loadCoverPreview(Uri on) {
        // Each crop rewrites the same file URI, so the preview must reflect the latest contents.
        g_2.b(context).a(on).d().a(true).a(com.b.a.d.b.b_2.NONE).a(albumArt);

        g_2.b(context).a(on).d().a(true).a(com.b.a.d.b.b_2.NONE).a(new d_2[] {
                new com.zjs.glidetransform.b_2(context.getApplicationContext(), 25),
                new com.zjs.glidetransform.a_2(context, 1140850688)}).a(albumArtBackground);
    }

    interface OnTitleDirtyListener {
        void onDirtyChanged(boolean dirty);
    }

    /**
     * Dirty means the trimmed text is non-empty and differs from the text present at construction.
     * With original "Hits", typing "Hits " is not dirty, and an empty field is not dirty. The
     * listener ignores false, though.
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
            boolean dirty = !TextUtils.isEmpty(currentText) && !currentText.equals(originalText);
            listener.onDirtyChanged(dirty);
        }
    }
}
