package app.core;

import android.app.Activity;
import android.content.Context;

import app.res.AnimIds;

/** Screen transitions: a forward one after a screen is started, a back one after a screen closes. */
public class NavigationHelper {

    public static void animateForward(Context activity) {
        ((Activity) activity).overridePendingTransition(AnimIds.slide_in_right, AnimIds.slide_out_left);
    }

    public static void animateBack(Context activity) {
        ((Activity) activity).overridePendingTransition(AnimIds.slide_in_left, AnimIds.slide_out_right);
    }
}
