/*
 * Renames either an artist or a genre, depending on which model object arrives in the arguments.
 * onCreateDialog binds the views, shows only the matching field filled with the current name, and
 * keeps OK disabled until the trimmed text is non-empty and differs from that name. On OK,
 * saveTags shows a blocking spinner and runs the library update on a new thread through an RxJava
 * Single. It then reports the outcome on the main thread with a toast. The subscription is kept in
 * a CompositeDisposable that is cleared with the view, which also dismisses any spinner.
 */
package music.acsllc.musicplayer.tagger;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.e_2;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.provider.MusicLibraryStore;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class TaggerDialog extends DialogFragment {

	@BindView(R.id.new_artist_name)
	EditText artistEditText;
	@BindView(R.id.new_genre_name)
	EditText genreEditText;
	private Artist artist;
	private Genre genre;
	/**
	 * Holds the save subscription so onDestroyView can stop its delivery.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();
	private String originalGenre;
	private String originalArtist;
	/**
	 * Toggles the OK button. populateFields sets the text before attaching the watchers, so this
	 * never runs while materialDialog is still null; later changes come from the user after the
	 * dialog is built.
	 */
	private ValidityCallback validityCallback = valid -> this.materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(valid);
	private EditText activeEditText;
	private MaterialDialog materialDialog;
	private ProgressDialog progressDialog;
	private TextInputLayout artistLayout;
	private TextInputLayout genreLayout;

	/**
	 * Any Serializable is accepted, but only an Artist or a Genre sets a mode. Anything else
	 * leaves both null, so no field becomes active.
	 */
	public static TaggerDialog newInstance(Serializable object) {
		Bundle args = new Bundle();
		args.putSerializable("model", object);
		TaggerDialog oldDialog = new TaggerDialog();
		oldDialog.setArguments(args);
		return oldDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Serializable what = getArguments().getSerializable("model");
		if (what instanceof Artist) {
			artist = (Artist) what;
		} else if (what instanceof Genre) {
			genre = (Genre) what;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		disposables.clear();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The order matters. Views are bound first, initLayouts then picks the visible field and
		// populateFields fills it. Only after build can OK be disabled and the keyboard listeners
		// that use materialDialog be set.
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_tagger, null, false);
		ButterKnife.bind(this, dialogView);
		initLayouts(dialogView);
		populateFields();
		// autoDismiss(false) keeps the dialog open after OK until the save result dismisses it;
		// cancel dismisses explicitly.
		materialDialog = new MaterialDialog.Builder(getContext()).customView(dialogView, false).title(R.string.edit_tag).positiveText(R.string.button_ok).onPositive((dialog, which) -> {
			logSave();
			saveTags();
		}).negativeText(R.string.dialog_cancel).onNegative((dialog, which) -> {
			logCancel();
			dismiss();
		}).autoDismiss(false).build();
		// Starts disabled, since the prefilled text equals the original and so is not yet valid.
		materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
		setupKeyboard();
		return materialDialog;
	}

	/**
	 * Runs only when a field is active. Focus forces the soft keyboard visible, showing the dialog
	 * requests that focus, and dismissing the dialog hides the keyboard again.
	 */
	private void setupKeyboard() {
		if (activeEditText != null) {
			activeEditText.setOnFocusChangeListener((view, b) -> {
				if (b) {
					materialDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			materialDialog.setOnShowListener((dialogInterface) -> activeEditText.requestFocus());
			materialDialog
					.setOnDismissListener((dialogInterface) -> ((InputMethodManager) activeEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(activeEditText.getWindowToken(), 0));
		}
	}

	/**
	 * The event label starts with the edited type, which is empty when neither model was set.
	 */
	private void logCancel() {
		String what = getEditedType();
		AnalyticsUtils.logEvent(getContext(),"Rename",what+"/Cancel");
	}

	private void logSave() {
		String what = getEditedType();
		AnalyticsUtils.logEvent(getContext(),"Rename",what+"Save");
	}

	/**
	 * Artist is checked before genre; with neither set, the result is the empty string.
	 */
	private String getEditedType() {
		String what = "";
		if (artist != null) {
			what = "Artist";
		} else if (genre != null) {
			what = "Genre";
		}
		return what;
	}

	/**
	 * With no model, both layouts keep their inflated visibility and activeEditText stays null,
	 * which makes setupKeyboard a no-op.
	 */
	private void initLayouts(View dialogView) {
		artistLayout = findTextInputLayout(artistEditText);
		genreLayout = findTextInputLayout(genreEditText);
		if (artist != null) {
			activeEditText = artistEditText;
			artistLayout.setVisibility(View.VISIBLE);
			genreLayout.setVisibility(View.GONE);
		} else if (genre != null) {
			activeEditText = genreEditText;
			artistLayout.setVisibility(View.GONE);
			genreLayout.setVisibility(View. VISIBLE);
		} else {
			activeEditText = null;
		}
	}

	/**
	 * The original name is recorded before the watcher is attached, so the watcher's baseline is
	 * the prefilled text.
	 */
	void populateFields() {
		if (artist != null) {
			originalArtist = artist.artistName;
			artistEditText.setText(originalArtist);
			artistEditText.setSelection(artistEditText.getText().length());
			artistEditText.addTextChangedListener(new TextChangeWatcher(artistEditText, validityCallback));
		}
		if (genre != null) {
			originalGenre = genre.genreName;
			genreEditText.setText(originalGenre);
			genreEditText.setSelection(genreEditText.getText().length());
			genreEditText.addTextChangedListener(new TextChangeWatcher(genreEditText, validityCallback));
		}

		// Both fields are tinted with the theme's accent colour, including the hidden one.
		List<EditText> editTextList = new ArrayList<>();
		editTextList.add(artistEditText);
		editTextList.add(genreEditText);

		Context context = getContext();
		int accentColor =e_2.j(context, ThemeUtils.getThemeKey(context));
		ButterKnife.apply(editTextList,(view, index) -> MDTintHelper.setTint(view,accentColor));

	}

	/**
	 * The fields are read inside the worker and compared with the names captured in
	 * populateFields. Unchanged input resolves false without touching the store.
	 */
	private void saveTags() {
		// The spinner cannot be cancelled, so input stays blocked until a result or error callback,
		// or destroying the view, dismisses it.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(getResources().getString(R.string.saving_tags));
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The work runs on a new thread, and the result is observed on the main thread.
		Disposable updateOp = Single.create((SingleEmitter<Boolean> e) -> {

			String inputArtist = artistEditText.getText().toString().trim();
			String inputGenre = genreEditText.getText().toString().trim();
			boolean isArtistNameDirty = false;
			boolean isGenreDirty = false;
			// Only the field for the model being edited counts, so an artist dialog ignores the
			// genre text.
			if (artist != null) {
				isArtistNameDirty = originalArtist != null && inputArtist != null && !originalArtist.equals(inputArtist);
			} else if (genre != null) {
				isGenreDirty = originalGenre != null && inputGenre != null && !originalGenre.equals(inputGenre);
			}
			if (!isArtistNameDirty && !isGenreDirty) {
				e.onSuccess(false);
				return;
			}
			if (isArtistNameDirty) {
				// An id of -1 counts as failure. Otherwise every track of the old artist id is
				// moved to the resolved id under the new name.
				long artistId = MusicLibraryStore.getInstance().getOrCreateArtistId(inputArtist);
				if (artistId != -1) {
					boolean success = MusicLibraryStore.getInstance().updateTracksArtist(artist.artistId, artistId, inputArtist);
					if (!success) {
						e.onSuccess(success);
						return;
					}
				} else {
					e.onSuccess(false);
					return;
				}
			} else if (isGenreDirty) {
				// An id of -1 from the store counts as failure, as it does for artists.
				int genreId = MusicLibraryStore.getInstance().getOrCreateGenreId(inputGenre);
				if (genreId != -1) {
					// Mappings only need updating when the name resolves to another genre id
					if (genreId != genre.genreId) {
						boolean success = MusicLibraryStore.getInstance().updateGenreOfMappings(genre.genreId, genreId);
						if (!success) {
							Log.e("TaggerDialog", "update  genre and audio map failed");
							e.onSuccess(false);
						}
					}
				} else {
					Log.e("TaggerDialog", "Update genre failed");
					e.onSuccess(false);
				}
			}
			// A Single delivers only its first result, so this true is seen only when no false was
			// emitted above.
			e.onSuccess(true);
		}).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(success -> {
			// Always dismisses the spinner; touches views and dismisses this dialog only while the
			// fragment is resumed.
			progressDialog.dismiss();
			// The result is shown only while the fragment is resumed, since the toast and dismiss
			// need a live fragment.
			if (isResumed()) {
				if (success) {
					Toast.makeText(getContext(), R.string.rename_success, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getContext(), R.string.rename_failed, Toast.LENGTH_LONG).show();
				}
				dismiss();
			}
		}, e -> {
			progressDialog.dismiss();
			if (isResumed()) {
				Toast.makeText(getContext(), R.string.rename_failed, Toast.LENGTH_LONG).show();
				dismiss();
			}
			ThrowableExtension.printStackTrace(e);
		});
		// Registered so that clearing disposables in onDestroyView stops results reaching a
		// destroyed view.
		disposables.add(updateOp);
	}

	/**
	 * Catches any exception from show, for example an IllegalStateException when the manager has
	 * already saved its state, and only prints the trace.
	 */
	public void showDialog(FragmentManager manager) {
		try {
			show(manager, "TaggerDialog");
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * The layout must nest each field directly in a TextInputLayout or one FrameLayout below it,
	 * because initLayouts sets visibility on the result.
	 */
	private TextInputLayout findTextInputLayout(EditText editText) {
		if (editText.getParent() instanceof TextInputLayout) {
			return (TextInputLayout) editText.getParent();
		} else if (editText.getParent() instanceof FrameLayout) {
			return (TextInputLayout) editText.getParent().getParent();
		}
		return null;
	}

	interface ValidityCallback {
		void onValidityChanged(boolean isValid);
	}

	/**
	 * Takes the field's text at construction as its baseline. Input is valid when its trimmed text
	 * is non-empty and differs from that baseline: with baseline "Queen", " Queen " is invalid and
	 * "Queens" is valid.
	 */
	private static class TextChangeWatcher implements TextWatcher {

		private String originalText;
		private ValidityCallback validityCallback;

		public TextChangeWatcher(EditText editText, ValidityCallback validityCallback) {
			this.originalText = editText.getText().toString();
			this.validityCallback = validityCallback;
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
			boolean isValid = !TextUtils.isEmpty(newText) && !newText.equals(originalText);
			validityCallback.onValidityChanged(isValid);
		}
	}

}
