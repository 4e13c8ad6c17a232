/*
 * Looks up ScanActivity's views by id under a root view, failing when a required view is missing
 * or of the wrong type. Clicks on the scan button and the folder text go to onScanClicked and
 * showFolders through debouncing listeners. unbind nulls the activity's view fields and removes
 * both listeners; ScanActivity checks those fields for null to skip late UI updates.
 */
package music.acsllc.musicplayer.activities;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ezy.ui.view.RoundButton;

import music.acsllc.musicplayer.R;

public class ScanActivity_ViewBinding implements Unbinder {
  private ScanActivity target;

  /**
   * The two clickable views are kept so unbind can remove their listeners.
   */
  private View folderView;

  private View scanButtonView;

  public ScanActivity_ViewBinding(final ScanActivity target, View source) {
    this.target = target;

    View view;
    target.scanBackground = Utils.findRequiredViewAsType(source, R.id.scan_background, "field 'scanBackground'", ImageView.class);
    target.scanRadarView = Utils.findRequiredViewAsType(source, R.id.scan_radar, "field 'scanRadarView'", ImageView.class);
    target.scanComplete = Utils.findRequiredViewAsType(source, R.id.scan_complete_imageview, "field 'scanComplete'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.scan_button, "field 'scanButton' and method 'onScanClicked'");
    target.scanButton = Utils.castView(view, R.id.scan_button, "field 'scanButton'", RoundButton.class);
    scanButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onScanClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.textView, "field 'folderTextView' and method 'showFolders'");
    target.folderTextView = Utils.castView(view, R.id.textView, "field 'folderTextView'", TextView.class);
    folderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showFolders(clickedView);
      }
    });
    target.ignoreShortSongCheckbox = Utils.findRequiredViewAsType(source, R.id.ignore_short_song_checkbox, "field 'ignoreShortSongCheckbox'", CheckBox.class);
    target.ignoreShortFileCheckbox = Utils.findRequiredViewAsType(source, R.id.ignore_short_file_checkbox, "field 'ignoreShortFileCheckbox'", CheckBox.class);
    target.progressTextView = Utils.findRequiredViewAsType(source, R.id.scan_progress, "field 'progressTextView'", TextView.class);
    target.processingFileTextView = Utils.findRequiredViewAsType(source, R.id.scan_progress_textview, "field 'processingFileTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ScanActivity target = this.target;
    // target doubles as the bound flag; nulling it here makes a second unbind call throw
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scanBackground = null;
    target.scanRadarView = null;
    target.scanComplete = null;
    target.scanButton = null;
    target.folderTextView = null;
    target.ignoreShortSongCheckbox = null;
    target.ignoreShortFileCheckbox = null;
    target.progressTextView = null;
    target.processingFileTextView = null;

    scanButtonView.setOnClickListener(null);
    scanButtonView = null;
    folderView.setOnClickListener(null);
    folderView = null;
  }
}
