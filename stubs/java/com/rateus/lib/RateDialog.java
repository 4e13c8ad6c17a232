// Stands in for the maker's rate-us dialog: a plain list of the choices, each calling the listener.
package com.rateus.lib;

import android.app.Activity;
import android.app.AlertDialog;

import com.rateus.lib.listener.RateListener;

public class RateDialog {
    public void show(Activity activity, RateListener listener) {
        String[] choices = {"I like it", "I don't like it", "Send feedback", "Later"};
        new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setItems(choices, (dialog, which) -> {
                    if (which == 0) {
                        listener.onRateGood();
                    } else if (which == 1) {
                        listener.onRateBad();
                    } else if (which == 2) {
                        listener.onFeedback();
                    } else {
                        listener.onLater();
                    }
                })
                .show();
    }
}
