package music.acsllc.musicplayer.utils;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the dialogs a screen opens, so they can all be closed when the screen goes away.
 */
public class DialogHelper {
    private final List<Dialog> dialogs = new ArrayList<>();

    /**
     * Shows the dialog and keeps it until dismissAll.
     */
    public void addDialog(Dialog dialog) {
        dialogs.add(dialog);
        dialog.show();
    }

    public void dismissAll() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }
}
