package com.vallezo.auvergnetrip.push;

import android.content.Context;

public class AlertDialogManager {
    /**
     * The body is empty, so calling this shows nothing and ignores every argument.
     */
    public void showAlertDialog(Context context, String title, String message,
                                Boolean status) {
    }
}
