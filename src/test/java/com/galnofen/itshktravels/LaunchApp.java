/*
 * Runs the app's start-up path once and reports where it ends. It prints the server URL, then
 * builds the launcher activity from the package's launch intent and waits until that activity
 * starts another. It builds that second activity and prints its class name and the text of every
 * visible view, walking the view tree depth first.
 */
package com.galnofen.itshktravels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program: the stand-in server and the manifest's launcher activity under Robolectric
 * (the app's host here). Prints the screen the app reaches and its texts. Run it with
 * `mvn -B test -Dtest=LaunchApp` (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        // Prints the URL of the server that TestSupport provides, so the printed screens can be
        // matched to that server.
        System.out.println("Stand-in server: " + TestSupport.server().url());
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through creation and resume until it is visible.
        Activity splash = Robolectric.buildActivity(classOf(launch), launch).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        TestSupport.await(() -> true);
        System.out.println("Reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class comes from the intent's explicit component. A class that cannot be found
            // fails the run as an AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(View view) {
        // A view that is GONE or INVISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too. Text is printed when there is any, otherwise
        // the hint in brackets, and nothing when both are missing.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null) {
                System.out.println("  [" + hint + "]");
            }
        }
        // Children are visited in index order, so output follows the layout's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
