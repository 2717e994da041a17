package app.core;

import android.app.AlertDialog;
import android.content.Context;

/** A message dialog with an OK button. */
public class AlertHelper {

    public static void show(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", null).show();
    }
}
