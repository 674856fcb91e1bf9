package com.dortatix.sketchonpdfs;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception to a file, then passes the exception on to the
 * handler that was set before. The report is shown on the next start.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String REPORT_FILE = "stack.trace";

    private final Thread.UncaughtExceptionHandler previousHandler;
    private final File reportFile;

    /**
     * Installing the handler is the caller's job; this only captures the current default to pass
     * on to.
     */
    public TopExceptionHandler(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A recreated activity installs a new handler: it takes over the one the old handler wrapped.
        if (handler instanceof TopExceptionHandler) {
            handler = ((TopExceptionHandler) handler).previousHandler;
        }
        previousHandler = handler;
        reportFile = getReportFile(context);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter report = new StringWriter();
        e.printStackTrace(new PrintWriter(report));
        try {
            // Overwrites any earlier report, so only the last crash is kept. A failed write is
            // dropped so the previous handler still runs.
            FileUtils.writeStringToFile(reportFile, report.toString(), "UTF-8");
        } catch (IOException ignored) {
        }
        if (previousHandler != null) {
            // Passing the exception on lets the earlier handler, normally the system's, end the
            // process as usual.
            previousHandler.uncaughtException(t, e);
        }
    }

    /**
     * Shows the report left by the last crash, if any, and removes it so it is shown once.
     */
    public static void retrieveLastErrorReport(Activity activity) {
        File file = getReportFile(activity);
        if (!file.exists()) {
            return;
        }
        String report;
        try {
            report = FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            // An unreadable report shows the read error instead.
            report = e.toString();
        }
        // Deleted before the dialog shows, even after a read error, so a crash while it is open
        // cannot show the same report twice.
        file.delete();
        new AlertDialog.Builder(activity)
                .setTitle("Last error report")
                .setMessage(report)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static File getReportFile(Context context) {
        return new File(context.getFilesDir(), REPORT_FILE);
    }
}
