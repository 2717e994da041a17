package app.model;

import android.app.Activity;

/** Holds the screen that shows dialogs. */
public class DialogHelper {

    private Activity activity;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }
}
