// Stands in for the maker's privacy-policy page: a plain dialog with the given title and contact address.
package com.obrobex.baseadlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class PrivacyPolicyHelper {
    public static void show(Activity activity, String title, int color, String email) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(email)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
    }
}
