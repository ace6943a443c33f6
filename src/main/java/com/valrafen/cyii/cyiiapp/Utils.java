package com.valrafen.cyii.cyiiapp;

import android.content.Context;
import android.view.View;

/**
 * Helpers shared by the activity and the fragments.
 */
public class Utils {

    /**
     * Shows the progress view in place of the content while a request runs, and the content again
     * when it is done.
     */
    public static void showProgress(Context context, boolean show, View progress, View content) {
        // Uses GONE, not INVISIBLE, so the hidden view takes no layout space. After each call
        // exactly one of the two is visible.
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        content.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
