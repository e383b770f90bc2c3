package com.vallezo.auvergnetrip.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogManager {
    /**
     * Shows an alert with the given title and message and an "OK" button that closes it.
     * When status is given, the icon tells success (true) from failure (false); a null status
     * shows no icon.
     */
    public void showAlertDialog(Context context, String title, String message,
                                Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        if (status != null)
            builder.setIcon(status ? android.R.drawable.ic_dialog_info
                    : android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
