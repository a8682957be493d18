/*
 * Installs one process-wide handler for uncaught exceptions. It writes a time-stamped trace to the
 * crash log and then hands the exception to the default handler that was present when init ran.
 */
package com.galvador.syncdroid;

import android.content.Context;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends the trace of an uncaught exception to the crash log, then hands the exception on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();

    private Thread.UncaughtExceptionHandler previousHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String path = AppGlobals.getCrashLogPath();
        // With no log path, only the hand-off to the previous handler runs.
        if (path != null) {
            try {
                // The true argument opens the file for appending, so traces from earlier crashes
                // stay in the log.
                PrintWriter writer = new PrintWriter(new FileWriter(path, true));
                writer.println(new Date() + " " + thread.getName());
                throwable.printStackTrace(writer);
                writer.close();
            } catch (IOException e) {
                AppGlobals.logException(e, "write crash log failed");
            }
        }
        // Handing on last lets the earlier handler still act after the trace is written.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
