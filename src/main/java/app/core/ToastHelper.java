/*
 * Shows a message as a short Android toast on the given context.
 */
package app.core;

import android.content.Context;
import android.widget.Toast;

/** Short toast messages. */
public class ToastHelper {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
