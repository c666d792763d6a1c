/*
 * Static helpers for the app's dialogs: one builds a progress dialog that the back key can't
 * cancel and returns it unshown, for the caller to show and dismiss; the others show a message
 * alert straight away.
 */
package com.cyronor.rbsss.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class DialogUtil {

    public static Dialog getDialog(Context context, String title, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    public static void showWhoopsDialog(Context context, String message) {
        // A null listener leaves OK to just close the alert.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void NoInternet(Context context) {
        showWhoopsDialog(context, "No internet connection!");
    }
}
