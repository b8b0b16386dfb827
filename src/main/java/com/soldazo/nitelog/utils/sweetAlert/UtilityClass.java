/*
 * Shows modal message dialogs with a single OK button and an optional title. A static slot holds
 * the callback for the next response dialog. showWithResponse empties the slot before showing, the
 * caller fills it afterwards, and the OK click takes the listener out of the slot before calling
 * it, so that click uses it up.
 */
package com.soldazo.nitelog.utils.sweetAlert;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * The app's message dialogs. A "...WithResponse" dialog calls the listener set right after it when
 * OK is pressed; a success dialog calls back a screen that implements OnOKClickListener.
 */
public class UtilityClass {

    public interface OnOKClickListener {
        void onOK();
    }

    /**
     * Shared by all dialogs. A second showWithResponse clears whatever an earlier dialog was still
     * waiting for, so only the latest response dialog is served.
     */
    private static OnOKClickListener onOKClickListener;

    public static void setOnOKClickListener(OnOKClickListener listener) {
        onOKClickListener = listener;
    }

    public static void showAlert(Context context, String message) {
        showAlert(context, null, message);
    }

    public static void showAlert(Context context, String title, String message) {
        show(context, title, message, null);
    }

    public static void showSuccessAlert(Context context, String message) {
        // The callback is attached only when the context itself implements the interface;
        // otherwise OK just closes the dialog.
        final OnOKClickListener host = context instanceof OnOKClickListener ? (OnOKClickListener) context : null;
        show(context, null, message, host == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                host.onOK();
            }
        });
    }

    public static void showSuccessAlertWithResponse(Context context, String message) {
        showWithResponse(context, message);
    }

    public static void showWarningAlertWithResponse(Context context, String message) {
        showWithResponse(context, message);
    }

    private static void showWithResponse(Context context, String message) {
        // Cleared first so that a listener left over from an earlier dialog cannot fire for this
        // one. Callers must therefore set theirs after this call.
        onOKClickListener = null;
        show(context, null, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read and cleared before the call, so a listener that opens another response
                // dialog and sets a new listener does not have it wiped by this click.
                OnOKClickListener listener = onOKClickListener;
                onOKClickListener = null;
                if (listener != null) {
                    listener.onOK();
                }
            }
        });
    }

    private static void show(Context context, String title, String message, DialogInterface.OnClickListener onOK) {
        // Not cancelable, so back and outside taps do not close the dialog and OK is the only way
        // out.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOK);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
