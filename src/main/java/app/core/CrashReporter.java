/*
 * Turns an uncaught exception into a report screen and then ends the process. uncaughtException
 * collects the stack trace, device details, a timestamp, the tag given at construction and the app
 * version, puts each into an Intent extra, and starts ExceptionHandlerActivity as a fresh task.
 * The process is killed only after the launch has been handed to the system.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galnofen.itshktravels.activity.ExceptionHandlerActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.CommonUtils;

/**
 * Uncaught-exception handler that every screen installs: it opens ExceptionHandlerActivity with
 * the date and time, the stack trace, the device details, the screen's tag and the app version,
 * then ends the process.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Context context;
    /**
     * Passed through as ACTIVITY_NAME so the report names the screen that installed this handler.
     */
    private final String tag;

    public CrashReporter(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace also writes the chained causes, so the whole trace ends up in one
        // string.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        String deviceInfo = "Brand: " + Build.BRAND + "\nDevice: " + Build.DEVICE + "\nModel: "
                + Build.MODEL + "\nSDK: " + Build.VERSION.SDK_INT + "\nRelease: " + Build.VERSION.RELEASE;
        Intent intent = new Intent(context, ExceptionHandlerActivity.class);
        // Locale.US keeps the digits ASCII whatever the device locale is, e.g. "2024-01-05
        // 09:03:07" in form.
        intent.putExtra("DNT_REPORT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        intent.putExtra("STACKTRACE_REPORT", stackTrace.toString());
        intent.putExtra("DEVICEINFO_REPORT", deviceInfo);
        intent.putExtra("ACTIVITY_NAME", tag);
        intent.putExtra("VERSIONNAME_REPORT", CommonUtils.currentVersionName);
        // NEW_TASK lets the launch work from a non-Activity context; CLEAR_TASK drops the crashed
        // screens from that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
